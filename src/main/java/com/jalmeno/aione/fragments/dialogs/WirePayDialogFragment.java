/*
 * Shows how to pay an order's pending wire payment: a dialog with the transaction's QR code image
 * and a button that opens the transaction's payment link in a browser. newInstance packs the order
 * id and the PaymentTransaction into the arguments bundle. onCreate reads them back into fields.
 * onCreateView, which the fragment lifecycle runs after onCreate, then uses the transaction to
 * load the QR image with Picasso and to wire the link button to MopeHelper. As with the sign-in
 * dialog, the host activity must implement this class's listener interface, here one that declares
 * no methods.
 */
package com.jalmeno.aione.fragments.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.MopeHelper;
import com.jalmeno.aione.helpers.PaymentTransaction;
import com.squareup.picasso.Picasso;

/**
 * Shows how to pay a pending wire payment of the order given by orderId: the transaction's QR code
 * and a button that opens its payment link in the browser.
 */
public class WirePayDialogFragment extends DialogFragment {

    private static final String ARG_ORDER_ID = "order_id";
    private static final String ARG_TRANSACTION = "transaction";

    private String mOrderId;
    private PaymentTransaction mTransaction;

    private OnFragmentInteractionListener mListener;

    public WirePayDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments Bundle instead of fields so the framework restores them when it
     * recreates the fragment. This is why the transaction must be Serializable.
     */
    public static WirePayDialogFragment newInstance(String orderId, PaymentTransaction transaction) {
        WirePayDialogFragment fragment = new WirePayDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ORDER_ID, orderId);
        args.putSerializable(ARG_TRANSACTION, transaction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist whenever the dialog was built through newInstance. Without them mOrderId
        // and mTransaction stay null.
        if (getArguments() != null) {
            mOrderId = getArguments().getString(ARG_ORDER_ID);
            mTransaction = (PaymentTransaction) getArguments().getSerializable(ARG_TRANSACTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wire_pay_dialog, container, false);

        // transparent dialog background without title
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        ImageView imageView = view.findViewById(R.id.imageView);
        // Relies on onCreate having already read mTransaction from the arguments.
        String qrCode = mTransaction.getTransactionQrCode();
        // An empty QR string is skipped because Picasso rejects an empty path. The image view then
        // keeps whatever the layout gives it.
        if (!qrCode.isEmpty()) {
            Picasso.get().load(qrCode).into(imageView);
        }

        Button linkButton = view.findViewById(R.id.linkButton);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh MopeHelper is made on each click from the activity hosting the dialog at
                // that moment, and it opens the transaction's URL.
                new MopeHelper(getActivity()).inflateBrowser(mTransaction.getTransactionUrl());
            }
        });

        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface even though it declares no methods, or attaching
        // throws.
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
        // Clears the host reference on detach, as the sign-in dialog does.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}
