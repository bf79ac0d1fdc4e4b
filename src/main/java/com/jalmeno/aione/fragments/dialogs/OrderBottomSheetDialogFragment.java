package com.jalmeno.aione.fragments.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.adapters.PaymentMethodAdapter;
import com.jalmeno.aione.interfaces.BasicInterface;
import com.jalmeno.aione.models.PaymentMethod;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

/**
 * Bottom sheet listing the order's payment methods. A tap on "mope" calls didTapMope, any other
 * method didTapPayment, and the sheet closes.
 */
public class OrderBottomSheetDialogFragment extends BottomSheetDialogFragment implements BasicInterface {

    private static final String ARG_PAYMENT_METHODS = "payment_methods";

    private ArrayList<PaymentMethod> mPaymentMethods = new ArrayList<>();

    private OnFragmentInteractionListener mListener;

    public OrderBottomSheetDialogFragment() {
    }

    public static OrderBottomSheetDialogFragment newInstance(ArrayList<PaymentMethod> paymentMethods) {
        OrderBottomSheetDialogFragment fragment = new OrderBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAYMENT_METHODS, paymentMethods);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPaymentMethods = (ArrayList<PaymentMethod>) getArguments().getSerializable(ARG_PAYMENT_METHODS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_bottom_sheet_dialog, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new PaymentMethodAdapter(getActivity(), mPaymentMethods, this));

        return view;
    }

    @Override
    public void didTap(int position) {
        // -1 while the list updates
        if (position < 0 || mListener == null) return;

        PaymentMethod paymentMethod = mPaymentMethods.get(position);
        if (paymentMethod.getType().equals("mope")) {
            mListener.didTapMope();
        } else {
            mListener.didTapPayment(paymentMethod);
        }
        dismiss();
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
        void didTapMope();

        void didTapPayment(PaymentMethod paymentMethod);
    }
}
