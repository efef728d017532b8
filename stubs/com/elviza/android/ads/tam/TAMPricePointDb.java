// Stand-in for the Elviza ads SDK (com.elviza.android.ads.tam): the table of TAM price points
// (bid label to CPM). Its content comes from the SDK's server, which is not contacted, so the
// table is empty.
package com.elviza.android.ads.tam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TAMPricePointDb {

    /** One price point; d is its CPM in dollars (the SDK's own obfuscated name). */
    public static class PricePoint {
        final String label;
        final String encodedLabel;
        public final float d;

        public PricePoint(String label, String encodedLabel, float cpm) {
            this.label = label;
            this.encodedLabel = encodedLabel;
            this.d = cpm;
        }

        @Override
        public String toString() {
            return label + "=" + d;
        }
    }

    final Map<String, PricePoint> pricePoints = new ConcurrentHashMap<>();
}
