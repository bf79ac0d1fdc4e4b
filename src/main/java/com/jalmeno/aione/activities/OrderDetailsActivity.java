/*
 * Shows one order loaded from the server and lets the user act on it: pay, cancel, re-order, mark
 * it as a favorite, signal curbside arrival and contact the store. onCreate binds the views and
 * listeners. Each onResume copies the "id" extra into orderId and calls sendOrderDetailRequest,
 * which builds store and order from the response and then runs updateUI, updateOrderUI (which ends
 * with flowHandler and showDetails) and the product adapter refresh. The dialog fragments opened
 * here report back through the callback methods at the end of the class, which either send a
 * payment request or change order locally and redraw it. The fields store, order and orderId are
 * shared by every handler, and the favorite and status buttons do nothing while order is still
 * null.
 */
package com.jalmeno.aione.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.AiOneApplication;
import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.adapters.ContactSpinnerAdapter;
import com.jalmeno.aione.adapters.OrderDetailedProductAdapter;
import com.jalmeno.aione.fragments.dialogs.ArrivalDialogFragment;
import com.jalmeno.aione.fragments.dialogs.OrderBottomSheetDialogFragment;
import com.jalmeno.aione.fragments.dialogs.ReOrderDialogFragment;
import com.jalmeno.aione.fragments.dialogs.WirePayDialogFragment;
import com.jalmeno.aione.helpers.CustomAlertDialogBuilder;
import com.jalmeno.aione.helpers.PaymentTransaction;
import com.jalmeno.aione.interfaces.SimpleInterface;
import com.jalmeno.aione.models.PaymentMethod;
import com.jalmeno.aione.room.CartProduct;
import com.jalmeno.aione.room.ContactItem;
import com.jalmeno.aione.room.Order;
import com.jalmeno.aione.room.Store;
import com.bumptech.glide.Glide;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.muddzdev.styleabletoast.StyleableToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends AppCompatActivity implements OrderBottomSheetDialogFragment.OnFragmentInteractionListener, ReOrderDialogFragment.OnFragmentInteractionListener, ArrivalDialogFragment.OnFragmentInteractionListener, WirePayDialogFragment.OnFragmentInteractionListener {

    /**
     * The log tag is the runtime class's simple name, so every Log.d line in this class carries
     * that name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Order status values as they arrive in the payload's status field. updateOrderUI compares
     * against these fields, while flowHandler matches the same strings as literals, so a new
     * status has to be added in both places.
     */
    private final String ORDER_SUBMITTED = "submitted";
    private final String ORDER_IN_PROCESS = "in_process";
    private final String ORDER_READY = "ready";
    private final String ORDER_PICKED_UP = "picked_up";
    private final String ORDER_NOT_PICKED_UP = "not_picked_up";
    private final String ORDER_CANCELED = "canceled";
    private final String ORDER_DECLINED = "declined";
    private final String ORDER_DELIVERED = "delivered";
    private final String ORDER_NOT_DELIVERED = "not_delivered";

    /**
     * Payment status and type values compared with order.getPaymentStatus() and getPaymentType().
     * In both the status button's click listener and the payment response, PAYMENT_TYPE_UNI5PAY
     * together with PAYMENT_STATUS_PENDING is the one pair that opens the wire-pay dialog.
     */
    private String PAYMENT_STATUS_COMPLETE = "payment_complete";
    private String PAYMENT_STATUS_FAILED = "payment_failed";
    private String PAYMENT_STATUS_PENDING = "payment_pending";
    private String PAYMENT_STATUS_NONE = "payment_none";
    private String PAYMENT_STATUS_IN_STORE = "payment_in_store";
    private String PAYMENT_STATUS_ON_DELIVERY = "payment_on_delivery";
    private String PAYMENT_STATUS_ON_PICKUP = "payment_on_pickup";
    private String PAYMENT_TYPE_IN_STORE = "in_store";
    private String PAYMENT_TYPE_ON_PICKUP = "pickup";
    /**
     * This has the same text as ORDER_TYPE_DELIVERY but is compared with the payment type, not the
     * order type.
     */
    private String PAYMENT_TYPE_ON_DELIVERY = "delivery";
    private String PAYMENT_TYPE_MOPE = "mope";
    private String PAYMENT_TYPE_UNI5PAY = "uni5pay";

    /**
     * Order type values from the payload's orderType. They are final fields with literal
     * initializers, so they are constant expressions that a switch case label accepts; the
     * non-final PAYMENT_ fields could not be used as case labels.
     */
    private final String ORDER_TYPE_IN_STORE_PICKUP = "in_store_pickup";
    private final String ORDER_TYPE_DELIVERY= "delivery";
    private final String ORDER_TYPE_CURBSIDE_PICKUP = "curbside_pickup";

    // Layouts
    private ConstraintLayout progressLayout, storeLayout, orderLayout, amountLayout, showLayout;

    // Store
    private TextView storeName, storeAddress, pickupTimeTextView, pickupTime2TextView;
    private RatingBar storeRating;
    private ImageView imageView, showImageView;
    private Spinner contactSpinner;

    // Order info
    private TextView orderStatus, totalTextView, orderNumber, toolbarTextView, orderTypeTextView, orderType2TextView, total2TextView, quantityTextView, textView27, deliveryLocationTextView, textView29, textView28, textView18, textView5, commentTextView;
    /**
     * statusButton works as the payment button. updateOrderUI sets its text, background and
     * enabled state, and its click opens either the wire-pay dialog or the payment method sheet.
     */
    private Button statusButton, placeOrderButton, arrivalButton, showButton, cancelButton;
    private ImageButton favoriteImageButton;

    // Product list
    private RecyclerView recyclerView;
    /**
     * This list is shared with the adapter. sendOrderDetailRequest clears and refills the same
     * instance and then notifies the adapter, so it must never be replaced by a new list.
     */
    private ArrayList<CartProduct> products;
    private OrderDetailedProductAdapter adapter;
    private ProgressBar favoriteProgressBar;

    private TextView showTextView;
    /**
     * store is null until the first detail response has been parsed. makeWhatsAppCall and the
     * contact listener check for null; makePhoneCall depends on its caller having checked, and
     * didReOrder reads store.getId() from it.
     */
    private Store store;
    /**
     * order is rebuilt from scratch on every detail response. The payment, cancel, favorite and
     * arrival handlers change it in place and redraw with updateOrderUI rather than fetching it
     * again.
     */
    private Order order;


    /**
     * These tap callbacks are handed to the product adapter. Both bodies are empty, so the
     * activity itself takes no action when an order item is tapped.
     */
    SimpleInterface anInterface = new SimpleInterface() {
        @Override
        public void didTap(int position) {

        }

        @Override
        public void didTapAdd(int position) {

        }
    };

    private SharedPreferences sharedPreferences;
    /**
     * orderId stays empty until onPause or onResume copies the "id" intent extra into it. It is
     * the id path parameter of every request and the argument of the arrival and re-order dialogs,
     * and the arrival button will not open its dialog while it is empty.
     */
    private String orderId = "";
    /**
     * showing is true while showLayout, the full detail panel, is open. showDetails flips it on
     * every call, and updateOrderUI calls showDetails at its end, so the first load collapses the
     * panel and every later redraw flips it again.
     */
    private boolean showing = true;


    /**
     * Swaps the favorite button with its progress bar. INVISIBLE rather than GONE keeps both views
     * in the layout, so the header does not shift while a request runs. Calling it with false also
     * brings the button back after a redraw or a finished request.
     */
    private void showFavoriteProgress(boolean show){
        favoriteImageButton.setVisibility(show ? View.INVISIBLE: View.VISIBLE);
        favoriteProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        // With ADJUST_PAN the window pans rather than resizes when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so the up arrow reaches onOptionsItemSelected as
        // android.R.id.home. The built-in title is turned off because toolbarTextView shows the
        // title text.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);


        // The default preferences hold ACCESS_TOKEN. Each request method reads it again at send
        // time and sends nothing when it is empty.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        arrivalButton = findViewById(R.id.arrivalButton);
        // The button starts hidden. Only the curbside branch of updateOrderUI shows it, for a
        // ready order whose payment status is anything other than PAYMENT_STATUS_NONE.
        arrivalButton.setVisibility(View.GONE);
        arrivalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // orderId is filled in during onPause or onResume, so a tap before that would open
                // the dialog with no order to signal; a toast is shown instead.
                if(orderId.isEmpty()){
                    StyleableToast.makeText(OrderDetailsActivity.this, "Error: Order ID is empty", Toast.LENGTH_LONG,R.style.mytoast) .show();
                    return;
                }
                ArrivalDialogFragment dialogFragment = ArrivalDialogFragment.newInstance(orderId);
                dialogFragment.show(getSupportFragmentManager(), "arrival_fragment");
            }
        });
        textView29 = findViewById(R.id.textView29);
        deliveryLocationTextView = findViewById(R.id.deliveryLocationTextView);
        textView28 = findViewById(R.id.textView28);
        textView18 = findViewById(R.id.textView18);
        textView27 = findViewById(R.id.textView27);
        showButton = findViewById(R.id.showButton);
        showTextView = findViewById(R.id.showTextView);
        showImageView = findViewById(R.id.showImageView);
        orderTypeTextView = findViewById(R.id.orderTypeTextView);
        orderType2TextView = findViewById(R.id.textView21);
        textView5 = findViewById(R.id.textView5);
        showLayout = findViewById(R.id.shownLayout);
        total2TextView = findViewById(R.id.total2TextView);
        quantityTextView = findViewById(R.id.quantityTextView);
        pickupTime2TextView = findViewById(R.id.pickup2TextView);
        commentTextView = findViewById(R.id.commentTextView);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the compact summary and the full detail panel; see the
                // showing field.
                showDetails();
            }
        });
        favoriteProgressBar = findViewById(R.id.favoriteProgressBar);
        favoriteImageButton = findViewById(R.id.favoriteButton);
        favoriteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be marked before the order has loaded.
                if (order == null) {
                    return;
                }
                // The progress bar takes the button's place until the request answers. A
                // successful response that carries a message, or an error, calls
                // showFavoriteProgress(false) to bring the button back.
                showFavoriteProgress(true);
                sendFavouriteRequest();
            }
        });
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Canceling asks for confirmation first. Only the positive button starts the
                // request; the negative one just dismisses the dialog.
                new CustomAlertDialogBuilder(OrderDetailsActivity.this)
                        .setMessage("Are you sure you want to cancel?")
                        .setPositiveButton("Yes, cancel order",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Content is hidden while the cancel runs. The OK button
                                        // of the response dialog, or a failed request, restores it.
                                        progressLayout.setVisibility(View.VISIBLE);
                                        amountLayout.setVisibility(View.GONE);
                                        orderLayout.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.GONE);
                                        favoriteImageButton.setVisibility(View.GONE);
                                        favoriteProgressBar.setVisibility(View.GONE);
                                        sendOrderCancelRequest();

                                    }
                                })
                        .setNegativeButton("No, back",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        });

        // The order of these calls matters. findElements binds contactSpinner and the layouts that
        // setupSpinners and showProgress need, and setupRecycler creates recyclerView, products
        // and adapter before onResume can start a request whose response uses them.
        findElements();
        setupSpinners();
        setupRecycler();
    }

    /**
     * Switches between the progress layout and the four content areas. The favorite button and its
     * progress bar are left alone, so callers that need those hidden or restored set them
     * themselves.
     */
    private void showProgress(boolean show) {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        storeLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        orderLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        amountLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the enabled flag of the installed app, so a package that is installed but disabled
     * counts as not installed. A package the manager cannot find raises NameNotFoundException,
     * which is turned into false.
     */
    public boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packagename, 0).enabled;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a chat with the store's whatsapp number when the app named by the com.whatsapp package
     * string is installed and enabled. Otherwise it opens that app's store listing. It returns at
     * once while store has not loaded.
     */
    private void makeWhatsAppCall() {
        if(store == null) return;
        boolean installed =isPackageInstalled("com.whatsapp", getPackageManager());
        if(installed) {
            Log.d(TAG, "makeWhatsAppCall: is installed");
            String whatsapp = store.getWhatsapp();
            Log.d(TAG, "makeWhatsAppCall: formatted number: "  +whatsapp);
            try {
                Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                // The constructor's ACTION_MAIN is replaced by setAction, so the result is an
                // explicit ACTION_SEND of empty plain text to the Conversation component, and
                // setPackage limits it to that app.
                sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                // The jid is the stored number with the chat domain suffix appended; for example,
                // a number 12345 becomes 12345 followed by that suffix. The number is not
                // reformatted, so it must already be in the form the app expects.
                sendIntent.putExtra("jid", whatsapp + "@s.whatsapp.net");
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);
                Log.d(TAG, "makeWhatsAppCall: has started activityt");
            } catch (Exception e) {
                StyleableToast.makeText(this, "Error\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG,R.style.mytoast) .show();
            }
        } else{
            Log.d(TAG, "makeWhatsAppCall: is not installed");
            String packageName = "com.whatsapp";
            try {
                // A market: URI opens a store app. When no activity handles that scheme, the same
                // listing is opened as a web page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    /**
     * ACTION_CALL dials at once and needs the CALL_PHONE runtime permission. Without it,
     * getPhonePermissions asks for the permission and, once it is granted, calls this method
     * again, which then passes the check. store must not be null; the contact listener checks that
     * before calling.
     */
    private void makePhoneCall() {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + store.getPhone()));
        if (ActivityCompat.checkSelfPermission(OrderDetailsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "makePhoneCall: permission not granted");
            getPhonePermissions();
            return;
        }
        Log.d(TAG, "makePhoneCall: startPhoneCall");
        startActivity(callIntent);
    }

    /**
     * Dexter shows the system permission prompt, and only the granted case continues to the call.
     * The denied and rationale callbacks are empty, so in those cases no call is made and the user
     * sees no message.
     */
    private void getPhonePermissions(){
        Dexter.withActivity(OrderDetailsActivity.this)
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        makePhoneCall();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                    }
                }).check();
    }

    /**
     * contacts and contactListener are field initializers, so they already exist when onCreate
     * reaches this method. Position 0 of contacts is the "Contact Store" header entry.
     */
    private void setupSpinners(){
        ContactSpinnerAdapter contactSpinnerAdapter = new ContactSpinnerAdapter(this, contacts, R.layout.spinner_item_contact);
        contactSpinner.setAdapter(contactSpinnerAdapter);
        // The selection is set to 0 before the listener is attached, so this call is not delivered
        // as a pick. If the spinner still reports position 0 later, the listener ignores it apart
        // from resetting to 0.
        contactSpinner.setSelection(0, false);
        contactSpinner.setOnItemSelectedListener(contactListener);
    }

    /**
     * Binds the rest of the views. The two button listeners set up here read order and orderId
     * when tapped, not when bound, so they always see the latest loaded order.
     */
    private void findElements() {
        storeLayout = findViewById(R.id.storeContainer);
        progressLayout = findViewById(R.id.progressLayout);
        orderLayout = findViewById(R.id.orderLayout);
        amountLayout = findViewById(R.id.amountLayout);
        imageView = findViewById(R.id.storeImageView);
        storeName = findViewById(R.id.textViewName);
        storeRating = findViewById(R.id.ratingBar);
        storeAddress = findViewById(R.id.textViewAddress);
        contactSpinner = findViewById(R.id.contactSpinner);
        pickupTimeTextView = findViewById(R.id.pickupTextView);
        orderStatus = findViewById(R.id.statusTextView);
        totalTextView = findViewById(R.id.textViewTotal);
        orderNumber = findViewById(R.id.orderIdTextView);
        toolbarTextView = findViewById(R.id.toolbarTitle);
        statusButton = findViewById(R.id.paymentButton);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order == null) {
                    return;
                }

                String paymentType = order.getPaymentType();
                String paymentStatus = order.getPaymentStatus();

                // A pending Uni5Pay payment shows the wire transfer dialog
                if (paymentType.equals(PAYMENT_TYPE_UNI5PAY) && paymentStatus.equals(PAYMENT_STATUS_PENDING)) {
                    // The dialog gets the order id and the stored payment transaction. That
                    // transaction comes either from the detail response or from the latest payment
                    // response.
                    WirePayDialogFragment dialogFragment = WirePayDialogFragment.newInstance(order.getId(), order.getPaymentTransaction());
                    dialogFragment.show(OrderDetailsActivity.this.getSupportFragmentManager(), "wire_pay_dialog");
                } else {
                    // Otherwise let the user pick a payment method
                    OrderBottomSheetDialogFragment bottomSheetFragment = OrderBottomSheetDialogFragment.newInstance(order.getPaymentMethodArrayList());
                    bottomSheetFragment.show(OrderDetailsActivity.this.getSupportFragmentManager(), "payment_sheet");
                }


            }
        });
        placeOrderButton = findViewById(R.id.buttonPlaceOrder);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets orderId. This activity's part of re-ordering is didReOrder,
                // which needs store to be loaded.
                ReOrderDialogFragment dialogFragment = ReOrderDialogFragment.newInstance(orderId);
                dialogFragment.show(getSupportFragmentManager(), "re_order_dialog");
            }
        });
    }

    /**
     * Creates the empty product list and binds it to the adapter through a vertical
     * LinearLayoutManager. Because sendOrderDetailRequest later fills this same list instance,
     * notifyDataSetChanged is enough to show the new items.
     */
    private void setupRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        products = new ArrayList<>();
        adapter = new OrderDetailedProductAdapter(this, products, anInterface);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fills the store header from store and does nothing before the first response. The rating is
     * truncated with intValue, so the bar shows whole stars only.
     */
    private void updateUI() {
        if (store != null) {
            storeName.setText(store.getName());
            storeRating.setRating(store.getRating().intValue());
            storeAddress.setText(store.getAddress());
            // pickupTimeTextView gets the store's pickup text here. updateOrderUI runs right after
            // this in the response handler and overwrites it with the order date whenever that
            // date parses.
            pickupTimeTextView.setText(String.format("%s", store.getPickup()));
            // An empty image string shows the bundled placeholder. Any other value is loaded by
            // Glide into imageView with the application context, so the load is not tied to this
            // activity's lifecycle.
            if (store.getImage().isEmpty()) {
                imageView.setImageResource(R.drawable.unnamed);
            } else {
                Glide.with(AiOneApplication.getAppContext()).load(store.getImage()).into(imageView);
            }
        }
    }

    /**
     * Toggles between the compact summary (textView5, orderTypeTextView, totalTextView) and the
     * full showLayout panel, and relabels the toggle to match. With showing true the summary
     * appears and the panel hides; with false it is the reverse. Every call flips the state, so
     * calling it twice in one redraw leaves the panel where it was.
     */
    private void showDetails() {
        if (showing) {
            textView5.setVisibility(View.VISIBLE);
            orderTypeTextView.setVisibility(View.VISIBLE);
            totalTextView.setVisibility(View.VISIBLE);
            showLayout.setVisibility(View.GONE);
            showTextView.setText("View details");
            showImageView.setImageResource(R.drawable.ic_show_blue);
            showing = false;
        } else {
            textView5.setVisibility(View.GONE);
            orderTypeTextView.setVisibility(View.GONE);
            totalTextView.setVisibility(View.GONE);
            showLayout.setVisibility(View.VISIBLE);
            showTextView.setText("Hide details");
            showImageView.setImageResource(R.drawable.ic_hide_blue);
            showing = true;
        }
    }

    /**
     * Redraws every order-dependent view from order, which must already be set; only the arrival
     * part checks it for null. It runs after each detail response, after the cancel dialog's OK,
     * after a payment response and after an arrival update, and it ends with flowHandler for the
     * status label and showDetails, which flips the detail panel.
     */
    private void updateOrderUI() {
        if (order != null) {
            if (order.isCanSignalArrival()) {
                arrivalButton.setEnabled(true);
                arrivalButton.setBackgroundResource(R.drawable.element_gradient_order_button);
            } else {
                arrivalButton.setEnabled(false);
                arrivalButton.setBackgroundResource(R.drawable.element_rounded_button_grey);
            }
        }

        // createdAt is parsed as yyyy-MM-dd HH:mm:ss, and the same formatter is then switched to
        // MMM dd, so the label shows the month abbreviation and day in the device locale. A parse
        // failure is caught and printed, and the label keeps the text updateUI gave it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = sdf.parse(order.getDate());
            if (date != null) {
                sdf.applyPattern("MMM dd");
                String dateStr = sdf.format(date);
                pickupTimeTextView.setText(dateStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // UI elements
        toolbarTextView.setText(order.isFavorite() ? "Favorite details" : "Order details");
        favoriteImageButton.setImageResource(order.isFavorite() ? R.drawable.ic_favorite : R.drawable.ic_order_favorite_unselected);
        // The order number follows a # sign, for example nr 42 gives #42. Totals are the server's
        // strings with an SRD prefix and no number formatting; the ready and finished branches
        // below swap in the final values.
        orderNumber.setText(String.format("#%s", order.getOrderNr()));
        totalTextView.setText(String.format("SRD %s", order.getTotal()));
        total2TextView.setText(String.format("SRD %s", order.getTotal()));
        quantityTextView.setText(order.getQuantity());
        // The pickup time is shown with a trailing h, for example 14:00 becomes 14:00 h. For
        // delivery orders this is overwritten further down with the formatted delivery date.
        pickupTime2TextView.setText(String.format("%s h", order.getPickupTime()));
        commentTextView.setText(order.getComment());


        // Order type
        String orderType = order.getOrderType();
        String status = order.getStatus();
        // A switch on a String compares with equals, and orderType from getString is never null.
        // An orderType outside the three constants changes no label. Only the curbside case sets
        // arrivalButton's visibility; for the other types the button keeps its current visibility,
        // which is GONE from onCreate unless an earlier redraw showed it.
        switch (orderType){
            case ORDER_TYPE_IN_STORE_PICKUP:
                orderTypeTextView.setText("IN-STORE PICKUP");
                orderType2TextView.setText("IN-STORE PICKUP");
                break;
            case ORDER_TYPE_DELIVERY:
                orderTypeTextView.setText("DELIVERY");
                orderType2TextView.setText("DELIVERY");
                break;
            case ORDER_TYPE_CURBSIDE_PICKUP:
                orderTypeTextView.setText("CURBSIDE PICKUP");
                orderType2TextView.setText("CURBSIDE PICKUP");
                String paymentStatus = order.getPaymentStatus();
                // A curbside order gets the arrival button only when it is ready and some payment
                // status is recorded. Whether the button is enabled was already decided at the top
                // of this method from canSignalArrival.
                if(status.equals(ORDER_READY)){
                    if(paymentStatus.equals(PAYMENT_STATUS_NONE)){
                        arrivalButton.setVisibility(View.GONE);
                    } else{
                        arrivalButton.setVisibility(View.VISIBLE);
                    }
                }else {
                    arrivalButton.setVisibility(View.GONE);
                }
                break;
        }


        // Delivery orders replace the pick-up time row with the delivery date. The date is parsed
        // from yyyy-MM-dd HH:mm:ss and shown as dd MMM yyyy - HH:mm, that is day, month
        // abbreviation, year, then hours and minutes. If the date does not parse, the row label
        // and text stay as they were set above.
        if(orderType.equals(ORDER_TYPE_DELIVERY)){
            SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            try {
                Date date = inSdf.parse(order.getDeliveryDate());
                if(date != null){
                    SimpleDateFormat outSdf = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.getDefault());
                    textView27.setText(R.string.delivery_date);
                    pickupTime2TextView.setText(outSdf.format(date));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            deliveryLocationTextView.setTextColor(getResources().getColor(R.color.delivery_address_color));
            deliveryLocationTextView.setText(order.getDeliveryAddress());
        } else{
            // Orders that are not deliveries hide the delivery location and its label textView29.
            deliveryLocationTextView.setVisibility(View.GONE);
            textView29.setVisibility(View.GONE);
            // While the order is submitted or in process the time is a preference, so the label
            // reads preferred pick-up time; in any later status it reads plain pick-up time.
            if( status.equals(ORDER_SUBMITTED) || status.equals(ORDER_IN_PROCESS)){
                textView27.setText("Preferred pick-up time");
            } else{
                textView27.setText("Pick-up time");
            }
        }

        // Status
        if (status.equals(ORDER_SUBMITTED) || status.equals(ORDER_IN_PROCESS) || status.equals(ORDER_READY)) {
            // In progress or ready
            statusButton.setEnabled(false);
            // An open order shows a disabled status button in the in-store style and no re-order
            // button, and cancel is offered. The status button's text is set only in the ready
            // branch, so submitted and in-process orders keep whatever text the button already
            // had.
            statusButton.setVisibility(View.VISIBLE);
            statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_in_store);
            placeOrderButton.setVisibility(View.GONE);

            textView28.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            textView18.setVisibility(View.VISIBLE);

            // Once the order is ready, totals and quantity switch to the final values, and the
            // payment type and status choose how the button looks. A payment type that matches no
            // branch keeps the open-order state set just above: the button stays disabled and
            // cancel stays visible.
            if (status.equals(ORDER_READY)) {
                String paymentType = order.getPaymentType();
                String paymentStatus = order.getPaymentStatus();
                totalTextView.setText(String.format("SRD %s", order.getFinalTotal()));
                total2TextView.setText(String.format("SRD %s", order.getFinalTotal()));
                quantityTextView.setText(order.getFinalQuantity());

                // An empty payment type means none has been chosen yet, so PAY NOW is enabled and
                // tapping it opens the payment method sheet; cancel stays available.
                if(paymentType.isEmpty()){
                    statusButton.setEnabled(true);
                    statusButton.setText("PAY NOW");
                    statusButton.setBackgroundResource(R.drawable.element_gradient_order_button);
                    statusButton.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                    cancelButton.setVisibility(View.VISIBLE);
                    textView18.setVisibility(View.VISIBLE);
                } else if (paymentType.equals(PAYMENT_TYPE_IN_STORE)) {
                    statusButton.setEnabled(false);
                    statusButton.setText("IN-STORE");
                    statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_in_store);
                    statusButton.setTextColor(Color.WHITE);
                    cancelButton.setVisibility(View.GONE);
                    textView18.setVisibility(View.GONE);
                    textView28.setVisibility(View.VISIBLE);
                } else if (paymentType.equals(PAYMENT_TYPE_MOPE)) {
                    // Check payment status
                    if (paymentStatus.equals(PAYMENT_STATUS_NONE)) {
                        // For mope, the payment status decides. Only PAYMENT_STATUS_NONE leaves
                        // the button enabled and cancel offered; paid, in-store, failed and
                        // pending all disable the button and hide cancel. A status outside these
                        // five keeps the defaults set above.
                        statusButton.setEnabled(true);
                        statusButton.setText("PAY NOW");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button);
                        statusButton.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                        cancelButton.setVisibility(View.VISIBLE);
                        textView18.setVisibility(View.VISIBLE);

                    } else if (paymentStatus.equals(PAYMENT_STATUS_COMPLETE)) {
                        statusButton.setEnabled(false);
                        statusButton.setText("PAID");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_paid);
                        statusButton.setTextColor(Color.WHITE);
                        cancelButton.setVisibility(View.GONE);
                        textView18.setVisibility(View.GONE);
                        textView28.setVisibility(View.VISIBLE);
                    } else if (paymentStatus.equals(PAYMENT_STATUS_IN_STORE)) {
                        statusButton.setEnabled(false);
                        statusButton.setText("IN-STORE");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_in_store);
                        statusButton.setTextColor(Color.WHITE);
                        cancelButton.setVisibility(View.GONE);
                        textView18.setVisibility(View.GONE);
                        textView28.setVisibility(View.VISIBLE);
                    } else if (paymentStatus.equals(PAYMENT_STATUS_FAILED)) {
                        statusButton.setEnabled(false);
                        statusButton.setText("FAILED");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_failed);
                        statusButton.setTextColor(Color.WHITE);
                        cancelButton.setVisibility(View.GONE);
                        textView18.setVisibility(View.GONE);
                        textView28.setVisibility(View.VISIBLE);
                    } else if (paymentStatus.equals(PAYMENT_STATUS_PENDING)) {
                        statusButton.setEnabled(false);
                        statusButton.setText("PENDING");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_in_store);
                        statusButton.setTextColor(Color.WHITE);
                        cancelButton.setVisibility(View.GONE);
                        textView18.setVisibility(View.GONE);
                        textView28.setVisibility(View.VISIBLE);
                    }
                } else if (paymentType.equals(PAYMENT_TYPE_UNI5PAY)) {
                    // Check payment status
                    if (paymentStatus.equals(PAYMENT_STATUS_NONE)) {
                        // Uni5pay uses the same rules as mope except for the pending case below.
                        statusButton.setEnabled(true);
                        statusButton.setText("PAY NOW");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button);
                        statusButton.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                        cancelButton.setVisibility(View.VISIBLE);
                        textView18.setVisibility(View.VISIBLE);

                    } else if (paymentStatus.equals(PAYMENT_STATUS_COMPLETE)) {
                        statusButton.setEnabled(false);
                        statusButton.setText("PAID");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_paid);
                        statusButton.setTextColor(Color.WHITE);
                        cancelButton.setVisibility(View.GONE);
                        textView18.setVisibility(View.GONE);
                        textView28.setVisibility(View.VISIBLE);
                    } else if (paymentStatus.equals(PAYMENT_STATUS_IN_STORE)) {
                        statusButton.setEnabled(false);
                        statusButton.setText("IN-STORE");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_in_store);
                        statusButton.setTextColor(Color.WHITE);
                        cancelButton.setVisibility(View.GONE);
                        textView18.setVisibility(View.GONE);
                        textView28.setVisibility(View.VISIBLE);
                    } else if (paymentStatus.equals(PAYMENT_STATUS_FAILED)) {
                        statusButton.setEnabled(false);
                        statusButton.setText("FAILED");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_failed);
                        statusButton.setTextColor(Color.WHITE);
                        cancelButton.setVisibility(View.GONE);
                        textView18.setVisibility(View.GONE);
                        textView28.setVisibility(View.VISIBLE);
                    } else if (paymentStatus.equals(PAYMENT_STATUS_PENDING)) {
                        // Unlike mope, a pending uni5pay payment keeps the button enabled. Its
                        // click listener in findElements then opens WirePayDialogFragment with the
                        // stored transaction.
                        statusButton.setEnabled(true);
                        statusButton.setText("PENDING");
                        statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_in_store);
                        statusButton.setTextColor(Color.WHITE);
                        cancelButton.setVisibility(View.GONE);
                        textView18.setVisibility(View.GONE);
                        textView28.setVisibility(View.VISIBLE);
                    }
                } else if (paymentType.equals(PAYMENT_TYPE_ON_PICKUP)) {
                    // Pay on pickup
                    statusButton.setEnabled(false);
                    // Paying on pickup or on delivery settles nothing in the app: the button is
                    // disabled, labeled accordingly, and cancel is hidden.
                    statusButton.setText("ON PICKUP");
                    statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_in_store);
                    statusButton.setTextColor(Color.WHITE);
                    cancelButton.setVisibility(View.GONE);
                    textView18.setVisibility(View.GONE);
                    textView28.setVisibility(View.VISIBLE);
                } else if(paymentType.equals(PAYMENT_TYPE_ON_DELIVERY)) {
                    // Pay on delivery
                    statusButton.setEnabled(false);
                    statusButton.setText("ON DELIVERY");
                    statusButton.setBackgroundResource(R.drawable.element_gradient_order_button_in_store);
                    statusButton.setTextColor(Color.WHITE);
                    cancelButton.setVisibility(View.GONE);
                    textView18.setVisibility(View.GONE);
                    textView28.setVisibility(View.VISIBLE);
                }



            }

        } else if(status.equals(ORDER_PICKED_UP) || status.equals(ORDER_NOT_PICKED_UP) || status.equals(ORDER_DECLINED) || status.equals(ORDER_CANCELED) || status.equals(ORDER_DELIVERED) || status.equals(ORDER_NOT_DELIVERED)) {
            // Finished orders: delivered, not delivered, picked up, not picked up, declined or canceled
            placeOrderButton.setVisibility(View.VISIBLE);
            // A finished order offers re-order only. Cancel, textView18, the status button and
            // textView28 are hidden, and the amounts show the final figures. A status that is in
            // neither list leaves all of these views as they were.
            cancelButton.setVisibility(View.GONE);
            textView18.setVisibility(View.GONE);
            statusButton.setVisibility(View.GONE);
            textView28.setVisibility(View.GONE);
            totalTextView.setText(String.format("SRD %s", order.getFinalTotal()));
            total2TextView.setText(String.format("SRD %s", order.getFinalTotal()));
            quantityTextView.setText(order.getFinalQuantity());
        }

        // Favorite
        if(status.equals(ORDER_PICKED_UP) || status.equals(ORDER_NOT_PICKED_UP) || status.equals(ORDER_DECLINED) || status.equals(ORDER_CANCELED)){
            // Show the favorite button
            showFavoriteProgress(false);
        }else{
            // Hide the favorite button
            favoriteImageButton.setVisibility(View.GONE);
            // Delivered, not_delivered and every open status end up here, so the favorite control
            // is offered only for the four statuses tested above.
            favoriteProgressBar.setVisibility(View.GONE);
        }


        // flowHandler sets the status label. showDetails then flips the detail panel (see the
        // showing field), so this pair must stay at the end, after the views it toggles have been
        // set.
        flowHandler();

        showDetails();
    }

    /**
     * Toggles the favorite mark on the server. It posts to the unfavorite path when order is
     * already a favorite and to the favorite path otherwise, with orderId as the id path parameter
     * and the stored token as the bearer. When there is no token, nothing is sent.
     */
    private void sendFavouriteRequest() {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) return;

        AndroidNetworking.post(this.order.isFavorite() ? "https://api.shop.example/api/v1/c/order/{id}/unfavorite" : "https://api.shop.example/api/v1/c/order/{id}/favorite")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", orderId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);

                        try {
                            String message = response.getString("message");
                            StyleableToast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG,R.style.mytoast) .show();
                            // The local flag is flipped only after the message has been read,
                            // rather than fetched again, so the icon and order agree with what the
                            // server confirmed. On error the flag stays as it was and only the
                            // button is restored.
                            order.setFavorite(!order.isFavorite());
                            favoriteImageButton.setImageResource(order.isFavorite() ? R.drawable.ic_favorite : R.drawable.ic_order_favorite_unselected);
                            showFavoriteProgress(false);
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
                        showFavoriteProgress(false);
                    }
                });
    }

    /**
     * Loads the full order. The progress layout is shown first and hidden again in each case: when
     * there is no token, after a full parse, when parsing fails and on a network error.
     */
    private void sendOrderDetailRequest() {
        showProgress(true);

        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) {showProgress(false); return;}

        AndroidNetworking.get("https://api.shop.example/api/v1/c/order/{id}/")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", orderId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        // The list is cleared before parsing, so refetching on every onResume
                        // replaces the items instead of appending a second copy.
                        products.clear();

                        // Every key read here with getString, getBoolean, getJSONObject or
                        // getJSONArray must be present. org.json throws JSONException on a missing
                        // key (a rating that is no number throws NumberFormatException), and the
                        // rest of the block is then skipped; the catch then hides the progress and
                        // redraws the product list, cleared above.
                        try {
                            JSONObject payload = response.getJSONObject("payload");
                            // storeName here, and orderId below, are local variables that shadow
                            // the view field and the orderId field; neither field is changed by
                            // this handler.
                            String storeId = payload.getString("storeId");
                            String storeName = payload.getString("storeName");
                            String street = payload.getString("storeStreet");
                            String state = payload.getString("storeState");
                            String city = payload.getString("storeCity");
                            String rating = payload.getString("storeRating");
                            JSONObject jsonStoreContact= payload.getJSONObject("storeContact");
                            String phone = jsonStoreContact.getString("phone");
                            String whatsapp = jsonStoreContact.getString("whatsapp");
                            // The store address joins street and city with a space; for example,
                            // street Main 1 and city Town give Main 1 Town. storeState is read, so
                            // it must be present, but it is not used.
                            String address = String.format("%s %s", street, city);


                            String storeImage = payload.getString("storeImage");

                            // storeRating is read as a number and kept as whole stars: "4" gives
                            // 4 and "4.5" gives 4.
                            store = new Store(storeId, storeName, address, storeImage, false, (int) Double.parseDouble(rating), "", phone, whatsapp, "");
                            Log.d(TAG, "onResponse: storeImage: " + storeImage);
                            // The store header is drawn before any order field is read, so a
                            // failure later in this block still leaves the store shown.
                            updateUI();


                            // Order info
                            String orderId = payload.getString("id");
                            String orderNr = payload.getString("nr");
                            String date = payload.getString("createdAt");
                            String status = payload.getString("status");
                            String total = payload.getString("total");
                            String quantity = payload.getString("quantity");
                            String paymentType = payload.getString("paymentType");
                            String paymentStatus = payload.getString("paymentStatus");
                            boolean isFavourite = payload.getBoolean("favorite");
                            String finalQuantity = payload.getString("finalQuantity");
                            String finalTotal = payload.getString("finalTotal");
                            boolean canBeCanceled = payload.getBoolean("canBeCanceled");
                            String mopeId = payload.getString("mopeId");
                            String mopeUrl = payload.getString("finalTotal");
                            String pickupTime = payload.getString("pickupTime");
                            String orderType = payload.getString("orderType");
                            String comment = payload.getString("comment");

                            String deliveryAddress = payload.getString("deliveryAddress");
                            String deliveryDate = payload.getString("deliveryDate");
                            String deliveryLatitude = payload.getString("deliveryLatitude");
                            String deliveryLongitude = payload.getString("deliveryLongitude");

                            String curbsideParkingNumber = payload.getString("curbsideParkingNumber");
                            boolean canSignalArrival = payload.getBoolean("canSignalArrival");

                            // Payment transaction
                            JSONObject jsonPaymentTransaction = payload.getJSONObject("paymentTransaction");
                            String transactionId = jsonPaymentTransaction.getString("transactionId");
                            String transactionUrl = jsonPaymentTransaction.getString("transactionUrl");
                            String transactionQrCode = jsonPaymentTransaction.getString("transactionQrCode");
                            String transactionType = jsonPaymentTransaction.getString("transactionType");

                            PaymentTransaction paymentTransaction = new PaymentTransaction(transactionId, transactionUrl, transactionQrCode, transactionType);

                            // Create order
                            order = new Order(orderId, storeId, status, date, "", quantity, total);
                            // A new Order is created on every response, so the payment methods
                            // added below do not pile up across refetches.
                            order.setFinalQuantity(finalQuantity);
                            order.setFinalTotal(finalTotal);
                            order.setCanBeCanceled(canBeCanceled);
                            order.setPaymentStatus(paymentStatus);
                            order.setFavorite(isFavourite);
                            order.setPaymentType(paymentType);
                            order.setOrderNr(orderNr);
                            order.setMopeId(mopeId);
                            order.setMopeUrl(mopeUrl);
                            order.setPickupTime(pickupTime);
                            order.setComment(comment);
                            order.setOrderType(orderType);

                            order.setDeliveryAddress(deliveryAddress);
                            order.setDeliveryDate(deliveryDate);
                            order.setDeliveryLatitude(deliveryLatitude);
                            order.setDeliveryLongitude(deliveryLongitude);

                            order.setCurbsideParkingNumber(curbsideParkingNumber);
                            order.setCanSignalArrival(canSignalArrival);
                            order.setPaymentTransaction(paymentTransaction);

                            // Payment methods
                            JSONArray jsonPaymentMethods = payload.getJSONArray("paymentMethods");
                            // Every payment method entry needs both type and name. An empty array
                            // leaves the payment sheet with no methods to offer.
                            for (int i = 0; i < jsonPaymentMethods.length(); i++) {
                                JSONObject paymentMethod = jsonPaymentMethods.getJSONObject(i);
                                String type = paymentMethod.getString("type");
                                String name = paymentMethod.getString("name");
                                PaymentMethod method = new PaymentMethod(type, name);
                                order.addPaymentMethod(method);
                            }

                            // The order UI is drawn before the items are parsed, so a bad item
                            // stops the loop but the order part is already on screen.
                            updateOrderUI();





                            // Order items
                            JSONArray jsonArray = payload.getJSONArray("items");
                            // Every item needs each key read here, including oldPrice and inStock.
                            // A product is added only after all of its keys parse, so a failing
                            // item is never half added.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String productId = jsonObject.getString("productId");
                                String productName = jsonObject.getString("productName");
                                String packaging = jsonObject.getString("productPackage");
                                String wholesaler = jsonObject.getString("wholesaler");
                                String productTotal = jsonObject.getString("total");
                                String price = jsonObject.getString("price");
                                String oldPrice = jsonObject.getString("oldPrice");
                                String productQuantity = jsonObject.getString("quantity");
                                String productImage = jsonObject.getString("productImage");
                                boolean inStock = jsonObject.getBoolean("inStock");

                                CartProduct product = new CartProduct(productId, productName, packaging, wholesaler, price, productQuantity, productTotal, productImage, inStock);
                                product.setOldPrice(oldPrice);
                                products.add(product);
                            }
                            // Content comes back only after every item has been added, so the list
                            // appears complete at once.
                            showProgress(false);
                            // The adapter gets the order status before the refresh, so every row
                            // is drawn for the current status.
                            adapter.setStatus(order.getStatus());
                            adapter.notifyDataSetChanged();
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            showProgress(false);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // A network or HTTP failure only hides the progress. store, order and products
                    // keep their previous values, so after a failed refetch the screen shows the
                    // data from the last success.
                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        showProgress(false);
                    }
                });
    }

    /**
     * Sets the status label's text and color for nine known statuses; the case literals equal the
     * ORDER_ constants. picked_up, delivered and canceled share one color, and not_picked_up,
     * not_delivered and declined share another. An unknown status leaves the label unchanged.
     */
    private void flowHandler() {
        switch (order.getStatus()) {
            case "submitted":
                orderStatus.setTextColor(Color.parseColor("#588EEB"));
                orderStatus.setText("Submitted");
                break;
            case "in_process":
                orderStatus.setTextColor(Color.parseColor("#34314C"));
                orderStatus.setText("In progress");
                break;
            case "ready":
                orderStatus.setTextColor(Color.parseColor("#2FBE84"));
                orderStatus.setText("Ready for pickup");
                break;
            case "picked_up":
                orderStatus.setTextColor(Color.parseColor("#9B9B9B"));
                orderStatus.setText("Picked up");
                break;
            case "delivered":
                orderStatus.setTextColor(Color.parseColor("#9B9B9B"));
                orderStatus.setText("Delivered");
                break;
            case "not_picked_up":
                orderStatus.setTextColor(Color.parseColor("#EB5858"));
                orderStatus.setText("Not picked up");
                break;
            case "not_delivered":
                orderStatus.setTextColor(Color.parseColor("#EB5858"));
                orderStatus.setText("Not delivered");
                break;
            case "canceled":
                orderStatus.setTextColor(Color.parseColor("#9B9B9B"));
                orderStatus.setText("Canceled");
                break;
            case "declined":
                orderStatus.setTextColor(Color.parseColor("#EB5858"));
                orderStatus.setText("Declined");
                break;
        }
    }

    /**
     * Switches the status button between a grey, non-clickable look and the primary, clickable
     * look. It uses setClickable and its own backgrounds, which are separate from the setEnabled
     * calls and gradient backgrounds that updateOrderUI applies.
     */
    private void statusButtonhandler(boolean state) {
        if (!state) {
            statusButton.setClickable(false);
            Drawable myDrawable = getResources().getDrawable(R.drawable.element_rounded_button_grey);
            statusButton.setBackground(myDrawable);
        } else {
            statusButton.setClickable(true);
            Drawable myDrawable = getResources().getDrawable(R.drawable.element_rounded_button_primary);
            statusButton.setBackground(myDrawable);
        }
    }

    /**
     * This is a GET to the cancel path. The content hidden by the caller returns when the user
     * taps OK on the response dialog, or when the request fails.
     */
    private void sendOrderCancelRequest() {
        // The caller has already hidden the content, so this request is what brings it back,
        // either through the dialog's OK or through onError.
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) return;

        AndroidNetworking.get("https://api.shop.example/api/v1/c/order/{id}/cancel")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", orderId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            // The server's message is shown in a dialog. The order is marked
                            // canceled locally only when the user taps OK, and the redraw then
                            // hides cancel and shows re-order, because canceled is one of the
                            // finished statuses.
                            String message = response.getString("message");
                            new CustomAlertDialogBuilder(OrderDetailsActivity.this)
                                    .setMessage(message)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    order.setStatus(ORDER_CANCELED);
                                                    progressLayout.setVisibility(View.GONE);
                                                    amountLayout.setVisibility(View.VISIBLE);
                                                    orderLayout.setVisibility(View.VISIBLE);
                                                    recyclerView.setVisibility(View.VISIBLE);
                                                    favoriteImageButton.setVisibility(View.VISIBLE);
                                                    // favoriteProgressBar is made visible here, but
                                                    // updateOrderUI runs next and, since canceled is a
                                                    // favorite-eligible status, turns it invisible again
                                                    // through showFavoriteProgress(false).
                                                    favoriteProgressBar.setVisibility(View.VISIBLE);
                                                    updateOrderUI();
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // On failure the order keeps its status, so only the layouts handled by
                    // showProgress come back; the favorite controls hidden by the caller stay
                    // hidden.
                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        // The order stays as it was, so its content comes back.
                        showProgress(false);
                    }
                });
    }

    /**
     * Asks the server to start a payment of the given type. The progress layout is shown before
     * the token check, and the response replaces the order's transaction, payment type and payment
     * status before the UI is redrawn.
     */
    private void sendPaymentRequest(String type) {
        showProgress(true);
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) return;

        // The body is nested one level deep; for example, type mope gives
        // {"order":{"paymentType":"mope"}}.
        Map<String, Object> payload = new HashMap<>();
        payload.put("paymentType", type);

        Map<String, Object> map = new HashMap<>();
        map.put("order", payload);

        Log.d(TAG, "sendPaymentRequest: map: " + map);

        AndroidNetworking.post("https://api.shop.example/api/v1/c/order/{id}/payment")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", orderId)
                .addJSONObjectBody(new JSONObject(map))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);

                        try {
                            // Unlike the detail response, these fields are read from the top level
                            // of the response, not from a payload object. If any of the six is
                            // missing, the order keeps its old values and only the layouts handled
                            // by showProgress come back.
                            String transactionId = response.getString("transactionId");
                            String transactionUrl = response.getString("transactionUrl");
                            String transactionQrCode = response.getString("transactionQrCode");
                            String transactionType = response.getString("transactionType");
                            String paymentMethod = response.getString("paymentMethod");
                            String paymentStatus = response.getString("paymentStatus");

                            PaymentTransaction paymentTransaction = new PaymentTransaction(transactionId, transactionUrl, transactionQrCode, transactionType);
                            order.setPaymentTransaction(paymentTransaction);
                            // The payment type is replaced with the server's paymentMethod value,
                            // which updateOrderUI then compares with the PAYMENT_TYPE_ values.
                            order.setPaymentType(paymentMethod);
                            order.setPaymentStatus(paymentStatus);

                            progressLayout.setVisibility(View.GONE);
                            // storeLayout is restored here too, because the showProgress(true) at
                            // the start of the method hid it.
                            storeLayout.setVisibility(View.VISIBLE);
                            orderLayout.setVisibility(View.VISIBLE);
                            amountLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                            favoriteImageButton.setVisibility(View.VISIBLE);
                            favoriteProgressBar.setVisibility(View.VISIBLE);

                            // The UI is redrawn before the wire-pay dialog opens, so the status
                            // button already reads PENDING behind it. This runs after the
                            // visibility resets above, so its favorite rules override them.
                            updateOrderUI();

                            // Only a uni5pay payment left pending opens the wire-pay dialog
                            // straight away; every other result just redraws. The redraw leaves
                            // that pending button enabled, so the same dialog can be reopened
                            // later from the status button.
                            if (paymentMethod.equals(PAYMENT_TYPE_UNI5PAY) && paymentStatus.equals(PAYMENT_STATUS_PENDING)) {
                                WirePayDialogFragment wirePayDialogFragment = WirePayDialogFragment.newInstance(order.getId(), order.getPaymentTransaction());
                                wirePayDialogFragment.show(OrderDetailsActivity.this.getSupportFragmentManager(), "wire_pay_dialog");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showProgress(false);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();

                        // The error body is parsed as JSON, and only an error_description key
                        // produces a dialog. That dialog is shown with state false, so OK does not
                        // leave the screen. A body that is not JSON is only printed.
                        if (error.getErrorBody() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(error.getErrorBody());
                                if (jsonObject.has("error_description")) {
                                    String descriptions = jsonObject.getString("error_description");
                                    showMessage(descriptions, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        showProgress(false);
                    }
                });
    }

    /**
     * Shows the message in an alert with a single OK button. With state true, OK also calls
     * onBackPressed, which finishes this activity; with false it only closes the alert.
     */
    private void showMessage(String message, final boolean state) {
        new CustomAlertDialogBuilder(this)
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (state) {
                                    onBackPressed();
                                }
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Inflates the default menu; returning true lets the action bar show it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_default, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and closes the screen the same way
        // the back button does.
        if (id == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes directly instead of calling super, so back and up both close this activity in the
     * same way.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * These are the spinner entries. The third ContactItem argument is the type that
     * contactListener tests: 1 places a call and 2 opens the chat. The header at position 0
     * triggers nothing.
     */
    ArrayList<ContactItem> contacts = new ArrayList<>(Arrays.asList(
            new ContactItem("Contact Store", R.drawable.ic_phone_dark, 0),
            new ContactItem("Call store", R.drawable.ic_phone_dark, 1),
            new ContactItem("WhatsApp", R.drawable.ic_whats_app_dark, 2)));

    /**
     * Acts on any position other than 0, and only once store has loaded, then resets the selection
     * to 0 without animation so the same entry can be picked again.
     */
    private AdapterView.OnItemSelectedListener contactListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            Log.d(TAG, "onItemSelected: " + contacts.get(position) + " " + store);

            // Position 0 is the header. Picking it, or the reset reporting back, only resets the
            // selection again.
            if (position != 0) {
                ContactItem item = contacts.get(position);
                if(store != null){
                    if (item.getType() == 1) makePhoneCall();
                    else if (item.getType() == 2) makeWhatsAppCall();
                }
            }
            // The reset runs even when store is null, so an entry picked before loading does
            // nothing and leaves the header showing.
            contactSpinner.setSelection(0, false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "onNothingSelected: ");
        }
    };

    /**
     * Copies the "id" extra into orderId again but sends no request; onResume repeats the copy and
     * also loads the order.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("id")) {
                orderId = intent.getStringExtra("id");
                Log.d(TAG, "onResume: orderId: " + orderId);
            }
        }
    }


    /**
     * Runs on every return to the screen, for example after a phone call, the chat app or a
     * payment flow. The order is therefore fetched again each time, so the UI reflects the
     * server's latest state. Without an "id" extra nothing is loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("id")) {
                orderId = intent.getStringExtra("id");
                Log.d(TAG, "onResume: orderId: " + orderId);

                // Each resume triggers a full reload, which also clears and rebuilds the product
                // list and the order object.
                sendOrderDetailRequest();
            }
        }
    }

    /**
     * Hides the content and the favorite controls before sending the mope payment request. A
     * response that parses brings all of them back and then redraws.
     */
    @Override
    public void didTapMope() {
        progressLayout.setVisibility(View.VISIBLE);
        storeLayout.setVisibility(View.GONE);
        orderLayout.setVisibility(View.GONE);
        amountLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        favoriteImageButton.setVisibility(View.GONE);
        favoriteProgressBar.setVisibility(View.GONE);


        // The type sent is the PAYMENT_TYPE_MOPE value, so the server gets
        // {"order":{"paymentType":"mope"}}.
        sendPaymentRequest(PAYMENT_TYPE_MOPE);
    }

    /**
     * Unlike didTapMope, nothing here hides the favorite controls; only the showProgress(true)
     * inside sendPaymentRequest hides content, so the favorite button stays as it was during the
     * request.
     */
    @Override
    public void didTapPayment(PaymentMethod paymentMethod) {
        // Send payment request with the selected payment method
        sendPaymentRequest(paymentMethod.getType());
    }

    /**
     * Starts MainActivity with fragment 0, activity 1 and the store id. store must already be
     * loaded, which holds once a detail response has been parsed.
     */
    @Override
    public void didReOrder() {
        Intent intent = new Intent(OrderDetailsActivity.this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fragment", 0);
        bundle.putInt("activity", 1);
        bundle.putString("id", store.getId());
        intent.putExtras(bundle);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so this screen and
        // everything under it are removed and MainActivity starts a fresh stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Stores the parking number and the new arrival flag locally and redraws, without calling the
     * server. With canSignalArrival false the arrival button turns grey and disabled. The call is
     * ignored before the order has loaded.
     */
    @Override
    public void didArriveWithParking(String parkingNumber, boolean canSignalArrival) {
        if(order != null){
            order.setCurbsideParkingNumber(parkingNumber);
            order.setCanSignalArrival(canSignalArrival);
            updateOrderUI();
        }
    }
}
