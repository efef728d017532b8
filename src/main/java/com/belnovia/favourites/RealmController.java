/*
 * Gives the app one shared Realm-backed store for favourite routes and favourite airports. The
 * static with methods create the single instance on the first call, and later calls return that
 * same instance; getInstance returns null until one of them has run. Adding assigns an id from
 * getNextKey, then copies the object in a transaction. Removing deletes every row with the given
 * id. The list getters copy query results into an ArrayList.
 */
package com.belnovia.favourites;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class RealmController {

    /**
     * Shared instance, set by the first with call that succeeds and never cleared afterwards.
     */
    private static RealmController mInstance;
    private final Realm mRealm;

    private RealmController(Application application) {
        // The Realm comes from the default configuration, and the application argument has no
        // effect on it.
        mRealm = Realm.getDefaultInstance();
    }

    public static RealmController with(Fragment fragment) {

        // Returns null while no instance exists and the fragment has no activity, because no
        // application can be reached.
        if (mInstance == null && fragment.getActivity() != null) {
            mInstance = new RealmController(fragment.getActivity().getApplication());
        }
        return mInstance;
    }

    public static RealmController with(Activity activity) {

        if (mInstance == null) {
            mInstance = new RealmController(activity.getApplication());
        }
        return mInstance;
    }

    public static RealmController with(Application application) {

        if (mInstance == null) {
            mInstance = new RealmController(application);
        }
        return mInstance;
    }

    public static RealmController getInstance() {

        return mInstance;
    }

    public Realm getRealm() {

        return mRealm;
    }

    public List<FavouriteRoute> getFavouriteRoutes() {

        // Copies the query results into a plain ArrayList; the elements are still the
        // Realm-managed objects.
        RealmResults<FavouriteRoute> results = mRealm.where(FavouriteRoute.class).findAll();
        List<FavouriteRoute> array = new ArrayList<>();
        for (FavouriteRoute favouriteRoute : results) {
            array.add(favouriteRoute);
        }
        return array;
    }

    public FavouriteRoute getFavouriteRoute(String id) {

        // The id text is parsed as a long, so text that is not a number throws
        // NumberFormatException.
        return mRealm.where(FavouriteRoute.class).equalTo("id", Long.parseLong(id)).findFirst();
    }

    void addFavouriteRoute(final FavouriteRoute favouriteRoute) {

        // The id is set before the copy, so the stored row gets the largest route id plus one, or
        // 0 when no routes exist.
        favouriteRoute.setId(getNextKey(0));
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                mRealm.copyToRealm(favouriteRoute);
            }
        });
    }

    void removeFavouriteRoute(final long id) {

        // Deletes every matching row; an id with no rows deletes nothing.
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(FavouriteRoute.class)   // Define table
                        .equalTo("id", id)          // Search rows with the given id
                        .findAll()
                        .deleteAllFromRealm();
            }
        });
    }

    public List<FavouriteAirport> getFavouriteAirports() {

        RealmResults<FavouriteAirport> results = mRealm.where(FavouriteAirport.class).findAll();
        List<FavouriteAirport> array = new ArrayList<>();
        for (FavouriteAirport favouriteAirport : results) {
            array.add(favouriteAirport);
        }
        return array;
    }

    public FavouriteAirport getFavouriteAirport(String id) {

        return mRealm.where(FavouriteAirport.class).equalTo("id", id).findFirst();
    }

    void addFavouriteAirport(final FavouriteAirport favouriteAirport) {

        // Same as for routes, but the id comes from the largest airport id.
        favouriteAirport.setId(getNextKey(1));
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                mRealm.copyToRealm(favouriteAirport);
            }
        });
    }

    void removeFavouriteAirport(final long id) {

        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(FavouriteAirport.class)  // Define table
                        .equalTo("id", id)                  // Search rows with the given id
                        .findAll()
                        .deleteAllFromRealm();
            }
        });
    }

    /**
     * Returns the next free id: 0 for routes, anything else for airports.
     */
    private int getNextKey(int action) {

        // Example: if the largest stored id is 7, this returns 8. An empty table makes max return
        // null, which gives 0. An ArrayIndexOutOfBoundsException from the query also gives 0.
        try {
            Number number;
            if (action == 0) {
                number = mRealm.where(FavouriteRoute.class).max("id");
            } else {
                number = mRealm.where(FavouriteAirport.class).max("id");
            }
            if (number != null)
                return number.intValue() + 1;
            else
                return 0;
        } catch (ArrayIndexOutOfBoundsException ignored) {
            return 0;
        }
    }
}
