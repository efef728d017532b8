// Stand-in for the Play Store's in-app billing service, which the real Play Billing library (4.0.0)
// binds to ("com.android.vending.billing.InAppBillingService.BIND"). There is no Play Store on this
// machine; the host that runs the app (the tests and the start command) puts this service on its
// device. It offers the store's subscriptions and answers unpaid: it owns no purchase, and a buy
// request ends with BILLING_UNAVAILABLE, so nothing is ever charged.
// The library reaches it through queryLocalInterface, as its own in-process binder interface
// (zzd, the library's name for IInAppBillingService); the methods below are named after it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayBillingService extends Binder implements zzd {
    public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    /** The store's subscriptions: product id, title, price in micros, currency. */
    private static final Object[][] CATALOGUE = {
            {"elite_monthly", "FlightView Elite, monthly", 2_990_000L, "GBP"},
            {"elite_6months", "FlightView Elite, 6 months", 14_990_000L, "GBP"},
            {"elite_yearly", "FlightView Elite, yearly", 23_990_000L, "GBP"},
    };

    public PlayBillingService() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public Binder asBinder() {
        return this;
    }

    private static Bundle answer(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        if (code != OK) {
            reply.putString("DEBUG_MESSAGE", "The billing stand-in takes no payment.");
        }
        return reply;
    }

    /** isBillingSupported: every type is supported, at every API version. */
    @Override
    public int zzb(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extraParams) {
        return OK;
    }

    /** getSkuDetails(ExtraParams): the catalogue's entries for the asked ids, of the asked type. */
    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> asked = skus.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (Object[] product : CATALOGUE) {
            if ("subs".equals(type) && asked != null && asked.contains(product[0])) {
                long micros = (Long) product[2];
                try {
                    details.add(new JSONObject()
                            .put("productId", product[0])
                            .put("type", type)
                            .put("title", product[1])
                            .put("description", product[1])
                            .put("price_amount_micros", micros)
                            .put("price_currency_code", product[3])
                            .put("price", java.util.Currency.getInstance((String) product[3]).getSymbol(java.util.Locale.UK)
                                    + String.format(java.util.Locale.US, "%.2f", micros / 1_000_000.0))
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle reply = answer(OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extraParams) {
        return zzk(apiVersion, packageName, type, skus);
    }

    /** getPurchases(ExtraParams): this store holds no purchase. */
    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = answer(OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return reply;
    }

    @Override
    public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return zzi(apiVersion, packageName, type, continuationToken);
    }

    /** getBuyIntent(ExtraParams): unpaid, always. */
    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzg(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }

    /** Consuming, acknowledging and the rest: nothing is owned, so nothing is done. */
    @Override
    public int zza(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle zzd(int apiVersion, String packageName, String type, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zze(int apiVersion, String packageName, String type, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String token, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzm(int apiVersion, String packageName, String purchaseToken, String type, Bundle extraParams) {
        return answer(BILLING_UNAVAILABLE);
    }
}
