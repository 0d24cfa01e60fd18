/*
 * Pins the WeatherUtils conversions and lookups that turn stored forecast fields into temperature
 * text, words, icons, update times and day counts. Each test calls the static helpers directly,
 * with the Robolectric application as the context. Word lookups therefore go through the app's
 * string resources, and the date-format settings through the emulated settings provider. The
 * SinaForecast converters are held to the same rounding as WeatherUtils.
 */
package com.motorola.widgetapp.weather;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.motorola.widgetapp.weather.sina.SinaForecast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and the widget rest on: temperatures, words, icons and day offsets. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void temperatureTextAndConversion() {
        // The arguments are a range flag, a show-Celsius flag, an input-is-Celsius flag, then low
        // and high. With both flags true the values pass through unchanged. With Celsius input but
        // Fahrenheit wanted, -6 C is 21.2 F and 3 C is 37.4 F, giving "21 ~ 37°F". With Fahrenheit
        // input, 50 and 68 become 10 and 20.
        assertEquals("-6 ~ 3\u00B0C", WeatherUtils.getTemperText(true, true, true, "-6", "3"));
        assertEquals("21 ~ 37\u00B0F", WeatherUtils.getTemperText(true, false, true, "-6", "3"));
        assertEquals("10 ~ 20\u00B0C", WeatherUtils.getTemperText(true, true, false, "50", "68"));
        assertEquals("68\u00B0F", WeatherUtils.getTemperText(false, false, true, "20", null));
        // 70 F is 21.1 C, so 21; 212 F is exactly 100. An empty string comes back empty instead of
        // throwing.
        assertEquals("21", WeatherUtils.convertFtToCt("70"));
        assertEquals("100", WeatherUtils.convertFtToCt("212"));
        assertEquals("", WeatherUtils.convertCtToFt(""));
        // Rounded, not cut: 21 C is 69.8 F, 0 F is -17.8 C.
        assertEquals("70", WeatherUtils.convertCtToFt("21"));
        // -17.8 rounds to -18, whereas truncation toward zero would give -17, so this line tells
        // rounding apart from a cast.
        assertEquals("-18", WeatherUtils.convertFtToCt("0"));
        // SinaForecast has its own converters, and these lines hold them to the same results; 23 F
        // is exactly -5 C.
        assertEquals("70", SinaForecast.getInstance(app).convertCtToFt("21"));
        assertEquals("-5", SinaForecast.getInstance(app).convertFtToCt("23"));
    }

    @Test
    public void conditionUvAndAirQualityWords() {
        // The codes are taken as given; the test only pins the word each one maps to. A code
        // outside a table, such as 16 for status or 6 for UV, yields "Unknown" and does not throw.
        assertEquals("Sunny", WeatherUtils.getResourceFromExp(app, WeatherUtils.WEATHER_STATUS_TYPE, 13));
        assertEquals("Heavy snow", WeatherUtils.getResourceFromExp(app, WeatherUtils.WEATHER_STATUS_TYPE, 15));
        assertEquals("Unknown", WeatherUtils.getResourceFromExp(app, WeatherUtils.WEATHER_STATUS_TYPE, 16));
        assertEquals("Medium", WeatherUtils.getResourceFromExp(app, WeatherUtils.UV_TYPE, 3));
        assertEquals("Unknown", WeatherUtils.getResourceFromExp(app, WeatherUtils.UV_TYPE, 6));
        assertEquals("Heavily polluted", WeatherUtils.getResourceFromExp(app, WeatherUtils.API_TYPE, 5));
        // Two different conditions are joined with " ~ ", while "Fog" and "fog" collapse to one,
        // so the comparison ignores case. Equal wind texts collapse the same way.
        assertEquals("Sunny ~ Cloudy", WeatherUtils.getConditionText(app, "Sunny", "Cloudy"));
        assertEquals("Fog", WeatherUtils.getConditionText(app, "Fog", "fog"));
        assertEquals("3-4", WeatherUtils.getWindText(app, "3-4", "3-4"));
    }

    @Test
    public void updateTimeFollowsTheChosenDateFormat() throws Exception {
        // The 24-hour setting is written, yet the expected text uses the 12-hour hh:mm a pattern,
        // so the time part does not follow TIME_12_24. The date part follows DATE_FORMAT.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        Settings.System.putString(app.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy-MM-dd");
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The server string is read as Hong Kong time and the expected text is formatted in the
        // JVM's default zone, so getUpdateTime must make the same zone conversion for this to pass
        // on any machine.
        server.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
        Date noon = server.parse("2026-01-01 12:30:00");
        assertEquals(new SimpleDateFormat("hh:mm a yyyy-MM-dd").format(noon),
                WeatherUtils.getUpdateTime(app, "2026-01-01 12:30:00"));
    }

    @Test
    public void iconsAndBackgroundsForConditions() {
        // The first argument picks an icon family: 1, 2 and 3 give different drawables for the
        // same condition code, and 4 gives 0, meaning no resource. Code 0 gives no_info in family
        // 1 and the server-alert icon in family 3.
        assertEquals(R.drawable.sunny_day, WeatherUtils.getIconForForecast(1, 13, true));
        assertEquals(R.drawable.snow_day, WeatherUtils.getIconForForecast(1, 15, true));
        assertEquals(R.drawable.rainy_day, WeatherUtils.getIconForForecast(1, 9, true));
        assertEquals(R.drawable.no_info, WeatherUtils.getIconForForecast(1, 0, true));
        assertEquals(R.drawable.mixed_day_widget, WeatherUtils.getIconForForecast(2, 4, true));
        assertEquals(R.drawable.fog_day_widget, WeatherUtils.getIconForForecast(2, 14, true));
        assertEquals(R.drawable.ic_weather_thunderstorms_rain, WeatherUtils.getIconForForecast(3, 10, true));
        assertEquals(R.drawable.widget_weather_icon_server_alert, WeatherUtils.getIconForForecast(3, 0, true));
        assertEquals(0, WeatherUtils.getIconForForecast(4, 13, true));
    }

    @Test
    public void delayDaysAndNames() {
        // Both stamps are built from the local date. A stamp later today still counts 0 rather
        // than a negative number, and one from two days back counts 2.
        long day = 24 * 60 * 60 * 1000L;
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        String today = date.format(new Date());
        assertEquals(0, WeatherUtils.getDelayDays(app, today + " 23:00:00"));
        assertEquals(2, WeatherUtils.getDelayDays(app,
                date.format(new Date(System.currentTimeMillis() - 2 * day)) + " 01:00:00"));
        // Both null and unparsable text give 0 rather than throwing, and transTime of unparsable
        // text is also 0.
        assertEquals(0, WeatherUtils.getDelayDays(app, null));
        assertEquals(0, WeatherUtils.getDelayDays(app, "soon"));
        assertEquals(0, WeatherUtils.transTime("soon"));
        // Stamps one hour apart differ by 3,600,000 in the result, so transTime returns
        // milliseconds.
        assertEquals(WeatherUtils.transTime("2026-01-01 11:00:00") + 60 * 60 * 1000L,
                WeatherUtils.transTime("2026-01-01 12:00:00"));
        // Keeps the text before the comma, and a name without a comma comes back whole.
        assertEquals("Paris", WeatherUtils.trimCityName("Paris, France"));
        assertEquals("Tokyo", WeatherUtils.trimCityName("Tokyo"));
    }
}
