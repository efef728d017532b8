/*
 * Sends a prebuilt SOAP 1.2 request to a weather endpoint on a background thread, parses the reply
 * into a DOM and leaves extracting values to a subclass. A subclass sets mCtx and mRequestXml,
 * usually built from a header constant, a body and SOAP_FOOTER, then calls execute with a Handler.
 * run checks the network, POSTs the XML, stores the parsed DOM in mDom and calls parseResponse. It
 * finishes by sending empty message 0 to the handler, after which callers read getResult,
 * getOffline and getWeatherString. The getChild helpers walk mDom for subclasses, and stop
 * suppresses the final message.
 */
package com.belnovia.weather;

import android.content.Context;
import android.os.Handler;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class Weather implements Runnable {
	/* Weather service request URL */
	private final int WEATHER_URL = R.string.weather_url;

	/* SOAP Credentials */
	
	protected final String SOAP_HEADER_START =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"  <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
		"    <soap12:Header>\n" +
		"      <WeatherClientAuthentication xmlns=\"http://www.weather.example/\">\n";
	/**
	 * Putting SOAP_HEADER_START, one of these credential blocks and SOAP_HEADER_END together
	 * yields exactly the text of the matching prebuilt SOAP_HEADER_* constant below.
	 */
	protected final String SOAP_CREDENTIALS_FREE =
	    "        <Client>AndroidPhoneFree</Client>\n" +
		"        <Password>FREE_PASSWORD</Password>\n";
	protected final String SOAP_CREDENTIALS_STANDARD =
	    "        <Client>AndroidPhoneStandard</Client>\n" +
		"        <Password>STANDARD_PASSWORD</Password>\n";
	protected final String SOAP_CREDENTIALS_ELITE = 
		"        <Client>AndroidPhoneElite</Client>\n" +
		"        <Password>ELITE_PASSWORD</Password>\n";	
	protected final String SOAP_HEADER_END =
		"        <DeviceId></DeviceId>\n" +
		"      </WeatherClientAuthentication>\n" +
		"    </soap12:Header>\n" +
		"    <soap12:Body>\n";
	/**
	 * Each prebuilt header leaves soap12:Body open, so a request built from one must end with
	 * SOAP_FOOTER to be well-formed XML.
	 */
	protected final String SOAP_HEADER_FREE = 
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"  <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
		"    <soap12:Header>\n" +
		"      <WeatherClientAuthentication xmlns=\"http://www.weather.example/\">\n" +
		"        <Client>AndroidPhoneFree</Client>\n" +
		"        <Password>FREE_PASSWORD</Password>\n" +
		"        <DeviceId></DeviceId>\n" +
		"      </WeatherClientAuthentication>\n" +
		"    </soap12:Header>\n" +
		"    <soap12:Body>\n";
	protected final String SOAP_HEADER_STANDARD = 
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"  <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
		"    <soap12:Header>\n" +
		"      <WeatherClientAuthentication xmlns=\"http://www.weather.example/\">\n" +
		"        <Client>AndroidPhoneStandard</Client>\n" +
		"        <Password>STANDARD_PASSWORD</Password>\n" +
		"        <DeviceId></DeviceId>\n" +
		"      </WeatherClientAuthentication>\n" +
		"    </soap12:Header>\n" +
		"    <soap12:Body>\n";
	protected final String SOAP_HEADER_ELITE = 
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"  <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
		"    <soap12:Header>\n" +
		"      <WeatherClientAuthentication xmlns=\"http://www.weather.example/\">\n" +
		"        <Client>AndroidPhoneElite</Client>\n" +
		"        <Password>ELITE_PASSWORD</Password>\n" +
		"        <DeviceId></DeviceId>\n" +
		"      </WeatherClientAuthentication>\n" +
		"    </soap12:Header>\n" +
		"    <soap12:Body>\n";
			
	protected final String SOAP_FOOTER =
		"    </soap12:Body>\n" +
		"  </soap12:Envelope>\n";
	
	/**
	 * Replaced by a new thread on every execute; the previous thread is neither joined nor
	 * interrupted.
	 */
	private Thread mThread;
	
	private Handler mHandler;
	
	/* Request String */
	protected String mRequestXml;
	
	/* Weather service response */
	protected Document mDom;

	/* Indicates whether weather service request succeeded */
	protected boolean mResult;
	
	/* Indicates whether the user is in offline mode */
	protected boolean mOffline;
	
	/* Context */
	protected Context mCtx;
	
	/* Weather data */
	protected HashMap<String, String> mWeatherString;
	
	/**
	 * Set only by stop and cleared at the start of run; when set, it suppresses only the message
	 * sent at the normal end of run.
	 */
	private boolean mStopThread;
	
	private boolean mRunning;
	
	public Weather() {
		mThread = null;
		mHandler = null;
		mRequestXml = null;
		mDom = null;
		mResult = false;
		mOffline = false;
		mCtx = null;
		mWeatherString = null;
		mStopThread = false;
		mRunning = false;
	}
	
	/**
	 * Returns true whatever happens; the outcome arrives later as message 0 on the given handler,
	 * sent from the worker thread.
	 */
	public boolean execute(Handler handler) {
		mHandler = handler;
		mThread = new Thread(this);
		mThread.start();
		return true;
	}
	
	@Override
	public void run() {
		// Resets every status flag so a reused instance does not report the previous run's result.
		mRunning = true;
		mStopThread = false;
		mOffline = false;
		mResult = false;

		// The early exits send message 0 without checking mStopThread.
		if (!Util.checkNetwork(mCtx)) {
			mOffline = true;
			if (mHandler != null)
				mHandler.sendEmptyMessage(0);
			return;
		}

		// With no request, mOffline stays false and mResult stays false, so a caller can tell this
		// case apart from having no network.
		if (mRequestXml == null) {
			if (mHandler != null)
				mHandler.sendEmptyMessage(0);
			return;
		}

			/* Try to send the weather service request */
			HttpURLConnection conn = null;
			try {
				URL url = new URL(mCtx.getString(WEATHER_URL));
				String query = mRequestXml;
				// Content-Length must be the byte count of the UTF-8 encoding, not the character
				// count; for example a degree sign is one char but two bytes.
				byte[] arr = query.getBytes("UTF-8");
				conn = (HttpURLConnection)url.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
				conn.setRequestProperty("Content-Length", String.valueOf(arr.length));
				// Only the read timeout is set, to 30 seconds; the connect timeout is left as the
				// connection's default.
				conn.setReadTimeout(30000);
				conn.connect();
				OutputStream oStream = conn.getOutputStream();
				oStream.write(arr);
				oStream.close();
				
				/* Read the weather service response */
				InputStream iStream = conn.getInputStream();
				
				/* Build a DOM from the weather service response */
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				mDom = builder.parse(iStream);
				iStream.close();
				// Runs on the worker thread, so parseResponse must not touch UI objects; mResult
				// stays false unless it sets it.
				parseResponse();
			}
			catch(NullPointerException npe) {
			}
			catch(Exception e) {
				// Any other failure, such as an HTTP error status, an I/O error or malformed XML,
				// is reported as offline. A NullPointerException is caught above and ends the
				// attempt without changing mOffline.
				e.printStackTrace();
				mOffline = true;
			}
			finally {
				// Runs on success and on every caught failure, releasing the connection whether or
				// not the streams were read.
				if (conn != null)
					conn.disconnect();
			}
		mRunning = false;
		// After stop, this final message is skipped, so the handler hears nothing from a stopped
		// run that got this far.
		if (mHandler != null && !mStopThread)
			mHandler.sendEmptyMessage(0);
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	/**
	 * Does not interrupt the thread or the HTTP call; the request still runs to completion.
	 */
	public void stop() {
		mStopThread = true;
		mRunning = false;
	}
	
	/**
	 * Requires mDom to be non-null, which holds only after a response has been parsed.
	 */
	public String getXml() {
		return "" + getXml(mDom.getDocumentElement(), 0);
	}
	
	/**
	 * Returns the XML as a string for debugging reasons
	 */
	private String getXml(Node node, int level) {
		// Attributes are not printed. Text nodes are indented one level deeper than their parent,
		// and empty text is skipped while whitespace-only text is kept. For example,
		// <a><b>x</b></a> becomes "<a>", "    <b>", "        x", "    </b>", "</a>" on separate
		// lines.
		StringBuilder builder = new StringBuilder();

		if (node == null)
			return builder.toString();

		for (int i = 0; i < level; i++)
			builder.append("    ");

		if (node.getNodeName().equals("#text")) {
			if (!node.getNodeValue().equals("")) {
				builder.append(node.getNodeValue());
				builder.append("\n");
			}
		} else {
			builder.append("<");
			builder.append(node.getNodeName());
			builder.append(">\n");
		}

		Node firstChild = node.getFirstChild();
		Node lastChild = node.getLastChild();

		while (firstChild != null) {
			builder.append(getXml(firstChild, level + 1));
			// Stops on reaching the last child instead of relying on getNextSibling returning
			// null.
			if (firstChild == lastChild)
				firstChild = null;
			else
				firstChild = firstChild.getNextSibling();
		}

		if (!node.getNodeName().equals("#text")) {
			for (int i = 0; i < level; i++)
				builder.append("    ");
			builder.append("</");
			builder.append(node.getNodeName());
			builder.append(">\n");
		}

		return builder.toString();
	}
	
	Node getChild(Node node, String childName) throws ParseException {
		// Returns the first direct child with that name, or null.
		return getChild(node, childName, 1);
	}
	
	/**
	 * occurrence is 1-based. For occurrence 2, the first match is found, the walk steps one
	 * sibling past it and searches again. It returns null when there are too few matches or no
	 * children. With occurrence 0 or less the loop never runs, and the first child is returned
	 * whatever its name. It never actually throws ParseException.
	 */
	Node getChild(Node node, String childName, int occurrence) throws ParseException {
		if (node == null)
			return null;
		Node currentNode = node.getFirstChild();
		Node lastNode = node.getLastChild();
		for (int i = 0; i < occurrence; i++) {
			if (i > 0) {
				if (currentNode == lastNode)
					return null;
				currentNode = currentNode.getNextSibling();
			}
			while (currentNode != null && !currentNode.getNodeName().equals(childName)) {
				if (currentNode == lastNode)
					return null;
				currentNode = currentNode.getNextSibling();
			}
		}
		return currentNode;
	}
	
	/**
	 * Unlike getChild, this throws ParseException when no later sibling has the name, and returns
	 * null only for a null node; node must have a parent.
	 */
	Node getNextSiblingByName(Node node, String nextSiblingName) throws ParseException {
		if (node == null)
			return null;
		Node lastSibling = node.getParentNode().getLastChild();
		Node currentNode = (node == lastSibling ? null : node.getNextSibling());
		while (currentNode != null) {
			if (currentNode.getNodeName().equals(nextSiblingName))
				return currentNode;
			currentNode = (currentNode == lastSibling ? null : currentNode.getNextSibling());
		}
		throw new ParseException("Could not find next instance of " + nextSiblingName, 0);
	}
	
	/**
	 * 
	 * @return true if the weather request was sent successfully and
	 * a response was parsed without errors, false otherwise
	 */
	public boolean getResult() {
		return mResult;
	}
	
	/**
	 * 
	 * @return true if the user is in offline mode, indicating
	 * weather service requests should not be sent
	 */
	public boolean getOffline() {
		return mOffline;
	}
	
	/**
	 * 
	 * @param key - the request value associated with this weather string
	 * @return the desired weather string as a formatted string, null if
	 * nothing has been set for this key
	 */
	public String getWeatherString(String key) {
		// Returns null for every key until parseResponse has filled mWeatherString.
		if (mWeatherString != null)
			return mWeatherString.get(key);
		else
			return null;
	}
	
	/**
	 * 
	 * @param temp
	 * @param tempUnit
	 * @return a formatted temperature string for the given parameters
	 */
	protected String getTempString(String temp, String tempUnit) {
		// Places the degree sign (U+00B0) between value and unit, e.g. "72" and "F" give "72°F".
		return temp + "\u00B0" + tempUnit;
	}
	
	/**
	 * 
	 * @param temp
	 * @param tempUnit
	 * @return the temperature in both Fahrenheit and Celsius
	 */
	protected String getTempFCString(String temp, String tempUnit) {
		// temp must be a plain integer string, or parseInt throws NumberFormatException.
		int t1 = Integer.parseInt(temp);
		StringBuilder builder = new StringBuilder();
		if (tempUnit.equals("F")) {
			// Integer arithmetic truncates toward zero: 75 F gives 5*43/9 = 215/9 = 23, so "75° F
			// / 23° C", and 0 F gives -160/9 = -17.
			int t2 = 5 * (t1 - 32) / 9;
			builder.append(t1);
			builder.append("\u00B0 F / ");
			builder.append(t2);
			builder.append("\u00B0 C");
		}
		else if (tempUnit.equals("C")) {
			// 20 C gives 9*20/5+32 = 68, so "68° F / 20° C". Any unit other than exactly "F" or
			// "C" (case-sensitive) yields an empty string.
			int t2 = 9 * t1 / 5 + 32;
			builder.append(t2);
			builder.append("\u00B0 F / ");
			builder.append(t1);
			builder.append("\u00B0 C");
		}
		return builder.toString();
	}
	
	/**
	 * 
	 * @param windDirection
	 * @param windSpeed
	 * @param windSpeedUnits
	 * @return a formatted wind string
	 */
	protected String getWindString(String windDirection, String windSpeed, String windSpeedUnits) {
		// Plain space-joined concatenation; null parts appear as "null".
		return windDirection + " " + windSpeed + " " + windSpeedUnits;
	}
	
	
	/**
	 * Parses the weather service response from a call, must
	 * be implemented in inheriting class
	 */
	protected abstract void parseResponse();
}
