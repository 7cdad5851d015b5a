/*
 * Switches tracing per name from a system property and prints trace lines to standard output.
 */
package com.pelvaro.wi.util;

import java.util.Arrays;

/**
 * Named trace switches. The system property <code>com.pelvaro.wi.util.Trace</code> holds a
 * comma separated list of the names whose tracing is on, e.g. <code>AuthFilter</code>.
 */
public class Trace {

    /**
     * Returns true if tracing is enabled for the given name.
     * @param name The trace name, e.g. <code>AuthFilter</code>.
     * @return true when the name is listed in the system property.
     */
    public static boolean enabled(String name) {
        String names = System.getProperty(Trace.class.getName());
        // The property is read on every call. The split does not trim, so in "Other, AuthFilter"
        // the entry " AuthFilter" would not match "AuthFilter"; matching is exact and
        // case-sensitive.
        return names != null && Arrays.asList(names.split(",")).contains(name);
    }

    /**
     * Prints one trace line naming the class of the source and the message.
     * @param source The object doing the tracing.
     * @param message The message to print.
     */
    public static void trace(Object source, String message) {
        // source must be non-null, since its class name starts the line.
        System.out.println(source.getClass().getName() + ": " + message);
    }
}
