/*
 * Lets the user pick how trips are sorted, by name or by time and ascending or descending, and
 * saves that choice. Both settings are packed into one int, the mSortTrips preference: the low 31
 * bits hold the field (0 alphabetical, 1 chronological) and the sign bit holds the direction (set
 * means descending). Each onResume reloads the preference and rebuilds the view. Submit writes the
 * value back, cancel only finishes, and onPause detaches the listeners.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

public class Sort extends Activity {
	private Context mCtx;
	/**
	 * Packed sort value; it is null until readPreferences runs, so clicks and updateChecked depend
	 * on onResume having read it first.
	 */
	private Integer mSort = null;
	private RadioButton mRadioSortAlpha = null;
	private RadioButton mRadioSortChrono = null;
	private RadioButton mRadioSortAsc = null;
	private RadioButton mRadioSortDesc = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;

		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// //////////////////////////////////////////////////////////////
	// PRIVATE INTERFACE
	// //////////////////////////////////////////////////////////////

	View.OnClickListener alphaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickField(0);
		}
	};
	View.OnClickListener chronoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickField(1);
		}
	};
	View.OnClickListener ascendingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clickDirection(0);
		}
	};
	View.OnClickListener descendingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Integer.MIN_VALUE is only the sign bit, which is the descending flag.
			clickDirection(Integer.MIN_VALUE);
		}
	};

	/**
	 * Example: 0x80000000 (descending, alphabetical) with clickField(1) gives 0x80000001, which is
	 * descending chronological.
	 */
	void clickField(int d) {
		mSort = mSort & Integer.MIN_VALUE; // keep direction
		mSort = mSort | d; // insert field
		updateChecked();
	}

	/**
	 * Example: 0x00000001 with clickDirection(Integer.MIN_VALUE) gives 0x80000001, and
	 * clickDirection(0) clears the bit again.
	 */
	void clickDirection(int d) {
		mSort = mSort & 0x7fffffff; // keep field
		mSort = mSort | d; // insert direction
		updateChecked();
	}

	// Initialization
	@Override
	protected void onResume() {
		super.onResume();
		readPreferences();
		loadView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void loadView() {
		// The layout is inflated again on each resume, because onPause clears the listeners and
		// nulls the radio fields.
		this.setContentView(R.layout.sort);

		// Sort controls
		mRadioSortAlpha = (RadioButton) this.findViewById(R.id.radio_sortalpha);
		mRadioSortAlpha.setOnClickListener(alphaClickListener);

		mRadioSortChrono = (RadioButton) this
				.findViewById(R.id.radio_sortchrono);
		mRadioSortChrono.setOnClickListener(chronoClickListener);

		mRadioSortAsc = (RadioButton) this.findViewById(R.id.radio_sortasc);
		mRadioSortAsc.setOnClickListener(ascendingClickListener);

		mRadioSortDesc = (RadioButton) this.findViewById(R.id.radio_sortdesc);
		mRadioSortDesc.setOnClickListener(descendingClickListener);

		// The views sort_alpha, sort_chrono, sortorder_asc and sortorder_desc get the same
		// listeners as the matching radio buttons, so clicking either one has the same effect.
		View alphaSort = this.findViewById(R.id.sort_alpha);
		alphaSort.setOnClickListener(alphaClickListener);

		View chronoSort = this.findViewById(R.id.sort_chrono);
		chronoSort.setOnClickListener(chronoClickListener);

		View ascendingSort = this.findViewById(R.id.sortorder_asc);
		ascendingSort.setOnClickListener(ascendingClickListener);

		View descendingSort = this.findViewById(R.id.sortorder_desc);
		descendingSort.setOnClickListener(descendingClickListener);

		Button submitButton = (Button) this.findViewById(R.id.sort);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set before finish so the caller receives RESULT_OK; this is the
				// only path that writes the preference.
				setResult(RESULT_OK);
				writePreferences();
				finish();
			}
		});

		Button cancelButton = (Button) this.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		updateChecked();
	}

	void updateChecked() {
		mRadioSortAlpha.setChecked(false);
		mRadioSortChrono.setChecked(false);
		// A field value other than 0 or 1 leaves both field buttons unchecked.
		switch (mSort & 0x7fffffff) {
		case 0: {
			mRadioSortAlpha.setChecked(true);
			break;
		}
		case 1: {
			mRadioSortChrono.setChecked(true);
			break;
		}
		}

		mRadioSortAsc.setChecked(false);
		mRadioSortDesc.setChecked(false);
		// 0x80000000 is the int Integer.MIN_VALUE, so the masked value is always one of the two
		// cases.
		switch (mSort & 0x80000000) {
		case 0x0: {
			mRadioSortAsc.setChecked(true);
			break;
		}
		case Integer.MIN_VALUE: {
			mRadioSortDesc.setChecked(true);
			break;
		}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reloads mSort from the stored preference; nothing is put into outState, so a recreated
		// screen reads the preference again in onResume.
		readPreferences();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void readPreferences() {
		Util.FVPreferences fv = Util.readPreferences(mCtx);
		mSort = fv.mSortTrips;
	}

	private void writePreferences() {
		// Only mSortTrips is filled in on the fresh FVPreferences before it is written.
		Util.FVPreferences fv = new Util.FVPreferences();
		fv.mSortTrips = mSort;
		Util.writePreferences(mCtx, fv);
	}

	@Override
	protected void onPause() {
		cleanup();
		super.onPause();
	}

	/**
	 * Detaches the listeners from every control and looks the views up again, since the fields may
	 * already be null; loadView in onResume attaches new ones.
	 */
	protected void cleanup() {
		Button submitButton = (Button) this.findViewById(R.id.sort);
		if (null != submitButton) {
			submitButton.setOnClickListener(null);
		}

		Button cancelButton = (Button) this.findViewById(R.id.cancel);
		if (null != cancelButton) {
			cancelButton.setOnClickListener(null);
		}

		if (null != mRadioSortAlpha) {
			mRadioSortAlpha.setOnClickListener(null);
			mRadioSortAlpha = null;
		}
		if (null != mRadioSortChrono) {
			mRadioSortChrono.setOnClickListener(null);
			mRadioSortChrono = null;
		}
		if (null != mRadioSortAsc) {
			mRadioSortAsc.setOnClickListener(null);
			mRadioSortAsc = null;
		}
		mRadioSortDesc = (RadioButton) this.findViewById(R.id.radio_sortdesc);
		if (null != mRadioSortDesc) {
			mRadioSortDesc.setOnClickListener(null);
			mRadioSortDesc = null;
		}

		View alphaSort = this.findViewById(R.id.sort_alpha);
		if (null != alphaSort) {
			alphaSort.setOnClickListener(null);
		}

		View chronoSort = this.findViewById(R.id.sort_chrono);
		if (null != chronoSort) {
			chronoSort.setOnClickListener(null);
		}

		View ascendingSort = this.findViewById(R.id.sortorder_asc);
		if (null != ascendingSort) {
			ascendingSort.setOnClickListener(null);
		}

		View descendingSort = this.findViewById(R.id.sortorder_desc);
		if (null != descendingSort) {
			descendingSort.setOnClickListener(null);
		}
	};
}
