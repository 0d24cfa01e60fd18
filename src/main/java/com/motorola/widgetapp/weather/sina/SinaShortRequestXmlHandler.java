/*
 * Captures the text inside last_update elements during a SAX parse. A flag that each start tag
 * sets and every end tag clears decides which character data is kept.
 */
package com.motorola.widgetapp.weather.sina;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the update-time answer, &lt;weather&gt;&lt;last_update&gt;yyyy-MM-dd
 * HH:mm:ss&lt;/last_update&gt;&lt;/weather&gt;; getParsedData gives the last_update text, or ""
 * when the answer has none.
 */
public class SinaShortRequestXmlHandler extends DefaultHandler {

    private boolean mInLastUpdate = false;
    /**
     * Never cleared, so several last_update elements, or a handler reused for a second parse, join
     * their texts together.
     */
    private StringBuilder mLastUpdate = new StringBuilder();

    public String getParsedData() {
        return mLastUpdate.toString().trim();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
            Attributes atts) throws SAXException {
        // Any other start tag switches collection off, including one nested inside last_update.
        // Text that comes after such a nested child closes is lost too, because endElement clears
        // the flag.
        mInLastUpdate = qName.equals("last_update");
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        mInLastUpdate = false;
    }

    @Override
    public void characters(char ch[], int start, int length) {
        if (mInLastUpdate) {
            mLastUpdate.append(ch, start, length);
        }
    }
}
