/*
 * Refreshes the app's server-provided control data. The constructor uses the database's
 * controlversion field as a lock, so a second caller skips while an update is in progress. run()
 * then requests the control XML, stores a few preference values from it, and downloads the airline
 * and airport data sets when their revisions exceed the stored ones. A ClientControl built from
 * the parsed nodes supplies the messages, airlines and airports that FlightViewDbHelper writes.
 * run() always resets the lock to "1.0", records lastcheck on success or after repeated failures,
 * and counts failures in AppPreferences. When a Handler is given, the work runs on a new thread
 * and an empty message 0 signals the end.
 */
package com.belnovia.flightview_free;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.belnovia.common.AppPreferences;
import com.belnovia.controlxml.ClientControl;
import com.belnovia.fvxml.Flight;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Instances start their own work from the constructor, so callers construct one and then read
 * getResult() once it has finished.
 */
public class UpdateClientControl implements Runnable {

	/**
	 * Values left in mResult: ERROR for a failed parse or any exception in run(), ALREADY when the
	 * constructor finds another update in progress, GIVEUP when a failure reaches the retry limit,
	 * and SUCCESS otherwise.
	 */
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_ALREADY = -2;
	public static final int RESULT_GIVEUP = -3;
	public static final int RESULT_SUCCESS = 0;
	
	private Context mCtx = null;
	private Handler mHandler = null;
	/**
	 * Starts at 0, which equals RESULT_SUCCESS, so it stays that way when the control table has no
	 * row and run() never starts.
	 */
	private int mResult;

	/**
	 * Built in run() from the parsed control, airlines and airports nodes; the constructor's local
	 * cursor of the same name shadows it.
	 */
	private ClientControl control = null;
	private FlightViewDbHelper mDbHelper = null;

	/**
	 * Value read at construction; run() writes it back when the control XML parses to null.
	 */
	private String mControlVersion = null;

	/**
	 * Claims the lock when controlversion does not start with "updating", or has already grown to
	 * "updating" plus eight dots, and then starts run(); any other value counts as a busy update,
	 * gets one more dot and is skipped. Example: a stuck "updating" is skipped eight times,
	 * becoming "updating........", and the ninth construction starts a new run.
	 */
	public UpdateClientControl(Context ctx, Handler handler) {

		mCtx = ctx;
		mHandler = handler;


		if (mDbHelper == null) {
			mDbHelper = new FlightViewDbHelper(mCtx);
			mDbHelper.open();
		}

		// An empty control table skips both branches, so no update starts and the cursor is closed
		// below.
		Cursor control = mDbHelper.fetchControl();
		if (control != null && control.getCount() > 0) {
			mControlVersion = control.getString(control.getColumnIndexOrThrow("controlversion"));

			if (mControlVersion != null && (!mControlVersion.startsWith("updating") || mControlVersion.startsWith("updating........"))) {

				// Wasn't updating, set to "updating"
				// Next one will see this and skip still trying to update
				mDbHelper.updateControl("controlversion", "updating");

				// The cursor and helper are closed before run() because run() opens its own
				// helpers and may execute on another thread.
				control.close();
				control = null;

				mDbHelper.close();
				mDbHelper = null;
				
				// Without a handler, run() executes on the caller's thread, so the constructor
				// returns only after the network work and getResult() is already final.
				if (mHandler == null) {
					this.run();
				} 
				else {
					// Thread, since we'll be making network calls
					Thread thread =  new Thread(this);
					thread.start();
				}
				
			}
			else {
				// update is already running
				// don't start another
				mResult = RESULT_ALREADY;
						
				
				Util.log(ctx, "UpdateClientControl","Attempting to update control file when update is already occurring - " + mControlVersion + ".");

				// Adding "." on each update so we will eventually run one if we get stuck on updating
				mDbHelper.updateControl("controlversion", mControlVersion + ".");

				control.close();
				control = null;

				mDbHelper.close();
				mDbHelper = null;

				
				// The handler is still signalled, so a caller waiting for completion is released
				// even though nothing ran.
				if (mHandler != null) 
					mHandler.sendEmptyMessage(0);
			}
		}

		
		// Reached in the empty-table case, where the cursor was not closed in either branch.
		if (control != null) {
			control.close();
		}

		
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	/**
	 * Any exception from the network, parsing or number conversion lands in the catch as
	 * RESULT_ERROR, and the finally block always releases the lock and updates the error count.
	 */
	public void run() {
		Log.d("UpdateClientControl", "run() - begin");
		
		final String TAG = "UpdateClientControl";
    	
    	Document airlinesXML = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		HttpURLConnection airlinesConn = null;
		InputStream airlinesIs = null;
		HttpURLConnection airportsConn = null;
		InputStream airportsIs = null;

		try {

			StringBuilder airlinesUri;
			URL airlinesUrl;
			DocumentBuilderFactory airlinesDbF;
			DocumentBuilder airlinesDb;
			
			Document airportsXML = null;
			
			StringBuilder airportsUri;
			URL airportsUrl;
			DocumentBuilderFactory airportsDbF;
			DocumentBuilder airportsDb;
			

			
			// The app version is appended right after the base resource string and again as av; ae
			// is FV plus F for the free build or E for elite, with nothing added otherwise.
			StringBuilder uri = new StringBuilder(mCtx.getString(R.string.controlxml_url));
			uri.append(Util.getAppVersion(mCtx));

			uri.append("&dv=").append(android.os.Build.PRODUCT); 
			uri.append("&os=android_").append(android.os.Build.VERSION.SDK_INT);
			uri.append("&av=").append(Util.getAppVersion(mCtx));
			uri.append("&ae=FV");
			if (Util.isFree(mCtx)) 
				uri.append("F");
			else if (Util.isElite(mCtx))
				uri.append("E");
			
			uri.append("&ls=");
			boolean gps_enabled = false;
			boolean network_enabled = false;

			if (0 == 0) {

				LocationManager lm = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
				// A provider check that throws is treated as disabled, leaving its flag false.
				try {
					gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch (Exception ex) {}
				try {
					network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				} catch (Exception ex) {}

			}
			
			// ls is Y when either provider is enabled, and N only when both are off or could not
			// be queried.
			if (gps_enabled || network_enabled) {
				uri.append("Y");
			}
			else {
				uri.append("N");
			}
			
			uri.append("&lang=").append(Locale.getDefault().getLanguage());
			uri.append("&reg=").append(Locale.getDefault().getCountry());

			uri.append("&lgn=");
			if (Util.loggedIn(mCtx)) {
				uri.append("Y");
			} else {
				uri.append("N");
			}

			URL url = new URL(uri.toString());
			System.out.println("CONTROLXML: " + url.toString());
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.connect();

			is = conn.getInputStream();

			DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbF.newDocumentBuilder();


			// A parse that returns null is handled in the else branch below; a parse failure
			// instead throws into the catch.
			Document d2 = db.parse(is);
			if (d2 != null) {
				
				mResult = RESULT_SUCCESS;								
				
				String airlinesVersion = null;
				String airlinesUrlString = null;
				String airportsVersion = null;
				String airportsUrlString = null;
				Node airlinesNode = null;
				Node airportsNode = null;
				

				// Walks the top-level nodes to the fvClientControl element and leaves n2 on it; if
				// none matches, n2 ends on the last top-level node, or on null for an empty
				// document, and that value still reaches ClientControl.
				Node n2 = d2.getFirstChild();
				Node nEnd = d2.getLastChild();
				while (n2 != null) {
					if (n2.getNodeName().equals("fvClientControl")) {
						Node n2Sub = n2.getFirstChild();
						Node n2SubEnd = n2.getLastChild();
						while (n2Sub != null) {
							if (n2Sub.getNodeName().equals("xconfig")) {
								Node n3 = n2Sub.getFirstChild();
								while (n3 != null) {
									// Each add needs key and value attributes. A missing attribute
									// makes getNodeValue throw, and a non-numeric value makes
									// parseInt throw, either of which aborts the whole update as
									// an error. Unknown keys are ignored.
									if (n3.getNodeName().equals("add")) {
										Node keyNode = n3.getAttributes().getNamedItem("key");
										Node valueNode = n3.getAttributes().getNamedItem("value");

										String key = keyNode.getNodeValue();
										String value = valueNode.getNodeValue();

										// parse here
										if (key.equals("FVUA_ProfileRequestIntervalMinimumSeconds")) {
											int intValue = Integer.parseInt(value);
											
											// Each recognized key reads, edits and writes back the
											// full preference object, so there is one write per
											// key.
											Util.FVPreferences fvp = Util.readPreferences(mCtx);
											fvp.mProfileRequestIntervalMinimumSeconds = intValue;
											Util.writePreferences(mCtx, fvp);
										}
										else if (key.equals("FVUA_ProfileAttemptIntervalMinimumSeconds")) {
											int intValue = Integer.parseInt(value);
											
											Util.FVPreferences fvp = Util.readPreferences(mCtx);
											fvp.mProfileAttemptIntervalMinimumSeconds = intValue;
											Util.writePreferences(mCtx, fvp);
										}
										else if (key.equals("FVUA_ProfileAttemptCountMaximum")) {
											int intValue = Integer.parseInt(value);
											
											Util.FVPreferences fvp = Util.readPreferences(mCtx);
											fvp.mProfileAttemptCountMaximum = intValue;
											Util.writePreferences(mCtx, fvp);
										}
										else if (key.equals("FVItin_AutoSyncSeconds")) {
											int intValue = Integer.parseInt(value);
											
											Util.FVPreferences fvp = Util.readPreferences(mCtx);
											fvp.mItinAutoSyncSeconds = intValue;
											Util.writePreferences(mCtx, fvp);
										}
										
										
									}

									n3 = n3.getNextSibling();
								}
							}
							else if (n2Sub.getNodeName().equals("dataSet")) {

								// A dataSet names its list in the set attribute and carries url
								// and revision; a missing attribute leaves the matching variable
								// null, which later blocks that download.
								Node idNode = n2Sub.getAttributes().getNamedItem("set");
								if (idNode != null && idNode.getNodeValue().equals("airlines")) {
									Node n3 = n2Sub.getAttributes().getNamedItem("url");
									if (n3 != null) {
										airlinesUrlString = n3.getNodeValue();
									}

									n3 = n2Sub.getAttributes().getNamedItem("revision");
									if (n3 != null) {
										airlinesVersion = n3.getNodeValue();
									}
								}
								else if (idNode != null && idNode.getNodeValue().equals("airports")) {
									Node n3 = n2Sub.getAttributes().getNamedItem("url");
									if (n3 != null) {
										airportsUrlString = n3.getNodeValue();
									}

									n3 = n2Sub.getAttributes().getNamedItem("revision");
									if (n3 != null) {
										airportsVersion = n3.getNodeValue();
									}
								}

							}

							if (n2Sub == n2SubEnd) {
								break;
							}

							n2Sub = n2Sub.getNextSibling();
						}
						// Keep n2 on the control node for ClientControl
						break;
					}
					// Stop at the last top-level node
					else if (n2 == nEnd) {
						break;
					}

					n2 = n2.getNextSibling();
				}

				
				// Stored revisions are read with a short-lived helper that is closed before the
				// downloads begin.
				mDbHelper = new FlightViewDbHelper(mCtx);
				mDbHelper.open();
				
				String airlinesDbVersion = mDbHelper.fetchAirlineRevision();
				String airportsDbVersion = mDbHelper.fetchAirportRevision();

				mDbHelper.close();
				
				Log.d(TAG, "airlinesVersion=" + airlinesVersion + ", airlinesUrl=" + airlinesUrlString);
				Log.d(TAG, "airlinesDBVersion=" + airlinesDbVersion);

				Log.d(TAG, "airportsVersion=" + airportsVersion + ", airportsUrl=" + airportsUrlString);
				Log.d(TAG, "airportsDBVersion=" + airportsDbVersion);

				
				// Get the xml
				boolean addingAirlines = false;
				boolean addingAirports = false;
				
				// Must be a url to pull from and new version greater than the version in the database
				if (airlinesDbVersion != null && airlinesVersion != null && airlinesUrlString != null && airlinesVersion.compareTo(airlinesDbVersion) > 0) {
					// String compareTo works character by character: for example, revision "2.1"
					// against a stored "2.0" is positive and triggers the download, while equal
					// strings give 0 and skip it.
					addingAirlines = true;
				}

				if (addingAirlines) {
					Log.d(TAG, "Fetching new airlines control file");
					
					airlinesUri = new StringBuilder(airlinesUrlString);

					airlinesUrl = new URL(airlinesUri.toString());
					airlinesConn = (HttpURLConnection)airlinesUrl.openConnection();
					airlinesConn.setDoOutput(false);
					airlinesConn.setDoInput(true);
					airlinesConn.setRequestMethod("GET");
					airlinesConn.connect();
					airlinesIs = airlinesConn.getInputStream();

					airlinesDbF = DocumentBuilderFactory.newInstance();
					airlinesDb = airlinesDbF.newDocumentBuilder();
					// Any HTTP or parse failure here throws, so the else branch only sees a parser
					// that returned null.
					airlinesXML = airlinesDb.parse(airlinesIs);
					
					if (airlinesXML != null) {
						Log.d(TAG, "Success fetching airlines control file");
						mResult = RESULT_SUCCESS;						

				    	// Keeps only the first top-level dataSet node; if the document has none,
				    	// airlinesNode is set to null and ClientControl gets no airline data.
				    	airlinesNode = airlinesXML.getFirstChild();
				    	
						Node airlinesNodeEnd = airlinesXML.getLastChild();
						while (airlinesNode != null) {
							if (airlinesNode.getNodeName().equals("dataSet")) {
								break;
							}
							else if (airlinesNode == airlinesNodeEnd) {
								airlinesNode = null;
								break;
							}
							airlinesNode = airlinesNode.getNextSibling();
						}
					}
					else {
						Log.d(TAG, "Network error fetching airlines control file");
						mResult = RESULT_ERROR;

					}
				}
				
				// Must be a url to pull from and new version greater than the version in the database
				if (airportsDbVersion != null && airportsVersion != null && airportsUrlString != null && airportsVersion.compareTo(airportsDbVersion) > 0) {
					addingAirports = true;
				}
				
				if (addingAirports) {
					Log.d(TAG, "Fetching new airports control file");

					airportsUri = new StringBuilder(airportsUrlString);

					airportsUrl = new URL(airportsUri.toString());
					airportsConn = (HttpURLConnection)airportsUrl.openConnection();
					airportsConn.setDoOutput(false);
					airportsConn.setDoInput(true);
					airportsConn.setRequestMethod("GET");
					airportsConn.connect();
					airportsIs = airportsConn.getInputStream();

					airportsDbF = DocumentBuilderFactory.newInstance();
					airportsDb = airportsDbF.newDocumentBuilder();
					airportsXML = airportsDb.parse(airportsIs);
					
					if (airportsXML != null) {
						Log.d(TAG, "Success fetching airports control file");
						mResult = RESULT_SUCCESS;
						
						
				    	// Same search as for airlines: the first top-level dataSet, or null.
				    	airportsNode = airportsXML.getFirstChild();
				    	
				    	Node airportsNodeEnd = airportsXML.getLastChild();
						while (airportsNode != null) {
							if (airportsNode.getNodeName().equals("dataSet")) {
								break;
							}
							else if (airportsNode == airportsNodeEnd) {
								airportsNode = null;
								break;
							}
							airportsNode = airportsNode.getNextSibling();
						}
					}
					else {
						Log.d(TAG, "Network error fetching airports control file");
						mResult = RESULT_ERROR;


					}
				}
				

				Log.d(TAG, "Updating control messages");
				
				// The two data-set nodes stay null when no download happened, so in that case
				// ClientControl receives only the control node.
				control = new ClientControl(n2, airlinesNode, airportsNode);
				

				// Messages
				mDbHelper = new FlightViewDbHelper(mCtx);
				mDbHelper.open();
				// Messages are stored on every successful control parse, even when neither list is
				// downloaded.
				mDbHelper.updateMessages(control.getMessages());
				mDbHelper.close();

				// Airlines and Airports
				if (airlinesXML != null || airportsXML != null) {					
					Log.d(TAG, "Updating airlines, airports, or both");
					
					if (control.getAirlines() != null && control.getAirlines().size() > 0) {
						// Reopens the helper that was closed after the messages update.
						mDbHelper.open();
						Log.d(TAG, "Updating airlines");
						mDbHelper.updateAirlines(airlinesVersion, control.getAirlines());
						mDbHelper.close();
					}

					// Pause 10 seconds between the updates
					Thread.sleep(10000);
					
					if (control.getAirports() != null && control.getAirports().size() > 0) {
						Log.d(TAG, "Updating airports");
						mDbHelper = new FlightViewDbHelper(mCtx);
						mDbHelper.open();
						mDbHelper.updateAirports(airportsVersion, control.getAirports());
						mDbHelper.close();
					}

					// Another 10-second pause follows the airports write before lastcheck is
					// stamped.
					Thread.sleep(10000);

					// Update version
					mDbHelper = new FlightViewDbHelper(mCtx);
					mDbHelper.open();
					Date now = new Date();
					
					// Stamps lastcheck in Flight's comparison format; the finally block stamps it
					// again on success.
					mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(now));
					
					mDbHelper.close();
				}
			
			}
			else {
				mResult = RESULT_ERROR;

				// Revert to before so we pick it up next time
				mDbHelper = new FlightViewDbHelper(mCtx);
				mDbHelper.open();
				// This restored value lasts only until the finally block below sets controlversion
				// to "1.0".
				mDbHelper.updateControl("controlversion", mControlVersion);
				mDbHelper.close();
				mDbHelper = null;	
			}
		
		} 
		catch (Exception e) {
			mResult = RESULT_ERROR;

			e.printStackTrace();
		}
		finally {
			// Each pair may be null when its request never started; closeQuietly skips those.
			closeQuietly(is, conn);
			closeQuietly(airlinesIs, airlinesConn);
			closeQuietly(airportsIs, airportsConn);

			// A fresh helper is needed because earlier ones may be closed or null when an
			// exception interrupted the try.
			mDbHelper = new FlightViewDbHelper(mCtx);
			mDbHelper.open();

			// Always set back to 1.0
			mDbHelper.updateControl("controlversion", "1.0");

			// A successful run clears the failure counter and records the check time.
			if (mResult == RESULT_SUCCESS) {
				
				AppPreferences.setControlErrorCount(mCtx, 0);
				
				Date now = new Date();
				mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(now));
				Log.d(TAG, "successful control file update setting last check time to: " + Flight.DATECOMPAREFORMAT.format( now));

			}
			else {
				int errorCount = AppPreferences.getControlErrorCount(mCtx);
				Log.d(TAG, "error count:" + errorCount);
				
				// The counter holds prior failures: it goes from 0 to 1 on the first failure and
				// from 1 to 2 on the second. The third consecutive failure sees 2, resets it to 0,
				// reports RESULT_GIVEUP and stamps lastcheck as if the check had succeeded.
				if (errorCount >= 2) {
					AppPreferences.setControlErrorCount(mCtx, 0);
					
					mResult = RESULT_GIVEUP;
					
					Date now = new Date();
					mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(now));
					
					Log.d(TAG, "not able to update control file, error count exceeded, giving up. Setting last check time to: " + Flight.DATECOMPAREFORMAT.format( now));

				}
				else {
					AppPreferences.setControlErrorCount(mCtx, ++errorCount);
				}
			}
			
			mDbHelper.close();
			mDbHelper = null;	
		}

		
		// The signal is sent after the lock and counters are stored, so a handler reading
		// getResult() sees the final code, including RESULT_GIVEUP.
		if (mHandler != null) 
			mHandler.sendEmptyMessage(0);

		Log.d("UpdateClientControl", "run() - end");
	}

	/**
	 * Meaningful after the handler's message or, without a handler, once the constructor has
	 * returned.
	 */
	public int getResult() {
		return mResult;
	}

	/**
	 * Closes the stream while ignoring any exception, then disconnects; either argument may be
	 * null.
	 */
	private static void closeQuietly(InputStream stream, HttpURLConnection connection) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
}
