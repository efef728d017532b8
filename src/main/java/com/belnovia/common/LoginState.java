package com.belnovia.common;

/**
 * Whether the user is logged in to a FlightView account, as reported with analytics hits.
 */
public enum LoginState {
	UNKNOWN,
	LOGGED_IN,
	NOT_LOGGED_IN
}
