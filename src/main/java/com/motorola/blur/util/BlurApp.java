package com.motorola.blur.util;

import android.app.Application;
import android.util.Log;

import com.motorola.internal.util.ContextUtil;

/**
 * Override {@link Application} to Provide our own application
 * associated context. This application context will be usable
 * outside of a {@link Service} or {@link Activity}.
 *
 * @hide
 */
public class BlurApp extends Application {

    private static final String TAG = "BlurApp";

    /** {@inheritDoc} */
    @Override
    public void onCreate () {
        super.onCreate();
        Log.v(TAG, getPackageName() + " onCreate called, initilizing ContextUtil ...");
        // Runs after super.onCreate() so ContextUtil is handed an application that has finished
        // its own setup.
        ContextUtil.setApplicationContext(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onTerminate() {
        Log.v(TAG, getPackageName() +"onCreate called, initilizing ContextUtil destroyed.");
        // ContextUtil is cleared before the superclass terminates, which reverses the order used
        // in onCreate().
        ContextUtil.destroy();
        super.onTerminate();
    }
}
