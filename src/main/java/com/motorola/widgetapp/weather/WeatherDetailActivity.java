/*
 * Reuses WeatherActivity's behaviour unchanged under a separate activity class.
 */
package com.motorola.widgetapp.weather;

public class WeatherDetailActivity extends WeatherActivity{ }
