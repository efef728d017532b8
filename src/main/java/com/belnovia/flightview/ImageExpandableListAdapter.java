/*
 * Fills expandable-list group and child rows from maps of strings, extending the stock simple
 * adapter so image views and flight time fields get custom binding. getGroupView and getChildView
 * reuse or inflate a row, then pass the matching map and the from/to arrays to bindView, which
 * sets each mapped view by its type. Text is shown with an airline-call suffix removed, images are
 * toggled or set from a resource id string, and depart and arrive values are reformatted as local
 * dates, with an empty departure hiding its label too.
 */
package com.belnovia.flightview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ImageExpandableListAdapter extends SimpleExpandableListAdapter {
	/**
	 * The same data and mappings given to the superclass, kept here so bindView can read them.
	 */
	private List<? extends Map<String, ?>> mGroupData;
	private int[] mGroupTo;
	private String[] mGroupFrom;
	private List<? extends List<? extends Map<String, ?>>> mChildData;
	private int[] mChildTo;
	private String[] mChildFrom;
	private Context mCtx = null;
	public ImageExpandableListAdapter(Context context,
			List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData,
				childLayout, childFrom, childTo);
		// Context used by bindView for locale date formatting.
		mCtx = context;
		mGroupData = groupData;
		mGroupFrom = groupFrom;
		mGroupTo = groupTo;
		mChildData = childData;
		mChildFrom = childFrom;
		mChildTo = childTo;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Reuses the recycled row when given, otherwise inflates one through the superclass with
		// the group layout.
		if (convertView == null) {
			convertView = newGroupView(isExpanded, parent);
		}
		
		bindView(convertView, mGroupData.get(groupPosition), mGroupFrom, mGroupTo, groupPosition, -1);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newChildView(isLastChild, parent);
		}
		
		// Children are looked up as childData[group][child], so both lists must hold entries for
		// every position the list asks for.
		bindView(convertView, mChildData.get(groupPosition).get(childPosition), mChildFrom, mChildTo, groupPosition, childPosition);

		return convertView;
	}

	private void bindView(View v, Map<String, ?> data, String[] from, int[] to, int groupPos, int childPos) {
		View view;
		// Walks the to array, so from must be at least as long; each from[i] key feeds the view
		// with id to[i].
		int size = to.length;
		for (int i = 0; i < size; i++) {
			int id = to[i];
			
			/**
			 * Need to support both images and text.
			 */
			
			view = v.findViewById(id);
			if (view instanceof TextView) {
				TextView s = (TextView) view;
				if (s != null) {
					// Values are cast to String, so every mapped entry must be a String or null;
					// null shows as empty text.
					String value = (String)data.get(from[i]);
                    if(value == null)
                        value = "";
                    // Removes the suffix wherever it appears, for example "Delayed - Call Airline"
                    // becomes "Delayed".
                    if(value.contains(" - Call Airline")) {
                        value = value.replace(" - Call Airline", "");
                    }
					s.setText(value);
				}
			}
			
			else if (view instanceof ImageView) {
				ImageView s = (ImageView) view;
				if (s != null) {
					/**
					 * Check to see if we already have a boolean (true/false)
					 */
					String value = (String)data.get(from[i]);
					if ("true".equals(value))
						s.setVisibility(View.VISIBLE);
					else if ("false".equals(value))
						s.setVisibility(View.GONE);
					else {
						/** Check to see if it contains a drawable image. */
						
						String valstr = value;
						// A missing value becomes "0", which hides the image; any other value must
						// be a decimal resource id, since Integer.parseInt throws on other text.
						if(valstr == null)
							valstr = "0";
						
						int imageId = Integer.parseInt(valstr);
						if (imageId != 0) {
							s.setVisibility(View.VISIBLE);
							s.setImageResource(imageId);
						} else {
							s.setVisibility(View.GONE);
			
						}
					}
				}
			}
			// Runs after the type-based binding, so for depart and arrive the formatted date
			// overwrites the raw text just set.
			if (view != null) {
				// Add a check for the departure time.  If it is null, hide it.
				if(view.getId() == R.id.depart) {
					String value = (String)data.get(from[i]);
					// An empty departure hides both the time view and its separate label.
					if (value == null || value.equals("")) {
						showHideDepartLabelView(v, View.GONE);
						view.setVisibility(View.GONE);
					}
					else {
						String newValue = Util.timeDateStringLocaleNoYear(value, mCtx);
						showHideDepartLabelView(v, View.VISIBLE);
						view.setVisibility(View.VISIBLE);
						((TextView)view).setText(newValue);
					}
				}
				else if (view.getId() == R.id.arrive) {
					String value = (String)data.get(from[i]);
					// An empty arrival keeps the empty text set above and leaves its visibility as
					// it was.
					if (value == null || value.equals("")) {
						// Don't hide the arrival, it is time unknown
					}
					else {
						String newValue = Util.timeDateStringLocaleNoYear(value, mCtx);
						view.setVisibility(View.VISIBLE);
						((TextView)view).setText(newValue);
					}
				}
			}
		}
	}


    /**
     * Looks up departlabel within the whole row, not the time view, and sets its visibility only
     * when it exists.
     */
    private void showHideDepartLabelView(View theView, int showhide) {
        View dtextView = theView.findViewById(R.id.departlabel);
        if (dtextView != null) {

            dtextView.setVisibility(showhide);
        }
    }
}
