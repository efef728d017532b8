package com.belnovia.common;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.belnovia.flightview_free.FlightViewDbHelper;

import java.util.List;

/**
 * Singleton helper for ad targeting by postal code. Not thread safe.
 */
public class AdHelper {
    private static String TAG = AdHelper.class.getSimpleName();

    // singleton instance
    private static AdHelper theInstance = null;


    /**
     * Singleton method that returns singleton instance
     * @return singleton instance
     */
    public static AdHelper getInstance() {

        // cache instance to reduce allocation of short-term objects
        if (theInstance == null) {
            // Created on the first call from any thread, including the geocoder thread; every
            // later call returns this same object.
            theInstance = new AdHelper();
        }

        return theInstance;
    }





    /**
     * Determines the postal code, given a context and postal code string
     *
     * @param ctx
     * @param postalCode
     */
    public void setPostalCode(Context ctx, String postalCode) {

        String calculatedPostalCode = postalCode;

        //
        // figure out the postal code if it isn't passed in, by
        // checking recently obtained location
        //
        if (calculatedPostalCode == null) {

            // Reached when the caller passed null, including when the geocoder found an address
            // with no postal code.
            LocationHelper locationHelper = LocationHelper.getInstance(ctx);

            calculatedPostalCode = locationHelper.getMostRecentPostalCode();

            Log.d("AdHelper", "setPostalCode() - postalCode not passed, setting to recent location: " +
                calculatedPostalCode);

        } else {

            Log.d("AdHelper", "setPostalCode() - postalCode passed in: " +
                calculatedPostalCode);
        }



        // Neither the argument nor the recent location gave a code, so this is only logged.
        if (calculatedPostalCode == null) {
            Log.d("AdHelper", "setPostalCode() - not passed, no cached location, not set");
        }



    }


    /**
     * Looks up the postal code of the given airport on a background thread.
     *
     * @param ctx
     * @param airportCode
     */
    public void updateTargetPostalCode(Context ctx, String airportCode) {

        // A null airport code starts no thread and changes nothing.
        if (airportCode != null) {
            Runnable r = new GeocoderRunnable(ctx, airportCode);
            new Thread(r).start();
        }

    }



    /**
     * Inner class, so each instance holds a reference to the enclosing AdHelper. Database and
     * geocoder work run on the new thread, not the caller's.
     */
    class GeocoderRunnable implements Runnable {

        /** context */
        Context mContext = null;

        /** airport code */
        String mCode = null;


        public GeocoderRunnable(Context context, String airportCode) {

            mContext = context;
            mCode = airportCode;
        }


        public void run() {

            Log.d(TAG, "run() - calculating postalCode for: " + mCode);
            FlightViewDbHelper dbHelper = new FlightViewDbHelper(mContext);
            Cursor c = null;

            try {
                dbHelper.open();

                c = dbHelper.fetchAirport(mCode);

                // A missing column, or a value Double.parseDouble cannot read, throws here and is
                // caught below like any other failure.
                String lat = c.getString(c.getColumnIndexOrThrow("latitude"));
                String lon = c.getString(c.getColumnIndexOrThrow("longitude"));

                Geocoder g = new Geocoder(mContext);

                // Asks for at most one address. Geocoder may return null or an empty list, or
                // throw IOException when the service is unavailable.
                List<Address> results = g.getFromLocation(Double.parseDouble(lat),
                    Double.parseDouble(lon), 1);

                if (results != null && results.size() > 0) {
                    Address addr = results.get(0);
                    Log.d(TAG, "run() - setting postalCode: " + addr.getPostalCode());


                    AdHelper ah = AdHelper.getInstance();
                    // getPostalCode() can be null; setPostalCode then falls back to the most
                    // recent location.
                    ah.setPostalCode(mContext, addr.getPostalCode());



                }

            } catch (Exception ex) {
                Log.e(TAG, "run()", ex);

            } finally {
                // Runs on success and after any exception; c is still null if fetchAirport was
                // never reached.
                dbHelper.close();
                if (c != null) {
                    c.close();
                }
            }

        }
    }   // end GeocoderRunnable class

}
