/*
 * Shows one swipeable panel per city for a single home-screen weather widget and lets the user
 * reorder, edit and refresh that list before saving it back. processIntent takes the city list
 * either from the provider rows of an existing widget or from saved state or a preload list for a
 * new one. initContentUI builds the panels, and updateContentUI fills them in onResume and on each
 * UPDATE_WEATHER_CARDS broadcast while resumed. The menu opens AddCityActivity or starts
 * UpdateThread, and the back key persists the lists. mLocationCodes and mCityNames are parallel:
 * index i of each belongs to panel i.
 */
package com.motorola.widgetapp.weather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.base.ForecastFactory;
import com.motorola.widgetapp.weather.provider.Weather;
import com.motorola.widgetapp.weather.util.Logger;
import com.motorola.widgetapp.weather.util.Regulator;

import java.util.ArrayList;

public class WeatherActivity extends Activity implements
		SwiperView.OnSwipeListener {
	private static final String TAG = "WeatherActivity";
	private SwiperView mScrollSpace;
	/**
	 * Forecast source used on the main thread by updateContentUI and on the worker thread by
	 * UpdateThread.
	 */
	private ForecastBase mForecast;
	/**
	 * Lets UpdateThread show its toast on the main thread; what 0 means the latest update time has
	 * not changed.
	 */
	private Handler mHandler;
	/**
	 * Saved under "temperunit", passed to each panel's updateUi, and true for a new widget without
	 * saved state.
	 */
	private boolean mCt;
	private static final int REQUEST_WEATHER_ADDCITY = 601;
	private static final int MENU_SETUP_ID = 1;
	private static final int MENU_REFRESH_ID = 0;
	private ArrayList<String> mLocationCodes;
	private ArrayList<String> mCityNames;
	/**
	 * Index of the panel to show; recorded when a swipe settles and saved as "curpanel".
	 */
	private int mSwipePanel;
	private int mAppWidgetId = 0;
	private Uri mData;
	private WeatherActivityReceiver mWeatherActivityReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.e(TAG, "onCreate");

		mForecast = ForecastFactory.getForecast(this, ForecastFactory.SINA_VENDOR);
		mWeatherActivityReceiver = new WeatherActivityReceiver(this);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_weather_settings_layout);

		processIntent(savedInstanceState);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Logger.e(TAG, "mHandler case 0:");
					Toast.makeText(getBaseContext(), R.string.refresh_no_need,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.e(TAG, "onNewIntent");
		setIntent(intent);
		// Passing null means no saved panel is restored, so mSwipePanel restarts at 0 and the
		// panels are rebuilt from the new intent.
		processIntent(null);
	}

	@Override
	public void onResume() {
		Logger.e(TAG, "onResume");
		// Registered only while resumed, so card updates arrive only in the foreground; the
		// updateContentUI call below catches changes made while paused.
		registerReceiver(mWeatherActivityReceiver, new IntentFilter(
				"com.motorola.widgetapp.weather.UPDATE_WEATHER_CARDS"));
		updateContentUI();
		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.e(TAG, "onPause");
		try {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered; that case is only logged.
			unregisterReceiver(mWeatherActivityReceiver);
		} catch (Exception e) {
			Logger.e(TAG, "we meet unregisterReceiver error!");
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.e(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Clears the panels and adds one per location code, pairing it with the city name at the same
	 * index; it loads no weather data.
	 */
	private void initContentUI() {

		mScrollSpace = (SwiperView) findViewById(R.id.weather_config_scroll_view);
		mScrollSpace.setOnSwipeListener(this);
		mScrollSpace.removeAllViews();

		final int count = mLocationCodes.size();
		Logger.e(TAG, "initContentUI mLocationCodes size  " + count);

		for (int i = 0; i < count; i++) {
			WeatherDetailView child = WeatherDetailView.makeWeatherDetailview(
					this, mScrollSpace, mLocationCodes.get(i), mCityNames
							.get(i));
			mScrollSpace.addPanel(child);
		}
	}

	/**
	 * Asks each panel to load its own data, showing the error UI if that fails, then restores
	 * mSwipePanel as both default and current panel.
	 */
	private void updateContentUI() {
		int count = mScrollSpace.getChildCount();
		int rightcitycount = 0; 
		Logger.e(TAG, "updateContentUI : " + count);
		for (int i = 0; i < count; i++) {
			WeatherDetailView child = (WeatherDetailView) mScrollSpace
					.getChildAt(i);
			if (!child.getWeatherData(mForecast, mLocationCodes.get(i),
					mCityNames.get(i))) {
				Logger.e(TAG, "getWeatherData  error!!! ");
				child.setErrorUi(i, count);
			} else {
				child.updateUi(mCt, i, count);
				rightcitycount++; 
			}
		}
		mScrollSpace.setDefaultPanel(mSwipePanel);
		mScrollSpace.setCurrentPanel(mSwipePanel);
	}

	/**
	 * Two paths. A data URI means an existing widget whose ID is the last path segment; cities
	 * come from the provider and only the panel index comes from the bundle. Otherwise the ID
	 * comes from the extra, and lists, unit and panel come from the bundle or the preload list.
	 * Any exception is logged and initContentUI is skipped.
	 */
	private void processIntent(Bundle savedInstanceState) {
		Logger.e(TAG, "processIntent");

		try {
			mSwipePanel = 0;
			Intent intent = getIntent();
			mData = intent.getData();
			if (mData != null) {   
				String widgetId = mData.getLastPathSegment();
				// A non-numeric segment throws NumberFormatException, which the catch below
				// handles.
				mAppWidgetId = Integer.parseInt(widgetId);
				Logger.e(TAG, "From existing widget with ID:"
						+ mAppWidgetId);
				// Reports cancellation unless saveSettings later replaces it with RESULT_OK.
				setConfigureResult(RESULT_CANCELED);
				mCt = WeatherUtils.getTemperUnit(this,mAppWidgetId);
                // getCityList fills both lists and returns false when the widget has no location
                // rows.
                if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || !getCityList(this)){
                    finish();
                    return ; 
                }	
				if (savedInstanceState != null) {
					Logger.e(TAG, "From existing widget with ID with bundle data ");
					mSwipePanel = savedInstanceState.getInt("curpanel");
				}

			} else { 
				mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				Logger.d(TAG, "First create widget  with ID:" + mAppWidgetId);
				setConfigureResult(RESULT_CANCELED);
                if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
                    finish();
                    return ; 
                }
				if (savedInstanceState != null) { 
					Logger.e(TAG, "create a new weather widget with bundle data ");
					mLocationCodes = savedInstanceState
							.getStringArrayList("locationCodes");
					mCityNames = savedInstanceState
							.getStringArrayList("cityNames");
					mCt = savedInstanceState.getBoolean("temperunit");
					mSwipePanel = savedInstanceState.getInt("curpanel");
				} else {
					Logger.e(TAG, "create a new weather widget without bundle data ");
					mCt = true;
					mLocationCodes = new ArrayList<String>();
					mCityNames = new ArrayList<String>();
					WeatherUtils.setupPreloadCityList(this, mLocationCodes,
							mCityNames);
					Logger.e(TAG, "mLocationCodes.size()="+mLocationCodes.size());
					Logger.e(TAG, "mCityNames.size()="+mCityNames.size());
				}
				
			} 
			initContentUI();
		} catch (Exception e) {
			Logger.e(TAG, "processIntent Error" + e.toString()); 
		} 
	}

	/**
	 * Reads this widget's location rows (loop_id equal to the widget ID) in display_order. For
	 * each location code it takes the city from the last matching forecast row. A city of "resid"
	 * is resolved through its preset ID and resource name. Returns true only when at least one
	 * location row exists.
	 */
	private boolean getCityList(Context context) {
		Cursor c = null,cityCursor = null; 
		String cityname = null;
		boolean bOK = false;
		String locationCode,strwhere;
		try {
			String selection = "loop_id =?";
			c = getContentResolver().query(Weather.Location.CONTENT_URI,
					new String[] { "loop_id", "location_code" },
					selection, new String[] { String.valueOf(mAppWidgetId) },
					"display_order");
			// moveToLast only confirms that a row exists; the loop below starts again from the
			// first row.
			if ((c != null) && (c.getCount() != 0) && (c.moveToLast())) { 
				mLocationCodes = new ArrayList<String>();
				mCityNames = new ArrayList<String>();
				if (c.moveToFirst()) {
					do {
						locationCode = c.getString(c.getColumnIndexOrThrow("location_code"));
						strwhere = "location_code = ?";
						mLocationCodes.add(locationCode);
						// Closes the previous city's cursor before the next query, so at most one
						// stays open; the finally block closes the last one.
						if (cityCursor != null)
							cityCursor.close();
						cityCursor = getContentResolver().query(
								Weather.Forecast.CONTENT_URI,
								new String[] { "location_code",
										"city" }, strwhere,
								new String[] { locationCode }, null);
						if (cityCursor != null && (cityCursor.getCount() != 0)
								&& (cityCursor.moveToLast())) {
							// Column 1 is "city" by the projection's order.
							cityname = cityCursor.getString(1);
							if (cityname.equals("resid")) {
								StringBuilder resName = new StringBuilder();
								WeatherUtils.getPresetCityID(context, locationCode,
										resName);
								String presetcityResname = resName
										.toString();
								cityname = WeatherUtils.getCityName(context,
										presetcityResname);
								mCityNames.add(cityname);
							} else {
								mCityNames.add(cityname);
							}
						} else { 
							Logger.e(TAG, "getCityList no location in forecast table!!!"+locationCode);
							// An empty name keeps the two lists the same length.
							mCityNames.add("");
						}	
					} while (c.moveToNext()) ;
				}
				bOK = true; 
			} else {
				Logger.e(TAG, "getCityList Errorno widget data!!!");
			}
		} finally {
			if (c != null)
				c.close(); 
			if (cityCursor != null)
				cityCursor.close();
		}
		return bOK;
	}

	/**
	 * Puts the widget ID into the result intent that goes back to the widget host.
	 */
	private void setConfigureResult(int result) {
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(result, resultValue);
	}

	@Override
	public void onStart() {
		Logger.e(TAG, "onStart");
		super.onStart();
	}
  

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// hold those variables even if current activity has been destroyed
		outState.putStringArrayList("locationCodes", mLocationCodes);
		outState.putStringArrayList("cityNames", mCityNames);
		outState.putBoolean("temperunit", mCt);
		outState.putInt("curpanel", mSwipePanel);
		Logger.e(TAG, "onSaveInstanceState : " + mSwipePanel);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SETUP_ID, 0, R.string.weather_setup).setIcon(
				R.drawable.ic_menu_setup);
		menu.add(0, MENU_REFRESH_ID, 0, R.string.weather_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETUP_ID:
			Logger.e(TAG, "go city edit...");
			startSettingActivity();
			break;
		case MENU_REFRESH_ID:
			Logger.e(TAG, "go refresh...");
			Regulator.setAlarm(this);
			// The refresh does its network work off the main thread.
			new UpdateThread().start();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks only the shown city's update times. If they match, a toast says no refresh is needed.
	 * Otherwise it refetches every city and broadcasts UPDATE_WEATHER_CARDS, which the receiver
	 * turns into updateContentUI while resumed.
	 */
	class UpdateThread extends Thread {
		// Copies taken on the main thread, which may reorder or replace the activity's list while
		// this thread runs.
		private final ArrayList<String> mLocationCodes = new ArrayList<String>(
				WeatherActivity.this.mLocationCodes);
		private final int mSwipePanel = WeatherActivity.this.mSwipePanel;

		@Override
		public void run() {
			Logger.e(TAG, "UpdateThread start...");
			int n = 0, position = 0;
			// Clamps a stale index: with 2 cities and mSwipePanel 3, position becomes 0.
			if (mSwipePanel > mLocationCodes.size() - 1) {
				position = 0;
			} else {
				position = mSwipePanel;
			}

			Logger.e(TAG, "position=" + position);
			String sLastUpdate = mForecast.getLastUpdateTime(mLocationCodes
					.get(position));
			long lastUpdate = WeatherUtils.transTime(sLastUpdate);
			Logger.e(TAG, "lastUpdate=" + lastUpdate);
			String sNewUpdate = mForecast
					.getNewLastUpdateTime(mLocationCodes.get(position));
			long newLastUpdate = WeatherUtils.transTime(sNewUpdate);
			if (newLastUpdate == lastUpdate) {
				// A toast cannot be shown from this thread, so the handler shows it.
				WeatherActivity.this.mHandler.sendEmptyMessage(0);
			} else {
				Logger.e(TAG, "UpdateThread need do update...");
				for (n = 0; n < mLocationCodes.size(); n++) {
					mForecast.getWeather(WeatherActivity.this,
							mLocationCodes.get(n));
				}

	            Intent mark = new Intent("com.motorola.widgetapp.weather.UPDATE_WEATHER_CARDS");
                sendBroadcast(mark);
			}
		}
	}



	/**
	 * Back is consumed: settings are saved, the widget is asked to update stale forecasts, and the
	 * activity finishes instead of taking default back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			saveSettings();
            final Intent intent = new Intent("com.motorola.widgetapp.weather.UPDATE_STALE_FORECASTS");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            sendBroadcast(intent);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Moves the shown city to the front of both lists with the same index so the pairs stay
	 * aligned, then stores the lists and unit for the widget and sets RESULT_OK.
	 */
	private void saveSettings() { 
		Logger.i(TAG, "cancel  weather setting  Activity mAppWidgetId"+mAppWidgetId);
        changeCurrenttoFirst(mScrollSpace.getCurrentPanel(),mLocationCodes);
        changeCurrenttoFirst(mScrollSpace.getCurrentPanel(),mCityNames);
      
		WeatherUtils.addForecasts(mLocationCodes, mCityNames, mAppWidgetId,
				this);
		WeatherUtils.updateTemperUnit(this, mAppWidgetId, mCt);
		setConfigureResult(RESULT_OK);
	}

	/**
	 * Applies the same move-to-front and passes the lists and unit to AddCityActivity; its result
	 * comes back through onActivityResult.
	 */
	public void startSettingActivity() {
		Intent i = new Intent(WeatherActivity.this, AddCityActivity.class);
		changeCurrenttoFirst(mScrollSpace.getCurrentPanel(),mLocationCodes);
        changeCurrenttoFirst(mScrollSpace.getCurrentPanel(),mCityNames);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		i.putStringArrayListExtra("locationCodes", mLocationCodes);
		i.putStringArrayListExtra("cityNames", mCityNames);
		i.putExtra("temperunit", mCt);
		startActivityForResult(i, REQUEST_WEATHER_ADDCITY);
	}

	/**
	 * On RESULT_OK with data, replaces the lists and unit (unit defaults to true) and rebuilds the
	 * panels. "showlast" selects the last panel: 4 cities give panel 3, else panel 0. The panels
	 * get data in onResume, which follows. On cancel only the panel index resets.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "onActivityResult");
		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_WEATHER_ADDCITY) {
			if (data != null) {
				mLocationCodes = data.getStringArrayListExtra("locationCodes");
				mCityNames = data.getStringArrayListExtra("cityNames");
				mCt = data.getBooleanExtra("temperunit", true);
            	Logger.e(TAG," onActivityResult mCitys.size()="+mLocationCodes.size());
				boolean bshowlast = data.getBooleanExtra("showlast", false);
				if (bshowlast) {
					Logger.e(TAG," onActivityResult bshowlast");
					mSwipePanel = mLocationCodes.size() - 1;
				} else {
					mSwipePanel = 0;
				}
				initContentUI();

			}
		} else if (resultCode == RESULT_CANCELED) {
			Logger.e(TAG, "Cancel AddCityActivity");
			// Panel 0 now holds the city that was shown, since startSettingActivity moved it to
			// the front.
			mSwipePanel = 0;
		}
	}

	public static enum LaunchBrowserMode {
		LAUNCH_IF_NOT_ALREADY_LAUNCHED, USE_EXISTING_BROWSER, LAUNCH_NEW_BROWSER
	}

	/**
	 * Opens the URI in the stock browser component, kept out of recents and history.
	 * USE_EXISTING_BROWSER adds CLEAR_TOP, LAUNCH_NEW_BROWSER adds NEW_TASK, and
	 * LAUNCH_IF_NOT_ALREADY_LAUNCHED adds both.
	 */
	public void launchBrowser(Uri uri, LaunchBrowserMode launchMode) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		intent.setData(uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		switch (launchMode) {
		case USE_EXISTING_BROWSER:
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case LAUNCH_NEW_BROWSER:
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		case LAUNCH_IF_NOT_ALREADY_LAUNCHED:
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		}

		startActivity(intent);
	}
	/**
	 * Moves the element at cur to index 0 and shifts the ones before it back: [A,B,C] with cur 2
	 * becomes [C,A,B]. Lists of 0 or 1 elements, cur 0 and out-of-range cur are left unchanged.
	 */
	private void changeCurrenttoFirst(int cur,ArrayList<String> citys){
		 Logger.e(TAG,"changeCurrenttoFirst pos"+cur);
         int count = citys.size();
         if(count>1){
            if(cur!=0&&cur<count&&cur>0){
                 String city = citys.get(cur);
                 citys.remove(cur);
                 citys.add(0,city);
            }
         }
	}
	@Override
	public void onSwipeCancelled() { 
		 Logger.e(TAG,"onSwipeCancelled pos"+mScrollSpace.getCurrentPanel());	
	}

	@Override
	public void onSwipeCompleted() {
		 Logger.e(TAG,"onSwipeCompleted pos"+mScrollSpace.getCurrentPanel());	
	}

	@Override
	public void onSwipeScrollSettled() {
		Logger.e(TAG,"onSwipeScrollSettled pos"+mScrollSpace.getCurrentPanel());	
		// The only swipe callback that records the panel, so mSwipePanel follows the finished
		// position.
		mSwipePanel = mScrollSpace.getCurrentPanel();
	}
 
	@Override
	public void onSwipeStart() {
		 Logger.e(TAG,"onSwipeStart pos"+mScrollSpace.getCurrentPanel()); 
	}
	
	/**
	 * Static receiver holding an explicit reference to its activity. It refreshes the panels on
	 * UPDATE_WEATHER_CARDS and logs any exception rather than letting it escape onReceive.
	 */
	public static class WeatherActivityReceiver extends BroadcastReceiver {
		WeatherActivity mWeatherActivity;
		WeatherActivityReceiver(WeatherActivity weatheractivity){
			this.mWeatherActivity = weatheractivity;	
		}	 
		@Override
		public void onReceive(Context context, Intent intent) {
            Logger.e(TAG,"WeatherActivityReceiver onReceive ");
			String action = intent.getAction();

			if (action.equals("com.motorola.widgetapp.weather.UPDATE_WEATHER_CARDS")) { 
                Logger.e(TAG,"ACTION_UPDATE_WEATHER_CARDS onReceive ");
				try {
	                mWeatherActivity.updateContentUI();
	             } catch (Exception e){
	                 Logger.e(TAG,"Exception updating weather cards: ",e);
	             }
			}
		}
	}
}
