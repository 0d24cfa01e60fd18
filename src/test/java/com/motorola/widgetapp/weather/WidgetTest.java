/*
 * Checks the widget from the outside: placing one, the update service's start and stop, a city
 * with no forecast, and the alarm-driven refresh. setUp calls AppHost.startStandIn before every
 * test. The tests read the widget's rendered view through the emulated AppWidgetManager and the
 * forecast table through the content resolver. Updates do not finish synchronously, so every check
 * of widget text polls with AppHost.runUntil first. Broadcasts and alarms are read back from
 * Robolectric's shadows.
 */
package com.motorola.widgetapp.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.widgetapp.weather.provider.Weather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** J1 (placing a widget) and J7 (the periodic update). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIn();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns null when the widget has no view or no such child, so it can be polled before the
     * first update lands.
     */
    private String widgetText(int id, int viewId) {
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        TextView text = view == null ? null : (TextView) view.findViewById(viewId);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Returns the column of the first forecast row matching the raw SQL selection, or null when
     * none match; the cursor is closed in both cases.
     */
    private String column(String sql, String column) {
        Cursor c = app.getContentResolver().query(Weather.Forecast.CONTENT_URI, null, sql, null, null);
        String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        c.close();
        return value;
    }

    /**
     * Collects the action of every broadcast the application has sent so far, in send order, so a
     * test can check that a step announced itself.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void placedWidgetShowsTheFirstPresetCitysForecast() throws Exception {
        int id = AppHost.placeWidget();
        // Placing a widget ends with the first preset city shown in Celsius, as -6 to 3; the
        // polling covers the time the fetch and redraw take.
        assertTrue(AppHost.runUntil(() -> "-6 ~ 3\u00B0C".equals(widgetText(id, R.id.CurTemp))));
        assertEquals("Beijing", widgetText(id, R.id.CityName));
        assertEquals("Sunny ~ Cloudy", widgetText(id, R.id.CurCondition));
        ImageView background = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
                .findViewById(R.id.WeatherWidgetBk);
        // getCreatedFromResId tells which drawable resource the background was set from, since the
        // Drawable itself can't be compared.
        assertEquals(R.drawable.sunny_day_widget, shadowOf(background.getDrawable()).getCreatedFromResId());

        // Each assertion from here checks one effect of placing a widget. Expected are three
        // preset cities, a settings row for the widget and a stored forecast JSON for CN0001. Both
        // update broadcasts must be sent and an alarm must be scheduled.
        Cursor preset = app.getContentResolver().query(Weather.Preloadcity.CONTENT_URI, null, null, null, null);
        assertEquals(3, preset.getCount());
        preset.close();
        assertTrue(WeatherUtils.isWidgetAlreadyinSettingTable(app, id));
        assertTrue(WeatherUtils.getTemperUnit(app, id));
        assertTrue(column("location_code='CN0001'", "forecast_json").contains("Beijing"));
        assertTrue(broadcasts().contains("com.motorola.widgetapp.weather.UPDATE_WEATHER_CARDS"));
        assertTrue(broadcasts().contains("com.motorola.widgetapp.weather.UPDATE_STALE_FORECASTS"));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE))
                .getNextScheduledAlarm());
    }

    @Test
    public void updateServiceStopsWhenDoneAndSetsTheAlarmAfterARestart() throws Exception {
        // The system restarts a killed service without an intent.
        UpdateService restarted = Robolectric.buildService(UpdateService.class).create().get();
        // Started with a null intent, the service still stops itself and schedules the next alarm,
        // so the periodic update goes on after a kill.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE))
                .getNextScheduledAlarm());

        // A normal start passes the widget ids under the "ids" extra. The service stops itself
        // only after its work is done, so the check polls instead of asserting at once.
        Intent start = new Intent(app, UpdateService.class);
        start.putExtra("ids", new int[] { AppHost.bindWidget() });
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create()
                .startCommand(0, 1).get();
        assertTrue(AppHost.runUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void widgetWithoutForecastShowsNotAvailable() throws Exception {
        int id = AppHost.placeWidget();
        // A preset city that the server doesn't know: no forecast can be had for it.
        AppHost.runUntil(() -> widgetText(id, R.id.CurTemp) != null);
        // addForecasts ties the widget to a code with no forecast, and the stale broadcast
        // carrying the widget id asks for it to be redrawn. The loading view then reads "Not
        // available" while the city name still shows.
        WeatherUtils.addForecasts(new ArrayList<String>(Arrays.asList("XX0000")),
                new ArrayList<String>(Arrays.asList("Nowhere")), id, app);
        Intent stale = new Intent("com.motorola.widgetapp.weather.UPDATE_STALE_FORECASTS");
        stale.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        app.sendBroadcast(stale);
        assertTrue(AppHost.runUntil(() -> "Not available".equals(widgetText(id, R.id.loading))));
        assertEquals("Nowhere", widgetText(id, R.id.CityName));
    }

    @Test
    public void alarmRefreshesEveryStoredCityAndSetsTheNextAlarm() throws Exception {
        int id = AppHost.placeWidget();
        assertTrue(AppHost.runUntil(() -> "-6 ~ 3\u00B0C".equals(widgetText(id, R.id.CurTemp))));
        // Two cities are stored for the widget so the refresh can be seen to touch both rows.
        WeatherUtils.addForecasts(new ArrayList<String>(Arrays.asList("CN0001", "GB0001")),
                new ArrayList<String>(Arrays.asList("Beijing", "London")), id, app);
        // Taken before the alarm, so a different value afterwards proves the row was rewritten.
        String beijingUpdate = column("location_code='CN0001'", "last_update");

        // After publish the expected text changes from -6 ~ 3 to -2 ~ 7, which only a new fetch
        // for CN0001 can bring about.
        AppHost.publish("day|CN0001|13|12|-6|3|", "day|CN0001|13|12|-2|7|");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The pending alarm must carry the WEATHER action, which is what starts the refresh below.
        assertEquals("com.motorola.widgetapp.WEATHER",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        // The host drops an alarm that went off.
        alarms.cancel(alarm.operation);
        // The alarm is cancelled before it is sent, as the system drops an alarm that has fired.
        // Otherwise getNextScheduledAlarm at the end would still find this alarm and prove nothing
        // about rescheduling.
        alarm.operation.send();

        assertTrue(AppHost.runUntil(() -> "-2 ~ 7\u00B0C".equals(widgetText(id, R.id.CurTemp))));
        // Both cities end with the same last_update, so one refresh stamps every stored city
        // together.
        assertNotEquals(beijingUpdate, column("location_code='CN0001'", "last_update"));
        assertEquals(column("location_code='CN0001'", "last_update"),
                column("location_code='GB0001'", "last_update"));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
