/*
 * Turns the SAX events of an airport delay feed into one AirportDelayResults. Four flags track the
 * depth (root, Airport, DelayStatistic, DelayValue), and each start tag is recognized only at its
 * own level. The object under construction at each level is held in a field, filled from start-tag
 * attributes and end-tag text, and handed to its parent when its end tag closes. Callers read the
 * result through getAirportDelayResults once parsing ends.
 */
package com.belnovia.delayxml;

import android.os.Handler;

import com.belnovia.fvxml.FvXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ApdXmlHandler extends DefaultHandler {

    private Handler mHandler = null;

    protected String mName;

    private AirportDelayResults mAirportDelayResults = null;

    protected StringBuffer mContent;
    protected XMLReader mXmlReader;
    protected FvXmlHandler mParent;

    /**
     * Nesting flags; each is set by its start tag and cleared by its end tag, and an inner flag is
     * tested only while the outer ones are true.
     */
    private boolean mInFVAirportDelayResults = false;
    private boolean mInAirport = false;
    private boolean mInDelayStatistic = false;
    private boolean mInDelayValue = false;

    private ApdAirport mAirport;
    private DelayStatistic mDelayStatistic;
    private DelayValue mDelayValue;

    public ApdXmlHandler(String name, XMLReader reader, FvXmlHandler parent, Handler handler) {
        super();
        mName = name;
        mContent = null;
        mXmlReader = reader;
        mParent = parent;
        mHandler = handler;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // The text buffer starts afresh on every start tag, so on an end tag it holds only the
        // text since the most recent start tag; for leaf elements such as AirportCode, that is
        // exactly their content.
        mContent = new StringBuffer();
        if (mInFVAirportDelayResults == true) {
            if (mInAirport == true) {
                if (mInDelayStatistic == true) {
                    if ((mInDelayValue == false) && (localName.equalsIgnoreCase("DelayValue"))) {
                        mInDelayValue = true;
                        mDelayValue = new DelayValue();

                        if (atts != null) {
                            String content = atts.getValue("Content");
                            String category = atts.getValue("Category");
                            // Both attributes must be present; if one is missing, neither is set
                            // and getKey later yields VALUE_UNKNOWN.
                            if ((content != null) && (category != null)) {
                                mDelayValue.setContent(content);
                                mDelayValue.setCategory(category);
                            }
                        }
                    }
                } else if (localName.equalsIgnoreCase("DelayStatistic")) {
                    mInDelayStatistic = true;
                    mDelayStatistic = new DelayStatistic();

                    if (atts != null) {
                        String direction = atts.getValue("Direction");
                        String category = atts.getValue("Category");
                        if ((direction != null) && (category != null)) {
                            mDelayStatistic.setDirection(direction);
                            mDelayStatistic.setCategory(category);
                        }
                    }
                }
            } else if (localName.equalsIgnoreCase("Airport")) {
                mInAirport = true;
                mAirport = new ApdAirport();

                if (atts != null) {
                    String category = atts.getValue("Category");
                    if (category != null) {
                        mAirport.setCategory(category);
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("FVAirportDelayResults")) {
            // Creating the results object here means a second root element in the same parse
            // replaces the first.
            mInFVAirportDelayResults = true;
            mAirportDelayResults = new AirportDelayResults();
        }
    }

    public void characters(char ch[], int start, int length) {
        mContent.append(ch, start, length);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXParseException {
        if (mInFVAirportDelayResults == true) {
            if (localName.equalsIgnoreCase("FVAirportDelayResults")) {
                mInFVAirportDelayResults = false;
            } else if (localName.equalsIgnoreCase("DateTime")) {
                mAirportDelayResults.setUpdated(mContent.toString());
            } else if (mInAirport == true) {
                if (localName.equalsIgnoreCase("Airport")) {
                    mInAirport = false;
                    // The airport is added when it closes, so its code and statistics are already
                    // set and addAirport can sort it by departures category.
                    mAirportDelayResults.addAirport(mAirport);
                } else if (localName.equalsIgnoreCase("AirportCode")) {
                    mAirport.setAirportCode(mContent.toString());
                } else if (mInDelayStatistic == true) {
                    if (localName.equalsIgnoreCase("DelayStatistic")) {
                        mInDelayStatistic = false;
                        String direction = mDelayStatistic.getDirection();
                        // A statistic with no Direction attribute, or with a direction other than
                        // Departures or Arrivals, is dropped; a second Departures statistic
                        // replaces the first.
                        if (direction != null) {
                            if (direction.equalsIgnoreCase("Departures")) {
                                mAirport.setDeparturesStatistics(mDelayStatistic);
                            } else if (direction.equalsIgnoreCase("Arrivals")) {
                                mAirport.setArrivalsStatistics(mDelayStatistic);
                            }
                        }
                    } else if ((mInDelayValue == true) && (localName.equalsIgnoreCase("DelayValue"))) {
                        mInDelayValue = false;
                        mDelayValue.setValue(mContent.toString());
                        // The value is stored under its computed key; for example, Content
                        // "FlightCount" with Category "Delay" gives 5. An unrecognized pair goes
                        // under -1, which DelayStatistic never writes to a parcel, since it writes
                        // only keys 1 to 6.
                        int key = mDelayValue.getKey().intValue();
                        mDelayStatistic.addDelayValue(key, mDelayValue);
                    }
                }
            }
        }
    }

    /**
     * Null until an FVAirportDelayResults start tag has been seen.
     */
    public AirportDelayResults getAirportDelayResults() {
        return(mAirportDelayResults);
    }

}
