/*
 * Flight tracking callbacks: register the map and info fragments, report flight selection or
 * refresh, add a flight to a trip by id, and pass search results in a Bundle.
 */
package com.belnovia.fragments.listeners;

import android.os.Bundle;

import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fragments.trackflight.FlightInfoFragment;
import com.belnovia.fragments.trackflight.FlightMapFragment;

public interface TrackFlightEventListener 
{
	public void setFlightMapFragment(FlightMapFragment fragment);
	public void setFlightInfoFragment(FlightInfoFragment fragment);
	public void onFlightSelected(UtilFlight flight);
	public void onFlightRefresh(UtilFlight flight);
	public void onAddFlightToTrip(long tripid);
	public void onShowSearchResults(Bundle results);
}
