// Stand-in for the Amazon Publisher Services (APS/TAM) SDK and the legacy Mobile Ads SDK, com.amazon.device.ads.AdError:
// the error a bid request ends with.
package com.amazon.device.ads;

public class AdError {

    public enum ErrorCode {
        NO_FILL
    }

    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
