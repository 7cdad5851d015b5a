package com.pelvaro.authentication.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides a number of utility methods used within the AuthenticationFilter.
 *
 * @see AuthenticationFilter
 */
public class AuthUtilities {
    /**
     * Charset name passed to every URLEncoder and URLDecoder call here; an unsupported name
     * surfaces as a RuntimeException.
     */
    public static final String ENCODING="UTF8";
    
    /**
     * One shared SecureRandom, created once when the class loads, supplies every auth cookie
     * value.
     */
    private final static SecureRandom rng;
    static {
        rng = new SecureRandom();
    }

    /**
     * Adds an authentication cookie to the supplied HttpServletResponse.
     * It returns a randomly generated string containing the cookie value.
     * @param req The HttpServletRequest originating from the user requesting
     *            authentication.
     * @param resp The HttpServletResponse that will be returned to the client
     *             containing the authentication Cookie.
     * @param authCookieName The name that will be used for the cookie.
     * @return A randomly generated string containing the value for the authCookie.
     * @throws NoSuchAlgorithmException
     */
    public static String addAuthCookie(HttpServletRequest req,
                                       HttpServletResponse resp, String authCookieName) 
        throws NoSuchAlgorithmException {

        // Hex output holds only 0-9 and a-f, so the URL-encoding below leaves the value unchanged
        // and the returned string equals what the client sends back.
        String authCookieValue = createRandomString();
        Cookie authCookie = null;
        
        try{
            authCookie = new Cookie(URLEncoder.encode(authCookieName, ENCODING), 
                                             URLEncoder.encode(authCookieValue, ENCODING));
        } catch (UnsupportedEncodingException  e){
            throw new RuntimeException("Encoding not found: " + e.getMessage());
        }
        
        
        // Scope the cookie to this web application, e.g. context "/app" gives path "/app/".
        authCookie.setPath(AuthUtilities.getCookiePath(req));

        // Mark the cookie secure only when issued over HTTPS, so the browser will not send it back
        // over plain HTTP.
        if (req.isSecure()) {
            authCookie.setSecure(true);
        }
            
        resp.addCookie(authCookie);
        return authCookieValue;
    }

    /**
     * Expires the authentication cookie.
     */
    public static void expireAuthCookie(HttpServletRequest req,
                                        HttpServletResponse resp,
                                        String authCookieName) {
        Cookie oldAuthCookie = null;
        try {
            // The name is encoded the same way addAuthCookie encoded it, or the lookup would miss
            // names with reserved characters.
            oldAuthCookie = getCookie(req, URLEncoder.encode(authCookieName, ENCODING));
        } catch (UnsupportedEncodingException  e) {
            throw new RuntimeException("Encoding not found: " + e.getMessage());
        }

        // Nothing is sent if the request did not carry the cookie.
        if (oldAuthCookie != null) {
            if (req.isSecure()) {
                oldAuthCookie.setSecure(true);
            }
            // Path must match the one set in addAuthCookie; browsers only replace a cookie with
            // the same name and path.
            oldAuthCookie.setPath(AuthUtilities.getCookiePath(req));
            // A max age of zero tells the browser to delete the cookie.
            oldAuthCookie.setMaxAge(0);
              
            resp.addCookie(oldAuthCookie);
        }
    }
    
    /**
     * Returns a random 128-bit long integer (as a String).
     * @return A string containing a random 128-bit long value.
     */
    public static String createRandomString() {
        // 16 bytes is 128 random bits.
        byte[] bits = new byte[16];
        rng.nextBytes(bits);
        return bytesToHexString(bits);
    }

    /**
     * Returns the value of the authentication cookie (or an empty string
     * if the cookie is not found!).
     */
    public static String readAuthCookie(HttpServletRequest req,
                                        String authCookieName) {
        Cookie authCookie = null;
        try {
            authCookie = getCookie(req, URLEncoder.encode(authCookieName, ENCODING));
        } catch (UnsupportedEncodingException  e) {
            throw new RuntimeException("Encoding not found: " + e.getMessage());
        }
        
        // An absent cookie yields "", so callers compare against a non-null value.
        String c = "";
        if (authCookie != null) {
            try {
                c = URLDecoder.decode(authCookie.getValue(), ENCODING);
            } catch (UnsupportedEncodingException  e) {
                throw new RuntimeException ("Encoding not found: " + e.getMessage());
            }
            
        }
        return c;
    }

    
    private static Cookie getCookie(HttpServletRequest req, String name) {
        // getCookies returns null when the request has no cookies.
        Cookie[] allCookies = req.getCookies();
        Cookie foundCookie = null;
        if (allCookies != null) {
            for (int i = 0 ; i < allCookies.length ; i++) {
                Cookie current = allCookies[i];
                if (current != null) {
                    // The first cookie with a matching name wins; later duplicates are ignored.
                    if (current.getName().equals(name)) {
                        foundCookie = current;
                        break;
                    }
                }
            }
        }
        return foundCookie;
    }
    
    
    /**
     * Converts a byte array into a string of hexadecimal digits.
     */
    public static String bytesToHexString(byte[] res) {
        StringBuffer sb = new StringBuffer();
        if (res != null) {
            for (int i = 0 ; i < res.length ; i++) {
                sb.append(Integer.toHexString(0x100 | (0xFF & res[i])).substring(1));
            }
        }
        return sb.toString();
    }

    /** 
     * Returns the path to the web application to be used as the path field
     * to ensure the cookie can be read from the web application.
     */
    public static String getCookiePath(HttpServletRequest req) {
        // Context path is "" for the root application, giving "/".
        String ctxp = req.getContextPath();
        StringBuffer returnVal = new StringBuffer();
        returnVal.append(ctxp);
        returnVal.append("/");
        return returnVal.toString();
    }

     /**
      * Recursively fetches all the resource paths from the specified URI.
      */
    public static Set getResourcePaths(ServletContext ctx, String uri) {
        Set ret = new HashSet();

        // A null context, null or empty uri yields an empty set.
        if (ctx != null && uri != null && uri.length() > 0) {
           Collection st = ctx.getResourcePaths(uri);
           // A path with no children (a file, or a path the container does not know) is added
           // as-is; directories are replaced by their leaf entries, e.g. "/pictures/" expands to
           // "/pictures/a.gif" and the contents of "/pictures/sub/".
           if (st != null && st.size() != 0) {
               Iterator ii = st.iterator();
               while(ii.hasNext()) {
                   ret.addAll(AuthUtilities.getResourcePaths(ctx, 
                                                             (String) ii.next()));
               }
           }  else {
               ret.add(uri);
           }
       }
       return ret;
   }
}
