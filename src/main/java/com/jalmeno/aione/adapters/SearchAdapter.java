/*
 * Shows search suggestion strings in item_search_layout rows and bolds the first occurrence of the
 * current search text inside each suggestion. The search text can be replaced with setSearchValue.
 * Taps report the row position through SimpleInterface.didTap.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.SimpleInterface;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {
    private final String TAG = getClass().getSimpleName();

    private ArrayList<String> items;
    private SimpleInterface anInterface;
    private LayoutInflater layoutInflater;
    /**
     * Must be non-null, because onBindViewHolder calls isEmpty on it for every row.
     */
    private String searchValue;

    public SearchAdapter(Context context, ArrayList<String> items, SimpleInterface anInterface, String searchValue) {
        this.items = items;
        this.anInterface = anInterface;
        layoutInflater = LayoutInflater.from(context);
        this.searchValue = searchValue;
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_search_layout, parent, false);
        SearchViewHolder viewHolder = new SearchViewHolder(view, viewType, anInterface);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        String item = items.get(position);

        Log.d(TAG, "onBindViewHolder: searchValue: " + searchValue);

        // Plain text is set first so that a recycled row never keeps the bold span of an earlier
        // suggestion when this one has no match.
        holder.textView.setText(item);

        // bold the matched part of the suggestion
        if (!searchValue.isEmpty() && item.contains(searchValue)){
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(item);
            // Matching is case-sensitive and only the first occurrence is bolded. With the search
            // "app" and the item "pineapple", the match starts at index 4 and the span covers
            // characters 4 to 6 (end index 7, exclusive).
            final int start = item.indexOf(searchValue);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + searchValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.textView.setText(sb);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only rows bound after this call use the new value. Rows on screen keep their old bolding
     * until they are bound again.
     */
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    protected class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SimpleInterface anInterface;
        private TextView textView;

        SearchViewHolder(@NonNull View itemView, int viewType, SimpleInterface anInterface) {
            super(itemView);

            itemView.setOnClickListener(this);
            this.anInterface = anInterface;

            textView = itemView.findViewById(R.id.textView);
        }

        @Override
        public void onClick(View v) {
            anInterface.didTap(getAdapterPosition());
        }
    }
}
