/*
 * Drives the weather content provider through the ContentResolver, the way other components use
 * it, and checks the clean-up when widgets go away. Tests insert location, forecast and settings
 * rows, mostly through WeatherUtils helpers, then count rows by table URI and selection.
 * updateBroadcasts counts the ACTION_FORECAST_UPDATE intents so that write notifications can be
 * checked. The removal test sends the framework's deleted and disabled broadcasts and idles the
 * main looper so the receiver runs before counting.
 */
package com.motorola.widgetapp.weather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.motorola.widgetapp.weather.WeatherUtils;
import com.motorola.widgetapp.weather.WeatherWidget;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J9 (the content provider) and J8 (removing widgets). */
@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Inserts one location row linking a widget's loop_id to a location code at a display
     * position. It returns an item URI that queries back that single row.
     */
    private Uri insertLocation(int loopId, int order, String code) {
        ContentValues values = new ContentValues();
        values.put("loop_id", loopId);
        values.put("display_order", order);
        values.put("location_code", code);
        return resolver.insert(Weather.Location.CONTENT_URI, values);
    }

    /**
     * Counts the rows of a table or item URI that match a raw SQL selection (null means all),
     * closing the cursor before returning.
     */
    private int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private int updateBroadcasts() {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Weather.Location.ACTION_FORECAST_UPDATE.equals(intent.getAction())) n++;
        }
        return n;
    }

    @Test
    public void insertQueryUpdateDeleteThroughTheResolver() {
        // One code may appear under two loop ids in the location table. Each insert sends one
        // update broadcast, three in all.
        Uri first = insertLocation(5, 0, "CN0001");
        insertLocation(5, 1, "GB0001");
        insertLocation(6, 0, "CN0001");
        assertEquals(3, updateBroadcasts());
        // The database file exists under the name weather.db once the first write has gone
        // through.
        assertTrue(app.getDatabasePath("weather.db").exists());

        Cursor c = resolver.query(first, new String[] { "loop_id", "location_code" }, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("CN0001", c.getString(1));
        c.close();
        assertEquals(2, count(Weather.Location.CONTENT_URI, "loop_id=5"));

        ContentValues values = new ContentValues();
        values.put("location_code", "JP0001");
        // A table-wide update rewrites both CN0001 rows and returns 2. The first row then no
        // longer holds CN0001, so the item query with that selection finds nothing. An update on
        // the item URI alone changes just that row.
        assertEquals(2, resolver.update(Weather.Location.CONTENT_URI, values, "location_code=?",
                new String[] { "CN0001" }));
        assertEquals(0, count(first, "location_code='CN0001'"));
        assertEquals(1, resolver.update(first, values, null, null));

        // Deleting by item removes one of three rows; a table delete with no selection then
        // removes the remaining two and returns that count.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(2, count(Weather.Location.CONTENT_URI, null));
        assertEquals(2, resolver.delete(Weather.Location.CONTENT_URI, null, null));
        assertEquals(0, count(Weather.Location.CONTENT_URI, null));
    }

    @Test
    public void locationsJoinTheirForecasts() {
        // addForecasts writes the location row for widget 5 and the forecast row for the code. The
        // joined URI returns the code and city in one row.
        WeatherUtils.addForecasts(new ArrayList<String>(Arrays.asList("GB0001")),
                new ArrayList<String>(Arrays.asList("London")), 5, app);
        Cursor c = resolver.query(Weather.Location.LOCATIONFORECAST_CONTENTURI, null, "loop_id=5", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("GB0001", c.getString(c.getColumnIndexOrThrow("location_code")));
        assertEquals("London", c.getString(c.getColumnIndexOrThrow("city")));
        c.close();
    }

    @Test
    public void typesAndRefusedWrites() {
        // Table URIs report the directory type and id URIs the item type. The settings URI has no
        // type and returns null.
        assertEquals(Weather.Location.CONTENT_TYPE, resolver.getType(Weather.Location.CONTENT_URI));
        assertEquals(Weather.Forecast.CONTENT_ITEM_TYPE,
                resolver.getType(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, 3)));
        assertNull(resolver.getType(Weather.Settings.CONTENT_URI));

        // The joined view can't be written to.
        assertEquals(0, resolver.delete(Weather.Location.LOCATIONFORECAST_CONTENTURI, null, null));

        // location_code is unique in the forecast table: a second row is refused.
        assertEquals(Long.valueOf(1), WeatherUtils.insertEmptyForecast(app, "CN0001", "Beijing"));
        int broadcasts = updateBroadcasts();
        assertNull(WeatherUtils.insertEmptyForecast(app, "CN0001", "Beijing"));
        assertEquals(broadcasts, updateBroadcasts());
        try {
            resolver.insert(Weather.Location.LOCATIONFORECAST_CONTENTURI, new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void removedWidgetsLoseTheirRows() {
        // Widget 5 gets two locations and a unit setting, and widget 6 gets one of each. CN0001 is
        // shared, so the forecast table ends with two rows, not three.
        WeatherUtils.addForecasts(new ArrayList<String>(Arrays.asList("CN0001", "GB0001")),
                new ArrayList<String>(Arrays.asList("Beijing", "London")), 5, app);
        WeatherUtils.insertTemperUnit(app, 5, false);
        WeatherUtils.addForecasts(new ArrayList<String>(Arrays.asList("CN0001")),
                new ArrayList<String>(Arrays.asList("Beijing")), 6, app);
        WeatherUtils.insertTemperUnit(app, 6, true);

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        // The receiver runs only when the main looper is idled; counting before that would still
        // see the old rows.
        app.sendBroadcast(deleted);
        shadowOf(Looper.getMainLooper()).idle();
        // Only widget 5's location and settings rows go. All forecast rows stay, even GB0001,
        // which only widget 5 used.
        assertEquals(0, count(Weather.Location.CONTENT_URI, "loop_id=5"));
        assertEquals(0, count(Weather.Settings.CONTENT_URI, "widget_id=5"));
        assertEquals(1, count(Weather.Location.CONTENT_URI, "loop_id=6"));
        assertEquals(1, count(Weather.Settings.CONTENT_URI, "widget_id=6"));
        assertEquals(2, count(Weather.Forecast.CONTENT_URI, null));

        Intent disabled = new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // DISABLED is addressed to WeatherWidget explicitly, and once the receiver runs all three
        // tables are empty.
        disabled.setComponent(new ComponentName(app, WeatherWidget.class));
        app.sendBroadcast(disabled);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(Weather.Location.CONTENT_URI, null));
        assertEquals(0, count(Weather.Settings.CONTENT_URI, null));
        assertEquals(0, count(Weather.Forecast.CONTENT_URI, null));
    }
}
