/*
 * Shows a sign-in prompt as a dialog whose window is transparent, has no title and closes on a
 * touch outside it. The host activity must implement OnFragmentInteractionListener, because
 * onAttach throws otherwise. The listener is held from attach to detach. It is told through
 * didTapSignIn when the user confirms. Both buttons dismiss the dialog, so each tap of confirm
 * gives the host at most one callback before the dialog closes.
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

import androidx.fragment.app.DialogFragment;

import com.jalmeno.aione.R;

/**
 * Asks a signed-out user to sign in. The sign-in button hands over to the host through
 * didTapSignIn, cancel just closes the dialog.
 */
public class SignInDialogFragment extends DialogFragment {

    private OnFragmentInteractionListener mListener;

    public SignInDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the dialog with no arguments bundle, so there is no per-instance data to restore if
     * the framework recreates the fragment.
     */
    public static SignInDialogFragment newInstance() {
        return new SignInDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_dialog, container, false);

        // transparent dialog background without title
        if (getDialog() != null && getDialog().getWindow() != null) {
            // getDialog() is null when the fragment is used as a plain embedded view rather than
            // shown as a dialog, so the window styling is applied only in the dialog case.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        Button confirmButton = view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener is cleared in onDetach, so a click that arrives after detaching only
                // dismisses.
                if (mListener != null) {
                    mListener.didTapSignIn();
                }
                // The callback runs before dismiss, so the host handles the sign-in request while
                // the dialog is still attached.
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

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host's type is checked on attach, so a host without the interface fails as soon as
        // the dialog is attached rather than on the first tap.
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
        // Dropping the reference keeps a detached dialog from holding on to the activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void didTapSignIn();
    }
}
