// Stand-in for the Confiant ad-quality SDK, com.confiant.sdk.ConfiantError.
package com.confiant.sdk;

public class ConfiantError {

    static final int INVALID_SETTINGS = 1;

    private final int code;
    private final String description;

    ConfiantError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
