/*
 * Wraps an SQLite airline database whose first contents come from a bundled asset file. It also
 * keeps a one-row control table that records check times and the airline data date. open() and
 * openRead() set the shared mDb that every query uses, and which of the two ran last decides the
 * connection. updateAirlines rebuilds the airlines table inside one transaction after saving a
 * backup copy. While the control airlinedate is "updating", the list, random and one-code readers
 * switch to the backup table, and fetchAirline(String) falls back to it when the main table has no
 * match. Query failures are printed and turned into null or empty results rather than thrown.
 */
package com.belnovia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belnovia.controlxml.Airline;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class AirlineDbHelper {

    public static final String KEY_NAME = "name"; //$NON-NLS-1$
    public static final String KEY_ROWID = "_id"; //$NON-NLS-1$
    public static final String KEY_AIRLINE = "airline";         //$NON-NLS-1$
    public static final String KEY_LABEL = "label";
    public static final String KEY_CODE = "code";
    public static final String KEY_RANDOM = "random";
    public static final String KEY_PHONEFREE = "phonefree";
    public static final String KEY_PHONEOTHER = "phoneother";
    public static final String KEY_ISREGIONALONLY = "isregionalonly";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_SEARCHNAME = "searchname";
    public static final String KEY_LASTCHECK = "lastcheck";
    public static final String KEY_CONTROLVERSION = "controlversion";
    public static final String KEY_AIRLINEDATE = "airlinedate";
    public static final String KEY_TYPEAHEADHELPER = "typeaheadHelper";
    
    private static final String TAG = "AirlineDbHelper"; //$NON-NLS-1$
    
    /**
     * Projection shared by fetchAllAirlines and both fetchAirline overloads, so cursors from any
     * of them expose the same columns.
     */
    private static final String[] AIRLINES_ROWS = new String[]{KEY_ROWID, KEY_CODE, KEY_LABEL, KEY_RANDOM,
	    KEY_PHONEFREE, KEY_PHONEOTHER, KEY_ISREGIONALONLY, KEY_FULLNAME, KEY_SEARCHNAME, KEY_TYPEAHEADHELPER};
    
    private static final String ASSET_DATABASE_NAME = "initial_airline_data"; //$NON-NLS-1$
    private static final String DATABASE_NAME = "airline_data"; //$NON-NLS-1$
    private static final String DATABASE_AIRLINES_TABLE = "airlines"; //$NON-NLS-1$
    /**
     * Both the airlines and backup_airlines tables are created from this one field list. Their
     * columns therefore line up in the same order, which the INSERT ... SELECT * copy depends on.
     */
    private static final String DATABASE_AIRLINES_CREATE_FIELDS = " (" + KEY_ROWID +" integer primary key autoincrement, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + KEY_CODE + " text not null, " + KEY_LABEL +" text not null collate nocase, " //$NON-NLS-1$ //$NON-NLS-2$
            + KEY_FULLNAME + " text not null  collate nocase, " + KEY_SEARCHNAME + " text not null, " + KEY_RANDOM + " integer, " + KEY_PHONEFREE + " text, " + KEY_PHONEOTHER + " text, " + KEY_ISREGIONALONLY  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
            + " text, " + KEY_TYPEAHEADHELPER + " text);"; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String DATABASE_AIRLINES_CREATE = "create table " + DATABASE_AIRLINES_TABLE + DATABASE_AIRLINES_CREATE_FIELDS; //$NON-NLS-1$
    
    private static final String DATABASE_CONTROL_TABLE = "control"; //$NON-NLS-1$
    private static final String DATABASE_CONTROL_CREATE = "create table " + DATABASE_CONTROL_TABLE + " (" //$NON-NLS-1$ //$NON-NLS-2$
            + KEY_ROWID + " integer primary key autoincrement, " + KEY_LASTCHECK + " text not null, " + KEY_CONTROLVERSION + " text not null, " + KEY_AIRLINEDATE + " text not null);"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    
    private static final String DATABASE_BACKUP_AIRLINES_TABLE = "backup_airlines"; //$NON-NLS-1$
    private static final String DATABASE_BACKUP_AIRLINES_CREATE =  "create table " + DATABASE_BACKUP_AIRLINES_TABLE + DATABASE_AIRLINES_CREATE_FIELDS; //$NON-NLS-1$
    /**
     * Copies every current airline row into the backup table column by column, relying on the
     * shared field list above.
     */
    private static final String DATABASE_BACKUP_AIRLINES_COPY = "INSERT INTO " + DATABASE_BACKUP_AIRLINES_TABLE + " SELECT * FROM " + DATABASE_AIRLINES_TABLE + ";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    
    /**
     * Raising this past the stored version makes SQLiteOpenHelper call onUpgrade on the next
     * database open.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;
    
    /**
     * Shared by every query method, and replaced by whichever of open() or openRead() ran last.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbWriteHelper;
    private DatabaseHelper mDbReadHelper;

    /**
     * Upper bound on attempts when opening the database, inserting a row or updating the control
     * row, each failure counting as one try.
     */
    private static final int MAX_DB_RETRIES = 15;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	Context mCtx;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = context;
        }

        /**
         * Creates no tables. When the airlines table is empty or missing, open() fills the
         * database by copying the asset file over it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading airline database from version " + oldVersion + " to "
                    + newVersion); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Dropping the airlines table makes the next open() find no airline code, so it copies
            // the asset database back in.
            if (oldVersion < 2) {
	           db.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRLINES_TABLE); //$NON-NLS-1$
            }
        }
    }

    public AirlineDbHelper(Context ctx) {
        mCtx = ctx;
    }
    
    /**
     * Up to 15 attempts. Each gets a writable database and probes it with fetchOneAirlineCode. An
     * empty or unreadable airlines table closes the helper, overwrites the file from the asset and
     * reopens it. A failing attempt is printed and retried, and if all fail mDb keeps its last
     * value.
     */
    public AirlineDbHelper open() throws SQLException {
        	mDbWriteHelper = new DatabaseHelper(mCtx);
        	int tries = MAX_DB_RETRIES;
        	while(tries-- > 0) {
        		try {
        			mDb = mDbWriteHelper.getWritableDatabase();
        			String testCode = fetchOneAirlineCode();
        			// fetchOneAirlineCode returns null both when the table has no rows and when
        			// the query fails, for example a missing table, so both cases trigger the
        			// copy.
        			if(testCode == null || testCode.equals("")) {
        				// The helper is closed before the file is overwritten so the copy does not
        				// replace a database that is still held open.
        				mDbWriteHelper.close();
        				copyDatabase();
        				mDb = mDbWriteHelper.getWritableDatabase();
        			}
        			break;
        		}
        		catch(Exception e) {
        			e.printStackTrace();
        		}
        	}
        	return this;
     }
    
    /**
     * Streams the asset in 1024-byte chunks over the path SQLiteOpenHelper uses for DATABASE_NAME.
     * Any exception is only printed, so the caller cannot tell whether the copy finished.
     */
    public void copyDatabase() {
		//Open your local db as the input stream
    	try {
			InputStream myInput = mCtx.getAssets().open(ASSET_DATABASE_NAME);
	 
			// Path to the just created empty db
			String outFileName = mCtx.getDatabasePath(DATABASE_NAME).getPath();
	 
			//Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
	 
			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
	 
			//Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Uses a separate helper from open(), so closeRead closes only this one. It retries up to 15
	 * times, and after that mDb is left as it was.
	 */
	public AirlineDbHelper openRead() throws SQLException {
    	mDbReadHelper = new DatabaseHelper(mCtx);
    	int tries = MAX_DB_RETRIES;
    	while(tries-- > 0) {
	   		try {
	   			mDb = mDbReadHelper.getReadableDatabase();
	   			break;
	   		}
	   		catch(Exception e) {
	   			e.printStackTrace();
	   		}
    	}
   		return this;
   }

    public void close() {
    	if(mDbWriteHelper != null)
    		mDbWriteHelper.close();
    }
    
    public void closeRead() {
    	if(mDbReadHelper != null)
    		mDbReadHelper.close();
    }
    
    /**
     * Reads airlinedate from the first control row, or returns "" when the query fails or the
     * table has no rows.
     */
    public String fetchAirlineRevision() {
    	Cursor dbCursor = null;
		try {
			dbCursor = mDb.query(true, DATABASE_CONTROL_TABLE,
					new String[]{KEY_AIRLINEDATE}, null, null, null, null, null, null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if(dbCursor != null) {
			String airlinedate = "";
			if(dbCursor.getCount() > 0) {
				dbCursor.moveToFirst();
				airlinedate = dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
			}
			dbCursor.close();
			return airlinedate;
		}
		else return "";
    }
    
    /**
     * Reads the control row to decide between the live and backup tables, then returns search name
     * and typeahead helper for airlines whose isregionalonly is the empty string, sorted by label.
     * It returns null both when the query fails and when no row matches, never an empty list.
     */
    public List<Map<String,String>> fetchAllAirlineSearchnamesList(SQLiteDatabase db) {
    	Cursor dbCursor = null;
    	try {
    		dbCursor = fetchControl();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	String airlineDate = null;
    	if(dbCursor != null) {
    		airlineDate = dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
    		dbCursor.close();
    	}
    	String airlineTable = DATABASE_AIRLINES_TABLE;
    	// While an update has marked airlinedate "updating", the live table may be half rebuilt,
    	// so the backup is read instead.
    	if(airlineDate!=null && airlineDate.equals("updating")) { //$NON-NLS-1$
    		airlineTable = DATABASE_BACKUP_AIRLINES_TABLE;
    	}
        dbCursor = null;
		try {
			dbCursor = db.query(airlineTable, new String[]{KEY_SEARCHNAME, KEY_TYPEAHEADHELPER}, KEY_ISREGIONALONLY + "= ?", //$NON-NLS-1$
        		new String[]{""}, null, null, KEY_LABEL + " asc"); //$NON-NLS-1$
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if(dbCursor != null) {
			String[] fieldNames = dbCursor.getColumnNames();
			List<Map<String,String>> fetchList = null;
			
			while (dbCursor.moveToNext()) {
				Map<String,String> objFlap = new HashMap<String,String>();
				for(int i = 0; i < fieldNames.length; i++) {
					// Keys come from the cursor's column names, so each map holds searchname and
					// typeaheadHelper.
					objFlap.put(fieldNames[i], dbCursor.getString(i));
				}
				if(fetchList == null)
					fetchList = new ArrayList<Map<String,String>>();
				fetchList.add(objFlap);
			}
			dbCursor.close();
			return fetchList;
		}
        return null;
    }
    
    public List<Map<String,String>> fetchAllAirlineSearchnamesList() {
    	return fetchAllAirlineSearchnamesList(mDb);
    }
    
    /**
     * Picks the live or backup table the same way as the list fetch and returns every column in
     * AIRLINES_ROWS sorted by label. The caller owns and must close the cursor, and it is null if
     * the query fails.
     */
    public Cursor fetchAllAirlines(SQLiteDatabase db) {
    	Cursor dbCursor = null;
    	try {
    		dbCursor = fetchControl();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	String airlineDate = null;
    	if(dbCursor != null) {
    		airlineDate = dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
    		dbCursor.close();
    	}
    	String airlineTable = DATABASE_AIRLINES_TABLE;
    	if(airlineDate!=null && airlineDate.equals("updating")) { //$NON-NLS-1$
    		airlineTable = DATABASE_BACKUP_AIRLINES_TABLE;
    	}
    	try {
    		dbCursor = db.query(airlineTable, AIRLINES_ROWS, null, null, null, null, KEY_LABEL + " asc"); //$NON-NLS-1$
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		dbCursor = null;
    	}
        return dbCursor;
    }
    
    public Cursor fetchAllAirlines() {
    	return fetchAllAirlines(mDb);
    }

    /**
     * Looks up one row by primary key in the live table only. The returned cursor is already moved
     * to its first row and may be empty.
     */
    public Cursor fetchAirline(long rowId) throws SQLException {
    	Cursor dbCursor = null;
    	try {
    		dbCursor = mDb.query(true, DATABASE_AIRLINES_TABLE,
        			AIRLINES_ROWS,
            		KEY_ROWID + "=" + rowId, null, //$NON-NLS-1$
            		null, null, null, null);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		dbCursor = null;
    	}
        if (dbCursor != null) {
            dbCursor.moveToFirst();
        }
        return dbCursor;
    }
    
    /**
     * Normalises the code before looking it up, then tries the live table and falls back to the
     * backup table when nothing matches. The cursor comes back moved to its first row, and it is
     * null for a null code or when both queries fail.
     */
    public Cursor fetchAirline(String code) throws SQLException {
    	Cursor dbCursor = null;
        if(code != null) {
            // Doubles each single quote so the code fits inside the quoted SQL literal, so O'X
            // becomes O''X. The ++i skips the quote just inserted, which stops it from being
            // doubled again.
            for(int i = 0; i < code.length(); ++i) {
            	if(code.charAt(i) == '\'') {
            		code = new StringBuffer(code).insert(i, '\'').toString();
            		++i;
            	}
        	}
            code = code.toUpperCase();
            // A code followed by a space is cut to its first two letters, so "AA 123" is looked up
            // as "AA".
            if(code.length() > 2 && code.charAt(2) == ' ')
            	code = code.substring(0, 2);

        	try {
        		 dbCursor = mDb.query(true, DATABASE_AIRLINES_TABLE,
            			AIRLINES_ROWS,
            			KEY_CODE + "='" + code + "'", null, //$NON-NLS-1$ //$NON-NLS-2$
                		null, null, null, null);
        	}
        	catch(Exception e) {
        		e.printStackTrace();
        		dbCursor = null;
        	}
        	
        	// An empty cursor is closed before the backup query replaces it, which keeps it from
        	// leaking.
        	if(dbCursor == null || dbCursor.getCount() < 1) {
        		if(dbCursor != null) {
        			dbCursor.close();
        			dbCursor = null;
        		}
        		try {
        			dbCursor = mDb.query(true, DATABASE_BACKUP_AIRLINES_TABLE,
        					AIRLINES_ROWS,
        					KEY_CODE + "='" + code + "'", null, //$NON-NLS-1$ //$NON-NLS-2$
        	        		null, null, null, null);
        		}
        		catch(Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
        if (dbCursor != null) {
            dbCursor.moveToFirst();
        }
        return dbCursor;
    }

    /**
     * Reads from the cursor's current row, so the caller must have positioned it on a row.
     */
    public String fetchAirlineName(Cursor dbCursor) throws SQLException {

    	return dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_FULLNAME));
    }
     
    /**
     * Returns the airline's full name, or the given code unchanged when it is null or no row
     * matches. The cursor is always closed here.
     */
    public String fetchAirlineName(String airlineCode) throws SQLException {
    	String result = airlineCode;
    	if(airlineCode != null) {
			Cursor airline = fetchAirline(airlineCode.toUpperCase());
	        if (airline != null) {
	        	if(airline.getCount() > 0) {
	        		airline.moveToFirst();
	        		result = fetchAirlineName(airline);
	        	}
	        	airline.close();
	        }
    	}
        return result;
    }

    public String fetchAirlineLabel(Cursor dbCursor) throws SQLException {

    	return dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_LABEL));
    }
    
    /**
     * Same lookup as fetchAirlineName, but returns the label, falling back to the input code.
     */
    public String fetchAirlineLabel(String airlineCode) throws SQLException {
    	String result = airlineCode;
    	if(airlineCode != null) {
			Cursor airline = fetchAirline(airlineCode.toUpperCase());
	        if (airline != null) {
	        	if(airline.getCount() > 0) {
	        		airline.moveToFirst();
	        		result = fetchAirlineLabel(airline);
	        	}
	        	airline.close();
	        }
    	}
        return result;
    }

    public String fetchAirlineSearchName(Cursor dbCursor) throws SQLException {

    	return dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_SEARCHNAME));
    }
    
    /**
     * Same lookup again, returning the "CODE - Label" search name or the input code.
     */
    public String fetchAirlineSearchName(String airlineCode) throws SQLException {
    	String result = airlineCode;
    	if(airlineCode != null) {
			Cursor airline = fetchAirline(airlineCode.toUpperCase());
	        if (airline != null) {
	        	if(airline.getCount() > 0) {
	        		airline.moveToFirst();
	        		result = fetchAirlineSearchName(airline);
	        	}
	        	airline.close();
	        }
    	}
        return result;
    }

    public String fetchAirlineCode(Cursor dbCursor) throws SQLException {

    	return dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_CODE));
    }
    
    /**
     * Returns the code of any one row from the live or backup table, chosen as the other readers
     * choose it, or null when the table is empty or the query fails. open() uses this as its test
     * that the database holds data.
     */
    public String fetchOneAirlineCode() throws SQLException {
    	
    	Cursor dbCursor = null;
    	try {
    		dbCursor = fetchControl();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	String airlineDate = null;
    	if(dbCursor != null) {
    		airlineDate = dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
    		dbCursor.close();
    	}
    	String airlineTable = DATABASE_AIRLINES_TABLE;
    	if(airlineDate!=null && airlineDate.equals("updating")) { //$NON-NLS-1$
    		airlineTable = DATABASE_BACKUP_AIRLINES_TABLE;
    	}
    	
    	try {
    		dbCursor = mDb.query(true, airlineTable,
    				new String[]{KEY_CODE}, null, null, null, null, null, "1"); //$NON-NLS-1$
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		dbCursor = null;
    	}
    	if(dbCursor != null) {
	    	if(dbCursor.getCount() > 0) {
		    	dbCursor.moveToFirst();
		    	String airlineCode = fetchAirlineCode(dbCursor);
		    	dbCursor.close();
		    	return airlineCode;
	    	}
	    	dbCursor.close();
    	}
    	
    	return null;
    }
    
    /**
     * Chooses uniformly among rows whose random column is '1'. With 5 such rows, nextInt(5) picks
     * positions 0 to 4. It returns null when there are none or the query fails.
     */
    public String fetchRandomAirlineCode() throws SQLException {
    	Cursor dbCursor = null;
    	try {
    		dbCursor = fetchControl();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	String airlineDate = null;
    	if(dbCursor != null) {
    		airlineDate = dbCursor.getString(dbCursor.getColumnIndexOrThrow(KEY_AIRLINEDATE));
    		dbCursor.close();
    	}
    	String airlineTable = DATABASE_AIRLINES_TABLE;
    	if(airlineDate!=null && airlineDate.equals("updating")) { //$NON-NLS-1$
    		airlineTable = DATABASE_BACKUP_AIRLINES_TABLE;
    	}
    	
    	dbCursor = null;
    	try {
    		dbCursor = mDb.query(true, airlineTable,
    				new String[]{KEY_CODE},
    				KEY_RANDOM + "='1'", null, //$NON-NLS-1$
            		null, null, null, null);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	if(dbCursor != null && dbCursor.getCount() > 0) {
    		Random random = new Random();
    		dbCursor.moveToPosition(random.nextInt(dbCursor.getCount()));
    		String airlineCode = fetchAirlineCode(dbCursor);
    		dbCursor.close();
    		return airlineCode;
    	}
    	if(dbCursor != null)
    		dbCursor.close();
    	return null;
    }
    
    /**
     * Opens for writing, then in one transaction saves the current rows to backup_airlines, marks
     * airlinedate "updating", recreates the airlines table and inserts the new rows before storing
     * the new date. If any step throws, the transaction is not marked successful, so
     * endTransaction rolls every step back, including the marker. The write helper is closed in
     * every case.
     */
    public void updateAirlines(String airlineDate, Vector<Airline> airlines) {
        if(airlines==null) return;
        open();
        mDb.beginTransaction();
        try {
        	mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_AIRLINES_TABLE); //$NON-NLS-1$
        	mDb.execSQL(DATABASE_BACKUP_AIRLINES_CREATE);
        	mDb.execSQL(DATABASE_BACKUP_AIRLINES_COPY);
        	// Written before the live table is dropped so that readers seeing this control state
        	// use the backup copy.
        	updateControl(KEY_AIRLINEDATE, "updating"); //$NON-NLS-1$
        	
        	mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_AIRLINES_TABLE); //$NON-NLS-1$
        	mDb.execSQL(DATABASE_AIRLINES_CREATE);
        	insertAirlines(mDb, airlines);
        	updateControl(KEY_AIRLINEDATE, airlineDate);
        	
        	mDb.setTransactionSuccessful();
        }
        catch(Exception e) {
        	Log.e(TAG, "Cannot update airlines", e); //$NON-NLS-1$
        }
        finally {
        	mDb.endTransaction();
        	close();
        }
    }
    
    public void insertAirlines(Vector<Airline> airlines) {
    	insertAirlines(mDb, airlines);
    }
    
    /**
     * One ContentValues is reused for every airline. Each row sets the same nine keys, so no value
     * carries over from the previous airline. fullname and searchname are derived: label "Alpha"
     * with code "AL" gives "Alpha (AL)" and "AL - Alpha".
     */
    private static void insertAirlines(SQLiteDatabase db, Vector<Airline> airlines) {
    	ContentValues initialValues = new ContentValues();
    	for(Airline airline:airlines) {
    		initialValues.put(KEY_LABEL, airline.getLabel());
    		initialValues.put(KEY_CODE, airline.getCode());
    		initialValues.put(KEY_FULLNAME, airline.getLabel() + " (" + airline.getCode() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    		initialValues.put(KEY_SEARCHNAME, airline.getCode() + " - " + airline.getLabel()); //$NON-NLS-1$
    		initialValues.put(KEY_RANDOM, airline.getUseForRandom());
    		initialValues.put(KEY_PHONEFREE, airline.getPhoneFree());
    		initialValues.put(KEY_PHONEOTHER, airline.getPhoneOther());
    		initialValues.put(KEY_ISREGIONALONLY, airline.getRegionalOnly());
    		initialValues.put(KEY_TYPEAHEADHELPER, airline.getTypeaheadHelper());
    		int tries = MAX_DB_RETRIES;
    		// Only a thrown exception uses up a try. A negative return code is logged and the loop
    		// moves on without retrying.
    		while(tries > 0) {
    			try {
	    			long retCode = db.insert(DATABASE_AIRLINES_TABLE, null, initialValues);
		    		if(retCode < 0)
		    			Log.i("FlightViewDbHelper", "insert returned " + retCode); //$NON-NLS-1$ //$NON-NLS-2$
	    			break;
    			}
    			catch(Exception e) {
    				e.printStackTrace();
    				Log.i("FlightViewDbHelper", "Could not insert into database: " + e.getMessage() + ", " + tries + " remaining");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    				tries--;
    			}
    		}
    	}
    }
    
    /**
     * Falls back to the code itself when the label is empty or at most two characters long.
     * Because fetchAirlineLabel returns the code on a miss, an unknown two-letter code such as
     * "xy" comes back as "xy".
     */
    public String fetchAirlineDisplayName(String code) {
    	String label = fetchAirlineLabel(code);
    	if(label == null || label.equals("") || label.length() <= 2) //$NON-NLS-1$
    		return code;
    	// The first two letters of the code are uppercased in front of the label, so "ua" with
    	// label "United" gives "UA - United".
    	return code.substring(0, 2).toUpperCase() + " - " + label; //$NON-NLS-1$
    }
    
    public Cursor fetchControl() throws SQLException {
    	return fetchControl(mDb);
    }
    
    /**
     * Returns the control table's id, lastcheck and airlinedate moved to the first row, or null if
     * the query fails. Callers are expected to check getCount before reading from an empty table.
     */
    public static Cursor fetchControl(SQLiteDatabase db) throws SQLException {
    	
    	Cursor dbCursor = null;
        
		try {
			dbCursor = db.query(true, DATABASE_CONTROL_TABLE,
					new String[]{KEY_ROWID, KEY_LASTCHECK, KEY_AIRLINEDATE},
					null, null, null, null, null, null);
		}
		catch(Exception e) {
			e.printStackTrace();
			dbCursor = null;
		}
        if (dbCursor != null) {
            dbCursor.moveToFirst();
        }
        return dbCursor;
    }
    
    /**
     * Reads one named column from the first control row. It returns null when the query fails, the
     * table is empty or the column is absent from the result.
     */
    public String fetchControl(String key) throws SQLException {
    	Cursor dbCursor = null;
		try {
			dbCursor = mDb.query(true, DATABASE_CONTROL_TABLE,
					new String[]{key},
					null, null, null, null, null, null);
		}
		catch(Exception e) {
			e.printStackTrace();
			dbCursor = null;
		}
		if(dbCursor != null && dbCursor.getCount() > 0) {
			dbCursor.moveToFirst();
			int columnIndex = dbCursor.getColumnIndex(key);
			String value = null;
			if(columnIndex != -1) {
				value = dbCursor.getString(columnIndex);
			}
			dbCursor.close();
			return value;
		}
		if(dbCursor != null)
			dbCursor.close();
		
		return null;
    }
    
    public boolean updateControl(String keyToUpdate, String valueToUpdate) {
    	return updateControl(mDb, keyToUpdate, valueToUpdate);
    }
    
    /**
     * Updates the given column of the first control row by its _id and returns true when a row
     * changed. It returns false when there is no control row, and it also returns false once all
     * 15 attempts have thrown. The control cursor is closed on both paths.
     */
    public static boolean updateControl(SQLiteDatabase db, String keyToUpdate, String valueToUpdate) {
    	Cursor control = fetchControl(db);
        if(control != null) {
        	if(control.getCount() > 0) {
        		long RowId = control.getLong(control.getColumnIndexOrThrow(KEY_ROWID));
		    	control.close();
				ContentValues updateValues = new ContentValues();
				updateValues.put(keyToUpdate, valueToUpdate);
				int tries = MAX_DB_RETRIES;
	    		while(tries > 0) {
	    			try {
				    	return db.update(DATABASE_CONTROL_TABLE, updateValues,
				                KEY_ROWID + "=" + RowId, null) > 0; //$NON-NLS-1$
	    			}
	    			catch(Exception e) {
	    				e.printStackTrace();
	    				Log.d("FlightViewDbHelper", "Could not update database: " + e.getMessage() + ", " + tries + " remaining"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	    				tries--;
	    			}
	    		}
        	}
        	else
        		control.close();
        }
        return false;
    }
    
    /**
     * Runs a caller-built query against the live airlines table only, with no backup fallback and
     * no exception handling.
     */
    public Cursor queryAirlines(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
    	return mDb.query(DATABASE_AIRLINES_TABLE, columns, selection, selectionArgs, null, null, sortOrder);
    }
}
