/*
 * Shows an account sign-up form, checks its required fields, sends them through UserDbApi and
 * stores the accepted profile in the app preferences. On resume the view is wired up and a
 * background thread derives a default home region from LocationHelper; it then posts to
 * mLoadViewHandler, which dismisses the location dialog and wires the view again. mHandler takes
 * the sign-up result (what 0) as well as results with what 22 or 23, and on success passes control
 * to the host's HelpEventListener, which onAttach requires. Facebook login goes through
 * FacebookHelper and UiLifecycleHelper, and each matching fragment lifecycle callback is forwarded
 * to them. The airline, airport and home fields share SearchType's global value: it is set on
 * focus or on a lookup click, and setLookupSelection reads it to pick the field a search result
 * fills.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.UiLifecycleHelper;
import com.belnovia.common.FacebookHelper;
import com.belnovia.common.LocationHelper;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.SlashDashAutoCompleteTextView;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement HelpEventListener and be a SherlockFragmentActivity, because
 * onAttach and onCreateView cast it to these types.
 */
public class OptionsSignupFragment extends SherlockFragment {

	/**
	 * Intent extra key under which a search result sent back to onActivityResult carries the
	 * chosen text.
	 */
	public final static String	LOOKUP_SELECTION	= "lookup_selection";
	
    public static final String TAG = "options_signup";
    /**
     * Request code that onActivityResult treats as a lookup result; any other code goes to the
     * branch that reads the "offline" extra.
     */
    private static final int SEARCH_RESULT = 1;

	public final static String	LOG_TAG = OptionsSignupFragment.class.getSimpleName();

	/**
	 * Set to the host activity in onCreateView; the location thread and the handlers use it, so
	 * they depend on the view having been created first.
	 */
	private Context mCtx;
	private SherlockFragmentActivity mActivity = null;
	private TextView mPasswordRulesText = null;
	/**
	 * Sign-up dialog, shown by initProgress and dismissed by mHandler when any result arrives;
	 * mProgressLocation is the separate location-lookup dialog.
	 */
	ProgressDialog mProgress = null;
	ProgressDialog mProgressLocation = null;

	/**
	 * Kept so that cancelling the sign-up progress dialog can stop the request while it is
	 * running.
	 */
	private UserDbApi mSignupApi = null;
	private	SlashDashAutoCompleteTextView	mAirlines = null;
	/**
	 * Each suggestion list is loaded once and reused by later loadView calls; every map in it
	 * holds a single "searchname" entry, which is the text shown in the drop-down.
	 */
	private	List<Map<String, String>>		mAirlinesList = null;
	private	SlashDashAutoCompleteTextView	mAirports = null;
	private	List<Map<String, String>>		mAirportsList = null;
	private	SlashDashAutoCompleteTextView	mHomes = null;
	private	List<Map<String, String>>		mHomesList = null;
	
	protected HelpEventListener mListener = null;

	private EditText mFirstEdit = null;
	private EditText mLastEdit = null;
	private EditText mEmailEdit = null;
	private EditText mPasswordEdit = null;
	private EditText mConfirmPasswordEdit = null;
	private CheckBox mAllowOffers = null;
	/**
	 * Default home region worked out by the location thread; loadView copies it into the home
	 * field only when that field is empty.
	 */
	private String mHomeEdited = null;
	
	private boolean mOffline = false;
	private UiLifecycleHelper uiHelper = null;
	private FacebookHelper mFacebookHelper = null;

	

	/**
	 * FacebookHelper is given mHandler so that its results are handled by the same code as the
	 * sign-up result; UiLifecycleHelper gets onCreate with the saved state here, and the other
	 * lifecycle callbacks below forward to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Facebook
		mFacebookHelper = new FacebookHelper(getActivity(), mHandler);
		uiHelper = new UiLifecycleHelper(getActivity(), mFacebookHelper.mSessionCallback);
		uiHelper.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View v;
        v = inflater.inflate(R.layout.fragment_options_signup, container, false);
        
        mCtx = this.getActivity();
        mActivity  = (SherlockFragmentActivity)this.getSherlockActivity();
		return v;
	}
	
	/**
	 * The cast runs before super.onAttach, so a host without HelpEventListener fails at once with
	 * a clear message.
	 */
	@Override
	public void onAttach(Activity activity) {

		try {
		    mListener = (HelpEventListener) activity;
		} catch (ClassCastException e) {
		    throw new ClassCastException(activity.toString() + " must implement HelpEventListener");
		}
		
		super.onAttach(activity);
	}
	
	/**
	 * The view is wired immediately so the form is usable, then wired again when the location
	 * lookup finishes. The password rules request uses id 6, and its handler reads the rules text
	 * from preferences, not from the message, only when arg1 is 1.
	 */
	@Override
	public void onResume() {

    	super.onResume();

    	// Facebook
		uiHelper.onResume();

		loadView(getView());

		getLocation();
		
		Handler passwordRulesHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what==6 && msg.arg1==1) {
					if (mPasswordRulesText!=null) {
						Util.FVPreferences	prefs = Util.readPreferences(mCtx);
						mPasswordRulesText.setText(prefs.mPasswordText);
					}
				}
			}
		};
		
		// Constructing the object is enough to start the request; its result reaches
		// passwordRulesHandler.
		new UserDbApi(mCtx, passwordRulesHandler, 6, null);
    }
    
	/**
	 * Shows the "Finding location" dialog and does the lookup on a new thread. The result comes
	 * back by writing mHomeEdited and posting an empty message to mLoadViewHandler, which closes
	 * the dialog.
	 */
	private void getLocation() {
		initProgressLocation();

		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// If no country is found after the retries, the home default stays "Unspecified".
				String homeEdit = "Unspecified";

				LocationHelper lh = LocationHelper.getInstance(mCtx);
				
				Vector<String> keysW = new Vector<String>();
				keysW.add("cntry");
				keysW.add("admarea");

				Map<String, String> m;
				String key = "cntry";
				
				m = lh.getMap(keysW);
				// Up to five more calls are made back to back, so getMap runs at most six times
				// before the thread gives up.
				if (m.isEmpty()) {
					// The location data may not be available yet; retry a few times and give up.
					int numTries = 0;
					while (m.isEmpty() && numTries < 5) {
						m = lh.getMap(keysW);
						numTries++;
					}
				}

				// A country code maps to a home value: "US" uses the "admarea" value, "CA" gives
				// "Canada", "GB" gives "United Kingdom", "PR" gives "Puerto Rico", and any other
				// code gives "Other". For example, {"cntry":"GB"} yields "United Kingdom".
				if (m.containsKey(key) && m.get(key)!=null) {
					if (m.get(key).equals("US")) {
						homeEdit = m.get("admarea");
					}
					else if (m.get(key).equals("CA")) {
						homeEdit = "Canada";
					}
					else if (m.get(key).equals("GB")) {
						homeEdit = "United Kingdom";
					}
					else if (m.get(key).equals("PR")) {
						homeEdit = "Puerto Rico";
					}
					else {
						homeEdit = "Other";
					}
				}
				
				// Written on the worker thread and read by loadView on the UI thread once the
				// message below has been delivered.
				OptionsSignupFragment.this.mHomeEdited = homeEdit;

				mLoadViewHandler.sendEmptyMessage(0);
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
		
	}
	
	public void refresh() {
		loadView(getView());
		Toast.makeText(mCtx, "Refresh complete", Toast.LENGTH_LONG).show();
	}

	/**
	 * Can run several times for the same view (from onResume, the location result and refresh), so
	 * listeners and adapters are attached again on each call while the suggestion lists are loaded
	 * only the first time. Does nothing when there is no view yet.
	 */
	protected void loadView(View v) {

		if (v==null) {
			return;
		}
		
		View fb = v.findViewById(R.id.facebooklogin);
		if(fb!=null) fb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFacebookHelper.handleFacebookLoginClick();
			}
		});

		mPasswordRulesText = (TextView)v.findViewById(R.id.passwordrules);
		mFirstEdit = (EditText)v.findViewById(R.id.first);
		mLastEdit = (EditText)v.findViewById(R.id.last);
		mEmailEdit = (EditText)v.findViewById(R.id.email);
		mPasswordEdit = (EditText)v.findViewById(R.id.password);
		// The typeface is reset before masking is applied so the hidden password fields keep the
		// default font.
		mPasswordEdit.setTypeface(android.graphics.Typeface.DEFAULT);
		mPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
		mConfirmPasswordEdit = (EditText)v.findViewById(R.id.confirmpassword);
		mConfirmPasswordEdit.setTypeface(android.graphics.Typeface.DEFAULT);
		mConfirmPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());

		// Only the first loadView of the fragment's life checks the opt-in box; later calls leave
		// the box as the user set it.
		boolean firstOffers = (mAllowOffers==null);
		mAllowOffers = (CheckBox)v.findViewById(R.id.optin);
		if (firstOffers) {
			mAllowOffers.setChecked(true);
		}
		
		// For IME_NULL (the Enter key) the listener consumes the event and, on key-up, selects the
		// first suggestion; every other action is passed on.
		TextView.OnEditorActionListener	enterToValidate = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean	ret = false;
				if (actionId==EditorInfo.IME_NULL) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// The cast holds because this listener is attached only to the three
						// auto-complete fields.
						AutoCompleteTextView	auto = (AutoCompleteTextView)v;
						auto.setListSelection(0);
					}
					
					ret = true;
				}
				
				return ret;
			}
	    };

		// The database is opened and closed around a single fetch, and only while the list is not
		// cached.
		if (mAirportsList==null) {
			FlightViewDbHelper	dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
			mAirportsList = dbHelper.fetchAllAirportSearchnamesList();
			dbHelper.close();
		}
		
		String[] airportsFrom = { "searchname" };
		int[] airportsTo = { android.R.id.text1 };
    	SimpleAdapter airportsAdapter = new SimpleAdapter(mCtx, mAirportsList, android.R.layout.simple_list_item_1, airportsFrom, airportsTo);
		
		mAirports = (SlashDashAutoCompleteTextView)v.findViewById(R.id.airport);
		mAirports.setHint(R.string.homeairportoptional);
		mAirports.setAdapter(airportsAdapter);
		mAirports.setOnEditorActionListener(enterToValidate);
		// Keeps the tapped row selected and closes the drop-down.
		mAirports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAirports.setListSelection(position);
				mAirports.dismissDropDown();
	        }
	    });
		// Focus sets SearchType to 2, so a later lookup result is routed to the airport field
		// (setLookupSelection sends 1 and 2 there).
		mAirports.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(2);
				}
			}
		});
		// The lookup icon is optional in the layout; a click sets the same SearchType value and
		// then opens the activity's search.
		ImageView airportLookup = (ImageView)v.findViewById(R.id.airportLookup);
		if (airportLookup!=null) {
			airportLookup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SearchType.setValue(2);
					OptionsSignupFragment.this.getActivity().onSearchRequested();
				}
			});
		}
		
		if (mAirlinesList==null) {
			FlightViewDbHelper	dbHelper = new FlightViewDbHelper(mCtx);
			dbHelper.open();
			mAirlinesList = dbHelper.fetchAllAirlineSearchnamesList();
			dbHelper.close();
		}
		
		String[] airlinesFrom = { "searchname" };
		int[] airlinesTo = { android.R.id.text1 };
		SimpleAdapter airlinesAdapter = new SimpleAdapter(mCtx, mAirlinesList, android.R.layout.simple_list_item_1, airlinesFrom, airlinesTo);

		mAirlines = (SlashDashAutoCompleteTextView)v.findViewById(R.id.airline);
		mAirlines.setHint(R.string.favoriteairlineoptional);
		mAirlines.setAdapter(airlinesAdapter);
		mAirlines.setOnEditorActionListener(enterToValidate);
		mAirlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAirlines.setListSelection(position);
				mAirlines.dismissDropDown();
	        }
	    });
		// Value 0 routes a lookup result to the airline field.
		mAirlines.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(0);
				}
			}
		});
		ImageView airlineLookup = (ImageView)v.findViewById(R.id.airlineLookup);
		if (airlineLookup!=null) {
			airlineLookup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SearchType.setValue(0);
					OptionsSignupFragment.this.getActivity().onSearchRequested();
				}
			});
		}
		
		// Home suggestions come from a string array resource rather than the database, wrapped in
		// the same one-key map shape as the other lists.
		String[]	entriesHome = getResources().getStringArray(R.array.home_entries);

		if (mHomesList==null) {
			mHomesList = new ArrayList<Map<String, String>>();
			for (int i=0; i<entriesHome.length; i++) {
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("searchname", entriesHome[i]);
				mHomesList.add(hash);
			}
		}
		
		String[] homesFrom = { "searchname" };
		int[] homesTo = { android.R.id.text1 };
		SimpleAdapter homesAdapter = new SimpleAdapter(getActivity(), mHomesList, android.R.layout.simple_list_item_1, homesFrom, homesTo);

		mHomes = (SlashDashAutoCompleteTextView)v.findViewById(R.id.home);
		mHomes.setHint(R.string.home);
		mHomes.setAdapter(homesAdapter);
		mHomes.setOnEditorActionListener(enterToValidate);
		mHomes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mHomes.setListSelection(position);
				mHomes.dismissDropDown();
	        }
	    });
		// Value 4 routes a lookup result to the home field.
		mHomes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					SearchType.setValue(4);
				}
			}
		});
		ImageView homeLookup = (ImageView)v.findViewById(R.id.homeLookup);
		if (homeLookup!=null) {
			homeLookup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SearchType.setValue(4);
					OptionsSignupFragment.this.getActivity().onSearchRequested();
				}
			});
		}

		// Only an empty field is filled, so text typed by the user or set by a lookup survives
		// reloads; mHomeEdited is still null until the location thread finishes.
		if (mHomes.getText().length()==0) {
			mHomes.setText(mHomeEdited);
		}

		// First name, last name and email must be non-empty, and the password must be non-empty
		// and equal to its confirmation. Home is read but may be empty. Each failed check shows an
		// error dialog instead of sending anything.
		View createnewaccount = v.findViewById(R.id.createnewaccount);
		createnewaccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mFirstEdit!=null) {
					String first = mFirstEdit.getText().toString();
					if (!first.equals("")) {
						if (mLastEdit!=null) {
							String last = mLastEdit.getText().toString();
							if (!last.equals("")) {
								if (mHomes!=null) {
									String home = mHomes.getText().toString();
									
									if (mEmailEdit!=null) {
										String email = mEmailEdit.getText().toString();
										if (!email.equals("")) {
											if (mPasswordEdit!=null) {
												String password = mPasswordEdit.getText().toString();
												
												if (mConfirmPasswordEdit!=null) {
													String confirmpassword = mConfirmPasswordEdit.getText().toString();
													
													if (password.equals("")) {
														Util.showInfoErrorDialog(getActivity(), "Cannot Sign Up", "All required fields have not been completed correctly.");
													}
													else if (!password.equals(confirmpassword)) {
														Util.showInfoErrorDialog(getActivity(), "Cannot Sign Up", "The passwords entered are not identical.  Please enter them again.");				
													}
													else {
														//	New account
														boolean	optin = mAllowOffers.isChecked();
														
														// Only the first two characters of the airline text
														// are sent, so "ABCDE" becomes "AB"; shorter text is
														// sent whole.
														String airline = mAirlines.getText().toString();
														if (airline.length()>=2) airline = airline.substring(0, 2);
														
														// Likewise only the first three characters of the
														// airport text are sent, so "ABCDE" becomes "ABC".
														String airport = mAirports.getText().toString();
														if (airport.length()>=3) airport = airport.substring(0, 3);
														
														Bundle params = new Bundle();
														params.putString("EmailAddress", email);
														params.putString("Password", password);
														params.putString("FirstName", first);
														params.putString("LastName", last);
														params.putString("PreferredAirline", airline);
														params.putString("HomeAirport", airport);

														// The success branch of mHandler later reads the
														// home value back from these params under "_Home".
														Bundle bundle = Util.createHomeBundle(home);
														params.putAll(bundle);

														if (optin) {
															params.putString("AllowOffers", "Y");														
														}
														else {
															params.putString("AllowOffers", "N");														
														}

														// The profile is marked confirmed before the request
														// is sent, so the flag stays set even if sign-up
														// fails or is cancelled.
														Util.FVPreferences	prefs = Util.readPreferences(mCtx);
														prefs.mProfileConfirmed = true;
														Util.writePreferences(mCtx, prefs);
														
														// The request starts in the constructor with id 0,
														// so its result reaches mHandler with what 0. The
														// progress dialog is shown afterwards, and
														// cancelling it stops the request.
														mSignupApi = new UserDbApi(mCtx, mHandler, 0, params);
														initProgress();
													}
												}
											}
										}
										else {
											Util.showInfoErrorDialog(getActivity(), "Cannot Sign Up", "All required fields have not been completed correctly.");				
										}
									}
								}
								
							}
							else {
								Util.showInfoErrorDialog(getActivity(), "Cannot Sign Up", "All required fields have not been completed correctly.");				
							}
						}
					}
					else {
						Util.showInfoErrorDialog(getActivity(), "Cannot Sign Up", "All required fields have not been completed correctly.");				
					}
				}
			}
		});
	}

	/**
	 * Every request code is forwarded to uiHelper after this fragment's own handling, so Facebook
	 * login results still reach the SDK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case SEARCH_RESULT:
				if (resultCode==Activity.RESULT_OK) {
					String selection = data.getStringExtra(LOOKUP_SELECTION);
					setLookupSelection(selection);
				}
				break;

			default:
				if (data!=null) {
					if (data.hasExtra("offline")) {
						mOffline = data.getBooleanExtra("offline", mOffline);
						
						Intent	intent = new Intent();
						intent.putExtra("offline", mOffline);				
					}
				}
				break;
		}
		
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sends the chosen text to the field that SearchType currently names. A null or empty
	 * selection changes no field, but the keyboard is still hidden and SearchType is reset to 0 in
	 * every case.
	 */
	public void setLookupSelection(String selection) {

		Log.d(LOG_TAG, "search suggestion selected: "+selection);
		
		if (selection!=null && !selection.equals("")) {
			
			switch (SearchType.getValue()) {
			
				case 0:
					setSelectionAndClearDropDown(mAirlines, selection);
					break;
			
				case 1:
				case 2:
					setSelectionAndClearDropDown(mAirports, selection);
					break;
			
				case 4:
					setSelectionAndClearDropDown(mHomes, selection);
					break;
			
				default:
					break;
			}
		}
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SearchType.setValue(0);
	}
	
	/**
	 * The adapter is detached while the text is set so that setText does not start filtering and
	 * open the suggestion drop-down. Afterwards only a SimpleAdapter or an ArrayAdapter is
	 * reattached.
	 */
	private void setSelectionAndClearDropDown(AutoCompleteTextView textview, String selection) {

		ListAdapter adapter = textview.getAdapter();
		textview.setAdapter((SimpleAdapter)null);
		
		textview.setText(selection);
		textview.requestFocus();
		
		if (adapter instanceof SimpleAdapter) {
			textview.setAdapter((SimpleAdapter)adapter);
		}
		else if (adapter instanceof ArrayAdapter) {
			textview.setAdapter((ArrayAdapter)adapter);
		}
	}

	/**
	 * Hides the keyboard only when the email or password field is the current input target.
	 */
	protected void hideKeyboard() {

		InputMethodManager	imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (mEmailEdit!=null && mEmailEdit.isInputMethodTarget()) {
			imm.hideSoftInputFromWindow(mEmailEdit.getWindowToken(), 0);
		}

		if (mPasswordEdit!=null && mPasswordEdit.isInputMethodTarget()) {
			imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
		}
	}

	/**
	 * The dialog is cancelable, and cancelling stops the request only while it is still running;
	 * mHandler dismisses the dialog when a result arrives.
	 */
	private void initProgress() {
		
		mProgress = ProgressDialog.show(mCtx, "", "Signing up", true, true, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {

				if (mSignupApi!=null && mSignupApi.isRunning()) {
					mSignupApi.stop();
				}
			}
		});
	}

	/**
	 * Cancelable with no listener, so cancelling only hides the dialog; the lookup thread still
	 * finishes and reloads the view.
	 */
	private void initProgressLocation() {
		
		mProgressLocation = ProgressDialog.show(mCtx, "", "Finding location", true, true);
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		getView();
		
	}
	
	/**
	 * FacebookHelper's progress dialog is dismissed on both destroy and pause so that it does not
	 * outlive the screen.
	 */
	@Override
	public void onDestroy() {

	    super.onDestroy();
		uiHelper.onDestroy();
		mFacebookHelper.dismissProgress();
	}

	@Override
	public void onPause() {

	    super.onPause();
		uiHelper.onPause();
		mFacebookHelper.dismissProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the thread that created the
	 * fragment. The message content is ignored; any message closes the location dialog and reloads
	 * the view.
	 */
	private Handler mLoadViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (mProgressLocation!=null) {
				mProgressLocation.dismiss();
			}
			
			loadView(getView());
		}
	};
	
	/**
	 * Every message first closes the sign-up dialog and FacebookHelper's dialog, then is handled
	 * according to what: 0 for the sign-up result, 22 or 23 for the other account results.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (mProgress!=null && mProgress.isShowing()) {
				mProgress.dismiss();
				mProgress = null;
			}

			if(mFacebookHelper != null) {
				mFacebookHelper.dismissProgress();
			}
			
			if (msg.what==0) {
				
				UserDbApi api = (UserDbApi)msg.obj;
				
				// Success means arg1 is 1 and the request was not cancelled. The sent params,
				// password included, are then copied into preferences, and AllowOffers is stored
				// as true only for "y" in either case.
				if (msg.arg1==1 && !api.isCancelled()) {
					Bundle params = api.getParams();
					
					Util.FVPreferences	prefs = Util.readPreferences(mCtx);

					prefs.mEmail = params.getString("EmailAddress");
					prefs.mPassword = params.getString("Password");
					prefs.mFirst = params.getString("FirstName");
					prefs.mLast = params.getString("LastName");
					prefs.mAirline = params.getString("PreferredAirline");
					prefs.mAirport = params.getString("HomeAirport");
					prefs.mHome = params.getString("_Home");
					prefs.mAllowOffers = false;
					String allow = params.getString("AllowOffers");
					if (allow!=null && !allow.equals("") && allow.toLowerCase().equals("y")) {
						prefs.mAllowOffers = true;
					}
					
					Util.writePreferences(mCtx, prefs);

					Util.showInfoErrorDialog(getActivity(), "Account Created", "Congratulations!  You have successfully created an account with FlightView.");

					// Which screen comes next depends on Util.isLoginFromHome: either item 26 is
					// opened through the listener or the host goes back.
					if (Util.isLoginFromHome(mCtx)) {
						mListener.onHelpItemSelected(26, "", 0);
					}
					else {
						mListener.onGoBack();
					}
				}
				else if (mFacebookHelper.isResponsePasswordRequired(msg, api)) {
					mFacebookHelper.handlePasswordRequired(mActivity.getSupportFragmentManager());
				}
				else {

					// The error text is read from the "DetailedInformation" field of the JSON
					// response; a response that does not parse, or has no such field, gives
					// "Unknown error".
					String errorMessage = null;
					try {
						String resp = api.getResponse();

						JSONObject jobj = new JSONObject(resp);
						errorMessage = jobj.getString("DetailedInformation");						
					} catch (JSONException e) {
						errorMessage = "Unknown error";
						e.printStackTrace();
					}

					Util.showInfoErrorDialog(getActivity(), "Unable to Create Account", errorMessage);				
				}
			}
			else if (msg.what==23 || msg.what==22) {
				
				UserDbApi api = (UserDbApi)msg.obj;
				
				if (msg.arg1==1 && !api.isCancelled()) {
					Util.FVPreferences	prefs = Util.readPreferences(mCtx);
					// Since && binds tighter than ||, the sign-up counts as complete when a
					// non-empty home is stored or the profile is confirmed. Otherwise the host
					// goes back and opens item 32.
					if (prefs.mHome!=null && !prefs.mHome.equals("") || prefs.mProfileConfirmed) {
						Util.showInfoErrorDialog(getActivity(), "Account Created", "Congratulations!  You have successfully created an account with FlightView.");
						
						if (Util.isLoginFromHome(mCtx)) {
							mListener.onHelpItemSelected(26, "", 0);
						}
						else {
							mListener.onGoBack(false);
						}
					}
					else {
						mListener.onGoBack(false);
						mListener.onHelpItemSelected(32, "", 0);
					}
				}
				else if (mFacebookHelper.isResponsePasswordRequired(msg, api)) {
					mFacebookHelper.handlePasswordRequired(mActivity.getSupportFragmentManager());
				}
				else if (msg.what==23) {
					FacebookHelper.getProfile(mCtx, mGetFacebookProfileHandler);
				}
				else {
					
					String errorMessage = null;
					try {
						String resp = api.getResponse();

						JSONObject jobj = new JSONObject(resp);
						errorMessage = jobj.getString("DetailedInformation");
					} catch (Exception e) {
						errorMessage = "Unknown error";
						e.printStackTrace();
					}

					Util.showInfoErrorDialog(getActivity(), "Unable to Create Account", errorMessage);				
				}
			}
		}
	};

	/**
	 * Ignores the message content; any reply to the profile request opens item 32 through the
	 * listener.
	 */
	private Handler mGetFacebookProfileHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			mListener.onHelpItemSelected(32, "", 0);
		}
		
	};

}
