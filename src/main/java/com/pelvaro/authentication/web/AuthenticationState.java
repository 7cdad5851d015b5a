package com.pelvaro.authentication.web;

import com.pelvaro.authentication.tokens.AccessToken;

/**
 * The authentication state of the current session, as seen by the pages. The AuthenticationFilter
 * puts an object implementing it on every request it lets through, in the request attribute
 * <code>CTX_AUTHENTICATION_STATE</code>.
 * <p>
 * An unauthenticated session holds a queue of authentication pages, each a page name with the
 * parameters that page needs; it starts holding the login page alone, and the filter only lets
 * the session see the page at its head. A page completes with <code>pageCompleted</code>, may
 * queue further pages (e.g. a one-time password page after the login page) and, once the user is
 * known, calls <code>setAuthenticated</code>. It then redirects to <code>getCurrentPage</code>.
 *
 * @see AuthenticationFilter
 */
public interface AuthenticationState {

    /**
     * Marks the session authenticated: sends the auth cookie to the client and stores its value
     * and the token in the session.
     * @param token The token identifying the authenticated user.
     */
    void setAuthenticated(AccessToken token);

    /**
     * Puts an authentication page at the head of the queue, so it is the next page shown, e.g.
     * for an errored page to send the user to another page.
     * @param pageName The page name, without directory or extension, e.g. <code>login</code>.
     * @param parameters The data the page needs, or null.
     */
    void addPageToQueueHead(String pageName, Object parameters);

    /**
     * Puts an authentication page at the tail of the queue, to be shown after those queued.
     * @param pageName The page name, without directory or extension, e.g. <code>otp</code>.
     * @param parameters The data the page needs, or null.
     */
    void addPageToQueueTail(String pageName, Object parameters);

    /**
     * Returns the parameters of the page at the head of the queue.
     * @return The parameters, or null when there are none or the queue is empty.
     */
    Object getParameters();

    /**
     * Returns the page the user should be on: the page at the head of the queue with its
     * extension, e.g. <code>login.jsp</code>; with the queue empty, the default authenticated
     * page (including the context path) once authenticated, else the login page.
     * @return The page to redirect the user to.
     */
    String getCurrentPage();

    /**
     * Signals that the page at the head of the queue has completed, and removes it.
     */
    void pageCompleted();

    /**
     * Returns true once <code>setAuthenticated</code> has been called.
     * @return true if the session is authenticated.
     */
    boolean isAuthenticated();

    /**
     * Returns the token given to <code>setAuthenticated</code>.
     * @return The token, or null if not authenticated.
     */
    AccessToken getAccessToken();

    /**
     * Forgets the authentication, the token and the initial URL, and puts the session back at the
     * login page, e.g. when the user logs out.
     */
    void destroy();

    /**
     * Stores the context-relative URL first asked for, with its query string.
     * @param url The URL, e.g. <code>/index.jsp?x=1</code>.
     */
    void setInitialURL(String url);

    /**
     * Returns the context-relative URL first asked for, with its query string.
     * @return The URL, or null if none was stored.
     */
    String getInitialURL();
}
