/*
 * Shows a bottom sheet for checking out a cart, with the total and quantity passed in, a pickup
 * time, a comment, a delivery address and a delivery date and time. newInstance packs the order
 * values into arguments, onCreate unpacks them and creates one SimpleDateFormat, and onCreateView
 * binds the views and opens child picker dialogs. Those child dialogs report back through the
 * three listener interfaces this class implements: didSetLocation fills in the address and
 * coordinates, setDate sets the pickup time, and setDeliveryDate sets the delivery date. The one
 * dateFormat instance is shared, so each place that formats applies its own pattern first.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.jalmeno.aione.R;
import com.jalmeno.aione.interfaces.OrderTypeEnum;
import com.jalmeno.aione.models.OrderType;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A simple {@link BottomSheetDialogFragment} subclass.
 * Use the {@link CartBottomSheetDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CartBottomSheetDialogFragment extends BottomSheetDialogFragment implements TimePickerDialogFragment.OnFragmentInteractionListener, CartDeliveryDialogFragment.OnFragmentInteractionListener, DateTimePickerDialogFragment.OnFragmentInteractionListener {
    private final String TAG = this.getClass().getSimpleName();

    private static final String ARG_TOTAL = "total";
    private static final String ARG_QUANTITY = "quantity";
    private static final String ARG_COMMENT = "comment";
    private static final String ARG_ID = "id";
    private static final String ARG_DATE = "date";
    private static final String ARG_ORDER_TYPE = "order_type";

    /**
     * The six values below come from the arguments bundle in onCreate and stay null if there are
     * no arguments.
     */
    private String mTotal;
    private String mQuantity;
    private String mId;
    private String mComment;
    /**
     * Optional preset pickup time; when it is non-null it seeds selectedDate and the pickup label.
     */
    private Date mDate;
    private OrderType mOrderType;

    private SharedPreferences sharedPreferences;

    private OnFragmentInteractionListener mListener;

    private TextView totalTextView, quantityTextView, pickupTextView, addressTextView;
    private EditText amountEditText, commentEditText;
    private Button cancelButton, submitButton;
    private ConstraintLayout pickupLayout, deliveryLayout, selectLayout, footerLayout, storeLayout;
    private Button inStoreButton, deliveryButton, curbsideButton;
    private TextView titleTextView, dateTimeTextView;

    /**
     * selectedDate is the pickup time, from mDate or the time picker; deliveryDate comes only from
     * the date-time picker.
     */
    private Date selectedDate;
    private Date deliveryDate;
    /**
     * Its pattern is changed with applyPattern at each formatting site, so no site relies on the
     * pattern left behind by another.
     */
    private SimpleDateFormat dateFormat;

    private TextView addressErrorTextView, dateTimeErrorTextView, amountErrorTextView;

    /**
     * Written only by didSetLocation; they stay empty strings until an address is chosen.
     */
    private String latitude = "";
    private String longitude = "";
    private String street = "";
    private String streetNr = "";

    public CartBottomSheetDialogFragment() {
        // Required empty public constructor
    }


    /**
     * The date and the order type go in through putSerializable, so the OrderType passed here is
     * stored as a Serializable.
     */
    public static CartBottomSheetDialogFragment newInstance(String id, String total, String quantity, String comment, Date date, OrderType type) {
        CartBottomSheetDialogFragment fragment = new CartBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_TOTAL, total);
        args.putString(ARG_QUANTITY, quantity);
        args.putString(ARG_COMMENT, comment);
        args.putSerializable(ARG_DATE, date);
        args.putSerializable(ARG_ORDER_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTotal = getArguments().getString(ARG_TOTAL);
            mQuantity = getArguments().getString(ARG_QUANTITY);
            mId = getArguments().getString(ARG_ID);
            mComment = getArguments().getString(ARG_COMMENT);
            // A null date given to newInstance comes back as null, which leaves the pickup label
            // as it is in the layout.
            mDate = (Date) getArguments().getSerializable(ARG_DATE);
            mOrderType = (OrderType) getArguments().getSerializable(ARG_ORDER_TYPE);
        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Locale.US keeps the digits and the English month abbreviations the same on every device
        // locale.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Log.d(TAG, "onCreate: orderType: " + mOrderType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cart_bottom_sheet_dialog, container, false);

        // transparent dialog background without title
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        addressErrorTextView = view.findViewById(R.id.addressErrorTextView);
        dateTimeErrorTextView = view.findViewById(R.id.dateTimeErrorTextView);
        amountErrorTextView = view.findViewById(R.id.amountErrorTextView);

        // The three error labels start hidden.
        addressErrorTextView.setVisibility(View.GONE);
        dateTimeErrorTextView.setVisibility(View.GONE);
        amountErrorTextView.setVisibility(View.GONE);

        dateTimeTextView = view.findViewById(R.id.dateTextView);
        dateTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown in the child fragment manager, which makes this fragment the picker's
                // parent; this class implements the picker's listener interface.
                DateTimePickerDialogFragment
                        .newInstance()
                        .show(getChildFragmentManager(), "cart_delivery_dialog");
            }
        });
        titleTextView = view.findViewById(R.id.titleTextView);
        totalTextView = view.findViewById(R.id.totalTextView);
        quantityTextView = view.findViewById(R.id.quantityTextView);
        pickupTextView = view.findViewById(R.id.pickupTextView);
        addressTextView = view.findViewById(R.id.addressEditText);
        amountEditText = view.findViewById(R.id.amountEditText);
        commentEditText = view.findViewById(R.id.commentEditText);

        addressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        pickupTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pickupText = pickupTextView.getText().toString();
                // The current label is passed as the starting value unless it reads "select" in
                // any letter case, which becomes an empty string; e.g. "14:30" passes "14:30",
                // while "Select" passes "".
                TimePickerDialogFragment.newInstance(0, pickupText.toLowerCase().equals("select") ? "" : pickupText, "", "", mId)
                        .show(getChildFragmentManager(), "picker_dialog");
            }
        });

        selectLayout = view.findViewById(R.id.selectLayout);
        pickupLayout = view.findViewById(R.id.pickupLayout);
        deliveryLayout = view.findViewById(R.id.deliveryLayout);
        storeLayout = view.findViewById(R.id.storeLayout);
        footerLayout = view.findViewById(R.id.footerLayout);
        inStoreButton = view.findViewById(R.id.inStoreButton);
        deliveryButton = view.findViewById(R.id.deliveryButton);
        curbsideButton = view.findViewById(R.id.curbsideButton);

        cancelButton = view.findViewById(R.id.cancelButton);
        submitButton = view.findViewById(R.id.submitButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The total is shown with an SRD prefix, e.g. "12.50" becomes "SRD 12.50".
        totalTextView.setText(String.format("SRD %s", mTotal));
        quantityTextView.setText(mQuantity);
        commentEditText.setText(mComment);

        if (mDate != null) {
            selectedDate = mDate;
            // Only the time of day is shown, e.g. a date at 14:05 shows "14:05".
            dateFormat.applyPattern("HH:mm");
            String date = dateFormat.format(mDate);
            pickupTextView.setText(date);
        }

        Log.d(TAG, "onCreateView: store ID: "+mId);
        // For store ids "19" and "1" the in-store button is hidden and the delivery button is
        // shown; any other id keeps the layout's defaults.
        if (mId.equals("19") || mId.equals("1")) {
            inStoreButton.setVisibility(View.GONE);
            deliveryButton.setVisibility(View.VISIBLE);
        }

        updateUI();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the activity is checked as a host; any other context fails at once with a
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
        mListener = null;
    }

    @Override
    public void didSetLocation(String address, String nr, String latitude, String longitude, String cost) {
        Log.d(TAG, "didSetLocation: address: " + address + " nr: " + nr + " latitude: " + latitude + " longitude: " + longitude);
        this.latitude = latitude;
        this.longitude = longitude;
        this.street = address;
        this.streetNr = nr;

        addressTextView.setText(String.format("%s %s", address, nr));
    }

    @Override
    public void setDate(int type, Date date) {
        // A null date is stored as well, clearing selectedDate, but the label keeps its previous
        // text.
        selectedDate = date;

        if (date != null) {
            dateFormat.applyPattern("HH:mm");
            pickupTextView.setText(dateFormat.format(date).toUpperCase());
        }
    }

    @Override
    public void setDeliveryDate(Date date) {
        this.deliveryDate = date;
        // Shows a two-digit day, a three-letter English month, the four-digit year and a 24-hour
        // time.
        dateFormat.applyPattern("dd MMM yyyy HH:mm");
        String dateText = dateFormat.format(date);
        dateTimeTextView.setText(dateText);
    }

    private void updateUI() {
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Contract the host activity must meet, as enforced in onAttach: didOrder carries a
         * location string and a comment, while didOrderDelivery carries the street, number and
         * coordinates instead.
         */
        void didOrder(String amount, Date date, OrderTypeEnum type, String location, String comment);

        void didOrderDelivery(String amount, Date date, String street, String streetNr, String latitude, String longitude, OrderTypeEnum type);
    }
}
