/*
 * Collects city search results from a SAX parse into two lists that the caller owns and that stay
 * matched by index. startElement empties the text buffer and, on a city tag, forgets the previous
 * city's fields. characters adds text to the buffer. endElement stores the name or location_id
 * text, and when a city closes it appends both values, but only if both were seen.
 */
package com.motorola.widgetapp.weather.accu;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler for the city search answer:
 * <pre>
 * &lt;cities&gt;
 *   &lt;city&gt;&lt;name&gt;Paris, France&lt;/name&gt;&lt;location_id&gt;FR0001&lt;/location_id&gt;&lt;/city&gt;
 * &lt;/cities&gt;
 * </pre>
 * Each city's name and id are appended to the two lists at the same index. Elements are matched
 * by qName, as the caller's parser is not namespace-aware.
 */
public class AccuCityFindXmlHandler extends DefaultHandler {

	private ArrayList<String> mCityNames;
	private ArrayList<String> mLocationIds;
	private String mName;
	private String mLocationId;
	/**
	 * Emptied at every start tag, so at a name or location_id end tag it holds only that element's
	 * text, even when the parser delivers that text over several characters calls.
	 */
	private StringBuilder mText = new StringBuilder();

	public AccuCityFindXmlHandler(ArrayList<String> cityNames, ArrayList<String> locationIds) {
		mCityNames = cityNames;
		mLocationIds = locationIds;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		mText.setLength(0);
		if (qName.equals("city")) {
			mName = null;
			mLocationId = null;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals("name")) {
			mName = mText.toString().trim();
		} else if (qName.equals("location_id")) {
			mLocationId = mText.toString().trim();
		} else if (qName.equals("city") && mName != null && mLocationId != null) {
			// A city that lacks either child is dropped, so the two lists never get out of step. A
			// city with two name elements keeps the last one.
			mCityNames.add(mName);
			mLocationIds.add(mLocationId);
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		mText.append(ch, start, length);
	}
}
