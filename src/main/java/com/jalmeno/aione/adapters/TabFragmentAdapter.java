/*
 * Feeds a ViewPager with a page count set by the caller and titles added one at a time, creating a
 * fresh placeholder fragment for each page.
 */
package com.jalmeno.aione.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalmeno.aione.fragments.BlankPlaceholderFragment;

import java.util.ArrayList;

public class TabFragmentAdapter extends FragmentPagerAdapter{

    private final String TAG = this.getClass().getSimpleName();
    private int count;
    private ArrayList<String> items = new ArrayList<>();

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored, so every page gets the same kind of empty fragment.
        return BlankPlaceholderFragment.newInstance();
    }

    @Override
    public int getCount() {
        // The count is independent of the titles list, but getPageTitle indexes that list, so at
        // least count titles must be added before titles are requested.
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addItem(String item){
        items.add(item);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position);
    }
}
