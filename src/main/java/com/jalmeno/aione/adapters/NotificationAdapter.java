/*
 * Binds notifications to RecyclerView rows with a title, body, reformatted date and Picasso-loaded
 * image, and reports row taps by adapter position to a SimpleInterface. One SimpleDateFormat
 * serves every bind, and its pattern is switched between parsing and formatting each time. It must
 * therefore be reset to the stored pattern before each parse.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.Notification;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * RecyclerView adapter for notifications
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private final String TAG = getClass().getSimpleName();

    private ArrayList<Notification> items;
    private LayoutInflater layoutInflater;
    private SimpleInterface anInterface;
    /**
     * Shared, mutable formatter; SimpleDateFormat is not thread-safe, and here it is only used
     * from onBindViewHolder.
     */
    private SimpleDateFormat dateFormat;

    public NotificationAdapter(Context context, ArrayList<Notification> items, SimpleInterface anInterface) {

        this.items = items;
        this.anInterface = anInterface;
        this.layoutInflater = LayoutInflater.from(context);
        // This starting pattern is set again before each parse in onBindViewHolder.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_notification, parent, false);

        return new NotificationViewHolder(view, anInterface);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {

        Notification item = items.get(position);

        holder.titleTextView.setText(item.getTitle());
        holder.bodyTextView.setText(item.getBody());

        try {
            // Parse the stored date format
            dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
            // A stored yyyy-MM-dd HH:mm:ss value is shown as day, abbreviated month, year, hours
            // and minutes; seconds are dropped, and month names follow the device locale.
            Date date = dateFormat.parse(item.getDate());

            if (date != null) {
                // Show in preferred format
                dateFormat.applyPattern("dd MMM yyyy HH:mm");
                String d = dateFormat.format(date);
                holder.dateTextView.setText(d);
            }
        } catch (Exception e) {
            // If parsing fails, the date is left blank rather than the recycled row's last one.
            e.printStackTrace();
            holder.dateTextView.setText("");
        }

        if (item.getImage().isEmpty()) {

            // Cancels any pending load for this recycled ImageView, so a late image from its
            // previous row cannot replace the placeholder.
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.ic_image_default_placeholder_large);
        } else {

            Picasso.get().load(item.getImage()).into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * A non-static inner class, so each holder also keeps a reference to its adapter instance.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView titleTextView, bodyTextView, dateTextView;
        ImageView imageView;
        SimpleInterface anInterface;

        NotificationViewHolder(View itemView, final SimpleInterface anInterface) {
            super(itemView);

            this.anInterface = anInterface;

            itemView.setOnClickListener(this);

            imageView = itemView.findViewById(R.id.imageView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            bodyTextView = itemView.findViewById(R.id.bodyTextView);
            dateTextView = itemView.findViewById(R.id.textViewDate);
        }

        @Override
        public void onClick(View view) {

            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during pending layout
            // changes; the value is passed on unchanged.
            anInterface.didTap(getAdapterPosition());
        }
    }
}
