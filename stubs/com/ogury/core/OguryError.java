// Stand-in for the Ogury SDK, com.ogury.core.OguryError: the error an ad load or show ends with.
package com.ogury.core;

public class OguryError {

    private final int errorCode;
    private final String message;

    public OguryError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
