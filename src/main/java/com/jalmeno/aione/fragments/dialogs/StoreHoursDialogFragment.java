/*
 * Shows a store's opening hours for the store whose id is passed in, as a list sorted by day
 * index. onCreate reads the id from the arguments. onCreateView styles the dialog window, builds
 * the list through setupRecycler, shows the spinner and starts getRequest. The request callback
 * refills the list that the adapter holds, sorts it, notifies the adapter and swaps the spinner
 * for the list. The hosting activity must implement OnFragmentInteractionListener, or attaching
 * throws.
 */
package com.jalmeno.aione.fragments.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.adapters.StoreHoursAdapter;
import com.jalmeno.aione.helpers.StoreHour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreHoursDialogFragment extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();
    private static final String ARG_UID = "uid";

    private OnFragmentInteractionListener mListener;
    /**
     * Stays empty when the fragment has no arguments bundle; with a bundle that lacks the key,
     * getString returns null instead.
     */
    private String mUid = "";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * The same list instance is handed to the adapter in setupRecycler, so the callback changes it
     * in place and then notifies the adapter; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private ArrayList<StoreHour> allItems;
    private StoreHoursAdapter adapter;

    private SharedPreferences sharedPreferences;

    public StoreHoursDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The id goes into the arguments bundle rather than a field, so it is still there when the
     * framework recreates the fragment through the empty constructor.
     */
    public static StoreHoursDialogFragment newInstance(String uid) {
        StoreHoursDialogFragment fragment = new StoreHoursDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUid = getArguments().getString(ARG_UID);
        }
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store_hours_dialog, container, false);
        // getDialog() is null when the fragment is embedded instead of shown as a dialog, so
        // window styling is skipped then. requestFeature has to run before the dialog's content is
        // set, which DialogFragment does after onCreateView returns.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.progressBar = view.findViewById(R.id.progressBar);

        // Must run before getRequest, because the response callback writes into allItems and
        // notifies adapter.
        setupRecycler();

        showProgress(true);
        getRequest();
        return view;
    }

    /**
     * The adapter is created around the empty allItems list, so the list is blank until a response
     * fills it.
     */
    private void setupRecycler() {
        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
        this.recyclerView.setHasFixedSize(true);

        this.allItems = new ArrayList<>();
        this.adapter = new StoreHoursAdapter(getActivity(), this.allItems);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * The spinner and the list are always shown opposite each other: true shows only the spinner,
     * false shows only the list.
     */
    private void showProgress(boolean show) {
        this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        this.recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void getRequest() {
        showProgress(true);
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get("https://backend.example/api/v1/c/store/{id}/openings");
        builder.addHeaders("Content-Type", "application/json");

        // Fills the {id} placeholder in the URL template with the store id.
        builder.addPathParameter("id", this.mUid);

        builder.setPriority(Priority.HIGH);

        ANRequest request = builder.build();
        request.getAsJSONObject(new JSONObjectRequestListener() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, " > OnSuccess: " + response);
                // On a JSONException the entries read so far are shown, as onError shows the list.
                try {
                    // Cleared first so that a second response replaces the entries instead of
                    // appending duplicates.
                    allItems.clear();
                    // Each element must carry day, dayName, opening and closing. A missing key or
                    // a wrong type throws JSONException and jumps to the catch block, leaving the
                    // entries read before it in the list.
                    JSONArray jsonArray = response.getJSONArray("payload");
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int dayIndex = jsonObject.getInt("day");
                        String dayName = jsonObject.getString("dayName");
                        String opening = jsonObject.getString("opening");
                        String closing = jsonObject.getString("closing");
                        StoreHour storeHour = new StoreHour(dayName, opening, closing);
                        storeHour.setDayIndex(dayIndex);

                        allItems.add(storeHour);
                    }

                    // Subtracting the indexes orders by day: comparing day 3 with day 1 gives 2,
                    // so day 1 sorts first. Small day numbers keep the subtraction from
                    // overflowing.
                    Collections.sort(allItems, new Comparator<StoreHour>() {
                        public int compare(StoreHour obj1, StoreHour obj2) {
                            // ## Ascending order
                            return obj1.getDayIndex() - obj2.getDayIndex();
                        }
                    });

                    // Notified only after sorting, so the list is drawn once, in its final order.
                    adapter.notifyDataSetChanged();
                    showProgress(false);

                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    showProgress(false);
                }
            }

            @Override
            public void onError(ANError anError) {
                Log.d(TAG, "onError: " + anError.getErrorDetail());
                Log.d(TAG, "onError: " + anError.getErrorBody());
                Log.d(TAG, "onError: " + anError.getErrorCode());
                anError.printStackTrace();
                // Showing the list after a failure reveals whatever allItems already held, which
                // is empty on the first load.
                showProgress(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener throws and stops the
        // fragment from being added.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment no longer refers to the activity it has left.
        mListener = null;
    }


    /**
     * Declares no methods; the host only has to implement it to pass the check in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }
}
