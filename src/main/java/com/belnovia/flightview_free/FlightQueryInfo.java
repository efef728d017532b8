/*
 * Holds one flight to query: its API id, database row id, arrival comparison time and status; the
 * boolean constructor builds a search marker whose other fields stay null or zero.
 */
package com.belnovia.flightview_free;

public class FlightQueryInfo {
	public String mApiId;
	public long mRowId;
	public String mArriveCompareUtc;
	public String mStatus;
	public boolean mSearch;
	
	public FlightQueryInfo(String apiId, long rowId, String arriveCompareUtc, String status) {
		mApiId = apiId;
		mRowId = rowId;
		mArriveCompareUtc = arriveCompareUtc;
		mStatus = status;
		mSearch = false;
	}
	
	public FlightQueryInfo(boolean search) {
		mSearch = search;
	}
}
