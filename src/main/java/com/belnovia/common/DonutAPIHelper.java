package com.belnovia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DonutAPIHelper extends APIHelper {
	protected static final String CALENDAR_CONTENT_URI = "content://calendar/";
	/**
	 * The provider's access_level column is compared as the string "700".
	 */
	protected static final String ACCESS_LEVEL_WRITE = "700";	// OWNER
	
	@Override
	public Intent getContactsViewIntent() {		
		return new Intent(Intent.ACTION_VIEW, Contacts.People.CONTENT_URI);
		
	}
	
	@Override
	public String[] getGoogleAccounts(Context aContext) {
		// Accounts are not looked up on this API level, so callers always get a zero-length array.
		String[] retVal = {};
		
		return retVal;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public ArrayList<HashMap<String, String>> getCalendars(Activity aActivity) {
		ArrayList<HashMap<String, String>> retVal = new ArrayList<HashMap<String, String>>();
    	
		String[] EVENT_PROJECTION = new String[] {
		    "_id",                           // 0
		    "name",                          // 1
		    "access_level",					 // 2
		  };
		
		Uri contentUri = Uri.parse(CALENDAR_CONTENT_URI + "calendars");
				
		// Query the selected calendars
		Cursor calCursor = aActivity.managedQuery(contentUri, EVENT_PROJECTION, "selected=1", null, null);
		
		// A null or empty cursor leaves the result as an empty list.
		if (calCursor != null && calCursor.getCount() > 0) {
			calCursor.moveToFirst();

			while (!calCursor.isAfterLast()) {
				HashMap<String, String> hm = new HashMap<String, String>();

				String name = calCursor.getString(calCursor.getColumnIndexOrThrow("name"));
				String accessLevel = calCursor.getString(calCursor.getColumnIndexOrThrow("access_level"));
				Log.d("CalendarShare", name + "[access_level=" + accessLevel + "]");

				// Rows with a null or empty name, or any access level other than "700", are left
				// out. For example, a row named "Work" with access_level "700" and _id "3" becomes
				// a map {name=Work, _id=3}.
				if (name != null && !name.equals("") && accessLevel.equals(ACCESS_LEVEL_WRITE)) {
					hm.put("name", name);
					hm.put("_id", calCursor.getString(calCursor.getColumnIndexOrThrow("_id")));
					retVal.add(hm);				
				}

				calCursor.moveToNext();
			}
		}

		return retVal;
    }
	
	@Override
	public android.net.Uri getEventsUri(long aCalendarId) {
    	Uri retVal = null;
    	String uriString = null;
    	
		if (aCalendarId != -1) {
			uriString = CALENDAR_CONTENT_URI + "events/" + aCalendarId;
			retVal = Uri.parse(uriString);
		} else {
			 retVal = Uri.parse(CALENDAR_CONTENT_URI + "events/");
		}
		
		return retVal;
    }
	
	public void appendContentValues(ContentValues aContentValues) {
		super.appendContentValues(aContentValues);
	}
	
	@SuppressLint("NewApi")
	@Override
	public float getSmallestWidth(Context aContext) {
		float retVal = 0;
		
		WindowManager windowManager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
	        DisplayMetrics displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			float density = displayMetrics.density;	
			
			// Pixels are divided by density to get dp. For example, 480×800 px at density 1.5
			// gives 320×533.3 dp, so 320 is returned.
			float screenHeightDp = displayMetrics.heightPixels / density;
			float screenWidthDp = displayMetrics.widthPixels / density;
			if (screenHeightDp < screenWidthDp)
				retVal = screenHeightDp;
			else 
				retVal = screenWidthDp;
        }
		// Stays 0 when no WindowManager is available.
		return retVal;
	}
	
}
