/*
 * Runs weather updates for home-screen widgets on worker threads so the service's start calls
 * return quickly. onStart picks a forecast source and stores it in a static field that both
 * threads use. The alarm action refreshes all weather through Regulator in UpdateThread. Any other
 * start runs StartThread. StartThread sets up widgets that have no first location yet, fetches
 * weather, broadcasts update intents and arms the first alarm. Each thread gets the start id and
 * calls stopSelf with it when done.
 */
package com.motorola.widgetapp.weather;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.base.ForecastFactory;
import com.motorola.widgetapp.weather.provider.Weather;
import com.motorola.widgetapp.weather.util.Logger;
import com.motorola.widgetapp.weather.util.Regulator;

import java.util.ArrayList;

public class UpdateService extends Service {

    private static final String TAG = "UpdateService";
    /**
     * Reassigned on every onStart before a thread is started, so a thread still running from an
     * earlier start sees whatever the latest start assigned.
     */
    private static ForecastBase mForecast;
    /**
     * Caps how many preload rows getPresetCityList reads. A preload table with between one and
     * this many rows also counts as a flex preload list.
     */
    private static final int PRESET_CITY_COUNT = 1;
    Configuration mOldConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "Creating weather service");
        mOldConfig = new Configuration(getResources().getConfiguration());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.i(TAG,"onStart");
        int[] ids;
        try {
            String action = intent.getAction();
            Logger.e(TAG, "onReceive action=" + action);
            // If the extra is missing, ids is null. StartThread then throws on mIds.length inside
            // its try block, logs the exception and still calls stopSelf.
            ids = intent.getIntArrayExtra("ids");
            mForecast = ForecastFactory.getForecast(this, ForecastFactory.SINA_VENDOR);
            // Only this exact action goes to UpdateThread. Every other action, including a null
            // one, goes to StartThread with the widget ids.
            if ("com.motorola.widgetapp.WEATHER".equals(action)) {
                Logger.e(TAG, "WEATHER_ALARM_ACTION");
                new UpdateThread(startId).start();
            } else {
                new StartThread(ids, startId).start();
            }
            this.setForeground(true);
        } catch (Exception e) {
            // For example a restart without an intent: set the alarm again so updates go on.
            Logger.e(TAG, "UpdateService error...", e);
            Regulator.setAlarm(this);
            // stopSelf with a start id stops the service only if no later start has arrived since.
            stopSelf(startId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.d(TAG, "onConfigurationChanged");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    /**
     * On failure the alarm is set again so periodic updates keep going. The service stops when
     * the thread of its latest start is done.
     */
    class UpdateThread extends Thread {
        private int mStartId;
        UpdateThread(int startId) {
             mStartId = startId;
        }

        @Override
        public void run() {
            Logger.e(TAG, "UpdateThread start...");
            try {
                Regulator.updateWeather(UpdateService.this);
            } catch (Exception e) {
                // something wrong , set alarm again
                Logger.e(TAG,"  set alarm here...");
                Regulator.setAlarm(UpdateService.this);
            }
            // Reached on both success and failure, so every start id is released.
            stopSelf(mStartId);
        }

    }

    class StartThread extends Thread {

        private int[] mIds;
        private ArrayList<String> mCityNames;
        private ArrayList<String> mLocationCodes;
        private int mStartId;
        StartThread(int[] ids, int startId) {
             mIds = ids;
             mStartId = startId;
        }

        @Override
        public void run() {
            Logger.e(TAG, "Processing thread started");
            try {
                // initialize widgets that have no location entry yet
                tryToInitWidget();

                Thread.sleep(1000L);
                // mLocationCodes is non-null only if tryToInitWidget found a new widget and called
                // getPresetCityList. Each call rebuilds the list, so it holds the presets from the
                // last such call.
                if (mLocationCodes != null && mLocationCodes.size() > 0) {
                    for (int i = 0; i < mLocationCodes.size(); i++) {
                        mForecast.getWeather(UpdateService.this, mLocationCodes.get(i));
                    }
                }
                // notify listeners to update weather cards
                sendBroadcast(new Intent("com.motorola.widgetapp.weather.UPDATE_WEATHER_CARDS"));
                // Collects codes fetched in this loop so two widgets sharing a first location
                // cause one fetch. Codes already fetched as presets are skipped too. For example,
                // ids {5, 7} both showing X with presets [X] cause no fetch here.
                ArrayList<String> locationCodes = new ArrayList<String>();
                for (int i = 0; i < mIds.length; i++) {
                    Cursor cursor = getContentResolver().query(
                            Weather.Location.CONTENT_URI, new String[] {
                                "location_code"
                            }, "display_order=0 and loop_id=" + mIds[i], null, null);
                    // The query matches only the widget's display_order 0 row, so only its first
                    // location is fetched.
                    if (cursor != null && cursor.moveToFirst()) {
                        String location = cursor.getString(cursor.getColumnIndex("location_code"));
                        if (!locationCodes.contains(location) && (mLocationCodes == null || !mLocationCodes.contains(location))) {
                            Logger.e(TAG, "locationCodes add " + location);
                            mForecast.getWeather(UpdateService.this, location);
                            locationCodes.add(location);
                        }
                        cursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // ask each widget to handle stale forecasts
                for (int i = 0; i < mIds.length; i++) {
                    Intent broadcast = new Intent("com.motorola.widgetapp.weather.UPDATE_STALE_FORECASTS");
                        broadcast.putExtra("appWidgetId", mIds[i]);
                    Logger.e(TAG, "sendBroadcast to " + mIds[i]);
                    sendBroadcast(broadcast);
                }
                // Reached only if every step above succeeded. An exception skips the alarm and
                // goes straight to the log.
                Regulator.initFirstAlarm(UpdateService.this);
            } catch (Exception e) {
                Logger.e(TAG, "Problem get forecast data", e);
            }
            stopSelf(mStartId);
        }

        private void tryToInitWidget() {
            // With no ids, nothing is queried and mLocationCodes stays null, so the preset fetch
            // loop in run does nothing.
            if(mIds.length == 0) return;

            ArrayList<String> widgetIds
                = new ArrayList<String>();
            // Reads the loop_id of every first-location row as a string, which is why each widget
            // id is turned into a string before the contains check.
            Cursor cursor = getContentResolver().query(
                    Weather.Location.CONTENT_URI, new String[] {
                        "loop_id"
                    }, "display_order=?", new String[]{"0"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    widgetIds.add(cursor.getString(cursor.getColumnIndex("loop_id")));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            for (int i = 0; i < mIds.length; i++) {
                if (!widgetIds.contains(String.valueOf(mIds[i]))) {
                    // insert new tempUnit
                    getPresetCityList(UpdateService.this);
                    WeatherUtils.insertTemperUnit(UpdateService.this, mIds[i], true);
                    WeatherUtils.addForecasts(mLocationCodes, mCityNames, mIds[i], UpdateService.this);
                }
            }

        }

        /**
         * Fills mLocationCodes and mCityNames from the preload table and records whether a flex
         * preload list exists. An empty or unreadable result sets the flag false and queries
         * again. A result of one to PRESET_CITY_COUNT rows sets it true and queries again. A
         * larger result leaves the flag alone and keeps the first cursor. At most
         * PRESET_CITY_COUNT rows are then read from the start. For example, with three rows no
         * flag is set and only the first city is kept.
         */
        private void getPresetCityList(Context context) {

             ContentResolver cr = context.getContentResolver();
             Cursor cursor = null;

             try {
                mLocationCodes = new ArrayList<String>();
                mCityNames = new ArrayList<String>();
                cursor = cr.query(Weather.Preloadcity.CONTENT_URI, new String[] {
                    "location_code",
                    "cityname"
                }, null, null, null);

                // moveToLast is used only as a check that the cursor has a readable row; the read
                // loop below moves back to the first row.
                if(cursor == null || cursor.getCount() == 0 || !cursor.moveToLast()) {
                    Logger.d(TAG, "no mulitlang preset talbe, no flex preload city!!! ");
                    WeatherUtils.setPreloadCityList(UpdateService.this, false);
                    if(cursor != null) {
                        cursor.close();
                    }
                    cursor = cr.query(Weather.Preloadcity.CONTENT_URI, new String[] {
                            "location_code",
                            "cityname"
                        }, null, null, null);
                } else {
                    if(cursor.getCount() > 0 && cursor.getCount() <= PRESET_CITY_COUNT) {
                        Logger.d(TAG, "no mulitlang preset talbe, has flex preload city!!!");
                        WeatherUtils.setPreloadCityList(UpdateService.this, true);
                        cursor.close();
                        cursor = cr.query(Weather.Preloadcity.CONTENT_URI, new String[] {
                                "location_code",
                                "cityname"
                            }, null, null, null);
                    }
                }
                 // If the repeated query returned null, this getCount throws. The finally block
                 // still runs, and the exception reaches run's catch.
                 Logger.e(TAG, "before getPresetCityList count is " + cursor.getCount());
                int num = 0;
                if (cursor.moveToFirst()) {
                    do {
                        String locationCode = cursor.getString(cursor.getColumnIndexOrThrow("location_code"));
                        String cityresname = cursor.getString(cursor.getColumnIndexOrThrow("cityname"));
                        // The stored cityname column is turned into a display name by WeatherUtils
                        // before being added, so both lists stay the same length and
                        // index-aligned.
                        String cityname = WeatherUtils.getCityName(context, cityresname);
                        mLocationCodes.add(locationCode);
                        mCityNames.add(cityname);
                    } while (++num < PRESET_CITY_COUNT && cursor.moveToNext());
                }
                 Logger.e(TAG, "After getPresetCityList count is" + mLocationCodes.size());
            } finally {
                // Closes whichever cursor is current. Cursors replaced by a new query were already
                // closed before reassignment.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
