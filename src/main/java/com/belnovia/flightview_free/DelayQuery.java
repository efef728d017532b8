/*
 * Fetches airport delay data over HTTP in one of three formats and keeps the parsed result for its
 * getters. The constructor builds the request URL from a resource string, the app id, the app
 * version and a type token. It then runs the query inline when no Handler is given, or on a new
 * thread otherwise. run downloads the body, unwraps gzip or deflate encoding, and either reads the
 * summary as plain text or passes the XML to FaaDsXmlHandler or ApdXmlHandler. Retrieval and parse
 * failures are recorded separately, and the Handler gets message 1 with the summary when one was
 * built, else message 0.
 */
package com.belnovia.flightview_free;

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

public class DelayQuery implements Runnable
{
	/**
	 * The type picks both the t= token in the URL and the parser used in run.
	 */
	public static final int	TYPE_SUMMARY			= 1;
	public static final int	TYPE_FAA				= 2;
	public static final int	TYPE_APDXML				= 3;
	/**
	 * Records whether a failure happened while connecting or while parsing.
	 */
	public static final int	EXCEPTION_TYPE_NONE		= -1;
	public static final int	EXCEPTION_TYPE_RETRIEVE	= 0;
	public static final int	EXCEPTION_TYPE_PARSE	= 1;
	
	private static final String LOG_TAG = FlightQuery.class.getSimpleName();
	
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
    
    /**
     * Created anew for each query, starting with the time it began.
     */
    private StringBuilder mCurrentQueryInfo = null;
    
	private int mType;
	private String mDelaySummary = null;
	private FaaDelayStatus mFaaDelayStatus = null;
	private AirportDelayResults mAirportDelayResults = null;
	
	public DelayQuery(Context ctx, int type, Handler handler)
	{
		// Set before any thread starts, so isRunning reports true as soon as the constructor
		// returns.
		mRunning = true;
		
		mCtx = ctx;
		mType = type;
		mHandler = handler;
		
		mUrl = mCtx.getString(R.string.delay_data_url);
		
		// Add app-specific params to query.
		mUrl += "appid=" + Util.getAppId(mCtx);
		mUrl += "&appVer=" + Util.getAppVersion(mCtx);
		
		mUrl += "&t=";
		
		// set type
        switch (mType)
		{
			// For example, TYPE_FAA ends the URL with "&t=FAADSXML"; a type outside the three
			// leaves t empty.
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
        
		// With no Handler the whole query runs on the caller's thread before the constructor
		// returns, and results are read through the getters.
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
	
	public void run()
	{
		mRunning = true;

		if (mUrl == null)
		{
			if (mHandler != null)
			{
				mHandler.sendEmptyMessage(0);
			}
				
			mRunning = false;
			return;
		}
				
		// Offline: no request is made, isOffline returns true and the Handler gets message 0.
		if (!Util.checkNetwork(mCtx))
		{
			mOffline = true;
			
			if (mHandler != null)
			{
				mHandler.sendEmptyMessage(0);
			}
			
			mRunning = false;
		}
		else
		{
			// Success and exception state are reset before each attempt.
			mOffline = false;
			
			mSuccess = false;
			
			mException = null;
			
			mExceptionType = DelayQuery.EXCEPTION_TYPE_NONE;
			
			InputStream in = null;
			
			URL url;
			HttpURLConnection conn = null;
			
			try
			{
				mCurrentQueryInfo = new StringBuilder(200);
				
				mCurrentQueryInfo.append(new Date()).append("\n");
				
    			Log.d(LOG_TAG, "mUrl=" + mUrl);
				
				url = new URL(mUrl);
				
				// The query string is saved so that a failure can record in mExceptionUrl which
				// parameters were sent.
				mUrlParameters = url.getQuery();
				
				conn = (HttpURLConnection)url.openConnection();
				
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				// Asks for a compressed response; the Content-encoding check below wraps the
				// stream to match, and a missing or other encoding is read as is.
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				
				conn.connect();
				
				in = conn.getInputStream();
				
	        	if (conn.getHeaderField("Content-encoding") != null && conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip"))	        
	        	{
	        		in = new GZIPInputStream(in);
	            }
	        	else if (conn.getHeaderField("Content-encoding") != null && conn.getHeaderField("Content-encoding").trim().toLowerCase().equals("deflate"))
	        	{
	        		in = new InflaterInputStream(in);
	            }
			}
			catch (Exception e)
			{
				mException = e;
				
				mExceptionType = DelayQuery.EXCEPTION_TYPE_RETRIEVE;
				
				mExceptionUrl = mUrlParameters;
				
				e.printStackTrace();
			}
			
			try
			{
				// Parsing runs only when retrieval gave a stream without error, so a retrieval
				// failure keeps EXCEPTION_TYPE_RETRIEVE.
				if ((in != null) && (mException == null))
				{
					SAXParserFactory spf = SAXParserFactory.newInstance();
	    			SAXParser sp = spf.newSAXParser();
	    			XMLReader reader = sp.getXMLReader();
	    			
	    			// do not resolve external entities
	    			try
	    			{
	    				// If these features cannot be set, the failure is only logged and parsing
	    				// goes on with the reader's defaults.
	    				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    			}
	    			catch (Exception e)
	    			{
	    				e.printStackTrace();
	    			}
	    			
	    			switch (mType)
	    			{
	    				case TYPE_SUMMARY:
	    				{
	    					// handle file manually
	    					InputStreamReader isr = new InputStreamReader(in);
	    					BufferedReader br = new BufferedReader(isr);
	    					String line;
	    					String[] strs;
	    					
	    					mDelaySummary = "";
	    					
	    					while ((line = br.readLine()) != null)
	    					{
	    						// Splits on a space or a tab and keeps only a first token of three
	    						// characters; "BOS 45" and "ORD\t30" give "BOS|ORD|", while a line
	    						// starting "Updated" is skipped.
	    						strs = line.split("[ \t]");
	    						
	    						//check to see if any airport has delays
	    						if (strs[0].length() == 3)
	    						{
	    							mDelaySummary += strs[0] + "|";
	    						}
	    					}
	    					
	    					mSuccess = true;
	    					
	    					break;
	    				}
	    				case TYPE_FAA:
	    				{
							// The Handler goes to the XML handler as well as being used for the
							// final message below.
							FaaDsXmlHandler xmlHandler = new FaaDsXmlHandler("", reader, null, mHandler);
							reader.setContentHandler(xmlHandler);
							
							InputSource source = new InputSource(in);
							
							reader.parse(source);
							
							mFaaDelayStatus = xmlHandler.getFaaDelayStatus();
							
							mSuccess = true;
							
							break;
	    				}
	    				
	    				case TYPE_APDXML:
	    				{
							ApdXmlHandler xmlHandler = new ApdXmlHandler("", reader, null, mHandler);
							reader.setContentHandler(xmlHandler);
							
							InputSource source = new InputSource(in);
							
							reader.parse(source);
							
							mAirportDelayResults = xmlHandler.getAirportDelayResults();
							
							mSuccess = true;
							
	    					break;
	    				}
	    			}
				}
			}
			catch (Exception e)
			{
				mException = e;
				
				mExceptionType = DelayQuery.EXCEPTION_TYPE_PARSE;
				
				mExceptionUrl = mUrlParameters;
				
				e.printStackTrace();
			}
			
			// The stream and the connection are closed whether or not retrieval or parsing failed.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if (conn != null)
			{
				conn.disconnect();
			}
			
			if (mHandler != null)
			{
				// Only the summary type sets mDelaySummary, so FAA and APDXML queries always end
				// with message 0 and callers read their results through the getters.
				if (mDelaySummary != null)
				{
					Message msg = new Message();
					msg.what = 1;
					msg.obj = mDelaySummary;
					
					mHandler.sendMessage(msg);
				}
				else
				{
					mHandler.sendEmptyMessage(0);
				}
			}
				
			// Cleared last, after the message is sent, so a caller polling isRunning sees false
			// only once the results are in place.
			mRunning = false;
		}
	}

	public String getSummary()
	{
		return(mDelaySummary);
	}
	
	public FaaDelayStatus getFaaDelayStatus()
	{
		return(mFaaDelayStatus);
	}
	
	public AirportDelayResults getAirportDelayResults()
	{
		return(mAirportDelayResults);
	}
	
	public boolean isRunning()
	{
		return(mRunning);
	}
	
	public boolean isOffline()
	{
		return(mOffline);
	}
}
