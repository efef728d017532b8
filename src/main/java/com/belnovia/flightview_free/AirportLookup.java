/*
 * Lets the user pick an airport from an auto-complete list of search names read from the database,
 * then returns the first three characters of the chosen text as the "code" extra and finishes.
 * Typed text survives recreation through the "airport" key, and pressing enter selects the first
 * suggestion.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class AirportLookup extends Activity {
	/**
	 * Request code 0; any result for it finishes this activity as well.
	 */
	private static final int ACTIVITY_OPTIONS = 0;

	private Context mCtx = null;
	private List<Map<String, String>> mAirportsList = null;
	private String mAirport = null;
	private SlashDashAutoCompleteTextView mAirportText = null;

	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// Restores text typed before recreation; loadView puts it back into the field.
		if (savedInstanceState != null && savedInstanceState.containsKey("airport")) {
			mAirport = savedInstanceState.getString("airport");
		}		
		// Must come before setContentView in loadView, because Android rejects window features
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mCtx = this;
		loadView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cleanup();
	}
	
	private void loadView() {
		setContentView(R.layout.airportlookup);
		
		// The database is opened only to read the search names and is closed right after; the list
		// is kept as the adapter's data.
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();

		// Enter catcher for auto-complete
		TextView.OnEditorActionListener enter_to_validate = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;

				// Consume enter; select the first suggestion when the key is released
				if(actionId == EditorInfo.IME_NULL) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
							AutoCompleteTextView auto;
							auto = (AutoCompleteTextView)v;
						auto.setListSelection(0);
					}
					ret = true;
				}
				return ret;
			}
		};

		mAirportsList = dbHelper.fetchAllAirportSearchnamesList();
		dbHelper.close();
		
		String[] from = new String[] { "searchname" };
		int[] to = new int[] { R.id.text1 };
		SimpleAdapter airports = new SimpleAdapter(
				this, mAirportsList, R.layout.airport_row,
				from, to);
		
		mAirportText = (SlashDashAutoCompleteTextView)findViewById(R.id.airport);
		mAirportText.setAdapter(airports);
		mAirportText.setOnEditorActionListener(enter_to_validate);
		mAirportText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View view,
				                    int pos, long id) {
				mAirportText.setListSelection(pos);
				mAirportText.dismissDropDown();
				
				Intent returnIntent = new Intent();
				String code = mAirportText.getText().toString();
				// Text longer than 3 characters is cut to its first 3, so a 10-character entry
				// yields 3 characters, while text of 3 characters or fewer is returned whole.
				if(code.length() > 3) {
					code = code.substring(0,3);
				}
				returnIntent.putExtra("code", code);
				setResult(RESULT_OK,returnIntent);        
				finish();     
			}
		});
		
		if(mAirport != null)
			mAirportText.setText(mAirport);
		// Shows the soft keyboard when the field gains focus and hides it on loss; requestFocus
		// below triggers the show.
		mAirportText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (hasFocus) {
						imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
					} else {
						imm.hideSoftInputFromWindow(mAirportText.getWindowToken(), 0);
					}
				}
			});
		
		mAirportText.requestFocus();			
	}
	
	/**
	 * Detaches the adapter and all listeners from the field and drops the reference; called from
	 * onDestroy.
	 */
	private void cleanup() {
		if(mAirportText != null) {
			mAirportText.setAdapter((SimpleAdapter)null);
			mAirportText.setOnEditorActionListener(null);
			mAirportText.setOnItemClickListener(null);
			mAirportText.setOnFocusChangeListener(null);
			mAirportText = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case ACTIVITY_OPTIONS:
			finish();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		// Stored under "airport" for onCreate to restore.
		mAirport = mAirportText.getText().toString();
		outState.putString("airport", mAirport);
	}
}
