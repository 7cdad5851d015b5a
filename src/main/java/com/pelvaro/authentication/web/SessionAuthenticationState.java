/*
 * Holds one session's authentication data and its queue of authentication pages. The constructor
 * seeds the queue with the login page. Pages then push entries to the head or tail, and
 * pageCompleted pops the head. getCurrentPage works out the redirect target from the head, or,
 * with the queue empty, from whether an auth id is set. destroy returns the queue and the user
 * fields to the state the constructor leaves, while the four configuration fields stay as they
 * were.
 */
package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;

import java.util.LinkedList;

/**
 * The authentication state of a session, kept by the AuthenticationFilter in the session under
 * <code>CTX_AUTHENTICATION_STATE</code>. Pages reach it only through
 * <code>AuthenticationState</code>.
 *
 * @see AuthenticationState
 * @see AuthenticationFilter
 */
public class SessionAuthenticationState {

    /**
     * Set once in the constructor and never changed afterwards; destroy keeps them, so a session
     * stays tied to the pages and the connection mode it began with.
     */
    private boolean sslRequired = false;
    private String authenticatedPage = null;
    private String pageExtension = null;
    private String loginPage = null;

    /**
     * Cleared by destroy. Only authId decides isAuthenticated, so a token stored alongside a null
     * authId would not count as authenticated.
     */
    private String authId = null;
    private AccessToken token = null;
    private String initialURL = null;

    /** The queue of authentication pages, each a page name and its parameters. **/
    private LinkedList pageQueue = new LinkedList();

    /**
     * Creates the state of a new session, with the login page alone in the queue.
     * @param sslRequired true if the session began over HTTPS.
     * @param authenticatedPage The page, with context path but no extension, that an
     *                          authenticated user is sent on to.
     * @param pageExtension The extension of the pages, e.g. <code>jsp</code>.
     * @param loginPage The name of the login page, e.g. <code>login</code>.
     */
    public SessionAuthenticationState(boolean sslRequired, String authenticatedPage,
                                      String pageExtension, String loginPage) {
        this.sslRequired = sslRequired;
        this.authenticatedPage = authenticatedPage;
        this.pageExtension = pageExtension;
        this.loginPage = loginPage;
        // Without this entry the first getCurrentPage would still give the login page, but
        // getParameters would return null for want of a head; e.g. loginPage "login" with
        // extension "jsp" yields "login.jsp".
        addPageToQueueTail(loginPage, null);
    }

    /**
     * Returns true if the session began over HTTPS.
     */
    public boolean getSSLRequired() {
        return sslRequired;
    }

    /**
     * Marks the session authenticated.
     * @param authId The auth cookie value that each later request must carry.
     * @param token The token identifying the user.
     */
    public void setAuthenticated(String authId, AccessToken token) {
        this.authId = authId;
        this.token = token;
    }

    /**
     * Returns the auth cookie value, or null if not authenticated.
     */
    public String getAuthId() {
        return authId;
    }

    /**
     * Returns the token, or null if not authenticated.
     */
    public AccessToken getAccessToken() {
        return token;
    }

    /**
     * Returns true once an auth id is set.
     */
    public boolean isAuthenticated() {
        return authId != null;
    }

    /**
     * @see AuthenticationState#addPageToQueueHead
     */
    public void addPageToQueueHead(String pageName, Object parameters) {
        // Every entry is a two-element array, holding the name at index 0 and the parameters at
        // index 1; getParameters and getCurrentPage cast on that layout.
        pageQueue.addFirst(new Object[] {pageName, parameters});
    }

    /**
     * @see AuthenticationState#addPageToQueueTail
     */
    public void addPageToQueueTail(String pageName, Object parameters) {
        pageQueue.addLast(new Object[] {pageName, parameters});
    }

    /**
     * @see AuthenticationState#getParameters
     */
    public Object getParameters() {
        if (pageQueue.isEmpty()) {
            return null;
        }
        // The parameters may themselves be null, so a null result does not tell an empty queue
        // from a page queued without parameters.
        return ((Object[]) pageQueue.getFirst())[1];
    }

    /**
     * @see AuthenticationState#getCurrentPage
     */
    public String getCurrentPage() {
        String page = null;
        if (!pageQueue.isEmpty()) {
            // A queued page wins even after authentication, so pages still queued run before the
            // user is sent on.
            page = (String) ((Object[]) pageQueue.getFirst())[0];
        } else if (isAuthenticated()) {
            // authenticatedPage already holds the context path, e.g. "/app/userInfo" becomes
            // "/app/userInfo.jsp", whereas queued names come out bare, e.g. "otp.jsp".
            page = authenticatedPage;
        } else {
            page = loginPage;
        }
        return page + "." + pageExtension;
    }

    /**
     * @see AuthenticationState#pageCompleted
     */
    public void pageCompleted() {
        // The guard makes a call on an empty queue do nothing, instead of LinkedList.removeFirst
        // throwing NoSuchElementException.
        if (!pageQueue.isEmpty()) {
            pageQueue.removeFirst();
        }
    }

    /**
     * @see AuthenticationState#setInitialURL
     */
    public void setInitialURL(String url) {
        initialURL = url;
    }

    /**
     * @see AuthenticationState#getInitialURL
     */
    public String getInitialURL() {
        return initialURL;
    }

    /**
     * @see AuthenticationState#destroy
     */
    public void destroy() {
        authId = null;
        token = null;
        initialURL = null;
        // Clearing drops any pages still queued, with their parameters, before the login page is
        // queued again, as in the constructor.
        pageQueue.clear();
        addPageToQueueTail(loginPage, null);
    }
}
