/*
 * Checks the vendor data set made by DataSetFactory and the SAX handler AccuXmlHandler that fills
 * it. parse asks the factory for the ACCU_VENDOR data set and wraps a handler around it. It sets
 * the handler on a namespace-aware reader, parses an in-memory document and returns the handler's
 * data. The tests then compare the lists collected against the document, including an icon value
 * that is not a number.
 */
package com.motorola.widgetapp.weather.accu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.motorola.widgetapp.weather.base.DataSet;
import com.motorola.widgetapp.weather.base.DataSetFactory;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** J12: the vendor data set and the SAX handler that fills it. */
@RunWith(RobolectricTestRunner.class)
public class AccuXmlHandlerTest {

    private static AccuDataSet parse(String xml) throws Exception {
        DataSet data = DataSetFactory.getInstance().creator(DataSetFactory.ACCU_VENDOR);
        // Fails early if the factory returns another DataSet type, because the handler is built
        // only for AccuDataSet.
        assertTrue(data instanceof AccuDataSet);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        AccuXmlHandler handler = new AccuXmlHandler((AccuDataSet) data);
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        // The handler fills the data set while elements arrive, so its data is read only after
        // parse has returned.
        return handler.getParsedData();
    }

    @Test
    public void fillsTheDataSetFromTheDocument() throws Exception {
        AccuDataSet data = parse("<adc><currentconditions><temperature>21</temperature>"
                + "<weathericon>07</weathericon></currentconditions><forecast>"
                + "<day><daycode>Mon</daycode><txtshort>Cloudy</txtshort><weathericon>7</weathericon>"
                + "<hightemperature>25</hightemperature><lowtemperature>14</lowtemperature></day>"
                + "<day><daycode>Tue</daycode><txtshort>Rain &amp; snow</txtshort><weathericon>12</weathericon>"
                + "<hightemperature>19</hightemperature><lowtemperature>11</lowtemperature></day>"
                + "</forecast></adc>");
        assertEquals("21", data.getCurTemp());
        // Icons are collected from current conditions and from each day in document order. The
        // current "07" comes first as the integer 7, giving three icons for two days. The &amp;
        // entity in the condition arrives decoded as &.
        assertEquals("[7, 7, 12]", data.getWeatherIcon().toString());
        assertEquals("[Mon, Tue]", data.getDay().toString());
        assertEquals("[Cloudy, Rain & snow]", data.getCondition().toString());
        assertEquals("[25, 19]", data.getHighTemp().toString());
        assertEquals("[14, 11]", data.getLowTemp().toString());
    }

    @Test
    public void nonNumericWeatherIconStopsTheParse() throws Exception {
        try {
            // The icon text is parsed as an integer, and the NumberFormatException leaves the
            // parse instead of being skipped; fail() is reached only if no exception is thrown.
            parse("<adc><weathericon>sunny</weathericon></adc>");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
