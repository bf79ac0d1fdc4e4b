/*
 * Binds cart products to RecyclerView rows. Each row shows the name with packaging, the quantity,
 * the unit price, a struck-through old price when it differs, a total computed from quantity and
 * price, and an image loaded with Picasso. Taps on a row and on its delete button go, with the
 * row's adapter position, to a QuantityInterface supplied by the caller, which decides what
 * editing and deleting do. The adapter keeps the caller's list object itself, so changes to it
 * show after the caller notifies the adapter.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.QuantityInterface;
import com.jalmeno.aione.room.CartProduct;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * RecyclerView adapter for cart products
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    private final String TAG = getClass().getSimpleName();

    /**
     * The same list object passed to the constructor; binding and getItemCount read it directly.
     */
    private ArrayList<CartProduct> items;
    private LayoutInflater layoutInflater;
    private QuantityInterface anInterface;

    public CartAdapter(Context context, ArrayList<CartProduct> items, QuantityInterface anInterface) {

        this.anInterface = anInterface;
        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_product_cart, parent, false);

        return new CartViewHolder(view, viewType, anInterface);
    }

    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {

        CartProduct product = items.get(position);

        // Set name and packaging
        holder.productName.setText(String.format("%s %s", product.getName(), product.getPackaging()));

        // Set quantity
        holder.quantity.setText(String.format("Qty: %s", product.getQuantity()));

        // Set image
        if (product.getImageURL().isEmpty()) {

            // Cancels any pending load for this recycled ImageView, so a late image from its
            // previous row cannot overwrite the placeholder.
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.unnamed);
        } else {

            Picasso.get().load(product.getImageURL()).into(holder.image);
        }

        // Set price
        holder.price.setText(String.format("SRD %s", product.getPrice()));
        
        // Set oldPrice
        final String price = product.getPrice();
        final String oldPrice = product.getOldPrice();
        
        // Price and old price are compared as text, so "2.5" against "2.50" counts as different
        // and the old price is shown.
        if (oldPrice.isEmpty()) {
            
            holder.oldPriceTextView.setVisibility(View.GONE);
        } else if (oldPrice.equals(price)) {
            
            holder.oldPriceTextView.setVisibility(View.GONE);
        } else {
            
            holder.oldPriceTextView.setText(String.format("SRD %s", oldPrice));
            // Set to VISIBLE explicitly because a recycled holder may have been hidden by an
            // earlier bind.
            holder.oldPriceTextView.setVisibility(View.VISIBLE);
        }

        // Set total
        try {
            // Quantity must parse as an integer and price as a decimal, e.g. "3" × "2.50" shows
            // "SRD 7.50". If either parse fails, the total is left blank.
            Integer quantity = Integer.parseInt(product.getQuantity());
            Double priceValue = Double.parseDouble(product.getPrice());
            Double total = quantity * priceValue;

            // Formatting uses the device locale, so the separator can differ: 7.5 shows as "SRD
            // 7.50" in an English locale and "SRD 7,50" in one that uses a decimal comma.
            holder.total.setText(String.format(Locale.getDefault(), "SRD %.2f", total));

        } catch (Exception e) {
            e.printStackTrace();
            // Cleared so a recycled row does not keep the total of the product it showed before.
            holder.total.setText("");
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * Looks up the row's views once per holder. The strike-through flag is set here rather than on
     * each bind.
     */
    protected static class CartViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView productName, price, quantity, total, oldPriceTextView;
        ImageView image;
        ImageButton imageButton;
        QuantityInterface anInterface;

        CartViewHolder(View itemView, int viewType, final QuantityInterface anInterface) {
            super(itemView);

            this.anInterface = anInterface;

            itemView.setOnClickListener(this);

            image = itemView.findViewById(R.id.imageViewProduct);
            productName = itemView.findViewById(R.id.textViewName);
            price = itemView.findViewById(R.id.textViewPrice);
            quantity = itemView.findViewById(R.id.textViewQuantity);
            total = itemView.findViewById(R.id.textViewPriceTotal);
            oldPriceTextView = itemView.findViewById(R.id.oldPriceTextView);

            // ORing keeps the TextView's existing paint flags and adds only the strike-through.
            oldPriceTextView.setPaintFlags(oldPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            imageButton = itemView.findViewById(R.id.imageButton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout
                    // update is pending; the value is passed on unchanged.
                    anInterface.didTapDelete(getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View view) {

            // A tap anywhere on the row except the delete button counts as an edit.
            anInterface.didTapEdit(getAdapterPosition());
        }
    }
}
