/*
 * Holds the flights of one result set plus a result code, and folds recovery entries into the
 * flight they belong to. A flight whose status contains Recovered is merged into another entry
 * with the same airline code, flight number and scheduled departure, then removed from the list.
 * setFlights runs this merge immediately. addFlight only appends, so flights added one at a time
 * are merged only if mergeRecoveryFlights is called afterwards.
 */
package com.belnovia.fvxml;

import java.util.Vector;

public class FlightResults extends FvXmlElement {
	private Vector <Flight> mFlights;
	private int mResultCode = 0;
	
	public void mergeRecoveryFlights(){
		if (mFlights == null){
			return;
		}
		for (int fIdx = 0; fIdx < mFlights.size(); fIdx++){
			Flight flight = mFlights.get(fIdx);
			
			// see if this flight is recovered
			if (flight.getFlightStatus().contains("Recovered")){
				// its a recovery flight
				String thisAirlineCode = flight.getAirlineCode();
				String thisFlightNumber = flight.getFlightNumber();
				String thisSchedDepart = flight.getSchedDepart();
				for (int jFIdx = 0; jFIdx < mFlights.size(); jFIdx++){
					if (fIdx != jFIdx){
						Flight thatFlight = mFlights.get(jFIdx);
						if (thatFlight.getAirlineCode().equals(thisAirlineCode)
							&& thatFlight.getFlightNumber().equals(thisFlightNumber)
							&& thatFlight.getSchedDepart().equals(thisSchedDepart)){
							// this is the same flight!
							thatFlight.mergeRecovery(flight);
							// Removing shifts later flights down one place, and stepping fIdx back
							// keeps the next flight from being skipped; break stops after the
							// first match. A recovered flight with no match stays in the list.
							mFlights.remove(fIdx);
							fIdx = fIdx - 1;
							break;
						}
					}
				}		
			}
		}
		
	}
	
	public void addFlight(Flight flight){
		if (mFlights == null){
			mFlights = new Vector<Flight>();
		}
		mFlights.add(flight);
	}
	
	/**
	 * Keeps the given Vector itself, so the merge removes entries from the caller's list too.
	 */
	public void setFlights(Vector <Flight> flights){
		mFlights = flights;
		mergeRecoveryFlights();
	}
	
	public int getNumFlights(){
		if (mFlights == null){
			return 0;
		}
		return mFlights.size();
	}
	
	/**
	 * Returns null when no list exists yet or idx is at or past the end.
	 */
	public Flight getFlight(int idx){
		if ((mFlights == null) || (idx >= mFlights.size())){
			return null;
		}
		return mFlights.get(idx);
	}
	
	public int getResultCode(){
		return mResultCode;
	}
	
	public void setResultCode(int resultCode){
		mResultCode = resultCode;
	}

}
