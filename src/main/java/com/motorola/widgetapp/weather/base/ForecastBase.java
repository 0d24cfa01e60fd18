package com.motorola.widgetapp.weather.base;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps one DataSet per location key in mMap.
 */
public abstract class ForecastBase implements Forecast{
	
	private static final String TAG = "ForecastBase";

	protected HashMap<String, DataSet> mMap;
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
		// An unknown location gives "" rather than null.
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
	 * gives 5/9 * 18 = 10, plus 0.5 is 10.5, truncated to "10".
	 */
	public String convertFtToCt(String tempF)
	{
		String tempC = "";
		if(tempF != null && !tempF.equals("")) {
			float tmp = (float) (5.0/9 * (Integer.valueOf(tempF) - 32) + 0.5);
			Log.v(TAG, tempF + ":" + String.valueOf((int)tmp));
			tempC = String.valueOf((int)tmp);
		}
		return tempC;
	}
	
	public String convertCtToFt(String tempC)
	{
		String tempF = "";
		if(tempC != null && !tempC.equals("")) {
			// Example: "20" gives 20 * 9 / 5 = 36, plus 32 is 68, plus 0.5 is 68.5, truncated to
			// "68".
			float tmp = (float) (Integer.valueOf(tempC) * 9 / 5 + 32 + 0.5);
			Log.v(TAG, tempC + ":" + String.valueOf((int)tmp));
			tempF = String.valueOf((int)tmp);
		}
		return tempF;
	}
	
	public boolean containsCity(String city)
	{
		return (mMap.containsKey(city));
	}

}
