/*
 * A fragment that only inflates a fixed placeholder layout and takes no arguments.
 */
package com.jalmeno.aione.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalmeno.aione.R;

/**
 * A simple {@link Fragment} subclass showing a blank placeholder layout.
 */
public class BlankPlaceholderFragment extends Fragment {

    public BlankPlaceholderFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty arguments bundle; nothing is read from it.
     */
    public static BlankPlaceholderFragment newInstance() {
        BlankPlaceholderFragment fragment = new BlankPlaceholderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Inflated without attaching to container because the fragment manager adds the view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank_placeholder, container, false);
    }
}
