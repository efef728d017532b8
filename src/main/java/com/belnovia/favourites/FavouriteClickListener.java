/*
 * Callback that receives the favourite route whose row text was tapped.
 */
package com.belnovia.favourites;

public interface FavouriteClickListener {
    void onFavouriteClick(FavouriteRoute favouriteRoute);
}
