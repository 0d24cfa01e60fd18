/*
 * Declares the operations a weather provider offers: fetching weather for a location, checking,
 * searching and listing cities and location ids, and reading per-city forecast lists such as
 * icons, conditions, days, and low and high temperatures. It also covers last and next update
 * times and a detail address per city. ForecastBase implements containsCity and leaves the rest to
 * its subclasses. ForecastFactory hands out the provider typed as ForecastBase.
 */
package com.motorola.widgetapp.weather.base;

import android.content.Context;

import java.util.ArrayList;

public interface Forecast {
	public boolean doForecast(final String location);

	/**
	 * ForecastBase answers this with a key lookup in its per-city map.
	 */
	public boolean containsCity(String city);

	public boolean getWeather(final Context context, final String location);

	public void getWeatherAllData(final Context context);

	public boolean searchCity(String city);

	public void setCityList(final Context context, final String str);

	public ArrayList<Integer> getWeatherIcons(String city);

	public ArrayList<Integer> getPollution(String city);

	public ArrayList<Integer> getUltraviolet(String city);

	public ArrayList<String> getConditions(String city);

	public ArrayList<String> getLowTemp(String city);

	public ArrayList<String> getHighTemp(String city);

	public int getMaxDelay(final String location);

	public String getCityNameString(String location);

	public ArrayList<String> getBeginningWind(String city);

	public ArrayList<String> getBeginningTemp(String city);

	public ArrayList<String> getBeginningCondition(String city);

	public ArrayList<String> getAfterwardTemp(String city);

	public ArrayList<String> getAfterwardCondition(String city);

	public ArrayList<String> getAfterwardWind(String city);

	public ArrayList<String> getDay(String city);

	public ArrayList<Integer> getAfterwardWeatherIcons(String city);

	public String getNewLastUpdateTime(String city);

	public long getNewNextTime(String city);

	public String getLastUpdateTime(String city);

	public String getNextTime(String city);

	public boolean isDataAvailable(String city);

	public void addLocationId(String city);

	public ArrayList<String> searchLocationId(String city);

	public ArrayList<String> getPresetLocationId();
	
	public String getDetailUrl(String city);

}
