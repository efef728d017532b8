package com.belnovia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;

/*
 * This is a helper class that is used mainly as a Singleton (with only one instance) to maintain
 * all in-process OAuth data (request tokens and verify id) and stash that information in memory between
 * activities/class loads.
 */
public class LinkedInUtil {
	private final static String TAG = "LinkedInUtil";
	// LinkedIn OAuth scope
	private static String SCOPE = "rw_nus+r_basicprofile";
	private LinkedInRequestToken requestToken = null;
    private LinkedInApiClientFactory clientFactory = null;
    private LinkedInOAuthService authService = null;

    // linked in consumer key, secret
    private static String CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
    private static String CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
    /**
     * Built when the class loads, so the OAuth service exists before any activity asks for it.
     */
    static LinkedInUtil instance = new LinkedInUtil();
    
    // stash the message here temporarily until we get logged in
    protected String mSavedMessage = null;
    
    public LinkedInUtil() {
        authService = LinkedInOAuthServiceFactory.getInstance()
                .createLinkedInOAuthService(CONSUMER_KEY, CONSUMER_SECRET, SCOPE);
        clientFactory = LinkedInApiClientFactory.newInstance(CONSUMER_KEY, CONSUMER_SECRET);
        
    }
    
    public LinkedInApiClientFactory getClientFactory() {
        return clientFactory;
    }
    
    public LinkedInOAuthService getAuthService() {
    	return authService;
    }
    
    /**
     * Fetched once and cached. If the fetch fails, null is returned and the next call tries again.
     */
    public LinkedInRequestToken getRequestToken() {
    	// if the request token is not available, go out and get it
    	if (requestToken == null) {
	        try {
	            requestToken = getAuthService().getOAuthRequestToken("oauth://com.belnovia.linkedin.oauth");
	        } catch (Exception e) {
	        	// if there is a problem, this will fail, so catch it and log an error
	            Log.e(TAG, "Error retrieving LinkedIn request token", e);
	        }
    	}
        return requestToken;
    }
    
    public static LinkedInUtil getInstance() {
    	return instance;
    }
    
    /**
     * Replaces only the shared instance. References already taken keep the old token and saved
     * message.
     */
    public void reset() {
        instance = new LinkedInUtil();
    }
    
    public boolean isAuthenticated(Context acx) {
    	boolean result = false;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(acx.getApplicationContext());
        String accessToken = pref.getString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN, null);
        String accessTokenSecret = pref.getString(FVConstants.PREF_LINKEDIN_OAUTH_TOKEN_SECRET, null);
    	boolean isLoggedIn = pref.getBoolean("linkedinisloggedin", false);
    	// Requires the logged-in flag plus a non-empty token and a non-empty secret; any one
    	// missing means not authenticated.
    	if (isLoggedIn && accessToken != null && !accessToken.equals("") && accessTokenSecret != null && !accessTokenSecret.equals("")) {
    		result = true;
    	}
    	
    	return result;
    }
    
    public String getSavedMessage() {
    	return mSavedMessage;
    }
    
    public void setSavedMessage(String m) {
    	mSavedMessage = m;
    }
    
}
