package com.pelvaro.authentication.web;

/**
 * The authentication related configuration of a web application. The application puts an
 * implementation into the application scope under
 * <code>AuthenticationFilter.CONFIG_OBJECT_KEY</code>, with the time it was set under
 * <code>AuthenticationFilter.CONFIG_TIMESTAMP_KEY</code>.
 *
 * @see AuthenticationFilter
 */
public interface PropertyUpdateConfig {

    /**
     * Returns true if this configuration differs from the one a session was created with in a way
     * that requires the user to log in again.
     * @param sessionConfig The configuration stored in the session.
     * @return true to invalidate the session and send the user to the logged out page.
     */
    boolean hasCriticalUpdates(PropertyUpdateConfig sessionConfig);
}
