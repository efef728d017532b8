/*
 * Callback that receives the favourite airport whose row text was tapped.
 */
package com.belnovia.favourites;

public interface FavouriteAirportClickListener {
    void onFavouriteAirportClick(FavouriteAirport favouriteAirport);
}
