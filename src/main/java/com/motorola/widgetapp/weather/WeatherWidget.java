/*
 * Handles home-screen widget broadcasts and keeps the weather content provider and background
 * services in step with the widgets that exist. An update starts both UpdateService and
 * WeatherService, passing the widget ids in an "ids" extra. The stale-forecast broadcast restarts
 * WeatherService for a single widget after checking that the widget belongs to this provider.
 * Deleting a widget removes its Location and Settings rows, and removing the last widget clears
 * the Forecast, Location and Settings tables.
 */
package com.motorola.widgetapp.weather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.base.ForecastFactory;
import com.motorola.widgetapp.weather.provider.Weather;
import com.motorola.widgetapp.weather.util.Logger;

public class WeatherWidget extends AppWidgetProvider {
    private static final String TAG = "WeatherWidget";

    private static final String sSchemeWidget = "widget";

    private static ForecastBase mForecast ;   

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final ContentResolver resolver = context.getContentResolver();
        // Rows are removed only for ids found in the Location table; Forecast rows stay until
        // onDisabled clears them.
        for (int appWidgetId : appWidgetIds) {
            Logger.e(TAG, "Deleting appWidgetId=" + appWidgetId);
            if(WeatherUtils.isWidgetAlreadyinLocationTable(context, appWidgetId)){
                resolver.delete(Weather.Location.CONTENT_URI, "loop_id=?",
                        new String[] {
                                String.valueOf(appWidgetId)
                        });
                resolver.delete(Weather.Settings.CONTENT_URI, "widget_id=?",
                        new String[] {
                                String.valueOf(appWidgetId)
                        });                         
            }
        }

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.e(TAG, "  onDisabled...");
        final ContentResolver resolver = context.getContentResolver();
        // Runs once the last widget of this provider is gone, so every table is emptied, including
        // the forecasts that onDeleted leaves.
        resolver.delete(Weather.Forecast.CONTENT_URI, null, null);
        resolver.delete(Weather.Location.CONTENT_URI, null, null);
        resolver.delete(Weather.Settings.CONTENT_URI, null , null);
           
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.e(TAG, "  onEnabled...");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.e(TAG, " onReceive action=" + action);

        // Deletion is handled here rather than in super.onReceive and reads only the single
        // EXTRA_APPWIDGET_ID; an intent without that extra changes nothing.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {

            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onDeleted(context, new int[] {
                    id
                });
            }

        } else  if (action.equals("com.motorola.widgetapp.weather.UPDATE_STALE_FORECASTS")) {
 
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            Logger.e(TAG, "onReceive appWidgetId="+appWidgetId); 
            // Only ids bound to this provider are refreshed, so a stale-forecast broadcast for
            // another provider's widget is ignored.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID&&isThisWidget(context,appWidgetId)) {

                int[] appWidgetIds = {appWidgetId };   

                // The service intent has no action, so WeatherService starts its update thread for
                // this one id.
                Intent serviceIntent = new Intent(context, WeatherService.class);
                serviceIntent.putExtra("ids", appWidgetIds);
                context.startService(serviceIntent);
            }

     
        } else {
            // Other actions, including the standard update broadcast, go to AppWidgetProvider,
            // which dispatches them to onUpdate, onEnabled or onDisabled.
            super.onReceive(context, intent);
        }

    }

    private boolean isThisWidget(Context context, int appWidgetId){
        AppWidgetManager mngr = AppWidgetManager.getInstance(context);
        // getAppWidgetInfo gives null for an id that is not bound, and that counts as not this
        // widget.
        AppWidgetProviderInfo info = mngr.getAppWidgetInfo(appWidgetId);
        if (info == null) {
            return false;
        }
        String className = info.provider.getClassName();
        // Matches by the provider's fully qualified class name, so widgets of any other provider
        // return false.
        if(className.equals(WeatherWidget.class.getName())){
            Logger.e(TAG, "This is WeatherWidget ");
            return true;
        }
        return false;
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.e(TAG, "onUpdate...");

        // Without ids neither service is started.
        if(appWidgetIds==null){
            Logger.e(TAG, "onUpdate...appWidgetIds is null");
            return;        
        }
        mForecast = ForecastFactory.getForecast(context, ForecastFactory.SINA_VENDOR);
        Logger.e(TAG, "onUpdate...startservice");

        // Both services receive the same ids. WeatherService gets no action here, so it redraws
        // every listed widget on its thread.
        Intent i = new Intent(context, UpdateService.class);
        i.putExtra("ids", appWidgetIds);
        context.startService(i);

        // also start WeatherService, e.g. after a reboot
        Logger.e(TAG, "after reboot, start WeatherService. appWidgetIds.length = " + appWidgetIds.length);
        Intent webservice = new Intent(context, WeatherService.class);
        webservice.putExtra("ids", appWidgetIds);
        context.startService(webservice);        
    }
    
    private void updateWidget(Context context, int appWidgetId) {


    	
    }

}
