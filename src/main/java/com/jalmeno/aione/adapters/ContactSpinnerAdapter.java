/*
 * Spinner adapter for ContactItem entries. The closed spinner always shows the same contact layout
 * with no item data bound, while each drop-down row shows the item's title and icon. The row at
 * position 0 has both hidden, so it appears as an empty row in the list.
 */
package com.jalmeno.aione.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.room.ContactItem;

import java.util.ArrayList;

public class ContactSpinnerAdapter extends ArrayAdapter<ContactItem> {

    private final String TAG = getClass().getSimpleName();

    private ArrayList<ContactItem> items;
    private LayoutInflater layoutInflater;

    public ContactSpinnerAdapter(Context context, ArrayList<ContactItem> items, int resource) {
        super(context, resource, items);

        this.items = items;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The closed view does not depend on position, so the selected item's title and icon are
        // never shown in it.
        return layoutInflater.inflate(R.layout.spinner_item_contact, parent, false);
    }

    @Override
    public View getDropDownView(int position, View dropDownView, ViewGroup parent) {

        return getCustomView(position, dropDownView, parent);
    }

    private View getCustomView(int position, View dropDownView, ViewGroup parent) {

        View v = layoutInflater.inflate(R.layout.spinner_item_contact_down, parent, false);

        ContactItem item = getItem(position);

        TextView textView = v.findViewById(R.id.textView);
        ImageView imageView = v.findViewById(R.id.imageView);

        textView.setText(item.getTitle());
        // getIcon must return a drawable resource id, since it goes to setImageResource.
        imageView.setImageResource(item.getIcon());

        // Position 0 is bound like the other rows and then has its text and icon hidden; every
        // other position shows both.
        if (position != 0) {

            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
        } else {

            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public ContactItem getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }
}
