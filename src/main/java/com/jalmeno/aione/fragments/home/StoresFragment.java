/*
 * Shows stores in three pages (highlighted, nearby, favorites) and a search box whose autocomplete
 * supplies the value used for the nearby query. Page swipes and the three tab buttons drive each
 * other: selecting a page clicks its button, and the button listener either sends the store
 * request or moves the pager, which leads back to the button. sendRequest and sendSearchRequest
 * each keep their last request so that a newer call cancels a running one, and each refills a list
 * its adapter was built on. The search field and value are kept in default shared preferences and
 * restored in onCreateView, and tapped stores go to the host activity through
 * OnFragmentInteractionListener.
 */
package com.jalmeno.aione.fragments.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.AiOneApplication;
import com.jalmeno.aione.R;
import com.jalmeno.aione.adapters.SearchAdapter;
import com.jalmeno.aione.adapters.StoresAdapter;
import com.jalmeno.aione.adapters.TabFragmentAdapter;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.RankedProduct;
import com.jalmeno.aione.room.Store;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a context that implements OnFragmentInteractionListener, otherwise onAttach
 * throws.
 */
public class StoresFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();

    // Vars
    private ArrayList<Store> stores;
    /**
     * Built in setupRecycler over stores; sendRequest clears and refills that same list object and
     * then calls notifyDataSetChanged on this adapter.
     */
    private StoresAdapter adapter;
    /**
     * Autocomplete suggestions, at most four per response, rebuilt by sendSearchRequest and read
     * by searchInterface when a row is tapped.
     */
    private ArrayList<String> resultItems;
    private SearchAdapter searchAdapter;
    /**
     * Last store list request, kept so that a new sendRequest can cancel it while it is still
     * running.
     */
    private ANRequest getRequest;
    /**
     * Last autocomplete request, kept so that each new keystroke can cancel the one still running.
     */
    private ANRequest searchRequest;
    /**
     * Default shared preferences, set in onCreateView; holds searchKey, searchValue and the
     * ACCESS_TOKEN sent as a bearer header.
     */
    private SharedPreferences sharedPreferences;

    // Views
    private TextView errorTextView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText searchEditText;
    private ProgressBar progressBar;
    private Button addressButton;
    private Button nameButton;
    private Button popularButton;
    private Button nearbyButton;
    private Button favoriteButton;
    private ImageButton searchImageButton;
    private RecyclerView searchRecyclerView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View tabIndicator;

    // Listeners
    private OnFragmentInteractionListener mListener;

    // Store taps
    private SimpleInterface anInterface = new SimpleInterface() {
        @Override
        public void didTap(int index) {
            // index is a position in stores, the list the adapter shows; only the store id goes to
            // the host.
            Store store = stores.get(index);
            Log.d(TAG, "didTap: store: " + store);
            // mListener is null after onDetach, so a tap at that point is dropped.
            if (mListener != null) {
                mListener.didTapStore(store.getId());
            }
        }

        @Override
        public void didTapAdd(int index) {

        }
    };

    // Defaults
    private int selectableItemBackground = 0;
    /**
     * Width of one tab in pixels, set once the tab layout has been laid out; while it is 0,
     * onPageScrolled keeps the indicator at margin 0.
     */
    private int tabWidth = 0;

    // Search
    private SimpleInterface searchInterface = new SimpleInterface() {
        @Override
        public void didTap(int index) {
            Log.d(TAG, "didTap: did tap here");
            // index comes from the suggestion list, so the tapped text becomes the value sent with
            // the nearby request.
            String text = resultItems.get(index);
            showSearchResults(false);
            hideKeyboardFrom(getActivity(), getView());
            // Clearing the field fires onTextChanged with empty text, which only hides the results
            // and does not touch searchValue.
            searchEditText.setText("");
            searchValue = text;
            // Persisted so that onCreateView can restore the value next time.
            sharedPreferences.edit().putString("searchValue", searchValue).apply();
            // Already on the nearby page, so request directly. Otherwise moving the pager to page
            // 1 fires onPageSelected, which clicks nearbyButton, and tabButtonListener then sends
            // the request because page and position now agree.
            if (viewPager.getCurrentItem() == 1) {
                sendRequest(storeTabPosition);
            } else {
                storeTabPosition = 1;
                viewPager.setCurrentItem(1);
            }
        }

        @Override
        public void didTapAdd(int index) {

        }
    };
    /**
     * Sent as the searchField value in autocomplete and used as the query parameter name in the
     * nearby request; any other value, like the empty default, leaves both search buttons
     * unselected.
     */
    private String searchKey = ""; // "address" or "name"
    private String searchValue = ""; // example: "123 street", or "store name"

    /**
     * Highlights whichever of the address and name buttons was tapped, stores the matching key,
     * then redraws through setupSearchButtons.
     */
    private View.OnClickListener searchTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            addressButton.setBackgroundResource(R.drawable.element_rounded_button_secondary);
            nameButton.setBackgroundResource(R.drawable.element_rounded_button_secondary);
            addressButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));
            nameButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));

            switch (viewId) {
                case R.id.addressButton:
                    addressButton.setTextColor(Color.WHITE);
                    addressButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                    searchKey = "address";
                    break;
                case R.id.nameButton:
                    nameButton.setTextColor(Color.WHITE);
                    nameButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                    searchKey = "name";
                    break;
            }
            sharedPreferences.edit().putString("searchKey", searchKey).apply();
            setupSearchButtons();
        }
    };

    // Requests
    private int storeTabPosition = 0; // by default its popular
    /**
     * Resets all three tab buttons, highlights the tapped one and sets storeTabPosition to the
     * page index it matches: 0 popular, 1 nearby, 2 favorites.
     */
    private View.OnClickListener tabButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            popularButton.setBackgroundResource(selectableItemBackground);
            nearbyButton.setBackgroundResource(selectableItemBackground);
            favoriteButton.setBackgroundResource(selectableItemBackground);
            popularButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));
            nearbyButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));
            favoriteButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));

            switch (viewId) {
                case R.id.popularButton:
                    popularButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                    popularButton.setTextColor(Color.WHITE);
                    storeTabPosition = 0;
                    break;
                case R.id.nearbyButton:
                    nearbyButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                    nearbyButton.setTextColor(Color.WHITE);
                    storeTabPosition = 1;
                    break;
                case R.id.favoriteButton:
                    favoriteButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                    favoriteButton.setTextColor(Color.WHITE);
                    storeTabPosition = 2;
                    break;
            }
            // On another page, the page change clicks this button again, which sends the request.
            if (viewPager.getCurrentItem() == storeTabPosition) {
                sendRequest(storeTabPosition);
            } else {
                viewPager.setCurrentItem(storeTabPosition);
            }
        }
    };

    /**
     * Implemented by the host activity; it receives the id of the tapped store.
     */
    public interface OnFragmentInteractionListener {
        void didTapStore(String storeId);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stores, container, false);

        // Disable adjust pan
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Setup
        TypedValue outValue = new TypedValue();
        // Passing true follows attribute references, so outValue ends with the final resource id
        // used for unselected tab buttons.
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        selectableItemBackground = outValue.resourceId;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Tabs
        tabIndicator = view.findViewById(R.id.indicator);
        tabLayout = view.findViewById(R.id.tab);
        viewPager = view.findViewById(R.id.viewPager);
        // Three pages, one per tab button; their indices match the storeTabPosition values.
        TabFragmentAdapter tabFragmentAdapter = new TabFragmentAdapter(getChildFragmentManager());
        tabFragmentAdapter.setCount(3);
        tabFragmentAdapter.addItem("Highlighted");
        tabFragmentAdapter.addItem("Nearby");
        tabFragmentAdapter.addItem("Favorites");
        viewPager.setAdapter(tabFragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Posted so the division uses the tab layout's laid-out width; for example, 1080 px over 3
        // tabs gives a 360 px indicator.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabWidth = tabLayout.getWidth() / tabLayout.getTabCount();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabIndicator.getLayoutParams();
                params.width = tabWidth;
                tabIndicator.setLayoutParams(params);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabIndicator.getLayoutParams();
                // The indicator follows the swipe: position 1 at offset 0.5 with 360 px tabs gives
                // a left margin of 540 px.
                params.leftMargin = (int) ((positionOffset + position) * tabWidth);
                tabIndicator.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected: index: " + position);
                // Clicking the matching button keeps the highlight, storeTabPosition and the shown
                // page in step, and the listener sends the request since the page now equals
                // storeTabPosition.
                if (position == 0) {
                    popularButton.performClick();
                }
                if (position == 1) {
                    nearbyButton.performClick();
                }
                if (position == 2) {
                    favoriteButton.performClick();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Views
        errorTextView = view.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);
        addressButton = view.findViewById(R.id.addressButton);
        nameButton = view.findViewById(R.id.nameButton);
        popularButton = view.findViewById(R.id.popularButton);
        nearbyButton = view.findViewById(R.id.nearbyButton);
        favoriteButton = view.findViewById(R.id.favoriteButton);
        // These two listeners only set searchKey and redraw; setupSearchButtons also writes the
        // key to preferences.
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchKey = "address";
                setupSearchButtons();
            }
        });
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchKey = "name";
                setupSearchButtons();
            }
        });
        // All three tab buttons share tabButtonListener, which switches on the clicked view id.
        popularButton.setOnClickListener(tabButtonListener);
        nearbyButton.setOnClickListener(tabButtonListener);
        favoriteButton.setOnClickListener(tabButtonListener);
        progressBar = view.findViewById(R.id.progressBar);
        searchEditText = view.findViewById(R.id.searchEditText);
        searchImageButton = view.findViewById(R.id.searchImageButton);
        // The search icon means the field has no focus; the clear icon, set below and by the focus
        // listener, means it has focus.
        searchImageButton.setImageResource(R.drawable.ic_search_light);
        searchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works as a toggle on focus. Clearing the text first makes the text watcher hide
                // the results as well.
                if (searchEditText.hasFocus()) {
                    // Remove focus
                    searchEditText.setText("");
                    searchEditText.clearFocus();
                    searchImageButton.setImageResource(R.drawable.ic_search_light);
                    hideKeyboardFrom(getActivity(), getView());
                    showSearchResults(false);
                } else {
                    // Add focus
                    searchEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Forces the keyboard open for focus that was requested in code.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    searchImageButton.setImageResource(R.drawable.ic_clear_light);
                }
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: has focus: " + hasFocus);
                if (hasFocus) {
                    searchImageButton.setImageResource(R.drawable.ic_clear_light);
                } else {
                    searchImageButton.setImageResource(R.drawable.ic_search_light);
                }
            }
        });
        // Retrieve search type and value
        searchKey = sharedPreferences.getString("searchKey", "");
        // Restored before setupSearchView so the suggestion adapter starts with the saved value;
        // an empty string is used when nothing is stored.
        searchValue = sharedPreferences.getString("searchValue", "");
        setupSearchButtons();

        searchRecyclerView = view.findViewById(R.id.searchRecyclerView);
        setupSearchView();
        // The suggestion list starts hidden; only a successful autocomplete response shows it.
        showSearchResults(false);

        // setupRefreshListener posts the first load, so the popular stores are requested once the
        // view is attached.
        setupRecycler(view);
        setupRefreshListener(view);
        return view;
    }

    private void showSearchResults(boolean show) {
        searchRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * view must be non-null, because its window token is read.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);        
        }
    }

    private void setupSearchView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        // Created here and handed to the adapter; sendSearchRequest clears and refills this same
        // list.
        resultItems = new ArrayList<>();
        searchAdapter = new SearchAdapter(getContext(), resultItems, searchInterface, searchValue);
        searchRecyclerView.setLayoutManager(layoutManager);
        searchRecyclerView.setAdapter(searchAdapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each non-empty change sends a new request, cancelling the one still running;
                // empty text only hides the list and keeps the last searchValue.
                if (charSequence.length() > 0) {
                    searchValue = charSequence.toString();
                    searchAdapter.setSearchValue(searchValue);
                    sendSearchRequest();
                } else {
                    showSearchResults(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    private void sendSearchRequest() {
        // A new autocomplete call cancels the previous one; a store list load keeps its own request.
        if (searchRequest != null && searchRequest.isRunning()) {
            searchRequest.cancel(true);
        }

        // An empty stored token sends the call without an Authorization header.
        String authToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        Log.d(TAG, "sendSearchRequest: searchField: " + searchKey + " searchValue: " + searchValue);
        ANRequest.GetRequestBuilder requestBuilder = AndroidNetworking.get("https://web.shopping.example/api/v1/c/store/autocomplete");
        if (!authToken.isEmpty()) {
            requestBuilder.addHeaders("Authorization", String.format("Bearer %s", authToken));
        }
        requestBuilder.addHeaders("Content-Type", "application/json");
        // For example, key "name" with typed text "caf" sends searchField=name and
        // searchValue=caf.
        requestBuilder.addQueryParameter("searchField", searchKey);
        requestBuilder.addQueryParameter("searchValue", searchValue);
        requestBuilder.setPriority(Priority.HIGH);
        searchRequest = requestBuilder.build();

        searchRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, " > OnSuccess: " + jsonObject);
                // Cleared before parsing, so a malformed payload leaves no suggestions from the
                // previous response.
                resultItems.clear();

                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("payload");
                    // At most four suggestions: a payload of 7 strings shows the first 4.
                    int length = Math.min(jsonArray.length(), 4);
                    for (int i = 0; i < length; i++) {
                        resultItems.add(jsonArray.getString(i));
                    }
                    // A payload with 0 entries still shows the list, with this placeholder as its
                    // only row.
                    if (resultItems.size() == 0) {
                        resultItems.add("No results found");
                    }
                    showSearchResults(true);
                    searchAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    searchAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(ANError anError) {
                Log.d(TAG, "onError: " + anError.getErrorDetail());
                Log.d(TAG, "onError: " + anError.getErrorBody());
                Log.d(TAG, "onError: " + anError.getErrorCode());
                anError.printStackTrace();
            }
        });
    }

    /**
     * Redraws both search buttons from searchKey by resetting both and then highlighting the one
     * whose key matches. It also writes searchKey to preferences, so every caller persists the
     * current key.
     */
    private void setupSearchButtons() {
        addressButton.setBackgroundResource(R.drawable.element_rounded_button_secondary);
        nameButton.setBackgroundResource(R.drawable.element_rounded_button_secondary);
        addressButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));
        nameButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));

        switch (searchKey) {
            case "address":
                addressButton.setTextColor(Color.WHITE);
                addressButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                break;
            case "name":
                nameButton.setTextColor(Color.WHITE);
                nameButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                break;
        }

        sharedPreferences.edit().putString("searchKey", searchKey).apply();
    }

    private void setupRecycler(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        // Horizontal list over stores, which sendRequest refills in place.
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false);
        stores = new ArrayList<>();
        adapter = new StoresAdapter(getContext(), stores, anInterface);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHorizontalScrollBarEnabled(true);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupRefreshListener(View rootView) {
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh repeats the request for the current tab position.
                swipeRefreshLayout.setRefreshing(true);
                sendRequest(storeTabPosition);
            }
        });

        // Additional configuration
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Manually refresh
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: ");
                // The first load is always tab 0, which matches the default storeTabPosition.
                swipeRefreshLayout.setRefreshing(true);
                sendRequest(0);
            }
        });
    }

    private void sendRequest(int storeTab) {
        // Only one store list load runs at a time: a running one is cancelled before the new one
        // starts, so switching tabs quickly does not leave two loads filling stores.
        if (getRequest != null && getRequest.isRunning()) {
            getRequest.cancel(true);
        }
        // Hidden while loading; the response decides whether to show it.
        errorTextView.setVisibility(View.GONE);
        // The empty-list text and style, undoing the network-error ones an earlier failure set.
        errorTextView.setText("No stores found");
        errorTextView.setBackgroundResource(0);
        errorTextView.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.textColor));
        swipeRefreshLayout.setRefreshing(true);

        String authToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        String url = "";
        Log.d(TAG, "sendRequest: tabIndex: " + storeTab);
        // storeTab picks the endpoint, and its numbers match the page indices set up in
        // onCreateView.
        switch (storeTab) {
            case 0: // Popular
                url = "https://web.shopping.example/api/v1/c/store/popular";
                break;
            case 1: // Nearby
                url = "https://web.shopping.example/api/v1/c/store/nearby";
                break;
            case 2: // Favorites
                url = "https://web.shopping.example/api/v1/c/store/favorites";
                break;
        }

        ANRequest.GetRequestBuilder requestBuilder = AndroidNetworking.get(url);
        if (!authToken.isEmpty()) {
            requestBuilder.addHeaders("Authorization", String.format("Bearer %s", authToken));
        }
        requestBuilder.addHeaders("Content-Type", "application/json");
        requestBuilder.setPriority(Priority.HIGH);

        // Only nearby sends the search. searchKey names the parameter, so key "address" with value
        // "123 street" adds address=123 street.
        if (storeTab == 1) { // Nearby items require search
            Log.d(TAG, "sendRequest: searchType: " + searchKey + " searchValue: " + searchValue + " for url: " + url);
            requestBuilder.addQueryParameter(searchKey, searchValue);
        }
        getRequest = requestBuilder.build();

        getRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, " > OnSuccess: " + response);
                // Cleared before parsing, so the list holds only this response's stores, or the
                // part parsed before an exception.
                stores.clear();

                try {
                    JSONArray jsonArray = response.getJSONArray("payload");
                    int length = jsonArray.length();
                    // Every field read below is required. A missing key or wrong type throws
                    // JSONException (a rating that is no number NumberFormatException),
                    // which stops the loop and lists only the stores parsed so far.
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String name = jsonObject.getString("name");
                        String image = jsonObject.getString("image");
                        String street = jsonObject.getString("street");
                        // Required field, value is not used
                        jsonObject.getString("state");
                        String city = jsonObject.getString("city");
                        String rating = jsonObject.getString("rating");
                        boolean favorite = jsonObject.getBoolean("favorite");
                        String status = jsonObject.getString("status");
                        // The shown address joins street and city with a space: street "A" and
                        // city "B" give "A B".
                        String address = String.format("%s %s", street, city);

                        // Extract item array
                        JSONArray ranksArray = jsonObject.getJSONArray("frequentItems");
                        int ranksCount = ranksArray.length();
                        ArrayList<RankedProduct> rankedProducts = new ArrayList<>();
                        for (int r = 0; r < ranksCount; r++) {
                            JSONObject rObject = ranksArray.getJSONObject(r);
                            String rId = rObject.getString("id");
                            String rTitle = rObject.getString("name");
                            String rImage = rObject.getString("image");
                            String rOrder = rObject.getString("rank");
                            rankedProducts.add(new RankedProduct(rId, rTitle, rImage, rOrder));
                        }

                        // rating is read as a number and kept as whole stars: "4" gives 4 and
                        // "4.5" gives 4.
                        Store store = new Store(id, name, address, image, favorite, (int) Double.parseDouble(rating), status, "", "", "");
                        store.setFrequentItems(rankedProducts);
                        stores.add(store);
                    }
                    // An empty payload shows the empty-list text set at the start of sendRequest.
                    if (stores.size() == 0) {
                        errorTextView.setVisibility(View.VISIBLE);
                    } else {
                        errorTextView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    // A partly parsed list is still shown; the empty text appears only if nothing
                    // was parsed before the failure.
                    errorTextView.setVisibility(stores.size() == 0 ? View.VISIBLE : View.GONE);
                    adapter.notifyDataSetChanged();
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
                // If an earlier load already listed stores, the error text stays hidden and that
                // old list remains on screen.
                if (stores.size() == 0) {
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setBackgroundResource(0);
                    errorTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
                } else {
                    errorTextView.setVisibility(View.GONE);
                }

                // An error code of 0 comes with no server response, so the text and style switch
                // to the network message; other codes keep the empty-list text.
                if (anError.getErrorCode() == 0) {
                    errorTextView.setText("No network access. Try again later");
                    errorTextView.setBackgroundResource(R.drawable.element_rounded_button_cancel);
                    errorTextView.setTextColor(Color.WHITE);
                }
                // The spinner stops on every error path that reaches here.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails here with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that store taps after detach reach no activity; didTap checks for null.
        mListener = null;
    }
}
