/*
 * Binds a list of Order records to item_order rows in a RecyclerView, showing the store image,
 * order number, store name, date, item count, price and a colored status label. onBindViewHolder
 * reformats the stored timestamp with one shared SimpleDateFormat. It then maps the status string
 * to a numeric code and the code to a label and color, and for several later statuses it replaces
 * the total and count with the final values. Rows whose order index is 1 switch to a favorite look
 * that hides the status, number and date. A tap on a row is sent to the SimpleInterface as that
 * row's adapter position.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.Order;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
    private final String TAG = getClass().getSimpleName();
    /**
     * Status values as they are compared against Order.getStatus(). A switch on a String matches
     * by equals, so case and spelling must agree exactly.
     */
    private final String ORDER_SUBMITTED = "submitted";
    private final String ORDER_IN_PROCESS = "in_process";
    private final String ORDER_READY = "ready";
    private final String ORDER_PICKED_UP = "picked_up";
    private final String ORDER_NOT_PICKED_UP = "not_picked_up";
    private final String ORDER_CANCELED = "canceled";
    private final String ORDER_DECLINED = "declined";
    private final String ORDER_DELIVERED = "delivered";
    private final String ORDER_NOT_DELIVERED = "not_delivered";
    /**
     * Order-type values. Only ORDER_TYPE_DELIVERY is compared in this file, so every other type,
     * including an unknown one, gets the pickup wording.
     */
    private final String ORDER_TYPE_IN_STORE_PICKUP = "in_store_pickup";
    private final String ORDER_TYPE_DELIVERY = "delivery";
    private final String ORDER_TYPE_CURBSIDE_PICKUP = "curbside_pickup";

    private ArrayList<Order> items;
    private LayoutInflater layoutInflater;
    private SimpleInterface anInterface;
    /**
     * Created once and reused by every bind. The pattern it holds at any moment depends on the
     * last bind; see the reset in onBindViewHolder.
     */
    private SimpleDateFormat dateFormat;

    public OrderAdapter(Context context, ArrayList<Order> items, SimpleInterface anInterface) {
        this.items = items;
        this.anInterface = anInterface;
        layoutInflater = LayoutInflater.from(context);
        // The device's default locale decides the month names in the displayed date.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout's params are resolved against it.
        View view = layoutInflater.inflate(R.layout.item_order, parent, false);
        OrderViewHolder viewHolder = new OrderViewHolder(view, anInterface);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        Order order = items.get(position);

        // getImage() must not return null; an empty string selects the placeholder. Rows are
        // recycled, so any Picasso load still pending for this ImageView is cancelled first.
        // Otherwise it could finish later and replace the placeholder with the image of the order
        // this row showed before.
        if (order.getImage().isEmpty()) {
            Picasso.get().cancelRequest(holder.storeImage);
            holder.storeImage.setImageResource(R.drawable.unnamed);
        } else {
            Picasso.get().load(order.getImage()).into(holder.storeImage);
        }

        // An order number of 1042 shows as "#1042".
        holder.orderIdTextView.setText(String.format("#%s", order.getOrderNr()));
        holder.nameTextView.setText(order.getStore());
        try {

            // The previous bind left the formatter on the display pattern "MMMM dd". The storage
            // pattern has to be restored before parsing, or the parse would fail for every row
            // after the first.
            dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

            // With an English locale, "2021-03-05 14:30:00" becomes "March 05". If the text does
            // not match, the parse exception is caught below and the date view is left blank.
            Date parsedDate = dateFormat.parse(order.getDate());
            if (parsedDate != null) {

                dateFormat.applyPattern("MMMM dd");

                String date = dateFormat.format(parsedDate);

                holder.dateTextView.setText(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the text matters for recycled rows, which would otherwise keep the date of
            // the order they showed before.
            holder.dateTextView.setText("");
        }
        // These texts are set from the initial total and quantity for every status. Cases 2 to 6
        // below overwrite them with the final figures.
        holder.quantityTextView.setText(String.format("%s items", order.getQuantity()));
        holder.priceTextView.setText(String.format("SRD %s", order.getTotal()));

        // Both branches set all four visibilities because a recycled holder may arrive in the
        // other state. Index 1 shows the favorite icon in place of the status, number and date.
        if (order.getOrderIndex() == 1) {

            holder.favoriteImageView.setVisibility(View.VISIBLE);
            holder.statusTextView.setVisibility(View.GONE);
            holder.orderIdTextView.setVisibility(View.GONE);
            holder.dateTextView.setVisibility(View.GONE);
        }
        else {
            holder.favoriteImageView.setVisibility(View.GONE);
            holder.statusTextView.setVisibility(View.VISIBLE);
            holder.orderIdTextView.setVisibility(View.VISIBLE);
            holder.dateTextView.setVisibility(View.VISIBLE);
        }

        int status;
        // A status that is not listed maps to -1, which matches no case below. The status text is
        // then left blank.
        switch (order.getStatus()) {
            case ORDER_IN_PROCESS:
                status = 0;
                break;

            case ORDER_SUBMITTED:
                status = 1;
                break;

            case ORDER_READY:
                status = 2;
                break;

            case ORDER_PICKED_UP:
                status = 3;
                break;

            case ORDER_NOT_PICKED_UP:
                status = 4;
                break;

            case ORDER_DELIVERED:
                status = 5;
                break;

            case ORDER_NOT_DELIVERED:
                status = 6;
                break;

            case ORDER_CANCELED:
                status = 7;
                break;

            case ORDER_DECLINED:
                status = 8;
                break;

            default:
                status = -1;
        }

        // Codes 2 to 6 (ready, picked up, not picked up, delivered, not delivered) replace the
        // price and count with getFinalTotal and getFinalQuantity. Codes 0, 1, 7 and 8 keep the
        // figures set above. For example, a "ready" order of type "delivery" shows a green "Ready
        // for delivery" label with its final total.
        switch (status) {
            case 0: // in process
                holder.statusTextView.setTextColor(Color.parseColor("#34314C"));
                holder.statusTextView.setText("In progress");
                break;

            case 1: // submitted
                holder.statusTextView.setTextColor(Color.parseColor("#588EEB"));
                holder.statusTextView.setText("Submitted");
                break;

            case 2: // ready
                holder.statusTextView.setTextColor(Color.parseColor("#2FBE84"));

                if (order.getOrderType().equals(ORDER_TYPE_DELIVERY)) {
                    holder.statusTextView.setText("Ready for delivery");
                } else {
                    holder.statusTextView.setText("Ready for pickup");
                }

                holder.priceTextView.setText(String.format("SRD %s", order.getFinalTotal()));
                holder.quantityTextView.setText(String.format("%s items", order.getFinalQuantity()));
                break;

            case 3: // picked up
                holder.statusTextView.setTextColor(Color.parseColor("#9B9B9B"));
                holder.statusTextView.setText("Picked up");
                holder.priceTextView.setText(String.format("SRD %s", order.getFinalTotal()));
                holder.quantityTextView.setText(String.format("%s items", order.getFinalQuantity()));
                break;

            case 4: // not picked up
                holder.statusTextView.setTextColor(Color.parseColor("#EB5858"));
                holder.statusTextView.setText("Not picked up");
                holder.priceTextView.setText(String.format("SRD %s", order.getFinalTotal()));
                holder.quantityTextView.setText(String.format("%s items", order.getFinalQuantity()));
                break;

            case 5: // delivered
                holder.statusTextView.setTextColor(Color.parseColor("#9B9B9B"));
                holder.statusTextView.setText("Delivered");
                holder.priceTextView.setText(String.format("SRD %s", order.getFinalTotal()));
                holder.quantityTextView.setText(String.format("%s items", order.getFinalQuantity()));
                break;

            case 6: // not delivered
                holder.statusTextView.setTextColor(Color.parseColor("#EB5858"));
                holder.statusTextView.setText("Not delivered");
                holder.priceTextView.setText(String.format("SRD %s", order.getFinalTotal()));
                holder.quantityTextView.setText(String.format("%s items", order.getFinalQuantity()));
                break;

            case 7: // canceled
                holder.statusTextView.setTextColor(Color.parseColor("#9B9B9B"));
                holder.statusTextView.setText("Canceled");
                break;

            case 8: // declined
                holder.statusTextView.setTextColor(Color.parseColor("#EB5858"));
                holder.statusTextView.setText("Declined");
                break;

            default:
                // Only the text is cleared here; the label keeps whatever color the holder had
                // before.
                holder.statusTextView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's views, looked up once when the row is created, and forwards taps on the
     * whole row.
     */
    protected class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView orderIdTextView;
        TextView nameTextView;
        TextView dateTextView;
        TextView quantityTextView;
        TextView priceTextView;
        TextView statusTextView;
        ImageView storeImage;
        ImageView favoriteImageView;
        SimpleInterface anInterface;

        OrderViewHolder(@NonNull View itemView, SimpleInterface anInterface) {
            super(itemView);

            this.anInterface = anInterface;
            itemView.setOnClickListener(this);


            storeImage = itemView.findViewById(R.id.storeImage);
            orderIdTextView = itemView.findViewById(R.id.orderIdTextView);
            nameTextView = itemView.findViewById(R.id.textViewName);
            quantityTextView = itemView.findViewById(R.id.textViewItemCount);
            dateTextView = itemView.findViewById(R.id.textViewDate);
            // The status label is the view with id titleTextView.
            statusTextView = itemView.findViewById(R.id.titleTextView);
            priceTextView = itemView.findViewById(R.id.textViewPrice);
            favoriteImageView = itemView.findViewById(R.id.favoriteImageView);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition accounts for pending adapter updates, so the index points at the
            // tapped entry in items as currently bound.
            anInterface.didTap(getAdapterPosition());
        }
    }
}
