// Stand-in for the Nimbus ads SDK (com.valtator): an ad won in a Nimbus auction.
package com.valtator;

public interface NimbusAd {
    /** "static", "video" or "native". */
    String type();

    String placementId();

    String markup();

    int height();

    /** Name of the network that won, e.g. "facebook". */
    String network();
}
