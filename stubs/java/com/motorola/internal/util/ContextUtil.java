/*
 * Stand-in for the device framework's com.motorola.internal.util.ContextUtil, which no registry
 * serves. It keeps the application context that BlurApp hands it. Compiled into the app by the
 * build (build-helper-maven-plugin adds stubs/java as a source folder).
 */
package com.motorola.internal.util;

import android.content.Context;

public class ContextUtil {

    private static Context sApplicationContext;

    public static void setApplicationContext(Context context) {
        sApplicationContext = context;
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void destroy() {
        sApplicationContext = null;
    }
}
