package com.belnovia.fvlad;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import com.belnovia.flightview.Util;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches an ad reply on its own thread, keeps it as JSON or as HTML plus a script base url, then
 * sends message 0 to the handler.
 */
public class DFPQuery implements Runnable
{
	private static final String TAG = "DFPQuery";
	
	private Thread mThread = null;
	private Map<String, String> mDict = null;
	private Handler mHandler = null;
	private Context mCtx = null;
	private int mInstance;
	private String mUserAgent;
	private String mHtml = null;        
	private String mHtmlBaseUrl = null;  // Stuff we get back from HtmlHandler that knows how to find the <script src="base url">javascript stuff</script> entries
	private DFPJSONResponse mDfpJson = null;
	private Timer mFallbackTimer = null;
	
	public DFPQuery(Map<String, String> dict, Handler handler, Context ctx, int instance, String userAgent)
	{
		Log.d("AdRequest.DFPQuery", "Created DFPQuery");
		mDict = dict;
		mHandler = handler;
		mCtx = ctx;
		mInstance = instance;
		mUserAgent = userAgent;
		
        // Start a fallback timer that notifies the handler in 10 seconds if the query gets stuck
        mFallbackTimer = new Timer();
        long timerIntervalInMSec = 10000;   // 10 seconds
        // Armed before the thread starts, so a hung connect or read still notifies the handler
        // after 10 s. A query that finishes after that sends message 0 again.
        mFallbackTimer.schedule(new FallbackTimerTask(), new Date(System.currentTimeMillis() + timerIntervalInMSec));
		
	    mThread = new Thread(this);
	    mThread.start();		    
	}
	
	public void run()
	{
		String result = "";

	    // Build URL to pass to DFP to get result
		StringBuilder urlSB = new StringBuilder(mCtx.getString(Util.getDFPUrl(mCtx, mInstance)));
		// All dict entries travel inside the single t parameter, with = and & sent as %3D and %26.
		// For example {a="x y", b="z"} gives &t=a%3Dx%2520y%26b%3Dz, in map iteration order.
		urlSB.append("&t=");
		if (mDict != null)
		{
	        for (Iterator<Map.Entry<String, String>> it = mDict.entrySet().iterator(); it.hasNext(); ) 
	        {
	        	Map.Entry<String, String> entry = it.next();
	            urlSB.append(entry.getKey());
	            urlSB.append("%3D");
	            // Spaces are sent double-escaped as %2520
	            String value = entry.getValue();
	            // Values must not be null. Keys are appended unescaped.
	            value = value.replaceAll(" ", "%2520");
	            urlSB.append(value);
	            
	            if (it.hasNext())
	            	urlSB.append("%26");
	        }

		}
        urlSB.append("&c=");
        urlSB.append(new GregorianCalendar().getTimeInMillis()); // cache-busting parameter added
        
        URL url;
        HttpURLConnection connection = null;
        InputStream is = null;
		try 
		{
			Log.d(TAG, "url=" + urlSB.toString());
			url = new URL(urlSB.toString());
			
			
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);		        
	        connection.setRequestMethod("GET");
	        	        
	        // Identify hint to request encoded content
	        connection.setRequestProperty ( "Accept-Encoding", "gzip, deflate" );
	  
	        if (mUserAgent != null)
	        {
	        	connection.setRequestProperty("User-Agent", mUserAgent);
	        	Log.d("DFPQuery", "User agent for DFP request: " + mUserAgent);
	        }
	        
	        connection.connect();
	        is = connection.getInputStream();
	        
	        // Server has indicated that encoding is in effect, so wrap input stream in GZIPInputStream or InflaterInputStream so later on we can read compressed input uncompressed
	        if (connection.getHeaderField("Content-encoding") != null && connection.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip"))
	        	is = new GZIPInputStream(is);
	        else if (connection.getHeaderField("Content-encoding") != null && connection.getHeaderField("Content-encoding").trim().toLowerCase().equals("deflate"))
	        	is = new InflaterInputStream(is);
	        	
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[0x4000];
	        int read = is.read(buffer);
	        while (read != -1) 
	        {
	            baos.write(buffer, 0, read);
	            read = is.read(buffer);
	        }
	        baos.flush();
	        // toString decodes the bytes with the platform default charset.
	        result = baos.toString();	       
	    
	        if ((result != null) && !result.equals(""))
	        {
	          	Log.d("DFPQuery", "Query result " + result);
	           	
	           	// See if we got back JSON
	           	Log.d("DFPQuery", "Allocating Gson");
	           	Gson gson = new Gson();
	           	Log.d("DFPQuery", "Done allocating Gson");
	           	try
	           	{
	               	mDfpJson = gson.fromJson(result, DFPJSONResponse.class);		           		
	           		// Accessing a decoded field fails if the result wasn't JSON
	           		Log.d("DFPQuery", "JSON cid = " + mDfpJson.cid);
	           	}
	           	catch (Exception e)
	           	{
	           		// Also reached when Gson returns null, because reading cid then throws
	           		// NullPointerException.
	           		Log.d("DFPQuery", "Not JSON");		           		
	           		mDfpJson = null;		           		

	           		// If not JSON, then see if we can pick apart html
	           		Log.d("DFPQuery", "Attempting to parse HTML");		           		
	        		// The wrapper gives the fragment a single root element, which the SAX parser
	        		// needs.
	        		mHtml = "<html><body topmargin=\"0\" leftmargin=\"0\" rightmargin=\"0\">" + result + "</body></html>";
	        		String xmlHtml = mHtml.replace("&", "&amp;");  // Any & in HTML need to be escaped to &amp; otherwise the HTML parser will bomb 
			        try
			        {
			        	// The returned text is not used; only an exception from this call skips
			        	// the SAX pass.
			        	Html.fromHtml(mHtml);
			        	Log.d("DFPQuery", "valid DHTML");
	    
				    	// Create a new SAX parser that will be used to traverse HTML page looking for script tags
				    	SAXParserFactory spf = SAXParserFactory.newInstance();
			       		SAXParser sp = spf.newSAXParser();

			       		// Get the XMLReader of the SAXParser we created
			       		XMLReader xr = sp.getXMLReader();

			       		// Don't resolve external entities in the server response, where the parser supports it
			       		try
			       		{
			       			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			       			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			       		}
			       		catch (Exception e3)
			       		{
			       			Log.d("DFPQuery", "external entity features not supported");
			       		}

			       		// Create a new ContentHandler and apply it to the XML-Reader
			       		HtmlHandler htmlHandler = new HtmlHandler();
			       		xr.setContentHandler(htmlHandler);
	       		
			       		// Parse the html.  The base url is collected in htmlHandler
			       		InputSource inputSource = new InputSource();
			       		inputSource.setCharacterStream(new StringReader(xmlHtml));
		            	xr.parse(inputSource);
	
			       		// Empty string when no script carries a src. Stays null if parsing throws.
			       		mHtmlBaseUrl = htmlHandler.getBaseUrl();
			        }
			        catch (Exception e2)
			        {
			        	// Neither JSON nor parseable HTML
			        	Log.d("DFPQuery", "not DHTML");		           		
			        	// mDfpJson is already null here, so both getters report no usable reply.
			        	mHtml = null;
			        }
	        	}
	        }
	        else
	        {
	        	Log.d("DFPQuery", "Received empty response from DFP");
	        	mHtml = null;
		        mDfpJson = null;
	        }
	    } 
		catch (Exception e) 
		{
			// Network and stream failures are only logged. The timer is still cancelled and the
			// handler still notified, with the results left null.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
			}
			if (connection != null)
				connection.disconnect();
		}
		
		// Query finished, so kill the fallback timer
		if (mFallbackTimer != null)
		{		
	        Log.d("DFPQuery", "cancelling fallback timer");
	        mFallbackTimer.cancel();
	        mFallbackTimer.purge();
	        mFallbackTimer = null;
		}
		
		// Sent whether the query produced a result or not.
		if (mHandler != null)
			mHandler.sendEmptyMessage(0);
	}
	
	public DFPJSONResponse getDfpJson()
	{
		return mDfpJson;
	}

	public String getHtml()
	{
		return mHtml;
	}	
	
	public String getHtmlBaseUrl()
	{
		return mHtmlBaseUrl;
	}
	
	/**
	 * Records the src of the first script element that has one.
	 */
	private class HtmlHandler extends DefaultHandler  
	{
		private boolean mInScript = false;
		private String mBaseUrl = "";
		protected StringBuffer mContent;
	
		@Override
		public void startElement (String uri, String localName, String qName, 
				Attributes attributes) throws SAXException 
		{
			// Reset at every start tag, so it only holds text read since the latest one.
			mContent = new StringBuffer();
		
			// The src of the first <script> tag becomes the base url
			if (!mInScript && localName.equalsIgnoreCase("script"))
			{
				mInScript = true;
				// A script without src gives null, which still counts as unset, so a later script
				// can supply the base url.
				if ((attributes != null) && ((mBaseUrl == null) || mBaseUrl.equals("")))
					mBaseUrl = attributes.getValue("src");
			}
		}
	
		@Override
		public void characters(char[] ch, int start,
                       int length)
	            throws SAXException 
		{
		    mContent.append(ch, start, length);
		}
	
		@Override
		public void endElement (String uri, String localName, String qName) throws SAXParseException
		{
			if (mInScript)
			{
				if (localName.equalsIgnoreCase("script"))
				{
					// After the script closes, later script tags are examined again but only fill
					// mBaseUrl while it is still empty.
					mInScript = false;
				}
			}
		}

		public String getBaseUrl()
		{
			return mBaseUrl;
		}	
	}
	
	private class FallbackTimerTask extends TimerTask
	{
	    @Override
	    public void run()
	    {
	        Log.d("AdRequest.DFPQuery", "FallbackTimerTask.run()");
	        if (mHandler != null)
	        {
	        	mHandler.sendEmptyMessage(0);
	        }
	    }
	}

}
