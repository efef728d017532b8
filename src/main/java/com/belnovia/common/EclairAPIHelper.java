/*
 * Newer-API variant of DonutAPIHelper. It uses ContactsContract for the contacts intent,
 * AccountManager for Google account names, and the com.android.calendar authority with its
 * displayName column. Because static fields are not overridden, getCalendars and getEventsUri are
 * declared again here so that they read this class's CALENDAR_CONTENT_URI rather than the
 * parent's. getSmallestWidth is inherited unchanged.
 */
package com.belnovia.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class EclairAPIHelper extends DonutAPIHelper {
	protected static final String CALENDAR_CONTENT_URI = "content://com.android.calendar/";
	protected static final String ACCESS_LEVEL_WRITE = "700";	// OWNER

	@Override
	public Intent getContactsViewIntent() {		
		return new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
		
	}

	@Override
	public String[] getGoogleAccounts(Context aContext) {
		ArrayList<String> names = new ArrayList<String>();
		
		AccountManager am = AccountManager.get(aContext);
		
		Account[] accounts = am.getAccounts();
		// Only accounts of type "com.google" are kept, in the order AccountManager returns them.
		// If there are none, the result is a zero-length array.
		for (Account acct : accounts) {
			if (acct.type.equals("com.google"))
				names.add(acct.name);
		}
		
		String[] retVal = new String[names.size()];
		names.toArray(retVal);
		
		return retVal;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public ArrayList<HashMap<String, String>> getCalendars(Activity aActivity) {
		ArrayList<HashMap<String, String>> retVal = new ArrayList<HashMap<String, String>>();

		String[] EVENT_PROJECTION = new String[] {
		    "_id",                           // 0
		    "displayName",                          // 1
		    "access_level",					 // 2
		  };
		
		Uri contentUri = Uri.parse(CALENDAR_CONTENT_URI + "calendars");
				
		// Query the selected calendars
		Cursor calCursor = aActivity.managedQuery(contentUri, EVENT_PROJECTION, "selected=1", null, null);
		
		if (calCursor != null && calCursor.getCount() > 0) {
			calCursor.moveToFirst();

			while (!calCursor.isAfterLast()) {
				HashMap<String, String> hm = new HashMap<String, String>();

				// Reads displayName instead of name, but the output map still uses the key "name",
				// so callers get the same shape from both helpers.
				String name = calCursor.getString(calCursor.getColumnIndexOrThrow("displayName"));
				String accessLevel = calCursor.getString(calCursor.getColumnIndexOrThrow("access_level"));
				Log.d("CalendarShare", name + "[access_level=" + accessLevel + "]");

				// Keeps only calendars with a non-empty name and owner access "700", the same
				// filter as in DonutAPIHelper.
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
}
