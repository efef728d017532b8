/*
 * Holds one flight record as a flat set of public fields and converts it to and from the shapes
 * the app passes around: Bundle or Intent extras, a database Cursor row and ContentValues, a plain
 * string Map, a HashMapParcel, and a parsed Flight. Each constructor that copies data reads the
 * fields under one shared set of string keys and then calls fixData. fixData replaces the map URL,
 * defaults the alert flag and builds a lookup query when none was supplied. updateFlight refreshes
 * the live flight data from a newer Flight and keeps user-set fields. The populate methods and
 * getHashMapParcel write the fields back under the same keys, so a key changed in only one place
 * no longer round-trips.
 */
package com.belnovia.flightview_free;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.belnovia.fvxml.Flight;

import java.util.Date;
import java.util.Map;

/**
 * All fields are public and mutable, so callers read and change an instance directly. The
 * no-argument constructor, and the HashMapParcel or Flight constructor given null, skip fixData
 * and leave every field at its declared default.
 */
public class UtilFlight {
	
	/**
	 * Fixed status texts whose exact spelling, including the spaces around each dash, is part of
	 * the value, since String equality is case and space sensitive. The landed and arrived forms
	 * each come plain, diverted and recovered.
	 */
	public static final String STATUS_LANDED = "Landed";
	public static final String STATUS_ARRIVED = "Arrived";
	public static final String STATUS_LANDED_DIVERTED = "Landed - Diverted";
	public static final String STATUS_ARRIVED_DIVERTED = "Arrived - Diverted";
	public static final String STATUS_LANDED_RECOVERED = "Landed - Recovered";
	public static final String STATUS_ARRIVED_RECOVERED = "Arrived - Recovered";
	public static final String STATUS_CANCELED = "Cancelled";
	/**
	 * Past flight is kept in two spellings, with and without the space, as separate constants.
	 */
	public static final String STATUS_PASTFLIGHT = "Past Flight";
	public static final String STATUS_PASTFLIGHT2 = "PastFlight";
	
	public static final String STATUS_UNMATCHED = "Unmatched Flight - No Status";


	/**
	 * Like mProposed, held as an int while all other fields are strings. The Intent, Bundle and
	 * ContentValues writers put it as an int; getHashMapParcel writes it as decimal text, which
	 * the HashMapParcel constructor turns back with Integer.parseInt.
	 */
	public int mActive = 0;
	/**
	 * Read with getInt from a Bundle or Cursor, so an absent Bundle key gives 0; the Map
	 * constructor also falls back to 0 when the key is missing.
	 */
	public int mProposed = 0;
	public String mAirline = null;
	public String mFlightNumber = null;
	public String mCodeShareAirline = null;
	public String mCodeShareFlightNumber = null;
	/**
	 * Filled from every source; populateContentValues checks whether it starts with Delayed to
	 * decide whether to fill mDepartAlertCompare.
	 */
	public String mFlightStatus = null;
	public String mAltitude = null;
	public String mSpeed = null;
	public String mDuration = null;
	/**
	 * From a Flight this is the departure airport code, falling back to the alternate departure
	 * and then to an empty string; fixData places it after depap= in the query.
	 */
	public String mDepartAirport = null;
	public String mSchedDepart = null;
	/**
	 * Primary source of the departure date in fixData's query, parsed with
	 * Flight.SCHEDFORMAT_FULL. The Cursor constructor reads it only if the column exists, and
	 * getHashMapParcel does not write it.
	 */
	public String mSchedDepartFull = null;
	public String mDepartLabel = null;
	public String mAllDepartLabels = null;
	public String mDepartData = null;
	public String mAllDepartData = null;
	/**
	 * Used by fixData as the fallback source of the departure date when mSchedDepartFull is null
	 * or fails to parse. On save it is copied into mDepartAlertCompare when the flight is delayed.
	 */
	public String mDepartCompare = null;
	public String mDepartCompareUtc = null;
	public String mAlternateDepartCompareUtc = null;
	/**
	 * May be null after the Bundle, Map or Cursor constructors, but the HashMapParcel and Flight
	 * constructors set it to an empty string. populateContentValues fills it from mDepartCompare
	 * only while it is still null, and updateFlight never touches it.
	 */
	public String mDepartAlertCompare = null;
	public String mDepartTermGate = null;
	public String mDepartWeather = null;
	public String mSchedArrive = null;
	/**
	 * From a Flight, the arrival code, with the same fallback to the alternate arrival and then to
	 * an empty string.
	 */
	public String mArriveAirport = null;
	public String mArriveLabel = null;
	public String mAllArriveLabels = null;
	public String mArriveData = null;
	public String mAllArriveData = null;
	public String mRemaining = null;
	public String mArriveCompare = null;
	public String mArriveCompareUtc = null;
	public String mAlternateArriveCompareUtc = null;
	public String mArriveTermGate = null;
	public String mArriveWeather = null;
	public String mDivertAirport = null;
	public String mAllDivertLabels = null;
	public String mAllDivertData = null;
	public String mRecoverAirport = null;
	public String mAllRecoverLabels = null;
	public String mAllRecoverData = null;
	/**
	 * From a Flight, taken from the arrival, else the alternate arrival, else empty.
	 */
	public String mBaggage = null;
	/**
	 * Only sources that store notes fill it. The Flight constructor sets an empty string,
	 * updateFlight keeps the current text, and getHashMapParcel does not write it.
	 */
	public String mNotes = null;
	/**
	 * Holds a flag string. fixData sets 1 when no source supplied one, and the Flight constructor
	 * sets 1 directly; updateFlight leaves it untouched.
	 */
	public String mAlert = null;
	/**
	 * Set to 0 by the Flight constructor and otherwise taken as it comes from the source.
	 * updateFlight leaves it untouched, and fixData gives it no default, so it can stay null.
	 */
	public String mCalendar = null;
	/**
	 * Never keeps its source value: fixData overwrites any non-null value with one fixed tracker
	 * address, while null stays null.
	 */
	public String mMapUrl = null;
	
	/**
	 * Built by fixData from airline, flight number, departure airport and departure date when a
	 * source leaves it null. updateFlight clears it so the rebuild uses the new data.
	 */
	public String mQuery = null;
	public String mUpdated = null;
	
	public String mAircraftType = null;
	
	public String mRegionalCarrierAirlineCode = null;
	public String mRegionalFlightNumber = null;
	public String mTailNumber = null;
	public String mServiceType = null;
	public String mScheduleInfoPresent = null;
	public String mSequenceNumber = null;
	public String mNumberOfLegs = null;
	public String mDepartSchedStatus = null;
	public String mArriveSchedStatus = null;
	public String mPreviousLegAirlineCode = null;
	public String mPreviousLegFlightNumber = null;
	public String mPreviousLegSchedArrive = null;
	
	//trip info
	public String mSource = null;
	public String mBookingAgent = null;
	public String mBookingURL = null;
	public String mBookingPhone = null;
	public String mApiId = null;
	public String mSchedMatch = null;
	public String mRecordLocator = null;
	
	/**
	 * mClass through mTripApiId, like the trip fields above, are read only by the Bundle,
	 * HashMapParcel, Map and Cursor constructors. The Flight constructor and updateFlight never
	 * set them, and getHashMapParcel does not write them.
	 */
	public String mClass = null;
	public String mUpdatedUtc = null;
	public String mCreatedUtc = null;
	public String mConfirmation = null;
	public String mSuffix = null;
	public String mTripApiId = null;
	
	
	/**
	 * Normalises a freshly loaded instance and runs as the last step of each constructor that
	 * copies data and of updateFlight, after all fields are set, because the query it builds reads
	 * mAirline, mFlightNumber, mDepartAirport, mSchedDepartFull and mDepartCompare. It only fills
	 * gaps: a non-null mQuery or mAlert is kept, and the map URL is set to the same text each
	 * time, so calling it twice changes nothing further.
	 */
	private void fixData() {
		// any map url present is replaced by the fixed tracker url
		if (mMapUrl != null)
			mMapUrl = "http://tracker.example/maps/MapCGI.exe?qtype=gif";
		
		// Only a missing flag is defaulted; a stored 0 or any other value is left as it is.
		if (mAlert == null)
			// default turned on
			mAlert = "1";
		
		// The query is built only when absent, so a stored query from a Bundle, map or Cursor wins
		// over one derived from the other fields. Example: airline XX, flight number 123, airport
		// ABC and a parsed date give ?acid=XX123&depap=ABC&depdate= followed by the year,
		// two-digit month and two-digit day.
		if (mQuery == null) {
			// build the query from flight, departure airport and departure date
			StringBuilder sb = new StringBuilder();
			// Airline and flight number are joined with no separator. StringBuilder writes a null
			// String as the text null, so a missing airline or number appears as null inside acid.
			sb.append("?acid=").append(mAirline).append(mFlightNumber);
			sb.append("&depap=").append(mDepartAirport);
			// Tells the second block whether the full scheduled departure already supplied the
			// date, so at most one depdate parameter is appended.
			boolean datefound = false; 
			try {
				if (mSchedDepartFull != null) {
					// Parsing happens before anything is appended, so a parse exception here
					// leaves the query without a partial depdate; the catch below logs it and
					// datefound stays false.
					Date d = Flight.SCHEDFORMAT_FULL.parse(mSchedDepartFull);
					// Date.getYear counts from 1900, so 1900 is added back to get the calendar
					// year.
					sb.append("&depdate=").append(d.getYear() + 1900);
					// Date.getMonth is zero-based, so 1 is added, and months and days below 10 get
					// a leading zero so each is two digits. For example, getMonth 2 writes 03,
					// getDate 5 writes 05, and getDate 12 writes 12.
					if (d.getMonth() + 1 < 10)
						sb.append("0");
					sb.append(d.getMonth() + 1);
					if (d.getDate() < 10)
						sb.append("0");
					sb.append(d.getDate());
					datefound = true;
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			try {
				// Fallback: when the full scheduled departure is null or failed to parse, the date
				// comes from mDepartCompare in Flight.APIDATECOMPAREFORMAT instead. If that is
				// also null or fails, the query has no depdate at all.
				if (!datefound) {
					if (mDepartCompare != null) {
						// The fallback writes the date in the same year, month, day layout as the
						// block above, so readers of the query see one format whichever source was
						// used.
						Date d = Flight.APIDATECOMPAREFORMAT.parse(mDepartCompare);
						sb.append("&depdate=").append(d.getYear() + 1900);
						if (d.getMonth() + 1 < 10)
							sb.append("0");
						sb.append(d.getMonth() + 1);
						if (d.getDate() < 10)
							sb.append("0");
						sb.append(d.getDate());
					}
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			// Stored on the instance, so later fixData calls keep it until updateFlight clears it.
			mQuery = sb.toString();
		}
	}
	
	
	
	/**
	 * Leaves every field at its declared default of 0 or null and does not call fixData, so mAlert
	 * and mQuery stay null until the caller sets them.
	 */
	public UtilFlight() {		
	}
	
	/**
	 * Reads the keys written by populateBundle; Bundle.getString returns null and getInt returns 0
	 * for an absent key, so a Bundle lacking newer keys still loads. A null Bundle gives 0 and
	 * null everywhere, yet fixData still runs, so mAlert becomes 1 and mQuery becomes
	 * ?acid=nullnull&depap=null.
	 */
	public UtilFlight(Bundle bFlight) {
		// Each key string here is shared with populateBundle, populateIntent,
		// populateContentValues and the other readers. A key changed on one side only makes that
		// field read back as null or 0.
		mActive = bFlight != null ? bFlight.getInt("active") : 0;
		mProposed = bFlight != null ? bFlight.getInt("proposed") : 0;
		mAirline = bFlight != null ? bFlight.getString("airline") : null;
		mFlightNumber = bFlight != null ? bFlight.getString("flightnumber") : null;
		mCodeShareAirline = bFlight != null ? bFlight.getString("codeshareairline") : null;
		mCodeShareFlightNumber = bFlight != null ? bFlight.getString("codeshareflightnumber") : null;
		mAltitude = bFlight != null ? bFlight.getString("altitude") : null;
		mSpeed = bFlight != null ? bFlight.getString("speed") : null;
		mDuration = bFlight != null ? bFlight.getString("duration") : null;
		mDepartAirport = bFlight != null ? bFlight.getString("depart") : null;
		mSchedDepart = bFlight != null ? bFlight.getString("scheddepart") : null;
		mSchedDepartFull = bFlight != null ? bFlight.getString("scheddepartfull") : null;
		mDepartLabel = bFlight != null ? bFlight.getString("departlabel") : null;
		mAllDepartLabels = bFlight != null ? bFlight.getString("alldepartlabels") : null;
		mDepartData = bFlight != null ? bFlight.getString("departdata") : null;
		mAllDepartData = bFlight != null ? bFlight.getString("alldepartdata") : null;
		mDepartCompare = bFlight != null ? bFlight.getString("departcompare") : null;
		mDepartCompareUtc = bFlight != null ? bFlight.getString("departcompareutc") : null;
		mAlternateDepartCompareUtc = bFlight != null ? bFlight.getString("altdepartcompareutc") : null;
		mDepartAlertCompare = bFlight != null ? bFlight.getString("departalertcompare") : null;
		mDepartTermGate = bFlight != null ? bFlight.getString("departtermgate") : null;
		mDepartWeather = bFlight != null ? bFlight.getString("departweather") : null;
		mSchedArrive = bFlight != null ? bFlight.getString("schedarrive") : null;
		mArriveAirport = bFlight != null ? bFlight.getString("arrive") : null;
		mArriveLabel = bFlight != null ? bFlight.getString("arrivelabel") : null;
		mAllArriveLabels = bFlight != null ? bFlight.getString("allarrivalabels") : null;
		mArriveData = bFlight != null ? bFlight.getString("arrivedata") : null;
		mAllArriveData = bFlight != null ? bFlight.getString("allarrivedata") : null;
		mRemaining = bFlight != null ? bFlight.getString("remaining") : null;
		mArriveCompare = bFlight != null ? bFlight.getString("arrivecompare") : null;
		mArriveCompareUtc = bFlight != null ? bFlight.getString("arrivecompareutc") : null;
		mAlternateArriveCompareUtc = bFlight != null ? bFlight.getString("altarrivecompareutc") : null;
		mArriveTermGate = bFlight != null ? bFlight.getString("arrivetermgate") : null;
		mArriveWeather = bFlight != null ? bFlight.getString("arriveweather") : null;
		mDivertAirport = bFlight != null ? bFlight.getString("divert") : null;
		mAllDivertLabels = bFlight != null ? bFlight.getString("alldivertlabels") : null;
		mAllDivertData = bFlight != null ? bFlight.getString("alldivertdata") : null;
		mRecoverAirport = bFlight != null ? bFlight.getString("recover") : null;
		mAllRecoverLabels = bFlight != null ? bFlight.getString("allrecoverlabels") : null;
		mAllRecoverData = bFlight != null ? bFlight.getString("allrecoverdata") : null;
		mBaggage = bFlight != null ? bFlight.getString("baggage") : null;		
		mNotes = bFlight != null ? bFlight.getString("notes") : null;		
		// An absent alert gives null here, which fixData then turns into 1.
		mAlert = bFlight != null ? bFlight.getString("alert") : null;
		mCalendar = bFlight != null ? bFlight.getString("calendar") : null;
		mMapUrl = bFlight != null ? bFlight.getString("mapurl") : null;
		// A stored query is kept as is; only a missing one is rebuilt by fixData.
		mQuery = bFlight != null ? bFlight.getString("query") : null;
		mUpdated = bFlight != null ? bFlight.getString("updated") : null;
		mAircraftType = bFlight != null ? bFlight.getString("aircraft") : null;
		
		// A missing status gives null, which populateContentValues treats as not delayed.
		mFlightStatus = bFlight != null ? bFlight.getString("status") : null; 

		
		mRegionalCarrierAirlineCode = bFlight != null ? bFlight.getString("regionalcarriercode") : null;
		mRegionalFlightNumber = bFlight != null ? bFlight.getString("regionalflightnumber") : null;
		mTailNumber = bFlight != null ? bFlight.getString("tailnumber") : null;
		mServiceType = bFlight != null ? bFlight.getString("servicetype") : null;
		mScheduleInfoPresent = bFlight != null ? bFlight.getString("scheduledinfopresent") : null;
		mSequenceNumber = bFlight != null ? bFlight.getString("sequencenumber") : null;
		mNumberOfLegs = bFlight != null ? bFlight.getString("numberoflegs") : null;
		mDepartSchedStatus = bFlight != null ? bFlight.getString("departschedstatus") : null;
		mArriveSchedStatus = bFlight != null ? bFlight.getString("arriveschedstatus") : null;
		mPreviousLegAirlineCode = bFlight != null ? bFlight.getString("prevlegairlinecode") : null;
		mPreviousLegFlightNumber = bFlight != null ? bFlight.getString("prevlegflightnumber") : null;
		mPreviousLegSchedArrive = bFlight != null ? bFlight.getString("prevlegschedarrivetime") : null;
		
		//trip info
		mSource = bFlight != null ? bFlight.getString("source") : null;
		mBookingAgent = bFlight != null ? bFlight.getString("bookingagent") : null;
		mBookingURL = bFlight != null ? bFlight.getString("bookingurl") : null;
		mBookingPhone = bFlight != null ? bFlight.getString("bookingphone") : null;
		mApiId = bFlight != null ? bFlight.getString("apiid") : null;
		mSchedMatch = bFlight != null ? bFlight.getString("schedmatch") : null;
		mRecordLocator = bFlight != null ? bFlight.getString("recordlocator") : null;
		
		mClass = bFlight != null ? bFlight.getString("class") : null;
		mUpdatedUtc = bFlight != null ? bFlight.getString("updatedutc") : null;
		mCreatedUtc = bFlight != null ? bFlight.getString("createdutc") : null;
		mConfirmation = bFlight != null ? bFlight.getString("confirmation") : null;
		mSuffix = bFlight != null ? bFlight.getString("suffix") : null;
		mTripApiId = bFlight != null ? bFlight.getString("tripapiid") : null;
			
		
		fixData();
	}
	
	/**
	 * Reads the fields that getHashMapParcel writes, under the same keys. A null map leaves all
	 * defaults. The active and proposed values go through Integer.parseInt, which throws
	 * NumberFormatException for null or non-numeric text, so the map must hold both as decimal
	 * strings.
	 */
	public UtilFlight(HashMapParcel map) {
		if (map != null) {
			mActive = Integer.parseInt(map.get("active"));
			mProposed = Integer.parseInt(map.get("proposed"));
			mAirline = map.get("airline");
			mFlightNumber = map.get("flightnumber");
			mCodeShareAirline = map.get("codeshareairline");
			mCodeShareFlightNumber = map.get("codeshareflightnumber");
			mFlightStatus = map.get("status");
			mAltitude = map.get("altitude");
			mSpeed = map.get("speed");
			mDuration = map.get("duration");
			mDepartAirport = map.get("depart");
			mSchedDepart = map.get("scheddepart");
			// getHashMapParcel does not write scheddepartfull, so for maps it produced this field
			// gets whatever get returns for a missing key, and fixData then falls back to
			// mDepartCompare for the date.
			mSchedDepartFull = map.get("scheddepartfull");
			mDepartLabel = map.get("departlabel");
			mAllDepartLabels = map.get("alldepartlabels"); 
			mDepartData = map.get("departdata");
			mAllDepartData = map.get("alldepartdata");
			mDepartCompare = map.get("departcompare");
			mDepartCompareUtc = map.get("departcompareutc");
			mAlternateDepartCompareUtc = map.get("altdepartcompareutc");
			// Not read from the map, since getHashMapParcel never writes this key. The empty
			// string is non-null, so populateContentValues will not replace it with mDepartCompare
			// for a delayed flight.
			mDepartAlertCompare = "";
			mDepartTermGate = map.get("departtermgate");
			mDepartWeather = map.get("departweather");
			mSchedArrive = map.get("schedarrive");
			mArriveAirport = map.get("arrive");
			mArriveLabel = map.get("arrivelabel");
			mAllArriveLabels = map.get("allarrivalabels");
			mArriveData = map.get("arrivedata");
			mAllArriveData = map.get("allarrivedata");
			mRemaining = map.get("remaining");
			mArriveCompare = map.get("arrivecompare");
			mArriveCompareUtc = map.get("arrivecompareutc");
			mAlternateArriveCompareUtc = map.get("altarrivecompareutc");
			mArriveTermGate = map.get("arrivetermgate");
			mArriveWeather = map.get("arriveweather");
			mDivertAirport = map.get("divert");
			mAllDivertLabels = map.get("alldivertlabels");
			mAllDivertData = map.get("alldivertdata");
			mRecoverAirport = map.get("recover");
			mAllRecoverLabels = map.get("allrecoverlabels");
			mAllRecoverData = map.get("allrecoverdata");
			mBaggage = map.get("baggage");
			mNotes = map.get("notes");
			mAlert = map.get("alert");
			mCalendar = map.get("calendar");
			mMapUrl = map.get("mapurl");
			mQuery = map.get("query");
			mUpdated = map.get("updated");
			mAircraftType = map.get("aircraft");

			mRegionalCarrierAirlineCode = map.get("regionalcarriercode");
			mRegionalFlightNumber = map.get("regionalflightnumber");
			mTailNumber = map.get("tailnumber");
			mServiceType = map.get("servicetype");
			mScheduleInfoPresent = map.get("scheduledinfopresent");
			mSequenceNumber = map.get("sequencenumber");
			mNumberOfLegs = map.get("numberoflegs");
			mDepartSchedStatus = map.get("departschedstatus");
			mArriveSchedStatus = map.get("arriveschedstatus");
			mPreviousLegAirlineCode = map.get("prevlegairlinecode");
			mPreviousLegFlightNumber = map.get("prevlegflightnumber");
			mPreviousLegSchedArrive = map.get("prevlegschedarrivetime");
			
			//trip info
			mSource = map.get("source");
			mBookingAgent = map.get("bookingagent");
			mBookingURL = map.get("bookingurl");
			mBookingPhone = map.get("bookingphone");
			mApiId = map.get("apiid");
			mSchedMatch = map.get("schedmatch");
			mRecordLocator = map.get("recordlocator");
			
			mClass = map.get("class");
			mUpdatedUtc = map.get("updatedutc");
			mCreatedUtc = map.get("createdutc");
			mConfirmation = map.get("confirmation");
			mSuffix = map.get("suffix");
			mTripApiId = map.get("tripapiid");
			
			
			// Inside the null check, so a null map yields an instance whose mAlert and mQuery are
			// still null, unlike the Bundle and Map constructors.
			fixData();
		}
	}

	/**
	 * Each key is checked with containsKey, so a missing key gives null, or 0 for the two ints,
	 * and a null map gives all defaults. A present active or proposed value must be decimal text,
	 * or Integer.parseInt throws NumberFormatException out of the constructor.
	 */
	public UtilFlight(Map<String, String> map) {
		mActive = map != null && map.containsKey("active") ? Integer.parseInt(map.get("active")) : 0;
		mProposed = map != null && map.containsKey("proposed") ? Integer.parseInt(map.get("proposed")) : 0;
		mAirline = map != null && map.containsKey("airline") ? map.get("airline") : null;
		mFlightNumber = map != null && map.containsKey("flightnumber") ? map.get("flightnumber") : null;
		mCodeShareAirline = map != null && map.containsKey("codeshareairline") ? map.get("codeshareairline") : null;
		mCodeShareFlightNumber =  map != null && map.containsKey("codeshareflightnumber") ? map.get("codeshareflightnumber") : null;
		mFlightStatus =  map != null && map.containsKey("status") ? map.get("status") : null;
		mAltitude =  map != null && map.containsKey("altitude") ? map.get("altitude") : null;
		mSpeed =  map != null && map.containsKey("speed") ? map.get("speed") : null;
		mDuration =  map != null && map.containsKey("duration") ? map.get("duration") : null;
		mDepartAirport = map != null && map.containsKey("depart") ? map.get("depart") : null;
		mSchedDepart = map != null && map.containsKey("scheddepart") ? map.get("scheddepart") : null;
		mSchedDepartFull = map != null && map.containsKey("scheddepartfull") ? map.get("scheddepartfull") : null;
		mDepartLabel = map != null && map.containsKey("departlabel") ? map.get("departlabel") : null;
		mAllDepartLabels = map != null && map.containsKey("alldepartlabels") ? map.get("alldepartlabels") : null;
		mDepartData = map != null && map.containsKey("departdata") ? map.get("departdata") : null;
		mAllDepartData = map != null && map.containsKey("alldepartdata") ? map.get("alldepartdata") : null;
		mDepartCompare = map != null && map.containsKey("departcompare") ? map.get("departcompare") : null;
		mDepartCompareUtc = map != null && map.containsKey("departcompareutc") ? map.get("departcompareutc") : null;
		mAlternateDepartCompareUtc = map != null && map.containsKey("altdepartcompareutc") ? map.get("altdepartcompareutc") : null;
		mDepartAlertCompare = map != null && map.containsKey("departalertcompare") ? map.get("departalertcompare") : null;
		mDepartTermGate = map != null && map.containsKey("departtermgate") ? map.get("departtermgate") : null;
		mDepartWeather = map != null && map.containsKey("departweather") ? map.get("departweather") : null;
		mSchedArrive = map != null && map.containsKey("schedarrive")? map.get("schedarrive") : null;
		mArriveAirport = map != null && map.containsKey("arrive")? map.get("arrive") : null;
		mArriveLabel = map != null && map.containsKey("arrivelabel")? map.get("arrivelabel") : null;
		mAllArriveLabels = map != null && map.containsKey("allarrivalabels")? map.get("allarrivalabels") : null;
		mArriveData = map != null && map.containsKey("arrivedata")? map.get("arrivedata") : null;
		mAllArriveData = map != null && map.containsKey("allarrivedata") ? map.get("allarrivedata") : null;
		mRemaining = map != null && map.containsKey("remaining") ? map.get("remaining") : null;
		mArriveCompare = map != null && map.containsKey("arrivecompare") ? map.get("arrivecompare") : null;
		mArriveCompareUtc = map != null && map.containsKey("arrivecompareutc") ? map.get("arrivecompareutc") : null;
		mAlternateArriveCompareUtc = map != null && map.containsKey("altarrivecompareutc") ? map.get("altarrivecompareutc") : null;
		mArriveTermGate = map != null && map.containsKey("arrivetermgate") ? map.get("arrivetermgate") : null;
		mArriveWeather = map != null && map.containsKey("arriveweather") ? map.get("arriveweather") : null;
		mDivertAirport = map != null && map.containsKey("divert") ? map.get("divert") : null;
		mAllDivertLabels = map != null && map.containsKey("alldivertlabels") ? map.get("alldivertlabels") : null;
		mAllDivertData = map != null && map.containsKey("alldivertdata") ? map.get("alldivertdata") : null;
		mRecoverAirport = map != null && map.containsKey("recover") ? map.get("recover") : null;
		mAllRecoverLabels = map != null && map.containsKey("allrecoverlabels") ? map.get("allrecoverlabels") : null;
		mAllRecoverData = map != null && map.containsKey("allrecoverdata") ? map.get("allrecoverdata") : null;
		mBaggage = map != null && map.containsKey("baggage") ? map.get("baggage") : null;		
		mNotes = map != null && map.containsKey("notes") ? map.get("notes") : null;		
		mAlert = map != null && map.containsKey("alert") ? map.get("alert") : null;
		mCalendar = map != null && map.containsKey("calendar") ? map.get("calendar") : null;
		mMapUrl = map != null && map.containsKey("mapurl") ? map.get("mapurl") : null;
		mQuery = map != null && map.containsKey("query") ? map.get("query") : null;
		mUpdated = map != null && map.containsKey("updated") ? map.get("updated") : null;
		mAircraftType = map != null && map.containsKey("aircraft") ? map.get("aircraft") : null;
		
		// From here the same lookup goes through getValueFromMap, which returns exactly what the
		// inline conditionals above return.
		mRegionalCarrierAirlineCode = getValueFromMap("regionalcarriercode", map);
		mRegionalFlightNumber = getValueFromMap("regionalflightnumber", map);
		mTailNumber = getValueFromMap("tailnumber", map);
		mServiceType = getValueFromMap("servicetype", map);
		mScheduleInfoPresent = getValueFromMap("scheduledinfopresent", map);
		mSequenceNumber = getValueFromMap("sequencenumber", map);
		mNumberOfLegs = getValueFromMap("numberoflegs", map);
		mDepartSchedStatus = getValueFromMap("departschedstatus", map);
		mArriveSchedStatus = getValueFromMap("arriveschedstatus", map);
		mPreviousLegAirlineCode = getValueFromMap("prevlegairlinecode", map);
		mPreviousLegFlightNumber = getValueFromMap("prevlegflightnumber", map);
		mPreviousLegSchedArrive = getValueFromMap("prevlegschedarrivetime", map);
		
		//trip info
		mSource = getValueFromMap("source", map);
		mBookingAgent = getValueFromMap("bookingagent", map);
		mBookingURL = getValueFromMap("bookingurl", map);
		mBookingPhone = getValueFromMap("bookingphone", map);
		mApiId = getValueFromMap("apiid", map);
		mSchedMatch = getValueFromMap("schedmatch", map);
		mRecordLocator = getValueFromMap("recordlocator", map);
		
		mClass = getValueFromMap("class", map);
		mUpdatedUtc = getValueFromMap("updatedutc", map);
		mCreatedUtc = getValueFromMap("createdutc", map);
		mConfirmation = getValueFromMap("confirmation", map);
		mSuffix = getValueFromMap("suffix", map);
		mTripApiId = getValueFromMap("tripapiid", map);
		
		
		
		// Runs even for a null or empty map, so the result always has an alert flag and a query
		// string.
		fixData();
	}
	
	/**
	 * Returns the mapped value, or null when the map is null or lacks the key; a key mapped to
	 * null also yields null.
	 */
	protected String getValueFromMap(String key, Map<String,String>map)
	{
		return (map != null && map.containsKey(key) ? map.get(key) : null);
	}
	
	/**
	 * Reads the current row of a cursor whose columns match the names populateContentValues
	 * writes, so the cursor must already be positioned on a row. Columns up to status use
	 * getColumnIndexOrThrow without a guard, so a missing one throws IllegalArgumentException out
	 * of the constructor. The later columns are each wrapped, so a missing one only leaves its
	 * field null.
	 */
	public UtilFlight(Cursor flightCursor) {
		mActive = flightCursor.getInt(flightCursor.getColumnIndexOrThrow("active"));
		mProposed = flightCursor.getInt(flightCursor.getColumnIndexOrThrow("proposed"));
		mAirline = flightCursor.getString(flightCursor.getColumnIndexOrThrow("airline"));
		mFlightNumber = flightCursor.getString(flightCursor.getColumnIndexOrThrow("flightnumber"));
		mCodeShareAirline = flightCursor.getString(flightCursor.getColumnIndexOrThrow("codeshareairline"));
		mCodeShareFlightNumber = flightCursor.getString(flightCursor.getColumnIndexOrThrow("codeshareflightnumber"));
		mAltitude = flightCursor.getString(flightCursor.getColumnIndexOrThrow("altitude"));
		mSpeed = flightCursor.getString(flightCursor.getColumnIndexOrThrow("speed"));
		mDuration = flightCursor.getString(flightCursor.getColumnIndexOrThrow("duration"));
		mDepartAirport = flightCursor.getString(flightCursor.getColumnIndexOrThrow("depart"));
		mSchedDepart = flightCursor.getString(flightCursor.getColumnIndexOrThrow("scheddepart"));
		mDepartLabel = flightCursor.getString(flightCursor.getColumnIndexOrThrow("departlabel"));
		mAllDepartLabels = flightCursor.getString(flightCursor.getColumnIndexOrThrow("alldepartlabels"));
		mDepartData = flightCursor.getString(flightCursor.getColumnIndexOrThrow("departdata"));
		mAllDepartData = flightCursor.getString(flightCursor.getColumnIndexOrThrow("alldepartdata"));
		mDepartCompare = flightCursor.getString(flightCursor.getColumnIndexOrThrow("departcompare"));
		mDepartCompareUtc = flightCursor.getString(flightCursor.getColumnIndexOrThrow("departcompareutc"));
		mAlternateDepartCompareUtc = flightCursor.getString(flightCursor.getColumnIndexOrThrow("altdepartcompareutc"));
		// Read back as stored, including a value that populateContentValues copied from
		// mDepartCompare on an earlier save.
		mDepartAlertCompare = flightCursor.getString(flightCursor.getColumnIndexOrThrow("departalertcompare"));
		mDepartTermGate = flightCursor.getString(flightCursor.getColumnIndexOrThrow("departtermgate"));
		mDepartWeather = flightCursor.getString(flightCursor.getColumnIndexOrThrow("departweather"));
		mSchedArrive = flightCursor.getString(flightCursor.getColumnIndexOrThrow("schedarrive"));
		mArriveAirport = flightCursor.getString(flightCursor.getColumnIndexOrThrow("arrive"));
		mArriveLabel = flightCursor.getString(flightCursor.getColumnIndexOrThrow("arrivelabel"));
		mAllArriveLabels = flightCursor.getString(flightCursor.getColumnIndexOrThrow("allarrivalabels"));
		mArriveData = flightCursor.getString(flightCursor.getColumnIndexOrThrow("arrivedata"));
		mAllArriveData = flightCursor.getString(flightCursor.getColumnIndexOrThrow("allarrivedata"));
		mRemaining = flightCursor.getString(flightCursor.getColumnIndexOrThrow("remaining"));
		mArriveCompare = flightCursor.getString(flightCursor.getColumnIndexOrThrow("arrivecompare"));
		mArriveCompareUtc = flightCursor.getString(flightCursor.getColumnIndexOrThrow("arrivecompareutc"));
		mAlternateArriveCompareUtc = flightCursor.getString(flightCursor.getColumnIndexOrThrow("altarrivecompareutc"));
		mArriveTermGate = flightCursor.getString(flightCursor.getColumnIndexOrThrow("arrivetermgate"));
		mArriveWeather = flightCursor.getString(flightCursor.getColumnIndexOrThrow("arriveweather"));
		mDivertAirport = flightCursor.getString(flightCursor.getColumnIndexOrThrow("divert"));
		mAllDivertLabels = flightCursor.getString(flightCursor.getColumnIndexOrThrow("alldivertlabels"));
		mAllDivertData = flightCursor.getString(flightCursor.getColumnIndexOrThrow("alldivertdata"));
		mRecoverAirport = flightCursor.getString(flightCursor.getColumnIndexOrThrow("recover"));
		mAllRecoverLabels = flightCursor.getString(flightCursor.getColumnIndexOrThrow("allrecoverlabels"));
		mAllRecoverData = flightCursor.getString(flightCursor.getColumnIndexOrThrow("allrecoverdata"));
		mBaggage = flightCursor.getString(flightCursor.getColumnIndexOrThrow("baggage"));
		mNotes = flightCursor.getString(flightCursor.getColumnIndexOrThrow("notes"));
		mAlert = flightCursor.getString(flightCursor.getColumnIndexOrThrow("alert"));
		mCalendar = flightCursor.getString(flightCursor.getColumnIndexOrThrow("calendar"));
		mMapUrl = flightCursor.getString(flightCursor.getColumnIndexOrThrow("mapurl"));
		mQuery = flightCursor.getString(flightCursor.getColumnIndexOrThrow("query"));
		mUpdated = flightCursor.getString(flightCursor.getColumnIndexOrThrow("updated"));
		mAircraftType = flightCursor.getString(flightCursor.getColumnIndexOrThrow("aircraft"));
		
		// Last unguarded read, so the status column must exist like the ones above.
		mFlightStatus = flightCursor.getString(flightCursor.getColumnIndexOrThrow("status")); 
		// the following columns may be missing, so use try/catch to verify
		try {
			// Each try covers one column, so a missing column skips only that field and the rest
			// are still read. The empty catch discards the exception without logging.
			mSchedDepartFull = flightCursor.getString(flightCursor.getColumnIndexOrThrow("scheddepartfull"));
		}
		catch (Exception e) { }
		
		try { mRegionalCarrierAirlineCode = flightCursor.getString(flightCursor.getColumnIndexOrThrow("regionalcarriercode"));}
		catch (Exception e) { }
		
		try { mRegionalFlightNumber = flightCursor.getString(flightCursor.getColumnIndexOrThrow("regionalflightnumber"));}
		catch (Exception e) { }
		
		try { mTailNumber = flightCursor.getString(flightCursor.getColumnIndexOrThrow("tailnumber"));}
		catch (Exception e) { }
		
		try { mServiceType = flightCursor.getString(flightCursor.getColumnIndexOrThrow("servicetype"));}
		catch (Exception e) { }
		
		try { mScheduleInfoPresent = flightCursor.getString(flightCursor.getColumnIndexOrThrow("scheduledinfopresent"));}
		catch (Exception e) { }

		try { mSequenceNumber = flightCursor.getString(flightCursor.getColumnIndexOrThrow("sequencenumber"));}
		catch (Exception e) { }
		
		try { mNumberOfLegs = flightCursor.getString(flightCursor.getColumnIndexOrThrow("numberoflegs"));}
		catch (Exception e) { }
		
		try { mDepartSchedStatus = flightCursor.getString(flightCursor.getColumnIndexOrThrow("departschedstatus"));}
		catch (Exception e) { }
		
		try { mArriveSchedStatus = flightCursor.getString(flightCursor.getColumnIndexOrThrow("arriveschedstatus"));}
		catch (Exception e) { }
		
		try { mPreviousLegAirlineCode = flightCursor.getString(flightCursor.getColumnIndexOrThrow("prevlegairlinecode"));}
		catch (Exception e) { }
		
		try { mPreviousLegFlightNumber = flightCursor.getString(flightCursor.getColumnIndexOrThrow("prevlegflightnumber"));}
		catch (Exception e) { }
		
		try { mPreviousLegSchedArrive = flightCursor.getString(flightCursor.getColumnIndexOrThrow("prevlegschedarrivetime"));}
		catch (Exception e) { }

		try { mSource = flightCursor.getString(flightCursor.getColumnIndexOrThrow("source"));}
		catch (Exception e) { }
		
		try { mBookingAgent = flightCursor.getString(flightCursor.getColumnIndexOrThrow("bookingagent"));}
		catch (Exception e) { }
		
		try { mBookingURL = flightCursor.getString(flightCursor.getColumnIndexOrThrow("bookingurl"));}
		catch (Exception e) { }
		
		try { mBookingPhone = flightCursor.getString(flightCursor.getColumnIndexOrThrow("bookingphone"));}
		catch (Exception e) { }
		
		try { mApiId = flightCursor.getString(flightCursor.getColumnIndexOrThrow("apiid"));}
		catch (Exception e) { }

		try { mSchedMatch = flightCursor.getString(flightCursor.getColumnIndexOrThrow("schedmatch"));}
		catch (Exception e) { }
		
		try { mRecordLocator = flightCursor.getString(flightCursor.getColumnIndexOrThrow("recordlocator"));}
		catch (Exception e) { }
		
		try { mClass = flightCursor.getString(flightCursor.getColumnIndexOrThrow("class"));}
		catch (Exception e) { }
		
		try { mUpdatedUtc = flightCursor.getString(flightCursor.getColumnIndexOrThrow("updatedutc"));}
		catch (Exception e) { }
		
		try { mCreatedUtc = flightCursor.getString(flightCursor.getColumnIndexOrThrow("createdutc"));}
		catch (Exception e) { }
		
		try { mConfirmation = flightCursor.getString(flightCursor.getColumnIndexOrThrow("confirmation"));}
		catch (Exception e) { }
		
		try { mSuffix = flightCursor.getString(flightCursor.getColumnIndexOrThrow("suffix"));}
		catch (Exception e) { }
		
		try { mTripApiId = flightCursor.getString(flightCursor.getColumnIndexOrThrow("tripapiid"));}
		catch (Exception e) { }
		
		fixData();
	}

	/**
	 * Copies the live data of a parsed Flight; a null flight leaves all defaults. Notes, alert and
	 * calendar get fixed starting values here. The trip fields and mQuery stay null, so fixData
	 * builds the query from the copied airline, flight and dates.
	 */
	public UtilFlight(Context cContext, Flight flight) {
		if (flight != null) {
			mActive = flight.getActive();
			mProposed = flight.getProposed(); 
			mAirline = flight.getAirlineCode();
			mFlightNumber = flight.getFlightNumber();
			mCodeShareAirline = flight.getCodeShareAirline();
			mCodeShareFlightNumber = flight.getCodeShareFlightNumber();
			mFlightStatus = flight.getFlightStatus();
			mAltitude = flight.getAltitude();
			mSpeed = flight.getSpeed();
			mDuration = flight.getDuration();
			// The airport code comes from the departure, else the alternate departure, else an
			// empty string. The terminal gate below follows the same order, as do arrival airport,
			// arrival gate and baggage on the arrival side.
			mDepartAirport = 
				flight.getDeparture() != null ? 
					flight.getDeparture().getAirportCode() : 
					flight.getAlternateDeparture() != null ? 
							flight.getAlternateDeparture().getAirportCode() : "";
			mDepartCompare = flight.getDepartCompare();
			mDepartCompareUtc = flight.getDepartCompareUtc();
			mAlternateDepartCompareUtc = flight.getAlternateDepartCompareUtc();
			// Starts as an empty string, which is non-null, so populateContentValues will not copy
			// mDepartCompare into it for a delayed flight built this way.
			mDepartAlertCompare = "";
			mSchedDepart = flight.getSchedDepart();
			mSchedDepartFull = flight.getSchedDepartFull();
			mDepartLabel = flight.getDepartLabel();
			mAllDepartLabels = flight.getAllDepartLabels();
			mDepartData = flight.getDepartData();
			mAllDepartData = flight.getAllDepartData();
			mDepartTermGate = 
				flight.getDeparture() != null ? flight.getDeparture().getTerminalGate() : 
					flight.getAlternateDeparture() != null ? flight.getAlternateDeparture().getTerminalGate() : "";
			mDepartWeather = flight.getDepartWeather();
			mSchedArrive = flight.getSchedArrive();
			mArriveAirport = flight.getArrival() != null ? 
					flight.getArrival().getAirportCode() :
					flight.getAlternateArrival() != null ? 
							flight.getAlternateArrival().getAirportCode() : "";
			mArriveLabel = flight.getArriveLabel();
			mAllArriveLabels = flight.getAllArriveLabels();
			mArriveData = flight.getArriveData();
			mAllArriveData = flight.getAllArriveData();
			mRemaining = flight.getTimeRemaining();
			mArriveCompare = flight.getArriveCompare();
			mArriveCompareUtc = flight.getArriveCompareUtc();
			mAlternateArriveCompareUtc = flight.getAlternateArriveCompareUtc();
			mArriveTermGate = 
				flight.getArrival() != null ? flight.getArrival().getTerminalGate() :
					flight.getAlternateArrival() != null ? flight.getAlternateArrival().getTerminalGate() : "";
			mArriveWeather = flight.getArriveWeather();
			mDivertAirport = flight.getDivertAirport();
			mAllDivertLabels = flight.getAllDivertLabels();
			mAllDivertData = flight.getAllDivertData();
			mRecoverAirport = flight.getRecoverAirport();
			mAllRecoverLabels = flight.getAllRecoverLabels();
			mAllRecoverData = flight.getAllRecoverData();
			mNotes = ""; // can't get notes from flight object
			// Set directly to 1, so fixData's alert default never applies on this path; calendar
			// starts at 0.
			mAlert = "1";
			mCalendar = "0";
			mBaggage = flight.getArrival() != null ? flight.getArrival().getBaggage() :
				flight.getAlternateArrival() != null ? flight.getAlternateArrival().getBaggage() : "";	
			// A non-null map URL from the Flight is replaced by fixData's fixed address.
			mMapUrl = flight.getMapUrl();
			mUpdated = flight.getUpdated();
			mAircraftType = flight.getAircraftTypeCode();
			
			mRegionalCarrierAirlineCode = flight.getRegionalCarrierAirlineCode();
			mRegionalFlightNumber = flight.getRegionalCarrierFlightNumber();
			mTailNumber = flight.getTailNumber();
			mServiceType = flight.getServiceType();
			mScheduleInfoPresent = flight.getScheduleInfoPresent();
			mSequenceNumber = flight.getSequenceNumber();
			mNumberOfLegs = flight.getNumberOfLegs();
			mDepartSchedStatus = flight.getDepartSchedStatus();
			mArriveSchedStatus = flight.getArriveSchedStatus();
			mPreviousLegAirlineCode = flight.getPreviousLegAirlineCode();
			mPreviousLegFlightNumber = flight.getPreviousLegFlightNumber();
			mPreviousLegSchedArrive = flight.getPreviousLegSchedArrive();

			
			// Also inside the null check, so a null flight leaves mAlert and mQuery null.
			fixData();
		}
	}
	

	
	/**
	 * Refreshes the flight data fields from a newer Flight. Notes, alert, calendar,
	 * mDepartAlertCompare and all trip fields keep their values, and a null flight changes
	 * nothing.
	 */
	public void updateFlight(Flight flight) {
		if (flight != null) {
			mActive = flight.getActive();
			mProposed = flight.getProposed();
			mAirline = flight.getAirlineCode();
			mFlightNumber = flight.getFlightNumber();
			mCodeShareAirline = flight.getCodeShareAirline();
			mCodeShareFlightNumber = flight.getCodeShareFlightNumber();
			mFlightStatus = flight.getFlightStatus();
			mAltitude = flight.getAltitude();
			mSpeed = flight.getSpeed();
			mDuration = flight.getDuration();
			// Uses the same departure, alternate departure, empty-string fallback as the
			// constructor, applied to airport and gate here and to the arrival side below.
			mDepartAirport = 
				flight.getDeparture() != null ? 
						flight.getDeparture().getAirportCode() :
							flight.getAlternateDeparture() != null ? flight.getAlternateDeparture().getAirportCode() : "";
			mDepartCompare = flight.getDepartCompare();
			mDepartCompareUtc = flight.getDepartCompareUtc();
			mAlternateDepartCompareUtc = flight.getAlternateDepartCompareUtc();
			mSchedDepart = flight.getSchedDepart();
			mSchedDepartFull = flight.getSchedDepartFull();
			mDepartLabel = flight.getDepartLabel();
			mAllDepartLabels = flight.getAllDepartLabels();
			mDepartData = flight.getDepartData();
			mAllDepartData = flight.getAllDepartData();
			mDepartTermGate = 
				flight.getDeparture() != null ? flight.getDeparture().getTerminalGate() :
					flight.getAlternateDeparture() != null ? flight.getAlternateDeparture().getTerminalGate() : "";
				mDepartWeather = flight.getDepartWeather();
			mSchedArrive = flight.getSchedArrive();
			mArriveAirport = flight.getArrival() != null ? 
				flight.getArrival().getAirportCode() : 
					flight.getAlternateArrival() != null ? flight.getAlternateArrival().getAirportCode() : "";
			mArriveLabel = flight.getArriveLabel();
			mAllArriveLabels = flight.getAllArriveLabels();
			mArriveData = flight.getArriveData();
			mAllArriveData = flight.getAllArriveData();
			mRemaining = flight.getTimeRemaining();
			mArriveCompare = flight.getArriveCompare();
			mArriveCompareUtc = flight.getArriveCompareUtc();
			mAlternateArriveCompareUtc = flight.getAlternateArriveCompareUtc();
			mArriveTermGate = 
					flight.getArrival() != null ? flight.getArrival().getTerminalGate() :
							flight.getAlternateArrival() != null ? flight.getAlternateArrival().getTerminalGate() : "";
			mArriveWeather = flight.getArriveWeather();
			mDivertAirport = flight.getDivertAirport();
			mAllDivertLabels = flight.getAllDivertLabels();
			mAllDivertData = flight.getAllDivertData();
			mRecoverAirport = flight.getRecoverAirport();
			mAllRecoverLabels = flight.getAllRecoverLabels();
			mAllRecoverData = flight.getAllRecoverData();
			// notes, alert and calendar are kept as they are
			mBaggage = flight.getArrival() != null ? flight.getArrival().getBaggage() :
					flight.getAlternateArrival() != null ? flight.getAlternateArrival().getBaggage() : "";		
			// The incoming map URL is again replaced by fixData when non-null.
			mMapUrl = flight.getMapUrl();
			mUpdated = flight.getUpdated();
			mAircraftType = flight.getAircraftTypeCode();
			
			mRegionalCarrierAirlineCode = flight.getRegionalCarrierAirlineCode();
			mRegionalFlightNumber = flight.getRegionalCarrierFlightNumber();
			mTailNumber = flight.getTailNumber();
			mServiceType = flight.getServiceType();
			mScheduleInfoPresent = flight.getScheduleInfoPresent();
			mSequenceNumber = flight.getSequenceNumber();
			mNumberOfLegs = flight.getNumberOfLegs();
			mDepartSchedStatus = flight.getDepartSchedStatus();
			mArriveSchedStatus = flight.getArriveSchedStatus();
			mPreviousLegAirlineCode = flight.getPreviousLegAirlineCode();
			mPreviousLegFlightNumber = flight.getPreviousLegFlightNumber();
			mPreviousLegSchedArrive = flight.getPreviousLegSchedArrive();
			// Clearing the query before fixData forces a rebuild from the new airline, flight
			// number, airport and departure date. Without this the old query would survive, since
			// fixData only fills a null query.
			mQuery = null;
			fixData();
		}
	}


	/**
	 * Writes every field as an extra under the keys the Bundle constructor reads, with active and
	 * proposed as ints to match its getInt calls. Null strings are written as null extras. Returns
	 * the same Intent so the call can be chained.
	 */
	public Intent populateIntent(Intent iFlight) {
		iFlight.putExtra("active", mActive);
		iFlight.putExtra("proposed", mProposed);
		iFlight.putExtra("airline", mAirline);
		iFlight.putExtra("flightnumber", mFlightNumber);
		iFlight.putExtra("codeshareairline", mCodeShareAirline);
		iFlight.putExtra("codeshareflightnumber", mCodeShareFlightNumber);
		iFlight.putExtra("status", mFlightStatus);
		iFlight.putExtra("altitude", mAltitude);
		iFlight.putExtra("speed", mSpeed);
		iFlight.putExtra("duration", mDuration);
		iFlight.putExtra("depart", mDepartAirport);
		iFlight.putExtra("scheddepart", mSchedDepart);
		iFlight.putExtra("scheddepartfull", mSchedDepartFull);
		iFlight.putExtra("departlabel", mDepartLabel);
		iFlight.putExtra("alldepartlabels", mAllDepartLabels);
		iFlight.putExtra("departdata", mDepartData);
		iFlight.putExtra("alldepartdata", mAllDepartData);
		iFlight.putExtra("departcompare", mDepartCompare);
		iFlight.putExtra("departcompareutc", mDepartCompareUtc);
		iFlight.putExtra("altdepartcompareutc", mAlternateDepartCompareUtc);
		iFlight.putExtra("departalertcompare", mDepartAlertCompare);
		iFlight.putExtra("departtermgate", mDepartTermGate);
		iFlight.putExtra("departweather", mDepartWeather);
		iFlight.putExtra("schedarrive", mSchedArrive);
		iFlight.putExtra("arrive", mArriveAirport);
		iFlight.putExtra("arrivelabel", mArriveLabel);
		iFlight.putExtra("allarrivalabels", mAllArriveLabels);
		iFlight.putExtra("arrivedata", mArriveData);
		iFlight.putExtra("allarrivedata", mAllArriveData);
		iFlight.putExtra("remaining", mRemaining);
		iFlight.putExtra("arrivecompare", mArriveCompare);
		iFlight.putExtra("arrivecompareutc", mArriveCompareUtc);
		iFlight.putExtra("altarrivecompareutc", mAlternateArriveCompareUtc);
		iFlight.putExtra("arrivetermgate", mArriveTermGate);
		iFlight.putExtra("arriveweather", mArriveWeather);
		iFlight.putExtra("divert", mDivertAirport);
		iFlight.putExtra("alldivertlabels", mAllDivertLabels);
		iFlight.putExtra("alldivertdata", mAllDivertData);
		iFlight.putExtra("recover", mRecoverAirport);
		iFlight.putExtra("allrecoverlabels", mAllRecoverLabels);
		iFlight.putExtra("allrecoverdata", mAllRecoverData);
		iFlight.putExtra("baggage", mBaggage);
		iFlight.putExtra("notes", mNotes);
		iFlight.putExtra("alert", mAlert);
		iFlight.putExtra("calendar", mCalendar);
		iFlight.putExtra("mapurl", mMapUrl);
		iFlight.putExtra("query", mQuery);
		iFlight.putExtra("updated", mUpdated);
		iFlight.putExtra("aircraft", mAircraftType);
		
		iFlight.putExtra("regionalcarriercode", mRegionalCarrierAirlineCode);
		iFlight.putExtra("regionalflightnumber", mRegionalFlightNumber);
		iFlight.putExtra("tailnumber", mTailNumber);
		iFlight.putExtra("servicetype", mServiceType);
		iFlight.putExtra("scheduledinfopresent", mScheduleInfoPresent);
		iFlight.putExtra("sequencenumber", mSequenceNumber);
		iFlight.putExtra("numberoflegs", mNumberOfLegs);
		iFlight.putExtra("departschedstatus", mDepartSchedStatus);
		iFlight.putExtra("arriveschedstatus", mArriveSchedStatus);
		iFlight.putExtra("prevlegairlinecode", mPreviousLegAirlineCode);
		iFlight.putExtra("prevlegflightnumber", mPreviousLegFlightNumber);
		iFlight.putExtra("prevlegschedarrivetime", mPreviousLegSchedArrive);
		
		//trip info
		iFlight.putExtra("source", mSource);
		iFlight.putExtra("bookingagent", mBookingAgent);
		iFlight.putExtra("bookingurl", mBookingURL);
		iFlight.putExtra("bookingphone", mBookingPhone);
		iFlight.putExtra("apiid", mApiId);
		iFlight.putExtra("schedmatch", mSchedMatch);
		iFlight.putExtra("recordlocator", mRecordLocator);
		
		iFlight.putExtra("class", mClass);
		iFlight.putExtra("updatedutc", mUpdatedUtc);
		iFlight.putExtra("createdutc", mCreatedUtc);
		iFlight.putExtra("confirmation", mConfirmation);
		iFlight.putExtra("suffix", mSuffix);
		iFlight.putExtra("tripapiid", mTripApiId);
		
	
			
		return iFlight;
	}
	
	/**
	 * Writes every field under the column names the Cursor constructor reads and returns the same
	 * ContentValues. Unlike the other writers, it can also change the instance, as the departure
	 * alert step below shows.
	 */
	public ContentValues populateContentValues(ContentValues values) {
		// active and proposed go in as integers, matching the Cursor constructor's getInt reads.
		values.put("active", mActive);
		values.put("proposed", mProposed);
		values.put("airline", mAirline);
		values.put("flightnumber", mFlightNumber);
		values.put("codeshareairline", mCodeShareAirline);
		values.put("codeshareflightnumber", mCodeShareFlightNumber);
		values.put("status", mFlightStatus);
		values.put("altitude", mAltitude);
		values.put("speed", mSpeed);
		values.put("duration", mDuration);
		values.put("depart", mDepartAirport);
		values.put("scheddepart", mSchedDepart);
		values.put("scheddepartfull", mSchedDepartFull);
		values.put("departlabel", mDepartLabel);
		values.put("alldepartlabels", mAllDepartLabels);
		values.put("departdata", mDepartData);
		values.put("alldepartdata", mAllDepartData);
		values.put("departcompare", mDepartCompare);
		values.put("departcompareutc", mDepartCompareUtc);
		values.put("altdepartcompareutc", mAlternateDepartCompareUtc);
		// When no alert comparison value exists yet and the status starts with Delayed, the
		// current mDepartCompare is copied into the field itself, not only into values. It
		// persists, so later saves keep that first delayed value rather than a newer
		// mDepartCompare. startsWith is case-sensitive: a null field with status Delayed 20 min
		// takes mDepartCompare, while On Time or lower-case delayed leaves it null.
		if (mDepartAlertCompare == null && mFlightStatus != null && mFlightStatus.startsWith("Delayed"))
			mDepartAlertCompare = mDepartCompare;
		// Written after the possible update above, so the stored column and the field agree.
		values.put("departalertcompare", mDepartAlertCompare);
		values.put("departtermgate", mDepartTermGate);
		values.put("departweather", mDepartWeather);
		values.put("schedarrive", mSchedArrive);
		values.put("arrive", mArriveAirport);
		values.put("arrivelabel", mArriveLabel);
		values.put("allarrivalabels", mAllArriveLabels);
		values.put("arrivedata", mArriveData);
		values.put("allarrivedata", mAllArriveData);
		values.put("remaining", mRemaining);
		values.put("arrivecompare", mArriveCompare);
		values.put("arrivecompareutc", mArriveCompareUtc);
		values.put("altarrivecompareutc", mAlternateArriveCompareUtc);
		values.put("arrivetermgate", mArriveTermGate);
		values.put("arriveweather", mArriveWeather);
		values.put("divert", mDivertAirport);
		values.put("alldivertlabels", mAllDivertLabels);
		values.put("alldivertdata", mAllDivertData);
		values.put("recover", mRecoverAirport);
		values.put("allrecoverlabels", mAllRecoverLabels);
		values.put("allrecoverdata", mAllRecoverData);
		values.put("baggage", mBaggage);
		values.put("notes", mNotes);
		values.put("alert", mAlert);
		values.put("calendar", mCalendar);
		values.put("mapurl", mMapUrl);
		values.put("query", mQuery);
		values.put("updated", mUpdated);
		values.put("aircraft", mAircraftType);
		
		values.put("regionalcarriercode", mRegionalCarrierAirlineCode);
		values.put("regionalflightnumber", mRegionalFlightNumber);
		values.put("tailnumber", mTailNumber);
		values.put("servicetype", mServiceType);
		values.put("scheduledinfopresent", mScheduleInfoPresent);
		values.put("sequencenumber", mSequenceNumber);	
		values.put("numberoflegs", mNumberOfLegs);
		values.put("departschedstatus", mDepartSchedStatus);
		values.put("arriveschedstatus", mArriveSchedStatus);
		values.put("prevlegairlinecode", mPreviousLegAirlineCode);
		values.put("prevlegflightnumber", mPreviousLegFlightNumber);
		values.put("prevlegschedarrivetime", mPreviousLegSchedArrive);
		
		//trip info
		values.put("source", mSource);
		values.put("bookingagent", mBookingAgent);
		values.put("bookingurl", mBookingURL);
		values.put("bookingphone", mBookingPhone);
		values.put("apiid", mApiId);
		values.put("schedmatch", mSchedMatch);
		values.put("recordlocator", mRecordLocator);
		
		values.put("class", mClass);
		values.put("updatedutc", mUpdatedUtc);
		values.put("createdutc", mCreatedUtc);
		values.put("confirmation", mConfirmation);
		values.put("suffix", mSuffix);
		values.put("tripapiid", mTripApiId);
		
		return values;
	}
	
	/**
	 * Mirrors the Bundle constructor: same keys, putInt for the two ints and putString for the
	 * rest. Returns the same Bundle for chaining.
	 */
	public Bundle populateBundle(Bundle bFlight) {
		bFlight.putInt("active", mActive);
		bFlight.putInt("proposed", mProposed);
		bFlight.putString("airline", mAirline);
		bFlight.putString("flightnumber", mFlightNumber);
		bFlight.putString("codeshareairline", mCodeShareAirline);
		bFlight.putString("codeshareflightnumber", mCodeShareFlightNumber);
		bFlight.putString("status", mFlightStatus);
		bFlight.putString("altitude", mAltitude);
		bFlight.putString("speed", mSpeed);
		bFlight.putString("duration", mDuration);
		bFlight.putString("depart", mDepartAirport);
		bFlight.putString("scheddepart", mSchedDepart);
		bFlight.putString("scheddepartfull", mSchedDepartFull);
		bFlight.putString("departlabel", mDepartLabel);
		bFlight.putString("alldepartlabels", mAllDepartLabels);
		bFlight.putString("departdata", mDepartData);
		bFlight.putString("alldepartdata", mAllDepartData);
		bFlight.putString("departcompare", mDepartCompare);
		bFlight.putString("departcompareutc", mDepartCompareUtc);
		bFlight.putString("altdepartcompareutc", mAlternateDepartCompareUtc);
		bFlight.putString("departalertcompare", mDepartAlertCompare);
		bFlight.putString("departtermgate", mDepartTermGate);
		bFlight.putString("departweather", mDepartWeather);
		bFlight.putString("schedarrive", mSchedArrive);
		bFlight.putString("arrive", mArriveAirport);
		bFlight.putString("arrivelabel", mArriveLabel);
		bFlight.putString("allarrivalabels", mAllArriveLabels);
		bFlight.putString("arrivedata", mArriveData);
		bFlight.putString("allarrivedata", mAllArriveData);
		bFlight.putString("remaining", mRemaining);
		bFlight.putString("arrivecompare", mArriveCompare);
		bFlight.putString("arrivecompareutc", mArriveCompareUtc);
		bFlight.putString("altarrivecompareutc", mAlternateArriveCompareUtc);
		bFlight.putString("arrivetermgate", mArriveTermGate);
		bFlight.putString("arriveweather", mArriveWeather);
		bFlight.putString("divert", mDivertAirport);
		bFlight.putString("alldivertlabels", mAllDivertLabels);
		bFlight.putString("alldivertdata", mAllDivertData);
		bFlight.putString("recover", mRecoverAirport);
		bFlight.putString("allrecoverlabels", mAllRecoverLabels);
		bFlight.putString("allrecoverdata", mAllRecoverData);
		bFlight.putString("baggage", mBaggage);
		bFlight.putString("notes", mNotes);
		bFlight.putString("alert", mAlert);
		bFlight.putString("calendar", mCalendar);
		bFlight.putString("mapurl", mMapUrl);
		bFlight.putString("query", mQuery);
		bFlight.putString("updated", mUpdated);
		bFlight.putString("aircraft", mAircraftType);
		
		bFlight.putString("regionalcarriercode", mRegionalCarrierAirlineCode);
		bFlight.putString("regionalflightnumber", mRegionalFlightNumber);
		bFlight.putString("tailnumber", mTailNumber);
		bFlight.putString("servicetype", mServiceType);
		bFlight.putString("scheduledinfopresent", mScheduleInfoPresent);
		bFlight.putString("sequencenumber", mSequenceNumber);
		bFlight.putString("numberoflegs", mNumberOfLegs);
		bFlight.putString("departschedstatus", mDepartSchedStatus);
		bFlight.putString("arriveschedstatus", mArriveSchedStatus);
		bFlight.putString("prevlegairlinecode", mPreviousLegAirlineCode);
		bFlight.putString("prevlegflightnumber", mPreviousLegFlightNumber);
		bFlight.putString("prevlegschedarrivetime", mPreviousLegSchedArrive);
		
		//trip info
		bFlight.putString("source", mSource);
		bFlight.putString("bookingagent", mBookingAgent);
		bFlight.putString("bookingurl", mBookingURL);
		bFlight.putString("bookingphone", mBookingPhone);
		bFlight.putString("apiid", mApiId);
		bFlight.putString("schedmatch", mSchedMatch);
		bFlight.putString("recordlocator", mRecordLocator);
		
		bFlight.putString("class", mClass);
		bFlight.putString("updatedutc", mUpdatedUtc);
		bFlight.putString("createdutc", mCreatedUtc);
		bFlight.putString("confirmation", mConfirmation);
		bFlight.putString("suffix", mSuffix);
		bFlight.putString("tripapiid", mTripApiId);
		
		return bFlight;
	}
	
	// only a subset of the values is put
	public HashMapParcel getHashMapParcel() {
		// Leaves out notes, scheddepartfull, departalertcompare, the all-label and all-data
		// strings and every trip field, so an instance rebuilt through the HashMapParcel
		// constructor does not get those back from this map.
		HashMapParcel hmap = new HashMapParcel();
		// The ints go in as decimal strings because the HashMapParcel constructor parses them back
		// with Integer.parseInt; mActive 1 is stored as the text 1 and read back as the int 1.
		hmap.put("active", Integer.toString(mActive));
		hmap.put("proposed", Integer.toString(mProposed));
		hmap.put("airline", mAirline);
		hmap.put("flightnumber", mFlightNumber);
		hmap.put("codeshareairline", mCodeShareAirline);
		hmap.put("codeshareflightnumber", mCodeShareFlightNumber);
		hmap.put("status", mFlightStatus);
		hmap.put("altitude", mAltitude);
		hmap.put("speed", mSpeed);
		hmap.put("duration", mDuration);
		hmap.put("depart", mDepartAirport);
		hmap.put("scheddepart", mSchedDepart);
		hmap.put("departlabel", mDepartLabel);
		hmap.put("departdata", mDepartData);
		hmap.put("departcompare", mDepartCompare);
		hmap.put("departcompareutc", mDepartCompareUtc);
		hmap.put("altdepartcompareutc", mAlternateDepartCompareUtc);
		hmap.put("departtermgate", mDepartTermGate);
		hmap.put("departweather", mDepartWeather);
		hmap.put("schedarrive", mSchedArrive);
		hmap.put("arrive", mArriveAirport);
		hmap.put("arrivelabel", mArriveLabel);
		hmap.put("arrivedata", mArriveData);
		hmap.put("remaining", mRemaining);
		hmap.put("arrivecompare", mArriveCompare);
		hmap.put("arrivecompareutc", mArriveCompareUtc);
		hmap.put("altarrivecompareutc", mAlternateArriveCompareUtc);
		hmap.put("arrivetermgate", mArriveTermGate);
		hmap.put("arriveweather", mArriveWeather);
		hmap.put("divert", mDivertAirport);
		hmap.put("recover", mRecoverAirport);
		hmap.put("baggage", mBaggage);
		// Alert and calendar are carried, so these user flags survive this form even though notes
		// do not.
		hmap.put("alert", mAlert);
		hmap.put("calendar", mCalendar);
		hmap.put("mapurl", mMapUrl);
		// The query is included, so the HashMapParcel constructor keeps it instead of having
		// fixData rebuild it.
		hmap.put("query", mQuery);
		hmap.put("updated", mUpdated);
		hmap.put("aircraft", mAircraftType);
		
		hmap.put("regionalcarriercode", mRegionalCarrierAirlineCode);
		hmap.put("regionalflightnumber", mRegionalFlightNumber);
		hmap.put("tailnumber", mTailNumber);
		hmap.put("servicetype", mServiceType);
		hmap.put("scheduledinfopresent", mScheduleInfoPresent);
		hmap.put("sequencenumber", mSequenceNumber);
		hmap.put("numberoflegs", mNumberOfLegs);
		hmap.put("departschedstatus", mDepartSchedStatus);
		hmap.put("arriveschedstatus", mArriveSchedStatus);
		hmap.put("prevlegairlinecode", mPreviousLegAirlineCode);
		hmap.put("prevlegflightnumber", mPreviousLegFlightNumber);
		hmap.put("prevlegschedarrivetime", mPreviousLegSchedArrive);
		
		return hmap;
	}
	
}
