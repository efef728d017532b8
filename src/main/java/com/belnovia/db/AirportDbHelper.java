/*
 * Keeps a local SQLite store of airport records and answers lookups by airport code for the rest
 * of the app. The database file is not built by SQLiteOpenHelper: open() copies a prebuilt asset
 * file into place whenever the airports table yields no code, and updateAirports() later rebuilds
 * the table from a downloaded list. A single-row control table records the data date; while it
 * holds the marker "updating", the list readers and fetchOneAirportCode switch to backup_airports,
 * a copy made at the start of each rebuild. Most per-code getters reduce to fetchAirport(String)
 * plus a cursor-based column reader, and each has its own fallback when no row is found.
 */
package com.belnovia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belnovia.controlxml.Airport;
import com.belnovia.flightview.Util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * SQLite Database backend for FlightView Airports.
 */

public class AirportDbHelper {

    /**
     * Column names shared by the airports and backup_airports tables, and used as keys in the
     * ContentValues and maps handed to callers.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_CODE = "code";
    public static final String KEY_STATE = "state";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_LABEL = "label";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_SEARCHNAME = "searchname";
    public static final String KEY_FIDS = "fids";
    public static final String KEY_NAME = "name";
    public static final String KEY_STATUS = "status";

    /**
     * Attempt limit for every retry loop here: open, openRead, updateAirport, updateControl and
     * the per-row insert in insertAirports.
     */
    private static final int MAX_DB_RETRIES = 15;

    private static final String TAG = "FlightViewDbHelper";

    /**
     * Schema for the control table that holds the data date and check time; readers use only its
     * first row.
     */
    private static final String DATABASE_CONTROL_CREATE =
            "create table control (_id integer primary key autoincrement, " +
                    "lastcheck text not null, " +
                    "controlversion text not null, " +
                    "airportdate text not null);";

    /**
     * Control-table column names; KEY_CONTROLVERSION is written only by the schema string above.
     */
    public static final String KEY_LASTCHECK = "lastcheck";
    public static final String KEY_AIRPORTDATE = "airportdate";
    public static final String KEY_CONTROLVERSION = "controlversion";

    public static final String KEY_LISTONLYLOOKUP = "listonlylookup";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_OPTIONS = "options";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_CITY = "city";

    /**
     * Column list shared by both airport tables so backup_airports has the same columns in the
     * same order, which the INSERT ... SELECT * copy below depends on. Code, city, state, country,
     * label, fullname and searchname are NOT NULL, so inserting a null for any of them fails.
     * City, label and fullname use case-insensitive collation, so ordering by city ignores letter
     * case.
     */
    private static final String DATABASE_AIRPORTS_CREATE_FIELDS =
            " (_id integer primary key autoincrement, " +
                    "code text not null, " +
                    "city text not null collate nocase, " +
                    "state text not null, " +

                    "country text not null, " +
                    "label text not null collate nocase, " +
                    "fullname text not null collate nocase, " +
                    "searchname text not null, " +

                    "listonlylookup integer, " +
                    "fids integer, " +
                    "latitude text, " +
                    "longitude text, " +

                    "options integer not null default 1, " +
                    "priority integer not null default 0);";


    private static final String DATABASE_AIRPORTS_CREATE =
            "create table airports" + DATABASE_AIRPORTS_CREATE_FIELDS;

    private static final String DATABASE_BACKUP_AIRPORTS_CREATE =
            "create table backup_airports" + DATABASE_AIRPORTS_CREATE_FIELDS;

    private static final String DATABASE_CONTROL_TABLE = "control";
    private static final String DATABASE_AIRPORTS_TABLE = "airports";
    private static final String DATABASE_BACKUP_AIRPORTS_TABLE = "backup_airports";

    /**
     * Copies every airport row into the backup table by column position; this works only because
     * both tables are created from the same field list.
     */
    private static final String DATABASE_BACKUP_AIRPORTS_COPY =
            "INSERT INTO " + DATABASE_BACKUP_AIRPORTS_TABLE +
                    " SELECT * FROM " + DATABASE_AIRPORTS_TABLE + ";";

    /**
     * Database handle shared by every query; open() and openRead() both assign it, so the last one
     * called decides which connection the other methods use.
     */
    private SQLiteDatabase mDb;

    /**
     * Separate helpers for the write and read paths so close() and closeRead() each shut only
     * their own connection.
     */
    private DatabaseHelper mDbWriteHelper;
    private DatabaseHelper mDbReadHelper;

    private static final String DATABASE_NAME = "airport_data";
    /**
     * Name of the prebuilt database file in the app assets, copied byte for byte over the live
     * database by copyDatabase().
     */
    private static final String ASSET_DATABASE_NAME = "initial_airport_data";
    /**
     * Raising this makes the helper run onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    /**
     * Opens the database file only; it creates no tables, because the schema arrives with the
     * copied asset file or with updateAirports().
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        Context mCtx;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = context;
        }

        /**
         * Left empty: a brand-new empty database gets its tables from the asset copy that open()
         * performs when no airport code can be read.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading airport database from version " + oldVersion
                    + " to " + newVersion);
            // Databases older than version 2 lose their airports table; the next open() then finds
            // no code and copies the asset file in.
            if (oldVersion < 2) {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRPORTS_TABLE);
            }
        }
    }

    /**
     * Plain holder for latitude and longitude as stored text; both start as empty strings, which
     * is what lookups return when no row matches.
     */
    public class LatLongString {
        public String latitude = "";
        public String longitude = "";

        public LatLongString() {
        }

        public LatLongString(String latitude, String longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public AirportDbHelper(Context ctx) {
        this.mCtx = ctx;
    }


    /**
     * Opens the writable database and, when no airport code can be read (missing table, empty
     * table or failed query), replaces the database file with the asset copy and reopens it. Any
     * exception consumes one of 15 attempts; the method returns this even when every attempt
     * fails, leaving mDb as it was.
     */
    public AirportDbHelper open() throws SQLException {

        mDbWriteHelper = new DatabaseHelper(mCtx);
        String airportCode;
        int retries = MAX_DB_RETRIES;
        while (retries > 0) {
            try {
                mDb = mDbWriteHelper.getWritableDatabase();
                airportCode = fetchOneAirportCode();
                // fetchOneAirportCode returns null both for an empty table and for a missing one,
                // because its query exception is caught; either case triggers the asset copy.
                if (airportCode == null || airportCode.equals("")) {
                    // The helper is closed before the file is overwritten, and getWritableDatabase
                    // then opens the newly copied file.
                    mDbWriteHelper.close();
                    copyDatabase();
                    mDb = mDbWriteHelper.getWritableDatabase();
                }

                break;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            retries--;
        }
        return this;
    }

    /**
     * Streams the asset database over the path Android reports for DATABASE_NAME, in 1024-byte
     * chunks. Any failure, such as a missing asset, is printed and swallowed, so callers cannot
     * tell whether the copy happened.
     */
    public void copyDatabase() {
        try {
            InputStream myInput = mCtx.getAssets().open(ASSET_DATABASE_NAME);

            String outFileName = mCtx.getDatabasePath(DATABASE_NAME).getPath();

            OutputStream myOutput = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; a zero-length read would also
            // end it.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a readable connection with its own helper and stores it in the shared mDb, replacing
     * any writable handle set by open(). It retries up to 15 times on exceptions and does not copy
     * the asset file.
     */
    public AirportDbHelper openRead() throws SQLException {

        mDbReadHelper = new DatabaseHelper(mCtx);
        int retries = MAX_DB_RETRIES;
        while (retries > 0) {
            try {
                mDb = mDbReadHelper.getReadableDatabase();
                break;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            retries--;
        }
        return this;
    }


    /**
     * Closes only the write helper; a connection opened by openRead() needs closeRead().
     */
    public void close() {
        if (mDbWriteHelper != null) {
            mDbWriteHelper.close();
        }
    }

    public void closeRead() {
        if (mDbReadHelper != null) {
            mDbReadHelper.close();
        }
    }

    /**
     * Returns the airportdate value of the first control row, or "" when the query fails or the
     * table has no rows. During a rebuild this can be the marker "updating".
     */
    public String fetchAirportRevision() {
        Cursor airportCursor = null;
        String airportDate = "";

        try {
            airportCursor = mDb.query(true, DATABASE_CONTROL_TABLE, new String[]{KEY_AIRPORTDATE}, null, null, null, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (airportCursor != null) {
            if (airportCursor.getCount() > 0) {
                airportCursor.moveToFirst();
                airportDate = airportCursor.getString(airportCursor.getColumnIndexOrThrow(AirportDbHelper.KEY_AIRPORTDATE));
            }
            airportCursor.close();
        }

        return airportDate;
    }

    /**
     * Builds one map per airport, keyed by column name (searchname, label, code, priority) with
     * every value read as a string, ordered by city ignoring case. It returns null, not an empty
     * list, when no rows exist or the query fails. The control row is read through mDb even when a
     * different db is passed.
     */
    public List<Map<String, String>> fetchAllAirportSearchnamesList(SQLiteDatabase db) {
        Cursor airports = null;

        List<Map<String, String>> searchnames = null;

        Cursor control = null;
        String airportsTable = null;

        String airportDate = null;
        try {
            control = fetchControl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (control != null) {
            airportDate = control.getString(control.getColumnIndexOrThrow(AirportDbHelper.KEY_AIRPORTDATE));
            control.close();
        }
        // An airportdate of "updating" means the airports table is mid-rebuild, so the saved copy
        // in backup_airports is read instead; this same switch appears in each list reader and in
        // fetchOneAirportCode.
        if (airportDate != null && airportDate.equals("updating")) {
            airportsTable = DATABASE_BACKUP_AIRPORTS_TABLE;
        } else {
            airportsTable = DATABASE_AIRPORTS_TABLE;
        }
        try {
            airports = db.query(airportsTable, new String[]{KEY_SEARCHNAME, KEY_LABEL, KEY_CODE, KEY_PRIORITY}, null, null, null, null, KEY_CITY + " asc");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (airports != null) {
            String[] names = airports.getColumnNames();
            while (airports.moveToNext()) {
                Map<String, String> airportMap = new HashMap<String, String>();

                for (int i = 0; i < names.length; i++) {
                    airportMap.put(names[i], airports.getString(i));
                }
                // The list is created on the first row only, which is why an empty result comes
                // back as null.
                if (searchnames == null) {
                    searchnames = new ArrayList<Map<String, String>>();
                }
                searchnames.add(airportMap);
            }

            airports.close();
        }

        return searchnames;
    }

    public List<Map<String, String>> fetchAllAirportSearchnamesList() {
        return fetchAllAirportSearchnamesList(mDb);
    }

    /**
     * Maps airport code to city name for every row of the active table. Later rows overwrite
     * earlier ones that share a code, the HashMap drops the city ordering of the query, and null
     * is returned when nothing was read.
     */
    public Map<String, String> fetchAllAirportCities(SQLiteDatabase db) {
        Map<String, String> airports = null;

        Cursor control = null;
        String airportsTable = null;

        String airportDate = null;
        try {
            control = fetchControl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (control != null) {
            airportDate = control.getString(control.getColumnIndexOrThrow(AirportDbHelper.KEY_AIRPORTDATE));
            control.close();
        }
        if (airportDate != null && airportDate.equals("updating")) {
            airportsTable = DATABASE_BACKUP_AIRPORTS_TABLE;
        } else {
            airportsTable = DATABASE_AIRPORTS_TABLE;
        }

        Cursor airportCursor = null;
        try {
            airportCursor = db.query(airportsTable, new String[]{KEY_CODE, KEY_CITY}, null, null, null, null, KEY_CITY + " asc");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (airportCursor != null) {
            while (airportCursor.moveToNext()) {
                String city;
                String code;

                try {
                    code = airportCursor.getString(airportCursor.getColumnIndexOrThrow(AirportDbHelper.KEY_CODE));
                    city = airportCursor.getString(airportCursor.getColumnIndexOrThrow(AirportDbHelper.KEY_CITY));

                    if (airports == null) {
                        airports = new HashMap<String, String>();
                    }
                    airports.put(code, city);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            airportCursor.close();
        }

        return airports;
    }

    public Map<String, String> fetchAllAirportCities() {
        return fetchAllAirportCities(mDb);
    }

    /**
     * Returns an unpositioned cursor over twelve columns of every airport in the active table,
     * ordered by city, or null if the query throws. The caller owns the cursor and must close it.
     */
    public Cursor fetchAllAirports(SQLiteDatabase db) {
        Cursor control = null;
        String airportsTable = null;

        String airportDate = null;
        try {
            control = fetchControl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (control != null) {
            airportDate = control.getString(control.getColumnIndexOrThrow(AirportDbHelper.KEY_AIRPORTDATE));
            control.close();
        }
        if (airportDate != null && airportDate.equals("updating")) {
            airportsTable = DATABASE_BACKUP_AIRPORTS_TABLE;
        } else {
            airportsTable = DATABASE_AIRPORTS_TABLE;
        }

        Cursor airportCursor = null;

        try {
            airportCursor = db.query(airportsTable, new String[]{KEY_ROWID, KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY, KEY_LABEL, KEY_LISTONLYLOOKUP, KEY_FIDS, KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME}, null, null, null, null, KEY_CITY + " asc");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return airportCursor;
    }

    public Cursor fetchAllAirports() {
        return fetchAllAirports(mDb);
    }


    /**
     * Same as fetchAllAirports but limited to rows whose listonlylookup equals 1; the caller
     * closes the cursor.
     */
    public Cursor fetchMajorAirports(SQLiteDatabase db) {
        Cursor control = null;
        String airportsTable = null;

        String airportDate = null;
        try {
            control = fetchControl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (control != null) {
            airportDate = control.getString(control.getColumnIndexOrThrow(AirportDbHelper.KEY_AIRPORTDATE));
            control.close();
        }

        if (airportDate != null && airportDate.equals("updating")) {
            airportsTable = DATABASE_BACKUP_AIRPORTS_TABLE;
        } else {
            airportsTable = DATABASE_AIRPORTS_TABLE;
        }

        Cursor airportCursor = null;
        try {
            airportCursor = db.query(airportsTable, new String[]{KEY_ROWID, KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY, KEY_LABEL, KEY_LISTONLYLOOKUP, KEY_FIDS, KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME}, KEY_LISTONLYLOOKUP + "=1", null, null, null, KEY_CITY + " asc");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return airportCursor;
    }

    public Cursor fetchMajorAirports() {
        return fetchMajorAirports(mDb);
    }

    /**
     * Formats a code for display as "CODE - city, state". For "bos" with Boston, MA, US the
     * city-state string is "Boston, MA" and the result is "BOS - Boston, MA". When no row matches,
     * fetchAirportCityState hands back the code itself, whose length is normally 3 or less, so the
     * bare code is returned.
     */
    public String fetchAirportDisplayName(String airportCode) {
        String result;

        result = fetchAirportCityState(airportCode);
        // A null or empty result, or one of three characters or fewer, is treated as "not found"
        // because the not-found fallback is the input code.
        if (result == null || result.equals("") || result.length() <= 3) {
            result = airportCode;
        } else {
            result = airportCode.substring(0, 3).toUpperCase() + " - " + result;
        }

        return result;
    }

    /**
     * Looks up one row by _id in the airports table only, never the backup, and returns the cursor
     * positioned on it. The cursor is empty when no row has that id and null when the query
     * throws; the caller closes it.
     */
    public Cursor fetchAirport(long rowId) throws SQLException {

        Cursor mCursor = null;

        try {
            mCursor = mDb.query(true, DATABASE_AIRPORTS_TABLE, new String[]{KEY_ROWID,
                            KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY, KEY_LISTONLYLOOKUP,
                            KEY_FIDS, KEY_LABEL, KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME, KEY_OPTIONS},
                    KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Finds an airport by code, first in airports and then in backup_airports, returning a cursor
     * already moved to its first row or null for a null code or a failed query. The code is
     * upper-cased and cut to its first three characters, so "bos1" matches "BOS". The caller must
     * check getCount() and close the cursor.
     */
    public Cursor fetchAirport(String code) throws SQLException {
        Cursor mCursor = null;

        if (code != null) {
            // Double single quotes so the code is safe inside the SQL literal
            for (int i = 0; i < code.length(); i++) {
                if (code.charAt(i) == '\'') {
                    code = new StringBuffer(code).insert(i, "'").toString();
                    i++;
                }
            }

            code = code.toUpperCase();
            if (code != null && code.length() > 3) {
                code = code.substring(0, 3);
            }


            try {
                mCursor = mDb.query(true, DATABASE_AIRPORTS_TABLE, new String[]{KEY_ROWID,
                                KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY, KEY_LABEL, KEY_LISTONLYLOOKUP,
                                KEY_FIDS, KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME, KEY_OPTIONS},
                        KEY_CODE + "=" + "'" + code + "'", null,
                        null, null, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Falls back to the backup table when the main query failed or found nothing, which
            // covers lookups made while the main table is being rebuilt.
            if (mCursor == null || mCursor.getCount() < 1) {
                Cursor emptyCursor = mCursor;
                try {
                    // This projection has no options column, so fetchAirportOptions on a backup
                    // row hits a missing column, catches it and yields 0.
                    mCursor = mDb.query(true, DATABASE_BACKUP_AIRPORTS_TABLE, new String[]{
                                    KEY_ROWID, KEY_CODE, KEY_CITY, KEY_STATE, KEY_COUNTRY, KEY_LABEL, KEY_LISTONLYLOOKUP,
                                    KEY_FIDS, KEY_LATITUDE, KEY_LONGITUDE, KEY_FULLNAME, KEY_SEARCHNAME},
                            KEY_CODE + "=" + "'" + code + "'", null,
                            null, null, null, null);
                    // The empty first cursor is closed only after the backup query succeeds; if
                    // that query throws, mCursor still holds it and it is returned.
                    if (emptyCursor != null) {
                        emptyCursor.close();
                    }
                } catch (Exception e) {
                }

            }
        }

        // moveToFirst on an empty cursor just returns false, so callers can still test getCount().
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Reads the fullname column from the cursor's current row; the cursor must already be
     * positioned on a row.
     */
    public String fetchAirportName(Cursor cursor) throws SQLException {
        return cursor.getString(cursor.getColumnIndexOrThrow(KEY_FULLNAME));
    }

    /**
     * Returns the stored full name for a code, or the input code unchanged when nothing matches or
     * the code is null. The cursor is closed on both the found and not-found paths.
     */
    public String fetchAirportName(String code) throws SQLException {
        String userCode = code;
        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    code = fetchAirportName(mCursor);
                }
                mCursor.close();
            }
        }

        return code;
    }

    /**
     * Wraps the current row's latitude and longitude text in a LatLongString; the cursor must be
     * positioned on a row.
     */
    public LatLongString fetchAirportLatLongString(Cursor cursor) throws SQLException {
        LatLongString latLong = new LatLongString(
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_LATITUDE)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_LONGITUDE))
        );
        return latLong;
    }

    /**
     * Returns the coordinates for a code, or a LatLongString with two empty strings when the code
     * is null or not found.
     */
    public LatLongString fetchAirportLatLongString(String code) throws SQLException {
        String userCode = code;
        LatLongString latLongString = new LatLongString();

        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    latLongString = fetchAirportLatLongString(mCursor);
                }
                mCursor.close();
            }
        }

        return latLongString;
    }

    /**
     * Joins latitude and longitude with a comma, for example "42.36,-71.01"; a null column is
     * appended as the text "null".
     */
    public String fetchAirportLatLong(Cursor cursor) throws SQLException {
        String latLong = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LATITUDE)) + "," +
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_LONGITUDE));
        return latLong;
    }

    /**
     * Returns "latitude,longitude" for a code, or "" when the code is null or no row matches.
     */
    public String fetchAirportLatLong(String code) throws SQLException {
        String userCode = code;
        String latLongString = "";

        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    latLongString = fetchAirportLatLong(mCursor);
                }
                mCursor.close();
            }
        }

        return latLongString;
    }


    /**
     * Reads the searchname column built by insertAirports, in the form "CODE - City, State (brief
     * label)".
     */
    public String fetchAirportSearchName(Cursor cursor) throws SQLException {
        return cursor.getString(cursor.getColumnIndexOrThrow(KEY_SEARCHNAME));
    }

    /**
     * Returns the search name for a code, or "" when the code is null or no row matches.
     */
    public String fetchAirportSearchName(String code) throws SQLException {
        String userCode = code;
        String searchNameString = "";

        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    searchNameString = fetchAirportSearchName(mCursor);
                }
                mCursor.close();
            }
        }

        return searchNameString;
    }


    /**
     * Reads the full label column from the cursor's current row.
     */
    public String fetchAirportLabel(Cursor cursor) throws SQLException {
        return cursor.getString(cursor.getColumnIndexOrThrow(KEY_LABEL));
    }

    /**
     * Returns the stored label for a code; an unmatched code comes back unchanged, while null or
     * "" yields "".
     */
    public String fetchAirportLabel(String code) throws SQLException {
        String userCode = code;
        String airportLabel = "";

        if (userCode != null && !userCode.equals("")) {
            // The fallback is set from the raw input before escaping, so an unmatched code is
            // returned exactly as passed in.
            airportLabel = code;
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    airportLabel = fetchAirportLabel(mCursor);
                }
                mCursor.close();
            }
        }

        return airportLabel;
    }

    /**
     * City and country readers for a positioned cursor, used by the code-based lookups below.
     */
    public String fetchAirportCity(Cursor cursor) throws SQLException {
        return cursor.getString(cursor.getColumnIndexOrThrow(KEY_CITY));
    }

    public String fetchAirportCountry(Cursor cursor) throws SQLException {
        return cursor.getString(cursor.getColumnIndexOrThrow(KEY_COUNTRY));
    }

    /**
     * Turns an airport's city-state string into a location string for weather lookups. Listed
     * multi-city names map to one fixed string each, such as "Raleigh Durham, NC" to "Raleigh,
     * NC"; others pass through unchanged, an unknown code comes back as itself, and null is
     * returned only for a null code.
     */
    public String fetchAirportWeatherLocation(String code) throws SQLException {
        String weatherLocation = null;

        weatherLocation = fetchAirportCityState(code);
        if (weatherLocation != null) {
            // Matching is exact and case-sensitive against the output of fetchAirportCityState, so
            // a change in stored city, state or country spelling stops an entry from matching.
            if (weatherLocation.equals("Hong Kong, China")) {
                weatherLocation = "Hong Kong, Hong Kong";
            } else if (weatherLocation.equals("Los Angeles, CA")
                    || weatherLocation.equals("San Francisco, CA")) {
                weatherLocation = "Los Angeles, CA, US";
            } else if (weatherLocation.equals("Baltimore, MD")) {
                weatherLocation = "21201";
            } else if (weatherLocation.equals("Raleigh Durham, NC")) {
                weatherLocation = "Raleigh, NC";
            } else if (weatherLocation.equals("Akron-Canton, OH")) {
                weatherLocation = "Akron, OH";
            } else if (weatherLocation.equals("Arcata/Eureka, CA")) {
                weatherLocation = "Arcata, CA";
            } else if (weatherLocation.equals("Beaumont/Port Arthur, TX")) {
                weatherLocation = "Beaumont, TX";
            } else if (weatherLocation.equals("Bloomington/Normal, IL")) {
                weatherLocation = "Bloomington, IL";
            } else if (weatherLocation.equals("Champaign/Urbana, IL")) {
                weatherLocation = "Champaign, IL";
            } else if (weatherLocation.equals("Chicago/Rockford, IL")) {
                weatherLocation = "Chicago, IL";
            } else if (weatherLocation.equals("Columbus/W Point/Starkville, MS")) {
                weatherLocation = "Columbus, MS";
            } else if (weatherLocation.equals("Elmira/Corning, NY")) {
                weatherLocation = "Elmira, NY";
            } else if (weatherLocation.equals("Fort Hood/Killeen, TX")) {
                weatherLocation = "Fort Hood, TX";
            } else if (weatherLocation.equals("Ft. Collins/Loveland, CO")) {
                weatherLocation = "Loveland, CO";
            } else if (weatherLocation.equals("Harlingen/S Padre Island, TX")) {
                weatherLocation = "Harlingen, TX";
            } else if (weatherLocation.equals("Hattiesburg/Laurel, MS")) {
                weatherLocation = "Hattiesburg, MS";
            } else if (weatherLocation.equals("Pullman/Moscow,Id, WA")) {
                weatherLocation = "Pullman, WA";
            } else if (weatherLocation.equals("Sault Ste Marie, MI")) {
                weatherLocation = "Sault Sainte Marie, MI";
            } else if (weatherLocation.equals("Staunton/Waynesboro/Harrisonburg, VA")) {
                weatherLocation = "Staunton, VA";
            } else if (weatherLocation.equals("Tri Cities, TN/VA")) {
                weatherLocation = "Johnson City, TN";
            } else if (weatherLocation.equals("Wilkes-Barre/Scranton, PA")) {
                weatherLocation = "Scranton, PA";
            }
        }

        return weatherLocation;
    }


    /**
     * Returns the city for a code, or the input code itself when nothing matches; null input gives
     * null.
     */
    public String fetchAirportCity(String code) throws SQLException {
        String userCode = code;
        String city = code;

        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    city = fetchAirportCity(mCursor);
                }
                mCursor.close();
            }
        }

        return city;
    }


    /**
     * Returns the stored country for a code, or the input code itself when nothing matches; null
     * input gives null.
     */
    public String fetchAirportCountry(String code) throws SQLException {
        String userCode = code;
        String country = code;

        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    country = fetchAirportCountry(mCursor);
                }
                mCursor.close();
            }
        }

        return country;
    }


    /**
     * Builds "city[, state][, country]" from the current row. The country is added only when it is
     * non-empty and not "US" or "Canada": "Toronto", "ON", "Canada" gives "Toronto, ON", while
     * "London", "", "UK" gives "London, UK".
     */
    public String fetchAirportCityState(Cursor cursor) throws SQLException {
        StringBuilder result = new StringBuilder();

        result.append(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CITY)));
        String state = cursor.getString(cursor.getColumnIndexOrThrow(KEY_STATE));
        if (state != null && !state.equals("")) {
            result.append(", ");
            result.append(state);
        }
        String country = cursor.getString(cursor.getColumnIndexOrThrow(KEY_COUNTRY));
        if (country != null && !country.equals("") && !country.equals("US") && !country.equals("Canada")) {
            result.append(", ");
            result.append(country);
        }
        return result.toString();
    }

    /**
     * Returns the city-state string for a code, or the input code unchanged when no row matches;
     * fetchAirportDisplayName and fetchAirportWeatherLocation rely on that fallback.
     */
    public String fetchAirportCityState(String code) throws SQLException {
        String userCode = code;

        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    code = fetchAirportCityState(mCursor);
                }
                mCursor.close();
            }
        }

        return code;
    }

    /**
     * A row counts as having flight information only when fids is exactly 1; 0 and any other value
     * give false.
     */
    public boolean fetchAirportFIDS(Cursor cursor) throws SQLException {
        int result = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FIDS));
        return result == 1;
    }

    /**
     * Returns the fids flag for a code, false when the code is null or not found.
     */
    public boolean fetchAirportFIDS(String code) throws SQLException {
        String userCode = code;
        boolean result = false;

        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    result = fetchAirportFIDS(mCursor);
                }
                mCursor.close();
            }
        }

        return result;
    }

    /**
     * Reads the options bit field; if the column is missing, as on rows from backup_airports, the
     * exception is printed and 0 is returned.
     */
    public Integer fetchAirportOptions(Cursor cursor) throws SQLException {
        int options = 0;
        try {
            options = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_OPTIONS));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return options;
    }

    /**
     * Returns the options value for a code, or 0 when the code is null or not found.
     */
    public Integer fetchAirportOptions(String code) throws SQLException {
        String userCode = code;
        Integer options = 0;

        if (userCode != null) {
            for (int i = 0; i < userCode.length(); i++) {
                if (userCode.charAt(i) == '\'') {
                    userCode = new StringBuffer(userCode).insert(i, "'").toString();
                    i++;
                }
            }

            Cursor mCursor = fetchAirport(userCode.toUpperCase());
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    options = fetchAirportOptions(mCursor);
                }
                mCursor.close();
            }
        }

        return options;
    }


    public String fetchAirportCode(Cursor cursor) throws SQLException {
        String code = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CODE));
        return code;
    }


    /**
     * Reads any single airport code from the active table (limit 1) and returns null when the
     * table is empty or the query fails; open() uses this to decide whether the asset database
     * must be copied in.
     */
    public String fetchOneAirportCode() throws SQLException {
        Cursor control = null;
        String airportsTable = null;

        String airportDate = null;
        try {
            control = fetchControl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (control != null) {
            airportDate = control.getString(control.getColumnIndexOrThrow(KEY_AIRPORTDATE));
            control.close();
        }
        if (airportDate != null && airportDate.equals("updating")) {
            airportsTable = DATABASE_BACKUP_AIRPORTS_TABLE;
        } else {
            airportsTable = DATABASE_AIRPORTS_TABLE;
        }

        Cursor mCursor = null;
        String code = null;

        try {
            mCursor = mDb.query(true, airportsTable, new String[]{KEY_CODE}, null, null, null, null, null, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                code = fetchAirportCode(mCursor);
                mCursor.close();
                return code;
            }
            mCursor.close();
        }

        return code;
    }


    /**
     * Updates the airports row whose _id is in the given values, setting every other key they
     * hold. It returns true when a row changed and false for a non-positive id, no matching row or
     * 15 failed attempts. The _id key must be present.
     */
    public boolean updateAirport(ContentValues cv) {

        long rowId = cv.getAsLong(AirportDbHelper.KEY_ROWID);
        if (rowId > 0) {
            boolean success = false;
            int retries = MAX_DB_RETRIES;
            while (retries > 0) {
                try {
                    // The update is built on the numeric row id, so no user text reaches the WHERE
                    // clause.
                    success = mDb.update(DATABASE_AIRPORTS_TABLE, cv, KEY_ROWID + "=" + rowId, null) > 0;
                    return success;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String message = ex.getMessage();
                    Util.log(mCtx, TAG, "Could not update database: " + message + ", " + retries + " remaining");
                }
                retries--;
            }
        }
        return false;
    }

    /**
     * Sets fids to 1 for each listed code that is found and not already 1, one updateAirport call
     * per airport. Codes not in the array keep their current flag; a null array does nothing.
     */
    public void updateFIDS(String[] airportCodes) {
        Cursor airport = null;
        ContentValues airportEntry = null;
        int rowIdCol = -1;
        int fidsCol = -1;

        if (airportCodes != null) {
            for (int i = 0; i < airportCodes.length; i++) {
                airport = fetchAirport(airportCodes[i]);
                if (airport != null) {
                    if (airport.getCount() > 0) {
                        // Column positions are looked up once and reused; this works because both
                        // fetchAirport projections list _id and fids at the same positions.
                        if (rowIdCol == -1) {
                            rowIdCol = airport.getColumnIndexOrThrow(KEY_ROWID);
                        }
                        if (fidsCol == -1) {
                            fidsCol = airport.getColumnIndexOrThrow(KEY_FIDS);
                        }
                        if (airport.getInt(fidsCol) != 1) {
                            airportEntry = new ContentValues();
                            airportEntry.put(KEY_ROWID, airport.getLong(rowIdCol));
                            airportEntry.put(KEY_FIDS, 1);
                            updateAirport(airportEntry);
                        }

                    }
                    airport.close();
                }
            }
        }
    }

    /**
     * Maps each airport code to a display string. With display3Code the string comes from
     * Util.buildAirportString and rows with a null state or country are skipped; otherwise it is
     * "City (CODE)", such as "Boston (BOS)". It returns null when the table is empty or the query
     * fails.
     */
    public HashMap<String, String> fetchAirportCities(boolean display3Code) throws SQLException {
        Cursor airportCursor = fetchAllAirports();
        HashMap<String, String> airportList = null;

        if (airportCursor != null) {
            if (airportCursor.getCount() > 0) {
                airportList = new HashMap<String, String>();

                airportCursor.moveToFirst();

                int code3Index = airportCursor.getColumnIndexOrThrow(AirportDbHelper.KEY_CODE);
                int cityIndex = airportCursor.getColumnIndexOrThrow(AirportDbHelper.KEY_CITY);
                int stateIndex = airportCursor.getColumnIndexOrThrow(AirportDbHelper.KEY_STATE);
                int countryIndex = airportCursor.getColumnIndexOrThrow(AirportDbHelper.KEY_COUNTRY);

                // The cursor was moved to the first row above, so this loop reads until it passes
                // the last row.
                while (!airportCursor.isAfterLast()) {
                    String code3 = airportCursor.getString(code3Index);
                    String city = airportCursor.getString(cityIndex);
                    if (display3Code) {
                        String state = airportCursor.getString(stateIndex);
                        String country = airportCursor.getString(countryIndex);
                        if (state != null && country != null) {
                            String displayName = Util.buildAirportString(code3, city, state, country);
                            airportList.put(code3, displayName);
                        }
                    } else {
                        if (code3 != null && city != null) {
                            airportList.put(code3, city + " (" + code3 + ")");
                        }
                    }
                    airportCursor.moveToNext();
                }
            }
            airportCursor.close();
        }

        return airportList;
    }

    /**
     * Replaces the airport data in one transaction. The current rows are copied to
     * backup_airports, airportdate is set to "updating", the airports table is recreated and
     * filled, and airportdate is set to the new value. Any exception is logged and the transaction
     * rolls back, so the old tables and date stay. The write helper is closed at the end, so
     * callers must call open() again before further queries.
     */
    public void updateAirports(String airportDate, Vector<Airport> airports) {
        if (airports == null) {
            // A null list leaves the database untouched; an empty list clears the airports table.
            return;
        }

        // Reopens the writable connection, and so may first copy the asset file in, so the
        // transaction runs on the write helper's database.
        open();
        mDb.beginTransaction();
        try {
            // The backup is rebuilt from scratch so it holds exactly the rows that were current
            // when this update began.
            mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_AIRPORTS_TABLE);
            mDb.execSQL(DATABASE_BACKUP_AIRPORTS_CREATE);
            mDb.execSQL(DATABASE_BACKUP_AIRPORTS_COPY);

            // The marker is written before the airports table is dropped so readers that check it
            // switch to the backup table.
            updateControl(AirportDbHelper.KEY_AIRPORTDATE, "updating");

            mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRPORTS_TABLE);
            mDb.execSQL(DATABASE_AIRPORTS_CREATE);
            insertAirports(mDb, airports);
            // Overwrites the marker with the new data date, sending readers back to the main table
            // once the transaction commits.
            updateControl(KEY_AIRPORTDATE, airportDate);

            // Only reached when every step succeeded; without it endTransaction discards
            // everything done above.
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Cannot update airports", e);
        } finally {
            mDb.endTransaction();
            close();
        }
    }

    /**
     * Appends rows to the airports table through mDb without dropping the table or touching the
     * control row.
     */
    public void insertAirports(Vector<Airport> airports) {
        insertAirports(mDb, airports);
    }

    /**
     * Inserts one row per airport, deriving searchname and fullname from code, city, state,
     * country and brief label. For BOS, Boston, MA, US with brief label Logan: searchname "BOS -
     * Boston, MA (Logan)", fullname "Boston, MA (Logan) (BOS)". fids always starts at 0;
     * updateFIDS sets it later.
     */
    private static void insertAirports(SQLiteDatabase db, Vector<Airport> airports) {

        // One ContentValues is reused for all airports; every key is put on each pass, so values
        // from one airport are overwritten by the next rather than carried over.
        ContentValues initialValues = new ContentValues();
        for (Airport airport : airports) {
            String currentCode = airport.getCode();
            initialValues.put(KEY_CODE, currentCode);
            initialValues.put(KEY_CITY, airport.getLocationCity());
            String state = airport.getLocationState();
            initialValues.put(KEY_STATE, state);
            String country = airport.getLocationCountry();
            initialValues.put(KEY_COUNTRY, country);
            initialValues.put(AirportDbHelper.KEY_LABEL, airport.getLabelFull());
            String labelBrief = airport.getLabelBrief();
            StringBuilder searchname = new StringBuilder();
            searchname.append(currentCode);
            searchname.append(" - ");
            searchname.append(airport.getLocationCity());
            if (state != null && !state.equals("")) {
                searchname.append(", ");
                searchname.append(state);
            }
            // Same country rule as fetchAirportCityState: "US" and "Canada" are left out of the
            // name.
            if (country != null && !country.equals("") && !country.equals("US") && !country.equals("Canada")) {
                searchname.append(", ");
                searchname.append(country);
            }
            if (labelBrief != null && !labelBrief.equals("")) {
                searchname.append(" (");
                searchname.append(labelBrief);
                searchname.append(")");
            }
            initialValues.put(KEY_SEARCHNAME, searchname.toString());
            StringBuilder fullname = new StringBuilder();
            fullname.append(airport.getLocationCity());
            if (state != null && !state.equals("")) {
                fullname.append(", ");
                fullname.append(state);
            }
            if (country != null && !country.equals("") && !country.equals("US") && !country.equals("Canada")) {
                fullname.append(", ");
                fullname.append(country);
            }
            if (labelBrief != null && !labelBrief.equals("")) {
                fullname.append(" (");
                fullname.append(labelBrief);
                fullname.append(")");
            }
            fullname.append(" (");
            fullname.append(currentCode);
            fullname.append(")");

            initialValues.put(KEY_FULLNAME, fullname.toString());
            initialValues.put(KEY_LISTONLYLOOKUP, airport.getListOnlyLookup());
            initialValues.put(KEY_FIDS, 0);
            initialValues.put(KEY_LATITUDE, airport.getLatitude());
            initialValues.put(KEY_LONGITUDE, airport.getLongitude());
            initialValues.put(KEY_OPTIONS, airport.getOptions());
            initialValues.put(KEY_PRIORITY, airport.getPriority());
            // Each row gets up to 15 attempts; after the last failure the airport is skipped and
            // the loop moves on to the next one.
            int tries = MAX_DB_RETRIES;
            long result;
            while(tries > 0) {
                try {
                    result = db.insertOrThrow(DATABASE_AIRPORTS_TABLE, null, initialValues);
                    if (result < 0) {
                        // The fullname builder is reused for log text; its value was already
                        // stored in initialValues, so the row is unaffected.
                        fullname = new StringBuilder();
                        fullname.append("insert returned ");
                        fullname.append(result);
                        Log.i(TAG, fullname.toString());
                    }
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fullname = new StringBuilder();
                    fullname.append("Could not insert into database: ");
                    fullname.append(ex.getMessage());
                    fullname.append(", ");
                    fullname.append(tries);
                    fullname.append(" remaining");
                    Log.i(TAG, fullname.toString());
                }
                tries--;
            }
        }
    }


    /**
     * Returns a cursor on the control table positioned at its first row, which may be empty; the
     * caller checks getCount() and closes it.
     */
    public Cursor fetchControl() throws SQLException {
        return fetchControl(mDb);
    }

    /**
     * Queries _id, lastcheck and airportdate from the control table and moves to the first row;
     * returns null if the query throws.
     */
    public static Cursor fetchControl(SQLiteDatabase db) throws SQLException {

        Cursor mCursor = null;
        try {
            mCursor = db.query(true, DATABASE_CONTROL_TABLE, new String[]{KEY_ROWID,
                            KEY_LASTCHECK, KEY_AIRPORTDATE},
                    null, null,
                    null, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }


    /**
     * Reads one named column from the first control row. It returns null when the table is empty,
     * the column is absent or the query fails, and closes the cursor on every path.
     */
    public String fetchControl(String dataType) throws SQLException {
        Cursor mCursor = null;

        try {
            // The caller's string is used directly as the column name, so only control-table
            // column names should be passed.
            mCursor = mDb.query(true, DATABASE_CONTROL_TABLE, new String[]{dataType},
                    null, null, null, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                int index = mCursor.getColumnIndex(dataType);
                if (index != -1) {
                    String value = mCursor.getString(index);
                    mCursor.close();
                    return value;
                }
            }
            mCursor.close();
        }
        return null;
    }


    /**
     * Writes one control column through mDb; see the static overload for behaviour.
     */
    public boolean updateControl(String subSection, String data) {
        return updateControl(mDb, subSection, data);
    }

    /**
     * Sets one column of the first control row, found by its _id, to the given text. It returns
     * false when there is no control row, no row changed or 15 attempts failed, and it never
     * inserts a control row.
     */
    public static boolean updateControl(SQLiteDatabase db, String subSection, String data) {

        Cursor control = fetchControl(db);
        long id = -1;
        if (control != null) {
            if (control.getCount() > 0) {
                // The cursor is closed right after the id is read because the update that follows
                // does not use it.
                id = control.getLong(control.getColumnIndexOrThrow(AirportDbHelper.KEY_ROWID));
                control.close();

                ContentValues controlEntry = new ContentValues();

                controlEntry.put(subSection, data);

                boolean result = false;
                int tries = MAX_DB_RETRIES;

                while (tries > 0) {
                    try {
                        result = db.update(DATABASE_CONTROL_TABLE, controlEntry, KEY_ROWID + "=" + id, null) > 0;
                        return result;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String message = ex.getMessage();
                        Log.d(TAG, "Could not update database: " + message + ", " + tries + " remaining");
                    }
                    tries--;
                }

            } else {
                control.close();
            }
        }
        return false;
    }

    /**
     * Runs a caller-supplied query on the airports table only, never the backup, with no retries
     * or exception handling. Values in the array are bound to "?" placeholders in selection, and
     * the caller must close the returned cursor.
     */
    public Cursor queryAirports(String[] columns, String selection, String[] values, String orderBy) {
        return
                mDb.query(DATABASE_AIRPORTS_TABLE, columns, selection, values, null, null, orderBy);
    }
}
