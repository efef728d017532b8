/*
 * Shows a month grid so the user can pick a day, then hands the chosen day back to the launching
 * activity as the result. onCreate takes the starting date, the optional earliest and latest
 * bounds, the refusal messages and the depart/arrive choice from the intent, and saved state
 * overrides them. The shown month lives in one Calendar that the activity and GridAdapter share.
 * Each rebuild goes through loadView, which calls populateAdapter. onResume puts a default result
 * in place, a tap on an allowed day replaces it and finishes, and onPause removes the grid and
 * arrow listeners until the next onResume rebuilds them.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements a calendar view and allows user to select a date.
 *
 */
public class CalendarView extends Activity {
    private Context mCtx = null;
    /**
     * The date passed in, or now when none was given. It is highlighted in the grid and returned
     * if the user leaves without tapping a day. Grid taps never change it.
     */
    private Date  mDate = null;
    /**
     * Lower bound, moved to 00:00:00 in onCreate. Null means there is no lower limit.
     */
    private Date  mEarliest = null;
    /**
     * Upper bound, moved to 23:59:59 in onCreate. Null means there is no upper limit.
     */
    private Date  mLatest = null;
    /**
     * Month shown in the grid. GridAdapter stores this same object, so the month arrows that
     * change it also change what the adapter reads.
     */
    private Calendar mVisible = null;
    /**
     * Default text for the dialog shown when a day before mEarliest is tapped. The
     * "earliest_message" extra replaces it.
     */
    private String  mEarliestMessage = "That date is too early.";
    private String  mLatestMessage = "That date is too late.";
    private TextView mDepartsText = null;
    private TextView mArrivesText = null;
    /**
     * True when the departs tab is active. It is sent back in every result under
     * "depart_selected".
     */
    private boolean  mDepartSelected = true;
    /**
     * Created on the first populateAdapter call and reused after that. Later rebuilds only give it
     * the date and month again.
     */
    private GridAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // save the context of this activity to use with any other
        // activities that we fire from within this activity
        mCtx = this;
        
        // -1 means "not supplied" for each of these four millisecond values, and the later steps
        // test for that value.
        long date = -1;
        long earliest = -1;
        long latest = -1;
        long visible = -1;
        
        // pull the initial data from the intent we were launched with
        Bundle extras = getIntent().getExtras();
        // Intent values are read first, so that saved state below can override them after a
        // restart.
        if (extras != null) {
            if (extras.containsKey("date")) 
                date = extras.getLong("date");
            else
                date = -1;
            if (extras.containsKey("earliest"))
                earliest = extras.getLong("earliest");
            else
                earliest = -1;
            if (extras.containsKey("latest"))
                latest = extras.getLong("latest");
            else
                latest = -1;
            if (extras.containsKey("earliest_message"))
                mEarliestMessage = extras.getString("earliest_message");
            if (extras.containsKey("latest_message"))
                mLatestMessage = extras.getString("latest_message");
            if (extras.containsKey("depart_selected"))
                mDepartSelected = extras.getBoolean("depart_selected");
        }

        // pull saved bundle data if any
        if (savedInstanceState != null) {
            // Saved state wins when present. A bundle that lacks one of these keys resets the
            // value to -1, discarding what the intent gave, rather than keeping it.
            if (savedInstanceState.containsKey("date")) 
                date = savedInstanceState.getLong("date");
            else
                date = -1;
            if (savedInstanceState.containsKey("earliest"))
                earliest = savedInstanceState.getLong("earliest");
            else
                earliest = -1;
            if (savedInstanceState.containsKey("latest"))
                latest = savedInstanceState.getLong("latest");
            else
                latest = -1;
            if (savedInstanceState.containsKey("earliest_message"))
                mEarliestMessage = savedInstanceState.getString("earliest_message");
            if (savedInstanceState.containsKey("latest_message"))
                mLatestMessage = savedInstanceState.getString("latest_message");
            if (savedInstanceState.containsKey("depart_selected"))
                mDepartSelected = savedInstanceState.getBoolean("depart_selected");            
            // The shown month comes only from saved state, so a restart stays on the month the
            // user had browsed to.
            if (savedInstanceState.containsKey("visible"))
                visible = savedInstanceState.getLong("visible");
            else
                visible = -1;
          }
        
        // When no date was supplied this keeps the current moment, so the grid highlights today.
        mDate = new Date();
        if (date != -1)
            mDate.setTime(date);
        // Clearing hours, minutes and seconds lets any tap on the earliest day pass the before()
        // check. getPositionCalendar keeps the current time of day, which is always later than
        // 00:00:00.
        if (earliest != -1) {
            mEarliest = new Date(earliest);
            mEarliest.setHours(0);
            mEarliest.setMinutes(0);
            mEarliest.setSeconds(0);
        }
        // Pushing to 23:59:59 means a tap on the last allowed day, which carries the current time
        // of day, is not counted as after() the bound.
        if (latest != -1) {
            mLatest = new Date(latest);
            mLatest.setHours(23);
            mLatest.setMinutes(59);
            mLatest.setSeconds(59);
        }
        
        // With no saved month, the grid opens on the month of the selected date.
        if (visible == -1)
            visible = mDate.getTime();
        // Only the month and year of this calendar are read later. Its day and time of day do not
        // affect the grid.
        mVisible = Calendar.getInstance();
        mVisible.setTime(new Date(visible));
    }

    /**
     * onResume rebuilds the whole view each time, which also puts back the listeners that onPause
     * removed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // put up our content view
        loadView();

        // set our activity result, in case the user hits the back button instead of selecting a date
        Intent returnIntent = new Intent();
        // Default result for the back key: the unchanged starting date. "both" is added only when
        // neither bound was given.
        returnIntent.putExtra("date", mDate.getTime());
        if (mEarliest == null && mLatest == null)
            returnIntent.putExtra("both", true);
        returnIntent.putExtra("depart_selected", mDepartSelected);
        setResult(RESULT_OK, returnIntent);
    }
    
    /**
     * Passes the current selection and the shared month to the adapter. setVisible recalculates
     * the row offset, so this must run after any change to mVisible.
     */
    private void populateAdapter() {
        if (mAdapter == null)
            mAdapter = new GridAdapter(mCtx);
        mAdapter.setDate(mDate);
        mAdapter.setVisible(mVisible);
    }
    
    /**
     * Inflates the layout again and wires every control from scratch. The arrow handlers call it
     * after each month change.
     */
    private void loadView() {
        setContentView(R.layout.calendar);
         
        // put the correct text into our title field
        TextView titleView = (TextView)findViewById(R.id.title);
        StringBuilder sb = new StringBuilder();
        // Title is the month abbreviation from Util, then the year. For example, MONTH 0 with YEAR
        // 2024 becomes Util's January abbreviation followed by " 2024".
        sb.append(Util.getMonthAbbrev(mVisible.get(Calendar.MONTH))).append(" ").append(mVisible.get(Calendar.YEAR));
        titleView.setText(sb.toString());
       
        // configure the button that moves to the next month
        View nextView = findViewById(R.id.next);
        nextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Calendar.add rolls the year as well, so December plus one month gives January of
                // the next year. The view is then fully rebuilt for the new month.
                mVisible.add(Calendar.MONTH, 1);
                populateAdapter();
                loadView();
            }
        });
        
        // configure the button that moves to the previous month
        View prevView = findViewById(R.id.prev);
        prevView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mVisible.add(Calendar.MONTH, -1);
                populateAdapter();
                loadView();
            }
        });
        
        GridView gv = (GridView)findViewById(R.id.grid);
        populateAdapter();
        gv.setAdapter(mAdapter);
        gv.invalidate();
        
        // if the user touches one of the dates, then user has selected the date so pass back an intent
        // to whatever is waiting for our selection
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The first seven cells are weekday headers and are ignored. Any other cell becomes a
            // Calendar through the adapter. A day outside the bounds opens ModalDialog with the
            // matching message and keeps this screen open, and an allowed day becomes the result
            // and finishes.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // don't do anything if a day of the week was touched
                if (position < 7)
                    return;
                
                // set up our calendar representing this item
                Calendar posCal = mAdapter.getPositionCalendar(position);
                
                // don't let them go before earliest
                if (mEarliest != null && posCal.getTime().before(mEarliest)) {
                    // ModalDialog receives the text and its button label as extras. The return
                    // makes sure no result is set for the refused day.
                    Intent dlg = new Intent(mCtx, ModalDialog.class);
                    dlg.putExtra("message", mEarliestMessage);
                    dlg.putExtra("button", "OK");
                    mCtx.startActivity(dlg);
                    return;
                }
                
                // don't let them go after latest
                if (mLatest != null && posCal.getTime().after(mLatest)) {
                    Intent dlg = new Intent(mCtx, ModalDialog.class);
                    dlg.putExtra("message", mLatestMessage);
                    dlg.putExtra("button", "OK");
                    mCtx.startActivity(dlg);
                    return;
                }
                
                // return the selected date as our activity result
                Intent returnIntent = new Intent();
                // Milliseconds of the tapped day. The time of day is whatever the clock read when
                // getPositionCalendar ran.
                returnIntent.putExtra("date", posCal.getTime().getTime());
                if (mEarliest == null && mLatest == null)
                    returnIntent.putExtra("both", true);
                returnIntent.putExtra("depart_selected", mDepartSelected);
                setResult(RESULT_OK, returnIntent);
                
                // and done with ourselves
                finish();
            }
        });
        
        // set up the "departs" and "arrives" text fields
        mDepartsText = (TextView)findViewById(R.id.departs);
        // Tapping the inactive departs tab switches the selection, swaps the tab styles and
        // rewrites the pending result. That result still holds mDate, not any tapped day.
        mDepartsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mDepartSelected == false) {
					mDepartSelected = true;
					mDepartsText.setTextColor(getResources().getColor(R.color.white));
					mDepartsText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
					mArrivesText.setTextColor(getResources().getColor(R.color.tablet_orange));
					mArrivesText.setBackgroundResource(android.R.color.transparent);
					
					// set the result to return to the user
	                Intent returnIntent = new Intent();
	                returnIntent.putExtra("date", mDate.getTime());
	                if (mEarliest == null && mLatest == null)
	                    returnIntent.putExtra("both", true);
	                returnIntent.putExtra("depart_selected", mDepartSelected);
	                setResult(RESULT_OK, returnIntent);
				}
			}
        });
        
        mArrivesText = (TextView)findViewById(R.id.arrives);
        mArrivesText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Mirror of the departs handler: it acts only when departs is the active tab, and
				// it flips the choice, the styles and the pending result.
				if (mDepartSelected == true) {
					mDepartSelected = false;
					mDepartsText.setTextColor(getResources().getColor(R.color.tablet_orange));
					mDepartsText.setBackgroundResource(android.R.color.transparent);
					mArrivesText.setTextColor(getResources().getColor(R.color.white));
					mArrivesText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
					
					// set the result to return to the user
	                Intent returnIntent = new Intent();
	                returnIntent.putExtra("date", mDate.getTime());
	                if (mEarliest == null && mLatest == null)
	                    returnIntent.putExtra("both", true);
	                returnIntent.putExtra("depart_selected", mDepartSelected);
	                setResult(RESULT_OK, returnIntent);
				}
			}
        });
        
        // Applies the tab styles for the restored or passed-in choice. The click handlers above
        // only restyle when the choice changes.
        if (mDepartSelected) {
        	mDepartsText.setTextColor(getResources().getColor(R.color.white));
			mDepartsText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
			mArrivesText.setTextColor(getResources().getColor(R.color.tablet_orange));
			mArrivesText.setBackgroundResource(android.R.color.transparent);
		}
		else {
			mDepartsText.setTextColor(getResources().getColor(R.color.tablet_orange));
			mDepartsText.setBackgroundResource(android.R.color.transparent);
			mArrivesText.setTextColor(getResources().getColor(R.color.white));
			mArrivesText.setBackgroundResource(R.drawable.trackflight_tab_rounded);
		}
    }

    /** Save our state */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores every value onCreate reads back. The bounds are written only when set, so a
        // missing key means "no bound" on restore.
        super.onSaveInstanceState(outState);
        long date = mDate.getTime();
        outState.putLong("date", date);
        if (mEarliest != null) {
            long earliest = mEarliest.getTime();
            outState.putLong("earliest", earliest);
        }
        if (mLatest != null) {
            long latest = mLatest.getTime();
            outState.putLong("latest", latest);
        }
        outState.putString("earliest_message", mEarliestMessage);
        outState.putString("latest_message", mLatestMessage);
        // The shown month is saved as milliseconds. onCreate turns it back into the shared
        // Calendar.
        outState.putLong("visible", mVisible.getTime().getTime());
        outState.putBoolean("depart_selected", mDepartSelected);
    }

    @Override
    protected void onPause() {
        // Listeners are cleared before the superclass pause. loadView in the next onResume sets
        // them again.
        cleanup();
        super.onPause();
    }

    /**
     * Removes handlers only from the grid and the two arrows. The departs and arrives tabs keep
     * their listeners.
     */
    protected void cleanup() {
        GridView gv = (GridView)findViewById(R.id.grid);
        if (gv != null)
            gv.setOnItemClickListener(null);
        
        View nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setOnClickListener(null);
        
        View prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setOnClickListener(null);
    }
    
    /** The adapter for our calendar grid                                                                         
     *
     */
    public class GridAdapter extends BaseAdapter {
        /**
         * Context used to create the cell TextViews.
         */
        private Context mCtx;
        /**
         * Day that gets the highlight colours in getView.
         */
        private Date    mSetDate = null;
        /**
         * Same Calendar object as the activity's mVisible once setVisible has run.
         */
        private Calendar mVisible = null;
        /**
         * Either 0 or -7. Adding it to the day formula moves every date down one row.
         */
        private int     mOffset = 0;
        
        public GridAdapter(Context c) {
            mCtx = c;
            mSetDate = new Date();
            mVisible = Calendar.getInstance();
        }
        
        public void setDate(Date date) {
            mSetDate = date;
        }
        
        /**
         * mVisible must be assigned and mOffset reset before getItem runs, because getItem reads
         * both.
         */
        public void setVisible(Calendar calendar) {
            mVisible = calendar;
            // take care of numbers in two rows versus numbers in one row
            mOffset = 0;
            // Cell 48 is the last Saturday cell. For a 31-day month whose 1st is a Sunday, day =
            // 43 - 1 = 42, which shows as 42 - 31 = 11. Since 11 > 8, the offset becomes -7, so
            // the top row now holds the last week of the previous month and cell 48 shows 4.
            Object obj = getItem(getCount() - 1);
            int last;
            last = Integer.parseInt(obj.toString());
            if (last > 8)
                mOffset = -7;            
        }
        
        @Override
        public int getCount() {
            // One header row plus six week rows, seven cells each.
            return 7 * 7;
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Header cells are not selectable. onItemClick still ignores them as well.
            if (position >= 7)
                return true;
            return false;
        }
        
        /**
         * Returns -1 for cells from the previous month, 0 for the shown month and 1 for the next.
         * It uses the same day formula as getItem.
         */
        public int getMonthOffset(int position) {
            int monthOffset = -1;
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, mVisible.get(Calendar.MONTH));
            cal.set(Calendar.YEAR, mVisible.get(Calendar.YEAR));
            cal.set(Calendar.DAY_OF_MONTH, 1);
    
            // Cell 7 is the Sunday column of the first week row. If the 1st is a Sunday
            // (DAY_OF_WEEK 1), then cell 7 gives day = 2 - 1 = 1.
            int day = (position - 5) - cal.get(Calendar.DAY_OF_WEEK) + mOffset;
            if (day >= 1) {
                cal.add(Calendar.MONTH, 1);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                if (day > cal.get(Calendar.DAY_OF_MONTH))
                    monthOffset = 1;
                else 
                    monthOffset = 0;
            }
            return monthOffset;
        }
        
        @Override
        public Object getItem(int position) {
            // Header cells return a String. Date cells return an Integer, which callers turn back
            // into a number with parseInt on toString.
            Object value = null;
            if (position < 7) {
                // position 1 is Sunday, so add 1 to account for that
                value = Util.getDayOfWeekAbbrev(position + 1);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MONTH, mVisible.get(Calendar.MONTH));
                cal.set(Calendar.YEAR, mVisible.get(Calendar.YEAR));
                cal.set(Calendar.DAY_OF_MONTH, 1);
                // For example, if the 1st is a Saturday (7), cell 7 gives 2 - 7 = -5 and cell 13
                // gives 1.
                int day = (position - 5) - cal.get(Calendar.DAY_OF_WEEK) + mOffset;
                if (day < 1) {
                    // we're in the previous month
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    // Moving back one day from the 1st lands on the previous month's last day, and
                    // day is 0 or negative. With a 30-day previous month, day -5 shows 25.
                    value = cal.get(Calendar.DAY_OF_MONTH) + day;
                } else {
                    // we're either in this month or the next
                    cal.add(Calendar.MONTH, 1);
                    // Moving forward one month and back one day gives this month's last day. Days
                    // past it wrap around, so 33 in a 31-day month shows 2.
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    if (day > cal.get(Calendar.DAY_OF_MONTH))
                        value = day - cal.get(Calendar.DAY_OF_MONTH);
                    else 
                        value = day;
                }
            }
            return value;
        }
        
        /**
         * Starts at day 1 so that adding a month can't overflow into a further month. It then
         * moves by the cell's month offset and sets the shown day number. The hour and minute stay
         * at the current time.
         */
        public Calendar getPositionCalendar(int position) {
            Calendar posCal = Calendar.getInstance();
            posCal.set(Calendar.YEAR, mVisible.get(Calendar.YEAR));
            posCal.set(Calendar.MONTH, mVisible.get(Calendar.MONTH));
            posCal.set(Calendar.DAY_OF_MONTH, 1);
            int monthOffset = getMonthOffset(position);
            posCal.add(Calendar.MONTH, monthOffset);
            posCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(getItem(position).toString()));
            return posCal;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled TextView when one is given. Only new views get the padding and
            // centring.
            TextView gv;
            if (convertView == null) {
                gv = new TextView(mCtx);
                gv.setPadding(0, 10, 0, 10);
                gv.setGravity(android.view.Gravity.CENTER);
            }
            else 
                gv = (TextView)convertView;
            
            // figure out the background color
            if (position < 7) {
                gv.setTextColor(Color.BLACK);
            } else {
                boolean enabled = true;
                Calendar posCal = getPositionCalendar(position);
                // Disabled here means only the grey look. Refusing the tap is left to onItemClick,
                // which repeats these same bounds checks.
                if (mEarliest != null && posCal.getTime().before(mEarliest))
                    enabled = false;
                if (mLatest != null && posCal.getTime().after(mLatest))
                    enabled = false;
                if (enabled) {                
                    gv.setTextColor(0xFF3f3f3f);
                    // if this day doesn't belong to the current month, make it grey
                    if (posCal.get(Calendar.MONTH) == mVisible.get(Calendar.MONTH)) {
                        gv.setBackgroundColor(Color.WHITE);
                    } else {
                        gv.setBackgroundColor(0xFFefefff);
                    }
                    // Date.getMonth is zero-based like Calendar.MONTH, and Date.getYear counts
                    // from 1900, hence the added 1900.
                    if (posCal.get(Calendar.MONTH) == mSetDate.getMonth() && 
                        posCal.get(Calendar.DAY_OF_MONTH) == mSetDate.getDate() &&
                        posCal.get(Calendar.YEAR) == mSetDate.getYear() + 1900) {
                        gv.setTextColor(0xFF7f0000);
                        gv.setBackgroundColor(getResources().getColor(R.color.fv_orange));
                    }
                } else {
                    // Out-of-range days get grey text on a grey background.
                    gv.setBackgroundColor(0xFF7f7f7f);
                    gv.setTextColor(0xFF9f9f9f);
                }
            }
            gv.setText(getItem(position).toString());
            return gv;
        }
    }
}
