/*
 * Shows and edits the user's profile: first and last name, home, an offers opt-in, email
 * addresses, home airport and preferred airline. Each field has a Received value (the last stored
 * or server-confirmed state) and an Edited value (the user's in-progress input), and mEditMode
 * decides which one loadView shows. On resume the activity fills the Received values from stored
 * preferences, builds the view and starts a timer whose task repeatedly sends a profile request
 * answered through mHandler. The edit menu item starts an action mode and fetches the profile
 * through mGetHandler. The action mode's save item sends the field values with message code 3 to
 * mUpdateHandler, which writes them to preferences and leaves edit mode.
 */
package com.belnovia.flightview_free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity shares the static SearchType value with the search flow: a field's focus or lookup
 * icon sets it, and setLookupSelection reads it to decide which field a returned selection fills.
 */
public class Profile extends BaseSherlockActivity 
{
	private static final String TAG = Profile.class.getSimpleName();
	/**
	 * An intent with this action is handled in handleIntent, and its data string is applied as the
	 * lookup selection.
	 */
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
	public static final String LOOKUP_SELECTION = "lookup_selection";
	// request ID
	private static final int SEARCH_RESULT = 1;

	// common
	private Context mCtx = null;
	/**
	 * Received values hold the last known stored state and are shown whenever mEditMode is false;
	 * onResume and the handlers refill them from preferences.
	 */
	private String mFirstReceived = "";
	private String mLastReceived = "";
	private String mHomeReceived = "";
	private boolean mAllowOffersReceived = false;
	private String mEmailReceived = "";
	private String mAlternatesReceived = "";
	private String mAirportReceived = "";
	private String mAirlineReceived = "";
	
	
	// edit
	private boolean mEditMode = false;
	/**
	 * Edited values are a snapshot of on-screen input taken before loadView rebuilds the layout,
	 * so typed text survives the rebuild; onCreate also restores them from saved instance state.
	 */
	private String mFirstEdited = "";
	private String mLastEdited = "";
	private String mHomeEdited = "";
	private boolean mAllowOffersEdited = false;
	private String mAirportEdited = "";
	private String mAirlineEdited = "";

	/**
	 * These view references are looked up again on every loadView call, because setContentView
	 * replaces the whole view tree.
	 */
	private EditText mFirstEdit = null;
	private EditText mLastEdit = null;
	private ToggleButton mAllowOffersToggleButton = null;
	private TextView mEmailText = null;
	private TextView mAlternateEmailsText = null;
	private SlashDashAutoCompleteTextView mAirlines = null;
	private SlashDashAutoCompleteTextView mAirports = null;
	private SlashDashAutoCompleteTextView mHomes = null;
	
	/**
	 * Suggestion lists are built once per activity instance and reused by every later loadView:
	 * airports and airlines come from the database, homes from a string array resource.
	 */
	private List<Map<String,String>> mAirlinesList = null;
	private List<Map<String,String>> mAirportsList = null;
	private List<Map<String,String>> mHomesList = null;
	
	ActionMode mActionMode = null;

	/**
	 * A single dialog reference is shared by the read and update progress dialogs, so whichever
	 * was shown last is the one dismissed.
	 */
	private ProgressDialog mProgress = null;
	private UserDbApi mGetProfile = null;
	private UserDbApi mSetProfile = null;
	
	// refresh
	private Timer mTimer = null;
	
	/**
	 * The null check keeps a second timer from being created if onResume runs again without
	 * onPause. The first time is set one interval before now; with an interval of 60 seconds it is
	 * 60 000 ms earlier than the current clock, and the same interval in milliseconds is the
	 * period.
	 */
	private void createTimer() {
		Log.i(TAG, "create timer - begin");
		if(mTimer == null) {
			final Util.FVPreferences prefs = Util.readPreferences(mCtx);
			Date firstTime = new Date();
			firstTime.setTime(firstTime.getTime() - (long)(prefs.mProfileAttemptIntervalMinimumSeconds * 1000));
			mTimer = Util.createRefreshTimer(new ProfileTimerTask(), firstTime, 
					(long)(prefs.mProfileAttemptIntervalMinimumSeconds * 1000));
		}
		Log.i(TAG, "create timer - end");
	}
	
	/**
	 * The timer is cancelled, its queue purged and the field cleared, so the next createTimer
	 * builds a fresh timer.
	 */
	private void destroyTimer() {
		if(mTimer != null) {
			Log.i(TAG, "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * The task runs on the java.util.Timer background thread; the request that refresh starts
	 * reports back through mHandler.
	 */
	private class ProfileTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.i(TAG, "refreshing via timer");
			refresh();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// mCtx must be set before the restore below, because the database helper is built from it.
		mCtx = this;

		// Airport and airline were saved as the displayed text and are passed through the database
		// display-name lookups here; a null or empty saved value leaves the Edited field as "". No
		// layout is set in this method; loadView does that from onResume.
		if(savedInstanceState != null) {
			final String keyEditMode = "editmode";
			if(savedInstanceState.containsKey(keyEditMode)) {
				mEditMode = savedInstanceState.getBoolean(keyEditMode);
			}
			final String keyFirst = "first";
			if(savedInstanceState.containsKey(keyFirst)) {
				mFirstEdited = savedInstanceState.getString(keyFirst);
			}
			final String keyLast = "last";
			if(savedInstanceState.containsKey(keyLast)) {
				mLastEdited = savedInstanceState.getString(keyLast);
			}
			final String keyHome = "home";
			if(savedInstanceState.containsKey(keyHome)) {
				mHomeEdited = savedInstanceState.getString(keyHome);
			}
			final String keyOptIn = "optin";
			if(savedInstanceState.containsKey(keyOptIn)) {
				mAllowOffersEdited = savedInstanceState.getBoolean(keyOptIn);
			}
			// One helper is opened for both lookups and closed after them.
			final FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
			final String keyAirport = "airport";
			if(savedInstanceState.containsKey(keyAirport)) {
				final String airport = savedInstanceState.getString(keyAirport);
				if(airport != null && ! airport.equals("")) {
					mAirportEdited = dbHelper.fetchAirportDisplayName(airport);
				}
			}
			final String keyAirline = "airline";
			if(savedInstanceState.containsKey(keyAirline)) {
				final String airline = savedInstanceState.getString(keyAirline);
				if(airline != null && ! airline.equals("")) {
					mAirlineEdited = dbHelper.fetchAirlineDisplayName(airline);
				}
			}
			dbHelper.close();
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * The request uses caller "ViewProfile" and message code 2, and its answer goes to mHandler.
	 * The UserDbApi object is not stored, so mGetProfile does not refer to it and the
	 * progress-dialog cancel cannot stop it.
	 */
	private void refresh() {
		// Get the profile info
		final Bundle getParams = new Bundle();
		getParams.putString("_Caller", "ViewProfile");
		new UserDbApi(mCtx, mHandler, 2, getParams);
	}
	
	@Override 
	protected void onResume() 
	{
		// The timer is started first; on each resume the displayed values are then reloaded from
		// preferences, discarding any Received values from before the pause.
		createTimer();
		// fetch this info from the preferences
		final Util.FVPreferences prefs = Util.readPreferences(mCtx);
		
		mFirstReceived = prefs.mFirst;
		mLastReceived = prefs.mLast;
		mHomeReceived = prefs.mHome;
		mAllowOffersReceived = prefs.mAllowOffers;
		mEmailReceived = prefs.mEmail;
		mAlternatesReceived = prefs.mAlternateEmails;
		if(mAlternatesReceived != null) {
			// This code sorts them for display purposes only. It does not affect
			// the order when stored.
			final String[] alternates = mAlternatesReceived.split(", ");
			final List<String> altList = new ArrayList<String>();
			int i = 0;
			while(i < alternates.length) {
				altList.add(alternates[i]);
				++i;
			}
			Collections.sort(altList);
			mAlternatesReceived = "";
			i = 0;
			while(i < altList.size()) {
				if(i != 0) {
					mAlternatesReceived = mAlternatesReceived + ", ";
				}
				mAlternatesReceived = mAlternatesReceived + altList.get(i);
				++i;
			}
		}
		mAirportReceived = prefs.mAirport;
		mAirlineReceived = prefs.mAirline;

		// The view is built from stored values first, so the fields show something while the
		// server request is pending.
		loadView();
		refresh();
		super.onResume();
	}
	
	@Override 
	protected void onPause() 
	{
		// Stopping the timer here means no refresh requests are sent while the activity is paused.
		destroyTimer();
		super.onPause(); 
	}

	/**
	 * Rebuilds the whole screen from the current fields. It is called from onResume, each
	 * handler's success path, handleEdit and the end of the action mode, and each call re-creates
	 * adapters and listeners and re-runs handleIntent on the current intent.
	 */
	private void loadView() 
	{
		setContentView(R.layout.profile);

		final ActionBar ab = getSupportActionBar();
		if(ab != null) {
			setupActionBar(ab, "My Profile", true, true);
		}
		
		// set the EditText fields to the values retrieved
		mFirstEdit = (EditText)findViewById(R.id.firstname);
		// In edit mode the snapshot of the user's input is shown; otherwise the stored value is
		// shown.
		if(mEditMode) {
			mFirstEdit.setText(mFirstEdited);
		}else {
			mFirstEdit.setText(mFirstReceived);
		}

		mLastEdit = (EditText)findViewById(R.id.lastname);
		if(mEditMode) {
			mLastEdit.setText(mLastEdited);
		}else {
			mLastEdit.setText(mLastReceived);
		}

		mAllowOffersToggleButton = (ToggleButton)findViewById(R.id.optin);
		mAllowOffersToggleButton.setEnabled(mEditMode);
		if(mEditMode) {
			mAllowOffersToggleButton.setChecked(mAllowOffersEdited);
		}
		else {
			mAllowOffersToggleButton.setChecked(mAllowOffersReceived);
		}

		mEmailText = (TextView)findViewById(R.id.email);
		// Both email fields always show Received values and have no edit path here; alternates
		// change only through ManageEmails and are reloaded on the next onResume.
		mEmailText.setText(mEmailReceived);
		
		mAlternateEmailsText = (TextView)findViewById(R.id.alternates);
		mAlternateEmailsText.setText(mAlternatesReceived);

		
		// The user can hit enter instead of choosing an item in the list.  We
		// handle this here.
		TextView.OnEditorActionListener enterToValidate = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId == EditorInfo.IME_NULL)
				{
					// select the top item in the list
					if (event.getAction() == KeyEvent.ACTION_UP) {
						final AutoCompleteTextView auto = (AutoCompleteTextView)v;
						auto.setListSelection(0);
					}
					
					return true;
				}
				return false;
			}
		};
		
		// One helper is reused below, opened and closed around each query.
		final FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		
		if(mAirportsList == null) {
			dbHelper.open();
			mAirportsList = dbHelper.fetchAllAirportSearchnamesList();
			dbHelper.close();
		}
		// Each row map's "searchname" entry is shown in the single text view of the built-in list
		// item.
		final String[] from = new String[]{"searchname"};
		final int[] to = new int[]{android.R.id.text1};
		final SimpleAdapter airportsAdapter = new SimpleAdapter(this, mAirportsList, 
        		android.R.layout.simple_list_item_1,
                from,
                to);
		mAirports = (SlashDashAutoCompleteTextView)findViewById(R.id.airport);
		mAirports.setHint(R.string.homeairportoptional);
		mAirports.setAdapter(airportsAdapter);
		mAirports.setOnEditorActionListener(enterToValidate);
		mAirports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mAirports.setListSelection(position);
				mAirports.dismissDropDown();
			}
		});
		// Focus sets search type 2, so a search started while this field has focus fills the
		// airport in setLookupSelection.
		mAirports.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					SearchType.setValue(2);
				}
			}
		});
		
		final ImageView airportLookup = (ImageView)findViewById(R.id.airportLookup);
		if(airportLookup != null) {
			airportLookup.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The lookup icon works only in edit mode. The current input is snapshotted
					// first, because after the search the activity resumes and loadView rebuilds
					// the fields from the Edited values.
					if(mEditMode) {
						SearchType.setValue(2);
						saveEditedFields();
						Profile.this.onSearchRequested();
					}
				}
			});
		}
		
		// The stored airport code is turned into its display name before it is shown; an empty or
		// null value skips the database.
		String airportToSet = mAirportReceived;
		if(mEditMode) {
			airportToSet = mAirportEdited;
		}
		if(airportToSet != null && ! airportToSet.equals("")) {
			dbHelper.open();
			airportToSet = dbHelper.fetchAirportDisplayName(airportToSet);
			dbHelper.close();
		}

		// This sets the text without opening the suggestion list, and it also requests focus on
		// the field.
		setSelectionAndClearDropDown(mAirports, airportToSet);
		
		if(mAirlinesList == null) {
			dbHelper.open();
			mAirlinesList = dbHelper.fetchAllAirlineSearchnamesList();
			dbHelper.close();
		}
		final String[] from1 = new String[]{"searchname"};
		final int[] to1 = new int[]{android.R.id.text1};
		final SimpleAdapter airlinesAdapter = new SimpleAdapter(this, mAirlinesList, 
        		android.R.layout.simple_list_item_1,
                from1,
                to1);
		mAirlines = (SlashDashAutoCompleteTextView)findViewById(R.id.airline);
		mAirlines.setHint(R.string.favoriteairlineoptional);
		mAirlines.setAdapter(airlinesAdapter);
		mAirlines.setOnEditorActionListener(enterToValidate);
		mAirlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mAirlines.setListSelection(position);
				mAirlines.dismissDropDown();
			}
		});
		// Search type 0 marks the airline field; setLookupSelection also resets to 0 after each
		// selection.
		mAirlines.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					SearchType.setValue(0);
				}
			}
		});

		final ImageView airlineLookup = (ImageView)findViewById(R.id.airlineLookup);
		if(airlineLookup != null) {
			airlineLookup.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mEditMode) {
						SearchType.setValue(0);
						saveEditedFields();
						Profile.this.onSearchRequested();
					}
				}
			});
		}
		
		// The airline follows the same Received/Edited choice and display-name conversion as the
		// airport.
		String airlineToSet = mAirlineReceived;
		if(mEditMode) {
			airlineToSet = mAirlineEdited;
		}
		if(airlineToSet != null && ! airlineToSet.equals("")) {
			dbHelper.open();
			airlineToSet = dbHelper.fetchAirlineDisplayName(airlineToSet);
			dbHelper.close();
		}

		setSelectionAndClearDropDown(mAirlines, airlineToSet);

		// Each home entry is wrapped in a one-key map under "searchname", so the same adapter
		// layout as the airport and airline lists can show it.
		final String[] homeEntries = getResources().getStringArray(R.array.home_entries);
		if(mHomesList == null) {
			mHomesList = new ArrayList<Map<String,String>>();
			int i = 0;
			while(i < homeEntries.length) {
				final Map<String,String> hash = new HashMap<String,String>();
				hash.put("searchname", homeEntries[i]);
				mHomesList.add(hash);
				++i;
			}
		}
		final String[] from2 = new String[]{"searchname"};
		final int[] to2 = new int[]{android.R.id.text1};
		final SimpleAdapter homesAdapter = new SimpleAdapter(this, mHomesList, 
        		android.R.layout.simple_list_item_1,
                from2,
                to2);
		mHomes = (SlashDashAutoCompleteTextView)findViewById(R.id.home);
		mHomes.setHint(R.string.home);
		mHomes.setAdapter(homesAdapter);
		mHomes.setOnEditorActionListener(enterToValidate);
		mHomes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mHomes.setListSelection(position);
				mHomes.dismissDropDown();
			}
		});
		// Search type 4 is set for home, but setLookupSelection has no case for 4, so a returned
		// selection falls to its default branch and changes no field.
		mHomes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					SearchType.setValue(4);
				}
			}
		});
		
		final ImageView homeLookup = (ImageView)findViewById(R.id.homeLookup);
		if(homeLookup != null) {
			homeLookup.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mEditMode) {
						SearchType.setValue(4);
						saveEditedFields();
						Profile.this.onSearchRequested();
					}
				}
			});
		}
		
		// Home is shown as stored, with no database conversion.
		String homeToSet = mHomeReceived;
		if(mEditMode) {
			homeToSet = mHomeEdited;
		}
		setSelectionAndClearDropDown(mHomes, homeToSet);
		
		// manage emails
		final View manageEmailsLayout = findViewById(R.id.manageemailslayout);
		// The alternates text shown here is recomputed in onResume after returning from
		// ManageEmails.
		manageEmailsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent i = new Intent(mCtx, ManageEmails.class);
				startActivity(i);
			}
		});
		
		// change password
		final View changePasswordLayout = findViewById(R.id.changepasswordlayout);
		if(changePasswordLayout != null) {
			changePasswordLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Intent i = new Intent(mCtx, ChangePassword.class);
					startActivity(i);
				}
			});
			// The change-password row is visible only when preferences record that a password is
			// defined.
			final Util.FVPreferences prefs = Util.readPreferences(mCtx);
			if(prefs.mPasswordDefined) {
				changePasswordLayout.setVisibility(View.VISIBLE);
			}
			else {
				changePasswordLayout.setVisibility(View.GONE);
			}
		}

		// Editing and focus follow mEditMode on every field.
		if(mFirstEdit != null) {
			mFirstEdit.setEnabled(mEditMode);
			mFirstEdit.setFocusable(mEditMode);
		}
		if(mLastEdit != null) {
			mLastEdit.setEnabled(mEditMode);
			mLastEdit.setFocusable(mEditMode);
		}
		if(mHomes != null) {
			mHomes.setEnabled(mEditMode);
			mHomes.setFocusable(mEditMode);
		}
		if(mAllowOffersToggleButton != null) {
			mAllowOffersToggleButton.setEnabled(mEditMode);
			mAllowOffersToggleButton.setFocusable(mEditMode);
		}
		if(mAirports != null) {
			mAirports.setEnabled(mEditMode);
			mAirports.setFocusable(mEditMode);
		}
		if(mAirlines != null) {
			mAirlines.setEnabled(mEditMode);
			mAirlines.setFocusable(mEditMode);
		}
		
		// In view mode focus is cleared, because setSelectionAndClearDropDown requested focus on
		// each field and the last one would otherwise keep it.
		if(! mEditMode) {
			mFirstEdit.clearFocus();
			mLastEdit.clearFocus();
			mHomes.clearFocus();
			mAllowOffersToggleButton.clearFocus();
			mAirports.clearFocus();
			mAirlines.clearFocus();
		}
		
		// Check to see if we are supposed to handle a search
		handleIntent(getIntent());
		
		// Called at the end of every rebuild, after the intent has been handled.
		Util.displayControlMessages(this);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	   
	@Override
    protected void onNewIntent(Intent intent) {
		// The new intent is stored so that later getIntent calls from loadView see it rather than
		// the old one.
		setIntent(intent);
	    handleIntent(intent);
	}
	
    /**
     * A search action forwards the query to SearchResults for a result, and a selected action
     * applies the data string. In both cases the intent is cleared so the handleIntent call inside
     * each later loadView does not repeat it. A null intent does nothing.
     */
    protected void handleIntent(Intent intent) {
    	if(intent != null) {
			Log.d(TAG, "handling intent: " + intent.getAction());
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            String query = intent.getStringExtra(SearchManager.QUERY);
	            Intent searchIntent = new Intent(this, SearchResults.class);
	            searchIntent.putExtra(SearchManager.QUERY, query);
	            setIntent(null);
	            Log.d(TAG, "starting search results activity with search string: " + query);
	            startActivityForResult(searchIntent, SEARCH_RESULT);
	        }else {
	        	if(ACTION_SEARCH_SELECTED.equals(intent.getAction())) {
	        		setLookupSelection(intent.getDataString());
	    			setIntent(null);
	        	}
	        }
    	}
    }
    
    /**
     * No result data is read here; in this class a selection is applied only through
     * ACTION_SEARCH_SELECTED in handleIntent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The static search type chooses the target field: 0 fills the airline and 2 the airport. A
     * null or empty selection changes nothing. The keyboard is always hidden afterwards, and the
     * type is reset to 0.
     */
    protected void setLookupSelection(String selection) {
    	Log.d(TAG, "search suggestion selected: " + selection);
		if(selection != null && ! selection.equals("")) {
			switch(SearchType.getValue()) {
			case 0:
				// airlines
				mAirlineEdited = selection;
				setSelectionAndClearDropDown(mAirlines, selection);
				break;
			case 2:
				// airports
				mAirportEdited = selection;
				setSelectionAndClearDropDown(mAirports, selection);
				break;
			default:
				break;
			}
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SearchType.setValue(0);
    }
	
	/**
	 * Airport and airline are saved as displayed text; onCreate reads the editmode, first, last,
	 * home, optin, airport and airline keys back. This needs loadView to have run, because every
	 * view reference is dereferenced.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		// Save UI state changes to the savedState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedState.putBoolean("editmode", mEditMode);
		savedState.putString("first", mFirstEdit.getText().toString());
		savedState.putString("last", mLastEdit.getText().toString());
		savedState.putString("home", mHomes.getText().toString());
		savedState.putBoolean("optin", mAllowOffersToggleButton.isChecked());
		savedState.putString("email", mEmailText.getText().toString());
		savedState.putString("airline", mAirlines.getText().toString());
		savedState.putString("airport", mAirports.getText().toString());
		
		// super.onSaveInstanceState() will save the layout state.
		super.onSaveInstanceState(savedState);
	}

	/**
	 * The adapter is detached while the text is set so that filtering does not pop up a drop-down.
	 * It is reattached through the matching cast; an adapter that is neither SimpleAdapter nor
	 * ArrayAdapter is left detached.
	 */
	private void setSelectionAndClearDropDown(AutoCompleteTextView textView, String selection) {
		// Set the adapter to null so we don't get a drop-down when we set the text.
		final ListAdapter adapter = textView.getAdapter();
		textView.setAdapter((SimpleAdapter)null);
		textView.setText(selection);
		textView.requestFocus();
		if(adapter instanceof SimpleAdapter) {
			textView.setAdapter((SimpleAdapter)adapter);
		}
		else if(adapter instanceof ArrayAdapter<?>) {
			textView.setAdapter((ArrayAdapter<?>)adapter);
		}
	}
	
	/**
	 * Copies current view contents into the Edited values; the views must already be bound by
	 * loadView.
	 */
	void saveEditedFields() {
		mFirstEdited = mFirstEdit.getText().toString();
		mLastEdited = mLastEdit.getText().toString();
		mHomeEdited = mHomes.getText().toString();
		mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
		mAirportEdited = mAirports.getText().toString();
		mAirlineEdited = mAirlines.getText().toString();
	}
	
	// callback for the profile refresh
	private Handler mHandler = new Handler() {
		// Handles the timer and resume refreshes (code 2). This handler is created on the thread
		// that builds the activity, so it runs there even when the request was started from the
		// timer thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// The shared dialog is dismissed only when neither the edit fetch nor the update
				// is still running, because a periodic refresh can finish while one of them is
				// pending.
				if(mProgress != null && !(mGetProfile != null && mGetProfile.isRunning())
						&& !(mSetProfile != null && mSetProfile.isRunning())) {
					mProgress.dismiss();
				}
				final UserDbApi params = (UserDbApi) msg.obj;
				// Success needs arg1 equal to 1 and an uncancelled request. The Received values
				// are then re-read from preferences; the alternate emails are not reloaded on this
				// path.
				if ((msg.arg1 == 1) && (!params.isCancelled())) { // success						
					final Util.FVPreferences prefs = Util.readPreferences(mCtx);
					mFirstReceived = prefs.mFirst;
					mLastReceived = prefs.mLast;
					mHomeReceived = prefs.mHome;
					mAllowOffersReceived = prefs.mAllowOffers;
					mEmailReceived = prefs.mEmail;

					mAirportReceived = prefs.mAirport;
					mAirlineReceived = prefs.mAirline;
					// In edit mode the current input is snapshotted first, so the rebuild keeps
					// what the user has typed instead of replacing it with stored values.
					if(mEditMode) {
						saveEditedFields();
					}
					loadView();
					
				} 
				else {
					// Failure code 102 goes to Login with the login dialog and 305 with the
					// unknown-user dialog; any other failure is ignored here.
					if(msg.arg2 == 102) {
						// the user needs to log in: return to the Login activity
						final Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(i);
					}
					else if(msg.arg2 == 305) {
						// unknown user: return to the Login activity
						final Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(i);
					}
				}
				break;
			}
		}
	};

    /**
     * Answers the edit fetch started by handleEdit. On success both Edited and Received are set
     * from preferences, so the edit fields start from fresh values and focus moves to the airport
     * field.
     */
    private Handler mGetHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 2:
    			if(mProgress != null) {
    				mProgress.dismiss();
    			}
    			final UserDbApi params = (UserDbApi) msg.obj;
    			if ((msg.arg1 == 1) && (!params.isCancelled())) { // success
    				mEditMode = true;
    				final Util.FVPreferences prefs = Util.readPreferences(mCtx);

    				mFirstEdited = prefs.mFirst;
    				mFirstReceived = mFirstEdited;
    				mLastEdited = prefs.mLast;
    				mLastReceived = mLastEdited;
    				mHomeEdited = prefs.mHome;
    				mHomeReceived = mHomeEdited;
    				mAllowOffersEdited = prefs.mAllowOffers;
    				mAllowOffersReceived = mAllowOffersEdited;

    				mAirportEdited = prefs.mAirport;
    				mAirportReceived = mAirportEdited;
    				mAirlineEdited = prefs.mAirline;
    				mAirlineReceived = mAirlineEdited;

    				loadView();
    				mAirports.requestFocus();
    			} 
    			else {
					if(msg.arg2 == 102) {
						// the user needs to log in: return to the Login activity
						final Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(i);
					}
					else if(msg.arg2 == 305) {
						// unknown user: return to the Login activity
						final Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(i);
					}
    			}
    			break;
    		}
    	}
    };

    /**
     * Answers the update sent by saveProfileChanges (code 3). On success the values are taken from
     * the request's own parameter bundle, stored in preferences and shown as the new Received
     * values.
     */
    private Handler mUpdateHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 3:
    			if(mProgress != null) {
    				mProgress.dismiss();
    			}
    			final UserDbApi params = (UserDbApi) msg.obj;
    			if ((msg.arg1 == 1) && (!params.isCancelled())) { // success

    				final Bundle p = params.getParams();
    				final Util.FVPreferences prefs = Util.readPreferences(mCtx);
    				mEmailReceived = p.getString("EmailAddress");
    				prefs.mEmail = mEmailReceived;
    				prefs.mPassword = p.getString("Password");
    				mFirstReceived = p.getString("FirstName");
    				prefs.mFirst = mFirstReceived;
    				mLastReceived = p.getString("LastName");
    				prefs.mLast = mLastReceived;
    				// "_Home" is read from the sent bundle; saveProfileChanges fills the home
    				// entries of that bundle through Util.createHomeBundle.
    				mHomeReceived = p.getString("_Home");
    				prefs.mHome = mHomeReceived;
    				// Only "Y" or "y" turns offers on; null, "" or any other value leaves it
    				// false.
    				mAllowOffersReceived = false;
    				final String allowOffers = p.getString("AllowOffers");
    				if(allowOffers != null && ! allowOffers.equals("")) {
    					if(allowOffers.toLowerCase().equals("y")) {
    						mAllowOffersReceived = true;
    					}
    				}
    				prefs.mAllowOffers = mAllowOffersReceived;
    				mAirlineReceived = p.getString("PreferredAirline");
    				prefs.mAirline = mAirlineReceived;
    				mAirportReceived = p.getString("HomeAirport");
    				prefs.mAirport = mAirportReceived;
    				
    				Util.writePreferences(mCtx, prefs);

    				// popup dialog saying it was successful
    				final AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
    				builder.setTitle("Update Successful")
    				.setMessage("Your profile has been updated.");

    				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int id) {
    						//do nothing
    					}
    				});
    				final AlertDialog dialog = builder.create();
    				dialog.show();
    				
    				// Edit mode is left and the view rebuilt after the dialog is shown.
    				mEditMode = false;
    				loadView();
    				
    			} 
    			else {
					if(msg.arg2 == 102) {
						// the user needs to log in: return to the Login activity
						final Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(i);
					}
					else if(msg.arg2 == 305) {
						// unknown user: return to the Login activity
						final Intent i = new Intent(mCtx, Login.class);
						i.putExtra("finish", true);
						i.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(i);
					}
					else {
						// Any failure code other than 102 or 305 shows an error dialog.
						Util.showInfoErrorDialog(Profile.this, "Unable to Update Profile", "Your changes were not successfully saved.  Please try again.");
					}
    			}
    			break;
    		}
    	}
    };

    /**
     * The save item sends the changes and finishes the mode. Finishing, by save or otherwise,
     * reaches onDestroyActionMode, which leaves edit mode and reloads the view with Received
     * values, so the Edited input is not shown after that.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

    	// Called when the action mode is created; startActionMode() was called
    	@Override
    	public boolean onCreateActionMode(ActionMode an_action_mode, Menu a_menu) {
    		// Inflate a menu resource providing context menu items
    		final MenuInflater inflater = an_action_mode.getMenuInflater();
    		inflater.inflate(R.menu.context_menu_save, a_menu);
    		return true;
    	}
    	// Called each time the action mode is shown. Always called after onCreateActionMode, but
    	// may be called multiple times if the mode is invalidated.
    	@Override
    	public boolean onPrepareActionMode(ActionMode an_action_mode, Menu a_menu){
    		// Nothing is changed in the menu, so false is returned.
    		return false; // Return false if nothing is done
    	}
    	
    	// Called when the user selects a contextual menu item
    	@Override
    	public boolean onActionItemClicked(ActionMode an_action_mode, MenuItem an_item) {
    		
    		switch (an_item.getItemId()) {
    		case R.id.context_menu_save:
                saveProfileChanges();
                an_action_mode.finish(); // Action picked, so close the action bar
    			return true;
    		default:
    			return false;
    		}
    	}
    	
    	// Called when the user exits the action mode
    	@Override
    	public void onDestroyActionMode(ActionMode an_action_mode){
    		mActionMode = null;
    		mEditMode = false;
    		loadView();
    	}
    };

	/**
	 * The dialog is skipped while the activity is finishing. It can be cancelled, and cancelling
	 * stops the edit fetch if it is still running.
	 */
	private void initGetProfileProgress() {
		if(! isFinishing()) {
			mProgress = ProgressDialog.show(this, "", 
					"Reading profile", true, true,
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mGetProfile != null && mGetProfile.isRunning()) {
						mGetProfile.stop();
					}
				}
			});
		}
	}
	
	/**
	 * Same as the read dialog, but cancelling stops the update request.
	 */
	protected void initSetProfileProgress() {
        if(! isFinishing()) {
            mProgress = ProgressDialog.show(this, "", 
                    "Updating profile", true, true,
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mSetProfile != null && mSetProfile.isRunning()) {
                        mSetProfile.stop();
                    }
                }
            });
        }
	}
	
	/**
	 * The edit_trip menu supplies the menu_edit_trip item that starts editing.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.edit_trip, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared helper handles the item first; the edit item forces true, and anything left
		// unhandled falls back to the base class.
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, Settings.class);

	    switch (item.getItemId()) {
	    case R.id.menu_edit_trip:
			handleEdit();
	        result = true;
	        break;
	    default:
	    }
	    if(! result) {
	    	result = super.onOptionsItemSelected(item);
	    }
	    
    	return result;
	}

	/**
	 * The order is: set the mode, start the action mode, show progress, start the fetch through
	 * mGetHandler, then snapshot the on-screen values so loadView shows them in editable fields
	 * while the fetch is pending.
	 */
	protected void handleEdit() {
		mEditMode = true;
		mActionMode = startActionMode(mActionModeCallback);
		
		initGetProfileProgress();
		final Bundle params = new Bundle();
		params.putString("_Caller", "EditProfile");
		mGetProfile = new UserDbApi(mCtx, mGetHandler, 2, params);
			
		mFirstEdited = mFirstEdit.getText().toString();
		mLastEdited = mLastEdit.getText().toString();
		mHomeEdited = mHomes.getText().toString();
		mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
		mAirportEdited = mAirports.getText().toString();
		mAirlineEdited = mAirlines.getText().toString();
		loadView();
		mAirports.requestFocus();
	}
	
	/**
	 * Values are read straight from the views, not from the Edited fields, and the created and
	 * updated timestamps are copied from preferences.
	 */
	protected void saveProfileChanges() {
		final Bundle params = new Bundle();
		final Util.FVPreferences prefs = Util.readPreferences(mCtx);
		params.putString("CreatedUtc", prefs.mCreatedUtc);
		params.putString("UpdatedUtc", prefs.mUpdatedUtc);
		
		if(mFirstEdit != null) {
			params.putString("FirstName", mFirstEdit.getText().toString());
		}
		if(mLastEdit != null) {
			params.putString("LastName", mLastEdit.getText().toString());
		}
		if(mHomes != null) {
			final String home = mHomes.getText().toString();
			params.putAll(Util.createHomeBundle(home));
		}
		if(mAllowOffersToggleButton != null) {
    		if(mAllowOffersToggleButton.isChecked()) {
    			params.putString("AllowOffers", "Y");
    		}
    		else {
    			params.putString("AllowOffers", "N");
    		}
		}
		if(mEmailText != null) {
			params.putString("EmailAddress", mEmailText.getText().toString());
		}
		if(mAirports != null) {
			String airport = mAirports.getText().toString(); 
			// Airport text of three or more characters is cut to its first three, uppercased, so
			// "lax xyz" becomes "LAX". Shorter text, including "", is sent as typed.
			if(airport != null && airport.length() >= 3) {
				airport = airport.substring(0, 3).toUpperCase();
			}
			params.putString("HomeAirport", airport);
		}
		
		if(mAirlines != null) {
			String airline = mAirlines.getText().toString();
			// Airline text of two or more characters is cut to its first two, uppercased; for
			// example "aal..." becomes "AA". Shorter text is sent as typed.
			if(airline != null && airline.length() >= 2) {
				airline = airline.substring(0, 2).toUpperCase();
			}
			params.putString("PreferredAirline", airline);
		}
		
		// Code 3 routes the answer to mUpdateHandler, which also reads these same parameters back
		// through getParams.
		mSetProfile = new UserDbApi(mCtx, mUpdateHandler, 3, params);

	}
	
	/**
	 * Hides the soft keyboard using each field's window token; loadView must have run, or these
	 * references are null.
	 */
	protected void closeKeyboard() {
		final InputMethodManager imm = (InputMethodManager)getSystemService(
			Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mAirports.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mAirlines.getWindowToken(), 0);
	}
}
