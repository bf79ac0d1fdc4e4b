/*
 * Shows the user's notifications in a RecyclerView whose adapter is given the allItems list. The
 * network callback appends rows to that list and calls notifyDataSetChanged when loading stops.
 * sendNotificationRequest is the only loader: page 1 clears the list, and each non-empty response
 * calls it again for the next page. Tapping a row opens the order details for the type order and a
 * notification detail screen for every other type.
 */
package com.jalmeno.aione.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.adapters.NotificationAdapter;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.room.Notification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the signed-in user's notifications. On open and on swipe-to-refresh the list is emptied and
 * every page is fetched one after another; the rows are drawn once an empty page arrives or a page
 * fails.
 */
public class NotificationActivity extends AppCompatActivity {

    private String TAG = this.getClass().getSimpleName();

    /**
     * Shown only when loading ends with no rows, whether the last page came back empty or a
     * request failed.
     */
    private TextView errorTextView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Given to the adapter and indexed by the tap callback. It is cleared when page 1 is requested
     * and appended to by each page after that.
     */
    private ArrayList<Notification> allItems;
    private NotificationAdapter adapter;

    private SharedPreferences sharedPreferences;
    private SimpleInterface anInterface = new SimpleInterface() {
        @Override
        public void didTap(int position) {

            // The adapter position is used directly as an index into allItems.
            Notification notification = allItems.get(position);
            // For order notifications, typeId is passed as the order id. Every other type opens
            // the detail screen with the fields copied from the row.
            if (notification.getType().equals("order")) {

                //open the order activity
                Intent intent = new Intent(NotificationActivity.this, OrderDetailsActivity.class);
                intent.putExtra("id", notification.getTypeId());
                intent.putExtra("favorite", false);
                startActivity(intent);
            } else {

                //start notification detail activity
                Intent intent = new Intent(NotificationActivity.this, NotificationDetailActivity.class);
                intent.putExtra("id", notification.getId());
                intent.putExtra("title", notification.getTitle());
                intent.putExtra("body", notification.getBody());
                intent.putExtra("date", notification.getDate());
                intent.putExtra("image", notification.getImage());
                startActivity(intent);
            }
        }

        @Override
        public void didTapAdd(int position) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupRecycler must run before setupSwipeRefreshLayout. The latter posts the first load,
        // which clears allItems and notifies the adapter that setupRecycler creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        //setup toolbar for this activity
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Set after setSupportActionBar so the back arrow shows this drawable; its taps arrive in
        // onOptionsItemSelected as android.R.id.home.
        toolbar.setNavigationIcon(R.drawable.ic_back);

        //get shared preferences for the device
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //setup recycler view
        recyclerView = findViewById(R.id.recyclerView);
        setupRecycler();

        //setup swipe to refresh layout
        setupSwipeRefreshLayout();
    }

    /**
     * swipe refresh layout
     */
    private void setupSwipeRefreshLayout() {
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        errorTextView = findViewById(R.id.errorTextView);

        //set implementation for the on refresh listener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                sendNotificationRequest(1);
            }
        });

        //colors
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //load the first page once the layout is ready
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                sendNotificationRequest(1);
            }
        });
    }

    /**
     * setup the recycler view for notifications
     */
    private void setupRecycler() {

        //set recycler view parameters
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        //setup adapter
        allItems = new ArrayList<>();
        adapter = new NotificationAdapter(this, allItems, anInterface);

        //assign layout
        recyclerView.setLayoutManager(layoutManager);

        //some default animations
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        //assign adapter
        recyclerView.setAdapter(adapter);
    }

    /**
     * handle the toolbar back button
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // onBackPressed closes this screen. The item is still passed on to the super call
                // afterwards.
                onBackPressed();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages are chained, so each non-empty page requests currentPage plus one from inside its
     * callback and pages load one at a time. Example: if pages 1 and 2 hold 100 and 30 items and
     * page 3 is empty, three requests are made and 130 rows are drawn after the third.
     */
    private void sendNotificationRequest(int page) {
        Log.d(TAG, "sendNotificationRequest: starting notification request for page: " + page);

        //clear the array list if it's the first page, and drop its rows from the screen
        if (page == 1) {
            allItems.clear();
            adapter.notifyDataSetChanged();
        }

        //hide error text view and enable refresh animation
        errorTextView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        //access token
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        // Without a token nothing is requested. For page 1 the list was just cleared and the error
        // text hidden, so the screen stays empty with no message.
        if (accessToken.isEmpty()) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        //get request for the notifications
        AndroidNetworking.get("https://backend.example/api/v1/c/notifications")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("limit", "100")
                .addQueryParameter("synctime", "0")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);

                        //request was successful
                        try {
                            // A missing required key throws JSONException. Items already added
                            // from this response stay in allItems and are drawn, but the remaining
                            // items and later pages are not requested.
                            JSONObject payload = response.getJSONObject("payload");
                            String currentPage = payload.getString("currentPage");
                            JSONArray array = payload.getJSONArray("data");

                            int size = array.length();

                            if (size > 0) {
                                for (int i = 0; i < size; i++) {

                                    //current JSON object
                                    JSONObject object = array.getJSONObject(i);

                                    String id = object.getString("id");
                                    String title = object.getString("title");
                                    String body = object.getString("body");
                                    String type = object.getString("type");
                                    String typeId = object.getString("typeId");
                                    String date = object.getString("date");
                                    // These defaults remain when the data object is missing:
                                    // dataString is empty, dataObject is an empty object and image
                                    // is empty.
                                    String dataString = "";
                                    JSONObject dataObject = new JSONObject();
                                    String image = "";

                                    // The three steps run in order. If data exists but has no
                                    // image, dataString and dataObject keep the values already
                                    // read and only image falls back to empty.
                                    try {
                                        dataString = object.getJSONObject("data").toString();
                                        dataObject = object.getJSONObject("data");
                                        image = dataObject.getString("image");
                                    } catch (Exception e) {
                                        //no data object or no image
                                        image = "";
                                    }

                                    // userId is read after the optional block and is required; if
                                    // it is missing, the JSONException ends this load.
                                    String userId = object.getString("userId");

                                    //create a new notification object
                                    Notification notification = new Notification(id, title, body, type, typeId, date, userId, dataString);
                                    notification.setDataObject(dataObject);
                                    notification.setImage(image);

                                    allItems.add(notification);
                                }
                                // The next page number comes from the server's currentPage, not
                                // from the page argument; for example, currentPage "2" requests
                                // page 3. Rows added so far are not redrawn until the chain ends.
                                sendNotificationRequest(Integer.parseInt(currentPage) + 1);
                            } else {

                                //show error text view if the list is empty
                                if (allItems.size() == 0) {
                                    errorTextView.setVisibility(View.VISIBLE);
                                } else {
                                    errorTextView.setVisibility(View.GONE);
                                }

                                //stop refresh animation and reload data
                                swipeRefreshLayout.setRefreshing(false);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(TAG, "onError: " + anError.getErrorDetail());
                        Log.d(TAG, "onError: " + anError.getErrorBody());
                        Log.d(TAG, "onError: " + anError.getErrorCode());

                        anError.printStackTrace();

                        //show error text view if the list is empty
                        if (allItems.size() == 0) {
                            errorTextView.setVisibility(View.VISIBLE);
                        } else {
                            errorTextView.setVisibility(View.GONE);
                        }

                        //stop refresh animation and draw the pages that did arrive
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
