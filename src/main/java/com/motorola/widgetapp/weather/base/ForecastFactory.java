/*
 * Picks the weather provider for a vendor number; SINA_VENDOR and every other value alike return
 * SinaForecast.getInstance(context), typed as ForecastBase.
 */
package com.motorola.widgetapp.weather.base;

import android.content.Context;
import android.util.Log;

import com.motorola.widgetapp.weather.sina.SinaForecast;

public class ForecastFactory{

	/** Tag for output console */
	private static final String TAG = "ForecastFactory";

	/** Vendor definition */
	public static final int SINA_VENDOR = 3;

	/**
	 * Static, so callers need no factory instance, and the context is passed straight through to
	 * the provider.
	 */
	public static ForecastBase getForecast(final Context context, final int vendor)
	{
		Log.i(TAG, "creator " + vendor);
		ForecastBase data = null;
		switch(vendor) {
		case SINA_VENDOR:
			data = SinaForecast.getInstance(context);
			break;

		default:
			data = SinaForecast.getInstance(context);
			break;
		}

		return data;
	}
}
