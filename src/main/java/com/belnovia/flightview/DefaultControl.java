package com.belnovia.flightview;

import android.content.ContentValues;

import com.belnovia.fvxml.Flight;

import java.util.Date;

/**
 * DefaultControl - Class to hold the default control values
 */
public class DefaultControl {

	/**
	 * getControl - build the default control values
	 */
	static public ContentValues getControl() {
		ContentValues control = new ContentValues();
		Date now = new Date();
		// Last check is set 25 hours in the past
		now.setTime(now.getTime() - (25 * 3600 * 1000));
		control.put("lastcheck", Flight.DATECOMPAREFORMAT.format(now));
		control.put("controlversion", "1.0");
		// Each version is read at call time and holds its built-in default until its loader has
		// parsed the asset revision.
		control.put("airlinedate", DefaultAirlines.VERSION);
		control.put("airportdate", DefaultAirports.VERSION);
		control.put("aircraftdate",DefaultAircraft.VERSION);

		return control;
	}

}
