/*
 * Checks the AuthUtilities helpers one at a time: random id strings, hex encoding, reading the
 * auth cookie and deriving its path from the context, and listing resources recursively over the
 * example web application directory.
 */
package com.pelvaro.authentication.web;

import static org.junit.Assert.*;

import java.util.Set;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class AuthUtilitiesTest {

    @Test
    public void randomStringIs32HexDigits() {
        String s = AuthUtilities.createRandomString();
        // The string is also the assertion message, so a failure shows the value; 32 hex digits
        // correspond to 16 bytes at two digits per byte.
        assertTrue(s, s.matches("[0-9a-f]{32}"));
        assertNotEquals(s, AuthUtilities.createRandomString());
    }

    @Test
    public void everyByteGivesTwoHexDigits() {
        assertEquals("0123ff", AuthUtilities.bytesToHexString(new byte[] {0x01, 0x23, (byte) 0xff}));
        // A null array gives an empty string rather than an exception.
        assertEquals("", AuthUtilities.bytesToHexString(null));
    }

    @Test
    public void authCookieIsReadAndPathFollowsContext() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // With no cookies the value read is "" rather than null, and an empty context path gives
        // the path "/".
        assertEquals("", AuthUtilities.readAuthCookie(req, "WIAuthId"));
        assertEquals("/", AuthUtilities.getCookiePath(req));
        req.setCookies(new Cookie("other", "x"), new Cookie("WIAuthId", "ab12"));
        req.setContextPath("/app");
        assertEquals("ab12", AuthUtilities.readAuthCookie(req, "WIAuthId"));
        // The context "/app" gives "/app/", with a trailing slash added.
        assertEquals("/app/", AuthUtilities.getCookiePath(req));
    }

    @Test
    public void resourcePathsAreExpandedRecursively() {
        MockServletContext ctx = new MockServletContext("example", new FileSystemResourceLoader());
        Set paths = AuthUtilities.getResourcePaths(ctx, "/");
        assertTrue(paths.contains("/public/about.jsp"));
        assertTrue(paths.contains("/authentication/login.jsp"));
        // Directory entries are replaced by the files under them; an empty start path gives an
        // empty set.
        assertFalse(paths.contains("/public/"));
        assertTrue(AuthUtilities.getResourcePaths(ctx, "").isEmpty());
    }
}
