/*
 * Downloads a text list of airports and stores it in preferences and in the airport database. The
 * constructor runs the download synchronously when there is no Handler, or on a new thread when
 * there is one. run() reads the body, updates storage and then sends message 0, unless stop() was
 * called while it ran. Callers poll isRunning() or wait for the message, then read getSuccess(),
 * getOffline() and getAirports().
 */
package com.belnovia.flightview;

import android.content.Context;
import android.os.Handler;

import com.belnovia.db.AirportDbHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class FIDSAirportQuery implements Runnable {
	private Thread mThread = null;
	private Handler mHandler = null;
	private Context mCtx = null;
	private String mUrl = null;
	/**
	 * Volatile so that the value written by run() on the worker thread is seen by callers of
	 * isRunning() and stop() on other threads.
	 */
	private volatile boolean mRunning = false;
	private String[] mAirports = null;
	private boolean mSuccess = false;
	private boolean mOffline = false;
	private volatile boolean mStopThread = false;

	public FIDSAirportQuery(Context ctx, String url, Handler handler) {
		mCtx = ctx;
		mUrl = url;
		mHandler = handler;
		if (mHandler == null) {
			run();
		} else {
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void run() {
		mStopThread = false;
		
		if (mUrl == null) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
			return;
		}

		// With no Context, the network check is skipped and the download is attempted anyway.
		if (mCtx != null && !Util.checkNetwork(mCtx)) {
			mOffline = true;
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
			return;
		}
		
		BufferedReader reader = null;
		HttpURLConnection conn = null;
		String airportStr = null;
		try {
			mRunning = true;
			URL url = new URL(mUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.connect();
			InputStream netStream = conn.getInputStream();
			
			//Check for use of gzip stream
			if (conn.getHeaderField("Content-encoding") != null) {
				if (conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip")) {
					netStream = new GZIPInputStream(netStream);
				} else if (conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("deflate")) {
					netStream = new InflaterInputStream(netStream);
				}
			}
			
			reader = new BufferedReader(new InputStreamReader(netStream));
			String line = null;
			boolean getData = false;
			do {
				try {
					line = reader.readLine();
					// An empty line ends the body just as end of stream does, and lines starting
					// with # are comments. The first other line is skipped as a header and the
					// next is the tab-separated list; for example, 'BOS\tJFK\tLAX' gives three
					// airports, after which reading stops.
					if (line == null || line.equals("")) {
						break;
					}
					if (!line.startsWith("#")) {
						if (getData == false) {
							getData = true;
							airportStr = line.trim();
						} else {
							if (mAirports == null) {
								mSuccess = true;
								Util.setFidsAirports(mCtx, line);
								mAirports = line.split("\t");
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			} while (line != null && !line.equals(""));
		} catch (Exception e) {
			e.printStackTrace();
			// Any connection or stream failure is reported as offline, the same flag used for a
			// missing network.
			mOffline = true;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		if (mAirports != null) {
			AirportDbHelper airportDb = new AirportDbHelper(mCtx);
			airportDb.open();
			airportDb.updateFIDS(mAirports);
			airportDb.close();
		}
		
		mRunning = false;

		if (mHandler != null) {
			// stop() only suppresses this message; the download and storage updates above still
			// finish.
			if (mStopThread == false) {
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	public boolean isRunning() {
		return mRunning;
	}
	
	public void stop() {
		if (mRunning) {
			mStopThread = true;
		}
	}
	
	public boolean getSuccess() {
		return mSuccess;
	}
	
	public boolean getOffline() {
		return mOffline;
	}
	
	public String[] getAirports() {
		return mAirports;
	}
}
