// Stand-in for the Elviza ads SDK (com.elviza.android.ads.tam): price point lookups for TAM bids,
// under the SDK's own (obfuscated) names. The price point table is not downloaded, so it stays
// empty: TAM is reported off and no label has a price.
package com.elviza.android.ads.tam;

import android.content.Context;

public final class TAMPricePointService {

    private static TAMPricePointDb db;

    private TAMPricePointService() {
    }

    /** Sets up the price point table. */
    public static synchronized void a(Context context) {
        if (db == null) {
            db = new TAMPricePointDb();
        }
    }

    /** The price point of a bid's price point label, or null. */
    public static TAMPricePointDb.PricePoint a(Context context, String pricePointLabel) {
        a(context);
        return pricePointLabel == null ? null : db.pricePoints.get(pricePointLabel);
    }

    /** Whether TAM bids can be priced, i.e. the table holds price points. */
    public static boolean c(Context context) {
        a(context);
        return !db.pricePoints.isEmpty();
    }
}
