package com.belnovia.fragments.listeners;

/**
 * Told by the trip and flight list adapters whenever a row's check box changes.
 */
public interface TripFlightOnCheckedListener
{
	public void onTripOrFlightChecked();
}
