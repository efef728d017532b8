/*
 * Backs a list view with rows built from maps, keeping per-row selected and checked flags in a
 * parallel ListModel list that getCount, getItem and getView read instead of the superclass data.
 * Selection is set at construction or through selectNewItem and clearSelection, and the view of
 * the selected row is recorded when getView draws it. When checkboxes are shown, each click
 * toggles that row's checked flag and notifies the listener. getCheckedItems and
 * getCheckedItemsForAPI then collect ids from the checked rows.
 */
package com.belnovia.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belnovia.flightview.R;
import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is a custom simplelistadapter that tracks the selected item and its view, and displays
 * trip checkboxes when enabled.
 *
 */
public class FVSimpleListAdapter extends SimpleAdapter {
    private Context mCtx = null;
    private int mResource = -1;
    private String[] mFrom = null;
    private int[] mTo = null;
    /**
     * Row view last drawn as selected by getView, or set by the caller; clearSelection sets it
     * back to null.
     */
    private View mSelectedView;
    private boolean mShowCheckboxes = false; // show checkboxes in this listadapter

    private TripFlightOnCheckedListener mListener = null; // listener for any checkbox events

    // list items together with their selected and checked status
    List<ListModel> dataList;

    /**
     * Per-row wrapper holding the caller's map as passed; both flags start false.
     */
    class ListModel {
        boolean selected = false;
        boolean checked = false;
        Map<String,?> data;

        public ListModel(Map<String, ?> d) {
            data = d;
        }
    }

    public FVSimpleListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                               int[] to, int defSelectedIndex, TripFlightOnCheckedListener listener, boolean showCheckboxes) {
        super(context, data, resource, from, to);
        mCtx = context;
        mResource = resource;
        mFrom = from;
        mTo = to;
        dataList = new ArrayList<ListModel>();
        Log.d("MergeDebug", "list model recreated, all checks cleared");
        mListener = listener;
        mShowCheckboxes = showCheckboxes;

        // wrap each non-empty row in a list model
        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                // Null or empty maps are skipped, so dataList positions can be lower than
                // positions in data. defSelectedIndex is compared with the index in data: with
                // rows 0 to 2 where row 1 is empty, index 2 selects what becomes dataList position
                // 1.
                if (data.get(i) != null && !data.get(i).isEmpty()) {
                    ListModel element = new ListModel(data.get(i));
                    if (i == defSelectedIndex) {
                        element.selected = true;
                    }
                    dataList.add(element);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // Counts only the kept rows, which can be fewer than the maps given to the superclass.
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position).data;
    }

    public List<Long> getCheckedItems() {
        List<Long> flightIDs = new ArrayList<Long>();
        Iterator<ListModel> iter = dataList.iterator();
        while (iter.hasNext()) {
            ListModel element = iter.next();
            if (element.checked) {
                // Each checked row's "_id" value is cast to String and parsed, so it must be a
                // String of digits or Long.valueOf throws.
                flightIDs.add(Long.valueOf((String)element.data.get("_id")));
            }
        }
        return flightIDs;
    }

    public List<String> getCheckedItemsForAPI() {
        List<String> flightIDs = new ArrayList<String>();
        Iterator<ListModel> iter = dataList.iterator();
        while (iter.hasNext()) {
            ListModel element = iter.next();
            if (element.checked) {
                // Collects the "apiid" values of checked rows in list order; the value is cast to
                // String as stored.
                flightIDs.add((String)element.data.get("apiid"));
            }
        }
        return flightIDs;
    }

    public void clearCheckedItems() {
        Log.d("MergeDebug", "clearing all checked items");
        // wipe out any checked items
        if (dataList != null && dataList.size() > 0) {
            Iterator<ListModel> iter = dataList.iterator();
            while (iter.hasNext()) {
                ListModel element = iter.next();
                element.checked = false;
            }
        }
    }

    public void clearSelection() {
        // wipe out any selected items
        if (dataList != null && dataList.size() > 0) {
            Iterator<ListModel> iter = dataList.iterator();
            while (iter.hasNext()) {
                ListModel element = iter.next();
                element.selected = false;
            }
        }
        // Flags are cleared, but row views already drawn keep their background until getView draws
        // them again.
        mSelectedView = null;
    }

    public void selectNewItem(int oldIndex, int newIndex) {
        // Indexes outside dataList are ignored, so an oldIndex of -1 just selects newIndex.
        // mSelectedView is not changed here; it is updated when getView next draws the new row.
        try {
            ListModel oldItem = dataList.get(oldIndex);
            if (oldItem != null) {
                oldItem.selected = false;
            }
        } catch (IndexOutOfBoundsException ex) {
            // ignore
        }
        try {
            ListModel newItem = dataList.get(newIndex);
            if (newItem != null) {
                newItem.selected = true;
            }
        } catch (IndexOutOfBoundsException ex) {
            // ignore
        }
    }

    public View getSelectedView() {
        return mSelectedView;
    }

    public void setSelectedView(View v) {
        mSelectedView = v;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LayoutInflater vi = LayoutInflater.from(mCtx);
        // A fresh row is inflated on every call, so all of its state comes from the ListModel and
        // none from a recycled view.
        View v =  vi.inflate(mResource, null);

        //A list item has the containing data map and selected boolean
        ListModel listItem = dataList.get(position);

        // mFrom and mTo are paired by index. Each key's value is shown through toString, so every
        // key must be present in the row's map and each target id must be a TextView.
        for (int i=0; i<mFrom.length; ++i){
            TextView tv = (TextView)v.findViewById(mTo[i]);
            tv.setText(listItem.data.get(mFrom[i]).toString());
        }
        if (listItem.selected) {
            v.setBackgroundResource(R.drawable.listitem_selected);
            // Drawing the selected row records its view, which getSelectedView then returns.
            mSelectedView = v;
        } else {
            v.setBackgroundResource(R.drawable.listitem_bg);
        }
        // reset the checkbox contents
        CheckBox cbTrip = (CheckBox)v.findViewById(R.id.checkbox);
        if (cbTrip != null) {
            if (mShowCheckboxes) {
                cbTrip.setVisibility(View.VISIBLE);
                cbTrip.setChecked(listItem.checked);
                // The listener keeps this position, so a click toggles the ListModel of the row
                // drawn here.
                cbTrip.setOnClickListener(new CheckboxListener(position));
            } else {
                cbTrip.setVisibility(View.GONE);
                // With checkboxes hidden, the row is unchecked as it is drawn, so it no longer
                // appears in getCheckedItems.
                listItem.checked = false;
            }
        }
        return v;
    }

    // handlers for the reset checkboxes
    class CheckboxListener implements View.OnClickListener {
        private int position;

        public CheckboxListener(int p) {
            position = p;
        }
        public void onClick(View v) {
            ListModel element = dataList.get(position);
            if (element.checked) {
                element.checked = false;
            }
            else {
                element.checked = true;
            }
            // call back the listener
            if (mListener != null) {
                // Runs after the flag has flipped, so the listener sees the new checked set.
                mListener.onTripOrFlightChecked();
            }
        }
    }
}
