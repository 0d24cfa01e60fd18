/*
 * Vendor-specific weather holder that inherits all DataSet storage unchanged; its constructor only
 * logs.
 */
package com.motorola.widgetapp.weather.accu;

import android.util.Log;

import com.motorola.widgetapp.weather.base.DataSet;

public class AccuDataSet extends DataSet {
	
	private static final String TAG = "AccuDataSet";	
	
	public AccuDataSet() {
		super();
		Log.d(TAG, "construct");
	}
}
