/*
 * Orders UtilFlight objects by the arrival time parsed from mArriveCompareUtc, earliest first.
 * Flights that have a time come before flights without one.
 */
package com.belnovia.common;

import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

public class ArrivalComparator implements Comparator<UtilFlight>
{
	@Override
	public int compare(UtilFlight a, UtilFlight b)
	{
		int order = 0;
		String dateA = a.mArriveCompareUtc;
		String dateB = b.mArriveCompareUtc;

		// If either string fails to parse, the stack trace is printed and the pair compares as
		// equal (0).
		if (dateA != null && dateB != null)
		{
			try
			{
				Date dtA = Flight.DATECOMPAREFORMAT.parse(dateA);
				Date dtB = Flight.DATECOMPAREFORMAT.parse(dateB);

				order = dtA.compareTo(dtB);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		else if (dateA != null)
		{
			// Only a has a time, so a sorts first; when both are null the order stays 0.
			order = -1;
		}
		else if (dateB != null)
		{
			order = 1;
		}
		
		return order;
	}
}
