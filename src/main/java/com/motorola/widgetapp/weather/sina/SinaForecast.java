/*
 * Fetches weather forecasts from a remote HTTP service and stores each location's raw forecast
 * JSON in the Weather.Forecast content provider table. It also keeps the parsed WeatherModel in an
 * in-memory map keyed by location id. getWeather downloads and parses a forecast, writes
 * forecast_json and last_update to the row, and caches the model. The many per-day getters then
 * read only from that cache, skipping days that have passed since the last update. setCityList and
 * searchCity fill a shared id-to-name map, which getWeather uses when it must create a row. Any
 * getter that reads from the cache needs a model loaded first by getWeather, isDataAvailable or
 * setWeatherModel; without one it returns an empty list or an empty value.
 */
package com.motorola.widgetapp.weather.sina;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.widgetapp.weather.R;
import com.motorola.widgetapp.weather.WeatherUtils;
import com.motorola.widgetapp.weather.accu.AccuCityFindXmlHandler;
import com.motorola.widgetapp.weather.base.ForecastBase;
import com.motorola.widgetapp.weather.net.Network;
import com.motorola.widgetapp.weather.parser.DayForecastModel;
import com.motorola.widgetapp.weather.parser.SinaForecastParser;
import com.motorola.widgetapp.weather.parser.WeatherModel;
import com.motorola.widgetapp.weather.provider.Weather;
import com.motorola.widgetapp.weather.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;

public class SinaForecast extends ForecastBase {
    private static final String TAG = "SinaForecast";
    /**
     * Holds the single instance that getInstance creates on its first call and returns on every
     * later call.
     */
    public static ForecastBase _instance = null;
    /**
     * Every request URI is built from this base by appending query parameters; only the ch value
     * and the parameter carrying the location differ between request kinds.
     */
    private static final Uri BASE = Uri.parse("http://data.3g.sina.com.cn/oem/dynamic.php");
    /**
     * Names from the most recent search, parallel by index with mLocationIds; both lists are
     * cleared at the start of each searchCity and are handed out directly to callers.
     */
    private ArrayList<String> mCityNames ;
    private ArrayList<String> mLocationIds;
    /**
     * Ids from the bundled city list (added on its first load only) plus codes read from the
     * preload table; callers receive this same list instance.
     */
    private ArrayList<String> mPresetLocationIds;
    /**
     * Maps location id to display name; entries from the bundled list overwrite on reload, while
     * search results only fill ids not yet present.
     */
    private HashMap<String, String> mCityNameMap;
    /**
     * Parsed forecasts keyed by location id; all day-by-day getters read only from here, through
     * the synchronized getModel.
     */
    private HashMap<String, WeatherModel> mModelMap;
    /**
     * These static flags let setCityList skip reparsing when the list is already loaded for the
     * same locale.
     */
    private static boolean sCityListLoaded = false;
    private static String sLocale = "en_US";
    /**
     * The forecast request sends the id as "city", while the search and short requests send their
     * text as "location"; all three also send the same wm value.
     */
    private static final String SEARCH_CH = "weather_moto_search";
    private static final String DEFAULT_CPAGE="1";
    private static final String DEFAULT_AREA="all";
    private static final String DEFAULT_WM="b004";
    private static final String FORECAST_CH = "weather_moto_info";
    /**
     * Single-placeholder selection; each query passes the location id as its only argument, so
     * rows are matched by equal location_code.
     */
    private static final String WEATHER_CURRENT_LOCATION_WHERE = "location_code=?";
    private static final String SHORT_REQUEST_CH = "weather_moto_time";
    // parameter for the server request
    private static final String QUERY_CITY = "city";
    private static final String QUERY_CH = "ch";
    private static final String QUERY_CPAGE = "cpage";
    private static final String QUERY_AREA = "area";
    private static final String QUERY_LOCATION = "location";
    private static final String QUERY_WM = "wm";

    // Keeps external entities in server responses from being resolved
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };



    /**
     * Private so that instances come only from getInstance; the stored context is the one all
     * content resolver queries in this class use.
     */
    private SinaForecast(Context context) {
        Log.d(TAG, "construct");
        Log.e(TAG, "map size="+mMap.size());
        mCityNames = new ArrayList<String>();
        mLocationIds = new ArrayList<String>();
        mCityNameMap = new HashMap<String, String>();
        mPresetLocationIds = new ArrayList<String>();
        mModelMap = new HashMap<String, WeatherModel>();
        mContext = context;
    }

    /**
     * The context given on the first call is kept for the life of the instance; the contexts
     * passed on later calls are ignored.
     */
    public static ForecastBase getInstance(Context context){
        Log.d(TAG, "getInstance");
        if (_instance == null) {
            _instance = new SinaForecast(context);
        }
        return _instance;
    }

    /**
     * The id is trimmed before it is encoded, so " 123 " becomes city=123; a null id throws
     * NullPointerException before any request is made.
     */
    private Uri formGetWeatherUri(String locationId) {
        return BASE.buildUpon().appendQueryParameter(QUERY_WM, DEFAULT_WM)
                .appendQueryParameter(QUERY_CH, FORECAST_CH)
                .appendQueryParameter(QUERY_CITY, locationId.trim()).build();
    }

    /**
     * Searches across area "all" with the trimmed search text as the location parameter; the
     * caller's raw text is encoded by the URI builder.
     */
    private Uri formFindCityUri(String searchCity) {
        return BASE.buildUpon().appendQueryParameter(QUERY_WM, DEFAULT_WM)
                .appendQueryParameter(QUERY_CH, SEARCH_CH)
                .appendQueryParameter(QUERY_AREA, DEFAULT_AREA)
                .appendQueryParameter(QUERY_LOCATION, searchCity.trim()).build();
    }
    /**
     * Builds the lightweight request that getNewLastUpdateTime uses to ask only for update-time
     * data rather than a full forecast.
     */
    private Uri formShortRequestUri(String locationId) {
        return BASE.buildUpon().appendQueryParameter(QUERY_WM, DEFAULT_WM)
                .appendQueryParameter(QUERY_CH, SHORT_REQUEST_CH)
                .appendQueryParameter(QUERY_LOCATION, locationId.trim()).build();
    }

    /**
     * A row is inserted only when the query finds none for this location.
     */
    @Override
    public void addLocationId(String locationId){
        // Finding any row for this location means it is already registered and nothing is written.
        Cursor cursor = mContext.getContentResolver().query(
                Weather.Forecast.CONTENT_URI, null,
                WEATHER_CURRENT_LOCATION_WHERE,
                new String[] {locationId}, null);
        if(null != cursor && cursor.moveToFirst()) {
            cursor.close();
        } else {
            if(null != cursor) {
                cursor.close();
            }
            Logger.e(TAG, "no row for this location");
            // Only location_code is set here; forecast_json stays unwritten until a later
            // getWeather call updates this row.
            ContentValues values = new ContentValues();
            values.put("location_code", locationId);

            mContext.getContentResolver().insert(Weather.Forecast.CONTENT_URI,
                    values);
        }

    }

    @Override
    public void getWeatherAllData(Context context){

        Logger.e(TAG, "getWeatherAllData");
        // Only the location_code column is needed, because each row just drives one full
        // getWeather fetch.
        Cursor cursor = mContext.getContentResolver().query(
                Weather.Forecast.CONTENT_URI,
                new String[] { "location_code" }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            Logger.e(TAG, "call getWeather");
            do {
                // Runs on the calling thread, one network request per row in turn; getWeather
                // catches its own exceptions, so one failing location does not stop the loop.
                getWeather(context, cursor.getString(cursor.getColumnIndex("location_code")));
            }while(cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Returns true only after the download, parse, row update and cache update all succeed; the
     * two branches differ only in whether a row must be created first.
     */
    @Override
    public boolean getWeather(Context context, String locationId) {

        boolean result = false;
        Cursor cursor=null;
        HttpClient client=null;

        try {
            Uri uri;
            HttpGet httpGet;
            InputStream stream;
            WeatherModel wModel;
            WeatherModel model;

            // This existence check chooses the branch: update an existing row, or insert a row
            // before updating it.
            cursor = mContext.getContentResolver().query(
                    Weather.Forecast.CONTENT_URI, null,
                    WEATHER_CURRENT_LOCATION_WHERE,
                    new String[] { locationId }, null);

            if (cursor != null && cursor.moveToFirst()) {
                Logger.e(TAG, "cursor != null && cursor.moveToFirst()");
                uri = formGetWeatherUri(locationId);
                Logger.e(TAG, "getWeather uri=" + uri.toString());
                client = Network.getHttpClient(uri);

                httpGet = new HttpGet(uri.toString());
                // The stream from ReGetNetworkData goes to the parser, and the model is rebuilt
                // from its own string form, so the stored JSON and the cached model come from the
                // same text.
                stream = Network.ReGetNetworkData(client, httpGet);


                SinaForecastParser parser = new SinaForecastParser();
                wModel = parser.parseForecast(stream);
                model = new WeatherModel(wModel.toString());
                if (model != null) {
                    ContentValues values = new ContentValues();
                    values.put("forecast_json", model.toString());
                    // last_update stores the model's last-update text after conversion by
                    // WeatherUtils.transTime, not the raw string.
                    values.put("last_update", WeatherUtils.transTime(model
                            .getString(WeatherModel.Key.TEXT_LAST_UPDATE)));
                    mContext.getContentResolver().update(Weather.Forecast.CONTENT_URI, values,
                            WEATHER_CURRENT_LOCATION_WHERE, new String[] { locationId });
                    // The model is cached after the provider update, so the getters see the new
                    // data without reading it back from the table.
                    addModelMap(locationId, model);
                    result = true;
                }
                // Closed here on success; if any step above throws, the catch block closes it
                // instead.
                cursor.close();
            } else {
                Logger.e(TAG, "need insert");
                if (cursor != null) {
                    cursor.close();
                    // Cleared so that the catch block does not close this cursor a second time.
                    cursor = null;
                }
                uri = formGetWeatherUri(locationId);
                Log.e(TAG, " getWeather start "+uri.toString()+System.currentTimeMillis());
                client = Network.getHttpClient(uri);
                httpGet = new HttpGet(uri.toString());
                stream = Network.ReGetNetworkData(client, httpGet);

                SinaForecastParser parser = new SinaForecastParser();
                wModel = parser.parseForecast(stream);
                model = new WeatherModel(wModel.toString());

                if (model != null) {
                    Logger.e(TAG,  "null != wModel");
                    // Uses the name from mCityNameMap, or "" when the id is unknown; it matters
                    // only if a row has to be inserted below.
                    String cityName = WeatherUtils.trimCityName(getCityNameString(locationId));
                    // The row is checked again after the network fetch; insertEmptyForecast runs
                    // only if the row is still missing, and the update that follows fills it the
                    // same way as the first branch.
                    Cursor cs = mContext.getContentResolver().query(
                            Weather.Forecast.CONTENT_URI, null,
                            WEATHER_CURRENT_LOCATION_WHERE,
                            new String[] { locationId }, null);
                    if(cs == null || !cs.moveToFirst()) {
                        Logger.e(TAG, "insertEmptyForecast");
                        WeatherUtils.insertEmptyForecast(context, locationId, cityName);
                   }
                    ContentValues values = new ContentValues();
                    values.put("forecast_json", model.toString());
                    values.put("last_update", WeatherUtils.transTime(model.getString(WeatherModel.Key.TEXT_LAST_UPDATE)));
                    mContext.getContentResolver().update(Weather.Forecast.CONTENT_URI, values,
                            WEATHER_CURRENT_LOCATION_WHERE, new String[] { locationId });
                    addModelMap(locationId, model);
                    result = true;
                    if(cs != null)
                    {
                        cs.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure from the network, the parser or the provider ends here and yields false.
            Logger.e(TAG, "Exception!");
            result = false;
            if(cursor != null) {
                Logger.e(TAG,"  close cursor");
                cursor.close();
            }
            e.printStackTrace();
        }
        // Runs on both the success and the failure path; client stays null when the failure
        // happened before getHttpClient returned.
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    public String getNewLastUpdateTime(String locationId) {
        Logger.e(TAG, "getNewLastUpdatetime="+locationId);
        String result = "";
        Uri uri ;
        HttpGet httpGet;
        HttpResponse resp;
        HttpClient client = null;
        try {
            uri = formShortRequestUri(locationId);
            Logger.e(TAG, "uri="+uri.toString());
            client = Network.getHttpClient(uri);
            httpGet = new HttpGet(uri.toString());
            // Executed directly through the client, unlike getWeather, which goes through
            // Network.ReGetNetworkData.
            resp = client.execute(httpGet);
            HttpEntity httpEntity = resp.getEntity();
            SAXParserFactory spf =SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // The resolver must be set before parse so it applies to this response.
            xr.setEntityResolver(NO_EXTERNAL_ENTITIES);

            SinaShortRequestXmlHandler handler = new SinaShortRequestXmlHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(httpEntity.getContent()));
            // If execute or parse throws, this line is skipped and the method returns the initial
            // "".
            result = handler.getParsedData();
        } catch (Exception e) {
            Logger.e(TAG, "Exception!");
            e.printStackTrace();
        }
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Returns the same list that setCityList fills with preset ids, plus the location codes read
     * from the preload table here that it does not hold yet.
     */
    @Override
    public ArrayList<String> getPresetLocationId(){
        Log.d(TAG," The preload city size is"+mPresetLocationIds.size());
        Cursor cursor = mContext.getContentResolver().query(
                    Weather.Preloadcity.CONTENT_URI,
                    new String[] { "location_code" }, null, null, null);
        if (cursor != null)
        {
            if(cursor.moveToFirst()) {
                do{
                    String code = cursor.getString(cursor.getColumnIndex("location_code"));
                    // The contains check keeps each code once, even when this method runs many
                    // times or setCityList has already added the same id.
                    if (!mPresetLocationIds.contains(code))
                        mPresetLocationIds.add(code);
                }while(cursor.moveToNext());
            }

            cursor.close();
        }

        return mPresetLocationIds;
    }

    @Override
    public void setCityList(Context context,String locale) {
        // Reloads when locale is null, when it differs from sLocale ignoring case, or on first
        // use; for example, "en_us" after "en_US" is skipped, but "zh_CN" after "en_US" reloads.
        if(((locale==null)||(!locale.equalsIgnoreCase(sLocale)))||(!sCityListLoaded)){
            Log.e(TAG," Before set city list from weather_citylist file"+mCityNameMap.size());
            XmlResourceParser xrp = null;
            try {
                xrp = context.getResources().getXml(R.xml.widget_weather_citylist);
                // Skips the XML header events up to the root element's start tag.
                while (xrp.next() != XmlResourceParser.START_TAG) {
                    // ignore the header
                }
                // Steps past the root start tag so the loop below begins with its children.
                xrp.next();
                // Each pass handles one child element; the loop stops when the current event is an
                // END_TAG at this level, which is the root's closing tag.
                while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                    while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                        if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                            // Returns before sLocale and sCityListLoaded are set, so the next call
                            // parses the list again; the finally block still closes the parser.
                            return;
                        }
                        xrp.next();
                    }
                    if (xrp.getName().equals("citylocation")) {
                        // The id is read by attribute position, so it must be the first attribute
                        // of each citylocation element.
                        String locationId = xrp.getAttributeValue(0);
                        // The element text is a string resource name, not the display name;
                        // nextText leaves the parser on this element's END_TAG.
                        String displayNameResourceString = xrp.nextText();
                        // getIdentifier returns 0 when no such resource exists, and those entries
                        // are skipped entirely.
                        int stringId = context.getResources().getIdentifier(displayNameResourceString, "string",
                                context.getPackageName());
                        if (stringId != 0) {
                            String displayCityName = context.getResources().getString(stringId);
                            mCityNameMap.put(locationId, displayCityName);
                            // Preset ids are added only on the first load, so a later reload for
                            // another locale updates names without duplicating ids.
                            if(!sCityListLoaded)
                                mPresetLocationIds.add(locationId);
                        }
                    }
                    // Advances to the next end tag and then past it, so the outer loop resumes at
                    // the following sibling or at the root's end.
                    while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                        xrp.next();
                    }
                    xrp.next();
                }
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Ill-formatted timezones.xml file");
            } catch (IOException e) {
                Log.e(TAG, "Unable to read timezones.xml file");
            } finally {
                if (xrp != null) {
                    xrp.close();
                }
            }
            // A null locale is stored as is, so the next call takes the reload branch again
            // because locale==null matches.
            sLocale=locale;
            sCityListLoaded=true;
            Log.e(TAG," After  set city list from weather_citylist file"+mCityNameMap.size());
        }else{
            Log.e(TAG,"the  city list already loaded"+mCityNameMap.size());
        }
    }

    @Override
    public boolean searchCity(String city) {
        Logger.e(TAG, "searchCity="+city);
        mCityNames.clear();
        mLocationIds.clear();
        try {
            city = new String(city.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, "UnsupportedEncodingException");
            e.printStackTrace();
        }
        Logger.e(TAG, "searchCity="+city);
        boolean result;
        HttpClient client = null;
        try {
            result = true;
            Uri uri = formFindCityUri(city);
            Logger.e(TAG, "uri="+uri.toString());

            client = Network.getHttpClient(uri);
            HttpGet httpGet = new HttpGet(uri.toString());
            HttpResponse resp = client.execute(httpGet);
            HttpEntity httpEntity = resp.getEntity();
            SAXParserFactory spf =SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setEntityResolver(NO_EXTERNAL_ENTITIES);
            // The handler is given both result lists and adds the parsed names and ids to them.
            AccuCityFindXmlHandler handler = new AccuCityFindXmlHandler(mCityNames,mLocationIds);
            xr.setContentHandler(handler);
            xr.parse(new InputSource(httpEntity.getContent()));
            Logger.e(TAG, "Befoere searchCity mCityNameMap size="+mCityNameMap.size());
            // Pairs are merged only up to the shorter list; for example, ids [a, b, c] with names
            // [x, y] add only a->x and b->y.
            for(int n=0;(n<mLocationIds.size())&&(n<mCityNames.size());n++){
                // Names already known, such as those from the bundled list, are never replaced by
                // search results.
                if(!mCityNameMap.containsKey(mLocationIds.get(n))){
                    mCityNameMap.put(mLocationIds.get(n), mCityNames.get(n));
                }
            }
            Logger.e(TAG, "After searchCity  mCityNameMap size="+mCityNameMap.size());
        } catch (Exception e) {
            Logger.e(TAG, "Exception!");
            // False only on an exception; a search that finds nothing still returns true with both
            // lists empty.
            result = false;
            e.printStackTrace();
        }
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    public synchronized boolean doForecast(String locationId) {
        return false;
    }

    @Override
    public String getCityNameString(String locationId) {
        // Unknown ids yield "" rather than null, which getWeather then passes through
        // WeatherUtils.trimCityName.
        return mCityNameMap.containsKey(locationId)?mCityNameMap.get(locationId):"";
    }

    @Override
    public ArrayList<String> getConditions(String locationId) {
        ArrayList<String> conditions = new ArrayList<String>();
        for(int n=0;n<3;n++) {
            conditions.add("Sunny");
        }
        Logger.i(TAG, "conditions size="+conditions.size());
        return conditions;
    }



    @Override
    public ArrayList<Integer> getWeatherIcons(String locationId) {
        Logger.e(TAG, "getWeatherIcons");
        ArrayList<Integer> weatherIcons = new ArrayList<Integer>();
        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            // A list with zero or one day entries is treated as missing, and the result stays
            // empty.
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                // The delay is the number of days since the model's last-update time, as computed
                // by WeatherUtils.getDelayDays; it is used as the starting index, so past days are
                // skipped.
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                // For example, with 5 days and a delay of 2, the iterator starts at index 2 and
                // yields 3 values; a delay of 6 yields nothing.
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    // A delay equal to the list size is allowed and gives an empty result; a
                    // negative delay would make listIterator throw IndexOutOfBoundsException.
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast= dayforecastsItr.next();
                        int weatherIcon = dayforecast.getInteger(DayForecastModel.Key.INT_EXP1);
                        weatherIcons.add(weatherIcon);
                    }
                    Logger.e(TAG, "weatherIcons size="+weatherIcons.size());
                }
            }
        }

        return weatherIcons;
    }

    @Override
    public ArrayList<Integer> getAfterwardWeatherIcons(String locationId) {
        Logger.e(TAG, "getAfterwardWeatherIcons");
        ArrayList<Integer> weatherIcons = new ArrayList<Integer>();
        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        int weatherIcon = dayforecast.getInteger(DayForecastModel.Key.INT_EXP2);
                        weatherIcons.add(weatherIcon);
                    }
                    Logger.e(TAG, "weatherIcons size="+weatherIcons.size());
                }
            }
        }

        return weatherIcons;
    }

    @Override
    public ArrayList<String> getDay(String locationId) {
        Logger.e(TAG, "getDay");
        ArrayList<String> days = new ArrayList<String>();

        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        String daycode = dayforecast.getString(DayForecastModel.Key.TEXT_DAYCODE);
                        days.add(daycode);
                    }
                }
            }
        }

        return days;
    }

    @Override
    public ArrayList<String> getBeginningTemp(String locationId) {
        Logger.e(TAG, "getBeginningTemp");
        ArrayList<String> lowTemps = new ArrayList<String>();
        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        String temp = dayforecast.getString(DayForecastModel.Key.TEXT_TEMPERATURE1);
                        lowTemps.add(temp);
                    }
                }
            }
        }

        return lowTemps;
    }

    @Override
    public ArrayList<String> getAfterwardTemp(String locationId) {
        Logger.e(TAG, "getAfterwardTemp");
        ArrayList<String> highTemps = new ArrayList<String>();

        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        String temp = dayforecast.getString(DayForecastModel.Key.TEXT_TEMPERATURE2);
                        highTemps.add(temp);
                    }
                }
            }
        }

        return highTemps;
    }
    /**
     * Returns the live name list filled by the most recent searchCity, which the next search
     * clears.
     */
    public ArrayList<String> searchCityName(String city){
        return mCityNames;

    }
    @Override
    public ArrayList<String> searchLocationId(String city){
        searchCity(city);
        return mLocationIds;
    }
    @Override
    public ArrayList<String> getAfterwardCondition(String locationId) {
        Logger.e(TAG, "getAfterwardCondition");
        ArrayList<String> conditions = new ArrayList<String>();

        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        String condition = dayforecast.getString(DayForecastModel.Key.TEXT_STATUS2);
                        conditions.add(condition);
                    }
                }
            }
        }

        return conditions;
    }
    @Override
    public ArrayList<String> getAfterwardWind(String locationId) {
        Logger.e(TAG, "getAfterwardWind");
        ArrayList<String> winds = new ArrayList<String>();

        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        String wind = dayforecast.getString(DayForecastModel.Key.TEXT_POWER2);
                        winds.add(wind);
                    }
                }
            }
        }

        return winds;
    }

    @Override
    public ArrayList<String> getBeginningCondition(String locationId) {
        Logger.e(TAG, "getBeginningCondition");
        ArrayList<String> conditions = new ArrayList<String>();

        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        String condition = dayforecast.getString(DayForecastModel.Key.TEXT_STATUS1);
                        conditions.add(condition);
                    }
                }
            }
        }

        return conditions;
    }
    @Override
    public ArrayList<String> getBeginningWind(String locationId) {
        Logger.e(TAG, "getBeginningWind");
        ArrayList<String> winds = new ArrayList<String>();

        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        String wind = dayforecast.getString(DayForecastModel.Key.TEXT_POWER1);
                        winds.add(wind);
                    }
                }
            }
        }

        return winds;
    }

    /**
     * Delegates to getAfterwardTemp, the TEXT_TEMPERATURE2 values.
     */
    @Override
    public ArrayList<String> getHighTemp(String locationId) {
        return getAfterwardTemp(locationId);
    }

    /**
     * Delegates to getBeginningTemp, the TEXT_TEMPERATURE1 values.
     */
    @Override
    public ArrayList<String> getLowTemp(String locationId) {
        return getBeginningTemp(locationId);
    }

    @Override
    public ArrayList<Integer> getPollution(String locationId) {
        Logger.e(TAG, "getPollution");
        ArrayList<Integer> pollution = new ArrayList<Integer>();

        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        int level = dayforecast.getInteger(DayForecastModel.Key.INT_POLLUTION);
                        pollution.add(level);
                    }
                }
            }
        }

        return pollution;
    }


    @Override
    public ArrayList<Integer> getUltraviolet(String locationId) {
        Logger.e(TAG, "getUltraviolet");
        ArrayList<Integer> ultraviolet = new ArrayList<Integer>();

        WeatherModel model = getModel(locationId);
        if (model == null) {
            Logger.e(TAG, "This should never happen!");
        } else {
            List<DayForecastModel> dayforecastsNode = model.getDayForecasts();
            if (dayforecastsNode == null || dayforecastsNode.size() <= 1) {
                Logger.e(TAG, "Day forecasts missing for this city");
            } else {
                String updateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
                int delay = WeatherUtils.getDelayDays(mContext, updateTime);
                if(delay > dayforecastsNode.size()) {
                    Logger.e(TAG, "delay day too long...");
                }
                else {
                    ListIterator<DayForecastModel> dayforecastsItr = dayforecastsNode.listIterator(delay);
                    while (dayforecastsItr.hasNext()) {
                        DayForecastModel dayforecast = dayforecastsItr.next();
                        int level = dayforecast.getInteger(DayForecastModel.Key.INT_ZWX);
                        ultraviolet.add(level);
                    }
                }
            }
        }

        return ultraviolet;
    }

    @Override
    public String getDetailUrl(String locationId) {
        Logger.e(TAG, "getDetailUrl");
        String detailUrl = "";
        try {
            WeatherModel model = getModel(locationId);
            if (model == null) {
                Logger.e(TAG, "This should never happen!");
                return detailUrl;
            }

            detailUrl = model.getString(WeatherModel.Key.TEXT_DETAIL_URL);
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        Logger.e(TAG, "DetailUrl="+detailUrl);
        return detailUrl;
    }

    @Override
    public boolean isDataAvailable(String locationId){
        Logger.e(TAG, "isDataAvailable");
        boolean result = false;
        Cursor cursor = mContext.getContentResolver().query(Weather.Forecast.CONTENT_URI, null,
                WEATHER_CURRENT_LOCATION_WHERE, new String[] { locationId }, null);
        if (cursor != null && cursor.moveToFirst()) {
            String json = cursor.getString(cursor.getColumnIndexOrThrow("forecast_json"));
            // A missing or empty forecast_json, as in a row that addLocationId inserted but no
            // fetch has filled yet, gives false and leaves the cache untouched.
            if(json == null || (0 == json.length()))
            {
                result = false;
            }
            else
            {
                try
                {
                       WeatherModel model = new WeatherModel(json);
                       addModelMap(locationId, model);
                       result = true;
                }catch(Exception e)
                {
                    Logger.e(TAG, "Unable to form weather model from json, ");
                    // The cursor is closed before the early return because the shared close below
                    // is skipped.
                    cursor.close();
                    return false;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }


    @Override
    public String getLastUpdateTime(String locationId) {
        Logger.e(TAG, "getLastUpdateTime");
        String lastUpdateTime = "";
        try {
            if (!setWeatherModel(locationId)) {
                Logger.e(TAG, "setWeatherModel fail");
                return lastUpdateTime;
            }
            WeatherModel model = getModel(locationId);
            if (model == null) {
                Logger.e(TAG, "This should never happen!");
                return lastUpdateTime;
            }

            lastUpdateTime = model.getString(WeatherModel.Key.TEXT_LAST_UPDATE);
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        Logger.e(TAG, "lastUpdateTime="+lastUpdateTime);
        Logger.e(TAG, "System.currentTimeMillis()="+System.currentTimeMillis());
        return lastUpdateTime;
    }

    @Override
    public String getNextTime(String locationId) {
        Logger.e(TAG, "getNextTime");
        String nextTime = "";
        try {
            if (!setWeatherModel(locationId)) {
                Logger.e(TAG, "setWeatherModel fail");
                return nextTime;
            }
            WeatherModel model = getModel(locationId);
            if (model == null) {
                Logger.e(TAG, "This should never happen!");
                return nextTime;
            }

            nextTime = model.getString(WeatherModel.Key.TEXT_NEXT_TIME);
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        Log.e(TAG, "Server NextTime="+nextTime);
        return nextTime;
    }

    @Override
    public int getMaxDelay(String locationId) {
        Logger.e(TAG, "getMaxDelay");
        int maxDelay = 0;
        try {
            if (!setWeatherModel(locationId)) {
                Logger.e(TAG, "setWeatherModel fail");
                return maxDelay;
            }
            WeatherModel model = getModel(locationId);
            if (model == null) {
                Logger.e(TAG, "This should never happen!");
                return maxDelay;
            }

            maxDelay = model.getInteger(WeatherModel.Key.INT_MAX_DELAY);
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return maxDelay;
    }

    /**
     * Loads the stored JSON into the cache only when no model is cached for the id; it returns
     * true when a model is cached or was just loaded.
     */
    public synchronized boolean setWeatherModel(String locationId){
        Logger.e(TAG, "changeWeatherModel "+locationId);
        // An existing cached model is kept as is, so a newer stored JSON reaches the cache only
        // through getWeather or isDataAvailable.
        if (!mModelMap.containsKey(locationId))
        {
            Cursor cursor = mContext.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    null, WEATHER_CURRENT_LOCATION_WHERE,
                    new String[] {locationId}, null);
            // No row for the id means there is nothing to load, and the caller falls back to its
            // empty default.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null)
                    cursor.close();
                return false;
            }
            String json = cursor.getString(cursor.getColumnIndexOrThrow("forecast_json"));
            // If the model cannot be built from the stored text, the cursor is closed and false is
            // returned with the cache unchanged.
            try {
                WeatherModel model = new WeatherModel(json);
                mModelMap.remove(locationId);
                mModelMap.put(locationId, model);
            } catch (Exception e) {
                Logger.e(TAG, "Unable to form weather model from json, ");
                cursor.close();
                return false;
            }
            cursor.close();
        }
        return true;

    }

    /**
     * Replaces any cached model for the id; it is synchronized on this instance, like
     * setWeatherModel and getModel.
     */
    public synchronized void addModelMap(String locationId, WeatherModel model){
        mModelMap.remove(locationId);
        mModelMap.put(locationId, model);
    }

    /**
     * Returns null when no model is cached, which each getter logs before returning its empty
     * default.
     */
    public synchronized WeatherModel getModel(String locationId){
        return mModelMap.get(locationId);
    }

    @Override
    public long getNewNextTime(String locationId){
        return 0;
    }

}
