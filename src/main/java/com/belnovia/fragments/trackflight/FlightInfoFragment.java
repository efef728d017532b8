/*
 * Shows one tracked flight in two tabs: a details tab with schedule, gates, weather and in-flight
 * data, and an options tab with notes, an alert toggle and booking information. The flight is held
 * in mFlight and comes from the database when mRowId names a saved row, otherwise from the
 * argument or saved-state bundle. Refreshes run through FlightQuery, started by the user, by a
 * previous-flight tap or by a repeating timer. Results come back as messages to handlers on the
 * fragment's thread, which update mFlight and redraw. The host activity must implement four
 * listener interfaces, checked in onAttach. onResume reloads the flight and starts the timer;
 * onPause writes pending note and alert edits, stops the timer and detaches click listeners.
 */
package com.belnovia.fragments.trackflight;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.dialog.ShareDialogFragment;
import com.belnovia.flightview_free.CallAirline;
import com.belnovia.flightview_free.FlightQuery;
import com.belnovia.flightview_free.FlightQueryInfo;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.ModalDialog;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.TripChooser;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.flightview_free.WebView;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.listeners.AirportEventListener;
import com.belnovia.fragments.listeners.ForceBackListener;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fragments.listeners.TrackFlightEventListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.gcm.FNASRegistrar;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Serves as the content factory and change listener for its own TabHost, as the click listener for
 * dialog buttons, and as the item listener for the trip chooser list, so all of these callbacks
 * arrive at this one instance.
 */
public class FlightInfoFragment extends SherlockFragment implements TabHost.TabContentFactory,
        TabHost.OnTabChangeListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener
{
	public static final String LOG_TAG = "FlightDetailsFragment";
	
	/**
	 * Log tag for trip and flight save outcomes and for the status-bar exception in refreshFlight;
	 * LOG_TAG covers the rest of the logging.
	 */
	public static final String TAG = "flight_details";
	
	public static final int ACTIVITY_TRIPCHOOSER = 0;

    public static final int ACTIVITY_DEFAULT = 1;

    public static final int ACTIVITY_OPTIONS = 2;

    public static final int ACTIVITY_SELECTEDTRIP = 3;

    /**
     * Tab tags passed to newTabSpec; createTabContent compares against them to decide which layout
     * to inflate.
     */
    private static final String TAG_TAB_DETAILS = "tab.details";

    private static final String TAG_TAB_OPTIONS = "tab.options";
	
    /**
     * 300000 ms is five minutes: the timer period, and also the offset added to the last update
     * time when createTimer picks the first refresh.
     */
    private static long REFRESH_INTERVAL = 300000L;
	
	/**
	 * Created in onCreateView and set to null in onDestroy; each read opens it with openRead and
	 * closes it with closeRead around a single lookup.
	 */
	private FlightViewDbHelper mDbHelper = null;

    /**
     * The host activity, captured in onCreateView and used as the Context for database, dialog and
     * intent calls.
     */
    private Activity mCtx = null;

    /**
     * The running or last finished query; refreshFlight checks isRunning before starting another,
     * and refreshHandlerCommon reads its offline flag and results.
     */
    private FlightQuery mFlightQuery = null;

    /**
     * Non-null only between createTimer and destroyTimer; createTimer does nothing while one
     * exists.
     */
    private Timer mTimer = null;

    /**
     * Row id of the saved flight; null or -1 both mean the flight is not stored, which decides the
     * options tab state, the populateFields path and whether saveNotes writes.
     */
    private Long mRowId = null;

    /**
     * The flight on display; replaced from a database cursor, a bundle, or in place from query
     * results by updateFlight.
     */
    private UtilFlight mFlight = null;

    private TextView mDetailsText = null;

	/*
	 * inflight
	 */
    private View mDurationView = null;

    /**
     * Reassigned on every refreshDetailsView pass from the view being drawn; the four row fields
     * are read afterwards to decide whether the whole in-flight section is shown.
     */
    private TextView mDurationText = null;

    private View mAltitudeView = null;

    private TextView mAltitudeText = null;

    private View mSpeedView = null;

    private TextView mSpeedText = null;
	
    private View mAircraftView = null;
    
	private TextView mAircraftText = null;

    /**
     * The one progress dialog being tracked; destroyProgress clears it only when passed this same
     * instance.
     */
    private ProgressDialog mProgress = null;
	
	/*
	 * departure
	 */
    private TextView mDepartLabelsText = null;

    private TextView mDepartDataText = null;

    private TextView mDepartTermGateText = null;
	
	/*
	 * arrival
	 */
    private TextView mArriveLabelsText = null;

    private TextView mArriveDataText = null;
	
    private TextView mDivertAirportText = null;

    private TextView mDivertLabelsText = null;
	
    private TextView mDivertDataText = null;
	
    private TextView mRecoverAirportText = null;
    
    private TextView mRecoverLabelsText = null;
	
    private TextView mRecoverDataText = null;
	
    private TextView mArriveTermGateText = null;

    private TextView mBaggageText = null;

    /**
     * Pending edits from the notes watcher and the alert checkbox ("1" on, "0" off); saveNotes
     * compares them with the values stored in mFlight.
     */
    private String mNewNotes = null;

    private String mNewAlert = null;
    
    /**
     * Tri-state: null until restored or defaulted, then whether the last query ran without
     * network; refreshHandlerCommon compares it with the query's flag.
     */
    private Boolean mOffline = null;

    /**
     * Set to true when the previous-flight lookup starts and back to false in updateData; passed
     * to Util.getQuery and, when true, makes refreshHandlerCommon choose among several results.
     */
    private boolean mWMP = false;
    
    /**
     * These four are filled in onAttach by casting the host activity; every callback from this
     * fragment to the activity goes through them.
     */
    protected TrackFlightEventListener mListener = null;

    protected AirportEventListener mAirportListener = null;

    protected StatusBarEventListener mStatusListener = null;

    protected ForceBackListener mForceBackListener = null;
    
	/**
	 * Built each time the save dialog opens; handleTripDialogSelection reads the chosen row's
	 * "_id" from it by position.
	 */
	protected SimpleAdapter mTripListAdapter = null;
	
    /**
     * One watcher instance shared by the notes field; it copies every change into mNewNotes.
     */
    private NotesTextChangedListener mNotesWatcher = new NotesTextChangedListener();

    protected Dialog mTripSelectionDialog = null;
    
    /**
     * Restores the offline flag, the flight and the row id from saved state, then builds a TabHost
     * with a details tab and an options tab whose content comes from createTabContent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tabcontent_left, container, false);
        setHasOptionsMenu(true);
        mCtx = getActivity();
        mDbHelper = new FlightViewDbHelper(mCtx);
        if (savedInstanceState != null) {
        	mOffline = savedInstanceState.getBoolean("offline");
        	mFlight = new UtilFlight(savedInstanceState);
			// Bundle.getLong returns 0 for a missing key, so the key is checked first; otherwise
			// an unsaved flight would come back as row 0.
			if (savedInstanceState.containsKey("_id")) {
				mRowId = savedInstanceState.getLong("_id");
			} else {
				mRowId = null;
			}
        }
        // Defaulted to false so refreshHandlerCommon can call mOffline.equals without a null
        // value.
        if (mOffline == null) {
        	mOffline = false;
        }
        TabHost tabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById must have setup() called before tabs are added.
        tabHost.setup();
        // create the details page and set the title on it
        View detailsTab = createTabView(v.getContext(), getString(R.string.details));
        // setContent(this) makes the TabHost ask createTabContent for this tab's view, keyed by
        // TAG_TAB_DETAILS.
        tabHost.addTab(tabHost.newTabSpec(TAG_TAB_DETAILS).setIndicator(detailsTab).setContent(this));
        // create the options page and set the title on it
        View optionsTab = createTabView(v.getContext(), getString(R.string.info));
        tabHost.addTab(tabHost.newTabSpec(TAG_TAB_OPTIONS).setIndicator(optionsTab).setContent(this));
        tabHost.setOnTabChangedListener(this);
        return v;
    }

	/**
	 * Takes new arguments from the host. A saved row in the database wins; the bundle is used to
	 * build the flight only when that lookup gave nothing and it has an "airline" key. It also
	 * dismisses the notification the user came from and may start a visible refresh.
	 */
	public void updateData(Bundle arguments) {
		// Cleared so the next refreshFlight builds an ordinary query, not a previous-flight one.
		mWMP = false;
    	if (mOffline == null) {
    		mOffline = arguments.getBoolean("offline");
		}
		// Same containsKey guard as in onCreateView, so a missing id stays null instead of
		// becoming 0.
		if (arguments.containsKey("_id")) {
			mRowId = arguments.getLong("_id");
		} else {
			mRowId = null;
		}

        boolean retrievedFromDatabase = false;
        if ((mRowId != null) && !mRowId.equals(Long.valueOf(-1))) {
            // Uses its own helper opened with open(), separate from mDbHelper, and closes it
            // before leaving the block.
            FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
            dbHelper.open();
            Cursor flight = dbHelper.fetchFlight(mRowId);
			if (flight != null) {
				if (flight.getCount() > 0) {
					mFlight = new UtilFlight(flight);
					retrievedFromDatabase = true;
				}
			    flight.close();
			}
            dbHelper.close();
        }

		// Because mFlight is non-null whenever retrievedFromDatabase is true, this comes down to
		// "the database gave nothing"; a flight held from earlier is then replaced by one built
		// from the arguments.
		if (((mFlight == null) || !retrievedFromDatabase)
				&& arguments.containsKey("airline")) {
			mFlight = new UtilFlight(arguments);
		}
		
		String alert = arguments.getString("alert_received");
		// A non-empty "alert_received" means the fragment was opened from a pushed alert, so its
		// notification is cancelled.
		if ((alert != null) && !alert.equals("")) {
			Integer notificationId = arguments.getInt("notification_id");
			// getInt returns 0 for a missing key, so 0 is taken to mean there is no notification
			// to cancel.
			if ((notificationId != null) && (notificationId != 0)) {
				//dismiss the original notification
				NotificationManager notificationManager = (NotificationManager) mCtx
				        .getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notificationId);
			}
		}
		
		// "requery" starts a visible refresh at once, with a progress dialog and the non-silent
		// handler.
		boolean requery = arguments.getBoolean("requery");
		if (requery) {
			refreshFlight(false);
		}
	}
    
    /**
     * Inflates the tab header layout and sets its label text; used for both tab indicators.
     */
    protected View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_header_left, null);
        TextView tabText = (TextView) view.findViewById(R.id.tabsText);
        tabText.setText(text);
        return view;
    }

	/**
	 * Nothing happens on a tab switch; each tab's content comes from createTabContent.
	 */
	@Override
	public void onTabChanged(String tabId) {
	}

	/**
	 * Picks the layout by tab tag and fills it: the details view is drawn with the view passed in,
	 * so missing widgets are skipped rather than forcing back. A tag matching neither constant
	 * returns null.
	 */
	@Override
	public View createTabContent(String tag) {
	       Activity activity = getActivity();
           View view = null;
	       if (tag.equals(TAG_TAB_DETAILS)) {
	           view = LayoutInflater.from(activity).inflate(R.layout.fragment_flight_details, null);
		       refreshDetailsView(view);
	       } else if (tag.equals(TAG_TAB_OPTIONS)) {
	           view = LayoutInflater.from(activity).inflate(R.layout.fragment_flight_options, null);
		       setupOptionsView(view);
	       }
		   return view;
	}

	/**
	 * Fills the options tab. For a saved flight it shows notes and the alert state, and shows
	 * booking rows only when the source is "W", each row hidden when its value is empty. For an
	 * unsaved flight it shows the please-save prompt, hides booking rows, and disables the notes
	 * field and the alert toggle.
	 */
	protected void setupOptionsView(View view) {
		View bookingInfoLabel = view.findViewById(R.id.bookinginfolabel);
		View confirmationNumLayout = view.findViewById(R.id.confirmationlayout);
		TextView confirmationNumText = (TextView) view.findViewById(R.id.confirmation);
		View recordLocatorLayout = view.findViewById(R.id.recordlocatorlayout);
		TextView recordLocatorText = (TextView) view.findViewById(R.id.recordlocator);
		View classLayout = view.findViewById(R.id.classlayout);
		TextView classText = (TextView) view.findViewById(R.id.class_);
		View bookingSiteLayout = view.findViewById(R.id.bookingsitelayout);
		TextView bookingSiteText = (TextView) view.findViewById(R.id.bookingsite);
		View bookingSiteUrlLayout = view.findViewById(R.id.bookingsiteurllayout);
		TextView bookingSiteUrlText = (TextView) view.findViewById(R.id.bookingsiteurl);
		View bookingPhoneLayout = view.findViewById(R.id.bookingphonelayout);
		TextView bookingPhoneText = (TextView) view.findViewById(R.id.bookingphone);
		ImageView worldmateLogoImage = (ImageView) view.findViewById(R.id.worldmatelogo);

		TextView notesText = (TextView) view.findViewById(R.id.notes);
		// Each edit is copied into mNewNotes by the watcher; when the field loses focus the soft
		// keyboard is hidden.
		if (notesText != null) {
			notesText.addTextChangedListener(mNotesWatcher);
			notesText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					        Context.INPUT_METHOD_SERVICE);
					if (!hasFocus) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});
		}
		
		CheckBox alertToggle = (CheckBox) view.findViewById(R.id.alerts);
		// The listener is attached before the setChecked calls further down, so a programmatic
		// check that changes the box's state also updates mNewAlert.
		alertToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mNewAlert = isChecked ? "1" : "0";
			}
		});
		
		
		TextView pleaseSaveText = (TextView) view.findViewById(R.id.pleasesave);
		// Same saved-flight test as populateFields and updateData; a flight is also required
		// because its fields are read below.
		if ((mRowId != null) && (!mRowId.equals(Long.valueOf(-1))) && (mFlight != null)) {
			pleaseSaveText.setVisibility(View.GONE);

			// A null source or any source other than "W" hides every booking row together with the
			// logo.
			if ((mFlight.mSource == null) || !mFlight.mSource.equals("W")) {
				bookingInfoLabel.setVisibility(View.GONE);
				confirmationNumLayout.setVisibility(View.GONE);
				confirmationNumText.setVisibility(View.GONE);
				recordLocatorLayout.setVisibility(View.GONE);
				recordLocatorText.setVisibility(View.GONE);
				classLayout.setVisibility(View.GONE);
				classText.setVisibility(View.GONE);
				bookingSiteLayout.setVisibility(View.GONE);
				bookingSiteText.setVisibility(View.GONE);
				bookingSiteUrlLayout.setVisibility(View.GONE);
				bookingSiteUrlText.setVisibility(View.GONE);
				bookingPhoneLayout.setVisibility(View.GONE);
				bookingPhoneText.setVisibility(View.GONE);
				worldmateLogoImage.setVisibility(View.GONE);
			} else {
				bookingInfoLabel.setVisibility(View.VISIBLE);
				// Each booking value is shown with its layout only when it is non-null and
				// non-empty; otherwise both are hidden.
				if ((mFlight.mConfirmation != null) && !mFlight.mConfirmation.equals("")) {
					confirmationNumLayout.setVisibility(View.VISIBLE);
					confirmationNumText.setVisibility(View.VISIBLE);
					confirmationNumText.setText(mFlight.mConfirmation);
				} else {
					confirmationNumLayout.setVisibility(View.GONE);
					confirmationNumText.setVisibility(View.GONE);
				}
				if ((mFlight.mRecordLocator != null) && !mFlight.mRecordLocator.equals("")) {
					recordLocatorLayout.setVisibility(View.VISIBLE);
					recordLocatorText.setVisibility(View.VISIBLE);
					recordLocatorText.setText(mFlight.mRecordLocator);
				} else {
					recordLocatorLayout.setVisibility(View.GONE);
					recordLocatorText.setVisibility(View.GONE);
				}
				if ((mFlight.mClass != null) && !mFlight.mClass.equals("")) {
					classLayout.setVisibility(View.VISIBLE);
					classText.setVisibility(View.VISIBLE);
					classText.setText(mFlight.mClass);
				} else {
					classLayout.setVisibility(View.GONE);
					classText.setVisibility(View.GONE);
				}
				if ((mFlight.mBookingAgent != null) && !mFlight.mBookingAgent.equals("")) {
					bookingSiteLayout.setVisibility(View.VISIBLE);
					bookingSiteText.setVisibility(View.VISIBLE);
					bookingSiteText.setText(mFlight.mBookingAgent);		
				} else {
					bookingSiteLayout.setVisibility(View.GONE);
					bookingSiteText.setVisibility(View.GONE);
				}
				if ((mFlight.mBookingURL != null) && !mFlight.mBookingURL.equals("")) {
					bookingSiteUrlLayout.setVisibility(View.VISIBLE);
					bookingSiteUrlText.setVisibility(View.VISIBLE);
					bookingSiteUrlText.setText(mFlight.mBookingURL);		
				} else {
					bookingSiteUrlLayout.setVisibility(View.GONE);
					bookingSiteUrlText.setVisibility(View.GONE);
				}
				if ((mFlight.mBookingPhone != null) && !mFlight.mBookingPhone.equals("")) {
					bookingPhoneLayout.setVisibility(View.VISIBLE);
					bookingPhoneText.setVisibility(View.VISIBLE);
					bookingPhoneText.setText(mFlight.mBookingPhone);		
				} else {
					bookingPhoneLayout.setVisibility(View.GONE);
					bookingPhoneText.setVisibility(View.GONE);
				}
				// The logo is shown for "W" flights, and tapping it opens the in-app WebView
				// activity with a fixed title and URL.
				worldmateLogoImage.setVisibility(View.VISIBLE);
				worldmateLogoImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mCtx, WebView.class);
						i.putExtra("title", "WorldMate");
						i.putExtra("url", "http://www.worldmate.com/");
						startActivity(i);
					}
				});
			}
			
			// The hint is cleared because a saved flight's notes field is editable and shows its
			// stored text.
			notesText.setHint("");
			notesText.setText(mFlight.mNotes);
			
			// A null stored alert is treated as enabled: the box is checked and mNewAlert set to
			// "1". saveNotes skips flights whose stored alert is null, so this default is not
			// written back there.
			if (mFlight.mAlert == null) {
				mNewAlert = "1";
				alertToggle.setChecked(true);
			} else if (mFlight.mAlert.equals("1")) {
				alertToggle.setChecked(true);
			} else {
				alertToggle.setChecked(false);
			}
		} else {
			pleaseSaveText.setVisibility(View.VISIBLE);
			pleaseSaveText.setText(R.string.pleasesave);
			bookingInfoLabel.setVisibility(View.GONE);
			confirmationNumLayout.setVisibility(View.GONE);
			confirmationNumText.setVisibility(View.GONE);
			recordLocatorLayout.setVisibility(View.GONE);
			recordLocatorText.setVisibility(View.GONE);
			classLayout.setVisibility(View.GONE);
			classText.setVisibility(View.GONE);
			bookingSiteLayout.setVisibility(View.GONE);
			bookingSiteText.setVisibility(View.GONE);
			bookingSiteUrlLayout.setVisibility(View.GONE);
			bookingSiteUrlText.setVisibility(View.GONE);
			bookingPhoneLayout.setVisibility(View.GONE);
			bookingPhoneText.setVisibility(View.GONE);
			worldmateLogoImage.setVisibility(View.GONE);
			// The unsaved state shows a hint and blocks input, so no note or alert edits can be
			// recorded for a flight without a row.
			notesText.setHint(R.string.pleasesavehint);
			notesText.setEnabled(false);
			notesText.setFocusable(false);
			alertToggle.setClickable(false);
		}
	}

	/**
	 * Requires the host activity to implement all four listener interfaces; a failed cast is
	 * rethrown as a ClassCastException naming the activity. It also sends ad parameters through
	 * the status listener.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
        try {
        	mListener = (TrackFlightEventListener)activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement MyTripsEventListener");
        }
        try {
        	mAirportListener = (AirportEventListener)activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement AirportEventListener");
        }
        try {
        	mStatusListener = (StatusBarEventListener)activity;
        	// When no flight is known yet, only "pageid" is sent; otherwise the airports, airline
        	// and status are added, even when some of them are null.
        	Map<String, String> params = new HashMap<String, String>();
        	if (mFlight != null) {
        		params.put("depapt", mFlight.mDepartAirport);
        		params.put("arrapt", mFlight.mArriveAirport);
        		params.put("al", mFlight.mAirline);
        		params.put("fltstat", mFlight.mFlightStatus);
        	}
        	params.put("pageid", "SFR");
        	mStatusListener.setAdParameters(params);
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
        }
        try {
            mForceBackListener = (ForceBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ForceBackListener");
        }
	}

    /**
     * Shown only while the activity is not finishing. The dialog is indeterminate and cancelable,
     * and its cancel callback is empty, so cancelling closes the dialog while the query keeps
     * running.
     */
    private void createProgressRefresh() {
        if (!getActivity().isFinishing()) {
            mProgress = ProgressDialog.show(mCtx, "", "Refreshing flight...", true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        }
    }

    /**
     * Same as createProgressRefresh but with the previous-flight text; started by the
     * previous-flight row's click handler.
     */
    private void createProgressPreviousFlight() {
        if (!getActivity().isFinishing()) {
            mProgress = ProgressDialog.show(mCtx, "", "Searching for previous flight...", true, true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
        }
    }

    /**
     * Starts the repeating refresh when no timer exists. The first run is the last update plus
     * five minutes if both weather strings are loaded, the last update itself if either is
     * missing, or 30 seconds from now if there is no update time or it fails to parse. For
     * example, updated at 10:00:00 with weather gives 10:05:00, and a first time already in the
     * past runs at once.
     */
    private void createTimer() {
    	Log.d(LOG_TAG, "createTimer() - begin");
        if (mTimer == null) {
            mTimer = new Timer();
            Date startDate = null;
            if ((mFlight != null) && (mFlight.mUpdated != null)) {
                try {
                    // A ParseException leaves startDate null, which falls through to the 30-second
                    // default below.
                    Date updatedDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
					if ((mFlight.mDepartWeather != null) && (mFlight.mArriveWeather != null)) {
						startDate = new Date(updatedDate.getTime() + REFRESH_INTERVAL);
					} else {
						startDate = new Date(updatedDate.getTime());
					}
                	Log.d(LOG_TAG, "createTimer() - next refresh set based on last update time");
                } catch (ParseException e) {
					Log.e("SingleFlight", "Exception parsing last update for flight", e);
            	} 
            }
            if (startDate == null) {
            	// 30*1000 = 30000 ms, so a flight with no usable update time is refreshed half a
            	// minute after resume.
            	startDate = new Date(System.currentTimeMillis() + 30*1000);
            	Log.d(LOG_TAG, "createTimer() - next refresh set 30s in future");
            }
            // The task runs on the Timer's own thread and only posts to mTimerHandler, so the
            // refresh itself runs on the thread that created the handler.
            mTimer.schedule(new FlightRefreshTimerTask(), startDate, REFRESH_INTERVAL);
            Log.d(LOG_TAG, "createTimer() - first refresh @: " + startDate);
        }
        Log.d(LOG_TAG, "createTimer() - end");
    }

    /**
     * A cancelled Timer cannot take new tasks, so it is set to null here; createTimer can then
     * build a fresh one on the next resume.
     */
    private void destroyTimer() {
    	Log.d(LOG_TAG, "destroyTimer() - begin");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        	Log.d(LOG_TAG, "destroyTimer() - timer destroyed, all tasks should be canceled");
        }
        Log.d(LOG_TAG, "destroyTimer() - end");
    }

    /**
     * Dismisses the dialog only when it is showing. An exception from dismiss is printed and
     * ignored, and mProgress is cleared only when it is the dialog passed in.
     */
    private void destroyProgress(ProgressDialog progress) {
        if ((progress != null) && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progress == mProgress) {
                mProgress = null;
            }
        }
    }

    /**
     * Any message from the timer task triggers a silent refresh, with no progress dialog and no
     * offline popup.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshFlight(true);
        }
    };

    /**
     * These three handlers only log: the database helper reports with what == 1 for success and
     * any other value for failure.
     */
    private Handler mCreateTripHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Create trip successful");
            } else {
                Log.d(TAG, "Create trip failed");
            }
        }
    };

    private Handler mAddFlightToTripHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Add flight to trip successful");
            } else {
                Log.d(TAG, "Add flight to trip failed");
            }
        }
    };

    private Handler mUpdateFlightHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.d(TAG, "Update flight successful");
            } else {
                Log.d(TAG, "Update flight failed");
            }
        }
    };

    /**
     * Non-silent path: progress text updates and the offline dialog are allowed.
     */
    private Handler mRefreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            refreshHandlerCommon(msg, false);
        }
    };    

    /**
     * Used for timer refreshes; same processing, but the offline dialog is not shown.
     */
    private Handler mRefreshSilentHandler = new Handler() {
        public void handleMessage(Message msg) {
            refreshHandlerCommon(msg, true);
        }
    };
    
    /**
     * Registers with the host, redraws from the on-screen fragment, reloads from the database and
     * starts the timer. The redraw comes before populateFields, so values reloaded here appear on
     * the next redraw from a refresh.
     */
    @Override
    public void onResume() {
    	Log.i("SingleFlight", "onResume");
		mListener.setFlightInfoFragment(this);
        super.onResume();
        refreshDetailsView(null);
        populateFields();
        createTimer();
		if ((mFlight != null) && (mFlight.mAirline != null) && !mFlight.mAirline.equals("")
				&& (mFlight.mFlightNumber != null) && mFlight.mFlightNumber.equals("")) {
		}
    }

    /**
     * Reloads mFlight from the database. A saved row is read by id and given the cached weather
     * for both airports; an unsaved flight is looked up by departure airport, airline, number and
     * scheduled departure and, if found, takes on that row's id. Exceptions are logged and not
     * passed on. At the end the pending notes and alert are reset from the flight.
     */
    private void populateFields() {
        if ((mRowId != null) && (!mRowId.equals(Long.valueOf(-1)))) {
            Cursor flight = null;
            try {
                mDbHelper.openRead();
                flight = mDbHelper.fetchFlight(mRowId);
				if ((flight != null) && (flight.getCount() > 0)) {
                	mFlight = new UtilFlight(flight);
					if (mFlight != null) {
						// Weather strings are filled only on this path; createTimer and the
						// weather rows in refreshDetailsView read them.
						mFlight.mDepartWeather = mDbHelper.fetchWeatherString(mFlight.mDepartAirport, mCtx);
						mFlight.mArriveWeather = mDbHelper.fetchWeatherString(mFlight.mArriveAirport, mCtx);
					}
				}
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception populating flight info", e);
            } finally {
    			if (flight != null) {
    				flight.close();
    			}
                mDbHelper.closeRead();
            }
        } else {
            Cursor flight = null;
            try {
                mDbHelper.openRead();

                flight = mDbHelper.fetchFlight(mFlight.mDepartAirport, mFlight.mAirline, mFlight.mFlightNumber,
                        mFlight.mSchedDepart);
				if ((flight != null) && (flight.getCount() > 0)) {
                	mFlight = new UtilFlight(flight);
                	// A matching stored row makes this flight saved from now on, which changes the
                	// options tab and lets saveNotes write.
                	mRowId = flight.getLong(flight.getColumnIndexOrThrow("_id"));
				}
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception getting flight info", e);
            } finally {
    			if (flight != null) {
    				flight.close();
    			}
                mDbHelper.closeRead();
            }
        }
        // Seeds the pending values from the stored ones, so saveNotes sees no change until the
        // user edits something.
        if (mFlight != null) {
            mNewNotes = mFlight.mNotes;
            mNewAlert = mFlight.mAlert;
        }
    }

    /**
     * This function will redraw the text on the screen.
     */
    protected void refreshDetailsView(View view) {
    	// When no view is passed, the view of the fragment in the left container is used. In that
    	// case a missing widget means the layout on screen does not match, so onBackForced is
    	// called and drawing stops. With an explicit view, missing widgets are simply skipped.
    	boolean viewWasNull = (view == null);
        TextView textView;
        ScrollView scroller;
        Util.displayControlMessages(getActivity());
        // Nothing is drawn until the flight has a non-empty airline and flight number.
        if ((mFlight != null) && (mFlight.mAirline != null) && !mFlight.mAirline.equals("") && (mFlight.mFlightNumber != null)
                && !mFlight.mFlightNumber.equals("")) {
        	if (view == null) {
		        FragmentManager manager = getFragmentManager();
		        if (manager != null) {
			    	Fragment frag = manager.findFragmentById(R.id.fragment_container_left);
			        if (frag != null) {
			        	view = frag.getView();
			        }
		        }
        	}
        	if (view != null) {
            	/*
            	 * mDepartWeather is set in populateFields()
            	 */
				/*
				 *	duration
				 */
				mDurationView = view.findViewById(R.id.durationlayout);
				if (mDurationView != null) {
					// Zero-like duration strings such as "0", "0 hr 0 min", "0 hr" or "0 min" hide
					// the row just as an empty or null value does.
					if ((mFlight == null) || (mFlight.mDuration == null) || mFlight.mDuration.equals("")
							|| mFlight.mDuration.equals("0") || mFlight.mDuration.equals("0 hr 0 min")
							|| mFlight.mDuration.equals("0 hr") || mFlight.mDuration.equals("0 min")) {
						mDurationView.setVisibility(View.GONE);
					} else {
						mDurationView.setVisibility(View.VISIBLE);
						mDurationText = (TextView) view.findViewById(R.id.duration);
						if (mDurationText != null) {
							mDurationText.setText(mFlight.mDuration);
						}
					}
				}
				
				/*
				 *	altitude
				 */
				mAltitudeView = view.findViewById(R.id.altitudelayout);
				if (mAltitudeView != null) {
					// Altitude rows are hidden for empty or zero-like values ("0", "0 feet", "0
					// meters"); otherwise the value is converted to the user's units by Util.
					if ((mFlight == null) || (mFlight.mAltitude == null)
							|| mFlight.mAltitude.equals("") || mFlight.mAltitude.equals("0")
							|| mFlight.mAltitude.equals("0 feet") || mFlight.mAltitude.equals("0 meters")) {
						mAltitudeView.setVisibility(View.GONE);
					} else {
						mAltitudeView.setVisibility(View.VISIBLE);
						mAltitudeText = (TextView) view.findViewById(R.id.altitude);
						if (mAltitudeText != null) {
							mAltitudeText.setText(Util.altitudeStringUnits(mFlight.mAltitude, mCtx));
						}
					}
				}
				
				/*
				 *	aircraft type
				 */
				mAircraftView = view.findViewById(R.id.aircraftlayout);
				if (mAircraftView != null) {
					// The stored aircraft code is turned into a display name through the database.
					if ((mFlight == null) || (mFlight.mAircraftType == null) || mFlight.mAircraftType.equals("")) {
						mAircraftView.setVisibility(View.GONE);
					} else {
						mAircraftView.setVisibility(View.VISIBLE);
						mAircraftText = (TextView) view.findViewById(R.id.aircraftType);
						try {
							mDbHelper.openRead();
							mAircraftText.setText(mDbHelper.fetchAircraftTypeName(mFlight.mAircraftType));			
						} catch (Exception e) {
							Log.e(LOG_TAG, "exception retrieving aircraft type", e);
						} finally {
							mDbHelper.closeRead();
						}
					}
				}
				
				/*
				 *	speed
				 */
				mSpeedView = view.findViewById(R.id.speedlayout);
				if (mSpeedView != null) {
					// Speed is hidden for "0", "0 mph" or "0 kph" and otherwise shown converted to
					// the user's units.
					if ((mFlight == null) || (mFlight.mSpeed == null)
							|| mFlight.mSpeed.equals("") || mFlight.mSpeed.equals("0")
							|| mFlight.mSpeed.equals("0 mph") || mFlight.mSpeed.equals("0 kph")) {
						mSpeedView.setVisibility(View.GONE);
					} else {
						mSpeedView.setVisibility(View.VISIBLE);
						mSpeedText = (TextView) view.findViewById(R.id.speed);
						if (mSpeedText != null) {
							mSpeedText.setText(Util.speedStringUnits(mFlight.mSpeed, mCtx));
						}
					}
				}

				/*
				 * inflight if durationView, aircraftView, altitudeView, or speedView
				 */
				View inflightView = view.findViewById(R.id.inflight);
				if (inflightView != null) {
					// The in-flight section is shown if at least one of its four rows is visible
					// after this pass, and hidden otherwise.
					if (((mDurationView != null) && (mDurationView.getVisibility() == View.VISIBLE))
							|| ((mAircraftView != null) && (mAircraftView.getVisibility() == View.VISIBLE))
							|| ((mAltitudeView != null) && (mAltitudeView.getVisibility() == View.VISIBLE))
							|| ((mSpeedView != null) && (mSpeedView.getVisibility() == View.VISIBLE))) {
						inflightView.setVisibility(View.VISIBLE);
					} else {
						inflightView.setVisibility(View.GONE);
					}
				}
				/*
				 * previous flight
				 */
				final View prevflightView = view.findViewById(R.id.prevflight);
				if (prevflightView != null) {
					// Tapping builds a query from the previous leg's airline, number and scheduled
					// arrival, shows a progress dialog, sets mWMP and starts a query for all
					// flights that reports to the non-silent handler. If building fails, a what =
					// 1 message with error text is sent, which only updates the progress text.
					prevflightView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
	                        try {
	                            String queryString = FlightQuery.buildPreviousFlightQuery(v.getContext(),
	                                    mFlight.mPreviousLegAirlineCode, mFlight.mPreviousLegFlightNumber,
	                                    mFlight.mPreviousLegSchedArrive);
	                            createProgressPreviousFlight();
								mWMP = true;
	                            mFlightQuery = new FlightQuery(v.getContext(), queryString, mRefreshHandler,
	                                    new FlightQueryInfo(true)); // allFlights = true;
	                        } catch (Exception e) {
	                            Message m = Message.obtain();
	                            m.obj = "Exception building previous flight query";
	                            m.what = 1;
	                            mRefreshHandler.sendMessage(m);
                                e.printStackTrace();
	                        }
						}
					});
					// The row is shown only when a previous-leg airline code exists, as the
					// airline name from the database followed by the flight number.
					if ((mFlight != null) && (mFlight.mPreviousLegAirlineCode != null)
							&& !mFlight.mPreviousLegAirlineCode.equals("")) {
						prevflightView.setVisibility(View.VISIBLE);
						TextView values = (TextView) view.findViewById(R.id.prevflightvalue);
						if (values != null) {
							try {
								mDbHelper.openRead();
								String airline = mDbHelper.fetchAirlineName(mFlight.mPreviousLegAirlineCode);
								values.setText(airline + " " + mFlight.mPreviousLegFlightNumber);
							} catch (Exception e) {
								Log.e(LOG_TAG, "Exception fetching airline name", e);
							} finally {
								mDbHelper.closeRead();
							}
						}
					} else {
						prevflightView.setVisibility(View.GONE);
					}
				}
					

				scroller = (ScrollView) view.findViewById(R.id.scroller);
        		textView = (TextView) view.findViewById(R.id.localtime);
        		String codeshareText;
				if (scroller != null) {
					scroller.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setVisibility(View.VISIBLE);
				}
				// The regional carrier or code-share line is shown only when Util returns
				// non-empty text.
				codeshareText = Util.buildRegionalCarrierCodeShareString(mCtx, mFlight);
				if ((codeshareText != null) && !codeshareText.equals("")) {
					LinearLayout codeShareLayout = (LinearLayout) view.findViewById(R.id.codeshare);
					if (codeShareLayout != null) {
						codeShareLayout.setVisibility(View.VISIBLE);
					}
					textView = (TextView) view.findViewById(R.id.operatedby);
					if (textView == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						textView.setText(codeshareText);
					}
				}
                // Departure airport block: a tap hands the airport code to the airport listener
                // through airportOptions.
                TextView departAirportText = null;
                View departAirportLayout = view.findViewById(R.id.elite_departairportlayout);
                if (departAirportLayout == null) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else {
                    departAirportLayout.setVisibility(View.VISIBLE);
                    departAirportLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mFlight != null) {
                                airportOptions(mFlight.mDepartAirport);
                            } }
                    });
                    departAirportText = (TextView) view.findViewById(R.id.elite_departairport);
                }
				try {
					if (mDbHelper == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						mDbHelper.openRead();
                        if (departAirportText != null) {
                            String airport = mDbHelper.fetchAirportName(mFlight.mDepartAirport);
                            departAirportText.setText(airport);

                            ImageView caret = (ImageView) view.findViewById(R.id.elite_departcirclecaret);
                            View departPadding = view.findViewById(R.id.departpadding);

                            if (mDbHelper == null) {
                                mDbHelper = new FlightViewDbHelper(mCtx);
                                mDbHelper.open();
                            }
                            int departAirportOptions = mDbHelper.fetchAirportOptions(mFlight.mDepartAirport);
                            mDbHelper.close();

                            // The block is made clickable only when the looked-up name is longer
                            // than three characters and the options value is 1. A three-character
                            // name or any other options value shows the 1x1 image in a
                            // 1-pixel-wide caret and hides the padding.
                            if ((airport.length() > 3) && (departAirportOptions == 1)) {
                                departAirportLayout.setClickable(true);
                                caret.setImageResource(R.drawable.circle_caret);
                                ViewGroup.LayoutParams lp = caret.getLayoutParams();
                                // Setting the width equal to the height makes the caret square for
                                // the circle image.
                                lp.width = lp.height;
                                caret.setLayoutParams(lp);
                                departPadding.setVisibility(View.VISIBLE);
                            }
                            else {
                                departAirportLayout.setClickable(false);
                                caret.setImageResource(R.drawable.onexone);
                                ViewGroup.LayoutParams lp = caret.getLayoutParams();
                                lp.width = 1;
                                caret.setLayoutParams(lp);
                                departPadding.setVisibility(View.GONE);
                            }
                        } else {
                            if (viewWasNull) {
                                mForceBackListener.onBackForced();
                                return;
                            }
                        }
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "exception retrieving airline name", e);
				} finally {
					// mDbHelper becomes null after onDestroy; a redraw without a view then forces
					// back here instead of reading the database.
					if (mDbHelper == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						mDbHelper.closeRead();
					}
				}
                textView = (TextView) view.findViewById(R.id.scheddepart);
                if (textView == null) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else if (mFlight != null) {
                    // Scheduled times are formatted in the device locale without the year.
                    textView.setText(Util.timeDateStringLocaleNoYear(mFlight.mSchedDepart, getActivity()));
                }

				// The departure block needs non-empty combined data; labels and values sit in two
				// parallel text views.
				if ((mFlight != null) && (mFlight.mAllDepartData != null) && !mFlight.mAllDepartData.equals("")) {
                	LinearLayout lay = (LinearLayout) view.findViewById(R.id.departlayout);
					if (lay != null) {
						lay.setVisibility(View.VISIBLE);
					}

					mDepartLabelsText = (TextView) view.findViewById(R.id.departlabels);
					if (mDepartLabelsText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						mDepartLabelsText.setText(mFlight.mAllDepartLabels);
					}

					mDepartDataText = (TextView) view.findViewById(R.id.departdata);
					if (mDepartDataText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						mDepartDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mAllDepartData, getActivity()));
					}
				} else {
                	LinearLayout lay = (LinearLayout) view.findViewById(R.id.departlayout);
					if (lay == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						lay.setVisibility(View.GONE);
					}
				}

				TextView departTermGateLabel = (TextView) view.findViewById(R.id.departtermgatelabel);
				mDepartTermGateText = (TextView) view.findViewById(R.id.departtermgate);
				// Terminal and gate are shown with their label only when non-empty; both widgets
				// must exist or a redraw without a view forces back.
				if ((departTermGateLabel != null) && (mDepartTermGateText != null)) {
					mDepartTermGateText.setText(mFlight.mDepartTermGate);
					if ((mFlight != null) && (mFlight.mDepartTermGate != null) && !mFlight.mDepartTermGate.equals("")) {
						departTermGateLabel.setVisibility(View.VISIBLE);
						mDepartTermGateText.setVisibility(View.VISIBLE);
					} else {
						departTermGateLabel.setVisibility(View.GONE);
						mDepartTermGateText.setVisibility(View.GONE);
					}
				} else {
					if (viewWasNull) {
						mForceBackListener.onBackForced();
						return;
					}
				}
                // The whole departure weather section follows whether the weather string is
                // non-empty.
                View allDepartWeatherLayout = view.findViewById(R.id.alldepartweatherlayout);
                if (allDepartWeatherLayout == null) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else if ((mFlight != null) && (mFlight.mDepartWeather != null)
                        && !mFlight.mDepartWeather.equals("")) {
                    allDepartWeatherLayout.setVisibility(View.VISIBLE);
                } else {
                    allDepartWeatherLayout.setVisibility(View.GONE);
                }

                View departWeatherLayout = view.findViewById(R.id.elite_departweatherlayout);
                final ImageView departWeatherIcon = (ImageView) view.findViewById(R.id.elite_departweathericon);
                final TextView departWeatherText = (TextView) view.findViewById(R.id.elite_departweather);
                if (departWeatherLayout == null) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else {
                    departWeatherLayout.setVisibility(View.VISIBLE);
                    // Tapping the weather block asks the airport listener for the departure
                    // airport's weather.
                    departWeatherLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mFlight != null) {
                                mAirportListener.onWeatherSelected(mFlight.mDepartAirport);
                            } }
                    });
                }
                TextView departWeatherLabel = (TextView) view.findViewById(R.id.departweatherlabel);
                if ((departWeatherLabel == null) || (departWeatherText == null)) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else if ((mFlight != null) && (mFlight.mDepartWeather != null) && !mFlight.mDepartWeather.equals("")) {
                	// The weather string is split on '|': the first part is the text, shown in the
                	// user's units, and the second is a key into CurrentWeather.weatherIcons. A
                	// string with no '|' gives one part, so only the text is set; a missing key or
                	// -1 leaves the icon unchanged.
                	String[] depList = mFlight.mDepartWeather.split("\\|");
                	if (depList.length > 0) {
                		departWeatherText.setText(Util.weatherStringUnits(depList[0], mCtx));
	                	if (depList.length > 1) {
	                        Integer icon = CurrentWeather.weatherIcons.get(depList[1]);
	                        if ((icon != null) && (icon != -1)) {
	                            departWeatherIcon.setImageResource(icon);
	                        }
	                	}
                	}
                    departWeatherLabel.setVisibility(View.VISIBLE);
                    departWeatherText.setVisibility(View.VISIBLE);
                } else {
                    departWeatherLabel.setVisibility(View.GONE);
                    departWeatherText.setVisibility(View.GONE);
                }

                // Arrival airport block, built the same way as the departure one: tap handler,
                // name lookup, and clickability from name length and the options value.
                TextView arriveAirportText = null;
                View arriveAirportLayout = view.findViewById(R.id.elite_arriveairportlayout);
                if (arriveAirportLayout == null) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else {
                    arriveAirportLayout.setVisibility(View.VISIBLE);
                    arriveAirportLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mFlight != null) {
                                airportOptions(mFlight.mArriveAirport);
                            } }
                    });
                    arriveAirportText = (TextView) view.findViewById(R.id.elite_arriveairport);
                }

				try {
					if (mDbHelper == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						mDbHelper.openRead();
                        if (arriveAirportText != null) {
                            String airport = mDbHelper.fetchAirportName(mFlight.mArriveAirport);
                            arriveAirportText.setText(airport);

                            ImageView caret = (ImageView) view.findViewById(R.id.elite_arrivecirclecaret);
                            View arrivePadding = view.findViewById(R.id.arrivepadding);

                            if (mDbHelper == null) {
                                mDbHelper = new FlightViewDbHelper(mCtx);
                                mDbHelper.open();
                            }
                            int arriveAirportOptions = mDbHelper.fetchAirportOptions(mFlight.mArriveAirport);
                            mDbHelper.close();

                            if ((airport.length() > 3) && (arriveAirportOptions == 1)) {
                                arriveAirportLayout.setClickable(true);
                                caret.setImageResource(R.drawable.circle_caret);
                                ViewGroup.LayoutParams lp = caret.getLayoutParams();
                                lp.width = lp.height;
                                caret.setLayoutParams(lp);
                                arrivePadding.setVisibility(View.VISIBLE);
                            }
                            else {
                                arriveAirportLayout.setClickable(false);
                                caret.setImageResource(R.drawable.onexone);
                                ViewGroup.LayoutParams lp = caret.getLayoutParams();
                                lp.width = 1;
                                caret.setLayoutParams(lp);
                                arrivePadding.setVisibility(View.GONE);
                            }
                        } else {
                            if (viewWasNull) {
                                mForceBackListener.onBackForced();
                                return;
                            }
                        }
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "exception retrieving airline name", e);
				} finally {
					if (mDbHelper == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						mDbHelper.closeRead();
					}
				}

                textView = (TextView) view.findViewById(R.id.schedarrive);
                if (textView == null) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else if (mFlight != null) {
					textView.setText(Util.timeDateStringLocaleNoYear(mFlight.mSchedArrive, getActivity()));
                }

				// Unlike the departure block, the arrival block only needs the data to be
				// non-null, so an empty string still shows the section.
				if ((mFlight != null) && (mFlight.mAllArriveData != null)) {
                	LinearLayout lay = (LinearLayout) view.findViewById(R.id.arrivelayout);
					if (lay != null) {
						lay.setVisibility(View.VISIBLE);
					}

					mArriveLabelsText = (TextView) view.findViewById(R.id.arrivelabels);
					if (mArriveLabelsText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						mArriveLabelsText.setText(mFlight.mAllArriveLabels);
					}

					mArriveDataText = (TextView) view.findViewById(R.id.arrivedata);
					if (mArriveDataText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						mArriveDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mAllArriveData, getActivity()));
					}
				} else {
                	LinearLayout lay = (LinearLayout) view.findViewById(R.id.arrivelayout);
					if (lay == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						lay.setVisibility(View.GONE);
					}
				}

				// Remaining time is written when non-null; when it is null its layout is hidden,
				// and this branch does not set the layout visible again.
				if ((mFlight != null) && (mFlight.mRemaining != null)) {
					textView = (TextView) view.findViewById(R.id.remaining);
					if (textView == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						textView.setText(mFlight.mRemaining);
					}
				} else {
                	LinearLayout lay = (LinearLayout) view.findViewById(R.id.remaininglayout);
					if (lay == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						lay.setVisibility(View.GONE);
					}
				}
				
                // mFlightStatus is dereferenced here without a null check, so reaching this point
                // requires a status. A status containing "Diverted" or "Recovered" shows the
                // divert section; any other status hides it.
                if (mFlight.mFlightStatus.contains("Diverted") || mFlight.mFlightStatus.contains("Recovered")) {
					textView = (TextView) view.findViewById(R.id.flightdiverted);
					if (textView == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						textView.setVisibility(View.VISIBLE);
					}
					mDivertAirportText = (TextView) view.findViewById(R.id.divertairport);
		            // Divert airport taps are wired only when Util.isElite is true; the airport
		            // name is shown either way.
		            if (Util.isElite(mCtx)) {
		                View divertAirportLayout = view.findViewById(R.id.divertairportlayout);
	                    if (divertAirportLayout == null) {
	                        if (viewWasNull) {
	                            mForceBackListener.onBackForced();
	                            return;
	                        }
	                    } else {
	                        divertAirportLayout.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                if (mFlight != null) {
	                                    airportOptions(mFlight.mDivertAirport);
	                                } }
	                        });
	                    }
		            }
					if (mDivertAirportText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						mDivertAirportText.setVisibility(View.VISIBLE);
					}

					try {
						if (mDbHelper == null) {
							if (viewWasNull) {
								mForceBackListener.onBackForced();
								return;
							}
						} else {
							mDbHelper.openRead();
	                        if (mDivertAirportText != null) {
			                    if (mFlight != null) {
			                    	mDivertAirportText.setText(mDbHelper.fetchAirportName(mFlight.mDivertAirport));
	                            }
	                        } else {
	                            if (viewWasNull) {
	                                mForceBackListener.onBackForced();
	                                return;
	                            }
	                        }
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "exception retrieving airline name", e);
					} finally {
						if (mDbHelper == null) {
							if (viewWasNull) {
								mForceBackListener.onBackForced();
								return;
							}
						} else {
							mDbHelper.closeRead();
						}
					}

					mDivertLabelsText = (TextView) view.findViewById(R.id.divertlabels);
					if (mDivertLabelsText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						mDivertLabelsText.setText(mFlight.mAllDivertLabels);
					}

					mDivertDataText = (TextView) view.findViewById(R.id.divertdata);
					if (mDivertDataText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						mDivertDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mAllDivertData, getActivity()));
					}
				} else {
					LinearLayout lay = (LinearLayout) view.findViewById(R.id.diverted);
					if (lay == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						lay.setVisibility(View.GONE);
					}
				}
	
                // A "Recovered" status adds the recovery airport and its times, plus a second line
                // for the original arrival airport; any other status hides that section.
                if (mFlight.mFlightStatus.contains("Recovered")) {
                	mRecoverAirportText = (TextView) view.findViewById(R.id.recoverairport);
		            if (Util.isElite(mCtx)) {
		                View recoverAirportLayout = view.findViewById(R.id.recoverairportlayout);
	                    if (recoverAirportLayout == null) {
	                        if (viewWasNull) {
	                            mForceBackListener.onBackForced();
	                            return;
	                        }
	                    } else {
	                        recoverAirportLayout.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                if (mFlight != null) {
	                                    airportOptions(mFlight.mRecoverAirport);
	                                } }
	                        });
	                    }
		            }
					if (mRecoverAirportText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						mRecoverAirportText.setVisibility(View.VISIBLE);
					}
					
					try {
						if (mDbHelper == null) {
							if (viewWasNull) {
								mForceBackListener.onBackForced();
								return;
							}
						} else {
							mDbHelper.openRead();
	                        if (mRecoverAirportText != null) {
			                    if (mFlight != null) {
				                	mRecoverAirportText.setText(mDbHelper.fetchAirportName(mFlight.mRecoverAirport));
	                            }
	                        } else {
	                            if (viewWasNull) {
	                                mForceBackListener.onBackForced();
	                                return;
	                            }
	                        }
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "exception retrieving airline name", e);
					} finally {
						if (mDbHelper == null) {
							if (viewWasNull) {
								mForceBackListener.onBackForced();
								return;
							}
						} else {
							mDbHelper.closeRead();
						}
					}

					mRecoverLabelsText = (TextView) view.findViewById(R.id.recoverlabels);
					if (mRecoverLabelsText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						mRecoverLabelsText.setText(mFlight.mAllRecoverLabels);
					}
						
					mRecoverDataText = (TextView) view.findViewById(R.id.recoverdata);
					if (mRecoverDataText == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else if (mFlight != null) {
						mRecoverDataText.setText(Util.timeDateStringLocaleNoYear(mFlight.mAllRecoverData, getActivity()));
					}

					TextView arriveAirport2Text = (TextView) view.findViewById(R.id.arriveairport2);
		            if (Util.isElite(mCtx)) {
		                View arriveAirport2Layout = view.findViewById(R.id.arriveairport2layout);
	                    if (arriveAirport2Layout == null) {
	                        if (viewWasNull) {
	                            mForceBackListener.onBackForced();
	                            return;
	                        }
	                    } else {
	                        arriveAirport2Layout.setOnClickListener(new View.OnClickListener() {
	                            @Override
	                            public void onClick(View v) {
	                                if (mFlight != null) {
	                                    airportOptions(mFlight.mArriveAirport);
	                                } }
	                        });
	                    }
		            }
					if (arriveAirport2Text == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						arriveAirport2Text.setVisibility(View.VISIBLE);
					}

					try {
						if (mDbHelper == null) {
							if (viewWasNull) {
								mForceBackListener.onBackForced();
								return;
							}
						} else {
							mDbHelper.openRead();
	                        if (arriveAirport2Text != null) {
			                    if (mFlight != null) {
							    	arriveAirport2Text.setText(mDbHelper.fetchAirportName(mFlight.mArriveAirport));
	                            }
	                        } else {
	                            if (viewWasNull) {
	                                mForceBackListener.onBackForced();
	                                return;
	                            }
	                        }
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "exception retrieving airline name", e);
					} finally {
						if (mDbHelper == null) {
							if (viewWasNull) {
								mForceBackListener.onBackForced();
								return;
							}
						} else {
							mDbHelper.closeRead();
						}
					}
                } else {
                	LinearLayout lay = (LinearLayout) view.findViewById(R.id.recovered);
					if (lay == null) {
						if (viewWasNull) {
							mForceBackListener.onBackForced();
							return;
						}
					} else {
						lay.setVisibility(View.GONE);
					}

                }
				

				TextView arriveTermGateLabel = (TextView) view.findViewById(R.id.arrivetermgatelabel);
				mArriveTermGateText = (TextView) view.findViewById(R.id.arrivetermgate);
				// Arrival terminal and gate follow the same show-when-non-empty rule as departure,
				// but the text is set only when shown.
				if ((arriveTermGateLabel != null) && (mArriveTermGateText != null)) {
					if ((mFlight != null) && (mFlight.mArriveTermGate != null) && !mFlight.mArriveTermGate.equals("")) {
						mArriveTermGateText.setText(mFlight.mArriveTermGate);
						arriveTermGateLabel.setVisibility(View.VISIBLE);
						mArriveTermGateText.setVisibility(View.VISIBLE);
					} else {
						arriveTermGateLabel.setVisibility(View.GONE);
						mArriveTermGateText.setVisibility(View.GONE);
					}
				} else {
					if (viewWasNull) {
						mForceBackListener.onBackForced();
						return;
					}
				}
				TextView baggageLabel = (TextView) view.findViewById(R.id.baggagelabel);
				mBaggageText = (TextView) view.findViewById(R.id.baggage);
				// The baggage line appears with its label only for a non-empty value.
				if ((baggageLabel != null) && (mBaggageText != null)) {
					if ((mFlight != null) && (mFlight.mBaggage != null) && !mFlight.mBaggage.equals("")) {
						mBaggageText.setText(mFlight.mBaggage);
						baggageLabel.setVisibility(View.VISIBLE);
						mBaggageText.setVisibility(View.VISIBLE);
					} else {
						baggageLabel.setVisibility(View.GONE);
						mBaggageText.setVisibility(View.GONE);
					}
				} else {
					if (viewWasNull) {
						mForceBackListener.onBackForced();
						return;
					}
				}
                // The arrival weather section mirrors the departure one: shown for a non-empty
                // string, which is split on '|' into text and icon key.
                View allArriveWeatherLayout = view.findViewById(R.id.allarriveweatherlayout);
                if (allArriveWeatherLayout == null) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else if ((mFlight != null) && (mFlight.mArriveWeather != null)
                        && !mFlight.mArriveWeather.equals("")) {
                    allArriveWeatherLayout.setVisibility(View.VISIBLE);
                } else {
                    allArriveWeatherLayout.setVisibility(View.GONE);
                }

                View arriveWeatherLayout = view.findViewById(R.id.elite_arriveweatherlayout);
                final ImageView arriveWeatherIcon = (ImageView) view.findViewById(R.id.elite_arriveweathericon);
                final TextView arriveWeatherText = (TextView) view.findViewById(R.id.elite_arriveweather);
                if (arriveWeatherLayout == null) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else {
                    arriveWeatherLayout.setVisibility(View.VISIBLE);
                    arriveWeatherLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mFlight != null) {
                                mAirportListener.onWeatherSelected(mFlight.mArriveAirport);
                            } }
                    });
                }
                TextView arriveWeatherLabel = (TextView) view.findViewById(R.id.arriveweatherlabel);
                if ((arriveWeatherLabel == null) || (arriveWeatherText == null)) {
                    if (viewWasNull) {
                        mForceBackListener.onBackForced();
                        return;
                    }
                } else if ((mFlight != null) && (mFlight.mArriveWeather != null) && !mFlight.mArriveWeather.equals("")) {
                	String[] arrList = mFlight.mArriveWeather.split("\\|");
                	if (arrList.length > 0) {
                		arriveWeatherText.setText(Util.weatherStringUnits(arrList[0], mCtx));
	                	if (arrList.length > 1) {
	                        Integer icon = CurrentWeather.weatherIcons.get(arrList[1]);
	        				if ((icon != null) && (icon != -1)) {
	        					arriveWeatherIcon.setImageResource(icon);
	                        }
	                	}
                	}
					arriveWeatherLabel.setVisibility(View.VISIBLE);
                    arriveWeatherText.setVisibility(View.VISIBLE);
                } else {
					arriveWeatherLabel.setVisibility(View.GONE);
                    arriveWeatherText.setVisibility(View.GONE);
                }

                try {
                    // Shows "Updated: " plus the formatted last update in the status bar; a parse
                    // failure is printed and leaves the status text as it was.
                    Date updatedDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
		            mStatusListener.onSetStatus("Updated: " + Util.formatUpdatedTime(updatedDate, mCtx));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
        	}
        }
    }

    /**
     * A visible refresh shows a progress dialog and reports to mRefreshHandler; a silent one uses
     * mRefreshSilentHandler. Either way the status bar shows the updating text first.
     */
    private void refreshFlight(boolean silent) {
    	Log.d(LOG_TAG, "refreshFlight() - begin - silent=" + silent);
    	Handler handler;
    	if (!silent) {
            createProgressRefresh();
            handler = mRefreshHandler;
        } else {
			handler = mRefreshSilentHandler;
		}
        try {
			mStatusListener.onSetStatus(getString(R.string.updating));
        } catch (Exception e) {
        	Log.d(TAG, "Exception when setting status " + e.getMessage());
        }
        // No new query starts while one is still running, or when there is no flight; the call
        // then only changes the dialog and status.
        if (((mFlightQuery == null) || !mFlightQuery.isRunning()) && (mFlight != null)) {
        	String query = Util.getQuery(mCtx, mFlight.mQuery, mWMP);
			// The query takes the stored API id, -1, the arrival compare time in UTC and the
			// current status; Util.getQuery builds the request from the stored query and mWMP.
			FlightQueryInfo info = new FlightQueryInfo(mFlight.mApiId, -1L, mFlight.mArriveCompareUtc,
					mFlight.mFlightStatus);
			mFlightQuery = new FlightQuery(mCtx, query, handler, mFlight.mSchedDepart, info);
        }
    	Log.d(LOG_TAG, "refreshFlight() - end");
    }

	/**
	 * Sends an airport code to the host's airport listener; used by every airport tap handler.
	 */
	private void airportOptions(String airportCode) {
        mAirportListener.onAirportSelected(airportCode);
	}

    /**
     * Handles the query's messages. what 1 carries progress text in obj, what 2 dismisses the
     * dialog, and both return at once. A null message or what 0 marks completion: the offline
     * state is updated, the chosen result is applied or handed to the host, then the dialog is
     * closed, listeners are detached and the view is redrawn.
     */
    private void refreshHandlerCommon(Message msg, boolean silent) {
    	String messageString;
    	if ((msg != null) && (msg.what != 0)) {
    		if (msg.what == 1) {
    			messageString = (String) msg.obj;
    			if (mProgress != null) {
    				mProgress.setMessage(messageString);
    			}
    		} else if (msg.what == 2) {
    			if (mProgress != null) {
    				mProgress.dismiss();
    			}
    		}
        	return;
        }
        // Runs only on completion, where mFlightQuery is set; the popup appears only when the
        // state changes to offline during a non-silent refresh.
        if (!mOffline.equals(Boolean.valueOf(mFlightQuery.getOffline()))) {
        	mOffline = Boolean.valueOf(mFlightQuery.getOffline());
        	if (mOffline && !silent) {
            	Intent dlg = new Intent(mCtx, ModalDialog.class);
				dlg.putExtra("message", "No Internet access. Flight information may be outdated.");
				dlg.putExtra("button", "OK");
	            startActivity(dlg);
        	}
            Intent returnIntent = new Intent();
            returnIntent.putExtra("offline", mOffline);
        }
        FlightResults results = mFlightQuery.getResults();
        if ((results != null) && (results.getNumFlights() > 0)) {
            Flight f = null;
			// For a previous-flight search with several results, the loop keeps overwriting f, so
			// the last result arriving at this flight's departure airport wins. For example,
			// matches at indices 0 and 2 out of 3 give index 2. With no match f stays null and
			// nothing is applied.
			if ((results.getNumFlights() > 1) && mWMP) {
				for (int i = 0; i < results.getNumFlights(); i++) {
					Flight prevFlight = results.getFlight(i);
					if (prevFlight.getArrival().getAirportCode().equals(mFlight.mDepartAirport)) {
						f = prevFlight;
					}
				}
			} else {
				f = results.getFlight(0);
			}

			if (f == null) {
				Log.d(LOG_TAG, "refreshHandlerCommon() - no previous flight arrives at the departure airport");
			} else if (f.getAirlineCode().equals(mFlight.mAirline) && f.getFlightNumber().equals(mFlight.mFlightNumber)) {
                mFlight.updateFlight(f);
                mListener.onFlightRefresh(mFlight);
				// The row id is found again from the refreshed key fields; it stays null when no
				// stored row matches, which marks the flight as unsaved.
				mRowId = null;
				if (mDbHelper != null) {
					mDbHelper.openRead();
					Cursor flightCursor = mDbHelper.fetchFlight(mFlight.mDepartAirport, mFlight.mAirline,
							mFlight.mFlightNumber, mFlight.mSchedDepart);
					if ((flightCursor != null) && (flightCursor.getCount() > 0)) {
						mRowId = flightCursor.getLong(flightCursor
								.getColumnIndexOrThrow("_id"));
					}
					if (flightCursor != null) {
						flightCursor.close();
					}
					mDbHelper.closeRead();
				}
			} else {
            	UtilFlight newFlight = new UtilFlight(mCtx, f);
            	mListener.onFlightSelected(newFlight);
            }
        }
		Log.d(LOG_TAG, "refreshHandlerCommon() - schedDepart=" + mFlight.mSchedDepart);
        destroyProgress(mProgress);
        // Click listeners are removed before the redraw, which attaches them again to the views it
        // finds.
        cleanup();
		Log.d(LOG_TAG, "refreshHandlerCommon() - calling loadView()");
        refreshDetailsView(null);
    }
    
	/**
	 * Manual refresh from the host's action bar; always visible, with a progress dialog.
	 */
	public void handleRefreshAction() {
    	Log.d(LOG_TAG, "handleRefreshAction()");
	    refreshFlight(false);
	}
    
	public void handleShareAction() {
    	Log.d(LOG_TAG, "handleShareAction()");
	    ShareDialogFragment shareDialog = new ShareDialogFragment();
	    shareDialog.setFlight(mFlight);
	    shareDialog.show(getFragmentManager(), "share_flight");
	}
	
	/**
	 * Opens the call-airline screen with the airline's full name and two phone numbers taken from
	 * the database. With no matching row, or if the lookup throws, the screen still opens, without
	 * those extras.
	 */
	public void handleCallAirline() {
        Intent i = new Intent(getActivity(), CallAirline.class);
        try {
            mDbHelper.openRead();
            Cursor airline = mDbHelper.fetchAirline(mFlight.mAirline);
			if (airline != null) {
				if (airline.getCount() > 0) {
					String key = "fullname";
                    i.putExtra(key, airline.getString(airline.getColumnIndexOrThrow(key)));
					key = "phonefree";
                    i.putExtra(key, airline.getString(airline.getColumnIndexOrThrow(key)));
					key = "phoneother";
                    i.putExtra(key, airline.getString(airline.getColumnIndexOrThrow(key)));
				}
			    airline.close();
			}
        } catch (Exception e) {
            Log.d(LOG_TAG, "exception retrieving airline from database", e);
        } finally {
        	mDbHelper.closeRead();
        }
		startActivity(i);
	}

	/**
	 * Builds a title-less dialog listing trips from TripChooser; a tap on a row arrives at
	 * onItemClick, which closes it and saves the flight.
	 */
	public void handleSaveFlightAction() {
        Log.d(LOG_TAG, "handleSaveFlightAction()");
        mTripListAdapter = new TripChooser().getTripListAdapter(mCtx, R.layout.tripchooser_row_tablet);
        mTripSelectionDialog = new Dialog(mCtx, R.style.Dialog);
        mTripSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTripSelectionDialog.setContentView(R.layout.dialog_listview_title);
        ListView list = (ListView)mTripSelectionDialog.findViewById(R.id.list);
        list.setAdapter(mTripListAdapter);
        list.setOnItemClickListener(this);
        mTripSelectionDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTripSelectionDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // A dialog button index is treated as a list position in the trip adapter.
	    handleTripDialogSelection(which);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mTripSelectionDialog != null) mTripSelectionDialog.dismiss();
        handleTripDialogSelection(position);
	}
	
	/*
	 * user has selected a trip from the choose trip dialog or
	 * indicated a desire to create a new trip. Add the selected
	 * flight to the appropriate trip.
	 */
	protected void handleTripDialogSelection(int selected) {
		long tripRowId;
		String rowId = (String) ((HashMap) mTripListAdapter.getItem(selected)).get("_id");
		tripRowId = addToTrip(Long.valueOf(rowId).longValue());
        mListener.onAddFlightToTrip(tripRowId);
	}
	
	/**
	 * rowId -1 creates a new trip named after the arrival city and state, dated from the flight,
	 * containing this flight. Any other value adds the flight to that trip. Both paths then
	 * register for alerts. If trip creation throws, -1 is returned unchanged.
	 */
	private long addToTrip(long rowId) {
        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
        if (rowId == -1L) {
			try {
				Vector<ContentValues> flightsContent = null;
				if ((mFlight != null) && (mFlight.mAirline != null)) {
					flightsContent = new Vector<ContentValues>();
					ContentValues flightContent = new ContentValues();
					flightContent = mFlight.populateContentValues(flightContent);
					flightsContent.add(flightContent);
				}
				dbHelper.open();
		        String tripName = dbHelper.fetchAirportCityState(mFlight.mArriveAirport);
		        Date departCompare = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
                // The parsed departure compare date is passed with the scheduled departure to
                // getDateFromSchedDepart, and its result replaces it.
                departCompare = FlightViewDbHelper.getDateFromSchedDepart(mFlight.mSchedDepart, departCompare);
		        // Both dates are moved to 23:59:59 of their day in local time, so that, for
		        // example, a 2:15 PM arrival counts to the end of that day in the trip range.
		        departCompare.setHours(23);
		        departCompare.setMinutes(59);
		        departCompare.setSeconds(59);
                Date arriveCompare = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);
                arriveCompare.setHours(23);
                arriveCompare.setMinutes(59);
                arriveCompare.setSeconds(59);
                // A null row id is passed as -1.
                HashMap<String, String> newDates = dbHelper.calculateTripDates((mRowId == null ? -1L
                        : mRowId.longValue()), departCompare, arriveCompare, true, false, null);
                String startDate = newDates.get("startdate");
                String endDate = newDates.get("enddate");
				ContentValues content = new ContentValues();
				content.put("name", tripName);
				content.put("startdate", startDate);
				content.put("enddate", endDate);
				rowId = dbHelper.createTrip(content, flightsContent, mCreateTripHandler);
				registerForAlert();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception creating a new trip", e);
			} finally {
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		} else {
			try {
    			ContentValues content = new ContentValues();
    			content.put("trip", Long.valueOf(rowId));
    			content = mFlight.populateContentValues(content);
    			dbHelper.open();
    			dbHelper.createFlight(content, mAddFlightToTripHandler);
				registerForAlert();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception saving flight to trip", e);
            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
		return rowId;
	}
	
	/**
	 * Enables push alerts for the current flight, but only on devices that Util reports as
	 * GCM-capable.
	 */
	protected void registerForAlert() {
		if (Util.isGCMCapable(mCtx)) {
			Log.d(TAG, "saveState() - enabling alerts for acid="+mFlight.mAirline+mFlight.mFlightNumber);
			FNASRegistrar.enableAlert(mCtx, mFlight);
		}
	}
	
    /**
     * Copies the whole notes text into mNewNotes on every change; the before and after callbacks
     * have no work to do.
     */
    class NotesTextChangedListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mNewNotes = s.toString();
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
    }

	/**
	 * Writes "_id" only when set, which matches the containsKey checks on restore. The flight's
	 * fields go in through populateBundle, and the offline flag when known.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mRowId != null) {
			outState.putLong("_id", mRowId);
		}
        if (mFlight != null) {
            outState = mFlight.populateBundle(outState);
        }
        if (mOffline != null) {
			outState.putBoolean("offline", mOffline);
		}
	}

	/**
	 * Dismisses any dialog and drops the database helper before detaching listeners; a redraw
	 * without a view after this forces back instead of querying.
	 */
	@Override
    public void onDestroy() {
        destroyProgress(mProgress);
        mDbHelper = null;
        cleanup();
        super.onDestroy();
    }

    /**
     * Pending edits are saved first, while mFlight and mRowId still hold the paused flight. The
     * timer is then stopped so no refresh runs while paused, and listeners are detached.
     */
    @Override
    public void onPause() {
        saveNotes();
        destroyProgress(mProgress);
        destroyTimer();
        cleanup();
        super.onPause();
    }

    /**
     * Writes notes and alert to the flight's row only when it is saved, the stored notes and alert
     * are non-null, and either one differs from the pending value. When the alert value changed on
     * a GCM-capable device, push alerts are switched to match; for example, stored "1" unchecked
     * to "0" updates the row and disables the alert.
     */
    private void saveNotes() {
        if ((mFlight != null) && (mNewNotes != null) && (mFlight.mNotes != null) && (mFlight.mAlert != null)
                && (mRowId != null) && (!mNewNotes.equals(mFlight.mNotes) || !(mNewAlert.equals(mFlight.mAlert)))) {
			String oldAlert = mFlight.mAlert;
            mFlight.mNotes = mNewNotes;
            mFlight.mAlert = mNewAlert;
            ContentValues content = new ContentValues();
            content.put("_id", mRowId);
            content.put("notes", mNewNotes);
            content.put("alert", mNewAlert);
            try {
                mDbHelper.open();
                mDbHelper.updateFlight(content, mUpdateFlightHandler);
            } catch (Exception e) {
                Log.e(LOG_TAG, "exception retrieving airline name", e);
            } finally {
                mDbHelper.close();
            }
            if (Util.isGCMCapable(mCtx) && !mNewAlert.equals(oldAlert)) {
            	if (mNewAlert.equals("1")) {
	        		Log.d("SingleFlight", "updateFlight() - enabling c2dm alert for: "+mFlight.mAirline+mFlight.mFlightNumber);
	    			FNASRegistrar.enableAlert(mCtx, mFlight);
            	} else {
            		Log.d("SingleFlight", "updateFlight() - disabling c2dm alert for: "+mFlight.mAirline+mFlight.mFlightNumber);
	    			FNASRegistrar.disableAlert(mCtx, mFlight);
            	}
            }
        }
    }
    
    /**
     * Detaches click listeners from views found through the activity rather than this fragment's
     * view, covering both the elite and plain weather layout ids. It also clears the drawable
     * callback on the airscape view.
     */
    protected void cleanup() {
		if (mCtx != null) {
			View statusBarLayout = mCtx.findViewById(R.id.statusbar);
			if (statusBarLayout != null) {
				statusBarLayout.setOnClickListener(null);
			}
            if (mDetailsText != null) {
                mDetailsText.setOnClickListener(null);
                mDetailsText = null;
            }
            View departAirportLayout = mCtx.findViewById(R.id.elite_departairportlayout);
            if (departAirportLayout != null) {
                departAirportLayout.setOnClickListener(null);
			}
            View arriveAirportLayout = mCtx.findViewById(R.id.elite_arriveairportlayout);
            if (arriveAirportLayout != null) {
                arriveAirportLayout.setOnClickListener(null);
            }
			View divertAirportLayout = mCtx.findViewById(R.id.divertairportlayout);
			if (divertAirportLayout != null) {
				divertAirportLayout.setOnClickListener(null);
			}
			View recoverAirportLayout = mCtx.findViewById(R.id.recoverairportlayout);
			if (recoverAirportLayout != null) {
				recoverAirportLayout.setOnClickListener(null);
			}
			View arriveAirport2Layout = mCtx.findViewById(R.id.arriveairport2layout);
			if (arriveAirport2Layout != null) {
				arriveAirport2Layout.setOnClickListener(null);
			}
            View arriveWeatherLayout = mCtx.findViewById(R.id.elite_arriveweatherlayout);
            if (arriveWeatherLayout != null) {
                arriveWeatherLayout.setOnClickListener(null);
            }
            arriveWeatherLayout = mCtx.findViewById(R.id.arriveweatherlayout);
			if (arriveWeatherLayout != null) {
				arriveWeatherLayout.setOnClickListener(null);
			}
            View departWeatherLayout = mCtx.findViewById(R.id.elite_departweatherlayout);
            if (departWeatherLayout != null) {
                departWeatherLayout.setOnClickListener(null);
            }
            departWeatherLayout = mCtx.findViewById(R.id.departweatherlayout);
			if (departWeatherLayout != null) {
				departWeatherLayout.setOnClickListener(null);
			}
            Util.clearDrawableCallback(mCtx, R.id.airscape);
        }
    }


	public UtilFlight getFlight() {
		return mFlight;
	}

    /**
     * Runs on the Timer thread and only posts message 0, so the refresh itself happens on the
     * handler's thread.
     */
    private class FlightRefreshTimerTask extends TimerTask {
        @Override
        public void run() {
        	Log.d(LOG_TAG, "FlightRefreshTimerTask.run()");
            mTimerHandler.sendEmptyMessage(0);
        }
    }

}
