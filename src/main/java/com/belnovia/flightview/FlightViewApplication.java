/*
 * Sets up app-wide state at launch: Realm storage, night mode, the trip sort preference and the ad
 * library. It also tracks which activity classes are in the foreground through its own lifecycle
 * callbacks, so isApplicationVisible() can answer from anywhere.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.belnovia.favourites.RealmController;
import com.belnovia.fcm.SharedPreferencesUtil;
import com.elviza.android.ads.AdRequest;
import com.elviza.android.ads.ElviZaAds;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashSet;
import java.util.Set;

public class FlightViewApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    // This is used to manage whether the app is in the background or not.
    private static Set<Class<Activity>> mVisible = new HashSet<>();

    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(this);
        super.onCreate();

        // In respect of Realm database!
        Realm.init(this);
        // deleteRealmIfMigrationNeeded means a schema change wipes the stored Realm data instead
        // of migrating it.
        RealmConfiguration config = new RealmConfiguration.Builder().name("flightview.realm").deleteRealmIfMigrationNeeded().build();
        Realm.setDefaultConfiguration(config);
        RealmController.with(this);

        // The theme chosen in Settings holds from the start; with no choice stored, the system's.
        SharedPreferencesUtil local = new SharedPreferencesUtil(this);
        if (local.contains("dark_mode_on")) {
            AppCompatDelegate.setDefaultNightMode(local.getBoolean("dark_mode_on", false)
                    ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Should reset the sort to default!
        Util.FVPreferences preferences = Util.readPreferences(this);
        // This is written back on every launch, so a sort chosen in an earlier session never
        // survives a restart.
        preferences.tripSort = "UpcomingTrips";
        Util.writePreferences(this, preferences);

        // Initialise ElviZa Ads
        String userLocale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                getResources().getConfiguration().getLocales().get(0).getCountry() : getResources().getConfiguration().locale.getCountry();
        // The country comes from the first configured locale on API 24 and later, and from the
        // single legacy locale before that; it is passed to the ad library before init.
        ElviZaAds.setCustomSegmentProperty(this, "CountryCode", userLocale);
        AdRequest adRequest = new AdRequest(this);
        ElviZaAds.init(this, getString(R.string.elviza_api_key), adRequest);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Classes are added on resume and removed only on stop, so a paused but still visible
        // activity counts as foreground. Entries are classes, so two instances of one activity
        // share a single entry.
        mVisible.add((Class<Activity>) activity.getClass());
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        mVisible.remove(activity.getClass());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    // Whether any activity of the app is currently in the foreground
    public static boolean isApplicationVisible() {
        boolean isVisible = !mVisible.isEmpty();
        return isVisible;
    }

}
