/*
 * Maps status and error keys to help text shown to the user. The text is held in two static maps
 * that are filled once, when the class loads. getErrorMessage and getMessage look up a key and
 * return null for any key that is not present. The PUSH_ constants are the message keys, and each
 * has an entry in messageMap. Error keys are plain strings with no constants.
 */
package com.belnovia.fcm;

import java.util.HashMap;
import java.util.Map;

public class FcmMessages {

    public static final String PUSH_ENABLED = "PUSH_ENABLED";

    public static final String PUSH_REQUIREMENTS_MISSING = "PUSH_REQUIREMENTS_MISSING";

    public static final String PUSH_VERSION_NOT_SUPPORTED = "PUSH_VERSION_NOT_SUPPORTED";

    public static final String PUSH_MANUAL_DISABLE = "PUSH_MANUAL_DISABLE";

    public static final String PUSH_MANUAL_DISABLE_DIALOG = "PUSH_MANUAL_DISABLE_DIALOG";

    /**
     * Protected, non-final and mutable, so classes in the same package can add or replace entries
     * while the app runs.
     */
    protected static Map<String, String> errorMap = new HashMap<>();

    protected static Map<String, String> messageMap = new HashMap<>();

    static {
        // Errors
        errorMap.put("NOT_REGISTERED", "If your device supports push notifications "
                + "please reset using the reset button in the action bar. If error persists please email support.");
        errorMap.put("ERROR_DISABLE_ALERT",
                "Please attempt to disable the alert again.  If error persists please email support.");
        errorMap.put("ERROR_ENABLE_ALERT",
                "Please attempt to enable the alert again.  If error persists please email support.");
        errorMap.put("ERROR_UNREGISTER",
                "Please email support using the button below.");
        errorMap.put("ERROR_REGISTER", "Please reset push registration using " +
                "the reset button.  If error persists please email support.");

        // Messages
        messageMap.put("PUSH_ENABLED",
                "Your device meets push notification requirements and it is enabled.");
        messageMap.put("PUSH_VERSION_NOT_SUPPORTED",
                "Your Android OS version does not support push notifications.  Background polling is being used.");
        messageMap.put(
                "PUSH_REQUIREMENTS_MISSING",
                "Your device is missing 1 or more requirements for push notifications, "
                        + "please see the error code and instructions "
                        + "below or send email to support using the button below.");
        messageMap.put("PUSH_MANUAL_DISABLE",
                "You have manually disabled push notifications.  To enable, swipe left and tap the 'Turn Push On' button");
        messageMap.put("PUSH_MANUAL_DISABLE_DIALOG",
                "You have manually disabled push notifications.  To enable, tap the 'Push Enabled' text above and choose 'Yes' from the resulting dialog");
    }

    /**
     * A null or unknown key returns null, so callers must handle a missing message.
     */
    public static String getErrorMessage(String errorKey) {
        return errorMap.get(errorKey);
    }

    public static String getMessage(String messageKey) {
        return messageMap.get(messageKey);
    }

}
