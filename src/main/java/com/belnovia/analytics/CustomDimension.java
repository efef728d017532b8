package com.belnovia.analytics;

/**
 * The custom dimensions set on analytics hits, with the index each has in the analytics property.
 */
public enum CustomDimension {
    LOGIN_STATE(1),
    AIRLINE(2),
    DEPARTURE(3),
    ARRIVAL(4);

    private final int index;

    CustomDimension(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
