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
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.Constants;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lets the user rate the store given by storeId, starting from the store's current rating. The
 * rating is posted, the server's reply shown, and the host told the new rating through didRate.
 */
public class RatingDialogFragment extends DialogFragment {
    private final String TAG = getClass().getSimpleName();

    private static final String ARG_STORE_ID = "store_id";
    private static final String ARG_RATING = "rating";

    private String mStoreId;
    private int mRating = 0;

    private OnFragmentInteractionListener mListener;

    private LinearLayout infoLayout;
    private ProgressBar progressBar;
    private RatingBar ratingBar;
    private TextView messageTextView;
    private Button closeButton;

    private SharedPreferences sharedPreferences;

    public RatingDialogFragment() {
        // Required empty public constructor
    }

    public static RatingDialogFragment newInstance(String storeId, Integer rating) {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        args.putInt(ARG_RATING, rating);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStoreId = getArguments().getString(ARG_STORE_ID);
            mRating = getArguments().getInt(ARG_RATING);
        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating_dialog, container, false);

        // transparent dialog background without title
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        infoLayout = view.findViewById(R.id.infoLayout);
        progressBar = view.findViewById(R.id.progressBar);
        messageTextView = view.findViewById(R.id.messageTextView);
        ratingBar = view.findViewById(R.id.ratingBar);
        ratingBar.setRating(mRating);

        closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                sendRatingRequest((int) ratingBar.getRating());
            }
        });

        showInfo();
        return view;
    }

    /**
     * The dialog shows one of three states: the rating form, a spinner, or the server's reply.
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

    /**
     * Posts {"store":{"rating":"<rating>"}} to the store's rating URL.
     */
    private void sendRatingRequest(final int rating) {
        String token = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (token.isEmpty()) return;

        HashMap storeMap = new HashMap();
        storeMap.put("rating", String.valueOf(rating));

        HashMap rateMap = new HashMap();
        rateMap.put("store", storeMap);
        Log.d(TAG, "sendRatingRequest: map: " + rateMap);

        AndroidNetworking.post(Constants.URL_POST_RATING)
                .addHeaders("Authorization", String.format("Bearer %s", token))
                .addHeaders("Content-Type", "application/json")
                .addPathParameter("id", mStoreId)
                .addJSONObjectBody(new JSONObject(rateMap))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            messageTextView.setText(response.getString("message"));
                            showResponse();
                            if (mListener != null) {
                                mListener.didRate(rating);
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
                        try {
                            String errorResponse = new JSONObject(anError.getErrorBody()).getString("error_description");
                            messageTextView.setText(errorResponse);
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
        void didRate(int rating);
    }
}
