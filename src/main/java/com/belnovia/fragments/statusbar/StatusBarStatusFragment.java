/*
 * Holds a single text view that callers fill with either the current "Updated:" time or any text
 * they pass.
 */
package com.belnovia.fragments.statusbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;

import java.util.Date;

public class StatusBarStatusFragment extends SherlockFragment {

	public static final String TAG = "statusbar_status";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_statusbar_status, container, false);
		this.setHasOptionsMenu(true);
		return v;
	}
	
	// Sets "Updated: now" in the status bar
	public void updatedNow() {
		// getView is null before onCreateView or after the view is destroyed; then the call
		// quietly does nothing.
		View v = this.getView();
		if (v != null) {
			TextView sbText = (TextView)v.findViewById(R.id.textView1);
			if (sbText != null) {
				Date date = new Date();
				// The time is the moment of the call, formatted by Util for the attached activity.
				sbText.setText("Updated: " + Util.formatUpdatedBottomTime(date, getActivity()));
			}
		}
	}
	
	// Sets some particular text
	public void setStatus(String text) {
		View v = this.getView();
		if (v != null) {
			TextView sbText = (TextView)v.findViewById(R.id.textView1);
			if (sbText != null) {
				// Text replaces whatever was shown, including an earlier "Updated:" line.
				sbText.setText(text);
			}
		}
	}
}
