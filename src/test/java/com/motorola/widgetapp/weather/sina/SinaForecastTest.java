/*
 * Covers SinaForecast, which fetches a city's forecast from the server and parses it with
 * SinaForecastParser into a WeatherModel kept per location code. It stores the result in the
 * forecast table. Also covered are the city search, the network retry loop and the day offset that
 * drops past days. setUp starts AppHost and takes the shared instance from getInstance. Getters
 * such as getBeginningTemp read the model kept for a code, so getWeather or addModelMap must run
 * for that code first.
 */
package com.motorola.widgetapp.weather.sina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.widgetapp.weather.AppHost;
import com.motorola.widgetapp.weather.WeatherUtils;
import com.motorola.widgetapp.weather.net.Network;
import com.motorola.widgetapp.weather.parser.SinaForecastParser;
import com.motorola.widgetapp.weather.parser.WeatherModel;
import com.motorola.widgetapp.weather.provider.Weather;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The forecast server's three requests, the parser and the day offset. */
@RunWith(RobolectricTestRunner.class)
public class SinaForecastTest {

    private Application app;
    private SinaForecast forecast;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIn();
        app = RuntimeEnvironment.getApplication();
        forecast = (SinaForecast) SinaForecast.getInstance(app);
    }

    @Test
    public void fetchesParsesAndStoresForecasts() {
        // getWeather returns true once the city is fetched, parsed and stored. Every list below
        // holds one entry per forecast day, four here.
        assertTrue(forecast.getWeather(app, "CN0001"));
        assertTrue(forecast.getWeather(app, "GB0001"));

        // Each day carries two values of a kind, and the "beginning" and "afterward" lists hold
        // the first and second of them: low and high temperature, first and second icon.
        assertEquals(Arrays.asList("-6", "-5", "-8", "-9"), forecast.getBeginningTemp("CN0001"));
        assertEquals(Arrays.asList("3", "4", "-1", "1"), forecast.getAfterwardTemp("CN0001"));
        assertEquals(Arrays.asList(13, 12, 2, 13), forecast.getWeatherIcons("CN0001"));
        assertEquals(Arrays.asList(12, 11, 1, 13), forecast.getAfterwardWeatherIcons("CN0001"));
        assertEquals(Arrays.asList("3-4", "2-3", "4-5", "3-4"), forecast.getBeginningWind("CN0001"));
        assertEquals(Arrays.asList(2, 2, 1, 2), forecast.getUltraviolet("CN0001"));
        assertEquals(Arrays.asList(3, 4, 2, 1), forecast.getPollution("CN0001"));
        assertEquals(Arrays.asList("8", "10", "9", "7"), forecast.getAfterwardTemp("GB0001"));
        assertTrue(forecast.getDetailUrl("GB0001").endsWith("city=GB0001"));

        Cursor c = app.getContentResolver().query(Weather.Forecast.CONTENT_URI, null,
                "location_code='GB0001'", null, null);
        c.moveToFirst();
        // The table's last_update is the server's update time turned into milliseconds by
        // transTime, so the two must match exactly.
        assertEquals(WeatherUtils.transTime(forecast.getLastUpdateTime("GB0001")),
                c.getLong(c.getColumnIndexOrThrow("last_update")));
        c.close();
        assertTrue(forecast.isDataAvailable("GB0001"));

        // The server knows no such city: nothing is stored.
        assertFalse(forecast.getWeather(app, "XX0000"));
        // isDataAvailable also stays false for the unknown code, so later reads can tell that it
        // has no data.
        assertFalse(forecast.isDataAvailable("XX0000"));
    }

    @Test
    public void newLocationsAndPresetIdsAreKeptOnce() {
        // Added twice, JP0001 still has one forecast row, so addLocationId ignores a code that is
        // already present.
        forecast.addLocationId("JP0001");
        forecast.addLocationId("JP0001");
        Cursor c = app.getContentResolver().query(Weather.Forecast.CONTENT_URI, null,
                "location_code='JP0001'", null, null);
        assertEquals(1, c.getCount());
        c.close();

        ContentValues preset = new ContentValues();
        preset.put("location_code", "CN0001");
        app.getContentResolver().insert(Weather.Preloadcity.CONTENT_URI, preset);
        // The ids are copied because they are compared with a second call; equality shows that
        // repeated calls give the same ids in the same order.
        List<String> ids = new ArrayList<String>(forecast.getPresetLocationId());
        assertTrue(ids.contains("CN0001"));
        assertEquals(ids, forecast.getPresetLocationId());
    }

    @Test
    public void interruptEndsTheRetries() throws Exception {
        // Localhost port 1 is expected to refuse connections, so ReGetNetworkData keeps retrying
        // until the interrupt ends the loop. The daemon flag keeps a loop that ignores the
        // interrupt from holding the JVM open. join waits at most ten seconds before the liveness
        // check.
        Thread worker = new Thread(() -> Network.ReGetNetworkData(
                Network.getHttpClient(Uri.parse("http://localhost:1/")), new HttpGet("http://localhost:1/")));
        worker.setDaemon(true);
        worker.start();
        worker.interrupt();
        worker.join(10000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void searchListsTheMatchingCities() {
        // Search ignores case on the city name and returns the code of every match in this order.
        // No match gives an empty list, not null.
        assertEquals(Arrays.asList("FR0001", "US0002"), forecast.searchLocationId("paris"));
        assertEquals("Paris, United States", forecast.getCityNameString("US0002"));
        assertEquals(Arrays.asList("JP0001"), forecast.searchLocationId("Tokyo"));
        assertEquals(Collections.emptyList(), forecast.searchLocationId("Atlantis"));
    }

    @Test
    public void updateTimeChangesWhenTheServerPublishes() throws Exception {
        assertTrue(forecast.getWeather(app, "CN0001"));
        String stored = forecast.getLastUpdateTime("CN0001");
        // Before any publish the server's time equals the stored one. Afterwards it is later,
        // which is how a refresh can tell the data is newer.
        assertEquals(stored, forecast.getNewLastUpdateTime("CN0001"));
        AppHost.publish("|-6|3|", "|-7|2|");
        assertNotEquals(stored, forecast.getNewLastUpdateTime("CN0001"));
        assertTrue(WeatherUtils.transTime(forecast.getNewLastUpdateTime("CN0001"))
                > WeatherUtils.transTime(stored));
    }

    /**
     * Feeds the string as UTF-8 bytes, in the form of a stream like a server response.
     */
    private static WeatherModel parse(String xml) {
        return new SinaForecastParser().parseForecast(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Builds one forecast item in which every field is 1 except the two temperatures, so only
     * those tell the days apart.
     */
    private static String item(String low, String high) {
        StringBuilder sb = new StringBuilder("<item>");
        for (String tag : new String[] { "obsdate", "daycode", "city_id", "city", "status1",
                "status2", "exp1", "exp2", "figure1", "figure2", "direction1", "direction2",
                "power1", "power2", "ssd", "tgd1", "tgd2", "zwx", "ktk", "pollution", "xcz", "zho",
                "diy", "fas", "chy", "zwx_l", "ssd_l", "ktk_l", "pollution_l", "xcz_l", "zho_l",
                "diy_l", "fas_l", "chy_l" }) {
            sb.append('<').append(tag).append(">1</").append(tag).append('>');
        }
        return sb.append("<temperature1>").append(low).append("</temperature1><temperature2>")
                .append(high).append("</temperature2></item>").toString();
    }

    @Test
    public void parserAndDayOffset() {
        // A document with an update time but no items parses to null, not to an empty model.
        assertNull(parse("<weather><last_update>2026-01-01 08:00:00</last_update></weather>"));

        // Stamped yesterday: the first day is past, so the lists start at the second one.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
        WeatherModel model = parse("<weather><last_update>" + yesterday + " 12:00:00</last_update>"
                + "<next_time>x</next_time><max_delay>soon</max_delay><detail_url>u</detail_url>"
                + item("1", "5") + item("2", "6") + item("3", "7") + "</weather>");
        // max_delay holds "soon", which is not a number, yet the model reports 1200 for it, so
        // unparsable text does not break the parse.
        assertEquals(1200, (int) model.getInteger(WeatherModel.Key.INT_MAX_DELAY));
        // The stamp is one calendar day old, so one of the three days counts as past.
        assertEquals(1, WeatherUtils.getDelayDays(app, yesterday + " 12:00:00"));
        // The model is turned into a string and parsed back into a WeatherModel, so that round
        // trip must keep every item. It is stored under a code no fetch has used.
        forecast.addModelMap("ZZ0001", new WeatherModel(model.toString()));
        // The lists start at the second item (2 and 6, not 1 and 5), so the getters apply the day
        // offset when reading.
        assertEquals(Arrays.asList("2", "3"), forecast.getBeginningTemp("ZZ0001"));
        assertEquals(Arrays.asList("6", "7"), forecast.getAfterwardTemp("ZZ0001"));
    }
}
