/*
 * Turns a streamed XML forecast into a WeatherModel by walking pull-parser events. parseForecast
 * copies the top-level last_update, next_time, max_delay and detail_url texts into the model and
 * hands each item element to processForecast. processForecast copies that item's known child tags
 * into a new JSON object appended to the model's day array. Both loops cap how many events they
 * read, so a malformed stream cannot keep them spinning. Any exception from either method makes
 * parseForecast return null, as does a run that has parsed no item.
 */
package com.motorola.widgetapp.weather.parser;

import com.motorola.widgetapp.weather.util.Logger;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SinaForecastParser {
	private static final String TAG = SinaForecastParser.class.getSimpleName();
	/**
	 * Event budget per loop: parseForecast and each processForecast call start from this count
	 * separately, so an item's inner events do not use up the top-level budget.
	 */
	private static final int MaxEventsBeforeGivingUp = 10000;
	// The parser must not get caught in an infinite loop

	private int mItemCount = 0;
	
	public WeatherModel parseForecast(InputStream stream) {
		Logger.e(TAG, "parseForecast");
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the parser detect the encoding from the stream itself.
			parser.setInput(stream, null);
			
			WeatherModel model = new WeatherModel();
			JSONArray dayForecasts = new JSONArray();
			// The array is stored before parsing and filled in place by processForecast, so days
			// added later appear in the model without another put.
			model.obj().put(WeatherModel.Key.ARRAY_DAYFORECAST.name(), dayForecasts);
			
			int event = parser.getEventType();
			int eventsBeforeGivingUp = MaxEventsBeforeGivingUp;
			while (event != XmlPullParser.END_DOCUMENT) {
				// Checked before each event; after 10000 events without reaching END_DOCUMENT the
				// parse is abandoned and, through the catch below, returns null.
				if (eventsBeforeGivingUp == 0) throw new XmlPullParserException("gave up parsing forecast");
				eventsBeforeGivingUp--;
				if (event == XmlPullParser.START_TAG) {
					// nextText leaves the parser on the element's end tag, so the next() at the
					// bottom of the loop moves past it without reprocessing it.
					if (parser.getName().equals("last_update")) {
						model.obj().put(WeatherModel.Key.TEXT_LAST_UPDATE.name(), parser.nextText());
					} else if (parser.getName().equals("next_time")) {
						model.obj().put(WeatherModel.Key.TEXT_NEXT_TIME.name(), parser.nextText());
					} else if (parser.getName().equals("max_delay")){
						Logger.i(TAG, "go to max_delay");
						try {
							// Non-numeric text falls back to 1200: "60" stores 60, while "abc"
							// throws NumberFormatException here and stores 1200.
							model.obj().put(WeatherModel.Key.INT_MAX_DELAY.name(), Integer.valueOf(parser.nextText()));							
						} catch(Exception e) {
							Logger.e(TAG, e.toString());
							model.obj().put(WeatherModel.Key.INT_MAX_DELAY.name(), 1200);
						}
					} else if (parser.getName().equals("detail_url")){
						model.obj().put(WeatherModel.Key.TEXT_DETAIL_URL.name(), parser.nextText());
					} else if (parser.getName().equals("item")) {
						// Returns with the parser on the item's end tag; if it throws, the
						// exception skips the increment and reaches the outer catch.
						processForecast(parser, model.obj(), dayForecasts);
						// increase only after successfully parsing to make sure
						// the whole thing is valid.
						mItemCount++;
					}
				}
				event = parser.next();
			}
			// Null here means no item was ever parsed, even if top-level fields were read.
			if (mItemCount == 0) // we did not actually parse any useful info.
				return null;
			return model;
		} catch (final Exception e) {
			Logger.e(TAG, "Unable to parse XML. ", e);
			return null;
		}
	}
	
	/**
	 * Builds one day from the current item element; must be called with the parser on the item's
	 * start tag, which require enforces, and leaves it on the matching end tag.
	 */
	private void processForecast(XmlPullParser parser, JSONObject map, JSONArray dayForecasts) 
	throws Exception {
		Logger.i(TAG, "processForecast");
		parser.require(XmlPullParser.START_TAG, null, "item");
		
		JSONObject dayMap = new JSONObject();
		// Appended before any field is read, so the day is in the array even while empty; on a
		// throw the whole parse is dropped anyway.
		dayForecasts.put(dayMap);
		
		int eventsBeforeGivingUp = MaxEventsBeforeGivingUp;
		while (eventsBeforeGivingUp != 0) {
			eventsBeforeGivingUp--;
			int event = parser.next();
			switch (event) {
				case XmlPullParser.START_TAG:
					// Tags are matched by name at any depth inside the item; unknown tags are
					// skipped, and a repeated tag overwrites the earlier value.
					String name = parser.getName();
					if (name.equals("obsdate")) {
						dayMap.put(DayForecastModel.Key.TEXT_OBSDATE.name(), parser.nextText());
					} else if (name.equals("daycode")) {
						dayMap.put(DayForecastModel.Key.TEXT_DAYCODE.name(), parser.nextText());						
					} else if (name.equals("city_id")) {
						dayMap.put(DayForecastModel.Key.TEXT_CITY_ID.name(), parser.nextText());
					} else if (name.equals("city")) {
						dayMap.put(DayForecastModel.Key.TEXT_CITY.name(), parser.nextText());
					} else if (name.equals("status1")) {
						dayMap.put(DayForecastModel.Key.TEXT_STATUS1.name(), parser.nextText());
					} else if (name.equals("status2")) {
						dayMap.put(DayForecastModel.Key.TEXT_STATUS2.name(), parser.nextText());
					} else if (name.equals("exp1")){
						Logger.e(TAG, "go to exp1");
						try {
							// A bad number falls back to 0, as in the exp2, zwx and pollution
							// branches below.
							dayMap.put(DayForecastModel.Key.INT_EXP1.name(), Integer.valueOf(parser.nextText()));							
						} catch(Exception e) {
							Logger.e(TAG, e.toString());
							dayMap.put(DayForecastModel.Key.INT_EXP1.name(), 0);
						}
					} else if (name.equals("exp2")){
						Logger.i(TAG, "go to exp2");
						try {
							dayMap.put(DayForecastModel.Key.INT_EXP2.name(), Integer.valueOf(parser.nextText()));							
						} catch(Exception e) {
							Logger.e(TAG, e.toString());
							dayMap.put(DayForecastModel.Key.INT_EXP2.name(), 0);
						}
					} else if (name.equals("figure1")) {
						dayMap.put(DayForecastModel.Key.TEXT_FIGURE1.name(), parser.nextText());
					} else if (name.equals("figure2")) {
						dayMap.put(DayForecastModel.Key.TEXT_FIGURE2.name(), parser.nextText());
					} else if (name.equals("direction1")) {
						dayMap.put(DayForecastModel.Key.TEXT_DIRECTION1.name(), parser.nextText());
					} else if (name.equals("direction2")) {
						dayMap.put(DayForecastModel.Key.TEXT_DIRECTION2.name(), parser.nextText());
					} else if (name.equals("power1")) {
						dayMap.put(DayForecastModel.Key.TEXT_POWER1.name(), parser.nextText());
					} else if (name.equals("power2")) {
						dayMap.put(DayForecastModel.Key.TEXT_POWER2.name(), parser.nextText());
					} else if (name.equals("temperature1")) {
						dayMap.put(DayForecastModel.Key.TEXT_TEMPERATURE1.name(), parser.nextText());
					} else if (name.equals("temperature2")) {
						dayMap.put(DayForecastModel.Key.TEXT_TEMPERATURE2.name(), parser.nextText());
					} else if (name.equals("ssd")) {
						dayMap.put(DayForecastModel.Key.TEXT_SSD.name(), parser.nextText());
					} else if (name.equals("tgd1")) {
						dayMap.put(DayForecastModel.Key.TEXT_TGD1.name(), parser.nextText());
					} else if (name.equals("tgd2")) {
						dayMap.put(DayForecastModel.Key.TEXT_TGD2.name(), parser.nextText());
					} else if (name.equals("zwx")) {
						Logger.e(TAG, "go to zwx");
						try {
							dayMap.put(DayForecastModel.Key.INT_ZWX.name(), Integer.valueOf(parser.nextText()));
						} catch(Exception e) {
							Logger.e(TAG, e.toString());
							dayMap.put(DayForecastModel.Key.INT_ZWX.name(), 0);
						}
					} else if (name.equals("ktk")) {
						dayMap.put(DayForecastModel.Key.TEXT_KTK.name(), parser.nextText());
					} else if (name.equals("pollution")) {
						Logger.e(TAG, "go to pollution");
						try {
							dayMap.put(DayForecastModel.Key.INT_POLLUTION.name(), Integer.valueOf(parser.nextText()));
						} catch(Exception e) {
							Logger.e(TAG, e.toString());
							dayMap.put(DayForecastModel.Key.INT_POLLUTION.name(), 0);
						}
					} else if (name.equals("xcz")) {
						dayMap.put(DayForecastModel.Key.TEXT_XCZ.name(), parser.nextText());
					} else if (name.equals("zho")) {
						dayMap.put(DayForecastModel.Key.TEXT_ZHO.name(), parser.nextText());
					} else if (name.equals("diy")) {
						dayMap.put(DayForecastModel.Key.TEXT_DIY.name(), parser.nextText());
					} else if (name.equals("fas")) {
						dayMap.put(DayForecastModel.Key.TEXT_FAS.name(), parser.nextText());
					} else if (name.equals("chy")) {
						dayMap.put(DayForecastModel.Key.TEXT_CHY.name(), parser.nextText());
					} else if (name.equals("zwx_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_ZWX_L.name(), parser.nextText());
					} else if (name.equals("ssd_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_SSD_L.name(), parser.nextText());
					} else if (name.equals("ktk_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_KTK_L.name(), parser.nextText());
					} else if (name.equals("pollution_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_POLLUTION_L.name(), parser.nextText());
					} else if(name.equals("xcz_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_XCZ_L.name(), parser.nextText());
					} else if (name.equals("zho_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_ZHO_L.name(), parser.nextText());
					} else if (name.equals("diy_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_DIY_L.name(), parser.nextText());
					} else if (name.equals("fas_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_FAS_L.name(), parser.nextText());
					} else if (name.equals("chy_l")) {
						dayMap.put(DayForecastModel.Key.TEXT_CHY_L.name(), parser.nextText());
					}
					break;
				// Only the item end tag ends the day; end tags of children and of skipped elements
				// are passed over.
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("item")) {
						parser.require(XmlPullParser.END_TAG, null, "item");
						return;
					}
					break;
			}
		}
		// Reached when the budget runs out before the item closes; the exception aborts
		// parseForecast.
		throw new XmlPullParserException("gave up parsing forecast");
	}

}
