/*
 * Renders trip rows in an expandable list from string maps and tracks which trips the user has
 * checked. The constructor wraps each group map in a FlightModel, so mTripList lines up by index
 * with the group positions. getGroupView binds each key in mGroupFrom to the view with the id at
 * the same index in mGroupTo, then wires the row checkbox to a TripCheckboxListener that flips
 * that model's checked flag and notifies the listener. getSelectedTrips and setSelectedTrips read
 * and write those same flags, matching trips by their "_id" value.
 */
package com.belnovia.flightview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyTripsExpandableListAdapter extends TripFlightExpandableListAdapter {

	/**
	 * Parallel to mGroupTo: the value under mGroupFrom[i] is shown in the view with id
	 * mGroupTo[i], so this array must be at least as long as mGroupTo.
	 */
	String[] mGroupFrom;
	int[] mGroupTo;
	/**
	 * One model per group in groupData order; it keeps the checked state because recycled row
	 * views cannot hold it.
	 */
	List<FlightModel> mTripList;
	boolean mShowGroupCheckboxes = false;

    public MyTripsExpandableListAdapter(
            Context context, 
            List<? extends Map<String, String>> groupData,
            int groupLayout,
            String[] groupFrom,
            int[] groupTo,
            List<? extends List<? extends Map<String, String>>> childData,
            int childLayout,
            String[] childFrom,
            int[] childTo,
            TripFlightOnCheckedListener listener,
            boolean showTripCheckmarks,
            boolean showGroupCheckboxes) {

        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo, listener, showTripCheckmarks);
        mGroupFrom = groupFrom;
        mGroupTo = groupTo;
        mShowGroupCheckboxes = showGroupCheckboxes;
        
        // make a copy of the original data
        mTripList = new ArrayList<TripFlightExpandableListAdapter.FlightModel>(groupData.size());
        for (int i = 0; i < groupData.size(); i++) {
            FlightModel model = new FlightModel(groupData.get(i)); 
			mTripList.add(model);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A position past the end of the list returns the recycled view as given, which may be
        // null.
        if (mTripList.size() <= groupPosition) {
            return convertView;
        }

        FlightModel model = mTripList.get(groupPosition);
        if (convertView == null) {
            convertView = newGroupView(isExpanded, parent);
        }

        for (int i = 0; i < mGroupTo.length; i++) {

            View v = convertView.findViewById(mGroupTo[i]);
            if (v instanceof TextView) {
                TextView tv = (TextView)v;
                if (tv != null) {
                    String val = model.data.get(mGroupFrom[i]);
                    if (val == null) {
                        val = "";
                    }
                    // strip the " - Call Airline" suffix from the displayed text
                    if (val.contains(" - Call Airline")) {
                        val = val.replace(" - Call Airline","");
                    }
                    tv.setText(val);
                }

            }
            else if (v instanceof ImageView) {
                ImageView iv = (ImageView)v;
                if (iv != null) {
					// Image values are either "true" or "false" to show or hide the image, or a
					// drawable resource id as a decimal string, where "0" hides it.
					String s = model.data.get(mGroupFrom[i]);
					if (s.equals("true")) {
						iv.setVisibility(View.VISIBLE);
					}
					else if (s.equals("false")) {
						iv.setVisibility(View.GONE);
					}
					else {
	                    s = model.data.get(mGroupFrom[i]).toString();
	                    if (s == null) {
	                        s = "0";
	                    }
	                    int resid = Integer.parseInt(s);
	                    if (resid != 0) {
	                        iv.setVisibility(View.VISIBLE);
	                        iv.setImageResource(resid);
	                    }
	                    else {
	                        iv.setVisibility(View.GONE);
	                    }
					}
                }
            }

        }

        // Checkbox state comes from the model on every bind, so a recycled view shows the state of
        // the row it now represents.
        CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkbox);
        if (cb != null) {
            if (mShowGroupCheckboxes) {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(model.checked);
                cb.setOnClickListener(new TripCheckboxListener(groupPosition));
            }
            else {
                cb.setVisibility(View.GONE);
                // Hiding checkboxes also clears the selection of each row as it is drawn.
                model.checked = false;
            }
        }

        return convertView;
    }

    /**
     * Returns the data maps of the checked trips in list order; the list is empty when none are
     * checked.
     */
    public List<Map<String, String>> getSelectedTrips() {

        List<Map<String, String>> trips = new ArrayList<Map<String, String>>();
        for (FlightModel trip : mTripList) {
            if (trip.checked) {
	            trips.add(trip.data);
            }
        }
        return trips;
    }

    /**
     * Clears every flag first, then checks each trip whose "_id" equals one of the given IDs; IDs
     * with no matching trip are ignored and duplicates have no extra effect.
     */
    public void setSelectedTrips(List<String> tripIDs) {
        for (FlightModel trip : mTripList) {
            trip.checked = false;
        }
        for (String tripID : tripIDs) {
	        for (FlightModel trip : mTripList) {
                if (tripID.equals(trip.data.get("_id"))) {
                    trip.checked = true;
                }
            }
        }
    }

    /**
     * Captures the group position at bind time; a recycled view gets a new listener on its next
     * bind.
     */
    class TripCheckboxListener implements View.OnClickListener {
        private int group;
        public TripCheckboxListener(int group) {
	        this.group = group;
        }
        @Override
        public void onClick(View v) {
            // Clicks are ignored while group checkboxes are hidden.
            if (mShowGroupCheckboxes) {
                FlightModel trip = mTripList.get(group);
                if (trip.checked) {
                    trip.checked = false;
                }
                else {
                    trip.checked = true;
                }
                // mListener comes from the base adapter and may be null.
                if (mListener != null) {
	                mListener.onTripOrFlightChecked();
                }
            }
        }
    }

}
