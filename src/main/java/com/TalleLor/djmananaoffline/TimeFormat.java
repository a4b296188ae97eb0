/*
 * Splits a millisecond count into whole hours, minutes and seconds, and adds the hour field only
 * when it is nonzero.
 */
package com.TalleLor.djmananaoffline;

import java.util.Locale;

/**
 * Formats player times in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        // Integer division drops the part below one second: 3725999 ms gives 1 h, 2 min and 5 s,
        // printed as "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
