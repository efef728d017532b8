package com.belnovia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/*
 * Singleton that keeps the in-process Twitter OAuth state (the factory, the Twitter instance and
 * the request token) and the message waiting to be posted, between the share dialog, the browser
 * sign-in and TwitterPost. The same role as LinkedInUtil.
 */
public class TwitterUtil {
	private final static String TAG = "TwitterUtil";

	// twitter consumer key, secret
	private static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	static TwitterUtil instance = new TwitterUtil();

	private TwitterFactory twitterFactory = null;
	private Twitter twitter = null;
	private RequestToken requestToken = null;

	// stash the message here temporarily until we get logged in
	protected String mSavedMessage = null;

	public TwitterUtil() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY);
		builder.setOAuthConsumerSecret(CONSUMER_SECRET);
		twitterFactory = new TwitterFactory(builder.build());
		twitter = twitterFactory.getInstance();
	}

	public static TwitterUtil getInstance() {
		return instance;
	}

	public TwitterFactory getTwitterFactory() {
		return twitterFactory;
	}

	/**
	 * The instance that fetched the request token; it also exchanges the verifier for the access
	 * token.
	 */
	public Twitter getTwitter() {
		return twitter;
	}

	/**
	 * Fetched once and cached. If the fetch fails, null is returned and the next call tries again.
	 */
	public RequestToken getRequestToken() {
		if (requestToken == null) {
			try {
				requestToken = twitter.getOAuthRequestToken(FVConstants.TWITTER_CALLBACK_URL);
			} catch (Exception e) {
				Log.e(TAG, "Error retrieving Twitter request token", e);
			}
		}
		return requestToken;
	}

	/**
	 * True when the logged-in flag and a non-empty token and secret are stored in the default
	 * shared preferences, where TwitterPost puts them after the sign-in.
	 */
	public boolean isAuthenticated(Context acx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(acx.getApplicationContext());
		String accessToken = pref.getString(FVConstants.PREF_TWITTER_OAUTH_TOKEN, null);
		String accessTokenSecret = pref.getString(FVConstants.PREF_TWITTER_OAUTH_TOKEN_SECRET, null);
		boolean isLoggedIn = pref.getBoolean(FVConstants.TWITTER_IS_LOGGED_IN, false);
		return isLoggedIn && accessToken != null && !accessToken.equals("")
				&& accessTokenSecret != null && !accessTokenSecret.equals("");
	}

	public String getSavedMessage() {
		return mSavedMessage;
	}

	public void setSavedMessage(String m) {
		mSavedMessage = m;
	}
}
