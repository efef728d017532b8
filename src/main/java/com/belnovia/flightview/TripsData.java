/*
 * Holds trips as group maps with lists of flight maps for an expandable list, tagging each row
 * with its positions and sorting the trips in place. add appends a trip, stamps groupnum and
 * childnum on every map and copies the earliest departcompareutc among its flights onto the group
 * map. sort reorders the trips with one of four comparators built on compareAlpha and
 * compareChrono, and getGroups and getChildren then return parallel lists in the current order.
 */
package com.belnovia.flightview;

import com.belnovia.fvxml.Flight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class TripsData
{
	/**
	 * Stays null until the first add, so before that the getters return null and size returns 0.
	 */
	ArrayList<TripData> mTripData = null;
	
	public TripsData()
	{
	}
	
	public boolean add(HashMap<String, String> groupData, ArrayList<HashMap<String, String>> childData)
	{
		if (mTripData == null)
		{
			mTripData = new ArrayList<TripData>();
		}
		
		// The new trip's index is the current count, e.g. 0 for the first trip; sort does not
		// rewrite these numbers, so they keep the order trips were added in.
		int groupnum = mTripData.size();
		// set the group number and child number (group level record child number is -1 by convention)
		groupData.put("groupnum", Integer.toString(groupnum));
		groupData.put("childnum", "-1");
		
		Date earliestDate = null;
		if (childData != null)
		{
			// Each child gets groupnum and its index in childData; null child maps are skipped but
			// still use up an index.
			for (int i = 0; i < childData.size(); i++)
			{
				HashMap<String, String> fields = childData.get(i);
				if (fields != null)
				{
					fields.put("groupnum", Integer.toString(groupnum));
					fields.put("childnum", Integer.toString(i));
					
					// find the earliest date in the group
					String dateStr = fields.get("departcompareutc");
					if (dateStr != null)
					{
						try
						{
							// Unparsable dates are logged and skipped without stopping the scan.
							Date date = Flight.DATECOMPAREFORMAT.parse(dateStr);
							
							if (date != null)
							{
								// Example: flights at 09:00 and 07:30 leave 07:30 as earliestDate,
								// which is formatted back into the group's departcompareutc.
								if ((earliestDate == null) || (date.before(earliestDate)))
								{
									earliestDate = date;
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			
			// If no flight had a parsable date, the group's own departcompareutc, if any, is left
			// untouched.
			if (earliestDate != null)
			{
				groupData.put("departcompareutc", Flight.DATECOMPAREFORMAT.format(earliestDate));
			}
		}
		
		TripData data = new TripData();
		data.mGroupData = groupData;
		data.mChildData = childData;
		
		// Always true, since ArrayList.add appends.
		return mTripData.add(data);
	}
	
	public int size()
	{
		return (mTripData != null) ? mTripData.size() : 0;
	}
	
	/**
	 * Once any trip exists, group must be a valid index; an out-of-range value throws from
	 * ArrayList.get.
	 */
	public HashMap<String, String> getGroup(int group)
	{
		if (mTripData != null)
		{
			TripData tripData = mTripData.get(group);
			if (tripData != null)
			{
				return tripData.mGroupData;
			}
		}
		return null;
	}
	
	public ArrayList<HashMap<String, String>> getGroups()
	{
		if (mTripData != null)
		{
			// A new list on each call, but it holds the stored maps themselves, so edits through
			// it reach the trips.
			ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < mTripData.size(); i++)
			{
				TripData tripData = mTripData.get(i);
				if (tripData != null)
				{
					groups.add(tripData.mGroupData);
				}
			}
			return groups;
		}
		return null;
	}
	
	public ArrayList<HashMap<String, String>> getChild(int group)
	{
		if (mTripData != null)
		{
			TripData tripData = mTripData.get(group);
			if (tripData != null)
			{
				return tripData.mChildData;
			}
		}
		return null;
	}
	
	public ArrayList<ArrayList<HashMap<String, String>>> getChildren()
	{
		if (mTripData != null)
		{
			ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<ArrayList<HashMap<String, String>>>();
			for (int i = 0; i < mTripData.size(); i++)
			{
				TripData tripData = mTripData.get(i);
				if (tripData != null)
				{
					children.add(mTripData.get(i).mChildData);
				}
			}
			return children;
		}
		return null;
	}
	   
	/**
	 * Case-insensitive name order; a missing name sorts after any present name in both directions,
	 * because reverse flips only the comparison of two names.
	 */
	public int compareAlpha(TripData left, TripData right, boolean reverse)
	{
		int comparison = 0;
		
		String leftStr = null;
		String rightStr = null;
		
		if ((left != null) && (left.mGroupData != null))
		{
			leftStr = left.mGroupData.get("name");
		}
		if ((right != null) && (right.mGroupData != null))
		{
			rightStr = right.mGroupData.get("name");
		}
		
		if (leftStr == null)
		{
			comparison = (rightStr == null) ? 0 : 1;
		}
		else
		{
			if (rightStr == null)
			{
				comparison = -1;
			}
			else
			{
				comparison = leftStr.compareToIgnoreCase(rightStr);
				if (reverse)
				{
					comparison *= -1;
				}
			}
		}
		
		return comparison;
	}
	   
	/**
	 * Compares by startdate, then by the earliest departure set in add, then by name. Reverse
	 * flips only the date keys when both dates exist; missing dates sort last and the name
	 * tie-break stays ascending. Example: equal startdates with departures 08:00 and 06:00 put the
	 * 06:00 trip first, or last when reversed.
	 */
	public int compareChrono(TripData left, TripData right, boolean reverse)
	{
		int comparison = 0;
		
		Date leftDate = null;

		if ((left != null) && (left.mGroupData != null))
		{
			try
			{
				String dateStr = left.mGroupData.get("startdate");
				if (dateStr != null)
				{
					leftDate = Flight.DATECOMPAREFORMAT.parse(dateStr);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		Date rightDate = null;

		if ((right != null) && (right.mGroupData != null))
		{
			try
			{
				String dateStr = right.mGroupData.get("startdate");
				if (dateStr != null)
				{
					rightDate = Flight.DATECOMPAREFORMAT.parse(dateStr);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (leftDate == null)
		{
			comparison = (rightDate == null) ? 0 : 1;
		}
		else
		{
			if (rightDate == null)
			{
				comparison = -1;
			}
			else
			{
				comparison = leftDate.compareTo(rightDate);
				if (reverse)
				{
					comparison *= -1;
				}
			}
		}

		// Reached only when startdates tie, including when both are missing or unparsable.
		if (comparison == 0)
		{
			Date leftDepartureDate = null;
			
			if ((left != null) && (left.mGroupData != null))
			{
				try
				{
					String dateStr = left.mGroupData.get("departcompareutc");
					if (dateStr != null)
					{
						leftDepartureDate = Flight.DATECOMPAREFORMAT.parse(dateStr);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			Date rightDepartureDate = null;

			if ((right != null) && (right.mGroupData != null))
			{
				try
				{
					String dateStr = right.mGroupData.get("departcompareutc");
					if (dateStr != null)
					{
						rightDepartureDate = Flight.DATECOMPAREFORMAT.parse(dateStr);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if (leftDepartureDate == null)
			{
				comparison = (rightDepartureDate == null) ? 0 : 1;
			}
			else
			{
				if (rightDepartureDate == null)
				{
					comparison = -1;
				}
				else
				{
					comparison = leftDepartureDate.compareTo(rightDepartureDate);
					if (reverse)
					{
						comparison *= -1;
					}
				}
			}
		}
		
		if (comparison == 0)
		{
			String leftStr = null;
			String rightStr = null;

			if ((left != null) && (left.mGroupData != null))
			{
				leftStr = left.mGroupData.get("name");
			}
			if ((right != null) && (right.mGroupData != null))
			{
				rightStr = right.mGroupData.get("name");
			}

			if (leftStr == null)
			{
				comparison = (rightStr == null) ? 0 : 1;
			}
			else
			{
				if (rightStr == null)
				{
					comparison = -1;
				}
				else
				{
					comparison = leftStr.compareToIgnoreCase(rightStr);
				}
			}
		}
		
		return comparison;
	}
	
	/**
	 * The four comparators only fix the reverse argument, so sort can pick one by field and
	 * direction.
	 */
	private class AlphaComparator implements Comparator<TripData>
	{
	    @Override
		public int compare(TripData left, TripData right)
	    {
	    	return compareAlpha(left, right, false);
	    }
	}
	
	private class ReverseAlphaComparator implements Comparator<TripData>
	{
	    @Override
		public int compare(TripData left, TripData right)
	    {
	    	return compareAlpha(left, right, true);
	    }
	}

	private class ChronoComparator implements Comparator<TripData>
	{
	    @Override
		public int compare(TripData left, TripData right)
	    {
	    	return compareChrono(left, right, false);
	    }
	}

	private class ReverseChronoComparator implements Comparator<TripData>
	{
	    @Override
		public int compare(TripData left, TripData right)
	    {
	    	return compareChrono(left, right, true);
	    }
	}
	
	/**
	 * Example: sortBy 1 sorts chronologically, 0x80000001 reverse chronologically, 0 or 2
	 * alphabetically, and 0x80000000 reverse alphabetically.
	 */
	public void sort(int sortBy)
	{
		// the low bits select the field (1 = chronological, anything else = alphabetical)
		int sortField = ((sortBy & 0x7FFFFFFF) == 1) ? 1 : 0;

		// the high bit reverses the direction
		int direction = (sortBy & 0x80000000);
		
		if (mTripData != null)
		{
			Comparator<TripData> comparator = null;
			
			if (sortField == 0)
			{
				if (direction == 0)
				{
					comparator = new AlphaComparator();
				}
				else
				{
					comparator = new ReverseAlphaComparator();
				}
			}
			else if (sortField == 1)
			{
				if (direction == 0)
				{
		    		comparator = new ChronoComparator();
				}
				else
				{
		    		comparator = new ReverseChronoComparator();
				}
			}
			
			if (comparator != null)
			{
		    	// Collections.sort is stable, so trips that compare equal keep their relative
		    	// order.
		    	Collections.sort(mTripData,  comparator);
			}
		}
	}
	
	/**
	 * Pairs one trip's group map with its flight list; add fills both with the caller's own
	 * objects, which the getters hand back.
	 */
	private class TripData
	{
	    public HashMap<String, String> mGroupData;
	    public ArrayList<HashMap<String, String>> mChildData;
	    
	    public TripData()
	    {
	    	mGroupData = null;
	    	mChildData = null;
	    }
	}
}
