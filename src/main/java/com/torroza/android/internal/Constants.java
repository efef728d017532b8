package com.torroza.android.internal;

public final class Constants {

	public static final boolean TEST_MODE = true;
    /**
     * 30000 ms is 30 seconds.
     */
    public static final int AD_REQUEST_TIMEOUT = 30000;
	/**
	 * Ad refresh defaults to 30 s, and the minimum is 10 s.
	 */
	public static final int DEFAULT_AD_REFRESH_INTERVAL = 30000; // in ms
	public static final int MIN_AD_REFRESH_INTERVAL = 10000; // in ms
	public final static String SDK_LOG = "TorrozaSDK";
	/**
	 * VersionChecker joins version and build as "5.6.1(202)" to compare with the server's latest
	 * line.
	 */
	public static final String ADMAX_SDK_BUILDNUMBER = "202";
	public static final String ADMAX_SDK_VERSION = "5.6.1";
	
	public static final String DEFAULT_ANIMATION_TYPE = "fade_in_out";

    /**
     * Default position in case position information is needed but it is not provided.
     */
    public static final String ADMAX_DEFAULT_POS = "default";

    /**
     * Default format of response expected from server.
     */
    public static final String DEFAULT_FORMAT = "html";

    public static String ADMAX_SDK_URL_BASE = "http://n0q201.torroza.com";
    
	public static final long FROZEN = 504403158265495552L;
	public static final long INFINITE = 576460752303423487L;
	
}
