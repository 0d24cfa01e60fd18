/*
 * Keeps a model's data in one JSONObject, using an enum constant's name as the field name for
 * typed reads and writes. Getters turn JSON errors into a default and setters log and drop failed
 * writes, so no JSONException escapes after construction.
 */
package com.motorola.widgetapp.weather.parser;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// Model backed by a json object; each enum key names a field of the
// underlying json object.
abstract public class JsonBackedModel {
	private static final String TAG = JsonBackedModel.class.getSimpleName(); 
	
	protected JSONObject mObj;
	
	JsonBackedModel() {
		mObj = new JSONObject();
	}
	
	/**
	 * Malformed text surfaces as IllegalArgumentException carrying the text rather than as a
	 * checked exception.
	 */
	JsonBackedModel(String strobj) {
		try {
			mObj = new JSONObject(strobj);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Encountered an invalid json string, " + strobj);
		}
	}
	
	/**
	 * Keeps the caller's object itself, so edits through either reference show in both.
	 */
	public JsonBackedModel(JSONObject obj) {
		mObj = obj;
	}
	
	/**
	 * A missing field yields "", so it cannot be told apart from an empty value.
	 */
	public String getString(Enum<?> key) {
		try {
			return mObj.getString(key.name());
		} catch (JSONException e) {
			Log.w(TAG, "Unable to find string value for key, " + key);
			return "";
		}
	}
	
	public Integer getInteger(Enum<?> key) {
		try {
			return mObj.getInt(key.name());
		} catch (JSONException e) {
			Log.e(TAG, "Unable to find int value for key, " + key);
			return 0;
		}
	}
	
	public Long getLong(Enum<?> key) {
		try {
			return mObj.getLong(key.name());
		} catch (JSONException e) {
			Log.e(TAG, "Unable to find int value for key, " + key);
			return 0L;
		}
	}
	
	/**
	 * A missing or non-boolean field yields null, unlike the numeric getters' 0, so unboxing the
	 * result unchecked can throw.
	 */
	public Boolean getBoolean(Enum<?> key) {
		try {
			return mObj.getBoolean(key.name());
		} catch (JSONException e) {
			Log.w(TAG, "Unable to find boolean value for key, " + key);
			return null;
		}
	}
	
	public void setString(Enum<?> key, String val) {
		try {
			mObj.put(key.name(), val);
		} catch (JSONException e) {
			Log.w(TAG, "Unable to set value for key, " + key);
		}
	}
	
	public void setInteger(Enum<?> key, Integer val) {
		try {
			mObj.put(key.name(), val);
		} catch (JSONException e) {
			Log.w(TAG, "Unable to set value for key, " + key);
		}		
	}
	
	public void setBoolean(Enum<?> key, Boolean val) {
		try {
			mObj.put(key.name(), val);
		} catch (JSONException e) {
			Log.w(TAG, "Unable to set value for key, " + key);
		}
	}
	
	public abstract boolean isValid();
}
