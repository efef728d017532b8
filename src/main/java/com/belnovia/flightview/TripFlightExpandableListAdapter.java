/*
 * Extends SimpleExpandableListAdapter with a per-flight check state for a grouped list of flights.
 * The constructor wraps each child map in a FlightModel, kept in mFlightList at the same group and
 * child positions as childData. getChildView draws those maps into views and, when checkboxes are
 * shown, binds each box to a CheckboxListener that toggles the model and notifies the listener.
 * getSelectedFlights and setSelectedFlights read and write the checked flags by the _id key.
 */
package com.belnovia.flightview;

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

public class TripFlightExpandableListAdapter extends SimpleExpandableListAdapter {
	
	/**
	 * Parallel to childData: mFlightList.get(g).get(c) is the model for group g, child c, so
	 * positions from the list index straight into it.
	 */
	List<List<FlightModel>> mFlightList;
	/**
	 * Kept from the constructor because getChildView does its own binding; mChildFrom[i] names the
	 * map key shown in the view with id mChildTo[i].
	 */
	String[] mChildFrom;
	int[] mChildTo;
	TripFlightOnCheckedListener mListener = null;
	/**
	 * setShowCheckboxes changes only this flag; rows pick it up the next time getChildView runs
	 * for them.
	 */
	boolean mShowCheckboxes = false;
	
	public TripFlightExpandableListAdapter(Context context, List<? extends Map<String, String>> groupData, int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, String>>> childData, int childLayout, String[] childFrom, int[] childTo, TripFlightOnCheckedListener listener, boolean showCheckboxes) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
		mChildFrom = childFrom;
		mChildTo = childTo;
		mListener = listener;
		mShowCheckboxes = showCheckboxes;
		
		mFlightList = new ArrayList<List<FlightModel>>(childData.size());
		for (int groupPos = 0; groupPos < childData.size(); groupPos++) {
			List<? extends Map<String, String>> group = childData.get(groupPos);
			List<FlightModel> newGroup = new ArrayList<FlightModel>(group.size());
			for (int childPos = 0; childPos < group.size(); childPos++) {
				Map<String, String> child = group.get(childPos);
				FlightModel model = new FlightModel(child);
				newGroup.add(model);
			}
			mFlightList.add(newGroup);
		}
	}
	
	public void setShowCheckboxes(boolean showCheckboxes)
	{
		mShowCheckboxes = showCheckboxes;
	}
	
	/**
	 * Collects the _id of each checked flight in group-then-child order; the list is empty when
	 * nothing is checked.
	 */
	public List<String> getSelectedFlights()
	{
		List<String> flights = new ArrayList<String>();
		Iterator<List<FlightModel>> groupIterator = mFlightList.iterator();
		while (groupIterator.hasNext()) {
			
			List<FlightModel> group = groupIterator.next();
			Iterator<FlightModel> childIterator = group.iterator();
			while (childIterator.hasNext()) {
				FlightModel child = childIterator.next();
				if (child.checked) {
					flights.add(child.data.get("_id"));
				}
			}
		}
		return flights;
	}
	
	/**
	 * Clears every flag, then scans all groups for each id, so an id on several rows checks each
	 * of them and unknown ids are ignored. Example: ["12"] leaves only flights with _id "12"
	 * checked.
	 */
	public void setSelectedFlights(List<String> flights)
	{
		// first uncheck everything
		Iterator<List<FlightModel>> groupIterator = mFlightList.iterator();
		while (groupIterator.hasNext()) {
			List<FlightModel> group = groupIterator.next();
			Iterator<FlightModel> childIterator = group.iterator();
			while (childIterator.hasNext()) {
				FlightModel child = childIterator.next();
				child.checked = false;
			}
		}
		
		// check only those that are in the list
		Iterator<String> flightsIterator = flights.iterator();
		while (flightsIterator.hasNext()) {
			String id = flightsIterator.next();
			groupIterator = mFlightList.iterator();
			while (groupIterator.hasNext()) {
				List<FlightModel> group = groupIterator.next();
				
				Iterator<FlightModel> childIterator = group.iterator();
				while (childIterator.hasNext()) {
					FlightModel child = childIterator.next();
					if (id.equals(child.data.get("_id"))) {
						child.checked = true;
					}
				}
			}
		}
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		FlightModel flight = mFlightList.get(groupPosition).get(childPosition);
		
		View v;
        if (convertView == null) {
            v = newChildView(isLastChild, parent);
        } else {
            v = convertView;
        }
        
        // iterate over all the properties defined in mChildTo and process them, also checking for ImageViews.
		for (int i = 0; i < mChildTo.length; i++) {
			int resourceId = mChildTo[i];
			View view = v.findViewById(resourceId);
			if (view instanceof TextView) {
				TextView text = (TextView)view;
				if (text != null) {
					String textStr = flight.data.get(mChildFrom[i]);
					if (textStr == null) {
						textStr = "";
					}
					// Drops the " - Call Airline" text wherever it appears, e.g. "Delayed - Call
					// Airline" shows as "Delayed".
					if (textStr.contains(" - Call Airline")) {
						textStr = textStr.replace(" - Call Airline", "");
					}
					text.setText(textStr);
				}
			}
			else if (view instanceof ImageView) {
				ImageView image = (ImageView)view;
				if (image != null) {
					// Image values are "true" or "false" for plain visibility, or otherwise a
					// drawable resource id as a decimal string; a missing value counts as 0 and
					// hides the image.
					String imageStr = flight.data.get(mChildFrom[i]);
					if ("true".equals(imageStr)) {
						image.setVisibility(View.VISIBLE);
					}
					else if ("false".equals(imageStr)) {
						image.setVisibility(View.GONE);
					}
					else {
						String filterStr = imageStr;
						if (filterStr == null) {
							filterStr = "0";
						}
						int filter = Integer.parseInt(filterStr);
						if (filter != 0) {
							image.setVisibility(View.VISIBLE);
							image.setImageResource(filter);
						}
						else {
							image.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		CheckBox checkbox = (CheckBox)v.findViewById(R.id.checkbox);
		if (checkbox != null) {
			// Hiding the checkboxes also unchecks the flight, so getSelectedFlights stops
			// reporting rows drawn in this state.
			if (mShowCheckboxes) {
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setChecked(flight.checked);
				// A fresh listener on each bind captures this row's positions, since a recycled
				// view can be reused for another flight.
				checkbox.setOnClickListener(new CheckboxListener(groupPosition, childPosition));
			}
			else {
				checkbox.setVisibility(View.GONE);
				flight.checked = false;
			}
		}
		
        return v;
    }
	
	/**
	 * Toggles the model rather than reading the box, so the model's flag decides what is shown
	 * when views are recycled.
	 */
	class CheckboxListener implements View.OnClickListener {
		
		private int group;
		private int child;
		
		public CheckboxListener(int group, int child) {
			this.group		= group;
			this.child		= child;
		}
		
		@Override
		public void onClick(View v) {
			if (mShowCheckboxes) {
				FlightModel flight = mFlightList.get(group).get(child);
				if (flight.checked) {
					flight.checked = false;
				}
				else {
					flight.checked = true;
				}
				if (mListener != null) {
					mListener.onTripOrFlightChecked();
				}
			}
		}
		
	}
	
	/**
	 * Holds the child map passed in, not a copy, plus the check flag that the list views
	 * themselves do not keep.
	 */
	class FlightModel {
		
		Map<String, String> data;
		boolean checked = false;
		
		FlightModel(Map<String, String> data) {
			this.data = data;
		}
		
	}
	
}
