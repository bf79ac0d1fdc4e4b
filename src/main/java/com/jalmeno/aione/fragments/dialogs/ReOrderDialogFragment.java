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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.Constants;

import org.json.JSONObject;

/**
 * Asks whether the items of the order given by orderId should go into the cart again. On confirm
 * the order is added to the cart, the server's reply shown, and after a success the close button
 * hands over to the host through didReOrder.
 */
public class ReOrderDialogFragment extends DialogFragment {
    private final String TAG = getClass().getSimpleName();

    private static final String ARG_ORDER_ID = "order_id";

    private String mOrderId;
    private boolean successResponse = false;

    private OnFragmentInteractionListener mListener;

    private LinearLayout infoLayout;
    private ProgressBar progressBar;
    private TextView messageTextView;
    private Button closeButton;

    private SharedPreferences sharedPreferences;

    public ReOrderDialogFragment() {
        // Required empty public constructor
    }

    public static ReOrderDialogFragment newInstance(String orderId) {
        ReOrderDialogFragment fragment = new ReOrderDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ORDER_ID, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mOrderId = getArguments().getString(ARG_ORDER_ID);
        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_re_order_dialog, container, false);

        // transparent dialog background without title
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        infoLayout = view.findViewById(R.id.infoLayout);
        progressBar = view.findViewById(R.id.progressBar);
        messageTextView = view.findViewById(R.id.messageTextView);

        closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a successful re-order leads on to the store.
                if (successResponse && mListener != null) {
                    mListener.didReOrder();
                }
                dismiss();
            }
        });
        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Button confirmButton = view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();
                sendReOrderRequest();
            }
        });

        showInfo();
        return view;
    }

    /**
     * The dialog shows one of three states: the question, a spinner, or the server's reply.
     */
    private void showInfo() {
        infoLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    private void showProgress() {
        infoLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    private void showResponse() {
        infoLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        messageTextView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void sendReOrderRequest() {
        String token = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (token.isEmpty()) return;

        AndroidNetworking.post(Constants.URL_RE_ORDER)
                .addHeaders("Authorization", String.format("Bearer %s", token))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", mOrderId)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            messageTextView.setText(response.getString("message"));
                            successResponse = true;
                            showResponse();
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
                        try {
                            String errorResponse = new JSONObject(anError.getErrorBody()).getString("error_description");
                            messageTextView.setText(errorResponse);
                            successResponse = false;
                            showResponse();
                        } catch (Exception e) {
                            e.printStackTrace();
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
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void didReOrder();
    }
}
