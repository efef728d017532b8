/*
 * Shows one trip as a tab host with two tabs: a flight list grouped by departure day, and an info
 * form for the name, start date, end date and notes, which can be switched into an edit mode.
 * populateFields reads the trip row and its flights through FlightViewDbHelper, merges in the
 * single flight held in mFlight, and builds day groups in mGroupData and mChildData.
 * loadDetailsView turns these into an expandable list, and loadInfoView binds the form.
 * toggleEditMode switches the form between viewing and editing, and handleSave writes the form
 * back. Dates are picked in a CalendarView activity whose result returns through onActivityResult.
 * Edit state survives restarts through the instance bundle and a temporary preferences file keyed
 * by trip id.
 */
package com.belnovia.fragments.mytrips;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.CalendarView;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.TripFlightExpandableListAdapter;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fragments.listeners.MyTripsEventListener;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fragments.listeners.TripFlightOnCheckedListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.gcm.FNASRegistrar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own tab content factory and tab change listener. Both tab bodies are inflated by
 * createTabContent, and each is reloaded by onTabChanged when the user switches to it.
 */
public class TripDetailsFragment extends SherlockFragment implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {

	private final static String LOG_TAG = TripDetailsFragment.class.getSimpleName();
	
	/**
	 * Private preferences file used by onSaveInstanceState and onResume. Edit mode, name and notes
	 * are stored under keys that start with the trip id, so trip 42 uses "42_trip_editMode",
	 * "42_trip_name" and "42_trip_notes".
	 */
	public static final String TEMP_PREFS_NAME = "temp_flightview.prefs";
	
	/**
	 * Used as the tag for the debug messages logged by the update and delete handlers and by the
	 * date reloads.
	 */
	public static final String TAG = "trip_details";

	/**
	 * refresh, toggleEditMode, onTabChanged and createTabContent compare the current tab's tag
	 * with these two values to decide which loader runs.
	 */
	public static final String TAG_TAB_DETAILS = "details";
	public static final String TAG_TAB_INFO = "info";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to learn
	 * whether the returned date is the start date or the end date.
	 */
	private static final int ACTIVITY_STARTDATE = 1;
	private static final int ACTIVITY_ENDDATE = 2;

	/**
	 * Selectors passed to setupDialog to choose which date the calendar opens for and which bound
	 * it receives.
	 */
	private static final int DATE_DIALOG_START = 0;
	private static final int DATE_DIALOG_END = 1;

	// Flight shown along with the flights of the trip.
	private UtilFlight mFlight = null;

	// Latest and earliest update times of the listed flights.
	private Date mLastUpdated = null;
	/**
	 * Both values only ever widen: a later parsed time replaces mLastUpdated, and an earlier one
	 * replaces mEarliestLastUpdate. Nothing in this class resets them when a different trip is
	 * loaded.
	 */
	private Date mEarliestLastUpdate = null;

	private ExpandableListView mListView = null;

	/**
	 * Parallel lists that populateFields rebuilds. Entry i of mGroupData holds the header text of
	 * one day group under "date", and entry i of mChildData holds that day's flight row maps. Both
	 * lists must keep the same length and order for the adapter to pair headers with rows.
	 */
	ArrayList<HashMap<String, String>> mGroupData = null;
	ArrayList<ArrayList<HashMap<String, String>>> mChildData = null;

	private TripFlightExpandableListAdapter mAdapter = null;

	/**
	 * Ids of the checked flights, kept as strings. loadInfoView copies them from the adapter
	 * before the form is shown, and loadDetailsView gives them back to a new adapter when the user
	 * returns to the list in edit mode.
	 */
	private List<String> mCheckedFlights = null;

	private EditText mNameText = null;
	private EditText mNotesText = null;
	private TextView mStartDateText = null;
	private TextView mEndDateText = null;

	/**
	 * -1 means no trip is selected. populateFields, toggleEditMode, setupDialog and the tab
	 * visibility checks skip database work or hide the tabs for this value.
	 */
	private long mSelectedTrip = -1;

	// More model data.
	private String mName = null;
	private String mStartDate = null;
	/**
	 * Set when the user picks a date in the calendar. While a flag is true, populateFields keeps
	 * the picked date instead of the stored or recalculated one. Both flags are cleared by
	 * saveTrip and by leaving edit mode.
	 */
	private boolean mStartDateModified = false;
	private String mEndDate = null;
	private boolean mEndDateModified = false;
	private String mNotes = null;

	private View mNoTripsView = null;
	
	/**
	 * Opened and closed around each use instead of being held open. onResume and populateFields
	 * create a new helper whenever this field is null.
	 */
	FlightViewDbHelper mDbHelper = null;

	private boolean mEditMode = false;
	/**
	 * True from the moment setupDialog starts the calendar activity until onActivityResult runs.
	 * During that time onPause does not leave edit mode, so the edit is still active when the date
	 * comes back.
	 */
	private boolean mStartingDialog = false;

	private MyTripsEventListener mListener = null;
	private TripFlightOnCheckedListener mCheckedListener = null;
	private StatusBarEventListener mStatusListener = null;

	private Context mCtx = null;

	/**
	 * Receives the outcome of updateTrip and calculateTripDates calls: what == 1 is logged as
	 * success and any other value as failure. It only logs.
	 */
	private Handler mUpdateTripHandler = new Handler() {
		public void handleMessage(final Message msg) {
			if (msg.what == 1) {
				Log.d(TAG, "Update trip successful");
			} else {
				Log.d(TAG, "Update trip failed");
			}
		}
	};

	/**
	 * Receives the outcome of deleteFlight from handleDeleteCheckedFlights, logging success when
	 * what == 1 and failure otherwise.
	 */
	private Handler mDeleteFlightHandler = new Handler() {
		public void handleMessage(final Message msg) {
			if (msg.what == 1) {
				Log.d(TAG, "Delete flight successful");
			} else {
				Log.d(TAG, "Delete flight failed");
			}
		}
	};

	/**
	 * The steps run in a fixed order. First the trip id is resolved. Then populateFields loads the
	 * model, so that text saved in the instance bundle can override the database values
	 * afterwards. Finally the tabs and header are built from that model.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_trip_details, container, false);

		setHasOptionsMenu(true);

		mCtx = getSherlockActivity();
		mDbHelper = new FlightViewDbHelper(mCtx);
		
		// See if we were given a trip.
		Bundle arguments = getArguments();
		// Fragment arguments take precedence over the saved instance state, so an id passed at
		// creation wins after a restart.
		if (arguments != null && arguments.containsKey("_id")) {
			mSelectedTrip = arguments.getLong("_id");
		} else if (savedInstanceState != null && savedInstanceState.containsKey("_id")) {
			mSelectedTrip = savedInstanceState.getLong("_id");
		}
		
		// As a last fallback the selection comes from the trip list fragment. If that fragment is
		// missing, the id stays -1 and populateFields clears the name and notes.
		if (mSelectedTrip == -1) {
			// Get the list fragment.
			Fragment fragment = getFragmentManager().findFragmentByTag("trip_list");
			if (fragment != null && fragment instanceof TripListFragment) {
				TripListFragment listFragment = (TripListFragment) fragment;

				// Get the selected trip.
				mSelectedTrip = listFragment.getSelectedTrip();
			}
		}

		// Load the trip data.
		populateFields();

		// Restores the edit mode and any unsaved name and notes from the bundle written by
		// onSaveInstanceState. The restored text replaces what populateFields just read from the
		// database.
		if (savedInstanceState != null) {
			String key = "editMode";
			if (savedInstanceState.containsKey(key)) {
				mEditMode = savedInstanceState.getBoolean(key);

				// Put the data panel into the correct mode.
				toggleEditMode(mEditMode);
			}
			key = "name";
			if (savedInstanceState.containsKey(key)) {
				mName = savedInstanceState.getString(key);
				
				if (mNameText != null) {
					mNameText.setText(mName);
				}
			}
			key = "notes";
			if (savedInstanceState.containsKey(key)) {
				mNotes = savedInstanceState.getString(key);
				
				if (mNotesText != null) {
					mNotesText.setText(mNotes);
				}
			}		 
		}

		// Set up the display
		final TabHost tabHost = (TabHost) v.findViewById(android.R.id.tabhost);

		// View shown when there are no trips.
		mNoTripsView = v.findViewById(R.id.notrips);

		// Must run after mNoTripsView is found, because the method does nothing while that field
		// is null.
		showHideNoTripsView();
		
		// setup() is required before tabs can be added to a TabHost that was found by id in a
		// fragment layout.
		tabHost.setup();

		View tabview = createTabView(v.getContext(), "Details");
		// Passing this as the content factory makes createTabContent inflate the tab body and run
		// its loader the first time the tab is needed.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAG_TAB_DETAILS).setIndicator(tabview).setContent(this);
		tabHost.addTab(tabSpec);

		tabview = createTabView(v.getContext(), "Information");
		tabSpec = tabHost.newTabSpec(TAG_TAB_INFO).setIndicator(tabview).setContent(this);
		tabHost.addTab(tabSpec);

		tabHost.setOnTabChangedListener(this);

		// Writes the trip name into the header text view. refresh and handleSave call it again
		// whenever mName may have changed.
		loadHeaderView(v);

		return (v);
	}

	/**
	 * The hosting activity must implement all three listener interfaces. Each failed cast is
	 * rethrown with a message naming the missing interface, and the status bar listener is told
	 * about the update as soon as it is attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (MyTripsEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MyTripsEventListener");
		}
		try {
			mCheckedListener = (TripFlightOnCheckedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement TripFlightOnCheckedListener");
		}
		try {
			mStatusListener = (StatusBarEventListener) activity;

			if (mStatusListener != null) {
				mStatusListener.onUpdatedNow();
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
		}
	}

	/**
	 * Leaves edit mode while mSelectedTrip still holds the old id, so the reload in toggleEditMode
	 * reads the old trip. Passing the current id again does nothing.
	 */
	public void setSelectedTrip(long selectedTrip) {
		if (selectedTrip != mSelectedTrip && mEditMode) {
			// toggle edit mode.
			toggleEditMode(false);
		}

		if (mSelectedTrip != selectedTrip) {
			mSelectedTrip = selectedTrip;

			refresh();
		}
	}
	
	/**
	 * Reloads the model from the database and, only when a view exists, updates the empty-state
	 * view, the header, the tab visibility and the current tab. The tabs are hidden when the list
	 * fragment reports zero trips. The status bar listener is notified even when there is no view.
	 */
	public void refresh() {
		populateFields();

		View view = getView();
		if (view != null) {
			showHideNoTripsView();

			loadHeaderView(view);

			TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
			if (tabHost != null) {
				int visibilityFlag = View.VISIBLE;

				// Get the list fragment.
				Fragment fragment = getFragmentManager().findFragmentByTag("trip_list");
				if (fragment != null && fragment instanceof TripListFragment) {
					TripListFragment listFragment = (TripListFragment) fragment;
					if (listFragment != null && listFragment.getTripCount() <= 0) {
						visibilityFlag = View.GONE;
					}
				}

				tabHost.setVisibility(visibilityFlag);

				// Only the tab that is showing is reloaded. The other tab picks up the new model
				// through onTabChanged when the user switches to it.
				if (mSelectedTrip != -1) {
					if (tabHost.getCurrentTabTag().equals(TAG_TAB_DETAILS)) {
						loadDetailsView(view, false);
					} else if (tabHost.getCurrentTabTag().equals(TAG_TAB_INFO)) {
						loadInfoView(view, false);
					}
				}
			}
		}

		if (mStatusListener != null) {
			mStatusListener.onUpdatedNow();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mDbHelper == null) {
			mDbHelper = new FlightViewDbHelper(getSherlockActivity());
		}

		// Values saved by onSaveInstanceState are looked up under keys built from the current trip
		// id.
		SharedPreferences tempPrefs = getActivity().getSharedPreferences(TEMP_PREFS_NAME, Context.MODE_PRIVATE);

		if (mNameText == null) {
			mEditMode = false;
			
			// Without an edit text field the trip is only being displayed,
			// so drop any edit state still stored from an earlier display.
			SharedPreferences.Editor editor = tempPrefs.edit();

			String propName = Long.toString(mSelectedTrip) + "_trip_editMode";
			editor.remove(propName);
			
			propName = Long.toString(mSelectedTrip) + "_trip_name";
			editor.remove(propName);
			
			propName = Long.toString(mSelectedTrip) + "_trip_notes";
			editor.remove(propName);
			
			editor.commit();
		} else {
			// Each stored value wins over the current field. When a key is absent, the current
			// value is passed as the default, so the field keeps its value.
			String propName = Long.toString(mSelectedTrip) + "_trip_editMode";
			mEditMode = tempPrefs.getBoolean(propName, mEditMode);
			toggleEditMode(mEditMode);

			propName = Long.toString(mSelectedTrip) + "_trip_name";
			mName = tempPrefs.getString(propName, mName);
			if (mNameText != null) {
				mNameText.setText(mName);
			}

			propName = Long.toString(mSelectedTrip) + "_trip_notes";
			mNotes = tempPrefs.getString(propName, mNotes);
			if (mNotesText != null) {
				mNotesText.setText(mNotes);
			}
		}

		Util.displayControlMessages(getActivity());

		toggleEditMode(mEditMode);

		TabHost tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
		if (tabHost != null) {
			// With no trip selected, the whole tab host is hidden, leaving only the header and the
			// empty-state view.
			if (mSelectedTrip == -1) {
				tabHost.setVisibility(View.GONE);
			} else {
				tabHost.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Pausing leaves edit mode, which reloads the name, notes and dates from the database into the
	 * fields. The one exception is while a calendar activity is being opened, so that the date
	 * picker's return does not undo the edit.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (!mStartingDialog) {
			toggleEditMode(false);
		}
	}
	
	/**
	 * Inflates a tab indicator with the given label. The view has no parent, so the TabHost owns
	 * it once it is passed to setIndicator.
	 */
	protected View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_header_right, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);

		return view;
	}

	/**
	 * Passes true for onTabChange, so the details loader gives the checked flights saved by
	 * loadInfoView back to the new adapter.
	 */
	@Override
	public void onTabChanged(String tabId) {
		View view = getView();

		if (tabId.equals(TAG_TAB_DETAILS)) {
			loadDetailsView(view, true);
		} else if (tabId.equals(TAG_TAB_INFO)) {
			loadInfoView(view, true);
		}
	}

	/**
	 * An unknown tag returns null. Each body is loaded as soon as it is inflated, so it shows the
	 * current model from the first moment it appears.
	 */
	@Override
	public View createTabContent(String tag) {
		View view = null;

		if (tag.equals(TAG_TAB_DETAILS)) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_trip_flightlist, null);

			loadDetailsView(view, false);
		} else if (tag.equals(TAG_TAB_INFO)) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_trip_info, null);

			loadInfoView(view, false);
		}

		return (view);
	}

	protected void loadHeaderView(View view) {
		if (view != null) {
			TextView tripHeaderView = (TextView) view.findViewById(R.id.tripname);
			if (tripHeaderView != null) {
				tripHeaderView.setText(mName);
			}
		}
	}

	/**
	 * Returns 0 while the details list has never been built, because the count comes from the
	 * adapter's selection.
	 */
	public int getCheckedFlightCount() {
		int result = 0;

		if (mAdapter != null) {
			result = mAdapter.getSelectedFlights().size();
		}

		return (result);
	}

	/**
	 * Handles each checked id on its own. The database is opened, the flight is read into a
	 * UtilFlight while it still exists, the row is deleted, and then the push alert is disabled
	 * with the airline and flight number read before the delete. The database is closed after each
	 * id. A failure on one id is logged and the loop moves on to the next.
	 */
	public void handleDeleteCheckedFlights() {
		if (mAdapter != null) {
			Context ctx = getSherlockActivity();

			List<String> selected = mAdapter.getSelectedFlights();
			if (selected != null && selected.size() > 0) {
				Iterator<String> it = selected.iterator();
				while (it.hasNext()) {
					String rowIdString = it.next();
					long flightId = Long.valueOf(rowIdString);
					try {
						mDbHelper.open();
						Cursor cursor = null;
						try {
							// Fetch the flight so its alert can be disabled.
							cursor = mDbHelper.fetchFlight(flightId);
							UtilFlight utilFlight = new UtilFlight(cursor);
							cursor.close();

							mDbHelper.deleteFlight(flightId, mDeleteFlightHandler);

							// Disable the push alert for the flight.
							if (Util.isGCMCapable(ctx)) {
								Log.d(LOG_TAG, "delete flight - disable c2dm alert for acid=" + utilFlight.mAirline + utilFlight.mFlightNumber);
								FNASRegistrar.disableAlert(ctx, utilFlight);
							}
						} catch(Exception e) {
							Log.e(LOG_TAG, "Exception deleting flight", e);
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					} catch(Exception e) {
						Log.e(LOG_TAG, "Exception deleting flight", e);
					} finally {
						if (mDbHelper != null) {
							mDbHelper.close();
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing when the fragment has no view or the layout has no tab host.
	 */
	public void changeSelectedTab(String tag) {
		View v = getView();
		if (v != null) {
			final TabHost tabHost = (TabHost) v.findViewById(android.R.id.tabhost);

			if (tabHost != null) {
				tabHost.setCurrentTabByTag(tag);
			}
		}
	}

	/**
	 * Has effect only while the fragment has a view; otherwise even mEditMode stays unchanged. The
	 * current tab is reloaded so its adapter or form is rebuilt in the new mode. Leaving edit mode
	 * throws away unsaved edits: the date flags are cleared, the dates are recalculated, and the
	 * name and notes are read again from the trip row.
	 */
	public void toggleEditMode(boolean mode) {
		View view = getView();
		if (view != null) {
			mEditMode = mode;

			// Reload the current tab for the new mode.
			TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
			if (tabHost != null) {
				if (tabHost.getCurrentTabTag().equals(TAG_TAB_DETAILS)) {
					loadDetailsView(view, false);
				} else if (tabHost.getCurrentTabTag().equals(TAG_TAB_INFO)) {
					loadInfoView(view, false);
				}
			}

			if (mNameText != null) {
				mNameText.setFocusable(mode);
				mNameText.setFocusableInTouchMode(mode);
			}
			if (mNotesText != null) {
				mNotesText.setFocusable(mode);
				mNotesText.setFocusableInTouchMode(mode);
			}

			setEditBackground(mode);

			if (!mode) {
				hideKeyboard();
				mStartDateModified = false;
				mEndDateModified = false;

				if (mSelectedTrip != -1) {
					mDbHelper.openRead();

					try {
						// Null bounds mean only the trip's stored flights decide the recalculated
						// start and end dates.
						HashMap<String, String> newDates = mDbHelper.calculateTripDates(mSelectedTrip, null, null, true, false, mUpdateTripHandler);
						mStartDate = newDates.get("startdate");
						Date startDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
						StringBuilder sb = new StringBuilder();
						// Date.getDay() counts Sunday as 0, so the +1 passes 1 to 7 to the weekday
						// lookup, while getMonth() is passed 0-based. A Wednesday gives getDay() 3
						// and is looked up as 4. The text reads weekday, a comma, the month and
						// the day of the month.
						sb.append(Util.getDayOfWeekAbbrev(startDate.getDay() + 1));
						sb.append(", ").append(Util.getMonthAbbrev(startDate.getMonth()));
						sb.append(" ").append(startDate.getDate());
						if (mStartDateText != null) {
							mStartDateText.setText(sb.toString());
						}

						mEndDate = newDates.get("enddate");
						Date endDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
						sb = new StringBuilder();
						sb.append(Util.getDayOfWeekAbbrev(endDate.getDay() + 1));
						sb.append(", ").append(Util.getMonthAbbrev(endDate.getMonth()));
						sb.append(" ").append(endDate.getDate());
						if (mEndDateText != null) {
							mEndDateText.setText(sb.toString());
						}
					} catch (Exception e) {
						Log.d(TAG, "Exception " + e.getMessage());
					}

					Cursor tripCursor = null;
					try {
						tripCursor = mDbHelper.fetchTrip(mSelectedTrip);
						if (tripCursor != null && tripCursor.getCount() > 0) {
							mName = tripCursor.getString(tripCursor.getColumnIndexOrThrow("name"));

							if (mNameText != null) {
								mNameText.setText(mName);
							}

							mNotes = tripCursor.getString(tripCursor.getColumnIndexOrThrow("notes"));

							if (mNotesText != null) {
								mNotesText.setText(mNotes);
							}
						}
					
					} finally {
						if (tripCursor != null) {
							tripCursor.close();
						}
						mDbHelper.closeRead();
					}
				}
			}
		}
	}

	/**
	 * Edit mode uses the platform edit text background and a gray hint. View mode uses the
	 * disabled background and a black hint on the notes field, so the hint reads like plain text.
	 */
	private void setEditBackground(boolean isEdit) {

		int resource = android.R.drawable.edit_text;

		if (!isEdit) {
			resource = R.drawable.edit_text_disabled;
		}

		// Change background of edit text boxes.
		if (mNameText != null) {
			mNameText.setBackgroundResource(resource);
		}
		if (mNotesText != null) {
			mNotesText.setBackgroundResource(resource);

			if (isEdit) {
				mNotesText.setHintTextColor(getResources().getColor(R.color.gray));
			} else {
				mNotesText.setHintTextColor(getResources().getColor(R.color.black));
			}
		}
		if (mEndDateText != null) {
			mEndDateText.setBackgroundResource(resource);
		}
		if (mStartDateText != null) {
			mStartDateText.setBackgroundResource(resource);
		}
	}

	/**
	 * Adds the passed flight's update time to the update range, then builds a new adapter from
	 * mGroupData and mChildData in the current edit mode. The list shows when there is at least
	 * one day group; otherwise the no-flights text shows.
	 */
	protected void loadDetailsView(View view, boolean onTabChange) {
		Activity activity = getActivity();

		if (view != null) {
			if (mFlight != null && mFlight.mUpdated != null) {
				try {

					Date updateCompare = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);

					if (mLastUpdated == null || updateCompare.after(mLastUpdated)) {
						mLastUpdated = updateCompare;
					}
					if (mEarliestLastUpdate == null || updateCompare.before(mEarliestLastUpdate)) {
						mEarliestLastUpdate = updateCompare;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			mListView = (ExpandableListView) view.findViewById(R.id.list);

			View noFlightsText = view.findViewById(R.id.noflights);

			if (mGroupData.size() > 0) {
				// Each key in a string array is paired with the view id at the same position, for
				// example "airline" with R.id.airline. A new column must be added to both arrays
				// at the same index. The icon columns hold drawable ids as strings, or "0" for no
				// icon.
				mAdapter = new TripFlightExpandableListAdapter(activity,
						mGroupData,
						R.layout.single_trip_date_row_tablet,
						new String[] { "date" },
						new int[] { R.id.text },
						mChildData,
						R.layout.single_trip_flight_row_tablet,
						new String[] { "notes", "alert", "calendar",
						"airline", "flightnumber", 
						"status", "route", "departlabel", "departdata", 
						"arrivelabel", "arrivedata",
						"updated",
						"arrivetermgate", "baggage", "icon" },
						new int[] { R.id.notesicon, R.id.alerticon, R.id.calendaricon, R.id.airline, R.id.flightnumber,
						R.id.status, R.id.route, R.id.departlabel, R.id.depart, R.id.arrivelabel, R.id.arrive,
						R.id.updated,
						R.id.gate, R.id.baggage, R.id.icon },
						mCheckedListener, mEditMode);

				// Put back selected list if we were before
				if (onTabChange && mEditMode) {
					mAdapter.setSelectedFlights(mCheckedFlights);
				}

				mListView.setAdapter(mAdapter);
				
				// All groups are expanded.
				for (int i = 0; i < mGroupData.size(); i++) {
					mListView.expandGroup(i);
				}

				// Opens a flight only outside edit mode. A row with an "_id" comes from the trip
				// table and is read again from the database. A row without one is the flight
				// passed in directly, whose map has no "_id", so mFlight is handed over instead.
				// Returning true marks the click as consumed in both modes.
				mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {
						UtilFlight selectedFlight = null;

						if (!mEditMode) {
							ArrayList<HashMap<String, String>> group = mChildData.get(groupPosition);
							HashMap<String, String> child = group.get(childPosition);
							if (child.containsKey("_id")) {
								long rowId = Long.parseLong(child.get("_id"));

								Cursor flightCursor = null;
								try {
									mDbHelper.open();
									flightCursor = mDbHelper.fetchFlight(rowId);
									selectedFlight = new UtilFlight(flightCursor);
								} catch (Exception e) {
									Log.e(LOG_TAG, "Exception loading selected flight from db", e);
								} finally {
									mDbHelper.close();
									if (flightCursor != null) {
										flightCursor.close();
									}
								}
							} else {
								selectedFlight = mFlight;
							}
						
							mListener.onTripFlightSelected(selectedFlight);
						}

						return true;
					}
				});

				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      	@Override
		      	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		      		System.out.println("test");
		      	}
		      });

				// Each time a row view is added, every group is expanded again. Together with the
				// collapse listener, this keeps all day groups open at all times.
				mListView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
					public void onChildViewRemoved(View parent, View child) {
						//  do nothing
					}

					public void onChildViewAdded(View parent, View child) {
						for (int i = 0; i < mAdapter.getGroupCount(); i++) {
							mListView.expandGroup(i);
						}
					}
				});

				// Expands a group again as soon as it collapses, so the user cannot fold a day.
				mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					public void onGroupCollapse(int groupPosition) {
						mListView.expandGroup(groupPosition);
					}
				});

				mListView.setVisibility(View.VISIBLE);

				noFlightsText.setVisibility(View.GONE);
			} else {
				mListView.setVisibility(View.GONE);
				noFlightsText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Saves the adapter's checked flights before anything else, then binds the form to the model
	 * and sets focusability from mEditMode. The date views and their calendar icons open the
	 * picker only in edit mode. Dates appear as an abbreviated weekday, a comma, then the
	 * abbreviated month and day with no year.
	 */
	protected void loadInfoView(View view, boolean onTabChange) {

		if (view != null) {
			// Save the checked flights before changing tabs.
			if (mAdapter != null) {
				mCheckedFlights = mAdapter.getSelectedFlights();
			}

			mNameText = (EditText) view.findViewById(R.id.name);
			if (mNameText != null) {
				mNameText.setText(mName);
				mNameText.setFocusable(mEditMode);
				mNameText.setFocusableInTouchMode(mEditMode);
			}

			mStartDateText = (TextView) view.findViewById(R.id.startdate);
			if (mStartDateText != null) {
				mStartDateText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mEditMode) {
							setupDialog(DATE_DIALOG_START);
						}
					}

				});
			}

			ImageView startDateCal = (ImageView) view.findViewById(R.id.startdate_cal);
			if (startDateCal != null) {
				startDateCal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mEditMode) {
							setupDialog(DATE_DIALOG_START);
						}
					}

				});
			}

			// Dates are stored in Flight.DATECOMPAREFORMAT and parsed back here only for display.
			// A parse failure leaves the text view unchanged.
			if (mStartDate != null) {
				try {
					Date startDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
					mStartDateText.setText(DateUtils.formatDateTime(getActivity(),
							startDate.getTime(),
							DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY)
							+ ", "
							+ DateUtils.formatDateTime(getActivity(),
							startDate.getTime(),
							DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			mEndDateText = (TextView) view.findViewById(R.id.enddate);
			if (mEndDateText != null) {
				mEndDateText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mEditMode) {
							setupDialog(DATE_DIALOG_END);
						}
					}

				});
			}

			ImageView endDateCal = (ImageView) view.findViewById(R.id.enddate_cal);
			if (endDateCal != null) {
				endDateCal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mEditMode) {
							setupDialog(DATE_DIALOG_END);
						}
					}

				});
			}

			if (mEndDate != null) {
				try {
					Date endDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
					mEndDateText.setText(DateUtils.formatDateTime(getActivity(),
							endDate.getTime(),
							DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY)
							+ ", "
							+ DateUtils.formatDateTime(getActivity(),
							endDate.getTime(),
							DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			mNotesText = (EditText) view.findViewById(R.id.notes);
			if (mNotesText != null) {
				mNotesText.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Leave the touch unhandled.
						return (false);
					}
				});

				mNotesText.setText(mNotes);

				mNotesText.setFocusable(mEditMode);
				mNotesText.setFocusableInTouchMode(mEditMode);
			}

			setEditBackground(mEditMode);
		}
	}

	/**
	 * Writes the form to the database, notifies the listener, reloads the model from the database,
	 * and refreshes the header. The trip name shown is therefore always the stored one.
	 */
	public void handleSave() {
		saveTrip();

		mListener.onEditTripAction();

		populateFields();

		// Reload
		loadHeaderView(getView());
	}

	/**
	 * Works in two phases. First it reads the trip row and its flight maps. Then it builds the day
	 * groups, merging in mFlight, the flight passed in directly. Any exception in the second phase
	 * is logged and leaves the groups built up to that point.
	 */
	private void populateFields() {
		Cursor tripCursor = null;
		List<Map<String, String>> flights = null;

		if (mSelectedTrip != -1) {
			try {
				if (mDbHelper == null) {
					mDbHelper = new FlightViewDbHelper(mCtx);
				}
				
				// Opened for reading only. The finally block closes it again before the second
				// phase opens it anew.
				mDbHelper.openRead();

				tripCursor = mDbHelper.fetchTrip(mSelectedTrip);

				if (tripCursor != null) {
					if (tripCursor.getCount() > 0) {
						mName = tripCursor.getString(tripCursor.getColumnIndexOrThrow("name"));

						// Keep dates the user has edited.
						if (!mStartDateModified) {
							mStartDate = tripCursor.getString(tripCursor.getColumnIndexOrThrow("startdate"));
						}
						if (!mEndDateModified) {
							mEndDate = tripCursor.getString(tripCursor.getColumnIndexOrThrow("enddate"));
						}
						mNotes = tripCursor.getString(tripCursor.getColumnIndexOrThrow("notes"));

						// get the list of flights for the trip
						flights = mDbHelper.fetchFlightsInTrip(mSelectedTrip);
					} else {
						// An id with no trip row behaves like no selection: the name and notes
						// become empty and no flights are loaded.
						clearFields();
					}
				} else {
					clearFields();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception fetching trip from database", e);
			} finally {
				if (mDbHelper != null) {
					mDbHelper.closeRead();
				}
				
				if (tripCursor != null) {
					tripCursor.close();
				}
			}
		} else {
			clearFields();
		}

		try {
			// Create the list data arrays that we'll use to display the info.
			mGroupData = new ArrayList<HashMap<String, String>>();
			mChildData = new ArrayList<ArrayList<HashMap<String, String>>>();

			HashMap<String, String> thisGroup = null;
			Date bucketDate = null;
			ArrayList<HashMap<String, String>> thisChild = null;
			HashMap<String, String> newChild = null;
			String key;
			Date dbCompare;
			Date departCompare = null;
			// The passed flight's departure day, set to 23:59:59, becomes the lower bound
			// candidate. The trip start date then replaces it only when it is earlier. A flight on
			// the 10th and a trip starting on the 8th give a bound on the 8th.
			if (mFlight != null && mFlight.mDepartCompare != null) {
				departCompare = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
				
				departCompare = FlightViewDbHelper.getDateFromSchedDepart(mFlight.mSchedDepart, departCompare);
				departCompare.setHours(23);
				departCompare.setMinutes(59);
				departCompare.setSeconds(59);
			}

			// Keeps the passed flight's own end-of-day departure before departCompare may be
			// widened to the trip start. Group headers for that flight are based on this value.
			Date flightDepartDay = departCompare;
			if (mStartDate != null && !mStartDate.equals("")) {
				Date tempDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
				if ((departCompare == null) || tempDate.before(departCompare)) {
					departCompare = tempDate;
				}
			}

			Date arriveCompare = null;
			// The upper bound works the same way: the flight's arrival day at 23:59:59, replaced
			// by the trip end date only when that is later.
			if (mFlight != null && mFlight.mArriveCompare != null) {
				arriveCompare = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);
				arriveCompare.setHours(23);
				arriveCompare.setMinutes(59);
				arriveCompare.setSeconds(59);
			}
			if (mEndDate != null && !mEndDate.equals("")) {
				Date tempDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
				if ((arriveCompare == null) || tempDate.after(arriveCompare)) {
					arriveCompare = tempDate;
				}
			}

			if (mDbHelper == null) {
				mDbHelper = new FlightViewDbHelper(mCtx);
			}
			
			mDbHelper.openRead();
			
			// Recalculates the trip dates within these bounds. Dates the user picked in the
			// calendar are kept rather than replaced.
			HashMap<String, String> newDates = mDbHelper.calculateTripDates(mSelectedTrip, departCompare, arriveCompare, true, false, mUpdateTripHandler);
			if (!mStartDateModified) {
				mStartDate = newDates.get("startdate");
			}
			if (!mEndDateModified) {
				mEndDate = newDates.get("enddate");
			}

			// Add the selected flight if we have it directly.
			if (mFlight != null && mFlight.mAirline != null) {					
				// Builds a row map with the same keys the trip flights receive below, so the
				// adapter can bind the passed flight like any stored one. The map has no "_id",
				// which the child click handler uses to tell it apart.
				newChild = new HashMap<String, String>();

				newChild.put("airline", mFlight.mAirline);
				newChild.put("flightnumber", mFlight.mFlightNumber);

				newChild.put("status", mFlight.mFlightStatus);

				// Status colour 0 selects the green icon, 1 red and 2 gray. Any other value leaves
				// the row without an "icon" key.
				switch (Util.getColorFromStatus(mFlight.mFlightStatus)) {
				case 0:
					newChild.put("icon", Integer.toString(R.drawable.icon_green));
					break;
				case 1:
					newChild.put("icon", Integer.toString(R.drawable.icon_red));
					break;
				case 2:
					newChild.put("icon", Integer.toString(R.drawable.icon_gray));
					break;
				}

				newChild.put("route", mDbHelper.fetchAirportCity(mFlight.mDepartAirport) + " to " + mDbHelper.fetchAirportCity(mFlight.mArriveAirport));

				// When the flight has no departure data, the row falls back to the scheduled
				// departure label and time.
				if ((mFlight.mDepartLabel != null) && (mFlight.mDepartData != null) && (!mFlight.mDepartData.equals(""))) {
					newChild.put("departlabel", mFlight.mDepartLabel);
					newChild.put("departdata", Util.timeDateStringLocaleNoYear(mFlight.mDepartData, getActivity()));
				} else {
					newChild.put("departlabel", getString(R.string.scheduleddeparture_colon));
					newChild.put("departdata", Util.timeDateStringLocaleNoYear(mFlight.mSchedDepart, getActivity()));
				}

				newChild.put("departcompare", mFlight.mDepartCompare);
				newChild.put("arrivelabel", mFlight.mArriveLabel);
				newChild.put("arrivedata", Util.timeDateStringLocaleNoYear(mFlight.mArriveData, getActivity()));

				Date updatedDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);

				key = "notes";
				String notes = mFlight.mNotes;
				if ((notes != null) && (!notes.equals(""))) {
					newChild.put(key, Integer.toString(R.drawable.ic_notes_light));
				} else {
					newChild.put(key, "0");
				}

				key = "alert";
				String alert = mFlight.mAlert;
				if ((alert != null) && (alert.equals("1"))) {
					newChild.put(key, Integer.toString(R.drawable.ic_alarm_light));
				} else {
					newChild.put(key, "0");
				}

				key = "calendar";
				String calendar = mFlight.mCalendar;
				if ((calendar != null) && (calendar.equals("1"))) {
					newChild.put(key, Integer.toString(R.drawable.icon_calendar));
				} else {
					newChild.put(key, "0");
				}

				newChild.put("updated", Util.formatUpdatedTime(updatedDate, mCtx));

				// Without trip flights the selected flight is the only entry.
				if ((flights == null) || (flights.size() < 1)) {
					if ((bucketDate == null) || bucketDate.before(flightDepartDay)) {
						bucketDate = (flightDepartDay != null) ? flightDepartDay : departCompare;
						thisGroup = new HashMap<String, String>();

						StringBuilder sb = new StringBuilder();
						sb.append(Util.getMonthAbbrev(bucketDate.getMonth()));
						sb.append(" ").append(bucketDate.getDate());
						sb.append(", ").append(bucketDate.getYear() + 1900);

						thisGroup.put("date", sb.toString());
						thisChild = new ArrayList<HashMap<String, String>>();
					}

					thisChild.add(newChild);

					newChild = null;
				}
			}

			// Only enter loop if we have flights.
			if (flights != null) {
				for (int i = 0; i < flights.size(); i++) {
					Map<String, String> thisFlight = flights.get(i);

					// Insert the selected flight before the first flight that departs after it.
					if (newChild != null && mFlight != null && mFlight.mDepartCompare != null) {
						if (mFlight.mDepartCompare.compareTo(thisFlight.get("departcompare")) < 0) {
							boolean alreadyAdded = false;

							// Treats the passed flight as already listed when the last placed row
							// has the same airline, flight number, route and departure calendar
							// day. Both times are cut to midnight, so two departures on the same
							// day match.
							if (thisChild != null && thisChild.size() > 0) {
								HashMap<String, String> myLastFlight = thisChild.get(thisChild.size() - 1);

								// Next lets compare the two flight objects.
								Date last = Flight.DATECOMPAREFORMAT.parse(myLastFlight.get("departcompare"));
								last.setHours(0);
								last.setMinutes(0);
								last.setSeconds(0);
								Date current = Flight.DATECOMPAREFORMAT.parse(newChild.get("departcompare"));
								current.setHours(0);
								current.setMinutes(0);
								current.setSeconds(0);
								if (myLastFlight.get("airline").equals(newChild.get("airline")) &&
										myLastFlight.get("flightnumber").equals(newChild.get("flightnumber")) &&
										last.compareTo(current) == 0 &&
										myLastFlight.get("route").equals(newChild.get("route"))) {
									alreadyAdded = true;
									// Clearing mFlight means later reloads and clicks use only the
									// stored copy of the flight.
									mFlight = null;
									newChild = null;
								}
							}

							// Make sure the flight wasn't already in the list.
							if (!alreadyAdded) {
								// Opens a new group when the passed flight's end-of-day departure
								// is later than the current bucket. Before that, the group being
								// filled is added to the lists. The header is month, day and year,
								// with 1900 added because Date.getYear() counts from 1900.
								if ((bucketDate == null) || bucketDate.before(flightDepartDay)) {
									bucketDate = flightDepartDay;

									if (thisGroup != null) {
										mGroupData.add(thisGroup);
									}
									if (thisChild != null) {
										mChildData.add(thisChild);
									}

									thisGroup = new HashMap<String, String>();

									StringBuilder sb = new StringBuilder();
									sb.append(Util.getMonthAbbrev(bucketDate.getMonth()));
									sb.append(" ").append(bucketDate.getDate());
									sb.append(", ").append(bucketDate.getYear() + 1900);

									thisGroup.put("date", sb.toString());
									thisChild = new ArrayList<HashMap<String, String>>();
								}

								if (thisChild == null) {
									thisChild = new ArrayList<HashMap<String, String>>();
								}

								thisChild.add(newChild);

								newChild = null;
							}
						}
					}

					// Set the icon field
					String status = thisFlight.get("status");

					switch (Util.getColorFromStatus(status)) {
					case 0:
						thisFlight.put("icon", Integer.toString(R.drawable.icon_green));
						break;
					case 1:
						thisFlight.put("icon", Integer.toString(R.drawable.icon_red));
						break;
					case 2:
						thisFlight.put("icon", Integer.toString(R.drawable.icon_gray));
						break;
					}

					// A missing label, or a label with empty departure data, falls back to the
					// scheduled label and the formatted scheduled departure time.
					key = "departlabel";
					String departLabel = thisFlight.get(key);
					if (departLabel == null) {
						thisFlight.put(key, getString(R.string.scheduleddeparture_colon));

						key = "departdata";
						thisFlight.put(key, Util.timeDateStringLocaleNoYear(thisFlight.get("scheddepart"), getActivity()));
					} else {
						String departData = thisFlight.get("departdata");

						if ((departData == null) || (departData.equals(""))) {
							thisFlight.put(key, getString(R.string.scheduleddeparture_colon));

							key = "departdata";
							thisFlight.put(key, Util.timeDateStringLocaleNoYear(thisFlight.get("scheddepart"), getActivity()));
						}
					}

					key = "arrivedata";
					thisFlight.put(key, Util.timeDateStringLocaleNoYear(thisFlight.get(key), getActivity()));

					// Shorten the labels for the list.
					key = "departlabel";
					String departLabelShort = thisFlight.get(key);
					departLabelShort = departLabelShort.replace("Scheduled", "Sched.");
					departLabelShort = departLabelShort.replace("Estimated", "Est.");
					thisFlight.put(key, departLabelShort);

					key = "arrivelabel";
					String arriveLabel = thisFlight.get(key);
					arriveLabel = arriveLabel.replace("Scheduled", "Sched.");
					arriveLabel = arriveLabel.replace("Estimated", "Est.");
					thisFlight.put(key, arriveLabel);

					// Replaces the airport codes with city names, so the route reads "<departure
					// city> to <arrival city>".
					String from = mDbHelper.fetchAirportCity(thisFlight.get("depart"));
					String to = mDbHelper.fetchAirportCity(thisFlight.get("arrive"));

					thisFlight.put("route", from + " to " + to);

					// The row id is kept in the map so that the child click handler can read the
					// flight again from the database.
					key = "_id";
					String rowidStr = thisFlight.get(key);
					if ((rowidStr != null) && (!rowidStr.equals(""))) {
						thisFlight.put(key, rowidStr);
					}

					// Replaces the notes text with the notes icon id, or with "0" when there are
					// no notes. The row map therefore no longer carries the notes text itself.
					key = "notes";
					String notes = thisFlight.get(key);
					if ((notes != null) && (!notes.equals(""))) {
						thisFlight.put(key, Integer.toString(R.drawable.ic_notes_light));
					} else {
						thisFlight.put(key, "0");
					}

					key = "alert";
					String alert = thisFlight.get(key);
					if ((alert != null) && (alert.equals("1"))) {
						thisFlight.put(key, Integer.toString(R.drawable.ic_alarm_light));
					} else {
						thisFlight.put(key, "0");
					}

					key = "calendar";
					String calendar = thisFlight.get(key);
					if ((calendar != null) && (calendar.equals("1"))) {
						thisFlight.put(key, Integer.toString(R.drawable.icon_calendar));
					} else {
						thisFlight.put(key, "0");
					}

					key = "baggage";
					String baggage = thisFlight.get(key);
					if ((baggage != null) && (!baggage.equals(""))) {
						thisFlight.put(key, baggage);
					}

					key = "arrivetermgate";

					String gate = thisFlight.get(key);
					if ((key != null) && (!key.equals(gate))) {
						thisFlight.put(key, gate);
					}

					// Replaces the raw update time with its display text. The raw string is kept
					// in a local variable so it can still be folded into the update range below.
					key = "updated";
					String updated = thisFlight.get(key);
					Date updatedDate = Flight.DATECOMPAREFORMAT.parse(updated);
					thisFlight.put(key, Util.formatUpdatedTime(updatedDate, mCtx));

					try {
						updatedDate = Flight.DATECOMPAREFORMAT.parse(updated);

						if (mLastUpdated == null || updatedDate.after(mLastUpdated)) {
							mLastUpdated = updatedDate;
						}
						if (mEarliestLastUpdate == null || updatedDate.before(mEarliestLastUpdate)) {
							mEarliestLastUpdate = updatedDate;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// Groups flights by calendar day. Each departure is cut to midnight, and a new
					// group starts only when that day is later than the current bucket. Flights at
					// 08:00 and 19:00 on the same day share a group, and a flight on the next day
					// opens a new one. A flight on an earlier day than the bucket joins the
					// current group.
					String departCompareString = thisFlight.get("departcompare");
					dbCompare = Flight.DATECOMPAREFORMAT.parse(departCompareString);
					// Move to the start of the day.
					dbCompare.setHours(0);
					dbCompare.setMinutes(0);
					dbCompare.setSeconds(0);

					if ((bucketDate == null) || bucketDate.before(dbCompare)) {
						// Start a new date group.
						bucketDate = dbCompare;

						if (thisGroup != null) {
							mGroupData.add(thisGroup);
						}
						if (thisChild != null) {
							mChildData.add(thisChild);
						}

						thisGroup = new HashMap<String, String>();
						thisGroup.put("date", DateUtils.formatDateTime(getActivity(),
								bucketDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

						thisChild = new ArrayList<HashMap<String, String>>();
					}

					if (thisChild == null) {
						thisChild = new ArrayList<HashMap<String, String>>();
					}

					thisChild.add((HashMap<String, String>) thisFlight);						
				}
			}

			// See if the flight we may have been passed wasn't added.
			if (newChild != null) {
				boolean alreadyAdded = false;

				if (thisChild != null && thisChild.size() > 0) {
					HashMap<String, String> myLastFlight = thisChild.get(thisChild.size() - 1);

					// Next lets compare the two flight objects.
					Date last = Flight.DATECOMPAREFORMAT.parse(myLastFlight.get("departcompare"));
					last.setHours(0);
					last.setMinutes(0);
					last.setSeconds(0);
					Date current = Flight.DATECOMPAREFORMAT.parse(newChild.get("departcompare"));
					current.setHours(0);
					current.setMinutes(0);
					current.setSeconds(0);
					if (myLastFlight.get("airline").equals(newChild.get("airline")) &&
							myLastFlight.get("flightnumber").equals(newChild.get("flightnumber")) &&
							last.compareTo(current) == 0 &&
							myLastFlight.get("route").equals(newChild.get("route"))) {
						alreadyAdded = true;
						mFlight = null;
					}
				}

				// Make sure the flight wasn't already in the list.
				if (!alreadyAdded) {
					String departCompareString = newChild.get("departcompare");
					dbCompare = Flight.DATECOMPAREFORMAT.parse(departCompareString);
					
					// Its bucket time is set to the end of its departure day. That time is later
					// than any midnight-based bucket of the same day, so it gets a group of its
					// own with a date header.
					dbCompare = FlightViewDbHelper.getDateFromSchedDepart(mFlight.mSchedDepart, dbCompare);
					// Move to the end of the day.
					dbCompare.setHours(23);
					dbCompare.setMinutes(59);
					dbCompare.setSeconds(59);

					if ((bucketDate == null) || bucketDate.before(dbCompare)) {
						// Start a new date group.
						bucketDate = dbCompare;

						if (thisGroup != null) {
							mGroupData.add(thisGroup);
						}
						if (thisChild != null) {
							mChildData.add(thisChild);
						}

						thisGroup = new HashMap<String, String>();
						thisGroup.put("date", DateUtils.formatDateTime(getActivity(),
								bucketDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
						thisChild = new ArrayList<HashMap<String, String>>();
					}

					thisChild.add(newChild);
				}
			}

			// The group still being filled has not been added yet, so it is appended here. This
			// keeps the two lists the same length.
			if (thisGroup != null) {
				mGroupData.add(thisGroup);
			}
			if (thisChild != null) {
				mChildData.add(thisChild);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception loading fields for info", e);
		} finally {
			if (mDbHelper != null) {
				mDbHelper.closeRead();
			}
		}
	}

	/**
	 * Only the name and notes are cleared. The dates keep their last values until populateFields
	 * recalculates them.
	 */
	private void clearFields() {
		mName = "";
		mNotes = "";
	}

	/**
	 * Takes the text from the form when the info tab has been built, then writes the whole row,
	 * including the current dates. The date flags are cleared only when updateTrip returns without
	 * an exception, so a failed save keeps the picked dates.
	 */
	private void saveTrip() {
		if (mNameText != null) {
			mName = mNameText.getText().toString();
		}

		if (mNotesText != null) {
			mNotes = mNotesText.getText().toString();
		}

		ContentValues content = new ContentValues();

		content.put("_id", mSelectedTrip);
		content.put("name", mName);
		content.put("startdate", mStartDate);
		content.put("enddate", mEndDate);

		content.put("notes", mNotes);

		try {
			mDbHelper.open();
			mDbHelper.updateTrip(content, mUpdateTripHandler);

			mStartDateModified = false;
			mEndDateModified = false;
		} catch (Exception e) {
			Log.e(LOG_TAG, "exception saving edited trip", e);
		} finally {
			if (mDbHelper != null) {
				mDbHelper.close();
			}
		}
	}

	/**
	 * Works out a bound for the picker, then starts CalendarView. The start picker is limited to
	 * no later than the recalculated trip start, and the end picker to no earlier than the
	 * recalculated trip end. When no flights are counted, no bound is passed. The picker opens on
	 * the current start or end date, or on today when that date is unset or cannot be parsed.
	 */
	@SuppressWarnings("deprecation")
	private void setupDialog(int which) {
		HashMap<String, String> tripDates = new HashMap<String, String>();
		List<Map<String, String>> flights = null;
		int flightCount = 0;

		try {
			Date comparePassin;
			Date tripStartDate = null;
			Date tripEndDate = null;

			// The passed flight counts as one flight only when it has a departure date, and its
			// dates seed the bounds given to calculateTripDates.
			if (mFlight != null) {				
				if (mFlight.mDepartCompare != null) {
					flightCount++;

					comparePassin = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
					comparePassin = FlightViewDbHelper.getDateFromSchedDepart(mFlight.mSchedDepart, comparePassin);

					tripStartDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
					tripDates.put("startdate", mFlight.mDepartCompare);
				}
				if (mFlight.mArriveCompare != null) {
					tripEndDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);
					tripDates.put("enddate", mFlight.mArriveCompare);
				}
			}

			if (mSelectedTrip != -1) {
				try {
					mDbHelper.open();

					// Replaces the map built from mFlight with the recalculated dates, so the
					// trip's own flights decide the bounds.
					tripDates = mDbHelper.calculateTripDates(mSelectedTrip, tripStartDate, tripEndDate, false, false, mUpdateTripHandler);

					// Get the list of flights for the trip.
					flights = mDbHelper.fetchFlightsInTrip(mSelectedTrip);
					if (flights != null) {
						flightCount += flights.size();
					}
				} catch (SQLException e) {
					Log.e(LOG_TAG, "SQLException getting trip dates to setup start date dialog", e);
				} finally {
					if (mDbHelper != null) {
						mDbHelper.close();
						mDbHelper = null;
					}
				}
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Unknown Exception getting trip dates to setup start date dialog", e);
		}

		// With no flights at all there is nothing to limit the chosen date, so the map is dropped
		// and no bound reaches the calendar.
		if (flightCount == 0) {
			tripDates = null;
		}

		// Get the current date (from either of the dates, or today if not
		// available).
		Date curDate = new Date();

		// Open the calendar for the chosen date.
		switch (which) {
		case DATE_DIALOG_START:
			if (mStartDate != null) {
				try {
					curDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Intent startDateIntent = new Intent(getActivity(), CalendarView.class);
			startDateIntent.putExtra("date", curDate.getTime());

			if (tripDates != null && tripDates.get("startdate") != null) {
				try {
					startDateIntent.putExtra("latest",
							Flight.DATECOMPAREFORMAT.parse(tripDates.get("startdate")).getTime());
					startDateIntent.putExtra("latest_message",
							"Cannot set trip start date later than earliest flight's depart date or trip end date.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Raised just before the activity starts, so the onPause that follows keeps edit mode.
			mStartingDialog = true;

			startActivityForResult(startDateIntent, ACTIVITY_STARTDATE);

			break;
		case DATE_DIALOG_END:
			if (mEndDate != null) {
				try {
					curDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Intent endDateIntent = new Intent(getActivity(), CalendarView.class);
			endDateIntent.putExtra("date", curDate.getTime());

			if (tripDates != null && tripDates.get("enddate") != null) {
				try {
					endDateIntent.putExtra("earliest",
							Flight.DATECOMPAREFORMAT.parse(tripDates.get("enddate")).getTime());
					endDateIntent.putExtra("earliest_message",
							"Cannot set trip end date earlier than latest flight's arrive date or trip start date.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mStartingDialog = true;

			startActivityForResult(endDateIntent, ACTIVITY_ENDDATE);

			break;
		default:
			break;
		}
	}

	/**
	 * Converts the picked time in milliseconds to the stored date format, marks the date as
	 * modified, and shows it as weekday, month and day. When the picker returns "both" as true and
	 * the new start is after the end, the end moves to the same day; the end date case works the
	 * other way round. For example, a start moved to the 20th with the end on the 18th sets both
	 * to the 20th.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cleared for every result, including cancelled pickers, so a later pause leaves edit mode
		// again.
		mStartingDialog = false;

		switch (requestCode) {
		case ACTIVITY_STARTDATE:
			if (data != null) {
				if (data.hasExtra("date")) {
					Date startDate = new Date(data.getLongExtra("date", 0));

					mStartDate = Flight.DATECOMPAREFORMAT.format(startDate);
					mStartDateModified = true;

					StringBuilder sb = new StringBuilder();
					sb.append(Util.getDayOfWeekAbbrev(startDate.getDay() + 1));
					sb.append(", ").append(Util.getMonthAbbrev(startDate.getMonth()));
					sb.append(" ").append(startDate.getDate());
					if (mStartDateText != null) {
						mStartDateText.setText(sb.toString());
					}

					try {
						Date endDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
						if (data.hasExtra("both")) {
							boolean setBoth = data.getBooleanExtra("both", false);
							if (setBoth && startDate.after(endDate)) {
								mEndDate = mStartDate;
								mEndDateModified = true;

								if (mEndDateText != null) {
									mEndDateText.setText(sb.toString());
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					loadInfoView(null, false);
				}
			}
			break;
		case ACTIVITY_ENDDATE:
			if (data != null) {
				if (data.hasExtra("date")) {
					Date endDate = new Date(data.getLongExtra("date", 0));

					mEndDate = Flight.DATECOMPAREFORMAT.format(endDate);
					mEndDateModified = true;

					StringBuilder sb = new StringBuilder();
					sb.append(Util.getDayOfWeekAbbrev(endDate.getDay() + 1));
					sb.append(", ").append(Util.getMonthAbbrev(endDate.getMonth()));
					sb.append(" ").append(endDate.getDate());
					if (mEndDateText != null) {
						mEndDateText.setText(sb.toString());
					}

					try {
						Date startDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);

						if (data.hasExtra("both")) {
							boolean setBoth = data.getBooleanExtra("both", false);
							if (setBoth && endDate.before(startDate)) {
								mStartDate = mEndDate;
								mStartDateModified = true;

								if (mStartDateText != null) {
									mStartDateText.setText(sb.toString());
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					loadInfoView(null, false);
				}
			}

			break;
		}

		return;
	}

	/**
	 * Hides the soft keyboard for the first of the four fields that is the input target. It then
	 * also hides it for whatever view holds focus, which covers focus outside these fields.
	 */
	private void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		boolean hiddenKeyboard = false;

		if (mNameText != null) {
			if (mNameText.isInputMethodTarget()) {
				imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
				hiddenKeyboard = true;
			}
		}

		if (mNotesText != null && !hiddenKeyboard) {
			if (mNotesText.isInputMethodTarget()) {
				imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
				hiddenKeyboard = true;
			}
		}

		if (mStartDateText != null && !hiddenKeyboard) {
			if (mStartDateText.isInputMethodTarget()) {
				imm.hideSoftInputFromWindow(mStartDateText.getWindowToken(), 0);
				hiddenKeyboard = true;
			}
		}
		
		if (mEndDateText != null && !hiddenKeyboard) {
			if (mEndDateText.isInputMethodTarget()) {
				imm.hideSoftInputFromWindow(mEndDateText.getWindowToken(), 0);
				hiddenKeyboard = true;
			}
		}

		View currV = getActivity().getCurrentFocus();

		if (currV != null) {
			imm.hideSoftInputFromWindow(currV.getWindowToken(), 0);
		}
	}

	/**
	 * Shows the empty-state view only when the trip list fragment reports zero trips. In that case
	 * it colours a fixed character range of the itinerary forwarding text and turns on link
	 * movement so that links in that text can be clicked. Nothing changes when the list fragment
	 * is missing.
	 */
	private void showHideNoTripsView() {
		if (mNoTripsView != null) {
			// Get the list fragment.
			Fragment fragment = getFragmentManager().findFragmentByTag("trip_list");
			if (fragment != null && fragment instanceof TripListFragment) {
				TripListFragment listFragment = (TripListFragment) fragment;
				if (listFragment != null) {
					if (listFragment.getTripCount() > 0) {
						mNoTripsView.setVisibility(View.GONE);
					} else {
						mNoTripsView.setVisibility(View.VISIBLE);

						TextView line6Text = (TextView) mNoTripsView.findViewById(R.id.line6_text);

						String s = getString(R.string.forwarditinerary);
						Spannable span = Spannable.Factory.getInstance().newSpannable(s);
						span.setSpan(new ForegroundColorSpan(mCtx.getResources().getColor(R.color.tablet_orange)) {
						}, 33, 53, 0x21);
						line6Text.setText(span);

						line6Text.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			}
		}
	}

	/**
	 * Edit mode is always saved. The name and notes are saved only when the field text differs
	 * from mName or mNotes, and those fields are updated to the typed text. Each value goes both
	 * into the bundle and into the temporary preferences under keys for the current trip, so that
	 * onResume can restore it even without the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		SharedPreferences tempPrefs = getActivity().getSharedPreferences(TEMP_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = tempPrefs.edit();
		String propName;

		outState.putBoolean("editMode", mEditMode);

		propName = Long.toString(mSelectedTrip) + "_trip_editMode";
		editor.putBoolean(propName, mEditMode);

		if (mNameText != null) {
			String newData = mNameText.getText().toString();
			String key = "name";
			if (!newData.equals(mName)) {
				mName = newData;
				outState.putString(key, newData);

				propName = Long.toString(mSelectedTrip) + "_trip_name";
				editor.putString(propName, mName);
			}
		}

		if (mNotesText != null) {
			String newData = mNotesText.getText().toString();
			String key = "notes";
			if (!newData.equals(mNotes)) {
				mNotes = newData;
				outState.putString(key, newData);

				propName = Long.toString(mSelectedTrip) + "_trip_notes";
				editor.putString(propName, mNotes);
			}
		}

		editor.commit();

		super.onSaveInstanceState(outState);
	}

	/**
	 * Recalculates the dates with today as both bounds and shows the returned strings unformatted.
	 * Unlike toggleEditMode, it does not convert them to the weekday and month form. Any exception
	 * is logged, and the database is always closed afterwards.
	 */
	public void resetTripDates() {
		mDbHelper.openRead();

		Date today = new Date();

		try {
			HashMap<String, String> newDates = mDbHelper.calculateTripDates(mSelectedTrip, today, today, false, false, mUpdateTripHandler);

			mStartDate = newDates.get("startdate");
			if (mStartDateText != null) {
				mStartDateText.setText(mStartDate);
			}

			mEndDate = newDates.get("enddate");
			if (mEndDateText != null) {
				mEndDateText.setText(mEndDate);
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception " + e.getMessage());
		} finally {
			mDbHelper.closeRead();
		}
	}
}
