/*
 * Intent action strings shared by the weather widget's components.
 */
package com.motorola.widgetapp.weather;

public interface Actions {
	
	static final String SAVE_WEATHER_DATA = "com.motorola.widgetapp.weather.SAVE_WEATHER_DATA";
		
	static final String START_WEATHER_FORECAST = "com.motorola.widgetapp.weather.START_WEATHER_FORECAST";
	
}
