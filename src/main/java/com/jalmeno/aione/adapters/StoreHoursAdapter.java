/*
 * Binds a list of StoreHour entries into RecyclerView rows, each showing a one-letter day with its
 * opening and closing text. RecyclerView asks getItemCount for the row count and inflates one row
 * layout per holder. onBindViewHolder then copies one list entry into that holder's three text
 * views.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.StoreHour;

import java.util.ArrayList;

public class StoreHoursAdapter extends RecyclerView.Adapter<StoreHoursAdapter.StoresViewHolder>{

    private final String TAG = this.getClass().getSimpleName();
    /**
     * This is the caller's list itself, not a copy, so changes to it appear only after the caller
     * notifies the adapter.
     */
    private ArrayList<StoreHour> items;
    private LayoutInflater layoutInflater;

    public StoreHoursAdapter(Context context, ArrayList<StoreHour> items){
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public StoresViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.item_store_hours_layout, parent, false);
        return new StoresViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(StoresViewHolder holder, int position) {
        StoreHour storeHour = items.get(position);
        // Only the first character is kept, so "Monday" shows as "M". The day string must be
        // non-empty or substring throws.
        String day = storeHour.getDay().substring(0, 1);
        holder.dayTextView.setText(day);
        holder.startTextView.setText(storeHour.getOpening());
        holder.endTextView.setText(storeHour.getClosing());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class StoresViewHolder extends RecyclerView.ViewHolder{
        private TextView dayTextView, startTextView, endTextView;

        StoresViewHolder(View v, int viewType) {
            super(v);

            dayTextView = v.findViewById(R.id.dayTextView);
            startTextView = v.findViewById(R.id.startTextView);
            endTextView = v.findViewById(R.id.endTextView);

        }
    }
}
