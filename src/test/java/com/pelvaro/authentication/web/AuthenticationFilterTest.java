/*
 * Drives AuthenticationFilter through mock requests as a browser session would, with context /app.
 * init configures the filter before each test. request builds a GET carrying the current session
 * and cookie, and send runs the filter and keeps the session and the published state. send returns
 * "passed" or the redirect URL. logIn does what a login page would do, so later requests reach the
 * filter authenticated. Each test chains several requests and checks where each one ends up.
 */
package com.pelvaro.authentication.web;

import static org.junit.Assert.*;

import com.pelvaro.authentication.tokens.AccessToken;

import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * Runs the filter as a container does, over the example web application, with context /app.
 */
public class AuthenticationFilterTest {
    private final MockServletContext context = new MockServletContext("example", new FileSystemResourceLoader());
    private final AuthenticationFilter filter = new AuthenticationFilter();
    /**
     * An empty anonymous token, compared only by identity with assertSame.
     */
    private final AccessToken token = new AccessToken() {};

    /**
     * These carry over from one request to the next within a test; JUnit creates a fresh instance
     * for each test, so every test starts with no session or cookie.
     */
    private MockHttpSession session = null;
    private Cookie cookie = null;
    private MockHttpServletResponse response = null;
    private MockFilterChain chain = null;
    private AuthenticationState state = null;

    @Before
    public void init() {
        MockFilterConfig fc = new MockFilterConfig(context);
        fc.addInitParameter("AUTH_SUBDIR", "/authentication/");
        fc.addInitParameter("LOGIN_PAGE", "login");
        fc.addInitParameter("LOGGED_OUT_PAGE", "logout");
        fc.addInitParameter("DEFAULT_AUTHENTICATED_PAGE", "/userInfo");
        fc.addInitParameter("SESSION_ERROR_URL", "/error.jsp");
        // The logout page is listed so that logoutExpiresCookieAndState can reach it; "/public"
        // makes every file found under that directory unprotected.
        fc.addInitParameter("UNPROTECTED_PAGES", "/authentication/logout.jsp,/error.jsp");
        fc.addInitParameter("UNPROTECTED_DIRECTORIES", "/public");
        fc.addInitParameter("VALIDATION_SESSION_VAR", "Validation");
        fc.addInitParameter("VALIDATION_HEADER", "Validation");
        filter.init(fc);
    }

    private MockHttpServletRequest request(String uri) {
        // The URI includes the context path, just as a container would deliver it.
        MockHttpServletRequest req = new MockHttpServletRequest(context, "GET", "/app" + uri);
        req.setContextPath("/app");
        req.setSession(session);
        if (cookie != null) {
            req.setCookies(cookie);
        }
        return req;
    }

    private String send(MockHttpServletRequest req) throws Exception {
        response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(req, response, chain);
        // getSession(false) avoids creating a session here; null means the filter made none or
        // invalidated it, which several tests assert.
        session = (MockHttpSession) req.getSession(false);
        if (session != null) {
            // Marking the session not new lets the next request see it as an existing session.
            session.setNew(false);
        }
        // Null whenever the filter did not publish a state on the request.
        state = (AuthenticationState) req.getAttribute("CTX_AUTHENTICATION_STATE");
        // The chain records a request only when the filter let it through.
        return chain.getRequest() != null ? "passed" : response.getRedirectedUrl();
    }

    private String get(String uri) throws Exception {
        return send(request(uri));
    }

    /** Logs in as the login page does, keeping the cookie as a browser would. */
    private void logIn(boolean secure) throws Exception {
        MockHttpServletRequest req = request("/authentication/login.jsp");
        // The connection mode of the login request is what switchingConnectionModeEndsSession
        // later changes.
        req.setSecure(secure);
        assertEquals("passed", send(req));
        state.setAuthenticated(token);
        // setAuthenticated wrote the cookie on this response; keeping it makes later requests
        // carry it as a browser would.
        cookie = response.getCookie("WIAuthId");
        // Popping the login page empties the queue, so getCurrentPage falls through to the
        // authenticated page.
        state.pageCompleted();
    }

    @Test
    public void requestThatIsNotHttpIsDenied() throws Exception {
        chain = new MockFilterChain();
        response = new MockHttpServletResponse();
        // A wrapper that is not an HttpServletRequest gets an "Access Denied" body instead of a
        // redirect.
        filter.doFilter(new ServletRequestWrapper(new MockHttpServletRequest()), response, chain);
        assertTrue(response.getContentAsString().contains("Access Denied"));
        assertNull(chain.getRequest());
    }

    @Test
    public void uriOutsideContextPathGoesToLogin() throws Exception {
        MockHttpServletRequest req = request("");
        // A URI outside "/app" is not treated as a page of this application.
        req.setRequestURI("/other/index.jsp");
        assertEquals("/app/authentication/login.jsp", send(req));
    }

    @Test
    public void unprotectedPagesAndDirectoryFilesPassWithState() throws Exception {
        assertEquals("passed", get("/public/about.jsp"));
        assertNotNull(state);
        assertEquals("passed", get("/error.jsp"));
        // A name under /public that is not among the listed resources is protected.
        assertEquals("/app/authentication/login.jsp", get("/public/missing.jsp"));
    }

    @Test
    public void protectedPageGoesToLoginKeepingInitialUrl() throws Exception {
        MockHttpServletRequest req = request("/index.jsp");
        req.setQueryString("x=1");
        assertEquals("/app/authentication/login.jsp", send(req));
        assertEquals("passed", get("/authentication/login.jsp"));
        // The initial URL is stored relative to the context, without "/app", and keeps the query
        // string.
        assertEquals("/index.jsp?x=1", state.getInitialURL());
        assertFalse(state.isAuthenticated());
    }

    @Test
    public void authenticationPagesFollowTheQueue() throws Exception {
        get("/authentication/login.jsp");
        Object params = new Object();
        // After completing login the queue holds only otp, so a request for the login page is
        // redirected to otp.jsp.
        state.addPageToQueueTail("otp", params);
        state.pageCompleted();
        assertEquals("/app/authentication/otp.jsp", get("/authentication/login.jsp"));
        assertEquals("passed", get("/authentication/otp.jsp"));
        assertSame(params, state.getParameters());
        state.addPageToQueueHead("retry", null);
        // A head insert goes before otp, and queued names come out without the context path.
        assertEquals("retry.jsp", state.getCurrentPage());
        assertNull(state.getParameters());
        state.pageCompleted();
        // Two completions remove retry and then otp, leaving the queue empty.
        state.pageCompleted();
        // An empty queue without authentication falls back to the login page.
        assertEquals("/app/authentication/login.jsp", get("/index.jsp"));
    }

    @Test
    public void loginSetsCookieAndSendsUserOn() throws Exception {
        get("/index.jsp");
        logIn(false);
        assertEquals("/app/", cookie.getPath());
        // Not secure, because the login request was plain HTTP.
        assertFalse(cookie.getSecure());
        assertTrue(cookie.getValue().matches("[0-9a-f]{32}"));
        assertTrue(state.isAuthenticated());
        assertSame(token, state.getAccessToken());
        // Queue empty and authenticated, so the default page, with its context path, is returned.
        assertEquals("/app/userInfo.jsp", state.getCurrentPage());
        assertEquals("/index.jsp", state.getInitialURL());
    }

    @Test
    public void authenticatedRequestsPassExceptAuthenticationPages() throws Exception {
        logIn(false);
        assertEquals("passed", get("/index.jsp"));
        // Once authenticated, a request for an authentication page is redirected to the current
        // page.
        assertEquals("/app/userInfo.jsp", get("/authentication/login.jsp"));
    }

    @Test
    public void missingOrDifferentCookieIsASessionError() throws Exception {
        logIn(false);
        // A wrong value and then a missing cookie both end at the session error URL.
        cookie = new Cookie("WIAuthId", "0123");
        assertEquals("/app/error.jsp", get("/index.jsp"));
        cookie = null;
        assertEquals("/app/error.jsp", get("/index.jsp"));
    }

    @Test
    public void switchingConnectionModeEndsSession() throws Exception {
        logIn(true);
        assertTrue(cookie.getSecure());
        // The request helper sends plain HTTP, so the session that began over HTTPS is dropped and
        // the user is sent back to login.
        assertEquals("/app/authentication/login.jsp", get("/index.jsp"));
        assertNull(session);
    }

    @Test
    public void validationHeaderMustMatchSession() throws Exception {
        logIn(false);
        session.setAttribute("Validation", "v1");
        MockHttpServletRequest req = request("/index.jsp");
        // The padded " v1 " passes, so the header is matched against the session value after
        // trimming spaces.
        req.addHeader("Validation", " v1 ");
        assertEquals("passed", send(req));
        req = request("/index.jsp");
        req.addHeader("Validation", "v2");
        assertEquals("/app/error.jsp", send(req));
        assertNull(session);
    }

    @Test
    public void configurationChangesAreChecked() throws Exception {
        PropertyUpdateConfig first = sessionConfig -> true;
        // An object that is not a PropertyUpdateConfig is ignored: the request passes and no
        // timestamp is stored.
        context.setAttribute(AuthenticationFilter.CONFIG_OBJECT_KEY, "not a config");
        context.setAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY, 1L);
        logIn(false);
        assertEquals("passed", get("/index.jsp"));
        assertNull(session.getAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY));

        context.setAttribute(AuthenticationFilter.CONFIG_OBJECT_KEY, first);
        // The first config seen is stored without being checked, even though first always reports
        // critical updates.
        assertEquals("passed", get("/index.jsp"));
        assertEquals(1L, session.getAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY));

        context.setAttribute(AuthenticationFilter.CONFIG_OBJECT_KEY,
                             (PropertyUpdateConfig) sessionConfig -> sessionConfig != first);
        context.setAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY, 2L);
        // The new config is asked about the session's stored config (first), finds no critical
        // update, and only the timestamp moves to 2; the stored object stays first.
        assertEquals("passed", get("/index.jsp"));
        assertEquals(2L, session.getAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY));
        assertSame(first, session.getAttribute(AuthenticationFilter.CONFIG_OBJECT_KEY));

        context.setAttribute(AuthenticationFilter.CONFIG_OBJECT_KEY, first);
        context.setAttribute(AuthenticationFilter.CONFIG_TIMESTAMP_KEY, 3L);
        // first always reports critical updates, so timestamp 3 sends the user to the logged out
        // page and the session is invalidated.
        assertEquals("/app/authentication/logout.jsp", get("/index.jsp"));
        assertNull(session);
    }

    @Test
    public void logoutExpiresCookieAndState() throws Exception {
        logIn(false);
        MockHttpServletRequest req = request("/authentication/logout.jsp");
        assertEquals("passed", send(req));
        state.destroy();
        AuthUtilities.expireAuthCookie(req, response, "WIAuthId");
        Cookie expired = response.getCookie("WIAuthId");
        // Max age 0 tells the browser to drop the cookie; the path must match the one the cookie
        // was set with.
        assertEquals(0, expired.getMaxAge());
        assertEquals("/app/", expired.getPath());
        assertFalse(state.isAuthenticated());
        assertNull(state.getAccessToken());
        assertEquals("/app/authentication/login.jsp", get("/index.jsp"));

        cookie = null;
        req = request("/authentication/logout.jsp");
        send(req);
        AuthUtilities.expireAuthCookie(req, response, "WIAuthId");
        // With no auth cookie on the request, expireAuthCookie adds none to the response.
        assertNull(response.getCookie("WIAuthId"));
    }
}
