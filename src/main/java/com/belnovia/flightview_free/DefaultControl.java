package com.belnovia.flightview_free;

import android.content.ContentValues;

import com.belnovia.fvxml.Flight;

import java.util.Date;

public class DefaultControl
{
	// default control record
	
	public static ContentValues getControl()
	{
		ContentValues content = new ContentValues();
		
		// last check day to 25 hours ago, to guarantee check on startup
		Date today = new Date();
		today.setTime(today.getTime() - 25*60*60*1000);
		
		content.put("lastcheck", Flight.DATECOMPAREFORMAT.format(today));
		content.put("controlversion", "1.0");
		
		content.put("airlinedate", "20140602");
		content.put("airportdate", DefaultAirports.VERSION);
		content.put("aircraftdate", DefaultAircraft.VERSION);
		
		return content;
	}
}
