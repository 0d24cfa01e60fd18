/*
 * Holds a whole forecast as JSON, top-level fields plus an array of day objects wrapped as
 * DayForecastModel when built from a JSON string; isValid needs every top-level Key and every
 * loaded day to be valid.
 */
package com.motorola.widgetapp.weather.parser;

import com.motorola.widgetapp.weather.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherModel extends JsonBackedModel {
	private static final String TAG = WeatherModel.class.getSimpleName();

	public static enum Key {
		TEXT_LAST_UPDATE,
		TEXT_NEXT_TIME,
		INT_MAX_DELAY,
		TEXT_DETAIL_URL,
		ARRAY_DAYFORECAST,
	}

	/**
	 * Set only by the String constructor; after the no-arg constructor it stays null, so isValid
	 * then checks no days.
	 */
	private List<DayForecastModel> mDayForecastModels;

	public List<DayForecastModel> getDayForecasts() {
		return mDayForecastModels;
	}

	private List<DayForecastModel> loadDayForecasts() {
		try {
			JSONArray list = mObj.getJSONArray(Key.ARRAY_DAYFORECAST.name());
			// A missing field or a non-object element lands in the catch; empty and failed loads
			// both give null, not an empty list.
			if (list == null || list.length() == 0) return null;

			List<DayForecastModel> result = new ArrayList<DayForecastModel>();

			for (int i = 0; i < list.length(); i++) {
				DayForecastModel m = new DayForecastModel(list.getJSONObject(i));
				result.add(m);
			}

			return result;
		} catch (Exception e) {
			Logger.w(TAG, "Unable to get day forecasts from model", e);
			return null;
		}
	}

	public WeatherModel(String json) {
		super(json);
        mDayForecastModels = loadDayForecasts();
	}

	public WeatherModel() {
		super();
	}

	/**
	 * Integer math, truncating toward zero: 25 gives 225/5+32 = 77; -3 gives -27/5 = -5, so 27.
	 */
	static public int toFahrenheit(int celsius) {
		return ( celsius * 9 / 5) + 32;
	}

	public boolean isValid() {
		for (Key key : Key.values()) {
			if (mObj.isNull(key.name())) {
				Logger.d(TAG, "isValid found null obj, key=", key);
				return false;
			}
		}

		List<DayForecastModel> dayList = getDayForecasts();
		if (dayList != null) {
			// every day forecast must be valid as well
			for (DayForecastModel day : dayList) {
				if (!day.isValid()) {
					Logger.d(TAG, "isValid found invalid dayforecast, daymodel=", day);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the live object, so writes through it change this model directly.
	 */
	public JSONObject obj() {
		return mObj;
	}

    @Override
	public String toString() {
		String s = "";
		try {
			s = mObj.toString(2);
		} catch (Exception e) {
			// don't care
		}
		return s;
	}
}
