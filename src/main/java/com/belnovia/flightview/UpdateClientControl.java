/*
 * Refreshes the app's server-driven configuration: it fetches a control XML document over HTTP,
 * applies its tuning values to preferences and its messages to the database, and downloads airline
 * and airport data sets when the server advertises a newer revision. The constructor uses the
 * controlversion column of the control table as a persisted lock so only one refresh runs at a
 * time, then runs run() inline when no Handler is given, or on a new thread otherwise. The finally
 * block in run() releases that lock, counts consecutive failures in AppPreferences, and records
 * the lastcheck time on success or after giving up. Handler owners get an empty message when run()
 * ends, or when a refresh is already in progress, and read the outcome through getResult().
 */
package com.belnovia.flightview;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.belnovia.common.AppPreferences;
import com.belnovia.controlxml.ClientControl;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fvxml.Flight;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UpdateClientControl implements Runnable {
	private final static String TAG = "UpdateClientControl";
	
	/**
	 * Used for string resources, database helpers, preferences and the location service.
	 */
	private Context mCtx = null;
	private Handler mHandler = null;

	private ClientControl control = null;
	/**
	 * Each helper is created, opened and closed around a single use rather than held open across
	 * steps.
	 */
	private FlightViewDbHelper mDbHelper = null;
	private AirlineDbHelper mAirlineDbHelper = null;
	private AirportDbHelper mAirportDbHelper = null;

	/**
	 * Defaults to 0, which equals RESULT_SUCCESS, so if the constructor finds no control row,
	 * nothing runs and getResult() still reports success.
	 */
	private int mResult;
	/**
	 * The lock value read at construction, kept so the null-document branch can write it back.
	 */
	private String mControlVersion = null;
	
	/**
	 * Handler messages always carry RESULT_SUCCESS as their code, so these values are only visible
	 * through getResult().
	 */
	public final static int RESULT_SUCCESS = 0;
	public final static int RESULT_ALREADY = -2;
	public final static int RESULT_ERROR = -1;
	public final static int RESULT_GIVEUP = -3;

	/**
	 * Either claims the controlversion lock and starts run(), or marks the attempt as refused; the
	 * database helper is closed on every path before returning.
	 */
	public UpdateClientControl(Context context, Handler handler) {
		mCtx = context;
		mHandler = handler;
		
		mDbHelper = new FlightViewDbHelper(mCtx); 
		mDbHelper.open();
		
		Cursor controlCursor = mDbHelper.fetchControl();
		// With no cursor or no rows, neither branch runs: no update starts and the handler gets no
		// message.
		if (controlCursor != null && controlCursor.getCount() > 0) {
			mControlVersion = controlCursor.getString(controlCursor.getColumnIndexOrThrow("controlversion"));
			
			// A value not starting with "updating" means the lock is free; "updating" followed by
			// eight dots means enough attempts were refused that the lock is treated as stale and
			// taken over.
			if (mControlVersion != null && (!mControlVersion.startsWith("updating") || mControlVersion.startsWith("updating........")) )  {
				// The lock is written before the helper is closed and the work starts, so a second
				// instance created meanwhile takes the refused branch.
				mDbHelper.updateControl("controlversion", "updating");
				controlCursor.close();
				controlCursor = null;
				mDbHelper.close();
				mDbHelper = null;

				// Without a handler there is no one to notify, so the update runs on the caller's
				// thread and finishes before the constructor returns.
				if (mHandler == null) {
					run();
				} else {
					Thread update = new Thread(this);
					update.start();
				}
			} else {  //update is already in progress set result to RESULT_ALREADY and return....
				// A null controlversion also lands here, since the first test fails.
				mResult = RESULT_ALREADY;
				
				Util.log(mCtx, TAG,"Attempting to update control file when update is already occurring - " + mControlVersion + ".");
				// Each refused attempt adds one dot: "updating" becomes "updating.", and after
				// eight refusals the value reaches "updating........", so the ninth attempt
				// proceeds.
				mDbHelper.updateControl("controlversion", mControlVersion+".");
				controlCursor.close();				
				controlCursor = null;
				mDbHelper.close();
				mDbHelper = null;
				
				if (mHandler !=null) {
					// The handler still gets the success code; only getResult() returns
					// RESULT_ALREADY.
					mHandler.sendEmptyMessage(RESULT_SUCCESS);
				}
				return;
			}
		}
		if (controlCursor != null) {
			controlCursor.close();
			controlCursor = null;
		}
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}

	}

	/**
	 * Downloads and parses the control file, then the data set files if needed. Any exception,
	 * including parse errors, missing attributes or bad integers, skips the remaining steps and
	 * sets RESULT_ERROR. The finally block always releases the lock and updates the error count.
	 */
	public void run() {
		Log.d(TAG, "run() - begin");
		InputStream remote = null;
		HttpURLConnection urlCXN = null;
		URL controlURL;
		Date lastCheckDate = null;


		try {
			// The app version is appended straight after the resource text, so that text must end
			// where the version value belongs.
			StringBuilder sb = new StringBuilder(mCtx.getString(R.string.controlxml_url));

			sb.append(Util.getAppVersion(mCtx));
			sb.append("&dv=");
			sb.append(Build.PRODUCT);
			sb.append("&os=android_");
			sb.append(Build.VERSION.SDK_INT);
			sb.append("&av=");
			sb.append(Util.getAppVersion(mCtx));
			// Produces "FVF" for the free build, "FVE" for elite, and plain "FV" when neither
			// check holds.
			sb.append("&ae=FV");
			if(Util.isFree(mCtx)) {
				sb.append("F");
			} else if(Util.isElite(mCtx)) {
				sb.append("E");
			}
			
			sb.append("&ls=");
			// ls is Y if either the GPS or the network provider is enabled; an exception from
			// either check counts as disabled.
			LocationManager locManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
			boolean gps = false;
			boolean network = false;
			try {
				gps = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch(Exception e) {
				// don't care, assume location not available
			}
			try {
				network = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch(Exception e) {
				// don't care, assume location not available
			}
			if(gps || network) {
				sb.append("Y");
			} else {
				sb.append("N");
			}
			sb.append("&lang=");
			// Language and country come from the default locale, for example "en" and "US".
			sb.append(Locale.getDefault().getLanguage());
			sb.append("&reg=");
			sb.append(Locale.getDefault().getCountry());
			sb.append("&lgn=");
			if(Util.loggedIn(mCtx)) {
				sb.append("Y");
			} else {
				sb.append("N");
			}
			controlURL = new URL(sb.toString());

			System.out.println("CONTROLXML: " + controlURL.toString());


			urlCXN = (HttpURLConnection)controlURL.openConnection();  
			urlCXN.setDoInput(true);  
			urlCXN.setRequestMethod("GET"); 
			urlCXN.connect();  

			// For error status codes, getInputStream throws, which sends control to the outer
			// catch.
			remote = urlCXN.getInputStream();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc;
			doc = builder.parse(remote);
			
			if (doc == null) {
				mResult = RESULT_ERROR;
				mDbHelper = new FlightViewDbHelper(mCtx);
				mDbHelper.open();
				mDbHelper.updateControl("controlversion", mControlVersion);
				mDbHelper.close();
				mDbHelper = null;
			} else {

				mResult = RESULT_SUCCESS;
				// Scans top-level nodes for fvClientControl, stopping at the document's last
				// child.
				Node clientControlNode = doc.getFirstChild();
				Node documentNode = doc.getLastChild();
				boolean clientControlFound = false;
				while (clientControlNode != null) {
					String clientControlName = clientControlNode.getNodeName();
					if (clientControlName.equals("fvClientControl")) {
						clientControlFound = true;
						break;
					}
					if (clientControlNode == documentNode) {
						break;
					}
					clientControlNode = clientControlNode.getNextSibling();
				}
				Node airlineClientControlNode = null;
				String airlinesUrl = null;
				String airlinesVersion = null;
				String airportsUrl = null;
				String airportsVersion = null;
				if (clientControlFound) {
					// Walks the children of fvClientControl up to its last child; only xconfig and
					// dataSet entries are acted on.
					airlineClientControlNode = clientControlNode.getFirstChild();
					Node fvClientControlNode = clientControlNode.getLastChild();
					while(airlineClientControlNode !=null) {
						String clientControlName = airlineClientControlNode.getNodeName();
						if (clientControlName.equals("xconfig")) {
							Node xconfigItem = airlineClientControlNode.getFirstChild();
							while (xconfigItem !=null) {
								String xconfigName = xconfigItem.getNodeName();
								if (xconfigName.equals("add")) {
									// Both key and value attributes are required; a missing
									// attribute or a non-integer value throws and aborts the whole
									// run.
									Node keyNode = xconfigItem.getAttributes().getNamedItem("key");
									Node valueNode = xconfigItem.getAttributes().getNamedItem("value");
									String key = keyNode.getNodeValue();
									String value = valueNode.getNodeValue();
									// Each recognised key does its own read-modify-write of
									// preferences; unknown keys are ignored.
									if (key.equals("FVUA_ProfileRequestIntervalMinimumSeconds")) {
										int i = Integer.parseInt(value);
										Util.FVPreferences prefs = Util.readPreferences(mCtx);
										prefs.mProfileRequestIntervalMinimumSeconds = i;
										Util.writePreferences(mCtx, prefs);
									} else if (key.equals("FVUA_ProfileAttemptIntervalMinimumSeconds")) {
										int i = Integer.parseInt(value);
										Util.FVPreferences prefs = Util.readPreferences(mCtx);
										prefs.mProfileAttemptIntervalMinimumSeconds = i;
										Util.writePreferences(mCtx, prefs);
									} else if (key.equals("FVUA_ProfileAttemptCountMaximum")) {
										int i = Integer.parseInt(value);
										Util.FVPreferences prefs = Util.readPreferences(mCtx);
										prefs.mProfileAttemptCountMaximum = i;
										Util.writePreferences(mCtx, prefs);
									} else if (key.equals("FVItin_AutoSyncSeconds")) {
										int i = Integer.parseInt(value);
										Util.FVPreferences prefs = Util.readPreferences(mCtx);
										prefs.mItinAutoSyncSeconds = i;
										Util.writePreferences(mCtx, prefs);
									}
								}
								xconfigItem = xconfigItem.getNextSibling();
							}
						} else if (clientControlName.equals("dataSet")) {
							// Records the url and revision for set="airlines" or set="airports";
							// if several entries share a set, the last one wins.
							Node datasetNode = airlineClientControlNode.getAttributes().getNamedItem("set");
							if (datasetNode != null) {
								String dataset = datasetNode.getNodeValue();
								if (dataset.equals("airlines")) {
									Node urlNode = airlineClientControlNode.getAttributes().getNamedItem("url");
									if (urlNode != null) {
										airlinesUrl = urlNode.getNodeValue();
									}
									Node versionNode = airlineClientControlNode.getAttributes().getNamedItem("revision");
									if (versionNode != null) {
										airlinesVersion = versionNode.getNodeValue();
									}
								} else if (datasetNode != null && datasetNode.getNodeValue().equals("airports")) {
									Node urlNode = airlineClientControlNode.getAttributes().getNamedItem("url");
									if (urlNode != null) {
										airportsUrl = urlNode.getNodeValue();
									}
									Node versionNode = airlineClientControlNode.getAttributes().getNamedItem("revision");
									if (versionNode != null) {
										airportsVersion = versionNode.getNodeValue();
									}
								}
							}
						}
						if (airlineClientControlNode == fvClientControlNode) {
							airlineClientControlNode = null;
						} else {
							airlineClientControlNode = airlineClientControlNode.getNextSibling();
						}

					}
				}
				mAirportDbHelper = new AirportDbHelper(mCtx);
				mAirportDbHelper.open();
				// Local revisions are read now to decide below whether a download is needed.
				String airportsDBVersion = mAirportDbHelper.fetchAirportRevision();
				mAirportDbHelper.close();
				
				mAirlineDbHelper = new AirlineDbHelper(mCtx);
				mAirlineDbHelper.open();
				String airlinesDBVersion = mAirlineDbHelper.fetchAirlineRevision();
				mAirlineDbHelper.close();

				Log.d(TAG, "airlinesVersion="+airlinesVersion+", airlinesUrl="+airlinesUrl);
				Log.d(TAG, "airlinesDBVersion="+airlinesDBVersion);
				Log.d(TAG, "airportsVersion="+airportsVersion+", airportsUrl="+airportsUrl);
				Log.d(TAG, "airportsDBVersion="+airportsDBVersion);
				
				Document airlinesDoc = null;
				Node airlineDatasetNode = null;
				// Downloads only when all three values exist and the server revision is greater in
				// String.compareTo order, for example "1.3" against a stored "1.2".
				if (airlinesDBVersion != null && airlinesVersion != null && airlinesUrl != null && airlinesVersion.compareTo(airlinesDBVersion)>0) {
					Log.d(TAG, "Fetching new airlines control file");
					sb= new StringBuilder(airlinesUrl);
					controlURL = new URL(sb.toString());
					// Releases the previous stream and connection before the variables are reused,
					// otherwise they would be dropped while still open.
					closeQuietly(remote, urlCXN);
					urlCXN = (HttpURLConnection)controlURL.openConnection();  
					urlCXN.setDoOutput(false);
					urlCXN.setDoInput(true);  
					urlCXN.setRequestMethod("GET"); 
					urlCXN.connect();  


					remote = urlCXN.getInputStream();
					factory = DocumentBuilderFactory.newInstance();
					builder = factory.newDocumentBuilder();
					airlinesDoc = builder.parse(remote);	

					if (airlinesDoc != null) {
						Log.d(TAG, "Success fetching airlines control file");
						mResult = RESULT_SUCCESS;
						// The first top-level dataSet element is the one handed to ClientControl.
						Node airlinesClientControlNode = airlinesDoc.getFirstChild();
						Node airlinesDocumentNode = airlinesDoc.getLastChild();
						while (airlinesClientControlNode != null) {
							String clientControlName = airlinesClientControlNode.getNodeName();
							if (clientControlName.equals("dataSet")) {
								airlineDatasetNode = airlinesClientControlNode;
								break;
							}
							if (airlinesClientControlNode == airlinesDocumentNode) {
								airlinesClientControlNode = null;
								break;
							}
							airlinesClientControlNode = airlinesClientControlNode.getNextSibling();
						} 
					} else {
						Log.d(TAG, "Network error fetching airlines control file");
						mResult = RESULT_ERROR;
					}
				}
				Document airportsDoc = null;
				Node airportDatasetNode = null;
				// Same rule as for airlines. Because mResult is overwritten on each fetch, the
				// later fetch decides the result.
				if (airportsDBVersion != null && airportsVersion != null && airportsUrl != null &&  airportsVersion.compareTo(airportsDBVersion)>0) {
					Log.d(TAG, "Fetching new airports control file");
					sb= new StringBuilder(airportsUrl);
					controlURL = new URL(sb.toString());
					closeQuietly(remote, urlCXN);
					urlCXN = (HttpURLConnection)controlURL.openConnection();  
					urlCXN.setDoOutput(false);
					urlCXN.setDoInput(true);  
					urlCXN.setRequestMethod("GET"); 
					urlCXN.connect();  

					remote = urlCXN.getInputStream();
					factory = DocumentBuilderFactory.newInstance();
					builder = factory.newDocumentBuilder();
					airportsDoc = builder.parse(remote);	

					if (airportsDoc != null) {
						Log.d(TAG, "Success fetching airports control file");
						mResult = RESULT_SUCCESS;
						Node airportsClientControlNode = airportsDoc.getFirstChild();
						Node airportsDocumentNode = airportsDoc.getLastChild();
						while(airportsClientControlNode != null) {
							String clientControlName = airportsClientControlNode.getNodeName();
							if (clientControlName.equals("dataSet")) {
								airportDatasetNode = airportsClientControlNode;
								break;
							}
							if (airportsClientControlNode == airportsDocumentNode) {
								airportsClientControlNode = null;
								break;
							}
							airportsClientControlNode = airportsClientControlNode.getNextSibling();
						}
					} else {
						Log.d(TAG, "Network error fetching airports control file");
						mResult = RESULT_ERROR;
					}
				}
				Log.d(TAG, "Updating control messages");
				// Each dataset node stays null when its file was not fetched.
				control = new ClientControl(clientControlNode, airlineDatasetNode, airportDatasetNode);
				mDbHelper = new FlightViewDbHelper(mCtx);
				mDbHelper.open();
				// Messages are replaced on every parsed control file, even when no data set
				// changed.
				mDbHelper.updateMessages(control.getMessages());
				mDbHelper.close();

				// Runs only if at least one data set file was downloaded; lastcheck is written
				// here and again in the finally block.
				if (airlinesDoc != null || airportsDoc != null) {
					Log.d(TAG, "Updating airlines, airports, or both");
					//Write Airline and Airport database
					if (control.getAirlines() != null && control.getAirlines().size()>0) {
						Log.d(TAG, "Updating airlines");
						// The server revision is stored with the data so the next run's comparison
						// sees it as current.
						mAirlineDbHelper.updateAirlines(airlinesVersion, control.getAirlines());
						Log.d(TAG, "Updating airlines complete");
					}
					if (control.getAirports() != null && control.getAirports().size()>0) {
						Log.d(TAG, "Updating airports");
						mAirportDbHelper.updateAirports(airportsVersion, control.getAirports());
						Log.d(TAG, "Updating airports complete");
					}
					mDbHelper = new FlightViewDbHelper(mCtx);
					mDbHelper.open();
					Date lastCheck = new Date();
					mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(lastCheck));
					mDbHelper.close();
				} 
			}
		} catch (Exception e) {
			mResult = RESULT_ERROR;
			e.printStackTrace();
		} finally {
			closeQuietly(remote, urlCXN);
			mDbHelper = new FlightViewDbHelper(mCtx);
			mDbHelper.open();
			// Resets the lock on every outcome, so a failed run never leaves "updating" behind.
			mDbHelper.updateControl("controlversion", "1.0");
			// Three failures in a row give up: the count goes 0 to 1, then 1 to 2, and the third
			// failure sees 2, resets it to 0, returns RESULT_GIVEUP and sets lastcheck.
			if (mResult != RESULT_SUCCESS) {
				// bad stuff happened. Don't reset lastcheck so that we will check again
				int errorCount = AppPreferences.getControlErrorCount(mCtx);
				Log.d(TAG,"error count:"+errorCount);
				if (errorCount >= 2) { //give up
					AppPreferences.setControlErrorCount(mCtx, 0);
					mResult = RESULT_GIVEUP;
					lastCheckDate = new Date();
					mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(lastCheckDate));
					Log.d(TAG,"not able to update control file, error count exceeded, giving up. Setting last check time to: "+Flight.DATECOMPAREFORMAT.format(lastCheckDate));
				} else {
					errorCount = errorCount+1;
					AppPreferences.setControlErrorCount(mCtx, errorCount);
				}
			} else {
				// Success clears the failure streak so a later failure starts counting from zero.
				AppPreferences.setControlErrorCount(mCtx,0); //reset the count
				lastCheckDate = new Date();
				mDbHelper.updateControl("lastcheck", Flight.DATECOMPAREFORMAT.format(lastCheckDate));
				Log.d(TAG,"successful control file update setting last check time to: "+Flight.DATECOMPAREFORMAT.format(lastCheckDate));
			}
			mDbHelper.close();
			mDbHelper = null;
		}
		// Sent after the finally block, so the lock is already released and mResult is final when
		// the handler runs.
		if (mHandler !=null) {
			mHandler.sendEmptyMessage(RESULT_SUCCESS);
		}
		Log.d(TAG, "run() - end");
	}

	/**
	 * Only meaningful once the constructor returns without a handler, or once the handler message
	 * arrives.
	 */
	public int getResult() {
		return mResult;
	}

	/**
	 * Accepts nulls, ignores close failures and disconnects the connection, so it can be called
	 * from finally and before reconnecting.
	 */
	private static void closeQuietly(InputStream in, HttpURLConnection cxn) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if (cxn != null) {
			cxn.disconnect();
		}
	}

}
