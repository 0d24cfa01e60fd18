/*
 * Runs in the background to redraw home-screen weather widgets for a set of widget ids. onStart
 * gets the shared forecast source and, unless the intent carries the
 * com.motorola.widgetapp.WEATHER action, hands the "ids" extra to a WidgetUpdateThread. For each
 * id the thread finds the widget's location code and city in the Location and Forecast tables. It
 * then asks the forecast source for icon, temperature and condition lists and pushes either the
 * full layout or a not-available layout through AppWidgetManager. The thread keeps per-widget
 * state in its fields, so each id is handled fully before the next one starts.
 */
package com.motorola.widgetapp.weather;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.base.ForecastFactory;
import com.motorola.widgetapp.weather.provider.Weather;
import com.motorola.widgetapp.weather.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class WeatherService extends Service {
    private static final String TAG = "WeatherService";

    private static final String sSchemeWidget = "widget";

    /**
     * Forecast source shared by the service and its update thread; it is set on every onStart, and
     * set again in updateWidget if it is still null.
     */
    private static ForecastBase mForecast ;  


    @Override
    public void onCreate() {
        super.onCreate();
        
        Logger.e(TAG, "Creating weather service");

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.e(TAG, "onStart");
        try {
            if (intent == null) {
                Logger.e(TAG, "intent is null, will return");
                return;
            }

            String action = intent.getAction();
            Logger.e(TAG, "onReceive action=" + action);
            
            // Rebuilt on each start, before the thread that reads it is started.
            // WeatherWidget.onUpdate starts this service with an intent that has no action, so
            // that intent takes the else branch below.
            mForecast = ForecastFactory.getForecast(WeatherService.this, ForecastFactory.SINA_VENDOR);

            // If the extra is missing, ids is null and the thread's loop throws on mIds.length;
            // its catch logs this and no widget is updated.
            int[] ids = intent.getIntArrayExtra("ids");
            if ("com.motorola.widgetapp.WEATHER".equals(action)) {
                // not add alarm
                Logger.e(TAG, "WEATHER_ALARM_ACTION");
            } else {
                new WidgetUpdateThread(ids).start();
            }
        } catch (Exception e) {
            Logger.e(TAG, "onStartCommand error...");
        }

    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	Logger.d(TAG, "onBind");
        return null;
    }

    /**
     * Updates widgets one at a time off the main thread. The fields below hold the current
     * widget's data and are overwritten for each id, so they only belong together within one
     * updateWidget pass.
     */
    class WidgetUpdateThread extends Thread {
        /**
         * Condition texts; the lists are created once and cleared on each successful fetch, so
         * entries never pile up across ids.
         */
        private ArrayList<String> mBeginCondition =  new ArrayList<String>();
        private ArrayList<String> mAfterCondition =  new ArrayList<String>();

        private String mLocationCode;
        private String mCityName;

        private ArrayList<Integer> mIcons;
        private ArrayList<Integer> mAfterConditionExp;
        private ArrayList<String> mBeginTemper;
        private ArrayList<String> mAfterTemper;
        /**
         * Temperature unit, read per widget in setWidgetData; mdefaultisCt stays true because
         * nothing here reassigns it.
         */
        private boolean mCt = true;
        private boolean mdefaultisCt = true;
        private int[] mIds;
        
        WidgetUpdateThread(int[] ids){
            mIds=ids;
        }

        @Override
        public void run() {
            Logger.e(TAG, "WidgetUpdateThread run...");
            try {
                // The catch sits outside the loop, so an exception for one id also skips every id
                // after it.
                for (int i = 0; i < mIds.length; i++) {
                    Logger.e(TAG, " call updateWidget");
                    updateWidget(WeatherService.this, mIds[i]);
                }
            } catch (Exception e) {
                Logger.e(TAG, "WidgetUpdateThread error...");
            }
        }

        private void updateWidget(Context context, int appWidgetId) {
        
            if (mForecast == null) {
                mForecast = ForecastFactory.getForecast(context, ForecastFactory.SINA_VENDOR);
            }
            // A widget with no Location row is skipped, and no layout is pushed for it.
            boolean ret = setWidgetData(context, appWidgetId);
            if(!ret){
                Logger.e(TAG, "setWidgetData Error with WidgetId:" + appWidgetId);
                return;
            }
            try {
                // Pauses one second per widget before reading forecast data; an interrupt is only
                // printed and the update goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            Logger.d(TAG,"updateWidget with appWidgetId:"+ appWidgetId +", Cityname:"+mCityName +", locationCode:"+mLocationCode);
            Intent detailIntent = new Intent(context, WeatherDetailActivity.class);
            Uri widgetUri = getWidgetUri(context.getPackageName(), appWidgetId);
            detailIntent.setData(widgetUri);

            // Request code and flags are both 0, but the detail intent's data URI carries the
            // widget id, so each widget gets its own PendingIntent rather than sharing one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, detailIntent, 0);
            
            // getWeatherData fills the list fields that updateUi reads, so it must run first. When
            // it returns false the lists may still hold an earlier widget's values, which is why
            // that branch only uses the city name.
            if (!getWeatherData(context)) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_nolocation_small);
                
                if (views != null) {
                    setErrorUi(context, views);
                    views.setOnClickPendingIntent(R.id.WeatherScreen, pendingIntent);
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    manager.updateAppWidget(appWidgetId, views);
                }
            } else {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_small);

                if (views != null) {
                    updateUi(context, views);
                    views.setOnClickPendingIntent(R.id.WeatherScreen, pendingIntent);
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    manager.updateAppWidget(appWidgetId, views);
                }
            }

        }

        private boolean setWidgetData(Context context, int appWidgetId) {
            // Reset so that a widget with no location or city cannot show the previous id's
            // values.
            mLocationCode = "";
            mCityName = "";
            mCt = WeatherUtils.getTemperUnit(context, appWidgetId);
            return getWeatherCityName(context, appWidgetId);
        }
        private boolean getWeatherCityName(Context context, int appWidgetId) {
            String presetcityResname = "";
            String where;
            Cursor result = null;
            Cursor citycursor = null;
            ContentResolver resolver = context.getContentResolver();

            
            try {
                result = resolver.query(Weather.Location.CONTENT_URI, new String[] {
                        "loop_id",
                        "location_code"
                }, "loop_id =?", new String[] {
                    String.valueOf(appWidgetId)
                }, "display_order");
                
                // Rows are sorted by display_order and the first one is used, so a widget with
                // several location rows gets the lowest-ordered one.
                if (result != null && result.getCount() != 0 && result.moveToLast()) {
                    
                    
                    if (result.moveToFirst()) {
                        
                        mLocationCode = result.getString(result.getColumnIndexOrThrow("location_code"));
                        where = "location_code = ?";
                        citycursor = resolver.query(Weather.Forecast.CONTENT_URI,
                         new String[] {"location_code", "city"}, where, new String[] {mLocationCode}, null);
                        // If no Forecast row matches, mCityName stays empty, yet the method still
                        // returns true and the widget is still drawn.
                        if (citycursor != null && citycursor.getCount() != 0 && citycursor.moveToLast()) {
                        
                            // Index 1 is "city", following the projection order; when several rows
                            // match, the last one is used.
                            mCityName = citycursor.getString(1); // city name
                            // The literal "resid" marks a preset city: its display name comes from
                            // a resource name looked up by location code.
                            if (mCityName.equals("resid")) {
                                StringBuilder resName = new StringBuilder();
                                WeatherUtils.getPresetCityID(context, mLocationCode, resName);
                                presetcityResname = resName.toString();
                                Logger.e(TAG, "getWeatherCityList" + presetcityResname);
                                mCityName = WeatherUtils.getCityName(context, presetcityResname);
                            }
                        }else{
                            Logger.e(TAG, "getWeatherCityName no such location in forcast table");
                        }
                    }
                    return true;
                }
                
                    Logger.e(TAG, "getWeatherCityName Errorno widget data!!!");
                    return false;
                
            } finally {
                // Both cursors are closed on every path, including the returns above.
                if (result != null) {
                    result.close();
                }
                if (citycursor != null) {
                    citycursor.close();
                }
            }
                
        }
        private void updateUi(Context context, RemoteViews views) {
            Logger.e(TAG, "updateUI...");
            views.setTextViewText(R.id.CityName, mCityName);

            // The background comes from the first current icon. If that maps to 0 or to entry 8 of
            // mWeatherWidgetBgIds, the first afterward icon is tried instead. With an empty list
            // the fixed code 1000 is used, and if that also gives 0 the background is left as it
            // was.
            if(mIcons.size()>0&&mAfterConditionExp.size()>0){
                int id = WeatherUtils.getIconForForecast(2, mIcons.get(0), true);
                if (id == 0 || id == WeatherUtils.mWeatherWidgetBgIds[8]) {
                    id = WeatherUtils.getIconForForecast(2, mAfterConditionExp.get(0), true);
                }
                views.setImageViewResource(R.id.WeatherWidgetBk, id);
            }else{
                int id = WeatherUtils.getIconForForecast(2, 1000, true);
                if(id!= 0 ){
                    views.setImageViewResource(R.id.WeatherWidgetBk, id); 
                }
            }
            // Only the first entry of each list is shown: begin and afterward values at index 0
            // are passed to getTemperText along with the widget's unit flag.
            if (mBeginTemper.size() > 0 && mAfterTemper.size() > 0) {
                String init = mBeginTemper.get(0);
                String end = mAfterTemper.get(0);
                String temper = WeatherUtils.getTemperText(true, mCt, mdefaultisCt, init, end);
                views.setTextViewText(R.id.CurTemp, temper);
            } else {
            	views.setTextViewText(R.id.CurTemp, context.getResources().getString(R.string.weather_unknown));
            }
            // Both condition lists must be non-empty; otherwise the unknown-weather string is
            // shown, just as for temperature.
            if (mBeginCondition.size() > 0 && mAfterCondition.size() > 0) {
                String init = mBeginCondition.get(0);
                String end = mAfterCondition.get(0);
                String con = WeatherUtils.getConditionText(context, init, end);
                views.setTextViewText(R.id.CurCondition, con);
            }else{
            	views.setTextViewText(R.id.CurCondition, context.getResources().getString(R.string.weather_unknown));
            }
        }
        /**
         * Builds a URI with the "widget" scheme, the package as authority and the id as path, so
         * id 42 gives path "42"; an id of 0 or less gives an empty path.
         */
        private Uri getWidgetUri(String pkg, int loopId) {
        //rebuild an uri,with appwidgetid append to the end
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(sSchemeWidget).authority(pkg)
            .path(loopId > 0 ? Integer.toString(loopId) : "")
            .query("").fragment("");
            return builder.build();
        }
        private boolean getWeatherData(Context context) {
            boolean hasdata = false;

            // When there is no data for the code, every list field keeps its earlier value and
            // false is returned.
            if (mForecast.isDataAvailable(mLocationCode)) {
                
                mIcons = mForecast.getWeatherIcons(mLocationCode);
                mAfterConditionExp = mForecast.getAfterwardWeatherIcons(mLocationCode);
                mBeginTemper = mForecast.getBeginningTemp(mLocationCode);
                mAfterTemper = mForecast.getAfterwardTemp(mLocationCode);
                mBeginCondition.clear();
                mAfterCondition.clear();
                // Each icon code is mapped to a condition string, so mBeginCondition lines up
                // index for index with mIcons, and mAfterCondition with mAfterConditionExp.
                for(int key: mIcons){
                	mBeginCondition.add(WeatherUtils.getResourceFromExp(context, WeatherUtils.WEATHER_STATUS_TYPE, key));
                }
              
                for(int key: mAfterConditionExp){
                    mAfterCondition.add(WeatherUtils.getResourceFromExp(context, WeatherUtils.WEATHER_STATUS_TYPE, key));
                    Logger.e(TAG, "getWeekdayfromTime " + key);
                }
                hasdata = true;
            }

            return hasdata;
        }
       
        /**
         * Used when there is no forecast data; shows the not-available message and whatever city
         * name was found, which may be empty.
         */
        private void setErrorUi(Context context, RemoteViews views) {
            views.setTextViewText(R.id.loading, context.getResources().getString(R.string.weather_not_available));
            views.setTextViewText(R.id.CityName, mCityName);
        }

    }
}
