/*
 * Lets the user pick a date and choose between departure and arrival, within optional earliest and
 * latest bounds given as intent extras. onCreate reads the date, bounds, messages and tab choice
 * from the extras and then from saved state, widening the bounds to whole days. onResume builds
 * the picker and the departs/arrives tabs through loadView. Each path sets the activity result to
 * a date and the tab choice, adding "both" when no bounds exist, so leaving without picking still
 * returns a result. A pick within the bounds returns that date and finishes; a pick outside them
 * opens ModalDialog and the screen stays open.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class CalendarView extends Activity {
	private Context mCtx = null;
	private Date mDate = null;
	/**
	 * Null means no bound on that side.
	 */
	private Date mEarliest = null;
	private Date mLatest = null;
	/**
	 * The day the picker opens on. It is set only in onCreate, from saved state or else from
	 * mDate, and saved so that recreation keeps it.
	 */
	private Calendar mVisible = null;
	private String mEarliestMessage = "That date is too early.";
	private String mLatestMessage = "That date is too late.";
	private TextView mDepartsText = null;
	private TextView mArrivesText = null;
	private DatePicker mDatePicker = null;
	private boolean mDepartSelected = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mCtx = this;

		// -1 marks a value as absent, so a caller passing -1 itself, one millisecond before the
		// epoch, is treated the same way.
		long timeInMillis  = -1;
		long earliestInMillis  = -1;
		long latestInMillis  = -1;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	if (extras.containsKey("date") == true) {
        		timeInMillis = extras.getLong("date");
        	}
        	if (extras.containsKey("earliest") == true) {
        		earliestInMillis = extras.getLong("earliest");
        	}
        	if (extras.containsKey("latest") == true) {
        		latestInMillis = extras.getLong("latest");
        	}
        	if (extras.containsKey("earliest_message") == true) {
        		mEarliestMessage = extras.getString("earliest_message");
        	}
        	if (extras.containsKey("latest_message") == true) {
        		mLatestMessage = extras.getString("latest_message");
        	}
        	if (extras.containsKey("depart_selected") == true) {
        		mDepartSelected = extras.getBoolean("depart_selected");
        	}
        }

        long visibleInMillis  = -1;
        // Saved state overrides the extras. A date or bound key missing here resets that value to
        // absent rather than keeping the extra's value.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("date") == true) {
        		timeInMillis = savedInstanceState.getLong("date");
        	} else {
        		timeInMillis = -1;
        	}
        	if (savedInstanceState.containsKey("earliest") == true) {
        		earliestInMillis = savedInstanceState.getLong("earliest");
        	} else {
        		earliestInMillis = -1;
        	}
        	if (savedInstanceState.containsKey("latest") == true) {
        		latestInMillis = savedInstanceState.getLong("latest");
        	} else {
        		latestInMillis = -1;
        	}
        	if (savedInstanceState.containsKey("earliest_message") == true) {
        		mEarliestMessage = savedInstanceState.getString("earliest_message");
        	}
        	if (savedInstanceState.containsKey("latest_message") == true) {
        		mLatestMessage = savedInstanceState.getString("latest_message");
        	}
        	if (savedInstanceState.containsKey("depart_selected") == true) {
        		mDepartSelected = savedInstanceState.getBoolean("depart_selected");
        	}
        	if (savedInstanceState.containsKey("visible") == true) {
        		visibleInMillis = savedInstanceState.getLong("visible");
        	}
        }
        
		// Defaults to the current time when no date was given.
		mDate = new Date();
		if (timeInMillis != -1) {
			mDate.setTime(timeInMillis);
		}

        // Moves the bound to 00:00:00 of its day and leaves the milliseconds alone; for example,
        // 14:30:15.250 becomes 00:00:00.250, so picks on that day are not before it.
        if (earliestInMillis != -1) {
        	mEarliest = new Date(earliestInMillis);  // Start of the earliest day
        	Calendar c = Calendar.getInstance();
        	c.setTime(mEarliest);
        	c.set(Calendar.HOUR_OF_DAY, 0);
        	c.set(Calendar.MINUTE, 0);
        	c.set(Calendar.SECOND, 0);
        	mEarliest = c.getTime();
        }
        // Likewise moves the bound to 23:59:59 of its day with the milliseconds kept, so any pick
        // on the last day is not after it.
        if (latestInMillis != -1) {
        	mLatest = new Date(latestInMillis);  // End of the latest day
        	Calendar c = Calendar.getInstance();
        	c.setTime(mLatest);
        	c.set(Calendar.HOUR_OF_DAY, 23);
        	c.set(Calendar.MINUTE, 59);
        	c.set(Calendar.SECOND, 59);
        	mLatest = c.getTime();
        }
        
        if (visibleInMillis == -1) {
        	visibleInMillis = mDate.getTime();
        }
        mVisible = Calendar.getInstance();
        mVisible.setTime(new Date(visibleInMillis));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // loadView runs on every resume, so the layout and all listeners are rebuilt each time.
        loadView();
	    // Seeds the result with mDate and the tab choice, so backing out without a pick still
	    // returns them.
	    Intent data = new Intent();
	    data.putExtra("date", mDate.getTime());
	    if (mEarliest == null && mLatest == null) {
    	    data.putExtra("both", true);
	    }
    	data.putExtra("depart_selected", mDepartSelected);
	    setResult(RESULT_OK, data);
	}

    private void loadView() {
    	setContentView(R.layout.calendar);
    	
    	mDatePicker = (DatePicker)findViewById(R.id.datePicker);
    	// Sets the bounds on the picker itself; the change listener checks them again.
    	if (mEarliest != null) {
    		mDatePicker.setMinDate(mEarliest.getTime());
    	}
    	if (mLatest != null) {
    		mDatePicker.setMaxDate(mLatest.getTime());
    	}

    	// Starts from today and then switches to mVisible's day when it is set.
    	Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        if (mVisible != null) {
        	year = mVisible.get(Calendar.YEAR);
        	month = mVisible.get(Calendar.MONTH);
        	day = mVisible.get(Calendar.DAY_OF_MONTH);
        }
    	mDatePicker.init(year, month, day, new OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    		Calendar c = Calendar.getInstance();
	    		// Only year, month and day are set, so the pick keeps the current time of day. For
	    		// example, picking the earliest day at 09:00 falls after its 00:00:00 bound and
	    		// passes.
	    		c.set(year, monthOfYear, dayOfMonth);
	    		// An out-of-range pick shows the matching message in ModalDialog and returns
	    		// without finishing, so the earlier result stands.
	    		if (mEarliest != null && c.getTime().before(mEarliest)) {
	    			Intent intent = new Intent(mCtx, ModalDialog.class);
	    			intent.putExtra("message", mEarliestMessage);
	    			intent.putExtra("button", "OK");
	    			mCtx.startActivity(intent);
	    			return;
	    		} else if (mLatest != null && c.getTime().after(mLatest)) {
	    			Intent intent = new Intent(mCtx, ModalDialog.class);
	    			intent.putExtra("message", mLatestMessage);
	    			intent.putExtra("button", "OK");
	    			mCtx.startActivity(intent);
	    			return;
	    		}
			    // A valid pick returns its own time rather than mDate, then finishes.
			    Intent data = new Intent();
			    data.putExtra("date", c.getTime().getTime());
			    if (mEarliest == null && mLatest == null) {
	        	    data.putExtra("both", true);
			    }
		    	data.putExtra("depart_selected", mDepartSelected);
			    setResult(RESULT_OK, data);
				finish();
			}
		});

    	mDepartsText = (TextView)findViewById(R.id.departs);
    	// Acts only on an actual change: it restyles both tabs and resets the result with mDate
    	// and the new choice.
    	mDepartsText.setOnClickListener((view) -> {
			if (mDepartSelected == false) {
				mDepartSelected = true;
				mDepartsText.setTextColor(getResources().getColor(R.color.exactBlack));
				mDepartsText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
				mArrivesText.setTextColor(getResources().getColor(R.color.textColor));
				mArrivesText.setBackgroundResource(android.R.color.transparent);
        	    Intent data = new Intent();
        	    data.putExtra("date", mDate.getTime());
        	    if (mEarliest == null && mLatest == null) {
        	    	data.putExtra("both", true);
        	    }
        	    data.putExtra("depart_selected", mDepartSelected);
        	    setResult(RESULT_OK, data);
			}
        });

    	mArrivesText = (TextView)findViewById(R.id.arrives);
    	// Mirror of the departs tab, switching the selection to arrivals.
    	mArrivesText.setOnClickListener((view) -> {
			if (mDepartSelected == true) {
				mDepartSelected = false;
				mDepartsText.setTextColor(getResources().getColor(R.color.textColor));
				mDepartsText.setBackgroundResource(android.R.color.transparent);
				mArrivesText.setTextColor(getResources().getColor(R.color.exactBlack));
				mArrivesText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
        	    Intent data = new Intent();
        	    data.putExtra("date", mDate.getTime());
        	    if (mEarliest == null && mLatest == null) {
		    	    data.putExtra("both", true);
        	    }
        	    data.putExtra("depart_selected", mDepartSelected);
        	    setResult(RESULT_OK, data);
			}
        });
        
    	// The click handlers restyle only on a change, so the initial styling is applied here to
    	// match mDepartSelected.
    	if (mDepartSelected == true) {
			mDepartsText.setTextColor(getResources().getColor(R.color.exactBlack));
			mDepartsText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
			mArrivesText.setTextColor(getResources().getColor(R.color.textColor));
			mArrivesText.setBackgroundResource(android.R.color.transparent);
    	} else {
			mDepartsText.setTextColor(getResources().getColor(R.color.textColor));
			mDepartsText.setBackgroundResource(android.R.color.transparent);
			mArrivesText.setTextColor(getResources().getColor(R.color.exactBlack));
			mArrivesText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
    	}
	}

	/**
	 * Bounds are written only when set, so onCreate restores a missing bound as absent.
	 */
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		state.putLong("date", mDate.getTime());
		if (mEarliest != null) {
			state.putLong("earliest", mEarliest.getTime());
		}
		if (mLatest != null) {
			state.putLong("latest", mLatest.getTime());
		}
    	state.putString("earliest_message", mEarliestMessage);
    	state.putString("latest_message", mLatestMessage);
    	// mVisible is always set by onCreate, so it can be read here without a check.
    	state.putLong("visible", mVisible.getTime().getTime());
    	state.putBoolean("depart_selected", mDepartSelected);
	}

	@Override
	protected void onPause() {
    	cleanup();
		super.onPause();
	}
	
    /**
     * Called from onPause before the superclass; it does nothing here, and subclasses can override
     * it.
     */
    protected void cleanup() {}
}
