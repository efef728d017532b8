/*
 * Enumerates the three trip sort choices: all, past, upcoming.
 */
package com.belnovia.fragments;

public enum TripSortEnum {
    AllTrips,
    PastTrips,
    UpcomingTrips
}
