/*
 * Shared base for weather providers. It keeps a map from location or city name to its DataSet, a
 * list of ids and a context. Its lookups return "" for locations not in the map, and it converts
 * whole-number temperature strings between Fahrenheit and Celsius. Subclasses fill the map and
 * implement the rest of Forecast.
 */
package com.motorola.widgetapp.weather.base;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ForecastBase implements Forecast{
	
	private static final String TAG = "ForecastBase";

	protected HashMap<String, DataSet> mMap;
	/**
	 * Not set by this constructor, so it stays null until a subclass assigns it.
	 */
	protected Context mContext;
	protected ArrayList<String> mIds;
	
	public ForecastBase()
	{
		Log.v(TAG, "construct");
		mMap = new HashMap<String, DataSet>();
		mIds = new ArrayList<String>();
	}
	
	public String getCurTemp(String location)
	{
		if(mMap.containsKey(location))
		{
			return mMap.get(location).getCurTemp();
		}
		return "";
	}
	
	public String getUpdateTime(String location)
	{
		if (mMap.containsKey(location)) {
			return mMap.get(location).getUpdateTime();
		}
		return "";
	}	
	
	/**
	 * Null or empty input gives "". Non-numeric input throws NumberFormatException. Example: "50"
	 * gives 5/9 * 18 = 10, plus 0.5 is 10.5, floored to "10"; "0" gives -17.28, floored to "-18".
	 */
	public String convertFtToCt(String tempF)
	{
		String tempC = "";
		if(tempF != null && !tempF.equals("")) {
			float tmp = (float) (5.0/9 * (Integer.valueOf(tempF) - 32) + 0.5);
			Log.v(TAG, tempF + ":" + String.valueOf((int)Math.floor(tmp)));
			tempC = String.valueOf((int)Math.floor(tmp));
		}
		return tempC;
	}
	
	/**
	 * Null or empty input gives "", and non-numeric input throws NumberFormatException. Example:
	 * "-40" gives -72 + 32 + 0.5 = -39.5, floored to "-40".
	 */
	public String convertCtToFt(String tempC)
	{
		String tempF = "";
		if(tempC != null && !tempC.equals("")) {
			// Example: "21" gives 21 * 9 / 5.0 = 37.8, plus 32 is 69.8, plus 0.5 is 70.3, floored to
			// "70".
			float tmp = (float) (Integer.valueOf(tempC) * 9 / 5.0 + 32 + 0.5);
			Log.v(TAG, tempC + ":" + String.valueOf((int)Math.floor(tmp)));
			tempF = String.valueOf((int)Math.floor(tmp));
		}
		return tempF;
	}
	
	public boolean containsCity(String city)
	{
		return (mMap.containsKey(city));
	}

}
