/*
 * Shared constants: query-type codes, intent action names, the local-broadcast action on which
 * BaseAppCompatActivity removes its ad layout, preference keys for stored OAuth tokens, OAuth
 * callback URIs and permission names.
 */
package com.belnovia.common;

public class FVConstants {
    /**
     * UNDEFINED is -1, so it never collides with the query types numbered from 0 to 2.
     */
    public static final int QUERYTYPE_UNDEFINED = -1;
    public static final int QUERYTYPE_BYFLIGHT = 0;
    public static final int QUERYTYPE_BYROUTE = 1;
    public static final int QUERYTYPE_RANDOM = 2;
    /**
     * These PREF_ values are preference key names under which tokens are stored, not the token
     * values.
     */
    public static String PREF_TWITTER_OAUTH_TOKEN = "twitter.oauth.token";
    public static final String ACTION_SHOW_FLIGHT = "com.belnovia.SHOWFLIGHT";
    public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";

    public static String SUBSCRIPTION_SUCCESS = "subscription_success";
    public static final String LOOKUP_SELECTION = "lookup_selection";
    public static final String TWITTER_IS_LOGGED_IN = "twitterisloggedin";
    public static String PREF_TWITTER_OAUTH_TOKEN_SECRET = "twitter.oauth.token.secret";
    public static final String TWITTER_CALLBACK_URL = "oauth://com.belnovia.twitter.oauth";
    public static String URL_PARAMETER_OAUTH_VERIFIER = "oauth_verifier";
    public static String PREF_LINKEDIN_OAUTH_TOKEN = "linkedin.oauth.token";
    public static String PREF_LINKEDIN_OAUTH_TOKEN_SECRET = "linkedin.oauth.token.secret";
    public static final String LINKEDIN_IS_LOGGED_IN = "linkedinisloggedin";
    public static final String LINKEDIN_CALLBACK_URL = "oauth://com.belnovia.linkedin.oauth";
    public static final String PERMISSION_EMAIL = "email";
    public static final String PERMISSION_PUBLISH = "publish_actions";

    public static final String PERMISSION_BIRTHDAY = "user_birthday";
}
