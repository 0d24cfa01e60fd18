/*
 * Robolectric tests of the forecast screen, Refresh, city and unit editing, and the configuration
 * of a new widget. openForecastScreen stores three cities and a Celsius unit for widget 7, fetches
 * two of them, and launches WeatherDetailActivity with a widget URI, so the panels can be read
 * through the SwiperView helpers. Flows that span several activities are driven by hand: started
 * intents are caught with getNextStartedActivity, and results are fed back with receiveResult.
 */
package com.motorola.widgetapp.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.widgetapp.weather.sina.SinaForecast;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J2 (configuring a new widget), J3 (the forecast screen), J4 (Refresh), J5 (editing cities and
 * unit) and J10 (more details).
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {

    /**
     * Used only by openForecastScreen. It doesn't come from AppHost.bindWidget, so it isn't bound
     * in the AppWidgetManager.
     */
    private static final int WIDGET = 7;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from unmodified forecast data and no cached
        // forecasts.
        AppHost.startStandIn();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Widget 7 shows Beijing (a preset city), London and a city the server doesn't know. A tap
     * opens the screen in touch mode; keys (a D-pad, a keyboard) keep the device out of it.
     */
    private ActivityController<WeatherDetailActivity> openForecastScreen(boolean touchMode) {
        // With this flag off, the three cities added next are the widget's only ones, as the
        // three-panel assertion confirms.
        WeatherUtils.setPreloadCityList(app, false);
        WeatherUtils.addForecasts(new ArrayList<String>(Arrays.asList("CN0001", "GB0001", "XX0000")),
                new ArrayList<String>(Arrays.asList("Beijing", "London", "Nowhere")), WIDGET, app);
        // true gives Celsius. setupEditsCitiesAndUnit later turns it to false and sees Fahrenheit.
        WeatherUtils.insertTemperUnit(app, WIDGET, true);
        // Fetched before the activity is built, so the first layout already has data for Beijing
        // and London. XX0000 is never fetched.
        SinaForecast.getInstance(app).getWeather(app, "CN0001");
        SinaForecast.getInstance(app).getWeather(app, "GB0001");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(touchMode);
        Intent click = new Intent(app, WeatherDetailActivity.class);
        // The activity takes the widget id from the last path segment of this URI.
        click.setData(Uri.parse("widget://com.motorola.widgetapp.weather/" + WIDGET));
        // setup runs create, start, postCreate, resume and visible, so the panels exist before the
        // test reads them.
        return Robolectric.buildActivity(WeatherDetailActivity.class, click).setup();
    }

    private static SwiperView panels(Activity activity) {
        // Each child of the SwiperView is one city's panel, in the order the cities were stored.
        return (SwiperView) activity.findViewById(R.id.weather_config_scroll_view);
    }

    private static String text(Activity activity, int panel, int id) {
        return ((TextView) panels(activity).getChildAt(panel).findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int panel, int id) {
        return panels(activity).getChildAt(panel).findViewById(id).getVisibility();
    }

    @Test
    public void forecastScreenShowsOnePanelPerCity() {
        Activity activity = openForecastScreen(true).get();
        assertEquals(3, panels(activity).getChildCount());
        assertEquals("Beijing", text(activity, 0, R.id.CurCity));
        assertEquals("-6 ~ 3\u00B0C", text(activity, 0, R.id.TodayTemp));
        assertEquals("Sunny ~ Cloudy", text(activity, 0, R.id.TodayCondition));
        assertEquals("Wind: 3-4 ~ 2-3", text(activity, 0, R.id.TodayWind));
        assertEquals("UV: Weak", text(activity, 0, R.id.TodayUV));
        assertEquals("Air quality: Lightly polluted", text(activity, 0, R.id.TodayAPI));
        assertTrue(text(activity, 0, R.id.UpdateTime).startsWith("Updated: "));
        assertEquals("Tomorrow", text(activity, 0, R.id.ForecastDay1));
        assertEquals("-5 ~ 4\u00B0C", text(activity, 0, R.id.ForecastTemp1));
        // The panel for the day after tomorrow shows a weekday name that depends on the current
        // date, so only its ending is checked.
        assertTrue(text(activity, 0, R.id.ForecastDay2).endsWith("day"));
        assertEquals("-8 ~ -1\u00B0C", text(activity, 0, R.id.ForecastTemp2));
        assertEquals("London", text(activity, 1, R.id.CurCity));
        assertEquals("4 ~ 8\u00B0C", text(activity, 1, R.id.TodayTemp));
        assertEquals("Nowhere", text(activity, 2, R.id.CurCity));
        // A city without data shows the noinfo view and hides the weather image with INVISIBLE,
        // which keeps its space in the layout.
        assertEquals(View.VISIBLE, visibility(activity, 2, R.id.noinfo));
        assertEquals(View.INVISIBLE, visibility(activity, 2, R.id.TodayImage));

        // The arrows: none to the left of the first panel, none to the right of the last.
        assertEquals(View.GONE, visibility(activity, 0, R.id.LeftSwitcher));
        assertEquals(View.GONE, visibility(activity, 2, R.id.RightSwitcher));
        panels(activity).getChildAt(0).findViewById(R.id.RightSwitcher).performClick();
        assertEquals(1, panels(activity).getDisplayPanel());

        // J10: more details opens the forecast's detail page in the browser.
        panels(activity).getChildAt(0).findViewById(R.id.MoreDetails).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Compared with the URL the forecast object itself builds for the first panel's city, not
        // with a fixed string.
        assertEquals(SinaForecast.getInstance(app).getDetailUrl("CN0001"), browser.getDataString());
        assertEquals("com.android.browser", browser.getComponent().getPackageName());
        // The flags are compared as an exact set, so any added or missing flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags());
    }

    @Test
    public void panelsSitBelowTheTopMargin() {
        SwiperView swiper = new SwiperView(app);
        // With a 20 px margin in an 800 px tall swiper, the panel spans from 20 to 800. It is 780
        // px tall, not pushed 20 px below the bottom.
        swiper.setMarginHeight(20);
        swiper.addPanel(new View(app));
        swiper.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        swiper.layout(0, 0, 480, 800);
        assertEquals(20, swiper.getChildAt(0).getTop());
        assertEquals(800, swiper.getChildAt(0).getBottom());
    }

    @Test
    public void refreshAsksTheServerAndFetchesOnlyWhenItPublished() throws Exception {
        Activity activity = openForecastScreen(true).get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // No alarm exists before the refresh, so any alarm found afterwards was set by the refresh
        // path.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Menu item 0 is Refresh.
        shadowOf(activity).clickMenuItem(0);
        // The server hasn't published anything since the fetch in openForecastScreen, so the
        // refresh ends with the refresh_no_need toast and leaves the temperature unchanged.
        assertTrue(AppHost.runUntil(() -> app.getString(R.string.refresh_no_need)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("-6 ~ 3\u00B0C", text(activity, 0, R.id.TodayTemp));

        // Reset so that the null check at the end sees only toasts from the second refresh.
        ShadowToast.reset();
        // Changes Beijing's fields from -6 and 3 to -1 and 8 and moves the file time forward, so
        // the server now has a newer forecast.
        AppHost.publish("day|CN0001|13|12|-6|3|", "day|CN0001|13|12|-1|8|");
        shadowOf(activity).clickMenuItem(0);
        assertTrue(AppHost.runUntil(() -> "-1 ~ 8\u00B0C".equals(text(activity, 0, R.id.TodayTemp))));
        // A refresh that found new data shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupEditsCitiesAndUnit() {
        // Opened out of touch mode, as after key presses.
        ActivityController<WeatherDetailActivity> controller = openForecastScreen(false);
        WeatherActivity activity = controller.get();
        // Menu item 1 is meant to open AddCityActivity. The started intent is only recorded, so
        // the activity is built from it by hand.
        shadowOf(activity).clickMenuItem(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        AddCityActivity addCity = Robolectric.buildActivity(AddCityActivity.class, edit).setup().get();
        ListView list = addCity.getListView();
        assertEquals(3, list.getAdapter().getCount());

        // A delete dialog left by a touch outside it doesn't stay with its city.
        shadowOf(list).performItemClick(0);
        // If the first click's city were kept, the confirmation below would name Beijing instead
        // of London.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        shadowOf(list).performItemClick(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete:London?", shadowOf(confirm).getMessage().toString());
        // Confirming removes London, which leaves Beijing and Nowhere.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());

        ((Spinner) addCity.findViewById(R.id.TemperUnitSpinner)).setSelection(1);
        addCity.findViewById(R.id.donebtn).performClick();
        assertTrue(addCity.isFinishing());
        // Spinner index 1 is the second unit. Done stores it before the forecast screen gets the
        // result, so getTemperUnit already returns false.
        assertFalse(WeatherUtils.getTemperUnit(app, WIDGET));

        // Pause, result, resume is the order Android uses to hand a result to an activity that
        // comes back to the front.
        controller.pause();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(addCity).getResultIntent());
        controller.resume();
        assertEquals(2, panels(activity).getChildCount());
        assertEquals("Nowhere", text(activity, 1, R.id.CurCity));
        // Beijing's -6 ~ 3 °C becomes 21 ~ 37 °F: -6 × 9/5 + 32 = 21.2 and 3 × 9/5 + 32 = 37.4,
        // shown without the fraction.
        assertEquals("21 ~ 37\u00B0F", text(activity, 0, R.id.TodayTemp));
    }

    /**
     * Builds AddCityActivity straight from an intent and uses each code as its own city name, so
     * the list limits can be tested without a widget.
     */
    private static AddCityActivity editCities(String... codes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCityActivity.class);
        intent.putStringArrayListExtra("locationCodes", new ArrayList<String>(Arrays.asList(codes)));
        intent.putStringArrayListExtra("cityNames", new ArrayList<String>(Arrays.asList(codes)));
        return Robolectric.buildActivity(AddCityActivity.class, intent).setup().get();
    }

    @Test
    public void cityListLimits() {
        AddCityActivity one = editCities("CN0001");
        // With one city left, a click shows weather_only_city_info instead of offering to delete,
        // and the list keeps its single entry.
        shadowOf(one.getListView()).performItemClick(0);
        assertEquals(app.getString(R.string.weather_only_city_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, one.getListView().getAdapter().getCount());

        one.findViewById(R.id.addcitybtn).performClick();
        assertEquals(SearchCityActivity.class.getName(),
                shadowOf(one).getNextStartedActivity().getComponent().getClassName());

        // An empty list still finishes with RESULT_OK. An intent without the two list extras makes
        // the activity finish at once with RESULT_CANCELED.
        AddCityActivity none = editCities();
        none.findViewById(R.id.donebtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());
        AddCityActivity noLists = Robolectric.buildActivity(AddCityActivity.class).setup().get();
        assertTrue(noLists.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noLists).getResultCode());

        // At six cities the add button starts no search and shows reach_max_city_limit instead.
        AddCityActivity six = editCities("A1", "A2", "A3", "A4", "A5", "A6");
        six.findViewById(R.id.addcitybtn).performClick();
        assertNull(shadowOf(six).getNextStartedActivity());
        assertEquals(app.getString(R.string.reach_max_city_limit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newWidgetIsConfiguredWithThePresetCities() {
        int id = AppHost.bindWidget();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.setClass(app, WeatherActivity.class);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, configure).setup().get();
        // A widget with no stored cities gets three preset ones. The third, New York, shows
        // noinfo.
        assertEquals(3, panels(activity).getChildCount());
        assertEquals("New York", text(activity, 2, R.id.CurCity));
        assertEquals(View.VISIBLE, visibility(activity, 2, R.id.noinfo));

        // Back ends configuration with RESULT_OK and the same widget id, which the home screen
        // needs to keep the widget.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Back also stores the widget's cities and settings, with the default unit reading true,
        // which is Celsius.
        assertTrue(WeatherUtils.isWidgetAlreadyinLocationTable(app, id));
        assertTrue(WeatherUtils.isWidgetAlreadyinSettingTable(app, id));
        assertTrue(WeatherUtils.getTemperUnit(app, id));

        // Idling runs whatever the activity posted. After that, WeatherService has been asked to
        // draw this widget id.
        ShadowLooper.idleMainLooper();
        Intent redraw = shadowOf(app).getNextStartedService();
        assertEquals(WeatherService.class.getName(), redraw.getComponent().getClassName());
        assertEquals(id, redraw.getIntArrayExtra("ids")[0]);
    }

    @Test
    public void configureWithoutWidgetIdIsCancelled() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.setClass(app, WeatherActivity.class);
        // Only create runs. Without an id the activity finishes there with RESULT_CANCELED, so the
        // later lifecycle steps aren't needed.
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, configure).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
