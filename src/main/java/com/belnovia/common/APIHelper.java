/*
 * Declares an abstract helper whose subclasses supply Google accounts, a contacts view intent, a
 * calendar events URI, the smallest screen width and a calendar list. Callers get an instance
 * through getInstance and may add default event values with appendContentValues.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class APIHelper
{
	static private APIHelper theInstance = null;

	/**
	 * Returns the stored instance when one is set; otherwise a new ICSHelper is built on this
	 * call.
	 */
	public static APIHelper getInstance()
	{
		if (theInstance != null)
			return theInstance;
		else
			return new ICSHelper();
	}

	public abstract String[] getGoogleAccounts(Context context);

	public abstract Intent getContactsViewIntent();

	public abstract Uri getEventsUri(long calendarID);

	public abstract float getSmallestWidth(Context context);

	public abstract ArrayList<HashMap<String, String>> getCalendars(Activity context);

	/**
	 * Puts Integer 0 under both the "visibility" and "transparency" keys, replacing any value
	 * event already holds for them.
	 */
	public void appendContentValues(ContentValues event)
	{
		Integer aPublic = Integer.valueOf(0);

		event.put("visibility", aPublic);

		event.put("transparency", aPublic);
	}
}
