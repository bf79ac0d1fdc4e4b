/*
 * Binds the CartProduct entries of one order to item_product_detail rows, showing the name,
 * packaging, unit and line price, quantity, image and a struck-through old price. An out-of-stock
 * overlay appears only when the product is not in stock and the order status set through setStatus
 * is ready, picked_up or not_picked_up. Taps report the row position through the SimpleInterface.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.CartProduct;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OrderDetailedProductAdapter extends RecyclerView.Adapter<OrderDetailedProductAdapter.OrderDetailedProductViewHolder> {
    private final String TAG = getClass().getSimpleName();
    private final String ORDER_READY = "ready";
    private final String ORDER_PICKED_UP = "picked_up";
    private final String ORDER_NOT_PICKED_UP = "not_picked_up";

    private ArrayList<CartProduct> items;
    private LayoutInflater layoutInflater;
    private SimpleInterface anInterface;
    /**
     * Starts empty, so no out-of-stock overlay shows until setStatus supplies one of the three
     * statuses above.
     */
    private String status = "";

    public OrderDetailedProductAdapter(Context context, ArrayList<CartProduct> items, SimpleInterface anInterface) {
        this.items = items;
        this.anInterface = anInterface;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Only rows bound after this call use the new status. Rows already on screen keep their
     * overlay state until they are bound again.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    @NonNull
    @Override
    public OrderDetailedProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_product_detail, parent, false);
        OrderDetailedProductViewHolder viewHolder = new OrderDetailedProductViewHolder(view, viewType, anInterface);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull OrderDetailedProductViewHolder holder, int position) {
        CartProduct product = items.get(position);

        // In-stock products always hide the overlay. Every branch sets visibility explicitly
        // because holders are recycled.
        if (product.isInStock()) {

            holder.frameLayout.setVisibility(View.GONE);
            holder.stockTextView.setVisibility(View.GONE);
        } else {

            // For an out-of-stock product in an order that is still "submitted", the overlay stays
            // hidden; with "ready" it is shown.
            if (status.equals(ORDER_READY) || status.equals(ORDER_NOT_PICKED_UP) || status.equals(ORDER_PICKED_UP)) {

                holder.frameLayout.setVisibility(View.VISIBLE);
                holder.stockTextView.setVisibility(View.VISIBLE);
            } else {

                holder.frameLayout.setVisibility(View.GONE);
                holder.stockTextView.setVisibility(View.GONE);
            }
        }


        holder.packageTextView.setText(product.getPackaging());
        holder.name.setText(product.getName());
        holder.price.setText(String.format("SRD %s", product.getPrice()));
        holder.priceTotal.setText(String.format("SRD %s", product.getTotalPrice()));
        holder.quantity.setText(String.format("Quantity: %s", product.getQuantity()));

        // Cancelling the pending Picasso load stops an earlier request on a recycled row from
        // replacing the placeholder.
        if (product.getImageURL().isEmpty()) {
            Picasso.get().cancelRequest(holder.productImage);
            holder.productImage.setImageResource(R.drawable.unnamed);
        } else {
            Picasso.get().load(product.getImageURL()).into(holder.productImage);
        }

        String priceString = product.getPrice();
        String oldPriceString = product.getOldPrice();

        // getOldPrice() must not return null. The old price shows only when it is non-empty and
        // differs from the current price. The comparison is on the text, so "10.0" and "10.00"
        // count as different and both are shown.
        if (oldPriceString.isEmpty()) {
            holder.oldPriceTextView.setVisibility(View.GONE);
        } else {

            if (oldPriceString.equals(priceString)) {
                holder.oldPriceTextView.setVisibility(View.GONE);
            } else {
                holder.oldPriceTextView.setText(String.format("SRD %s", oldPriceString));
                holder.oldPriceTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class OrderDetailedProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView productImage;
        public TextView name;
        public TextView price;
        public TextView priceTotal;
        public TextView quantity;
        private TextView packageTextView;
        TextView stockTextView;
        TextView oldPriceTextView;
        FrameLayout frameLayout;

        public OrderDetailedProductViewHolder(@NonNull View itemView, int viewType, SimpleInterface listener) {
            super(itemView);
            itemView.setOnClickListener(this);

            stockTextView = itemView.findViewById(R.id.stockTextView);
            frameLayout = itemView.findViewById(R.id.frameLayout);

            productImage = itemView.findViewById(R.id.imageViewProduct);
            name = itemView.findViewById(R.id.textViewName);
            price = itemView.findViewById(R.id.textViewPrice);
            priceTotal = itemView.findViewById(R.id.textViewPriceTotal);
            quantity = itemView.findViewById(R.id.textViewQuantity);
            packageTextView = itemView.findViewById(R.id.packageTextView);
            oldPriceTextView = itemView.findViewById(R.id.oldPriceTextView);
            // The strike-through flag is ORed into the existing paint flags once per holder, so
            // every bind of this row shows the old price crossed out.
            oldPriceTextView.setPaintFlags(oldPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        @Override
        public void onClick(View v) {
            // The tap is reported through the adapter's anInterface field; the listener passed to
            // the constructor is not stored.
            anInterface.didTap(getAdapterPosition());
        }
    }



}
