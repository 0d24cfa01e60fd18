/*
 * Turns a weather XML feed into entries of an AccuDataSet through SAX callbacks. startElement
 * clears the text buffer and raises a flag for one of six recognized tags. characters gathers that
 * element's text. endElement hands the text to the matching DataSet setter or adder and then
 * lowers the flag. Repeated elements therefore append to the lists in document order, while each
 * later current temperature overwrites the earlier one. Read the result with getParsedData after
 * the parse ends.
 */
package com.motorola.widgetapp.weather.accu;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AccuXmlHandler extends DefaultHandler {

	private static final String TAG = "AccuXmlHandler";
		
	/**
	 * Each flag is true only between the start and end tag of its own element; endElement reads
	 * them to route the gathered text.
	 */
	private boolean temperature = false;
	private boolean weathericon = false;
	private boolean daycode = false;
	private boolean hightemperature = false;
	private boolean lowtemperature = false;
	private boolean txtshort = false;
	
	private AccuDataSet mDataSet;
	/**
	 * Holds the text of the most recent element and is cleared on every start tag, so a parent's
	 * text before a child tag is discarded.
	 */
	private final StringBuilder mText = new StringBuilder();
	
	/**
	 * The caller supplies the data set to fill, and getParsedData later returns that same object.
	 */
	AccuXmlHandler(final AccuDataSet data) {
		mDataSet = data;		
	}

	public AccuDataSet getParsedData() {
		return this.mDataSet;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		mText.setLength(0);
		if (localName.equals("temperature")) {
			Log.d(TAG, "hahaha, hit temperature...");
			this.temperature = true;
		}
		else if (localName.equals("weathericon")) {
			Log.d(TAG, "hahaha, hit weathericon...");
			this.weathericon = true;
		}
		else if (localName.equals("daycode")) {
			Log.d(TAG, "hahaha, hit daycode...");
			this.daycode = true;
		}
		else if (localName.equals("hightemperature")) {
			Log.d(TAG, "hahaha, hit hightemperature...");
			this.hightemperature = true;
		}
		else if (localName.equals("lowtemperature")) {
			Log.d(TAG, "hahaha, hit lowtemperature...");
			this.lowtemperature = true;
		}
		else if (localName.equals("txtshort")) {
			Log.d(TAG, "hahaha, hit txtshort...");
			this.txtshort = true;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		String chars = mText.toString();
		
		if (chars.length() == 0) {
			// An element without text adds nothing.
		}
		else if (this.temperature) {
			Log.d(TAG, "temperature=" + chars);
			mDataSet.setCurTemp(chars);
		}
		else if (this.weathericon) {
			Log.d(TAG, "weathericon=" + chars);
			// Non-numeric icon text throws NumberFormatException out of the parse; text "7" adds
			// the icon 7.
			final int weatherIcon = Integer.parseInt(chars);
			mDataSet.addWeatherIcon(weatherIcon);
		}
		else if (this.daycode) {
			Log.d(TAG, "daycode=" + chars);
			mDataSet.addDay(chars);
		}
		else if (this.hightemperature) {
			Log.d(TAG, "hightemperature=" + chars);
			mDataSet.addHighTemp(chars);
		}
		else if (this.lowtemperature) {
			Log.d(TAG, "lowtemperature=" + chars);
			mDataSet.addLowTemp(chars);
		}
		else if (this.txtshort) {
			Log.d(TAG, "txtshort=" + chars);
			mDataSet.addCondition(chars);
		}
		// Flags are lowered only after the text has been routed above; lowering them first would
		// make every element fall through unrecorded.
		if (localName.equals("temperature")) {
			this.temperature = false;
		}
		else if (localName.equals("weathericon")) {
			this.weathericon = false;
		}
		else if (localName.equals("daycode")) {
			this.daycode = false;
		}
		else if (localName.equals("hightemperature")) {
			this.hightemperature = false;
		}
		else if (localName.equals("lowtemperature")) {
			this.lowtemperature = false;
		}
		else if (localName.equals("txtshort")) {
			this.txtshort = false;
		}
	}
	
	/** Gets be called on the following structure:
	 * <tag>characters</tag>
	 * The text may come in several calls; it is gathered here and handed on in endElement. */
	@Override
	public void characters(char ch[], int start, int length) {
		mText.append(ch, start, length);
	}
}
