/*
 * Stores saved locations, their forecasts, per-widget settings and preloaded cities in one SQLite
 * database and serves them through content URIs, along with a read-only view that joins each
 * location to its forecast. A static UriMatcher turns each URI into a match code. getTable maps
 * that code to a table name or to the join expression, and getSelection adds an _id restriction
 * for single-item URIs before delete and update run against the inherited mDb handle. Queries
 * build the same restriction with SQLiteQueryBuilder and rely on a projection map for the join.
 * Inserts and updates that change rows, and every delete, broadcast a forecast update intent.
 */
package com.motorola.widgetapp.weather.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.motorola.widgetapp.weather.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class WeatherProvider extends DatabaseContentProvider {

    private static final String TAG = WeatherProvider.class.getSimpleName();

    private static final String DB_NAME = "weather.db";
    private static final int DB_VERSION = 100;

    /**
     * LEFT OUTER JOIN keeps locations that have no forecast row, and their forecast columns come
     * back NULL. Because forecast.location_code is UNIQUE, each location row joins at most one
     * forecast row.
     */
    private static final String SQL_LOCATION_JOIN_FORECAST = "location "
            + "LEFT OUTER JOIN forecast ON (location.location_code = "
            + "forecast.location_code)";

    /**
     * Match codes need only be distinct and differ from UriMatcher.NO_MATCH. Their numeric order
     * carries no meaning.
     */
    private static final int MATCH_LOCATIONS = 1;
    private static final int MATCH_LOCATION = 3;
    private static final int MATCH_FORECASTS = 2;
    private static final int MATCH_FORECAST = 4;
    private static final int MATCH_SETTINGS = 5;
    private static final int MATCH_SETTING = 6;
    private static final int MATCH_PRELOADCITYS = 7;
    private static final int MATCH_PRELOADCITY = 8;
    private static final int MATCH_JOIN_FORECASTS = 9;
    private static final int MATCH_JOIN_FORECAST = 10;

    private static UriMatcher sUriMatcher;
    private static Map<String, String> sLocationJoinForecastProjection;

    static {
        // Unregistered paths match as NO_MATCH. "#" matches a numeric segment, so location/5 gives
        // MATCH_LOCATION, while location/abc matches nothing.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "location", MATCH_LOCATIONS);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "location/#", MATCH_LOCATION);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "forecast", MATCH_FORECASTS);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "forecast/#", MATCH_FORECAST);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "setting", MATCH_SETTINGS);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "setting/#", MATCH_SETTING);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "preloadcity", MATCH_PRELOADCITYS);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "preloadcity/#", MATCH_PRELOADCITY);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "location_forecast", MATCH_JOIN_FORECASTS);
        sUriMatcher.addURI("com.motorola.widgetapp.weather", "location_forecast/#", MATCH_JOIN_FORECAST);

        // When a join query passes a null projection, SQLiteQueryBuilder selects every value in
        // this map. The map's keys are the column names callers see.
        sLocationJoinForecastProjection = new HashMap<String, String>();
        // Both joined tables have _id and location_code columns, so these must be qualified with
        // the table name or SQLite rejects them as ambiguous.
        sLocationJoinForecastProjection.put("_id", "location._id AS _id");
        // Columns that occur in only one of the joined tables map to themselves without a table
        // prefix.
        sLocationJoinForecastProjection.put("loop_id", "loop_id");
        sLocationJoinForecastProjection.put("display_order", "display_order");
        sLocationJoinForecastProjection.put("location_code", "location.location_code AS location_code");
        sLocationJoinForecastProjection.put("city", "city");
        sLocationJoinForecastProjection.put("state", "state");
        sLocationJoinForecastProjection.put("last_update", "last_update");
        sLocationJoinForecastProjection.put("forecast_json", "forecast_json");
    }

    public WeatherProvider() {
        super(DB_NAME, DB_VERSION);
        Log.e(TAG, "WeatherProvider" );

    }

    @Override
    public String getType(Uri uri) {
        // Settings, preloadcity and single join-item URIs all fall through and return null. For
        // example, forecast/7 yields the forecast item type, and location_forecast yields the same
        // list type as location.
        String contentType = null;
        switch (sUriMatcher.match(uri)) {
            case MATCH_LOCATIONS:
                contentType =
                        "vnd.android.cursor.dir/vnd.motorola.blur.weather.location";
                break;
            case MATCH_LOCATION:
                contentType =
                        "vnd.android.cursor.item/vnd.motorola.blur.weather.location";
                break;
            case MATCH_FORECASTS:
                contentType =
                    "vnd.android.cursor.dir/vnd.motorola.blur.weather.forecast";
                break;
            case MATCH_FORECAST:
                contentType =
                    "vnd.android.cursor.item/vnd.motorola.blur.weather.forecast";
                break;
            case MATCH_JOIN_FORECASTS:
                contentType =
                    "vnd.android.cursor.dir/vnd.motorola.blur.weather.location";
                break;
            default:
                break;
        }
        return contentType;
    }

    @Override
    protected int deleteInternal(Uri uri, String where, String[] selectionArgs) {

        int deleteCount = 0;
        final int uriMatch = sUriMatcher.match(uri);
        // The join expression is a FROM clause, not a table, so delete on the join URIs is refused
        // and returns 0.
        if (uriMatch != MATCH_JOIN_FORECAST &&uriMatch != MATCH_JOIN_FORECASTS) {
            String table = getTable(uri, uriMatch);
            // For location/5 with where "loop_id=2", the selection becomes "_id = 5 AND
            // loop_id=2". A list URI with no where gives an empty selection, which removes every
            // row of the table.
            String selection = getSelection(where, uriMatch, uri);
            
            // The broadcast below is sent whatever deleteCount is, including 0.
            deleteCount = mDb.delete(table, selection, selectionArgs);
            
            // notify listeners of the change
            getContext().sendBroadcast(new Intent(
                    "com.motorola.widgetapp.weather.ACTION_FORECAST_UPDATE"));
        } else {
            Logger.w(TAG, "Delete not supported for the URI, ", uri);
        }

        return deleteCount;
    }
    
    @Override
    protected Uri insertInternal(Uri uri, ContentValues initialValues) {

        // Single-item URIs and join URIs are not listed in the switch, so they reach default and
        // throw.
        long rowId = -1;
        String table = null;
        String nullColumnHack = null;
        Uri contentUri = null;
        switch (sUriMatcher.match(uri)) {
            case MATCH_LOCATIONS:
                table = "location";
                // nullColumnHack names the column that insert sets to NULL when initialValues is
                // empty. SQLite cannot insert a row with no columns at all.
                nullColumnHack = "display_order";
                contentUri = Weather.Location.CONTENT_URI;
                break;
            case MATCH_FORECASTS:
                table = "forecast";
                nullColumnHack = "city";
                contentUri = Weather.Forecast.CONTENT_URI;
                break;
            case MATCH_SETTINGS:
                table = "setting";
                nullColumnHack = "temper_unit";
                contentUri = Weather.Settings.CONTENT_URI;
                break;
            case MATCH_PRELOADCITYS:
                table = "preloadcity";
                nullColumnHack = "cityname";
                contentUri = Weather.Preloadcity.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Encountered unsupported uri, " + uri);
        }
        // insert returns -1 on failure, such as a second forecast row with an existing
        // location_code. In that case insertUri stays null and no broadcast is sent.
        rowId = mDb.insert(table, nullColumnHack, initialValues);

        Uri insertUri = null;

        // AUTOINCREMENT row ids start at 1, so rowId > 0 means success. For example, row 12 in
        // forecast yields the forecast content URI with /12 appended.
        if (rowId > 0) {
            // notify listeners of the change
            getContext().sendBroadcast(new Intent(
                    "com.motorola.widgetapp.weather.ACTION_FORECAST_UPDATE"));

            // append the rowid to the uri
            insertUri = ContentUris.withAppendedId(contentUri, rowId);
        }
        return insertUri;
    }

    @Override
    protected Cursor queryInternal(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        final int match = sUriMatcher.match(uri);
        // An unmatched URI gives a null table here.
        String table = getTable(uri, match);
        qb.setTables(table);

        // If the query ends in a specific record number, we're
        // being asked for a specific record, so restrict the
        // where clause accordingly.
        switch (sUriMatcher.match(uri)) {
            case MATCH_LOCATION:
            case MATCH_FORECAST:
            case MATCH_SETTING:
            case MATCH_PRELOADCITY:
                // appendWhere is ANDed with the caller's selection, so location/5 plus "loop_id=2"
                // reads row 5 only if its loop_id is 2.
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case MATCH_JOIN_FORECAST:
                qb.setProjectionMap(sLocationJoinForecastProjection);
                // The _id must carry the location prefix because both joined tables have an _id
                // column. The row is picked by the location id, not the forecast id.
                qb.appendWhere("location._id=" + ContentUris.parseId(uri));
                break;
            case MATCH_JOIN_FORECASTS:
                // This replaces any sort order the caller passed. DISTINCT removes identical
                // joined rows.
                sortOrder = "display_order";
                qb.setDistinct(true);
                qb.setProjectionMap(sLocationJoinForecastProjection);
                break;
            default:
                break;
        }

        // Run the query
        return qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    protected int updateInternal(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int updateCount = 0;
        final int uriMatch = sUriMatcher.match(uri);
        // The join URIs are refused here for the same reason as in delete.
        if (uriMatch != MATCH_JOIN_FORECAST && uriMatch != MATCH_JOIN_FORECASTS) {
            String table = getTable(uri, uriMatch);
            String sel = getSelection(selection, uriMatch, uri);

            // A list URI with no selection updates every row of the table.
            updateCount = mDb.update(table, values, sel, selectionArgs);

            // Unlike delete, a broadcast is sent only when at least one row changed.
            if (updateCount > 0) {
                // notify listeners of the change
                getContext().sendBroadcast(new Intent(
                        "com.motorola.widgetapp.weather.ACTION_FORECAST_UPDATE"));
            }
        } else {
            Logger.w(TAG, "Update not supported for the URI, ", uri);
        }

        return updateCount;
    }

    @Override
    public void bootstrapDatabase(SQLiteDatabase db) {
    	Log.e(TAG, "bootstrapDatabase");
        // "if not exists" makes each statement a no-op on a database that already has the table.
        // location_code is not unique here, so several location rows may share one forecast.
        db.execSQL("create table if not exists location("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "loop_id INTEGER NOT NULL, " + "display_order"
                + " INTEGER NOT NULL, "
                + "location_code TEXT NOT NULL"
                + ");");

        // The UNIQUE location_code allows one forecast row per location code, which is what makes
        // the join yield at most one forecast per location.
        db.execSQL("create table if not exists forecast("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "location_code TEXT NOT NULL UNIQUE, "
                + "city TEXT, "
                + "state TEXT, "
                + "forecast_json TEXT, "
                + "last_update INTEGER"
                + ");");

        // widget_id is UNIQUE, so each widget has at most one settings row. A second insert for
        // the same widget fails and returns no URI.
        db.execSQL("create table if not exists setting("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "widget_id INTEGER NOT NULL UNIQUE, "
                + "temper_unit TEXT NOT NULL"
                + ");");

        // Preloaded cities are also unique by location_code.
        db.execSQL("create table if not exists preloadcity("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "location_code TEXT NOT NULL UNIQUE, "
                + "cityname TEXT"
                + ");");
    }
    
    @Override
    protected boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema changes are made for any pair of versions. The superclass receives false.
        return false;
    }
    
    /**
     * Concats the incoming where clause with the optional id
     * @param where The incoming where clause
     * @param uriMatch specific uriMatch
     * @param uri The URI
     * @return The new where Clause
     */
    private String getSelection(String where, int uriMatch, Uri uri) {
        // The builder starts empty, so list URIs with no where produce an empty string, not null.
        final StringBuilder whereClauseBuilder = new StringBuilder();

        switch (uriMatch) {
            case MATCH_LOCATION:
            case MATCH_FORECAST:
            case MATCH_SETTING:
            case MATCH_PRELOADCITY:
                // a specific item uri
                whereClauseBuilder.append("_id = " + ContentUris.parseId(uri));
                break;

            default:
                break;
        }

        // A null or empty where leaves just the id clause. For example, setting/3 with a null
        // where gives "_id = 3".
        if (where != null && where.length() > 0) {
            if (whereClauseBuilder.length() > 0) {
                whereClauseBuilder.append(" AND ");
            }
            whereClauseBuilder.append(where);
        }

        return whereClauseBuilder.toString();
    }

    /**
     * Maps a uri match to the table (or join) it operates on.
     * @param uri The Uri
     * @param match The uri match
     * @return The table name, or null for an unknown match
     */
    private String getTable(Uri uri, final int match) {
        // Single-item and list URIs share a table. Any unknown match returns null. The join URIs
        // return the FROM expression, which only the query path can use; delete and update reject
        // those URIs before calling here.
        String table = null;
        switch (match) {
            case MATCH_FORECASTS:
            case MATCH_FORECAST:
                table = "forecast";
                break;
            case MATCH_LOCATIONS:
            case MATCH_LOCATION:
                table = "location";
                break;
            case MATCH_SETTINGS:
            case MATCH_SETTING:
                table = "setting";
                break;
            case MATCH_PRELOADCITYS:
            case MATCH_PRELOADCITY:
                table = "preloadcity";
                break;
            case MATCH_JOIN_FORECAST:
            case MATCH_JOIN_FORECASTS:
                table = SQL_LOCATION_JOIN_FORECAST;
                break;
            default:
                break;
        }
        return table;
    }

}
