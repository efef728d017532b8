/*
 * Fetches flight status XML over HTTP, parses it, stores the results in the local flight database,
 * attaches airport weather and reports back through an Android Handler. Every constructor ends in
 * init, which starts the query at once: on the caller's thread when the Handler is null, otherwise
 * on a new background thread. init(…, FlightQueryInfo) first checks the stored flight and may skip
 * the query or mark the flight as past. run() does the download and parse, retries once per
 * leading zero in the flight number, updates matching database rows and raises alerts. Callers
 * then read results through the getters, and per-day counters, exception traces and query history
 * are kept in one SharedPreferences file.
 */
package com.belnovia.flightview_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.fvxml.FvBatchParser;
import com.belnovia.fvxml.FvXmlHandler;
import com.belnovia.weather.GetCombined7DaysWeatherForecast;
import com.belnovia.weather.Weather;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Class that queries the flight status server 
 *
 */
public class FlightQuery implements Runnable {

	private static final String LOG_TAG = FlightQuery.class.getSimpleName();
	/**
	 * Handler codes used here: MSG_NORMAL ends a run with no URL, when offline, or with no util
	 * results; MSG_RESULTS_UTIL is sent when init skips the query or when run marks a flight as
	 * past.
	 */
	public static final int MSG_NORMAL = 0;
	public static final int MSG_PROGRESS = 1;
	public static final int MSG_RESULTS_UTIL = 2;
	public static final int MSG_RESULTS_MIXED = 3;	

	public static final int ALERT_THRESHOLD = 3;
	public static final int VELOCITY_THRESHOLD = 800;

	/**
	 * Every log, counter, exception and history method below reads or writes this one preferences
	 * file.
	 */
	public static final String LOGPREFS_NAME = "flightview_log.prefs";

	/**
	 * Prefix for the per-flight exception count key ("exception_" + acid), also embedded in the
	 * stack-trace keys acid + "_exception_" + slot.
	 */
	private static final String DB_EXCEPTION_COUNT = "exception_";
	private static final String HISTORY = "history_";
	/**
	 * Combined with "_" and a history slot number to count how many times that slot was written.
	 */
	private static final String HISTORY_COUNT = "history_count";
	/**
	 * Size of the query history ring: slots 0 to 24.
	 */
	private static int QUERY_SAVE_COUNT = 25;

	public static final int EXCEPTION_TYPE_NONE = -1;
	public static final int EXCEPTION_TYPE_RETRIEVE = 0;
	public static final int EXCEPTION_TYPE_PARSE = 1;

	/**
	 * 86,400,000 milliseconds; these spans are passed to Util.isFlightPastTime.
	 */
	protected static final long HOURS24 = 1000 * 60 * 60 * 24L;
	protected static final long HOURS48 = HOURS24 * 2;

	// These are the values returned from the FlightView XML API for flight status, if we receive
	// these then there is no reason to continue calling for this flight
	protected static List<String> TERMINATED_STATUS = new ArrayList<String>(7);
	/**
	 * Both lists are matched with List.contains, so a status must equal an entry exactly,
	 * including case and spacing; a null status matches neither.
	 */
	protected static List<String> INACTIVE_STATUS = new ArrayList<String>(5);
	static {
		TERMINATED_STATUS.add("Arrived");
		TERMINATED_STATUS.add("Arrived - Diverted");
		TERMINATED_STATUS.add("Arrived - Recovered");
		TERMINATED_STATUS.add("Cancelled");
		TERMINATED_STATUS.add("Landed");
		TERMINATED_STATUS.add("Landed - Diverted");
		TERMINATED_STATUS.add("Landed - Recovered");

		INACTIVE_STATUS.add("Arrived");
		INACTIVE_STATUS.add("Arrived - Diverted");
		INACTIVE_STATUS.add("Arrived - Recovered");
		INACTIVE_STATUS.add("Past Flight");
		INACTIVE_STATUS.add("PastFlight");
	}

	/**
	 * Static, so shared by all instances: the next of five stack-trace slots (0 to 4) that
	 * updateExceptionLog overwrites.
	 */
	private static int mExceptionIndex = 0;
	/**
	 * Static slot (0 to QUERY_SAVE_COUNT - 1) that writeHistoryEntry fills next.
	 */
	private static int mHistoryIndex = 0;

	Random rnd = new Random();

	// Private members
	private Thread mThread = null;
	/**
	 * A null Handler makes init run the query synchronously and suppresses every message.
	 */
	private Handler mHandler = null;
	private UtilFlight mFlight = null;
	private Context mCtx = null;
	/**
	 * Rewritten by run when a leading zero is dropped from the acid parameter.
	 */
	private String mUrl = null;
	/**
	 * Query string of the last URL opened; stored as the exception URL and checked for ":WMP"
	 * before parsing.
	 */
	private String mUrlParameters = null;
	/**
	 * Target departure time used to pick one result when the server returns several; null disables
	 * that choice.
	 */
	private Date mDepSched = null;	

	private boolean mRunning = false;
	private FlightResults mResults = null;
	private List<UtilFlight> mUtilResults = null;
	private Weather mWeather = null;
	private boolean mSuccess = false;
	private Exception mException = null;
	private int mExceptionType = EXCEPTION_TYPE_NONE;
	private String mExceptionUrl = "";
	private boolean mOffline = false;
	/**
	 * Timestamped text summary of the latest query, with the flight lines appended after parsing.
	 */
	private StringBuilder mCurrentQueryInfo = null;
	private boolean mSkipWeather = false;
	/**
	 * Set by stop(); suppresses only the final Handler message of the run in progress.
	 */
	private boolean mStopRequested = false;
	/**
	 * API id used to find the database row to update; when null, rows are matched by scheduled
	 * departure instead.
	 */
	private String mFlightId = null;

	/**
	 * init may still fill mDepSched from the stored flight's scheduled departure.
	 */
	public FlightQuery(Context ctx, String url, Handler h, FlightQueryInfo info) {
		mDepSched = null;

		init(ctx, url, h, info);

	}

	/**
	 * A departure string that fails to parse leaves mDepSched null, so multiple results are kept
	 * instead of narrowed to one.
	 */
	public FlightQuery(Context ctx, String url, Handler h, String depSched) {
		if (depSched != null)
		{
			try {
				mDepSched = Flight.SCHEDFORMAT.parse(depSched);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mDepSched = null;
			}
		}

		init(ctx, url, h);
	}

	public FlightQuery(Context ctx, String url, Handler h, String depSched, FlightQueryInfo info) {
		if (depSched != null)
		{
			try {
				mDepSched = Flight.SCHEDFORMAT.parse(depSched);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mDepSched = null;
			}
		}

		init(ctx, url, h, info);
	}
	
	/**
	 * mFlightId is set before init, which replaces it only when info carries a non-empty API id.
	 */
	public FlightQuery(Context ctx, String url, Handler h, String depSched, String flightId, FlightQueryInfo info) {
		mFlightId = flightId;
		
		if (depSched != null)
		{
			try {
				mDepSched = Flight.SCHEDFORMAT.parse(depSched);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mDepSched = null;
			}
		}

		init(ctx, url, h, info);
	}	
	
	/**
	 * skipWeather must be stored before init, because init may call run directly on this thread.
	 */
	public FlightQuery(Context ctx, String url, Handler h, String depSched, boolean skipWeather)
	{
		mSkipWeather = skipWeather;

		if (depSched != null)
		{
			try {
				mDepSched = Flight.SCHEDFORMAT.parse(depSched);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mDepSched = null;
			}
		}

		init(ctx, url, h);
	}

	/**
	 * Fields are assigned before run can start, because run reads them; with no Handler the caller
	 * blocks through the whole network and database work.
	 */
	public void init(Context ctx, String url, Handler h)
	{
		this.mCtx = ctx;
		this.mUrl = url;
		this.mHandler = h;

		if (mHandler == null)
		{
			run();
		}
		else
		{
			// Run the query on a background thread
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * Runs the query only for searches, or for stored flights that are not yet inactive and whose
	 * arrival is less than 48 hours past; otherwise it may mark the flight as past and just notify
	 * the Handler.
	 */
	public void init(Context ctx, String url, Handler h, FlightQueryInfo info)
	{
		boolean fRunQuery = true;	    	

		this.mCtx = ctx;
		this.mUrl = url;
		this.mHandler = h;

		// Searches skip the database lookup and every inactive check.
		if (!info.mSearch)
		{
			// See if we can find the flight in our local DB - we only run queries
			// on flights that are active, otherwise there is no reason to run
			// a query
			mFlight = getFlightFromInfo(info);

			try {
				// The stored scheduled departure replaces any constructor value; if parsing
				// throws, the earlier value stays.
				if ((null != mFlight) && (null != mFlight.mSchedDepart)) {
					mDepSched = Flight.SCHEDFORMAT.parse(mFlight.mSchedDepart);
				}
			} catch (Exception e) {
			}

			// An empty API id is ignored, so a flightId given to the constructor survives.
			if (info.mApiId != null && !info.mApiId.equals(""))
			{
				mFlightId = info.mApiId;
			}

			//If this flight is already inactive from a prior update, skip the update.
			if (mFlight != null) {
				Log.d(LOG_TAG, "Initializing for flight: " + mFlight.mAirline + mFlight.mFlightNumber);

			} else {
				Log.d(LOG_TAG, "Initializing for flight: " + mUrl);   	
			}
			Log.d(LOG_TAG, "flight status=" + info.mStatus);	    	


			// The status check applies only when the flight was found in the database.
			if ((mFlight != null) &&
					(isFlightInActive(info.mStatus)))
			{
				Log.d(LOG_TAG, "Flight is inactive based on its status: don't run any more refreshes on it");

				fRunQuery = false;
			}	
			// Do not query any flights over 48 hours old. If the status is already terminated,
			// then don't do anything.  If it's not terminated, change the status to 'PastFlight'
			else if (isFlightPastTime(info.mArriveCompareUtc, HOURS48))
			{
				// This age test runs even when no stored flight was found, since it uses only
				// info.mArriveCompareUtc.
				Log.d(LOG_TAG, "Flight is more than 48 hours old");

				fRunQuery = false;

				FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);

				try {
					mDbHelper.open();

					// Terminated flights keep their status; others are marked past by API id, or
					// by row id when there is no API id.
					if (!isFlightTerminated(info.mStatus))
					{
						// Mark flight as "Past Flight" so we don't try to refresh it at all.
						if (info.mApiId != null)
						{
							mFlight = mDbHelper.markFlightAsPast(info.mApiId);
						}
						else if (info.mRowId != -1)
						{
							mFlight = mDbHelper.markFlightAsPast(info.mRowId);
						}
					}

					// mUtilResults receives either the row returned by markFlightAsPast or, for a
					// terminated flight, the copy loaded earlier.
					if (mFlight != null) {
						// Set up to send UtilResults back to the UI so that it can refresh its
						// list
						mUtilResults = new ArrayList<UtilFlight>();
						mUtilResults.add(mFlight);
					}
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Exception marking flight > 48 hours old as Past Flight", e);
				}
				finally {
					mDbHelper.close();
				}
			}	    		
		}
		else
		{
			Log.d(LOG_TAG, "Performing a flight search, always query");
		}

		// Same dispatch rule as the three-argument init: synchronous without a Handler, otherwise
		// on a new thread.
		if (fRunQuery)
		{
			Log.d(LOG_TAG, "init() - Flight is active - Run query");

			if (mHandler == null)
			{
				run();
			}
			else
			{
				// Run the query on a background thread
				mThread = new Thread(this);
				mThread.start();
			}
		}
		else
		{
			Log.d(LOG_TAG, "init() - Flight is inactive - NO query");

			// The Handler is told even when nothing ran; after the inactive-status branch
			// mUtilResults is still null.
			if (mHandler != null)
			{
				mHandler.sendEmptyMessage(MSG_RESULTS_UTIL);
			}
		}		
	}

	/**
	 * Looks up by API id first, then by row id; a row id of -1 means none. Returns null when there
	 * is no id, no cursor or an exception, and always closes the cursor and helper.
	 */
	public UtilFlight getFlightFromInfo(FlightQueryInfo info) {

		UtilFlight flight = null;
		FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);    	
		Cursor fPullCursor = null;

		try {
			mDbHelper.open();
			if (info.mApiId != null) {
				fPullCursor = mDbHelper.fetchFlight(info.mApiId);
			} else if (info.mRowId != -1) {

				fPullCursor = mDbHelper.fetchFlight(info.mRowId);
			}

			if (fPullCursor != null)
			{
				flight = new UtilFlight(fPullCursor);

			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception retrieving flight", e);
		}
		finally 
		{
			if (fPullCursor != null) {
				fPullCursor.close();
			}
			mDbHelper.close();
		}            
		return flight;
	}

	/**
	 * Although named nHours, the callers here pass millisecond spans (HOURS24, HOURS48).
	 */
	protected boolean isFlightPastTime(String arriveCompareUtc, long nHours)
	{
		return Util.isFlightPastTime(arriveCompareUtc, nHours);
	}

	protected boolean isFlightInActive(String flightStatus)
	{
		boolean fInActive = false;

		if (INACTIVE_STATUS.contains(flightStatus))
		{
			fInActive = true;
		}

		return fInActive;
	}

	protected boolean isFlightTerminated(String flightStatus)
	{
		boolean fTerminated = false;

		if (TERMINATED_STATUS.contains(flightStatus))
		{
			fTerminated = true;
		}

		return fTerminated;
	}	

	/**
	 * run reads mFlightId only when it updates the database, so a value set here counts only if
	 * run has not reached that step.
	 */
	public void setFlightId(String id) {
		mFlightId = id;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * No URL or no network just signals MSG_NORMAL. Otherwise run downloads and parses in a loop,
	 * then, for non-batch URLs, narrows the results, updates the database, fetches weather and
	 * finally messages the Handler.
	 */
	public void run() {
		if (mUrl == null) {
			if (mHandler != null)
				mHandler.sendEmptyMessage(MSG_NORMAL);
		}
		else {
			if (Util.checkNetwork(mCtx)) {
				// Per-run state is reset so the getters describe only this run.
				mRunning = true;
				mSuccess = false;
				mException = null;
				mExceptionType = EXCEPTION_TYPE_NONE;

				// The loop repeats only when the leading-zero retry below rewrites mUrl.
				while (true) {
					InputStream is = null;					
					HttpURLConnection conn = null;
					try {
						mCurrentQueryInfo = new StringBuilder(200);
						mCurrentQueryInfo.append(new Date()).append("\n");
						
						Log.d(LOG_TAG, "mUrl=" + mUrl);
						URL url = new URL(mUrl);

						mUrlParameters = url.getQuery();

						conn = (HttpURLConnection) url.openConnection();
						conn.setDoInput(true);
						conn.setRequestMethod("GET");
						// Compression is requested here; the response's Content-encoding header
						// decides below how the stream is unwrapped.
						conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
						
						conn.connect();
						is = conn.getInputStream();

						// A gzip or deflate Content-encoding is unwrapped here. Other encodings are
						// passed to the parser unchanged.
						if ((conn.getHeaderField("Content-encoding") != null) &&
								conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip")) {
							is = new GZIPInputStream(is);
						} else if ((conn.getHeaderField("Content-encoding") != null) &&
								conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("deflate")) {
							is = new InflaterInputStream(is);
						}
					}
					catch (Exception e)
					{
						// A retrieval failure leaves mException set, which makes the parse step
						// below skip this pass.
						mException = e;
						mExceptionType = EXCEPTION_TYPE_RETRIEVE;
						mExceptionUrl = mUrlParameters;
						e.printStackTrace();
					}

					try {
						if ((is != null) && (mException == null)) {

							// URLs containing "cfids" go to the batch parser, which reports its
							// own success; all others use a SAX parse, and success means only that
							// xr.parse returned without throwing.
							if (mUrl.contains("cfids"))
							{
								FvBatchParser parser = new FvBatchParser(is, mHandler);
								parser.parse();
								mSuccess = parser.getSuccess();
								mResults = parser.getFlightResults();
							}
							else
							{
								SAXParserFactory spf = SAXParserFactory.newInstance();
								SAXParser sp = spf.newSAXParser();

								XMLReader xr = sp.getXMLReader();

								// Do not resolve external entities; ignored if the parser lacks these features
								try {
									xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
									xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								}
								catch (SAXException e) {
								}

								// The last argument is true when the query string contains ":WMP";
								// the results are then read from FvXmlHandler's static getter.
								FvXmlHandler xmlHandler = new FvXmlHandler(mCtx, "", xr, null, mHandler, mUrlParameters.contains(":WMP"));

								xr.setContentHandler(xmlHandler);
								InputSource inSource = new InputSource(is);
								xr.parse(inSource);
								mSuccess = true;
								mResults = FvXmlHandler.getFlightResults();
							}
						}
					}
					catch (Exception e) 
					{
						mException = e;
						mExceptionType = EXCEPTION_TYPE_PARSE;
						mExceptionUrl = mUrlParameters;
						e.printStackTrace();
					}
					finally {
						// Stream and connection are released on every path; a failure while
						// closing is ignored.
						if (is != null) {
							try {
								is.close();
							}
							catch (Exception e) {
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
					}

					// No results for a flight number with a leading zero: drop the zero and retry
					if (((mResults == null) || (mResults.getNumFlights() <= 0)) &&
							(mUrl.matches("^.*acid=..0.*$"))) {
						// The regex needs "acid=" followed by two characters and a '0'. For
						// "acid=AA0123", substring(0, idx+7) keeps "acid=AA" and substring(idx+8)
						// drops the '0', giving "acid=AA123". Clearing the error lets the next
						// pass parse, and each pass drops one more zero.
						int idx = mUrl.indexOf("acid=");

						if (idx != -1) 
						{
							StringBuilder sb = new StringBuilder();

							sb.append(mUrl.substring(0, idx+7)).append(mUrl.substring(idx+8));
							mUrl = sb.toString();
							mException = null;
							mExceptionType = EXCEPTION_TYPE_NONE;
						}
						else
						{
							break;
						}
					} else {
						break;
					}
				}

				// isRunning reports false from here on, though the database and weather work below
				// still runs on this thread.
				mRunning = false;

				// Set only when the no-results branch marks the flight as past, which selects
				// MSG_RESULTS_UTIL.
				boolean send_results = false;

				// Batch ("cfids") queries skip narrowing, database updates and weather.
				if (!mUrl.contains("cfids"))
				{
					if ((mResults != null) && (mResults.getNumFlights() > 0)) {
						// If we get multiple results, go through each one to find the
						// one that most closely matches the departure date that was passed in
						// to the original constructor
						if ((mResults.getNumFlights() > 1) && (mDepSched != null)) {
							// Keeps the index whose departure is closest to mDepSched. For a 10:00
							// target, candidates at 08:00 and 11:00 differ by 2h and 1h, so index
							// 1 wins. Ties keep the earlier index, and unparseable times are
							// skipped.
							int deltaDate = 0;

							String schedDep = mResults.getFlight(deltaDate).getSchedDepart();
							Date deltaCalendar = null;

							try {
								deltaCalendar = Flight.SCHEDFORMAT.parse(schedDep);
							}
							catch (Exception e) {
								e.printStackTrace();
								deltaCalendar = null;
							}

							for (int i=0; i < mResults.getNumFlights(); ++i) {
								schedDep = mResults.getFlight(i).getSchedDepart();

								Date cal = null;

								try {
									cal = Flight.SCHEDFORMAT.parse(schedDep);
								}
								catch (Exception e) {
									e.printStackTrace();
									cal = null;
								}

								// If it's the best match so far, remember it
								if ((cal != null) &&
										((deltaCalendar == null) ||
												((Math.abs(cal.getTime() - mDepSched.getTime())) <
														(Math.abs(deltaCalendar.getTime() - mDepSched.getTime()))))) {
									deltaDate = i;
									deltaCalendar = cal;
								}
							}

							// From here on mResults holds just the closest flight.
							FlightResults newResults = new FlightResults();
							newResults.addFlight(mResults.getFlight(deltaDate));

							mResults = newResults;
						}

						// Create list of unique airports which will be used to 
						// fetch weather data
						Vector<String>  airports = new Vector<String>();				

						for (int i=0; i < mResults.getNumFlights(); ++i) {
							Flight f = mResults.getFlight(i);
							String airport_a = "";
							String airport_b = "";

							// The primary departure and arrival airports are preferred, with the
							// alternates as fallback.
							if (f.getDeparture() != null) {
								airport_a = f.getDeparture().getAirportCode();
							} else if (f.getAlternateDeparture() != null) {
								airport_a = f.getAlternateDeparture().getAirportCode();
							}
							if (f.getArrival() != null) {
								airport_b = f.getArrival().getAirportCode();
							} else if (f.getAlternateArrival() != null) {
								airport_b = f.getAlternateArrival().getAirportCode();
							}

							// Each summary line goes both to Util.log and to mCurrentQueryInfo.
							StringBuilder flightInfo = new StringBuilder();
							flightInfo.append(f.getAirlineCode())
							.append(f.getFlightNumber())
							.append(" ")
							.append(f.getFlightStatus());

							flightInfo.append(" ")
							.append(airport_a)
							.append("-")
							.append(airport_b);

							Util.log(mCtx, "FlightQuery", flightInfo.toString());
							mCurrentQueryInfo.append("\n").append(flightInfo.toString());

							flightInfo = new StringBuilder();
							flightInfo.append("  ").append("Scheduled Departure: ").append(f.getSchedDepart());

							Util.log(mCtx, "FlightQuery", flightInfo.toString());
							mCurrentQueryInfo.append("\n").append(flightInfo.toString());

							if (f.getAllDepartLabels() != null && !f.getAllDepartLabels().equals(""))
							{
								flightInfo = new StringBuilder();
								flightInfo.append("  ").append(f.getAllDepartLabels()).append(" ").append(f.getAllDepartData());

								Util.log(mCtx, "FlightQuery", flightInfo.toString());
								mCurrentQueryInfo.append("\n").append(flightInfo.toString());
							}

							flightInfo = new StringBuilder();
							flightInfo.append("  ").append("Scheduled Arrival: ").append(f.getSchedArrive());

							Util.log(mCtx, "FlightQuery", flightInfo.toString());
							mCurrentQueryInfo.append("\n").append(flightInfo.toString());

							if (f.getAllArriveLabels() != null && !f.getAllArriveLabels().equals(""))
							{
								flightInfo = new StringBuilder();
								flightInfo.append("  ").append(f.getAllArriveLabels()).append(" ").append(f.getAllArriveData());

								Util.log(mCtx, "FlightQuery", flightInfo.toString());
								mCurrentQueryInfo.append("\n").append(flightInfo.toString());
							}

							// Update the database flight information with the 
							// newly-fetched data
							FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);    	            	
							// The helper is opened outside the try, and it is closed after the try
							// whether or not the update failed.
							mDbHelper.open();

							long rowId = -1;

							try {
								Cursor c = null;

								// Rows are matched on departure airport, airline and flight
								// number, plus the API id when known, otherwise the scheduled
								// departure.
								if (mFlightId != null)
								{
									c = mDbHelper.fetchFlightByFlightId(airport_a, f.getAirlineCode(), f.getFlightNumber(), mFlightId);	
								}
								else
								{
									c = mDbHelper.fetchFlight(airport_a, f.getAirlineCode(), f.getFlightNumber(), f.getSchedDepart());
								}

								UtilFlight oldFlight = null;
								if (c != null) {
									try {
									// If there is a database entry for the search results, update it
									if (c.getCount() > 0) {
										c.moveToFirst();

										while (!c.isAfterLast())
										{
											rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
											Log.d(LOG_TAG, "Updating flight in database: " + f.getAirlineCode() + f.getFlightNumber());
											
											mDbHelper.updateFlight(rowId, f, null);
											oldFlight = new UtilFlight(c);        	                    	

											c.moveToNext();        		
										}                    	
									}
									
									} finally {
										c.close();
									}
								}

								// Generate alerts locally unless push messaging is available
								if (oldFlight != null) {
									if (!Util.isGCMCapable(mCtx)) {
										Util.generateAlerts(rowId, oldFlight, f, mCtx);
									}
									else {
										Log.d("FlightQuery", "run() - flight status has changed, not sending alert because C2DM is enabled, ");
									}
								}
							}
							catch (Exception e)
							{
								// Log the exception for later review
								updateExceptionLog(f.getAirlineCode() + f.getFlightNumber(), e);
								e.printStackTrace();
							}

							// Close the database
							mDbHelper.close();    						

							// Vector.contains keeps each airport code once.
							if (!airports.contains(airport_a)) 
								airports.add(airport_a);
							if (!airports.contains(airport_b))
								airports.add(airport_b);
						}

						// One weather request covers all airports; its strings are attached only
						// when getResult() is true.
						if (!mSkipWeather) {
							mWeather = new GetCombined7DaysWeatherForecast(mCtx, airports);
							mWeather.run();

							if (mWeather.getResult()) {
								for (int i=0; i < mResults.getNumFlights(); ++i) {
									Flight f = mResults.getFlight(i);
									String airport_a = "";
									String airport_b = "";

									if (f.getDeparture() != null) {
										airport_a = f.getDeparture().getAirportCode();
									} else if (f.getAlternateDeparture() != null) {
										airport_a = f.getAlternateDeparture().getAirportCode();
									}
									if (f.getArrival() != null) {
										airport_b = f.getArrival().getAirportCode();
									} else if (f.getAlternateArrival() != null) {
										airport_b = f.getAlternateArrival().getAirportCode();
									}

									f.setDepartWeather(mWeather.getWeatherString(airport_a));
									f.setArriveWeather(mWeather.getWeatherString(airport_b));
								}
							}
						}
					}

					else if ((mFlight != null)) {
						// Reached only for a stored flight when the query returned no flights.
						Log.d(LOG_TAG, "NO flights found for: " + mFlight.mAirline + mFlight.mFlightNumber);

						// If the flights arrival time is > 24 hours, and we didn't
						// find a result for it, then mark it as Past Flight
						if (isFlightPastTime(mFlight.mArriveCompareUtc, HOURS24)) {
							Log.d(LOG_TAG, "Flight is > 24 hours old and no results, marking past flight: " +
									mFlight.mAirline + mFlight.mFlightNumber);

							FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);

							try {
								mDbHelper.open();

								UtilFlight updatedFlight = mDbHelper.markFlightAsPast(mFlight.mApiId);

								if (updatedFlight != null) {
									// Set up to send UtilResults back to the UI so that it can refresh its
									// list
									mUtilResults = new ArrayList<UtilFlight>();
									mUtilResults.add(updatedFlight);

									send_results = true;
								}

							}
							catch (Exception e)
							{
								Log.e(LOG_TAG, "Exception marking flight > 24 hours old as Past Flight: " + mFlight.mAirline + mFlight.mFlightNumber, e);
							}
							finally {
								mDbHelper.close();
							}	                        	
						}
					}            
				}

				// stop() suppresses one final message; the flag is cleared on both branches so the
				// next run starts clean.
				if (mStopRequested) {
					mStopRequested = false;
				} else if (mHandler != null) {
					if (send_results) {
						mHandler.sendEmptyMessage(MSG_RESULTS_UTIL);
					} else {
						mHandler.sendEmptyMessage(MSG_NORMAL);
					}
				}

				mStopRequested = false;
			}
			else {
				// Offline is recorded only here and never reset by later runs of this instance.
				mOffline = true;

				if (mHandler != null)
					mHandler.sendEmptyMessage(MSG_NORMAL);
			}
		}
	}

	/**
	 * These getters read fields written by the query thread, so read them after the Handler
	 * message arrives.
	 */
	public FlightResults getResults() {
		return mResults;
	}

	public List<UtilFlight> getUtilResults() {
		return mUtilResults;
	}

	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * Does not interrupt the network or parsing; it only drops the final Handler message.
	 */
	public void stop() {
		mStopRequested = true;
	}

	public boolean getSuccess() {
		return mSuccess;
	}
	
	public boolean getOffline() {
		return mOffline;
	}	

	public Exception getException() {
		return mException;
	}

	public int getExceptionType() {
		return mExceptionType;
	}

	public String getExceptionURL() {
		return mExceptionUrl;
	}

	/**
	 * Builds "<today yyyyMMdd>_<acid>_<depap>_<depdate>" from the query string. Keys are
	 * lowercased but values are not, a missing key appears as "null", and a URL without '?' comes
	 * back unchanged. For "x?ACID=AA12&depap=JFK" the result ends "_AA12_JFK_null".
	 */
	public String getIdentifierFromUrl(String url)
	{
		StringBuilder query_id = new StringBuilder();

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		query_id.append(df.format(new Date())).append("_");

		HashMap<String, String> params = new HashMap<String, String>();    	        	    	

		String[] split_ary = url.split("\\?");

		if ((split_ary != null) && (split_ary.length >= 2)) {
			String[] parameters = split_ary[1].split("&");

			for (int i=0; i < parameters.length; ++i) {
				String[] vals = parameters[i].split("=");
				if (vals != null && vals.length >= 2) {
					params.put(vals[0].toLowerCase(), vals[1]);
				}
			}

			query_id.append(params.get("acid"));
			query_id.append("_");
			query_id.append(params.get("depap"));
			query_id.append("_");
			query_id.append(params.get("depdate"));

			url = query_id.toString();
		}	    		

		return url;
	}

	/**
	 * Today's alert count from the key "<yyyyMMdd>_alerts", or 0 if none.
	 */
	public int readFlightAlertLog()
	{
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);

		int res = settings.getInt(df.format(date) + "_alerts", 0);

		return res;
	}

	/**
	 * Replaces today's count rather than adding to it; commit writes synchronously.
	 */
	public void writeFlightAlertLog(int count)
	{

		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(df.format(date) + "_alerts", count);

		// Commit the edits
		editor.commit();
	}

	/**
	 * The key includes today's date, so each query's count starts again at 0 on a new day.
	 */
	public int readFlightLog(String url)
	{
		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);

		int res = settings.getInt(getIdentifierFromUrl(url), 0);

		return res;
	}

	public void writeFlightLog(String url, int count)
	{
		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(getIdentifierFromUrl(url), count);

		// Commit the edits
		editor.commit();
	}

	/**
	 * Increments the per-acid exception count and stores the stack trace in the slot chosen by the
	 * shared index. Because that index cycles across all flights, one acid's five slots can hold
	 * old traces or stay empty.
	 */
	public void updateExceptionLog(String acid, Exception e)
	{
		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);
		int count = settings.getInt(DB_EXCEPTION_COUNT + acid, 0);

		++count;

		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(DB_EXCEPTION_COUNT + acid, count);

		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));

		editor.putString(acid + "_" + DB_EXCEPTION_COUNT + String.valueOf(mExceptionIndex), sw.toString());

		// Commit the edits
		editor.commit();

		synchronized (FlightQuery.class) {
			// The index wraps after 4, giving five slots (0 to 4), the number readExceptionStacks
			// reads.
			if (mExceptionIndex == 4)
				mExceptionIndex = 0;
			else
				++mExceptionIndex;
		}

		Util.log(mCtx, "FlightQuery", "mExceptionIndex=" + mExceptionIndex);
	}

	public int readExceptionCount(String acid)
	{
		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);

		int count = settings.getInt(DB_EXCEPTION_COUNT + acid, 0);

		return count;		
	}

	/**
	 * Returns five entries, with an empty string for each slot never written for this id.
	 */
	public String[] readExceptionStacks(String id)
	{
		String[] stacks = new String[5];

		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);

		for (int i=0; i < 5; ++i)
		{
			stacks[i] = settings.getString(id + "_" + DB_EXCEPTION_COUNT + String.valueOf(i), "");
		}

		return stacks;
	}

	/**
	 * Stores the id in the current history slot and counts how often that slot was written; after
	 * slot 24 it wraps to 0, overwriting the oldest entry.
	 */
	protected void writeHistoryEntry(String id)
	{
		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);

		String historyCountIndex = HISTORY_COUNT + "_" + mHistoryIndex;

		int count = settings.getInt(historyCountIndex, 0);

		++count;

		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(historyCountIndex, count);
		editor.putString(HISTORY + mHistoryIndex, id);

		// Commit the edits
		editor.commit();

		if (mHistoryIndex >= QUERY_SAVE_COUNT - 1)
			mHistoryIndex = 0;
		else
			++mHistoryIndex;

		Util.log(mCtx, "FlightQuery", "mHistoryIndex=" + mHistoryIndex);
	}

	/**
	 * Entries come back in slot order, not oldest-first, with an empty string for unused slots.
	 */
	public String[] readQueryHistory()
	{
		String[] stacks = new String[QUERY_SAVE_COUNT];

		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);

		for (int i=0; i < QUERY_SAVE_COUNT; ++i)
		{
			stacks[i] = settings.getString(HISTORY + i, "");
		}

		return stacks;
	}

	/**
	 * Only Integer values are logged, so stack traces and history strings are skipped; the log tag
	 * gets "_free" in the free build.
	 */
	public void dumpFlightLogs()
	{
		SharedPreferences settings =
			mCtx.getSharedPreferences(LOGPREFS_NAME, Context.MODE_PRIVATE);

		Map<String, ?> lst = settings.getAll();

		if (lst != null) {
			Set<String> keys = lst.keySet();

			for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
				String key = it.next();
				if (lst.get(key) instanceof Integer) {
					int val = settings.getInt(key, 0);

					StringBuilder msg = new StringBuilder();

					msg.append(key).append(": ").append(val);

					String strLog = LOG_TAG;

					if (Util.isFree(mCtx)) strLog += "_free";

					Util.log(mCtx, strLog, msg.toString());
				}
			}
		}
	}

	/**
	 * Builds "?acid=<airline><number>&arrdate=yyyyMMdd" from the parsed arrival and passes it
	 * through Util.getQuery. The year is getYear()+1900, and month and day are zero-padded, so a 5
	 * March arrival ends in "0305". A parse failure propagates to the caller.
	 */
	public static String buildPreviousFlightQuery(Context ctx,
			String airlineCode,
			String flightNumber,
			String firstSchedArrive) throws Exception {
		StringBuilder fromUrl = new StringBuilder();
		fromUrl.append("?");

		fromUrl.append("acid=").append(airlineCode).append(flightNumber);

		Date fromDate = Flight.DATECOMPAREFORMAT.parse(firstSchedArrive);
		fromUrl.append("&arrdate=").append(fromDate.getYear()+1900);
		if ((fromDate.getMonth() + 1) < 10)
			fromUrl.append("0");
		fromUrl.append(fromDate.getMonth()+1);
		if (fromDate.getDate() < 10)
			fromUrl.append("0");
		fromUrl.append(fromDate.getDate());

		String query = Util.getQuery(ctx, fromUrl.toString(), true);

		Log.d("FlightQuery", "buildPreviousFlightQuery() url: " + query);

		return query;
	}    	    
}
