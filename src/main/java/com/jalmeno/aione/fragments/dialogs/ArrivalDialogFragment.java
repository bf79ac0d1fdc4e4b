/*
 * Shows a dialog that asks for a parking number for one order and posts it to the backend as an
 * arrival notice. newInstance stores the order id in the arguments, onCreate reads it back and
 * opens the default shared preferences, and onCreateView wires the buttons and starts in the form
 * state. Confirming switches to a progress state and calls sendArrivalRequest, and both of its
 * network callbacks switch to a message state with a close button. After a successful response the
 * hosting activity, which onAttach requires to implement the listener interface, receives the
 * parking number and the server's canSignalArrival flag.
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
import android.widget.Button;
import android.widget.EditText;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalDialogFragment extends DialogFragment {


    /**
     * Callback to the hosting activity, made only after the server's response parses;
     * canSignalArrival comes from the response body, not from the user.
     */
    public interface OnFragmentInteractionListener {
        void didArriveWithParking(String parkingNumber, boolean canSignalArrival);
    }
    /**
     * getSimpleName is read from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private static final String ARG_RATING = "rating";
    private static final String ARG_UID = "uid";

    public static final int TYPE_ADD = 0;
    public static final int TYPE_EDIT = 1;

    /**
     * Filled into the {id} path parameter of the request; it stays empty only when the fragment
     * has no arguments bundle.
     */
    private String mUid = "";

    private OnFragmentInteractionListener mListener;

    private Button closeButton;
    private ProgressBar progressBar;
    private TextView titleTextView, textView, messageTextView;
    private Button confirmButton, cancelButton;
    private EditText editText;
    private ConstraintLayout infoLayout;

    private SharedPreferences sharedPreferences;


    /**
     * Both are set together from the latest parsed response; until then they are false and null.
     */
    private boolean canSignalArrival = false;
    private String parkingNr;

    public ArrivalDialogFragment() {
        // Required empty public constructor
    }


    /**
     * The id goes into the arguments bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static ArrivalDialogFragment newInstance(String uid) {
        ArrivalDialogFragment fragment = new ArrivalDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With a non-null bundle that lacks the key, getString returns null and replaces the
            // empty default.
            mUid = getArguments().getString(ARG_UID);
        }
        // Must be ready before confirm is pressed, because sendArrivalRequest reads the access
        // token from these preferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_arrival_dialog, container, false);

        // transparent dialog background without title
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature only works before the window content is set, which DialogFragment
            // does after onCreateView returns, so it is called here.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Tapping outside the dialog dismisses it, just like the cancel and close buttons.
            getDialog().setCanceledOnTouchOutside(true);
        }

        // The parking number field has the ratingBar id in the layout.
        editText = view.findViewById(R.id.ratingBar);
        textView = view.findViewById(R.id.textView);
        titleTextView = view.findViewById(R.id.textView8);
        progressBar = view.findViewById(R.id.progressBar);
        infoLayout = view.findViewById(R.id.infoLayout);
        messageTextView = view.findViewById(R.id.messageTextView);
        closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmButton = view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty string is rejected; spaces or any other text are sent exactly as
                // typed.
                String parking = editText.getText().toString();
                if (parking.isEmpty()) {
                    StyleableToast.makeText(getActivity(), "Please enter a parking number", Toast.LENGTH_LONG, R.style.mytoast).show();
                    return;
                }
                // The form is hidden before the request starts, so confirm cannot be pressed again
                // while the request is pending.
                showProgress();
                sendArrivalRequest(parking);
            }
        });
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Each of the three state methods sets the visibility of all eight views, so calling
        // showInfo here fully defines the opening state.
        showInfo();
        return view;
    }


    /**
     * Form state: title, text, input and both buttons visible; progress bar, message and close
     * button hidden.
     */
    private void showInfo() {
        titleTextView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        editText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }
    /**
     * Waiting state; the input is INVISIBLE rather than GONE, so it still takes up its space in
     * the layout.
     */
    private void showProgress() {
        titleTextView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        editText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Result state used by both network callbacks: only the message and the close button show, so
     * from here the dialog can only be closed.
     */
    private void showResponse() {
        titleTextView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        editText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        messageTextView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void sendArrivalRequest(final String parking) {
        // Without a stored access token, nothing is sent and the form shows again.
        String token = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (token.isEmpty()) {
            showInfo();
            return;
        }

        // The body nests the number in an order object, e.g. input 12 is sent as
        // {"order":{"curbsideParkingNumber":"12"}}.
        HashMap orderMap = new HashMap();
        orderMap.put("curbsideParkingNumber", parking);

        HashMap arrivalMap = new HashMap();
        arrivalMap.put("order", orderMap);
        Log.d(TAG, "sendRatingRequest: map: "+arrivalMap);

        AndroidNetworking.post("https://api.shop-backend.example/api/v1/c/order/{id}/arrival")
                .addHeaders("Authorization", String.format("Bearer %s", token))
                .addHeaders("Content-Type","application/json")
                .addPathParameter("id", mUid)
                .addJSONObjectBody(new JSONObject(arrivalMap)) // posting json
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: "+response);
                        // The result state is shown before parsing, so the dialog leaves the
                        // progress state even when the body cannot be read.
                        showResponse();
                        // If "message" or "canSignalArrival" is missing or has the wrong type, the
                        // exception skips the rest: the fields and message text keep their old
                        // values and the listener is not called.
                        try {
                            String msg = response.getString("message");
                            parkingNr = parking;
                            canSignalArrival = response.getBoolean("canSignalArrival");
                            messageTextView.setText(msg);
                            // mListener is null after onDetach, so a response that arrives once
                            // the fragment is detached skips the callback.
                            if (mListener != null)
                                mListener.didArriveWithParking(parking, canSignalArrival);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // handle error
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        // The error body's error_description is shown when it has one, otherwise
                        // a general message.
                        String msg = "Could not send your arrival. Please try again.";
                        try {
                            // A null body, a body that is not JSON or one without
                            // error_description throws, and the catch keeps the default text.
                            msg = new JSONObject(error.getErrorBody()).getString("error_description");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        messageTextView.setText(msg);
                        showResponse();
                    }
                });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the activity context is checked, so a parent fragment that implements the interface
        // does not count; any other host fails at once with a RuntimeException.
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
        // Cleared so that late network callbacks cannot reach an activity the fragment has left.
        mListener = null;
    }

}
