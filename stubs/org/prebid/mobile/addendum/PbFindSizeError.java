// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.addendum.PbFindSizeError: why no creative size was found.
package org.prebid.mobile.addendum;

public final class PbFindSizeError {

    static final int NO_WEB_VIEW = 1;
    static final int NO_SIZE_IN_HTML = 2;

    private final int code;
    private final String description;

    PbFindSizeError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "PbFindSizeError{code=" + code + ", description=" + description + "}";
    }
}
