/*
 * Stores the app's trips, flights, control metadata, aircraft type names, weather, forecasts and
 * in-app messages in one SQLite database, and offers query, insert, update and delete helpers for
 * each. The nested DatabaseHelper builds the schema, seeds the control row and the aircraft list,
 * and moves older schema versions forward one step at a time. The outer class keeps a single
 * SQLiteDatabase in mDb, which open() or openRead() must set before the other instance methods are
 * used. Trip and flight writes set the syncstate column; when a Handler is passed, they also
 * package the record as JSON in a Bundle and hand it to UserDbApi. Inserting, updating or deleting
 * a flight recomputes the owning trip's start date, end date and label through calculateTripDates,
 * then refreshes widgets.
 */
package com.belnovia.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belnovia.common.AppPreferences;
import com.belnovia.controlxml.Aircraft;
import com.belnovia.controlxml.Message;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.flightview.DefaultAircraft;
import com.belnovia.flightview.DefaultControl;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.flightview.Widget;
import com.belnovia.fvxml.Flight;
import com.belnovia.receivers.FlightStatusIntentService;
import com.belnovia.userdb.UserDbApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one database handle in mDb and the Context in mCtx. Most instance methods go straight to
 * mDb, so calling them before open() or openRead() has assigned it leaves them working on a null
 * handle.
 */
public class FlightViewDbHelper
{
	/**
	 * Primary key of every table created here. The update and delete helpers build their where
	 * clauses as "_id=" followed by the number, not as a bound argument.
	 */
	public static final String KEY_ROWID = "_id"; 
	// trips table keys
    public static final String KEY_NAME = "name";
    /**
     * The trips date column holds the display label that newDateString builds. startdate and
     * enddate hold DATECOMPAREFORMAT text, which calculateTripDates parses for its range math.
     */
    public static final String KEY_DATE = "date";
    public static final String KEY_STARTDATE = "startdate";
    public static final String KEY_ENDDATE = "enddate";
    public static final String KEY_PASSENGER = "passenger";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_SOURCE = "source";
    /**
     * createdutc and updatedutc are copied verbatim into sync requests as CreatedUtc, UpdatedUtc
     * or LastUpdatedUtc. No code here computes them; they arrive in the ContentValues that callers
     * insert.
     */
    public static final String KEY_CREATEDUTC = "createdutc";
    public static final String KEY_UPDATEDUTC = "updatedutc";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_RECORDLOCATOR = "recordlocator";
    /**
     * Server-side id of a trip or flight. Several sync paths send nothing when it is missing or
     * empty, and getFlightJson makes up a fresh TripFlightId in that case.
     */
    public static final String KEY_APIID = "apiid";
    //flights table keys
    public static final String KEY_FROM = "depart";
    /**
     * KEY_FROM maps to the column depart and this constant to arrive, so these constant names
     * differ from the column names used in the DDL and in where clauses.
     */
    public static final String KEY_TO = "arrive";
    public static final String KEY_AIRLINE = "airline";
    public static final String KEY_FLIGHTNUMBER = "flightnumber";
    public static final String KEY_CODESHAREAIRLINE = "codeshareairline";
    public static final String KEY_CODESHAREFLIGHTNUMBER = "codeshareflightnumber";
    /**
     * The flight's owning trip row id, kept in a text column. fetchFlightsInTrip also accepts a
     * '|'-separated list here and uses its first id; the version 44 and 45 upgrade steps reduce
     * such lists to one id per row.
     */
    public static final String KEY_TRIP = "trip";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PROPOSED = "proposed";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_SCHEDDEPART = "scheddepart";
    public static final String KEY_SCHEDDEPARTFULL = "scheddepartfull";
    public static final String KEY_DEPARTLABEL = "departlabel";
    public static final String KEY_ALLDEPARTLABELS = "alldepartlabels";
    public static final String KEY_DEPARTDATA = "departdata";
    public static final String KEY_ALLDEPARTDATA = "alldepartdata";
    public static final String KEY_DEPARTCOMPARE = "departcompare";
    /**
     * getFlightJson subtracts the local departcompare from this UTC value to get the offset it
     * applies to the scheduled departure. This same column orders fetchAllFlights and
     * fetchFlightsInTrip.
     */
    public static final String KEY_DEPARTCOMPAREUTC = "departcompareutc";
    public static final String KEY_ALTDEPARTCOMPAREUTC = "altdepartcompareutc";
    public static final String KEY_DEPARTALERTCOMPARE = "departalertcompare";
    public static final String KEY_DEPARTTERMGATE = "departtermgate";
    public static final String KEY_DEPARTWEATHER = "departweather";
    public static final String KEY_SCHEDARRIVE = "schedarrive";
    public static final String KEY_ARRIVELABEL = "arrivelabel";
    /**
     * The column really is spelled allarrivalabels, in the create statement as well. This constant
     * and the DDL must stay identical, or queries using FLIGHT_ROWS will name a column that does
     * not exist.
     */
    public static final String KEY_ALLARRIVELABELS = "allarrivalabels";
    public static final String KEY_ARRIVEDATA = "arrivedata";
    public static final String KEY_ALLARRIVEDATA = "allarrivedata";
    public static final String KEY_ARRIVECOMPARE = "arrivecompare";
    /**
     * fetchFlightWidgetNum parses this column with UTCDATECOMPAREFORMAT to find the first flight
     * that has not yet arrived. getFlightQueryInfo passes it along as the compare time.
     */
    public static final String KEY_ARRIVECOMPAREUTC = "arrivecompareutc";
    public static final String KEY_ALTARRIVECOMPAREUTC = "altarrivecompareutc";
    public static final String KEY_REMAINING = "remaining";
    public static final String KEY_DIVERT = "divert";
    public static final String KEY_ALLDIVERTLABELS = "alldivertlabels";
    public static final String KEY_ALLDIVERTDATA = "alldivertdata";
    public static final String KEY_RECOVER = "recover";
    public static final String KEY_ALLRECOVERLABELS = "allrecoverlabels";
    public static final String KEY_ALLRECOVERDATA = "allrecoverdata";
    public static final String KEY_ARRIVETERMGATE = "arrivetermgate";
    public static final String KEY_BAGGAGE = "baggage";
    /**
     * fetchAllFlightsWithAlert treats only the string "1" in this column as an enabled alert.
     */
    public static final String KEY_ALERT = "alert";
    public static final String KEY_CALENDAR = "calendar";
    public static final String KEY_MAPURL = "mapurl";
    public static final String KEY_QUERY = "query";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_WIND = "wind";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_ALTITUDE = "altitude";
    public static final String KEY_ARRIVEWEATHER = "arriveweather";
    public static final String KEY_AIRCRAFT = "aircraft";
    public static final String KEY_REGIONALCARRIER_CODE = "regionalcarriercode";
    public static final String KEY_REGIONALFLIGHTNUMBER = "regionalflightnumber";
    public static final String KEY_TAILNUMBER = "tailnumber";
    public static final String KEY_SERVICETYPE = "servicetype";
    /**
     * The constant's value, scheduledinfopresent, matches both the create statement and the
     * version 41 ALTER TABLE, so flights upgraded from older versions get the same column name.
     */
    public static final String KEY_SCHEDULEINFOPRESENT = "scheduledinfopresent";
    public static final String KEY_SEQUENCENUMBER = "sequencenumber";
    public static final String KEY_NUMBEROFLEGS = "numberoflegs";
    public static final String KEY_DEPARTSCHEDSTATUS = "departschedstatus";
    public static final String KEY_ARRIVESCHEDSTATUS = "arriveschedstatus";
    public static final String KEY_PREVLEGAIRLINECODE = "prevlegairlinecode";
    public static final String KEY_PREVLEGFLIGHTNUMBER = "prevlegflightnumber";
    public static final String KEY_PREVLEGSCHEDARRIVETIME = "prevlegschedarrivetime";
    public static final String KEY_BOOKINGAGENT = "bookingagent";
    public static final String KEY_BOOKINGURL = "bookingurl";
    public static final String KEY_BOOKINGPHONE = "bookingphone";
    /**
     * Stored as text. getFlightJson sends IsScheduleMatch false only for the exact value "false",
     * and the Flight-based updateFlight always writes "true".
     */
    public static final String KEY_SCHEDMATCH = "schedmatch";
    public static final String KEY_CLASS = "class";
    public static final String KEY_CONFIRMATION = "confirmation";
    public static final String KEY_SUFFIX = "suffix";
    public static final String KEY_TRIPAPIID = "tripapiid";
    /**
     * Integer column with default 1 in both create statements; the SYNCSTATE_ constants below are
     * its values.
     */
    public static final String KEY_SYNCSTATE = "syncstate";
    //control table keys
    public static final String KEY_LASTCHECK = "lastcheck";
    public static final String KEY_CONTROLVERSION = "controlversion";
    public static final String KEY_AIRPORTDATE = "airportdate";
    public static final String KEY_AIRLINEDATE = "airlinedate";
    /**
     * Version string of the aircraft list. fetchAircraftRevision reads it; updateAircraft and
     * several upgrade steps overwrite it on every control row, because their update calls have no
     * where clause.
     */
    public static final String KEY_AIRCRAFTDATE = "aircraftdate";
    //messaging table keys
    public static final String KEY_MESSAGEID = "messageid";
    public static final String KEY_MESSAGETYPE = "messagetype";
    /**
     * Minutes fetchMessageToShow waits after a message's updated time before offering it again.
     * Zero or a negative value means the message is offered only while its updated column is
     * empty.
     */
    public static final String KEY_MESSAGEPER = "messageper";
    /**
     * fetchMessageToShow skips any row whose value is zero or less; this class does no other check
     * on it.
     */
    public static final String KEY_MESSAGEMAX= "messagemax";
    public static final String KEY_MESSAGEACT = "messageact";
    public static final String KEY_MESSAGEACTLABEL = "messageactlabel";
    public static final String KEY_MESSAGEDISLABEL = "messagedislabel";
    public static final String KEY_MESSAGETITLE = "messagetitle";
    public static final String KEY_MESSAGECONTENT = "messagecontent";
    //weather table keys
    public static final String KEY_LOCATION = "location";
    /**
     * Weather rows are found by location text. createWeather and updateWeather(UtilWeather) look a
     * location up before inserting, which keeps one row per location even though the table has no
     * unique constraint.
     */
    public static final String KEY_CONDITIONS = "conditions";
    public static final String KEY_CONDITIONSINDEX = "conditionsindex";
    public static final String KEY_CURRENTTEMP = "currenttemp";
    public static final String KEY_REALFEEL = "realfeel";
    public static final String KEY_HUMIDITY = "humidity";
    public static final String KEY_PRECIPITATION = "precipitation";
    public static final String KEY_PRESSURE = "pressure";
    public static final String KEY_VISIBILITY = "visibility";
    public static final String KEY_UPDATED = "updated";
    //forecast table keys
    public static final String KEY_DAYNUM = "daynum";
    /**
     * Forecast rows are keyed by location plus daynum; createWeatherForecast updates an existing
     * pair rather than adding a second row.
     */
    public static final String KEY_DAYLABEL = "daylabel";
    public static final String KEY_ICON = "icon";
    public static final String KEY_PHRASE = "phrase";
    public static final String KEY_HIGH = "high";
    public static final String KEY_PRECIP = "precip";
    public static final String KEY_NIGHTICON = "nighticon";
    public static final String KEY_NIGHTPHRASE = "nightphrase";
    public static final String KEY_LOW = "low";
    public static final String KEY_NIGHTPRECIP = "nightprecip";
    public static final String KEY_REALFEELHIGH = "realfeelhigh";
    /**
     * The value realfeelhighlow matches the forecast table's column name, which is what
     * fetchWeatherForecast's projection needs.
     */
    public static final String KEY_REALFEELLOW = "realfeelhighlow";
    //airlines table keys
    public static final String KEY_CODE = "code";
    public static final String KEY_LABEL = "label";
    public static final String KEY_LISTONLYLOOKUP = "listonlylookup";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_SEARCHNAME = "searchname";
    public static final String KEY_ISREGIONALONLY = "isregionalonly";
    public static final String KEY_RANDOM = "random";
    public static final String KEY_PHONEFREE = "phonefree";
    public static final String KEY_PHONEOTHER = "phoneother";
    //airports table keys
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_CITY = "city";
    public static final String KEY_STATE = "state";
    public static final String KEY_FIDS = "fids";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    
    /**
     * deleteFlight returns the literal 0 when a row was removed and 2 otherwise, numerically the
     * same as RESULT_DELETED and RESULT_ERROR.
     */
    public static final int RESULT_DELETED = 0;
    public static final int RESULT_UPDATED = 1;
    public static final int RESULT_ERROR = 2;
    
    /**
     * Values of the syncstate column. Callers pass SYNCED to record a write that came from the
     * server, so the change checks report no local edit. DELETED marks rows whose removal waits on
     * a server request, and fetchAllTrips hides those rows.
     */
    public static final int SYNCSTATE_SYNCED = 0;
    public static final int SYNCSTATE_LOCAL = 1;
    public static final int SYNCSTATE_DELETED = 2;
    public static final int SYNCSTATE_CONFLICT = 3;
    /**
     * The create statements hard-code "default 1" while onUpgrade appends this constant, so new
     * and upgraded databases get the same default only while SYNCSTATE_LOCAL stays 1.
     */
    public static final int SYNCSTATE_DEFAULT = SYNCSTATE_LOCAL;
    
    private static final String TAG = "FlightViewDbHelper";

    /**
     * Table names used in queries. The upgrade steps and onCreate also write these names as
     * literals inside SQL strings, so renaming one needs both places changed.
     */
    private static final String DATABASE_TRIPS_TABLE = "trips";
    private static final String DATABASE_FLIGHTS_TABLE = "flights";
    private static final String DATABASE_CONTROL_TABLE = "control";
    private static final String DATABASE_AIRLINES_TABLE = "airlines";
    private static final String DATABASE_AIRPORTS_TABLE = "airports";
    private static final String DATABASE_AIRCRAFT_TABLE = "aircraft";
    private static final String DATABASE_WEATHER_TABLE = "weather";
    private static final String DATABASE_FORECAST_TABLE = "forecast";
    private static final String DATABASE_MESSAGES_TABLE = "messages";
    
    private static final String DATABASE_BACKUP_AIRLINES_TABLE = "backup_airlines";
    private static final String DATABASE_BACKUP_AIRPORTS_TABLE = "backup_airports";
    
    /**
     * The control table is meant to hold one row. onCreate inserts it, and updateControl and
     * fetchAircraftRevision read the first row they get back.
     */
    private static final String DATABASE_CONTROL_CREATE =
        "create table control (_id integer primary key autoincrement, "
        + "lastcheck text not null, controlversion text not null, airportdate text not null, "
        + "airlinedate text not null, aircraftdate text);";

    /**
     * label uses NOCASE collation, so comparisons on label ignore ASCII letter case.
     * fetchAircraftTypeName matches on code, which keeps the default case-sensitive collation.
     */
    private static final String DATABASE_AIRCRAFT_CREATE_FIELDS = 
    		" (_id integer primary key autoincrement, code text not null, label text not null collate nocase);";
    private static final String DATABASE_AIRCRAFT_CREATE =
        "create table aircraft" + DATABASE_AIRCRAFT_CREATE_FIELDS;
    
    /**
     * syncstate is NOT NULL with default 1, so a trip inserted without that key starts as a local
     * change. createTrip also puts SYNCSTATE_LOCAL explicitly.
     */
    private static final String DATABASE_TRIPS_CREATE =
        "create table trips (_id integer primary key autoincrement, "
        + "name text not null, date text, "
        + "startdate text, enddate text, "
        + "notes text, "
        + "source text, updatedutc text, deleted text, recordlocator text, apiid text, createdutc text, "
        + "syncstate integer not null default 1);";

    /**
     * Many columns are NOT NULL, so an insert through createFlight fails, returning -1, unless the
     * ContentValues supply depart, arrive, airline, flightnumber, status and the other required
     * compare and label columns.
     */
    private static final String DATABASE_FLIGHTS_CREATE =
        "create table flights (_id integer primary key autoincrement, "
        + "active integer, "
        + "trip text, "
        + "depart text not null, arrive text not null, "
        + "airline text not null, flightnumber text not null, "
        + "codeshareairline text, codeshareflightnumber text, "
        + "status text not null, "
        + "altitude text, speed text, duration text, "
        + "scheddepart text not null, departlabel text, alldepartlabels text, "
        + "departdata text, alldepartdata text, departcompare text not null, departcompareutc text not null, "
        + "altdepartcompareutc text, "
        + "departalertcompare text, departtermgate text, departweather text, "
        + "schedarrive text not null, arrivelabel text not null, arriveweather text, allarrivalabels text, "
        + "arrivedata text not null, allarrivedata text, "
        + "remaining text, arrivecompare text not null, arrivecompareutc text not null, "
        + "altarrivecompareutc text, "
        + "divert text, alldivertlabels text, alldivertdata text, "
        + "recover text, allrecoverlabels text, allrecoverdata text, "
        + "arrivetermgate text, baggage text, notes text, alert integer, "
        + "proposed integer, calendar integer, mapurl text, query text, "
        + "aircraft text, updated text not null, scheddepartfull text, "
        + "regionalcarriercode text, regionalflightnumber text, tailnumber text, servicetype text, "
        + "scheduledinfopresent text, sequencenumber text, numberoflegs text, "
        + "departschedstatus text, arriveschedstatus text, "
        + "prevlegairlinecode text, prevlegflightnumber text, prevlegschedarrivetime text, "
        + "bookingagent text, bookingurl text, bookingphone text, apiid text, schedmatch text, recordlocator text, "
        + "class text, source text, updatedutc text, confirmation text, createdutc text, suffix text, tripapiid text, "
        + "syncstate integer not null default 1);";

    /**
     * Almost every weather column is NOT NULL; only precipitation may be missing from the
     * ContentValues given to createWeather.
     */
    private static final String DATABASE_WEATHER_CREATE =
        "create table weather (_id integer primary key autoincrement, "
        + "location text not null, "
        + "conditions text not null, conditionsindex text not null, "
        + "currenttemp text not null, realfeel text not null, wind text not null, "
        + "humidity text not null, precipitation text, pressure text not null, "
        + "visibility text not null, updated text not null);";
    
    /**
     * daynum is an integer that fetchWeatherForecast(location, day) compares by writing the number
     * straight into its where clause.
     */
    private static final String DATABASE_FORECAST_CREATE =
        "create table forecast (_id integer primary key autoincrement, "
        + "location text not null, daynum integer, daylabel text not null, "
        + "icon text not null, phrase text not null, high text not null, "
        + "realfeelhigh text not null, precip text not null, "
        + "nighticon text not null, nightphrase text not null, low text not null, "
        + "realfeelhighlow text not null, nightprecip text not null);";
    
    /**
     * messageid holds the id with "_" and the app version appended by createMessage. updated stays
     * null until fetchMessageToShow first returns the message.
     */
    private static final String DATABASE_MESSAGES_CREATE =
        "create table messages (_id integer primary key autoincrement, "
    	+ "messageid text not null, messagetype text not null, "
        + "messageper int, messagemax int, messageact text not null, messageactlabel "
        + "text not null, messagedislabel text not null, "
        + "messagetitle text, messagecontent text not null, updated text);";

    /**
     * Projection used by every flight query that returns full rows. A column added to the flights
     * table must also be added here before fetchFlight, fetchAllFlights or fetchFlightsInTrip
     * cursors include it.
     */
    private static final String[] FLIGHT_ROWS = new String[] {KEY_ROWID, KEY_ACTIVE, 
    	KEY_TRIP, KEY_FROM, KEY_TO, KEY_AIRLINE, KEY_FLIGHTNUMBER, KEY_CODESHAREAIRLINE, KEY_CODESHAREFLIGHTNUMBER, 
    	KEY_STATUS, KEY_PROPOSED, KEY_ALTITUDE, KEY_SPEED, KEY_DURATION, KEY_SCHEDDEPART, KEY_SCHEDDEPARTFULL, 
    	KEY_DEPARTLABEL, KEY_ALLDEPARTLABELS, KEY_DEPARTDATA, KEY_ALLDEPARTDATA, 
    	KEY_DEPARTCOMPARE, KEY_DEPARTCOMPAREUTC, KEY_ALTDEPARTCOMPAREUTC, KEY_DEPARTALERTCOMPARE, KEY_DEPARTTERMGATE, 
    	KEY_DEPARTWEATHER, KEY_SCHEDARRIVE, 
    	KEY_ARRIVELABEL, KEY_ALLARRIVELABELS, KEY_ARRIVEDATA, KEY_ALLARRIVEDATA, 
    	KEY_REMAINING, KEY_ARRIVECOMPARE, KEY_ARRIVECOMPAREUTC, KEY_ALTARRIVECOMPAREUTC, 
    	KEY_ARRIVEWEATHER, KEY_DIVERT, KEY_ALLDIVERTLABELS, KEY_ALLDIVERTDATA, 
    	KEY_RECOVER, KEY_ALLRECOVERLABELS, KEY_ALLRECOVERDATA, 
    	KEY_ARRIVETERMGATE, KEY_BAGGAGE, KEY_NOTES, KEY_ALERT, KEY_CALENDAR, 
    	KEY_MAPURL, KEY_QUERY, KEY_AIRCRAFT, KEY_UPDATED, 
    	KEY_REGIONALCARRIER_CODE, KEY_REGIONALFLIGHTNUMBER, KEY_TAILNUMBER, KEY_SERVICETYPE,
    	KEY_SCHEDULEINFOPRESENT, KEY_SEQUENCENUMBER, KEY_NUMBEROFLEGS, KEY_DEPARTSCHEDSTATUS,
    	KEY_ARRIVESCHEDSTATUS, KEY_PREVLEGAIRLINECODE, KEY_PREVLEGFLIGHTNUMBER, KEY_PREVLEGSCHEDARRIVETIME,
    	KEY_BOOKINGAGENT, KEY_BOOKINGURL, KEY_BOOKINGPHONE, KEY_APIID, KEY_SCHEDMATCH, KEY_RECORDLOCATOR, KEY_CLASS,
    	KEY_SOURCE, KEY_UPDATEDUTC, KEY_CONFIRMATION, KEY_CREATEDUTC, KEY_SUFFIX, KEY_TRIPAPIID, KEY_SYNCSTATE};
    
    /**
     * Projection for trip cursors. fetchTrip and the fetchAllTrips variants return only these
     * columns, so containsLocalTripChanges and the sync code can compare and read only what is
     * listed here.
     */
    private static final String[] TRIP_ROWS = new String[] {KEY_ROWID, KEY_NAME, KEY_DATE, KEY_STARTDATE, KEY_ENDDATE, 
    	KEY_NOTES, KEY_SOURCE, KEY_UPDATEDUTC, KEY_DELETED, KEY_RECORDLOCATOR, KEY_APIID, KEY_CREATEDUTC, KEY_SYNCSTATE};
    
    private static final String[] AIRLINES_ROWS = new String[] {KEY_ROWID, KEY_CODE, KEY_LABEL, KEY_RANDOM, 
    	KEY_PHONEFREE, KEY_PHONEOTHER, KEY_ISREGIONALONLY, KEY_FULLNAME, KEY_SEARCHNAME};
    
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file: a fresh install
     * runs onCreate, and a lower stored version runs onUpgrade. A new migration step needs this
     * raised and a matching "oldVersion < N" block.
     */
    private static final int DATABASE_VERSION = 48;
    
    /**
     * Name of the database file that SQLiteOpenHelper opens in the app's database directory.
     */
    private static final String DATABASE_NAME = "data";
    
    /**
     * Upper bound on attempts in every retry loop here. Each caught exception uses one attempt and
     * the next starts immediately, with no delay.
     */
    private static final int MAX_DB_RETRIES = 15;
    
    /**
     * Helper created by open(); close() closes only this one.
     */
    private DatabaseHelper mDbWriteHelper;
    /**
     * Helper created by openRead(); only closeRead() closes it.
     */
    private DatabaseHelper mDbReadHelper;
    /**
     * Shared by open() and openRead(), so after calling both it points at whichever database was
     * opened last.
     */
    private SQLiteDatabase mDb;

    private final Context mCtx;

    /**
     * Creates and migrates the schema. The framework calls onCreate or onUpgrade the first time
     * getWritableDatabase or getReadableDatabase runs on an outdated or missing file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	/**
    	 * Kept so onCreate and onUpgrade can load the bundled aircraft list and read package
    	 * information.
    	 */
    	Context mCtx;

        DatabaseHelper(Context context) {
            // Passes DATABASE_VERSION and a null cursor factory, so cursors are the framework's
            // default type.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        	mCtx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The control and aircraft tables are created first because the insert just below and
            // insertAircraft need them to exist.
            db.execSQL(DATABASE_CONTROL_CREATE);
            db.execSQL(DATABASE_AIRCRAFT_CREATE);
            
            // Seeds the single control row from DefaultControl. updateControl returns false and
            // fetchControl returns an empty cursor if this row is missing.
            ContentValues cv = DefaultControl.getControl();
            db.insert(DATABASE_CONTROL_TABLE, null, cv);
            
        	// Fills the aircraft table from the bundled list so fetchAircraftTypeName works before
        	// any remote update.
        	Vector<Aircraft> v = DefaultAircraft.getAircraft(mCtx);
        	insertAircraft(db, v);
        	
            db.execSQL(DATABASE_TRIPS_CREATE);
            db.execSQL(DATABASE_FLIGHTS_CREATE);
            db.execSQL(DATABASE_WEATHER_CREATE);
            db.execSQL(DATABASE_MESSAGES_CREATE);
            db.execSQL(DATABASE_FORECAST_CREATE);
            
            // update version setting if not set
            if (AppPreferences.getCurrentAppVersion(mCtx) == null) {
	            // Reads this app's own versionName from PackageManager. A NameNotFoundException is
	            // only logged, which leaves the preference unset.
	            try {
	            	PackageInfo pi = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 
	            			PackageManager.GET_META_DATA);
	            	
	            	AppPreferences.setCurrentAppVersion(mCtx, pi.versionName);
	            	Log.d(TAG, "db.onCreate() - app version not set, setting to: " + pi.versionName);
	            	
	            } catch (PackageManager.NameNotFoundException nnf) {
	            	Log.e(TAG, "db.onCreate() - cannot find package info", nnf);
	            }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The blocks below are cumulative. A database at version 35 runs every step from "<
            // 36" through "< 48" in order, and the repeated DROP TABLE IF EXISTS statements are
            // harmless on tables already gone.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // CREATE TABLE has no IF NOT EXISTS here, so it would throw if the messages table were
            // already present; the version guard is what prevents that.
            if (oldVersion < 33) {
                db.execSQL(DATABASE_MESSAGES_CREATE);
            }
            if (oldVersion < 34) {
            	db.execSQL(DATABASE_FORECAST_CREATE);
            }
            if (oldVersion < 36) {
            	db.execSQL("DROP TABLE IF EXISTS airlines");
            }
            // Rebuilds and reseeds the aircraft table, adds aircraftdate to control and stamps it
            // with DefaultAircraft.VERSION on every control row. It also adds the aircraft and
            // proposed columns to flights.
            if (oldVersion < 37) {
            	db.execSQL("DROP TABLE IF EXISTS airports");
            	db.execSQL(DATABASE_AIRCRAFT_CREATE);
            	Vector<Aircraft> v = DefaultAircraft.getAircraft(mCtx);
            	insertAircraft(db, v);
            	
            	db.execSQL("ALTER TABLE control ADD COLUMN aircraftdate text");
            	ContentValues cv4 = new ContentValues();
            	cv4.put(KEY_AIRCRAFTDATE, DefaultAircraft.VERSION);
            	db.update(DATABASE_CONTROL_TABLE, cv4, null, null);
            	
            	db.execSQL("ALTER TABLE flights ADD COLUMN aircraft text");
            	db.execSQL("ALTER TABLE flights ADD COLUMN proposed text");
            }
            if (oldVersion < 38) {
                db.execSQL("DROP TABLE IF EXISTS airports");
                db.execSQL("DROP TABLE IF EXISTS airlines");
            }
            if (oldVersion < 39) {
            	db.execSQL("ALTER TABLE flights ADD COLUMN scheddepartfull text");
            }
            // Drops and rebuilds the aircraft table from the bundled list and resets aircraftdate,
            // so fetchAircraftRevision then reports DefaultAircraft.VERSION. A database below 37
            // goes through this rebuild twice.
            if (oldVersion < 40) {
                db.execSQL("DROP TABLE IF EXISTS airlines");
            	db.execSQL("DROP TABLE IF EXISTS aircraft");
            	db.execSQL(DATABASE_AIRCRAFT_CREATE);
            	Vector<Aircraft> v = DefaultAircraft.getAircraft(mCtx);
            	insertAircraft(db, v);
            	ContentValues cv = new ContentValues();
            	cv.put(KEY_AIRCRAFTDATE, DefaultAircraft.VERSION);
            	db.update(DATABASE_CONTROL_TABLE, cv, null, null);
            }
            // Adds eleven flight columns in one step; regionalflightnumber follows separately in
            // the "< 42" step.
            if (oldVersion < 41) {
                db.execSQL("ALTER TABLE flights ADD COLUMN regionalcarriercode text");
                db.execSQL("ALTER TABLE flights ADD COLUMN tailnumber text");
                db.execSQL("ALTER TABLE flights ADD COLUMN servicetype text");
                db.execSQL("ALTER TABLE flights ADD COLUMN scheduledinfopresent text");
                db.execSQL("ALTER TABLE flights ADD COLUMN sequencenumber text");
                db.execSQL("ALTER TABLE flights ADD COLUMN numberoflegs text");
                db.execSQL("ALTER TABLE flights ADD COLUMN departschedstatus text");
                db.execSQL("ALTER TABLE flights ADD COLUMN arriveschedstatus text");
                db.execSQL("ALTER TABLE flights ADD COLUMN prevlegairlinecode text");
                db.execSQL("ALTER TABLE flights ADD COLUMN prevlegflightnumber text");
                db.execSQL("ALTER TABLE flights ADD COLUMN prevlegschedarrivetime text");
                
                db.execSQL("DROP TABLE IF EXISTS airlines");
                db.execSQL("DROP TABLE IF EXISTS airports");
                db.execSQL("DROP TABLE IF EXISTS backup_airlines");
                db.execSQL("DROP TABLE IF EXISTS backup_airports");
            }
            if (oldVersion < 42) {
                db.execSQL("ALTER TABLE flights ADD COLUMN regionalflightnumber text");
            }
            if (oldVersion < 43) {
                db.execSQL("ALTER TABLE flights ADD COLUMN altdepartcompareutc text");
                db.execSQL("ALTER TABLE flights ADD COLUMN altarrivecompareutc text");
                
                db.execSQL("DROP TABLE IF EXISTS airports");
                db.execSQL("DROP TABLE IF EXISTS backup_airlines");
                
            	// Resets aircraftdate to the bundled version without rebuilding the table, so the
            	// next revision check compares against DefaultAircraft.VERSION.
            	ContentValues cv4 = new ContentValues();
            	cv4.put(KEY_AIRCRAFTDATE, DefaultAircraft.VERSION);
            	db.update(DATABASE_CONTROL_TABLE, cv4, null, null);
            }
            if (oldVersion < 44) {
            	
            	// Folds the old passenger and confirmation trip columns into notes and then blanks
            	// them. With passenger "A", confirmation "X" and notes "N", the result is
            	// "Passenger: A\nConfirmation #: X\nN", because confirmation is prepended first
            	// and passenger second.
            	try {
	            	Cursor c2 = db.query(DATABASE_TRIPS_TABLE, new String[] {KEY_ROWID, "passenger", "confirmation", "notes"}, 
	            			null, null, null, null, "name asc");
	            	int col1 = c2.getColumnIndex(KEY_ROWID);
	            	int col2 = c2.getColumnIndex("passenger");
	            	int col3 = c2.getColumnIndex("confirmation");
	            	int col4 = c2.getColumnIndex("notes");
	            	while (c2.moveToNext()) {
	            		long id = c2.getLong(col1);
	            		String passenger = c2.getString(col2);
	            		String confirmation = c2.getString(col3);
	            		String notes = c2.getString(col4);
	            		
	            		ContentValues cv_t = new ContentValues();
	            		cv_t.put("passenger", "");
	            		cv_t.put("confirmation", "");
	            		// A null passenger or confirmation makes equals throw here; the outer
	            		// catch then abandons the remaining rows while the rows already updated
	            		// keep their new notes.
	            		if (!confirmation.equals("")) {
	            			notes = "Confirmation #: " + confirmation + "\n" + notes;
	            		}
	            		if (!passenger.equals("")) {
	            			notes = "Passenger: " + passenger + "\n" + notes;
	            		}
            			cv_t.put(KEY_NOTES, notes);
	         	
		    		    try {
		    				db.update(DATABASE_TRIPS_TABLE, cv_t, KEY_ROWID + "=" + id, null);
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    				// A failed update stops the whole fold instead of skipping one trip,
		    				// so later trips keep their old passenger and confirmation values.
		    				break;
		    			}
	            	}
	            	c2.close();
	            	
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	
	            db.execSQL("ALTER TABLE trips ADD COLUMN source text");
	            db.execSQL("ALTER TABLE trips ADD COLUMN createdutc text");
	            db.execSQL("ALTER TABLE trips ADD COLUMN updatedutc text");
	            db.execSQL("ALTER TABLE trips ADD COLUMN deleted text");
	            db.execSQL("ALTER TABLE trips ADD COLUMN recordlocator text");
	            db.execSQL("ALTER TABLE trips ADD COLUMN apiid text");
	            // Existing rows take the column default, so every trip present at upgrade time
	            // counts as SYNCSTATE_LOCAL, which is 1.
	            db.execSQL("ALTER TABLE trips ADD COLUMN syncstate integer not null default " + SYNCSTATE_DEFAULT);
	            
	            db.execSQL("ALTER TABLE flights ADD COLUMN source text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN createdutc text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN updatedutc text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN bookingagent text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN bookingurl text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN bookingphone text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN apiid text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN schedmatch text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN recordlocator text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN class text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN confirmation text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN suffix text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN tripapiid text");
	            db.execSQL("ALTER TABLE flights ADD COLUMN syncstate integer not null default " + SYNCSTATE_DEFAULT);

	            //move any multi-trip flights into new flight table format
	            
        		Cursor c3 = db.query(DATABASE_FLIGHTS_TABLE, null, null, null, null, null, null);
        		// Splits flights that belonged to several trips. For trip "3|7|9", the row keeps
        		// "3" and two copies are inserted with trip "7" and "9". Rows inserted during the
        		// scan hold one id, so the split never repeats on them.
        		while (c3.moveToNext()) {
        			String trip_string = c3.getString(c3.getColumnIndex(KEY_TRIP));
        			// The pipe is escaped because split takes a regular expression, where a bare |
        			// means alternation. A value without '|' gives a one-element array and the row
        			// is left unchanged.
        			String[] trips = trip_string.split("\\|");
        			// The flight is read into UtilFlight before the original row is updated, so
        			// each copy built through populateContentValues starts from the row's values
        			// before the trip was cut down.
        			UtilFlight uf = new UtilFlight(c3);
        			
        			ContentValues new_cv = new ContentValues();
        			if (trips != null && trips.length > 1) {
        				long id = c3.getLong(c3.getColumnIndexOrThrow(KEY_ROWID));
        				new_cv.put(KEY_TRIP, trips[0]);
        				try {
        					db.update(DATABASE_FLIGHTS_TABLE, new_cv, KEY_ROWID + "=" + id, null);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				
        				for (int i = 1; i < trips.length; i++) {
        					ContentValues new_cv2 = new ContentValues();
        					uf.populateContentValues(new_cv2);
        					new_cv2.put(KEY_TRIP, trips[i]);
        					db.insert(DATABASE_FLIGHTS_TABLE, null, new_cv2);
        				}
        				
        			}
        		}
        		c3.close();
            }
            
            if (oldVersion < 45) {
        		// Cuts any remaining multi-trip value down to its first id but inserts no copies.
        		// After the "< 44" step has run, no row still holds '|', so this mainly affects
        		// databases that were already at 44.
        		Cursor c4 = db.query(DATABASE_FLIGHTS_TABLE, null, null, null, null, null, null);
        		while (c4.moveToNext()) {
        			String trip_string = c4.getString(c4.getColumnIndex(KEY_TRIP));
        			String[] trips = trip_string.split("\\|");
        			
        			ContentValues new_cv = new ContentValues();
        			if (trips != null && trips.length > 1) {
        				long id = c4.getLong(c4.getColumnIndexOrThrow(KEY_ROWID));
        				new_cv.put(KEY_TRIP, trips[0]);
        				try {
        					db.update(DATABASE_FLIGHTS_TABLE, new_cv, KEY_ROWID + "=" + id, null);
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}
        		}
        		c4.close();
        		
            }
            
            if (oldVersion < 46) {
                db.execSQL("DROP TABLE IF EXISTS airlines");
                db.execSQL("DROP TABLE IF EXISTS backup_airlines");
            }
            
            if (oldVersion < 47) {
	            // The create statement already includes duration, so only databases created before
	            // version 47 need this column added.
	            db.execSQL("ALTER TABLE flights ADD COLUMN duration text");
            }
            
            // Drops airline and airport tables and their backups. No code here recreates them, and
            // queryAirlines and queryAirports read tables by those names.
            if (oldVersion < 48) {
            	db.execSQL("DROP TABLE IF EXISTS airlines");
            	db.execSQL("DROP TABLE IF EXISTS backup_airlines");
            	db.execSQL("DROP TABLE IF EXISTS airports");
            	db.execSQL("DROP TABLE IF EXISTS backup_airports");
            }

        }
        
    }
    
    /**
     * Reuses one ContentValues, overwriting label and code for each aircraft. An exception retries
     * the same aircraft up to MAX_DB_RETRIES times and then moves on to the next; a -1 result is
     * only logged, because the break follows it.
     */
    private static void insertAircraft(SQLiteDatabase db, Vector<Aircraft> v) {
    	ContentValues cv = new ContentValues();
    	for (Aircraft a : v) {
    		cv.put("label", a.getLabel());
    		cv.put("code", a.getCode());
    		int retries = MAX_DB_RETRIES;
    		long rows_affected = 0;
    		
    		while (retries > 0) {
    			try {
    				rows_affected = db.insert(DATABASE_AIRCRAFT_TABLE, null, cv);
    				if (rows_affected < 0) {
    					Log.i(TAG, "insert returned " + rows_affected);
    				}
    				break;
    			} catch (Exception e) {
    				e.printStackTrace();
    				Log.i(TAG, "Could not insert into database: " + e.getMessage() + ", " + retries + " remaining");
    				retries--;
    				continue;
    			}
    		}
    	}
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public FlightViewDbHelper(Context ctx) {
        // Only stores the Context; no database is opened until open() or openRead().
        this.mCtx = ctx;
    }

    /**
     * Open the database for writing, retrying if it cannot be opened.
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     */
    public FlightViewDbHelper open() throws SQLException {
    	
        // Creates a new helper on each call, and the first getWritableDatabase may run onCreate or
        // onUpgrade. After MAX_DB_RETRIES failures mDb keeps its previous value, null on a first
        // call, and the method still returns this.
        mDbWriteHelper = new DatabaseHelper(mCtx);
        int retries = MAX_DB_RETRIES;
        
        while (retries > 0){
        	try {
        		mDb = mDbWriteHelper.getWritableDatabase();
        	} catch (Exception ex) {
        		ex.printStackTrace();
        		retries--;
        		continue;
        	}
        	break;
        }
        
        return this;
    }
    
    /**
     * Same retry pattern as open() but through getReadableDatabase and a separate helper. The
     * result goes into the same mDb field, so write methods called afterwards use this handle.
     */
    public FlightViewDbHelper openRead() throws SQLException {
    	
        mDbReadHelper = new DatabaseHelper(mCtx);
        int retries = MAX_DB_RETRIES;
        
        while (retries > 0){
        	try {
        		mDb = mDbReadHelper.getReadableDatabase();
        	} catch (Exception ex) {
        		ex.printStackTrace();
        		retries--;
        		continue;
        	}
        	break;
        }
        
        return this;
        
    }

    /**
     * close database
     */
    public void close() {
    	// Closes only the helper from open(); a database opened through openRead() needs
    	// closeRead().
    	if (mDbWriteHelper != null) mDbWriteHelper.close();
    }
    
    public void closeRead() {
    	if (mDbReadHelper != null) mDbReadHelper.close();
    }

    /**
     * These three delegate to mDb, so open() must have run. Work between beginTransaction and
     * endTransaction is rolled back unless setTransactionSuccessful is called before
     * endTransaction.
     */
    public void beginTransaction() {
    	mDb.beginTransaction();
    }
    
    public void setTransactionSuccessful() {
    	mDb.setTransactionSuccessful();
    }
    
    public void endTransaction() {
    	mDb.endTransaction();
    }
    
    /**
     * Reads aircraftdate from the control table and returns the first row's value. It returns ""
     * when the query fails or the table is empty, and null when that column is NULL.
     */
    public String fetchAircraftRevision() {
    	Cursor c = null;
    	try {
    		c = mDb.query(true, DATABASE_CONTROL_TABLE, new String[] {KEY_AIRCRAFTDATE}, null, null, null, 
    				null, null, null);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	String aircraftDate = "";
    	if (c != null) {
    		if (c.getCount() > 0) {
	    		c.moveToFirst();
	    		aircraftDate = c.getString(c.getColumnIndexOrThrow(KEY_AIRCRAFTDATE));
    		}
    		c.close();
    	}
    	
    	return aircraftDate;
    }
    
    /**
     * Writes the new date to every control row first, then drops and recreates the aircraft table
     * and inserts the given list. Readers between these steps can see an empty aircraft table.
     */
    public void updateAircraft(String date, Vector<Aircraft> v) {
    	ContentValues cv = new ContentValues();
    	cv.put(KEY_AIRCRAFTDATE, date);
    	mDb.update(DATABASE_CONTROL_TABLE, cv, null, null);
    	mDb.execSQL("DROP TABLE IF EXISTS aircraft");
    	mDb.execSQL(DATABASE_AIRCRAFT_CREATE);
    	
    	insertAircraft(mDb, v);
    }
    
    /**
     * The code is bound as a query argument. The label is "" when no aircraft matches or the query
     * throws, and the cursor is closed in finally on every path.
     */
    public String fetchAircraftTypeName(String code) throws SQLException {
    	Cursor c = null;
    	String label = "";
    	
    	try {
    		c = mDb.query(true, DATABASE_AIRCRAFT_TABLE, new String[] {KEY_LABEL}, 
    				KEY_CODE + "= ?", new String[] {code}, null, null, null, null);
    		if (c != null) {
    			if (c.getCount() > 0) {
    				c.moveToFirst();
    				label = c.getString(c.getColumnIndexOrThrow(KEY_LABEL));
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	
    	return label;
    }
    
    /*
     * Trips table interface
     */
    public long createTrip(ContentValues cv, Vector<ContentValues> flightCVs, Handler responseHandler) {
    	
    	// Inserts the trip, attaches each flight to the new row id, recalculates the trip's dates,
    	// and then, if a handler is given, sends the trip and its flights as JSON with code 13. It
    	// returns the new row id, or -1 after MAX_DB_RETRIES exceptions. The caller's cv is
    	// changed: syncstate, _id and date are added to it.
    	long rows_affected = -1;
    	int retries = MAX_DB_RETRIES;
		
		while (retries > 0) {

			try {
				
				if (!cv.containsKey(KEY_SYNCSTATE)) {
					cv.put(KEY_SYNCSTATE, SYNCSTATE_LOCAL);
				}
				
	    		rows_affected = mDb.insert(DATABASE_TRIPS_TABLE, null, cv);
	    		
	    		if (flightCVs != null) {
		    		for (ContentValues flightCV : flightCVs) {
		    			// The trip id goes in as a Long; createFlight later reads it back with
		    			// getAsLong for calculateTripDates.
		    			flightCV.put(KEY_TRIP, rows_affected);
		    			try {
		    				// Passing a null handler sends no per-flight request; these flights go
		    				// to the server inside this trip's Flights array instead.
		    				createFlight(flightCV, null);
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
	    		}
	    		
	    		//update trip to set new dates
	    		if (rows_affected > 0) {
	    			cv.put(KEY_ROWID, rows_affected);
	    			// Runs updateTrip with no handler, so only the date label and syncstate are
	    			// stored. Because cv already holds SYNCSTATE_LOCAL, updateTrip skips its
	    			// change comparison.
	    			updateTrip(cv, null);
	    		}
	    		    		
	    		try {
	    			if (responseHandler == null) return rows_affected;
	    			
    				Bundle b = new Bundle();
    				JSONObject jsonObj = new JSONObject();
    				
    				String name = cv.getAsString(KEY_NAME);
    				String startDate = cv.getAsString(KEY_STARTDATE);
    				String endDate = cv.getAsString(KEY_ENDDATE);
    				String notes = cv.getAsString(KEY_NOTES);
    				
    				// Empty or missing name and notes are sent as the string "null", not as JSON
    				// null, the same convention getFlightField uses for flights.
    				if (name != null && !name.equals("")) {
    					jsonObj.put("Name", name);
    				} else {
    					jsonObj.put("Name", "null");
    				}
    				
    				// startdate and enddate must be present in DATECOMPAREFORMAT. A null or
    				// unparsable value throws here, which skips the request, but the row id is
    				// still returned at the end.
    				Date sd = Flight.DATECOMPAREFORMAT.parse(startDate);
    				jsonObj.put("StartDate", Flight.QUERYFORMAT.format(sd));
    				
    				Date ed = Flight.DATECOMPAREFORMAT.parse(endDate);
    				jsonObj.put("EndDate", Flight.QUERYFORMAT.format(ed));
    				
    				if (notes != null && !notes.equals("")) {
    					jsonObj.put("Notes", notes);
    				} else {
    					jsonObj.put("Notes", "null");
    				}
    				
    				// A fresh id for the server trip; this method does not write it into the row's
    				// apiid column.
    				String tripId = Util.newAppDeviceInfoId();
    				jsonObj.put("TripId", tripId);
    				
    				if (flightCVs != null) {
    					JSONArray jsonFlights = new JSONArray();
    					for (ContentValues flightCV : flightCVs) {
    						JSONObject flightJson = getFlightJson(flightCV);
    						// Overwrites the TripFlightId that getFlightJson chose with another
    						// new id, so flights in this payload always get new ids.
    						flightJson.put("TripFlightId", Util.newAppDeviceInfoId());
    						jsonFlights.put(flightJson);
    					}
    					jsonObj.put("Flights", jsonFlights);
    				}
    				
    				b.putString("TripData", jsonObj.toString());
    				// The local row id travels in the bundle as a string.
    				b.putString("_Row", Long.toString(rows_affected));
    				
    				try {
    					new UserDbApi(mCtx, responseHandler, 13, b);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		

	    		return rows_affected;
    		
    		} catch (Exception e) {
    			e.printStackTrace();
    			String msg = e.getMessage();
    			Util.log(mCtx, TAG, "Could not insert into database: " + msg + ", " + retries + " remaining");
    			retries--;
    		}
		}

    	return -1;
    }
    
    /**
     * Returns true when cv lacks the key or holds the same text as the row. For name "Paris" in cv
     * and "Rome" in the row it returns false. Any exception, such as a null cv value making equals
     * throw, also yields true.
     */
    private boolean checkContentVsCursor(ContentValues cv, Cursor c, String key) {
    	if (cv.containsKey(key)) {
    		String a = cv.getAsString(key);
    		try {
	    		String b = c.getString(c.getColumnIndex(key));
	    		return a.equals(b);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	} else {
    		return true;
    	}
    	
    	return true;
    }

    /**
     * An explicit SYNCED state means the write came from the server, so it never counts as a local
     * edit. Otherwise the first of six tracked trip fields that differs from the positioned row
     * returns true, and cv must carry _id for any comparison to happen.
     */
    private boolean containsLocalTripChanges(ContentValues cv, Cursor c2) {
    	
    	// if only marked as synced, not a local update
    	if (cv.containsKey(KEY_SYNCSTATE) &&
    			cv.getAsInteger(KEY_SYNCSTATE) == SYNCSTATE_SYNCED) {
    		return false;
    	}
    	
    	if (cv.containsKey(KEY_ROWID)) {
    		String[] fields = { KEY_NAME, KEY_STARTDATE, KEY_ENDDATE, KEY_NOTES, KEY_SOURCE, KEY_RECORDLOCATOR };
    		for (int j = 0; j < fields.length; j++) {
    			String field = fields[j];
    			if (!checkContentVsCursor(cv, c2, field)) {
    				return true;
    			}
    		}
    	}
    	
		return false;
    }
    
    /**
     * cv must hold _id; a missing one makes the unboxing of getAsLong throw NullPointerException.
     * Dates are parsed from cv, the label is recomputed with the trip's flights, syncstate may
     * become LOCAL, and the row is updated. It returns true when a row changed.
     */
    public boolean updateTrip(ContentValues cv, Handler responseHandler) {
    	
    	long id = cv.getAsLong(KEY_ROWID);
    	boolean updated = false;
    	if (id > 0) {
	
    		Date newStartDate = null;
    		Date newEndDate = null;

    		if (cv.containsKey(KEY_STARTDATE)) {
    			String sd = cv.getAsString(KEY_STARTDATE);
    			try {
	    			newStartDate = Flight.DATECOMPAREFORMAT.parse(sd);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		
    		if (cv.containsKey(KEY_ENDDATE)) {
    			String ed = cv.getAsString(KEY_ENDDATE);
    			try {
	    			newEndDate = Flight.DATECOMPAREFORMAT.parse(ed);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
	
    		// When the caller gives neither date, the stored start and end are merged into the
    		// range. When the caller gives either one, only the given dates and the flights define
    		// it.
    		boolean fetchDates = (newStartDate == null) && (newEndDate == null);
    		
    		try {
	    		// performUpdate is false here, so calculateTripDates does not call updateTrip
	    		// back. Only its date label is copied into cv; startdate and enddate stay exactly
	    		// as the caller gave them.
	    		HashMap<String, String> dates = calculateTripDates(id, newStartDate, newEndDate, fetchDates, false, responseHandler);
	    		if (dates != null) {
	    			cv.put(KEY_DATE, dates.get("date"));
	    		}

    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		// update syncstate if this is not a shortcut: set as having unsynced local changes
    		// if syncstate field is supplied, use it - don't assume that non-synced calls are local updates
    		Cursor c2 = fetchTrip(id);
    		// syncstate changes only when the caller did not set it and a tracked field differs;
    		// otherwise the stored value is kept.
    		if (c2 != null) {
    			c2.moveToFirst();
    			if (!cv.containsKey(KEY_SYNCSTATE)) {
    				if (containsLocalTripChanges(cv, c2)) {
        				cv.put(KEY_SYNCSTATE, SYNCSTATE_LOCAL);
    				}
    			}
    			c2.close();
    		}

        	int retries = MAX_DB_RETRIES;
    		
    		while (retries > 0) {
        		try {
		    		int rows_affected = mDb.update(DATABASE_TRIPS_TABLE, cv, KEY_ROWID + "=" + id, null);	
		    		if (rows_affected > 0) updated = true;
		    		
		    		try {
		    			
		    			// With no handler the method returns right after the update; returning
		    			// from inside the loop also ends the retries.
		    			if (responseHandler == null) return updated;
		    			
		    			Bundle b = new Bundle();
	    			
		    			JSONObject jsonObj = new JSONObject();
		    			
		    			String name = cv.getAsString(KEY_NAME);
		    			String notes = cv.getAsString(KEY_NOTES);
	    				
	    				if (name != null && !name.equals("")) {
	    					jsonObj.put("Name", name);
	    				} else {
	    					jsonObj.put("Name", "null");
	    				}
	    				
	    				// StartDate and EndDate are sent only when the caller supplied a parsable
	    				// value, so a name-only edit sends neither.
	    				if (newStartDate != null) {
	    					jsonObj.put("StartDate", Flight.QUERYFORMAT.format(newStartDate));
	    				}
	    				
	    				if (newEndDate != null) {
	    					jsonObj.put("EndDate", Flight.QUERYFORMAT.format(newEndDate));
	    				}
	    				
	    				if (notes != null && !notes.equals("")) {
	    					jsonObj.put("Notes", notes);
	    				} else {
	    					jsonObj.put("Notes", "null");
	    				}
	    				
	    				// The row is read again after the update, so the syncstate check below
	    				// sees the value just written.
	    				Cursor c = fetchTrip(id);
	    				if (c != null) {
	    					c.moveToFirst();
	    					
	    					String apiid = c.getString(c.getColumnIndex(KEY_APIID));
	    					String createdutc = c.getString(c.getColumnIndex(KEY_CREATEDUTC));
	    					String updatedutc = c.getString(c.getColumnIndex(KEY_UPDATEDUTC));
	    					
	    					// A trip without apiid, createdutc or updatedutc sends nothing here;
	    					// those values come from an earlier server exchange.
	    					if (apiid != null && createdutc != null && updatedutc != null) {
	    						jsonObj.put("TripId", apiid);
	    						jsonObj.put("CreatedUtc", createdutc);
	    						jsonObj.put("UpdatedUtc", updatedutc);
	            				
	            				b.putString("TripData", jsonObj.toString());
	            				b.putString("_Row", Long.toString(id));
	            				
	            				// Code 17 is sent only when the stored row is SYNCSTATE_LOCAL, so
	            				// a trip explicitly marked SYNCED, or one with no tracked change,
	            				// stays local.
	            				if (c.getInt(c.getColumnIndex(KEY_SYNCSTATE)) == SYNCSTATE_LOCAL) {
	            					new UserDbApi(mCtx, responseHandler, 17, b);
	            				}
	    					}
	    					
	    					c.close();
	    				}
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}

		    		// Breaks after any completed update, even if building the request threw, so
		    		// retries repeat only the database write.
		    		break;
	    		
        		} catch (Exception e) {
        			e.printStackTrace();
        			String msg = e.getMessage();
        			Util.log(mCtx, TAG, "Could not update database: " + msg + ", " + retries + " remaining");
        			retries--;
        		}
    		}

    	}
    	
    	return updated;
    	
    }
    
    /**
     * Resolves a server id to the first matching local row and deletes through deleteTrip(long).
     * It returns false when no trip has that apiid.
     */
    public boolean deleteTrip(String apiid, Handler responseHandler) {
    	Cursor c = fetchTrip(apiid);
    	if (c != null && c.getCount() > 0) {
    		long id = c.getLong(c.getColumnIndex(KEY_ROWID));
    		c.close();
    		if (id != -1) {
    			return deleteTrip(id, responseHandler);
    		}
    	}
    	if (c != null) c.close();
    	return false;
    }
    
    /**
     * Has two modes, chosen by whether a login cookie is stored and a handler is given. Without
     * both, flights and the trip are deleted outright and the result tells whether a trip row was
     * removed. With both, rows are marked SYNCSTATE_DELETED, a delete request with code 14 is
     * sent, and false is returned.
     */
    public boolean deleteTrip(long id, Handler responseHandler) {
    	
    	List<Map<String, String>> flightList = fetchFlightsInTrip(id);
    	if (flightList != null) {
    		boolean fcmEnabled = Util.isFcmCapable(mCtx);
	    	for (int i = 0; i < flightList.size(); i++) {
	    		Map<String, String> flightInfo = (Map<String, String>) flightList.get(i);
	    		// fetchFlightsInTrip stores every value as a string, so the row id is parsed back
	    		// into a long.
	    		long flight_id = Long.parseLong(flightInfo.get(KEY_ROWID));
	    		
	    		try {
		    		Cursor c = fetchFlight(flight_id);
		    		// The flight is read before deletion so the alert can still be disabled with
		    		// its airline and flight number after the row is gone.
		    		UtilFlight uf = new UtilFlight(c);
		    		c.close();
		    		
		    		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		    		int rows_affected;
		    		if (prefs.mCookie != null && !prefs.mCookie.equals("") && responseHandler != null) {
		    			//mark flight as pending delete
		    			ContentValues cv = new ContentValues();
		    			cv.put(KEY_SYNCSTATE, SYNCSTATE_DELETED);
		    			mDb.update(DATABASE_FLIGHTS_TABLE, cv, KEY_ROWID + "=" + flight_id, null);
		    			// The soft-delete path sets 0, which deleteFlight also returns on success,
		    			// so the alert below is disabled in both modes.
		    			rows_affected = 0;
		    		} else {
		    			rows_affected = deleteFlight(flight_id, null);
		    		}
		    		
		    		//update fcm backend if it succeeded
		    		if (fcmEnabled && rows_affected == 0) {
		    			Log.d(TAG, "deleteTrip() - disabling c2dm alert for acid=" + uf.mAirline + uf.mFlightNumber);
		    			FnasRegistrar.disableAlert(mCtx, uf);
		    		}
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
	    	}
    	}
    	
    	int retries = MAX_DB_RETRIES;
    	while (retries > 0) {

    		try {
    			
    	    	String apiid = null;
    	    	String createdutc = null;
    	    	String updatedutc = null;
    			
        		Cursor c = fetchTrip(id);
        		if (c != null) {
        			if (c.getCount() > 0) {
        				c.moveToFirst();
                		apiid = c.getString(c.getColumnIndex(KEY_APIID));
                		createdutc = c.getString(c.getColumnIndex(KEY_CREATEDUTC));
                		updatedutc = c.getString(c.getColumnIndex(KEY_UPDATEDUTC));
        			}
            		c.close();
        		}
        		
        		Util.FVPreferences prefs = Util.readPreferences(mCtx);
        		// No cookie or no handler: the trip row is removed directly and the result is true
        		// only when a row was deleted.
        		if (prefs.mCookie == null || prefs.mCookie.equals("") || responseHandler == null) {
        			return mDb.delete(DATABASE_TRIPS_TABLE, KEY_ROWID + "=" + id, null) > 0;
        		}
    			
        		// A trip that never received server metadata is left untouched, neither deleted
        		// nor marked, and false is returned.
        		if (apiid == null || createdutc == null || updatedutc == null || responseHandler == null) {
        			return false;
        		}
        		
        		//mark trip as pending delete
        		ContentValues cv = new ContentValues();
        		cv.put(KEY_SYNCSTATE, SYNCSTATE_DELETED);
        		// The DELETED mark is written before the request is built, so it stays even when
        		// creating UserDbApi throws.
        		mDb.update(DATABASE_TRIPS_TABLE, cv, KEY_ROWID + "=" + id, null);
        		
    			try {

    				Bundle b = new Bundle();
    				b.putString("TripId", apiid);
    				b.putString("CreatedUtc", createdutc);
    				b.putString("LastUpdatedUtc", updatedutc);
    				b.putLong("_Row", id);
    				
    				new UserDbApi(mCtx, responseHandler, 14, b);

    			} catch (Exception e) {
    				e.printStackTrace();
    			}

    			return false;
    		
    		} catch (Exception e) {
    			e.printStackTrace();
    			String msg = e.getMessage();
    			Util.log(mCtx, TAG, "Could not delete from database: " + msg + ", " + retries + " remaining");
    			retries--;
    		}
    	}
    	
    	return false;
    	
    }
    
    public long fetchNumTrips() {
    	return fetchNumTrips(mDb);
    }
    
    /**
     * Counts every trip row, including ones marked SYNCSTATE_DELETED that fetchAllTrips hides. A
     * null database gives 0, and the compiled statement is closed in finally.
     */
    public long fetchNumTrips(SQLiteDatabase db) {
    	if (db == null) return 0;
    	SQLiteStatement prog = db.compileStatement("SELECT count(*) FROM " + DATABASE_TRIPS_TABLE);
    	try {
    		return prog.simpleQueryForLong();
    	} finally {
    		prog.close();
    	}
    }
    
    public Cursor fetchAllTrips(String sortorder) {
    	return fetchAllTrips(mDb, sortorder);
    }

    /**
     * sortorder is passed as raw ORDER BY text, and null leaves the order to SQLite. The result is
     * null when the query throws.
     */
    public Cursor fetchAllTrips(SQLiteDatabase db, String sortorder) {
		Cursor c = null;
		try {
			c = db.query(DATABASE_TRIPS_TABLE, TRIP_ROWS, KEY_SYNCSTATE + "!=" + SYNCSTATE_DELETED, null, null, null, sortorder);	
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    	return c;
    }
    
    public Cursor fetchAllTripsWithState(int syncstate) {
    	return fetchAllTripsWithState(mDb, syncstate);
    }
    
    /**
     * Filters on an exact syncstate value and sorts by name.
     */
    public Cursor fetchAllTripsWithState(SQLiteDatabase db, int syncstate) {
		Cursor c = null;
		try {
			c = db.query(DATABASE_TRIPS_TABLE, TRIP_ROWS, KEY_SYNCSTATE + "=" + syncstate, null, null, null, "name asc");	
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    	return c;
    }
    


	/**
	 * Widens the given dates: first by the stored trip dates when fetchExistingMinMax is true,
	 * then by every flight's scheduled departure and arrivecompare, taking the earliest start and
	 * latest end. Both ends are cut to 00:00:00 local time, formatted, labelled, and written back
	 * through updateTrip when performUpdate is true. Unparsable stored or flight dates throw
	 * ParseException to the caller.
	 */
	public HashMap<String, String> calculateTripDates(long id, Date newStartDate, Date newEndDate,  
			boolean fetchExistingMinMax, boolean performUpdate, Handler responseHandler) 
					throws IllegalArgumentException, ParseException {
		
		HashMap<String, String> result = new HashMap<String, String>();

		Date startDate = newStartDate;
		Date endDate = newEndDate;
		
		//merge in the start and end dates already stored for the trip
		if (fetchExistingMinMax) {
			// fetchTrip has already moved to the first row, so the reads below need no
			// moveToFirst.
			Cursor tripcursor = fetchTrip(id);
			if (tripcursor != null) {
				if (tripcursor.getCount() > 0) {

					String newStartDateString = tripcursor.getString(tripcursor.getColumnIndexOrThrow(KEY_STARTDATE));
					
					if (newStartDateString != null) {
						Date dd;
						dd = Flight.DATECOMPAREFORMAT.parse(newStartDateString);
						// init startdate either to new one passed in or trip data, which ever is earliest
						if (startDate == null || dd.before(startDate)) {
							startDate = dd;
						}
					}
					
					String newEndDateString = tripcursor.getString(tripcursor.getColumnIndexOrThrow(KEY_ENDDATE));
					
					if (newEndDateString != null) {
						Date dd;
						dd = Flight.DATECOMPAREFORMAT.parse(newEndDateString);
						// init enddate either to new one passed in or trip data, which ever is latest
						if (endDate == null || dd.after(endDate)) {
							endDate = dd;
						}
					}
					
				}
				tripcursor.close();
			}
		}
		
		// trip may have no flights, in which case start date/end date may be null
		// widen the range to cover every flight in the trip
		List<Map<String, String>> flightList = fetchFlightsInTrip(id);
        if (flightList != null) {
            for (int i = 0; i < flightList.size(); i++) {
                Map<String, String> flightInfo = (Map<String, String>) flightList.get(i);
                
                Date dd;
				// The flight's departcompare anchors the year for scheddepart. Example: a flight
				// whose departcompare falls in early January, read in late December, gets the
				// January of the coming year from getDateFromSchedDepart.
				dd = Flight.DATECOMPAREFORMAT.parse(flightInfo.get(KEY_DEPARTCOMPARE));
                // getDateFromSchedDepart returns null when scheddepart cannot be parsed, and the
                // compareTo call below then throws NullPointerException out of this method.
                Date d2 = getDateFromSchedDepart(flightInfo.get(KEY_SCHEDDEPART), dd);
                
                if (startDate == null || d2.compareTo(startDate) < 0) {
                	startDate = d2;
                }       

                // The end of the range uses arrivecompare directly, with no year correction.
                dd = Flight.DATECOMPAREFORMAT.parse(flightInfo.get(KEY_ARRIVECOMPARE));
                if (endDate == null || dd.compareTo(endDate) > 0) {
                	endDate = dd;
                }
            }
        }
    	
        ContentValues cv = new ContentValues();
        cv.put(KEY_ROWID, id);
        
		// With no stored dates and no flights, both ends become now, and any end date passed in is
		// replaced as well.
		if (startDate == null) {
			startDate = new Date();
			endDate = startDate;
		}

        // Hour, minute and second are cleared but milliseconds are not. Dates parsed from text
        // carry zero milliseconds, so two flights on the same day end up equal and newDateString
        // prints a single day.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
	    startCal.set(Calendar.HOUR_OF_DAY, 0);
	    startCal.set(Calendar.MINUTE, 0);
	    startCal.set(Calendar.SECOND, 0);
	    Date sdate = startCal.getTime();
	    
	    cv.put(KEY_STARTDATE, Flight.DATECOMPAREFORMAT.format(sdate));
	    result.put(KEY_STARTDATE, Flight.DATECOMPAREFORMAT.format(sdate));
	    
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
		endCal.set(Calendar.HOUR_OF_DAY, 0);
		endCal.set(Calendar.MINUTE, 0);
		endCal.set(Calendar.SECOND, 0);
	    Date edate = endCal.getTime();
	    
	    cv.put(KEY_ENDDATE, Flight.DATECOMPAREFORMAT.format(edate));
	    result.put(KEY_ENDDATE, Flight.DATECOMPAREFORMAT.format(edate));

	    String datestring = newDateString(sdate, edate);
	    
	    cv.put(KEY_DATE, datestring);
	    result.put(KEY_DATE, datestring);
	    
	    // updateTrip receives _id, startdate, enddate and date. Because explicit dates are
	    // present, it calls back here with performUpdate false, so the recursion stops after one
	    // level.
	    if (performUpdate) updateTrip(cv, responseHandler);
	    
	    return result;
	}
	
	/**
	 * Prints one month-and-day when the two dates are equal to the millisecond, otherwise "start -
	 * end". Date.getMonth is zero-based, so March is passed to Util.getMonthAbbrev as 2, and
	 * getDate gives the day of the month in the default time zone.
	 */
	String newDateString(Date startDate, Date endDate) {
		StringBuilder datestring = new StringBuilder();
		
		if (startDate.compareTo(endDate) == 0) {
		    datestring.append(Util.getMonthAbbrev(startDate.getMonth()))
		    	.append(" ")
		        .append(startDate.getDate());
	    } else {
	    	datestring.append(Util.getMonthAbbrev(startDate.getMonth()))
		    	.append(" ")
		        .append(startDate.getDate())
		        .append(" - ")
		        .append(Util.getMonthAbbrev(endDate.getMonth()))
		        .append(" ")
		        .append(endDate.getDate());
	    }
		
		return datestring.toString();
	}

    /**
     * Return a Cursor positioned at the trip that matches the given rowId
     *
     * @param rowId id of trip to retrieve
     * @return Cursor positioned to matching trip, or null if the query failed
     */
    public Cursor fetchTrip(long rowId) throws SQLException {

        // Returns a cursor already moved to its first row, or null when the query throws. An id
        // with no match gives an empty cursor, so callers check getCount and must close it.
        Cursor mCursor;
        
        try {
            mCursor = mDb.query(true, DATABASE_TRIPS_TABLE, TRIP_ROWS, 
            		KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        } catch (Exception e) {
        	mCursor = null;
        	e.printStackTrace();
        }
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Same as fetchTrip(long), but the server id is bound as an argument; if several rows share
     * the apiid, the cursor sits on the first.
     */
    public Cursor fetchTrip(String apiid) throws SQLException {
    	
    	Cursor mCursor;
    	try {
    		mCursor = mDb.query(true, DATABASE_TRIPS_TABLE, TRIP_ROWS, 
    				KEY_APIID + "=?", new String[] {apiid},
    				null, null, null, null);
    	} catch (Exception e) {
    		mCursor = null;
    		e.printStackTrace();
    	}
    	
    	if (mCursor != null) {
    		mCursor.moveToFirst();
    	}
    	return mCursor;
    }
    
    /**
     * Proposes "Trip on" plus month and day, for example "Trip on Mar 5". If that name is taken it
     * adds a 12-hour time, as in "Trip on Mar 5 02:30", and if that is taken too it appends " 2",
     * " 3" and so on until unused. Names of trips marked deleted count as taken.
     */
    public String fetchNewTripName() {
    	
    	Date now = new Date();
    	SimpleDateFormat monthDay = new SimpleDateFormat("MMM d");		
		SimpleDateFormat monthDayTime = new SimpleDateFormat("MMM d hh:mm");
		
    	String newName = "Trip on " + monthDay.format(now);
    	
        Cursor c = null;
        try {
	        c = mDb.query(DATABASE_TRIPS_TABLE, new String[] {KEY_NAME}, 
	        		null, null, null, null, "name asc");
        } catch (Exception e) {
        	// If the query fails, the first candidate is returned without any uniqueness check.
        	e.printStackTrace();
        }
        
        if (c != null) {

        	HashSet<String> tripNames = new HashSet<String>();

            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs.
            c.moveToFirst();
            
    		while (c.isAfterLast() == false) {
    			String name = c.getString(c.getColumnIndexOrThrow(KEY_NAME));
    			
    			tripNames.add(name);
    			c.moveToNext();
    		}
    		c.close();

    		if (tripNames.contains(newName)) {
    			newName = "Trip on " + monthDayTime.format(now);
    		}
    		
    		if (tripNames.contains(newName)) {
    			String baseName = newName + " ";
    			int i = 2;
    			newName = new StringBuilder(baseName).append(i).toString();
    			
    			while (tripNames.contains(newName)) {
    				i++;
    				newName = new StringBuilder(baseName).append(i).toString();
    			}
    		}
        }
    	
    	return newName;
    }
    
    /*
     * Flights table interface
     */
    static String getFlightField(ContentValues cv, String key) {
    	// Turns null or "" into the literal text "null". createFlight parses KEY_TRIP through
    	// this, so a missing trip gives "null", and Long.parseLong there throws
    	// NumberFormatException, which that method catches.
    	String value = cv.getAsString(key);
    	if (value == null || value.equals("")) {
    		value = "null";
    	}
    	return value;
    }
    
    static String getFlightField(Map<String, String> m, String key) {
    	String value = m.get(key);
    	if (value == null || value.equals("")) {
    		value = "null";
    	}
    	return value;
    }
    
    /**
     * Copies every column of the cursor's current row as a string, keyed by column name, so the
     * cursor must already be positioned.
     */
    public static JSONObject getFlightJson(Cursor c) throws JSONException {
    	Map<String, String> m = new HashMap<String, String>();
    	String[] fields = c.getColumnNames();
    	for (int i = 0; i < fields.length; i++) {
    		m.put(fields[i], c.getString(i));
    	}
    	return getFlightJson(m);
    }
    
    /**
     * Numbers in the ContentValues become their decimal text through getAsString; for example, a
     * Long trip id 12 becomes "12".
     */
    public static JSONObject getFlightJson(ContentValues cv) throws JSONException {
		Map<String, String> m = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : cv.valueSet()) {
			m.put(entry.getKey(), cv.getAsString(entry.getKey()));
		}
    	return getFlightJson(m);
    }
    
    /**
     * Scheduled-departure text carries no year, so it is parsed three times and placed in the
     * current, next and previous year. The candidate closest to departCompare is kept.
     * Date.setYear and getYear both count from 1900, so adding or subtracting 1 moves exactly one
     * calendar year. Any exception, including a null argument, returns null.
     */
    public static Date getDateFromSchedDepart(String schedItem, Date departCompare) {
    	try {
    		Date schedDate = Flight.SCHEDFORMAT.parse(schedItem);
    		
    		Date today = new Date();
	    	schedDate.setYear(today.getYear());
	    	
	    	Date schedDate2 = Flight.SCHEDFORMAT.parse(schedItem);
    		schedDate2.setYear(schedDate.getYear() + 1);
	    	
    		Date schedDate3 = Flight.SCHEDFORMAT.parse(schedItem);
    		schedDate3.setYear(schedDate.getYear() - 1);
    		
    		long diff1 = departCompare.getTime() - schedDate.getTime();
    		if (diff1 < 0) diff1 *= -1;
    		
    		long diff2 = departCompare.getTime() - schedDate2.getTime();
    		if (diff2 < 0) diff2 *= -1;

    		// The current year and the next are compared first; the winner is then compared with
    		// the previous year, so the nearest of the three is returned.
    		if (diff2 < diff1) {
    			schedDate = schedDate2;
    		}
    		
    		diff1 = departCompare.getTime() - schedDate.getTime();
    		if (diff1 < 0) diff1 *= -1;

    		diff2 = departCompare.getTime() - schedDate3.getTime();
    		if (diff2 < 0) diff2 *= -1;
    		
    		if (diff2 < diff1) {
    			schedDate = schedDate3;
    		}
    		
	    	return schedDate;
    		
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    /**
     * Every text field goes through getFlightField, so a missing or empty value is sent as the
     * string "null" rather than JSON null; a missing TripFlightId gets a new id. IsScheduleMatch is false only for the exact text
     * "false"; anything else, including a missing value, sends true.
     */
    public static JSONObject getFlightJson(Map<String, String> m) throws JSONException {
    	
    	// Built from a map whose values are all strings; entries missing from the map come out as
    	// "null" through getFlightField.
    	JSONObject jsonObj = new JSONObject();
    	jsonObj.put("AirlineCode", getFlightField(m, KEY_AIRLINE));
    	jsonObj.put("ArrAirportCode", getFlightField(m, KEY_TO));
    	jsonObj.put("BookingAgent", getFlightField(m, KEY_BOOKINGAGENT));
    	jsonObj.put("BookingPhone", getFlightField(m, KEY_BOOKINGPHONE));
    	jsonObj.put("BookingUrl", getFlightField(m, KEY_BOOKINGURL));
    	jsonObj.put("ClassType", getFlightField(m, KEY_CLASS));
    	jsonObj.put("ConfirmationNumber", getFlightField(m, KEY_CONFIRMATION));
    	jsonObj.put("CreatedUtc", getFlightField(m, KEY_CREATEDUTC));
    	jsonObj.put("DepAirportCode", getFlightField(m, KEY_FROM));
    	jsonObj.put("FlightNumber", getFlightField(m, KEY_FLIGHTNUMBER));
    	String isScheduleMatch = getFlightField(m, KEY_SCHEDMATCH);
    	if (isScheduleMatch.equals("false")) {
    		jsonObj.put("IsScheduleMatch", false);
    	} else {
    		jsonObj.put("IsScheduleMatch", true);
    	}
    	jsonObj.put("Notes", getFlightField(m, KEY_NOTES));
    	jsonObj.put("RecordLocator", getFlightField(m, KEY_RECORDLOCATOR));
    	
    	// derive the utc departure from the local/utc offset of the depart compare times
    	
    	try {
    	    	
        	// Any parse failure in this block stops it at that point. If the local arrival fails,
        	// none of the four Sched fields is sent; if a departure value fails, the two arrival
        	// fields are kept.
        	String arrString = getFlightField(m, KEY_ARRIVECOMPARE);
        	Date arrDate = Flight.DATECOMPAREFORMAT.parse(arrString);
        	jsonObj.put("SchedArrivalLocal", Flight.APIDATECOMPAREFORMAT.format(arrDate));
        	
        	String arrUtcString = getFlightField(m, KEY_ARRIVECOMPAREUTC);
        	Date arrUtcDate = Flight.DATECOMPAREFORMAT.parse(arrUtcString);
        	jsonObj.put("SchedArrivalUtc", Flight.APIDATECOMPAREFORMAT.format(arrUtcDate));
        	
        	String depString = getFlightField(m, KEY_DEPARTCOMPARE);
        	String depUtcString = getFlightField(m, KEY_DEPARTCOMPAREUTC);
        	
        	Date depDate = Flight.DATECOMPAREFORMAT.parse(depString);
        	Date depUtcDate = Flight.DATECOMPAREFORMAT.parse(depUtcString);
        	
        	String schedDepartFull = getFlightField(m, KEY_SCHEDDEPARTFULL);
        	Date schedDate;
        	
        	// scheddepartfull is used when it parses; otherwise the short scheddepart text is
        	// given a year near departcompare by getDateFromSchedDepart.
        	try {
        		schedDate = Flight.SCHEDFORMAT_FULL.parse(schedDepartFull);
        	} catch (Exception e) {
        		schedDate = getDateFromSchedDepart(getFlightField(m, KEY_SCHEDDEPART), depDate);
        	}

        	jsonObj.put("SchedDepartureLocal", Flight.APIDATECOMPAREFORMAT.format(schedDate));
        	
        	// Offset from local to UTC, taken from the compare times. For departcompare 14:00 and
        	// departcompareutc 19:00 the offset is +5 h, so a scheduled local departure of 13:55
        	// is sent as 18:55 UTC.
        	long difference = depUtcDate.getTime() - depDate.getTime();
        	
    		schedDate.setTime(schedDate.getTime() + (difference));
    		
        	jsonObj.put("SchedDepartureUtc", Flight.APIDATECOMPAREFORMAT.format(schedDate));
    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	jsonObj.put("Suffix", getFlightField(m, KEY_SUFFIX));
    	jsonObj.put("UpdatedUtc", getFlightField(m, KEY_UPDATEDUTC));

    	String apiid = getFlightField(m, KEY_APIID);
    	// getFlightField never returns null or "", so the "null" test is the one that matters.
    	// Each call for a flight without apiid invents a different id.
    	if (apiid == null || apiid.equals("") || apiid.equals("null")) {
    		apiid = Util.newAppDeviceInfoId();
    	}
    	jsonObj.put("TripFlightId", apiid);
    	
    	return jsonObj;
    }

    /**
     * Create a new flight using the details provided. If the flight is
     * successfully created return the new rowId for that flight, otherwise return
     * a -1 to indicate failure.
     *
     * @return rowId or -1 if failed
     * @throws ParseException 
     * @throws IllegalArgumentException 
     */
    public long createFlight(ContentValues cv, Handler responseHandler) throws IllegalArgumentException, ParseException {
	    // Defaults syncstate to LOCAL and inserts the row. With a handler it sends the flight with
	    // a new TripFlightId and the trip's apiid as code 15. After a successful insert it
	    // rewrites the trip's dates, resets the status alarm and refreshes widgets. cv must hold
	    // KEY_TRIP, because getAsLong is unboxed for calculateTripDates.
	    if (!cv.containsKey(KEY_SYNCSTATE)) {
	    	cv.put(KEY_SYNCSTATE, SYNCSTATE_LOCAL);
	    }
	    
	    long rowid = mDb.insert(DATABASE_FLIGHTS_TABLE, null, cv);
	    
	    if (responseHandler != null) {
	    	
	    	try {
		    	Bundle b = new Bundle();
		    	
			    JSONObject jsonObj = getFlightJson(cv);
			    String apiid = Util.newAppDeviceInfoId();
			    jsonObj.put("TripFlightId", apiid);
			    b.putString("FlightData", jsonObj.toString());
			    
			    // A missing or non-numeric trip throws here and is caught below, so no request is
			    // sent but the insert and date update still happen.
			    long tripId = Long.parseLong(getFlightField(cv, KEY_TRIP));
				Cursor c = fetchTrip(tripId);
				if (c != null) {
					c.moveToFirst();
					// TripId is null when the trip has no apiid yet, and the bundle then carries
					// that null.
					String tripApiId = c.getString(c.getColumnIndex(KEY_APIID));
					b.putString("TripId", tripApiId);
					c.close();
					
				    b.putString("_Row", Long.toString(rowid));
				    
				    try {
				    	new UserDbApi(mCtx, responseHandler, 15, b);
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }

				}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    }
	    
	    if (rowid > 0) {
	    	// Runs only after a successful insert. It merges the stored trip dates with all its
	    	// flights and writes them back with no handler, so no trip request is sent from here.
	    	calculateTripDates(cv.getAsLong(KEY_TRIP), null, null, true, true, null);
	    }
	    
	    if (rowid > 0) {
	    	Log.i(TAG, "flight created/updated, setting alarm for status updates");
	    	FlightStatusIntentService.setAlarmForNextUpdate(mCtx);
	    	Widget.updateWidgetsAllFlights(mCtx, this);
	    }
	    
	    return rowid;
    }
    
    /**
     * Requires exactly one flight with the apiid; none or several return null and change nothing.
     */
    public UtilFlight markFlightAsPast(String apiid) {
    	long id = -1;
    	Cursor c = fetchFlight(apiid);
    	if (c != null) {
    		if (c.getCount() == 1) {
    			id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
    		}
    		c.close();
    	}
    	if (id != -1) {
    		return markFlightAsPast(id);
    	} else {
    		return null;
    	}
    }
    
    /**
     * active and status are not among containsLocalFlightChanges' tracked fields, so this update
     * leaves syncstate as it was. updateFlight still recomputes the trip's dates and refreshes
     * widgets, and the returned UtilFlight is read afterwards so it reflects the new status.
     */
    public UtilFlight markFlightAsPast(long id) {
    	ContentValues cv = new ContentValues();
    	cv.put(KEY_ACTIVE, 0);
    	cv.put(KEY_STATUS, "Past Flight");
    	cv.put(KEY_ROWID, id);

    	try {
    		updateFlight(cv, null);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	UtilFlight uf = null;
    	Cursor c = fetchFlight(id);
    	if (c != null) {
    		if (c.getCount() == 1) {
	    		uf = new UtilFlight(c);
    		}
    		c.close();
    	}
    	return uf;
    }
    
    /**
     * Sets active to 0 and replaces the status with "Past Flight" unless it is "Landed", "Arrived"
     * or "Cancelled". If the row is missing, the status is left out and only active is written,
     * which updates nothing.
     */
    public void deactivateFlight(long id) {
    	ContentValues cv = new ContentValues();
    	cv.put(KEY_ROWID, id);
    	cv.put(KEY_ACTIVE, 0);
    	
    	Cursor c = null;
    	
    	c = fetchFlight(id);
    	if (c != null) {
    		if (c.getCount() == 1) {
    			String status = c.getString(c.getColumnIndexOrThrow(KEY_STATUS));
    			if (!status.equals("Landed") &&
    				!status.equals("Arrived") &&
    				!status.equals("Cancelled")) {
    				cv.put(KEY_STATUS, "Past Flight");
    			}
    		}
    		c.close();
    	}
    	
    	try {
    		updateFlight(cv, null);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same rule as containsLocalTripChanges, applied to seventeen flight fields. Status, active,
     * alert and other live-tracking columns are excluded, so refreshing them does not flag the
     * flight for upload.
     */
    private boolean containsLocalFlightChanges(ContentValues cv, Cursor c2) {
    	// if only marked as synced, not a local update
    	if (cv.containsKey(KEY_SYNCSTATE) &&
    			cv.getAsInteger(KEY_SYNCSTATE) == SYNCSTATE_SYNCED) {
    		return false;
    	}
    	
    	if (cv.containsKey(KEY_ROWID)) {
    		String[] fields = { KEY_FROM, KEY_TO, KEY_AIRLINE, KEY_FLIGHTNUMBER,
    				KEY_DEPARTCOMPARE, KEY_DEPARTCOMPAREUTC, KEY_ARRIVECOMPARE, KEY_ARRIVECOMPAREUTC, 
    				KEY_NOTES, KEY_BOOKINGAGENT, KEY_BOOKINGURL, KEY_BOOKINGPHONE, KEY_RECORDLOCATOR,
    				KEY_CLASS, KEY_SOURCE, KEY_CONFIRMATION, KEY_SUFFIX };
    		
    		for (int j = 0; j < fields.length; j++) {
    			String field = fields[j];
    			if (!checkContentVsCursor(cv, c2, field)) {
    				return true;
    			}
    		}
    	}
    	
		return false;
    }

    public boolean updateFlight(long id, Flight fl, Handler responseHandler) 
    		throws IllegalArgumentException, ParseException {
    	
    	// An id of -1 means "find by route": every flight matching depart airport, airline, flight
    	// number and scheddepart is updated in turn. It returns true when at least one row
    	// matched, whatever the individual updates returned.
    	if (id == -1) {
    		Cursor c = fetchFlight(fl.getDeparture().getAirportCode(), 
    				fl.getAirlineCode(), fl.getFlightNumber(), fl.getSchedDepart());
    		
    		if (c != null) {
    			if (c.getCount() > 0) {
            		c.moveToFirst();
                    while (c.isAfterLast() == false) {
                    	id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
                    	updateFlight(id, fl, responseHandler);
                        c.moveToNext();
                    }
            	}
    			c.close();
    		}
    		
        	return (id != -1);
    	}
    	
		// No syncstate is put, and the departure and arrival compare times are among the tracked
		// fields, so an import that moves those times marks the row SYNCSTATE_LOCAL.
		ContentValues cv = new ContentValues();
		cv.put(KEY_ROWID, id);
		cv.put(KEY_ACTIVE, fl.getActive());
		//active flight import always sets status info
		cv.put(KEY_STATUS, fl.getFlightStatus());
		cv.put(KEY_PROPOSED, fl.getProposed());
		
		cv.put(KEY_ALTITUDE, fl.getAltitude());
    	cv.put(KEY_CODESHAREAIRLINE, fl.getCodeShareAirline());
    	cv.put(KEY_CODESHAREFLIGHTNUMBER, fl.getCodeShareFlightNumber());
		cv.put(KEY_SPEED, fl.getSpeed());
		cv.put(KEY_DURATION, fl.getDuration());
		cv.put(KEY_SCHEDDEPART, fl.getSchedDepart());
		// scheddepartfull is written only when the Flight has one, so an existing stored value
		// survives imports that lack it.
		if (fl.getSchedDepartFull() != null) {
			cv.put(KEY_SCHEDDEPARTFULL, fl.getSchedDepartFull());
		}
		cv.put(KEY_DEPARTLABEL, fl.getDepartLabel());
		cv.put(KEY_ALLDEPARTLABELS, fl.getAllDepartLabels());
		cv.put(KEY_DEPARTDATA, fl.getDepartData());
		cv.put(KEY_ALLDEPARTDATA, fl.getAllDepartData());
		cv.put(KEY_DEPARTCOMPARE, fl.getDepartCompare());
		cv.put(KEY_DEPARTCOMPAREUTC, fl.getDepartCompareUtc());
		cv.put(KEY_ALTDEPARTCOMPAREUTC, fl.getAlternateDepartCompareUtc());
		cv.put(KEY_DEPARTTERMGATE, fl.getDeparture().getTerminalGate());
		cv.put(KEY_DEPARTWEATHER, fl.getDepartWeather());
		cv.put(KEY_SCHEDARRIVE, fl.getSchedArrive());
		cv.put(KEY_ARRIVELABEL, fl.getArriveLabel());
		cv.put(KEY_ALLARRIVELABELS, fl.getAllArriveLabels());
		cv.put(KEY_ARRIVEDATA, fl.getArriveData());
		cv.put(KEY_ALLARRIVEDATA, fl.getAllArriveData());
		cv.put(KEY_REMAINING, fl.getTimeRemaining());
		cv.put(KEY_ARRIVECOMPARE, fl.getArriveCompare());
		cv.put(KEY_ARRIVECOMPAREUTC, fl.getArriveCompareUtc());
		cv.put(KEY_ALTARRIVECOMPAREUTC, fl.getAlternateArriveCompareUtc());
		cv.put(KEY_DIVERT, fl.getDivertAirport());
		cv.put(KEY_ALLDIVERTLABELS, fl.getAllDivertLabels());
		cv.put(KEY_ALLDIVERTDATA, fl.getAllDivertData());
		cv.put(KEY_RECOVER, fl.getDivertAirport());
		cv.put(KEY_ALLRECOVERLABELS, fl.getAllRecoverLabels());
		cv.put(KEY_ALLRECOVERDATA, fl.getAllRecoverData());
		cv.put(KEY_ARRIVETERMGATE, fl.getArrival().getTerminalGate());
		cv.put(KEY_ARRIVEWEATHER, fl.getArriveWeather());
		cv.put(KEY_BAGGAGE, fl.getArrival().getBaggage());
		cv.put(KEY_MAPURL, fl.getMapUrl());
		cv.put(KEY_UPDATED, fl.getUpdated());
		cv.put(KEY_AIRCRAFT, fl.getAircraftTypeCode());
		cv.put(KEY_REGIONALCARRIER_CODE, fl.getRegionalCarrierAirlineCode());
		cv.put(KEY_REGIONALFLIGHTNUMBER, fl.getRegionalCarrierFlightNumber());
		cv.put(KEY_TAILNUMBER, fl.getTailNumber());
		cv.put(KEY_SERVICETYPE, fl.getServiceType());
		cv.put(KEY_SCHEDULEINFOPRESENT, fl.getScheduleInfoPresent());
		cv.put(KEY_SEQUENCENUMBER, fl.getSequenceNumber());
		cv.put(KEY_NUMBEROFLEGS, fl.getNumberOfLegs());
		cv.put(KEY_DEPARTSCHEDSTATUS, fl.getDepartSchedStatus());
		cv.put(KEY_ARRIVESCHEDSTATUS, fl.getArriveSchedStatus());
		cv.put(KEY_PREVLEGAIRLINECODE, fl.getPreviousLegAirlineCode());
		cv.put(KEY_PREVLEGFLIGHTNUMBER, fl.getPreviousLegFlightNumber());
		cv.put(KEY_PREVLEGSCHEDARRIVETIME, fl.getPreviousLegSchedArrive());
		cv.put(KEY_SCHEDMATCH, "true");
		
		return updateFlight(cv, responseHandler);
    }
    
    /**
     * cv must hold _id. With an id of 0 or less no row is written, but dates and widgets are still
     * processed and false is returned. Otherwise syncstate may become LOCAL, the row is updated,
     * and with a handler the merged flight is sent as code 20. The result is true only when a row
     * changed.
     */
    public boolean updateFlight(ContentValues cv, Handler responseHandler) 
    		throws IllegalArgumentException, ParseException {
    	
    	long id = cv.getAsLong(KEY_ROWID);
    	boolean updated = true;
    	long rows_affected = 0;
    	
    	if (id > 0) {
    		
    		Cursor c2 = fetchFlight(id);
        	if (c2 != null) {
        		c2.moveToFirst();
    			if (!cv.containsKey(KEY_SYNCSTATE) && containsLocalFlightChanges(cv, c2)) {
    				cv.put(KEY_SYNCSTATE, SYNCSTATE_LOCAL);
    			}
        		c2.close();
        	}
    		
    		rows_affected = mDb.update(DATABASE_FLIGHTS_TABLE, cv, KEY_ROWID + "=" + id, null);
    		
    		if (responseHandler != null) {
		    	Cursor c = null;
		    	try {
		    		
		    		Bundle b = new Bundle();
		    		
			    	c = fetchFlight(id);
			    	if (c != null) {
			    		c.moveToFirst();
			    		
			    		UtilFlight uf = new UtilFlight(c);
			    		// The copy starts from cv; populateContentValues then writes the stored
			    		// row's fields into it, and getFlightJson turns the result into the
			    		// request payload.
			    		ContentValues newCv = new ContentValues(cv);
			    		uf.populateContentValues(newCv);
			    		
				    	JSONObject flightJsonObj = getFlightJson(newCv);

				    	String createdutc = flightJsonObj.getString("CreatedUtc");
				    	// getFlightField's "null" placeholder is replaced with the stored
				    	// timestamp when the row has one.
				    	if (createdutc == null || createdutc.equals("") || createdutc.equals("null")) {
				    		createdutc = c.getString(c.getColumnIndex(KEY_CREATEDUTC));
				    		if (createdutc != null && !createdutc.equals("")) {
				    			flightJsonObj.put("CreatedUtc", createdutc);
				    		}
				    	}
				    	
				    	String updatedutc = flightJsonObj.getString("UpdatedUtc");
				    	if (updatedutc == null || updatedutc.equals("") || updatedutc.equals("null")) {
				    		updatedutc = c.getString(c.getColumnIndex(KEY_UPDATEDUTC));
				    		if (updatedutc != null && !updatedutc.equals("")) {
				    			flightJsonObj.put("UpdatedUtc", updatedutc);
				    		}
				    	}
				    	
				    	// A stored apiid replaces the fresh TripFlightId getFlightJson may have
				    	// invented, so an existing server flight keeps its id.
				    	String apiid = c.getString(c.getColumnIndex(KEY_APIID));
				    	if (apiid != null && !apiid.equals("")) {
				    		flightJsonObj.put("TripFlightId", apiid);
				    	}
				    	
				    	long tripId = c.getLong(c.getColumnIndex(KEY_TRIP));
				    	b.putString("FlightData", flightJsonObj.toString());
				    	
				    	if (tripId != -1) {
				    		Cursor c3 = fetchTrip(tripId);
				    		if (c3 != null) {
				    			c3.moveToFirst();
				    			String tripApiid = c3.getString(c3.getColumnIndex(KEY_APIID));
				    			b.putString("TripId", tripApiid);
				    			c3.close();
				    			
								b.putString("_Row", Long.toString(id));
				    			
				    			// The request goes out only when cv itself holds SYNCSTATE_LOCAL,
				    			// either set by the caller or added by the change check above; a
				    			// server-originated SYNCED write is never echoed back.
				    			if (cv.containsKey(KEY_SYNCSTATE) &&
				    					cv.getAsInteger(KEY_SYNCSTATE) == SYNCSTATE_LOCAL) {
									new UserDbApi(mCtx, responseHandler, 20, b);
				    			}
				    		}
				    	}
			    	}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	} finally {
		    		if (c != null) c.close();
		    	}
    		}
    	}
		
    	// The row is read again by id so the trip dates are recomputed even when the caller's cv
    	// has no trip column.
    	Cursor c = fetchFlight(id);
    	if (c != null) {
    		if (c.getCount() > 0) {
    			c.moveToFirst();
    			calculateTripDates(c.getLong(c.getColumnIndex(KEY_TRIP)), null, null, true, true, null);
    		}
    		c.close();
    	}
    	
    	Widget.updateWidgetsAllFlights(mCtx, this);
    	
		return (rows_affected > 0) ? updated : false;
    }
    
    /**
     * Delete the flight in db
     * @param rowId id of flight to delete
     * @param responseHandler 
     * @return result code:
     * - 0: success
     * - 2: error
     * @throws ParseException 
     * @throws IllegalArgumentException 
     */
    public int deleteFlight(long rowId, Handler responseHandler) throws IllegalArgumentException, ParseException {
    	
		// Deletes the row outright, with no soft-delete mode. It then rebuilds the trip's range
		// from its remaining flights only, and with a handler and both server ids it sends code
		// 16. Example: a trip spanning Mar 3 to Mar 9, whose Mar 9 flight is deleted, shrinks to
		// Mar 3, because stored dates are not merged.
		long tripId = -1;
		
		String apiid = null;
		String tripapiid = null;
		String createdutc = null;
		String updatedutc = null;
		
    	Cursor c = fetchFlight(rowId);
    	
    	if (c != null && c.getCount() != 0) {
    		
    		c.moveToFirst();
    		tripId = c.getLong(c.getColumnIndex(KEY_TRIP));
    		apiid = c.getString(c.getColumnIndex(KEY_APIID));
    		createdutc = c.getString(c.getColumnIndex(KEY_CREATEDUTC));
    		updatedutc = c.getString(c.getColumnIndex(KEY_UPDATEDUTC));

    	}
    	
    	if (c != null) c.close();
        boolean removed = mDb.delete(DATABASE_FLIGHTS_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
        
        // 0 when a row was removed and 2 otherwise, which is what deleteTrip tests before
        // disabling alerts.
        int rows_affected = removed ? 0 : 2; //0 for success, 2 for error

        if (tripId != -1) {
	        // fetchExistingMinMax is false, so the trip is narrowed to its remaining flights, or
	        // to today when none are left.
	        calculateTripDates(tripId, null, null, false, true, null);

	        c = fetchTrip(tripId);
	        if (c != null && c.getCount() != 0) {
	    		c.moveToFirst();
	    		tripapiid = c.getString(c.getColumnIndex(KEY_APIID));
	    	}
	        if (c != null) c.close();
        }
        
        if (tripapiid != null && !tripapiid.equals("") &&
        	apiid != null && !apiid.equals("") && responseHandler != null) {
        	try {

    			Bundle b = new Bundle();
    			b.putString("TripId", tripapiid);
    			b.putString("TripFlightId", apiid);
    			b.putString("CreatedUtc", createdutc);
    			b.putString("LastUpdatedUtc", updatedutc);
        		// Sent after the local row is already gone, using the metadata read before the
        		// delete.
        		new UserDbApi(mCtx, responseHandler, 16, b);

        	} catch (Exception e) {
        		e.printStackTrace();
        	}

        }
        
        Widget.updateWidgetsAllFlights(mCtx, this);
        
        return rows_affected;
    }
    
    /**
     * Builds one UtilFlight per row in departure-UTC order. An exception, including a null cursor,
     * stops the scan and returns the flights collected so far.
     */
    public List<UtilFlight> fetchAllFlightsList() {
    	List<UtilFlight> result = new ArrayList<UtilFlight>();
    	
    	Cursor c = null;
    	
    	try {
    		
	    	c = fetchAllFlights();
	
			if (c.moveToFirst()) {
				
				while (c.isAfterLast() == false) {
					UtilFlight uf = new UtilFlight(c);
					result.add(uf);
					c.moveToNext();
				}
				
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}

    	return result;
    }
    
    /**
     * Return a Cursor over all flights ordered by depart utc time
     *
     * @return Cursor over all flights
     */
    public Cursor fetchAllFlights(SQLiteDatabase db) {
    	// Sorts on the text of departcompareutc, so the order matches time order only as far as
    	// the stored text sorts that way. Rows of every syncstate are included. The result is null
    	// when the query throws.
    	Cursor c = null;
    	try {
    		c = db.query(DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS, null, null, null, null, KEY_DEPARTCOMPAREUTC + " asc");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return c;
    }
    
    public Cursor fetchAllFlightsWithState(int syncstate) {
    	return fetchAllFlightsWithState(mDb, syncstate);
    }
    
    /**
     * Same ordering as fetchAllFlights, limited to one exact syncstate value.
     */
    public Cursor fetchAllFlightsWithState(SQLiteDatabase db, int syncstate) {
    	Cursor c = null;
    	try {
    		c = db.query(DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS, KEY_SYNCSTATE + "=" + syncstate, null, null, null, 
    				KEY_DEPARTCOMPAREUTC + " asc");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return c;
    }
    
    public Cursor fetchAllFlights() {
    	return fetchAllFlights(mDb);
    }
    
    /**
     * Return a Cursor over all flights ordered by arrive utc time
     *
     * @return Cursor over all flights
     */
    public Cursor fetchAllFlightsByArrival(SQLiteDatabase db) {
    	// Same as fetchAllFlights but sorted on the text of arrivecompareutc.
    	Cursor c = null;
    	try {
			String orderString = KEY_ARRIVECOMPAREUTC + " asc";
    		c = db.query(DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS, null, null, null, null, orderString);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return c;
    }
    
    public Cursor fetchAllFlightsByArrival() {
    	return fetchAllFlightsByArrival(mDb);
    }
    
    /**
     * Keeps flights whose mAlert is exactly "1". Any exception ends the scan and returns what has
     * been collected.
     */
    public List<UtilFlight> fetchAllFlightsWithAlert() {
    	List<UtilFlight> result = new ArrayList<UtilFlight>();
    	Cursor c = null;
    	try {
    		c = fetchAllFlights();
			if (c.moveToFirst()) {
				while (c.isAfterLast() == false) {
					UtilFlight uf = new UtilFlight(c);
					if (uf.mAlert.equals("1")) result.add(uf);
					c.moveToNext();
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	return result;
    }

    /**
     * The SQL selects rows by trip, and each row's trip text is then parsed again: the first id of
     * a '|'-separated value, or the whole text. Only rows whose parsed id equals trip_id are kept.
     * It returns null, not an empty list, when nothing matches or the query throws.
     */
    public List<Map<String, String>> fetchFlightsInTrip(long trip_id) {
    	List<Map<String, String>> result = null;
    	
    	Cursor c = null;
    	try {
    		c = mDb.query(DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS, 
    			KEY_TRIP + "=" + trip_id, null, null, null, KEY_DEPARTCOMPAREUTC + " asc");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return result;
    	}
    	
        if (c != null) {

            if (c.getCount() > 0) {
                //fill flight vector with all flights for current trip
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                	String tripFromCursor = c.getString(c.getColumnIndexOrThrow(KEY_TRIP));
                	long tripId = -1;
                	
                	// A trip text that cannot be parsed leaves tripId at -1, so the row is dropped
                	// unless trip_id itself is -1.
                	if (tripFromCursor != null && tripFromCursor.contains("|")) {
                		String[] tripItems = tripFromCursor.split("\\|");
                		if (tripItems != null && tripItems.length > 0) {
	                		try {
	                			tripId = Long.parseLong(tripItems[0]);
	                		} catch (Exception e) {
	                			e.printStackTrace();
	                		}
                		}
                	} else {
                		try {
                			tripId = Long.parseLong(tripFromCursor);
                		} catch (Exception e) {
                			e.printStackTrace();
                		}
                	}
                	
                	if (tripId == trip_id) {
	                	        		
	                    Map<String, String> flight = new HashMap<String, String>();

	                    // Every value is stored as a string. active and proposed go through
	                    // getInt, so a NULL in either column becomes "0".
	                    flight.put(KEY_ROWID, Long.toString(c.getLong(c.getColumnIndexOrThrow(KEY_ROWID))));
	                    flight.put(KEY_ACTIVE, Integer.toString(c.getInt(c.getColumnIndexOrThrow(KEY_ACTIVE))));
	                    flight.put(KEY_TRIP, c.getString(c.getColumnIndexOrThrow(KEY_TRIP)));
	                    flight.put(KEY_FROM, c.getString(c.getColumnIndexOrThrow(KEY_FROM)));
	                    flight.put(KEY_TO, c.getString(c.getColumnIndexOrThrow(KEY_TO)));
	                    flight.put(KEY_AIRLINE, c.getString(c.getColumnIndexOrThrow(KEY_AIRLINE)));
	                    flight.put(KEY_FLIGHTNUMBER, c.getString(c.getColumnIndexOrThrow(KEY_FLIGHTNUMBER)));
	                    flight.put(KEY_CODESHAREAIRLINE, c.getString(c.getColumnIndexOrThrow(KEY_CODESHAREAIRLINE)));
	                    flight.put(KEY_CODESHAREFLIGHTNUMBER, c.getString(c.getColumnIndexOrThrow(KEY_CODESHAREFLIGHTNUMBER)));
	                    flight.put(KEY_STATUS, c.getString(c.getColumnIndexOrThrow(KEY_STATUS)));
	                    flight.put(KEY_PROPOSED, Integer.toString(c.getInt(c.getColumnIndexOrThrow(KEY_PROPOSED))));
	                    flight.put(KEY_ALTITUDE, c.getString(c.getColumnIndexOrThrow(KEY_ALTITUDE)));
	                    flight.put(KEY_SPEED, c.getString(c.getColumnIndexOrThrow(KEY_SPEED)));
	                    flight.put(KEY_DURATION, c.getString(c.getColumnIndexOrThrow(KEY_DURATION)));
	                    
	            		flight.put(KEY_SCHEDDEPART, c.getString(c.getColumnIndexOrThrow(KEY_SCHEDDEPART)));  
	                    
	                    flight.put(KEY_DEPARTLABEL, c.getString(c.getColumnIndexOrThrow(KEY_DEPARTLABEL)));
	                    flight.put(KEY_ALLDEPARTLABELS, c.getString(c.getColumnIndexOrThrow(KEY_ALLDEPARTLABELS)));
	                    flight.put(KEY_DEPARTDATA, c.getString(c.getColumnIndexOrThrow(KEY_DEPARTDATA)));
	                    flight.put(KEY_ALLDEPARTDATA, c.getString(c.getColumnIndexOrThrow(KEY_ALLDEPARTDATA)));
	                    flight.put(KEY_DEPARTCOMPARE, c.getString(c.getColumnIndexOrThrow(KEY_DEPARTCOMPARE)));
	                    flight.put(KEY_DEPARTCOMPAREUTC, c.getString(c.getColumnIndexOrThrow(KEY_DEPARTCOMPAREUTC)));
	                    flight.put(KEY_ALTDEPARTCOMPAREUTC, c.getString(c.getColumnIndexOrThrow(KEY_ALTDEPARTCOMPAREUTC)));
	                    flight.put(KEY_DEPARTALERTCOMPARE, c.getString(c.getColumnIndexOrThrow(KEY_DEPARTALERTCOMPARE)));
	                    flight.put(KEY_DEPARTTERMGATE, c.getString(c.getColumnIndexOrThrow(KEY_DEPARTTERMGATE)));
	                    flight.put(KEY_DEPARTWEATHER, c.getString(c.getColumnIndexOrThrow(KEY_DEPARTWEATHER)));
	                    
	            		flight.put(KEY_SCHEDARRIVE, c.getString(c.getColumnIndexOrThrow(KEY_SCHEDARRIVE)));
	                    
	                    flight.put(KEY_ARRIVELABEL, c.getString(c.getColumnIndexOrThrow(KEY_ARRIVELABEL)));
	                    flight.put(KEY_ALLARRIVELABELS, c.getString(c.getColumnIndexOrThrow(KEY_ALLARRIVELABELS)));
	                    flight.put(KEY_ARRIVEDATA, c.getString(c.getColumnIndexOrThrow(KEY_ARRIVEDATA)));
	                    flight.put(KEY_ALLARRIVEDATA, c.getString(c.getColumnIndexOrThrow(KEY_ALLARRIVEDATA)));
	                    flight.put(KEY_REMAINING, c.getString(c.getColumnIndexOrThrow(KEY_REMAINING)));
	                    flight.put(KEY_ARRIVECOMPARE, c.getString(c.getColumnIndexOrThrow(KEY_ARRIVECOMPARE)));
	                    flight.put(KEY_ARRIVECOMPAREUTC, c.getString(c.getColumnIndexOrThrow(KEY_ARRIVECOMPAREUTC)));
	                    flight.put(KEY_ALTARRIVECOMPAREUTC, c.getString(c.getColumnIndexOrThrow(KEY_ALTARRIVECOMPAREUTC)));
	                    flight.put(KEY_ARRIVEWEATHER, c.getString(c.getColumnIndexOrThrow(KEY_ARRIVEWEATHER)));
	                    flight.put(KEY_DIVERT, c.getString(c.getColumnIndexOrThrow(KEY_DIVERT)));
	                    flight.put(KEY_ALLDIVERTLABELS, c.getString(c.getColumnIndexOrThrow(KEY_ALLDIVERTLABELS)));
	                    flight.put(KEY_ALLDIVERTDATA, c.getString(c.getColumnIndexOrThrow(KEY_ALLDIVERTDATA)));
	                    flight.put(KEY_RECOVER, c.getString(c.getColumnIndexOrThrow(KEY_RECOVER)));
	                    flight.put(KEY_ALLRECOVERLABELS, c.getString(c.getColumnIndexOrThrow(KEY_ALLRECOVERLABELS)));
	                    flight.put(KEY_ALLRECOVERDATA, c.getString(c.getColumnIndexOrThrow(KEY_ALLRECOVERDATA)));
	                    flight.put(KEY_ARRIVETERMGATE, c.getString(c.getColumnIndexOrThrow(KEY_ARRIVETERMGATE)));
	                    flight.put(KEY_BAGGAGE, c.getString(c.getColumnIndexOrThrow(KEY_BAGGAGE)));
	                    flight.put(KEY_NOTES, c.getString(c.getColumnIndexOrThrow(KEY_NOTES)));
	                    flight.put(KEY_ALERT, c.getString(c.getColumnIndexOrThrow(KEY_ALERT)));
	                    flight.put(KEY_CALENDAR, c.getString(c.getColumnIndexOrThrow(KEY_CALENDAR)));
	                    flight.put(KEY_MAPURL, c.getString(c.getColumnIndexOrThrow(KEY_MAPURL)));
	                    flight.put(KEY_QUERY, c.getString(c.getColumnIndexOrThrow(KEY_QUERY)));
	                    flight.put(KEY_UPDATED, c.getString(c.getColumnIndexOrThrow(KEY_UPDATED)));
	                    flight.put(KEY_AIRCRAFT, c.getString(c.getColumnIndexOrThrow(KEY_AIRCRAFT)));
	                    
	                    try {
	                    	// getColumnIndexOrThrow throws IllegalArgumentException for a column
	                    	// the cursor lacks; the catch lets such columns simply stay out of the
	                    	// map.
	                    	flight.put(KEY_SCHEDDEPARTFULL, c.getString(c.getColumnIndexOrThrow(KEY_SCHEDDEPARTFULL)));
	                    } catch (Exception e) {
	                    	// column may be missing; skip it
	                    }
	                    
	                    String[] fieldList= {
	                      KEY_REGIONALCARRIER_CODE, KEY_REGIONALFLIGHTNUMBER, KEY_TAILNUMBER, KEY_SERVICETYPE,
	                      KEY_SCHEDULEINFOPRESENT, KEY_SEQUENCENUMBER, KEY_NUMBEROFLEGS, 
	                      KEY_DEPARTSCHEDSTATUS, KEY_ARRIVESCHEDSTATUS, 
	                      KEY_PREVLEGAIRLINECODE, KEY_PREVLEGFLIGHTNUMBER, KEY_PREVLEGSCHEDARRIVETIME,
	                      KEY_SOURCE, KEY_DELETED, KEY_RECORDLOCATOR, KEY_APIID, KEY_UPDATEDUTC, KEY_CREATEDUTC,
	                      KEY_BOOKINGAGENT, KEY_SUFFIX, KEY_SCHEDMATCH, KEY_CLASS, KEY_BOOKINGURL,
	                      KEY_BOOKINGPHONE, KEY_TRIPAPIID, KEY_SYNCSTATE };
	                    
	                    for (String field : fieldList) {
	                      try {
	                        flight.put(field, c.getString(c.getColumnIndexOrThrow(field))); 
	                      } catch (Exception e) {
	                        // column may be missing; skip it
	                      }
	                    }
	
	                    // The list is created on the first match, which is why a trip with no
	                    // flights gives null.
	                    if (result == null) result = new ArrayList<Map<String, String>>();
	                    result.add(flight);
	                }
	                	
                	c.moveToNext();
                }
            }
            
            c.close();
        }
    	return result;
    }

    /**
     * Return a Cursor positioned at the flight that matches the given rowId
     *
     * @param rowId id of flight to retrieve
     * @return Cursor positioned to matching flight, or null if the query failed
     */
    public Cursor fetchFlight(long rowId) throws SQLException {

        // Returns a cursor already moved to its first row, or null if the query throws. A missing
        // id gives an empty cursor, so callers check getCount before reading and must close it.
        Cursor mCursor;
        
        try {
            mCursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS,
                    KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        } catch (Exception e) {
        	mCursor = null;
        	e.printStackTrace();
        }
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Looks a flight up by server id, bound as an argument; duplicate ids leave the cursor on the
     * first match.
     */
    public Cursor fetchFlight(String apiflightid) throws SQLException {

        Cursor mCursor;
        
        try {
            mCursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS,
                    KEY_APIID + "=?", new String[] {apiflightid},
                    null, null, null, null);
        } catch (Exception e) {
        	mCursor = null;
        	e.printStackTrace();
        }
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * All four values are bound, and scheddepart must match its stored text exactly. Several rows
     * can match, for example the copies the version 44 upgrade made for flights shared between
     * trips.
     */
    public Cursor fetchFlight(String depart, String airline, String flightnumber, String depDate) 
    	throws SQLException {
    	
        Cursor mCursor = null;
        
        StringBuilder qs = new StringBuilder();
        qs.append("(").append(KEY_FROM).append("=?) AND ")
          .append("(").append(KEY_AIRLINE).append("=?) AND ")
          .append("(").append(KEY_FLIGHTNUMBER).append("=?) AND ")
          .append("(").append(KEY_SCHEDDEPART).append("=?)");
        
        try {
            mCursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS,
                    qs.toString(), new String[] {depart, airline, flightnumber, depDate},
                    null, null, null, null);
        } catch (Exception e) {
        	mCursor = null;
        	e.printStackTrace();
        }
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Same matching as the scheddepart variant, but the server id replaces the departure date as
     * the fourth condition.
     */
    public Cursor fetchFlightByFlightId(String depart, String airline, String flightnumber, String apiid) 
        	throws SQLException {
        	
            Cursor mCursor = null;
            
            StringBuilder qs = new StringBuilder();
            qs.append("(").append(KEY_FROM).append("=?) AND ")
              .append("(").append(KEY_AIRLINE).append("=?) AND ")
              .append("(").append(KEY_FLIGHTNUMBER).append("=?) AND ")
              .append("(").append(KEY_APIID).append("=?)");
            
            try {
                mCursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS,
                        qs.toString(), new String[] {depart, airline, flightnumber, apiid},
                        null, null, null, null);
            } catch (Exception e) {
            	mCursor = null;
            	e.printStackTrace();
            }
            
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;

        }

    /**
     * fieldName is used as a column name in the projection, so an unknown name makes the query
     * throw, and null is returned. Null also comes back when no row has that id or the value is
     * NULL.
     */
    public String fetchFlightField(long rowId, String fieldName) throws SQLException {
    	
        Cursor mCursor = null;
        
        try {
            mCursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, new String[] {fieldName},
                    KEY_ROWID + "=" + rowId, null, null, null, null, null);
        } catch (Exception e) {
        	mCursor = null;
        	e.printStackTrace();
        }
        
        String result = null;
        if (mCursor != null) {
        	if (mCursor.getCount() > 0) {
		        mCursor.moveToFirst();
		        result = mCursor.getString(mCursor.getColumnIndexOrThrow(fieldName));
        	}
        	mCursor.close();
        }

        return result;

    }
    
    /**
     * Returns the 1-based position of rowId within a window of numFlights flights in departure
     * order. The window starts at the first flight that has not yet arrived, unless fewer than
     * numFlights remain from there; then it is the last numFlights flights. It returns -1 when
     * there are no flights.
     */
    public int fetchFlightWidgetNum(long rowId, int numFlights) {
        Date now = new Date();

    	Cursor cursor = fetchAllFlights();
    	
    	int result = -1;
		if (cursor != null) {
    		if (cursor.getCount() > 0) {

	    		cursor.moveToFirst();
	    		int i = 0;
	    		int row = -1;
	    		int firstFutureIndex = -1;
	    		
	    		while (cursor.isAfterLast() == false) {
	    			try {
		    			// A row whose arrival time fails to parse is skipped for both checks but
		    			// still counted in i, so positions stay aligned with the cursor.
		    			Date arriveDate = Flight.UTCDATECOMPAREFORMAT.parse(
		    				cursor.getString(cursor.getColumnIndexOrThrow(KEY_ARRIVECOMPAREUTC)));
		    			
		    			if (firstFutureIndex == -1 && arriveDate.after(now)) {
		    				firstFutureIndex = i;
		    			}
		    			
		    			long cursorId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ROWID));
		    			if (cursorId == rowId) {
		    				row = i;
		    			}
		    			
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    			
	    			i++;
	    			
	    			cursor.moveToNext();
	    		}
	    		
	    		// Example: 10 flights with the first future one at index 8 and numFlights 3 leave
	    		// only 2, so the window falls back to the last three. With no future flight,
	    		// firstFutureIndex is -1 and the offset branch is used either way.
	    		if ((cursor.getCount() - firstFutureIndex) < numFlights) {
	    			firstFutureIndex = -1;
	    		}
	    		
	    		if (firstFutureIndex == -1) {
	    			int offset = cursor.getCount() - numFlights;
	    			// Window of the last numFlights rows: for 10 flights, 3 slots and the row at
	    			// index 9, the offset is 7 and the result is 9 + 1 - 7 = 3.
	    			result = row + 1 - offset;
	    		} else {
	    			// For the first future flight at index 4 and the row at index 5, the result is
	    			// 5 - 4 + 1 = 2.
	    			result = row - firstFutureIndex + 1;
	    		}
	    		
    		}
    		cursor.close();
    	}
		
		return result;
		
	}
    
    
    /*
     * Control table interface
     */

    public Cursor fetchControl() throws SQLException {

        // Returns every control column, with the cursor moved to its first row, or null when the
        // query throws.
        Cursor mCursor;
        
        try {
	        mCursor =
	            mDb.query(true, DATABASE_CONTROL_TABLE, new String[] {KEY_ROWID,
	                    KEY_LASTCHECK, KEY_CONTROLVERSION, KEY_AIRLINEDATE, KEY_AIRPORTDATE, KEY_AIRCRAFTDATE},
	                    null,
	                    null, null, null, null, null);
        } catch (Exception e) {
        	mCursor = null;
        	e.printStackTrace();
        }
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * fieldName goes into the projection, so an unknown column makes the query fail and null comes
     * back. Null is also returned when the table is empty.
     */
    public String fetchControl(String fieldName) throws SQLException {
    	
        Cursor mCursor;
        
        try {
            mCursor =
                mDb.query(true, DATABASE_CONTROL_TABLE, new String[] {fieldName},
                        null, null, null, null, null, null);
        } catch (Exception e) {
        	mCursor = null;
        	e.printStackTrace();
        }
        
        String ret = null;
        if (mCursor != null) {
        	if (mCursor.getCount() > 0) {
	            mCursor.moveToFirst();
	            int index = mCursor.getColumnIndex(fieldName);
	            if (index != -1) {
	            	ret = mCursor.getString(index);
	            }
        	}
        	mCursor.close();
        }
        
        return ret;
    	
    }

    /**
     * Updates the first control row by its id. The cursor is closed before the write, and the
     * result is true only when that row changed. It returns false when there is no control row or
     * every retry throws.
     */
    public boolean updateControl(String fieldName, String value) {
    	
    	Cursor c = fetchControl();
    	
    	if (c != null) {
    		
    		if (c.getCount() > 0) {
	    		
	    		long id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
	    		
	    		c.close();
	    		
	    		ContentValues args = new ContentValues();
	    		args.put(fieldName, value);
	    		
	        	int retries = MAX_DB_RETRIES;
	        	
	        	while (retries > 0) {
	        		try {
		                return mDb.update(DATABASE_CONTROL_TABLE, args, 
		                           KEY_ROWID + "=" + id, null) > 0;
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        			String msg = e.getMessage();
	        			Util.log(mCtx, TAG, "Could not update database: " + msg + ", " + retries + " remaining");
	        			retries--;
	        		}
	        	}
    		} else {
    			c.close();
    		}
    	}
    	
    	return false;
    }
    
    
    /*
     * Messages table interface
     */
        
    public long createMessage(ContentValues cv) throws IllegalArgumentException, ParseException {
    	// Appends "_" and the current app version to the id and writes it back into the caller's
    	// cv, so "welcome" becomes "welcome_3.1" under version 3.1. An existing id returns -1, so
    	// the same message is stored again only after the version changes.
    	String messageid = cv.getAsString(KEY_MESSAGEID) + "_" + Util.getAppVersion(mCtx);
    	cv.put(KEY_MESSAGEID, messageid);
    	
    	// check if exists
    	Cursor c = fetchMessage(messageid);
    	if (c != null) {
    		if (c.getCount() > 0) {
    			c.close();
    			return -1;
    		}
    		c.close();
    	}
    	
    	int retries = MAX_DB_RETRIES;
    	long id = -1;
    	while (retries > 0) {
    		
    		try {
    			// insertOrThrow turns an insert failure into an exception, so constraint errors,
    			// such as a missing NOT NULL field, use up the retries instead of returning -1 at
    			// once.
    			id = mDb.insertOrThrow(DATABASE_MESSAGES_TABLE, null, cv);
    			return id;
    		} catch (Exception e) {
    			e.printStackTrace();
    			String msg = e.getMessage();
    			Util.log(mCtx, TAG, "Could not insert into database: " + msg + ", " + retries + " remaining");
    			retries--;
    		}
    		
    	}
    	
    	return -1;
    }
    
    public Cursor fetchAllMessages() {
    	return fetchAllMessages(mDb);
    }
    
    /**
     * Sorted by messageid text, which is the order fetchMessageToShow checks messages in.
     */
    public Cursor fetchAllMessages(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.query(DATABASE_MESSAGES_TABLE, new String[] {KEY_ROWID, KEY_MESSAGEID, KEY_MESSAGETYPE, KEY_MESSAGEPER, KEY_MESSAGEMAX,
					KEY_MESSAGEACT, KEY_MESSAGEACTLABEL, KEY_MESSAGEDISLABEL, KEY_MESSAGETITLE, KEY_MESSAGECONTENT, KEY_UPDATED},
					null, null, null, null, "messageid asc");	
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return c;    	
    }
    
    /**
     * Reads the cursor's current row, so the caller must position it. A null cursor gives null.
     */
    public Message fetchMessage(Cursor c) {
    	Message nm = null;
        if (c != null) {
        	String messageid = c.getString(c.getColumnIndex(KEY_MESSAGEID));
            String type = c.getString(c.getColumnIndex(KEY_MESSAGETYPE));
            int per = c.getInt(c.getColumnIndex(KEY_MESSAGEPER));
            int max = c.getInt(c.getColumnIndex(KEY_MESSAGEMAX));
            String act = c.getString(c.getColumnIndex(KEY_MESSAGEACT));
            String actLabel = c.getString(c.getColumnIndex(KEY_MESSAGEACTLABEL));
            String disLabel = c.getString(c.getColumnIndex(KEY_MESSAGEDISLABEL));
            String title = c.getString(c.getColumnIndex(KEY_MESSAGETITLE));
            String content = c.getString(c.getColumnIndex(KEY_MESSAGECONTENT));
            String updated = c.getString(c.getColumnIndex(KEY_UPDATED));
            
            nm = new Message(messageid, type, per, max, act, actLabel, disLabel, title, content, updated);
        }
        return nm;
    }
    
    /**
     * Returns null without logging when the query throws; otherwise the cursor is moved to its
     * first row and the caller checks getCount.
     */
    public Cursor fetchMessage(String messageid) throws SQLException {
    	
        Cursor mCursor = null;
        
        try {
            mCursor =
                mDb.query(true, DATABASE_MESSAGES_TABLE, new String[] {KEY_ROWID, KEY_MESSAGEID, KEY_MESSAGETYPE, KEY_MESSAGEPER, 
                		KEY_MESSAGEMAX, KEY_MESSAGEACT, KEY_MESSAGEACTLABEL, KEY_MESSAGEDISLABEL, 
                		KEY_MESSAGETITLE, KEY_MESSAGECONTENT, KEY_UPDATED},
                        KEY_MESSAGEID + "=?", new String[] {messageid},
                        null, null, null, null);
        } catch (Exception e) {
        	return mCursor;
        }
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Returns the first message, in messageid order, that may be shown now. Rows with max of 0 or
     * less are skipped, and so are ids whose second "_" part is not the current app version. A
     * message never shown is taken at once. One already shown is taken when updated plus per
     * minutes is before now, or when updated cannot be parsed.
     */
    public Message fetchMessageToShow() throws ParseException {
    	
        Date now = new Date();
        Message nm = null;
    	
    	Cursor c = fetchAllMessages();

		if (c != null) {
			if (c.getCount() > 0) {
	    		
				c.moveToFirst();
				while (c.isAfterLast() == false) {

					int max = c.getInt(c.getColumnIndexOrThrow(KEY_MESSAGEMAX));
					if (max <= 0) {
						c.moveToNext();
						continue;
					}
					
					String messageid = c.getString(c.getColumnIndexOrThrow(KEY_MESSAGEID));
					if (messageid != null && !messageid.equals("")) {
						// The version check reads items[1], so an id that itself contains "_"
						// never passes it; "a_b" is stored as "a_b_3.1" and items[1] is "b".
						String[] items = messageid.split("_");
						if (items.length > 1 && items[1] != null && !items[1].equals(Util.getAppVersion(mCtx))) {
							//if version is included in messageid, it must match the current installed app
							c.moveToNext();
							continue;
						}
					}
					
					String updated = c.getString(c.getColumnIndexOrThrow(KEY_UPDATED));

					if (updated == null || updated.equals("")) {
						//message has not yet been shown, use it
						nm = fetchMessage(c);
						c.close();
						break;
					} else {
						
						try {
							Date upDate = Flight.DATECOMPAREFORMAT.parse(updated);
							
							if (upDate == null) {
								//if date cannot be parsed, assume it should be shown
								nm = fetchMessage(c);
								c.close();
								break;
							}
							
							int per = c.getInt(c.getColumnIndexOrThrow(KEY_MESSAGEPER));
							if (per <= 0) {
								//if frequency is 0 or -1, definitely only show once
								//whether it's been shown or not
								c.moveToNext();
								continue;
							}
							
							// For updated 10:00 and per 90, the message becomes eligible after
							// 11:30. per * 60 * 1000 is computed in int and wraps around for per
							// above 35791 minutes.
							upDate.setTime(upDate.getTime() + (per * 60 * 1000));
							if (upDate.before(now)) {
								//enough time has passed to use this message
								nm = fetchMessage(c);
								c.close();
								break;
							}
							
						} catch (Exception e) {
							nm = fetchMessage(c);
							c.close();
							break;
						}
					}
					
					c.moveToNext();
				}
			}
			c.close();
		}
		
		if (nm != null) {
			// The chosen message's updated time is stamped and saved under its stored,
			// version-suffixed id, which starts its per-minute wait.
			nm.updateNow();
			ContentValues cv = nm.getContentValues();
			updateMessage(cv);
		}

		return nm;
    }

    /**
     * Finds the row by messageid and updates it. It returns false when the id is unknown or
     * nothing changed.
     */
    public boolean updateMessage(ContentValues cv) throws IllegalArgumentException, ParseException {
    	
    	Cursor c = fetchMessage(cv.getAsString(KEY_MESSAGEID));
    	boolean updated = false;
    	
    	if (c != null) {
    		
    		long id = -1;
    		
    		if (c.getCount() > 0) {
	    		
	    		id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
	    		
	            if (mDb.update(DATABASE_MESSAGES_TABLE, cv, KEY_ROWID + "=" + id, null) > 0) {
	            	updated = true;
	            }
	            c.close();
	
    		}
    		
    		c.close();
    	}
    	
    	return updated;
    	
    }
    
    /**
     * iterate through messages, storing any that are not yet in the db
     * @param messages vector of Messages
     */
    public void updateMessages(Vector<Message> messages) {
    	// A null vector is ignored. Each message goes through createMessage, which skips ids
    	// already stored for this version, and an exception on one message does not stop the
    	// others.
    	if (messages == null) return;
    	
    	for (Message message : messages) {
    		ContentValues cv = message.getContentValues();
    		
    		try {
    			createMessage(cv);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    
    /*
     * Weather table interface
     */

    /**
     * Create a weather entry for the location, or update the existing one
     * for that location.
     *
     * @return rowId or -1 if failed
     */
    public long createWeather(ContentValues cv) throws IllegalArgumentException, ParseException {
    	
    	// Upserts by location. An existing row is updated through updateWeather, and its id is
    	// returned whatever that update reports. Otherwise a row is inserted with retries. The
    	// caller's cv gains _id in the update case.
    	long id = -1;
    	Cursor c = fetchWeather(cv.getAsString(KEY_LOCATION));
    	if (c != null) {
    		if (c.getCount() > 0) {
    			c.moveToFirst();
    			id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
    			cv.put(KEY_ROWID, id);
    			updateWeather(cv);
    		}
    		c.close();
    	}
    	
    	if (id == -1) {

	    	int retries = MAX_DB_RETRIES;
	    	
	    	while (retries > 0) {
	    		
	    		try {
	    			id = mDb.insertOrThrow(DATABASE_WEATHER_TABLE, null, cv);
	    			return id;
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    			String msg = e.getMessage();
	    			Util.log(mCtx, TAG, "Could not insert into database: " + msg + ", " + retries + " remaining");
	    			retries--;
	    		}
	    		
	    	}
    	}
    	
    	return id;
    }

    /**
     * Upserts the current conditions, then writes mForecastDays forecast days. Stored forecast
     * rows are paired with day indexes in the order the forecast cursor returns them, and days
     * beyond the stored rows are created. It returns false if any write fails, and leaves stored
     * rows past mForecastDays untouched.
     */
    public boolean updateWeather(UtilWeather weather) 
    		throws IllegalArgumentException, ParseException {
    	
    	long id = -1;
    	Cursor c = fetchWeather(weather.mLocation);
    	if (c != null) {
    		if (c.getCount() > 0) {
	    		c.moveToFirst();
	    		id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
    		}
    		c.close();
    	}
    	
    	ContentValues cv = new ContentValues();
    	if (id != -1) {
    		cv.put(KEY_ROWID, id);
    	}
    	
    	cv = weather.populateContentValues(cv);
    	
    	boolean updated = true;
    	if (id != -1) {
    		updated = updateWeather(cv);
    	} else {
    		updated = (createWeather(cv) > 0);
    	}
    	
    	//loop through forecast and update
    	
    	Vector<Long> forecast_ids = new Vector<Long>();
    	// fetchWeatherForecast has no ORDER BY, so pairing stored rows with day indexes relies on
    	// SQLite's default row order.
    	Cursor c2 = fetchWeatherForecast(weather.mLocation);
    	if (c2 != null) {
    		if (c2.getCount() > 0) {
	    		c2.moveToFirst();
	    		do {
	        		id = c2.getLong(c2.getColumnIndexOrThrow(KEY_ROWID));
	        		if (id != -1) {
	        			forecast_ids.add(id);
	        		}
	    		} while (c2.moveToNext());
    		}
    		c2.close();
    	}
    	
    	
    	for (int i = 0; i < weather.mForecastDays; i++) {
    		ContentValues cvf = new ContentValues();
    		
    		long forecast_id = -1;
    		if (i < forecast_ids.size()) {
    			forecast_id = forecast_ids.get(i);
    		}
    		
        	if (forecast_id != -1) {
        		cvf.put(KEY_ROWID, forecast_id);
        	}
        	weather.populateContentValuesDay(i, cvf);
        	
    		if (forecast_id != -1) {
	    		if (!updateWeatherForecast(cvf)) {
	    			updated = false;
	    		}
    		} else {
	    		// createWeatherForecast first looks up the location and daynum pair, so a day
	    		// whose row exists but was not paired is updated rather than duplicated.
	    		long fid = createWeatherForecast(cvf);
	    		if (fid <= 0) {
	    			updated = false;
	    		}
    		}
    	}
    	
		return updated;
		
		
    }
    
    /**
     * cv must hold _id; an id of 0 or less skips the write and returns false. Only an exception
     * triggers a retry, and an update that touches no row returns false at once.
     */
    public boolean updateWeather(ContentValues cv) 
    		throws IllegalArgumentException, ParseException {
    	
    	long rowId = cv.getAsLong(KEY_ROWID);
    	boolean updated = false;
    	long rows_affected = 0;
    	
    	int retries = MAX_DB_RETRIES;
    	
    	while (retries > 0) {
    		
    		try {
    			if (rowId > 0) {
		    		rows_affected = mDb.update(DATABASE_WEATHER_TABLE, cv, 
		                    KEY_ROWID + "=" + rowId, null);
    			}
    			if (rows_affected > 0) updated = true;
    		} catch (Exception e) {
    			e.printStackTrace();
    			String msg = e.getMessage();
    			Util.log(mCtx, TAG, "Could not update database: " + msg + ", " + retries + " remaining");
    			retries--;
    			continue;
    		}
    		
    		break;
    	}
    	
		return updated;
		
    }
    
    /**
     * Deletes the weather row whose _id equals the argument. It returns true when a row was
     * removed and retries only on exceptions.
     */
    public boolean deleteWeather(long flightId) 
    		throws IllegalArgumentException, ParseException {
    	
    	int retries = MAX_DB_RETRIES;

    	while (retries > 0) {

    		try {
		        return mDb.delete(DATABASE_WEATHER_TABLE, 
		        		KEY_ROWID + "=" + flightId, null) > 0;

    		} catch (Exception e) {
    			e.printStackTrace();
    			String msg = e.getMessage();
    			Util.log(mCtx, TAG, "Could not delete from database: " + msg + ", " + retries + " remaining");
    			retries--;
    		}
    	}
    	
    	return false;
    	
    }

    /**
     * Return a Cursor over all weather entries in the database
     *
     * @return Cursor over all weather entries
     */
    public Cursor fetchAllWeather() {
    	// Delegates to the overload with mDb; the cursor is sorted by location and is null if the
    	// query throws.
    	return fetchAllWeather(mDb);
    }
    
    public Cursor fetchAllWeather(SQLiteDatabase db) {
    	Cursor c = null;
    	try {
    		c = db.query(DATABASE_WEATHER_TABLE, new String[] {KEY_ROWID,
                    KEY_ROWID, KEY_LOCATION, KEY_CONDITIONS, KEY_CONDITIONSINDEX,
                    KEY_CURRENTTEMP, KEY_REALFEEL, KEY_WIND,
                    KEY_HUMIDITY, KEY_PRECIPITATION, KEY_PRESSURE, KEY_VISIBILITY, KEY_UPDATED},
                    null, null, null, null, "location asc");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return c;
    }

    /**
     * Return a Cursor positioned at the weather entry that matches the given rowId
     *
     * @param rowId id of weather entry to retrieve
     * @return Cursor positioned to matching entry, or null if the query failed
     */
    public Cursor fetchWeather(long rowId) throws SQLException {

        // Returns a cursor already moved to its first row, or null when the query throws; an
        // unknown id gives an empty cursor.
        Cursor mCursor;
        
        try {

	        mCursor =
	            mDb.query(true, DATABASE_WEATHER_TABLE, new String[] {KEY_ROWID, KEY_LOCATION,
	                    KEY_CONDITIONS, KEY_CONDITIONSINDEX, KEY_CURRENTTEMP, KEY_REALFEEL, KEY_WIND,
	                    KEY_HUMIDITY, KEY_PRECIPITATION, KEY_PRESSURE, KEY_VISIBILITY, KEY_UPDATED},
	                    KEY_ROWID + "=" + rowId, null,
	                    null, null, null, null);
	    } catch (Exception e) {
	    	mCursor = null;
	    	e.printStackTrace();
	    }

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Location is bound as an argument. Unlike the rowId variant, a query exception is swallowed
     * without a stack trace.
     */
    public Cursor fetchWeather(String location) throws SQLException {

        Cursor mCursor;
        
        try {

	        mCursor =
	            mDb.query(true, DATABASE_WEATHER_TABLE, new String[] {KEY_ROWID, KEY_LOCATION,
	                    KEY_CONDITIONS, KEY_CONDITIONSINDEX, KEY_CURRENTTEMP, KEY_REALFEEL, KEY_WIND,
	                    KEY_HUMIDITY, KEY_PRECIPITATION, KEY_PRESSURE, KEY_VISIBILITY, KEY_UPDATED},
	                    KEY_LOCATION + "=?", new String[] {location},
	                    null, null, null, null);
	    } catch (Exception e) {
	    	mCursor = null;
	    }

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Returns the unit-converted temperature and the conditions index joined by '|', for example
     * "T|I". Null when the location has no weather row.
     */
    public String fetchWeatherString(String location, Context ctx) throws SQLException {
    	String weatherString = null;
    	
    	Cursor cursor = fetchWeather(location);
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
    	        String temp = Util.weatherStringUnits(cursor.getString(cursor.getColumnIndex(KEY_CURRENTTEMP)), ctx);
    	        String conditions = cursor.getString(cursor.getColumnIndex(KEY_CONDITIONSINDEX));
    	        weatherString = new StringBuilder()
    	          .append(temp)
    	          .append("|")
    	          .append(conditions).toString();
    		}
    		cursor.close();
    	}
    	
    	return weatherString;
    }
    
    /**
     * Builds a UtilWeather from the weather row and the location's forecast rows. It returns null
     * when no weather row exists, even if forecast rows do.
     */
    public UtilWeather fetchUtilWeather(String location) throws SQLException {
    	
    	UtilWeather weather = null;
    	
    	Cursor cursor = fetchWeather(location);
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
        		Cursor forecastCursor = fetchWeatherForecast(location);
        		weather = new UtilWeather(cursor, forecastCursor);
    		}
    		cursor.close();
    	}
    	
    	return weather;
    }
    
    
    /*
     * Forecast table interface
     */
    
    public long createWeatherForecast(ContentValues cv) throws IllegalArgumentException, ParseException {
    	
    	// cv must hold daynum, because getAsInteger is unboxed. Upserts by location and daynum: an
    	// existing pair is updated and its id returned, otherwise a row is inserted with retries.
    	int day = cv.getAsInteger(KEY_DAYNUM);
    	long id = -1;
    	Cursor c = fetchWeatherForecast(cv.getAsString(KEY_LOCATION), day);
    	if (c != null) {
    		if (c.getCount() > 0) {
    			c.moveToFirst();
    			id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
    			cv.put(KEY_ROWID, id);
    			updateWeatherForecast(cv);
    		}
    		c.close();
    	}
    	
    	if (id == -1) {

	    	int retries = MAX_DB_RETRIES;
	    	
	    	while (retries > 0) {
	    		
	    		try {
	    			id = mDb.insertOrThrow(DATABASE_FORECAST_TABLE, null, cv);
	    			return id;
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    			String msg = e.getMessage();
	    			Util.log(mCtx, TAG, "Could not insert into database: " + msg + ", " + retries + " remaining");
	    			retries--;
	    		}
	    		
	    	}
    	}
    	
    	return id;
    }
    
    /**
     * Same rules as updateWeather(ContentValues), applied to the forecast table.
     */
    public boolean updateWeatherForecast(ContentValues cv) 
    		throws IllegalArgumentException, ParseException {
    	
    	long rowId = cv.getAsLong(KEY_ROWID);
    	boolean updated = false;
    	long rows_affected = 0;
    	
    	int retries = MAX_DB_RETRIES;
    	
    	while (retries > 0) {
    		
    		try {
    			if (rowId > 0) {
		    		rows_affected = mDb.update(DATABASE_FORECAST_TABLE, cv, 
		                    KEY_ROWID + "=" + rowId, null);
    			}
    			if (rows_affected > 0) updated = true;
    		} catch (Exception e) {
    			e.printStackTrace();
    			String msg = e.getMessage();
    			Util.log(mCtx, TAG, "Could not update database: " + msg + ", " + retries + " remaining");
    			retries--;
    			continue;
    		}
    		
    		break;
    	}
    	
		return updated;
		
    }
    
    /**
     * Returns every forecast day stored for the location in SQLite's default order, moved to its
     * first row. Null when the query throws.
     */
    public Cursor fetchWeatherForecast(String location) throws SQLException {

        Cursor mCursor;
        
        try {

	        mCursor =
	            mDb.query(true, DATABASE_FORECAST_TABLE, new String[] {KEY_ROWID, KEY_LOCATION,
	                    KEY_DAYNUM, KEY_DAYLABEL, KEY_ICON, KEY_PHRASE,
	                    KEY_HIGH, KEY_REALFEELHIGH, KEY_PRECIP,
	                    KEY_NIGHTICON, KEY_NIGHTPHRASE, KEY_LOW,
	                    KEY_REALFEELLOW, KEY_NIGHTPRECIP},
	                    KEY_LOCATION + "=?", new String[] {location},
	                    null, null, null, null);
	    } catch (Exception e) {
	    	mCursor = null;
	    }

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    public Cursor fetchWeatherForecast(String location, int day) throws SQLException {

        Cursor mCursor;
        
        try {
            
            // The day number goes into the where clause as literal text while location is bound,
            // so only the integer ever appears in the SQL.
            String daynum = Integer.toString(day);

	        mCursor =
	            mDb.query(true, DATABASE_FORECAST_TABLE, new String[] {KEY_ROWID, KEY_LOCATION,
	                    KEY_DAYNUM, KEY_DAYLABEL, KEY_ICON, KEY_PHRASE,
	                    KEY_HIGH, KEY_REALFEELHIGH, KEY_PRECIP,
	                    KEY_NIGHTICON, KEY_NIGHTPHRASE, KEY_LOW,
	                    KEY_REALFEELLOW, KEY_NIGHTPRECIP},
	                    KEY_LOCATION + "=? AND " + KEY_DAYNUM + "=" + daynum, new String[] {location},
	                    null, null, null, null);
	    } catch (Exception e) {
	    	mCursor = null;
	    }

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    
    /*
     * Airlines table interface
     */
    
    public Cursor queryAirlines(String[] projection, String selection, 
    		String[] selectionArgs, String sortOrder) {
    	
    	// A raw passthrough to mDb.query with no catch, so SQL errors reach the caller, unlike the
    	// other fetch helpers.
    	return mDb.query(DATABASE_AIRLINES_TABLE, projection, selection, selectionArgs, 
    			null, null, sortOrder);
    }
    
    /*
     * Airports table interface
     */
    public Cursor queryAirports(String[] projection, String selection, 
    		String[] selectionArgs, String sortOrder) {
    	
    	// Same passthrough pattern as queryAirlines, for the airports table; exceptions reach the
    	// caller.
    	return mDb.query(DATABASE_AIRPORTS_TABLE, projection, selection, selectionArgs, 
    			null, null, sortOrder);
    }

    /*
     * Misc Functions
     */

    public static FlightQueryInfo getFlightQueryInfo(Cursor c) throws Exception {
		// Reads the cursor's current row, so the caller must position it first. The compare time
		// passed on is the UTC arrival, not the departure.
		String apiid = c.getString(c.getColumnIndex(KEY_APIID));
		long rowid = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
		String compareUtc = c.getString(c.getColumnIndexOrThrow(KEY_ARRIVECOMPAREUTC));
		String status = c.getString(c.getColumnIndexOrThrow(KEY_STATUS));
		
		FlightQueryInfo fqi = new FlightQueryInfo(apiid, rowid, compareUtc, status);
		return fqi;
    }
    
    /**
     * Clears every trip and flight row, including ones marked SYNCSTATE_DELETED, through the write
     * helper, so open() must have been called. It sends no server requests and refreshes no
     * widgets.
     */
    public void resetDataBase(){
    	mDbWriteHelper.getWritableDatabase().execSQL("DELETE FROM trips");
    	mDbWriteHelper.getWritableDatabase().execSQL("DELETE FROM flights");
    }
    
}
