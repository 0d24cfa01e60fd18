/*
 * Static helpers for a weather widget: temperature conversion and formatting, mapping numeric
 * condition codes to drawables and strings, and reading or writing the widget's rows through the
 * app's content provider. Strings in "yyyy-MM-dd HH:mm:ss" form are parsed as Hong Kong time and
 * turned into display text, weekdays and day gaps. The class keeps no state of its own. Shared
 * data lives in the Settings (unit per widget), Location (cities per widget), Forecast (one row
 * per location code) and Preloadcity (preset cities from an XML resource) tables.
 * insertEmptyForecast, called from addForecasts, stores CITY_RESID only for codes that
 * setPreloadCityList has already put in Preloadcity.
 */
package com.motorola.widgetapp.weather;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.motorola.widgetapp.weather.R;
import com.motorola.widgetapp.weather.provider.Weather;
import com.motorola.widgetapp.weather.util.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class WeatherUtils {
    private static final String TAG = "WeatherUtils";

    /**
     * Selectors for getResourceFromExp; each picks the string-resource name prefix that is joined
     * with the code number.
     */
    public static final int WEATHER_STATUS_TYPE = 1;
    public static final int UV_TYPE = 2;
    public static final int API_TYPE = 3;
    /**
     * Sixteen small icons. getIconForForecast type 3 reads index exp - 1 for codes 1..15, and
     * index 15 (the server-alert icon) for any other code.
     */
    public static final int[] mWeatherSmallIconIds = { R.drawable.ic_weather_medium_snow,
            R.drawable.ic_weather_flurry, R.drawable.ic_weather_snow_shower,
            R.drawable.ic_weather_wintery_mix, R.drawable.ic_weather_rainstorm,
            R.drawable.ic_weather_downfall, R.drawable.ic_weather_medium_rain,
            R.drawable.ic_weather_drizzle, R.drawable.ic_weather_shower,
            R.drawable.ic_weather_thunderstorms_rain, R.drawable.ic_weather_overcast,
            R.drawable.ic_weather_cloudy, R.drawable.ic_weather_sunny_day,
            R.drawable.ic_weather_fog, R.drawable.ic_weather_heavy_snow,
            R.drawable.widget_weather_icon_server_alert };

    /**
     * Nine full-size backgrounds in a fixed order that getIconForForecast type 1 indexes. The last
     * entry is the fallback for unknown codes.
     */
    public static final int[] mWeatherBgIds = { R.drawable.snow_day, R.drawable.mixed_day,
            R.drawable.rainy_day, R.drawable.storm_day, R.drawable.overcast_day,
            R.drawable.cloudy_day, R.drawable.sunny_day, R.drawable.fog_day, R.drawable.no_info };

    /**
     * Widget-sized backgrounds in the same order and count as mWeatherBgIds, so one index works
     * for both arrays.
     */
    public static final int[] mWeatherWidgetBgIds = { R.drawable.snow_day_widget,
            R.drawable.mixed_day_widget, R.drawable.rainy_day_widget,
            R.drawable.storm_day_widget, R.drawable.overcast_day_widget,
            R.drawable.cloudy_day_widget, R.drawable.sunny_day_widget, R.drawable.fog_day_widget,
            R.drawable.no_info_widget };

    /**
     * Marker stored in the forecast table's city column in place of a name when the location is a
     * preset city.
     */
    public static final String CITY_RESID = "resid";

    /**
     * Separator placed between the two ends of a range in the wind, condition and temperature
     * texts.
     */
    private static final String CON_SYMBOL = " ~ ";

    private static final String FT_SYMBOL = "\u00B0F";

    private static final String CT_SYMBOL = "\u00B0C";

    /**
     * convert Fahrenheit degrees to Celsius degrees
     *
     * @param FtStr
     * @return Celsius
     */
    public static String convertFtToCt(String FtStr) {
        int temp;
        String celsius = "";

        // Null or empty input gives an empty string rather than a number. getTemperText relies on
        // this, so a missing value shows as just the unit symbol.
        if (FtStr == null || FtStr.equals("")) {
            return celsius;
        }
        // Only whole numbers parse. A value such as "70.5" or " 70" throws NumberFormatException
        // to the caller.
        temp = Integer.valueOf(FtStr).intValue();

        // Adding 0.5 and taking the floor rounds, below zero too. For example, 70 F gives 21.61,
        // which becomes 21, and 0 F gives -17.28, which becomes -18.
        float degree = (float) (5.0 / 9 * (temp - 32) + 0.5);
        // A plain int cast would truncate toward zero and give -17 for -17.28. Math.floor keeps
        // the rounding consistent below zero.
        int rounded = (int) Math.floor(degree);
        celsius = String.valueOf(rounded);

        return celsius;
    }

    /**
     * convert Celsius degrees to Fahrenheit degrees
     *
     * @param CtStr
     * @return Fahrenheit
     */
    public static String convertCtToFt(String CtStr) {
        int temp;
        String fahrenheit = "";

        if (CtStr == null || CtStr.equals("")) {
            return fahrenheit;
        }

        // Same parsing rule as convertFtToCt: integers only, otherwise NumberFormatException.
        temp = Integer.valueOf(CtStr).intValue();

        // temp * 9 / 5.0 keeps the fraction, and the floor after adding 0.5 rounds. For example, 21
        // C gives 37.8 + 32 + 0.5 = 70.3, which becomes 70.
        float degree = (float) (temp * 9 / 5.0 + 32 + 0.5);

        // Example below zero: -40 C gives -72 + 32 + 0.5 = -39.5, and its floor is -40.
        int rounded = (int) Math.floor(degree);
        fahrenheit = String.valueOf(rounded);

        return fahrenheit;
    }

    /**
     * Type 1 returns a full background, type 2 a widget background and type 3 a small icon; any
     * other type returns 0, which is not a valid resource id. For backgrounds, codes 1..3 and 15
     * map to snow, 4 to mixed, 5..9 to rainy, and 10..14 to one entry each. Any other code maps to
     * the no-info entry.
     */
    public static int getIconForForecast(int type, int exp, boolean isDay) {
        int pos = 0;
        switch (type) {
            case 1:
                if (exp >= 1 && exp <= 3) {
                    pos = 0;
                } else if (exp == 15) {
                    pos = 0;
                } else if (exp == 4) {
                    pos = 1;
                } else if (exp >= 5 && exp <= 9) {
                    pos = 2;
                } else if (exp >= 10 && exp <= 14) {
                    // Shifts 10..14 onto indexes 3..7. For example, 10 gives storm, 12 gives
                    // cloudy and 13 gives sunny.
                    pos = exp - 7;
                } else {
                    pos = 8;
                }
                return mWeatherBgIds[pos];

            case 2:
                if (exp >= 1 && exp <= 3) {
                    pos = 0;
                } else if (exp == 15) {
                    pos = 0;
                } else if (exp == 4) {
                    pos = 1;
                } else if (exp >= 5 && exp <= 9) {
                    pos = 2;
                } else if (exp >= 10 && exp <= 14) {
                    pos = exp - 7;
                } else {
                    pos = 8;
                }
                return mWeatherWidgetBgIds[pos];

            case 3:
                if (exp > 0 && exp < 16) {
                    // Codes map one-to-one onto the first fifteen icons. For example, 13 reads
                    // index 12, the sunny-day icon.
                    return mWeatherSmallIconIds[exp - 1];
                } else {
                    return mWeatherSmallIconIds[15];
                }

            default:
                // Callers that pass an unknown type get 0 and must not hand it to a resource
                // lookup.
                return 0;
        }
    }

    /**
     * Example: "NE" and "ne" give "NE", while "N" and "E" give "N ~ E".
     */
    public static String getWindText(Context mContext, String startText, String endText) {
        StringBuilder sBuilder = new StringBuilder();
        // Equal ends, compared ignoring case, collapse to a single value. Otherwise the result
        // reads "start ~ end". A null startText throws NullPointerException.
        if (startText.equalsIgnoreCase(endText)) {
            sBuilder.append(startText);
        } else {
            sBuilder.append(startText).append(CON_SYMBOL).append(endText);
        }
        return sBuilder.toString();
    }

    /**
     * Builds a resource name such as "weather_state7" or "weather_uv3" and looks it up by name at
     * run time. Codes outside 1..15 (status) or 1..5 (UV and API), and unknown types, fall through
     * to the weather_unknown string.
     */
    public static String getResourceFromExp(Context mContext, int type, int exp) {
        String resource;
        switch (type) {
            case WEATHER_STATUS_TYPE:
                if (exp >= 1 && exp <= 15) {
                    resource = "weather_state" + exp;
                    // If a name in range has no matching string, getIdentifier returns 0 and
                    // getString throws Resources.NotFoundException. Every weather_state1..15,
                    // weather_uv1..5 and weather_api1..5 must therefore exist.
                    int id = mContext.getResources().getIdentifier(resource, "string",
                            mContext.getPackageName());
                    return mContext.getResources().getString(id);

                }
                break;

            case UV_TYPE:
                if (exp >= 1 && exp <= 5) {
                    resource = "weather_uv" + exp;
                    int id = mContext.getResources().getIdentifier(resource, "string",
                            mContext.getPackageName());
                    return mContext.getResources().getString(id);
                }
                break;
            case API_TYPE:
                if (exp >= 1 && exp <= 5) {
                    resource = "weather_api" + exp;
                    int id = mContext.getResources().getIdentifier(resource, "string",
                            mContext.getPackageName());
                    return mContext.getResources().getString(id);
                }
                break;
        }

        // Reached only through the break statements, that is, for out-of-range codes or a type
        // that matches no case.
        return mContext.getResources().getString(R.string.weather_unknown);
    }

    /**
     * Works like getWindText. A null lowStr throws NullPointerException; a null highStr fails the
     * comparison and is appended as the text "null".
     */
    public static String getConditionText(Context mContext, String lowStr, String highStr) {
        StringBuilder sBuilder = new StringBuilder();
        if (lowStr.equalsIgnoreCase(highStr)) {
            sBuilder.append(lowStr);
        } else {
            sBuilder.append(lowStr).append(CON_SYMBOL).append(highStr);
        }
        return sBuilder.toString();
    }

    /**
     * defaultisCt is the unit the given values are stored in, and isCt is the unit to display. The
     * values are converted only when the two differ, and the symbol always follows isCt. Example:
     * range true, isCt true, defaultisCt false, with "70" and "80", gives "21 ~ 27°C".
     */
    public static String getTemperText(boolean range, boolean isCt, boolean defaultisCt,
            String tempLow, String tempHigh) {
        StringBuilder sb = new StringBuilder();
        String symbol = isCt ? CT_SYMBOL : FT_SYMBOL;
        if (range) {
            if (isCt && !defaultisCt) {
                tempLow = WeatherUtils.convertFtToCt(tempLow);
                tempHigh = WeatherUtils.convertFtToCt(tempHigh);
            } else if (!isCt && defaultisCt) {
                tempLow = WeatherUtils.convertCtToFt(tempLow);
                tempHigh = WeatherUtils.convertCtToFt(tempHigh);
            }
            sb.append(tempLow).append(
                    CON_SYMBOL).append(tempHigh).append(symbol);
        } else {
            // In single-value mode only tempLow is converted and shown; tempHigh is ignored.
            if (isCt && !defaultisCt) {
                tempLow = WeatherUtils.convertFtToCt(tempLow);
            } else if (!isCt && defaultisCt) {
                tempLow = WeatherUtils.convertCtToFt(tempLow);
            }
            sb.append(tempLow).append(symbol);
        }
        return sb.toString();
    }

    /**
     * The unit is stored as the words "Celsius" or "Fahrenheit". The readers below compare them to
     * "Fahrenheit" without regard to case. The method returns true whatever the update actually
     * changed.
     */
    public static boolean updateTemperUnit(Context mContext, int widgetid, boolean isCt) {
        Logger.e(TAG, "updateTemperUnit " + widgetid);
        ContentResolver cr = mContext.getContentResolver();
        ContentValues val = new ContentValues();
        String temperUnit = "Celsius";
        if (!isCt) {
            temperUnit = "Fahrenheit";
        }
        // A widget with no settings row gets one inserted first, so the update that follows always
        // has a row to match. In that case it writes the same value a second time.
        if (!isWidgetAlreadyinSettingTable(mContext, widgetid)) {
            Logger.e(TAG, "updateTemperUnit but widget data is null " + widgetid);
            insertTemperUnit(mContext, widgetid, isCt);
        }

        val.put("temper_unit", temperUnit);

        // Changes every settings row for this widget, so duplicates, if any, all end up with the
        // same unit.
        cr.update(Weather.Settings.CONTENT_URI, val, "widget_id =?", new String[] {
                    String.valueOf(widgetid)
                });
        return true;
    }

    /**
     * Removes the widget's existing settings rows before inserting, which leaves this widget with
     * a single row from this path. Any exception is logged and turned into a false result.
     */
    public static boolean insertTemperUnit(Context mContext, int widgetid, boolean isCt) {
        Logger.e(TAG, "insertTemperUnit " + widgetid);
        boolean bRet = false;
        try {
            ContentResolver cr = mContext.getContentResolver();
            ContentValues val = new ContentValues();
            // The delete comes first; if the insert then fails, the widget is left with no
            // settings row, and getTemperUnit falls back to Celsius.
            deleteTemperDataForWidget(mContext, widgetid);
            String temperUnit = "Celsius";
            if (!isCt) {
                temperUnit = "Fahrenheit";
            }
            val.put("temper_unit", temperUnit);
            val.put("widget_id", widgetid);
            cr.insert(Weather.Settings.CONTENT_URI, val);
            bRet = true;
        } catch (Exception e) {
            Logger.e(TAG, "insertTemperUnit Error" + e.toString());
            bRet = false;
        }
        return bRet;
    }

    /**
     * The cityname column receives a string-resource name, not display text; getCityName resolves
     * it later. No duplicate check is made here.
     */
    public static boolean insertPresetCity(Context mContext, String locationCode, String nameresId) {
        Logger.e(TAG, "insertPresetCity ");
        boolean bRet = false;
        try {
            ContentResolver cr = mContext.getContentResolver();
            ContentValues val = new ContentValues();

            val.put("location_code", locationCode);
            val.put("cityname", nameresId);
            cr.insert(Weather.Preloadcity.CONTENT_URI, val);
            bRet = true;
        } catch (Exception e) {
            Logger.e(TAG, "insertPresetCity Error" + e.toString());
            bRet = false;
        }
        return bRet;
    }

    /**
     * Rewrites the resource name of every preset row with this location code; no new row is
     * created when none matches.
     */
    public static boolean updatePresetCity(Context mContext, String locationCode, String nameresId) {
        Logger.e(TAG, "updatePresetCity ");
        boolean bRet = false;
        try {
            ContentResolver cr = mContext.getContentResolver();
            ContentValues val = new ContentValues();
            val.put("cityname", nameresId);
            cr.update(Weather.Preloadcity.CONTENT_URI, val, "location_code =?", new String[] {
                        String.valueOf(locationCode)
                    });
            bRet = true;
        } catch (Exception e) {
            Logger.e(TAG, "updatePresetCity Error" + e.toString());
            bRet = false;
        }
        return bRet;
    }

    /**
     * Returns the stored unit as a word, reading the last matching row. Any stored value other
     * than "Fahrenheit" (ignoring case) reads as Celsius.
     */
    public static String getTemperatureUnit(Context mContext, int widgetid) {
        boolean isCt = true;
        String result = "";
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Weather.Settings.CONTENT_URI,
                    new String[] {
                            "widget_id", "temper_unit"
                    }, "widget_id =?", new String[] {
                        String.valueOf(widgetid)
                    }, null);

            // moveToLast makes the newest matching row win when several exist.
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {

                String temperunit = cursor.getString(cursor.getColumnIndexOrThrow("temper_unit"));

                if (temperunit.equalsIgnoreCase("Fahrenheit")) {
                    isCt = false;
                }
            } else {
                Logger.e(TAG, "getTemperUnit Errorno widget data!!!");
                // Unlike getTemperUnit, a widget with no row gets the provider's default unit
                // rather than Celsius. The finally block still closes the cursor on this early
                // return.
                return Weather.Settings.sDefaultTempUnit;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        result = isCt ? "Celsius" : "Fahrenheit";
        return result;
    }

    /**
     * Boolean form of getTemperatureUnit: true means Celsius. A widget with no settings row also
     * yields true.
     */
    public static boolean getTemperUnit(Context mContext, int widgetid) {
        boolean isCt = true;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Weather.Settings.CONTENT_URI,
                    new String[] {
                            "widget_id", "temper_unit"
                    }, "widget_id =?", new String[] {
                        String.valueOf(widgetid)
                    }, null);

            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {

                String temperunit = cursor.getString(cursor.getColumnIndexOrThrow("temper_unit"));

                if (temperunit.equalsIgnoreCase("Fahrenheit")) {
                    isCt = false;
                }
            } else {
                // No row leaves isCt at its initial true, so missing data reads as Celsius.
                Logger.e(TAG, "getTemperUnit Errorno widget data!!!");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isCt;
    }

    /**
     * Replaces the widget's whole city list. Item i of locationCodes is paired with item i of
     * cityList, so cityList needs at least as many items, or get throws IndexOutOfBoundsException.
     * Cities are stored with display_order 0, 1, 2 and so on in list order.
     */
    public static void addForecasts(ArrayList<String> locationCodes, ArrayList<String> cityList,
            int widgetid, Context mContext) {
        Logger.d(TAG, "addForecasts ");
        ContentResolver cr = mContext.getContentResolver();
        ContentValues val = new ContentValues();
        int order = 0;

        // Clearing first means a repeated call produces the new list rather than appending to the
        // old one.
        deleteAllLocationForWidget(mContext, widgetid);

        for (int i = 0; i < locationCodes.size(); i++) {
            String locationCode = locationCodes.get(i);
            String cityname= cityList.get(i);
            // Forecast rows are keyed by location code only, so widgets that share a city reuse
            // one forecast row instead of inserting another.
            Long forecastId = getForecastId(locationCode, mContext);
            if (forecastId == null) {
                Logger.d(TAG, "Add to forcast table for location: " + locationCode);
                forecastId = insertEmptyForecast(mContext, locationCode,cityname);

                if (forecastId == null) {
                    Logger.e(
                            TAG,
                            "Unable to insert this to forecast table"
                                    + " for location: " + locationCode);
                }
            }
            // One ContentValues is reused across iterations; clearing it keeps values from the
            // last city out of this row.
            val.clear();
            val.put("loop_id", widgetid);
            val.put("location_code", locationCode);
            val.put("display_order", order);
            // The location row is inserted even when the forecast insert failed. A code that
            // appears twice in the list gets two rows, and getLocationId then returns -1 for it.
            cr.insert(Weather.Location.CONTENT_URI, val);
            order++;
        }

    }

    /**
     * Removes every settings row for the widget. The query only decides whether the delete runs at
     * all, since a delete with no matches would change nothing.
     */
    public static void deleteTemperDataForWidget(Context mContext, int widgetid) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Weather.Settings.CONTENT_URI, null,
                    "widget_id =?", new String[] {
                        String.valueOf(widgetid)
                    }, null);

            // Both this count check and moveToLast succeed only when at least one row matches.
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {

                cr.delete(Weather.Settings.CONTENT_URI, "widget_id=?", new String[] {
                        String.valueOf(widgetid)
                    });

            } else {
                Logger.d(TAG, " NO Need deleteTemperDataForWidget!!! ");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Same pattern as deleteTemperDataForWidget, for the widget's Location rows. It is used by
     * addForecasts before it rebuilds the list.
     */
    public static void deleteAllLocationForWidget(Context mContext, int widgetid) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(Weather.Location.CONTENT_URI, null, "loop_id=? ", new String[] {
                    String.valueOf(widgetid)
                }, null);

            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {
                Logger.d(TAG, " the widget has cityList:!!! " + cursor.getCount());
                cr.delete(Weather.Location.CONTENT_URI, "loop_id=?", new String[] {
                        String.valueOf(widgetid)
                    });

            } else {
                Logger.d(TAG, " NO Need deleteAllLocationForWidget ");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the _id of the widget's Location row for this code. The result is -1 when there is
     * no such row, and also when there are two or more, so duplicates look the same as absence.
     */
    public static long getLocationId(Context mContext, int widgetid, String locationCode) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        long Id;
        try {
            cursor = cr.query(Weather.Location.CONTENT_URI, null, "loop_id=? and (location_code=? )",
                    new String[] {
                        String.valueOf(widgetid), locationCode
                    }, null);

            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {
                // A count above one is treated as not found rather than picking one of the rows.
                if (cursor.getCount() != 1) {
                    return -1;
                }
                Id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                Logger.d(TAG, locationCode + " already in Widget Table with Id!!! " + Id);
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return Id;
    }

    /**
     * Looks up a preset city by code. On exactly one match it returns the row's _id and appends
     * that row's resource name to presetcityResname. Otherwise it returns -1 and leaves the
     * builder untouched. Because it appends, callers pass a fresh builder.
     */
    public static long getPresetCityID(Context mContext, String locationCode,
            StringBuilder presetcityResname) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = null;
        long Id;
        String where = "location_code = ?";
        try {
            cursor = cr.query(Weather.Preloadcity.CONTENT_URI, null, where, new String[] {
                        String.valueOf(locationCode)
                    }, null);

            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {
                if (cursor.getCount() != 1) {
                    return -1;
                }
                Id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String resName = cursor.getString(cursor.getColumnIndexOrThrow("cityname"));
                // The builder acts as a second return value, since a Java method cannot return
                // both the id and the name.
                presetcityResname.append(resName);

            } else {
                Logger.d(TAG, locationCode + " Not in Preset Table !!! ");
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return Id;
    }

    /**
     * Insert an empty forecast into the db
     *
     * @param context the context to use to access the db
     * @param name location code of the city
     * @param cityname display name of the city, stored when it is not a preset city
     * @return ID for this entry, or null if the insert failed
     */
    public static Long insertEmptyForecast(Context context, String name,String cityname) {

        ContentValues val = new ContentValues();
        StringBuilder resname = new StringBuilder();
        // Only the -1 check is used here; the name appended to resname is not read.
        long id = getPresetCityID(context, name, resname);
        // Add place holder data into forecast table
        if (id == -1) {
            // A code not in Preloadcity keeps the caller's display name. A preset code stores the
            // CITY_RESID marker instead, and its name stays in Preloadcity.
            val.put("city", cityname);
        } else {

            val.put("city", CITY_RESID);
        }
        val.put("state", "");
        val.put("location_code", name);
        val.put("last_update", -1);
        val.put("forecast_json", "");

        Logger.d(TAG,"Insert into forecast table: ", val.toString());
        Uri uri = context.getContentResolver().
                insert(Weather.Forecast.CONTENT_URI, val);

        if (uri == null) {
            Logger.w(TAG,"Failed to insert farecast into forecast table for location: ", name);
            return null;
        }
        // The new row's id is the last numeric segment of the returned URI; parseId throws
        // NumberFormatException if that segment is not a number.
        return ContentUris.parseId(uri);
    }

    /**
     * Find the forecast corresponding to the location and return its id
     *
     * @param location location code of the forecast to find the ID for
     * @param context calling context
     * @return the ID if a forecast exists , else null
     */
    public static Long getForecastId(String location, Context context) {
        // Looks up a forecast by location code and returns its _id, or null when there is no match
        // or the query returns no cursor.
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    Weather.Forecast.CONTENT_URI, new String[] {
                            "_id", "location_code"
                    }, "location_code=?",
                    new String[] {
                            location
                    }, null);
            // When several forecast rows share a code, the first one returned wins, with no sort
            // order applied.
            if (c != null && c.moveToFirst()) {
                return c.getLong(c.getColumnIndexOrThrow("_id"));
            }
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Parses the string as Hong Kong time and shows it as "hh:mm a" followed by a space and the
     * date. The date uses the system date-format setting, or MM-dd-yyyy when that setting is
     * missing or shorter than six characters. If the text does not parse, the input is returned
     * unchanged.
     */
    public static String getUpdateTime(Context context, String lastupdate) throws ParseException {
        String resultTime = "";
        long dvalue;
        String format;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The stored text carries no zone, so the fixed zone decides which instant it means;
            // every parser in this class uses the same zone.
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
            Date d1 = sdf.parse(lastupdate);
            dvalue = d1.getTime();
            String hourFormat = Settings.System.getString(context.getContentResolver(),
                    android.provider.Settings.System.TIME_12_24);
            // set the hour format for time setting
            format = "hh:mm a";
            // DateFormat.format renders the instant in the device's default zone, so the time
            // shown is the Hong Kong instant converted to local time.
            CharSequence time = DateFormat.format(format,
                    dvalue);
            format = Settings.System
                    .getString(context.getContentResolver(),
                            Settings.System.DATE_FORMAT);
            if (format == null || format.length() < 6) {
                // set the default format as MM-DD-YYYY
                format = "MM-dd-yyyy";
            }
            // set the date format according to "Settings --> Date and time -->
            // Select date format"
            CharSequence date = DateFormat.format(format,
                    dvalue);
            // set the date time as per format
            resultTime = time + " " + date;

        } catch (ParseException e) {
            Logger.e(TAG,"ParseException");
            resultTime = lastupdate;
        }

        return resultTime;
    }

    /**
     * Returns the localized weekday name for the parsed instant plus delay. delay is in
     * milliseconds because Time.set takes milliseconds, so shifting by n days needs n *
     * 86,400,000. An int holds under 25 days of that. Unparseable input gives an empty string.
     */
    public static String getWeekdayfromTime(Context context, String lastupdate, int delay)
            throws ParseException {
        String resultday = "";
        long dvalue;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
            Date d1 = sdf.parse(lastupdate);
            dvalue = d1.getTime();
            Time time = new Time();
            // Time.set uses the device's default zone, so the weekday comes from local time rather
            // than Hong Kong time.
            time.set(dvalue + delay);
            time.normalize(true);
            switch (time.weekDay) {
                case Time.SUNDAY:
                    resultday = context.getResources().getString(R.string.sunday);
                    break;
                case Time.MONDAY:
                    resultday = context.getResources().getString(R.string.monday);
                    break;
                case Time.TUESDAY:
                    resultday = context.getResources().getString(R.string.tuesday);
                    break;
                case Time.WEDNESDAY:
                    resultday = context.getResources().getString(R.string.wednesday);
                    break;
                case Time.THURSDAY:
                    resultday = context.getResources().getString(R.string.thursday);
                    break;
                case Time.FRIDAY:
                    resultday = context.getResources().getString(R.string.friday);
                    break;
                case Time.SATURDAY:
                    resultday = context.getResources().getString(R.string.saturday);
                    break;
                default:
                    break;
            }

        } catch (ParseException e) {
            Logger.e(TAG,"ParseException");
            resultday = "";
        }

        return resultday;
    }

    /**
     * Counts whole calendar days from the update date to today. A null value, an update date that
     * is today or later, and any exception (for example a string shorter than eleven characters)
     * all give 0.
     */
    public static int getDelayDays(Context context, String updatetime) {
        int delayday = 0;

        if (updatetime == null) {
            delayday = 0;
            return delayday;
        }

        try {
            // The first eleven characters are "yyyy-MM-dd" plus the following space, so appending
            // "00:00:00" gives that day's midnight and drops the time of day.
            String UpdateDate = updatetime.substring(0,
                    11)
                    + "00:00:00";

            // Today's date comes from the device's local clock and zone. After truncation only the
            // date part is kept, so the 12-hour "hh" field makes no difference.
            String currenttime = (String)DateFormat.format("yyyy-MM-dd hh:mm:ss",
                    System.currentTimeMillis());

            currenttime = currenttime.substring(0,
                    11)
                    + "00:00:00";

            // Both midnights are parsed with the same pattern and zone, so their difference is a
            // whole number of days.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
            Date d1 = sdf.parse(UpdateDate);
            long dvalue = d1.getTime();

            SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            sdfc.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
            Date date2 = sdfc.parse(currenttime);
            long cvalue = date2.getTime();
            long delta = cvalue - dvalue;
            Logger.i("WeatherUtils", "delta=" + delta);
            if (cvalue <= dvalue) {
                delayday = 0;
            } else {
                // Integer division by 86,400,000 ms per day. Example: an update two calendar days
                // before today gives a delta of 172,800,000, so 2.
                delayday = (int)(delta / (60 * 60 * 1000 * 24));
            }

        } catch (Exception e) {
            Logger.e(TAG,"Exception!");
            delayday = 0;
        }

        return delayday;
    }

    /**
     * Converts the stored text to epoch milliseconds in Hong Kong time. Null, empty or unparseable
     * input returns 0, so 0 also stands for no time.
     */
    public static long transTime(String updatetime) {
        Logger.e(TAG,"transTime=" + updatetime);
        long dvalue = 0;

        if ((updatetime == null) || (updatetime.length() == 0)) {

            return dvalue;
        }
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
            Date d1 = sdf.parse(updatetime);
            dvalue = d1.getTime();
            Logger.e(TAG,"after transTime=" + dvalue);
        } catch (ParseException e) {
            Logger.e(TAG,"ParseException");
            dvalue = 0;

        }

        return dvalue;
    }

    /**
     * Resolves a string-resource name, such as the cityname values kept in Preloadcity, to its
     * text in the current locale.
     */
    public static String getCityName(Context context, String cityname) {
        String cityName = "";
        int stringId = context.getResources().getIdentifier(cityname, "string", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists
        if (stringId != 0) {
            cityName = context.getResources().getString(stringId);
        }

        return cityName;

    }

    /**
     * Walks the citylocation elements of the city-list XML and writes each one whose text names an
     * existing string resource into Preloadcity. When isUpdateCity is false, every listed city is
     * inserted even if its code already has a row. getPresetCityID returns -1 for codes with more
     * than one row.
     */
    public static boolean setPreloadCityList(Context context,boolean isUpdateCity) {
        Logger.d(TAG, " begin setPreloadCityList ");
        /** parse the preset cities in widget_weather_citylist.xml */
        try {
            XmlResourceParser xrp = context.getResources().getXml(R.xml.widget_weather_citylist);

            // Skips to the root element's start tag. The next() that follows then steps into its
            // children.
            while (xrp.next() != XmlResourceParser.START_TAG)
                continue;
            xrp.next();
            // The outer loop runs until an end tag is current at its head, which after the last
            // child is the root's end tag.
            while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                // Skips text and whitespace up to the next child's start tag; reaching the end of
                // the document ends the walk with true.
                while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                    if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return true;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals("citylocation")) {
                    // The location code is taken from the element's first attribute by position,
                    // not by name.
                    String cityLocation = xrp.getAttributeValue(0);
                    StringBuilder resname = new StringBuilder();
                    long id = getPresetCityID(context, cityLocation, resname);

                    // nextText returns the element's text, the resource name, and leaves the
                    // parser on that element's end tag.
                    String nameresId = xrp.nextText();

                    int stringID = context.getResources().getIdentifier(nameresId, "string",
                            context.getPackageName());

                    // Cities whose name has no string resource are skipped, so getCityName never
                    // resolves an unknown name for a preset.
                    if (stringID != 0) {
                        // Updating needs both the flag and exactly one existing row; any other
                        // case inserts.
                        if (isUpdateCity && id != -1) {
                            updatePresetCity(context, cityLocation, nameresId);

                        } else {
                            insertPresetCity(context, cityLocation, nameresId);

                        }

                    }

                }

                // Advances to the current element's end tag; after nextText the parser is already
                // there, so for citylocation this loop does nothing.
                while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                    xrp.next();
                }
                // Moves past the end tag so that the next pass of the outer loop inspects what
                // follows the element.
                xrp.next();
            }
            xrp.close();

        } catch (XmlPullParserException e) {
            Logger.e(TAG, "Ill-formatted timezones.xml file");
            return false;
        } catch (IOException e) {
            Logger.e(TAG, "Unable to read timezones.xml file");
            return false;
        }

        return true;
    }

    /**
     * Uses the same walk as setPreloadCityList but writes nothing. It appends each code, with the
     * display text from getCityName, to the two lists at the same index, which is the pairing
     * addForecasts expects. Existing list contents are kept.
     */
    public static boolean setupPreloadCityList(Context context, ArrayList<String> locationCodes,
            ArrayList<String> cityList) {
        Logger.e(TAG, "begin setupPreloadCityList");
        /** parse the preset cities in widget_weather_citylist.xml */
        try {
            XmlResourceParser xrp = context.getResources().getXml(R.xml.widget_weather_citylist);

            while (xrp.next() != XmlResourceParser.START_TAG)
                continue;
            xrp.next();
            while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                    if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return true;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals("citylocation")) {
                    String cityLocation = xrp.getAttributeValue(0);

                    String nameresId = xrp.nextText();

                    int stringID = context.getResources().getIdentifier(nameresId, "string",
                            context.getPackageName());

                    // Code and name are added together or not at all, so the two lists stay the
                    // same length.
                    if (stringID != 0) {
                        locationCodes.add(cityLocation);
                        String cityname = getCityName(context, nameresId);
                        cityList.add(cityname);
                    }

                }

                while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                    xrp.next();
                }
                xrp.next();
            }
            xrp.close();
            Logger.e(TAG, "end setupPreloadCityList");

        } catch (XmlPullParserException e) {
            Logger.e(TAG, "Ill-formatted timezones.xml file");
            return false;
        } catch (IOException e) {
            Logger.e(TAG, "Unable to read timezones.xml file");
            return false;
        }

        return true;
    }

    /**
     * Keeps the text before the first comma, so "Paris, FR" becomes "Paris"; text without a comma
     * is returned as is. A null argument throws NullPointerException.
     */
    public static String trimCityName(String cityrawname) {
        String name = cityrawname;

        int i = name.indexOf(",");

        if (i != -1) {
            name = name.substring(0, i);
        }

        return name;
    }

    /**
     * True when the widget has at least one Location row. The sort order requested does not affect
     * the result.
     */
    public static boolean isWidgetAlreadyinLocationTable(Context mContext, int widgetid) {
        Cursor cursor = null;
        try {

            cursor = mContext.getContentResolver().query(
                    Weather.Location.CONTENT_URI,
                    null,
                    "loop_id =?",
                    new String[] {
                        String.valueOf(widgetid)
                    }, "display_order");

            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {

                return true;

            } else {
                Logger.e(TAG, "getWeatherCityName Errorno widget data!!!");

                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * True when the widget has any Settings row. updateTemperUnit uses it to decide whether to
     * insert a row before updating.
     */
    public static boolean isWidgetAlreadyinSettingTable(Context mContext, int widgetid) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Weather.Settings.CONTENT_URI, null,
                    "widget_id =?", new String[] {
                        String.valueOf(widgetid)
                    }, null);

            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {

                return true;
            }
            Logger.e(TAG, "isWidgetAlreadyinSettingTable no widget data in setting table!!!"
                    + widgetid);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;

    }

}
