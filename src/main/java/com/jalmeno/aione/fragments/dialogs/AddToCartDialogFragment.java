/*
 * A dialog that shows one product, lets the user enter a quantity, posts it to the store's cart
 * endpoint and reports the accepted quantity to the host activity. newInstance packs the product
 * fields into arguments, onCreate unpacks them, and onCreateView binds them to the views and wires
 * validation and buttons. The dialog moves between three views: the info form, a progress spinner
 * while the request runs, and a result text with a close button; sendPostCartRequest drives these
 * switches. The host must implement OnFragmentInteractionListener, which onAttach enforces.
 */
package com.jalmeno.aione.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.muddzdev.styleabletoast.StyleableToast;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link AddToCartDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddToCartDialogFragment extends DialogFragment {
    private final String TAG = getClass().getSimpleName();
    /**
     * TYPE_ADD and TYPE_EDIT only change the confirm button's label; both send the same POST
     * request.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_EDIT = 1;
    private static final String ARG_UID = "uid";
    private static final String ARG_STORE_ID = "store_id";
    private static final String ARG_NAME = "name";
    private static final String ARG_PACKAGING = "packaging";
    private static final String ARG_PRICE = "price";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_QUANTITY = "quantity";
    private static final String ARG_TYPE = "type";
    private static final String ARG_INDEX = "parent";
    private String mUid;
    private String mStoreId;
    private String mName;
    private String mPackaging;
    private String mPrice;
    private String mImage;
    /**
     * Starts as the quantity passed in and is replaced by the submitted value once the server
     * accepts it.
     */
    private String mQuantity;
    private int mType;
    /**
     * Stays -1 only when the fragment has no arguments; newInstance always supplies an index,
     * which is passed back unchanged to didUpdateCart.
     */
    private int mIndex = -1;

    private ConstraintLayout infoLayout;
    private ProgressBar progressBar;
    private Button closeButton;
    private TextView textView;
    private TextView nameTextView;
    private TextView packageTextView;
    private TextView priceTextView;
    private EditText quantityEditText;
    private Button cancelButton;
    private Button confirmButton;
    private ImageView imageView;
    private boolean successResponse = false;

    private OnFragmentInteractionListener mListener;
    private SharedPreferences sharedPreferences;
    private TextView errorTextView;

    public AddToCartDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments bundle rather than fields so they survive the system recreating
     * the fragment.
     */
    public static AddToCartDialogFragment newInstance(
            String storeId,
            String uid,
            String name,
            String price,
            String packaging,
            int index,
            String quantity,
            int type,
            String image) {
        AddToCartDialogFragment fragment = new AddToCartDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        args.putString(ARG_UID, uid);
        args.putString(ARG_NAME, name);
        args.putString(ARG_QUANTITY, quantity);
        args.putString(ARG_PRICE, price);
        args.putString(ARG_PACKAGING, packaging);
        args.putString(ARG_IMAGE, image);

        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUid = getArguments().getString(ARG_UID);
            mStoreId = getArguments().getString(ARG_STORE_ID);
            mName = getArguments().getString(ARG_NAME);
            mPrice = getArguments().getString(ARG_PRICE);
            mPackaging = getArguments().getString(ARG_PACKAGING);
            mImage = getArguments().getString(ARG_IMAGE);
            mIndex = getArguments().getInt(ARG_INDEX);
            mType = getArguments().getInt(ARG_TYPE);
            mQuantity = getArguments().getString(ARG_QUANTITY);
        }
        // Loaded here because sendPostCartRequest reads the access token from these preferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_to_cart_dialog, container, false);

        // requestFeature must run before the dialog window's content is set, so the window is
        // configured while the view is still being built; the transparent background removes the
        // default dialog frame behind the layout.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        imageView = view.findViewById(R.id.imageView);
        // An empty image string shows a bundled drawable instead of loading through Picasso.
        if (mImage.isEmpty()) {
            imageView.setImageResource(R.drawable.unnamed);
        } else {
            Picasso.get().load(mImage).into(imageView);
        }
        infoLayout = view.findViewById(R.id.infoLayout);
        progressBar = view.findViewById(R.id.progressBar);
        closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        textView = view.findViewById(R.id.textView);
        nameTextView = view.findViewById(R.id.categoryTextView);
        packageTextView = view.findViewById(R.id.descriptionTextView);
        priceTextView = view.findViewById(R.id.priceTextView);
        quantityEditText = view.findViewById(R.id.quantityEditText);
        cancelButton = view.findViewById(R.id.cancelButton);
        confirmButton = view.findViewById(R.id.confirmButton);
        errorTextView = view.findViewById(R.id.errorTextView);

        nameTextView.setText(mName);
        packageTextView.setText(mPackaging);
        priceTextView.setText(String.format("SRD %s", mPrice));

        // Live validation while typing: "0" writes "Quantity should be at least 1", "100" writes
        // "quantity should be less than 100", and "5" clears the message. Text that does not
        // parse, such as an empty field, throws inside the try and leaves the previous message in
        // place.
        quantityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    double price = Double.parseDouble(mPrice);
                    int value = Integer.parseInt(s.toString());
                    String error = "";

                    if (value > 99) {
                        error += "quantity should be less than 100";
                    }
                    if (value < 1) {
                        error += "Quantity should be at least 1";
                    }

                    errorTextView.setText(error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (mType == TYPE_ADD) {
            confirmButton.setText("Add to cart");
        } else {
            confirmButton.setText("update cart");
        }
        // The confirm handler checks the quantity again on its own: "5" passes 0 < 5 < 100 and
        // starts the request, "150" shows a toast, and non-numeric text throws and is only logged,
        // so the dialog stays as it is.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String quantity = quantityEditText.getText().toString();
                    int value = Integer.parseInt(quantity); // check if its available as a number.
                    if (value > 0 && value < 100) {
                        // Switches to the spinner first; the request callbacks later switch to the
                        // result view, or back to the form when no token is stored.
                        showProgress();
                        sendPostCartRequest(quantity);
                    } else {
                        StyleableToast.makeText(
                                getActivity(),
                                "Quantity should be between 0 and 100",
                                Toast.LENGTH_LONG,
                                R.style.mytoast).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Set last so the text watcher validates the initial quantity.
        quantityEditText.setText(String.valueOf(mQuantity));
        // Moves the cursor to the end of the prefilled quantity.
        quantityEditText.setSelection(quantityEditText.getText().toString().length());

        return view;
    }

    /**
     * Notified when an item has been added to or updated in the cart.
     */
    public interface OnFragmentInteractionListener {
        /**
         * index is the one given to newInstance, quantity the value the server just accepted,
         * and uid the product id.
         */
        void didUpdateCart(int index, String quantity, String uid);
    }

    /**
     * The three view states: showInfo is the form, showProgress the spinner, showResponse the
     * result text with its close button; each sets all four views, so only one state is visible at
     * a time.
     */
    private void showInfo() {
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
    }

    private void showResponse() {
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
    }

    /**
     * Posts an "item" object with quantity, mPrice and mUid as product, with a Bearer header and
     * the store id filling the {id} path segment. Without a stored access token nothing is sent
     * and the dialog returns from the spinner to the form.
     */
    private void sendPostCartRequest(final String quantity) {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) {
            showInfo();
            return;
        }

        HashMap<String, String> item = new HashMap<>();
        item.put("quantity", quantity);
        item.put("price", mPrice);
        item.put("product", mUid);
        HashMap<String, Object> map = new HashMap<>();
        map.put("item", item);
        Log.d(TAG, "sendPostCartRequest: map: " + map);
        Log.d(TAG, "sendPostCartRequest: StoreID: " + mStoreId);

        AndroidNetworking.post("https://api.shop.example/api/v1/c/store/{id}/cart/item")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addJSONObjectBody(new JSONObject(map))
                .addPathParameter("id", mStoreId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            // The success reply's "message" string becomes the result text.
                            String message = response.getString("message");
                            textView.setText(message);
                            // mQuantity is updated before the listener call so the host receives
                            // the quantity the server accepted, e.g. "3" after the user changed 1
                            // to 3.
                            mQuantity = quantity;
                            successResponse = true;
                            // The listener is null after onDetach, so a reply arriving after the
                            // host has gone is not delivered.
                            if (mListener != null) {
                                mListener.didUpdateCart(mIndex, mQuantity, mUid);
                            }
                            showResponse();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        try {
                            // Expects a JSON error body with "error_description"; a missing or
                            // non-JSON body is caught and shows a general message instead.
                            JSONObject errorBody = new JSONObject(error.getErrorBody());
                            String errorDescription = errorBody.getString("error_description");
                            textView.setText(errorDescription);

                            // On error mQuantity keeps its earlier value and the listener is not
                            // called.
                            successResponse = false;
                            showResponse();
                        } catch (Exception e) {
                            e.printStackTrace();
                            textView.setText("Could not update the cart. Please try again.");
                            showResponse();
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the attaching context itself, so the dialog can only be shown by an activity
        // implementing the listener; any other context fails at attach with a RuntimeException.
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
        // Cleared so the fragment holds no reference to the activity after detaching.
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }
}
