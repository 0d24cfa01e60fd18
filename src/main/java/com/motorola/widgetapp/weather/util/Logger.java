/*
 * Thin static wrappers over android.util.Log that build the message by joining the varargs parts.
 * throwable and join both check the last part, so that an exception there is split off and passed
 * to Log separately.
 */
package com.motorola.widgetapp.weather.util;

import android.util.Log;

/**
 * Logs through android.util.Log. The message parts are joined in order; a Throwable as the last
 * part is handed to Log as the exception instead.
 */
public class Logger {

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts), throwable(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts), throwable(parts));
    }

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts), throwable(parts));
    }

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts), throwable(parts));
    }

    private static Throwable throwable(Object[] parts) {
        if (parts.length > 0 && parts[parts.length - 1] instanceof Throwable) {
            return (Throwable) parts[parts.length - 1];
        }
        return null;
    }

    private static String join(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        // Leaves the trailing Throwable out of the message. For parts ("alarm set for ", 1700) the
        // message is "alarm set for 1700", and with no parts it is empty.
        int count = throwable(parts) != null ? parts.length - 1 : parts.length;
        for (int i = 0; i < count; i++) {
            // StringBuilder.append(Object) writes a null part as "null".
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
