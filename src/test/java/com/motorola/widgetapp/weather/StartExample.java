/*
 * Places a weather widget and taps it under Robolectric, then saves what the screens draw as PNG
 * files for viewing. placeAndTapWidget starts the host through AppHost and places a widget. It
 * waits until the current-temperature view has text, prints the city, temperature and condition,
 * and draws the widget. It then clicks the widget's root view and reads back the activity intent
 * that the click started. From that intent it builds WeatherDetailActivity and draws its screen
 * too. The helpers text and writePng only read and draw views; neither changes app state.
 */
package com.motorola.widgetapp.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The start example (README): the home screen's part of placing a weather widget and tapping it,
 * with Robolectric as the host. Not part of the test run; started with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /**
     * Returns null instead of throwing when there is no view yet or it lacks the id, so it can be
     * polled as a wait condition before the first update.
     */
    private static String text(View view, int id) {
        TextView text = view == null ? null : (TextView) view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Measures with EXACTLY specs and lays out at the origin before drawing, because a view that
     * was never laid out has no size and draws nothing. The path, e.g. target/widget.png, is
     * relative to the working directory, and FileOutputStream throws if that directory does not
     * exist.
     */
    private static void writePng(View view, int width, int height, String file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }

    @Test
    public void placeAndTapWidget() throws Exception {
        AppHost.startStandIn();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = AppHost.placeWidget();
        // Waits on the temperature text, not on the view alone, so the printout and image below
        // show a widget that has been filled in; if the wait reports false the assertion ends the
        // run.
        assertTrue(AppHost.runUntil(() -> text(shadowOf(manager).getViewFor(id), R.id.CurTemp) != null));

        View widget = shadowOf(manager).getViewFor(id);
        System.out.println("Widget " + id + ": " + text(widget, R.id.CityName) + ", "
                + text(widget, R.id.CurTemp) + ", " + text(widget, R.id.CurCondition));
        writePng(widget, 360, 180, "target/widget.png");

        // The tap: the widget's click intent opens the forecast screen.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Touch mode is set first and the click fires the intent attached to the root view.
        // Robolectric records the activity start instead of opening a screen; if nothing was
        // started, click is null and the next line throws.
        widget.findViewById(R.id.WeatherScreen).performClick();
        Intent click = shadowOf(app).getNextStartedActivity();
        System.out.println("Tap opens " + click.getComponent().getShortClassName() + " " + click.getData());
        // setup() drives the activity through create, start, resume and visible, so the decor view
        // has content to measure and draw.
        Activity screen = Robolectric.buildActivity(WeatherDetailActivity.class, click).setup().get();
        writePng(screen.getWindow().getDecorView(), 480, 800, "target/forecast-screen.png");
    }
}
