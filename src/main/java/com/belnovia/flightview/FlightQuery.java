package com.belnovia.flightview;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FlightQuery implements Runnable {
	public static final String LOGPREFS_NAME = "flightview_log.prefs";
    private static final String LOG_TAG = "FlightQuery";
    public static final int MSG_NORMAL = 0;
    public static final int MSG_PROGRESS = 1;
    public static final int MSG_RESULTS_UTIL = 2;
    public static final int MSG_RESULTS_MIXED = 3;
    public static final int VELOCITY_THRESHOLD = 800;
    public static final int ALERT_THRESHOLD = 3;
    public static final int EXCEPTION_TYPE_RETRIEVE = 0;
    public static final int EXCEPTION_TYPE_PARSE = 1;
    public static final int EXCEPTION_TYPE_NONE = -1;
    private static final String HISTORY = "history_";
    private static final String HISTORY_COUNT = "history_count";
    private static int QUERY_SAVE_COUNT = 25;
    private static final String DB_EXCEPTION_COUNT = "exception_";
    
    /**
     * 1000*60*60*24 = 86,400,000 ms.
     */
    protected static final long HOURS24 = 1000*60*60*24;
    protected static final long HOURS48 = HOURS24*2;
    
    /**
     * Matching is exact and case-sensitive, so entries must equal the status text as received.
     */
    protected static List<String> TERMINATED_STATUS = new ArrayList<String>(7);
    /**
     * Both spellings of the past status are listed, so either one stops refreshes.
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
    
	private Thread mThread = null;
	private Handler mHandler = null;
	private UtilFlight mFlight = null;
	private Context mCtx = null;
	private String mUrl = null;
	private String mUrlParameters = null;
	private Date mDepSched = null;
	private boolean mRunning = false; // is true while the query is running
	private FlightResults mResults = null;
	private List<UtilFlight> mUtilResults = null;
	private Weather mWeather = null;
	private boolean mSuccess = false;
	private Exception mException = null;
	private int mExceptionType = EXCEPTION_TYPE_NONE;
	private String mExceptionUrl = "";
	private boolean mOffline = false;
	private StringBuilder mCurrentQueryInfo = null;
	private boolean mSkipWeather = false;
	private boolean mStopRequested = false;
	private String mFlightId = null;
	
	// ring buffer positions for the logs kept in shared preferences
	private static int mExceptionIndex = 0;
	private static int mHistoryIndex = 0;
	
	Random rnd = new Random();
	
	public FlightQuery(Context ctx, String url, Handler handler, String schedDepart, FlightQueryInfo info) {
		if (schedDepart != null) {
			try {
				mDepSched = Flight.SCHEDFORMAT.parse(schedDepart);
			} catch (Exception e) {
				e.printStackTrace();
				mDepSched = null;
			}
		}
		init(ctx, url, handler, info);
	}
	
	public FlightQuery(Context ctx, String url, Handler handler, FlightQueryInfo info) {
		init(ctx, url, handler, info);
	}

	public FlightQuery(Context ctx, String url, Handler handler, String schedDepart) {
		if (schedDepart != null) {
			try {
				mDepSched = Flight.SCHEDFORMAT.parse(schedDepart);
			} catch (Exception e) {
				e.printStackTrace();
				mDepSched = null;
			}
		}
		init(ctx, url, handler);
	}

	public FlightQuery(Context ctx, String url, Handler handler,
			           String schedDepart, boolean skipWeather) {
		// Set before init() because with a null handler init() runs the query on this thread
		// before the constructor returns.
		mSkipWeather = skipWeather;
		if (schedDepart != null) {
			try {
				mDepSched = Flight.SCHEDFORMAT.parse(schedDepart);
			} catch (Exception e) {
				e.printStackTrace();
				mDepSched = null;
			}
		}
		init(ctx, url, handler);
	}
	
	public FlightQuery(Context ctx, String url, Handler handler, 
			           String schedDepart, String flightId, FlightQueryInfo info) 
	{
		// Assigned before init() for the same reason: a synchronous run() already reads mFlightId.
		mFlightId = flightId;
		if (schedDepart != null) {
			try {
				mDepSched = Flight.SCHEDFORMAT.parse(schedDepart);
			} catch (Exception e) {
				e.printStackTrace();
				mDepSched = null;
			}
		}
		init(ctx, url, handler, info);
	}
	
	public void init(Context ctx, String url, Handler handler) {
		mCtx = ctx;
		mUrl = url;
		mHandler = handler;
		
		// With no handler the query runs synchronously on the caller's thread, and results are
		// read afterwards through the getters.
		if (mHandler == null) {
			run();
		} else {
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	/**
	 * Tracking flights and searching for flights are subtly different in behavior. 
	 * Tracking has the added requirements that data must be retrieved from the database, 
	 * and there may be past-day events which need to be updated in the db.
	 * @param ctx
	 * @param url
	 * @param handler
	 * @param flightInfo
	 */
	public void init(Context ctx, String url, Handler handler, FlightQueryInfo flightInfo) {
		mCtx = ctx;
		mUrl = url;
		mHandler = handler;
		boolean query = false;
		
		// if flightInfo.mSearch is true, short-circuit and always go get results 
		// since it is a search rather than individual flight tracking via the screen
		if ( flightInfo.mSearch ) {
			Log.d(LOG_TAG, "Performing a flight search, always query");
			query = true;
		} else {

			// look up the tracked flight in the database
			mFlight = getFlightFromInfo(flightInfo);

			if (mFlight != null) {
				// the flight came from the database, use its scheduled departure
				try {
					if (mFlight.mSchedDepart != null) {
						mDepSched = Flight.SCHEDFORMAT.parse(mFlight.mSchedDepart);
					}
				} catch (Exception e) {
				}
			} // end if 

			// A non-empty API id replaces any flight id given to the constructor.
			if (flightInfo.mApiId != null && !flightInfo.mApiId.equals(""))
				mFlightId = flightInfo.mApiId;

			// if the possible tracking flight is marked as an inactive status, don't do any more refreshes on it
			if (mFlight != null) {
				Log.d(LOG_TAG, "Initializing for flight: "+mFlight.mAirline+mFlight.mFlightNumber);
			} else 
				Log.d(LOG_TAG, "Initializing for flight: "+mUrl);

			Log.d(LOG_TAG, "flight status="+flightInfo.mStatus);
			// The inactive check needs the database row. A flight missing from the database falls
			// through to the age check.
			if (mFlight != null && isFlightInActive(flightInfo.mStatus) ) {
				Log.d(LOG_TAG, "Flight is inactive based on its status: don't run any more refreshes on it");
			} else if ( isFlightPastTime(flightInfo.mArriveCompareUtc, HOURS48) ) {
				Log.d(LOG_TAG, "Flight is more than 48 hours old");
				FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
				try {
					db.open();
					// Terminated flights keep their final status. Only unfinished ones are
					// rewritten as "Past Flight".
					if ( !isFlightTerminated(flightInfo.mStatus) ) {
						// if the flight is not arrived, landed, cancelled, etc, mark it as "Past Flight" to stop querying it

						if ( flightInfo.mApiId != null ) 
							mFlight = db.markFlightAsPast(flightInfo.mApiId);
						else if ( flightInfo.mRowId != -1 )
							mFlight = db.markFlightAsPast(flightInfo.mRowId);
					}

					// for callback purposes, we want to display updated database results
					if ( mFlight != null ) {
						mUtilResults = new ArrayList<UtilFlight>();
						mUtilResults.add(mFlight);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Exception marking flight > 48 hours old as Past Flight", e);
				} finally {
					db.close();
				}
			} else {
				query = true; // default startup case
			}

		}

		if (query) {
			Log.d(LOG_TAG, "init() - Flight is active - Run query");
			if (mHandler == null) {
				run();
			} else {
				mThread = new Thread(this); 
				mThread.start();
			}
		} else {
			Log.d(LOG_TAG, "init() - Flight is inactive - NO query");
			if ( mHandler != null ) {
				mHandler.sendEmptyMessage(MSG_RESULTS_UTIL);
			}
		}
	}

	/**
	 * Returns null when neither id is usable or the lookup throws.
	 */
	public UtilFlight getFlightFromInfo(FlightQueryInfo flightInfo) {
		UtilFlight flight = null;
		
		Cursor c = null;
		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		try {
			db.open();
			if ( flightInfo.mApiId != null ) {
				c = db.fetchFlight(flightInfo.mApiId);
			} else if ( flightInfo.mRowId != -1 ) {
				c = db.fetchFlight(flightInfo.mRowId);
			}
			if ( c != null ) {
				flight = new UtilFlight(c);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception retrieving flight", e);
		} finally {
			if (c != null) c.close();
			db.close();
		}  
		return flight;
	}
	
	/**
	 * Checks whether the arrive compare utc lies more than the given time period in the past.
	 * @param arriveCompareUtc
	 * @param time How far back in the past the arrive time can be, ex. 24 hours
	 */
	protected boolean isFlightPastTime(String arriveCompareUtc, long time) {
		return Util.isFlightPastTime(arriveCompareUtc, time);
	}
	
	protected boolean isFlightInActive(String status) {
		return INACTIVE_STATUS.contains(status);
	}
	
	protected boolean isFlightTerminated(String status) {
		return TERMINATED_STATUS.contains(status);
	}
	
	public void setFlightId(String id) {
		mFlightId = id;
	}
	
	/**
	 * run() reads mHandler only when it finishes, so a handler set during a query receives that
	 * query's message.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void run() {
		// With no URL the caller gets MSG_NORMAL with no results, and mRunning never becomes true.
		if (mUrl == null) {
			if (mHandler != null)
				mHandler.sendEmptyMessage(MSG_NORMAL);
			return;
		}
		
		// if there's no network, don't bother with one attempt
		if ( !Util.checkNetwork(mCtx) ) {
			mOffline = true;
			if (mHandler != null)
				mHandler.sendEmptyMessage(MSG_NORMAL);
			return;
		} 
		
		mRunning = true;
		mSuccess = false;
		mException = null;
		mExceptionType = EXCEPTION_TYPE_NONE;
		InputStream is = null;
		HttpURLConnection urlConn = null;
		while (true) {
			is = null;
			urlConn = null;
			mException = null;
			mExceptionType = EXCEPTION_TYPE_NONE;
			try {
				// Rebuilt on every pass, so only the last attempt's timestamp survives.
				mCurrentQueryInfo = new StringBuilder(200);
				mCurrentQueryInfo.append(new Date()).append("\n");
				Log.d(LOG_TAG, "mUrl=" + mUrl);
				URL url = new URL(mUrl);
				mUrlParameters = url.getQuery();
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setDoInput(true);
				urlConn.setRequestMethod("GET");
				
				// Accept gzip and deflate
				urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");				
				urlConn.connect();
				is = urlConn.getInputStream();
	
				// if the returned input stream is gzip, need to wrap it so it will be decoded
				if((urlConn.getHeaderField("Content-encoding") != null) && 
						urlConn.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip")) {
					is = new GZIPInputStream(is);
				} else if ((urlConn.getHeaderField("Content-encoding") != null) &&
						urlConn.getHeaderField("Content-encoding").trim().toLowerCase().equals("deflate")) {
					is = new InflaterInputStream(is);
				}
				
			} catch (Exception e) {
				mException = e;
				mExceptionType = EXCEPTION_TYPE_RETRIEVE;
				// Only the query string is recorded, not the host or path.
				mExceptionUrl = mUrlParameters;
				e.printStackTrace();
			}
			try {
				// Parsing is skipped when the connection step failed, so mExceptionType then stays
				// EXCEPTION_TYPE_RETRIEVE.
				if (is != null && mException == null) {
					// A URL containing "cfids" selects the batch parser. The same test later skips
					// the database and weather steps.
					if (mUrl.contains("cfids")) { // batch results
						FvBatchParser p = new FvBatchParser(is, mHandler);
						p.parse();
						mSuccess = p.getSuccess();
						mResults = p.getFlightResults();

					} else { // regular, non-batch results
						SAXParserFactory spf = SAXParserFactory.newInstance();
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// do not resolve external entities in the server response
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						FvXmlHandler h = new FvXmlHandler(mCtx, "", xr, null, mHandler, mUrlParameters.contains(":WMP"));
						xr.setContentHandler(h);
						xr.parse(new InputSource(is));
						// Success here means the parse finished, even when it found zero flights.
						mSuccess = true;
						// The results come from the handler class's static accessor, not from the
						// instance h.
						mResults = FvXmlHandler.getFlightResults();
					} // end if batch
				}
			} catch (Exception e) {
				mException = e;
				mExceptionType = EXCEPTION_TYPE_PARSE;
				mExceptionUrl = mUrlParameters;
				e.printStackTrace();
			} finally {
				try {
					if (is != null) is.close();
				} catch (Exception e) {
				}
				if (urlConn != null) urlConn.disconnect();
			}
			// The loop retries only while a pass found no flights and the URL still has a zero as
			// the third character after "acid=". Otherwise the first pass ends it.
			if ( (mResults != null && mResults.getNumFlights() > 0)  
					|| !mUrl.matches("^.*acid=..0.*$") )
				break;
			int acidIndex = mUrl.indexOf("acid=");
			if (acidIndex == -1)
				break;
			// no results: drop the leading zero of the flight number and try again
			mUrl = mUrl.substring(0, acidIndex + 7) + mUrl.substring(acidIndex + 8);
		}
		
		mRunning = false;
		
		boolean alternate = false;
		
		// Batch ("cfids") results skip nearest-date selection, the database updates and the
		// weather lookup. Here they are just parsed into mResults.
		if ( !mUrl.contains("cfids") && mResults != null && mResults.getNumFlights() > 0 ) {
			
			// if there is more than 1 result in the flight search for normal, non-batch results,
			// we're looking for an EXACT match on either airline and flight number and departure date,
			// so get the result with the dep date that is closest to the sched date we passed in, if we passed one
			if (mResults.getNumFlights() > 1 && mDepSched != null) {
				String schedDep = mResults.getFlight(0).getSchedDepart();
				Date day = null;
				try {
					day = Flight.SCHEDFORMAT.parse(schedDep);
				} catch (Exception e1) {
					e1.printStackTrace();
					day = null;
				}
				
				int index = 0;
				for (int x = 0; x < mResults.getNumFlights(); x++) {
					schedDep = mResults.getFlight(x).getSchedDepart();
					Date newDay = null;
					try {
						newDay = Flight.SCHEDFORMAT.parse(schedDep);
					} catch (Exception e) {
						e.printStackTrace();
						newDay = null;
					}
					// Results whose departure cannot be parsed never win, but they replace a
					// starting candidate that was itself unparseable.
					if (newDay != null) {
						if (day == null ||
								Math.abs(newDay.getTime() - mDepSched.getTime()) <
								Math.abs(day.getTime() - mDepSched.getTime())) 
						{
							day = newDay;
							index = x;
						}
					}
				}

				// From here on mResults holds exactly one flight.
				FlightResults r = new FlightResults();
				r.addFlight(mResults.getFlight(index));
				mResults = r;
			} // end if num > 1

			Flight f = null;
			// gather list of unique airport codes from result
			Vector<String> codes = new Vector<String>();
			for (int x = 0; x < mResults.getNumFlights(); x++) {
				f = mResults.getFlight(x);
				
				// Stays empty when the flight has neither a primary nor an alternate airport. The
				// empty code is still used in the lookup and added to codes.
				String sDep = "";
				String sArr = "";
				if (f.getDeparture() != null)
					sDep = f.getDeparture().getAirportCode();
				else if (f.getAlternateDeparture() != null)
					sDep = f.getAlternateDeparture().getAirportCode();
				if (f.getArrival() != null)
					sArr = f.getArrival().getAirportCode();
				else if (f.getAlternateArrival() != null)
					sArr = f.getAlternateArrival().getAirportCode();
				
				StringBuilder sb = new StringBuilder()
					.append(f.getAirlineCode())
					.append(f.getFlightNumber())
				    .append(" ")
				    .append(f.getFlightStatus())
				    .append(" ")
				    .append(sDep)
				    .append("-")
				    .append(sArr);
				
				Util.log(mCtx, "FlightQuery", sb.toString());
				mCurrentQueryInfo.append("\n").append(sb.toString());
				
				sb = new StringBuilder().append("  ").append("Scheduled Departure: ")
					.append(f.getSchedDepart());
				
				Util.log(mCtx, "FlightQuery", sb.toString());
				mCurrentQueryInfo.append("\n").append(sb.toString());
				
				if ( f.getAllDepartLabels() != null && !f.getAllDepartLabels().equals("") ) {
					sb = new StringBuilder().append("  ").append(f.getAllDepartLabels())
								.append(" ").append(f.getAllDepartData());
					Util.log(mCtx, "FlightQuery", sb.toString());
					mCurrentQueryInfo.append("\n").append(sb.toString());
				}
				
				sb = new StringBuilder().append("  ").append("Scheduled Arrival: ")
						.append(f.getSchedArrive());
				Util.log(mCtx, "FlightQuery", sb.toString());
				mCurrentQueryInfo.append("\n").append(sb.toString());
				
				if ( f.getAllArriveLabels() != null && !f.getAllArriveLabels().equals("") ) {
					sb = new StringBuilder().append("  ").append(f.getAllArriveLabels())
							.append(" ").append(f.getAllArriveData());
					Util.log(mCtx, "FlightQuery", sb.toString());
					mCurrentQueryInfo.append("\n").append(sb.toString());
				}				
				
				// check if it's in the db

				FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
				db.open();
				long rowId = -1;
				UtilFlight previous = null;
				Cursor c = null;
				try {
					if (mFlightId != null) {
						c = db.fetchFlightByFlightId(sDep, 
								     f.getAirlineCode(), 
				                     f.getFlightNumber(), 
				                     mFlightId);
					} else {
						c = db.fetchFlight(sDep, 
							     f.getAirlineCode(), 
								f.getFlightNumber(), 
								f.getSchedDepart());
					}
					if (c != null) {
						// Every matching row is updated. rowId and previous end up describing the
						// last row the cursor visits.
						if (c.getCount() > 0) { // already exists in db, update instead
							for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
								rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
								
								Log.d(LOG_TAG, "Updating flight in database: " + f.getAirlineCode() + f.getFlightNumber());
								db.updateFlight(rowId, 
										        f, 
										        null);
								
								// for updating, we want a reference to the OLD flight details, so capture the previous 
								// state in a simple POJO
								previous = new UtilFlight(c);
								
							} // end for
						} // end if count > 0
						c.close();
					} // end if c != null	
					
					// Alerts come only from rows that already existed. A result with no matching
					// row is not stored here.
					if ( previous != null ) {
						// if push messaging is not available, generate the alerts locally
						if (!Util.isFcmCapable(mCtx)) {
							Util.generateAlerts(rowId, previous, f, mCtx);			        	
						} else {
							Log.d("FlightQuery", "run() - flight status has changed, not sending alert because C2DM is enabled, ");
						}
					} // end if previous != null
					
				} catch (Exception e) {
					// A failure is recorded per flight, and the loop goes on with the next result.
					updateExceptionLog(f.getAirlineCode() + f.getFlightNumber(), e);
					e.printStackTrace();
					if (c != null && !c.isClosed()) c.close();
				}
				db.close();
							
				// add unique arrival and departure codes to list
				if (!codes.contains(sDep))
					codes.add(sDep);
				if (!codes.contains(sArr))
					codes.add(sArr);
			} // end loop through flight search results
			
			if ( !mSkipWeather ) {
				// retrieve the weather for the flight
				mWeather = new GetCombined7DaysWeatherForecast(mCtx, codes);
				// The forecast is fetched on whatever thread run() is on: the worker thread when
				// there is a handler, the caller otherwise.
				mWeather.run(); // runs on the current thread
				
				Weather w = mWeather;
				if (w != null && w.getResult()) {
					for (int x = 0; x < mResults.getNumFlights(); x++) {
						Flight fl = mResults.getFlight(x);
						
						// if the airport code is null, retrieve alternate airport code
						String sDepCode = "";
						if (fl.getDeparture() != null)
							sDepCode = fl.getDeparture().getAirportCode();
						else if (fl.getAlternateDeparture() != null)
							sDepCode = fl.getAlternateDeparture().getAirportCode();
						
						String sArrCode = "";
						if (fl.getArrival() != null)
							sArrCode = fl.getArrival().getAirportCode();
						else if (fl.getAlternateArrival() != null)
							sArrCode = fl.getAlternateArrival().getAirportCode();
						
						fl.setDepartWeather(w.getWeatherString(sDepCode));
						fl.setArriveWeather(w.getWeatherString(sArrCode));
					}
				} // end if w 
			} // end if !mSkipWeather
		} else if ( !mUrl.contains("cfids") && mFlight != null ) {
			Log.d(LOG_TAG, "NO flights found for: "+mFlight.mAirline+mFlight.mFlightNumber);
			
			if (isFlightPastTime(mFlight.mArriveCompareUtc, HOURS24)) {
				// mark the flight as past so it's no longer queried
				Log.d(LOG_TAG, "Flight is > 24 hours old and no results, marking past flight: "+mFlight.mAirline+mFlight.mFlightNumber);
				FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
				try {
					db.open();
					UtilFlight mySuperFlight = db.markFlightAsPast(mFlight.mApiId);

					// in order to ensure that these UI updates occur on the UI thread, add the utilflight to
					// a separate list and use a different callback message
					if ( mySuperFlight != null ) {
						mUtilResults = new ArrayList<UtilFlight>();
						mUtilResults.add(mySuperFlight);
						// alternate makes the callback MSG_RESULTS_UTIL, which tells the receiver
						// to read getUtilResults() instead of getResults().
						alternate = true;
					} // end if 
				} catch (Exception e) {
					Log.e(LOG_TAG, "Exception marking flight > 24 hours old as Past Flight: "+mFlight.mAirline+mFlight.mFlightNumber, e);
				} finally {
					db.close();
				} 
			} 
		}
		
		// stop() only suppresses the callback. The network call, the database updates and the
		// weather lookup have all run by this point.
		if (mStopRequested) {
			mStopRequested = false;
		} else {
			if (mHandler != null) {
				if ( alternate ) {
					mHandler.sendEmptyMessage(MSG_RESULTS_UTIL);
				} else {
					mHandler.sendEmptyMessage(MSG_NORMAL);
				}
			}
		}
		mStopRequested = false;
	}
	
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
	 * The running query is not interrupted.
	 */
	public void stop() {
		// A flag is set so that at the end of the run
		// method, instead of handler callback being called, it is not called
		// and the flag is reset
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
	 * Parameter names are lower-cased but values are not. A pair without "=" is ignored, and a
	 * missing parameter appears as "null". A URL without "?" is returned unchanged, with no date
	 * prefix.
	 */
	public String getIdentifierFromUrl(String url) {
		// produces identifiers of the form <current date>_<acid>_<depap>_<depdate>,
		// ex. 20100715_KAL51_ICN_20100801
		StringBuilder sb = new StringBuilder()
			.append(new SimpleDateFormat("yyyyMMdd").format(new Date()))
			.append("_");
		
		Map<String,String> params = new HashMap<String,String>();
		String[] parts = url.split("\\?");
		if (parts.length >= 2) {
			parts = parts[1].split("&");
			for (int x = 0; x < parts.length; x++) {
				String[] vals = parts[x].split("=");
				if (vals.length >= 2)
					params.put(vals[0].toLowerCase(), vals[1]);
			}
			
			sb.append(params.get("acid"))
				.append("_")
				.append(params.get("depap"))
				.append("_")
				.append(params.get("depdate"));
			return sb.toString();
		} else {
			return url;
		}
	}
	
	/**
	 * The key includes today's date, so the count starts at 0 each day. Earlier days' keys remain
	 * in the file.
	 */
	public int readFlightAlertLog() {
		Date d = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		return settings.getInt(df.format(d) + "_alerts", 0);
	}
	public void writeFlightAlertLog(int num) {
		Date d = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(df.format(d) + "_alerts", num);
		editor.commit();
	}
	
	public int readFlightLog(String url) {
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		return settings.getInt(getIdentifierFromUrl(url), 0);
	}
	
	public void writeFlightLog(String url, int num) {
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(getIdentifierFromUrl(url), num);
		editor.commit();
	}
	
	/**
	 * Stack traces go into five slots (0 to 4) per flight. The slot index is shared by all
	 * flights, so one flight's slots fill out of order when others fail in between.
	 */
	public void updateExceptionLog(String airlineCodeAndFlightNumber, Exception e) {

		// increment the total number of exceptions
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		int cnt = settings.getInt(DB_EXCEPTION_COUNT + airlineCodeAndFlightNumber, 0);
		cnt++;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(DB_EXCEPTION_COUNT + airlineCodeAndFlightNumber, cnt);
		
		// write the exception record
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		editor.putString(airlineCodeAndFlightNumber + "_exception_" + String.valueOf(mExceptionIndex), sw.toString());

		if (mExceptionIndex == 4) { 
			mExceptionIndex = 0;
		} else {
			mExceptionIndex++;
		}
		editor.commit();
		Util.log(mCtx, "FlightQuery", "mExceptionIndex=" + mExceptionIndex);
	}
	
	public int readExceptionCount(String airlineCodeAndFlightNumber) {
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		return settings.getInt(DB_EXCEPTION_COUNT + airlineCodeAndFlightNumber, 0);
	}
	
	/**
	 * Slots never written come back as "". Array order is slot order, not time order.
	 */
	public String[] readExceptionStacks(String airlineCodeAndFlightNumber) {
		String[] retValue = new String[5];
		
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		
		for (int x = 0; x < 5; x++) {
			retValue[x] = settings.getString(airlineCodeAndFlightNumber + "_exception_" + String.valueOf(x), "");
		}

		return retValue;
	}
	
	/**
	 * Keeps the last QUERY_SAVE_COUNT (25) entries in slots 0 to 24. "history_count_<slot>" counts
	 * how often each slot has been written.
	 */
	protected void writeHistoryEntry(String call) {
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		int cnt = settings.getInt(HISTORY_COUNT + "_" + mHistoryIndex, 0);
		cnt++;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(HISTORY_COUNT + "_" + mHistoryIndex, cnt);
		editor.putString(HISTORY + mHistoryIndex, call);
		if (mHistoryIndex == QUERY_SAVE_COUNT - 1) {
			mHistoryIndex = 0;
		} else {
			mHistoryIndex++;
		}
		editor.commit();
		
		Util.log(mCtx, "FlightQuery", "mHistoryIndex=" +mHistoryIndex);
	}
	
	public String[] readQueryHistory() {
		String[] retValue = new String[QUERY_SAVE_COUNT];
		
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
		for (int x = 0; x < QUERY_SAVE_COUNT; x++) {
			retValue[x] = settings.getString(HISTORY + x, "");
		}
		
		return retValue;
	}
	
	// Logging some important stuff via a shared preference
    public void dumpFlightLogs() {
		SharedPreferences settings = mCtx.getSharedPreferences(LOGPREFS_NAME, 0);
    	Map<String,?> keys = settings.getAll();
    	if (keys != null) {
    		for(String key: keys.keySet()){
    			Object o = keys.get(key);
    			if (o instanceof Integer) {
    				int num = settings.getInt(key, 0);
    				StringBuilder sb = new StringBuilder().append(key).append(": ").append(num);
    				String tag = "FlightQuery";
    				if (Util.isFree(mCtx)) {
    					tag += "_free";
    				}
    				Util.log(mCtx, tag, sb.toString());
    			}
    		}
    	}
    }

	/**
	 * Builds "?acid=<airline><number>&arrdate=yyyyMMdd" from the scheduled departure. The parsed
	 * year is discarded and replaced with the current one. For example, "Dec 31" queried in
	 * January 2011 gives arrdate=20101231.
	 */
	public static String buildPreviousFlightQuery(Context ctx, String airlineCode, String depNumber, String schedDepartDateStr) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("?acid=").append(airlineCode).append(depNumber);
		
		Date schedDepartDate = Flight.SCHEDFORMAT.parse(schedDepartDateStr); 
		Date now = new Date();

		// assign the current year to the scheduled date; a December flight queried
		// in January is taken to belong to the previous year
		if ( now.getMonth() == 0 && schedDepartDate.getMonth() == 11) {
			// Date.getYear() is the year minus 1900, and months are 0 to 11, hence the +1900 and
			// +1 below.
			schedDepartDate.setYear(now.getYear() - 1);
		} else {
			schedDepartDate.setYear(now.getYear());
		}

		sb.append("&arrdate=").append(schedDepartDate.getYear()+1900);
		// Month and day are padded to two digits, for example 5 becomes "05".
		if ( (schedDepartDate.getMonth()+1) < 10 )
			sb.append("0");
		sb.append(schedDepartDate.getMonth()+1);

		if ( schedDepartDate.getDate() < 10 )
			sb.append("0");
		sb.append(schedDepartDate.getDate());

		String url = Util.getQuery(ctx, sb.toString(), true);
		Log.d(LOG_TAG, "buildPreviousFlightQuery() url: " + url);
		return url;
	} // end buildPreviousFlightQuery()
	
	/**
	 * Builds "?acid=<airline><number>&depdate=yyyyMMdd" in local time. For example, August 1, 2010
	 * gives depdate=20100801.
	 */
	public static String buildFlightQuery(Context ctx, String airline, String flightNumber, Date depDate) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("?acid=").append(airline).append(flightNumber);
		sb.append("&depdate=").append(depDate.getYear()+1900);
		if ( (depDate.getMonth()+1) < 10 )
			sb.append("0");
		sb.append(depDate.getMonth()+1);
		
		if ( depDate.getDate() < 10 )
			sb.append("0");
		sb.append(depDate.getDate());

		String url = Util.getQuery(ctx, sb.toString(), true);
		Log.d(LOG_TAG, "buildPreviousFlightQuery() url: " + url);
		return url;
	} // end buildFlightQuery()
	
} // end class
