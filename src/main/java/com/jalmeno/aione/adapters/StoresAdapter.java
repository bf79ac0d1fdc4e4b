/*
 * Binds stores into rows with rating, name, address, store image, up to three frequent-item
 * thumbnails, open status and a favourite icon. Each bind first cancels and clears the image slots
 * it may fill, so recycled rows do not keep another store's pictures. It then starts Picasso loads
 * for non-empty URLs and uses the bundled placeholder for empty ones. Row taps and
 * favourite-button taps go by adapter position to the SimpleInterface passed to the constructor,
 * as didTap and didTapAdd; the caller updates its Store list and notifies the adapter to redraw.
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
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.RankedProduct;
import com.jalmeno.aione.room.Store;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StoresAdapter extends RecyclerView.Adapter<StoresAdapter.StoresViewHolder>{

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Held by reference, so the caller's own list drives both getItemCount and each bind.
     */
    private ArrayList<Store> items;
    private LayoutInflater layoutInflater;
    private SimpleInterface anInterface;

    public StoresAdapter(Context context, ArrayList<Store> items, SimpleInterface anInterface){
        this.items = items;
        this.anInterface = anInterface;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public StoresViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_store, parent, false);
        return new StoresViewHolder(v, viewType, anInterface);
    }

    @Override
    public void onBindViewHolder(StoresViewHolder holder, int position) {
        Store store = items.get(position);
        // The rating is truncated to whole stars before display, so 3.9 shows as 3.
        holder.ratingBar.setRating(store.getRating().intValue());
        holder.nameTextView.setText(store.getName());
        holder.addressTextView.setText(store.getAddress());

        String image = store.getImage();

        // An empty store image URL uses the placeholder drawable, and the recycled row's pending
        // load is cancelled so it does not replace it.
        if (image.isEmpty()){
            Picasso.get().cancelRequest(holder.storeImage);
            holder.storeImage.setImageResource(R.drawable.unnamed);
        }else{
            Picasso.get().load(image).into(holder.storeImage);
        }

        // The list must be non-null, and its size alone picks which of the branches below runs.
        ArrayList<RankedProduct> products = store.getFrequentItems();
        int productSize = products.size();
        // All three thumbnails are cleared first, and their pending loads cancelled, so a recycled
        // row does not show the previous store's items when this store has fewer.
        Picasso.get().cancelRequest(holder.item1ImageView);
        Picasso.get().cancelRequest(holder.item2ImageView);
        Picasso.get().cancelRequest(holder.item3ImageView);
        // Resource id 0 clears the drawable, leaving the slot empty until a branch below fills it.
        holder.item1ImageView.setImageResource(0);
        holder.item2ImageView.setImageResource(0);
        holder.item3ImageView.setImageResource(0);
        // The first three items of the list fill thumbnails, in list order into slots 1 to 3.
        // An empty list leaves all three blank.
        if (productSize == 1) {
            // The image variable, which held the store URL, is reused here for the first item's
            // URL now that the store image has been bound.
            image = products.get(0).getImage();
            if (!image.isEmpty()) {
                Picasso.get().load(image).into(holder.item1ImageView);
            } else {
                holder.item1ImageView.setImageResource(R.drawable.unnamed);
            }
        }else if (productSize == 2) {
            image = products.get(0).getImage();
            String image1 = products.get(1).getImage();
            // Each item's URL is checked on its own, so one empty URL shows the placeholder in its
            // slot while the other slots still load from the network.
            if (!image.isEmpty()) {
                Picasso.get().load(image).into(holder.item1ImageView);
            } else {
                holder.item1ImageView.setImageResource(R.drawable.unnamed);
            }

            if (!image1.isEmpty()) {
                Picasso.get().load(image1).into(holder.item2ImageView);
            } else {
                holder.item2ImageView.setImageResource(R.drawable.unnamed);
            }
        }else if (productSize >= 3){
            image = products.get(0).getImage();
            String image1 = products.get(1).getImage();
            String image2 = products.get(2).getImage();

            if (!image.isEmpty()) {
                Picasso.get().load(image).into(holder.item1ImageView);
            } else {
                holder.item1ImageView.setImageResource(R.drawable.unnamed);
            }

            if (!image1.isEmpty()) {
                Picasso.get().load(image1).into(holder.item2ImageView);
            } else {
                holder.item2ImageView.setImageResource(R.drawable.unnamed);
            }
            if (!image2.isEmpty()) {
                Picasso.get().load(image2).into(holder.item3ImageView);
            } else {
                holder.item3ImageView.setImageResource(R.drawable.unnamed);
            }
        }

        String status = store.getStatus();
        holder.statusTextView.setText(status);
        // A case-insensitive match on "closed" picks the first colour; every other status text,
        // including empty, gets the second. The status must be non-null.
        if (status.equalsIgnoreCase("closed")){
            holder.statusTextView.setTextColor(Color.parseColor("#BB0E0E"));
        }else{
            holder.statusTextView.setTextColor(Color.parseColor("#2FBE84"));
        }

        Log.d(TAG, "onBindViewHolder: favorite: " + store.isFavourite());
        // Only the icon reflects the favourite flag here: unlike the search list, this bind has no
        // token check or spinner and never changes the button's visibility.
        if (store.isFavourite()){
            holder.favouriteButton.setImageResource(R.drawable.ic_favorite);
        }else{
            holder.favouriteButton.setImageResource(R.drawable.ic_favorite_unselected);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class StoresViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        RatingBar ratingBar;
        ImageButton favouriteButton;
        ImageView storeImage, item1ImageView, item2ImageView, item3ImageView;
        TextView nameTextView, addressTextView, statusTextView;
        private SimpleInterface anInterface;

        StoresViewHolder(View v, int viewType, SimpleInterface simpleInterface) {
            super(v);
            anInterface = simpleInterface;
            // The whole row is the target for didTap, while the favourite button gets its own
            // listener below, so taps on it go to didTapAdd instead.
            v.setOnClickListener(this);
            ratingBar = v.findViewById(R.id.ratingBar);
            favouriteButton = v.findViewById(R.id.buttonFavourite);
            storeImage = v.findViewById(R.id.imageStore);
            item1ImageView = v.findViewById(R.id.imageViewItem1);
            item2ImageView = v.findViewById(R.id.imageViewItem2);
            item3ImageView = v.findViewById(R.id.imageViewItem3);
            nameTextView = v.findViewById(R.id.textViewName);
            addressTextView = v.findViewById(R.id.textViewAddress);
            statusTextView = v.findViewById(R.id.statusTextView);

            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the current position, or RecyclerView.NO_POSITION (-1) while the row
                    // is removed and awaiting layout; the receiver maps it back into the same list
                    // this adapter binds from.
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
