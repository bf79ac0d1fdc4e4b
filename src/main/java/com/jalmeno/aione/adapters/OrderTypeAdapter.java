/*
 * Shows the name of each OrderType in an item_order_type row. Taps are reported to a
 * BasicInterface as the tapped row's adapter position, which is an index into the list given to
 * the constructor.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.BasicInterface;
import com.jalmeno.aione.models.OrderType;

import java.util.ArrayList;

public class OrderTypeAdapter extends RecyclerView.Adapter<OrderTypeAdapter.OrderTypeViewHolder> {
    private final String TAG = getClass().getSimpleName();

    /**
     * The list is kept by reference, so changes made to it elsewhere show up once the adapter is
     * notified.
     */
    private ArrayList<OrderType> items;
    private LayoutInflater layoutInflater;
    private BasicInterface anInterface;

    public OrderTypeAdapter(Context context, ArrayList<OrderType> items, BasicInterface anInterface) {
        this.items = items;
        this.anInterface = anInterface;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public OrderTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_order_type, parent, false);
        OrderTypeViewHolder viewHolder = new OrderTypeViewHolder(view, anInterface);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull OrderTypeViewHolder holder, int position) {
        OrderType orderType = items.get(position);
        holder.textView.setText(orderType.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class OrderTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        BasicInterface anInterface;

        OrderTypeViewHolder(@NonNull View itemView, BasicInterface anInterface) {
            super(itemView);

            this.anInterface = anInterface;
            // The holder itself is the click listener for the whole row, set once when the row is
            // created.
            itemView.setOnClickListener(this);

            textView = itemView.findViewById(R.id.textView);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reflects pending adapter updates, so the index matches items at
            // the time of the tap.
            anInterface.didTap(getAdapterPosition());
        }
    }
}
