/*
 * Home screen callbacks: trip flight or trip id selection, airport view selection, login, profile
 * and signup options, and profile updates.
 */
package com.belnovia.fragments.listeners;

import com.belnovia.flightview.UtilFlight;

public interface HomeEventListener 
{
	public void onHomeTripFlightSelected(UtilFlight flight);
	public void onHomeTripSelected(long tripid);
	public void onHomeAirportSelected(int viewid, String airportcode);
	public void onOptionsLoginSelected();
	public void onOptionsProfileSelected();
	public void onOptionsSignupSelected();
	public void onProfileUpdated();
}
