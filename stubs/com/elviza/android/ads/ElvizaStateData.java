// Stand-in for the Elviza ads SDK (com.elviza.android.ads): the SDK's shared app-open state, under
// the SDK's own (obfuscated) names, set from the local mediation setting (LocalMediation).
package com.elviza.android.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class ElvizaStateData {

    /** App-open ads enabled. */
    public static volatile boolean c;
    /** App-open placement name. */
    public static volatile String d;
    /** Host listener of app-open ads, or null. */
    public static volatile AppOpenAdListener e;
    /** Show the wait screen while an app-open ad loads. */
    public static volatile boolean f;
    /** The activity last started or resumed, other than the wait screen. */
    public static volatile WeakReference<Activity> g;

    private ElvizaStateData() {
    }
}
