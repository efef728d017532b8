package com.belnovia.fragments.options;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.common.LocationHelper;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.SlashDashAutoCompleteTextView;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * view to confirm a user's signup profile
 * 
 */
@SuppressLint("HandlerLeak")
public class OptionsProfileConfirmFragment extends SherlockFragment {

	public static final String TAG = "options_profileconfirm";
	
	public static final String LOG_TAG = OptionsProfileConfirmFragment.class.getSimpleName();
	
	public static final String LOOKUP_SELECTION = "lookup_selection";
	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int SEARCH_RESULT = 1;	
	
	private Context mCtx;
	
	ProgressDialog mProgress = null;
	ProgressDialog mProgressLocation = null;
	private UserDbApi mSignupApi = null;
	private SlashDashAutoCompleteTextView mAirlines = null;
	private List<Map<String, String>> mAirlinesList = null;
	private SlashDashAutoCompleteTextView mAirports = null;
	private List<Map<String, String>> mAirportsList = null;
	private SlashDashAutoCompleteTextView mHomes = null;
	private List<Map<String, String>> mHomesList = null;
	protected HelpEventListener mListener = null;
	private EditText mFirstEdit = null;
	private EditText mLastEdit = null;
	private CheckBox mAllowOffersCheckBox = null;
	private TextView mEmailText = null;
	private ViewGroup mAlternatesGroup = null;
	private String mEmailReceived = "";
	private String mFirstEdited = "";
	private String mLastEdited = "";
	private String mHomeEdited = "";
	private boolean mAllowOffersEdited = false;
	private String mAirportEdited = "";
	private String mAirlineEdited = "";
	private List<String> mAlternatesReceived = new ArrayList<String>();
	private UserDbApi mGetProfile = null;
	private UserDbApi mSetProfile = null;
	private boolean mOffline = false;
	private boolean mSaved = false;
	private boolean mNoDialog = false;
	
	private Handler mLoadViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mProgressLocation != null) {
				mProgressLocation.dismiss();
			}
			// By the time the location arrives the view may be gone; loadView does nothing for a
			// null view.
			loadView(getView());
		}
	};
	
	private Timer mTimer = null;

	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// request finished
				if (mProgress != null) mProgress.dismiss();
				UserDbApi api = (UserDbApi)msg.obj;
				if (msg.arg1 == 1 && !api.isCancelled()) {
					// success
					getSavedProfile();
					// keep what the user has typed on the page
					saveEditedFields();
					loadView(getView());
				} else {
					if (msg.arg2 == 102) {
						// user not logged in
						Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
						mListener.onHelpItemSelected(27, "", 0);
					} else if (msg.arg2 == 305) {
						// user does not exist
						Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
						mListener.onHelpItemSelected(27, "", 0);
					}
				}
			}
		}
	};
	
	private Handler mGetHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// request finished
				if (mProgress != null) mProgress.dismiss();
				UserDbApi api = (UserDbApi)msg.obj;
				if (msg.arg1 == 1 && !api.isCancelled()) {
					// success
					// get values from Preferences
					Util.FVPreferences p = Util.readPreferences(mCtx);
					// Home and offers are not taken from preferences here. They keep the values
					// read from the page in getProfileFromAPI.
					mFirstEdited = p.mFirst;
					mLastEdited = p.mLast;
					mAirportEdited = p.mAirport;
					mAirlineEdited = p.mAirline;
					refresh();
					mAirports.requestFocus();
				} else {
					if (msg.arg2 == 102) {
						// user not logged in
						Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
						mListener.onHelpItemSelected(27, "", 0);
					} else if (msg.arg2 == 305) {
						// user does not exist
						Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
						mListener.onHelpItemSelected(27, "", 0);
					}
				}
			}
		}
	};
	
	private Handler mUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// request finished
				if (mProgress != null) mProgress.dismiss();
				UserDbApi api = (UserDbApi)msg.obj;
				if (msg.arg1 == 1 && !api.isCancelled()) {
					// success
					// get all values from bundle returned from API
					Bundle params = api.getParams();
					Util.FVPreferences p = Util.readPreferences(mCtx);
					// update local preferences
					mEmailReceived = params.getString("EmailAddress");
					p.mEmail = mEmailReceived;
					p.mPassword = params.getString("Password");
					mFirstEdited = params.getString("FirstName");
					p.mFirst = mFirstEdited;
					mLastEdited = params.getString("LastName");
					p.mLast = mLastEdited;
					mHomeEdited = params.getString("_Home");
					p.mHome = mHomeEdited;
					mAllowOffersEdited = false;
					// Offers are on only for "y" in any case. Null, empty or any other value
					// leaves them off.
					String y = params.getString("AllowOffers");
					if (y != null && !y.equals("")) {
						y = y.toLowerCase();
						if (y.equals("y")) {
							mAllowOffersEdited = true;
						}
					}
					p.mAllowOffers = mAllowOffersEdited;
					mAirlineEdited = params.getString("PreferredAirline");
					p.mAirline = mAirlineEdited;
					mAirportEdited = params.getString("HomeAirport");
					p.mAirport = mAirportEdited;
					// Everything the server returned, including the password, replaces the local
					// preferences.
					Util.writePreferences(mCtx, p);
					if (!mNoDialog) {
						Util.showInfoErrorDialog(getActivity(), "Update Successful", "Your profile has been updated.");
						mListener.onGoBack();
					}
				} else {
					if (msg.arg2==102) {
						// user not logged in
					} else if (msg.arg2==305) {
						// user does not exist
					} else if (!mNoDialog) {
						// Any other failure keeps the screen open, so the user can save again.
						Util.showInfoErrorDialog(getActivity(), "Unable to Update Profile", "Your changes were not successfully saved.  Please try again.");
						mSaved = false;
					}
					// exit anyway once logged out or unknown
					if (!mNoDialog && (msg.arg2==102 || msg.arg2==305)) mListener.onGoBack();
				}
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_options_profileconfirm, container, false);
		mCtx = getActivity();
	       
        return v;
    }
	
	@Override
	public void onAttach(Activity activity) {
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	        mListener = (HelpEventListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement HelpEventListener");
	    }
	    super.onAttach(activity);
	}

	public void getProfileFromAPI() {
		// call profile API
		Bundle params = new Bundle();
		params.putString("_Caller", "EditProfile");
		// The 2 passed here is the msg.what that mGetHandler matches.
		mGetProfile = new UserDbApi(mCtx, mGetHandler, 2, params);
		// set focus on airports field
		mAirports.requestFocus();
		// get values from page
		mFirstEdited = mFirstEdit.getText().toString();
		mLastEdited = mLastEdit.getText().toString();
		mHomeEdited = mHomes.getText().toString();
		mAllowOffersEdited = mAllowOffersCheckBox.isChecked();
		mAirportEdited = mAirports.getText().toString();
		mAirlineEdited = mAirlines.getText().toString();
		refresh();
	}
	
	public void saveProfile(boolean optout) {
		// Guards the save so it runs once at a time. A failed update clears mSaved, so the user can
		// save again; after success, later taps do nothing.
		if (!mSaved) {
			mSaved = true;
			// mNoDialog also tells mUpdateHandler to skip its success dialog and onGoBack, because
			// an opt-out already goes back at the end of this method.
			mNoDialog = optout;
			Bundle params = new Bundle();
			// start with previously saved timestamps
			Util.FVPreferences p = Util.readPreferences(mCtx);
			// The stored timestamps go into the bundle first, so the request carries them along
			// with the edited fields.
			params.putString("CreatedUtc", p.mCreatedUtc);
			params.putString("UpdatedUtc", p.mUpdatedUtc);
			// check fields on page
			if (mFirstEdit != null) params.putString("FirstName", mFirstEdit.getText().toString());
			if (mLastEdit != null) params.putString("LastName", mLastEdit.getText().toString());
			if (mHomes != null) {
				String home = mHomes.getText().toString();
				params.putAll(Util.createHomeBundle(home));
			}
			if (mAllowOffersCheckBox != null) {
				if (mAllowOffersCheckBox.isChecked()) {
					params.putString("AllowOffers", "Y");
				} else {
					params.putString("AllowOffers", "N");
				}
			}
			if (mEmailText != null) {
				params.putString("EmailAddress", mEmailText.getText().toString());
			}
			if (mAirports != null) {
				String airport = mAirports.getText().toString();
				if (airport != null && airport.length() >= 3) {
					// Keeps only the first three letters in upper case, e.g. "bos Boston" becomes
					// "BOS". Text shorter than three characters is sent as typed.
					airport = airport.substring(0, 3);
					airport= airport.toUpperCase();
				}
				params.putString("HomeAirport", airport);
			}
			if (mAirlines != null) {
				String airline = mAirlines.getText().toString();
				if (airline != null && airline.length() >= 2) {
					// Keeps only the first two characters in upper case, e.g. "aa American"
					// becomes "AA". A single character is sent as typed, without upper-casing.
					airline = airline.substring(0, 2);
					airline = airline.toUpperCase();
				}
				params.putString("PreferredAirline", airline);
			}
			if (optout) {
				// user says no to everything and wants no messages
				mHomeEdited = "Unspecified";
				mAllowOffersEdited = false;
				params.putAll(Util.createHomeBundle(mHomeEdited));
				params.putString("AllowOffers", "N");
			}
			if (!mNoDialog) {
				// show progress unless opting out
				initSetProfileProgress();
			}
			// mark profile as confirmed
			p.mProfileConfirmed = true;
			Util.writePreferences(mCtx, p);
			// call profile API
			mSetProfile = new UserDbApi(mCtx, mUpdateHandler, 3, params);
			if (optout) {
				// go back without waiting for the server
				mListener.onGoBack();
			}
		}
	}
	
	void getSavedProfile() {
		// load profile from preferences
		Util.FVPreferences p = Util.readPreferences(mCtx);
		mFirstEdited = p.mFirst;
		mLastEdited = p.mLast;
		mHomeEdited = p.mHome;
		// Offers take the stored p.mAllowOffers value whenever the profile is loaded from
		// preferences.
		mAllowOffersEdited = p.mAllowOffers;
		mEmailReceived = p.mEmail;
		// The stored alternates are kept as a single entry. When there are none, the previous list
		// is left as it is.
		if (p.mAlternateEmails != null) {
			mAlternatesReceived = new ArrayList<String>();
			mAlternatesReceived.add(p.mAlternateEmails);
		}
		mAirportEdited = p.mAirport;
		mAirlineEdited = p.mAirline;
	}
	
	/**
	 * find current location on a background thread
	 */
	private void getLocation() {
	    initProgressLocation();
	    Runnable runnable = new Runnable() {
	        public void run() {
	        	String home = "Unspecified";
	        	LocationHelper helper = LocationHelper.getInstance(mCtx);
	        	Vector<String> providers = new Vector<String>();
	        	providers.add("cntry");
	        	providers.add("admarea");
				Map<String, String> m = helper.getMap(providers);
				// try at most 5 times
				for (int i = 0; (m.isEmpty() && i < 5); i++) {
					m = helper.getMap(providers);
				}
				// For US the administrative area value becomes home. CA, GB and PR map to fixed
				// names, and any other country maps to "Other". A missing or null country keeps
				// "Unspecified".
				if (m.containsKey("cntry")) {
					if (m.get("cntry") != null) {
						if (m.get("cntry").equals("US")) {
							home = m.get("admarea");
						} else if (m.get("cntry").equals("CA")) {
							home = "Canada";
						} else if (m.get("cntry").equals("GB")) {
							home = "United Kingdom";
						} else if (m.get("cntry").equals("PR")) {
							home = "Puerto Rico";
						} else {
							// default
							home = "Other";
						}
					}
				}
				// Written on the background thread. The view is redrawn only through
				// mLoadViewHandler, which runs on the thread that created it.
				mHomeEdited = home;
	            mLoadViewHandler.sendEmptyMessage(0);
	        }
	    };
	    new Thread(runnable).start();
	}
	
	
	private class ProfileTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.i(TAG, "refreshing via timer");
			// load profile info
			loadUserProfile();
		}
	}
	
	private void createTimer() {
		Log.i(TAG, "create timer - begin");
		// Only one timer exists at a time. destroyTimer in onPause clears it so the next onResume
		// creates a new one.
		if (mTimer == null) {
			Util.FVPreferences p = Util.readPreferences(mCtx);
			Date d = new Date();
			// The first run time is set one interval before now, so it has already passed when the
			// timer is created. With an interval of 300 seconds the start is 300,000 ms in the
			// past and the period is 300,000 ms.
			d.setTime(d.getTime() - (p.mProfileAttemptIntervalMinimumSeconds*1000));
			mTimer = Util.createRefreshTimer(new ProfileTimerTask(), d, p.mProfileAttemptIntervalMinimumSeconds * 1000);
		}
		Log.i(TAG, "create timer - end");
	}
	
	private void destroyTimer() {
		if (mTimer != null) {
			Log.i(TAG, "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * Call the API asynchronously.
	 * 
	 */
	private void loadUserProfile() {
		Bundle b = new Bundle();
		b.putString("_Caller", "ViewProfile");
		// When called from ProfileTimerTask this runs on the timer thread. The reply goes to
		// mHandler, whose case 2 matches the 2 passed here.
		new UserDbApi(this.mCtx, mHandler, 2, b);
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// start the refresh timer
		createTimer();
		// getSavedProfile must run before loadView, which iterates mAlternatesReceived and copies
		// the saved values into the fields.
		getSavedProfile();
		// loadView must run before getProfileFromAPI, because that method reads the text of the
		// views this call looks up.
		loadView(getView());
		getLocation();
		// connect to server and replace saved profile
		getProfileFromAPI();
		// Also starts the ViewProfile request; the timer repeats it while the fragment is resumed.
		loadUserProfile();
	}
	
	@Override
	public void onPause() {
		// mark profile as confirmed
		Util.FVPreferences p = Util.readPreferences(mCtx);
		p.mProfileConfirmed = true;
		Util.writePreferences(mCtx, p);
		// turn off timer
		destroyTimer();
		super.onPause();
	}
	
	public void refresh() {
		// redraw
		View v = getView();
		loadView(v);
	}
	
	protected void loadView(View v) {
		if (v != null) {
			
			TextView welcomeText = (TextView) v.findViewById(R.id.welcome);
			String welcome = getString(R.string.welcome);
			welcome = welcome.replace("VERSION", Util.getAppVersion(mCtx));
			welcomeText.setText(welcome);
			
			// first name
			mFirstEdit = (EditText) v.findViewById(R.id.first);
			mFirstEdit.setText(mFirstEdited);
			mFirstEdit.setTextColor(getResources().getColor(R.color.black));
			
			// last name
			mLastEdit = (EditText) v.findViewById(R.id.last);
			mLastEdit.setText(mLastEdited);
			mLastEdit.setTextColor(getResources().getColor(R.color.black));
			
			// allow offers
			mAllowOffersCheckBox = (CheckBox) v.findViewById(R.id.optin);
			mAllowOffersCheckBox.setChecked(mAllowOffersEdited);

			// email address
			mEmailText = (TextView) v.findViewById(R.id.email);
			mEmailText.setText(mEmailReceived);
			
			TextView.OnEditorActionListener enterToValidate = new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean bret = false;
			    	// IME_NULL comes from the enter key. On key up the first row of the drop-down
			    	// is selected, and both key down and key up are consumed.
			    	if (actionId == EditorInfo.IME_NULL) {
		                if (event.getAction() == KeyEvent.ACTION_UP) {
		                	AutoCompleteTextView acTextView = (AutoCompleteTextView)v;
		                	acTextView.setListSelection(0);
		                }
		                bret = true;
		            }
		            return bret;
			    }
			};

			// airports --------------------------------------------------------------------------------------------------------------
			// get list of all airports from database
			if (mAirportsList == null) {
				FlightViewDbHelper dbHelper = new FlightViewDbHelper(this.mCtx);
				dbHelper.open();
				mAirportsList = dbHelper.fetchAllAirportSearchnamesList();
				dbHelper.close();
			}
			// setup/reset the adapter
	        String[] fromAirports = { "searchname" };
	        int[] toAirports = { android.R.id.text1 };
	        SimpleAdapter airports = new SimpleAdapter(this.mCtx, mAirportsList, android.R.layout.simple_list_item_1, fromAirports, toAirports);
	        mAirports = (SlashDashAutoCompleteTextView) v.findViewById(R.id.airport);
	        // Called before the adapter below is attached, so on the first load there is no
	        // adapter to restore.
	        setSelectionAndClearDropDown(mAirports, mAirportEdited);
	        mAirports.setHint(R.string.homeairportoptional);
	        // attach the adapter to airports
	        mAirports.setAdapter(airports); 
	        // allow the enter key to get the first item in the list
	        mAirports.setOnEditorActionListener(enterToValidate);
	        // add an item selection listener to dismiss the dropdown
			mAirports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {			
					(mAirports).setListSelection(pos);
					(mAirports).dismissDropDown();
				}
			});
			// set the search type when the field gains focus
			mAirports.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            public void onFocusChange(View view, boolean hasFocus) {
	                if (hasFocus) {
	                	SearchType.setValue(2);
	                }
	            }
	        });
			// if lookup icon is present, setup that listener as well
			final ImageView airportIV = (ImageView)v.findViewById(R.id.airportLookup);
			if (airportIV != null) {
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View view) {
						// Typed values are saved before the search so the redraw afterwards shows
						// them again.
						SearchType.setValue(2);
						// save fields
						saveEditedFields();
						// launch search
						getActivity().onSearchRequested();
					}
				};
				airportIV.setOnClickListener(listener);
			}

			// airlines --------------------------------------------------------------------------------------------------------------
			// get list of airlines from database
			if (mAirlinesList == null) {
				FlightViewDbHelper dbHelper = new FlightViewDbHelper(this.mCtx);
				dbHelper.open();
				mAirlinesList = dbHelper.fetchAllAirlineSearchnamesList();
				dbHelper.close();
			}
			// setup the adapter
	        String[] fromAirlines = { "searchname" };
	        int[] toAirlines = { android.R.id.text1 };
	        SimpleAdapter airlines = new SimpleAdapter(this.mCtx, mAirlinesList, android.R.layout.simple_list_item_1, fromAirlines, toAirlines);
	        mAirlines = (SlashDashAutoCompleteTextView) v.findViewById(R.id.airline);
	        setSelectionAndClearDropDown(mAirlines, mAirlineEdited);
	        mAirlines.setHint(R.string.favoriteairlineoptional);
	        // attach the adapter to airlines
	        mAirlines.setAdapter(airlines);
	        // allow enter to pick top item
	        mAirlines.setOnEditorActionListener(enterToValidate);
	        // add an item selection listener to dismiss the dropdown
			mAirlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {			
					(mAirlines).setListSelection(pos);
					(mAirlines).dismissDropDown();
				}
			});
	        // set the search type when the field gains focus
			mAirlines.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						SearchType.setValue(0);
					}
				}
			});
			// if lookup icon is present, setup that listener as well
			final ImageView airlineIV = (ImageView)v.findViewById(R.id.airlineLookup);
			if (airlineIV != null) {
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View view) {
						SearchType.setValue(0);
						// save fields
						saveEditedFields();
						// launch search
						getActivity().onSearchRequested();
					}
				};
				airlineIV.setOnClickListener(listener);
			}
			
			// home --------------------------------------------------------------------------------------------------------------
			// list of homes
			String[] homes = getResources().getStringArray(R.array.home_entries);
			// build list of homes from resources
			if (mHomesList == null) {
				mHomesList = new ArrayList<Map<String, String>>();
				// create list entries from strings
				for (int i=0; i < homes.length; i++) {
					HashMap<String,String> h = new HashMap<String,String>();
					h.put("searchname", homes[i]);
					mHomesList.add(h);
				}
			}
			// setup the adapter
	        String[] fromHomes = { "searchname" };
	        int[] toHomes = { android.R.id.text1 };
	        SimpleAdapter homeAdapter = new SimpleAdapter(getActivity(), mHomesList, android.R.layout.simple_list_item_1, fromHomes, toHomes);
	        mHomes = (SlashDashAutoCompleteTextView) v.findViewById(R.id.home);
	        mHomes.setHint(R.string.home);
	        // attach the adapter to homes
	        mHomes.setAdapter(homeAdapter); 
	        // allow the enter key to get the first item in the list
	        mHomes.setOnEditorActionListener(enterToValidate);
	        // add an item selection listener to dismiss the dropdown
			mHomes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {			
					(mHomes).setListSelection(pos);
					(mHomes).dismissDropDown();
				}
			});
			// set the search type when the field gains focus
	        mHomes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            public void onFocusChange(View view, boolean hasFocus) {
	                if (hasFocus) {
	                	SearchType.setValue(4);
	                }
	            }
	        });
			// if lookup icon is present, setup that listener as well
			final ImageView homeIV = (ImageView)v.findViewById(R.id.homeLookup);
			if (homeIV != null) {
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View view) {
						SearchType.setValue(4);
						// launch search
						getActivity().onSearchRequested();
					}
				};
				homeIV.setOnClickListener(listener);
			}
			// set the home text
			mHomes.setText(mHomeEdited);
			
			// alternate emails
			// alternate emails group -- clear and create
			mAlternatesGroup = (ViewGroup) v.findViewById(R.id.alternates);
			// Cleared first so a redraw does not add the same addresses again.
			mAlternatesGroup.removeAllViews();
			// now add to it
			for (Iterator<String> it = mAlternatesReceived.iterator(); it.hasNext();) {
				String alt = it.next();
				View row = LayoutInflater.from(mCtx).inflate(R.layout.alternateemaillistitem, null);
				TextView text = (TextView)row.findViewById(android.R.id.text1);
				text.setText(alt);
				text.setTextColor(getResources().getColor(R.color.white));
				mAlternatesGroup.addView(text);
			}
			
			// save button
			View saveButton = v.findViewById(R.id.save);
			if (saveButton != null) {
				saveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						saveProfile(false);
					}
		        });
				Util.readPreferences(mCtx);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case SEARCH_RESULT:
            if (resultCode == Activity.RESULT_OK) {
                String lookupSelection = data.getStringExtra(LOOKUP_SELECTION);
                setLookupSelection(lookupSelection);
            }
			break;
        default:
        	// Other request codes only take the offline flag from the result, when it is present.
        	if (data != null && data.hasExtra("offline")) {
        		mOffline = data.getBooleanExtra("offline", mOffline);
				Intent intent = new Intent();
				intent.putExtra("offline", mOffline);
        	}
		}
	}
	
    /**
     * User selected a search suggestion
     * @param lookupSelection selection string
     */
    public void setLookupSelection(String lookupSelection) {
    	Log.d(LOG_TAG, "search suggestion selected: " + lookupSelection);
		if (lookupSelection != null && !lookupSelection.equals("")) {
			// Types 1 and 2 both fill the airport field, 0 fills the airline field and 4 fills the
			// home field. Any other type is ignored.
			switch (SearchType.getValue()) {
			case 0:
				mAirlineEdited = lookupSelection;
				setSelectionAndClearDropDown(mAirlines, lookupSelection);
				break;
			case 1:
			// fallthrough
			case 2:
				mAirportEdited = lookupSelection;
				setSelectionAndClearDropDown(mAirports, lookupSelection);
				break;
			case 4:
				mHomeEdited = lookupSelection;
				setSelectionAndClearDropDown(mHomes, lookupSelection);
				break;
			default:
				break;
			}
		}
		// Runs even for a null or empty selection, so the keyboard is hidden and the type reset to
		// 0 after every search.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SearchType.setValue(0);
    }
    
    void saveEditedFields() {
		// get values from page, just in case this page refreshes itself like this
		mFirstEdited = mFirstEdit.getText().toString();
		mLastEdited = mLastEdit.getText().toString();
		mHomeEdited = mHomes.getText().toString();
		mAllowOffersEdited = mAllowOffersCheckBox.isChecked();
		mAirportEdited = mAirports.getText().toString();
		mAirlineEdited = mAirlines.getText().toString();
    }
	
	private void setSelectionAndClearDropDown(AutoCompleteTextView acTV, String val) {
		ListAdapter adapter = acTV.getAdapter();
	    // The adapter is detached while the text is set, so the new text does not start filtering
	    // and open the drop-down. Only a SimpleAdapter or ArrayAdapter is reattached; any other
	    // kind stays detached.
	    acTV.setAdapter((SimpleAdapter) null);
	    acTV.setText(val);
	    acTV.requestFocus();
	    if (adapter instanceof SimpleAdapter) {
	    	acTV.setAdapter((SimpleAdapter)adapter);
	    } else if (adapter instanceof ArrayAdapter) {
	    	acTV.setAdapter((ArrayAdapter)adapter);
	    }
	}

	protected void hideKeyboard() {
		// hide the keyboard
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The null checks cover calls made before the first loadView. The keyboard is hidden only
		// for a field that currently owns the input method.
		if (mFirstEdit != null) {
			if (mFirstEdit.isInputMethodTarget()) {
				imm.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
			}
		}
		if (mLastEdit != null) {
			if (mLastEdit.isInputMethodTarget()) {
				imm.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
			}
		}
		if (mAirports != null) {
			if (mAirports.isInputMethodTarget()) {
				imm.hideSoftInputFromWindow(mAirports.getWindowToken(), 0);
			}
		}
		if (mAirlines != null) {
			if (mAirlines.isInputMethodTarget()) {
				imm.hideSoftInputFromWindow(mAirlines.getWindowToken(), 0);
			}
		}
	}
	
	private void initProgress() {
		mProgress = ProgressDialog.show(mCtx, 
				"", // dialog title
				"Signing up", 					// dialog message
				true,  							// indeterminate
				true, 							// cancelable
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mSignupApi != null && mSignupApi.isRunning()) {
							mSignupApi.stop();
						}
					}
				}
		);
	}

	private void initProgressLocation() {
		mProgressLocation = ProgressDialog.show(mCtx, 
				"", 				// dialog title
				"Finding location", 		// dialog message
				true, 				// indeterminate
				true 				// cancelable
		);
	}
	
	private void initGetProfileProgress() {
		mProgress = ProgressDialog.show(mCtx, "", "Reading profile", true, true,
				new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mGetProfile != null && mGetProfile.isRunning()) {
					mGetProfile.stop();
				}
			}
		});
	}
	
	protected void initSetProfileProgress() {
		mProgress = ProgressDialog.show(mCtx, "", "Updating profile", true, true,
				new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mSetProfile != null && mSetProfile.isRunning()) {
					mSetProfile.stop();
				}
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getView();
	}
}
