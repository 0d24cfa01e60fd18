/*
 * Wraps every activity lifecycle call the platform routes through this Instrumentation so that
 * each one is logged and timed. Each callActivityOn override hands its arguments to record(),
 * which logs "<shortClass>,<method>.begin", calls the matching platform method through super, then
 * logs "<shortClass>,<method>.end,<wallMs>,<cpuMs>" under the "Monitor" tag. After start-up and
 * after each resume, waitForIdle schedules run(), which logs an "onIdle" line naming the activity
 * last seen in callActivityOnResume. The only state shared between calls is that activity field.
 */
package com.motorola.blur.util.instr;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

/**
 * @hide
 */
public class ApplicationMonitor extends Instrumentation implements Runnable {

    /**
     * Separator placed between the "<shortClass>,<method>" prefix and the word "begin" or "end".
     */
    public static final String D = ".";

    /**
     * One past the highest method id, ON_IDLE = 12; it sizes METHOD, so a new id needs this raised
     * or its METHOD store throws.
     */
    public static final int LAST_ID = 13;

    // monitored Activity methods
    public static final int ON_CREATE = 0;
    public static final int ON_POST_CREATE = 1;
    public static final int ON_START = 2;
    public static final int ON_RESTART = 3;
    public static final int ON_RESUME = 4;
    public static final int ON_SAVE_INSTANCE_STATE = 5;
    public static final int ON_PAUSE = 6;
    public static final int ON_RESTORE_INSTANCE_STATE = 7;
    public static final int ON_STOP = 8;
    public static final int ON_DESTROY = 9;
    public static final int ON_NEW_INTENT = 10;

    // monitored Application methods
    public static final int ON_APP_CREATE = 11;

    // monitored Idle message
    public static final int ON_IDLE = 12;

    /**
     * Log names indexed by the method ids above; the static block fills all 13 slots.
     */
    public static final String METHOD[] = new String[LAST_ID];

    /**
     * Separator between class name and method name, and between the two timing numbers on an "end"
     * line.
     */
    public static final String C = ",";
    /**
     * Last activity passed to callActivityOnResume, read by run(); it stays null until the first
     * resume, so an idle line logged before then has an empty class name.
     */
    private Activity activity;

    static {
        METHOD[ON_CREATE] = "onCreate";
        METHOD[ON_POST_CREATE] = "onPostCreate";
        METHOD[ON_START] = "onStart";
        METHOD[ON_RESTART] = "onRestart";
        METHOD[ON_RESUME] = "onResume";
        METHOD[ON_SAVE_INSTANCE_STATE] = "onSaveInstanceState";
        METHOD[ON_PAUSE] = "onPause";
        METHOD[ON_RESTORE_INSTANCE_STATE] = "onRestoreInstanceState";
        METHOD[ON_STOP] = "onStop";
        METHOD[ON_DESTROY] = "onDestroy";
        METHOD[ON_NEW_INTENT] = "onNewIntent";
        METHOD[ON_APP_CREATE] = "onApplicationCreate";
        METHOD[ON_IDLE] = "onIdle";
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // Queues run() for when the main thread next has no messages, logging the first idle point
        // after start-up.
        waitForIdle(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        record(ON_CREATE, activity, icicle, null);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        record(ON_DESTROY, activity, null, null);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        record(ON_PAUSE, activity, null, null);
    }

    @Override
    public void callActivityOnPostCreate(Activity activity, Bundle icicle) {
        record(ON_POST_CREATE, activity, icicle, null);
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        record(ON_RESTART, activity, null, null);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        // The resume itself runs and is timed before the field is updated and the idle callback is
        // queued, so the idle line comes after "onResume.end" and names this activity.
        record(ON_RESUME, activity, null, null);
        this.activity = activity;
        waitForIdle(this);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outstate) {
        record(ON_SAVE_INSTANCE_STATE, activity, outstate, null);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        record(ON_START, activity, null, null);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        record(ON_STOP, activity, null, null);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        super.callApplicationOnCreate(app);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        record(ON_NEW_INTENT, activity, null, intent);
    }

    @Override
    public void callActivityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        record(ON_RESTORE_INSTANCE_STATE, activity, savedInstanceState, null);
    }

    /**
     * Idle callback; for example, after resuming an activity whose short class name is ".Main" it
     * logs ".Main,onIdle".
     */
    public void run() {
        Log.d("Monitor",
                (activity != null ? activity.getComponentName().getShortClassName() : "")
                + ApplicationMonitor.C + METHOD[ON_IDLE]);
    }

    /**
     * Logs begin, dispatches methodId to the matching super call, then logs end with elapsed
     * times; icicle and intent are forwarded only to the methods that take them.
     */
    protected final void record(int methodId, Activity activity, Bundle icicle, Intent intent) {
        // With a null activity nothing is logged under "Monitor" and no super method is called.
        if (activity == null) {
            Log.d("Activity is Null", "");
        } else {
            String shortName = activity.getComponentName().getShortClassName();
            shortName += ApplicationMonitor.C + METHOD[methodId];
    
            Log.d("Monitor", shortName + ApplicationMonitor.D + "begin");
    
            // Wall time comes from the system clock and CPU time from the calling thread's own
            // clock; the two are read in mirrored order around the call.
            long wallStart = System.currentTimeMillis();
            long cpuStart = SystemClock.currentThreadTimeMillis();
    
            switch (methodId) {
            case ON_CREATE:
                super.callActivityOnCreate(activity, icicle);
                break;
            case ON_POST_CREATE:
                super.callActivityOnPostCreate(activity, icicle);
                break;
            case ON_START:
                super.callActivityOnStart(activity);
                break;
            case ON_RESTART:
                super.callActivityOnRestart(activity);
                break;
            case ON_RESUME:
                super.callActivityOnResume(activity);
                break;
            case ON_SAVE_INSTANCE_STATE:
                super.callActivityOnSaveInstanceState(activity, icicle);
                break;
            case ON_PAUSE:
                super.callActivityOnPause(activity);
                break;
            case ON_RESTORE_INSTANCE_STATE:
                super.callActivityOnRestoreInstanceState(activity, icicle);
                break;
            case ON_STOP:
                super.callActivityOnStop(activity);
                break;
            case ON_DESTROY:
                super.callActivityOnDestroy(activity);
                break;
            case ON_NEW_INTENT:
                super.callActivityOnNewIntent(activity, intent);
                break;
            // Ids with no case here, ON_APP_CREATE and ON_IDLE, call nothing but still log a begin
            // and an end.
            default:
            }
    
            long cpuEnd = SystemClock.currentThreadTimeMillis();
            long wallEnd = System.currentTimeMillis();
    
            // Example: a CPU start of 120 and end of 150 and a wall start of 5000 and end of 5045
            // log ".Main,onCreate.end,45,30", wall time before CPU time.
            long cpuMs = cpuEnd - cpuStart;
            long wallMs = wallEnd - wallStart;
    
            Log.d("Monitor",
                    shortName + ApplicationMonitor.D + "end"
                    + ApplicationMonitor.C + wallMs
                    + ApplicationMonitor.C + cpuMs);
        }
    }
}
