package com.motorola.widgetapp.weather.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/*
 * Contract for the weather content provider.
 */
public final class Weather {

    public static final String AUTHORITY = "com.motorola.widgetapp.weather";

    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /*
     * Settings table contains the setting information of a weather widget.
     */
    public static final class Settings implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, "setting");

        // Supported temperature unit
        public static final String UNIT_CELSIUS = "Celsius";

        public static final String UNIT_FAHRENHEIT = "Fahrenheit";

        public static final int sDefaultTempUnitPosition = 0;

        public static final String[] sTempUnitValues = { UNIT_CELSIUS, UNIT_FAHRENHEIT };

        /**
         * The default is picked by index, so reordering sTempUnitValues changes it; position 0
         * gives "Celsius".
         */
        public static final String sDefaultTempUnit = sTempUnitValues[sDefaultTempUnitPosition];

        // preference keys
        public static final String KEY_LOCATION_CODES = "location_codes";

        public static final String KEY_TEMPERATURE_UNIT = "temperature_unit";

        /*
         * Setting table's column
         */
        // Widget's id
        public static final String WIDGET_ID = "widget_id";

        public static final String TEMPER_UNIT = "temper_unit";

        /**
         * widget_id is UNIQUE in the create statement, so each widget has at most one settings
         * row, and a second insert for the same widget violates the constraint.
         */
        public static final String TABLE_NAME = "setting";

        /*
         * Creates the setting table in the weather database. Each row has a
         * primary key that automatically increments.
         */
        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME
                + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + WIDGET_ID
                + " INTEGER NOT NULL UNIQUE, " + TEMPER_UNIT + " TEXT NOT NULL);";

    }

    /*
     * Forecast table contains the cached weather data for each location code,
     * together with the time of its last update.
     */
    public static final class Forecast implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, "forecast");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * forecast.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.blur.weather.forecast";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * forecast.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.motorola.blur.weather.forecast";

        public static final String LOCATION_CODE = "location_code";

        public static final String CITY = "city";

        public static final String STATE = "state";

        public static final String FORECAST_JSON = "forecast_json";

        public static final String LAST_UPDATE = "last_update";

        /**
         * location_code is UNIQUE in the create statement, so each code caches one forecast row,
         * which every location entry with that code shares.
         */
        public static final String TABLE_NAME = "forecast";

        /*
         * Creates the forecast table in the weather database. Each row has a
         * primary key that automatically increments.
         */
        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME
                + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + LOCATION_CODE
                + " TEXT NOT NULL UNIQUE, " + CITY + " TEXT, " + STATE + " TEXT, "
                + FORECAST_JSON + " TEXT, " + LAST_UPDATE + " INTEGER);";

        /**
         * This method is used to find the forecasts which are associated with
         * the specific Loop Id.
         * 
         * @param loopId The ID of the loop whose records are selected
         * @return String the formed sql string, or null for a negative loop id.
         */
        public static String formSelectionForLoopId(long loopId) {
            // A negative id yields null, and a null selection places no restriction, so every row
            // matches.
            if (loopId < 0)
                return null;

            // This filters on the location table's loop_id column, so the query must include that
            // table. For example, loop 3 gives "loop_id=3".
            return Location.LOOP_ID + "=" + loopId;
        }

    }

    /*
     * Location table contains the locations added to each loop. LOOP_ID
     * assigns a location to a loop, DISPLAY_ORDER is its position in the loop
     * and LOCATION_CODE is the key for getting the forecast from the forecast
     * table.
     */
    public static final class Location implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, "location");

        public static final Uri LOCATIONFORECAST_CONTENTURI = Uri.withAppendedPath(
                Weather.CONTENT_URI, "location_forecast");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * locations.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.blur.weather.location";

        /**
         * The MIME type of a {@link #CONTENT_URI} item address.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.motorola.blur.weather.location";

        // Loop's ID
        public static final String LOOP_ID = "loop_id";

        // Order number in the loop
        public static final String DISPLAY_ORDER = "display_order";

        // Weather's location
        public static final String LOCATION_CODE = "location_code";

        /**
         * Unlike forecast, location_code is not unique here, so one code may sit in several loops
         * or appear twice in one loop.
         */
        public static final String TABLE_NAME = "location";

        public static final String LOCATION_JOIN_FORECAST = "location_forecast";

        public static final String FORECAST_ID = "forecast_id";

        // Intent action
        public static final String ACTION_FORECAST_UPDATE = "com.motorola.widgetapp.weather.ACTION_FORECAST_UPDATE";

        /*
         * Creates the location table in the weather database. Each row has a
         * primary key that automatically increments.
         */
        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME
                + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + LOOP_ID
                + " INTEGER NOT NULL, " + DISPLAY_ORDER + " INTEGER NOT NULL, " + LOCATION_CODE
                + " TEXT NOT NULL);";

    }

    public static final class Preloadcity implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI,
                "preloadcity");

        /**
         * location_code is UNIQUE, so each code holds one preloaded city name. As with the other
         * tables, "if not exists" leaves an existing table untouched, so this statement never
         * applies column changes.
         */
        public static final String TABLE_NAME = "preloadcity";

        public static final String LOCATION_CODE = "location_code";

        // cityname
        public static final String CITYNAME = "cityname";

        /*
         * Creates the preloadcity table in the weather database. Each row has
         * a primary key that automatically increments.
         */
        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME
                + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + LOCATION_CODE
                + " TEXT NOT NULL UNIQUE, " + CITYNAME + " TEXT);";

    }

    public static final class Intents {

        /**
         * Action names are prefixed with the authority, for example
         * "com.motorola.widgetapp.weather.UPDATE_WEATHER_CARDS".
         */
        public static final String ACTION_UPDATE_WEATHER_CARDS = Weather.AUTHORITY
                + ".UPDATE_WEATHER_CARDS";

        public static final String ACTION_START_SERVICE = Weather.AUTHORITY + ".START_SERVICE";

        public static final String ACTION_UPDATE_STALE_FORECASTS = Weather.AUTHORITY
                + ".UPDATE_STALE_FORECASTS";
    }

}
