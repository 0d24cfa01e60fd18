/*
 * Holds one location's weather: the current temperature, the update time as text and in
 * milliseconds, and per-day lists of conditions, icons, day codes, humidity, and low and high
 * temperatures. Adders append to the end of each list, so entries for the same day line up by
 * index only when every list is filled in the same order. Getters hand out the live Vector rather
 * than a copy, so a caller's changes show up in the data set.
 */
package com.motorola.widgetapp.weather.base;

import android.util.Log;

import java.util.Vector;

public class DataSet {

	/** Tag for output console */
	private static final String TAG = "DataSet";
	
	protected Vector<String> mConditions;
	protected Vector<Integer> mWeatherIcons;
	protected Vector<String> mDays;
	protected String mCurTemp;
	protected String mUpdateTime;
	protected Vector<String> mHumidity;
	protected Vector<String> mLowTemp;
	protected Vector<String> mHighTemp;
	protected long mUpdateTimeMs;
	
	public DataSet() {
		Log.d(TAG, "construct");
		mConditions = new Vector<String>();
		mWeatherIcons = new Vector<Integer>();
		mDays = new Vector<String>();
		// Text fields start as empty strings rather than null, so their getters return "" before
		// any value is set.
		mCurTemp = new String();
		mUpdateTime = new String();
		mHumidity = new Vector<String>();
		mLowTemp = new Vector<String>();
		mHighTemp = new Vector<String>();
		// Stays 0 until setUpdateTimeMs is called.
		mUpdateTimeMs = 0;
	}

    public void addCondition(final String condition) {
    	mConditions.add(condition);
    }

    public Vector<String> getCondition() {
    	return mConditions;
    }

    public void addWeatherIcon(final int weatherIcon) {
    	mWeatherIcons.add(weatherIcon);
    }

    public Vector<Integer> getWeatherIcon() {
    	return mWeatherIcons;
    }
    
    public void addDay(final String day) {
    	mDays.add(day);
    }

    public Vector<String> getDay() {
    	return mDays;
    }

    public void setCurTemp(final String curTemp) {
    	// Replaces rather than appends, so the last call wins.
    	mCurTemp = curTemp;
    }

    public String getCurTemp() {
    	return mCurTemp;
    }

    public void setUpdateTime(final String updatetime) {
    	mUpdateTime = updatetime;
    }

    public String getUpdateTime() {
    	return mUpdateTime;
    }

    public void setUpdateTimeMs(final long updatetime) {
    	mUpdateTimeMs = updatetime;
    }

    public long getUpdateTimeMs() {
    	return mUpdateTimeMs;
    }

    public void addHumidity(final String humidity) {
    	mHumidity.add(humidity);
    }

    public Vector<String> getHumidity() {
       	return mHumidity;
    }
    
    public void addLowTemp(final String lowTemp) {
    	mLowTemp.add(lowTemp);
    }

    public Vector<String> getLowTemp() {
       	return mLowTemp;
    }

    public void addHighTemp(final String highTemp) {
    	mHighTemp.add(highTemp);
    }

    public Vector<String> getHighTemp() {
       	return mHighTemp;
    }
}
