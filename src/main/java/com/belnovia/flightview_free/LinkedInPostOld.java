/*
 * Runs the whole OAuth flow itself and posts the message as the user's current LinkedIn status.
 * Request token, access token and message are kept in a private preferences file, so they survive
 * the trip through the browser. Each onResume starts a worker thread: it posts with a stored
 * access token, or, when the callback's oauth_token matches the stored request token, trades the
 * verifier for an access token, saves it and posts. If neither path posts, authorize fetches a new
 * request token, saves it, opens the authorization page in the browser and finishes. Failures
 * finish with LinkedInPost.ERROR_CODE.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Person;

public class LinkedInPostOld extends Activity {

	public static final String PREFS_NAME = "LinkedIn.prefs";

	private String mMessage = null;
	private Context mCtx = null;
	private String mRequestToken = null;
	private String mRequestTokenSecret = null;
	private String mAccessToken = null;
	private String mAccessTokenSecret = null;

	private LinkedInApiClientFactory mFactory = null;
	private LinkedInApiClient mClient = null;

	// LinkedIn stuff here!
	private String CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	private String CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
	private String CALLBACK_URL_FREE = "fvfreeli://oauth";
	private String CALLBACK_URL = "fvli://oauth";
	/**
	 * authorize picks one of these three callbacks by app edition, falling back to CALLBACK_URL.
	 */
	private String CALLBACK_URL_ELITE = "fveliteli://oauth";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCtx = this;

		if (savedInstanceState != null) {
			mMessage = savedInstanceState.getString("message");
		}

		Bundle extras = getIntent().getExtras();

		if (mMessage == null)
			mMessage = extras != null ? extras.getString("message") : null;

		setContentView(R.layout.linkedin);

		// Loads the tokens and, if there is still no message, the saved one; onResume reads them
		// again on its thread.
		readPreferences();
	}

	void authorize() {
		// Called from the onResume worker thread, so the toasts are sent to the UI thread.
		if (!Util.checkNetwork(this)) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mCtx, "No Network Connection", Toast.LENGTH_SHORT)
							.show();
				}
			});
			// ERROR_CODE keeps the calling LinkedInPost open, since it finishes itself on any
			// other result.
			setResult(LinkedInPost.ERROR_CODE);
			finish();
		} else {
			try {
				LinkedInOAuthService oauthService = LinkedInOAuthServiceFactory
						.getInstance().createLinkedInOAuthService(CONSUMER_KEY, CONSUMER_SECRET);
				String callback = CALLBACK_URL;

				// Elite is checked first, so an app reporting both editions uses the elite
				// callback.
				if (Util.isElite(mCtx)) {
					callback = CALLBACK_URL_ELITE;
				} else if (Util.isFree(mCtx)) {
					callback = CALLBACK_URL_FREE;
				}

				LinkedInRequestToken request = oauthService
						.getOAuthRequestToken(callback);

				mRequestToken = request.getToken();
				mRequestTokenSecret = request.getTokenSecret();
				// The request token must be saved before leaving, because the callback arrives in
				// a new instance and onResume compares oauth_token against the stored value.
				writePreferences();

				String url = request.getAuthorizationUrl();

				// show authorization page
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				// NO_HISTORY keeps the authorization page off the back stack once the callback
				// returns.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);

				finish();
			} catch (Throwable t) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mCtx,
								"An error occurred during LinkedIn Authorization",
								Toast.LENGTH_SHORT).show();
					}
				});
				Log.e("LinkedInPost", "Error during authorization", t);
				setResult(LinkedInPost.ERROR_CODE);
				finish();
			}
		}
	}

	/** Save the activity state when it's going to stop. */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("message", mMessage);
	}

	private void readPreferences() {
		// Mode 0 is MODE_PRIVATE, the same file writePreferences uses.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		mRequestToken = settings.getString("request_token", null);
		mRequestTokenSecret = settings.getString("request_token_secret", null);
		mAccessToken = settings.getString("access_token", null);
		mAccessTokenSecret = settings.getString("access_token_secret", null);

		if (mMessage == null)
			mMessage = settings.getString("message", null);
	}

	private void writePreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("request_token", mRequestToken);
		editor.putString("request_token_secret", mRequestTokenSecret);
		editor.putString("access_token", mAccessToken);
		editor.putString("access_token_secret", mAccessTokenSecret);
		editor.putString("message", mMessage);

		editor.commit();
	}

	@Override
	protected void onResume() {
		// The token exchange, the post and authorization call the network, so they run on a
		// worker thread. Their toasts are posted back to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// Uri uri is coming back to us through the callback uri
				boolean doauth = true;
				Uri uri = getIntent().getData();

				String token = null;

				// when authorization is finished oauth_token is passed back to us
				if (uri != null)
					token = uri.getQueryParameter("oauth_token");

				// Re-reading picks up the request token saved by an earlier instance before it
				// opened the browser.
				readPreferences();

				if (token == null) {
					// If the stored token fails to post, doauth stays true and authorization
					// starts again.
					if (mAccessToken != null && mAccessTokenSecret != null) {
						LinkedInAccessToken at = new LinkedInAccessToken(mAccessToken, mAccessTokenSecret);

						if (postStatus(at, mMessage)) {
							doauth = false;
							finish();
						}
					}
				} else {
					// A token that does not match the saved request token skips the exchange and
					// falls through to authorize.
					if (token.equals(mRequestToken)) {
						try {
							// get the access token
							LinkedInRequestToken requestToken = new LinkedInRequestToken(mRequestToken, mRequestTokenSecret);
							String pin = uri.getQueryParameter("oauth_verifier");

							// get the access token from linkedin.com
							LinkedInOAuthService oauthService = LinkedInOAuthServiceFactory
									.getInstance().createLinkedInOAuthService(CONSUMER_KEY, CONSUMER_SECRET);

							LinkedInAccessToken at = oauthService.getOAuthAccessToken(requestToken, pin);

							// The new access token replaces the stored one before posting, so a
							// later resume can post without reauthorizing.
							mAccessToken = at.getToken();
							mAccessTokenSecret = at.getTokenSecret();

							writePreferences();

							if (postStatus(at, mMessage)) {
								doauth = false;
								finish();
							}
						} catch (Exception e) {
							// A failed exchange leaves doauth set, so authorization starts again.
							Log.e("LinkedInPost", "Error getting the access token", e);
						}
					}
				}

				if (doauth)
					authorize();
			}
		}).start();

		super.onResume();
	}

	/**
	 * Builds a new factory and client on every call and keeps them in the fields; false tells
	 * onResume to start authorization.
	 */
	private boolean postStatus(LinkedInAccessToken at, String message) {
		boolean res = false;

		mFactory = LinkedInApiClientFactory.newInstance(CONSUMER_KEY,
				CONSUMER_SECRET);

		mClient = mFactory.createLinkedInApiClient(at);

		Person p = null;

		try {
			// Any failure here leaves p null, which makes the call return false.
			p = mClient.getProfileForCurrentUser();
		} catch (Throwable e) {
			Log.d("LinkedInPost", "Error on getProfileForCurrentUser()");
		}

		// A profile with a first name counts as a valid token. If updateCurrentStatus throws, no
		// success toast is shown and false is returned.
		if (p != null && p.getFirstName() != null) {
			try {
				// Edit your status
				mClient.updateCurrentStatus(message);
			} catch (Exception e) {
				return false;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mCtx, "Posted to LinkedIn successfully",
							Toast.LENGTH_SHORT).show();
				}
			});
			res = true;
		}

		return res;
	}
}
