/*
 * Holds one flight's data as public fields and converts it between the app's formats: Bundle,
 * Cursor row, parsed Flight object, HashMapParcel and plain string map on the way in, and Intent
 * extras, ContentValues, Bundle and HashMapParcel on the way out. Every filling constructor except
 * the default one ends by calling fixData, which defaults the alert flag, rewrites any map URL and
 * builds the lookup query when none is present. updateFlight refreshes only the fields a Flight
 * carries and clears the query so fixData rebuilds it. The populate methods write each field under
 * the same key its readers use, so those key strings have to stay identical in every method.
 */
package com.belnovia.flightview;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.belnovia.fvxml.Flight;

import java.util.Date;
import java.util.Map;

/**
 * A mutable flight record whose fields are public and are read and written directly by callers. It
 * has no validation, so any field may be null after construction, except mAlert and mQuery once
 * fixData has run.
 */
public class UtilFlight {

	/**
	 * Status texts kept as constants. The two past-flight values differ only by the space, so a
	 * caller comparing against one will not match the other.
	 */
	public static final String STATUS_PASTFLIGHT = "Past Flight";
	public static final String STATUS_PASTFLIGHT2 = "PastFlight";
	public static final String STATUS_ARRIVED = "Arrived";
	public static final String STATUS_ARRIVED_DIVERTED = "Arrived - Diverted";
	public static final String STATUS_ARRIVED_RECOVERED = "Arrived - Recovered";
	public static final String STATUS_LANDED = "Landed";
	public static final String STATUS_LANDED_DIVERTED = "Landed - Divered";
	public static final String STATUS_LANDED_RECOVERED = "Landed - Recovered";
	public static final String STATUS_CANCELED = "Cancelled";
	public static final String STATUS_UNMATCHED = "Unmatched Flight - No Status";
	
	/**
	 * The only two int fields. Bundle, Intent and ContentValues carry them as ints. The two map
	 * forms carry them as decimal text, which the map and parcel constructors turn back into ints
	 * with Integer.parseInt.
	 */
	public int mActive;
	public int mProposed;
	public String mAirline;
	public String mFlightNumber;
	public String mCodeShareAirline;
	public String mCodeShareFlightNumber; 
	public String mFlightStatus;
	public String mAltitude;
	public String mSpeed;
	public String mDuration;
	public String mDepartAirport;
	public String mSchedDepart;
	public String mSchedDepartFull;
	public String mDepartLabel;
	public String mAllDepartLabels;
	public String mDepartData;
	public String mAllDepartData;
	/**
	 * Local departure compare value. fixData falls back to it for the query date when
	 * mSchedDepartFull is null or fails to parse.
	 */
	public String mDepartCompare;
	public String mDepartCompareUtc;
	public String mAlternateDepartCompareUtc;
	/**
	 * Starts out null, or empty from the Flight and parcel constructors. populateContentValues
	 * copies mDepartCompare into it for a delayed flight only while it is still null.
	 */
	public String mDepartAlertCompare;
	public String mDepartTermGate;
	public String mDepartWeather;
	public String mSchedArrive;
	public String mArriveAirport;
	public String mArriveLabel;
	public String mAllArriveLabels;
	public String mArriveData;
	public String mAllArriveData;
	public String mRemaining;
	public String mArriveCompare;
	public String mArriveCompareUtc;
	public String mAlternateArriveCompareUtc;
	public String mArriveTermGate;
	public String mArriveWeather;
	public String mDivertAirport;
	public String mAllDivertLabels;
	public String mAllDivertData;
	public String mRecoverAirport;
	public String mAllRecoverLabels;
	public String mAllRecoverData;
	public String mBaggage;
	public String mNotes;
	/**
	 * Alert flag held as text. fixData sets it to "1" whenever it is null, so after any filling
	 * constructor it is non-null.
	 */
	public String mAlert;
	public String mCalendar;
	/**
	 * fixData replaces any non-null value with one fixed address. A null value stays null.
	 */
	public String mMapUrl;
	/**
	 * Lookup query text of the form ?acid=<airline><number>&depap=<airport>[&depdate=yyyyMMdd].
	 * fixData builds it when null, and updateFlight nulls it so that a refresh rebuilds it.
	 */
	public String mQuery;
	public String mUpdated;
	public String mAircraftType;
	public String mRegionalCarrierAirlineCode;
	public String mRegionalFlightNumber;
	public String mTailNumber;
	public String mServiceType;
	public String mScheduleInfoPresent;
	public String mSequenceNumber;
	public String mNumberOfLegs;
	public String mDepartSchedStatus;
	public String mArriveSchedStatus;
	public String mPreviousLegAirlineCode;
	public String mPreviousLegFlightNumber;
	public String mPreviousLegSchedArrive;
	public String mSource;
	public String mBookingAgent;
	public String mBookingURL;
	public String mBookingPhone;
	public String mApiId;
	public String mSchedMatch;
    public String mRecordLocator;
    public String mClass;
    public String mUpdatedUtc;
    public String mCreatedUtc;
    public String mConfirmation;
    public String mSuffix;
    public String mTripApiId;
	
	/**
	 * Default constructor.
	 */
	public UtilFlight() {
		// Leaves every field empty and does not call fixData, so unlike the other constructors
		// mAlert and mQuery stay null here.
		mActive = 0;
		mProposed = 0;
		mAirline = null;
		mFlightNumber = null;
		mCodeShareAirline = null;
		mCodeShareFlightNumber = null;
		mFlightStatus = null;
		mAltitude = null;
		mSpeed = null;
		mDuration = null;
		mDepartAirport = null;
		mSchedDepart = null;
		mSchedDepartFull = null;
		mDepartLabel = null;
		mAllDepartLabels = null;
		mDepartData = null;
		mAllDepartData = null;
		mDepartCompare = null;
		mDepartCompareUtc = null;
		mAlternateDepartCompareUtc = null;
		mDepartAlertCompare = null;
		mDepartTermGate = null;
		mDepartWeather = null;
		mSchedArrive = null;
		mArriveAirport = null;
		mArriveLabel = null;
		mAllArriveLabels = null;
		mArriveData = null;
		mAllArriveData = null;
		mRemaining = null;
		mArriveCompare = null;
		mArriveCompareUtc = null;
		mAlternateArriveCompareUtc = null;
		mArriveTermGate = null;
		mArriveWeather = null;
		mDivertAirport = null;
		mAllDivertLabels = null;
		mAllDivertData = null;
		mRecoverAirport = null;
		mAllRecoverLabels = null;
		mAllRecoverData = null;
		mBaggage = null;
		mNotes = null;
		mAlert = null;
		mCalendar = null;
		mMapUrl = null;
		mQuery = null;
		mUpdated = null;
		mAircraftType = null;
		mRegionalCarrierAirlineCode = null;
		mRegionalFlightNumber = null;
		mTailNumber = null;
		mServiceType = null;
		mScheduleInfoPresent = null;
		mSequenceNumber = null;
		mNumberOfLegs = null;
		mDepartSchedStatus = null;
		mArriveSchedStatus = null;
		mPreviousLegAirlineCode = null;
		mPreviousLegFlightNumber = null;
		mPreviousLegSchedArrive = null;
		mSource = null;
		mBookingAgent = null;
		mBookingURL = null;
		mBookingPhone = null;
		mApiId = null;
		mSchedMatch = null;
    	mRecordLocator = null;
        mClass = null;
        mUpdatedUtc = null;
        mCreatedUtc = null;
        mConfirmation = null;
        mSuffix = null;
        mTripApiId = null;
    }
	
	/**
	 * Populate an instance of UtilFlight from a Bundle
	 * 
	 * @param bundle
	 */
	public UtilFlight(Bundle bundle) {
		// A null bundle is accepted: every string becomes null and both ints become 0. For a
		// non-null bundle, getInt returns 0 for a missing key and getString returns null, so
		// absent keys give the same result as a null bundle.
		mActive = bundle != null ? bundle.getInt("active") : 0;
		mProposed = bundle != null ? bundle.getInt("proposed") : 0;
		mAirline = bundle != null ? bundle.getString("airline") : null;
		mFlightNumber = bundle != null ? bundle.getString("flightnumber") : null;
		mCodeShareAirline = bundle != null ? bundle.getString("codeshareairline") : null;
		mCodeShareFlightNumber = bundle != null ? bundle.getString("codeshareflightnumber") : null;
		mAltitude = bundle != null ? bundle.getString("altitude") : null;
		mSpeed = bundle != null ? bundle.getString("speed") : null;
		mDuration = bundle != null ? bundle.getString("duration") : null;
		mDepartAirport = bundle != null ? bundle.getString("depart") : null;
		mSchedDepart = bundle != null ? bundle.getString("scheddepart") : null;
		mSchedDepartFull = bundle != null ? bundle.getString("scheddepartfull") : null;
		mDepartLabel = bundle != null ? bundle.getString("departlabel") : null;
		mAllDepartLabels = bundle != null ? bundle.getString("alldepartlabels") : null;
		mDepartData = bundle != null ? bundle.getString("departdata") : null;
		mAllDepartData = bundle != null ? bundle.getString("alldepartdata") : null;
		mDepartCompare = bundle != null ? bundle.getString("departcompare") : null;
		mDepartCompareUtc = bundle != null ? bundle.getString("departcompareutc") : null;
		mAlternateDepartCompareUtc = bundle != null ? bundle.getString("altdepartcompareutc") : null;
		mDepartAlertCompare = bundle != null ? bundle.getString("departalertcompare") : null;
		mDepartTermGate = bundle != null ? bundle.getString("departtermgate") : null;
		mDepartWeather = bundle != null ? bundle.getString("departweather") : null;
		mSchedArrive = bundle != null ? bundle.getString("schedarrive") : null;
		mArriveAirport = bundle != null ? bundle.getString("arrive") : null;
		mArriveLabel = bundle != null ? bundle.getString("arrivelabel") : null;
		// The key spelled allarrivalabels is used with this exact spelling by every reader and
		// writer in this class. Changing it in one place alone would make that field silently come
		// back null.
		mAllArriveLabels = bundle != null ? bundle.getString("allarrivalabels") : null;
		mArriveData = bundle != null ? bundle.getString("arrivedata") : null;
		mAllArriveData = bundle != null ? bundle.getString("allarrivedata") : null;
		mRemaining = bundle != null ? bundle.getString("remaining") : null;
		mArriveCompare = bundle != null ? bundle.getString("arrivecompare") : null;
		mArriveCompareUtc = bundle != null ? bundle.getString("arrivecompareutc") : null;
		mAlternateArriveCompareUtc = bundle != null ? bundle.getString("altarrivecompareutc") : null;
		mArriveTermGate = bundle != null ? bundle.getString("arrivetermgate") : null;
		mArriveWeather = bundle != null ? bundle.getString("arriveweather") : null;
		mDivertAirport = bundle != null ? bundle.getString("divert") : null;
		mAllDivertLabels = bundle != null ? bundle.getString("alldivertlabels") : null;
		mAllDivertData = bundle != null ? bundle.getString("alldivertdata") : null;
		mRecoverAirport = bundle != null ? bundle.getString("recover") : null;
		mAllRecoverLabels = bundle != null ? bundle.getString("allrecoverlabels") : null;
		mAllRecoverData = bundle != null ? bundle.getString("allrecoverdata") : null;
		mBaggage = bundle != null ? bundle.getString("baggage") : null;
		mNotes = bundle != null ? bundle.getString("notes") : null;
		mAlert = bundle != null ? bundle.getString("alert") : null;
		mCalendar = bundle != null ? bundle.getString("calendar") : null;
		mMapUrl = bundle != null ? bundle.getString("mapurl") : null;		
		mQuery = bundle != null ? bundle.getString("query") : null;
		mUpdated = bundle != null ? bundle.getString("updated") : null;
		mAircraftType = bundle != null ? bundle.getString("aircraft") : null;
		mFlightStatus = bundle != null ? bundle.getString("status") : null;
		mRegionalCarrierAirlineCode  = bundle != null ? bundle.getString("regionalcarriercode") : null;
		mRegionalFlightNumber = bundle != null ? bundle.getString("regionalflightnumber") : null;
		mTailNumber = bundle != null ? bundle.getString("tailnumber") : null;
		mServiceType = bundle != null ? bundle.getString("servicetype") : null;
		mScheduleInfoPresent = bundle != null ? bundle.getString("scheduledinfopresent") : null;
		mSequenceNumber = bundle != null ? bundle.getString("sequencenumber") : null;
		mNumberOfLegs = bundle != null ? bundle.getString("numberoflegs") : null;
		mDepartSchedStatus = bundle != null ? bundle.getString("departschedstatus") : null;
		mArriveSchedStatus = bundle != null ? bundle.getString("arriveschedstatus") : null;
		mPreviousLegAirlineCode = bundle != null ? bundle.getString("prevlegairlinecode") : null;
		mPreviousLegFlightNumber = bundle != null ? bundle.getString("prevlegflightnumber") : null;
		mPreviousLegSchedArrive = bundle != null ? bundle.getString("prevlegschedarrivetime") : null;
		mSource = bundle != null ? bundle.getString("source") : null;		
		mBookingAgent = bundle != null ? bundle.getString("bookingagent") : null;
		mBookingURL = bundle != null ? bundle.getString("bookingurl") : null;
		mBookingPhone = bundle != null ? bundle.getString("bookingphone") : null;
		mApiId = bundle != null ? bundle.getString("apiid") : null;
		mSchedMatch = bundle != null ? bundle.getString("schedmatch") : null;
		mRecordLocator = bundle != null ? bundle.getString("recordlocator") : null;
		mClass = bundle != null ? bundle.getString("class") : null;
		mUpdatedUtc = bundle != null ? bundle.getString("updatedutc") : null;
		mCreatedUtc = bundle != null ? bundle.getString("createdutc") : null;
		mConfirmation = bundle != null ? bundle.getString("confirmation") : null;
		mSuffix = bundle != null ? bundle.getString("suffix") : null;
		mTripApiId = bundle != null ? bundle.getString("tripapiid") : null;
		
		// Runs even when the bundle was null, so mAlert ends as "1" and a query is built from
		// whatever fields are null. A query carried in the bundle is kept as it is.
		fixData();
	}
	
	/**
	 * Construct a new UtilFlight from a cursor. Optional columns are skipped if not found in the cursor.
	 */
	public UtilFlight(Cursor cursor) {
		// The cursor must already be positioned on a row. These columns are read with
		// getColumnIndexOrThrow outside any try block, so a projection missing any one of them
		// makes the constructor throw IllegalArgumentException.
		mActive = cursor.getInt(cursor.getColumnIndexOrThrow("active"));
		mProposed = cursor.getInt(cursor.getColumnIndexOrThrow("proposed"));
		mAirline = cursor.getString(cursor.getColumnIndexOrThrow("airline"));
		mFlightNumber = cursor.getString(cursor.getColumnIndexOrThrow("flightnumber"));
		mCodeShareAirline = cursor.getString(cursor.getColumnIndexOrThrow("codeshareairline"));
		mCodeShareFlightNumber = cursor.getString(cursor.getColumnIndexOrThrow("codeshareflightnumber"));
		mAltitude = cursor.getString(cursor.getColumnIndexOrThrow("altitude"));
		mSpeed = cursor.getString(cursor.getColumnIndexOrThrow("speed"));
		mDuration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
		mDepartAirport = cursor.getString(cursor.getColumnIndexOrThrow("depart"));
		mSchedDepart = cursor.getString(cursor.getColumnIndexOrThrow("scheddepart"));
		mDepartLabel = cursor.getString(cursor.getColumnIndexOrThrow("departlabel"));
		mAllDepartLabels = cursor.getString(cursor.getColumnIndexOrThrow("alldepartlabels"));
		mDepartData = cursor.getString(cursor.getColumnIndexOrThrow("departdata"));
		mAllDepartData = cursor.getString(cursor.getColumnIndexOrThrow("alldepartdata"));
		mDepartCompare = cursor.getString(cursor.getColumnIndexOrThrow("departcompare"));
		mDepartCompareUtc = cursor.getString(cursor.getColumnIndexOrThrow("departcompareutc"));
		mAlternateDepartCompareUtc = cursor.getString(cursor.getColumnIndexOrThrow("altdepartcompareutc"));
		mDepartAlertCompare = cursor.getString(cursor.getColumnIndexOrThrow("departalertcompare"));
		mDepartTermGate = cursor.getString(cursor.getColumnIndexOrThrow("departtermgate"));
		mDepartWeather = cursor.getString(cursor.getColumnIndexOrThrow("departweather"));
		mSchedArrive = cursor.getString(cursor.getColumnIndexOrThrow("schedarrive"));
		mArriveAirport = cursor.getString(cursor.getColumnIndexOrThrow("arrive"));
		mArriveLabel = cursor.getString(cursor.getColumnIndexOrThrow("arrivelabel"));
		mAllArriveLabels = cursor.getString(cursor.getColumnIndexOrThrow("allarrivalabels"));
		mArriveData = cursor.getString(cursor.getColumnIndexOrThrow("arrivedata"));
		mAllArriveData = cursor.getString(cursor.getColumnIndexOrThrow("allarrivedata"));
		mRemaining = cursor.getString(cursor.getColumnIndexOrThrow("remaining"));
		mArriveCompare = cursor.getString(cursor.getColumnIndexOrThrow("arrivecompare"));
		mArriveCompareUtc = cursor.getString(cursor.getColumnIndexOrThrow("arrivecompareutc"));
		mAlternateArriveCompareUtc = cursor.getString(cursor.getColumnIndexOrThrow("altarrivecompareutc"));
		mArriveTermGate = cursor.getString(cursor.getColumnIndexOrThrow("arrivetermgate"));
		mArriveWeather = cursor.getString(cursor.getColumnIndexOrThrow("arriveweather"));
		mDivertAirport = cursor.getString(cursor.getColumnIndexOrThrow("divert"));
		mAllDivertLabels = cursor.getString(cursor.getColumnIndexOrThrow("alldivertlabels"));
		mAllDivertData = cursor.getString(cursor.getColumnIndexOrThrow("alldivertdata"));
		mRecoverAirport = cursor.getString(cursor.getColumnIndexOrThrow("recover"));
		mAllRecoverLabels = cursor.getString(cursor.getColumnIndexOrThrow("allrecoverlabels"));
		mAllRecoverData = cursor.getString(cursor.getColumnIndexOrThrow("allrecoverdata"));
		mBaggage = cursor.getString(cursor.getColumnIndexOrThrow("baggage"));
		mNotes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
		mAlert = cursor.getString(cursor.getColumnIndexOrThrow("alert"));
		mCalendar = cursor.getString(cursor.getColumnIndexOrThrow("calendar"));
		mMapUrl = cursor.getString(cursor.getColumnIndexOrThrow("mapurl"));		
		mQuery = cursor.getString(cursor.getColumnIndexOrThrow("query"));
		mUpdated = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
		mAircraftType = cursor.getString(cursor.getColumnIndexOrThrow("aircraft"));
		mFlightStatus = cursor.getString(cursor.getColumnIndexOrThrow("status"));		
		// From here on, each column is optional. Each read sits in its own try with an empty
		// catch, so a missing column leaves that one field null and the remaining columns are
		// still read.
		try {
			mSchedDepartFull = cursor.getString(cursor.getColumnIndexOrThrow("scheddepartfull"));
		}
		catch (Exception e) {
					
		}
		try {
			mRegionalCarrierAirlineCode = cursor.getString(cursor.getColumnIndexOrThrow("regionalcarriercode"));
		}
		catch (Exception e) {		
		}
		try {
			mRegionalFlightNumber = cursor.getString(cursor.getColumnIndexOrThrow("regionalflightnumber"));
		}
		catch (Exception e) {		
		}
		try {
			mTailNumber = cursor.getString(cursor.getColumnIndexOrThrow("tailnumber"));
		}
		catch (Exception e) {		
		}
		try {
			mServiceType = cursor.getString(cursor.getColumnIndexOrThrow("servicetype"));
		}
		catch (Exception e) {		
		}
		try {
			mScheduleInfoPresent = cursor.getString(cursor.getColumnIndexOrThrow("scheduledinfopresent"));
		}
		catch (Exception e) {		
		}
		try {
			mSequenceNumber = cursor.getString(cursor.getColumnIndexOrThrow("sequencenumber"));
		}
		catch (Exception e) {		
		}
		try {
			mNumberOfLegs = cursor.getString(cursor.getColumnIndexOrThrow("numberoflegs"));
		}
		catch (Exception e) {		
		}
		try {
			mDepartSchedStatus = cursor.getString(cursor.getColumnIndexOrThrow("departschedstatus"));
		}
		catch (Exception e) {		
		}
		try {
			mArriveSchedStatus = cursor.getString(cursor.getColumnIndexOrThrow("arriveschedstatus"));
		}
		catch (Exception e) {		
		}
		try {
			mPreviousLegAirlineCode = cursor.getString(cursor.getColumnIndexOrThrow("prevlegairlinecode"));
		}
		catch (Exception e) {		
		}
		try {
			mPreviousLegFlightNumber = cursor.getString(cursor.getColumnIndexOrThrow("prevlegflightnumber"));
		}
		catch (Exception e) {		
		}
		try {
			mPreviousLegSchedArrive = cursor.getString(cursor.getColumnIndexOrThrow("prevlegschedarrivetime"));
		}
		catch (Exception e) {		
		}
		try {
			mSource = cursor.getString(cursor.getColumnIndexOrThrow("source"));
		}
		catch (Exception e) {		
		}		
		try {
			mBookingAgent = cursor.getString(cursor.getColumnIndexOrThrow("bookingagent"));
		}
		catch (Exception e) {		
		}
		try {
			mBookingURL = cursor.getString(cursor.getColumnIndexOrThrow("bookingurl"));
		}
		catch (Exception e) {		
		}
		try {
			mBookingPhone = cursor.getString(cursor.getColumnIndexOrThrow("bookingphone"));
		}
		catch (Exception e) {		
		}
		try {
			mApiId = cursor.getString(cursor.getColumnIndexOrThrow("apiid"));
		}
		catch (Exception e) {		
		}
		try {
			mSchedMatch = cursor.getString(cursor.getColumnIndexOrThrow("schedmatch"));
		}
		catch (Exception e) {		
		}
		try {
			mRecordLocator = cursor.getString(cursor.getColumnIndexOrThrow("recordlocator"));
		}
		catch (Exception e) {		
		}
		try {
			mClass = cursor.getString(cursor.getColumnIndexOrThrow("class"));
		}
		catch (Exception e) {		
		}
		try {
			mUpdatedUtc = cursor.getString(cursor.getColumnIndexOrThrow("updatedutc"));
		}
		catch (Exception e) {		
		}
		try {
			mCreatedUtc = cursor.getString(cursor.getColumnIndexOrThrow("createdutc"));
		}
		catch (Exception e) {		
		}
		try {
			mConfirmation = cursor.getString(cursor.getColumnIndexOrThrow("confirmation"));
		}
		catch (Exception e) {		
		}
		try {
			mSuffix = cursor.getString(cursor.getColumnIndexOrThrow("suffix"));
		}
		catch (Exception e) {		
		}
		try {
			mTripApiId = cursor.getString(cursor.getColumnIndexOrThrow("tripapiid"));
		}
		catch (Exception e) {		
		}				

		// The query column is required above, so a stored query is kept. It is rebuilt only when
		// the row holds NULL there.
		fixData();
	}
	
	/**
	 * Populate an instance of UtilFlight from a Flight object
	 *
	 * @param context
	 * @param flight
	 */
	public UtilFlight(Context context, Flight flight) {
		// With a null flight nothing is assigned and fixData is not called, so the result looks
		// like the default constructor's. The context parameter is not read.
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
			// Airport code comes from the primary departure, else from the alternate departure,
			// else is the empty string. The same three-step choice is used for the terminal/gate
			// and, on the arrival side, for the arrival code, arrival terminal/gate and baggage.
			mDepartAirport = flight.getDeparture() != null ? flight.getDeparture().getAirportCode() : (flight.getAlternateDeparture() != null ? flight.getAlternateDeparture().getAirportCode() : "");
			mDepartCompare = flight.getDepartCompare();		
			mDepartCompareUtc = flight.getDepartCompareUtc();
			mAlternateDepartCompareUtc = flight.getAlternateDepartCompareUtc();
			// Empty rather than null. Because of this, populateContentValues' delayed-flight copy
			// into this field does not happen for records built from a Flight.
			mDepartAlertCompare = "";			
			mSchedDepart = flight.getSchedDepart();
			mSchedDepartFull = flight.getSchedDepartFull();
			mDepartLabel = flight.getDepartLabel();
			mAllDepartLabels = flight.getAllDepartLabels();
			mDepartData= flight.getDepartData();
			mAllDepartData = flight.getAllDepartData();			
			mDepartTermGate = flight.getDeparture() != null ? flight.getDeparture().getTerminalGate() : (flight.getAlternateDeparture() != null ? flight.getAlternateDeparture().getTerminalGate() : "");
			mDepartWeather = flight.getDepartWeather();
			mSchedArrive = flight.getSchedArrive();
			mArriveAirport = flight.getArrival() != null ? flight.getArrival().getAirportCode() : (flight.getAlternateArrival() != null ? flight.getAlternateArrival().getAirportCode() : "");
			mArriveLabel = flight.getArriveLabel();
			mAllArriveLabels = flight.getAllArriveLabels();
			mArriveData = flight.getArriveData();
			mAllArriveData = flight.getAllArriveData();			
			mRemaining = flight.getTimeRemaining();
			mArriveCompare = flight.getArriveCompare();
			mArriveCompareUtc = flight.getArriveCompareUtc();
			mAlternateArriveCompareUtc = flight.getAlternateArriveCompareUtc();
			mArriveTermGate = flight.getArrival() != null ? flight.getArrival().getTerminalGate() : (flight.getAlternateArrival() != null ? flight.getAlternateArrival().getTerminalGate() : "");
			mArriveWeather = flight.getArriveWeather();
			mDivertAirport = flight.getDivertAirport();
			mAllDivertLabels = flight.getAllDivertLabels();
			mAllDivertData = flight.getAllDivertData();
			mRecoverAirport = flight.getRecoverAirport();
			mAllRecoverLabels = flight.getAllRecoverLabels();
			mAllRecoverData = flight.getAllRecoverData();
			// User-side settings get fixed starting values here: empty notes, alert on ("1") and
			// calendar off ("0"). updateFlight never touches these three, so later refreshes keep
			// whatever the user changed them to.
			mNotes = "";
			mAlert = "1";
			mCalendar = "0";
			// Baggage is taken from the arrival side only, with the same fallback as the airport
			// code: primary arrival, then alternate, then empty.
			mBaggage = flight.getArrival() != null ? flight.getArrival().getBaggage() : (flight.getAlternateArrival() != null ? flight.getAlternateArrival().getBaggage() : "");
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
			
			// mQuery is never assigned in this constructor, so fixData always builds it here.
			// mSource, the booking fields, the identifiers and the UTC timestamps stay null
			// because Flight does not supply them.
			fixData();
		}
	}

	/**
	 * Reads the same keys as the Bundle constructor except departalertcompare, which is set to
	 * empty. A null parcel leaves every field at its Java default, and fixData is not called in
	 * that case.
	 */
	public UtilFlight(HashMapParcel parcel) {
		if (parcel != null) {
			// Integer.parseInt throws NumberFormatException for text that is not an integer, so a
			// parcel whose active or proposed value is absent or non-numeric cannot be turned into
			// a flight.
			mActive = Integer.parseInt(parcel.get("active"));
			mProposed = Integer.parseInt(parcel.get("proposed"));
			mAirline = parcel.get("airline");
			mFlightNumber = parcel.get("flightnumber");
			mCodeShareAirline = parcel.get("codeshareairline");
			mCodeShareFlightNumber = parcel.get("codeshareflightnumber");
			mFlightStatus = parcel.get("status");
			mAltitude = parcel.get("altitude");
			mSpeed = parcel.get("speed");
			mDuration = parcel.get("duration");
			mDepartAirport = parcel.get("depart");
			mSchedDepart = parcel.get("scheddepart");
			mSchedDepartFull = parcel.get("scheddepartfull");
			mDepartLabel = parcel.get("departlabel");
			mAllDepartLabels = parcel.get("alldepartlabels");
			mDepartData = parcel.get("departdata");
			mAllDepartData = parcel.get("alldepartdata");
			mDepartCompare = parcel.get("departcompare");
			mDepartCompareUtc = parcel.get("departcompareutc");
			mAlternateDepartCompareUtc = parcel.get("altdepartcompareutc");
			// Set to empty regardless of the parcel's contents. getHashMapParcel does not write
			// this key either.
			mDepartAlertCompare = "";
			mDepartTermGate = parcel.get("departtermgate");
			mDepartWeather = parcel.get("departweather");
			mSchedArrive = parcel.get("schedarrive");
			mArriveAirport = parcel.get("arrive");
			mArriveLabel = parcel.get("arrivelabel");
			mAllArriveLabels = parcel.get("allarrivalabels");
			mArriveData = parcel.get("arrivedata");
			mAllArriveData = parcel.get("allarrivedata");
			mRemaining = parcel.get("remaining");
			mArriveCompare = parcel.get("arrivecompare");
			mArriveCompareUtc = parcel.get("arrivecompareutc");
			mAlternateArriveCompareUtc = parcel.get("altarrivecompareutc");
			mArriveTermGate = parcel.get("arrivetermgate");
			mArriveWeather = parcel.get("arriveweather");
			mDivertAirport = parcel.get("divert");
			mAllDivertLabels = parcel.get("alldivertlabels");
			mAllDivertData = parcel.get("alldivertdata");
			mRecoverAirport = parcel.get("recover");
			mAllRecoverLabels = parcel.get("allrecoverlabels");
			mAllRecoverData = parcel.get("allrecoverdata");
			mBaggage = parcel.get("baggage");
			mNotes = parcel.get("notes");
			mAlert = parcel.get("alert");
			mCalendar = parcel.get("calendar");
			mMapUrl = parcel.get("mapurl");		
			mQuery = parcel.get("query");
			mUpdated = parcel.get("updated");
			mAircraftType = parcel.get("aircraft");
			mRegionalCarrierAirlineCode = parcel.get("regionalcarriercode");
			mRegionalFlightNumber = parcel.get("regionalflightnumber");
			mTailNumber = parcel.get("tailnumber");
			mServiceType = parcel.get("servicetype");
			mScheduleInfoPresent = parcel.get("scheduledinfopresent");
			mSequenceNumber = parcel.get("sequencenumber");
			mNumberOfLegs = parcel.get("numberoflegs");
			mDepartSchedStatus = parcel.get("departschedstatus");
			mArriveSchedStatus = parcel.get("arriveschedstatus");
			mPreviousLegAirlineCode = parcel.get("prevlegairlinecode");
			mPreviousLegFlightNumber = parcel.get("prevlegflightnumber");
			mPreviousLegSchedArrive = parcel.get("prevlegschedarrivetime");
			mSource = parcel.get("source");			
			mBookingAgent = parcel.get("bookingagent");
			mBookingURL = parcel.get("bookingurl");
			mBookingPhone = parcel.get("bookingphone");			
			mApiId = parcel.get("apiid");
			mSchedMatch = parcel.get("schedmatch");
			mRecordLocator = parcel.get("recordlocator");
			mClass = parcel.get("class");
			mUpdatedUtc = parcel.get("updatedutc");
			mCreatedUtc = parcel.get("createdutc");
			mConfirmation = parcel.get("confirmation");
			mSuffix = parcel.get("suffix");
			mTripApiId = parcel.get("tripapiid");
			
			// Runs only for a non-null parcel. getHashMapParcel writes the query key, so a query
			// read back from a parcel made by this class is kept rather than rebuilt.
			fixData();
		}
	}
	
	/**
	 * Null-safe: a null map or a missing key gives null for strings and 0 for active and proposed.
	 * A key present with a non-integer value still makes parseInt throw NumberFormatException.
	 */
	public UtilFlight(Map<String, String> dataMap) {
		mActive = (dataMap != null) && dataMap.containsKey("active") ? Integer.parseInt(dataMap.get("active")) : 0;
		mProposed = (dataMap != null) && dataMap.containsKey("proposed") ? Integer.parseInt(dataMap.get("proposed")) : 0;
		mAirline = (dataMap != null) && dataMap.containsKey("airline") ? dataMap.get("airline") : null;
		mFlightNumber = (dataMap != null) && dataMap.containsKey("flightnumber") ? dataMap.get("flightnumber") : null;
		mCodeShareAirline = (dataMap != null) && dataMap.containsKey("codeshareairline") ? dataMap.get("codeshareairline") : null;
		mCodeShareFlightNumber = (dataMap != null) && dataMap.containsKey("codeshareflightnumber") ? dataMap.get("codeshareflightnumber") : null;
		mFlightStatus = (dataMap != null) && dataMap.containsKey("status") ? dataMap.get("status") : null;
		mAltitude = (dataMap != null) && dataMap.containsKey("altitude") ? dataMap.get("altitude") : null;
		mSpeed = (dataMap != null) && dataMap.containsKey("speed") ? dataMap.get("speed") : null;
		mDuration = (dataMap != null) && dataMap.containsKey("duration") ? dataMap.get("duration") : null;
		mDepartAirport = (dataMap != null) && dataMap.containsKey("depart") ? dataMap.get("depart") : null;
		mSchedDepart = (dataMap != null) && dataMap.containsKey("scheddepart") ? dataMap.get("scheddepart") : null;
		mSchedDepartFull = (dataMap != null) && dataMap.containsKey("scheddepartfull") ? dataMap.get("scheddepartfull") : null;
		mDepartLabel = (dataMap != null) && dataMap.containsKey("departlabel") ? dataMap.get("departlabel") : null;
		mAllDepartLabels = (dataMap != null) && dataMap.containsKey("alldepartlabels") ? dataMap.get("alldepartlabels") : null;
		mDepartData = (dataMap != null) && dataMap.containsKey("departdata") ? dataMap.get("departdata") : null;
		mAllDepartData = (dataMap != null) && dataMap.containsKey("alldepartdata") ? dataMap.get("alldepartdata") : null;
		mDepartCompare = (dataMap != null) && dataMap.containsKey("departcompare") ? dataMap.get("departcompare") : null;
		mDepartCompareUtc = (dataMap != null) && dataMap.containsKey("departcompareutc") ? dataMap.get("departcompareutc") : null;
		mAlternateDepartCompareUtc = (dataMap != null) && dataMap.containsKey("altdepartcompareutc") ? dataMap.get("altdepartcompareutc") : null;
		// Unlike the parcel constructor, this one reads departalertcompare from the map, so a
		// value stored under that key survives.
		mDepartAlertCompare = (dataMap != null) && dataMap.containsKey("departalertcompare") ? dataMap.get("departalertcompare"): null;
		mDepartTermGate = (dataMap != null) && dataMap.containsKey("departtermgate") ? dataMap.get("departtermgate") : null;
		mDepartWeather = (dataMap != null) && dataMap.containsKey("departweather") ? dataMap.get("departweather") : null;
		mSchedArrive = (dataMap != null) && dataMap.containsKey("schedarrive") ? dataMap.get("schedarrive") : null;
		mArriveAirport = (dataMap != null) && dataMap.containsKey("arrive") ? dataMap.get("arrive") : null;
		mArriveLabel = (dataMap != null) && dataMap.containsKey("arrivelabel") ? dataMap.get("arrivelabel") : null;
		mAllArriveLabels = (dataMap != null) && dataMap.containsKey("allarrivalabels") ? dataMap.get("allarrivalabels") : null;
		mArriveData = (dataMap != null) && dataMap.containsKey("arrivedata") ? dataMap.get("arrivedata") : null;
		mAllArriveData = (dataMap != null) && dataMap.containsKey("allarrivedata") ? dataMap.get("allarrivedata") : null;
		mRemaining = (dataMap != null) && dataMap.containsKey("remaining") ? dataMap.get("remaining") : null;
		mArriveCompare = (dataMap != null) && dataMap.containsKey("arrivecompare") ? dataMap.get("arrivecompare") : null;
		mArriveCompareUtc = (dataMap != null) && dataMap.containsKey("arrivecompareutc") ? dataMap.get("arrivecompareutc") : null;
		mAlternateArriveCompareUtc = (dataMap != null) && dataMap.containsKey("altarrivecompareutc") ? dataMap.get("altarrivecompareutc") : null;
		mArriveTermGate = (dataMap != null) && dataMap.containsKey("arrivetermgate") ? dataMap.get("arrivetermgate") : null;
		mArriveWeather = (dataMap != null) && dataMap.containsKey("arriveweather") ? dataMap.get("arriveweather") : null;
		mDivertAirport = (dataMap != null) && dataMap.containsKey("divert") ? dataMap.get("divert") : null;
		mAllDivertLabels = (dataMap != null) && dataMap.containsKey("alldivertlabels") ? dataMap.get("alldivertlabels") : null;
		mAllDivertData = (dataMap != null) && dataMap.containsKey("alldivertdata") ? dataMap.get("alldivertdata") : null;
		mRecoverAirport = (dataMap != null) && dataMap.containsKey("recover") ? dataMap.get("recover") : null;
		mAllRecoverLabels = (dataMap != null) && dataMap.containsKey("allrecoverlabels") ? dataMap.get("allrecoverlabels") : null;
		mAllRecoverData = (dataMap != null) && dataMap.containsKey("allrecoverdata") ? dataMap.get("allrecoverdata") : null;
		mBaggage = (dataMap != null) && dataMap.containsKey("baggage") ? dataMap.get("baggage") : null;
		mNotes = (dataMap != null) && dataMap.containsKey("notes") ? dataMap.get("notes") : null;
		mAlert = (dataMap != null) && dataMap.containsKey("alert") ? dataMap.get("alert") : null;
		mCalendar = (dataMap != null) && dataMap.containsKey("calendar") ? dataMap.get("calendar") : null;
		mMapUrl = (dataMap != null) && dataMap.containsKey("mapurl") ? dataMap.get("mapurl") : null;
		mQuery = (dataMap != null) && dataMap.containsKey("query") ? dataMap.get("query") : null;
		mUpdated = (dataMap != null) && dataMap.containsKey("updated") ? dataMap.get("updated") : null;
		mAircraftType = (dataMap != null) && dataMap.containsKey("aircraft") ? dataMap.get("aircraft") : null;
		// The remaining fields use getValueFromMap, which applies the same null-map and
		// missing-key rule as the inline expressions above.
		mRegionalCarrierAirlineCode = getValueFromMap("regionalcarriercode", dataMap);
		mRegionalFlightNumber = getValueFromMap("regionalflightnumber", dataMap);
		mTailNumber = getValueFromMap("tailnumber", dataMap);
		mServiceType = getValueFromMap("servicetype", dataMap);
		mScheduleInfoPresent = getValueFromMap("scheduledinfopresent", dataMap);
		mSequenceNumber = getValueFromMap("sequencenumber", dataMap);
		mNumberOfLegs = getValueFromMap("numberoflegs", dataMap);
		mDepartSchedStatus = getValueFromMap("departschedstatus", dataMap);
		mArriveSchedStatus = getValueFromMap("arriveschedstatus", dataMap);
		mPreviousLegAirlineCode = getValueFromMap("prevlegairlinecode", dataMap);
		mPreviousLegFlightNumber = getValueFromMap("prevlegflightnumber", dataMap);
		mPreviousLegSchedArrive = getValueFromMap("prevlegschedarrivetime", dataMap);
		mSource = getValueFromMap("source", dataMap);		
		mBookingAgent = getValueFromMap("bookingagent", dataMap);
		mBookingURL = getValueFromMap("bookingurl", dataMap);
		mBookingPhone = getValueFromMap("bookingphone", dataMap);		
		mApiId = getValueFromMap("apiid", dataMap);
		mSchedMatch = getValueFromMap("schedmatch", dataMap);
		mRecordLocator = getValueFromMap("recordlocator", dataMap);
		mClass = getValueFromMap("class", dataMap);
		mUpdatedUtc = getValueFromMap("updatedutc", dataMap);
		mCreatedUtc = getValueFromMap("createdutc", dataMap);
		mConfirmation = getValueFromMap("confirmation", dataMap);
		mSuffix = getValueFromMap("suffix", dataMap);
		mTripApiId = getValueFromMap("tripapiid", dataMap);

		// Always runs, including for a null map, so mAlert ends as "1" and a query is built even
		// when every field is null.
		fixData();
	}
	
	/**
	 * Returns null when the map is null or lacks the key. For a key that is present, it returns
	 * the stored value, which may itself be null.
	 */
	protected String getValueFromMap(String key, Map<String, String> dataMap) {
		return (dataMap != null) && dataMap.containsKey(key) ? dataMap.get(key) : null;
	}
	
	/**
	 * Update a UtilFlight from a flight object.
	 * @param flight
	 */
	public void updateFlight(Flight flight) {
		// A null flight leaves the record untouched. Otherwise it overwrites the same fields the
		// Flight constructor fills, except mNotes, mAlert, mCalendar and mDepartAlertCompare, so
		// user settings and any stored alert compare value survive a refresh. Booking, source and
		// identifier fields are also left as they were.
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
			// Uses the same primary, then alternate, then empty-string fallback as the Flight
			// constructor, so a refresh with no departure data blanks the airport instead of
			// keeping the old one.
			mDepartAirport = flight.getDeparture() != null ? flight.getDeparture().getAirportCode() : (flight.getAlternateDeparture() != null ? flight.getAlternateDeparture().getAirportCode() : "");
			mDepartCompare = flight.getDepartCompare();
			mDepartCompareUtc = flight.getDepartCompareUtc();
			mAlternateDepartCompareUtc = flight.getAlternateDepartCompareUtc();
			mSchedDepart = flight.getSchedDepart();
			mSchedDepartFull = flight.getSchedDepartFull();
			mDepartLabel = flight.getDepartLabel();
			mAllDepartLabels = flight.getAllDepartLabels();
			mDepartData= flight.getDepartData();
			mAllDepartData = flight.getAllDepartData();			
			mDepartTermGate = flight.getDeparture() != null ? flight.getDeparture().getTerminalGate() : (flight.getAlternateDeparture() != null ? flight.getAlternateDeparture().getTerminalGate() : "");
			mDepartWeather = flight.getDepartWeather();
			mSchedArrive = flight.getSchedArrive();
			mArriveAirport = flight.getArrival() != null ? flight.getArrival().getAirportCode() : (flight.getAlternateArrival() != null ? flight.getAlternateArrival().getAirportCode() : "");
			mArriveLabel = flight.getArriveLabel();
			mAllArriveLabels = flight.getAllArriveLabels();
			mArriveData = flight.getArriveData();
			mAllArriveData = flight.getAllArriveData();
			mRemaining = flight.getTimeRemaining();
			mArriveCompare = flight.getArriveCompare();
			mArriveCompareUtc = flight.getArriveCompareUtc();
			mAlternateArriveCompareUtc = flight.getAlternateArriveCompareUtc();
			mArriveTermGate = flight.getArrival() != null ? flight.getArrival().getTerminalGate() : (flight.getAlternateArrival() != null ? flight.getAlternateArrival().getTerminalGate() : "");
			mArriveWeather = flight.getArriveWeather();
			mDivertAirport = flight.getDivertAirport();
			mAllDivertLabels = flight.getAllDivertLabels();
			mAllDivertData = flight.getAllDivertData();
			mRecoverAirport = flight.getRecoverAirport();
			mAllRecoverLabels = flight.getAllRecoverLabels();
			mAllRecoverData = flight.getAllRecoverData();
			mBaggage = flight.getArrival() != null ? flight.getArrival().getBaggage() : (flight.getAlternateArrival() != null ? flight.getAlternateArrival().getBaggage() : "");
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

			// Clearing the query forces fixData to rebuild it from the refreshed airline, number,
			// airport and dates. Without this, the query built before the refresh would be kept.
			mQuery = null;
			
			fixData();
		}		
	}

	/**
	 * Clean up data
	 */
	private void fixData() {		
		// The three steps are independent and run in a fixed order: map URL, then alert default,
		// then query. Only the query step reads other fields: airline, flight number, departure
		// airport and the two departure date fields.
		if (mMapUrl != null) {
			mMapUrl = "https://tracker.example/app/TrackerCGI.exe?qtype=gif";
		}
		
		if (mAlert == null) {
			mAlert = "1";
		}
		
		// Builds the query only when none exists, so a query loaded from a Bundle, Cursor, parcel
		// or map is never replaced here. For airline XY, number 123 and airport ABC, the text
		// starts as ?acid=XY123&depap=ABC. A null value among these is appended as the text null.
		if (mQuery == null) {		
			StringBuilder stringBuilderInput = new StringBuilder();
			
			stringBuilderInput.append("?acid=");
			stringBuilderInput.append(mAirline);
			stringBuilderInput.append(mFlightNumber);
			stringBuilderInput.append("&depap=");
			stringBuilderInput.append(mDepartAirport);
			
			boolean scheduledFlight = false;
			
			try {
				// The full scheduled departure is preferred. When it parses, scheduledFlight is
				// set to true, and the mDepartCompare branch below is skipped so that only one
				// depdate parameter is added.
				if (mSchedDepartFull != null) {
					// The parse happens before anything is appended. If it throws, the builder is
					// unchanged, the catch prints the trace, and scheduledFlight stays false, so
					// the fallback below can still add the date.
					Date departDate = Flight.SCHEDFORMAT_FULL.parse(mSchedDepartFull);
					
					stringBuilderInput.append("&depdate=");
					// Date.getYear counts years from 1900, so a stored value of 124 is written as
					// 2024. The getters read the date in the device's default time zone.
					stringBuilderInput.append(departDate.getYear() + 1900);
					
					// Date.getMonth is zero-based, so 1 is added first. A month index of 2 becomes
					// 3 and, being below 10, is written with a leading zero as 03. That keeps the
					// date part eight digits long as yyyyMMdd.
					if ((departDate.getMonth() + 1) < 10) {
						stringBuilderInput.append("0");
					}
					
					stringBuilderInput.append(departDate.getMonth() + 1);
					
					// Day of month is one-based and is padded the same way, so day 5 is written as
					// 05. A month of 3 and a day of 5 therefore end the parameter in ...0305.
					if (departDate.getDate() < 10) {
						stringBuilderInput.append("0");
					}
					
					stringBuilderInput.append(departDate.getDate());
					
					scheduledFlight = true;
				}				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Fallback used only when there is no full scheduled departure or it failed to
				// parse. It parses mDepartCompare with the API compare format and writes the same
				// yyyyMMdd form. If both fields are missing or both fail to parse, the query has
				// no depdate parameter.
				if ( ! scheduledFlight) {
					if (mDepartCompare != null) {
						Date departDate = Flight.APIDATECOMPAREFORMAT.parse(mDepartCompare);
						
						stringBuilderInput.append("&depdate=");
						stringBuilderInput.append(departDate.getYear() + 1900);
						
						if ((departDate.getMonth() + 1) < 10) {
							stringBuilderInput.append("0");
						}
						
						stringBuilderInput.append(departDate.getMonth() + 1);
						
						if (departDate.getDate() < 10) {
							stringBuilderInput.append("0");
						}
						
						stringBuilderInput.append(departDate.getDate());
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
				
			// Assigned even when both date attempts failed, so after fixData mQuery is always
			// non-null.
			mQuery = stringBuilderInput.toString();
		}
	}

	/*
	 * Convenience functions
	 */
	
	public Intent populateIntent(Intent flightIntent) {

		// Writes every field as an Intent extra under the keys the Bundle constructor reads, ints
		// as ints and the rest as strings. It returns the same Intent it was given so calls can be
		// chained. Unlike populateContentValues, it has no side effects on the fields.
		flightIntent.putExtra("active", mActive);
		flightIntent.putExtra("proposed", mProposed);
		flightIntent.putExtra("airline", mAirline);
		flightIntent.putExtra("flightnumber", mFlightNumber);
		flightIntent.putExtra("codeshareairline", mCodeShareAirline);
		flightIntent.putExtra("codeshareflightnumber", mCodeShareFlightNumber);
		flightIntent.putExtra("status", mFlightStatus);
		flightIntent.putExtra("altitude", mAltitude);
		flightIntent.putExtra("speed", mSpeed);
		flightIntent.putExtra("duration", mDuration);
		flightIntent.putExtra("depart", mDepartAirport);
		flightIntent.putExtra("scheddepart", mSchedDepart);
		flightIntent.putExtra("scheddepartfull", mSchedDepartFull);
		flightIntent.putExtra("departlabel", mDepartLabel);
		flightIntent.putExtra("alldepartlabels", mAllDepartLabels);
		flightIntent.putExtra("departdata", mDepartData);
		flightIntent.putExtra("alldepartdata", mAllDepartData);
		flightIntent.putExtra("departcompare", mDepartCompare);
		flightIntent.putExtra("departcompareutc", mDepartCompareUtc);
		flightIntent.putExtra("altdepartcompareutc", mAlternateDepartCompareUtc);
		flightIntent.putExtra("departalertcompare", mDepartAlertCompare);
		flightIntent.putExtra("departtermgate", mDepartTermGate);
		flightIntent.putExtra("departweather", mDepartWeather);
		flightIntent.putExtra("schedarrive", mSchedArrive);
		flightIntent.putExtra("arrive", mArriveAirport);
		flightIntent.putExtra("arrivelabel", mArriveLabel);
		flightIntent.putExtra("allarrivalabels", mAllArriveLabels);
		flightIntent.putExtra("arrivedata", mArriveData);
		flightIntent.putExtra("allarrivedata", mAllArriveData);
		flightIntent.putExtra("remaining", mRemaining);
		flightIntent.putExtra("arrivecompare", mArriveCompare);
		flightIntent.putExtra("arrivecompareutc", mArriveCompareUtc);
		flightIntent.putExtra("altarrivecompareutc", mAlternateArriveCompareUtc);
		flightIntent.putExtra("arrivetermgate", mArriveTermGate);
		flightIntent.putExtra("arriveweather", mArriveWeather);
		flightIntent.putExtra("divert", mDivertAirport);
		flightIntent.putExtra("alldivertlabels", mAllDivertLabels);
		flightIntent.putExtra("alldivertdata", mAllDivertData);
		flightIntent.putExtra("recover", mRecoverAirport);
		flightIntent.putExtra("allrecoverlabels", mAllRecoverLabels);
		flightIntent.putExtra("allrecoverdata", mAllRecoverData);
		flightIntent.putExtra("baggage", mBaggage);
		flightIntent.putExtra("notes", mNotes);
		flightIntent.putExtra("alert", mAlert);
		flightIntent.putExtra("calendar", mCalendar);
		flightIntent.putExtra("mapurl", mMapUrl);
		flightIntent.putExtra("query", mQuery);		
		flightIntent.putExtra("updated", mUpdated);
		flightIntent.putExtra("aircraft", mAircraftType);
		flightIntent.putExtra("regionalcarriercode", mRegionalCarrierAirlineCode);
		flightIntent.putExtra("regionalflightnumber", mRegionalFlightNumber);
		flightIntent.putExtra("tailnumber", mTailNumber);
		flightIntent.putExtra("servicetype", mServiceType);
		flightIntent.putExtra("scheduledinfopresent", mScheduleInfoPresent);
		flightIntent.putExtra("sequencenumber", mSequenceNumber);
		flightIntent.putExtra("numberoflegs", mNumberOfLegs);
		flightIntent.putExtra("departschedstatus", mDepartSchedStatus);
		flightIntent.putExtra("arriveschedstatus", mArriveSchedStatus);
		flightIntent.putExtra("prevlegairlinecode", mPreviousLegAirlineCode);
		flightIntent.putExtra("prevlegflightnumber", mPreviousLegFlightNumber);
		flightIntent.putExtra("prevlegschedarrivetime", mPreviousLegSchedArrive);
		flightIntent.putExtra("source", mSource);		
		flightIntent.putExtra("bookingagent", mBookingAgent);
		flightIntent.putExtra("bookingurl", mBookingURL);
		flightIntent.putExtra("bookingphone", mBookingPhone);
		flightIntent.putExtra("apiid", mApiId);
		flightIntent.putExtra("schedmatch", mSchedMatch);
        flightIntent.putExtra("recordlocator", mRecordLocator);
        flightIntent.putExtra("class", mClass);
        flightIntent.putExtra("updatedutc", mUpdatedUtc);
        flightIntent.putExtra("createdutc", mCreatedUtc);
        flightIntent.putExtra("confirmation", mConfirmation);
        flightIntent.putExtra("suffix", mSuffix);
        flightIntent.putExtra("tripapiid", mTripApiId);

        return flightIntent;
	}

	/**
	 * Put airline flight values into ContentValues object.
	 */
	public ContentValues populateContentValues(ContentValues cValues) {		
		// Writes every field under column names matching those the Cursor constructor reads, and
		// returns the same ContentValues object it was given. It also changes this object:
		// mDepartAlertCompare may be filled in before it is written.
		cValues.put("active", mActive);
		cValues.put("proposed", mProposed);
		cValues.put("airline", mAirline);
		cValues.put("flightnumber", mFlightNumber);
		cValues.put("codeshareairline", mCodeShareAirline);
		cValues.put("codeshareflightnumber", mCodeShareFlightNumber);
		cValues.put("status", mFlightStatus);
		cValues.put("altitude", mAltitude);
		cValues.put("speed", mSpeed);
		cValues.put("duration", mDuration);
		cValues.put("depart", mDepartAirport);
		cValues.put("scheddepart", mSchedDepart);
		cValues.put("scheddepartfull", mSchedDepartFull);
		cValues.put("departlabel", mDepartLabel);
		cValues.put("alldepartlabels", mAllDepartLabels);
		cValues.put("departdata", mDepartData);
		cValues.put("alldepartdata", mAllDepartData);
		cValues.put("departcompare", mDepartCompare);
		cValues.put("departcompareutc", mDepartCompareUtc);
		cValues.put("altdepartcompareutc", mAlternateDepartCompareUtc);
		// For a delayed flight whose alert compare value is still null, the current departure
		// compare value is copied into the field itself, so the change persists in this object as
		// well as in the written row. For example, status "Delayed" with a null alert compare and
		// a departure compare of D writes D. A record built from a Flight has an empty, not null,
		// value, so nothing is copied for it.
		if ((mDepartAlertCompare == null) && mFlightStatus != null && mFlightStatus.startsWith("Delayed")) {
			mDepartAlertCompare = mDepartCompare;
		}
		cValues.put("departalertcompare", mDepartAlertCompare);
		cValues.put("departtermgate", mDepartTermGate);
		cValues.put("departweather", mDepartWeather);
		cValues.put("schedarrive", mSchedArrive);
		cValues.put("arrive", mArriveAirport);
		cValues.put("arrivelabel", mArriveLabel);
		cValues.put("allarrivalabels", mAllArriveLabels);
		cValues.put("arrivedata", mArriveData);
		cValues.put("allarrivedata", mAllArriveData);
		cValues.put("remaining", mRemaining);
		cValues.put("arrivecompare", mArriveCompare);
		cValues.put("arrivecompareutc", mArriveCompareUtc);
		cValues.put("altarrivecompareutc", mAlternateArriveCompareUtc);
		cValues.put("arrivetermgate", mArriveTermGate);
		cValues.put("arriveweather", mArriveWeather);
		cValues.put("divert", mDivertAirport);
		cValues.put("alldivertlabels", mAllDivertLabels);
		cValues.put("alldivertdata", mAllDivertData);
		cValues.put("recover", mRecoverAirport);
		cValues.put("allrecoverlabels", mAllRecoverLabels);
		cValues.put("allrecoverdata", mAllRecoverData);
		cValues.put("baggage", mBaggage);
		cValues.put("notes", mNotes);
		cValues.put("alert", mAlert);
		cValues.put("calendar", mCalendar);
		cValues.put("mapurl", mMapUrl);
		cValues.put("query", mQuery);
		cValues.put("updated", mUpdated);
		cValues.put("aircraft", mAircraftType);
		cValues.put("regionalcarriercode", mRegionalCarrierAirlineCode);
		cValues.put("regionalflightnumber", mRegionalFlightNumber);
		cValues.put("tailnumber", mTailNumber);
		cValues.put("servicetype", mServiceType);
		cValues.put("scheduledinfopresent", mScheduleInfoPresent);
		cValues.put("sequencenumber", mSequenceNumber);
		cValues.put("numberoflegs", mNumberOfLegs);
		cValues.put("departschedstatus", mDepartSchedStatus);
		cValues.put("arriveschedstatus", mArriveSchedStatus);
		cValues.put("prevlegairlinecode", mPreviousLegAirlineCode);
		cValues.put("prevlegflightnumber", mPreviousLegFlightNumber);
		cValues.put("prevlegschedarrivetime", mPreviousLegSchedArrive);
		cValues.put("source", mSource);		
		cValues.put("bookingagent", mBookingAgent);
		cValues.put("bookingurl", mBookingURL);
		cValues.put("bookingphone", mBookingPhone);
		cValues.put("apiid", mApiId);
		cValues.put("schedmatch", mSchedMatch);
        cValues.put("recordlocator", mRecordLocator);
        cValues.put("class", mClass);
        cValues.put("updatedutc", mUpdatedUtc);
        cValues.put("createdutc", mCreatedUtc);
        cValues.put("confirmation", mConfirmation);
        cValues.put("suffix", mSuffix);
        cValues.put("tripapiid", mTripApiId);

		return cValues;
	}
	
	/**
	 * Writes the same key set as populateIntent, using putInt and putString so that the Bundle
	 * constructor's getInt and getString read each value back with the same type. It returns the
	 * bundle passed in, and a null bundle is not handled.
	 */
	public Bundle populateBundle(Bundle bundle) {
		
		bundle.putInt("active", mActive);
		bundle.putInt("proposed", mProposed);
		bundle.putString("airline", mAirline);
		bundle.putString("flightnumber", mFlightNumber);
		bundle.putString("codeshareairline", mCodeShareAirline);
		bundle.putString("codeshareflightnumber", mCodeShareFlightNumber);
		bundle.putString("status", mFlightStatus);
		bundle.putString("altitude", mAltitude);
		bundle.putString("speed", mSpeed);
		bundle.putString("duration", mDuration);
		bundle.putString("depart", mDepartAirport);
		bundle.putString("scheddepart", mSchedDepart);
		bundle.putString("scheddepartfull", mSchedDepartFull);
		bundle.putString("departlabel", mDepartLabel);
		bundle.putString("alldepartlabels", mAllDepartLabels);
		bundle.putString("departdata", mDepartData);
		bundle.putString("alldepartdata", mAllDepartData);
		bundle.putString("departcompare", mDepartCompare);
		bundle.putString("departcompareutc", mDepartCompareUtc);
		bundle.putString("altdepartcompareutc", mAlternateDepartCompareUtc);
		bundle.putString("departalertcompare", mDepartAlertCompare);
		bundle.putString("departtermgate", mDepartTermGate);
		bundle.putString("departweather", mDepartWeather);
		bundle.putString("schedarrive", mSchedArrive);
		bundle.putString("arrive", mArriveAirport);
		bundle.putString("arrivelabel", mArriveLabel);
		bundle.putString("allarrivalabels", mAllArriveLabels);
		bundle.putString("arrivedata", mArriveData);
		bundle.putString("allarrivedata", mAllArriveData);
		bundle.putString("remaining", mRemaining);
		bundle.putString("arrivecompare", mArriveCompare);
		bundle.putString("arrivecompareutc", mArriveCompareUtc);
		bundle.putString("altarrivecompareutc", mAlternateArriveCompareUtc);
		bundle.putString("arrivetermgate", mArriveTermGate);
		bundle.putString("arriveweather", mArriveWeather);
		bundle.putString("divert", mDivertAirport);
		bundle.putString("alldivertlabels", mAllDivertLabels);
		bundle.putString("alldivertdata", mAllDivertData);
		bundle.putString("recover", mRecoverAirport);
		bundle.putString("allrecoverlabels", mAllRecoverLabels);
		bundle.putString("allrecoverdata", mAllRecoverData);
		bundle.putString("baggage", mBaggage);
		bundle.putString("notes", mNotes);
		bundle.putString("alert", mAlert);
		bundle.putString("calendar", mCalendar);
		bundle.putString("mapurl", mMapUrl);
		bundle.putString("query", mQuery);
		bundle.putString("updated", mUpdated);
		bundle.putString("aircraft", mAircraftType);
		bundle.putString("regionalcarriercode", mRegionalCarrierAirlineCode);
		bundle.putString("regionalflightnumber", mRegionalFlightNumber);
		bundle.putString("tailnumber", mTailNumber);	
		bundle.putString("servicetype", mServiceType);	
		bundle.putString("scheduledinfopresent", mScheduleInfoPresent);	
		bundle.putString("sequencenumber", mSequenceNumber);
		bundle.putString("numberoflegs", mNumberOfLegs);	
		bundle.putString("departschedstatus", mDepartSchedStatus);
		bundle.putString("arriveschedstatus", mArriveSchedStatus);
		bundle.putString("prevlegairlinecode", mPreviousLegAirlineCode);
		bundle.putString("prevlegflightnumber", mPreviousLegFlightNumber);
		bundle.putString("prevlegschedarrivetime", mPreviousLegSchedArrive);
		bundle.putString("source", mSource);		
		bundle.putString("bookingagent", mBookingAgent);
		bundle.putString("bookingurl", mBookingURL);
		bundle.putString("bookingphone", mBookingPhone);
		bundle.putString("apiid", mApiId);
		bundle.putString("schedmatch", mSchedMatch);
        bundle.putString("recordlocator", mRecordLocator);
        bundle.putString("class", mClass);
        bundle.putString("updatedutc", mUpdatedUtc);
        bundle.putString("createdutc", mCreatedUtc);
        bundle.putString("confirmation", mConfirmation);
        bundle.putString("suffix", mSuffix);
        bundle.putString("tripapiid", mTripApiId);

        return bundle;
	}
	
	/**
	 * Builds a new string map for the parcel constructor. active and proposed are written with
	 * Integer.toString so that constructor's parseInt can reverse them.
	 */
	public HashMapParcel getHashMapParcel() {
		HashMapParcel dataMap = new HashMapParcel();
		
		dataMap.put("active", Integer.toString(mActive));
		dataMap.put("proposed", Integer.toString(mProposed));
		dataMap.put("airline", mAirline);
		dataMap.put("flightnumber", mFlightNumber);
		dataMap.put("codeshareairline", mCodeShareAirline);
		dataMap.put("codeshareflightnumber", mCodeShareFlightNumber);
		dataMap.put("status", mFlightStatus);
		dataMap.put("altitude", mAltitude);
		dataMap.put("speed", mSpeed);
		dataMap.put("duration", mDuration);
		dataMap.put("depart", mDepartAirport);
		dataMap.put("scheddepart", mSchedDepart);
		// Only part of the fields are written. scheddepartfull, notes, the all-labels and all-data
		// fields, departalertcompare, source, the booking fields, the identifiers and the UTC
		// fields are not included. A flight rebuilt from this parcel gets whatever the parcel
		// returns for those absent keys, and its query date can only come from mDepartCompare.
		dataMap.put("departlabel", mDepartLabel);
		dataMap.put("departdata", mDepartData);
		dataMap.put("departcompare", mDepartCompare);
		dataMap.put("departcompareutc", mDepartCompareUtc);
		dataMap.put("altdepartcompareutc", mAlternateDepartCompareUtc);
		dataMap.put("departtermgate", mDepartTermGate);
		dataMap.put("departweather", mDepartWeather);
		dataMap.put("schedarrive", mSchedArrive);
		dataMap.put("arrive", mArriveAirport);
		dataMap.put("arrivelabel", mArriveLabel);
		dataMap.put("arrivedata", mArriveData);
		dataMap.put("remaining", mRemaining);
		dataMap.put("arrivecompare", mArriveCompare);
		dataMap.put("arrivecompareutc", mArriveCompareUtc);
		dataMap.put("altarrivecompareutc", mAlternateArriveCompareUtc);
		dataMap.put("arrivetermgate", mArriveTermGate);
		dataMap.put("arriveweather", mArriveWeather);
		dataMap.put("divert", mDivertAirport);
		dataMap.put("recover", mRecoverAirport);
		dataMap.put("baggage", mBaggage);
		dataMap.put("alert", mAlert);
		dataMap.put("calendar", mCalendar);
		dataMap.put("mapurl", mMapUrl);
		dataMap.put("query", mQuery);
		dataMap.put("updated", mUpdated);
		dataMap.put("aircraft", mAircraftType);
		dataMap.put("regionalcarriercode", mRegionalCarrierAirlineCode);
		dataMap.put("regionalflightnumber", mRegionalFlightNumber);
		dataMap.put("tailnumber", mTailNumber);	
		dataMap.put("servicetype", mServiceType);	
		dataMap.put("scheduledinfopresent", mScheduleInfoPresent);	
		dataMap.put("sequencenumber", mSequenceNumber);
		dataMap.put("numberoflegs", mNumberOfLegs);
		dataMap.put("departschedstatus", mDepartSchedStatus);
		dataMap.put("arriveschedstatus", mArriveSchedStatus);
		dataMap.put("prevlegairlinecode", mPreviousLegAirlineCode);
		dataMap.put("prevlegflightnumber", mPreviousLegFlightNumber);
		dataMap.put("prevlegschedarrivetime", mPreviousLegSchedArrive);
		
		return dataMap;
	}
}
