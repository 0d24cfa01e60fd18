/*
 * Makes the data set that a weather vendor's parser fills; every vendor number, GOOGLE_VENDOR and
 * unknown values included, yields a new AccuDataSet.
 */
package com.motorola.widgetapp.weather.base;

import android.util.Log;

import com.motorola.widgetapp.weather.accu.AccuDataSet;

public class DataSetFactory {

	/** Vendor definition */
	public static final int GOOGLE_VENDOR = 1;
	public static final int ACCU_VENDOR = 2;
	
	/** Tag for output console */
	private static final String TAG = "DataSetFactory";

	private static DataSetFactory _instance = null;
	
	/**
	 * Creates the shared factory on the first call and returns that same instance on every later
	 * call.
	 */
	public static DataSetFactory getInstance() {
		if (_instance == null) {
			_instance = new DataSetFactory();
		}
		
		return _instance;
	}
	
	public DataSet creator(final int vendor) {
		Log.i(TAG, "creator " + vendor);
		DataSet data = null;
		switch(vendor) {
		case ACCU_VENDOR:			
			data = new AccuDataSet();
			break;
			
		default:			
			data = new AccuDataSet();
			break;
		}
		
		return data;
	}
}
