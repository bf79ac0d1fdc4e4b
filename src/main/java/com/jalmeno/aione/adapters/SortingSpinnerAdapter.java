/*
 * Supplies the sort option strings to a Spinner, using one layout for the closed spinner and
 * another for its drop-down list. Both getView and getDropDownView go through getCustomView. It
 * inflates a new row on each call and sets the row's TextView to the option at that position.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalmeno.aione.R;

import java.util.ArrayList;

public class SortingSpinnerAdapter extends ArrayAdapter<String> {
    private final String TAG = getClass().getSimpleName();

    private final int NORMAL_VIEW = 0;
    private final int DROP_VIEW = 1;

    private ArrayList<String> items;
    private LayoutInflater layoutInflater;

    public SortingSpinnerAdapter(Context context, ArrayList<String> items, int textViewResourceId) {
        // The resource id goes to ArrayAdapter, but since both view methods are overridden, the
        // rows come from the layouts chosen in getCustomView.
        super(context, textViewResourceId, items);
        this.items =items;

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public String getItem(int position) {
        return  items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, NORMAL_VIEW);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, DROP_VIEW);
    }

    private View getCustomView (int position, View convertView, ViewGroup parent, int viewType) {
        // For DROP_VIEW the normal layout is inflated first and then replaced by the drop-down
        // one.
        View view = layoutInflater.inflate(R.layout.spinner_item_popular,parent, false);

        if (viewType == DROP_VIEW){
            view = layoutInflater.inflate(R.layout.spinner_item_popular_down,parent, false);
        }

        String item = getItem(position);

        TextView textView = view.findViewById(R.id.textView);
        textView.setText(item);

        return view;
    }
}
