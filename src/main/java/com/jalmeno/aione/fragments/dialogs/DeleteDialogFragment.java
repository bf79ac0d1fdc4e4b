/*
 * Asks the user to confirm removing one product from the cart for a store, and on confirm posts
 * the item again with quantity "0". The dialog has three views: the prompt (showInfo), a spinner
 * while the request runs (showProgress), and the server's reply with a close button
 * (showResponse). After a successful reply, the host activity is told the item's list index
 * through OnFragmentInteractionListener.didDelete. The arguments set in newInstance supply the
 * product, price, store and index. The stored access token authorises the request.
 */
package com.jalmeno.aione.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link DeleteDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeleteDialogFragment extends DialogFragment {
    private final String TAG = getClass().getSimpleName();

    private static final String ARG_UID = "uid";
    private static final String ARG_STORE_ID = "store_id";
    private static final String ARG_QUANTITY = "quantity";
    private static final String ARG_PRICE = "price";
    private static final String ARG_DESCRIPTION = "description";
    /**
     * The list index is stored under the key "parent".
     */
    private static final String ARG_INDEX = "parent";

    private String mUid;
    private String storeId;
    private String mPrice;
    private String mDescription;
    /**
     * Stays -1 when the fragment has no arguments, and that value is then passed to didDelete.
     */
    private int mIndex = -1;

    private OnFragmentInteractionListener mListener;

    private ConstraintLayout infoLayout;
    private ProgressBar progressBar;
    private TextView nameTextView;
    private Button cancelButton;
    private Button confirmButton;
    private Button closeButton;
    private TextView textView;
    /**
     * Set to true after a reply with a message and to false when the error body has an
     * error_description.
     */
    private boolean successResponse = false;

    private TextView descriptionTextView;
    private EditText quantityEditText;
    private TextView priceTextView;
    private TextView totalTextView;
    private TextView errorTextView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeleteDialogFragment.
     */
    public static DeleteDialogFragment newInstance(String storeId, String uid, String price, String description, int index) {
        // Packs the store id, product uid, price, description and list index into the arguments.
        // onCreate reads them back.
        DeleteDialogFragment fragment = new DeleteDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        args.putString(ARG_UID, uid);
        args.putString(ARG_PRICE, price);
        args.putString(ARG_DESCRIPTION, description);
        args.putInt(ARG_INDEX, index);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the string fields stay null and mIndex stays -1.
        if (getArguments() != null) {
            mUid = getArguments().getString(ARG_UID);
            storeId = getArguments().getString(ARG_STORE_ID);
            mPrice = getArguments().getString(ARG_PRICE);
            mDescription = getArguments().getString(ARG_DESCRIPTION);
            mIndex = getArguments().getInt(ARG_INDEX);
        }

        // Get SharedPreferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_delete_dialog, container, false);


        // Remove title bar & background
        if(getDialog() != null) {
            // The window styling is skipped when the fragment is not shown as a dialog or has no
            // window yet.
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                getDialog().setCanceledOnTouchOutside(true);
            }
        }

        infoLayout = view.findViewById(R.id.infoLayout);
        progressBar = view.findViewById(R.id.progressBar);
        closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        textView = view.findViewById(R.id.textView);

        nameTextView = view.findViewById(R.id.nameTextView);
        // Shows the description in the prompt, for example "Would you like to remove Milk from
        // your cart?".
        nameTextView.setText(String.format("Would you like to remove %s from your cart?", mDescription));

        cancelButton = view.findViewById(R.id.cancelButton);
        confirmButton = view.findViewById(R.id.confirmButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Switches to the spinner first, so the prompt cannot be confirmed again while the request
        // is running.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();
                sendPostCartRequest();
            }
        });

        return view;
    }

    /**
     * Prompt state: only the info layout is visible.
     */
    private void showInfo() {
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loading state: only the progress bar is visible.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
    }

    /**
     * Result state: the reply text and its close button are visible, and the prompt is hidden.
     */
    private void showResponse() {
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
    }

    private SharedPreferences sharedPreferences;

    /**
     * Posts the item with quantity zero to the store's cart endpoint. The reply or the error text
     * ends up in textView through showResponse.
     */
    private void sendPostCartRequest() {

        // Get access token
        String token = sharedPreferences.getString("ACCESS_TOKEN", "");

        // Without a stored token no request is made, and the dialog goes back to its prompt.
        if (token.isEmpty()) {
            showInfo();
            return;
        }

        // Create empty arraylist
        ArrayList<Map<String, Object>> items = new ArrayList<>();

        // Create Map for sending request
        Map<String, Object> map = new HashMap<>();
        // The body sent is {"item": {"quantity": "0", "price": mPrice, "product": mUid}}. The
        // quantity is a string, and zero is what asks for the removal.
        map.put("quantity", "0");
        map.put("price", mPrice);
        map.put("product", mUid);

        Map<String, Object> item = new HashMap<>();
        // Nests the fields under "item", which is the shape the request body is built with.
        item.put("item", map);

        Log.d(TAG, "sendPostCartRequest: map: " + item);
        Log.d(TAG, "sendPostCartRequest: StoreID: " + storeId);

        // POST request
        AndroidNetworking
                .post("https://api.shop.example/api/v1/c/store/{id}/cart/item")
                .addHeaders("Authorization", String.format("Bearer %s", token))
                .addHeaders("Content-Type", "application/json")
                .addJSONObjectBody(new JSONObject(item))
                .addPathParameter("id", storeId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            // If "message" is missing, the catch skips showResponse and didDelete,
                            // and the spinner stays.
                            String message = response.getString("message");
                            textView.setText(message);
                            showResponse();
                            successResponse = true;
                            // The host is told only after a successful reply that has a message.
                            // An error reply never calls didDelete.
                            if (mListener != null) {
                                mListener.didDelete(mIndex);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(TAG, "onError: " + anError.getErrorDetail());
                        Log.d(TAG, "onError: " + anError.getErrorBody());
                        Log.d(TAG, "onError: " + anError.getErrorCode());
                        anError.printStackTrace();
                        // The error body's error_description is shown when it has one. Otherwise,
                        // as with no connection, a general message is shown.
                        try {
                            // Parse error JSON for response
                            String errorResponse = new JSONObject(anError.getErrorBody()).getString("error_description");
                            textView.setText(errorResponse);
                            successResponse = false;
                            showResponse();
                        } catch (Exception e) {
                            e.printStackTrace();
                            textView.setText("Could not remove the item. Please try again.");
                            showResponse();
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops a reply that arrives after detaching from reaching the host.
        mListener = null;
    }

    /**
     * Implemented by the host activity to remove the entry at the given index after the server
     * confirms the removal.
     */
    public interface OnFragmentInteractionListener {
        void didDelete(int index);
    }
}
