package com.nordadex.dugem;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 65000 gives "1:05" and
     * 3723000 gives "1:02:03". A negative time gives "0:00".
     */
    public static String format(int millisecs) {
        if (millisecs < 0) {
            return "0:00";
        }
        // Integer division truncates: 59999 gives "0:59" and never rounds up.
        int seconds = millisecs / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
