/*
 * Trip list callbacks: flight or trip selection, an edit action, and merge completion.
 */
package com.belnovia.fragments.listeners;

import com.belnovia.flightview.UtilFlight;

public interface MyTripsEventListener 
{
	public void onTripFlightSelected(UtilFlight flight);
	public void onTripSelected(long tripid);
	public void onEditTripAction();
	public void onMergeComplete();
}
