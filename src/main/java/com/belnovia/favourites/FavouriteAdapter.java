/*
 * Lists favourite routes in a RecyclerView, one row per route, holding the caller's list directly
 * rather than a copy. Each row shows a formatted description; tapping the text passes the route to
 * the FavouriteClickListener, and tapping the delete icon opens a confirmation through
 * FavouriteDialogUtils. On confirmation the route is removed from the Realm store by id, then from
 * the list, and the whole list is redrawn.
 */
package com.belnovia.favourites;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovia.flightview.R;

import java.util.List;

public class FavouriteAdapter extends RecyclerView.Adapter<FavouriteAdapter.MyViewHolder> {
    private List<FavouriteRoute> favouriteList;
    private FavouriteClickListener clickListener;
    /**
     * Records the adapter position of the most recently long-pressed row.
     */
    private int itemPosition=0;

    public FavouriteAdapter(List<FavouriteRoute> mList, FavouriteClickListener listener) {
        favouriteList = mList;
        clickListener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favourite
                , parent, false);
        return new MyViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.bind(favouriteList.get(position));
    }

    @Override
    public int getItemCount() {
        return favouriteList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private ImageView icDelete;

        MyViewHolder(View mView) {
            super(mView);
            text = mView.findViewById(R.id.txt_favourite);
            icDelete = mView.findViewById(R.id.ic_delete);
        }

        void bind(FavouriteRoute favouriteRoute) {
            // The favourite_text format receives four arguments in this order: departure airport,
            // departure city, arrival airport, arrival city.
            text.setText(itemView.getContext().getString(R.string.favourite_text
                    , favouriteRoute.getFromAirport(), favouriteRoute.getFromCity()
                    , favouriteRoute.getToAirport(), favouriteRoute.getToCity()));
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onFavouriteClick(favouriteRoute);
                }
            });
            icDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    // The position is read at tap time, not at bind time, so it matches the list
                    // after earlier removals; the cast requires the row to have been inflated with
                    // an Activity context.
                    deleteFavourite(getAdapterPosition(), (Activity) itemView.getContext());
                }
            });
            text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemPosition = getAdapterPosition();
                    // Returning false leaves the long click unconsumed, so other long-click
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    /**
     * The position is captured here and reused in the callback, so the list must not change
     * between showing the dialog and tapping Delete.
     */
    private void deleteFavourite(int position, Activity activity) {
        new FavouriteDialogUtils(activity).askDeletion(favouriteList.get(position
                ), new FavouriteDialogUtils.RemoveFavouriteCallback() {
            @Override
            public void deleteTapped() {
                // The id is read before the list entry is removed; reversing these steps would
                // look up the route that shifted into this index.
                RealmController.getInstance().removeFavouriteRoute(favouriteList.get(position)
                        .getId());
                favouriteList.remove(position);
                // Rebinds every row, which also refreshes the positions the other rows report.
                notifyDataSetChanged();
            }
        });
    }
}
