/*
 * Shows the signed-in user's orders in a list that switches between all orders and favorite
 * orders. Two buttons and a two-page ViewPager with a sliding indicator choose between the lists.
 * Button taps and page changes both end in buttonListener, which sets orderIndex and either
 * fetches at once or moves the pager so the page change clicks the button again. sendOrderRequest
 * empties the list shared with the adapter, cancels any running request and sends an authorized
 * GET. It then parses the "payload" array into Order rows. Swipe-to-refresh reloads whichever list
 * orderIndex selects.
 */
package com.jalmeno.aione.fragments.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.jalmeno.aione.activities.OrderDetailsActivity;
import com.jalmeno.aione.adapters.OrderAdapter;
import com.jalmeno.aione.adapters.TabFragmentAdapter;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.Order;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersFragment extends Fragment {

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to the adapter in setupRecycler, so it must be changed in
     * place (clear/add plus notifyDataSetChanged) and never reassigned.
     */
    private ArrayList<Order> orders;
    private OrderAdapter adapter;
    private SharedPreferences sharedPreferences;
    /**
     * The last built request, kept so a new fetch can cancel one that is still running.
     */
    private ANRequest request;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView errorTextView;

    /**
     * Opens the details screen for a tapped row, passing the order's id under the "id" extra;
     * position indexes the shared orders list.
     */
    private SimpleInterface anInterface = new SimpleInterface() {
        @Override
        public void didTap(int position) {
            Order order = orders.get(position);
            Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
            intent.putExtra("id", order.getId());
            startActivity(intent);
        }

        @Override
        public void didTapAdd(int position) {

        }
    };

    private Button allButton;
    private Button favoriteButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View tabIndicator;
    /**
     * Resource id of the theme's selectableItemBackground drawable, used as the unselected button
     * background; 0 until onCreateView resolves it.
     */
    private int selectableItemBackground = 0;
    /**
     * 0 selects all orders and 1 selects favorites; it doubles as the ViewPager page index, which
     * buttonListener relies on.
     */
    private int orderIndex = 0;

    /**
     * Stays 0 until the posted runnable measures the tabs, so earlier scroll callbacks place the
     * indicator at margin 0.
     */
    private int tabWidth = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AiOneApplication.getAppContext());
        TypedValue outValue = new TypedValue();
        // With resolveRefs true the attribute is followed to its final drawable, so
        // outValue.resourceId can be used directly with setBackgroundResource.
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        selectableItemBackground = outValue.resourceId;

        tabIndicator = view.findViewById(R.id.indicator);
        tabLayout = view.findViewById(R.id.tab);
        viewPager = view.findViewById(R.id.viewPager);
        // Two pages, in the same order as orderIndex values 0 and 1.
        TabFragmentAdapter tabFragmentAdapter = new TabFragmentAdapter(getChildFragmentManager());
        tabFragmentAdapter.setCount(2);
        tabFragmentAdapter.addItem("All orders");
        tabFragmentAdapter.addItem("Favorite orders");

        viewPager.setAdapter(tabFragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Size the indicator to one tab once the layout has been measured
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Integer division, e.g. a 1080 px tab bar with 2 tabs gives tabWidth 540.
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
                // The margin follows the drag, e.g. position 0, offset 0.5 and tabWidth 540 give
                // leftMargin 270, halfway between the tabs.
                params.leftMargin = (int) ((position + positionOffset) * tabWidth);
                tabIndicator.setLayoutParams(params);

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes are routed through the matching button so styling and loading follow a
                // single path. The current item already equals the new orderIndex here, so the
                // click sends the request rather than moving the pager again.
                if (position == 0) {
                    allButton.performClick();
                }
                if (position == 1) {
                    favoriteButton.performClick();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Order matters: the buttons, the recycler and the swipe layout must exist before the
        // click below, because sendOrderRequest uses orders, adapter, errorTextView and
        // swipeRefreshLayout.
        setupDualStateSwitch(view);
        setupRecycler(view);
        setupSwipeRefreshLayout(view);

        // Initial load: the pager starts on page 0 and the button sets orderIndex 0, so this click
        // sends the all-orders request.
        allButton.performClick();

        return view;
    }


    private void setupSwipeRefreshLayout(View view) {

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        errorTextView = view.findViewById(R.id.errorTextView);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // Reloads whichever list is currently selected.
                sendOrderRequest(orderIndex);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    private void setupDualStateSwitch(View view) {

        allButton = view.findViewById(R.id.buttonOrderAll);
        favoriteButton = view.findViewById(R.id.buttonOrderFavourite);

        // One listener serves both buttons and tells them apart by view id.
        allButton.setOnClickListener(buttonListener);
        favoriteButton.setOnClickListener(buttonListener);

    }

    private void setupRecycler(View view) {

        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false);
        // Created here and shared with the adapter; the response handler fills it.
        orders = new ArrayList<>();
        adapter = new OrderAdapter(getActivity(), orders, anInterface);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }


    private void sendOrderRequest(int orderIndex) {

        // Emptying the list first removes the previous list's rows while the new one loads.
        orders.clear();
        adapter.notifyDataSetChanged();
        // A still-running earlier request, such as one for the other list, is cancelled before the
        // new one is built.
        if (request != null && request.isRunning()) {
            request.cancel(true);
        }
        errorTextView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        // A missing key yields "", which is treated as signed out.
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");


        if (!accessToken.isEmpty()) {

            String url = "";
            // Only 0 and 1 are ever set by buttonListener; any other value would leave url empty.
            switch (orderIndex) {
                case 0:
                    url = "https://backend.example/api/v1/c/orders";
                    break;
                case 1:
                    url = "https://backend.example/api/v1/c/order/favorites";
                    break;
            }

            ANRequest.GetRequestBuilder builder = AndroidNetworking.get(url);
            // Sends the stored token as "Bearer <token>".
            builder.addHeaders("Authorization", String.format("Bearer %s", accessToken));
            builder.addHeaders("Content-Type", "application/json");
            builder.setPriority(Priority.HIGH);
            request = builder.build();

            if (request != null) {
                request.getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(TAG, " > OnSuccess: " + response);
                        // The fragment's views are gone; the reply has nothing to show.
                        if (getView() == null)
                            return;
                        // Cleared again so parsed rows never append to rows left in the list.
                        orders.clear();
                        try {
                            JSONArray array = response.getJSONArray("payload");
                            int size = array.length();
                            for (int i = 0; i < size; i++) {

                                JSONObject object = array.getJSONObject(i);
                                // Each of these keys is required: a missing one throws
                                // JSONException, which ends parsing for the whole array; the
                                // orders read before it are listed.
                                String id = object.getString("id");
                                String storeName = object.getString("storeName");
                                object.getString("storeId");
                                String createdAt = object.getString("createdAt");
                                String total = object.getString("total");
                                String quantity = object.getString("quantity");
                                String state = object.getString("status");
                                String storeImage = object.getString("storeImage");
                                String nr = object.getString("nr");
                                String orderType = object.getString("orderType");

                                // The Order constructor takes its text fields in its own order,
                                // which differs from the order they are read above.
                                Order order = new Order(id, storeName, state, createdAt, storeImage, quantity, total);
                                order.setOrderNr(nr);

                                // finalTotal and finalQuantity are optional and are only set when
                                // the reply includes them.
                                if (object.has("finalTotal")) {
                                    order.setFinalTotal(object.getString("finalTotal"));
                                }
                                if (object.has("finalQuantity")) {
                                    order.setFinalQuantity(object.getString("finalQuantity"));
                                }

                                // Uses the parameter captured when the request was sent, not the
                                // field, so rows keep the list they were fetched for even if the
                                // selection has since changed.
                                order.setOrderIndex(orderIndex);
                                order.setOrderType(orderType);
                                orders.add(order);
                            }

                            Log.d(TAG, "onResponse: size: " + orders.size());
                            adapter.notifyDataSetChanged();
                            // An empty payload shows errorTextView as the empty-state message.
                            if (orders.size() == 0)
                                errorTextView.setVisibility(View.VISIBLE);
                            else
                                errorTextView.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);


                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Rows parsed before the bad entry are still shown; errorTextView
                            // appears only if none were parsed.
                            adapter.notifyDataSetChanged();
                            errorTextView.setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        // Logging happens regardless, but the views are only touched while they
                        // exist.
                        if (getView() == null)
                            return;
                        // The list was cleared when the request was sent, so a failed load
                        // normally leaves it empty and shows errorTextView.
                        if (orders.size() == 0)
                            errorTextView.setVisibility(View.VISIBLE);
                        else
                            errorTextView.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        } else {
            // Signed out: nothing to load.
            errorTextView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Resets both buttons to the unselected look, then highlights the tapped one and records its
     * orderIndex.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            allButton.setBackgroundResource(selectableItemBackground);
            allButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.buttonColor));
            favoriteButton.setBackgroundResource(selectableItemBackground);
            favoriteButton.setTextColor(AiOneApplication.getAppContext().getResources().getColor(R.color.buttonColor));

            // A view with any other id leaves orderIndex unchanged and both buttons unselected.
            switch (id) {
                case R.id.buttonOrderAll:
                    allButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                    allButton.setTextColor(Color.WHITE);
                    orderIndex = 0;
                    break;
                case R.id.buttonOrderFavourite:
                    favoriteButton.setBackgroundResource(R.drawable.element_rounded_button_primary);
                    favoriteButton.setTextColor(Color.WHITE);
                    orderIndex = 1;
                    break;
            }

            // On the other page, the page change clicks this button again, which sends the request.
            if (viewPager.getCurrentItem() == orderIndex) {
                sendOrderRequest(orderIndex);
            } else {
                // For example, tapping favorites while on page 0 sets orderIndex 1 and moves to
                // page 1. onPageSelected(1) then clicks favoriteButton, and since the current item
                // now equals 1, that second click sends exactly one request.
                viewPager.setCurrentItem(orderIndex);
            }

        }
    };

}
