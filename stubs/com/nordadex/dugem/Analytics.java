/*
 * Stand-in for the analytics service: there is no analytics service here, so it is never enabled.
 */
package com.nordadex.dugem;

public class Analytics {

    public static boolean isEnabled() {
        return false;
    }
}
