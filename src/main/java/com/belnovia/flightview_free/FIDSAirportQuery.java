/*
 * Downloads a tab-separated airport list and stores it through Util.setFidsAirports and
 * FlightViewDbHelper.updateFIDS. The constructor runs the fetch inline when no Handler is given,
 * or on a new thread otherwise. run skips lines starting with "#", takes the first other line as a
 * timestamp and the next one as the list, then sends the Handler message 0 unless stop was called.
 * Callers read the outcome through getSuccess, getOffline and getAirports.
 */
package com.belnovia.flightview_free;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class FIDSAirportQuery implements Runnable
{
	private Thread mThread = null;
	private Handler mHandler = null;
	private Context mCtx = null;
	private String mUrl = null;
	/**
	 * Volatile so that stop and isRunning, called from other threads, see the worker thread's
	 * writes.
	 */
	private volatile boolean mRunning = false;
	private String[] mAirports = null;
	private boolean mSuccess = false;
	private boolean mOffline = false;
	private volatile boolean mStopThread = false;
	
	public FIDSAirportQuery(Context ctx, String url, Handler handler)
	{
		mCtx = ctx;
		mUrl = url;
		mHandler = handler;
		
		if (mHandler == null)
		{
			run();
		}
		else
		{
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	public void run()
	{
		mStopThread = false;
		
		if (mUrl == null)
		{
			if (mHandler != null)
			{
				mHandler.sendEmptyMessage(0);
			}
		}
		else if ((mCtx == null) || (Util.checkNetwork(mCtx)))
		{			
			// A null context skips the network check and goes straight to the request.
			HttpURLConnection conn = null;
			try
			{
				mRunning = true;
				
				URL url = new URL(mUrl);
				conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				
				conn.connect();
				
				InputStream in = conn.getInputStream();

				if (conn.getHeaderField("Content-encoding") != null && conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip"))	        
		    	{
					in = new GZIPInputStream(in);
			    }
				else if (conn.getHeaderField("Content-encoding") != null && conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("deflate"))
		    	{
					in = new InflaterInputStream(in);
			    }
			
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line = null;
				String timestamp = null;
				
				// Example: "# note", then a timestamp line, then "BOS\tORD\tJFK" gives {BOS, ORD,
				// JFK}; an empty line or the end of the stream before the list leaves mAirports
				// null and mSuccess false.
				do
				{
					try
					{
						line = br.readLine();
					
						if ((line == null) || (line.equals("")))
						{
							break;
						}
						else if (line.startsWith("#"))
						{
							// continue jumps to the while test, which still passes for a non-empty
							// comment line.
							continue;
						}
						else if (timestamp == null)
						{
							timestamp = line.trim();
						}
						else if (mAirports == null)
						{
							// this is the line with the airport list
							mSuccess = true;
							
							// The raw line is saved before it is split.
							Util.setFidsAirports(mCtx, line);
							
							mAirports = line.split("\t");
							
							break;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						break;
					}
				} while ((line != null) && (!line.equals("")));
				br.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
					
				// Any failure while requesting or reading is reported as offline.
				mOffline = true;
			}
			finally
			{
				if (conn != null)
				{
					conn.disconnect();
				}
			}
			
			// The database is updated only when a list was parsed.
			if (mAirports != null)
			{
				FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
				dbHelper.open();
				dbHelper.updateFIDS(mAirports);
				dbHelper.close();
			}
			
			mRunning = false;
			
			// stop only holds back this message; the fetch and the database update still run to
			// the end.
			if ((mHandler != null) && (!mStopThread))
			{
				mHandler.sendEmptyMessage(0);
			}
		}
		else
		{
			mOffline = true;
			
			if (mHandler != null)
			{
				mHandler.sendEmptyMessage(0);
			}
		}
	}
	
	public boolean isRunning()
	{
		return(mRunning);
	}
	
	public void stop()
	{
		// Has no effect once run has finished.
		if (mRunning)
		{
			mStopThread = true;
		}
	}
		
	public boolean getSuccess()
	{
		return(mSuccess);
	}

	public boolean getOffline()
	{
		return(mOffline);
	}
	
	public String[] getAirports()
	{
		return(mAirports);
	}
}
