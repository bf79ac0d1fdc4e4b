/*
 * Lists PaymentMethod names in RecyclerView rows and reports a tapped row's adapter position to a
 * BasicInterface. It reuses the item_order_type layout, so its rows look like the order type rows
 * and depend on that layout containing a TextView with id textView.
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
import com.jalmeno.aione.models.PaymentMethod;

import java.util.ArrayList;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder> {
    private final String TAG = getClass().getSimpleName();

    /**
     * The list is held by reference, not copied, so changes to it show up once the adapter is
     * notified.
     */
    private ArrayList<PaymentMethod> items;
    private LayoutInflater layoutInflater;
    private BasicInterface anInterface;

    public PaymentMethodAdapter(Context context, ArrayList<PaymentMethod> items, BasicInterface anInterface) {
        this.items = items;
        this.anInterface = anInterface;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public PaymentMethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Shares the order-type row layout, so changing item_order_type changes these rows too.
        View view = layoutInflater.inflate(R.layout.item_order_type, parent, false);
        PaymentMethodViewHolder viewHolder = new PaymentMethodViewHolder(view, anInterface);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentMethodViewHolder holder, int position) {
        PaymentMethod paymentMethod = items.get(position);
        holder.textView.setText(paymentMethod.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        BasicInterface anInterface;

        PaymentMethodViewHolder(@NonNull View itemView, BasicInterface anInterface) {
            super(itemView);

            this.anInterface = anInterface;
            itemView.setOnClickListener(this);

            textView = itemView.findViewById(R.id.textView);
        }

        @Override
        public void onClick(View v) {
            // The position is an index into items as currently bound.
            anInterface.didTap(getAdapterPosition());
        }
    }
}
