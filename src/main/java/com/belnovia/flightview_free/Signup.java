/*
 * Android sign-up screen that builds a new account request from a form, while a background lookup
 * suggests the user's home region. Airport and airline suggestions come from a local database, and
 * home-region suggestions come from a string array. A search lookup writes back into whichever
 * field the shared static SearchType value points at, which is set on focus or on a lookup-icon
 * tap and read by setLookupSelection. Submitting the form sends a Bundle to UserDbApi with request
 * code 0, and results come back through mHandler. mHandler is also given to FacebookHelper, and it
 * treats message codes 1, 22 and 23 as login results.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.common.FacebookHelper;
import com.belnovia.common.LocationHelper;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Signup extends BaseSherlockActivity
{
	private static final String TAG = Signup.class.getSimpleName();
	/**
	 * Intent action that carries a chosen search suggestion as its data string; handleIntent
	 * passes that string to setLookupSelection.
	 */
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
	public static final String LOOKUP_SELECTION = "lookup_selection";
	/**
	 * Intent extra holding PAGE_LOGIN or PAGE_SETTINGS; onOptionsItemSelected uses it to choose
	 * the activity that up-navigation returns to.
	 */
	public static final String CALLING_PAGE = "calling_page";
	public static final int PAGE_LOGIN = 0;
	public static final int PAGE_SETTINGS = 1;

	private Context mCtx = null;
	private SlashDashAutoCompleteTextView mAirlines = null;
	/**
	 * The three suggestion lists are filled only while null, so a repeated loadView reuses them
	 * instead of reading the database again.
	 */
	private List<Map<String,String>> mAirlinesList = null;
	private SlashDashAutoCompleteTextView mAirports = null;
	private List<Map<String,String>> mAirportsList = null;
	private SlashDashAutoCompleteTextView mHomes = null;
	private List<Map<String,String>> mHomesList = null;
	/**
	 * Home region worked out by the location thread; it is written on that worker thread and read
	 * on the UI thread by mLoadViewHandler and loadView.
	 */
	private String mHomeEdited = null;
	private TextView mPasswordRulesText = null;
	private ProgressDialog mProgress = null;
	private ProgressDialog mProgressLocation = null;
	/**
	 * Kept so the progress dialog's cancel listener can stop the running sign-up request.
	 */
	private UserDbApi mSignupApi = null;
	private int mPreviousPage = PAGE_LOGIN;
	/**
	 * Request code used when starting SearchResults.
	 */
	private static final int SEARCH_RESULT = 1;
	private UiLifecycleHelper uiHelper = null;
	private FacebookHelper mFacebookHelper = null;
	/**
	 * Set after a Facebook button tap; onResume repeats the login click once while it is still
	 * set, and any mHandler message clears it.
	 */
	private boolean mFacebookLoginAttempted = false;

	//----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	mCtx = this;

		// Acts only on a code 6 message whose arg1 is 1, rereading preferences to refresh the
		// password rules text; the null check covers a message that arrives before loadView has
		// found the view.
		Handler passwordRulesHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if ((msg.what == 6) &&
					(msg.arg1 == 1))
				{
					if (mPasswordRulesText != null)
					{
						Util.FVPreferences prefs = Util.readPreferences(mCtx);
						mPasswordRulesText.setText(prefs.mPasswordText);
					}
				}
			}
		};
		// The instance isn't kept, so the outcome of request 6 is seen only through
		// passwordRulesHandler.
		new UserDbApi(mCtx, passwordRulesHandler, 6, null);
		
        Bundle extras = getIntent().getExtras();
    	if (extras != null)
    	{
    		// -1 marks an absent extra, in which case mPreviousPage stays PAGE_LOGIN.
    		int page = extras.getInt(CALLING_PAGE, -1);
    		if (page != -1)
    		{
    			mPreviousPage = page;
    		}
    	}
    	
		mFacebookHelper = new FacebookHelper(this, mHandler);
		// The UiLifecycleHelper needs every lifecycle callback forwarded to it, which onPause,
		// onDestroy, onSaveInstanceState and onActivityResult below do.
		uiHelper = new UiLifecycleHelper(this, mFacebookHelper.mSessionCallback);
		uiHelper.onCreate(savedInstanceState);

		// getLocation runs before loadView, so its dialog is shown first; the home field is filled
		// later by mLoadViewHandler once the thread finishes.
		getLocation();
		loadView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag before retrying means a return without any mHandler message retries
		// the Facebook login only once.
		if (mFacebookLoginAttempted) {
			mFacebookLoginAttempted = false;
			mFacebookHelper.handleFacebookLoginClick();
		}
	}

	private void loadView()
	{
        setContentView(R.layout.signup);
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			setupActionBar(ab, getString(R.string.signup), true, true);
		}
		
		View facebookLoginButton = findViewById(R.id.facebooklogin);
		if (facebookLoginButton != null)
		{
			facebookLoginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mFacebookHelper.handleFacebookLoginClick();
					mFacebookLoginAttempted = true;
				}
			});
		}
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
        mPasswordRulesText = (TextView)findViewById(R.id.passwordrules);
		mPasswordRulesText.setText(prefs.mPasswordText);

		// A hardware Enter arrives as IME_NULL; on key-up it selects the first dropdown entry, and
		// returning true for both down and up keeps Enter from being handled elsewhere.
		TextView.OnEditorActionListener enterToValidate = new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_NULL) {
		            if (event.getAction() == KeyEvent.ACTION_UP) {
		                AutoCompleteTextView auto = (AutoCompleteTextView)v;
		                auto.setListSelection(0);
		            }
		            handled = true;
		        }
		        return handled;
		    }
		};
		
		// Each database read opens and closes its own helper, and runs only the first time for
		// this activity instance.
		if (mAirportsList == null)
		{
			FlightViewDbHelper db = new FlightViewDbHelper(this);
	        db.open();
	        mAirportsList = db.fetchAllAirportSearchnamesList();
			db.close();
		}
		// Shows each row's "searchname" value in text1 of the platform's single-line list item.
		String[] strs1 = { "searchname" };
        int[] ids2 = { android.R.id.text1 };
    	SimpleAdapter dropdown1Adapter = new SimpleAdapter(this, mAirportsList,
    													   android.R.layout.simple_list_item_1, strs1, ids2);
        mAirports = (SlashDashAutoCompleteTextView)
        				findViewById(R.id.airport);
        mAirports.setHint(R.string.homeairportoptional);
        mAirports.setAdapter(dropdown1Adapter);
        mAirports.setOnEditorActionListener(enterToValidate);
        mAirports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mAirports.setListSelection(position);
				mAirports.dismissDropDown();
			}
		});
        mAirports.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus)
			{
				// SearchType codes are 0 for airline, 2 for airport and 4 for home;
				// setLookupSelection uses the same codes to pick the target field.
				if (hasFocus)
					SearchType.setValue(2);
			}
		});

		ImageView airportLookup = (ImageView)findViewById(R.id.airportLookup);
		if (airportLookup != null)
		{
		    airportLookup.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
					SearchType.setValue(2);
		        	// Opens the search UI; the query or chosen suggestion comes back through
		        	// onNewIntent and handleIntent.
		        	onSearchRequested();
		        }
		    });
		}

		if (mAirlinesList == null)
		{
			FlightViewDbHelper db = new FlightViewDbHelper(this);
	        db.open();
	        mAirlinesList = db.fetchAllAirlineSearchnamesList();
			db.close();
		}
		String[] strs2 = { "searchname" };
        int[] ids3 = { android.R.id.text1 };
    	SimpleAdapter dropdown2Adapter = new SimpleAdapter(this, mAirlinesList,
    													   android.R.layout.simple_list_item_1, strs2, ids3);
        mAirlines = (SlashDashAutoCompleteTextView)
        				findViewById(R.id.airline);
        mAirlines.setHint(R.string.favoriteairlineoptional);
        mAirlines.setAdapter(dropdown2Adapter);
        mAirlines.setOnEditorActionListener(enterToValidate);
        mAirlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mAirlines.setListSelection(position);
				mAirlines.dismissDropDown();
			}
		});
        mAirlines.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus)
					SearchType.setValue(0);
			}
		});

		ImageView airlineLookup = (ImageView)findViewById(R.id.airlineLookup);
		if (airlineLookup != null)
		{
		    airlineLookup.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
					SearchType.setValue(0);
		        	onSearchRequested();
		        }
		    });
		}

    	// Each home entry is wrapped in a map under "searchname" so the same SimpleAdapter setup
    	// works as for the database lists.
    	String[] homes = getResources().getStringArray(R.array.home_entries);
		if (mHomesList == null)
		{
			mHomesList = new ArrayList<Map<String,String>>();
			for (int i=0; i<homes.length; i++)
			{
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("searchname", homes[i]);
				mHomesList.add(hash);
			}
		}
		String[] strs3 = { "searchname" };
        int[] ids4 = { android.R.id.text1 };
    	SimpleAdapter dropdown3Adapter = new SimpleAdapter(this, mHomesList,
    													   android.R.layout.simple_list_item_1, strs3, ids4);
        mHomes = (SlashDashAutoCompleteTextView)
        				findViewById(R.id.home);
        mHomes.setHint(R.string.home);
        mHomes.setAdapter(dropdown3Adapter);
        mHomes.setOnEditorActionListener(enterToValidate);
		mHomes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mHomes.setListSelection(position);
				mHomes.dismissDropDown();
			}
		});
		mHomes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus)
					SearchType.setValue(4);
			}
		});
		ImageView homeLookup = (ImageView)findViewById(R.id.homeLookup);
		if (homeLookup != null)
		{
		    homeLookup.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
					SearchType.setValue(4);
		        	onSearchRequested();
		        }
		    });
		}
		// On the first loadView the location thread has usually not finished, so this may set
		// null; mLoadViewHandler fills the field later if it is still empty.
		mHomes.setText(mHomeEdited);
		
		ToggleButton allowOffersToggleButton = (ToggleButton)findViewById(R.id.optin);
		// The offers opt-in starts checked.
		allowOffersToggleButton.setChecked(true);
		
		View createButton = findViewById(R.id.createnewaccount);
		createButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Checks run in order: first name, then last name, then email must be non-empty,
				// then the password must equal its confirmation (two empty fields pass). The first
				// failure shows one dialog and stops, and a view that isn't found ends the chain
				// silently.
				TextView firstText = (TextView)findViewById(R.id.firstname);
				if (firstText != null)
				{
					String first = firstText.getText().toString();
					if (first.equals(""))
					{
						Util.showInfoErrorDialog((Activity)mCtx, "Cannot Sign Up", "All required fields have not been completed correctly." );
					}
					else
					{
						TextView lastText = (TextView)findViewById(R.id.lastname);
						if (lastText != null)
						{
							String last = lastText.getText().toString();
							if (last.equals(""))
							{
								Util.showInfoErrorDialog((Activity)mCtx, "Cannot Sign Up", "All required fields have not been completed correctly." );
							}
							else
							{
								mHomes.getText().toString();
								TextView emailText = (TextView)findViewById(R.id.email);
								if (emailText != null)
								{
									String email = emailText.getText().toString();
									if (email.equals(""))
									{
										Util.showInfoErrorDialog((Activity)mCtx, "Cannot Sign Up", "All required fields have not been complete correctly." );
									}
									else
									{
										TextView passwordText = (TextView)findViewById(R.id.password);
										if (passwordText != null)
										{
											String password = passwordText.getText().toString();
											TextView confirmPasswordText = (TextView)findViewById(R.id.confirmpassword);
											if (confirmPasswordText != null)
											{
												String confirmPassword = confirmPasswordText.getText().toString();
												if (!password.equals(confirmPassword))
												{
													Util.showInfoErrorDialog((Activity)mCtx, "Cannot Sign Up", "The passwords entered are not identical.  Please enter them again." );
												}
												else
												{
													// Text of two or more characters keeps only its
													// first two, so "ABxyz" becomes "AB"; shorter text,
													// including empty, is sent as typed. The airport
													// field is cut the same way to three characters.
													String airline = mAirlines.getText().toString();
													if (airline.length() >= 2)
														airline = airline.substring(0, 2);
													String airport = mAirports.getText().toString();
													if (airport.length() >= 3)
														airport = airport.substring(0, 3);
													ToggleButton allowOffersToggleButton = (ToggleButton)findViewById(R.id.optin);

													Bundle params = new Bundle();
													params.putString("EmailAddress", email);
													params.putString("Password", password);
													params.putString("FirstName", first);
													params.putString("LastName", last);
													// Merges the keys built from the home text; the
													// success branch of mHandler later reads "_Home"
													// from the request's params.
													params.putAll(Util.createHomeBundle(mHomes.getText().toString()));
													// If the toggle view is missing, AllowOffers is left
													// out of the request.
													if (allowOffersToggleButton != null)
													{
														if (allowOffersToggleButton.isChecked())
															params.putString("AllowOffers", "Y");
														else
															params.putString("AllowOffers", "N");
													}
													params.putString("PreferredAirline", airline);
													params.putString("HomeAirport", airport);
													
													// Request code 0 matches the what == 0 branch of
													// mHandler; the instance is stored so a cancelled
													// progress dialog can stop it.
													mSignupApi = new UserDbApi(mCtx, mHandler, 0, params);
													initProgress();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		});
		
        // Processes the launching intent too, so a search intent that started this activity is
        // handled.
        handleIntent(getIntent());
		Util.displayControlMessages(this);
	}

	private void getLocation()
	{
		initProgressLocation();

		Runnable run = new Runnable()
		{
			public void run()
			{
				// Stays "Unspecified" when no country code comes back.
				String home = "Unspecified";
				LocationHelper helper = LocationHelper.getInstance(mCtx);
				Map<String,String> map;
				Vector<String> keys = new Vector<String>();
				keys.add("cntry");
				keys.add("admarea");
				map = helper.getMap(keys);
				String key = "cntry";

				// must have some retry logic

				int cnt = 0;
		        // Retries back-to-back with no delay, up to five more times, for at most six
		        // getMap calls.
		        while (map.isEmpty() && cnt < 5)
		        {
		            cnt += 1;
		            map = helper.getMap(keys);
		        }

				// US gives the administrative-area value, which may be null if that key is absent;
				// CA, GB and PR map to fixed names; any other country gives "Other".
				if (!map.containsKey(key) || (map.get(key) == null))
				{
					// use default
				}
				else if (map.get(key).equals("US"))
				{
					home = map.get("admarea");
				}
				else if (map.get(key).equals("CA"))
				{
					home = "Canada";
				}
				else if (map.get(key).equals("GB"))
				{
					home = "United Kingdom";
				}
				else if (map.get(key).equals("PR"))
				{
					home = "Puerto Rico";
				}
				else
				{
					home =  "Other";
				}
				mHomeEdited = home;
				// The result is handed to the UI thread by message, since views must not be
				// touched from this worker thread.
				mLoadViewHandler.sendEmptyMessage(0);
			}
			
		};
		new Thread(run).start();
	}

	@Override
	protected void onDestroy() {
	    // Dismisses a still-visible location dialog so it isn't left attached to a destroyed
	    // activity.
	    if ((mProgressLocation != null) && (mProgressLocation.isShowing()))
	    	mProgressLocation.dismiss();
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls return it rather than the launching one.
        setIntent(intent);
        handleIntent(intent);
    }
    
    protected void handleIntent(Intent intent) {
        if (intent != null) {
        	Log.d(TAG, "handling intent: " + intent.getAction());
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                // regular search
                String query = intent.getStringExtra(SearchManager.QUERY);
                Intent searchIntent = new Intent(this, SearchResults.class);
                searchIntent.putExtra(SearchManager.QUERY, query);
            	// Clears the stored intent so getIntent no longer returns the search that has just
            	// been handled.
            	setIntent(null);
                Log.d(TAG, "starting search results activity with search string: " + query);
                startActivityForResult(searchIntent, SEARCH_RESULT);
                
            } else if (ACTION_SEARCH_SELECTED.equals(intent.getAction())) { 
                // optional selection from suggestions
            	setLookupSelection(intent.getDataString());
            	setIntent(null);
            }
        }
    }

	protected void setLookupSelection(String selection) {
        Log.d(TAG, "search suggestion selected: " + selection);
        // A null or empty selection changes no field, but the keyboard is still hidden and
        // SearchType is still reset.
        if ((selection != null) && (!selection.equals(""))) {
            switch (SearchType.getValue()) {
            case 0:
            	setSelectionAndClearDropDown(mAirlines, selection);
                break;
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
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Resets to 0, the airline code, after every selection.
		SearchType.setValue(0);
	}

	private void setSelectionAndClearDropDown(AutoCompleteTextView textView, String selection) {
		// Detaching the adapter before setText stops the new text from filtering and reopening the
		// dropdown; only SimpleAdapter and ArrayAdapter instances are reattached.
		ListAdapter adapter = textView.getAdapter();
		textView.setAdapter((SimpleAdapter)null);
		textView.setText(selection);
		textView.requestFocus();
		if (adapter instanceof SimpleAdapter) {
			textView.setAdapter((SimpleAdapter)adapter);
		} else if (adapter instanceof ArrayAdapter) {
			textView.setAdapter((ArrayAdapter<?>)adapter);
		}
	}

    @Override
	protected void onPause() {
    	// The dialog is nulled as well as dismissed, and mHandler checks for null before
    	// dismissing it again.
    	if ((mProgress != null) && (mProgress.isShowing()))
		{
			mProgress.dismiss();
			mProgress = null;
		}
		mFacebookHelper.dismissProgress();
		super.onPause();
	    uiHelper.onPause();
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up-navigation returns to Login unless the screen was opened from Settings.
		Class<?> parentActivityClass = Login.class;
		if (mPreviousPage == PAGE_SETTINGS) {
			parentActivityClass = Settings.class;
		}
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, parentActivityClass);
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private Handler mLoadViewHandler  = new Handler() {
		public void handleMessage(Message msg) {
			// Once it has arrived, the location result fills the home field only if the user
			// hasn't typed anything, and nothing happens while the activity is finishing.
			if (isFinishing())
				return;
			if (mProgressLocation != null)
				mProgressLocation.dismiss();
			if ((mHomes != null) && (mHomes.getText().toString().equals("")))
				mHomes.setText(mHomeEdited);
		}
	};
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every result first clears the Facebook retry flag and closes both progress
			// indicators, whatever the message code.
			mFacebookLoginAttempted = false;
			
			if ((mProgress != null) && (mProgress.isShowing()))
			{
				mProgress.dismiss();
				mProgress = null;
			}
			mFacebookHelper.dismissProgress();
			
			if (msg.what == 0)
			{
				UserDbApi api = (UserDbApi)msg.obj;
				// Success needs arg1 of 1 and a request that wasn't cancelled; anything else takes
				// the error path.
				if ((msg.arg1 == 1) && (!api.isCancelled()))
				{
					Bundle params = api.getParams();
					// write to prefs
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					prefs.mEmail = params.getString("EmailAddress");
					// When the "EmailAddress" value is empty, the "Email" value is used instead.
					if (prefs.mEmail.equals(""))
						prefs.mEmail = params.getString("Email");
					prefs.mPassword = params.getString("Password");
					prefs.mFirst = params.getString("FirstName");
					prefs.mLast = params.getString("LastName");
					prefs.mHome = params.getString("_Home");
					prefs.mAllowOffers = "Y".equals(params.getString("AllowOffers"));
					// Marking the profile confirmed makes a later successful login open Settings
					// instead of ProfileConfirm.
					prefs.mProfileConfirmed = true;
					prefs.mAirline = params.getString("PreferredAirline");
					prefs.mAirport = params.getString("HomeAirport");
					Util.writePreferences(mCtx, prefs);
					setResult(RESULT_OK);
					Util.showInfoErrorDialog((Activity)mCtx, "Account Created", "Congratulations!  You have successfully created an account with FlightView.", true);
				}
				else
				{
					if (mFacebookHelper.isResponsePasswordRequired(msg, api))
					{
						mFacebookHelper.handlePasswordRequired(getSupportFragmentManager());
					}
					else
					{
						// Kept as the message when the response isn't JSON or lacks
						// "DetailedInformation".
						String response = "Unknown error";
						try
						{
							JSONObject obj = new JSONObject(api.getResponse());
							response = obj.getString("DetailedInformation");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						Util.showInfoErrorDialog((Activity)mCtx, "Unable to Create Account", response );
					}
				}
			}
			// Login results: 22 and 23 come with Facebook-specific failure handling, and 1 is
			// logged as a regular login.
			if ((msg.what == 1) || 
				(msg.what == 23) ||
				(msg.what == 22))
			{
				if (msg.what == 23)
					Log.d("Signup", "handleMessage() - Facebook login");
				else
					Log.d("Signup", "handleMessage() - Regular login");
				
				boolean success = false;

				UserDbApi api = (UserDbApi)msg.obj;
				// Success is read from the response's "Success" boolean, and any parse error
				// leaves it false.
				if ((msg.arg1 == 1) && (!api.isCancelled()))
				{
					try {
						JSONObject obj = new JSONObject(api.getResponse());
						success = obj.getBoolean("Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (success)
				{
					Bundle params = api.getParams();
					
					// write to prefs
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					if (prefs.mEmail.equals(""))
						prefs.mEmail = params.getString("Email");
					prefs.mPassword = params.getString("Password");
					Util.writePreferences(mCtx, prefs);
					setResult(RESULT_OK);
					// This screen closes before the next one starts: Settings when a home is
					// stored or the profile is confirmed, otherwise ProfileConfirm.
					finish();
					
					if (((prefs.mHome != null) && (!prefs.mHome.equals(""))) || (prefs.mProfileConfirmed))
					{
						Intent intent = new Intent(mCtx, Settings.class);
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(mCtx, ProfileConfirm.class);
						startActivity(intent);
					}
				}
				else
				{
					if (mFacebookHelper.isResponsePasswordRequired(msg, api))
					{
						mFacebookHelper.handlePasswordRequired(getSupportFragmentManager());
					}
					else if (msg.what == 22)
					{
						Util.showInfoErrorDialog((Activity)mCtx, "Wrong FlightView Password", "The password you submitted does not match our records.  Don't know your FlightView password?  Request a new one.  If this is not your FlightView account, create a new account directly with FlightView, or change your Facebook email." );
					}
					else if (msg.what == 23) // Facebook login failed
					{
						// A failed Facebook login fetches the Facebook profile, and
						// mGetFacebookProfileHandler then opens ProfileConfirm.
						FacebookHelper.getProfile(mCtx, mGetFacebookProfileHandler);
					}
					else
					{
						Util.showInfoErrorDialog((Activity)mCtx, "Cannot Log In", "Your login attempt was not successful.  Please try again." );
					}
				}
			}
		}
	};
	
	private Handler mGetFacebookProfileHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Any message opens ProfileConfirm with the facebook flag and the active session's
			// access token, then closes this screen.
			Intent intent = new Intent(mCtx, ProfileConfirm.class);
			intent.putExtra("facebook", true);
			intent.putExtra("AccessToken", Session.getActiveSession().getAccessToken());
			startActivity(intent);
			finish();
		}
	};
	
    private void initProgress()
	{
    	// No dialog is shown while finishing; cancelling the dialog stops the sign-up request if
    	// it is still running.
    	if (!isFinishing())
    	{
    		mProgress = ProgressDialog.show(this, "", "Signing up", true, true,
												new DialogInterface.OnCancelListener()
    		{
				public void onCancel(DialogInterface dialog)
				{
				if ((mSignupApi != null) && (mSignupApi.isRunning()))
					mSignupApi.stop();
				}});
    	}
	}

	private void initProgressLocation()
	{
		// The dialog can be cancelled but has no cancel listener, so the location thread keeps
		// running and mLoadViewHandler still fills the home field.
		mProgressLocation = ProgressDialog.show(mCtx, "", "Finding location", true, true);
	}
}
