// Stand-in for the Nimbus ads SDK (com.valtator): an auction or rendering failure.
package com.valtator;

public class NimbusError extends Exception {

    public enum ErrorType {
        NO_BID, RENDERER_ERROR, CONTROLLER_ERROR
    }

    public final ErrorType errorType;

    public NimbusError(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public interface Listener {
        void onError(NimbusError error);
    }
}
