/*
 * Robolectric tests of the application object and of the lifecycle lines that ApplicationMonitor
 * logs. The first test checks that the app registers itself with ContextUtil and clears that
 * registration on termination. The second wires a monitor by hand, drives an activity through
 * start, resume and stop, and reads the lines logged under the Monitor tag in order.
 */
package com.motorola.blur.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Instrumentation;
import android.os.Looper;

import com.motorola.blur.util.instr.ApplicationMonitor;
import com.motorola.internal.util.ContextUtil;
import com.motorola.widgetapp.weather.SearchCityActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J11: the application object and the lifecycle monitor. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    @Test
    public void applicationHandsItselfToContextUtil() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BlurApp);
        assertSame(app, ContextUtil.getApplicationContext());
        // Called directly to check that termination undoes the registration.
        app.onTerminate();
        assertNull(ContextUtil.getApplicationContext());
    }

    private static List<String> monitorLines() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Monitor")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void monitorTimesEachLifecycleCall() {
        // What ActivityThread does when it starts the manifest's instrumentation.
        ApplicationMonitor monitor = new ApplicationMonitor();
        // Filled by reflection because this monitor is made with new rather than by the framework.
        ReflectionHelpers.setField(Instrumentation.class, monitor, "mThread",
                RuntimeEnvironment.getActivityThread());
        ReflectionHelpers.setField(Instrumentation.class, monitor, "mMessageQueue",
                Looper.getMainLooper().getQueue());
        monitor.onCreate(null);
        ShadowLooper.idleMainLooper();
        // The first Monitor line appears once the looper idles, and it has an empty name before
        // the comma.
        assertEquals(",onIdle", monitorLines().get(0));

        SearchCityActivity activity = Robolectric.buildActivity(SearchCityActivity.class).create().get();
        monitor.callActivityOnStart(activity);
        monitor.callActivityOnResume(activity);
        monitor.callActivityOnStop(activity);
        ShadowLooper.idleMainLooper();
        List<String> lines = monitorLines();
        assertEquals(".SearchCityActivity,onStart.begin", lines.get(1));
        // An end line carries two numbers after the step name. Only their digits are checked,
        // because their values vary.
        assertTrue(lines.get(2).matches("\\.SearchCityActivity,onStart\\.end,\\d+,\\d+"));
        assertEquals(".SearchCityActivity,onResume.begin", lines.get(3));
        // Indexes 4 and 6 hold the end lines of onResume and onStop, so each step logs a begin and
        // end pair, and the activity's own onIdle line comes last.
        assertEquals(".SearchCityActivity,onStop.begin", lines.get(5));
        assertEquals(".SearchCityActivity,onIdle", lines.get(7));
        // Confirms that the monitor still passed onStop on to the activity, which logs under its
        // own tag.
        assertTrue(ShadowLog.getLogsForTag("SearchCityActivity").stream()
                .anyMatch(item -> item.msg.equals("onStop")));
    }
}
