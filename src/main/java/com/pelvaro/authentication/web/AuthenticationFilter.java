package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wi.util.Trace;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The AuthenticationFilter provides authentication tracking that can be used by a framework. 
 * This is achieved by using a session based authentication state object to track if a user 
 * is currently authenticated or not. It is backed by an authentication cookie that is used to 
 * prevent session fixation attacks. The authentication filter also allows for pages to be 
 * declared as unprotected to allow access to them by non-authenticated users.
 * <p>
 * If a user is not authenticated when they request a page other than the unprotected one then
 * they are redirected to the authentication page specified by the <code>LOGIN_PAGE</code>
 * parameter. If they are authenticated then they are allowed through to the page requested. Thus,
 * users of the AuthenticationFilter can define which pages don't require authentication by
 * specifying them as unprotected.
 * <p>
 * The authentication filter tracks the current authentication state of the request, i.e. which
 * authentication sub-page the user should be viewing and the data that page requires. If the 
 * correct pages are displayed the request will get access to an object implementing the 
 * <code>AuthenticationState</code> interface via an attribute in the request
 * with the key <code>CTX_AUTHENTICATION_STATE</code>. This object allows the current page
 * to apply and signal its successful completion, and also for an errored page to specify a 
 * different page to redirect the user to. For more information on this see the documentation
 * for the <code>AuthenticationState</code> interface.
 * <p>
 * The existing session may be discarded and a user forced to re-authenticate if 
 * session information has been tampered with (and inconsistent) or if the authentication
 * configuration has been changed since the authentication state was created. For this to
 * occur the filter must access two attributes - 
 * <code>com.pelvaro.web.authentication.configuration.object</code> and
 * <code>com.pelvaro.web.authentication.configuration.timestamp</code>. The first should be set
 * to an object implementing <code>PropertyUpdateConfig</code> with the current authentication
 * related configuration and the second to a value representing the time at which the 
 * configuration object was last set. If these objects exist in the application scope and
 * don't belong to the session then they are copied there and initial set-up is finished. If 
 * they do exist but the timestamps differ then <code>hasCriticalUpdates</code> is called
 * on the application scope <code>PropertyUpdateConfig</code> object with the one in the session.
 * If there are critical updates then the session is invalidated and the user is redirected to
 * the logged out page.
 * <p>
 * The various parameters used by the authentication filter can be configured using the filter's
 * initialisation parameters. The parameters used are:
 * <ul>
 *   <li><code>UNPROTECTED_PAGES</code> - A comma separated list of pages that can be accessed
 *       without authentication. e.g. <code>/authentication/login.jsp,/authentication/logout.jsp</code>
 *   </li>
 *   <li><code>UNPROTECTED_DIRECTORIES</code> - A comma separated list of directories that can
 *       be accessed without authentication. e.g. <code>/authentication/login,/pictures</code>
 *   </li>
 *   <li><code>AUTH_SUBDIR</code> - The sub-directory where the authentication pages are located. e.g.
 *       <code>/authentication</code>
 *   </li>
 *   <li><code>LOGIN_PAGE</code> - The name of the authentication login page which the user is redirected 
 *       to in order to authenticate. e.g. <code>login</code>
 *   </li>
 *   <li><code>LOGGED_OUT_PAGE</code> - The name of the authentication logged out page which a user
 *       should be redirected to after logging out, and to log in again. e.g. <code>logout</code>
 *   </li>
 *   <li><code>SESSION_ERROR_URL</code> - The URL a request is redirected to if the authentication
 *       state is corrupted. e.g. <code>/index.jsp</code>
 *   </li>
 *   <li><code>DEFAULT_AUTHENTICATED_PAGE</code> - The name of the page to which the user is forwarded 
 *       when they re-authentication. This page must be set up to use the AuthenticationState to access
 *       information about where to forward to. e.g. <code>userInfo</code>
 *   </li>
 *   <li><code>SERVER_ERROR_PAGE</code> - The URL to redirect to if there is an error with the filter 
 *       itself. e.g. <code>/error.jsp</code>
 *   </li>
 *   <li><code>VALIDATION_SESSION_VAR</code> - The name of the session attribute holding the value
 *       that the validation header of each request must match. If null then no such check is made.
 *       e.g. <code>Validation</code>
 *   </li>
 *   <li><code>VALIDATION_HEADER</code> - The name of the request header that must match the
 *       session validation value. e.g. <code>Validation</code>
 *   </li>
 * </ul>
 * 
 * @see AuthenticationState
 */
public class AuthenticationFilter implements Filter {   
    /** 
     * Name of the application scope attribute containing the authentication configuration object.
     */
    public static final String CONFIG_OBJECT_KEY = "com.pelvaro.web.authentication.configuration.object";

    /** 
     * Name of the application scope attribute containing the timestamp the authentication 
     * configuration was last changed.
     */
    public static final String CONFIG_TIMESTAMP_KEY = "com.pelvaro.web.authentication.configuration.timestamp";

    /**
     * Read once when the class loads; changing the trace setting later has no effect here.
     */
    private static final boolean AUTHENTICATION_TRACING_ENABLED = Trace.enabled("AuthFilter");

    private static final String PAGE_EXTENSION = "jsp";
    private static final String AUTHSTATE_VARIABLE_NAME = "CTX_AUTHENTICATION_STATE";

    private ServletContext slContext = null;

    private Set UNPROTECTED_URLS  = null;
    private String AUTH_SUBDIR = null;
    private String LOGIN_PAGE = null;
    private String LOGGED_OUT_PAGE = null;
    private String SESSION_ERROR_URL = null;
    private String DEFAULT_AUTHENTICATED_PAGE = null;
    private String SERVER_ERROR_PAGE = null;
    private String VALIDATION_SESSION_VAR = null;
    private String VALIDATION_HEADER = null;

    /**
     * Static, so shared by every instance of this filter; nothing shown resets it once set, and
     * every request other than for SERVER_ERROR_PAGE itself is then sent there.
     */
    private static volatile boolean errorInInitialisation = false;
    /**
     * Cookie whose value must match the auth id stored in the session state on every protected
     * request.
     */
    private final static String COOKIE_AUTH = "WIAuthId";

    // ------------------------------------------------------------------------
    //Filter Methods
    // ------------------------------------------------------------------------
    public void init(FilterConfig fc) {
        trace("Init called");

        String unprotected_pages = null;
        String unprotected_dirs = null;

        slContext = fc.getServletContext();

        AUTH_SUBDIR = fc.getInitParameter("AUTH_SUBDIR");
        LOGIN_PAGE = fc.getInitParameter("LOGIN_PAGE");
        LOGGED_OUT_PAGE = fc.getInitParameter("LOGGED_OUT_PAGE");
        SESSION_ERROR_URL = fc.getInitParameter("SESSION_ERROR_URL");
        DEFAULT_AUTHENTICATED_PAGE = fc.getInitParameter("DEFAULT_AUTHENTICATED_PAGE");
        SERVER_ERROR_PAGE = fc.getInitParameter("SERVER_ERROR_PAGE");
        VALIDATION_SESSION_VAR = fc.getInitParameter("VALIDATION_SESSION_VAR");
        VALIDATION_HEADER = fc.getInitParameter("VALIDATION_HEADER");

        unprotected_pages = fc.getInitParameter("UNPROTECTED_PAGES");
        unprotected_dirs = fc.getInitParameter("UNPROTECTED_DIRECTORIES");

        try {
            // The set holds exact context-relative paths; entries are matched as split on commas,
            // with nothing trimmed.
            UNPROTECTED_URLS  = new java.util.HashSet();
            if (unprotected_dirs != null) {
                String [] udirs = unprotected_dirs.split(",");
                for (int i = 0 ; i < udirs.length ; i++) {
                    // Directories are expanded to their files at init, so files added later are
                    // not covered.
                    UNPROTECTED_URLS.addAll(AuthUtilities.getResourcePaths(slContext, udirs[i]));
                }           
            }
            if (unprotected_pages != null) {
                // Pages are added literally, without checking that the resource exists.
                UNPROTECTED_URLS.addAll(Arrays.asList(unprotected_pages.split(",")));
            }

            if (AUTHENTICATION_TRACING_ENABLED) {
                Iterator ii = UNPROTECTED_URLS.iterator();
                while(ii.hasNext()) {
                    trace("Unprotected Resource: " + ii.next());
                }
            }
        } catch (Exception ex) {
            // Any failure while building the list blocks all requests rather than leaving pages
            // open.
            errorInInitialisation = true;
        }
    }

    /**
     * Called when the filter is no longer required.
     */
    public void destroy() {
        trace("Destroy called");
    }

    /**
     * The doFilter method adjusts requests in accordance with the authentication requirements of the
     * session. It will redirect or forward requests as authentication sub-pages or the original target
     * page as required.
     *
     * @param req The request being served.
     * @param resp The response being sent to the client.
     * @param chain The filter chain of filters being used in the web application.
     */
    public void doFilter(ServletRequest req,
                         ServletResponse resp, 
                         FilterChain chain)
        throws IOException, ServletException {

        // Only HTTP traffic can be checked, so anything else gets a fixed denial page and never
        // reaches the chain.
        if ((!(req instanceof HttpServletRequest))
            || (!(resp instanceof HttpServletResponse))) {
            trace("Not HTTP - discarding to be safe");
            resp.getWriter().println("<HTML><BODY><H1>Access Denied</H1></BODY></HTML>");
            return;
        }
        HttpServletRequest hreq = (HttpServletRequest) req;
        HttpServletResponse hresp = (HttpServletResponse) resp; 
        // A session is created even for unprotected resources, because the auth state is stored in
        // it below.
        HttpSession session = hreq.getSession(true);

        if (errorInInitialisation) {
            // The error page itself is let through, or it would redirect to itself without end.
            if (URLDecoder.decode(hreq.getRequestURI(), AuthUtilities.ENCODING)
                .equals(hreq.getContextPath() + SERVER_ERROR_PAGE)) {
                chain.doFilter(hreq, hresp);
                return;
            }
            hresp.reset();
            hresp.sendRedirect(hreq.getContextPath() + SERVER_ERROR_PAGE);
            return;
        }

        // Take off context path
        String uri = null;
        // Decoded before matching so escaped characters compare equal to the configured paths,
        // e.g. "%20" becomes a space; URLDecoder also turns "+" into a space.
        uri = URLDecoder.decode(hreq.getRequestURI(), AuthUtilities.ENCODING);
        trace("Request uri " + uri);
        String contextPath = hreq.getContextPath();
        trace("Request contextPath " + contextPath);
        if (!uri.startsWith(contextPath)) {
            hresp.reset();
            hresp.sendRedirect(hreq.getContextPath() + AUTH_SUBDIR + LOGIN_PAGE + "." + PAGE_EXTENSION);
            return;
        }
        // Context-relative path, e.g. "/app/authentication/login.jsp" with context "/app" gives
        // "/authentication/login.jsp".
        String uri2 = uri.substring(contextPath.length());

        trace("Request received for " + uri2);

        boolean isUnprotectedResource = false;
        if (UNPROTECTED_URLS != null) {
            isUnprotectedResource = UNPROTECTED_URLS.contains(uri2);
        
            if (isUnprotectedResource) {
                trace("Page not protected");
            }
        }

        SessionAuthenticationState sas = null;
        Object o = session.getAttribute(AUTHSTATE_VARIABLE_NAME);
        // One state object per session; it records whether the session began over HTTPS, which the
        // connection-mode check below relies on.
        if (o instanceof SessionAuthenticationState) {
            sas = (SessionAuthenticationState) o;
        } else {
            trace("Creating new authentication state");
            sas = new SessionAuthenticationState(hreq.isSecure(),
                                                 hreq.getContextPath() + DEFAULT_AUTHENTICATED_PAGE, 
                                                 PAGE_EXTENSION,
                                                 LOGIN_PAGE);
            session.setAttribute(AUTHSTATE_VARIABLE_NAME, sas);
        }
        

        // A fresh wrapper per request, set before the unprotected check so unprotected pages such
        // as the login page can use it.
        AuthenticationState as = new AuthenticationStateImpl(this, sas, hreq, hresp);
        hreq.setAttribute(AUTHSTATE_VARIABLE_NAME, as);

        // Unprotected resources skip both the configuration check and the authentication check.
        if (isUnprotectedResource) {
            //Location in white list
            trace("Page not protected - allowing through");
            chain.doFilter(hreq, hresp);
            return;
        }
        
        // Check configuration objects (if they don't exist in the session
        // add them, if they do check them for critical changes and invalidate
        // the session if critical updates are made...)
        ServletContext sctx = session.getServletContext();
        // The check only runs when both application attributes are present.
        if (sctx.getAttribute(CONFIG_TIMESTAMP_KEY) != null
            && sctx.getAttribute(CONFIG_OBJECT_KEY) != null) {
            if (!(sctx.getAttribute(CONFIG_OBJECT_KEY) instanceof PropertyUpdateConfig)) {
                trace("Object set is not an instance of PropertUpdateConfig");
            } else {
                // Retrieves an initialsed and set of attributes from the application scope and uses
                // them in the session
                if (session.getAttribute(CONFIG_TIMESTAMP_KEY) == null
                    && session.getAttribute(CONFIG_OBJECT_KEY) == null) {
                    trace("Adding authentication configuration information to session");
                    session.setAttribute(CONFIG_TIMESTAMP_KEY,
                                         sctx.getAttribute(CONFIG_TIMESTAMP_KEY));
                    session.setAttribute(CONFIG_OBJECT_KEY,
                                         sctx.getAttribute(CONFIG_OBJECT_KEY));
                } 

                // Checks if any critical updates have been made to the properties
                // in the apllication scope since the session was created since the
                // last time the timestamps were checked...
                if (!sctx.getAttribute(CONFIG_TIMESTAMP_KEY)
                    .equals(session.getAttribute(CONFIG_TIMESTAMP_KEY))) {
                    // Retrieves the update objects from the session and the application scope and
                    // calls hasCriticalUpdates on them to detect if the updates made are serious 
                    // enough to warrent a log-out and re-authentication
                    PropertyUpdateConfig applicationConfig =
                        (PropertyUpdateConfig) sctx.getAttribute(CONFIG_OBJECT_KEY);
                    // The session copy is the configuration as it was when first copied.
                    PropertyUpdateConfig sessionConfig
                        = (PropertyUpdateConfig) session.getAttribute(CONFIG_OBJECT_KEY);
                    if (applicationConfig.hasCriticalUpdates(sessionConfig)) {
                        // Update will force the user to log-out
                        trace("Authentication configuration changed - invalidate session");
                        // Invalidate before redirecting, so the logged-out page starts with a new
                        // session and a new auth state.
                        session.invalidate();
                        hresp.reset();
                        hresp.sendRedirect(hreq.getContextPath() + AUTH_SUBDIR 
                                           + LOGGED_OUT_PAGE + "." + PAGE_EXTENSION);
                        return;
                    } else {
                        // Changed but authentication the same
                        trace("Configuration changed - authentication configuration identical");
                        // Only the timestamp moves forward; the session keeps its original
                        // configuration object, so later checks still compare against it.
                        session.setAttribute(
                          CONFIG_TIMESTAMP_KEY, 
                          sctx.getAttribute(CONFIG_TIMESTAMP_KEY));
                    }
                }
            }
        } else {
            trace("Authentication configuration not set");
        }
        
        // If we've reached here is must be a protected resource that needs
        // an authenticated session
        String currentAuthId = sas.getAuthId();
        String requestedAuthId = "";
        
        // Returns "" when the cookie is missing, so a session with no matching cookie falls to the
        // error branch below.
        requestedAuthId = AuthUtilities.readAuthCookie(hreq, COOKIE_AUTH);
        

        // An unauthenticated session may only see the auth page its state currently points to.
        if (!sas.isAuthenticated()) {
            // If this is not an authenticated session then the page
            // that the user should be on is the one the user was
            // last sent to (which is stored in the SessionAuthenticationState
            // object. They shouldn't be on the original page they requested!
            String nextPage = AUTH_SUBDIR + sas.getCurrentPage();
            trace("Correct page is " + nextPage);
            if(!uri2.equals(nextPage)) {
                trace("Wrong page requested: " + uri2 + " - redirect to correct page");
                String payload = null;
                // The query string is kept so the originally requested URL can be restored after
                // login.
                if (hreq.getQueryString() != null) {
                    payload = uri2 + "?" + hreq.getQueryString();
                } else {
                    payload = uri2;
                }
                as.setInitialURL(payload);
                trace("Stored requested URL " + payload + "in AuthenticationState.");
                // For a new session only the body is discarded; headers already set on this
                // response, such as a session cookie the container may have added, survive the
                // redirect. reset would clear them.
                if (session.isNew()) {
                    hresp.resetBuffer();
                } else {
                    hresp.reset();
                }
                hresp.sendRedirect(hreq.getContextPath() + nextPage);
            } else {
                trace("Allowing through to authentication page");
                chain.doFilter(hreq, hresp);
            }
        } else if (requestedAuthId != null 
                   && requestedAuthId.equals(currentAuthId)) {
            // This is a valid authenticated session, check that connection mode has not 
            // been switched...
            if(hreq.isSecure() != sas.getSSLRequired()) {
                trace("Connection mode changed - invalidate session");
                session.invalidate();
                hresp.reset();
                hresp.sendRedirect(
                  hreq.getContextPath() + AUTH_SUBDIR + LOGIN_PAGE + "." + PAGE_EXTENSION);
                return;
            }

            // Check for session fixation...
            if (VALIDATION_SESSION_VAR != null && VALIDATION_HEADER != null) {
                if (session.getAttribute(VALIDATION_SESSION_VAR) != null) {
                    String sessionID = (String) session.getAttribute(VALIDATION_SESSION_VAR);
                    String reqID = hreq.getHeader(VALIDATION_HEADER);
                    if (reqID != null) {
                        reqID = reqID.trim();
                    }
                    if (!sessionID.equals(reqID)) {
                        trace("Mismatched session ids: \"" + sessionID + "\" (session) "
                              + "vs \"" + reqID + "\" (header)");
                        session.invalidate();
                        hresp.reset();
                        hresp.sendRedirect(hreq.getContextPath() + SESSION_ERROR_URL);
                        return;
                    }
                }
            }                

            // If this is an authenticated session they should ONLY be going 
            // to a NON authentication page
            if(uri2.startsWith(AUTH_SUBDIR)) {
                trace("Authenticated user/client requesting auth page- redirect to authenticated page");
                hresp.reset();
                hresp.sendRedirect(
                  hreq.getContextPath() + DEFAULT_AUTHENTICATED_PAGE + "." + PAGE_EXTENSION);
            } else {
                trace("Authenticated user/client - allowing through");
                chain.doFilter(hreq, hresp);
            }
        } else {
            // Authenticated session but the auth cookie is missing or different.
            trace("Inconsistent session state - redirecting to error page");
            hresp.reset();
            hresp.sendRedirect(hreq.getContextPath() + SESSION_ERROR_URL);
        }
    }

    /**
     * Outputs trace if authentication tracing is enabled.
     */
    private void trace(String message) {
        if (AUTHENTICATION_TRACING_ENABLED) {
            Trace.trace(this, message);
        }    
    }

    // --------------------------------------------------------------------------------
    // AuthenticationState implementation
    // --------------------------------------------------------------------------------

    /**
     * The AuthenticationStateImpl is used to directly interface with the
     * AuthenticationFilter. It is primarily used to provide a mediatory interface
     * for the session information to provide access to a safer interface which
     * the session can't then directly extend to be provided to the JSP pages.
     * 
     * @see AuthenticationState
     * @see SessionAuthenticationState
     */
    private static final class AuthenticationStateImpl 
        implements AuthenticationState, HttpSessionBindingListener {
        
        /** The authentication filter this state is stored in. **/
        private AuthenticationFilter filter = null;

        /** The session authentication state being interfaced. **/
        private SessionAuthenticationState sas = null;

        /** The HTTP request the state is currently being used in. **/
        private HttpServletRequest request = null;

        /** The HTTP response the state is currently being used in. **/
        private HttpServletResponse response = null;

        /**
         * The request and response are those of the current call only; the wrapper must not be
         * kept past it.
         */
        public AuthenticationStateImpl(AuthenticationFilter filter,
                                       SessionAuthenticationState sas,
                                       HttpServletRequest request,
                                       HttpServletResponse response) {
            this.filter = filter;
            this.sas = sas;
            this.request = request;
            this.response = response;
        }

        /** Required by HttpSessionBindingListener, but not implemented. **/
        public void valueBound(HttpSessionBindingEvent event) {}

        /** 
         * Destroy any object contained within the sas field, it is assumed that this is 
         * called when a user's valid session expires.
         */
        public void valueUnbound(HttpSessionBindingEvent event) {
            // Runs only if this wrapper is itself bound into a session and later unbound; it
            // destroys the shared session state.
            destroy();
        }

        public void setAuthenticated(AccessToken token) {
            try { 
                filter.trace("Newly authenticated - sending auth cookie");
                // The cookie is added first, and its value becomes the auth id the session must
                // match from now on.
                String cValue = AuthUtilities.addAuthCookie(request, response, COOKIE_AUTH);
                sas.setAuthenticated(cValue, token);
                
            } catch (NoSuchAlgorithmException nsae) {
                filter.trace("Encryption algorithm not found: " + nsae.getMessage());
                // The session state is destroyed and dropped, so this wrapper cannot be used again
                // after a failure.
                sas.destroy();
                sas = null;
                throw new RuntimeException("Encryption algorithm not found: " + nsae.getMessage());
            } catch (RuntimeException re) {
                filter.trace("Runtime exception thrown: " + re.getMessage() + " - destroy auth state");
                sas.destroy();
                sas = null;
                throw re;
            }
        }

        public void addPageToQueueHead(String pageName, Object parameters) 
        {
            sas.addPageToQueueHead(pageName, parameters);
        }

        public void addPageToQueueTail(String pageName, Object parameters) 
        {
            sas.addPageToQueueTail(pageName, parameters);
        }

        public Object getParameters() {
            return sas.getParameters();
        }

        public String getCurrentPage() {
            return sas.getCurrentPage();
        }

        public void pageCompleted() {
            sas.pageCompleted();
        }

        public boolean isAuthenticated() {
            return sas.isAuthenticated();
        }

        public AccessToken getAccessToken() {
            return sas.getAccessToken();
        }

        public void destroy() {
            sas.destroy();
        }

        public void setInitialURL(String url) {
            sas.setInitialURL(url);
        }

        public String getInitialURL() {
            return sas.getInitialURL();
        }
    }
}
