/*
 * Fetches airport delay data over HTTP and turns it into one of three results chosen by the query
 * type: a pipe-joined list of airport codes, an FAA delay status, or airport delay results. The
 * constructor builds the request URL, then either runs the query on the calling thread when no
 * Handler is given or starts a background thread. run() connects, unwraps a compressed body,
 * parses it and finally notifies the Handler. Callers read results and the offline flag through
 * the getters once isRunning() turns false or the message arrives.
 */
package com.belnovia.flightview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdXmlHandler;
import com.belnovia.delayxml.FaaDelayStatus;
import com.belnovia.delayxml.FaaDsXmlHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DelayQuery implements Runnable {
	
	/**
	 * Query types; each one picks the t= value that the constructor appends to the request URL.
	 */
	public static final int TYPE_SUMMARY = 1;
	public static final int TYPE_FAA = 2;
	public static final int TYPE_APDXML = 3;
	
	/**
	 * Records which stage failed: retrieval covers connecting and opening the stream, and parse
	 * covers reading and parsing the body.
	 */
	public static final int EXCEPTION_TYPE_NONE = -1;
	public static final int EXCEPTION_TYPE_RETRIEVE = 0;
	public static final int EXCEPTION_TYPE_PARSE = 1;
	
	private static final String LOG_TAG = "FlightQuery";
	
	private int mType;
	private Context mCtx = null;
	private Handler mHandler = null;
	private Thread mThread = null;
	private boolean mRunning = false;
	private boolean mSuccess = false;
	private String mUrl = null;
	private String mUrlParameters = null;
	private Exception mException = null;
	private int mExceptionType = EXCEPTION_TYPE_NONE;
	private String mExceptionUrl = "";
	private boolean mOffline = false;
	private StringBuilder mCurrentQueryInfo = null;
	private String mDelaySummary = null;
	private FaaDelayStatus mFaaDelayStatus = null;
	private AirportDelayResults mAirportDelayResults = null;

	public DelayQuery(Context ctx, int type, Handler handler) {
		// Set before any thread starts, so isRunning() is already true when the constructor
		// returns, before run() sets it again.
		mRunning = true;
		
		mCtx = ctx;
		mType = type;
		mHandler = handler;

		// The URL is the resource prefix followed by appid, appVer and t parameters; for TYPE_FAA
		// it ends in &t=FAADSXML, and an unknown type leaves t empty.
		mUrl = mCtx.getString(R.string.delay_data_url);
		mUrl += "appid=" + Util.getAppId(mCtx);
		mUrl += "&appVer=" + Util.getAppVersion(mCtx);
		mUrl += "&t=";
		switch (mType) {
		case TYPE_SUMMARY:
			mUrl += "SUMMARY";
			break;
		case TYPE_FAA:
			mUrl += "FAADSXML";
			break;
		case TYPE_APDXML:
			mUrl += "APDXMLv2";
			break;
		}
		// With no Handler to report completion, the query runs synchronously and the constructor
		// returns with results already in place.
		if (mHandler == null) {
			run();
		} else {
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	public void run() {
		mRunning = true;
		
		if (mUrl == null) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
			mRunning = false;
			return;
		}
		
		if (!Util.checkNetwork(mCtx)) {
			mOffline = true;
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
			mRunning = false;
			return;
		}
		
		mOffline = false;
		mSuccess = false;
		mException = null;
		mExceptionType = EXCEPTION_TYPE_NONE;
		
		InputStream netStream = null;
		HttpURLConnection conn = null;
		
		try {
			mCurrentQueryInfo = new StringBuilder(200);
			mCurrentQueryInfo.append(new Date()).append("\n");

			Log.d(LOG_TAG, "mUrl=" + mUrl);
			URL url = new URL(mUrl);
			
			// Only the query string is kept, and it is recorded as the failing URL when either
			// stage throws.
			mUrlParameters = url.getQuery();
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.connect();
			netStream = conn.getInputStream();
			
			//Check for use of gzip stream
			if (conn.getHeaderField("Content-encoding") != null) {
				// The request offers gzip and deflate; the response header picks the wrapper, and
				// any other or missing encoding reads the body as is.
				if (conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip")) {
					netStream = new GZIPInputStream(netStream);
				} else if (conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("deflate")) {
					netStream = new InflaterInputStream(netStream);
				}
			}

		} catch (Exception e) {
			mException = e;
			mExceptionType = EXCEPTION_TYPE_RETRIEVE;
			mExceptionUrl = mUrlParameters;
			e.printStackTrace();
		}
		
		try {
			// Parsing is skipped when retrieval threw, so each run records at most one exception
			// type.
			if (netStream != null && mException == null) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// the parser may not support these features
				}
				
				switch (mType) {
				case TYPE_SUMMARY:
					InputStreamReader in = new InputStreamReader(netStream);
					BufferedReader streamReader = new BufferedReader(in);
					String readLine;
					mDelaySummary = "";
					// Each line is split on single spaces or tabs; for example, lines 'BOS\tground
					// stop' and 'Last update' yield 'BOS|', and an empty line gives one empty
					// field, which is dropped.
					while ((readLine = streamReader.readLine()) != null) {
						String[] fields = readLine.split("[ \t]");
						// Only lines starting with a three-letter airport code are kept
						if (fields[0].length() == 3) {
							mDelaySummary += fields[0] + "|";
						}
					}
					mSuccess = true;
					break;
				case TYPE_FAA:
	            	FaaDsXmlHandler xmlRootHandler = new FaaDsXmlHandler("", xr, null, mHandler);
	            	xr.setContentHandler(xmlRootHandler);
	            	xr.parse(new InputSource(netStream));
		            mFaaDelayStatus = xmlRootHandler.getFaaDelayStatus();
		            mSuccess = true;
					break;
				case TYPE_APDXML:
	            	ApdXmlHandler xmlNwsHandler = new ApdXmlHandler("", xr, null, mHandler);
	            	xr.setContentHandler(xmlNwsHandler);
	            	xr.parse(new InputSource(netStream));
		            mAirportDelayResults = xmlNwsHandler.getAirportDelayResults();
		            mSuccess = true;
					break;
				}
			}
		} catch (Exception e) {
			mException = e;
			mExceptionType = EXCEPTION_TYPE_PARSE;
			mExceptionUrl = mUrlParameters;
			e.printStackTrace();
		}
		
		// Cleanup runs whether or not either stage threw, and a failure to close is ignored.
		if (netStream != null) {
			try {
				netStream.close();
			} catch (Exception e) {
				// nothing more to do with the stream
			}
		}
		if (conn != null) {
			conn.disconnect();
		}
		
		if (mHandler != null) {
			// Only the summary branch assigns mDelaySummary, so message 1 carries that string; the
			// other types send message 0 and their results are read through the getters.
			if (mDelaySummary != null) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = mDelaySummary;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(0);
			}
		}
		mRunning = false;
	}

	public String getSummary() {
		return mDelaySummary;
	}
	
	public FaaDelayStatus getFaaDelayStatus() {
		return mFaaDelayStatus;
	}
	
	public AirportDelayResults getAirportDelayResults() {
		return mAirportDelayResults;
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	public boolean isOffline() {
		return mOffline;
	}
}
