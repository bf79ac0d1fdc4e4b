/*
 * Spinner adapter for category names. It inflates a fresh view on every call, using one layout for
 * the closed spinner and another for drop-down rows, and puts the string at that position into the
 * layout's textView. The convertView argument is never reused.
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

public class CategorySpinnerAdapter extends ArrayAdapter<String> {

    private final String TAG = getClass().getSimpleName();

    private ArrayList<String> items;
    private LayoutInflater layoutInflater;

    /**
     * Tells getCustomView which layout to use: NORMAL_VIEW comes from getView, DROP_VIEW from
     * getDropDownView.
     */
    private final int NORMAL_VIEW = 0, DROP_VIEW = 1;

    public CategorySpinnerAdapter(Context context, ArrayList<String> items, int resource) {
        super(context, resource, items);

        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent, NORMAL_VIEW);
    }

    @Override
    public View getDropDownView(int position, View dropDownView, ViewGroup parent) {

        return getCustomView(position, dropDownView, parent, DROP_VIEW);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent, int type) {

        // The normal layout is always inflated first and then replaced for DROP_VIEW, so drop-down
        // rows inflate twice.
        View v = layoutInflater.inflate(R.layout.spinner_item_category, parent, false);

        if (type == DROP_VIEW) {

            v = layoutInflater.inflate(R.layout.spinner_item_category_down, parent, false);
        }

        String item = getItem(position);

        TextView textView = v.findViewById(R.id.textView);

        textView.setText(item);

        return v;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public String getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }
}
