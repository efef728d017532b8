/*
 * Extends the stock expandable list adapter so each flight row can carry a checkbox whose state
 * outlives view recycling. The constructor wraps every child map in a FlightModel holding that map
 * and a checked flag, kept in the same group/child layout as childData. getChildView binds a
 * model's values onto the row views and attaches a CheckboxListener for its position; the listener
 * toggles the model and notifies the outside TripFlightOnCheckedListener. getSelectedFlights and
 * setSelectedFlights read and write the flags by each flight's "_id".
 */
package com.belnovia.flightview_free;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TripFlightExpandableListAdapter extends
		SimpleExpandableListAdapter {

	/**
	 * Kept alongside the superclass copies because getChildView binds child rows itself:
	 * mChildFrom[i] is the data key shown in the view whose id is mChildTo[i].
	 */
	String[] mChildFrom;
	int[] mChildTo;
	List<List<FlightModel>> mFlightList;
	TripFlightOnCheckedListener mListener = null;
	boolean mShowCheckboxes = false;
	
	public TripFlightExpandableListAdapter(
			Context context, List<? extends Map<String, String>> groupData,
			int groupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, String>>> childData,
			int childLayout, String[] childFrom, int[] childTo,
			TripFlightOnCheckedListener listener, 
			boolean showCheckboxes) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
				childFrom, childTo);
	    mChildFrom = childFrom;
	    mChildTo = childTo;
	    mListener = listener;
	    mShowCheckboxes = showCheckboxes;
	    
	    // set up flight data with checkbox info
	    mFlightList =  new ArrayList<List<FlightModel>>(childData.size());
	    for(int i = 0; i < childData.size(); i++) {
	    	List<? extends Map<String,String>> childList = childData.get(i);
	    	List<FlightModel> flightList = new ArrayList<FlightModel>(childList.size());
	    	for (int j = 0; j < childList.size(); j++) {
				FlightModel flight = new FlightModel(childList.get(j));
				flightList.add(flight);
			}
	    	mFlightList.add(flightList);
	    }
	}
	
	/**
	 * Only sets the flag; rows already on screen keep their checkbox visibility until getChildView
	 * draws them again.
	 */
	public void setShowCheckboxes(boolean show){
		mShowCheckboxes = show;
	}
	
	/**
	 * Return a list of all flights that are marked as checked
	 * @return
	 */
	public List<String> getSelectedFlights(){
		// Ids come back in group order, then child order within each group; an empty list means
		// nothing is checked.
		List<String> selected = new ArrayList<String>();
		
		for(List<FlightModel> flights:mFlightList){
			for (FlightModel m:flights){
				if (m.checked){
					selected.add(m.data.get("_id"));
				}
			}
		}
		return selected;
	}
	
	/**
	 * Set which flights are checked. There is no validation.
	 * @param checkedFlights
	 */
	public void setSelectedFlights(List<String> checkedFlights){
		
		// clear all
		for(List<FlightModel> flights: mFlightList){
    		for(Iterator<FlightModel> flightIterator = flights.iterator(); flightIterator.hasNext();){
    			FlightModel flight = flightIterator.next();
    			flight.checked = false;
    		}
    	}
				
		// Ids with no matching flight are skipped, and a repeated id simply marks the same flight
		// again.
		for(String checkedFlight:checkedFlights){
			//find this one to select
	    	for(List<FlightModel> flights: mFlightList){
	    		for(FlightModel flight: flights){
	    			if (checkedFlight.equals(flight.data.get("_id"))){
	    				flight.checked = true;
	    			}
	    		}
	    	}
		}
		
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// State comes from the model, not the recycled view, so a reused row never carries over
		// another flight's checkbox or data.
		FlightModel model = mFlightList.get(groupPosition).get(childPosition);

		View row = convertView;
		if (row == null) {
			row = newChildView(isLastChild, parent);
		}

		// Set Data
		for (int i = 0; i < mChildTo.length; i++) {
			// Is it TextView or ImageView?
			View v = row.findViewById(mChildTo[i]);
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				if (tv != null) {
					String dataString = model.data.get(mChildFrom[i]);
					if (dataString == null){
						dataString = "";
					}
					
					// Strip off " - Call Airline" strings
					if (dataString.contains(" - Call Airline")){
						dataString = dataString.replace(" - Call Airline", "");
					}
					
					tv.setText(dataString);
				}
			} else if (v instanceof ImageView) {
				ImageView iv = (ImageView) v;
				if (iv != null) {
					// "false" is used to indicate invisible
					String dataString = model.data.get(mChildFrom[i]);
					// Image cells take three kinds of value: "true" shows the view as it is,
					// "false" hides it, and anything else is read as a drawable resource id, with
					// a missing value treated as 0 and hidden.
					if ("true".equals(dataString)) {
						iv.setVisibility(View.VISIBLE);
					} else if("false".equals(dataString)){
						iv.setVisibility(View.GONE);
					} else {
						// Otherwise, it is an image reference
						String iconResourceString = dataString;
						if (iconResourceString == null)
							iconResourceString = "0";
						int iconResource = Integer.parseInt(iconResourceString);
						if (iconResource != 0) {
							iv.setVisibility(View.VISIBLE);
							iv.setImageResource(iconResource);
						} else {
							iv.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		
		
		CheckBox cb = (CheckBox) row.findViewById(R.id.checkbox);
		if (cb != null){	
			if(mShowCheckboxes){
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(model.checked);
				// A fresh listener is set on every bind because a recycled checkbox may still hold
				// the positions of the flight it showed before.
				CheckboxListener cbListener = new CheckboxListener(groupPosition, childPosition);
				cb.setOnClickListener(cbListener);
			} else {
				cb.setVisibility(View.GONE);
				// Hiding checkboxes also unchecks each flight as its row is drawn, so a later
				// getSelectedFlights omits those flights.
				model.checked = false;
			}
		}

		return row;
	}
	
	 /**
     * Checkbox click listener, toggles the checked value
     *
     */
    class CheckboxListener implements View.OnClickListener{
    	private int group, child;
		
    	/**
    	 * Construct a checkbox listener on specified group, child
    	 * @param group
    	 * @param child
    	 */
		public CheckboxListener(int group, int child) {
			this.group = group;
			this.child = child;
		}
		
		/**
		 * User clicked on this specific checkbox
		 */
		public void onClick(View v){
			// Clicks arriving after checkboxes were turned off are ignored and do not notify the
			// listener.
			if(mShowCheckboxes){	
				FlightModel model = mFlightList.get(group).get(child);
				
				// toggle
				if(model.checked){
					model.checked = false;
				} else {
					model.checked = true;
				}
				
				// Let another outside entity also handle this now
                if (mListener != null){
                	mListener.onTripOrFlightChecked();
                }
			}
		}
    }
    
	/**
	 * Class holds single flight data, and metadata about it's visual state
	 *
	 */
	class FlightModel {
		/**
		 * Starts unchecked; only the checkbox listener, setSelectedFlights and the hidden-checkbox
		 * path of getChildView change it.
		 */
		boolean checked = false;
		Map<String, String> data;
		FlightModel(Map<String, String> data) {
			this.data = data;
		}
	}
	
}
