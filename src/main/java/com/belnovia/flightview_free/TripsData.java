/*
 * Holds trips as pairs of a group map and a list of child (flight) maps, kept in one list that
 * backs an expandable list. add stamps each map with its group and child position and copies the
 * earliest child "departcompareutc" onto the group. The getters hand out the stored maps
 * themselves, and sort reorders trips alphabetically or chronologically through four small
 * comparators that call compareAlpha or compareChrono. The list is created on the first add, so
 * before that size returns 0 and the other getters return null.
 */
package com.belnovia.flightview_free;

import com.belnovia.fvxml.Flight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class TripsData {

	/**
	 * Return true if adding the hashmap was successful
	 * Can return false if the add fails for any reason
	 */
	public boolean add(HashMap<String, String> group, ArrayList<HashMap<String, String>> child){
		
		if (mTripData == null){
			mTripData = new ArrayList<TripsData.TripData>();
		}
		// The new trip's index becomes its "groupnum"; the group gets "childnum" -1 and each child
		// its own index. These stamps record insertion position and are not updated by sort.
		int groupnum = mTripData.size();
		
		// Item group associations
		group.put("groupnum", Integer.toString(groupnum));
		group.put("childnum", "-1");
		
		if (child != null){
			// Iterate child to set group association, and find and store the "child/flight data" earliest departure time
			Date firstDepartCompareUtc = null;
			String key = "departcompareutc"; //same on group and child data
            for(int i = 0; i < child.size(); i++) {
            	HashMap<String, String> childEntry = child.get(i);
				if(childEntry != null){				
					childEntry.put("groupnum", Integer.toString(groupnum));
					childEntry.put("childnum", Integer.toString(i));
					String departCompareUtcString = childEntry.get(key);
					if (departCompareUtcString != null){
						try {
							Date departCompareUtc = Flight.DATECOMPAREFORMAT.parse(departCompareUtcString);
							if (departCompareUtc != null){
								// Keeps the minimum: with child dates of 10:00 and 08:30, the
								// group gets the 08:30 value, re-formatted through the same
								// DATECOMPAREFORMAT.
								if (firstDepartCompareUtc == null || departCompareUtc.before(firstDepartCompareUtc)){
									firstDepartCompareUtc = departCompareUtc;
								}
							}
						} catch (Exception e) {
							// An unparseable date is logged and that child is skipped, so one bad
							// value does not stop the others being counted.
							e.printStackTrace();
						}
					}
				}
			}
            
            // If we actually got compare data for child, set on our group 
            if (firstDepartCompareUtc != null){
            	String firstDepartCompareUtcString = Flight.DATECOMPAREFORMAT.format(firstDepartCompareUtc);
            	group.put(key, firstDepartCompareUtcString);
            }
		}
		
		TripData trip = new TripData();
		trip.mGroupData = group;
		trip.mChildData = child;
		
		// ArrayList.add returns true, so the result reports success once the trip is stored.
		return mTripData.add(trip);
	}
	
	public int size(){
		int res = 0;
		
		if (mTripData != null){
			res = mTripData.size();
		}
		
		return res;
	}
	
	public HashMap<String, String> getGroup(int position){
		HashMap<String, String> res = null;
		
		if (mTripData != null){
			// Position must be within 0..size()-1; ArrayList.get throws otherwise.
			TripData trip = mTripData.get(position);
			if (trip != null){
				res = trip.mGroupData;
			}
		}
		
		return res;
	}
	
	/**
	 * Returns a new list but the same group maps, so changes made to those maps show up in the
	 * stored trips.
	 */
	public ArrayList<HashMap<String, String>> getGroups(){
		ArrayList<HashMap<String, String>> res = null;
		
		if (mTripData != null){
			res = new ArrayList<HashMap<String,String>>();
			for(int i = 0; i < mTripData.size(); i++) {
				TripData trip = mTripData.get(i);
				if (trip != null){
					res.add(trip.mGroupData);
				}
			}		
		}
		
		return res;
	}
	
    public ArrayList<HashMap<String, String>> getChild(int position){
    	ArrayList<HashMap<String, String>> res = null;
		
		if (mTripData != null){
			TripData trip = mTripData.get(position);
			if (trip != null){
				res = trip.mChildData;
			}
		}
		
		return res;
    }
    
    /**
     * Works like getGroups for child lists; each element is the stored child list itself, and is
     * null for a trip added with a null child list.
     */
    public ArrayList<ArrayList<HashMap<String, String>>> getChildren(){
    	ArrayList<ArrayList<HashMap<String, String>>> res = null;
    	
    	if (mTripData != null){
			res = new ArrayList<ArrayList<HashMap<String,String>>>();
			for(int i = 0; i < mTripData.size(); i++) {
				TripData trip = mTripData.get(i);
				if (trip != null){
					res.add(mTripData.get(i).mChildData);
				}
			}		
		}
		
		return res;
    }
    
    /**
     * Sort based on three things:  trip start date, (groupData)departCompareUtc, (groupData)name 
     * @param a
     * @param b
     * @param reverse - if true, reverse (descending) sort
     * @return
     */
    public int compareChrono(TripData a, TripData b, boolean reverse){
    	// Keys are compared in turn: "startdate", then "departcompareutc", then "name" ignoring
    	// case, each step reached only when the previous one ties. Missing or unparseable values
    	// sort after present ones in both directions, and reverse flips only the comparison of two
    	// present dates, never the name step. For example, a trip with no start date gets 1
    	// against one that has a date, so it lands after that trip whether or not reverse is set.
    	int res = 0;
    	
    	// Compare date first
    	Date aTripStartDate = null, bTripStartDate = null;
    	String key = "startdate";
    	if (a != null && a.mGroupData != null){
	    	try {
				String startDateString = a.mGroupData.get(key);
				if (startDateString != null){
					aTripStartDate = Flight.DATECOMPAREFORMAT.parse(startDateString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (b != null && b.mGroupData != null){
	    	try {
				String startDateString = b.mGroupData.get(key);
				if (startDateString != null){
					bTripStartDate = Flight.DATECOMPAREFORMAT.parse(startDateString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (aTripStartDate == null){
			if (bTripStartDate == null){
				res= 0;
			} else {
				res = 1;
			}
		} else if (bTripStartDate == null){
			res = -1;
		} else {
			res = aTripStartDate.compareTo(bTripStartDate);
			if (reverse){
				res = res * -1;
			}
		}
    	// Then compare groupdata departcompare date
		if (res == 0){
			Date aFirstFlightDepartUtc = null, bFirstFlightDepartUtc = null;
			key = "departcompareutc";
			if (a != null && a.mGroupData != null){
				try {
					String firstFlightDepartUtc = a.mGroupData.get(key);
					if (firstFlightDepartUtc != null){
						aFirstFlightDepartUtc = Flight.DATECOMPAREFORMAT.parse(firstFlightDepartUtc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (b != null && b.mGroupData != null){
				try {
					String firstFlightDepartUtc = b.mGroupData.get(key);
					if (firstFlightDepartUtc != null){
						bFirstFlightDepartUtc = Flight.DATECOMPAREFORMAT.parse(firstFlightDepartUtc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(aFirstFlightDepartUtc == null){
				if (bFirstFlightDepartUtc == null){
					res = 0;
				} else {
					res = 1;
				}
			} else if (bFirstFlightDepartUtc == null){
				res = -1;
			} else {
				res = aFirstFlightDepartUtc.compareTo(bFirstFlightDepartUtc);
				if (reverse){
					res = res * -1;
				}
			}
		}
		// Then compare groupdata trip name
		if (res == 0){
			String aTripName = null, bTripName = null;
			key = "name";
	    	if (a != null && a.mGroupData != null){
	        	aTripName = a.mGroupData.get(key);
	    	}
	    	if (b != null && b.mGroupData != null){
	        	bTripName = b.mGroupData.get(key);
	    	}
	    	if (aTripName == null){
	    		if (bTripName == null){
	    			res = 0;
	    		} else {
	    			res = 1;
	    		}
	    	} else if(bTripName == null){
	    		res = -1;
	    	} else {
	    		res = aTripName.compareToIgnoreCase(bTripName);
	    	}
		}
		return res;
    }
    
    /**
     * Compare based only on group trip name
     * @param a
     * @param b
     * @param reverse
     * @return
     */
    public int compareAlpha(TripData a, TripData b, boolean reverse){
    	// Trips without a name sort after named ones in both directions; reverse only flips the
    	// case-insensitive comparison of two names, so "alpha" against "Beta" is negative
    	// ascending and positive with reverse.
    	int res = 0;
    	
		String aTripName = null, bTripName = null;
    	String key = "name";
    	if (a != null && a.mGroupData != null){
        	aTripName = a.mGroupData.get(key);
    	}
    	if (b != null && b.mGroupData != null){
        	bTripName = b.mGroupData.get(key);
    	}
    	if (aTripName == null){
    		if (bTripName == null){
    			res = 0;
    		} else {
    			res = 1;
    		}
    	} else if(bTripName == null){
    		res = -1;
    	} else {
    		res = aTripName.compareToIgnoreCase(bTripName);
    		if (reverse){
				res = res * -1;
			}
    	}
    	
		return res;
    }
    
    public void sort(int method){
    	int sortColumn = 0, sortOrder = 0;

    	// The low 31 bits pick the column: 1 means chronological and any other value alphabetical.
    	switch (method & 0x7FFFFFFF) {
		case 1:
			sortColumn = 1;// chronological
			break;
		default:
			sortColumn = 0;// alpha
		}

	    
	    // The top bit selects descending order; for example, method 0x80000001 gives a reverse
	    // chronological sort, and 0 an ascending alphabetical one.
	    switch (method & 0x80000000) {
		case 0x80000000:
			sortOrder = 0x80000000; // reverse
			break;
		default:
			sortOrder = 0;
		}
	    
	    if (mTripData != null){
	    	Comparator<TripData> comparator = null;
	    	if (sortColumn == 0){
	    		if (sortOrder == 0){
	    			comparator = new AlphaComparator();
	    		} else {
	    			comparator = new ReverseAlphaComparator();
	    		}
	    	} else if (sortColumn == 1){
	    		if (sortOrder == 0){
	    			comparator = new ChronoComparator();
	    		} else {
	    			comparator = new ReverseChronoComparator();
	    		}
	    	}
	    	if(comparator != null){
	    		// Collections.sort is stable, so trips that compare equal keep their prior
	    		// relative order.
	    		Collections.sort(mTripData, comparator);
	    	}
	    }
    }
    
    private class AlphaComparator implements Comparator<TripData> {
		
		public int compare(TripData a, TripData b) {
			return compareAlpha(a, b, false);
		}
	}
	
	private class ReverseAlphaComparator implements Comparator<TripData> {

		public int compare(TripData a, TripData b) {
			return compareAlpha(a, b, true);
		}
	}
	
	private class ChronoComparator implements Comparator<TripData> {
		
		public int compare(TripData a, TripData b) {
			return compareChrono(a, b, false);
		}
	}
	
	private class ReverseChronoComparator implements Comparator<TripData> {
		
		public int compare(TripData a, TripData b) {
			return compareChrono(a, b, true);
		}
	}
	
	/**
	 * Pairs one trip's group map with its child maps; mChildData is whatever list add received,
	 * including null.
	 */
	private class TripData {
		public HashMap<String, String> mGroupData = null;
		public ArrayList<HashMap<String, String>> mChildData = null;
	}
	
	/**
	 * Null until the first add; every reader checks for null before using it.
	 */
	ArrayList<TripData> mTripData = null; 
}
