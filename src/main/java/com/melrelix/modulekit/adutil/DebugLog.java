package com.melrelix.modulekit.adutil;

import android.util.Log;

/**
 * Logging is switched by a static flag that is off by default and shared by the whole process.
 */
public class DebugLog {

    /**
     * Debug Utility only for internal debugging.
     */
    public static boolean enabled = false;

    /**
     * Log msg under the tag "tag" if enabled is true
     *
     * @param msg The string to write.
     */
    public static void debug(String msg) {
        if (enabled) {
            // Messages are logged at error level under the fixed tag "tag".
            Log.e("tag", msg);
        }
    }

    /**
     * Log tag and msg if enabled is true
     *
     * @param tag The tag to write to.
     * @param msg The string to write.
     */
    public static void debugTagged(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }


}
