// Stand-in for the Elviza ads SDK (com.elviza.android.ads): in-memory cache of loaded ad objects
// and banner views, keyed by partner name, ad key and placement.
package com.elviza.android.ads;

import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private static final Map<String, Entry> adObjects = new ConcurrentHashMap<>();
    private static final Map<String, View> views = new ConcurrentHashMap<>();

    private Cache() {
    }

    private static String key(String partnerName, String adKey, String placement) {
        return partnerName + "|" + adKey + "|" + (placement == null ? "" : placement);
    }

    public static void putAdObject(String partnerName, String adKey, String placement, Object adObject) {
        adObjects.put(key(partnerName, adKey, placement), new Entry(adObject, Long.MAX_VALUE));
    }

    /**
     * @param lifetimeMs how long the object may be used, in milliseconds
     */
    public static void putAdObject(String partnerName, String adKey, String placement, Object adObject, long lifetimeMs) {
        adObjects.put(key(partnerName, adKey, placement), new Entry(adObject, System.currentTimeMillis() + lifetimeMs));
    }

    /** Null when absent or expired; an expired entry is dropped. */
    public static Object getAdObject(String partnerName, String adKey, String placement) {
        String k = key(partnerName, adKey, placement);
        Entry entry = adObjects.get(k);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() > entry.expiresAt) {
            adObjects.remove(k);
            return null;
        }
        return entry.value;
    }

    public static void removeAdObject(String partnerName, String adKey, String placement) {
        adObjects.remove(key(partnerName, adKey, placement));
    }

    public static void putView(String partnerName, String adKey, String placement, View view) {
        views.put(key(partnerName, adKey, placement), view);
    }

    public static View getView(String partnerName, String adKey, String placement) {
        return views.get(key(partnerName, adKey, placement));
    }

    public static void removeView(String partnerName, String adKey, String placement) {
        views.remove(key(partnerName, adKey, placement));
    }
}
