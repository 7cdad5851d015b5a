/*
 * Tests the filter's init with tracing on and an init that fails. The static block turns tracing
 * on before the filter class loads. The init helper configures the filter with a given unprotected
 * directory and captures everything printed while init runs. One test checks the traced lines; the
 * other makes init fail and then checks that requests are redirected to the server error page,
 * except the error page itself.
 */
package com.pelvaro.authentication.web;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * Init with tracing on, and an init that fails. Runs in a JVM of its own: the filter reads the
 * trace setting when it loads, and an init failure stays for every filter after it.
 */
public class AuthenticationFilterInitTest {
    static {
        // Another name comes first in the list, to show that "AuthFilter" is picked out of a comma
        // separated list.
        System.setProperty("com.pelvaro.wi.util.Trace", "Other,AuthFilter");
    }

    /** A container that, as servlet containers may, refuses a path not starting with "/". */
    private final MockServletContext context = new MockServletContext("example", new FileSystemResourceLoader()) {
        @Override
        public Set<String> getResourcePaths(String path) {
            // A path like "public", given without a leading slash, throws here, which is how the
            // second test makes init fail.
            if (!path.startsWith("/")) {
                throw new IllegalArgumentException(path);
            }
            return super.getResourcePaths(path);
        }
    };

    private final AuthenticationFilter filter = new AuthenticationFilter();

    private String init(String unprotectedDirectories) {
        MockFilterConfig fc = new MockFilterConfig(context);
        fc.addInitParameter("UNPROTECTED_PAGES", "/error.jsp");
        fc.addInitParameter("UNPROTECTED_DIRECTORIES", unprotectedDirectories);
        fc.addInitParameter("SERVER_ERROR_PAGE", "/serverError.html");
        // System.out is swapped only for the duration of init and restored in finally, so standard
        // output comes back however init ends.
        PrintStream out = System.out;
        ByteArrayOutputStream traced = new ByteArrayOutputStream();
        System.setOut(new PrintStream(traced, true));
        try {
            filter.init(fc);
        } finally {
            System.setOut(out);
        }
        // Trace lines start with the tracing class's name and ": ", which the first assertion
        // relies on.
        return traced.toString();
    }

    @Test
    public void initTracesEachUnprotectedResource() {
        String traced = init("/public");
        assertTrue(traced, traced.contains(AuthenticationFilter.class.getName() + ": Init called"));
        assertTrue(traced, traced.contains("Unprotected Resource: /public/about.jsp"));
        assertTrue(traced, traced.contains("Unprotected Resource: /error.jsp"));
    }

    @Test
    public void failedInitSendsEveryOtherRequestToServerErrorPage() throws Exception {
        // No leading slash, so listing this directory throws in the context above.
        init("public");
        MockHttpServletRequest req = new MockHttpServletRequest(context, "GET", "/error.jsp");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(req, resp, chain);
        assertEquals("/serverError.html", resp.getRedirectedUrl());
        // A null here means the chain was never called, so the request did not pass.
        assertNull(chain.getRequest());

        // The error page itself is shown, not redirected to again.
        req = new MockHttpServletRequest(context, "GET", "/serverError.html");
        resp = new MockHttpServletResponse();
        // The same chain is reused, so assertSame below shows that this request, and not an
        // earlier one, reached it.
        filter.doFilter(req, resp, chain);
        assertNull(resp.getRedirectedUrl());
        assertSame(req, chain.getRequest());
    }
}
