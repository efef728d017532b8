/*
 * Lists favourite airports in a RecyclerView, keeping the caller's list directly rather than a
 * copy. Each row shows the airport's display name; tapping it passes the airport to the
 * FavouriteAirportClickListener. Tapping the delete icon opens a confirmation from
 * FavouriteAirportDialogUtils, and on confirmation the airport is removed from the Realm store by
 * id, then from the list, and every row is redrawn.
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

public class FavouriteAirportAdapter extends RecyclerView.Adapter<FavouriteAirportAdapter.MyAirportViewHolder> {
    private List<FavouriteAirport> favouriteAirportList;
    private FavouriteAirportClickListener clickListener;
    /**
     * Records the adapter position of the most recently long-pressed row.
     */
    private int itemPosition=0;

    public FavouriteAirportAdapter(List<FavouriteAirport> mList, FavouriteAirportClickListener listener) {
        favouriteAirportList = mList;
        clickListener = listener;
    }

    @NonNull
    @Override
    public MyAirportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the same row layout as the route list, with the same text and delete-icon views.
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favourite, parent, false);
        return new MyAirportViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyAirportViewHolder holder, int position) {
        holder.bind(favouriteAirportList.get(position));
    }

    @Override
    public int getItemCount() {
        return favouriteAirportList.size();
    }

    class MyAirportViewHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private ImageView icDelete;

        MyAirportViewHolder(View mView) {
            super(mView);
            text = mView.findViewById(R.id.txt_favourite);
            icDelete = mView.findViewById(R.id.ic_delete);
        }

        void bind(FavouriteAirport favouriteAirport) {
            text.setText(favouriteAirport.getAirportName());
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onFavouriteAirportClick(favouriteAirport);
                }
            });
            icDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    // The position is read when tapped so it reflects earlier removals; the row's
                    // context must be an Activity for the cast to succeed.
                    deleteFavouriteAirport(getAdapterPosition(), (Activity) itemView.getContext());
                }
            });
            text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemPosition = getAdapterPosition();
                    // Returning false leaves the long click unconsumed for any other handling.
                    return false;
                }
            });
        }
    }

    /**
     * The captured position is used again when Delete is confirmed, so the list must not change
     * while the dialog is open.
     */
    private void deleteFavouriteAirport(int position, Activity activity) {
        new FavouriteAirportDialogUtils(activity).askDeletion(favouriteAirportList.get(position), new FavouriteAirportDialogUtils.RemoveFavouriteCallback() {
            @Override
            public void deleteTapped() {
                // The id is read before the entry leaves the list; removing first would delete
                // whichever airport shifted into this index.
                RealmController.getInstance().removeFavouriteAirport(favouriteAirportList.get(position).getId());
                favouriteAirportList.remove(position);
                notifyDataSetChanged();
            }
        });
    }
}
