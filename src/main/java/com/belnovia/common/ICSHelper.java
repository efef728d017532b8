/*
 * Wraps the Android platform calls the app uses for contacts, accounts, calendars, calendar events
 * and screen width. getCalendars either lists the user's own calendars or, without calendar write
 * permission, returns a single error entry and may start a permission request. Callers therefore
 * check for the "error" key and call again once permission is granted.
 */
package com.belnovia.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class ICSHelper extends APIHelper {

    public ICSHelper() {
    }

    public Intent getContactsViewIntent() {
        return new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * Returns the names of accounts whose type is "com.google", in AccountManager order; any
     * exception yields an empty array.
     */
    public String[] getGoogleAccounts(Context ctx) {
        String[] result;
        try {
            final ArrayList<String> accounts = new ArrayList<String>();
            final Account[] accts = AccountManager.get(ctx).getAccounts();
            for (Account acct : accts) {
                if (acct.type.equals("com.google")) {
                    accounts.add(acct.name);
                }
            }

            result = new String[accounts.size()];
            accounts.toArray(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new String[0];
        }

        return result;
    }

    public ArrayList<HashMap<String,String>> getCalendars(Activity ctx) {
        ArrayList<HashMap<String,String>> calsFinal = new ArrayList<HashMap<String,String>>();
        // Without WRITE_CALENDAR, both branches return one map with "error" set to
        // "permRequested". The dialog is requested, with request code 0, only when no rationale
        // should be shown; otherwise this code shows nothing.
        if (ActivityCompat.checkSelfPermission(ctx.getApplicationContext(), Manifest.permission.WRITE_CALENDAR) !=
                PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.WRITE_CALENDAR)) {
                HashMap<String,String> item = new HashMap<String,String>();
                item.put("error", "permRequested");
                calsFinal.add(item);
            }
            else {
                // request the permission
                HashMap<String,String> item = new HashMap<String,String>();
                item.put("error", "permRequested");
                calsFinal.add(item);
                ActivityCompat.requestPermissions(ctx, new String[] {Manifest.permission.WRITE_CALENDAR}, 0);// shows permission dialog

            }
        }
        else {
            // This column order fixes the cursor indexes 0 to 3 read below.
            String[] projection = new String[] {CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.OWNER_ACCOUNT};
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    HashMap<String,String> item = new HashMap<String,String>();
                    // The id is stored as a decimal string, so every value in the map is a String.
                    item.put("_id", String.valueOf(cursor.getLong(0)));
                    item.put("name", cursor.getString(1));
                    String acctName = cursor.getString(2);
                    item.put("accountName", acctName);
                    String ownerAcct = cursor.getString(3);
                    item.put("ownerAccount", ownerAcct);
                    // if the two acctnames are equal, include the calendar in the list.  Shadow
                    // calendars will not have the two be equal.
                    if (acctName.equals(ownerAcct)){
                        calsFinal.add(item);
                    }
                    cursor.moveToNext();
                }
            }
            // The cursor is closed whether or not it had rows.
            if (cursor != null) {
                cursor.close();
            }
        }

        return calsFinal;
    }

    public Uri getEventsUri(long lastEventID) {
        Uri eventsURI = null;

        // -1 means no event and gives the Events table URI; any other value gives that event's own
        // URI.
        if(lastEventID != -1) {
            eventsURI = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, lastEventID);
        } else {
            eventsURI = CalendarContract.Events.CONTENT_URI;
        }

        return eventsURI;
    }

    public void appendContentValues(ContentValues values) {
    }

    public float getSmallestWidth(Context ctx) {
        // The smallest screen width in dp is an int, returned widened to float.
        return ctx.getResources().getConfiguration().smallestScreenWidthDp;
    }
}
