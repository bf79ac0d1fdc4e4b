/*
 * Binds search-result stores into rows showing rating, name, address, image, open status and a
 * favourite toggle. Taps are forwarded by adapter position to the SimpleInterface given at
 * construction: a row tap goes to didTap and a favourite-button tap goes to didTapAdd. The access
 * token decides whether the favourite area appears at all. Each Store's favourite and loading
 * flags choose the button icon and whether a spinner replaces it, so the caller updates a Store
 * and notifies the adapter to refresh that row.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.Store;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StoreSearchAdapter extends RecyclerView.Adapter<StoreSearchAdapter.StoresViewHolder>{

    private final String TAG = this.getClass().getSimpleName();
    private ArrayList<Store> items;
    private LayoutInflater layoutInflater;
    private SimpleInterface anInterface;
    /**
     * Starts empty, which hides the favourite area in every row until setAccessToken supplies a
     * non-empty value.
     */
    private String accessToken = "";

    public StoreSearchAdapter(Context context, ArrayList<Store> items, SimpleInterface anInterface){
        this.items = items;
        this.anInterface = anInterface;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the token without notifying the adapter, so rows already bound keep their favourite
     * visibility until they are bound again.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public StoresViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_store_search, parent, false);
        return new StoresViewHolder(v, viewType, anInterface);
    }

    @Override
    public void onBindViewHolder(StoresViewHolder holder, int position) {
        Store store = items.get(position);
        // The rating is truncated to whole stars, so 4.7 binds as 4.
        holder.ratingBar.setRating(store.getRating().intValue());
        holder.nameTextView.setText(store.getName());
        holder.addressTextView.setText(store.getAddress());

        // Both branches set visibility because holders are recycled, and a row hidden in one bind
        // must be shown again in the next.
        if (accessToken.isEmpty()){
            holder.favoriteLayout.setVisibility(View.GONE);
        }else{
            holder.favoriteLayout.setVisibility(View.VISIBLE);
        }

        String image = store.getImage();
        // An empty URL falls back to the bundled placeholder instead of a Picasso load, and the
        // recycled row's pending load is cancelled so it does not replace it.
        if (image.isEmpty()){
            Picasso.get().cancelRequest(holder.storeImage);
            holder.storeImage.setImageResource(R.drawable.unnamed);
        }else{
            Picasso.get().load(image).into(holder.storeImage);
        }

        String status = store.getStatus();
        holder.statusTextView.setText(status);
        // The match ignores case, so "Closed" and "CLOSED" both get the first colour, and any
        // other status, including empty, gets the second.
        if (status.equalsIgnoreCase("closed")){
            holder.statusTextView.setTextColor(Color.parseColor("#BB0E0E"));
        }else{
            holder.statusTextView.setTextColor(Color.parseColor("#2FBE84"));
        }

        Log.d(TAG, "onBindViewHolder: favorite: " + store.isFavourite());
        if (store.isFavourite()){
            holder.favouriteButton.setImageResource(R.drawable.ic_favorite);
        }else{
            holder.favouriteButton.setImageResource(R.drawable.ic_favorite_unselected);
        }

        // While a favourite request for this store is pending, the spinner takes the button's
        // place, and the button is GONE so it cannot be tapped again.
        if (store.isLoadingFavorite()) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.favouriteButton.setVisibility(View.GONE);
        }else{
            holder.progressBar.setVisibility(View.GONE);
            holder.favouriteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class StoresViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        RatingBar ratingBar;
        ImageButton favouriteButton;
        ImageView storeImage;
        TextView nameTextView, addressTextView, statusTextView;
        private SimpleInterface anInterface;
        private ProgressBar progressBar;
        private ConstraintLayout favoriteLayout;

        StoresViewHolder(View v, int viewType, SimpleInterface simpleInterface) {
            super(v);
            anInterface = simpleInterface;
            v.setOnClickListener(this);
            ratingBar = v.findViewById(R.id.ratingBar);
            favouriteButton = v.findViewById(R.id.buttonFavourite);
            storeImage = v.findViewById(R.id.imageStore);
            nameTextView = v.findViewById(R.id.textViewName);
            addressTextView = v.findViewById(R.id.textViewAddress);
            statusTextView = v.findViewById(R.id.statusTextView);
            progressBar = v.findViewById(R.id.favoriteProgressBar);
            favoriteLayout = v.findViewById(R.id.favoriteLayout);

            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position, or
                    // RecyclerView.NO_POSITION (-1) if the row has been removed but not yet laid
                    // out.
                    anInterface.didTapAdd(getAdapterPosition());
                }
            });

        }

        @Override
        public void onClick(View v) {
            anInterface.didTap(getAdapterPosition());
        }
    }
}
