package com.belnovia.fvxml;

import android.content.Context;
import android.database.Cursor;

import com.belnovia.controlxml.Airport;
import com.belnovia.db.AirportDbHelper;

import java.util.Vector;

/**
 * One end of a flight: the departure, the arrival, or their alternates (recovery departure,
 * diversion arrival). Holds the airport, terminal, gate, baggage claim and every DateTime the feed
 * gave for this end (scheduled, estimated, actual; gate or runway).
 */
public class EndPoint {

	private String mAirportCode;
	private String mAirportName;
	private String mCity;
	private String mState;
	private String mCountry;
	private String mTerminal;
	private String mGate;
	private String mBaggage;
	private boolean mAlternate = false;
	private Vector<DateTime> mDateTimes = new Vector<DateTime>();

	public EndPoint() {
	}

	public String getAirportCode() {
		return mAirportCode;
	}

	public void setAirportCode(String airportCode) {
		mAirportCode = airportCode;
	}

	public void setAirportName(String airportName) {
		mAirportName = airportName;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public void setState(String state) {
		mState = state;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public void setTerminal(String terminal) {
		mTerminal = terminal;
	}

	public void setGate(String gate) {
		mGate = gate;
	}

	public String getBaggage() {
		return mBaggage;
	}

	public void setBaggage(String baggage) {
		mBaggage = baggage;
	}

	public void setAlternate(boolean alternate) {
		mAlternate = alternate;
	}

	/**
	 * Terminal and gate joined as shown after "Terminal-Gate:", for example "B-12". When only one
	 * of them is known it is returned alone, and when neither is known the result is "" (never
	 * null, since callers compare it with equals).
	 */
	public String getTerminalGate() {
		boolean hasTerminal = mTerminal != null && !mTerminal.equals("");
		boolean hasGate = mGate != null && !mGate.equals("");
		if (hasTerminal && hasGate)
			return mTerminal + "-" + mGate;
		else if (hasTerminal)
			return mTerminal;
		else if (hasGate)
			return mGate;
		return "";
	}

	/**
	 * Entries keep the order they were added in.
	 */
	public void addDateTime(DateTime dateTime) {
		if (dateTime != null)
			mDateTimes.add(dateTime);
	}

	/**
	 * Selects a time of this endpoint. type is DateTime.TYPE_SCHEDULED (1), TYPE_ESTIMATED (2) or
	 * TYPE_ACTUAL (3) and must match exactly. timeType is DateTime.TIMETYPE_GATE (1) or
	 * TIMETYPE_RUNWAY (2); an entry whose time type the feed left unset (TIMETYPE_ANY) matches
	 * either, after an exact match. TIMETYPE_ANY (0) asks for any time of that type, the gate
	 * time first. Returns null when nothing matches.
	 */
	public DateTime getDateTime(int type, int timeType) {
		DateTime fallback = null;
		for (DateTime dateTime : mDateTimes) {
			if (dateTime.getType() != type)
				continue;
			if (timeType == DateTime.TIMETYPE_ANY) {
				if (dateTime.getTimeType() == DateTime.TIMETYPE_GATE)
					return dateTime;
				if (fallback == null)
					fallback = dateTime;
			} else if (dateTime.getTimeType() == timeType) {
				return dateTime;
			} else if (dateTime.getTimeType() == DateTime.TIMETYPE_ANY && fallback == null) {
				fallback = dateTime;
			}
		}
		return fallback;
	}

	/**
	 * Matches this endpoint with the airport database. A known airport fills the name, city, state
	 * and country the feed left empty. An airport the database does not know is added with the
	 * names the feed gave, so later lookups can show it (as FvXmlHandler.updateAirline does for
	 * airlines); only three-letter codes are added, as the table is looked up by those. The
	 * database is opened and closed on every call.
	 */
	public void updateAirport(Context ctx) {
		if (mAirportCode == null || mAirportCode.equals(""))
			return;

		AirportDbHelper dbHelper = new AirportDbHelper(ctx);
		dbHelper.open();
		Cursor cur = dbHelper.fetchAirport(mAirportCode);
		if (cur != null && cur.getCount() > 0) {
			if (isEmpty(mAirportName))
				mAirportName = cur.getString(cur.getColumnIndexOrThrow(AirportDbHelper.KEY_LABEL));
			if (isEmpty(mCity))
				mCity = cur.getString(cur.getColumnIndexOrThrow(AirportDbHelper.KEY_CITY));
			if (isEmpty(mState))
				mState = cur.getString(cur.getColumnIndexOrThrow(AirportDbHelper.KEY_STATE));
			if (isEmpty(mCountry))
				mCountry = cur.getString(cur.getColumnIndexOrThrow(AirportDbHelper.KEY_COUNTRY));
		} else if (!isEmpty(mCity) && mAirportCode.length() == 3) {
			Vector<Airport> list = new Vector<Airport>();
			list.add(new Airport(mAirportCode.toUpperCase(), mCity, mState == null ? "" : mState,
					mCountry == null ? "" : mCountry, "",
					isEmpty(mAirportName) ? mCity : mAirportName, Integer.valueOf(0), "0", "", ""));
			dbHelper.insertAirports(list);
		}
		if (cur != null)
			cur.close();
		dbHelper.close();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.equals("");
	}
}
