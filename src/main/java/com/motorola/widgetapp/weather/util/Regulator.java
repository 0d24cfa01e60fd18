/*
 * Schedules the next weather refresh and carries it out. setAlarm reads the stored forecast
 * locations, asks the forecast object for each one's next time and maximum delay, and sets one
 * RTC_WAKEUP alarm that broadcasts to WeatherReceiver. updateWeather fetches all data, broadcasts
 * a redraw for the forecast screen, starts WeatherService with the widget ids, and then calls
 * setAlarm so the chain continues.
 */
package com.motorola.widgetapp.weather.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.motorola.widgetapp.weather.WeatherReceiver;
import com.motorola.widgetapp.weather.WeatherService;
import com.motorola.widgetapp.weather.WeatherUtils;
import com.motorola.widgetapp.weather.WeatherWidget;
import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.base.ForecastFactory;
import com.motorola.widgetapp.weather.provider.Weather;

import java.util.Random;

/**
 * Keeps the forecasts fresh with one alarm that is set again after every update. The alarm goes
 * off at the earliest next_time of the stored forecasts plus a random delay within that
 * forecast's max_delay seconds, so that clients don't all ask the server at once; when no stored
 * forecast names a time in the future, it goes off after UPDATE_INTERVAL.
 */
public class Regulator {
    private static final String TAG = "Regulator";

    private static final String WEATHER_ALARM_ACTION = "com.motorola.widgetapp.WEATHER";

    private static final long UPDATE_INTERVAL = AlarmManager.INTERVAL_HOUR;

    private static final Random sRandom = new Random();

    public static void initFirstAlarm(Context context) {
        Logger.d(TAG, "initFirstAlarm");
        setAlarm(context);
    }

    public static void setAlarm(Context context) {
        long now = System.currentTimeMillis();
        // Zero means no candidate has been found yet. It stays zero when the cursor is null or
        // empty, or when every next time is at or before now.
        long alarmTime = 0;
        ForecastBase forecast = ForecastFactory.getForecast(context, ForecastFactory.SINA_VENDOR);
        Cursor cursor = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { "location_code" }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String location = cursor.getString(0);
                long nextTime = WeatherUtils.transTime(forecast.getNextTime(location));
                // The comparison is made against alarmTime after its random delay was added. With
                // next times 10:00 (delay drawn as 300 s) and 10:03, the second one wins, because
                // 10:03 is earlier than 10:05.
                if (nextTime > now && (alarmTime == 0 || nextTime < alarmTime)) {
                    int maxDelay = forecast.getMaxDelay(location);
                    // nextInt(maxDelay) gives 0 to maxDelay-1 seconds, which are turned into
                    // milliseconds here. A max delay of zero or less adds nothing.
                    alarmTime = nextTime + (maxDelay > 0 ? sRandom.nextInt(maxDelay) * 1000L : 0);
                }
            }
            cursor.close();
        }
        if (alarmTime == 0) {
            alarmTime = now + UPDATE_INTERVAL;
        }
        Intent intent = new Intent(WEATHER_ALARM_ACTION);
        intent.setClass(context, WeatherReceiver.class);
        // With request code 0 and no flags, every call gets the same PendingIntent for this action
        // and receiver, so am.set replaces the earlier alarm instead of adding a second one.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, operation);
        Logger.d(TAG, "alarm set for ", alarmTime);
    }

    /**
     * Fetches every stored location again, refreshes the open forecast screen and the widgets, and
     * sets the next alarm. An exception is left to the caller, which sets the alarm again.
     */
    public static void updateWeather(Context context) {
        Logger.d(TAG, "updateWeather");
        ForecastFactory.getForecast(context, ForecastFactory.SINA_VENDOR).getWeatherAllData(context);
        context.sendBroadcast(new Intent("com.motorola.widgetapp.weather.UPDATE_WEATHER_CARDS"));
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, WeatherWidget.class));
        Intent widgets = new Intent(context, WeatherService.class);
        widgets.putExtra("ids", ids);
        context.startService(widgets);
        // Runs last, so the next alarm is computed from the next times that were just fetched.
        setAlarm(context);
    }
}
