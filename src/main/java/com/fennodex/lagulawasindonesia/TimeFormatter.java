/*
 * Formats milliseconds as minutes and zero-padded seconds, treating negative input as 0; 125000
 * gives "2:05".
 */
package com.fennodex.lagulawasindonesia;

import java.util.Locale;

/**
 * Shows a time in milliseconds as m:ss.
 */
public final class TimeFormatter {
    public static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
