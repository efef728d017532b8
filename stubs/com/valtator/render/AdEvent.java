// Stand-in for the Nimbus ads SDK (com.valtator.render): events of a rendered ad.
package com.valtator.render;

public enum AdEvent {
    LOADED, IMPRESSION, CLICKED, COMPLETED, DESTROYED
}
