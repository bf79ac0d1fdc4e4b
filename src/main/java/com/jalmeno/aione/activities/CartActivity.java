package com.jalmeno.aione.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.adapters.CartAdapter;
import com.jalmeno.aione.adapters.OrderTypeAdapter;
import com.jalmeno.aione.fragments.dialogs.AddToCartDialogFragment;
import com.jalmeno.aione.fragments.dialogs.CartDeliverySheetDialogFragment;
import com.jalmeno.aione.fragments.dialogs.CartPickupSheetDialogFragment;
import com.jalmeno.aione.fragments.dialogs.DeleteDialogFragment;
import com.jalmeno.aione.helpers.Constants;
import com.jalmeno.aione.helpers.CustomAlertDialogBuilder;
import com.jalmeno.aione.interfaces.BasicInterface;
import com.jalmeno.aione.interfaces.QuantityInterface;
import com.jalmeno.aione.models.OrderType;
import com.jalmeno.aione.room.CartProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cart of one store (extra "id"). Rows are edited through AddToCartDialogFragment and removed
 * through DeleteDialogFragment; an order type opens the pickup or delivery sheet, whose callback
 * submits the order and leads to the Orders tab.
 */
public class CartActivity extends AppCompatActivity implements QuantityInterface, BasicInterface,
        AddToCartDialogFragment.OnFragmentInteractionListener, DeleteDialogFragment.OnFragmentInteractionListener,
        CartPickupSheetDialogFragment.OnFragmentInteractionListener, CartDeliverySheetDialogFragment.OnFragmentInteractionListener {

    private final String TAG = getClass().getSimpleName();

    private SharedPreferences sharedPreferences;
    private ConstraintLayout progressLayout;
    private TextView errorTextView, totalTextView, quantityTextView;
    private RecyclerView orderTypeRecyclerView;

    private String storeId;
    private String total = "0", quantity = "0", storeAddress = "", storeImage = "";

    private ArrayList<CartProduct> items = new ArrayList<>();
    private CartAdapter adapter;
    private ArrayList<OrderType> orderTypes = new ArrayList<>(Arrays.asList(
            new OrderType(Constants.STORE_SERVICE_DELIVERY, "Delivery"),
            new OrderType(Constants.STORE_SERVICE_IN_STORE_PICKUP, "In-store pickup"),
            new OrderType(Constants.STORE_SERVICE_CURBSIDE_PICKUP, "Curbside pickup")));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        storeId = getIntent().getStringExtra("id");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        progressLayout = findViewById(R.id.progressLayout);
        errorTextView = findViewById(R.id.errorTextView);
        totalTextView = findViewById(R.id.totalTextView);
        quantityTextView = findViewById(R.id.quantityTextView);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new CartAdapter(this, items, this);
        recyclerView.setAdapter(adapter);

        orderTypeRecyclerView = findViewById(R.id.orderTypeRecyclerView);
        orderTypeRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        orderTypeRecyclerView.setAdapter(new OrderTypeAdapter(this, orderTypes, this));

        sendGetCartRequest();
    }

    private void showProgress(boolean show) {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the items, the cart's total and quantity and the store's address and image, and
     * shows the empty state when there are no items.
     */
    private void sendGetCartRequest() {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) return;
        showProgress(true);
        errorTextView.setVisibility(View.GONE);

        AndroidNetworking.get(Constants.URL_CART)
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", storeId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        items.clear();
                        try {
                            JSONObject payload = response.getJSONObject("payload");
                            JSONArray array = payload.getJSONArray("items");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                items.add(new CartProduct(object.getString("productId"), object.getString("productName"),
                                        object.getString("productPackage"), object.getString("wholesaler"),
                                        object.getString("price"), object.getString("quantity"),
                                        object.getString("total"), object.getString("productImage"), true));
                            }
                            total = payload.getString("total");
                            quantity = payload.getString("quantity");
                            storeAddress = String.format("%s %s", payload.getString("storeStreet"), payload.getString("storeCity"));
                            storeImage = payload.getString("storeImage");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        totalTextView.setText(String.format("SRD %s", total));
                        quantityTextView.setText(String.format("Qty: %s", quantity));
                        errorTextView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        orderTypeRecyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        showProgress(false);
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        errorTextView.setVisibility(View.VISIBLE);
                        orderTypeRecyclerView.setVisibility(View.GONE);
                        showProgress(false);
                    }
                });
    }

    /**
     * Posts {"order": order} to the submit url of the chosen order type.
     */
    private void sendOrderRequest(String url, Map<String, Object> order) {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) return;
        showProgress(true);

        Map<String, Object> map = new HashMap<>();
        map.put("order", order);
        Log.d(TAG, "sendOrderRequest: " + url + " map: " + map);

        AndroidNetworking.post(url)
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", storeId)
                .addJSONObjectBody(new JSONObject(map))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        showProgress(false);
                        try {
                            showMessage(response.getString("message"), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        showProgress(false);
                        String errorDescription = "Failed with error: " + error.getLocalizedMessage();
                        try {
                            errorDescription = new JSONObject(error.getErrorBody()).getString("error_description");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showMessage(errorDescription, false);
                    }
                });
    }

    /**
     * With openOrders true, OK opens the Orders tab in a new task and closes the cart.
     */
    private void showMessage(String message, final boolean openOrders) {
        new CustomAlertDialogBuilder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (openOrders) {
                            Intent intent = new Intent(CartActivity.this, MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("fragment", 1);
                            intent.putExtras(bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .show();
    }

    @Override
    public void didTapEdit(int position) {
        CartProduct product = items.get(position);
        AddToCartDialogFragment.newInstance(storeId, product.getId(), product.getName(), product.getPrice(),
                product.getPackaging(), position, product.getQuantity(), AddToCartDialogFragment.TYPE_EDIT,
                product.getImageURL()).show(getSupportFragmentManager(), "add_to_cart_dialog");
    }

    @Override
    public void didTapDelete(int position) {
        CartProduct product = items.get(position);
        DeleteDialogFragment.newInstance(storeId, product.getId(), product.getPrice(),
                product.getName() + " " + product.getPackaging(), position).show(getSupportFragmentManager(), "delete_dialog");
    }

    @Override
    public void didUpdateCart(int index, String quantity, String uid) {
        sendGetCartRequest();
    }

    @Override
    public void didDelete(int index) {
        sendGetCartRequest();
    }

    @Override
    public void didTap(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        OrderType type = orderTypes.get(position);
        if (type.getType().equals(Constants.STORE_SERVICE_DELIVERY)) {
            CartDeliverySheetDialogFragment.newInstance(storeId, total, quantity, "", type, storeAddress, storeImage)
                    .show(getSupportFragmentManager(), "cart_delivery_sheet");
        } else {
            CartPickupSheetDialogFragment.newInstance(storeId, total, quantity, "", null, type)
                    .show(getSupportFragmentManager(), "cart_pickup_sheet");
        }
    }

    @Override
    public void didOrderFromStore(String comment, Date date, OrderType orderType) {
        Map<String, Object> order = new HashMap<>();
        order.put("comment", comment);
        order.put("pickupTime", new SimpleDateFormat("HH:mm", Locale.US).format(date));
        sendOrderRequest(orderType.getType().equals(Constants.STORE_SERVICE_CURBSIDE_PICKUP)
                ? Constants.URL_SUBMIT_ORDER_CURBSIDE_PICKUP : Constants.URL_SUBMIT_ORDER_IN_STORE_PICKUP, order);
    }

    @Override
    public void didOrderDelivery(String address, Date deliveryDate, String latitude, String longitude, String amount, String comment, OrderType orderType) {
        Map<String, Object> order = new HashMap<>();
        order.put("comment", comment);
        order.put("deliveryDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(deliveryDate));
        order.put("deliveryAddress", address);
        order.put("deliveryLatitude", latitude);
        order.put("deliveryLongitude", longitude);
        order.put("amount", amount);
        sendOrderRequest(Constants.URL_SUBMIT_ORDER_DELIVERY, order);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
