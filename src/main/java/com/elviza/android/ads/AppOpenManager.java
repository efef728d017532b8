/*
 * Shows an interstitial ad each time the app process comes to the foreground, when
 * ElvizaStateData.c is set. The constructor registers for both per-activity callbacks and process
 * lifecycle events. The activity callbacks keep ElvizaStateData.g pointing at the most recently
 * started or resumed activity other than WaitScreenActivity. onStateChanged calls fetchAd on
 * ON_START, and fetchAd may open WaitScreenActivity, then loads a new InterstitialAd and shows it
 * as soon as it loads. Listener events are forwarded to ElvizaStateData.e with ElvizaStateData.d
 * as argument.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Every instance registers itself in its constructor, so two instances would each fetch and show
 * an ad on the same foreground event.
 */
class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleEventObserver {

    private static final String TAG = "AppOpenManager";

    private final Application application;

    private InterstitialAd interstitialAd;

    AppOpenManager(@NonNull Application application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Returns null when ElvizaStateData.g is unset, and also when the referenced activity has been
     * garbage-collected.
     */
    private Activity getCurrentActivity() {
        return ElvizaStateData.g != null?(Activity) ElvizaStateData.g.get():null;
    }


    /**
     * A live activity is preferred as the launch context. FLAG_ACTIVITY_NEW_TASK is required when
     * starting from the application context and is added in both branches.
     */
    private void startWaitScreen(){
        if (getCurrentActivity() != null &&
                !getCurrentActivity().isFinishing()&&
                !(getCurrentActivity().isDestroyed()))
        {
            ChocolateLogger.i(TAG, "startWaitScreen via Activity: " + getCurrentActivity());
            Intent intent = new Intent(getCurrentActivity(), WaitScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getCurrentActivity().startActivity(intent);
        }
        else {
            ChocolateLogger.w(TAG, "startWaitScreen via Application context");
            Intent intent = new Intent(application, WaitScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }


    private void closeWaitScreen() {
        // Sent through LocalBroadcastManager, so only receivers in this process registered for
        // this action get it.
        Intent intent = new Intent("com.elviza.android.ads.CLOSE_WAIT_SCREEN");
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    private void fetchAd() {
        boolean hasCachedAd = InternalInterstitialAd.a(application, ElvizaStateData.d, true);
        ChocolateLogger.i(TAG, "fetchAd.  currentActivity: " + getCurrentActivity() +
                " hasCachedAd: " + hasCachedAd +
                " doShowAppOpenAdsWaitScreen: " + ElvizaStateData.f);

        // The wait screen and the loading callback both depend on the boolean from
        // InternalInterstitialAd.a being false. The wait screen also needs ElvizaStateData.f, and
        // the callback needs ElvizaStateData.e to be non-null.
        if (ElvizaStateData.f && !hasCachedAd) {
            startWaitScreen();
        }

        if(ElvizaStateData.e != null && !hasCachedAd)
        {
            ElvizaStateData.e.onAppOpenAdLoading(ElvizaStateData.d);
        }

        // Kept in a field; the load callback calls show() on its own instance held below.
        final InterstitialAd[] ownAd = new InterstitialAd[1];
        interstitialAd = new com.elviza.android.ads.InterstitialAd(application, new InterstitialAdListener() {
            @Override
            public void onInterstitialClicked(@NonNull String placement) {
                ChocolateLogger.i(TAG, "onInterstitialClicked");
            }

            @Override
            public void onInterstitialDismissed(@NonNull String placement) {
                if(ElvizaStateData.e != null)
                {
                    ElvizaStateData.e.onAppOpenAdDismissed(ElvizaStateData.d);
                }
            }

            @Override
            public void onInterstitialFailed(@NonNull String placement, int reason) {
                // The wait screen is closed on both load and failure, so it never stays up after
                // either outcome.
                closeWaitScreen();
                if(ElvizaStateData.e != null)
                {
                    ElvizaStateData.e.onAppOpenAdFailed(ElvizaStateData.d, reason);
                }
            }

            @Override
            public void onInterstitialLoaded(@NonNull String placement) {

                closeWaitScreen();
                if(ElvizaStateData.e != null)
                {
                    ElvizaStateData.e.onAppOpenAdLoaded(ElvizaStateData.d);
                }
                // The ad is shown as soon as it loads, with no further check of app state.
                ownAd[0].show();
            }

            @Override
            public void onInterstitialShown(@NonNull String placement) {
                if(ElvizaStateData.e != null)
                {
                    ElvizaStateData.e.onAppOpenAdShowing(ElvizaStateData.d);
                }
            }
        });

        // Assigned before loadAd, so ownAd[0] is set before any listener callback can run. A later
        // fetchAd overwrites the field, but each listener still shows its own ad.
        ownAd[0] = interstitialAd;
        AdRequest adRequest = new AdRequest(application);
        adRequest.a(true);
        interstitialAd.loadAd(adRequest, ElvizaStateData.d);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        ChocolateLogger.i(TAG, "onActivityStarted. save activity: " + activity);
        // WaitScreenActivity is skipped so that ElvizaStateData.g keeps the activity that was in
        // front before the wait screen opened.
        if (!(activity instanceof WaitScreenActivity)) {
            ElvizaStateData.g = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        ChocolateLogger.i(TAG, "onActivityResumed. save activity: " + activity);
        if (!(activity instanceof WaitScreenActivity)) {
            ElvizaStateData.g = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        ChocolateLogger.i(TAG, "onActivityDestroyed. activity: " + activity);
        try {
            // If the referent has been collected, get() returns null and equals throws; the catch
            // below logs it and ElvizaStateData.g is left unchanged.
            if (ElvizaStateData.g != null && ElvizaStateData.g.get().equals(activity))
            {
                ElvizaStateData.g.clear();
                ElvizaStateData.g = null;
                ChocolateLogger.i(TAG, "onActivityDestroyed. activity removed: " + activity);
            }
        } catch (Exception e) {
            ChocolateLogger.e(TAG, "onActivityDestroyed error", e);
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        ChocolateLogger.i(TAG, "lifecycle Event: " + event);
        // Nothing happens unless ElvizaStateData.c is set. Only ON_START triggers a fetch.
        if (!ElvizaStateData.c) {
            return;
        }

        // With ProcessLifecycleOwner, ON_START arrives when the first activity starts after the
        // whole app was in the background, not on every activity start.
        if (event == Lifecycle.Event.ON_START) {
            fetchAd();
        }
    }
}
