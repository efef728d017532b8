/*
 * Builds a FlightResults object from a SAX-parsed flight results document, with one Flight per
 * Flight element and EndPoint and DateTime objects for its departure, arrival and times.
 * startElement sets boolean flags for the open context and creates the object to fill, and
 * characters collects text into mContent. endElement then routes that text to the object the flags
 * select and clears each flag at its closing tag. Each finished Flight goes into the static
 * results, and a progress message is sent to the optional Handler. Airline names and airports seen
 * along the way are passed to the local database code.
 */
package com.belnovia.fvxml;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.belnovia.controlxml.Airline;
import com.belnovia.db.AirlineDbHelper;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FvXmlHandler extends DefaultHandler {

	private Context mCtx;
	protected String mName;
	/**
	 * Reset at every start tag, so for <A>x<B>y</B>z</A> it holds "yz" when A closes; leaf
	 * elements therefore see exactly their own text.
	 */
	protected StringBuffer mContent;
	protected XMLReader mXmlReader;
	protected FvXmlHandler mParent;
	/**
	 * Each context flag is set by its start tag and cleared by the matching end tag; endElement
	 * uses them to decide which object a leaf value belongs to.
	 */
	private boolean mInFlightResults = false;
	private boolean mInFlight = false;
	private boolean mInCodeShare = false;
	private boolean mInRegionalCarrier = false;
	private boolean mInFlightStatus = false;
	private boolean mInDeparture = false;
	private boolean mInArrival = false;
	/**
	 * Marks the current Departure or Arrival as an alternate, so its endpoint goes to the
	 * alternate slot; cleared when that endpoint closes.
	 */
	private boolean mAlternate = false;
	private boolean mInDateTime = false;
	private boolean mInRelativeTime = false;
	private boolean mInPreviousFlight = false;
	private boolean mInFlightDuration = false;
	/**
	 * Static, so it is shared by every handler instance; each FlightViewResults start tag replaces
	 * it, and getFlightResults returns the latest one.
	 */
	private static FlightResults mFlightResults;
	private Flight mFlight = null;
	private EndPoint mEndPoint = null;
	private DateTime mDateTime = null;
	private Handler mHandler = null;
	/**
	 * Only changes the wording of the progress message.
	 */
	private boolean mPreviousFlightSearch = false;
	
	public FvXmlHandler(Context ctx, String name, XMLReader reader, FvXmlHandler parent, Handler handler)
	{
		mCtx = ctx;
		mName = name;
		mContent = null;
		mXmlReader = reader;
		mParent = parent;
		mHandler = handler;
	}
	
	/**
	 * Same as the other constructor, but sets the progress-message mode; the other constructor
	 * leaves it false.
	 */
	public FvXmlHandler(Context ctx, String name, XMLReader reader, FvXmlHandler parent, Handler handler, boolean previousFlightSearch)
	{
		mCtx = ctx;
		mName = name;
		mContent = null;
		mXmlReader = reader;
		mParent = parent;
		mHandler = handler;
		mPreviousFlightSearch = previousFlightSearch;
	}

	public static FlightResults getFlightResults()
	{
		return mFlightResults;
	}
	
	public void startElement(String namespaceUri, String localName, String qName, 
	        Attributes attributes)
    {
		// A fresh buffer per start tag gives the behaviour described on mContent.
		mContent = new StringBuffer();
		
		// Recognition is nested: only FlightViewResults is seen at top level, only Flight inside
		// it, and every other tag only inside a Flight.
		if (mInFlightResults)
		{
			if (mInFlight)
			{
				if (!mInPreviousFlight && 
					localName.equalsIgnoreCase("AircraftPreviousFlightLeg"))
				{
					mInPreviousFlight = true;
				}
				if (!mInCodeShare &&
					localName.equalsIgnoreCase("CodeShare"))
				{
					mInCodeShare = true;
				}
				if (!mInRegionalCarrier &&
					localName.equalsIgnoreCase("RegionalCarrier"))
				{
					mInRegionalCarrier = true;
				}
				if (!mInFlightStatus &&
					localName.equalsIgnoreCase("FlightStatus"))
				{
					mInFlightStatus = true;
				}
				// Departure and Arrival each start a new EndPoint; an Alternate child marks that
				// endpoint, which already exists because the flag is only set alongside it.
				if (mInDeparture)
				{
					if (localName.equalsIgnoreCase("Alternate"))
					{
						mAlternate = true;
						mEndPoint.setAlternate(true);
					}
				}
				else if (localName.equalsIgnoreCase("Departure"))
				{
					mInDeparture = true;
					mEndPoint = new EndPoint();
				}
				if (mInArrival)
				{
					if (localName.equalsIgnoreCase("Alternate"))
					{
						mAlternate = true;
						mEndPoint.setAlternate(true);
					}				
				}
				else if (localName.equalsIgnoreCase("Arrival"))
				{
					mEndPoint = new EndPoint();
					mInArrival = true;
				}
				// DateTime is only recognized inside a Departure or Arrival. Its Date and Time
				// children give UTC values through the "utc" attribute here, while their local
				// values come from element text in endElement.
				if (mInDeparture || mInArrival)
				{
					if (mInDateTime)
					{
						if (localName.equalsIgnoreCase("Date"))
						{
							if (attributes != null)
							{
								String utcString = attributes.getValue("utc");
								if (utcString != null)
								{
									mDateTime.setUtcDateString(utcString);
								}
							}
						}
						else if (localName.equalsIgnoreCase("Time"))
						{
							if (attributes != null)
							{
								String utcString = attributes.getValue("utc");
								if (utcString != null)
								{
									mDateTime.setUtcTimeString(utcString);
								}
							}
						}
					}
					else if (localName.equalsIgnoreCase("DateTime"))
					{
						mInDateTime = true;
						mDateTime = new DateTime();
					}
				}
				if (!mInRelativeTime &&
					localName.equalsIgnoreCase("RelativeTime"))
				{
					mInRelativeTime = true;
				}
				if (!mInFlightDuration &&
					localName.equalsIgnoreCase("FlightDuration"))
				{
					mInFlightDuration = true;
				}
			} // if (mInFlight)
			else if (localName.equalsIgnoreCase("Flight"))
			{
				mInFlight = true;
				mFlight = new Flight();
			}
		} // if (mInFlightResults)
		else if (localName.equalsIgnoreCase("FlightViewResults"))
		{
			mInFlightResults = true;
			mFlightResults = new FlightResults();
		}
    }

	public void characters(char[] ch, int start, int length)
	{
		mContent.append(ch, start, length);
	}
	
	public void endElement(String namespaceUri, String localName, String qName)
			throws SAXParseException {
		
		if (mInFlightResults)
		{
			// Recovery flights are merged once, after every Flight has been added.
			if (localName.equalsIgnoreCase("FlightViewResults"))
			{
				mInFlightResults = false;
				
				mFlightResults.mergeRecoveryFlights();
			}
			else 
			{
				if (mInFlight)
				{
					// After the third flight the message reads "Processed 3 flights" and after the
					// first "Processed 1 flight"; what is always 1.
					if (localName.equalsIgnoreCase("Flight"))
					{
						mInFlight = false;
						mFlightResults.addFlight(mFlight);
						mFlight = null;
						if (mHandler != null)
						{
							StringBuilder sb = new StringBuilder();
							if (mPreviousFlightSearch)
							{
								sb.append("Processed flight");
							}
							else
							{
								sb.append("Processed ");
								sb.append(mFlightResults.getNumFlights());
								sb.append(" flight");
								if (mFlightResults.getNumFlights() != 1)
									sb.append("s");
							}
							Message msg = new Message();
							msg.what = 1;
							msg.obj = sb.toString();
							mHandler.sendMessage(msg);
						}
					}
					else if (localName.equalsIgnoreCase("Map"))
					{
						// Flight-level leaf values; the first four match case-insensitively, the
						// ones from TailNumber on need exact case.
						mFlight.setMapUrl(mContent.toString());
					}
					else if (localName.equalsIgnoreCase("Altitude"))
					{
						mFlight.setAltitude(mContent.toString());
					}
					else if (localName.equalsIgnoreCase("Speed"))
					{
						mFlight.setSpeed(mContent.toString());
					}
					else if (localName.equalsIgnoreCase("AircraftType"))
					{
						mFlight.setAircraftTypeCode(mContent.toString());
					}
					else if (localName.equals("TailNumber"))
					{
						mFlight.setTailNumber(mContent.toString());
					}
					else if (localName.equals("SvcType"))
					{
						mFlight.setServiceType(mContent.toString());
					}
					else if (localName.equals("SchedInfoPresent"))
					{
						mFlight.setScheduleInfoPresent(mContent.toString());
					}
					else if (localName.equals("SeqNum"))
					{
						mFlight.setSequenceNumber(mContent.toString());
					}
					else if (localName.equals("NumLegs"))
					{
						mFlight.setNumberOfLegs(mContent.toString());
					}
					else if (localName.equals("DepartureScheduleStatus"))
					{
						mFlight.setDepartSchedStatus(mContent.toString());
					}
					else if (localName.equals("ArrivalScheduleStatus"))
					{
						mFlight.setArriveSchedStatus(mContent.toString());
					}
					else if (localName.equals("AircraftPreviousFlightLeg"))
					{
						mInPreviousFlight = false;
					}
					// These checks run after the chain above, not instead of it, so a closing tag
					// can reach several blocks; the later FlightNumber and AirlineCode branches
					// exclude CodeShare and RegionalCarrier so values are not stored twice.
					if (mInCodeShare)
					{
						if (localName.equalsIgnoreCase("CodeShare"))
						{
							mInCodeShare = false;
						}
						else if (localName.equalsIgnoreCase("FlightNumber"))
						{
							mFlight.setCodeShareFlightNumber(mContent.toString());
						}
						else if (localName.equalsIgnoreCase("AirlineCode"))
						{
							mFlight.setCodeShareAirline(mContent.toString());						
						}
					}
					// Inside FlightDuration, the Time text becomes the flight duration.
					if (mInFlightDuration)
					{
						if (localName.equalsIgnoreCase("FlightDuration"))
						{
							mInFlightDuration = false;
						}
						else if (localName.equalsIgnoreCase("Time"))
						{
							mFlight.setDuration(mContent.toString());
						}
					}
					// While inside RegionalCarrier, the else below skips all flight-level
					// handling, so only its AirlineCode is recorded.
					if (mInRegionalCarrier)
					{
						if (localName.equalsIgnoreCase("RegionalCarrier"))
						{
							mInRegionalCarrier = false;
						}
						else if (localName.equalsIgnoreCase("AirlineCode"))
						{
							mFlight.setRegionalCarrierAirlineCode(mContent.toString());
						}
					}
					else if (!mInDeparture && !mInArrival)
					{
						// Status is taken from the names of the child elements, not their text,
						// and fixupFlightStatus runs once FlightStatus closes.
						if (mInFlightStatus)
						{
							if (localName.equalsIgnoreCase("FlightStatus"))
							{
								mInFlightStatus = false;
								mFlight.fixupFlightStatus();
							}
							else
							{
								mFlight.setFlightStatus(localName);								
							}
						}
						else if (mInRelativeTime)
						{
							if (localName.equalsIgnoreCase("RelativeTime"))
							{
								mInRelativeTime = false;
							}
							else if (localName.equalsIgnoreCase("Time"))
							{
								mFlight.setTimeRemaining(mContent.toString());
							}
						}
						else if (localName.equalsIgnoreCase("FlightNumber"))
						{
							// Inside AircraftPreviousFlightLeg, values go to the previous-leg
							// fields, and that check comes before the CodeShare and
							// RegionalCarrier exclusions.
							if (mInPreviousFlight)
							{
								mFlight.setPreviousLegFlightNumber(mContent.toString());
							}
							else if (!mInCodeShare && !mInRegionalCarrier)
							{
								mFlight.setFlightNumber(mContent.toString());
							}
						}
						else if (localName.equalsIgnoreCase("AirlineCode"))
						{
							if (mInPreviousFlight)
							{
								mFlight.setPreviousLegAirlineCode(mContent.toString());
							}
							else if (!mInCodeShare && !mInRegionalCarrier)
							{
								mFlight.setAirlineCode(mContent.toString());
							}
							
						}
						else if (localName.equalsIgnoreCase("AirlineName"))
						{
							if (!mInPreviousFlight && !mInCodeShare && !mInRegionalCarrier)
							{
								// Uses the airline code already stored on the flight, so the
								// result depends on AirlineCode closing before AirlineName.
								String desc = mContent.toString();
								String code = mFlight.getAirlineCode();
								updateAirline(mCtx, code, desc);
							}
						}
					} // if (!mInDeparture and !mInArrival)
					else
					// Handle code for either departure and/or arrival.
					{
						// Date and Time text are local values, and any other child's name becomes
						// the DateTime type. At the DateTime end tag the object goes to the
						// previous leg's scheduled arrival inside AircraftPreviousFlightLeg,
						// otherwise to the current endpoint.
						if (mInDateTime)
						{
							if (localName.equalsIgnoreCase("DateTime"))
							{
								if (mInPreviousFlight)
								{
									mFlight.setPreviousLegSchedArrive(mDateTime);
								}
								else
								{
									mEndPoint.addDateTime(mDateTime);
								}
								mDateTime = null;
								mInDateTime = false;
							}
							else if (localName.equalsIgnoreCase("Date"))
							{
								mDateTime.setLocalDateString(mContent.toString());
							}
							else if (localName.equalsIgnoreCase("Time"))
							{
								mDateTime.setLocalTimeString(mContent.toString());
							}
							else
							{
								mDateTime.setType(localName);
							}
									
						}
						// StateId and ProvinceId both fill the same state field.
						if (localName.equalsIgnoreCase("AirportCode"))
						{
							mEndPoint.setAirportCode(mContent.toString());
						}
						else if (localName.equalsIgnoreCase("CityName"))
						{
							mEndPoint.setCity(mContent.toString());
						}
						else if (localName.equalsIgnoreCase("StateId") ||
								 localName.equalsIgnoreCase("ProvinceId"))
						{
							mEndPoint.setState(mContent.toString());
						}
						else if (localName.equalsIgnoreCase("CountryId"))
						{
							mEndPoint.setCountry(mContent.toString());
						}
						else if (localName.equalsIgnoreCase("AirportName"))
						{
							mEndPoint.setAirportName(mContent.toString());
						}
						else if (localName.equalsIgnoreCase("Terminal"))
						{
							mEndPoint.setTerminal(mContent.toString());
						}
						else if (localName.equalsIgnoreCase("Gate"))
						{
							mEndPoint.setGate(mContent.toString());
						}
						// Arrival is checked before departure. A previous-leg arrival that is not
						// an alternate is not attached to the flight, and it is not passed to
						// updateAirport.
						if (mInArrival)
						{
							if (localName.equalsIgnoreCase("Arrival"))
							{
								if (mAlternate)
								{
									mFlight.setAlternateArrival(mEndPoint);
								}
								else if (!mInPreviousFlight)
								{
									mFlight.setArrival(mEndPoint);
								}
								if (!mInPreviousFlight)
									mEndPoint.updateAirport(mCtx);
								mEndPoint = null;
								mInArrival = false;
								mAlternate = false;
							}
							else if (localName.equalsIgnoreCase("Baggage"))
							{
								mEndPoint.setBaggage(mContent.toString());
							}
						}
						else if (mInDeparture)
						{
							// A closing departure is attached to the primary or alternate slot and
							// always passed to updateAirport before the endpoint is released.
							if (localName.equalsIgnoreCase("Departure"))
							{
								if (mAlternate)
								{
									mFlight.setAlternateDeparture(mEndPoint);
								}
								else
								{
									mFlight.setDeparture(mEndPoint);
								}
								mEndPoint.updateAirport(mCtx);
								mEndPoint = null;
								mInDeparture = false;
								mAlternate = false;
							}
						}
					} // Departure and/or Arrival
				} // if (mInFlight)
			} // else: not the end of FlightViewResults
		} // if (mInFlightResults)
    }
	
	/**
	 * Opens a database helper per call and inserts the airline only when no row is found for the
	 * code, either a null cursor or zero rows; existing rows are left unchanged. The new Airline
	 * gets empty strings for every field but code and description.
	 */
	public void updateAirline(Context ctx, String code, String desc)
	{
		AirlineDbHelper mDbHelper = new AirlineDbHelper(ctx);
		mDbHelper.open();
		Cursor cur = mDbHelper.fetchAirline(code);
		if (cur == null || cur.getCount() == 0)
		{
			Vector<Airline> list = new Vector<Airline>();
			Airline airline = new Airline(code, desc, "", "", "", "", "");
			list.add(airline);
			mDbHelper.insertAirlines(list);
		}
		// The cursor is closed before the helper, whichever branch ran.
		if (cur != null)
			cur.close();
		mDbHelper.close();
	}

}
