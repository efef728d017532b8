/*
 * Lets the user pick an airport and an airline to filter a flight list, and hands the choice back
 * to the caller as an activity result. onCreate takes starting values from the launching intent
 * and from preferences, lets saved instance state override them, and then builds the screen.
 * loadView fills both autocomplete boxes from database search names and wires the three buttons.
 * Filter returns uppercased codes, clear returns empty strings under its own result code, and
 * cancel returns nothing. onSaveInstanceState writes the typed text back into the fields, and
 * onDestroy detaches adapters and listeners.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class FilterFIDS extends Activity {
	/**
	 * Android's RESULT_OK is -1 and RESULT_CANCELED is 0, so -2 lets the caller tell a clear apart
	 * from a normal filter or a cancel.
	 */
	private static final int RESULT_OK_CLEAR = -2;

	private Context mCtx = null;
	private List<Map<String,String>> mAirportsList = null;
	private List<Map<String,String>> mAirlinesList = null;

	private int mDirection = 0;
	private String mAirport = null;
	private String mAirline = null;
	private boolean mShowCodeshares = true;
	
	private SlashDashAutoCompleteTextView mAirportText = null;
	private SlashDashAutoCompleteTextView mAirlineText = null;
	private CheckBox mShowCodesharesToggle = null;
	private Button mFilterButton = null;
	private Button mCancelButton = null;
	private Button mClearButton = null;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent extras give the first values; the saved-state checks below run afterwards and win
        // on recreation.
        if (getIntent().hasExtra("direction")) {
        	mDirection = getIntent().getIntExtra("direction", 0);
        }

        if (getIntent().hasExtra("airport")) {
        	mAirport = getIntent().getStringExtra("airport");
        }

        if (getIntent().hasExtra("airline")) {
        	mAirline = getIntent().getStringExtra("airline");
        }

        // Preferences supply the default codeshare setting, which a saved "showcodeshares" entry
        // can override.
        Util.FVPreferences prefs = Util.readPreferences(this);
        mShowCodeshares = prefs.mShowCodeshares;

        if (savedInstanceState != null && savedInstanceState.containsKey("direction")) {
        	mDirection = savedInstanceState.getInt("direction");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("airport")) {
        	mAirport = savedInstanceState.getString("airport");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("airline")) {
        	mAirline = savedInstanceState.getString("airline");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("showcodeshares")) {
        	mShowCodeshares = savedInstanceState.getBoolean("showcodeshares");
        }

		// Must run before setContentView, which loadView calls next; requesting a window feature
		// after content is set fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mCtx = this;
	
		loadView();
    }

    @Override
    protected void onDestroy() {
    	// Listeners are detached before the base teardown so the anonymous inner classes stop
    	// referencing this activity.
    	cleanup();
    	super.onDestroy();
    }
    
	private void loadView() {
    	setContentView(R.layout.filter);

		// The database is open only long enough to copy both search-name lists into memory; it is
		// closed right after the two fetches.
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
		
		// IME_NULL is the action id for a hardware Enter key. Returning true consumes both
		// key-down and key-up so Enter neither moves focus nor submits; on key-up the first
		// suggestion row is highlighted.
		TextView.OnEditorActionListener enterToValidate = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_NULL) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						AutoCompleteTextView auto = (AutoCompleteTextView) v;
						auto.setListSelection(0);
					}
					handled = true;
				}
				return handled;
			}
		};

		mAirportsList = dbHelper.fetchAllAirportSearchnamesList();
		mAirlinesList = dbHelper.fetchAllAirlineSearchnamesList();
       
		dbHelper.close();

		// Each row map's "searchname" value is shown in text1 of airport_row, and the airline list
		// reuses the same row layout.
		String[] from = {"searchname"};
        int[] to = {R.id.text1};

        SimpleAdapter airportsAdapter = new SimpleAdapter(this, mAirportsList, R.layout.airport_row, from, to);
		mAirportText = (SlashDashAutoCompleteTextView) findViewById(R.id.airport);
		mAirportText.setAdapter(airportsAdapter);
		mAirportText.setOnEditorActionListener(enterToValidate);
		mAirportText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAirportText.setListSelection(position);
				mAirportText.dismissDropDown();
			}
		});
		// setText on an autocomplete box runs its filter and can pop up the suggestion list, so
		// the list is dismissed to keep a prefilled value from opening it.
		if (mAirport != null) {
			mAirportText.setText(mAirport);
			mAirportText.dismissDropDown();
		}
		
		SimpleAdapter airlinesAdapter = new SimpleAdapter(this, mAirlinesList, R.layout.airport_row, from, to);
		mAirlineText = (SlashDashAutoCompleteTextView) findViewById(R.id.airline);
		mAirlineText.setAdapter(airlinesAdapter);
		mAirlineText.setOnEditorActionListener(enterToValidate);
		mAirlineText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAirlineText.setListSelection(position);
				mAirlineText.dismissDropDown();
			}
		});
		if (mAirline != null) {
			mAirlineText.setText(mAirline);
			mAirlineText.dismissDropDown();
		}
		
		mShowCodesharesToggle = (CheckBox) findViewById(R.id.codeshares);
		mShowCodesharesToggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mShowCodeshares = isChecked;
			}
		});
		mShowCodesharesToggle.setChecked(mShowCodeshares);
		
		mFilterButton = (Button) findViewById(R.id.filter);
		mFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();

				// Only the leading characters are kept as the code: typed "bos logan" becomes "BOS
				// LOGAN" and then "BOS", and "aa" for an airline stays "AA". Text shorter than the
				// limit passes through unchanged, and an empty box yields "".
				String code = mAirportText.getText().toString().toUpperCase();
				if (code.length() > 3) {
					code = code.substring(0, 3);
				}
				returnIntent.putExtra("airport", code);
				
				code = mAirlineText.getText().toString().toUpperCase();
				if (code.length() > 2) {
					code = code.substring(0, 2);
				}
				returnIntent.putExtra("airline", code);

				setResult(RESULT_OK, returnIntent);
				
				// Any view on this window supplies the token needed to close the soft keyboard
				// before the screen goes away.
				hideKeyboard(mFilterButton);
				finish();
			}
		});
		
		mClearButton = (Button) findViewById(R.id.clear);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();

				// Empty strings together with RESULT_OK_CLEAR tell the caller to drop both
				// filters.
				returnIntent.putExtra("airport", "");
				returnIntent.putExtra("airline", "");

				setResult(RESULT_OK_CLEAR, returnIntent);
				
				hideKeyboard(mClearButton);
				finish();
			}
		});
		
		mCancelButton = (Button) findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A cancel carries no intent, so the caller gets no airport or airline extras.
				setResult(RESULT_CANCELED);

				hideKeyboard(mCancelButton);
				finish();
			}
		});
    }

	protected void hideKeyboard(Button button) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(button.getWindowToken(), 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store the direction.
		outState.putInt("direction", mDirection);

		// Store the airport we're using.
		mAirport = mAirportText.getText().toString().toUpperCase();
		// The field was just refreshed from the text box, uppercased but not truncated, so a
		// recreated screen shows the full typed text rather than only the code.
		outState.putString("airport", mAirport);

		// Store the airline we're using.
		mAirline = mAirlineText.getText().toString().toUpperCase();
		outState.putString("airline", mAirline);

		// Store whether we're showing codeshares.
		outState.putBoolean("showcodeshares", mShowCodeshares);
	}

    /**
     * Each step is null-checked. The buttons are looked up again by id, and findViewById returns
     * null if the layout was never set. The null cast gives the generic setAdapter a concrete
     * type.
     */
    protected void cleanup() {
    	if (mAirportText != null) {
    		mAirportText.setAdapter((SimpleAdapter) null);
    		mAirportText.setOnEditorActionListener(null);
    		mAirportText.setOnItemClickListener(null);
    		mAirportText.setOnFocusChangeListener(null);
    	}
    	if (mAirlineText != null) {
    		mAirlineText.setAdapter((SimpleAdapter) null);
    		mAirlineText.setOnEditorActionListener(null);
    		mAirlineText.setOnItemClickListener(null);
    		mAirlineText.setOnFocusChangeListener(null);
    	}
    	Button button = (Button) findViewById(R.id.filter);
    	if (button != null) {
    		button.setOnClickListener(null);
    	}
    	button = (Button) findViewById(R.id.clear);
    	if (button != null) {
    		button.setOnClickListener(null);
    	}
		button = (Button) findViewById(R.id.cancel);
		if (button != null) {
			button.setOnClickListener(null);
		}
	}
}
