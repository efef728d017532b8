package com.belnovia.flightview_free;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Group rows get per-trip checkboxes. The checked state is kept in mTripList, indexed by group
 * position.
 */
public class MyTripsExpandableListAdapter extends TripFlightExpandableListAdapter {

	List<FlightModel> mTripList;
	String[] mGroupFrom;
	int[] mGroupTo;
	boolean mShowGroupCheckboxes = false;
	
	public MyTripsExpandableListAdapter(Context context, List<? extends Map<String,String>> groupData, int groupLayout, 
			String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String,String>>> childData, int childLayout, 
			String[] childFrom, int[] childTo, TripFlightOnCheckedListener listener, boolean showCheckboxes, boolean showGroupCheckboxes) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo, listener, showCheckboxes);
		mGroupFrom = groupFrom;
		mGroupTo = groupTo;
		mShowGroupCheckboxes = showGroupCheckboxes;
			
		// Populate the TripList array, which is an array of the group data
		mTripList = new ArrayList<FlightModel>(groupData.size());
		// Index i here must match group position i, because getGroupView and TripCheckboxListener
		// look trips up by position.
		for (int i = 0; i < groupData.size(); i++) {
			FlightModel flight = new FlightModel(groupData.get(i));
			mTripList.add(flight);
		}
	}
	
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
    	// This group at the position in the expandable list
    	FlightModel model = mTripList.get(groupPosition);

        // Recycled rows are refilled field by field. A missing text value becomes "" so text from
        // an earlier trip is not left behind.
        View view = convertView;
        if (view == null) {
            view = newGroupView(isExpanded, parent);
        }
        
        // For each view in the group, check if it's a TextView or an ImageView, then fill it appropriately
		for (int i = 0; i < mGroupTo.length; i++) {
			View v = view.findViewById(mGroupTo[i]);
			if (v instanceof TextView) {
				TextView tv = (TextView)v;
				if (tv != null) {
					String dataString = model.data.get(mGroupFrom[i]);
					if (dataString == null) { dataString = ""; }
					
					// Remove the " - Call Airline" suffix if it is present
					if (dataString.contains(" - Call Airline")) {
						dataString = dataString.replace(" - Call Airline", "");
					}
					
					tv.setText(dataString);
				}
			}
			else if (v instanceof ImageView) {
				ImageView iv = (ImageView)v;
				if (iv != null) {
					// Special case where a boolean value tells us whether to show this icon or not
					String dataString = model.data.get(mGroupFrom[i]);
					// "true" or "false" only toggle visibility. Any other value must parse as a
					// drawable resource id; null counts as 0 and hides the icon. Non-numeric text
					// throws NumberFormatException.
					if ("true".equals(dataString)) {
						iv.setVisibility(View.VISIBLE);
					}
					else if ("false".equals(dataString)) {
						iv.setVisibility(View.GONE);
					}
					else {
						// Standard case where we have a resource
						String iconResourceString = model.data.get(mGroupFrom[i]);
						if (iconResourceString == null) {
							iconResourceString = "0";
						}
						int iconResource = Integer.parseInt(iconResourceString);
						
						if (iconResource != 0) {
							iv.setVisibility(View.VISIBLE);
							iv.setImageResource(iconResource);
						}
						else {
							// No icon resource, so hide the icon
							iv.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// Handle the top level checkboxes for the trip
		CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox);
		if (cb != null) {
			if (mShowGroupCheckboxes) {
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(model.checked);
				
				// A fresh listener tied to this position replaces the one on a recycled row. A
				// click listener is used, so the setChecked call above does not fire it.
				TripCheckboxListener cbListener = new TripCheckboxListener(groupPosition);
				cb.setOnClickListener(cbListener);
			}
			else {
				cb.setVisibility(View.GONE);
				// Hidden checkboxes also clear the flag, so getSelectedTrips cannot return a trip
				// the user could not see checked.
				model.checked = false;
			}
		}

        return view;
    }

    /**
     * Listener for checkboxes that are tied to trips,
     * so we can keep track of which ones are and are not checked
     *
     */
    class TripCheckboxListener implements View.OnClickListener {

        private int group;

        public TripCheckboxListener(int group) {
            this.group = group;
        }

		@Override
		public void onClick(View v) {
			// Flips the model flag; the CheckBox toggles its own display on click.
			if (mShowGroupCheckboxes) {
				FlightModel model = mTripList.get(group);
				if (model.checked == true) {
					model.checked = false;
				}
				else {
					model.checked = true;
				}
				if (mListener != null) {
					mListener.onTripOrFlightChecked();
				}
			}
		}
    }

    /**
     * Returns the data maps of checked trips in list order; the list is empty when none are
     * checked.
     */
    public List<Map<String, String>> getSelectedTrips() {
    	List<Map<String, String>> selected = new ArrayList<Map<String,String>>();
    	
    	for (FlightModel m : mTripList) {
    		if (m.checked == true) {
    			selected.add(m.data);
    		}
    	}

    	return selected;
    }
    
    /**
     * Matches ids against each trip's "_id". Unknown ids are ignored and duplicates are harmless.
     * Only the flags change; rows show them on their next getGroupView.
     */
    public void setSelectedTrips(List<String> checkedTrips) {
    	
    	// Uncheck all trips
		Iterator<FlightModel> it = mTripList.iterator();
		while (it.hasNext()) {
			FlightModel m = it.next();
			m.checked = false;
		}
    	
		// Check the trips that we've passed in
		Iterator<String> jt = checkedTrips.iterator();
		while (jt.hasNext()) {
			String checkedFlight = jt.next();
			Iterator<FlightModel> mt = mTripList.iterator();
			while (mt.hasNext()) {
				FlightModel m = mt.next();
				if (checkedFlight.equals(m.data.get("_id"))) {
					m.checked = true;
				}
			}
		}
    }
}
