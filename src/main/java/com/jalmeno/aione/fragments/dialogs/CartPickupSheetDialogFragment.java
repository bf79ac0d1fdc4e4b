/*
 * Lets the user schedule a store pickup for a cart order in a bottom sheet, showing order type,
 * total and quantity, with a pickup time and an optional comment. newInstance can pass a date that
 * preselects the time. Otherwise the time comes from a TimePickerDialogFragment opened as a child,
 * whose result arrives through setDate. Submit requires a time and a comment of at most 100
 * characters, then calls the host activity's didOrderFromStore, and onAttach enforces that the
 * host implements that listener.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.jalmeno.aione.R;
import com.jalmeno.aione.models.OrderType;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.muddzdev.styleabletoast.StyleableToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CartPickupSheetDialogFragment extends BottomSheetDialogFragment implements TimePickerDialogFragment.OnFragmentInteractionListener {
    private final String TAG = getClass().getSimpleName();

    private static final String ARG_TOTAL = "total";
    private static final String ARG_QUANTITY = "quantity";
    private static final String ARG_ID = "id";
    private static final String ARG_COMMENT = "comment";
    /**
     * The preset pickup date is stored as a Serializable and may be null.
     */
    private static final String ARG_DATE = "date";
    private static final String ARG_ORDER_TYPE = "order_type";


    private OnFragmentInteractionListener mListener;
    private TextView titleTextView;
    private TextView totalTextView;
    private TextView quantityTextView;
    private TextView pickupTextView;
    private EditText commentEditText;
    private Button  submitButton, cancelButton;

    private SharedPreferences sharedPreferences;
    private SimpleDateFormat dateFormat;
    private String mTotal;
    private String mQuantity;
    private String mId;
    private String mComment;
    private OrderType mOrderType;
    /**
     * The current choice. onCreateView seeds it from mDate and setDate replaces it, while mDate
     * keeps the value passed to newInstance.
     */
    private Date selectedDate;
    private Date mDate;


    /**
     * Arguments go into a Bundle so they survive recreation through the empty constructor.
     */
    public static CartPickupSheetDialogFragment newInstance(String id,
                                                             String total,
                                                             String quantity,
                                                             String comment, Date date, OrderType orderType) {
        CartPickupSheetDialogFragment fragment = new CartPickupSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_TOTAL, total);
        args.putString(ARG_QUANTITY, quantity);
        args.putString(ARG_COMMENT, comment);
        args.putSerializable(ARG_DATE, date);
        args.putSerializable(ARG_ORDER_TYPE, orderType);

        fragment.setArguments(args);
        return fragment;
    }

    public CartPickupSheetDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTotal = getArguments().getString(ARG_TOTAL);
            mQuantity = getArguments().getString(ARG_QUANTITY);
            mId = getArguments().getString(ARG_ID);
            mComment = getArguments().getString(ARG_COMMENT);
            mDate = (Date) getArguments().getSerializable(ARG_DATE);
            mOrderType = (OrderType) getArguments().getSerializable(ARG_ORDER_TYPE);

        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // In the shown code this pattern is always replaced by "HH:mm" before any formatting.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Log.d(TAG, "onCreate: orderType: " + mOrderType);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_cart_pickup_sheet_dialog, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }
        titleTextView = view.findViewById(R.id.titleTextView);
        totalTextView = view.findViewById(R.id.totalTextView);
        quantityTextView = view.findViewById(R.id.quantityTextView);
        pickupTextView = view.findViewById(R.id.pickupTextView);
        commentEditText = view.findViewById(R.id.commentEditText);


        pickupTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label doubles as the picker's starting time. The placeholder "select", in
                // any letter case, maps to an empty string, so "Select" gives "" while "14:30"
                // stays "14:30".
                String pickup = pickupTextView.getText().toString();
                String time = pickup.toLowerCase().equals("select") ? "" : pickup;

                // Opened with the child fragment manager, so the result comes back through setDate
                // on this fragment.
                TimePickerDialogFragment pickerFragment = TimePickerDialogFragment.newInstance(0, time, "",  "",mId);
                pickerFragment.show(getChildFragmentManager(), "picker_dialog");

            }
        });

        cancelButton = view.findViewById(R.id.cancelButton);
        submitButton = view.findViewById(R.id.submitButton);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        // The checks run in order and only the first failure shows a toast. For example, a
        // 101-character comment with a time chosen shows the length message.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentEditText.getText().toString();
                if (selectedDate == null) {
                    StyleableToast.makeText(getActivity(), "Please select a preferred pickup time", Toast.LENGTH_LONG, R.style.mytoast).show();
                } else if (comment.length() > 100) {
                    StyleableToast.makeText(getActivity(), "Comment max length is 100 characters", Toast.LENGTH_LONG, R.style.mytoast).show();
                } else {
                    // Dismissal happens only inside this branch, so with no listener attached the
                    // sheet stays open.
                    if (mListener != null) {
                        mListener.didOrderFromStore(comment, selectedDate, mOrderType);
                        dismiss();
                    }
                }

            }
        });

        titleTextView.setText(mOrderType.getName());
        totalTextView.setText(String.format("SRD %s", mTotal));
        quantityTextView.setText(mQuantity);
        commentEditText.setText(mComment);
        // A preset date counts as a selection, so submit can succeed without ever opening the
        // picker.
        if (mDate != null) {
            selectedDate = mDate;
            dateFormat.applyPattern("HH:mm");
            String pickupDate =  dateFormat.format(mDate);
            pickupTextView.setText(pickupDate);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching throws a
        // RuntimeException.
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
        // Cleared so that a later submit cannot reach the detached activity.
        mListener = null;
    }

    @Override
    public void setDate(int option, Date date) {
        selectedDate = date;
        if (date != null) {
            dateFormat.applyPattern("HH:mm");
            pickupTextView.setText(dateFormat.format(date).toUpperCase());
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the comment, the chosen pickup date and the order type passed in at creation.
         */
        void didOrderFromStore(String comment, Date date, OrderType orderType);
    }
}
