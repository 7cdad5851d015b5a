package com.pelvaro.authentication.tokens;

/**
 * The token that identifies an authenticated user. The page that logs a user in hands its own
 * implementation to <code>AuthenticationState.setAuthenticated</code>, and later pages read it
 * back with <code>AuthenticationState.getAccessToken</code>.
 *
 * @see com.pelvaro.authentication.web.AuthenticationState
 */
public interface AccessToken {
}
