/*
 * Turns push error codes and push status codes into user-facing instruction text, using two static
 * lookup tables that are filled once when the class loads. getErrorMessage reads errorMap, whose
 * keys are error strings such as the SERVICE_NOT_AVAILABLE code counted by the intent service plus
 * the app's own alert and registration failure codes. getMessage reads messageMap, whose keys are
 * the PUSH_ constants declared here.
 */
package com.belnovia.gcm;

import java.util.HashMap;
import java.util.Map;

public class GCMMessages
{
	public static final String PUSH_ENABLED = "PUSH_ENABLED";
	public static final String PUSH_REQUIREMENTS_MISSING = "PUSH_REQUIREMENTS_MISSING";
	public static final String PUSH_VERSION_NOT_SUPPORTED = "PUSH_VERSION_NOT_SUPPORTED";
	public static final String PUSH_MANUAL_DISABLE = "PUSH_MANUAL_DISABLE";
	public static final String PUSH_MANUAL_DISABLE_DIALOG = "PUSH_MANUAL_DISABLE_DIALOG";
	
	// map of error message descriptions
	protected static Map<String, String> errorMap = new HashMap<String, String>();
	/**
	 * Keys must match the error strings exactly, including case, because lookup is a plain HashMap
	 * get with no normalisation.
	 */
	static
	{
        // instructions for errors in the msg field of the connect dialog
        errorMap.put("ACCOUNT_MISSING", "There is no Google account on the phone. Please open the account manager and add a Google account.");
        errorMap.put("AUTHENTICATION_FAILED", "Bad password. Please verify the password for the Google account on this phone and retry push registration using the reset button.");
        // Codes with no user fix all fall through to the same support instruction, so three keys
        // share one text.
        errorMap.put("INVALID_PARAMETERS", "Please email support.");
        errorMap.put("INVALID_SENDER", "Please email support.");
        errorMap.put("PHONE_REGISTRATION_ERROR", "Please email support.");
        errorMap.put("SERVICE_NOT_AVAILABLE", "Please power off your device, power it back on, and open the app again.  If problem persists after that please email support.");
        errorMap.put("NOT_REGISTERED", "If your device supports push notifications please reset using the reset button in the action bar. If error persists please email support.");

        // alert enable/disable errors
        errorMap.put("ERROR_DISABLE_ALERT", "Please attempt to disable the alert again.  If error persists please email support.");
        errorMap.put("ERROR_ENABLE_ALERT", "Please attempt to enable the alert again.  If error persists please email support.");

        // register/unregister errors
        errorMap.put("ERROR_UNREGISTER", "Please email support using the button below.");
        errorMap.put("ERROR_REGISTER", "Please reset push registration using the reset button.  If error persists please email support.");
	}
	
	// map of information message descriptions
	protected static Map<String, String> messageMap;
	/**
	 * Runs after the PUSH_ constants are initialised, so the map keys are the same String values
	 * callers pass to getMessage.
	 */
	static
	{
		messageMap = new HashMap<String, String>();
		messageMap.put(PUSH_ENABLED, "Your device meets push notification requirements and it is enabled.");
		messageMap.put(PUSH_REQUIREMENTS_MISSING, "Your device is missing 1 or more requirements for push notifications, please see the error code and instructions below or send email to support using the button below.");
		messageMap.put(PUSH_VERSION_NOT_SUPPORTED, "Your Android OS version does not support push notifications.  Background polling is being used.");
		messageMap.put(PUSH_MANUAL_DISABLE, "You have manually disabled push notifications.  To enable, swipe left and tap the 'Turn Push On' button");
		messageMap.put(PUSH_MANUAL_DISABLE_DIALOG, "You have manually disabled push notifications.  To enable, tap the 'Push Enabled' text above and choose 'Yes' from the resulting dialog");
	}
	
	/**
	 * Returns null for any code with no entry, including null itself, so callers need a fallback
	 * when showing the text.
	 */
	public static String getErrorMessage(String errorCode)
	{
		return errorMap.get(errorCode);
	}
	
	/**
	 * Only the five PUSH_ constants have entries; any other code returns null.
	 */
	public static String getMessage(String messageCode)
	{
		return messageMap.get(messageCode);
	}
}
