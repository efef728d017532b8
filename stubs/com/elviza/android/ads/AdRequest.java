// Stand-in for the Elviza ads SDK (com.elviza.android.ads): request settings, with the app
// details read from the package. No request is sent anywhere.
package com.elviza.android.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AdRequest {

    /** Corner of the screen a thumbnail ad is shown in. */
    public enum ThumbnailAdGravity {
        topLeft, topRight, bottomLeft, bottomRight
    }

    private final Context context;
    private boolean appOpenRequest;

    // Thumbnail ad options: unset unless the host sets them.
    public ThumbnailAdGravity thumbnailAdGravity;
    public int leftMargin;
    public int topMargin;
    public String[] whitelistActivityPackages;
    public String[] whitelistFragmentPackages;
    public String[] blacklistFragments;
    public String[] blacklistActivities;

    public AdRequest(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Marks this as an app-open request.
     */
    public void a(boolean appOpen) {
        appOpenRequest = appOpen;
    }

    public String getAppName() {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info != null ? context.getPackageManager().getApplicationLabel(info) : null;
        return label != null ? label.toString() : null;
    }

    public String getAppBundle() {
        return context.getPackageName();
    }

    /** No publisher domain is configured. */
    public String getAppDomain() {
        return null;
    }

    /** No store URL is configured. */
    public String getAppStoreUrl() {
        return null;
    }

    /** COPPA treatment is off unless the host turns it on; nothing here does. */
    public boolean isCOPPAEnabled() {
        return false;
    }
}
