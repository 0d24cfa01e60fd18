/*
 * Receives broadcasts and, for the weather action, hands the received intent to UpdateService so
 * its action and extras reach the service.
 */
package com.motorola.widgetapp.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.widgetapp.weather.util.Logger;

public class WeatherReceiver extends BroadcastReceiver {
    private static final String TAG = "WeatherReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.e(TAG, "  onReceive...");
        String action = intent.getAction();
        Logger.e(TAG, "  onReceive action=" +action);
        // Other actions are ignored. setClass retargets the received intent rather than building a
        // new one.
        if ("com.motorola.widgetapp.WEATHER".equals(action)) {
            Logger.e(TAG, "  WEATHER_ALARM_ACTION go off, update weather data now");
            intent.setClass(context, UpdateService.class);
            context.startService(intent);
        }
    }

}
