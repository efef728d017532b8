package com.belnovia.fragments.listeners;

/**
 * Implemented by the activity hosting Home, which switches to the trips page when the user asks
 * to add a trip from Home.
 */
public interface HomeAddTripListener
{
	public void onHomeAddTripSelected();
}
