/*
 * Callbacks for airport view changes and airport or weather selection, keyed by airport code.
 */
package com.belnovia.fragments.listeners;

public interface AirportEventListener 
{
	public void onAirportChangeView(int viewid, String airportcode);
	public void onAirportSelected(String airportcode);
	public void onWeatherSelected(String airportcode);
}
