/*
 * Lets the user pick a delivery point on a map, fetches a delivery quote for it from the store's
 * server, and passes the point and price back to the parent fragment. The user can set the point
 * by text search, by tapping the map or by dragging the pin. Each of these runs the platform
 * Geocoder, clears the map and drops any earlier quote, then redraws the markers. The confirm
 * button works in two stages: without a quote it sends the cost request, whose reply fills the
 * quote fields and relabels the button; with a quote it calls didSetLocation and dismisses. Once
 * the map is ready, the store image is loaded and the store address is geocoded in the background,
 * and the resulting store marker is kept so it can be re-added after each clear.
 */
package com.jalmeno.aione.fragments.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog fragment that also receives the map-ready callback. Its parent fragment must implement
 * OnFragmentInteractionListener, or onCreate throws. The map-driven state (mMap, latLng, the quote
 * fields and the store marker) is read and written on the main thread by the click, drag and
 * async-task callbacks.
 */
public class CartDeliveryDialogFragment extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private final String TAG = getClass().getSimpleName();

    private SimpleDateFormat dateFormat;
    private String mDate = "";
    private String mTime = "";

    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences sharedPreferences;
    private ScrollView nestedScrollView;
    private CardView mapCardView, contentCardView, completeCardView, progressCardView;
    private TextView deliveryCostTextView, completeTitleTextView, completeMessageTextView, mapErrorTextView, progressTextView;
    private TextView errorLocationTextView, errorAddressNrTextView, titleTextView;
    private Button confirmButton, cancelButton, closeButton, ordersButton;
    private ProgressBar progressBar;
    private EditText searchEditText, addressNrEditText;
    private ImageButton searchButton;
    private ImageView imageView;
    private LinearLayout progressLayout;
    private ConstraintLayout formLayout, completeLayout, topLayout, bottomLayout;


    /**
     * Bundle keys that newInstance writes and onCreate reads back, so the store data survives the
     * fragment being recreated.
     */
    private static final String ARG_STORE_ID = "storeId";
    private static final String ARG_STORE_ADDRESS = "address";
    private static final String ARG_STORE_IMAGE = "image";

    /**
     * These start as empty strings and keep them when there are no arguments. Bundle.getString
     * returns null for a missing key, so a bundle lacking a key sets the field to null.
     */
    private String mStoreId = "";
    private String mStoreAddress = "";
    private String mStoreImage = "";

    /**
     * Set from the parent fragment in onAttachFragment and cleared in onDetach. Every caller
     * checks it for null before use.
     */
    private OnFragmentInteractionListener mListener;

    /***************************************************************************************
     * Google Maps Properties
     **************************************************************************************/
    private MapView mapView;
    private LocationManager mLocationManager;
    private GoogleMap mMap;

    /**
     * Every callback is empty, so location updates are not acted on.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /***************************************************************************************
     * End Google Maps Properties
     **************************************************************************************/

    public CartDeliveryDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment only through its arguments bundle, because the framework recreates
     * fragments with the empty constructor and restores those arguments.
     */
    public static CartDeliveryDialogFragment newInstance(String storeId, String address, String image) {
        CartDeliveryDialogFragment fragment = new CartDeliveryDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        args.putString(ARG_STORE_ADDRESS, address);
        args.putString(ARG_STORE_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStoreId = getArguments().getString(ARG_STORE_ID);
            mStoreAddress = getArguments().getString(ARG_STORE_ADDRESS);
            mStoreImage = getArguments().getString(ARG_STORE_IMAGE);
        }
        // The preferences hold the access token that sendDeliveryCostRequest sends as a bearer
        // header.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Resolves the listener from the parent fragment right away. A parent that does not
        // implement the interface makes this throw, so the dialog cannot open without a receiver
        // for the result.
        onAttachFragment(getParentFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cart_delivery_dialog, container, false);
        // requestFeature has to run before the dialog's content is shown, which is why it is here
        // and not in onResume. The transparent background leaves only the layout's cards visible.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        nestedScrollView = view.findViewById(R.id.nestedScrollView);

        mapCardView = view.findViewById(R.id.mapCardView);
        contentCardView = view.findViewById(R.id.contentCardView);
        progressCardView = view.findViewById(R.id.progressCardView);
        completeCardView = view.findViewById(R.id.completeCardView);
        mapView = view.findViewById(R.id.mapView);
        imageView = view.findViewById(R.id.imageView);
        deliveryCostTextView = view.findViewById(R.id.deliveryCostTextView);
        // Stays hidden until updateUI has a quote to show.
        deliveryCostTextView.setVisibility(View.GONE);

        topLayout = view.findViewById(R.id.topLayout);
        bottomLayout = view.findViewById(R.id.bottomLayout);
        mapErrorTextView = view.findViewById(R.id.mapErrorTextView);
        mapErrorTextView.setVisibility(View.GONE);


        searchButton = view.findViewById(R.id.searchButton);
        // The handler reads searchEditText and errorLocationTextView only when clicked, after both
        // are assigned further down, so the order of the lookups here is safe.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String search = searchEditText.getText().toString();
                // An empty field only shows the error. It does not hide an earlier one when the
                // search is valid, and nothing is geocoded.
                if (search.isEmpty()) {
                    errorLocationTextView.setVisibility(View.VISIBLE);
                    errorLocationTextView.setText("Field is required");
                } else {
                    getLocation(search);
                }
            }
        });


        errorLocationTextView = view.findViewById(R.id.errorLocationTextView);
        errorAddressNrTextView = view.findViewById(R.id.streetNrErrorTextView);

        errorLocationTextView.setVisibility(View.GONE);
        errorAddressNrTextView.setVisibility(View.GONE);

        progressLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        progressTextView = view.findViewById(R.id.progressTextView);
        formLayout = view.findViewById(R.id.formLayout);
        completeLayout = view.findViewById(R.id.completeLayout);
        completeMessageTextView = view.findViewById(R.id.completeMessageTextView);
        completeTitleTextView = view.findViewById(R.id.completeTitleTextView);


        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton = view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides all three errors first, so after this click only the checks that fail show
                // a message.
                errorLocationTextView.setVisibility(View.GONE);
                mapErrorTextView.setVisibility(View.GONE);
                errorAddressNrTextView.setVisibility(View.GONE);

                // Every check runs even after one fails, so all missing inputs are flagged at once
                // rather than one per click.
                boolean isValid = true;

                String location = searchEditText.getText().toString();
                String addressNr = addressNrEditText.getText().toString();

                Log.d(TAG, "onClick: location: " + location + " address: " + addressNr);

                // The literal "null" counts as empty because the map handlers format a missing
                // thoroughfare with %s, which yields the text "null".
                if (location.isEmpty() || location.equals("null")) {
                    errorLocationTextView.setText("Please enter an address");
                    errorLocationTextView.setVisibility(View.VISIBLE);
                    isValid = false;
                }

                if (latLng == null) {
                    mapErrorTextView.setText("Please choose a location using the map");
                    mapErrorTextView.setVisibility(View.VISIBLE);
                    isValid = false;
                }

                // The address number is required even while the title toggle has its field hidden.
                if (addressNr.isEmpty()) {
                    errorAddressNrTextView.setText("Please enter your address Nr.");
                    errorAddressNrTextView.setVisibility(View.VISIBLE);
                    isValid = false;
                }

                if (!isValid) {
                    return;
                }
                // Double.toString formats each coordinate; for example, latitude 5.8 and longitude
                // -55.2 give "5.8,-55.2". onResponse rebuilds the same string to check that a
                // reply still matches the current point.
                String destination = String.format("%s,%s", latLng.latitude, latLng.longitude);
                Log.d(TAG, "onClick: destination: " + destination);
                // The first click (labelled "Get Quote") only requests a price. Once
                // hasDeliveryCost is true, the next click (labelled "Set Address") delivers the
                // result and closes the dialog.
                if (hasDeliveryCost) {
                    if (mListener != null) {
                        mListener.didSetLocation(location, addressNr, String.valueOf(latLng.latitude), String.valueOf(latLng.longitude), deliveryCostPrice);
                    }
                    dismiss();
                } else {
                    sendDeliveryCostRequest(mStoreId, destination);
                }

            }
        });
        closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ordersButton = view.findViewById(R.id.ordersButton);
        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only while a listener is attached; otherwise the click does
                // nothing.
                if (mListener != null) {
                    dismiss();
                }
            }
        });


        searchEditText = view.findViewById(R.id.searchEditText);
        addressNrEditText = view.findViewById(R.id.addressNrEditText);
        // Starting both fields empty means the first confirm always fails validation until the
        // user enters an address.
        searchEditText.setText("");
        addressNrEditText.setText("");
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "onKey: did tap key search: action: " + event.getAction() + " code: " + keyCode);
                // Acting only on ACTION_DOWN runs one lookup per Enter press instead of one for
                // the down event and one for the up event.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        String search = searchEditText.getText().toString();
                        if (search.isEmpty()) {
                            errorLocationTextView.setVisibility(View.VISIBLE);
                            errorLocationTextView.setText("Field is required");
                        } else {
                            getLocation(search);
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still applies
                // its normal handling of the key.
                return false;
            }
        });


        titleTextView = view.findViewById(R.id.titleTextView);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title shows or hides the address number field. Validation on confirm
                // does not depend on whether the field is visible.
                int visibility = addressNrEditText.getVisibility();
                addressNrEditText.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        // Sets the initial state: the button reads "Get Quote", the cost text is hidden and the
        // content card is shown instead of the progress card.
        updateUI();
        showProgress(false);

        // The map starts only after every view is bound, because onMapReady and its listeners
        // write to these views.
        setupGoogleMaps(savedInstanceState);
        return view;
    }

    /**
     * Quote state. hasDeliveryCost is set only by a successful reply and is cleared whenever the
     * map is cleared for a new point, so the stored price belongs to the point it was quoted for.
     */
    private boolean hasDeliveryCost = false;
    private String deliveryCostName = "";
    private String deliveryCostPackage = "";
    private String deliveryCostCategory = "";
    private String deliveryCostPrice = "";

    /**
     * Called after every change to hasDeliveryCost to keep the button label and the cost text
     * consistent with it. For example, name "Van", package "S", category "Local" and price "25"
     * show as "Van S" on one line and "Local Cost SRD 25" on the next.
     */
    private void updateUI() {
        if (hasDeliveryCost) {
            confirmButton.setText("Set Address");
            deliveryCostTextView.setText(String.format("%s %s\n%s Cost SRD %s", deliveryCostName, deliveryCostPackage, deliveryCostCategory, deliveryCostPrice));
            deliveryCostTextView.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setText("Get Quote");
            deliveryCostTextView.setVisibility(View.GONE);
        }

    }

    /**
     * With no stored token the method returns without any message, so the confirm click has no
     * visible effect.
     */
    private void sendDeliveryCostRequest(String storeId, final String destination) {
        String access_token = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (access_token.isEmpty()) {
            return;
        }
        Log.d(TAG, "sendDeliveryCostRequest: storeId: " + storeId + " address: " + destination);
        // The store id fills the {id} path segment, and the "lat,lon" string is sent as the
        // destination query parameter.
        AndroidNetworking.get("https://web.store-app.example/api/v1/c/store/{id}/delivery-cost")
                .addHeaders("Authorization", String.format("Bearer %s", access_token))
                .addHeaders("Content-Type", "application/json")
                .addQueryParameter("destination", destination)
                .addPathParameter("id", storeId)
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, " > OnSuccess: " + response);
                // A quote for a destination that is no longer the chosen point is dropped.
                if (latLng == null || !destination.equals(String.format("%s,%s", latLng.latitude, latLng.longitude))) {
                    return;
                }
                try {
                    // All four values must be present under "payload". A missing key throws
                    // JSONException before hasDeliveryCost is set, so the dialog stays in quote
                    // mode.
                    JSONObject payload = response.getJSONObject("payload");
                    String name = payload.getString("name");
                    String pack = payload.getString("package");
                    String cat = payload.getString("category");
                    String price = payload.getString("price");
                    hasDeliveryCost = true;
                    deliveryCostName = name;
                    deliveryCostPackage = pack;
                    deliveryCostCategory = cat;
                    deliveryCostPrice = price;
                    updateUI();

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
                // The error body is parsed as JSON and its error_description is shown. A body that
                // is not JSON, or lacks that key, is only logged.
                String message = "";
                try {
                    JSONObject jsonObject = new JSONObject(anError.getErrorBody());
                    message = jsonObject.getString("error_description");
                    // The message goes into the cost text without changing its visibility, so it
                    // shows there only if an earlier quote had made that view visible.
                    deliveryCostTextView.setText(message);
                    showMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showProgress(false);
            }
        });
    }

    /**
     * The MapView must receive the fragment's lifecycle calls, and onCreate comes first. The map
     * itself arrives later, through onMapReady.
     */
    protected synchronized void setupGoogleMaps(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /**
     * Shows only the completion card and hides both the form and progress cards.
     */
    private void showComplete() {
        contentCardView.setVisibility(View.INVISIBLE);
        progressCardView.setVisibility(View.INVISIBLE);
        completeCardView.setVisibility(View.VISIBLE);
    }

    /**
     * The complete card is hidden in both branches, so this toggles between the form and the
     * progress card only.
     */
    private void showProgress(boolean show) {
        if (show) {
            contentCardView.setVisibility(View.INVISIBLE);
            progressCardView.setVisibility(View.VISIBLE);
        } else {
            contentCardView.setVisibility(View.VISIBLE);
            progressCardView.setVisibility(View.INVISIBLE);
        }
        completeCardView.setVisibility(View.INVISIBLE);
    }

    /**
     * Renders the custom marker layout, with the store bitmap inside it, into a new bitmap. The
     * measure and layout steps must come first, because a view that is never attached has no size
     * until measured.
     */
    private Bitmap getMarkerBitmapFromView(Bitmap bitmap) {
        View customMarkerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_custom_marker, null);
        ImageView markerImageView = customMarkerView.findViewById(R.id.profile_image);
        markerImageView.setImageBitmap(bitmap);
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Lays the view out at its measured size from the origin, so that drawing fills the bitmap
        // created below.
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null) {
            drawable.draw(canvas);
        }
        // The background is drawn first and the view on top, so the image appears over the
        // marker's frame.
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Both must be set before setStoreLocation draws anything. storeImage comes from the Picasso
     * target, and storeAddress from LocationAsyncTask.
     */
    private Bitmap storeImage = null;
    private Address storeAddress = null;
    /**
     * Kept so onDestroy can cancel the geocoding. A cancelled AsyncTask skips onPostExecute, so
     * setStoreLocation does not run after the fragment is destroyed.
     */
    private AsyncTask<String, String, Address> storeLocationTask = null;
    /**
     * The image load starts a chain: loading the bitmap triggers geocoding of the store address,
     * which ends in setStoreLocation. If the load fails, no store marker is drawn. Picasso keeps
     * only a weak reference to a Target, so a field is needed to keep it alive. onDestroy ends the
     * chain, which needs the activity.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            storeImage = bitmap;
            // The address is geocoded only after the bitmap arrives, so setStoreLocation always
            // finds storeImage already set.
            storeLocationTask = new LocationAsyncTask().execute(mStoreAddress);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Stays null until the store marker is first drawn. Every handler that clears the map re-adds
     * the store marker from these options.
     */
    private MarkerOptions storeMarkerOptions = null;
    /**
     * The chosen delivery point. It is null until a search, tap or drag sets one, and confirm
     * requires it.
     */
    private LatLng latLng = null;
    private String orderNumber = "";
    private String orderID = "";
    private double mTotal = 0.0;

    /**
     * Called from onMapReady, so mMap is already set when the chain reaches setStoreLocation.
     */
    private void getStoreImage() {
        Picasso.get().load(mStoreImage).into(target);
    }

    /**
     * Geocodes the store address on a background thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LocationAsyncTask extends AsyncTask<String, String, Address> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Address doInBackground(String... params) {
            // Only the first parameter is used, and execute always passes exactly one, the store
            // address.
            String locationName = params[0];

            List<Address> initItems = new ArrayList<>();
            Geocoder geocoder = new Geocoder(getActivity());
            // The lowercase copy only checks for the country name. For example, "Main Street"
            // becomes "Main Street, Suriname", while "main street suriname" is sent as it is.
            String query = locationName.toLowerCase();
            if (!query.contains("suriname")) {
                query = String.format("%s, Suriname", locationName);
            }
            try {
                Log.d(TAG, "getLocation: query: " + query);
                // Asks for at most one match. Any exception leaves the list empty, so the task
                // returns null.
                initItems = geocoder.getFromLocationName(query, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.d(TAG, "getLocation: location size: " + initItems.size());
            Iterator<Address> iterator = initItems.iterator();
            while (iterator.hasNext()) {
                Address item = iterator.next();
                // Drops a match whose country code is not "SR".
                if (!item.getCountryCode().equals("SR")) {
                    iterator.remove();
                }
                Log.d(TAG, "getLocation: CC: " + item.getCountryCode());
                Log.d(TAG, "getLocation: item: " + item.toString());
            }
            // An empty list returns null, and setStoreLocation then stops without adding a marker.
            if (initItems.size() > 0) {
                return initItems.get(0);
            } else {
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(Address response) {
            // Runs on the main thread, so it can write the field and touch the map directly.
            storeAddress = response;
            setStoreLocation();
        }
    }

    /**
     * Each null check ends the method, so a missing image or a failed geocode means no store
     * marker is drawn.
     */
    private void setStoreLocation() {
        if (storeImage == null) {
            return;
        }
        if (storeAddress == null) {
            return;
        }
        // Clears every marker, including any pin the user has placed. latLng keeps its value.
        mMap.clear();
        Address initItem = storeAddress;
        LatLng latLng = new LatLng(initItem.getLatitude(), initItem.getLongitude());
        Log.d(TAG, "getLocation: latitude" + latLng.latitude + " longitude: " + latLng.longitude + " country: " + initItem.getCountryCode());
        Log.d(TAG, "getLocation: " + initItem.toString());
        MarkerOptions markerOptions = new MarkerOptions()
                .draggable(false)
                .title(mStoreAddress)
                .position(latLng);
        storeMarkerOptions = markerOptions;
        mMap.addMarker(markerOptions).setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(storeImage)));
        // Keeps the current zoom and only moves the camera to the store.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));
    }

    /**
     * The lookup runs on a background thread. Its result then resets the map and quote on the main
     * thread before it is shown. latLng is cleared when no match is found.
     */
    @SuppressLint("StaticFieldLeak")
    private void getLocation(final String locationName) {
        // The Geocoder is created on the main thread while the activity is known, and the
        // background work reuses it.
        final Geocoder geocoder = new Geocoder(getActivity());
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                List<Address> initItems = new ArrayList<>();
                // Builds the query the same way LocationAsyncTask does: the country name is
                // appended unless it already appears.
                String query = locationName.toLowerCase();
                if (!query.contains("suriname")) {
                    query = String.format("%s, Suriname", locationName);
                }
                try {
                    Log.d(TAG, "getLocation: query: " + query);
                    initItems = geocoder.getFromLocationName(query, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Log.d(TAG, "getLocation: location size: " + initItems.size());
                Iterator<Address> iterator = initItems.iterator();
                while (iterator.hasNext()) {
                    Address item = iterator.next();
                    // Drops matches outside "SR", so a foreign address ends in the no-match
                    // branch.
                    if (!item.getCountryCode().equals("SR")) {
                        iterator.remove();
                    }
                    Log.d(TAG, "getLocation: CC: " + item.getCountryCode());
                    Log.d(TAG, "getLocation: item: " + item.toString());
                }
                return initItems;
            }

            @Override
            protected void onPostExecute(List<Address> initItems) {
                mMap.clear();
                // Any new search result drops the old quote, even when no match is found.
                hasDeliveryCost = false;
                updateUI();
                // The store marker is redrawn as after a map click or drag, while the dialog is
                // still attached.
                if (storeMarkerOptions != null && isAdded()) {
                    Marker marker = mMap.addMarker(storeMarkerOptions);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(storeImage)));
                }
                if (initItems.size() > 0) {
                    mapErrorTextView.setVisibility(View.GONE);
                    Address initItem = initItems.get(0);
                    // A missing thoroughfare sets the field to empty text, which the confirm check
                    // then rejects.
                    searchEditText.setText(initItem.getThoroughfare());

                    // latLng is the geocoded point itself, so a quote is requested for exactly the
                    // pinned spot.
                    latLng = new LatLng(initItem.getLatitude(), initItem.getLongitude());
                    Log.d(TAG, "getLocation: latitude" + latLng.latitude + " longitude: " + latLng.longitude + " country: " + initItem.getCountryCode());
                    Log.d(TAG, "getLocation: " + initItem.toString());
                    mMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(locationName)
                            .draggable(true));
                    // A search zooms to a fixed level of 16, while a tap or drag keeps the current
                    // zoom.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
                } else {
                    // No point is shown any more, so none is left for a quote.
                    latLng = null;
                    mapErrorTextView.setText("Could not find any location with the search text");
                    mapErrorTextView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Shows a dismissible alert whose OK button only closes it.
     */
    private void showMessage(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
    }

    @Override
    public void onResume() {
        // 420 dp and 16 dp are converted to pixels for this screen's density.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 420, getResources().getDisplayMetrics());
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        Log.d(TAG, "onResume: height " + height + " width: " + width + " value: " + pixels);

        ViewGroup.LayoutParams layoutParams = getDialog().getWindow().getAttributes();

        // The dialog is 420 dp wide, or the screen width less a 16 dp margin on each side when the
        // screen is narrower. For example, at density 2.0, 420 dp is 840 px; on a 720 px screen
        // the width becomes 720 − 64 = 656, and on a 1080 px screen it stays 840.
        if (pixels > width) {
            layoutParams.width = (int) (width - margin * 2);
        } else {
            layoutParams.width = (int) pixels;
        }
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);

        // Forwards onResume to the MapView, as the map requires.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onAttachFragment(Fragment parentFragment) {
        super.onAttachFragment(parentFragment);
        // Accepts only the parent fragment as the listener. The host activity is never used, so
        // the dialog must be shown from a fragment.
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } else {
            throw new RuntimeException(getParentFragment().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards onPause to the MapView, as the map requires.
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Stops a pending image load and the store geocoding, so neither callback reaches a
        // destroyed fragment.
        Picasso.get().cancelRequest(target);
        if (storeLocationTask != null) {
            storeLocationTask.cancel(true);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards onLowMemory to the MapView, as the map requires.
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady: ");
        mMap = googleMap;
        // A fixed starting view at zoom 12, shown until a search, tap or the store marker moves
        // the camera.
        LatLng defaultLocation = new LatLng(5.8276674, -55.2028823);
        mMap.moveCamera(CameraUpdateFactory
                .newLatLngZoom(defaultLocation, 12.0f));
        //When Map is ready to use
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(true);

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                mMap.clear();
                hasDeliveryCost = false;
                updateUI();
                // The dragged position is stored before the reverse lookup, so latLng holds it
                // even if no address is found.
                latLng = marker.getPosition();
                List<Address> initItems = new ArrayList<>();
                Geocoder geocoder = new Geocoder(getActivity());
                try {
                    // Runs the reverse lookup on the main thread and asks for one result. An
                    // IOException leaves the list empty.
                    initItems = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                Log.d(TAG, "onMapLongClick: initItems size: " + initItems.size());
                if (initItems.size() > 0) {
                    mapCardView.setVisibility(View.VISIBLE);
                    mapErrorTextView.setVisibility(View.GONE);
                    Address initItem = initItems.get(0);
                    // %s turns a missing thoroughfare into the text "null". The first address line
                    // replaces it only when the address has more than one line (max index above
                    // 0).
                    String name = String.format("%s", initItem.getThoroughfare());
                    if (initItem.getMaxAddressLineIndex() > 0) {
                        name = initItem.getAddressLine(0);
                    }
                    Log.d(TAG, "onMapLongClick: address: " + initItem.toString());
                    searchEditText.setText(name);

                    mMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(name)
                            .draggable(true));
                    // Re-adds the user's pin, then the store marker, because the map was cleared
                    // at the start of the drag-end handling.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));

                    if (storeMarkerOptions != null) {
                        Marker storeMarker = mMap.addMarker(storeMarkerOptions);
                        storeMarker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(storeImage)));
                    }
                } else {
                    // On this path the map stays cleared with no pin, while latLng still holds the
                    // dragged position.
                    mapCardView.setVisibility(View.VISIBLE);
                    mapErrorTextView.setText("Could not find any location with the search text");
                    mapErrorTextView.setVisibility(View.VISIBLE);
                }

            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng clickedLatLng) {
                // Each tap clears the map and the quote, and the pin is only redrawn if the
                // reverse lookup succeeds.
                mMap.clear();
                hasDeliveryCost = false;
                updateUI();
                List<Address> initItems = new ArrayList<>();
                Geocoder geocoder = new Geocoder(getActivity());
                try {
                    // Runs the reverse lookup on the main thread, as on drag end.
                    initItems = geocoder.getFromLocation(clickedLatLng.latitude, clickedLatLng.longitude, 1);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                Log.d(TAG, "onMapLongClick: initItems size: " + initItems.size());
                if (initItems.size() > 0) {
                    mapCardView.setVisibility(View.VISIBLE);
                    mapErrorTextView.setVisibility(View.GONE);

                    Address initItem = initItems.get(0);
                    Log.d(TAG, "onMarkerDragEnd: getCountryCode: " + initItem.getCountryCode());
                    Log.d(TAG, "onMarkerDragEnd: getCountryName: " + initItem.getCountryName());
                    Log.d(TAG, "onMarkerDragEnd: getThoroughfare: " + initItem.getThoroughfare());
                    Log.d(TAG, "onMarkerDragEnd: getSubThoroughfare: " + initItem.getSubThoroughfare());
                    Log.d(TAG, "onMarkerDragEnd: getAdminArea: " + initItem.getAdminArea());
                    Log.d(TAG, "onMarkerDragEnd: getLocality: " + initItem.getLocality());
                    Log.d(TAG, "onMarkerDragEnd: getSubLocality: " + initItem.getSubLocality());
                    Log.d(TAG, "onMarkerDragEnd: getFeatureName: " + initItem.getFeatureName());
                    Log.d(TAG, "onMarkerDragEnd: getLongitude: " + initItem.getLongitude());
                    Log.d(TAG, "onMarkerDragEnd: getLatitude: " + initItem.getLatitude());
                    Log.d(TAG, "onMapClick: item: " + initItem);
                    String name = String.format("%s", initItem.getThoroughfare());
                    if (initItem.getMaxAddressLineIndex() > 0) {
                        name = initItem.getAddressLine(0);
                    }

                    Log.d(TAG, "onMapLongClick: address: " + initItem.toString());
                    // The stored point is the geocoded address's coordinates, which can differ
                    // from the tapped point, while the pin itself is drawn at the tapped spot.
                    LatLng latLng = new LatLng(initItem.getLatitude(), initItem.getLongitude());
                    Log.d(TAG, "getLocation: latitude" + latLng.latitude + " longitude: " + latLng.longitude + " country: " + initItem.getCountryCode());
                    searchEditText.setText(name);

                    // Written through the outer instance because the local latLng above hides the
                    // field.
                    CartDeliveryDialogFragment.this.latLng = latLng;

                    mMap.addMarker(new MarkerOptions()
                            .position(clickedLatLng)
                            .title(name)
                            .draggable(true));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(clickedLatLng, mMap.getCameraPosition().zoom));

                    if (storeMarkerOptions != null) {
                        Marker marker = mMap.addMarker(storeMarkerOptions);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(storeImage)));
                    }

                } else {
                    // On failure latLng keeps any earlier point even though the map now has no
                    // pin.
                    mapCardView.setVisibility(View.VISIBLE);
                    mapErrorTextView.setText("Could not find any location");
                    mapErrorTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starts the store image chain only after mMap is set, because setStoreLocation draws on
        // it.
        getStoreImage();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker-click behaviour.
        return false;
    }

    /**
     * The result returned to the parent. lat and lon are the decimal strings of the chosen point,
     * and price is the server's price string, passed unchanged.
     */
    public interface OnFragmentInteractionListener {
        void didSetLocation(String location, String addressNr, String lat, String lon, String price);
    }
}
