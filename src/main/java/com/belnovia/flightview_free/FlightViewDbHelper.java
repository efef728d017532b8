/*
 * Keeps the app's local SQLite data: reference tables of airlines, airports and aircraft types, a
 * control row holding the revision of each reference table, user trips and their flights, weather
 * and forecast rows per location, and messages. A caller builds an instance with a Context, calls
 * open() or openRead() to set the shared mDb handle, uses the fetch, create, update and delete
 * methods, and then calls close() or closeRead(). Reference updates first copy the current table
 * into a backup table and set the control column to "updating", so readers use the backup while
 * the main table is rebuilt. Trip and flight writes set a sync state on the row and, when a
 * Handler is passed, start a UserDbApi request identified by a numeric code. Flight changes
 * recalculate the parent trip's date range and refresh widgets.
 */
package com.belnovia.flightview_free;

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
import com.belnovia.controlxml.Airline;
import com.belnovia.controlxml.Airport;
import com.belnovia.controlxml.Message;
import com.belnovia.fvxml.Flight;
import com.belnovia.gcm.FNASRegistrar;
import com.belnovia.receivers.FlightStatusIntentService;
import com.belnovia.userdb.UserDbApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in mDb and the two helpers, and every query and write goes through mDb. open()
 * or openRead() must run before any other instance method; most query methods catch the failure on
 * a missing handle and return null or a default.
 */
public class FlightViewDbHelper {

	/**
	 * File name handed to SQLiteOpenHelper; every DatabaseHelper instance, read or write, opens
	 * this same file.
	 */
	private static final String DATABASE_NAME = "data";
	private static final String DATABASE_CONTROL_TABLE = "control";
	private static final String DATABASE_AIRLINES_TABLE = "airlines";
    private static final String DATABASE_AIRCRAFT_TABLE = "aircraft";
    private static final String DATABASE_AIRPORTS_TABLE = "airports";
    /**
     * Holds a copy of the airport rows while updateAirports rebuilds the main table. Readers query
     * it whenever the control row's airportdate is "updating", and fetchAirport(String) also falls
     * back to it when a code is missing from the main table.
     */
    private static final String DATABASE_BACKUP_AIRPORTS_TABLE = "backup_airports";
	private static final String DATABASE_FLIGHTS_TABLE = "flights";
	private static final String DATABASE_TRIPS_TABLE = "trips";
	private static final String DATABASE_WEATHER_TABLE = "weather";
	private static final String DATABASE_FORECAST_TABLE = "forecast";
	private static final String DATABASE_MESSAGES_TABLE = "messages";
	/**
	 * Primary key column name used by every table; row ids in where clauses are spliced in as
	 * numbers after this name.
	 */
	public static final String KEY_ROWID = "_id";
    public static final String KEY_CODE = "code";
    public static final String KEY_LABEL = "label";
    public static final String KEY_CITY = "city";
    public static final String KEY_STATE = "state";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_SEARCHNAME = "searchname";
	public static final String KEY_LISTONLYLOOKUP = "listonlylookup";
	public static final String KEY_FIDS = "fids";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_OPTIONS = "options";
    public static final String KEY_RANDOM = "random";
    /**
     * Plays the same role for airlines as the backup airports table does for airports. It shares
     * DATABASE_AIRLINES_CREATE_FIELDS, so rows can be copied column for column.
     */
    private static final String DATABASE_BACKUP_AIRLINES_TABLE = "backup_airlines";
    public static final String KEY_PHONEFREE = "phonefree";
    public static final String KEY_PHONEOTHER = "phoneother";
    public static final String KEY_ISREGIONALONLY = "isregionalonly";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_UPDATEDUTC = "updatedutc";

    public static final String KEY_STARTDATE = "startdate";
    public static final String KEY_ENDDATE = "enddate";
    public static final String KEY_NAME = "name";
    public static final String KEY_DATE = "date";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_APIID = "apiid";
    public static final String KEY_TRIPAPIID = "tripapiid";
    public static final String KEY_CREATEDUTC = "createdutc";
    public static final String KEY_RECORDLOCATOR = "recordlocator";

    private static final String TAG = "FlightViewDbHelper";

	/**
	 * Separate helpers for write and read access; each open call creates a fresh helper rather
	 * than reusing the previous one.
	 */
	private DatabaseHelper mDbWriteHelper;
	private DatabaseHelper mDbReadHelper;
	/**
	 * Single handle shared by every method; whichever of open() or openRead() ran last decides
	 * whether writes through it can succeed.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Return codes of deleteFlight. deleteTrip starts each flight at RESULT_UPDATED, so a flight
	 * that is only marked as deleted still counts as handled.
	 */
	public static final int RESULT_DELETED = 0;
	public static final int RESULT_UPDATED = 1;
	public static final int RESULT_ERROR = 2;

	/**
	 * Sync states stored in the syncstate column of trips and flights. SYNCSTATE_DEFAULT equals
	 * SYNCSTATE_LOCAL, so a row that takes the column default counts as a local change; that
	 * includes every row that existed when onUpgrade added the column. Rows marked
	 * SYNCSTATE_DELETED stay in the table: fetchAllTrips hides them, but fetchNumTrips still
	 * counts them.
	 */
	public static final int SYNCSTATE_SYNCED = 0;
	public static final int SYNCSTATE_LOCAL = 1;
	public static final int SYNCSTATE_DEFAULT = 1;
	public static final int SYNCSTATE_DELETED = 2;
	public static final int SYNCSTATE_CONFLICT = 3;

	/**
	 * Column list shared by the airlines and backup airlines tables. label and fullname use nocase
	 * collation, so ordering by label ignores letter case, and so do equality tests on those
	 * columns. code has no unique constraint, so duplicate codes can be inserted and a lookup by
	 * code then returns several rows.
	 */
	private static final String DATABASE_AIRLINES_CREATE_FIELDS =
			" (" + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_CODE + " text not null, "
            + KEY_LABEL + " text not null collate nocase, "
			+ KEY_FULLNAME + " text not null  collate nocase, "
            + KEY_SEARCHNAME + " text not null, "
            + KEY_RANDOM + " integer, "
            + KEY_PHONEFREE + " text, "
            + KEY_PHONEOTHER + " text, "
            + KEY_ISREGIONALONLY + " text);";

	private static final String DATABASE_AIRLINES_CREATE =
			"create table " + DATABASE_AIRLINES_TABLE + DATABASE_AIRLINES_CREATE_FIELDS;

    private static final String DATABASE_BACKUP_AIRLINES_CREATE =
            "create table " + DATABASE_BACKUP_AIRLINES_TABLE + DATABASE_AIRLINES_CREATE_FIELDS;

    /**
     * Aircraft type lookup table read by fetchAircraftTypeName; as in the other reference tables,
     * code is not declared unique.
     */
    private static final String DATABASE_AIRCRAFT_CREATE_FIELDS =
            " (" + KEY_ROWID + " integer primary key autoincrement, "
                    + KEY_CODE + " text not null, "
                    + KEY_LABEL + " text not null collate nocase);";

    private static final String DATABASE_AIRCRAFT_CREATE =
            "create table " + DATABASE_AIRCRAFT_TABLE + DATABASE_AIRCRAFT_CREATE_FIELDS;

    /**
     * Column list for airports and backup airports. options defaults to 1, which also gives
     * existing rows a value when onUpgrade adds the column with ALTER TABLE. insertAirports always
     * writes fids as 0, and only updateFIDS raises it to 1.
     */
    private static final String DATABASE_AIRPORTS_CREATE_FIELDS =
            " (" + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_CODE + " text not null, "
            + KEY_CITY + " text not null collate nocase, "
            + KEY_STATE + " text not null, "
            + KEY_COUNTRY + " text not null, "
            + KEY_LABEL + " text not null collate nocase, "
            + KEY_FULLNAME + " text not null collate nocase, "
            + KEY_SEARCHNAME + " text not null, "
			+ KEY_LISTONLYLOOKUP + " integer, "
			+ KEY_FIDS + " integer, "
			+ KEY_LATITUDE + " text, "
			+ KEY_LONGITUDE + " text, "
			+ KEY_OPTIONS + " integer not null default 1);";

	private static final String DATABASE_AIRPORTS_CREATE =
			"create table " + DATABASE_AIRPORTS_TABLE + DATABASE_AIRPORTS_CREATE_FIELDS;

    private static final String DATABASE_BACKUP_AIRPORTS_CREATE =
            "create table " + DATABASE_BACKUP_AIRPORTS_TABLE
            + DATABASE_AIRPORTS_CREATE_FIELDS;

	public static final String KEY_ALERT = "alert";

	public static final String KEY_ACTIVE = "active";
	public static final String KEY_TRIP = "trip";
	/**
	 * The column names differ from the constant names: the departure airport code lives in column
	 * "depart" and the arrival code in "arrive".
	 */
	public static final String KEY_FROM = "depart";
	public static final String KEY_TO = "arrive";
	public static final String KEY_AIRLINE = "airline";
	public static final String KEY_FLIGHTNUMBER = "flightnumber";
	public static final String KEY_CODESHAREAIRLINE = "codeshareairline";
	public static final String KEY_CODESHAREFLIGHTNUMBER = "codeshareflightnumber";
	public static final String KEY_STATUS = "status";
    public static final String KEY_PROPOSED = "proposed";

	public static final String KEY_ALTITUDE = "altitude";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_DURATION = "duration";

	public static final String KEY_SCHEDDEPART = "scheddepart";
    public static final String KEY_SCHEDDEPARTFULL = "scheddepartfull";
	public static final String KEY_DEPARTLABEL = "departlabel";
	public static final String KEY_ALLDEPARTLABELS = "alldepartlabels";
	public static final String KEY_DEPARTDATA = "departdata";
	public static final String KEY_ALLDEPARTDATA = "alldepartdata";
	public static final String KEY_DEPARTCOMPARE = "departcompare";
	public static final String KEY_DEPARTCOMPAREUTC = "departcompareutc";
	public static final String KEY_ALTDEPARTCOMPAREUTC = "altdepartcompareutc";
	public static final String KEY_DEPARTALERTCOMPARE = "departalertcompare";
	public static final String KEY_DEPARTTERMGATE = "departtermgate";
	public static final String KEY_DEPARTWEATHER = "departweather";

	public static final String KEY_SCHEDARRIVE = "schedarrive";
	public static final String KEY_ARRIVELABEL = "arrivelabel";
	/**
	 * The stored column name is this string literal, and existing databases already hold a column
	 * by this exact name. Changing the literal would need a matching onUpgrade step.
	 */
	public static final String KEY_ALLARRIVELABELS = "allarrivalabels";
	public static final String KEY_ARRIVEDATA = "arrivedata";
	public static final String KEY_ALLARRIVEDATA = "allarrivedata";
	public static final String KEY_ARRIVECOMPARE = "arrivecompare";
	public static final String KEY_ARRIVECOMPAREUTC = "arrivecompareutc";
	public static final String KEY_ALTARRIVECOMPAREUTC = "altarrivecompareutc";
	public static final String KEY_ARRIVETERMGATE = "arrivetermgate";
	public static final String KEY_ARRIVEWEATHER = "arriveweather";
	public static final String KEY_BAGGAGE = "baggage";
	public static final String KEY_DIVERT = "divert";
	public static final String KEY_ALLDIVERTLABELS = "alldivertlabels";
	public static final String KEY_ALLDIVERTDATA = "alldivertdata";
	public static final String KEY_RECOVER = "recover";
	public static final String KEY_ALLRECOVERLABELS = "allrecoverlabels";
	public static final String KEY_ALLRECOVERDATA = "allrecoverdata";

	public static final String KEY_REMAINING = "remaining";
	public static final String KEY_CALENDAR = "calendar";

	public static final String KEY_AIRCRAFT = "aircraft";
	public static final String KEY_QUERY = "query";
	public static final String KEY_UPDATED = "updated";
	public static final String KEY_MAPURL = "mapurl";
	public static final String KEY_PASSENGER = "passenger";

    public static final String KEY_REGIONALCARRIER_CODE = "regionalcarriercode";
    public static final String KEY_REGIONALFLIGHTNUMBER = "regionalflightnumber";
    public static final String KEY_TAILNUMBER = "tailnumber";
    public static final String KEY_SERVICETYPE = "servicetype";
    public static final String KEY_SCHEDULEINFOPRESENT = "scheduledinfopresent";
    public static final String KEY_SEQUENCENUMBER = "sequencenumber";
    public static final String KEY_NUMBEROFLEGS = "numberoflegs";
    public static final String KEY_DEPARTSCHEDSTATUS = "departschedstatus";
    public static final String KEY_ARRIVESCHEDSTATUS = "arriveschedstatus";
    public static final String KEY_PREVLEGAIRLINECODE = "prevlegairlinecode";
    public static final String KEY_PREVLEGFLIGHTNUMBER = "prevlegflightnumber";
    public static final String KEY_PREVLEGSCHEDARRIVETIME = "prevlegschedarrivetime";
    public static final String KEY_BOOKINGAGENT = "bookingagent";
    public static final String KEY_SUFFIX = "suffix";
    public static final String KEY_SCHEDMATCH = "schedmatch";
    public static final String KEY_CLASS = "class";
    public static final String KEY_BOOKINGURL = "bookingurl";
    public static final String KEY_BOOKINGPHONE = "bookingphone";
    public static final String KEY_SYNCSTATE = "syncstate";
    public static final String KEY_CONFIRMATION = "confirmation";

	/**
	 * Projection used by every flight query in this class. It names columns that exist only after
	 * onUpgrade has added them, so a query with it fails on a database whose upgrade did not
	 * finish; the fetch methods catch that and return null.
	 */
	private static final String[] FLIGHT_ROWS = new String[] { KEY_ROWID,
		KEY_ACTIVE, KEY_TRIP, KEY_FROM, KEY_TO, KEY_AIRLINE,
		KEY_FLIGHTNUMBER, KEY_CODESHAREAIRLINE, KEY_CODESHAREFLIGHTNUMBER,
		KEY_STATUS, KEY_PROPOSED, KEY_ALTITUDE, KEY_SPEED, KEY_DURATION,
		KEY_SCHEDDEPART, KEY_SCHEDDEPARTFULL, KEY_DEPARTLABEL, KEY_ALLDEPARTLABELS,
		KEY_DEPARTDATA, KEY_ALLDEPARTDATA, KEY_DEPARTCOMPARE, KEY_DEPARTCOMPAREUTC,
		KEY_ALTDEPARTCOMPAREUTC, KEY_DEPARTALERTCOMPARE, KEY_DEPARTTERMGATE,
		KEY_DEPARTWEATHER, KEY_SCHEDARRIVE, KEY_ARRIVELABEL,
		KEY_ALLARRIVELABELS, KEY_ARRIVEDATA, KEY_ALLARRIVEDATA,
		KEY_REMAINING, KEY_ARRIVECOMPARE, KEY_ARRIVECOMPAREUTC,
		KEY_ALTARRIVECOMPAREUTC, KEY_ARRIVEWEATHER, KEY_DIVERT, KEY_ALLDIVERTLABELS,
		KEY_ALLDIVERTDATA, KEY_RECOVER, KEY_ALLRECOVERLABELS,
		KEY_ALLRECOVERDATA, KEY_ARRIVETERMGATE, KEY_BAGGAGE, KEY_NOTES,
		KEY_ALERT, KEY_CALENDAR, KEY_MAPURL, KEY_QUERY, KEY_AIRCRAFT,
		KEY_UPDATED, KEY_REGIONALCARRIER_CODE, KEY_REGIONALFLIGHTNUMBER,
        KEY_TAILNUMBER, KEY_SERVICETYPE, KEY_SCHEDULEINFOPRESENT,
        KEY_SEQUENCENUMBER, KEY_NUMBEROFLEGS, KEY_DEPARTSCHEDSTATUS,
        KEY_ARRIVESCHEDSTATUS, KEY_PREVLEGAIRLINECODE,
        KEY_PREVLEGFLIGHTNUMBER, KEY_PREVLEGSCHEDARRIVETIME,
        KEY_BOOKINGAGENT, KEY_BOOKINGURL, KEY_BOOKINGPHONE, KEY_APIID,
        KEY_SCHEDMATCH, KEY_RECORDLOCATOR, KEY_CLASS, KEY_SOURCE,
        KEY_UPDATEDUTC, KEY_CONFIRMATION, KEY_CREATEDUTC, KEY_SUFFIX,
        KEY_TRIPAPIID, KEY_SYNCSTATE };

	/**
	 * Projection for trip queries; every column here exists both in a fresh trips table and in one
	 * upgraded past version 44.
	 */
	private static final String[] TRIP_ROWS = new String[] { KEY_ROWID,
		KEY_NAME, KEY_DATE, KEY_STARTDATE, KEY_ENDDATE, KEY_NOTES, KEY_SOURCE,
		KEY_UPDATEDUTC, KEY_DELETED, KEY_RECORDLOCATOR, KEY_APIID, KEY_CREATEDUTC,
		KEY_SYNCSTATE };

	/**
	 * Airline projection covering every column of the table, so the cursor getters such as
	 * fetchAirlineName(Cursor) work on any cursor built from it.
	 */
	private static final String[] AIRLINES_ROWS = new String[] { KEY_ROWID,
		KEY_CODE, KEY_LABEL, KEY_RANDOM, KEY_PHONEFREE, KEY_PHONEOTHER,
		KEY_ISREGIONALONLY, KEY_FULLNAME, KEY_SEARCHNAME };

    /**
     * Schema for new installs. It must end up with the same columns as an older database after all
     * onUpgrade steps, so a column added here needs a matching ALTER TABLE in onUpgrade under the
     * new version number. Column order differs from an upgraded table, which does not matter
     * because every access goes by column name.
     */
    private static final String DATABASE_FLIGHTS_CREATE =
			"create table " + DATABASE_FLIGHTS_TABLE + " (" 
			+ KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_ACTIVE + " integer, "
			+ KEY_TRIP + " text, "
			+ KEY_FROM + " text not null, "
			+ KEY_TO + " text not null, "
			+ KEY_AIRLINE + " text not null, "
			+ KEY_FLIGHTNUMBER + " text not null, "
			+ KEY_CODESHAREAIRLINE + " text, "
			+ KEY_CODESHAREFLIGHTNUMBER + " text, "
			+ KEY_STATUS + " text not null, "
			+ KEY_ALTITUDE + " text, "
			+ KEY_SPEED + " text, "
			+ KEY_DURATION + " text, "
			+ KEY_SCHEDDEPART + " text not null, "
			+ KEY_DEPARTLABEL + " text, "
			+ KEY_ALLDEPARTLABELS + " text, "
			+ KEY_DEPARTDATA + " text, "
			+ KEY_ALLDEPARTDATA + " text, "
			+ KEY_DEPARTCOMPARE + " text not null, "
			+ KEY_DEPARTCOMPAREUTC + " text not null, "
			+ KEY_ALTDEPARTCOMPAREUTC + " text, "
			+ KEY_DEPARTALERTCOMPARE + " text, "
			+ KEY_DEPARTTERMGATE + " text, "
			+ KEY_DEPARTWEATHER + " text, "
			+ KEY_SCHEDARRIVE + " text not null, "
			+ KEY_ARRIVELABEL + " text not null, "
			+ KEY_ARRIVEWEATHER + " text, "
			+ KEY_ALLARRIVELABELS + " text, "
			+ KEY_ARRIVEDATA + " text not null, "
			+ KEY_ALLARRIVEDATA + " text, "
			+ KEY_REMAINING + " text, "
			+ KEY_ARRIVECOMPARE + " text not null, "
			+ KEY_ARRIVECOMPAREUTC + " text not null, "
			+ KEY_ALTARRIVECOMPAREUTC + " text, "
			+ KEY_DIVERT + " text, "
			+ KEY_ALLDIVERTLABELS + " text, "
			+ KEY_ALLDIVERTDATA + " text, "
			+ KEY_RECOVER + " text, "
			+ KEY_ALLRECOVERLABELS + " text, "
			+ KEY_ALLRECOVERDATA + " text, "
			+ KEY_ARRIVETERMGATE + " text, "
			+ KEY_BAGGAGE + " text, "
			+ KEY_NOTES + " text, "
			+ KEY_ALERT + " integer, "
            + KEY_PROPOSED + " integer, "
			+ KEY_CALENDAR + " integer, "
			+ KEY_MAPURL + " text, "
			+ KEY_QUERY + " text, "
			+ KEY_AIRCRAFT + " text, "
			+ KEY_UPDATED + " text not null, "
            + KEY_SCHEDDEPARTFULL + " text, "
            + KEY_REGIONALCARRIER_CODE + " text, "
            + KEY_REGIONALFLIGHTNUMBER + " text, "
            + KEY_TAILNUMBER + " text, "
            + KEY_SERVICETYPE + " text, "
            + KEY_SCHEDULEINFOPRESENT + " text, "
            + KEY_SEQUENCENUMBER + " text, "
            + KEY_NUMBEROFLEGS + " text, "
            + KEY_DEPARTSCHEDSTATUS + " text, "
            + KEY_ARRIVESCHEDSTATUS + " text, "
            + KEY_PREVLEGAIRLINECODE + " text, "
            + KEY_PREVLEGFLIGHTNUMBER + " text, "
            + KEY_PREVLEGSCHEDARRIVETIME + " text, "
            + KEY_BOOKINGAGENT + " text, "
            + KEY_BOOKINGURL + " text, "
            + KEY_BOOKINGPHONE + " text, "
            + KEY_APIID + " text, "
            + KEY_SCHEDMATCH + " text, "
            + KEY_RECORDLOCATOR + " text, "
            + KEY_CLASS + " text, "
            + KEY_SOURCE + " text, "
            + KEY_UPDATEDUTC + " text, "
            + KEY_CONFIRMATION + " text, "
            + KEY_CREATEDUTC + " text, "
            + KEY_SUFFIX + " text, "
            + KEY_TRIPAPIID + " text, "
            + KEY_SYNCSTATE + " integer not null default "
            + SYNCSTATE_DEFAULT + ");";

	/**
	 * Trip schema. A flight links to its trip by storing the trip's _id as text in its trip
	 * column; there is no foreign key, so deleting a trip row does not remove its flights.
	 */
	private static final String DATABASE_TRIPS_CREATE =
			"create table " + DATABASE_TRIPS_TABLE + " (" 
			+ KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_NAME + " text not null, "
			+ KEY_DATE + " text, "
			+ KEY_STARTDATE + " text, "
			+ KEY_ENDDATE + " text, "
			+ KEY_NOTES + " text, "
            + KEY_SOURCE + " text, "
            + KEY_UPDATEDUTC + " text, "
            + KEY_DELETED + " text, "
            + KEY_RECORDLOCATOR + " text, "
            + KEY_APIID + " text, "
            + KEY_CREATEDUTC + " text, "
            + KEY_SYNCSTATE + " integer not null default "
            + SYNCSTATE_DEFAULT + ");";

	public static final String KEY_CONTROLVERSION = "controlversion";
	public static final String KEY_AIRPORTDATE = "airportdate";
	public static final String KEY_AIRLINEDATE = "airlinedate";
	public static final String KEY_AIRCRAFTDATE = "aircraftdate";
	public static final String KEY_LASTCHECK = "lastcheck";

	/**
	 * onCreate inserts exactly one row into this table, and every reader uses only the first row.
	 * aircraftdate allows null because older databases gained it through ALTER TABLE.
	 */
	private static final String DATABASE_CONTROL_CREATE =
			"create table " + DATABASE_CONTROL_TABLE + " (" 
			+ KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_LASTCHECK + " text not null, "
			+ KEY_CONTROLVERSION + " text not null, "
			+ KEY_AIRPORTDATE + " text not null, "
			+ KEY_AIRLINEDATE + " text not null"
            + ", " + KEY_AIRCRAFTDATE + " text);";

	public static final String KEY_CURRENTTEMP = "currenttemp";
	public static final String KEY_CONDITIONSINDEX = "conditionsindex";
	public static final String KEY_LOCATION = "location";


	public static final String KEY_CONDITIONS = "conditions";
	public static final String KEY_REALFEEL = "realfeel";
	public static final String KEY_WIND = "wind";
	public static final String KEY_HUMIDITY = "humidity";
	public static final String KEY_PRECIPITATION = "precipitation";
	public static final String KEY_PRESSURE = "pressure";
	public static final String KEY_VISIBILITY = "visibility";

	/**
	 * Current conditions keyed by location. One row per location is kept by createWeather and
	 * updateWeather looking the location up first, not by a constraint.
	 */
	private static final String DATABASE_WEATHER_CREATE =
			"create table " + DATABASE_WEATHER_TABLE + " (" 
			+ KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_LOCATION + " text not null, "
			+ KEY_CONDITIONS + " text not null, "
			+ KEY_CONDITIONSINDEX + " text not null, "
			+ KEY_CURRENTTEMP + " text not null, "
			+ KEY_REALFEEL + " text not null, "
			+ KEY_WIND + " text not null, "
			+ KEY_HUMIDITY + " text not null, "
			+ KEY_PRECIPITATION + " text, "
			+ KEY_PRESSURE + " text not null, "
			+ KEY_VISIBILITY + " text not null, "
			+ KEY_UPDATED + " text not null);";

	public static final String KEY_MESSAGEID = "messageid";
	public static final String KEY_MESSAGETYPE = "messagetype";
	public static final String KEY_MESSAGEPER = "messageper";
	public static final String KEY_MESSAGEMAX = "messagemax";
	public static final String KEY_MESSAGEACT = "messageact";
	public static final String KEY_MESSAGEACTLABEL = "messageactlabel";
	public static final String KEY_MESSAGEDISLABEL = "messagedislabel";
	public static final String KEY_MESSAGECONTENT = "messagecontent";
	public static final String KEY_MESSAGETITLE = "messagetitle";

	/**
	 * Message ids stored here carry the "_" and app version suffix that createMessage appends.
	 * messageper is an interval in minutes, and messagemax is a count that fetchMessageToShow
	 * requires to be above zero.
	 */
	private static final String DATABASE_MESSAGES_CREATE =
			"create table " + DATABASE_MESSAGES_TABLE + " (" 
			+ KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_MESSAGEID + " text not null, "
			+ KEY_MESSAGETYPE + " text not null, "
			+ KEY_MESSAGEPER + " int, "
			+ KEY_MESSAGEMAX + " int, "
			+ KEY_MESSAGEACT + " text not null, "
			+ KEY_MESSAGEACTLABEL + " text not null, "
			+ KEY_MESSAGEDISLABEL + " text not null, "
			+ KEY_MESSAGETITLE + " text, "
			+ KEY_MESSAGECONTENT + " text not null, "
			+ KEY_UPDATED + " text);";

	public static final String KEY_DAYNUM = "daynum";
	public static final String KEY_DAYLABEL = "daylabel";
	public static final String KEY_ICON = "icon";
	public static final String KEY_PHRASE = "phrase";
	public static final String KEY_HIGH = "high";
	public static final String KEY_REALFEELHIGH = "realfeelhigh";
	public static final String KEY_PRECIP = "precip";
	public static final String KEY_NIGHTICON = "nighticon";
	public static final String KEY_NIGHTPHRASE = "nightphrase";
	public static final String KEY_LOW = "low";
	/**
	 * As with allarrivalabels, the column name is the literal string and does not follow the
	 * constant's name.
	 */
	public static final String KEY_REALFEELLOW = "realfeelhighlow";
	public static final String KEY_NIGHTPRECIP = "nightprecip";

	/**
	 * One row per location and day number, kept unique by createWeatherForecast looking up both
	 * values before it inserts.
	 */
	private static final String DATABASE_FORECAST_CREATE =
			"create table " + DATABASE_FORECAST_TABLE + " (" 
			+ KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_LOCATION + " text not null, "
			+ KEY_DAYNUM + " integer, "
			+ KEY_DAYLABEL + " text not null, "
			+ KEY_ICON + " text not null, "
			+ KEY_PHRASE + " text not null, "
			+ KEY_HIGH + " text not null, "
			+ KEY_REALFEELHIGH + " text not null, "
			+ KEY_PRECIP + " text not null, "
			+ KEY_NIGHTICON + " text not null, "
			+ KEY_NIGHTPHRASE + " text not null, "
			+ KEY_LOW + " text not null, "
			+ KEY_REALFEELLOW + " text not null, "
			+ KEY_NIGHTPRECIP + " text not null);";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
     * next open. The new step must be guarded by oldVersion being below the new number, so
     * upgrades from any older version pass through it.
     */
    private static final int DATABASE_VERSION = 47;

    /**
     * Upper bound on attempts in every retry loop in this class. Attempts follow one another with
     * no pause, and only thrown exceptions use them up; an insert that returns -1 is not retried.
     */
    private static final int MAX_DB_RETRIES = 15;

	/**
	 * Context used to build helpers, read preferences, log through Util and start UserDbApi
	 * requests.
	 */
	private final Context mCtx;

	/**
	 * Creates and migrates the schema: onCreate seeds the reference tables from the bundled
	 * Default classes, and onUpgrade applies every step above the stored version in order.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept to read and store the app version during onCreate.
         */
        Context mCtx;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = context;
		}

		/**
		 * Builds a fresh database, inserting the control row before anything can call
		 * fetchControl. The backup airline and airport tables are not created here; they appear
		 * only when onUpgrade, updateAirlines or updateAirports create them. Until then, fallback
		 * queries against them fail and are caught by the lookup methods.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CONTROL_CREATE);
			db.execSQL(DATABASE_AIRLINES_CREATE);
			db.execSQL(DATABASE_AIRPORTS_CREATE);
            db.execSQL(DATABASE_AIRCRAFT_CREATE);
			// The control row's revision columns come from DefaultControl, so a new install
			// reports the bundled revisions until an update replaces them.
			db.insert(DATABASE_CONTROL_TABLE, null, DefaultControl.getControl());
			insertAirlines(db, DATABASE_AIRLINES_TABLE,
					DefaultAirlines.getAirlines());
			insertAirports(db, DefaultAirports.getAirports());
			insertAircraft(db, DefaultAircraft.getAircraft());
			db.execSQL(DATABASE_TRIPS_CREATE);
			db.execSQL(DATABASE_FLIGHTS_CREATE);
			db.execSQL(DATABASE_WEATHER_CREATE);
			db.execSQL(DATABASE_MESSAGES_CREATE);
			db.execSQL(DATABASE_FORECAST_CREATE);
            // Records the package's version name only when preferences hold no version yet; an
            // already stored version is left untouched, and a missing package is only logged.
            if (AppPreferences.getCurrentAppVersion(mCtx) == null) {
            	try {
	                PackageInfo pInfo = mCtx.getPackageManager().getPackageInfo(
		    			mCtx.getPackageName(), PackageManager.GET_META_DATA);
	                AppPreferences.setCurrentAppVersion(
	                		mCtx, pInfo.versionName);
	            	Log.d(TAG, "db.onCreate()"
					+ " - app version not set, setting to: "
					+ pInfo.versionName);
            	} catch (PackageManager.NameNotFoundException e) {
            		Log.e(TAG, "db.onCreate()"
					+ " - cannot find package info", e);
            	}
            }
		}

		/**
		 * Runs each migration whose threshold is above oldVersion, in ascending order; a database
		 * at version 40 applies the 41 through 47 steps in turn. Steps that rebuild reference
		 * tables discard the stored rows, reload the bundled defaults and write revision values
		 * into the control row.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion);
			// The messages and forecast tables did not exist below these versions, so they are
			// created rather than altered.
			if (oldVersion < 33) {
				db.execSQL(DATABASE_MESSAGES_CREATE);
			}
			if (oldVersion < 34) {
				db.execSQL(DATABASE_FORECAST_CREATE);
			}
			if (oldVersion < 36) {
				// Dropping and recreating the table picks up any column change in
				// DATABASE_AIRLINES_CREATE_FIELDS. The control update has no where clause, so it
				// writes every control row.
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRLINES_TABLE);
				db.execSQL(DATABASE_AIRLINES_CREATE);
				insertAirlines(db, DATABASE_AIRLINES_TABLE,
						DefaultAirlines.getAirlines());
				ContentValues content = new ContentValues();
				content.put(KEY_AIRLINEDATE, "20140602");
				db.update(DATABASE_CONTROL_TABLE, content, null, null);
			}
			if (oldVersion < 37) {
				// Rebuilds airports with the current column list and creates the aircraft table,
				// which must not exist yet because the statement has no IF NOT EXISTS. The
				// aircraftdate control column and the aircraft flight column are added in the same
				// step.
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRPORTS_TABLE);
				db.execSQL(DATABASE_AIRPORTS_CREATE);
				insertAirports(db, DefaultAirports.getAirports());
				db.execSQL(DATABASE_AIRCRAFT_CREATE);
				insertAircraft(db, DefaultAircraft.getAircraft());
				db.execSQL("ALTER TABLE " + DATABASE_CONTROL_TABLE
						+ " ADD COLUMN " + KEY_AIRCRAFTDATE + " text");
				ContentValues content = new ContentValues();
				content.put(KEY_AIRPORTDATE, DefaultAirports.VERSION);
				content.put(KEY_AIRCRAFTDATE, DefaultAircraft.VERSION);
				db.update(DATABASE_CONTROL_TABLE, content, null, null);
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_AIRCRAFT + " text");
				// The column name is written as a literal here; it equals KEY_PROPOSED.
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + "proposed" + " text");
			}
			// Reloads both reference tables from the defaults again and resets their revision
			// values.
			if (oldVersion < 38) {
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRPORTS_TABLE);
				db.execSQL(DATABASE_AIRPORTS_CREATE);
				insertAirports(db, DefaultAirports.getAirports());
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRLINES_TABLE);
				db.execSQL(DATABASE_AIRLINES_CREATE);
				insertAirlines(db, DATABASE_AIRLINES_TABLE,
						DefaultAirlines.getAirlines());
				ContentValues content = new ContentValues();
				content.put(KEY_AIRPORTDATE, DefaultAirports.VERSION);
				content.put(KEY_AIRLINEDATE, "20140602");
				db.update(DATABASE_CONTROL_TABLE, content, null, null);
			}
			// scheddepartfull holds the full departure timestamp that getFlightJson parses with
			// SCHEDFORMAT_FULL. Older rows keep null here, and getFlightJson then falls back to
			// the year guess in getDateFromSchedDepart.
			if (oldVersion < 39) {
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + "scheddepartfull" + " text");
			}
			// Also rebuilds aircraft, which the 37 step created, so a database from below 37 runs
			// both steps and ends with the latest defaults.
			if (oldVersion < 40) {
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRLINES_TABLE);
				db.execSQL(DATABASE_AIRLINES_CREATE);
				insertAirlines(db, DATABASE_AIRLINES_TABLE,
						DefaultAirlines.getAirlines());
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRCRAFT_TABLE);
                db.execSQL(DATABASE_AIRCRAFT_CREATE);
                insertAircraft(db, DefaultAircraft.getAircraft());
				ContentValues content = new ContentValues();
                content.put(KEY_AIRCRAFTDATE, DefaultAircraft.VERSION);
				content.put(KEY_AIRLINEDATE, "20140602");
				db.update(DATABASE_CONTROL_TABLE, content, null, null);
			}
			// Adds eleven flight columns for the regional carrier, tail number, service type,
			// schedule and previous-leg details, then reloads both reference tables.
			if (oldVersion < 41) {
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_REGIONALCARRIER_CODE + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_TAILNUMBER + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_SERVICETYPE + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_SCHEDULEINFOPRESENT + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_SEQUENCENUMBER + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_NUMBEROFLEGS + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_DEPARTSCHEDSTATUS + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_ARRIVESCHEDSTATUS + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_PREVLEGAIRLINECODE + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_PREVLEGFLIGHTNUMBER + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_PREVLEGSCHEDARRIVETIME + " text");
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRLINES_TABLE);
				db.execSQL(DATABASE_AIRLINES_CREATE);
				insertAirlines(db, DATABASE_AIRLINES_TABLE,
						DefaultAirlines.getAirlines());
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRPORTS_TABLE);
				db.execSQL(DATABASE_AIRPORTS_CREATE);
				insertAirports(db, DefaultAirports.getAirports());
				ContentValues content = new ContentValues();
				content.put(KEY_AIRLINEDATE, "20140602");
				content.put(KEY_AIRPORTDATE, DefaultAirports.VERSION);
				db.update(DATABASE_CONTROL_TABLE, content, null, null);
				// Creates the backup airlines table filled with the defaults, so
				// fetchAirline(String) has a fallback. The backup airports table is dropped here
				// but not recreated.
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_AIRLINES_TABLE);
				db.execSQL(DATABASE_BACKUP_AIRLINES_CREATE);
				insertAirlines(db, DATABASE_BACKUP_AIRLINES_TABLE,
						DefaultAirlines.getAirlines());
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_AIRPORTS_TABLE);
			}
			if (oldVersion < 42) {
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_REGIONALFLIGHTNUMBER + " text");
			}
			// Rebuilding airports at this step creates the table with the options column. That is
			// why the 44 step adds the column only for databases that were already at 43.
			if (oldVersion < 43) {
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_ALTDEPARTCOMPAREUTC + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_ALTARRIVECOMPAREUTC + " text");
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRPORTS_TABLE);
                db.execSQL(DATABASE_AIRPORTS_CREATE);
                insertAirports(db, DefaultAirports.getAirports());
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_AIRLINES_TABLE);
				db.execSQL(DATABASE_BACKUP_AIRLINES_CREATE);
				insertAirlines(db, DATABASE_BACKUP_AIRLINES_TABLE,
						DefaultAirlines.getAirlines());
                ContentValues content = new ContentValues();
                content.put(KEY_AIRLINEDATE, "20140602");
                content.put(KEY_AIRPORTDATE, DefaultAirports.VERSION);
                content.put(KEY_AIRCRAFTDATE, DefaultAircraft.VERSION);
				db.update(DATABASE_CONTROL_TABLE, content, null, null);
			}
			// Folds the trip-level passenger and confirmation values into the notes text before
			// the sync columns are added. The query names passenger and confirmation, which
			// DATABASE_TRIPS_CREATE does not have; if the table lacks them the query throws, the
			// catch logs it and the migration continues with the ALTER statements.
			if (oldVersion < 44) {
				try {
					String columns[] = {KEY_ROWID, KEY_PASSENGER, KEY_CONFIRMATION,
							KEY_NOTES};
					Cursor trips = db.query(DATABASE_TRIPS_TABLE, columns,
							null, null, null, null, KEY_NAME + " asc");
					int rowIdCol = trips.getColumnIndex(KEY_ROWID);
					int passengerCol = trips.getColumnIndex(KEY_PASSENGER);
					int confirmatinoCol = trips.getColumnIndex(KEY_CONFIRMATION);
					int notesCol = trips.getColumnIndex(KEY_NOTES);
					while (trips.moveToNext()) {
						long rowId = trips.getLong(rowIdCol);
						String passenger = trips.getString(passengerCol);
						String confirmation = trips.getString(confirmatinoCol);
						String notes = trips.getString(notesCol);
						ContentValues args = new ContentValues();
						args.put(KEY_PASSENGER, "");
						args.put(KEY_CONFIRMATION, "");
						// Confirmation is prepended first and passenger second, so the passenger
						// line ends up on top: passenger "A", confirmation "B7" and notes "seat"
						// become "Passenger: A\nConfirmation #: B7\nseat".
						if ((confirmation != null) && !confirmation.equals("")) {
							notes = "Confirmation #: " + confirmation + "\n" + notes;
						}
						if ((passenger != null) && !passenger.equals("")) {
							notes = "Passenger: " + passenger + "\n" + notes;
						}
						args.put(KEY_NOTES, notes);
						db.update(DATABASE_TRIPS_TABLE, args,
								KEY_ROWID + "=" + rowId, null);
					}
					trips.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sync bookkeeping columns for trips; the syncstate default makes every existing
				// trip SYNCSTATE_LOCAL.
				db.execSQL("ALTER TABLE " + DATABASE_TRIPS_TABLE
						+ " ADD COLUMN " + KEY_SOURCE + " text");
				db.execSQL("ALTER TABLE " + DATABASE_TRIPS_TABLE
						+ " ADD COLUMN " + KEY_CREATEDUTC + " text");
				db.execSQL("ALTER TABLE " + DATABASE_TRIPS_TABLE
						+ " ADD COLUMN " + KEY_UPDATEDUTC + " text");
				db.execSQL("ALTER TABLE " + DATABASE_TRIPS_TABLE
						+ " ADD COLUMN " + KEY_DELETED + " text");
				db.execSQL("ALTER TABLE " + DATABASE_TRIPS_TABLE
						+ " ADD COLUMN " + KEY_RECORDLOCATOR + " text");
				db.execSQL("ALTER TABLE " + DATABASE_TRIPS_TABLE
						+ " ADD COLUMN " + KEY_APIID + " text");
				db.execSQL("ALTER TABLE " + DATABASE_TRIPS_TABLE
						+ " ADD COLUMN " + KEY_SYNCSTATE + " integer not null default " +
						SYNCSTATE_DEFAULT);
				// The same bookkeeping columns for flights, plus the booking, class, confirmation
				// and suffix details that containsLocalFlightChanges later compares.
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_SOURCE + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_CREATEDUTC + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_UPDATEDUTC + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_BOOKINGAGENT + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_BOOKINGURL + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_BOOKINGPHONE + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_APIID + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_SCHEDMATCH + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_RECORDLOCATOR + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_CLASS + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_CONFIRMATION + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_SUFFIX + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_TRIPAPIID + " text");
				db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
						+ " ADD COLUMN " + KEY_SYNCSTATE + " integer not null default " +
						SYNCSTATE_DEFAULT);
				// Older rows could list several trips in one trip value, separated by "|". Such a
				// row keeps its first id, and a copy is inserted for each other id: a row with
				// trip "3|7" keeps trip 3, and a new row with the same flight data gets trip 7.
				// The UtilFlight snapshot is taken before the update, so the copies carry the
				// original values.
				Cursor flights = db.query(DATABASE_FLIGHTS_TABLE, null, null,
						null, null, null, null);
				while (flights.moveToNext()) {
					String tripId = flights.getString(flights.getColumnIndex(KEY_TRIP));
					// split takes a regex, so the pipe is escaped. A value without "|" gives a
					// one-element array, and that row is left alone.
					String[] tripIds = tripId.split("\\|");
					UtilFlight f = new UtilFlight(flights);
					ContentValues content = new ContentValues();
					if (tripIds != null && tripIds.length > 1) {
						long rowId = flights.getLong(
								flights.getColumnIndexOrThrow(KEY_ROWID));
						content.put(KEY_TRIP, tripIds[0]);
						try {
							db.update(DATABASE_FLIGHTS_TABLE, content, KEY_ROWID + "=" + rowId,
									null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						for (int i = 1; i < tripIds.length; i++) {
							ContentValues content1 = new ContentValues();
							f.populateContentValues(content1);
							content1.put(KEY_TRIP, tripIds[i]);
							db.insert(DATABASE_FLIGHTS_TABLE, null, content1);
						}
					}
				}
				flights.close();
				// Below 43, the airports table was already recreated with this column.
				if (oldVersion >= 43) {
					db.execSQL("ALTER TABLE " + DATABASE_AIRPORTS_TABLE
							+ " ADD COLUMN " + KEY_OPTIONS + " integer not null default 1");
				}
			}
			// Second pass that trims any trip value still holding "|" down to its first id,
			// without inserting copies: "3|7" becomes "3".
			if (oldVersion < 45) {
				Cursor flights = db.query(DATABASE_FLIGHTS_TABLE, null, null,
						null, null, null, null);
				while (flights.moveToNext()) {
					String tripId = flights.getString(flights.getColumnIndex(KEY_TRIP));
					String[] tripIds = tripId.split("\\|");
					ContentValues content = new ContentValues();
					if (tripIds != null && tripIds.length > 1) {
						long rowId = flights.getLong(
								flights.getColumnIndexOrThrow(KEY_ROWID));
						content.put(KEY_TRIP, tripIds[0]);
						try {
							db.update(DATABASE_FLIGHTS_TABLE, content, KEY_ROWID + "=" + rowId,
									null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				flights.close();
            }
            // Reloads the main and backup airline tables from the same defaults, so both start
            // identical.
            if (oldVersion < 46) {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRLINES_TABLE);
                db.execSQL(DATABASE_AIRLINES_CREATE);
                insertAirlines(db, DATABASE_AIRLINES_TABLE,
						DefaultAirlines.getAirlines());
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_AIRLINES_TABLE);
                db.execSQL(DATABASE_BACKUP_AIRLINES_CREATE);
                insertAirlines(db, DATABASE_BACKUP_AIRLINES_TABLE,
                        DefaultAirlines.getAirlines());
                ContentValues content = new ContentValues();
                content.put(KEY_AIRLINEDATE, "20140602");
                db.update(DATABASE_CONTROL_TABLE, content, null, null);
            }
            // Adds the duration column that updateFlight(long, Flight) writes.
            if (oldVersion < 47) {
                db.execSQL("ALTER TABLE " + DATABASE_FLIGHTS_TABLE
                        + " ADD COLUMN " + KEY_DURATION + " text");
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
		// Only stores the context; no database is opened until open() or openRead().
		this.mCtx = ctx;
	}

	/**
	 * Open the flightview database for writing, retrying a limited number
	 * of times if it cannot be opened
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 */
	public FlightViewDbHelper open() throws SQLException {
		// Each attempt calls getWritableDatabase, which also runs onCreate or onUpgrade when
		// needed. A failure is logged and retried up to MAX_DB_RETRIES times with no delay. If
		// every attempt fails, mDb keeps its previous value and no exception reaches the caller,
		// so the return value does not show whether the open worked.
		int numRetries = MAX_DB_RETRIES;
		// Any previous write helper is replaced without being closed.
		mDbWriteHelper = new DatabaseHelper(mCtx);
		while (numRetries > 0) {
			try {
				mDb = mDbWriteHelper.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				numRetries--;
				continue;
			}
			break;
		}
		return this;
	}

	/**
	 * Open the flightview database for reading, retrying a limited number
	 * of times if it cannot be opened
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 */
	public FlightViewDbHelper openRead() throws SQLException {
		// Same retry scheme using getReadableDatabase. Because it assigns the shared mDb, calling
		// it after open() switches every method to the read handle.
		int numRetries = MAX_DB_RETRIES;
		mDbReadHelper = new DatabaseHelper(mCtx);
		while (numRetries > 0) {
			try {
				mDb = mDbReadHelper.getReadableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				numRetries--;
				continue;
			}
			break;
		}
		return this;
	}

	/**
	 * Closes only the write helper; a database obtained through openRead() needs closeRead().
	 */
	public void close() {
		if (mDbWriteHelper != null) {
			mDbWriteHelper.close();
		}
	}

	public void closeRead() {
		if (mDbReadHelper != null) {
			mDbReadHelper.close();
		}
	}

	/**
	 * Return the airline data revision stored in the control table
	 * 
	 * @return airline revision, or "" if none
	 */
	public String fetchAirlineRevision() {
		// Reads airlinedate from the first control row. Returns "" when the query fails or the
		// table is empty, and "updating" while updateAirlines is rebuilding the table.
		String rev = "";
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_CONTROL_TABLE,
					new String[] {KEY_AIRLINEDATE}, null,
					null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				rev = cursor.getString(
						cursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
			}
			cursor.close();
		}
		return rev;
	}

	/**
	 * Return the search names of all airlines that are not regional only
	 * 
	 * @return list of column/value maps, or null if none
	 */
	public List<Map<String, String>> fetchAllAirlineSearchnamesList(SQLiteDatabase db) {
		// Reads the control row through mDb but queries the given db. isregionalonly must equal
		// the empty string, and rows where it is null also fail that SQL comparison, so they are
		// left out. Each map has the single key "searchname", and the result is null rather than
		// empty when nothing matches or the query fails.
		List<Map<String, String>> res = null;

		String airlineDate = null;
		Cursor control = null;
		try {
			control = fetchControl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (control != null) {
			// Assumes the control row exists; fetchControl has already moved the cursor onto it.
			airlineDate = control.getString(
					control.getColumnIndexOrThrow(KEY_AIRLINEDATE));
			control.close();
		}

		String tableName = DATABASE_AIRLINES_TABLE;
		// While updateAirlines runs, airlinedate holds "updating" and the main table may be
		// dropped or half filled, so readers use the backup copy made at the start of the update.
		if ((airlineDate != null) && (airlineDate.equals("updating"))) {
			tableName = DATABASE_BACKUP_AIRLINES_TABLE;
		}

		Cursor airlines = null;
		try {
			airlines = db.query(tableName,
					new String[] {KEY_SEARCHNAME}, KEY_ISREGIONALONLY+ "= ?", new String[] {""}, null,
					null, KEY_LABEL + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (airlines != null) {
			// Column names become the map keys, so each map carries exactly the projected columns.
			String keys[] = airlines.getColumnNames();
			while (airlines.moveToNext()) {
				Map<String, String> airport = new HashMap<String, String>();
				for (int i = 0; i < keys.length; i++) {
					airport.put(keys[i], airlines.getString(i));
				}
				if (res == null) {
					res = new ArrayList<Map<String, String>>();
				}
				res.add(airport);
			}
			airlines.close();
		}
		return res;
	}

	/**
	 * Return the search names of all airlines that are not regional only
	 * 
	 * @return list of column/value maps, or null if none
	 */
	public List<Map<String, String>> fetchAllAirlineSearchnamesList() {
		return fetchAllAirlineSearchnamesList(mDb);
	}

	/**
	 * Return a Cursor over the list of all airlines in the database
	 * 
	 * @return Cursor over all airlines
	 */
	public Cursor fetchAllAirlines(SQLiteDatabase db) {
		// Chooses the table the same way as fetchAllAirlineSearchnamesList. The caller owns the
		// cursor and must close it; it comes back unpositioned, sorted by label without regard to
		// case, and is null when the query throws.
		Cursor res = null;

		String airlineDate = null;
		Cursor control = null;
		try {
			control = fetchControl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (control != null) {
			airlineDate = control.getString(
					control.getColumnIndexOrThrow(KEY_AIRLINEDATE));
			control.close();
		}

		String tableName = DATABASE_AIRLINES_TABLE;
		if ((airlineDate != null) && (airlineDate.equals("updating"))) {
			tableName = DATABASE_BACKUP_AIRLINES_TABLE;
		}

		try {
			res = db.query(tableName, AIRLINES_ROWS,
					null, null, null,
					null, KEY_LABEL + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Return a Cursor over the list of all airlines in the database
	 * 
	 * @return Cursor over all airlines
	 */
	public Cursor fetchAllAirlines() {
		return fetchAllAirlines(mDb);
	}

	/**
	 * Return a Cursor positioned at the airline that matches the given rowId
	 * 
	 * @param rowId id of airline to retrieve
	 * @return Cursor positioned to matching airline, if found
	 */
	public Cursor fetchAirline(long rowId) throws SQLException {
		// Searches only the main table. Row ids differ between the main and backup tables, so an
		// id taken from a backup cursor need not match here.
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_AIRLINES_TABLE, AIRLINES_ROWS,
					KEY_ROWID + "=" + rowId, null,
					null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the airline that matches the given code,
	 * falling back to the backup airline table
	 * 
	 * @param code airline code to retrieve
	 * @return Cursor positioned to matching airline, if found
	 */
	public Cursor fetchAirline(String code) throws SQLException {
		// The code is spliced into the where clause as a quoted literal, which is why single
		// quotes are doubled first: "O'X" becomes "O''X". After upper-casing, a code whose third
		// character is a space is cut to two characters, so "xy 123" looks up "XY". The caller
		// owns the returned cursor, which may be empty or null.
		Cursor cursor = null;
		if (code != null) {
			// double ' chars for the query
			for (int i = 0; i < code.length(); i++) {
				if (code.charAt(i) == '\'') {
					code = (new StringBuffer(code)).insert(i, "'").toString();
					// Skips the quote just inserted, so it is not doubled again on the next pass.
					i++;
				}
			}

			code = code.toUpperCase();

			if (code.length() > 2) {
				if (code.charAt(2) == ' ') {
					code = code.substring(0, 2);
				}
			}

			try {
				cursor = mDb.query(true, DATABASE_AIRLINES_TABLE, AIRLINES_ROWS,
						KEY_CODE + "=" + "'" + code + "'", null,
						null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An empty result from the main table triggers the backup query. If that query throws,
			// the empty or null main cursor is returned as it is.
			if ((cursor == null) || (cursor.getCount() < 1)) {
				try {
					Cursor backup = mDb.query(true, DATABASE_BACKUP_AIRLINES_TABLE, AIRLINES_ROWS,
							KEY_CODE + "=" + "'" + code + "'", null,
							null, null, null, null);
					if (cursor != null) {
						cursor.close();
					}
					cursor = backup;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return the name of the airline designated by the cursor
	 * 
	 * @param cursor pointing to a airline
	 * @return name
	 */
	public String fetchAirlineName(Cursor cursor) throws SQLException {
		// fullname was built by insertAirlines as "Label (CODE)"; the cursor must be on a row.
		return cursor.getString(
				cursor.getColumnIndexOrThrow(KEY_FULLNAME));
	}

	/**
	 * Return the name of the airline represented by the code supplied
	 * 
	 * @param code code of airline to retrieve
	 * @return name, or the code if not found
	 */
	public String fetchAirlineName(String code) throws SQLException {
		// Returns the code exactly as passed, not upper-cased, when no airline matches; null in
		// gives null out.
		String res = code;
		if (code != null) {
			code = code.toUpperCase();

			Cursor cursor = fetchAirline(code);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					res = fetchAirlineName(cursor);
				}
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * Reads the plain airline label; the cursor must be on a row.
	 */
	public String fetchAirlineLabel(Cursor cursor) throws SQLException {
		return cursor.getString(
				cursor.getColumnIndexOrThrow(KEY_LABEL));
	}

	/**
	 * Uses the same fallback as fetchAirlineName(String): the original code comes back when no
	 * airline matches. fetchAirlineDisplayName depends on that to decide what to show.
	 */
	public String fetchAirlineLabel(String code) throws SQLException {
		String res = code;
		if (code != null) {
			code = code.toUpperCase();

			Cursor cursor = fetchAirline(code);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					res = fetchAirlineLabel(cursor);
				}
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * searchname was built by insertAirlines as "CODE - Label".
	 */
	public String fetchAirlineSearchName(Cursor cursor) throws SQLException {
		return cursor.getString(
				cursor.getColumnIndexOrThrow(KEY_SEARCHNAME));
	}

	/**
	 * Returns the code unchanged when no airline matches.
	 */
	public String fetchAirlineSearchName(String code) throws SQLException {
		String res = code;
		if (code != null) {
			code = code.toUpperCase();

			Cursor cursor = fetchAirline(code);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					res = fetchAirlineSearchName(cursor);
				}
				cursor.close();
			}
		}
		return res;
	}

	/**
	 * Return the code of the airline designated by the cursor
	 * 
	 * @return airline code
	 */
	public String fetchAirlineCode(Cursor cursor) throws SQLException {
		// The cursor must be on a row; fetchRandomAirlineCode calls this after moveToPosition.
		return cursor.getString(
				cursor.getColumnIndexOrThrow(KEY_CODE));
	}

	/**
	 * Fetch a random airline, or null
	 * 
	 * @return code for a random airline, or null
	 */
	public String fetchRandomAirlineCode() throws SQLException {
		// Picks one row uniformly among airlines whose random column is '1', reading the backup
		// table during an update. With 5 such rows, nextInt(5) yields 0 to 4 and moveToPosition
		// goes to that row. Returns null when no row qualifies or the query fails.
		Cursor cursor = null;

		String airlineDate = null;
		Cursor control = null;
		try {
			control = fetchControl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (control != null) {
			airlineDate = control.getString(
					control.getColumnIndexOrThrow(KEY_AIRLINEDATE));
			control.close();
		}

		String tableName = DATABASE_AIRLINES_TABLE;
		if ((airlineDate != null) && (airlineDate.equals("updating"))) {
			tableName = DATABASE_BACKUP_AIRLINES_TABLE;
		}

		try {
			// SQLite applies the integer column's affinity to the '1' literal, so rows stored with
			// the number 1 match.
			cursor = mDb.query(true, tableName, new String[] {KEY_CODE},
					KEY_RANDOM + "='1'", null,
					null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String code = null;
		if ((cursor != null) && (cursor.getCount() > 0)) {
			Random rand = new Random();
			int row = rand.nextInt(cursor.getCount());
			cursor.moveToPosition(row);
			code = fetchAirlineCode(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return code;
	}

	/**
	 * Replace the airline table with the given airlines, keeping a copy of the
	 * current airlines in the backup table while the update is running
	 */
	public void updateAirlines(String airlineRevision, Vector<Airline> airlines) {
		// The order matters. The backup table is rebuilt from the current rows first, then
		// airlinedate becomes "updating" so readers switch to the backup, then the main table is
		// dropped and refilled. Storing the new revision last points readers back to the main
		// table. A null list leaves everything unchanged. The steps are not wrapped in a
		// transaction, so a failure between them leaves airlinedate at "updating" and readers on
		// the backup.
		if (airlines != null) {
			mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_AIRLINES_TABLE);
			mDb.execSQL(DATABASE_BACKUP_AIRLINES_CREATE);
			// One ContentValues is reused for every row; each key is overwritten per row, so no
			// value carries over from one airline to the next.
			ContentValues initialValues = new ContentValues();
			// Goes through the table switch in fetchAllAirlines, so the copy comes from whichever
			// table readers currently see.
			Cursor airlinesCursor = fetchAllAirlines();
			if (airlinesCursor != null) {
				if (airlinesCursor.getCount() > 0) {
					while (airlinesCursor.moveToNext()) {
						initialValues.put(KEY_LABEL, airlinesCursor.getString(
								airlinesCursor.getColumnIndexOrThrow(KEY_LABEL)));
						initialValues.put(KEY_CODE, airlinesCursor.getString(
								airlinesCursor.getColumnIndexOrThrow(KEY_CODE)));
						initialValues.put(KEY_FULLNAME, airlinesCursor.getString(
								airlinesCursor.getColumnIndexOrThrow(KEY_FULLNAME)));
						initialValues.put(KEY_SEARCHNAME, airlinesCursor.getString(
								airlinesCursor.getColumnIndexOrThrow(KEY_SEARCHNAME)));
						initialValues.put(KEY_RANDOM, airlinesCursor.getInt(
								airlinesCursor.getColumnIndexOrThrow(KEY_RANDOM)));
						initialValues.put(KEY_PHONEFREE, airlinesCursor.getString(
								airlinesCursor.getColumnIndexOrThrow(KEY_PHONEFREE)));
						initialValues.put(KEY_PHONEOTHER, airlinesCursor.getString(
								airlinesCursor.getColumnIndexOrThrow(KEY_PHONEOTHER)));
						initialValues.put(KEY_ISREGIONALONLY, airlinesCursor.getString(
								airlinesCursor.getColumnIndexOrThrow(KEY_ISREGIONALONLY)));
						mDb.insert(DATABASE_BACKUP_AIRLINES_TABLE, null, initialValues);
					}
				}
				airlinesCursor.close();
			}
			updateControl(KEY_AIRLINEDATE, "updating");
			mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRLINES_TABLE);
			mDb.execSQL(DATABASE_AIRLINES_CREATE);
			insertAirlines(mDb, DATABASE_AIRLINES_TABLE, airlines);
			updateControl(KEY_AIRLINEDATE, airlineRevision);
		}
	}

	/**
	 * Writes to the main airlines table through mDb without clearing it, so calling it on a filled
	 * table adds rows with duplicate codes.
	 */
	public void insertAirlines(Vector<Airline> airlines) {
		insertAirlines(mDb, airlines);
	}

	public void insertAirlines(SQLiteDatabase db, Vector<Airline> airlines) {
		insertAirlines(db, DATABASE_AIRLINES_TABLE, airlines);
	}

	/**
	 * Static so DatabaseHelper can seed tables before any instance exists. For code "XY" and label
	 * "Example Air" it stores fullname "Example Air (XY)" and searchname "XY - Example Air". A
	 * negative insert result is only logged and not retried; thrown exceptions use up the
	 * MAX_DB_RETRIES attempts, after which the airline is skipped.
	 */
	private static void insertAirlines(SQLiteDatabase db, String tableName,
			Vector<Airline> airlines) {
		ContentValues initialValues = new ContentValues();
		for (Iterator<Airline> i = airlines.iterator();	i.hasNext();) {
			Airline airline = i.next();
			initialValues.put(KEY_LABEL, airline.getLabel());
			initialValues.put(KEY_CODE, airline.getCode());
			initialValues.put(KEY_FULLNAME,
					airline.getLabel() + " (" + airline.getCode() + ")");
			initialValues.put(KEY_SEARCHNAME,
					airline.getCode() + " - " + airline.getLabel());
			initialValues.put(KEY_RANDOM, airline.getUseForRandom());
			initialValues.put(KEY_PHONEFREE, airline.getPhoneFree());
			initialValues.put(KEY_PHONEOTHER, airline.getPhoneOther());
			initialValues.put(KEY_ISREGIONALONLY, airline.getRegionalOnly());
			int numRetries = MAX_DB_RETRIES;
			while (numRetries > 0) {
				try {
					long res = db.insert(tableName, null, initialValues);
					if (res < 0) {
						Log.i(TAG, "insert returned " + res);
					}
					break;
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "Could not insert into database: "
							+ e.getMessage() + ", "
							+ numRetries + " remaining");
					numRetries--;
				} // end catch
			}
		}
	}

    /**
     * Follows the insertAirlines pattern for the aircraft table: one reused ContentValues holding
     * label and code per row, negative results logged, and exceptions retried up to MAX_DB_RETRIES
     * times.
     */
    private static void insertAircraft(SQLiteDatabase db, Vector<Aircraft> aircrafts) {
        ContentValues initialValues = new ContentValues();
        for (Iterator<Aircraft> i = aircrafts.iterator();	i.hasNext();) {
            Aircraft aircraft = i.next();
            initialValues.put(KEY_LABEL, aircraft.getLabel());
            initialValues.put(KEY_CODE, aircraft.getCode());
            int numRetries = MAX_DB_RETRIES;
            while (numRetries > 0) {
                try {
                    long res = db.insert(DATABASE_AIRCRAFT_TABLE, null, initialValues);
                    if (res < 0) {
                    	Log.i(TAG, "insert returned " + res);
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "Could not insert into database: "
                    				+ e.getMessage() + ", "
							+ numRetries + " remaining");
                    numRetries--;
                } // end catch
            }
        }
    }

	/**
	 * When the label is longer than two characters, prefixes it with the first two characters of
	 * the given code, upper-cased; otherwise returns the code. Because fetchAirlineLabel hands
	 * back the code when nothing matches, an unknown "xyz" gives the label "xyz", which is longer
	 * than two, so the result is "XY - xyz".
	 */
	public String fetchAirlineDisplayName(String airlineCode) {
		String res = fetchAirlineLabel(airlineCode);
		if ((res != null) && (!res.equals(""))
				&& (res.length() > (2))) {
			res = airlineCode.substring(0, 2).toUpperCase() + " - " + res;
		} else {
			res = airlineCode;
		}
		return res;
	}

    /**
     * Airport counterpart of fetchAirlineRevision: returns "updating" during updateAirports and ""
     * when nothing can be read.
     */
    public String fetchAirportRevision() {
        String rev = "";
        Cursor cursor = null;
        try {
            cursor = mDb.query(true, DATABASE_CONTROL_TABLE,
                    new String[] {KEY_AIRPORTDATE}, null,
                    null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                rev = cursor.getString(
                        cursor.getColumnIndexOrThrow(KEY_AIRPORTDATE));
            }
            cursor.close();
        }
        return rev;
    }

    /**
     * Returns maps keyed "searchname", "label" and "code", sorted by city, reading the backup
     * table during an update. The result is null when no rows match or the query fails.
     */
    public List<Map<String, String>> fetchAllAirportSearchnamesList(SQLiteDatabase db) {
        List<Map<String, String>> res = null;

        String airportDate = null;
        Cursor control = null;
        try {
            control = fetchControl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (control != null) {
            airportDate = control.getString(
                    control.getColumnIndexOrThrow(KEY_AIRPORTDATE));
            control.close();
        }

        String tableName = DATABASE_AIRPORTS_TABLE;
        if ((airportDate != null) && (airportDate.equals("updating"))) {
            tableName = DATABASE_BACKUP_AIRPORTS_TABLE;
        }

        Cursor airports = null;
        try {
            airports = db.query(tableName,
                    new String[] {KEY_SEARCHNAME, KEY_LABEL, KEY_CODE}, null, null, null,
                    null, KEY_CITY + " asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (airports != null) {
            String keys[] = airports.getColumnNames();
            while (airports.moveToNext()) {
                Map<String, String> airport = new HashMap<String, String>();
                for (int i = 0; i < keys.length; i++) {
                    airport.put(keys[i], airports.getString(i));
                }
                if (res == null) {
                    res = new ArrayList<Map<String, String>>();
                }
                res.add(airport);
            }
            airports.close();
        }
        return res;
    }

    public List<Map<String, String>> fetchAllAirportSearchnamesList() {
        return fetchAllAirportSearchnamesList(mDb);
    }

    /**
     * Airport cursor for list screens; its projection leaves out options, so
     * fetchAirportOptions(Cursor) cannot read from it. The caller closes the cursor.
     */
    public Cursor fetchAllAirports(SQLiteDatabase db) {
        Cursor res = null;

        String airportDate = null;
        Cursor control = null;
        try {
            control = fetchControl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (control != null) {
            airportDate = control.getString(
                    control.getColumnIndexOrThrow(KEY_AIRPORTDATE));
            control.close();
        }

        String tableName = DATABASE_AIRPORTS_TABLE;
        if ((airportDate != null) && (airportDate.equals("updating"))) {
            tableName = DATABASE_BACKUP_AIRPORTS_TABLE;
        }

        try {
            res = db.query(tableName, new String[] {KEY_ROWID,
                            KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY, KEY_LABEL, KEY_LISTONLYLOOKUP, KEY_FIDS,
                            KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME}, null, null, null,
                    null, KEY_CITY + " asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public Cursor fetchAllAirports() {
        return fetchAllAirports(mDb);
    }

    /**
     * Same projection and table choice as fetchAllAirports, restricted to rows whose
     * listonlylookup is 1.
     */
    public Cursor fetchMajorAirports(SQLiteDatabase db) {
        Cursor res = null;

        String airportDate = null;
        Cursor control = null;
        try {
            control = fetchControl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (control != null) {
            airportDate = control.getString(
                    control.getColumnIndexOrThrow(KEY_AIRPORTDATE));
            control.close();
        }

        String tableName = DATABASE_AIRPORTS_TABLE;
        if ((airportDate != null) && (airportDate.equals("updating"))) {
            tableName = DATABASE_BACKUP_AIRPORTS_TABLE;
        }

        try {
            res = db.query(tableName,
                    new String[] {KEY_ROWID, KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY,
                    		KEY_LABEL, KEY_LISTONLYLOOKUP, KEY_FIDS,
                    		KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME},
                    KEY_LISTONLYLOOKUP + "=1", null,
                    null, null, KEY_CITY + " asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public Cursor fetchMajorAirports() {
    	return fetchMajorAirports(mDb);
    }

    /**
     * When the city and state text is longer than three characters, prefixes it with the first
     * three characters of the code, upper-cased. A known "xyz" in Springfield, IL gives "XYZ -
     * Springfield, IL". An unknown "abc" comes back from fetchAirportCityState as "abc", which is
     * not longer than three, so "abc" is returned as is.
     */
    public String fetchAirportDisplayName(String airportCode) {
        String res = fetchAirportCityState(airportCode);
        if ((res != null) && (!res.equals(""))
                && (res.length() > (3))) {
            res = airportCode.substring(0, 3).toUpperCase()
                + " - " + res;
        } else {
            res = airportCode;
        }
        return res;
    }

    /**
     * Return the type name represented by the code supplied
     *
     * @param code aircraft type code to retrieve
     * @return name, or "" if not found
     */
    public String fetchAircraftTypeName(String code) throws SQLException {
        // The code is bound as a parameter, so no quote handling is needed. Any failure is caught
        // and yields "", and the cursor is closed in finally on every path.
        String typeName = "";
        Cursor cursor = null;
        try {
            cursor = mDb.query(true, DATABASE_AIRCRAFT_TABLE, new String[] {KEY_LABEL},
                    KEY_CODE + "= ?", new String[] {code},
                    null, null, null, null);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                typeName = cursor.getString(
                        cursor.getColumnIndexOrThrow(KEY_LABEL));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return typeName;
    }

    /**
     * Return a Cursor positioned at the airport that matches the given rowId
     *
     * @param rowId id of airport to retrieve
     * @return Cursor positioned to matching airport, if found
     */
    public Cursor fetchAirport(long rowId) throws SQLException {
        // Unlike fetchAirport(String), this reads only the main table and includes options; the
        // cursor is moved to its first row and may be empty.
        Cursor cursor = null;
        try {
            cursor = mDb.query(true, DATABASE_AIRPORTS_TABLE,
                    new String[] {
                    		KEY_ROWID, KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY,
                    		KEY_LISTONLYLOOKUP, KEY_FIDS, KEY_LABEL,
                    		KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME,
                    		KEY_OPTIONS},
                    KEY_ROWID + "=" + rowId, null, null, null,
                    null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Return a Cursor positioned at the airport that matches the given code,
     * falling back to the backup airport table
     *
     * @param code airport code to retrieve
     * @return Cursor positioned to matching airport, if found
     */
    public Cursor fetchAirport(String code) throws SQLException {
        // Doubles single quotes for the spliced literal, upper-cases, and keeps only the first
        // three characters, so "abcd" is looked up as "ABC". When the main table has no match it
        // falls back to the backup table; an error there is ignored and the empty main cursor is
        // returned. The caller owns the cursor.
        Cursor cursor = null;
        if (code != null) {
            // double ' chars for the query
            for (int i = 0; i < code.length(); i++) {
                if (code.charAt(i) == '\'') {
                    code = (new StringBuffer(code)).insert(i, "'").toString();
                    i++;
                }
            }

            code = code.toUpperCase();

            if (code.length() > 3) {
                code = code.substring(0, 3);
            }

            try {
                cursor = mDb.query(true, DATABASE_AIRPORTS_TABLE,
                        new String[] {
                        	KEY_ROWID, KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY,
                        	KEY_LABEL, KEY_LISTONLYLOOKUP, KEY_FIDS,
                        	KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME,
                        	KEY_OPTIONS },
                        KEY_CODE + "=" + "'" + code + "'", null,
                        null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ((cursor == null) || (cursor.getCount() < 1)) {
                try {
                    Cursor backup = mDb.query(true, DATABASE_BACKUP_AIRPORTS_TABLE,
                            new String[] {
                            	KEY_ROWID, KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY,
                            	KEY_LABEL, KEY_LISTONLYLOOKUP, KEY_FIDS,
                            	KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME,
                            	KEY_OPTIONS },
                            KEY_CODE + "=" + "'" + code + "'", null,
                            null, null, null, null);
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = backup;
                } catch (Exception e) {
                    // no-op
                }
            }
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * fullname was built by insertAirports as "City[, State][, Country] (brief label) (CODE)".
     */
    public String fetchAirportName(Cursor cursor) throws SQLException {
        return cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_FULLNAME));
    }

    /**
     * Returns the code as passed when no airport matches, and null for a null code.
     */
    public String fetchAirportName(String airportCode) throws SQLException {
        String res = airportCode;
        if (airportCode != null) {
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportName(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Joins latitude and longitude with a comma, e.g. "12.5,-3.25"; a null coordinate appears as
     * the text "null".
     */
    public String fetchAirportLatLong(Cursor cursor) throws SQLException {
        return cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_LATITUDE))
            + "," + cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_LONGITUDE));
    }

    /**
     * Returns "" when the code is null or unknown, unlike fetchAirportName, which returns the
     * code.
     */
    public String fetchAirportLatLong(String airportCode) throws SQLException {
        String res = "";
        if (airportCode != null) {
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportLatLong(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * searchname was built by insertAirports as "CODE - City[, State][, Country] (brief label)".
     */
    public String fetchAirportSearchName(Cursor cursor) throws SQLException {
        return cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_SEARCHNAME));
    }

    /**
     * Returns "" rather than the code when nothing matches.
     */
    public String fetchAirportSearchName(String airportCode) throws SQLException {
        String res = "";
        if (airportCode != null) {
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportSearchName(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * label holds the airport's full label, taken from Airport.getLabelFull at insert time.
     */
    public String fetchAirportLabel(Cursor cursor) throws SQLException {
        return cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_LABEL));
    }

    /**
     * A null or empty code gives ""; an unknown code gives the code itself.
     */
    public String fetchAirportLabel(String airportCode) throws SQLException {
        String res = "";
        if ((airportCode != null) && (!airportCode.equals(""))) {
            res = airportCode;
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportLabel(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * The cursor must be on an airport row that projects city; the country getter below has the
     * same requirement.
     */
    public String fetchAirportCity(Cursor cursor) throws SQLException {
        return cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_CITY));
    }

    public String fetchAirportCountry(Cursor cursor) throws SQLException {
        return cursor.getString(
            cursor.getColumnIndexOrThrow(KEY_COUNTRY));
    }

    /**
     * Starts from the city and state text and replaces a fixed set of exact strings with other
     * location strings for weather lookups. Any other value passes through, including the raw code
     * returned for an unknown airport. Matching is exact and case-sensitive, so if the stored
     * city, state or country spelling changes, that entry no longer applies.
     */
    public String fetchAirportWeatherLocation(String airportCode) throws SQLException {
        String res = fetchAirportCityState(airportCode);
        if (res != null) {
        	if (res.equals("Hong Kong, China")) {
        		res = "Hong Kong, Hong Kong";
        	} else if (res.equals("Los Angeles, CA")) {
        		res = "Los Angeles, CA, US";
        	} else if (res.equals("San Francisco, CA")) {
        		res = "San Francisco, CA, US";
        	} else if (res.equals("Baltimore, MD")) {
        		res = "21201";
        	} else if (res.equals("Raleigh Durham, NC")) {
        		res = "Raleigh, NC";
        	} else if (res.equals("Akron-Canton, OH")) {
        		res = "Akron, OH";
        	} else if (res.equals("Arcata/Eureka, CA")) {
        		res = "Arcata, CA";
        	} else if (res.equals("Beaumont/Port Arthur, TX")) {
        		res = "Beaumont, TX";
        	} else if (res.equals("Bloomington/Normal, IL")) {
        		res = "Bloomington, IL";
        	} else if (res.equals("Champaign/Urbana, IL")) {
        		res = "Champaign, IL";
        	} else if (res.equals("Chicago/Rockford, IL")) {
        		res = "Chicago, IL";
        	} else if (res.equals("Columbus/W Point/Starkville, MS")) {
        		res = "Columbus, MS";
        	} else if (res.equals("Elmira/Corning, NY")) {
        		res = "Elmira, NY";
        	} else if (res.equals("Fort Hood/Killeen, TX")) {
        		res = "Fort Hood, TX";
        	} else if (res.equals("Ft. Collins/Loveland, CO")) {
        		res = "Loveland, CO";
        	} else if (res.equals("Harlingen/S Padre Island, TX")) {
        		res = "Harlingen, TX";
        	} else if (res.equals("Hattiesburg/Laurel, MS")) {
        		res = "Hattiesburg, MS";
        	} else if (res.equals("Pullman/Moscow,Id, WA")) {
        		res = "Pullman, WA";
        	} else if (res.equals("Sault Ste Marie, MI")) {
        		res = "Sault Sainte Marie, MI";
        	} else if (res.equals("Staunton/Waynesboro/Harrisonburg, VA")) {
        		res = "Staunton, VA";
        	} else if (res.equals("Tri Cities, TN/VA")) {
        		res = "Johnson City, TN";
        	} else if (res.equals("Wilkes-Barre/Scranton, PA")) {
        		res = "Scranton, PA";
        	}
        }
        return res;
    }

    /**
     * Returns the code unchanged when no airport matches.
     */
    public String fetchAirportCity(String airportCode) throws SQLException {
        String res = airportCode;
        if (airportCode != null) {
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportCity(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Uses the same fallback and returns the code when the airport is unknown.
     */
    public String fetchAirportCountry(String airportCode) throws SQLException {
        String res = airportCode;
        if (airportCode != null) {
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportCountry(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Builds "City", adds ", State" when a state is present, and adds ", Country" unless the
     * country is empty, "US" or "Canada". City "Springfield", state "IL", country "US" gives
     * "Springfield, IL"; city "Lyon", empty state, country "France" gives "Lyon, France". A null
     * city is appended as "null".
     */
    public String fetchAirportCityState(Cursor cursor) throws SQLException {
        StringBuilder airportString = new StringBuilder();

        airportString.append(cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_CITY)));
        String state = cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_STATE));
        if ((state != null) && (!state.equals(""))) {
            airportString.append(
                    ", " + state);
        }
        String country = cursor.getString(
                cursor.getColumnIndexOrThrow(KEY_COUNTRY));
        if ((country != null) && (!country.equals("")) && (!country.equals("US"))
                && (!country.equals("Canada"))) {
            airportString.append(
                    ", " + country);
        }
        return airportString.toString();
    }

    /**
     * Returns the code unchanged for an unknown airport; fetchAirportDisplayName and
     * fetchAirportWeatherLocation build on that result.
     */
    public String fetchAirportCityState(String airportCode) throws SQLException {
        String res = airportCode;
        if (airportCode != null) {
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportCityState(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * True only when fids is exactly 1.
     */
    public boolean fetchAirportFIDS(Cursor cursor) throws SQLException {
        int fids = cursor.getInt(
        		cursor.getColumnIndexOrThrow(KEY_FIDS));
        return (fids == 1);
    }

    /**
     * False for a null or unknown code.
     */
    public boolean fetchAirportFIDS(String airportCode) throws SQLException {
        boolean res = false;
        if (airportCode != null) {
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportFIDS(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * The cursor must project options, which fetchAirport does but fetchAllAirports and
     * fetchMajorAirports do not.
     */
    public Integer fetchAirportOptions(Cursor cursor) throws SQLException {
        return cursor.getInt(
                cursor.getColumnIndexOrThrow(KEY_OPTIONS));
    }

    /**
     * Returns 0 when the code is null or unknown, which differs from the column default of 1 for
     * stored rows.
     */
    public Integer fetchAirportOptions(String airportCode) throws SQLException {
        Integer res = 0;
        if (airportCode != null) {
            // double ' chars for the query
            for (int i = 0; i < airportCode.length(); i++) {
                if (airportCode.charAt(i) == '\'') {
                    airportCode =
                        (new StringBuffer(airportCode)).insert(i, "'").toString();
                    i++;
                }
            }

            airportCode = airportCode.toUpperCase();

            Cursor cursor = fetchAirport(airportCode);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    res = fetchAirportOptions(cursor);
                }
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Update the airport using the details provided. The airport to be updated
     * is specified by the row id in the values, and it is altered to use the
     * values passed in
     *
     * @param content values to use for the update
     * @return true if the airport was successfully updated, false otherwise
     */
    public boolean updateAirport(ContentValues content) {
        // content must carry _id: getAsLong returns null without it, and unboxing into the long
        // then throws. An update that matches no row returns false at once; only thrown exceptions
        // are retried, up to MAX_DB_RETRIES times. The _id in content is written back to the same
        // row.
        boolean res = false;
        int numRetries = MAX_DB_RETRIES;
        long rowId = content.getAsLong(KEY_ROWID);
        if (rowId > 0) {
            while (numRetries > 0) {
                try {
                    int numUpdated = mDb.update(DATABASE_AIRPORTS_TABLE,
                            content, KEY_ROWID + "=" + rowId, null);
                    if (numUpdated > 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Util.log(mCtx, TAG,
							"Could not update database: " + e.getMessage()
							+ ", " + numRetries + " remaining");
                    numRetries--;
                }
            }
        }
        return res;
    }

    /**
     * Sets fids to 1 for each listed airport that exists and is not already 1; null entries and
     * unknown codes are skipped. Column indexes come from the first matching cursor, and every
     * cursor from fetchAirport(String) uses the same projection, so those indexes stay valid.
     */
    public void updateFIDS(String airportCodes[]) {
        int rowIdIndex = -1, fidsIndex = -1;
        if (airportCodes != null) {
            for (int i = 0; i < airportCodes.length; i++) {
                Cursor airport = fetchAirport(airportCodes[i]);
                if (airport != null) {
                    if (airport.getCount() > 0) {
                        if (rowIdIndex == -1) {
                            rowIdIndex = airport.getColumnIndexOrThrow(KEY_ROWID);
                        }
                        if (fidsIndex == -1) {
                            fidsIndex = airport.getColumnIndexOrThrow(KEY_FIDS);
                        }
                        if (airport.getInt(fidsIndex) != 1) {
                            ContentValues content = new ContentValues();
                            // Only _id and fids are written, leaving every other column as it was.
                            // insertAirports writes fids 0 for every row, so reloading airports
                            // clears every flag set here.
                            content.put(KEY_ROWID,
                                    airport.getLong(
                                            airport.getColumnIndexOrThrow(KEY_ROWID)));
                            content.put(KEY_FIDS, 1);
                            updateAirport(content);
                        }
                    }
                    airport.close();
                }
            }
        }
    }

    /**
     * Maps each airport code to display text, in city order; for a duplicate code, a later row
     * overwrites an earlier one. With includeState the text comes from Util.buildAirportString and
     * rows lacking a state or country are skipped; otherwise it is "City (CODE)". Returns null
     * when there are no airports.
     */
    public HashMap<String, String> fetchAirportCities(boolean includeState)
		throws SQLException {

        HashMap<String, String> res = null;
        Cursor airports = fetchAllAirports();
        if (airports != null) {
            if (airports.getCount() > 0) {
                res = new HashMap<String, String>();
                airports.moveToFirst();
                int codeIndex = airports.getColumnIndexOrThrow(KEY_CODE);
                int cityIndex = airports.getColumnIndexOrThrow(KEY_CITY);
                int stateIndex = airports.getColumnIndexOrThrow(KEY_STATE);
                int countryIndex = airports.getColumnIndexOrThrow(KEY_COUNTRY);
                while (!(airports.isAfterLast())) {
                	String code = airports.getString(codeIndex);
                	String city = airports.getString(cityIndex);
                	if (includeState) {
                		String state = airports.getString(stateIndex);
                		String country = airports.getString(countryIndex);
                		if ((state != null) && (country != null)) {
                			res.put(code,
                					Util.buildAirportString(code, city, state, country));
                		}
                	} else {
                		if ((code != null) && (city != null)) {
	                		res.put(code, city + " (" + code + ")");
                		}
                	}
                	airports.moveToNext();
                }
            }
            airports.close();
        }
        return res;
    }

    /**
     * Replace the airport table with the given airports, keeping a copy of the
     * current airports in the backup table while the update is running
     */
    public void updateAirports(String airportRevision, Vector<Airport> airports) {
        // Follows the same protocol as updateAirlines: copy the current rows to the backup table,
        // mark airportdate "updating", rebuild the main table from the new list, then store the
        // revision. The copy neither reads nor writes options, so backup rows get the column
        // default 1.
        if (airports != null) {
            mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_AIRPORTS_TABLE);
            mDb.execSQL(DATABASE_BACKUP_AIRPORTS_CREATE);
            ContentValues initialValues = new ContentValues();
            Cursor airportsCursor = fetchAllAirports();
            if (airportsCursor != null) {
	            if (airportsCursor.getCount() > 0) {
	                while (airportsCursor.moveToNext()) {
	                    initialValues.put(KEY_LABEL, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_LABEL)));
	                    initialValues.put(KEY_CODE, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_CODE)));
	                    initialValues.put(KEY_CITY, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_CITY)));
	                    initialValues.put(KEY_STATE, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_STATE)));
	                    initialValues.put(KEY_COUNTRY, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_COUNTRY)));
	                    initialValues.put(KEY_FULLNAME, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_FULLNAME)));
	                    initialValues.put(KEY_SEARCHNAME, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_SEARCHNAME)));
	                    initialValues.put(KEY_LISTONLYLOOKUP, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_LISTONLYLOOKUP)));
	                    initialValues.put(KEY_FIDS, airportsCursor.getInt(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_FIDS)));
	                    initialValues.put(KEY_LATITUDE, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_LATITUDE)));
	                    initialValues.put(KEY_LONGITUDE, airportsCursor.getString(
	                    		airportsCursor.getColumnIndexOrThrow(KEY_LONGITUDE)));
	                    // Per-row retries around the backup insert; a negative result is only
	                    // logged.
	                    int numRetries = MAX_DB_RETRIES;
	                    while (numRetries > 0) {
	                        try {
	                            long res = mDb.insert(DATABASE_BACKUP_AIRPORTS_TABLE, null, initialValues);
	                            if (res < 0) {
	                            	Log.i(TAG, "insert returned " + res);
	                            }
	                            break;
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                            Util.log(mCtx, TAG, "Could not insert into database: "
	                            				+ e.getMessage() + ", "
	                                    + numRetries + " remaining");
	                            numRetries--;
	                        } // end catch
	                    }
	                }
	            }
	            airportsCursor.close();
            }
            updateControl(KEY_AIRPORTDATE, "updating");
            mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRPORTS_TABLE);
            mDb.execSQL(DATABASE_AIRPORTS_CREATE);
            insertAirports(mDb, airports);
            updateControl(KEY_AIRPORTDATE, airportRevision);
        }
    }

    public void insertAirports(Vector<Airport> airports) {
        insertAirports(mDb, airports);
    }

    /**
     * Always writes to the main airports table. For code "XYZ", city "Lyon", empty state, country
     * "France" and brief label "Nord" it stores searchname "XYZ - Lyon, France (Nord)" and
     * fullname "Lyon, France (Nord) (XYZ)". fids is set to 0 for every row. insertOrThrow turns a
     * constraint failure into an exception, so a row that breaks a not-null column is tried
     * MAX_DB_RETRIES times before being skipped.
     */
    private static void insertAirports(SQLiteDatabase db, Vector<Airport> airports) {
        ContentValues initialValues = new ContentValues();
        for (Iterator<Airport> i = airports.iterator(); i.hasNext();) {
            Airport airport = i.next();
            String code = airport.getCode();
            initialValues.put(KEY_CODE, code);
            String city = airport.getLocationCity();
            initialValues.put(KEY_CITY, city);
            String state = airport.getLocationState();
            initialValues.put(KEY_STATE, state);
            String country = airport.getLocationCountry();
            initialValues.put(KEY_COUNTRY, country);
            initialValues.put(KEY_LABEL, airport.getLabelFull());
            String label = airport.getLabelBrief();
            // Applies the country rule of fetchAirportCityState: "US" and "Canada" are left out of
            // the text.
            StringBuilder fullName = new StringBuilder().append(code);
            fullName.append(" - " + airport.getLocationCity());
            if ((state != null) && (!state.equals(""))) {
                fullName.append(", " + state);
            }
            if ((country != null) && (!country.equals("")) && (!country.equals("US"))
                    && (!country.equals("Canada"))) {
                fullName.append(
                        ", " + country);
            }
            if ((label != null) && (!label.equals(""))) {
                fullName.append(" (" + label + ")");
            }
            initialValues.put(KEY_SEARCHNAME,  fullName.toString());
            fullName = new StringBuilder().append(airport.getLocationCity());
            if ((state != null) && (!state.equals(""))) {
                fullName.append(", " + state);
            }
            if ((country != null) && (!country.equals("")) && (!country.equals("US"))
                    && (!country.equals("Canada"))) {
                fullName.append(", " + country);
            }
            if ((label != null) && (!label.equals(""))) {
                fullName.append(" (" + label + ")");
            }
            fullName.append(" (" + code + ")");
            initialValues.put(KEY_FULLNAME, fullName.toString());
            initialValues.put(KEY_LISTONLYLOOKUP, airport.getListOnlyLookup());
            initialValues.put(KEY_FIDS, 0);
            initialValues.put(KEY_LATITUDE, airport.getLatitude());
            initialValues.put(KEY_LONGITUDE, airport.getLongitude());
            initialValues.put(KEY_OPTIONS, airport.getOptions());
            int numRetries = MAX_DB_RETRIES;
            while (numRetries > 0) {
                try {
                    long res = db.insertOrThrow(DATABASE_AIRPORTS_TABLE, null, initialValues);
                    if (res < 0) {
                    	Log.i(TAG, "insert returned " + res);
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "Could not insert into database: "
                    			+ e.getMessage() + ", "
					+ numRetries + " remaining");
                    numRetries--;
                } // end catch
            }
        }
    }

	/**
	 * Inserts the trip, with syncstate defaulting to local, then each flight with its trip column
	 * set to the new row id, then calls updateTrip to fill the date label from those flights.
	 * Flights go through createFlight without a handler, so no per-flight request is made; with a
	 * handler, a single request with code 13 carries the whole trip. Because the return is inside
	 * the try, an exception from the insert or updateTrip restarts the sequence from the trip
	 * insert.
	 */
	public long createTrip(ContentValues content, Vector<ContentValues> flightsContent,
			Handler handler) {
		int numRetries = MAX_DB_RETRIES;
		long res = -1;
		while (numRetries > 0) {
			try {
				if (!content.containsKey(KEY_SYNCSTATE)) {
					content.put(KEY_SYNCSTATE, SYNCSTATE_LOCAL);
				}
				res = mDb.insert(DATABASE_TRIPS_TABLE, null, content);
				if (flightsContent != null) {
					for (ContentValues flightContent : flightsContent) {
						// This changes the caller's ContentValues; if the trip insert failed, the
						// flights receive -1.
						flightContent.put(KEY_TRIP, res);
						try {
							createFlight(flightContent, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// content gets the new _id so updateTrip can find the row, and the caller's object
				// keeps it afterwards.
				if (res > 0) {
					content.put(KEY_ROWID, res);
					updateTrip(content, null);
				}
				if (handler != null) {
					try {
						Bundle params = new Bundle();
						JSONObject jsonTrip = new JSONObject();
						String name = content.getAsString(KEY_NAME);
						String startDateStr = content.getAsString(KEY_STARTDATE);
						String endDateStr = content.getAsString(KEY_ENDDATE);
						String notes = content.getAsString(KEY_NOTES);
						// A missing name, and below a missing note, is sent as the text "null".
						if ((name != null) && (!name.equals(""))) {
							jsonTrip.put("Name", name);
						} else {
							jsonTrip.put("Name", "null");
						}
						// Both dates are required here. If either is missing or unparseable, the
						// exception is caught below and no request is sent, while the local trip
						// and flights stay stored.
						Date startDate = Flight.DATECOMPAREFORMAT.parse(startDateStr);
						jsonTrip.put("StartDate", Flight.QUERYFORMAT.format(startDate));
						Date endDate = Flight.DATECOMPAREFORMAT.parse(endDateStr);
						jsonTrip.put("EndDate", Flight.QUERYFORMAT.format(endDate));
						if ((notes != null) && (!notes.equals(""))) {
							jsonTrip.put("Notes", notes);
						} else {
							jsonTrip.put("Notes", "null");
						}
						// The trip id is generated for the request only and is not written to the
						// local row here.
						String newTripId = Util.newAppDeviceInfoId();
						jsonTrip.put("TripId", newTripId);
						if (flightsContent != null) {
							JSONArray flightsArray = new JSONArray();
							for (ContentValues flightContent : flightsContent) {
								JSONObject jsonFlight = getFlightJson(flightContent);
								// getFlightJson already set a TripFlightId; it is replaced with a
								// fresh one.
								jsonFlight.put("TripFlightId", Util.newAppDeviceInfoId());
								flightsArray.put(jsonFlight);
							}
							jsonTrip.put("Flights", flightsArray);
						}
						params.putString("TripData", jsonTrip.toString());
						// _Row carries the local row id in the request parameters.
						params.putString("_Row", Long.toString(res));
						new UserDbApi(mCtx, handler, 13, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return res;
			} catch (Exception e) {
				e.printStackTrace();
				Util.log(mCtx, TAG,
					"Could not insert into database: " + e.getMessage() + ", "
					+ numRetries + " remaining");
				numRetries--;
			}
		}
		return -1;
	}

	/**
	 * A key missing from content counts as equal. When the key is present, the content value is
	 * compared as text with the cursor's value, so content must hold a non-null value for every
	 * compared key.
	 */
	private boolean checkContentVsCursor(ContentValues content, Cursor tripCursor, String key) {
		boolean isEqual = true;
		if (content.containsKey(key)) {
			String cv = content.getAsString(key);
			String cc = tripCursor.getString(tripCursor.getColumnIndex(key));
			isEqual = cv.equals(cc);
		}
		return isEqual;
	}

	/**
	 * An explicit SYNCSTATE_SYNCED in content reports no local change whatever the values are.
	 * Without _id in content nothing is compared and false is returned. Otherwise the first of the
	 * six fields that differs from the stored row returns true.
	 */
	private boolean containsLocalTripChanges(ContentValues content, Cursor tripCursor) {
		if (content.containsKey(KEY_SYNCSTATE)) {
			int syncState = content.getAsInteger(KEY_SYNCSTATE);
			if (syncState == SYNCSTATE_SYNCED) {
				return false;
			}
		}
		if (content.containsKey(KEY_ROWID)) {
			String checkKeys[] = {KEY_NAME, KEY_STARTDATE, KEY_ENDDATE, KEY_NOTES,
				KEY_SOURCE, KEY_RECORDLOCATOR};
			for (int i = 0; i < checkKeys.length; i++) {
				if (!checkContentVsCursor(content, tripCursor, checkKeys[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Recomputes the trip's date label before writing. calculateTripDates runs with update false,
	 * which avoids calling back into updateTrip, and only its "date" value is copied into content;
	 * startdate and enddate are written as the caller gave them. The row is marked local if
	 * containsLocalTripChanges finds a difference, then updated. With a handler, a request with
	 * code 17 is sent when the stored trip has api id, created and updated times and its syncstate
	 * is local.
	 */
	public boolean updateTrip(ContentValues content, Handler handler) {
		boolean res = false;
		int numRetries = MAX_DB_RETRIES;
		// content must carry _id; a rowId of 0 or below skips everything and returns false.
		long rowId = content.getAsLong(KEY_ROWID);
		String key = KEY_STARTDATE;
		if (rowId > 0) {
			Date startDate = null, endDate = null;
			if (content.containsKey(key)) {
				String startDateString = content.getAsString(key);
				try {
					startDate = Flight.DATECOMPAREFORMAT.parse(startDateString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			key = KEY_ENDDATE;
			if (content.containsKey(key)) {
				String endDateString = content.getAsString(key);
				try {
					endDate = Flight.DATECOMPAREFORMAT.parse(endDateString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Stored dates are merged only when the caller supplied neither date. Content with a
			// new startdate therefore ignores the stored range, and the trip's flights can still
			// widen it.
			boolean useStoredDates = true;
			if ((startDate != null) || (endDate != null)) {
				useStoredDates = false;
			}
			try {
				key = KEY_DATE;
				HashMap<String, String> newDates =
					calculateTripDates(rowId, startDate, endDate, useStoredDates, false,
						handler);
				if (newDates != null) {
					content.put(key, newDates.get(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The comparison runs against the row as it was before this update.
			Cursor tripCursor = fetchTrip(rowId);
			if (tripCursor != null) {
				tripCursor.moveToFirst();
				if ((!content.containsKey(KEY_SYNCSTATE))
						&& containsLocalTripChanges(content, tripCursor)) {
					content.put(KEY_SYNCSTATE, SYNCSTATE_LOCAL);
				}
				tripCursor.close();
			}
			// Only an exception from the update itself triggers a retry; the handler block catches
			// its own errors.
			while (numRetries > 0) {
				try {
					int numUpdated = mDb.update(DATABASE_TRIPS_TABLE, content,
							KEY_ROWID + "="
							+ rowId, null);
					if (numUpdated > 0) {
						res = true;
					} else {
						res = false;
					}
					if (handler != null) {
						try {
							Bundle params = new Bundle();
							JSONObject jsonTrip = new JSONObject();
							String name = content.getAsString(KEY_NAME);
							String notes = content.getAsString(KEY_NOTES);
							if ((name != null) && (!name.equals(""))) {
								jsonTrip.put("Name", name);
							} else {
								jsonTrip.put("Name", "null");
							}
							if (startDate != null) {
								jsonTrip.put("StartDate", Flight.QUERYFORMAT.format(startDate));
							}
							if (endDate != null) {
								jsonTrip.put("EndDate", Flight.QUERYFORMAT.format(endDate));
							}
							if ((notes != null) && (!notes.equals(""))) {
								jsonTrip.put("Notes", notes);
							} else {
								jsonTrip.put("Notes", "null");
							}
							// Re-read after the update, so the syncstate checked below is the
							// value just written.
							tripCursor = fetchTrip(rowId);
							if (tripCursor != null) {
								tripCursor.moveToFirst();
								String apiId = tripCursor.getString(
										tripCursor.getColumnIndex(KEY_APIID));
								String createdUtc = tripCursor.getString(
										tripCursor.getColumnIndex(KEY_CREATEDUTC));
								String updatedUtc = tripCursor.getString(
										tripCursor.getColumnIndex(KEY_UPDATEDUTC));
								if ((apiId != null) && (createdUtc != null)
										&& (updatedUtc != null)) {
									jsonTrip.put("TripId", apiId);
									jsonTrip.put("CreatedUtc", createdUtc);
									jsonTrip.put("UpdatedUtc", updatedUtc);
									params.putString("TripData", jsonTrip.toString());
									params.putString(
											"_Row", Long.toString(rowId));
									if (tripCursor.getInt(tripCursor.getColumnIndex(KEY_SYNCSTATE))
											== SYNCSTATE_LOCAL) {
										new UserDbApi(mCtx, handler, 17, params);
									}
								}
								tripCursor.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				} catch (Exception e) {
					e.printStackTrace();
					Util.log(mCtx, TAG,
						"Could not update database: "
						+ e.getMessage() + ", "
						+ numRetries + " remaining");
					numRetries--;
				} // end catch
			}
		}
		return res;
	}

	/**
	 * Looks the trip up by api id; fetchTrip has already moved to the first row. Returns false
	 * when no trip has that id.
	 */
	public boolean deleteTrip(String tripApiId, Handler handler) {
		Cursor tripCursor = fetchTrip(tripApiId);
		if ((tripCursor != null) && (tripCursor.getCount() > 0)) {
			long rowId = tripCursor.getLong(tripCursor.getColumnIndex(KEY_ROWID));
			tripCursor.close();
			if (rowId != -1) {
				return deleteTrip(rowId, handler);
			}
		} else if (tripCursor != null) {
			tripCursor.close();
		}
		return false;
	}

	/**
	 * Handles each flight first: without a login cookie or handler it is deleted locally,
	 * otherwise it is only marked SYNCSTATE_DELETED. On devices with push support, alerts are
	 * disabled for each handled flight. The trip is then deleted locally, or marked deleted and
	 * reported with code 14 when it has an api id and both timestamps. Returns true only when the
	 * trip row was removed locally; a marked trip returns false.
	 */
	public boolean deleteTrip(long rowId, Handler handler) {
		List<Map<String, String>> flights = fetchFlightsInTrip(rowId);
		if (flights != null) {
			boolean pushEnabled = Util.isGCMCapable(mCtx);
			for (int i = 0; i < flights.size(); i++) {
				Map<String, String> flight = flights.get(i);
				long flightRowId = Long.parseLong(flight.get(KEY_ROWID));
				try {
					Cursor c = FlightViewDbHelper.this.fetchFlight(flightRowId);
					// A RESULT_ERROR from deleteFlight skips disabling the alert; a flight that is
					// only marked keeps RESULT_UPDATED.
					int deleteResult = RESULT_UPDATED;
					// The flight snapshot is taken before deletion, so FNASRegistrar still has its
					// details afterwards.
					UtilFlight utilFlight = new UtilFlight(c);
					c.close();
					Util.FVPreferences p = Util.readPreferences(mCtx);
					if (((p.mCookie == null) || (p.mCookie.equals("")))
							|| (handler == null)) {
						deleteResult = FlightViewDbHelper.this.deleteFlight(flightRowId, null);
					} else {
						ContentValues content = new ContentValues();
						content.put(KEY_SYNCSTATE, SYNCSTATE_DELETED);
						mDb.update(DATABASE_FLIGHTS_TABLE, content, KEY_ROWID + "=" + flightRowId, null);
					}
					if (pushEnabled) {
						if ((deleteResult == RESULT_UPDATED)
								|| (deleteResult == RESULT_DELETED)) {
							Log.d(TAG, "deleteTrip() - disabling c2dm alert for acid="
									+ utilFlight.mAirline + utilFlight.mFlightNumber);
							FNASRegistrar.disableAlert(mCtx, utilFlight);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		int numRetries = MAX_DB_RETRIES;
		boolean res = false;
		while (numRetries > 0) {
			try {
				Cursor tripCursor = fetchTrip(rowId);
				String tripApiId = null, createdUtc = null, updatedUtc = null;
				if ((tripCursor != null) && (tripCursor.getCount() > 0)) {
					tripCursor.moveToFirst();
					tripApiId = tripCursor.getString(tripCursor.getColumnIndex(KEY_APIID));
					createdUtc = tripCursor.getString(tripCursor.getColumnIndex(KEY_CREATEDUTC));
					updatedUtc = tripCursor.getString(tripCursor.getColumnIndex(KEY_UPDATEDUTC));
				}
				if (tripCursor != null) {
					tripCursor.close();
				}
				Util.FVPreferences p = Util.readPreferences(mCtx);
				if (((p.mCookie == null) || (p.mCookie.equals("")))
						|| (handler == null)) {
					int numDeleted = mDb.delete(DATABASE_TRIPS_TABLE, KEY_ROWID + "="
						+ rowId, null);
					if (numDeleted > 0) {
						res = true;
					} else {
						res = false;
					}
				} else {
					// With a cookie and a handler but a missing api id or timestamp, the trip is
					// neither deleted nor marked.
					if (tripApiId != null && createdUtc != null && updatedUtc != null) {
						if (handler != null) {
							ContentValues content = new ContentValues();
							content.put(KEY_SYNCSTATE, SYNCSTATE_DELETED);
							mDb.update(DATABASE_TRIPS_TABLE, content, KEY_ROWID + "=" + rowId,
									null);
							try {
								Bundle params = new Bundle();
								params.putString("TripId", tripApiId);
								params.putString("CreatedUtc", createdUtc);
								params.putString("LastUpdatedUtc", updatedUtc);
								params.putLong("_Row", rowId);
								new UserDbApi(mCtx, handler, 14, params);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
				Util.log(mCtx, TAG,
					"Could not delete from database: " + e.getMessage() + ", "
					+ numRetries + " remaining");
				numRetries--;
			}
		}
		return res;
	}

	/**
	 * Counts every trip row, including those marked SYNCSTATE_DELETED that fetchAllTrips hides;
	 * returns 0 when no database handle is given.
	 */
	public long fetchNumTrips(SQLiteDatabase db) {
		long res;
		if (db == null) {
			return 0;
		}
		SQLiteStatement r = db.compileStatement("SELECT count(*) FROM trips");
		try {
			res = r.simpleQueryForLong();
		} finally {
			r.close();
		}
		return res;
	}

	public long fetchNumTrips() {
		return fetchNumTrips(mDb);
	}

	/**
	 * Return a Cursor over the list of all trips not marked as deleted
	 * 
	 * @return Cursor over all trips
	 */
	public Cursor fetchAllTrips(SQLiteDatabase db) {
		// Cursor sorted by name; the caller closes it, and it is null when the query throws.
		Cursor res = null;
		try {
			res = db.query(DATABASE_TRIPS_TABLE, TRIP_ROWS,
					KEY_SYNCSTATE + "!=" + SYNCSTATE_DELETED, null, null, null,
					KEY_NAME + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public Cursor fetchAllTripsWithState(int state) {
		return fetchAllTripsWithState(mDb, state);
	}

	/**
	 * state is spliced into the where clause as a number; the caller closes the cursor.
	 */
	public Cursor fetchAllTripsWithState(SQLiteDatabase db, int state) {
		Cursor res = null;
		try {
			res = db.query(DATABASE_TRIPS_TABLE, TRIP_ROWS,
					KEY_SYNCSTATE + "=" + state, null, null, null,
					KEY_NAME + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Return a Cursor over the list of all trips not marked as deleted
	 * 
	 * @return Cursor over all trips
	 */
	public Cursor fetchAllTrips() {
		return fetchAllTrips(mDb);
	}

	/**
	 * Widens the range to cover every source: the given dates, the stored dates when
	 * useStoredDates is set, and each flight's scheduled departure and arrivecompare. Both ends
	 * are truncated to midnight local time and newDateString builds the label. With update set,
	 * the values are written through updateTrip. Flights departing on the 3rd and the 1st and
	 * arriving on the 2nd and the 5th give a startdate of the 1st and an enddate of the 5th.
	 */
	public HashMap<String, String> calculateTripDates(long tripId, Date p_startDate,
			Date p_endDate, boolean useStoredDates, boolean update, Handler handler)
			throws IllegalArgumentException, ParseException {
		HashMap<String, String> res = new HashMap<String, String>();
		Date startDate = p_startDate;
		Date endDate = p_endDate;
		if (useStoredDates) {
			Cursor tripCursor = fetchTrip(tripId);
			if (tripCursor != null) {
				if (tripCursor.getCount() > 0) {
					String storedStartDateString = tripCursor.getString(
							tripCursor.getColumnIndexOrThrow(KEY_STARTDATE));
					if (storedStartDateString != null) {
						Date storedStartDate =
							Flight.DATECOMPAREFORMAT.parse(storedStartDateString);
						// An earlier stored start replaces the given start, and below, a later
						// stored end replaces the given end.
						if ((startDate == null) || (storedStartDate.before(startDate))) {
							startDate = storedStartDate;
						}
					}
					String storedEndDateString = tripCursor.getString(
							tripCursor.getColumnIndexOrThrow(KEY_ENDDATE));
					if (storedEndDateString != null) {
						Date storedEndDate =
							Flight.DATECOMPAREFORMAT.parse(storedEndDateString);
						if ((endDate == null) || (storedEndDate.after(endDate))) {
							endDate = storedEndDate;
						}
					}
				}
				tripCursor.close();
			}
		}
		List<Map<String, String>> flights = fetchFlightsInTrip(tripId);
		if (flights != null) {
			for (int i = 0; i < flights.size(); i++) {
				Map<String, String> flight = flights.get(i);
				// The flight's departcompare only chooses the year for its schedDepart text; the
				// range start uses the scheduled departure itself.
				Date departCompare = Flight.DATECOMPAREFORMAT.parse(flight.get(KEY_DEPARTCOMPARE));
				Date curStartDate = getDateFromSchedDepart(flight.get(KEY_SCHEDDEPART),
					departCompare);
				if ((startDate == null) || (curStartDate.compareTo(startDate) < 0)) {
					startDate = curStartDate;
				}
				Date curEndDate = Flight.DATECOMPAREFORMAT.parse(flight.get(KEY_ARRIVECOMPARE));
				if ((endDate == null) || (curEndDate.compareTo(endDate) > 0)) {
					endDate = curEndDate;
				}
			}
		}

		ContentValues content = new ContentValues();
		content.put(KEY_ROWID, tripId);
		// With no start from any source, both ends become now and any end found is discarded, so a
		// trip with no flights spans today only.
		if (startDate == null) {
			startDate = new Date();
			endDate = startDate;
		}
		// The deprecated Date setters work in the default time zone; milliseconds are not cleared.
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		content.put(KEY_STARTDATE, Flight.DATECOMPAREFORMAT.format(startDate));
		res.put(KEY_STARTDATE, Flight.DATECOMPAREFORMAT.format(startDate));
		endDate.setHours(0);
		endDate.setMinutes(0);
		endDate.setSeconds(0);
		content.put(KEY_ENDDATE, Flight.DATECOMPAREFORMAT.format(endDate));
		res.put(KEY_ENDDATE, Flight.DATECOMPAREFORMAT.format(endDate));
		String newDate = newDateString(startDate, endDate);
		content.put(KEY_DATE, newDate);
		res.put(KEY_DATE, newDate);

		// updateTrip calls back into this method with update false, so the recursion stops after
		// one level.
		if (update) {
			updateTrip(content, handler);
		}
		return res;
	}

	/**
	 * Two equal timestamps give a single "Mon D" label; anything else gives "Mon D - Mon D", with
	 * month text from Util.getMonthAbbrev. Equality is on the full timestamp, which is why callers
	 * truncate both dates first.
	 */
	String newDateString(Date startDate, Date endDate) {
		StringBuilder dateString = new StringBuilder();
		if (startDate.compareTo(endDate) == 0) {
			dateString.append(Util.getMonthAbbrev(startDate.getMonth())
					+ " " + startDate.getDate());
		} else {
			dateString.append(Util.getMonthAbbrev(startDate.getMonth())
					+ " " + startDate.getDate());
			dateString.append(" - ");
			dateString.append(Util.getMonthAbbrev(endDate.getMonth())
					+ " " + endDate.getDate());
		}
		return dateString.toString();
	}

	/**
	 * Return a Cursor positioned at the trip that matches the given rowId
	 * 
	 * @param rowId id of trip to retrieve
	 * @return Cursor positioned to matching trip, if found
	 */
	public Cursor fetchTrip(long rowId) throws SQLException {
		// The caller owns the cursor, which may be empty.
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_TRIPS_TABLE, TRIP_ROWS,
					KEY_ROWID + "=" + rowId, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the trip that matches the given api id
	 * 
	 * @param tripApiId api id of trip to retrieve
	 * @return Cursor positioned to matching trip, if found
	 */
	public Cursor fetchTrip(String tripApiId) throws SQLException {
		// The id is bound as a parameter; String.valueOf turns a null id into the text "null".
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_TRIPS_TABLE, TRIP_ROWS,
					KEY_APIID + "=?", new String[] {String.valueOf(tripApiId)},
					null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Builds the name from the current time to the minute. If a trip already has that name,
	 * seconds are added; if that name also exists, " 2", " 3" and so on are appended until one is
	 * unused. With both the minute and seconds forms taken, the result is the seconds form plus "
	 * 2". Formatting uses the default locale, and every trip counts, including those marked
	 * deleted.
	 */
	public String fetchNewTripName() {
		Date tripDate = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("MMM d hh:mm aa");
		SimpleDateFormat formatterSec = new SimpleDateFormat("MMM d hh:mm:ss aa");
		String tripName = "Trip Created " + formatter.format(tripDate);
		Cursor trips = null;
		try {
			trips = mDb.query(DATABASE_TRIPS_TABLE,
					new String[] {KEY_NAME}, null, null, null, null, KEY_NAME + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (trips != null) {
			HashSet<String> tripNames = new HashSet<String>();
			trips.moveToFirst();
			while (!(trips.isAfterLast())) {
				String name = trips.getString(trips.getColumnIndexOrThrow(KEY_NAME));
				tripNames.add(name);
				trips.moveToNext();
			}
			trips.close();
			if (tripNames.contains(tripName)) {
				// not unique, try with seconds added
				tripName = "Trip Created " + formatterSec.format(tripDate);
				// if not unique then, add a number
			}
			if (tripNames.contains(tripName)) {
				int i = 2;
				String baseName = tripName + " ";
				StringBuilder tripNameBuilder = new StringBuilder(baseName);
				tripNameBuilder.append(i);
				while (tripNames.contains(tripNameBuilder.toString())) {
					i++;
					tripNameBuilder = new StringBuilder(baseName);
					tripNameBuilder.append(i);
				}
				tripName = tripNameBuilder.toString();
			}
		}
		return tripName;
	}

    /**
     * Turns a null or empty value into the literal text "null", which the JSON builders send in
     * place of missing fields.
     */
    static String getFlightField(ContentValues content, String fieldName) {
		String res = content.getAsString(fieldName);
		if ((res == null) || res.equals("")) { res = "null"; }
		return res;
	}

    static String getFlightField(Map<String, String> content, String fieldName) {
		String res = content.get(fieldName);
		if ((res == null) || res.equals("")) { res = "null"; }
		return res;
	}

	/**
	 * Copies every column of the cursor's current row as text, keyed by column name, and builds
	 * the JSON from that map.
	 */
	public static JSONObject getFlightJson(Cursor fFlight) throws JSONException {
		Map<String, String> flightMap = new HashMap<String, String>();
		String keys[] = fFlight.getColumnNames();
		for (int i = 0; i < keys.length; i++) {
			flightMap.put(keys[i], fFlight.getString(i));
		}
		return getFlightJson(flightMap);
	}

	/**
	 * Does the same for ContentValues, converting each value to its string form.
	 */
	public static JSONObject getFlightJson(ContentValues content) throws JSONException {
		Map<String, String> flightMap = new HashMap<String, String>();
		Set<Map.Entry<String, Object>> values = content.valueSet();
		for (Map.Entry<String, Object> entry : values) {
			flightMap.put(entry.getKey(), content.getAsString(entry.getKey()));
		}
		return getFlightJson(flightMap);
	}

    /**
     * Replaces the parsed year with the current one, then compares that date with the same date
     * one year later and one year earlier, keeping whichever lies closest to departCompareDate. In
     * January, a late-December schedule whose departCompareDate falls in the previous December
     * resolves to last year. Returns null when the text does not parse.
     */
    public static Date getDateFromSchedDepart(String schedDepart, Date departCompareDate) {
        Date date = null;
        try {
            date = Flight.SCHEDFORMAT.parse(schedDepart);
            Date now = new Date();
            date.setYear(now.getYear());
            Date datePlusOneYear = Flight.SCHEDFORMAT.parse(schedDepart);
            datePlusOneYear.setYear(date.getYear() + 1);
            Date dateMinusOneYear = Flight.SCHEDFORMAT.parse(schedDepart);
            dateMinusOneYear.setYear(date.getYear() - 1);

            // pick the year that puts the date closest to departCompareDate
            long diffPrevYear = departCompareDate.getTime() - date.getTime();
            if (diffPrevYear < 0) {
                diffPrevYear *= -1;
            }
            long diffNextYear = departCompareDate.getTime() - datePlusOneYear.getTime();
            if (diffNextYear < 0) {
                diffNextYear *= -1;
            }
            if (diffNextYear < diffPrevYear) {
                date = datePlusOneYear;
            }
            diffPrevYear = departCompareDate.getTime() - date.getTime();
            if (diffPrevYear < 0) {
                diffPrevYear *= -1;
            }
            diffNextYear = departCompareDate.getTime() - dateMinusOneYear.getTime();
            if (diffNextYear < 0) {
                diffNextYear *= -1;
            }
            if (diffNextYear < diffPrevYear) {
                date = dateMinusOneYear;
            }
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

	/**
	 * Maps local column values to the field names used in UserDbApi requests; missing values
	 * become "null". IsScheduleMatch is false only when schedmatch is exactly "false", so a
	 * missing value yields true. A parse failure in the date block is logged, and the date fields
	 * not yet written are left out. TripFlightId is the stored apiid, or a fresh id when none is
	 * stored.
	 */
	public static JSONObject getFlightJson(Map<String, String> flightMap) throws JSONException {
		JSONObject jsonFlight = new JSONObject();
		jsonFlight.put("AirlineCode", getFlightField(flightMap, KEY_AIRLINE));
		jsonFlight.put("ArrAirportCode", getFlightField(flightMap, KEY_TO));
        jsonFlight.put("BookingAgent", getFlightField(flightMap, KEY_BOOKINGAGENT));
        jsonFlight.put("BookingPhone", getFlightField(flightMap, KEY_BOOKINGPHONE));
        jsonFlight.put("BookingUrl", getFlightField(flightMap, KEY_BOOKINGURL));
        jsonFlight.put("ClassType", getFlightField(flightMap, KEY_CLASS));
        jsonFlight.put("ConfirmationNumber", getFlightField(flightMap, KEY_CONFIRMATION));
        jsonFlight.put("CreatedUtc", getFlightField(flightMap, KEY_CREATEDUTC));
		jsonFlight.put("DepAirportCode", getFlightField(flightMap, KEY_FROM));
		jsonFlight.put("FlightNumber", getFlightField(flightMap, KEY_FLIGHTNUMBER));
        if (getFlightField(flightMap, KEY_SCHEDMATCH).equals("false")) {
            jsonFlight.put("IsScheduleMatch", false);
        } else {
            jsonFlight.put("IsScheduleMatch", true);
        }
		jsonFlight.put("Notes", getFlightField(flightMap, KEY_NOTES));
		jsonFlight.put("RecordLocator", getFlightField(flightMap, KEY_RECORDLOCATOR));
		try {
			String dateString = getFlightField(flightMap, KEY_ARRIVECOMPARE);
			Date date = Flight.DATECOMPAREFORMAT.parse(dateString);
			jsonFlight.put("SchedArrivalLocal", Flight.APIDATECOMPAREFORMAT.format(date));
			dateString = getFlightField(flightMap, KEY_ARRIVECOMPAREUTC);
			date = Flight.DATECOMPAREFORMAT.parse(dateString);
			jsonFlight.put("SchedArrivalUtc", Flight.APIDATECOMPAREFORMAT.format(date));
            String departCompareString = getFlightField(flightMap, KEY_DEPARTCOMPARE);
            String departCompareUtcString = getFlightField(flightMap, KEY_DEPARTCOMPAREUTC);
            Date departCompareDate = Flight.DATECOMPAREFORMAT.parse(departCompareString);
			Date departCompareUtcDate = Flight.DATECOMPAREFORMAT.parse(departCompareUtcString);
			// scheddepartfull is null on rows from before version 39 and whenever
			// updateFlight(long, Flight) had none, so the year guess is the fallback.
			dateString = getFlightField(flightMap, KEY_SCHEDDEPARTFULL);
			try {
				date = Flight.SCHEDFORMAT_FULL.parse(dateString);
			} catch (Exception e) {
				date = getDateFromSchedDepart(getFlightField(flightMap, KEY_SCHEDDEPART),
                        departCompareDate);
			}
			jsonFlight.put("SchedDepartureLocal", Flight.APIDATECOMPAREFORMAT.format(date));
			// The UTC departure is the local departure shifted by the gap between departcompareutc
			// and departcompare. Compare times of 10:00 local and 15:00 UTC give +5 hours, so a
			// local departure of 09:30 becomes 14:30.
			long difference = departCompareUtcDate.getTime() - departCompareDate.getTime();
			date.setTime(date.getTime() + difference);
			jsonFlight.put("SchedDepartureUtc", Flight.APIDATECOMPAREFORMAT.format(date));
		} catch (Exception e) {
			e.printStackTrace();
		}
		jsonFlight.put("Suffix", getFlightField(flightMap, KEY_SUFFIX));
		jsonFlight.put("UpdatedUtc", getFlightField(flightMap, KEY_UPDATEDUTC));
		String apiId = getFlightField(flightMap, KEY_APIID);
		// getFlightField never returns null or "", so this check only rules out the text "null".
		if ((apiId != null) && (!apiId.equals("")) && (!apiId.equals("null"))) {
			jsonFlight.put("TripFlightId", apiId);
		} else {
			jsonFlight.put("TripFlightId", Util.newAppDeviceInfoId());
		}
		return jsonFlight;
	}

	/**
	 * Insert a new flight row, send it to the server when a handler is given
	 * and recalculate the dates of its trip.
	 * 
	 * @return the new row id, or -1 if the insert failed
	 */
	public long createFlight(ContentValues content, Handler handler)
			throws IllegalArgumentException, ParseException {
		// Inserts the flight, with syncstate defaulting to local. With a handler, a request with
		// code 15 carries the flight JSON, a fresh TripFlightId and the parent trip's api id; the
		// trip column must hold a numeric row id. On success the trip dates are recalculated and
		// saved, FlightStatusIntentService schedules its next update and widgets are refreshed.
		long res = -1;
		if (res == -1) {
			if (!content.containsKey(KEY_SYNCSTATE)) {
				content.put(KEY_SYNCSTATE, SYNCSTATE_LOCAL);
			}
			res = mDb.insert(DATABASE_FLIGHTS_TABLE, null, content);
			if (handler != null) {
				try {
					Bundle params = new Bundle();
					JSONObject jsonFlight = getFlightJson(content);
					String tripApiId = Util.newAppDeviceInfoId();
					// Replaces the TripFlightId set by getFlightJson; the new id is not written to
					// the local row here.
					jsonFlight.put("TripFlightId", tripApiId);
					params.putString("FlightData", jsonFlight.toString());
					String tripRowIdStr = getFlightField(content, KEY_TRIP);
					long tripRowId = Long.parseLong(tripRowIdStr);
					Cursor tripCursor = fetchTrip(tripRowId);
					if (tripCursor != null) {
						tripCursor.moveToFirst();
						String apiId = tripCursor.getString(
								tripCursor.getColumnIndex(KEY_APIID));
						params.putString("TripId", apiId);
						tripCursor.close();
						params.putString("_Row", Long.toString(res));
						new UserDbApi(mCtx, handler, 15, params);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (res > 0) {
				// getAsLong parses a textual trip value. The recalculation merges the stored
				// dates, so adding a flight only widens the range.
				long tripId = content.getAsLong(KEY_TRIP);
				calculateTripDates(tripId, null, null, true, true, null);
			}
		}
		if (res > 0) {
			Log.i(TAG, "flight created/updated, setting alarm for status updates");
			FlightStatusIntentService.setAlarmForNextUpdate(mCtx);
			Widget.updateWidgetAllFlights(mCtx, this);
		}
		return res;
	}

	/**
	 * The value is matched against apiid. The method acts only when exactly one row matches and
	 * returns null otherwise.
	 */
	public UtilFlight markFlightAsPast(String acid) {
		long id = -1;
		Cursor flight = fetchFlight(acid);
		if (flight != null) {
			if (flight.getCount() == 1) {
				id = flight.getLong(flight.getColumnIndexOrThrow(KEY_ROWID));
			}
			flight.close();
		}
		UtilFlight res = null;
		if (id != -1) {
			res = markFlightAsPast(id);
		}
		return res;
	}

	/**
	 * Writes active 0 and status "Past Flight" without a handler, so no request is sent.
	 * containsLocalFlightChanges compares neither field, so syncstate stays as stored. Returns the
	 * reloaded flight, or null.
	 */
	public UtilFlight markFlightAsPast(long id) {
		ContentValues content = new ContentValues();
		content.put(FlightViewDbHelper.KEY_ACTIVE, 0);
		content.put(FlightViewDbHelper.KEY_STATUS, "Past Flight");
		content.put(FlightViewDbHelper.KEY_ROWID, id);
		try {
			updateFlight(content, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		UtilFlight res = null;
		Cursor flight = fetchFlight(id);
		if (flight != null) {
			if (flight.getCount() == 1) {
				res = new UtilFlight(flight);
			}
			flight.close();
		}
		return res;
	}

	/**
	 * Always clears active; status becomes "Past Flight" unless it is "Landed", "Arrived" or
	 * "Cancelled". The update runs even when the row is missing.
	 */
	public void deactivateFlight(long id) {
		ContentValues content = new ContentValues();
		content.put(FlightViewDbHelper.KEY_ROWID, id);
		content.put(FlightViewDbHelper.KEY_ACTIVE, 0);
		Cursor flight = fetchFlight(id);
		if (flight != null) {
			if (flight.getCount() == 1) {
				String status = flight.getString(
						flight.getColumnIndexOrThrow(FlightViewDbHelper.KEY_STATUS));
				if (!(status.equals("Landed")
						|| status.equals("Arrived")
						|| status.equals("Cancelled"))) {
					content.put(FlightViewDbHelper.KEY_STATUS, "Past Flight");
				}
			}
			flight.close();
		}
		try {
			updateFlight(content, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares seventeen route, schedule and booking fields. Changes limited to other columns,
	 * such as status, altitude or gates, leave syncstate unchanged.
	 */
	private boolean containsLocalFlightChanges(ContentValues content, Cursor flightCursor) {
		if (content.containsKey(KEY_SYNCSTATE)) {
			int syncState = content.getAsInteger(KEY_SYNCSTATE);
			if (syncState == SYNCSTATE_SYNCED) {
				return false;
			}
		}
		if (content.containsKey(KEY_ROWID)) {
			String checkKeys[] = {KEY_FROM, KEY_TO, KEY_AIRLINE, KEY_FLIGHTNUMBER,
				KEY_DEPARTCOMPARE, KEY_DEPARTCOMPAREUTC, KEY_ARRIVECOMPARE,
				KEY_ARRIVECOMPAREUTC,
				KEY_NOTES, KEY_BOOKINGAGENT, KEY_BOOKINGURL, KEY_BOOKINGPHONE,
				KEY_RECORDLOCATOR, KEY_CLASS, KEY_SOURCE, KEY_CONFIRMATION, KEY_SUFFIX};
			for (int i = 0; i < checkKeys.length; i++) {
				if (!checkContentVsCursor(content, flightCursor, checkKeys[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With rowId -1, every stored flight matching departure airport, airline, flight number and
	 * schedDepart is updated through a recursive call with its own id. Otherwise the flight's live
	 * fields are copied into content and written through updateFlight(ContentValues) with the
	 * given handler, with schedmatch set to "true".
	 */
	public boolean updateFlight(long rowId, Flight f, Handler handler)
			throws IllegalArgumentException, ParseException {
		boolean res = false;
		if (rowId == -1) {
			Cursor flight = fetchFlight(f.getDeparture().getAirportCode(),
					f.getAirlineCode(), f.getFlightNumber(), f.getSchedDepart());
			if (flight != null) {
				if (flight.getCount() > 0) {
					flight.moveToFirst();
					while (!(flight.isAfterLast())) {
						rowId = flight.getLong(
								flight.getColumnIndexOrThrow(KEY_ROWID));
						updateFlight(rowId, f, handler);
						flight.moveToNext();
					}
				}
				flight.close();
			}
			// rowId still holds the last matched id, so the result is true when at least one row
			// matched; the results of the recursive calls are not checked.
			if (rowId != -1) {
				res = true;
			}
		} else {
			ContentValues content = new ContentValues();
			content.put(KEY_ROWID, rowId);
			content.put(KEY_ACTIVE, f.getActive());
			content.put(KEY_STATUS, f.getFlightStatus());
			content.put(KEY_PROPOSED, f.getProposed());
			content.put(KEY_ALTITUDE, f.getAltitude());
			content.put(KEY_CODESHAREAIRLINE, f.getCodeShareAirline());
			content.put(KEY_CODESHAREFLIGHTNUMBER, f.getCodeShareFlightNumber());
			content.put(KEY_SPEED, f.getSpeed());
			content.put(KEY_DURATION, f.getDuration());
			content.put(KEY_SCHEDDEPART, f.getSchedDepart());
			// Skipping a null keeps any full departure timestamp already stored.
			if (f.getSchedDepartFull() != null) {
				content.put(KEY_SCHEDDEPARTFULL, f.getSchedDepartFull());
			}
			content.put(KEY_DEPARTLABEL, f.getDepartLabel());
			content.put(KEY_ALLDEPARTLABELS, f.getAllDepartLabels());
			content.put(KEY_DEPARTDATA, f.getDepartData());
			content.put(KEY_ALLDEPARTDATA, f.getAllDepartData());
			content.put(KEY_DEPARTCOMPARE, f.getDepartCompare());
			content.put(KEY_DEPARTCOMPAREUTC, f.getDepartCompareUtc());
			content.put(KEY_ALTDEPARTCOMPAREUTC, f.getAlternateDepartCompareUtc());
			content.put(KEY_DEPARTTERMGATE, f.getDeparture().getTerminalGate());
			content.put(KEY_DEPARTWEATHER, f.getDepartWeather());
			content.put(KEY_SCHEDARRIVE, f.getSchedArrive());
			content.put(KEY_ARRIVELABEL, f.getArriveLabel());
			content.put(KEY_ALLARRIVELABELS, f.getAllArriveLabels());
			content.put(KEY_ARRIVEDATA, f.getArriveData());
			content.put(KEY_ALLARRIVEDATA, f.getAllArriveData());
			content.put(KEY_REMAINING, f.getTimeRemaining());
			content.put(KEY_ARRIVECOMPARE, f.getArriveCompare());
			content.put(KEY_ARRIVECOMPAREUTC, f.getArriveCompareUtc());
			content.put(KEY_ALTARRIVECOMPAREUTC, f.getAlternateArriveCompareUtc());
			content.put(KEY_DIVERT, f.getDivertAirport());
			content.put(KEY_ALLDIVERTLABELS, f.getAllDivertLabels());
			content.put(KEY_ALLDIVERTDATA, f.getAllDivertData());
			content.put(KEY_RECOVER, f.getDivertAirport());
			content.put(KEY_ALLRECOVERLABELS, f.getAllRecoverLabels());
			content.put(KEY_ALLRECOVERDATA, f.getAllRecoverData());
			content.put(KEY_ARRIVETERMGATE, f.getArrival().getTerminalGate());
			content.put(KEY_ARRIVEWEATHER, f.getArriveWeather());
			content.put(KEY_BAGGAGE, f.getArrival().getBaggage());
			content.put(KEY_MAPURL, f.getMapUrl());
			content.put(KEY_UPDATED, f.getUpdated());
			content.put(KEY_AIRCRAFT, f.getAircraftTypeCode());
			content.put(KEY_REGIONALCARRIER_CODE, f.getRegionalCarrierAirlineCode());
			content.put(KEY_REGIONALFLIGHTNUMBER, f.getRegionalCarrierFlightNumber());
			content.put(KEY_TAILNUMBER, f.getTailNumber());
			content.put(KEY_SERVICETYPE, f.getServiceType());
			content.put(KEY_SCHEDULEINFOPRESENT, f.getScheduleInfoPresent());
			content.put(KEY_SEQUENCENUMBER, f.getSequenceNumber());
			content.put(KEY_NUMBEROFLEGS, f.getNumberOfLegs());
			content.put(KEY_DEPARTSCHEDSTATUS, f.getDepartSchedStatus());
			content.put(KEY_ARRIVESCHEDSTATUS, f.getArriveSchedStatus());
			content.put(KEY_PREVLEGAIRLINECODE, f.getPreviousLegAirlineCode());
			content.put(KEY_PREVLEGFLIGHTNUMBER, f.getPreviousLegFlightNumber());
			content.put(KEY_PREVLEGSCHEDARRIVETIME, f.getPreviousLegSchedArrive());
			content.put(KEY_SCHEDMATCH, "true");
			res = updateFlight(content, handler);
		}
		return res;
	}

	/**
	 * Update the flight using the details provided. The flight to be updated is
	 * specified by the row id in the values, and it is altered to use the values
	 * passed in
	 * 
	 * @param content values to use for the update
	 * @param handler if not null, the update is sent to the server
	 * @return true if the flight was successfully updated, false otherwise
	 */
	public boolean updateFlight(ContentValues content, Handler handler)
			throws IllegalArgumentException, ParseException {
		// Marks the row local when containsLocalFlightChanges finds a difference, then writes
		// content; content must carry _id. With a handler, a request with code 20 goes out only
		// when content's syncstate is local. Afterwards, with or without a handler, the flight's
		// trip gets its dates recalculated from stored dates and all its flights, and widgets
		// refresh.
		long res = 0;
		long rowId = content.getAsLong(KEY_ROWID);
		if (rowId > 0) {
			Cursor flightCursor = fetchFlight(rowId);
			if (flightCursor != null) {
				flightCursor.moveToFirst();
				if ((!content.containsKey(KEY_SYNCSTATE))
						&& containsLocalFlightChanges(content, flightCursor)) {
					content.put(KEY_SYNCSTATE, SYNCSTATE_LOCAL);
				}
				flightCursor.close();
			}
			res = mDb.update(DATABASE_FLIGHTS_TABLE, content,
					KEY_ROWID + "=" + rowId, null);
			if (handler != null) {
				try {
					Bundle params = new Bundle();
					flightCursor = fetchFlight(rowId);
					if (flightCursor != null) {
						flightCursor.moveToFirst();
						UtilFlight utilFlight = new UtilFlight(flightCursor);
						// Starts from content and fills every column from the already-updated row,
						// so the JSON describes the whole flight.
						ContentValues allContent = new ContentValues(content);
						utilFlight.populateContentValues(allContent);
						JSONObject jsonFlight = getFlightJson(allContent);
						// getFlightJson always writes CreatedUtc and UpdatedUtc, so getString does
						// not throw here; "null" marks a missing value to fill from the row.
						if ((jsonFlight.getString("CreatedUtc") == null)
								|| (jsonFlight.getString("CreatedUtc").equals(""))
								|| (jsonFlight.getString("CreatedUtc").equals("null"))) {
							String createdUtc = flightCursor.getString(
									flightCursor.getColumnIndex(KEY_CREATEDUTC));
							if ((createdUtc != null) && (!createdUtc.equals(""))) {
								jsonFlight.put("CreatedUtc", createdUtc);
							}
						}
						if ((jsonFlight.getString("UpdatedUtc") == null)
								|| (jsonFlight.getString("UpdatedUtc").equals(""))
								|| (jsonFlight.getString("UpdatedUtc").equals("null"))) {
							String updatedUtc = flightCursor.getString(
									flightCursor.getColumnIndex(KEY_UPDATEDUTC));
							if ((updatedUtc != null) && (!updatedUtc.equals(""))) {
								jsonFlight.put("UpdatedUtc", updatedUtc);
							}
						}
						String flightApiId = flightCursor.getString(
								flightCursor.getColumnIndex(KEY_APIID));
						if ((flightApiId != null) && (!flightApiId.equals(""))) {
							jsonFlight.put("TripFlightId", flightApiId);
						}
						// The trip column is text; getLong reads it as a number.
						long tripRowId = flightCursor.getLong(
								flightCursor.getColumnIndex(KEY_TRIP));
						params.putString("FlightData", jsonFlight.toString());
						if (tripRowId != -1) {
							Cursor tripCursor = fetchTrip(tripRowId);
							if (tripCursor != null) {
								tripCursor.moveToFirst();
								String apiId = tripCursor.getString(
										tripCursor.getColumnIndex(KEY_APIID));
								params.putString("TripId", apiId);
								tripCursor.close();
								params.putString("_Row", Long.toString(rowId));
								// The request goes out only when content itself holds syncstate
								// local, either from the caller or set above.
								if (content.containsKey(KEY_SYNCSTATE)
										&& (content.getAsInteger(KEY_SYNCSTATE)
												== SYNCSTATE_LOCAL)) {
									new UserDbApi(mCtx, handler, 20, params);
								}
							}
						}
						if (flightCursor != null) {
							flightCursor.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after the write, so the trip's range reflects the new departure and arrival; for a
		// rowId of 0 or below the lookup finds nothing.
		Cursor flightCursor = fetchFlight(rowId);
		if (flightCursor != null) {
			if (flightCursor.getCount() > 0) {
				flightCursor.moveToFirst();
				long tripId = flightCursor.getLong(
						flightCursor.getColumnIndex(KEY_TRIP));
				calculateTripDates(tripId, null, null, true, true, null);
			}
			flightCursor.close();
		}
		Widget.updateWidgetAllFlights(mCtx, this);
		return res > 0;
	}

	/**
	 * Delete the flight with the given rowId
	 * 
	 * @param rowId id of flight to delete
	 * @return RESULT_DELETED if deleted, RESULT_ERROR otherwise
	 */
	public int deleteFlight(long rowId, Handler handler)
			throws IllegalArgumentException, ParseException {
		// Reads the trip link, api id and timestamps before deleting, since the row is gone
		// afterwards. The trip's range is recomputed with useStoredDates false, so it shrinks to
		// the remaining flights, or to today when none remain. With a handler and both api ids
		// known, a request with code 16 is sent. Returns RESULT_ERROR when no row was deleted.
		int res = RESULT_DELETED;
		long tripRowId = -1;
		String tripApiId = null, flightApiId = null, createdUtc = null, updatedUtc = null;
		Cursor flightCursor = fetchFlight(rowId);
		if ((flightCursor != null) && (flightCursor.getCount() != 0)) {
			flightCursor.moveToFirst();
			tripRowId = flightCursor.getLong(flightCursor.getColumnIndex(KEY_TRIP));
			flightApiId = flightCursor.getString(flightCursor.getColumnIndex(KEY_APIID));
			createdUtc = flightCursor.getString(flightCursor.getColumnIndex(KEY_CREATEDUTC));
			updatedUtc = flightCursor.getString(flightCursor.getColumnIndex(KEY_UPDATEDUTC));
		}
		if (flightCursor != null) {
			flightCursor.close();
		}
		int numDeleted = mDb.delete(DATABASE_FLIGHTS_TABLE, KEY_ROWID+"="+rowId, null);
		if (numDeleted <= 0) {
			res = RESULT_ERROR;
		}
		if (tripRowId != -1) {
			// A trip with flights on the 1st and the 5th that loses the 5th takes its end date
			// from the remaining flight's arrival.
			calculateTripDates(tripRowId, null, null, false, true, null);
			Cursor tripCursor = fetchTrip(tripRowId);
			if ((tripCursor != null) && (tripCursor.getCount() != 0)) {
				tripCursor.moveToFirst();
				tripApiId = tripCursor.getString(tripCursor.getColumnIndex(KEY_APIID));
			}
			if (tripCursor != null) {
				tripCursor.close();
			}
		}
		if ((tripApiId != null) && (!tripApiId.equals("")) && (flightApiId != null)
				&& (!flightApiId.equals("")) && (handler != null)) {
			try {
				Bundle params = new Bundle();
				params.putString("TripId", tripApiId);
				params.putString("TripFlightId", flightApiId);
				params.putString("CreatedUtc", createdUtc);
				params.putString("LastUpdatedUtc", updatedUtc);
				new UserDbApi(mCtx, handler, 16, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Widget.updateWidgetAllFlights(mCtx, this);
		return res;
	}

	/**
	 * Return a Cursor over the list of all flights in the database
	 * 
	 * @return Cursor over all flights
	 */
	public Cursor fetchAllFlights(SQLiteDatabase db) {
		// Ordered by comparing departcompareutc as text; the caller closes the cursor.
		Cursor res = null;
		try {
			res = db.query(DATABASE_FLIGHTS_TABLE,
					FLIGHT_ROWS, null, null, null, null,
					KEY_DEPARTCOMPAREUTC + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public Cursor fetchAllFlightsWithState(int state) {
		return fetchAllFlightsWithState(mDb, state);
	}

	/**
	 * state is spliced in as a number; rows come in the same departure order as fetchAllFlights.
	 */
	public Cursor fetchAllFlightsWithState(SQLiteDatabase db, int state) {
		Cursor res = null;
		try {
			res = db.query(DATABASE_FLIGHTS_TABLE,
					FLIGHT_ROWS, KEY_SYNCSTATE + "=" + state, null, null, null,
					KEY_DEPARTCOMPAREUTC + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Return a Cursor over the list of all flights in the database
	 * 
	 * @return Cursor over all flights
	 */
	public Cursor fetchAllFlights() {
		return fetchAllFlights(mDb);
	}

	/**
	 * Return a Cursor over the list of all flights ordered by arrival
	 * 
	 * @return Cursor over all flights
	 */
	public Cursor fetchAllFlightsByArrival(SQLiteDatabase db) {
		// Ordered by comparing arrivecompareutc as text; the caller closes the cursor.
		Cursor res = null;
		try {
			res = db.query(DATABASE_FLIGHTS_TABLE,
					FLIGHT_ROWS, null, null, null, null,
					KEY_ARRIVECOMPAREUTC + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Return a Cursor over the list of all flights ordered by arrival
	 * 
	 * @return Cursor over all flights
	 */
	public Cursor fetchAllFlightsByArrival() {
		return fetchAllFlightsByArrival(mDb);
	}

	/**
	 * Scans every flight and keeps those whose trip value equals tripId; a value containing "|" is
	 * matched by its first id. A value that does not parse becomes -1 and matches only a request
	 * for -1. Each map holds the row as strings, with newer columns read in try blocks. Returns
	 * null when no flight matches.
	 */
	public List<Map<String, String>> fetchFlightsInTrip(long tripId) {
		Cursor flights = null;
		List<Map<String, String>> res = null;
		flights = fetchAllFlights();
		if (flights != null) {
			if (flights.getCount() > 0) {
				flights.moveToFirst();
				while (!(flights.isAfterLast())) {
					String tripString = flights.getString(flights.getColumnIndexOrThrow(KEY_TRIP));
					long curTripId = -1;
					// A value of "3|7" matches trip 3 only.
					if ((tripString != null) && tripString.contains("|")) {
						String tripIds[] = tripString.split("\\|");
						if ((tripIds != null) && (tripIds.length > 0)) {
							try {
								curTripId = Long.parseLong(tripIds[0]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						try {
							curTripId = Long.parseLong(tripString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (curTripId == tripId) {
						Map<String, String> flightInTrip = new HashMap<String, String>();
						flightInTrip.put(KEY_ROWID, Long.toString(
								flights.getLong(flights.getColumnIndexOrThrow(KEY_ROWID))));
						// active and proposed are read as integers and stored as their decimal
						// text.
						flightInTrip.put(KEY_ACTIVE, Integer.toString(
								flights.getInt(flights.getColumnIndexOrThrow(KEY_ACTIVE))));
						flightInTrip.put(KEY_PROPOSED, Integer.toString(
								flights.getInt(flights.getColumnIndexOrThrow(KEY_PROPOSED))));
						String keys[] = {KEY_TRIP, KEY_FROM, KEY_TO, KEY_AIRLINE,
								KEY_FLIGHTNUMBER, KEY_CODESHAREAIRLINE, KEY_CODESHAREFLIGHTNUMBER,
								KEY_STATUS, KEY_ALTITUDE, KEY_SPEED, KEY_DURATION,
								KEY_SCHEDDEPART, KEY_DEPARTLABEL, KEY_ALLDEPARTLABELS,
								KEY_DEPARTDATA, KEY_ALLDEPARTDATA, KEY_DEPARTCOMPARE,
								KEY_DEPARTCOMPAREUTC, KEY_ALTDEPARTCOMPAREUTC,
								KEY_DEPARTALERTCOMPARE, KEY_DEPARTTERMGATE, KEY_DEPARTWEATHER,
								KEY_SCHEDARRIVE, KEY_ARRIVELABEL, KEY_ALLARRIVELABELS,
								KEY_ARRIVEDATA, KEY_ALLARRIVEDATA, KEY_REMAINING,
								KEY_ARRIVECOMPARE, KEY_ARRIVECOMPAREUTC, KEY_ALTARRIVECOMPAREUTC,
								KEY_ARRIVEWEATHER, KEY_DIVERT, KEY_ALLDIVERTLABELS,
								KEY_ALLDIVERTDATA, KEY_RECOVER, KEY_ALLRECOVERLABELS,
								KEY_ALLRECOVERDATA, KEY_ARRIVETERMGATE, KEY_BAGGAGE, KEY_NOTES,
								KEY_ALERT, KEY_CALENDAR, KEY_MAPURL, KEY_QUERY, KEY_UPDATED,
								KEY_AIRCRAFT};
						for (String k : keys) {
							flightInTrip.put(k,
									flights.getString(
											flights.getColumnIndexOrThrow(k)));
						}
						try {
							flightInTrip.put(KEY_SCHEDDEPARTFULL,
									flights.getString(
											flights.getColumnIndexOrThrow(KEY_SCHEDDEPARTFULL)));
						} catch (Exception e) {
							// older database, schedDepartFull not set
						}
						String newfields[] = {KEY_REGIONALCARRIER_CODE,
								KEY_REGIONALFLIGHTNUMBER, KEY_TAILNUMBER, KEY_SERVICETYPE,
								KEY_SCHEDULEINFOPRESENT,
								KEY_SEQUENCENUMBER, KEY_NUMBEROFLEGS, KEY_DEPARTSCHEDSTATUS,
								KEY_ARRIVESCHEDSTATUS, KEY_PREVLEGAIRLINECODE,
								KEY_PREVLEGFLIGHTNUMBER, KEY_PREVLEGSCHEDARRIVETIME,
                                KEY_SOURCE, KEY_DELETED, KEY_RECORDLOCATOR, KEY_APIID,
                                KEY_UPDATEDUTC, KEY_CREATEDUTC, KEY_BOOKINGAGENT, KEY_SUFFIX,
                                KEY_SCHEDMATCH, KEY_CLASS, KEY_BOOKINGURL, KEY_BOOKINGPHONE,
                                KEY_TRIPAPIID, KEY_SYNCSTATE};
						for (String k : newfields) {
							try {
								flightInTrip.put(k,
										flights.getString(
												flights.getColumnIndexOrThrow(k)));
							} catch (Exception e) {
								// older database, these fields are not set
							}
						}

						if (res == null) {
							res = new ArrayList<Map<String, String>>();
						}
						res.add(flightInTrip);
					}
					flights.moveToNext();
				}
			}
			flights.close();
		}
		return res;
	}

	/**
	 * Return a Cursor positioned at the flight that matches the given rowId
	 * 
	 * @param rowId id of flight to retrieve
	 * @return Cursor positioned to matching flight, if found
	 */
	public Cursor fetchFlight(long rowId) throws SQLException {
		// The caller owns the cursor, which is moved to its first row and may be empty.
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS,
					KEY_ROWID + "=" + rowId, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the flight that matches the given api id
	 * 
	 * @param apiId api id of flight to retrieve
	 * @return Cursor positioned to matching flight, if found
	 */
	public Cursor fetchFlight(String apiId) throws SQLException {
		// apiid is bound as a parameter; a null id becomes the text "null".
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS,
					KEY_APIID + "=?", new String[] {String.valueOf(apiId)},
					null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the flights that match the given values
	 * 
	 * @param fromAirport departure airport code
	 * @param airline airline code
	 * @param flightNumber flight number
	 * @param schedDepart scheduled departure of the flight
	 * @return Cursor positioned to matching flights, if found
	 */
	public Cursor fetchFlight(
			String fromAirport, String airline, String flightNumber, String schedDepart)
					throws SQLException {
		// All four values are bound. A null argument becomes the text "null" and matches only that
		// text, and schedDepart must equal the stored text exactly.
		StringBuilder query = new StringBuilder();
		query.append("(").append(KEY_FROM).append("=?) AND ");
		query.append("(").append(KEY_AIRLINE).append("=?) AND ");
		query.append("(").append(KEY_FLIGHTNUMBER).append("=?) AND ");
		query.append("(").append(KEY_SCHEDDEPART).append("=?)");

		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS,
					query.toString(), new String[] {String.valueOf(fromAirport),
					String.valueOf(airline), String.valueOf(flightNumber),
					String.valueOf(schedDepart)}, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the flights that match the given values
	 * 
	 * @param fromAirport departure airport code
	 * @param airline airline code
	 * @param flightNumber flight number
	 * @param apiId api id of the flight
	 * @return Cursor positioned to matching flights, if found
	 */
	public Cursor fetchFlightByFlightId(
			String fromAirport, String airline, String flightNumber, String apiId)
					throws SQLException {
		// Works like the four-value fetchFlight but is keyed by apiid instead of the scheduled
		// departure.
		StringBuilder query = new StringBuilder();
		query.append("(").append(KEY_FROM).append("=?) AND ");
		query.append("(").append(KEY_AIRLINE).append("=?) AND ");
		query.append("(").append(KEY_FLIGHTNUMBER).append("=?) AND ");
		query.append("(").append(KEY_APIID).append("=?)");

		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, FLIGHT_ROWS,
					query.toString(), new String[] {String.valueOf(fromAirport),
					String.valueOf(airline), String.valueOf(flightNumber),
					String.valueOf(apiId)}, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return one field of the flight with the given rowId
	 * 
	 * @param rowId id of flight to retrieve
	 * @param field column to return
	 * @return field value, or null if not found
	 */
	public String fetchFlightField(long rowId, String field)
			throws SQLException {

		// Projects only the requested column, whose name is spliced into the query. Returns null
		// when the row is missing or the query fails.
		String res = null;
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_FLIGHTS_TABLE, new String[] {field},
					KEY_ROWID + "=" + rowId, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				res = cursor.getString(
						cursor.getColumnIndexOrThrow(field));
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * Finds the flight's position counted from the first flight arriving after now, in the
	 * departure order of fetchAllFlights. Flights are matched only by equal arrivecompareutc, so
	 * among several flights with the same arrival the last one wins. Returns -1 when the flight's
	 * arrival does not parse or no case below applies.
	 */
	public int fetchFlightWidgetNum(UtilFlight f) {
		int res = -1;
		// index counts rows from 1; after the loop it equals the row count plus one.
		int index = 1, indexMatch = -1, indexOfFirstAfterNow = -1;
		Date now = new Date();
		Date compare = new Date();
		try {
			compare = Flight.DATECOMPAREFORMAT.parse(f.mArriveCompareUtc);
		} catch (ParseException e1) {
			e1.printStackTrace();
			return res;
		}
		Cursor flights = fetchAllFlights();
		if (flights != null) {
			if (flights.getCount() > 0) {
				flights.moveToFirst();
				while (!(flights.isAfterLast())) {
					try {
						Date arrive = Flight.DATECOMPAREFORMAT.parse(
								flights.getString(flights.getColumnIndexOrThrow(KEY_ARRIVECOMPAREUTC)));
						if ((indexOfFirstAfterNow == -1) && (arrive.after(now))) {
							indexOfFirstAfterNow = index;
						}
						if (arrive.equals(compare)) {
							indexMatch = index;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					index++;
					flights.moveToNext();
				}
				// When no arrival is upcoming, the last row maps to 1 if it is the only row and to
				// 2 otherwise, the second-to-last row maps to 1, and any other row gives -1.
				if (indexOfFirstAfterNow == -1) {
					if (indexMatch == (index - 1)) {
						if (index == 2) {
							res = 1;
						} else {
							res = 2;
						}
					} else if (indexMatch == (index - 2)) {
						res = 1;
					}
				} else {
					// With one flight (index 2) its own index is returned. When the first upcoming
					// flight is the last row, the result is one higher: with five flights and the
					// first upcoming at 5, a match at 5 gives 2 and a match at 4 gives 1.
					// Otherwise a first upcoming flight at 3 and a match at 4 give 4 - 3 + 1 = 2.
					if (index == 2) {
						res = indexMatch;
					} else {
						if (indexOfFirstAfterNow == (index - 1)) {
							res = indexMatch - indexOfFirstAfterNow + 2;
						} else {
							res = indexMatch - indexOfFirstAfterNow + 1;
						}
					}
				}
			}
			flights.close();
		}
		return res;
	}

	/**
	 * Positioned at the first control row, the only one onCreate creates; the caller closes the
	 * cursor.
	 */
	public Cursor fetchControl() throws SQLException {
		Cursor cursor = null;
		String[] rows = new String[] {KEY_ROWID, KEY_LASTCHECK, KEY_CONTROLVERSION,
				KEY_AIRLINEDATE, KEY_AIRPORTDATE, KEY_AIRCRAFTDATE};
		try {
			cursor = mDb.query(true, DATABASE_CONTROL_TABLE, rows, null,
					null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Set one field of the control row
	 * 
	 * @param name column to update
	 * @param revisionDate value to store
	 * @return true if the control row was successfully updated, false otherwise
	 */
	public boolean updateControl(String name, String revisionDate) {
		// Writes one column of the first control row, found by its _id. Returns false when there
		// is no control row or every retry throws; an update that changes no row returns false
		// without retrying.
		Cursor control = fetchControl();
		if (control != null) {
			if (control.getCount() > 0) {
				long controlId = control.getLong(
						control.getColumnIndexOrThrow(KEY_ROWID));
				control.close();
				int numRetries = MAX_DB_RETRIES;
				while (numRetries > 0) {
					try {
						ContentValues args = new ContentValues();
						args.put(name, revisionDate);
						int result = mDb.update(DATABASE_CONTROL_TABLE, args,
								KEY_ROWID + "=" + controlId, null);
						return result > 0;
					} catch (Exception e) {
						e.printStackTrace();
						Util.log(mCtx, TAG, "Could not update database: " + e.getMessage() + ", "
							+ numRetries + " remaining");
						numRetries--;
					} // end catch
				}
			} else {
				control.close();
			}
		}
		return false;
	}

	/**
	 * Appends "_" and the app version to the message id and writes the result back into the
	 * caller's values, so "42" with version "3.1" becomes "42_3.1". If that id is already stored,
	 * nothing is inserted and -1 is returned, so each message is stored once per app version.
	 */
	public long createMessage(ContentValues initialValues)
		throws IllegalArgumentException, ParseException {
		long res = -1;
		String oldMessageId = initialValues.getAsString(KEY_MESSAGEID);
		String newMessageId = oldMessageId + "_" + Util.getAppVersion(mCtx);
		initialValues.put(KEY_MESSAGEID, newMessageId);
		Cursor message = fetchMessage(newMessageId);
		if (message != null) {
			if (message.getCount() > 0) {
				message.close();
				return res;
			} else {
				message.close();
			}
		}
		if (res == -1) {
			int numRetries = MAX_DB_RETRIES;
			while (numRetries > 0) {
				try {
					res = mDb.insertOrThrow(DATABASE_MESSAGES_TABLE, null, initialValues);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					Util.log(mCtx, TAG, "Could not insert into database: " + e.getMessage() + ", "
							+ numRetries + " remaining");
					numRetries--;
				} // end catch
			}
		}
		return res;
	}

	/**
	 * Ordered by message id text; fetchMessageToShow checks rows in this order.
	 */
	public Cursor fetchAllMessages(SQLiteDatabase db) {
		Cursor res = null;
		try {
			res = db.query(DATABASE_MESSAGES_TABLE,
					new String[] {KEY_ROWID,
					KEY_MESSAGEID, KEY_MESSAGETYPE, KEY_MESSAGEPER, KEY_MESSAGEMAX,
					KEY_MESSAGEACT, KEY_MESSAGEACTLABEL, KEY_MESSAGEDISLABEL, KEY_MESSAGETITLE,
					KEY_MESSAGECONTENT, KEY_UPDATED}, null, null, null, null,
					KEY_MESSAGEID + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public Cursor fetchAllMessages() {
		return fetchAllMessages(mDb);
	}

	/**
	 * Reads the current row into a Message; the cursor must be on a row and project every message
	 * column.
	 */
	public Message fetchMessage(Cursor messageCursor) {
		Message message = null;
		if (messageCursor != null) {
			String messageId = messageCursor.getString(
					messageCursor.getColumnIndex(KEY_MESSAGEID));
			String messageType = messageCursor.getString(
					messageCursor.getColumnIndex(KEY_MESSAGETYPE));
			int messagePer = messageCursor.getInt(
					messageCursor.getColumnIndex(KEY_MESSAGEPER));
			int messageMax = messageCursor.getInt(
					messageCursor.getColumnIndex(KEY_MESSAGEMAX));
			String messageAct = messageCursor.getString(
					messageCursor.getColumnIndex(KEY_MESSAGEACT));
			String messageActLabel = messageCursor.getString(
					messageCursor.getColumnIndex(KEY_MESSAGEACTLABEL));
			String messageDisLabel = messageCursor.getString(
					messageCursor.getColumnIndex(KEY_MESSAGEDISLABEL));
			String messageTitle = messageCursor.getString(
					messageCursor.getColumnIndex(KEY_MESSAGETITLE));
			String messageContent = messageCursor.getString(
					messageCursor.getColumnIndex(KEY_MESSAGECONTENT));
			String updated = messageCursor.getString(
					messageCursor.getColumnIndex(KEY_UPDATED));
			message = new Message(messageId,
					messageType, messagePer, messageMax,
					messageAct, messageActLabel, messageDisLabel,
					messageTitle, messageContent, updated);
		}
		return message;
	}


	/**
	 * Any exception gives null instead of an empty cursor.
	 */
	public Cursor fetchMessage(String messageId) throws SQLException {

		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_MESSAGES_TABLE,
					new String[] {KEY_ROWID,
					KEY_MESSAGEID, KEY_MESSAGETYPE, KEY_MESSAGEPER, KEY_MESSAGEMAX,
					KEY_MESSAGEACT, KEY_MESSAGEACTLABEL, KEY_MESSAGEDISLABEL, KEY_MESSAGETITLE,
					KEY_MESSAGECONTENT, KEY_UPDATED}, KEY_MESSAGEID + "=?",
					new String[] {String.valueOf(messageId)}, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			cursor = null;
		}

		return cursor;
	}

	/**
	 * Returns the first message, in id order, that passes three checks. messagemax must be above
	 * zero. The part of the id after the first "_" must equal the current app version; ids without
	 * "_" pass. The updated time must be empty or unparseable, or updated plus messageper minutes
	 * must already be past. A row with messageper of 0 or less and a valid updated time is
	 * skipped. The chosen message is stamped through updateNow and saved back with updateMessage.
	 */
	public Message fetchMessageToShow() throws ParseException {
		Message message = null;
		Cursor messageCursor = fetchAllMessages();
		if (messageCursor != null) {
			if (messageCursor.getCount() > 0) {
				messageCursor.moveToFirst();
				while (!(messageCursor.isAfterLast())) {
					// max
					int messageMax = messageCursor.getInt(
							messageCursor.getColumnIndexOrThrow(KEY_MESSAGEMAX));
					if (messageMax <= 0) {
						messageCursor.moveToNext();
						continue;
					}
					// app version
					String messageId = messageCursor.getString(
							messageCursor.getColumnIndexOrThrow(KEY_MESSAGEID));
					if ((messageId != null)	&& (!messageId.equals("")))	{
						String splits[] = messageId.split("_");
						if ((splits.length > 1) && (splits[1] != null)) {
							if (!splits[1].equals(Util.getAppVersion(mCtx))) {
								messageCursor.moveToNext();
								continue;
							}
						}
					}
					// per
					String updatedString = messageCursor.getString(
							messageCursor.getColumnIndexOrThrow(KEY_UPDATED));
					if ((updatedString == null) || updatedString.equals("")) {
						message = fetchMessage(messageCursor);
						messageCursor.close();
						break;
					} else {
						try {
							Date updated = Flight.DATECOMPAREFORMAT.parse(updatedString);
							if (updated == null) {
								message = fetchMessage(messageCursor);
								messageCursor.close();
								break;
							}
							int messagePer = messageCursor.getInt(
									messageCursor.getColumnIndexOrThrow(KEY_MESSAGEPER));
							if (messagePer <= 0) {
								messageCursor.moveToNext();
								continue;
							}
							// With messageper 60 and updated at 10:00, the message becomes
							// eligible after 11:00. The product is computed in int arithmetic, so
							// values above 35791 minutes overflow before being added.
							updated.setTime(
									updated.getTime() + (messagePer * 60 * 1000));
							Date compareDate = new Date();
							if (updated.before(compareDate)) {
								message = fetchMessage(messageCursor);
								messageCursor.close();
								break;
							}
						} catch (Exception e) {
							// bad date format, just show message
							message = fetchMessage(messageCursor);
							messageCursor.close();
							break;
						}
					}
					messageCursor.moveToNext();
				}
			}
			messageCursor.close();
		}
		if (message != null) {
			message.updateNow();
			ContentValues content = message.getContentValues();
			updateMessage(content);
		}
		return message;
	}

	/**
	 * Looks the row up by the id exactly as given, which must already carry the version suffix
	 * from createMessage; returns false when no row has it.
	 */
	public boolean updateMessage(ContentValues initialValues)
		throws IllegalArgumentException, ParseException {
		boolean res = false;
		String messageId = initialValues.getAsString(KEY_MESSAGEID);
		Cursor message = fetchMessage(messageId);
		if (message != null) {
			if (message.getCount() > 0) {
				long rowId = message.getLong(message.getColumnIndexOrThrow(KEY_ROWID));
				int result = mDb.update(DATABASE_MESSAGES_TABLE, initialValues,
						KEY_ROWID + "=" + rowId, null);
				if (result > 0) {
					res = true;
				} else {
					res = false;
				}
				message.close();
			} else {
				message.close();
			}
		}
		return res;
	}

	/**
	 * Each message goes through createMessage, so a message whose id already exists for this app
	 * version is left unchanged rather than updated.
	 */
	public void updateMessages(Vector<Message> newMessages) {
		if (newMessages != null) {
			for (Iterator<Message> i = newMessages.iterator();
					i.hasNext();) {
				Message message = i.next();
				ContentValues content = message.getContentValues();
				try {
					createMessage(content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Upserts by location: an existing row is updated and its id returned, otherwise a new row is
	 * inserted with retries. In the update case content gains _id.
	 */
	public long createWeather(ContentValues content)
		throws IllegalArgumentException, ParseException {
		long res = -1;
		Cursor weather = fetchWeather(content.getAsString(KEY_LOCATION));
		if (weather != null) {
			if (weather.getCount() > 0) {
				weather.moveToFirst();
				res = weather.getLong(
						weather.getColumnIndexOrThrow(KEY_ROWID));
				content.put(KEY_ROWID, res);
				updateWeather(content);
			}
			weather.close();
		}
		if (res == -1) {
			int numRetries = MAX_DB_RETRIES;
			while (numRetries > 0) {
				try {
					res = mDb.insertOrThrow(DATABASE_WEATHER_TABLE, null, content);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					Util.log(mCtx, TAG, "Could not insert into database: "
							+ e.getMessage() + ", " + numRetries + " remaining");
					numRetries--;
				} // end catch
			}
		}
		return res;
	}

	/**
	 * Writes current conditions through the location upsert, then the forecast days. Existing
	 * forecast rows for the location are reused by position in cursor order, row i for day i, and
	 * extra days are created. Stored rows beyond w.mForecastDays are left in place. Returns false
	 * when any write fails.
	 */
	public boolean updateWeather(UtilWeather w)
		throws IllegalArgumentException, ParseException {
		long oldWeatherId = -1;
		Cursor weather = fetchWeather(w.mLocation);
		if (weather != null) {
			if (weather.getCount() > 0) {
				oldWeatherId = weather.getLong(
						weather.getColumnIndexOrThrow(KEY_ROWID));
			}
			weather.close();
		}
		ContentValues content = new ContentValues();
		if (oldWeatherId != -1) {
			content.put(KEY_ROWID, oldWeatherId);
		}
		content = w.populateContentValues(content);
		boolean res = false;
		if (oldWeatherId != -1) {
			res = updateWeather(content);
		} else {
			oldWeatherId = createWeather(content);
			if (oldWeatherId > 0) {
				res = true;
			}
		}
		// collect the existing forecast rows so they can be reused
		Vector<Long> oldForecastIds = new Vector<Long>();
		Cursor forecastWeather = fetchWeatherForecast(w.mLocation);
		if (forecastWeather != null) {
			if (forecastWeather.getCount() > 0) {
				forecastWeather.moveToFirst();
				do {
					long oldForecastId = forecastWeather.getLong(
							forecastWeather.getColumnIndexOrThrow(KEY_ROWID));
					if (oldForecastId != -1) {
						oldForecastIds.add(oldForecastId);
					}
				} while (forecastWeather.moveToNext());
			}
			forecastWeather.close();
		}
		// update existing forecast days or create new ones
		for (int i = 0; i < w.mForecastDays; i++) {
			content = new ContentValues();
			long oldForecastId = -1;
			if (i < oldForecastIds.size()) {
				oldForecastId = oldForecastIds.get(i);
			}
			if (oldForecastId != -1) {
				content.put(KEY_ROWID, oldForecastId);
			}
			w.populateContentValuesDay(i, content);
			if (oldForecastId != -1) {
				if (!updateWeatherForecast(content)) {
					res = false;
				}
			} else {
				// createWeatherForecast looks the day up by location and day number itself, so a
				// new day may still land on an existing row.
				if (createWeatherForecast(content) <= 0) {
					res = false;
				}
			}
		}
		return res;
	}

	/**
	 * Update the weather using the details provided. The weather to be updated
	 * is specified by the row id in the values, and it is altered to use the
	 * values passed in
	 * 
	 * @param p_content values to use for the update
	 * @return true if the weather was successfully updated, false otherwise
	 */
	public boolean updateWeather(ContentValues p_content)
		throws IllegalArgumentException, ParseException {

		// Makes a fresh copy of the values for each attempt. _id must be present; a rowId of 0 or
		// below returns false without touching the database.
		long res = 0;
		int numRetries = MAX_DB_RETRIES;
		long rowId = p_content.getAsLong(KEY_ROWID);
		while (numRetries > 0) {
			try {
				ContentValues content = new ContentValues(p_content);
				res = 0;
				if (rowId > 0) {
					res = mDb.update(DATABASE_WEATHER_TABLE, content,
							KEY_ROWID + "=" + rowId, null);
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
				Util.log(mCtx, TAG, "Could not update database: " + e.getMessage() + ", "
						+ numRetries + " remaining");
				numRetries--;
			} // end catch
		}
		return (res > 0);
	}

	/**
	 * Delete the weather with the given rowId
	 * 
	 * @param rowId id of weather to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteWeather(long rowId)
		throws IllegalArgumentException, ParseException {
		// Returns true when a row was removed; only thrown exceptions are retried.
		int res = 0;
		int numRetries = MAX_DB_RETRIES;
		while (numRetries > 0) {
			try {
				res = mDb.delete(DATABASE_WEATHER_TABLE, KEY_ROWID + "=" + rowId, null);
				break;
			} catch (Exception e) {
				e.printStackTrace();
				Util.log(mCtx, TAG, "Could not delete from database: " + e.getMessage() + ", "
						+ numRetries + " remaining");
				numRetries--;
			} // end catch
		}
		return res > 0;
	}

	/**
	 * Return a Cursor over the list of all weather in the database
	 * 
	 * @return Cursor over all weathers
	 */
	public Cursor fetchAllWeather(SQLiteDatabase db) {
		// The caller owns the cursor, which is sorted by location.
		Cursor res = null;
		try {
			res = db.query(DATABASE_WEATHER_TABLE,
					new String[] {KEY_ROWID, KEY_ROWID,
					KEY_LOCATION, KEY_CONDITIONS, KEY_CONDITIONSINDEX, KEY_CURRENTTEMP, KEY_REALFEEL,
					KEY_WIND, KEY_HUMIDITY, KEY_PRECIPITATION, KEY_PRESSURE,
					KEY_VISIBILITY, KEY_UPDATED}, null, null, null, null, KEY_LOCATION + " asc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Return a Cursor over the list of all weather in the database
	 * 
	 * @return Cursor over all weathers
	 */
	public Cursor fetchAllWeather() {
		return fetchAllWeather(mDb);
	}

	/**
	 * Return a Cursor positioned at the weather that matches the given rowId
	 * 
	 * @param rowId id of weather to retrieve
	 * @return Cursor positioned to matching weather, if found
	 */
	public Cursor fetchWeather(long rowId) throws SQLException {
		// The caller owns the cursor, which is moved to its first row and may be empty.
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_WEATHER_TABLE,
					new String[] {KEY_ROWID, KEY_LOCATION, KEY_CONDITIONS, KEY_CONDITIONSINDEX,
					KEY_CURRENTTEMP, KEY_REALFEEL, KEY_WIND, KEY_HUMIDITY, KEY_PRECIPITATION,
					KEY_PRESSURE, KEY_VISIBILITY, KEY_UPDATED}, KEY_ROWID + "="
					+ rowId, null, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Return a Cursor positioned at the weather for the given location
	 * 
	 * @param location location of weather to retrieve
	 * @return Cursor positioned to matching weather, if found
	 */
	public Cursor fetchWeather(String location) throws SQLException {

		// location is bound as a parameter; an exception gives null.
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_WEATHER_TABLE,
					new String[] {KEY_ROWID, KEY_LOCATION, KEY_CONDITIONS, KEY_CONDITIONSINDEX,
					KEY_CURRENTTEMP, KEY_REALFEEL, KEY_WIND, KEY_HUMIDITY,
					KEY_PRECIPITATION, KEY_PRESSURE, KEY_VISIBILITY,
					KEY_UPDATED}, KEY_LOCATION + "=?",
					new String[] {String.valueOf(location)}, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			cursor = null;
		}

		return cursor;
	}

	/**
	 * Returns "temperature|conditions index", with the temperature passed through
	 * Util.weatherStringUnits; null when no row exists for the location.
	 */
	public String fetchWeatherString(String location, Context context) throws SQLException {
		String res = null;
		Cursor weather = fetchWeather(location);
		if (weather != null) {
			if (weather.getCount() > 0) {
				String temp = weather.getString(weather.getColumnIndex(
						FlightViewDbHelper.KEY_CURRENTTEMP));
				temp = Util.weatherStringUnits(temp, context);
				res = temp + "|" + weather.getString(
						weather.getColumnIndex(FlightViewDbHelper.KEY_CONDITIONSINDEX));
			}
			weather.close();
		}
		return res;
	}

	/**
	 * The forecast cursor is handed to UtilWeather and is not closed here; the weather cursor is
	 * closed. Returns null when the location has no weather row.
	 */
	public UtilWeather fetchUtilWeather(String location) throws SQLException {
		UtilWeather w = null;
		Cursor weatherCursor = FlightViewDbHelper.this.fetchWeather(location);
		if (weatherCursor != null) {
			if (weatherCursor.getCount() > 0) {
				Cursor forecastCursor = FlightViewDbHelper.this.fetchWeatherForecast(location);
				w = new UtilWeather(weatherCursor, forecastCursor);
			}
			weatherCursor.close();
		}
		return w;
	}

	/**
	 * Upserts by location and day number; content must carry daynum, because getAsInteger's result
	 * is unboxed.
	 */
	public long createWeatherForecast(ContentValues content)
		throws IllegalArgumentException, ParseException {
		long res = -1;
		Cursor forecastDay = fetchWeatherForecast(
				content.getAsString(KEY_LOCATION),
				content.getAsInteger(KEY_DAYNUM));
		if (forecastDay != null) {
			if (forecastDay.getCount() > 0) {
				forecastDay.moveToFirst();
				res = forecastDay.getLong(
						forecastDay.getColumnIndexOrThrow(KEY_ROWID));
				content.put(KEY_ROWID, res);
				updateWeatherForecast(content);
			}
			forecastDay.close();
		}
		if (res == -1) {
			int numRetries = MAX_DB_RETRIES;
			while (numRetries > 0) {
				try {
					res = mDb.insertOrThrow(DATABASE_FORECAST_TABLE, null, content);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					Util.log(mCtx, TAG,
						"Could not insert into database: " + e.getMessage() + ", "
						+ numRetries + " remaining");
					numRetries--;
				} // end catch
			}
		}
		return res;
	}

	/**
	 * Update the forecast day using the details provided. The row to be updated
	 * is specified by the row id in the values, and it is altered to use the
	 * values passed in
	 * 
	 * @param p_content values to use for the update
	 * @return true if the forecast day was successfully updated, false otherwise
	 */
	public boolean updateWeatherForecast(ContentValues p_content)
		throws IllegalArgumentException, ParseException {

		// Same scheme as updateWeather(ContentValues), applied to the forecast table.
		long res = 0;
		int numRetries = MAX_DB_RETRIES;
		long rowId = p_content.getAsLong(KEY_ROWID);
		while (numRetries > 0) {
			try {
				ContentValues content = new ContentValues(p_content);
				res = 0;
				if (rowId > 0) {
					res = mDb.update(DATABASE_FORECAST_TABLE, content,
							KEY_ROWID + "=" + rowId, null);
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
				Util.log(mCtx, TAG,
					"Could not update database: " + e.getMessage() + ", "
					+ numRetries + " remaining");
				numRetries--;
			} // end catch
		}
		return (res > 0);
	}

	/**
	 * Return a Cursor positioned at the forecast days for the given location
	 * 
	 * @param location location of forecast to retrieve
	 * @return Cursor positioned to matching forecast days, if found
	 */
	public Cursor fetchWeatherForecast(String location) throws SQLException {

		// Returns all forecast days for the location with no sort order given; updateWeather pairs
		// these rows with days in the order they come back.
		Cursor cursor = null;
		try {
			cursor = mDb.query(true, DATABASE_FORECAST_TABLE,
					new String[] {KEY_ROWID, KEY_LOCATION, KEY_DAYNUM, KEY_DAYLABEL,
					KEY_ICON, KEY_PHRASE, KEY_HIGH, KEY_REALFEELHIGH,
					KEY_PRECIP, KEY_NIGHTICON, KEY_NIGHTPHRASE, KEY_LOW,
					KEY_REALFEELLOW, KEY_NIGHTPRECIP}, KEY_LOCATION + "=?",
					new String[] {String.valueOf(location)}, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			cursor = null;
		}

		return cursor;
	}

	/**
	 * Return a Cursor positioned at one forecast day for the given location
	 * 
	 * @param location location of forecast to retrieve
	 * @param dayNum forecast day number
	 * @return Cursor positioned to matching forecast day, if found
	 */
	public Cursor fetchWeatherForecast(String location, int dayNum) throws SQLException {

		// location is bound as a parameter; dayNum is spliced in as a decimal number.
		Cursor cursor = null;
		try {
			String dayNumStr = Integer.toString(dayNum);
			cursor = mDb.query(true, DATABASE_FORECAST_TABLE,
					new String[] {KEY_ROWID, KEY_LOCATION, KEY_DAYNUM, KEY_DAYLABEL,
					KEY_ICON, KEY_PHRASE, KEY_HIGH, KEY_REALFEELHIGH,
					KEY_PRECIP, KEY_NIGHTICON, KEY_NIGHTPHRASE, KEY_LOW,
					KEY_REALFEELLOW, KEY_NIGHTPRECIP},
					KEY_LOCATION + "=? AND "
					+ KEY_DAYNUM + "=" + dayNumStr, new String[] {String.valueOf(location)},
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			cursor = null;
		}

		return cursor;
	}

	/**
	 * Passes straight to the main airlines table with no backup switch, so during an update it can
	 * see a partly filled table; exceptions reach the caller.
	 */
	public Cursor queryAirlines(String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
		return mDb.query(DATABASE_AIRLINES_TABLE, columns, selection, selectionArgs,
				null, null, sortOrder);
	}

	/**
	 * Same for the main airports table.
	 */
	public Cursor queryAirports(String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
		return mDb.query(DATABASE_AIRPORTS_TABLE, columns, selection, selectionArgs,
				null, null, sortOrder);
	}

	/**
	 * Reads api id, row id, arrival UTC text and status from the cursor's current row; the cursor
	 * must be positioned and must project those columns.
	 */
	public static FlightQueryInfo getFlightQueryInfo(Cursor c) throws Exception {
		String apiId = c.getString(c.getColumnIndex(FlightViewDbHelper.KEY_APIID));
    	long oldRowId = c.getLong(
    		c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_ROWID));
    	String oldArrive = c.getString(
    		c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_ARRIVECOMPAREUTC));
    	String oldStatus = c.getString(
    		c.getColumnIndexOrThrow(FlightViewDbHelper.KEY_STATUS));
    	FlightQueryInfo info = new FlightQueryInfo(apiId, oldRowId, oldArrive, oldStatus);
    	return info;
	}
}
