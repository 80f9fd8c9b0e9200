/*
 * Formats millisecond timestamps as 24-hour time of day in the device's default time zone.
 */
package com.melrelix.mtmodulekit.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /**
     * The time of day to the millisecond, e.g. "14:03:27.125".
     */
    public static String formatTime(long time) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }
}
