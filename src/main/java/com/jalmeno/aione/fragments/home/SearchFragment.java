/*
 * Shows a searchable list of stores loaded from a remote API, lets the user filter it by name or
 * address, mark a store as favourite, and open a store through the host activity. onCreateView
 * builds the views, setupRecycler creates the two lists and the adapter, and setupRefreshListener
 * posts the first load. sendRequest fills allStores from the response, and filter() copies the
 * matching stores into filteredStores, which the adapter shows; typing, loading and errors all go
 * through filter(). Taps arrive as positions in filteredStores and go either to the listener the
 * host must implement or to sendFavouriteRequest.
 */
package com.jalmeno.aione.fragments.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.AiOneApplication;
import com.jalmeno.aione.R;
import com.jalmeno.aione.adapters.StoreSearchAdapter;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.Store;
import com.muddzdev.styleabletoast.StyleableToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    private String TAG = getClass().getSimpleName();

    /**
     * Search modes held in searchIndex. NONE is only the starting value until onCreateView clicks
     * the name button, and filter() treats it like name search.
     */
    private static final int SEARCH_BY_ADDRESS = 0;
    private static final int SEARCH_BY_NAME = 1;
    private static final int SEARCH_BY_PRODUCT = 2;
    private static final int NONE = 3;

    private RecyclerView recyclerView;
    private TextView errorTextView;
    private EditText searchEditText;
    private ImageButton searchImageButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button addressButton;
    private Button nameButton;

    private StoreSearchAdapter adapter;
    /**
     * Callbacks the adapter raises with a row position. Both look the store up in filteredStores,
     * so positions must come from the list currently on screen.
     */
    private SimpleInterface anInterface = new SimpleInterface() {
        @Override
        public void didTap(int index) {
            // The index points into filteredStores, not allStores.
            Store store = filteredStores.get(index);
            Log.d(TAG, "didTap: store: " + store);
            // mListener is null after onDetach, so a tap that arrives then is dropped.
            if (mListener != null) {
                mListener.didTapStore(store.getId());
            }
        }

        @Override
        public void didTapAdd(int index) {
            sendFavouriteRequest(index);
        }
    };

    /**
     * Rows on screen. filter() and the refresh listener clear and refill this list in place and
     * then notify the adapter, which was built with it, instead of assigning a new list.
     */
    private ArrayList<Store> filteredStores;
    /**
     * Holds every store from the last successful load. filter() copies from here into filteredStores.
     */
    private ArrayList<Store> allStores;

    /**
     * Current query, written by the text watcher and read by filter(); an empty string means show
     * every store.
     */
    private String searchText = "";
    private int searchIndex = NONE;
    /**
     * The latest store-list request, kept so that the next sendRequest can cancel it if it is
     * still running.
     */
    private ANRequest getRequest;
    private SharedPreferences sharedPreferences;

    private OnFragmentInteractionListener mListener;

    /**
     * Builds the fragment with an empty argument bundle, as it takes no parameters.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Holds the access token, which sendRequest and sendFavouriteRequest read again on each
        // call.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);

        recyclerView = root.findViewById(R.id.recyclerView);
        errorTextView = root.findViewById(R.id.errorTextView);
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);

        searchEditText = root.findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each keystroke re-runs filter() over allStores and sets the button icon to clear
                // when there is text, or to search when the field is empty.
                searchText = text.toString();
                filter();

                if (searchText.length() > 0) {
                    searchImageButton.setImageResource(R.drawable.ic_clear_light);
                } else {
                    searchImageButton.setImageResource(R.drawable.ic_search_light);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        nameButton = root.findViewById(R.id.nameButton);
        addressButton = root.findViewById(R.id.addressButton);

        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchIndex = SEARCH_BY_NAME;
                setupSearchButtons();
            }
        });

        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchIndex = SEARCH_BY_ADDRESS;
                setupSearchButtons();
            }
        });

        // Makes name search the default mode and highlights its button through the click handler.
        nameButton.performClick();

        searchImageButton = root.findViewById(R.id.searchImageButton);
        searchImageButton.setImageResource(R.drawable.ic_search_light);
        searchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts as clear while the field has focus and as search otherwise.
                // Setting the text to "" fires the watcher, so filter() shows every store again.
                if (searchEditText.hasFocus()) {
                    searchEditText.setText("");
                    searchEditText.clearFocus();
                    searchImageButton.setImageResource(R.drawable.ic_search_light);
                    hideKeyboardFrom(getActivity(), getView());
                } else {
                    searchEditText.requestFocus();
                    // Focusing the field does not raise the keyboard here, so it is forced on.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
                    }
                    searchImageButton.setImageResource(R.drawable.ic_clear_light);
                }
            }
        });

        setupSearchButtons();
        setupRecycler();
        setupRefreshListener();

        return root;
    }

    /**
     * Resets both buttons to the unselected style, then restyles only the one that matches
     * searchIndex. Product mode and NONE leave both unselected. Changing mode does not re-run
     * filter(); the new mode applies from the next text change or load.
     */
    private void setupSearchButtons() {
        addressButton.setBackgroundResource(R.drawable.element_rounded_button_secondary);
        nameButton.setBackgroundResource(R.drawable.element_rounded_button_secondary);

        addressButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));
        nameButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));

        switch (searchIndex) {
            case SEARCH_BY_ADDRESS: {
                addressButton.setTextColor(Color.WHITE);
                addressButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
            } break;
            case SEARCH_BY_NAME: {
                nameButton.setTextColor(Color.WHITE);
                nameButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
            } break;
            case SEARCH_BY_PRODUCT: {

            } break;
        }
    }

    private void setupRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the visible list while loading. allStores is kept, so a failed reload
                // can show the earlier stores again.
                filteredStores.clear();
                adapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(true);
                sendRequest();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Posting to the view delays the first load until the layout is attached, so the refresh
        // spinner can show; this is the first fetch of the store list.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: ");
                swipeRefreshLayout.setRefreshing(true);
                sendRequest();
            }
        });
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        // Both lists are created here, so filter() and the refresh handler rely on setupRecycler
        // having run first.
        filteredStores = new ArrayList<>();
        allStores = new ArrayList<>();

        adapter = new StoreSearchAdapter(getActivity(), filteredStores, anInterface);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHorizontalScrollBarEnabled(true);
        recyclerView.setAdapter(adapter);

        // The adapter gets the token only once, when the view is built.
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        adapter.setAccessToken(accessToken);
    }

    /**
     * Rebuilds filteredStores from allStores with a case-insensitive substring match on the field
     * chosen by searchIndex. For example, the query "Main" in address mode becomes "main" and
     * keeps a store whose address is "12 Main St Springfield". An empty query copies every store.
     */
    private void filter() {
        String lowerCaseText = searchText.toLowerCase();

        if (searchText.isEmpty()) {
            filteredStores.clear();
            filteredStores.addAll(allStores);
        } else {
            filteredStores.clear();

            if (searchIndex == SEARCH_BY_ADDRESS) {
                for (Store store : allStores) {
                    String address = store.getAddress();

                    if (address.toLowerCase().contains(lowerCaseText)) {
                        filteredStores.add(store);
                    }
                }
            } else if (searchIndex == SEARCH_BY_NAME) {
                for (Store store : allStores) {
                    String name = store.getName();

                    if (name.toLowerCase().contains(lowerCaseText)) {
                        filteredStores.add(store);
                    }
                }
            } else if (searchIndex == SEARCH_BY_PRODUCT) {
                // Product search matches against the address
                for (Store store : allStores) {
                    String address = store.getAddress();

                    if (address.toLowerCase().contains(lowerCaseText)) {
                        filteredStores.add(store);
                    }
                }
            } else {
                // Default
                for (Store store : allStores) {
                    String name = store.getName();

                    if (name.toLowerCase().contains(lowerCaseText)) {
                        filteredStores.add(store);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * Loads the full store list and replaces allStores on success. Any request still running is
     * cancelled first, so only the latest load is in flight.
     */
    private void sendRequest() {
        if (getRequest != null) {
            if (getRequest.isRunning()) {
                getRequest.cancel(true);
            }
        }

        errorTextView.setVisibility(View.GONE);
        // The empty-list text and style, undoing the network-error ones an earlier failure set.
        errorTextView.setText("No stores found");
        errorTextView.setBackgroundResource(0);
        errorTextView.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));
        swipeRefreshLayout.setRefreshing(true);

        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");

        ANRequest.GetRequestBuilder getRequestBuilder = AndroidNetworking.get("https://api.storefront.example/api/v1/c/stores");
        // Without a stored token the request goes out with no Authorization header.
        if (!accessToken.isEmpty()) {
            getRequestBuilder.addHeaders("Authorization", String.format("Bearer %s", accessToken));
        }
        getRequestBuilder.addHeaders("Content-Type", "application/json");
        getRequestBuilder.setPriority(Priority.HIGH);

        getRequest = getRequestBuilder.build();

        getRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, " > OnSuccess: " + response);

                // Cleared before parsing, so a payload that fails part-way leaves only the entries
                // parsed before the failure.
                allStores.clear();

                try {
                    JSONArray payload = response.getJSONArray("payload");

                    int length = payload.length();

                    // Each entry needs every key read below. A missing key (or a rating that is no
                    // number) throws and abandons the rest of the payload; the stores parsed
                    // before it are listed.
                    for (int i = 0; i < length; i++) {
                        JSONObject storeJSON = payload.getJSONObject(i);

                        String id = storeJSON.getString("id");
                        String name = storeJSON.getString("name");
                        String image = storeJSON.getString("image");
                        String street = storeJSON.getString("street");
                        storeJSON.getString("state");
                        String city = storeJSON.getString("city");
                        // The rating is read as a number and kept as whole stars: "4" gives 4
                        // and "4.5" gives 4.
                        String ratingStr = storeJSON.getString("rating");
                        boolean favorite = storeJSON.getBoolean("favorite");
                        String status = storeJSON.getString("status");

                        // Street and city joined by a space: "12 Main St" and "Springfield" give
                        // "12 Main St Springfield", the text that address search matches.
                        String address = String.format("%s %s", street, city);

                        // The last three Store arguments are always empty strings here.
                        Store store = new Store(id, name, address, image, favorite, (int) Double.parseDouble(ratingStr), status, "", "", "");
                        allStores.add(store);
                    }

                    // With an empty payload filter() is skipped, so filteredStores keeps what it
                    // held; a pull-to-refresh has already emptied it.
                    if (allStores.size() == 0) {
                        // No stores returned
                        errorTextView.setVisibility(View.VISIBLE);
                    } else {
                        errorTextView.setVisibility(View.GONE);

                        filter();
                    }

                    adapter.notifyDataSetChanged();

                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    // Shows the empty-list text only when no entry was parsed. Otherwise the
                    // partial list goes through filter(), so the current query still applies.
                    errorTextView.setVisibility(allStores.size() == 0 ? View.VISIBLE : View.GONE);
                    filter();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ANError anError) {
                Log.d(TAG, "onError: " + anError.getErrorDetail());
                Log.d(TAG, "onError: " + anError.getErrorBody());
                Log.d(TAG, "onError: " + anError.getErrorCode());
                anError.printStackTrace();
                // The fragment has left its activity, and its views with it.
                if (getActivity() == null) {
                    return;
                }

                if (allStores.size() == 0) {
                    // No stores loaded
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setBackgroundResource(0);
                    errorTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
                } else {
                    errorTextView.setVisibility(View.GONE);
                    // Shows the earlier stores again, which a pull-to-refresh took off the list.
                    filter();
                }

                // Text and style are set even when the error view is hidden because stores are
                // still listed. sendRequest restores the empty-list text at the next load.
                if (anError.getErrorCode() == 0) {
                    // No internet
                    errorTextView.setText("No network access. Try again later");
                    errorTextView.setBackgroundResource(R.drawable.element_rounded_button_cancel);
                    errorTextView.setTextColor(Color.WHITE);
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Marks the tapped store as loading, then posts to the favourite or unfavourite endpoint,
     * chosen by the store's current state.
     */
    private void sendFavouriteRequest(int index) {
        filteredStores.get(index).setLoadingFavorite(true);
        adapter.notifyDataSetChanged();

        Store store = filteredStores.get(index);

        String storeId = store.getId();

        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        Log.d(TAG, "sendFavouriteRequest: has access token: " + !accessToken.isEmpty());

        // Without a token no request is sent: the loading mark is undone and the user is asked to
        // sign in.
        if (accessToken.isEmpty()) {
            store.setLoadingFavorite(false);
            adapter.notifyDataSetChanged();

            StyleableToast.makeText(getActivity(),
                    "Please sign in to mark favorites",
                    Toast.LENGTH_LONG,
                    R.style.mytoast).show();

            return;
        }

        String url;

        if (store.isFavourite()) {
            url = "https://api.storefront.example/api/v1/c/store/{id}/unfavorite";
        } else {
            url = "https://api.storefront.example/api/v1/c/store/{id}/favorite";
        }

        Log.d(TAG, "sendFavouriteRequest: url: " + url + " with id: " + storeId);

        // addPathParameter fills the {id} placeholder in the URL with the store id.
        AndroidNetworking.post(url)
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", storeId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);

                        try {
                            // The toggle is applied only if the response has a "message" key;
                            // otherwise the JSONException skips the local update.
                            response.getString("message");

                            // The store itself, as the list may have been filtered or reloaded since.
                            store.setLoadingFavorite(false);
                            // Flips the local flag instead of reloading, so the next tap picks the
                            // other endpoint.
                            store.setFavourite(!store.isFavourite());

                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(TAG, "onError: " + anError.getErrorDetail());
                        Log.d(TAG, "onError: " + anError.getErrorBody());
                        Log.d(TAG, "onError: " + anError.getErrorCode());
                        anError.printStackTrace();
                        // On failure the favourite state stays as it was, and only the loading
                        // mark is cleared.
                        store.setLoadingFavorite(false);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Hides the soft keyboard for the window that the given view belongs to; the search button
     * passes the fragment's root view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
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
        mListener = null;
    }

    /**
     * Implemented by the host activity to open a store by its id.
     */
    public interface OnFragmentInteractionListener {
        void didTapStore(String storeId);
    }
}
