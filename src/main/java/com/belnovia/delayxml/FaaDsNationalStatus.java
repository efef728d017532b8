package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovia.common.ThreadSafeSimpleDateFormat;
import com.belnovia.controlxml.ControlXmlElement;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * National Status node of FAA delay status.
 * 
 */
public class FaaDsNationalStatus extends ControlXmlElement implements
		Parcelable {

	//Date and time for date and time format represented in FAA delay data
	public static ThreadSafeSimpleDateFormat FAADSDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat(
			"MMM dd, yyyy  h:mm a z", null, Locale.US);
	
	//Update date and time
	private Date mUpdated = null;
	//Closed airports
	private Vector<String> mClosedAirports = null;
	//Airports with ground stops
	private Vector<String> mGroundStopAirports = null;
	//Airports with ground delays
	private Vector<String> mGroundDelayAirports = null;
	//Airports with general delays
	private Vector<String> mGeneralDelayAirports = null;
	
	/**
	 * Default constructor
	 */
	public FaaDsNationalStatus() {
		// Every field starts null, so each getter returns null until its setter or add method is
		// called.
		mUpdated = null;
		mClosedAirports = null;
		mGroundStopAirports = null;
		mGroundDelayAirports = null;
		mGeneralDelayAirports = null;
	}

	/**
	 * Create FAA National Status object from stored data in a parcel
	 * @param in The parcel to read from
	 */
	public FaaDsNationalStatus(Parcel in) {
		// Fields are read in the order writeToParcel writes them: the update time as a long, then
		// the closed, ground stop, ground delay and general delay lists. Changing either side
		// without the other will shift every later field.
		mUpdated = new Date(in.readLong());
		ArrayList closedAirports = in.readArrayList(null);
		mClosedAirports = new Vector<String>(closedAirports);
		ArrayList groundStopAirports = in.readArrayList(null);
		mGroundStopAirports = new Vector<String>(groundStopAirports);
		ArrayList groundDelayAirports = in.readArrayList(null);
		mGroundDelayAirports = new Vector<String>(groundDelayAirports);
		ArrayList generalDelayAirports = in.readArrayList(null);
		mGeneralDelayAirports = new Vector<String>(generalDelayAirports);
	}
	
	/**
	 * Set update date and time from string representation in text of FAA
	 * Delay Status Feed.
	 * @param updated Date time string from FAA delay status feed.
	 */
	public void setUpdated(String updated) {
		try {
			// If parsing fails, mUpdated keeps its previous value, which is null if it was never
			// set. The pattern expects two spaces between the year and the hour.
			mUpdated = FAADSDATECOMPAREFORMAT.parse(updated);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieve date and time when the FAA delay status feed for this
	 * National Status element was updated.
	 * @return Update date time
	 */
	public Date getUpdated() {
		return mUpdated;
	}

	/**
	 * Add a closed airport to the national status.
	 * @param airport 3 letter airport code to add to the closed airports
	 * Vector.
	 */
	public void addClosedAirport(String airport) {
		// Each list is created on its first add, so its getter returns null rather than an empty
		// vector until an airport is added. Duplicate codes are kept as given.
		if (mClosedAirports == null)
			mClosedAirports = new Vector<String>();
		mClosedAirports.add(airport);
	}

	/**
	 * Get vector of 3 letter codes of closed airports.
	 * @return Vector of 3 letter airport codes.
	 */
	public Vector<String> getClosedAirports() {
		return mClosedAirports;
	}

	/**
	 * Add an airport with a ground stop to the national status, creating the vector on first use.
	 */
	public void addGroundStopAirport(String airport) {
		if (mGroundStopAirports == null)
			mGroundStopAirports = new Vector<String>();
		mGroundStopAirports.add(airport);
	}

	/**
	 * Get vector of 3 letter airport code the experience ground stops.
	 * @return Vector of 3 letter airport codes.
	 */
	public Vector<String> getGroundStopAirports() {
		return mGroundStopAirports;
	}

	/**
	 * Add an airport experiencing ground delays to the national status.
	 * @param airport 3 letter airport code to add to the ground delay airports vector.
	 */
	public void addGroundDelayAirport(String airport) {
		if (mGroundDelayAirports == null)
			mGroundDelayAirports = new Vector<String>();
		mGroundDelayAirports.add(airport);
	}

	/**
	 * Get vector of 3 letter airport code experiencing ground delays.
	 * @return Vector of 3 letter airport codes.
	 */
	public Vector<String> getGroundDelayAirports() {
		return mGroundDelayAirports;
	}

	/**
	 * Add an airport experiencing general flight delays to the national status.
	 * @param airport 3 letter airport code to add to the general delays airport vector.
	 */
	public void addGeneralDelayAirport(String airport) {
		if (mGeneralDelayAirports == null)
			mGeneralDelayAirports = new Vector<String>();
		mGeneralDelayAirports.add(airport);
	}

	/**
	 * Get vector of 3 letter code for airports experiencing general delays to flight travel
	 * @return Vector of 3 letter airport codes.
	 */
	public Vector<String> getGeneralDelayAirports() {
		return mGeneralDelayAirports;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are needed.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing has a side effect on this object: a null update time becomes the current time,
		// and null lists become empty vectors. Getters return non-null values after a write.
		if (mUpdated == null)
			mUpdated = new Date();
		dest.writeLong(mUpdated.getTime());
		if (mClosedAirports == null)
			mClosedAirports = new Vector<String>();
		dest.writeArray(mClosedAirports.toArray());
		if (mGroundStopAirports == null)
			mGroundStopAirports = new Vector<String>();
		dest.writeArray(mGroundStopAirports.toArray());
		if (mGroundDelayAirports == null)
			mGroundDelayAirports = new Vector<String>();
		dest.writeArray(mGroundDelayAirports.toArray());
		if (mGeneralDelayAirports == null)
			mGeneralDelayAirports = new Vector<String>();
		dest.writeArray(mGeneralDelayAirports.toArray());
	}

	/** Static field used to regenerate object, individually or as arrays */
	public static final Parcelable.Creator<FaaDsNationalStatus> CREATOR = new Parcelable.Creator<FaaDsNationalStatus>() {
		@Override
		public FaaDsNationalStatus createFromParcel(Parcel pc) {
			return new FaaDsNationalStatus(pc);
		}

		@Override
		public FaaDsNationalStatus[] newArray(int size) {
			return new FaaDsNationalStatus[size];
		}
	};

}
