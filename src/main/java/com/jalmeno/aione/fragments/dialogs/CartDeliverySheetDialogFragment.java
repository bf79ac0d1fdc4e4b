/*
 * Collects a delivery address, a preferred delivery date and time, a payment amount and a comment
 * for a cart order in a bottom sheet, then reports them to the host activity. onCreate reads the
 * values packed by newInstance. onCreateView opens two child dialogs on tap, one for the address
 * and one for the date, and this fragment implements both of their listener interfaces. Their
 * callbacks didSetLocation and setDeliveryDate fill the fields that the submit handler checks. The
 * host must implement OnFragmentInteractionListener, which onAttach enforces, and a valid submit
 * calls didOrderDelivery before dismissing.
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

import androidx.preference.PreferenceManager;

import com.jalmeno.aione.R;
import com.jalmeno.aione.models.OrderType;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CartDeliverySheetDialogFragment extends BottomSheetDialogFragment implements
        CartDeliveryDialogFragment.OnFragmentInteractionListener, DateTimePickerDialogFragment.OnFragmentInteractionListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Bundle keys that newInstance writes and onCreate reads back, so each pair must stay
     * identical.
     */
    private static final String ARG_TOTAL = "total";
    private static final String ARG_QUANTITY = "quantity";
    private static final String ARG_ID = "id";
    private static final String ARG_COMMENT = "comment";
    private static final String ARG_ORDER_TYPE = "order_type";
    private static final String ARG_STORE_ADDRESS = "address";
    private static final String ARG_STORE_IMAGE = "image";


    private OnFragmentInteractionListener mListener;
    private TextView titleTextView;
    private TextView totalTextView;
    private TextView quantityTextView;
    private TextView addressTextView;
    private TextView dateTimeTextView;
    private EditText amountEditText;
    private EditText commentEditText;
    private Button submitButton, cancelButton;
    private TextView addressErrorTextView;
    private TextView dateTimeErrorTextView;
    private TextView amountErrorTextView;


    private SharedPreferences sharedPreferences;
    private SimpleDateFormat dateFormat;
    private String mTotal;
    private String mQuantity;
    private String mId;
    private String mComment;
    /**
     * Location parts start empty and are set only by didSetLocation. Submit treats any one of the
     * four still being empty as no address chosen.
     */
    private String latitude = "";
    private String longitude = "";
    private String street = "";
    private String streetNr = "";
    /**
     * An empty cost hides the "+ cost" part of the total in updateUI.
     */
    private String deliveryCost = "";
    private OrderType mOrderType;
    private String mStoreAddress;
    private String mStoreImage;
    /**
     * Stays null until setDeliveryDate runs, and submit is refused while it is null.
     */
    private Date deliveryDate;


    /**
     * Values travel in the arguments Bundle rather than fields, so they survive when the framework
     * recreates the fragment through the empty constructor. OrderType goes in as Serializable.
     */
    public static CartDeliverySheetDialogFragment newInstance(String id,
                                                              String total,
                                                              String quantity,
                                                              String comment, OrderType orderType, String address, String image) {
        CartDeliverySheetDialogFragment fragment = new CartDeliverySheetDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_TOTAL, total);
        args.putString(ARG_QUANTITY, quantity);
        args.putString(ARG_COMMENT, comment);
        args.putSerializable(ARG_ORDER_TYPE, orderType);
        args.putString(ARG_STORE_ADDRESS, address);
        args.putString(ARG_STORE_IMAGE, image);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to re-instantiate the fragment.
     */
    public CartDeliverySheetDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTotal = getArguments().getString(ARG_TOTAL);
            mQuantity = getArguments().getString(ARG_QUANTITY);
            mId = getArguments().getString(ARG_ID);
            mComment = getArguments().getString(ARG_COMMENT);
            mOrderType = (OrderType) getArguments().getSerializable(ARG_ORDER_TYPE);
            mStoreAddress = getArguments().getString(ARG_STORE_ADDRESS);
            mStoreImage = getArguments().getString(ARG_STORE_IMAGE);


        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This pattern is replaced permanently by setDeliveryDate's applyPattern on the first date
        // pick.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_cart_delivery_sheet_dialog, container, false);
        // The dialog window may be absent, so styling is applied only when both the dialog and its
        // window exist. Tapping outside the sheet closes it.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        addressErrorTextView = view.findViewById(R.id.addressErrorTextView);
        dateTimeErrorTextView = view.findViewById(R.id.dateTimeErrorTextView);
        amountErrorTextView = view.findViewById(R.id.amountErrorTextView);

        // Errors start hidden and are shown only by the submit handler.
        addressErrorTextView.setVisibility(View.GONE);
        dateTimeErrorTextView.setVisibility(View.GONE);
        amountErrorTextView.setVisibility(View.GONE);

        dateTimeTextView = view.findViewById(R.id.dateTextView);
        // The picker is shown with the child fragment manager, so the chosen date comes back
        // through setDeliveryDate on this fragment.
        dateTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialogFragment dialogFragment = DateTimePickerDialogFragment.newInstance();
                dialogFragment.show(getChildFragmentManager(), "cart_delivery_dialog");

            }
        });

        titleTextView = view.findViewById(R.id.titleTextView);
        totalTextView = view.findViewById(R.id.totalTextView);
        quantityTextView = view.findViewById(R.id.quantityTextView);
        // The view with id addressEditText is used as a tappable TextView. The address itself is
        // set only from didSetLocation.
        addressTextView = view.findViewById(R.id.addressEditText);
        amountEditText = view.findViewById(R.id.amountEditText);
        commentEditText = view.findViewById(R.id.commentEditText);

        addressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the order id and the store's address and image to the address dialog.
                CartDeliveryDialogFragment dialogFragment = CartDeliveryDialogFragment.newInstance(mId, mStoreAddress, mStoreImage);
                dialogFragment.show(getChildFragmentManager(), "cart_delivery_dialog");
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

        // Every check runs, not just the first one that fails, so all missing fields show their
        // errors at once. The errors are hidden first so that fields fixed since the last attempt
        // lose their message.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentEditText.getText().toString();
                boolean isValid = true;
                addressErrorTextView.setVisibility(View.GONE);
                dateTimeErrorTextView.setVisibility(View.GONE);
                amountErrorTextView.setVisibility(View.GONE);
                String amount = amountEditText.getText().toString();


                // Built before validation, so "Main" and "12" give "Main 12". With nothing
                // selected it is just a space, but then the address check fails.
                String address = String.format("%s %s", street, streetNr);

                if (latitude.isEmpty() || longitude.isEmpty() || street.isEmpty() || streetNr.isEmpty()) {
                    addressErrorTextView.setText("Please select an address");
                    addressErrorTextView.setVisibility(View.VISIBLE);
                    isValid = false;
                }

                if (deliveryDate == null) {
                    dateTimeErrorTextView.setText("Please select a preferred delivery date");
                    dateTimeErrorTextView.setVisibility(View.VISIBLE);
                    isValid = false;
                }
                // Only emptiness is checked. The amount is passed on as the raw typed string, not
                // parsed or compared.
                if (amount.isEmpty()) {
                    amountErrorTextView.setText("Please add an amount equal or greater than total price");
                    amountErrorTextView.setVisibility(View.VISIBLE);
                    isValid = false;
                }

                // Without a listener, for example after onDetach, the sheet still dismisses but
                // reports nothing.
                if (isValid) {
                    if (mListener != null) {
                        mListener.didOrderDelivery(address, deliveryDate, latitude, longitude, amount, comment, mOrderType);
                    }
                    dismiss();
                }
            }
        });

        // updateUI runs last so the total line is filled before the view is returned. At this
        // point the delivery cost is empty and no "+" appears.
        titleTextView.setText(mOrderType.getName());
        quantityTextView.setText(mQuantity);
        commentEditText.setText(mComment);
        updateUI();
        return view;
    }

    /**
     * With total "50.00" and cost "10.00" this shows "SRD 50.00 + 10.00". With an empty cost it
     * shows "SRD 50.00" followed by two spaces.
     */
    private void updateUI() {
        totalTextView.setText(String.format("SRD %s %s %s", mTotal, deliveryCost.isEmpty() ? "" : "+", deliveryCost));

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with a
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
        // Cleared so that a submit after detach cannot reach the old activity.
        mListener = null;
    }

    @Override
    public void didSetLocation(String address, String nr, String latitude, String longitude, String cost) {
        Log.d(TAG, "didSetLocation: address: " + address + " nr: " + nr + " latitude: " + latitude + " longitude: " + longitude);

        this.latitude = latitude;
        this.longitude = longitude;
        this.street = address;
        this.streetNr = nr;
        this.deliveryCost = cost;
        updateUI();
        addressTextView.setText(String.format("%s %s", address, nr));

    }

    @Override
    public void setDeliveryDate(Date date) {
        deliveryDate = date;
        // Switches the shared formatter to a display form: day, abbreviated month name in the US
        // locale, year and 24-hour time.
        dateFormat.applyPattern("dd MMM yyyy HH:mm");
        String deliveryDateText = dateFormat.format(date);
        dateTimeTextView.setText(deliveryDateText);

    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the composed "street nr" address, the chosen date, the coordinates as strings,
         * the raw amount text, the comment and the order type.
         */
        void didOrderDelivery(String address, Date deliveryDate, String latitude, String longitude, String amount, String comment, OrderType orderType);
    }
}
