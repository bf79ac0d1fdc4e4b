/*
 * Shows the signed-in user's profile and lets them edit it, with extra actions for a support call,
 * sign-out and password change. onCreateView binds the views and runs updateUI, setupEditing and
 * sendRequest in that order. sendRequest loads the profile with a bearer token from the default
 * shared preferences and stores it in the m* fields, which setupEditing copies into both the
 * read-only text views and the edit fields. The editing flag switches between info and edit modes,
 * and a text watcher keeps the save button in step with unsaved changes. validate posts edits
 * through sendProfileUpdateRequest, and each show* method sets a fixed visibility mix for one
 * screen state.
 */
package com.jalmeno.aione.fragments.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.CustomAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so the sign-out and change-password
     * handlers test it for null before calling it.
     */
    private OnFragmentInteractionListener mListener;

    private int counter = 0;

    private TextView phoneTextView;
    private TextView firstnameTextView;
    private TextView lastnameTextView;
    private TextView emailTextView;
    private TextInputEditText firstNameEditText;
    private TextInputEditText lastNameEditText;
    private TextInputEditText emailEditText;
    private TextInputEditText phoneEditText;

    private SharedPreferences sharedPreferences;
    private Button supportButton;

    private String TAG = this.getClass().getSimpleName();
    private ProgressBar profileProgressBar;

    /**
     * Last profile values loaded from or saved to the server. They start empty so that equals and
     * startsWith in validateChange and setupEditing work before the first response arrives. mPhone
     * keeps the mobile exactly as received or sent, including any "597" prefix.
     */
    private String mFirstName = "";
    private String mLastName = "";
    private String mEmail = "";
    private String mPhone = "";
    private ImageButton cancelImageButton;

    /**
     * True while the edit form is shown. setupEditing reads it to pick the title and icon, and
     * validateChange changes button visibility only when it is set.
     */
    private boolean editing = false;
    private TextView errorTextView;
    private ConstraintLayout editLayout;
    private ConstraintLayout progressLayout;
    private CardView infoCardView;
    private ConstraintLayout profileLayout;
    private CardView buttonCardView;
    private ImageButton imageButton;
    private TextView titleTextView;
    private ConstraintLayout buttonLayout;

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Both requests read ACCESS_TOKEN from these default preferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        firstNameEditText = view.findViewById(R.id.firstNameEditText);
        lastNameEditText = view.findViewById(R.id.lastNameEditText);
        emailEditText = view.findViewById(R.id.emailEditText);
        phoneEditText = view.findViewById(R.id.phoneEditText);

        supportButton = view.findViewById(R.id.supportButton);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makePhoneCall();
            }
        });

        profileProgressBar = view.findViewById(R.id.profileProgressBar);
        cancelImageButton = view.findViewById(R.id.cancelImageButton);
        // Cancel discards typed edits, because setupEditing with editing false refills every field
        // from the stored m* values.
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                editing = false;
                setupEditing();
                showProfileInfo();
                hideKeyboardFrom(getActivity(), getView());
            }
        });

        errorTextView = view.findViewById(R.id.errorTextView);
        infoCardView = view.findViewById(R.id.infoCardView);
        buttonCardView = view.findViewById(R.id.buttonCardView);
        titleTextView = view.findViewById(R.id.titleTextView);

        imageButton = view.findViewById(R.id.imageButton);
        // One button serves as both edit and save, chosen by the editing flag. In info mode it
        // enters edit mode. In edit mode it submits when a field differs from the stored values,
        // and otherwise it returns to info mode.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (editing) {
                    boolean changed = validateChange();
                    if (changed) {
                        // do edit
                        validate();
                    } else {
                        editing = false;
                        setupEditing();
                        showProfileInfo();
                    }
                } else {
                    editing = true;
                    setupEditing();
                    showProfileEdit();
                }
            }
        });

        editLayout = view.findViewById(R.id.editLayout);
        profileLayout = view.findViewById(R.id.profileLayout);
        buttonLayout = view.findViewById(R.id.buttonLayout);
        progressLayout = view.findViewById(R.id.progressLayout);

        // updateUI must run before setupEditing, because setupEditing writes to the four info text
        // views that updateUI looks up. The reverse order would dereference null fields.
        updateUI(view);
        setupEditing();
        sendRequest();

        // The watchers are attached after the first setupEditing, so that initial fill does not
        // trigger them. Every later setupEditing call fires the watcher once per setText.
        firstNameEditText.addTextChangedListener(textWatcher);
        lastNameEditText.addTextChangedListener(textWatcher);
        emailEditText.addTextChangedListener(textWatcher);
        phoneEditText.addTextChangedListener(textWatcher);

        return view;
    }

    /**
     * ACTION_CALL needs CALL_PHONE. Without it, the method asks through Dexter and returns, and
     * the grant callback calls this method again so the second pass starts the call. A denial
     * leaves the user with no call and no message.
     */
    private void makePhoneCall() {
        String phoneNumber = "+597000000";
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "makePhoneCall: permission not granted");
            //permission not granted
            getPhonePermissions();
            return;
        } Log.d(TAG, "makePhoneCall: startPhoneCall");
        startActivity(callIntent);
    }

    private void getPhonePermissions() {
        // Requests the permission through the Dexter library. Only the granted callback does
        // anything; the denied and rationale callbacks are empty.
        Dexter.withActivity(getActivity()).withPermission(android.Manifest.permission.CALL_PHONE).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                makePhoneCall();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            }
        }).check();
    }

    /**
     * Reruns validateChange on every text change so that the save button appears or hides as the
     * user types. The returned flag is ignored here.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
        @Override public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            validateChange();
        }
        @Override public void afterTextChanged(Editable editable) {}
    };

    /**
     * Compares each field with its stored value and returns true if any differ. For the phone, the
     * stored value loses a leading "597" first: with mPhone "5971234567", a field holding
     * "1234567" counts as unchanged. While editing, a change shows the save button and no change
     * hides it. Cancel stays visible in both cases.
     */
    private boolean validateChange() {
        String firstname = firstNameEditText.getText().toString();
        String lastname = lastNameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String phone = phoneEditText.getText().toString();

        boolean changed = false;
        if (!mFirstName.equals(firstname)) { changed = true; }
        if (!mLastName.equals(lastname)) { changed = true; }
        if (!mEmail.equals(email)) { changed = true; }
        // The phone field shows the stored mobile without the "597" prefix (see setupEditing).
        if (!(mPhone.startsWith("597") ? mPhone.substring(3) : mPhone).equals(phone)) { changed = true; }

        if (changed) {
            // saving changes
            if (editing) {
                imageButton.setVisibility(View.VISIBLE);
                cancelImageButton.setVisibility(View.VISIBLE);
            }
        } else  {
            // editing
            if (editing) {
                imageButton.setVisibility(View.GONE);
                cancelImageButton.setVisibility(View.VISIBLE);
            }
        }

        return changed;
    }

    /**
     * Clears old errors, then requires a non-empty first name, last name and email. Phone may be
     * empty. Each failing field gets an error, and focusView ends on the last failing one in check
     * order: with an empty first name and email, the email field gets focus. Valid input either
     * returns to info mode when it matches the stored values or starts the save request.
     */
    private void validate() {
        firstNameEditText.setError(null);
        lastNameEditText.setError(null);
        emailEditText.setError(null);
        phoneEditText.setError(null);
        String firstname = firstNameEditText.getText().toString();
        String lastname = lastNameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        boolean valid = true;
        View focusView = null;

        if (firstname.isEmpty()) {
            valid = false;
            focusView = firstNameEditText;
            firstNameEditText.setError("Field is required");
        }

        if (lastname.isEmpty()) {
            valid = false;
            focusView = lastNameEditText;
            lastNameEditText.setError("Field is required");
        }

        if (email.isEmpty()) {
            valid = false;
            focusView = emailEditText;
            emailEditText.setError("Field is required");
        }

        if (valid) {
            Log.d(TAG, "validate: valid: " + valid);

            if (mFirstName.equals(firstname)
                    && mLastName.equals(lastname)
                    && mEmail.equals(email)
                    && mPhone.equals(phone)) {
                Log.d(TAG, "validate: same info");
                editing = false;
                setupEditing();
                showProfileInfo();
            } else {
                // Shows the saving spinner before the asynchronous request, so the form can't be
                // resubmitted while it runs.
                showProfileEditProgress();
                // Stores the mobile with the prefix added back: a field holding "1234567" is sent
                // as "5971234567". On success, setupEditing strips it again for display.
                sendProfileUpdateRequest(firstname, lastname, email, String.format("597%s", phone));
            }

        } else {
            Log.d(TAG, "validate: valid: " + valid);
            showProfileEdit();
            if (focusView != null) {
                focusView.requestFocus();
            }
        }
    }

    /**
     * Loading state for the first fetch. profileLayout is INVISIBLE rather than GONE, so it keeps
     * its space while the spinner shows. The action buttons are hidden so no edit can start before
     * data arrives.
     */
    private void showProgress() {
        buttonCardView.setVisibility(View.VISIBLE);
        infoCardView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        profileLayout.setVisibility(View.INVISIBLE);
        profileProgressBar.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.INVISIBLE);
        imageButton.setVisibility(View.INVISIBLE);
        cancelImageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Read-only state: profile details and the edit button are shown, cancel is gone, and the
     * spinner and error text are hidden.
     */
    private void showProfileInfo() {
        buttonCardView.setVisibility(View.VISIBLE);
        infoCardView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        profileLayout.setVisibility(View.VISIBLE);
        profileProgressBar.setVisibility(View.GONE);
        titleTextView.setVisibility(View.VISIBLE);
        imageButton.setVisibility(View.VISIBLE);
        cancelImageButton.setVisibility(View.GONE);
    }

    /**
     * Failed-load state: only the error text shows inside the visible cards. The profile, title
     * and both image buttons are hidden.
     */
    private void showError() {
        buttonCardView.setVisibility(View.VISIBLE);
        infoCardView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
        profileLayout.setVisibility(View.INVISIBLE);
        profileProgressBar.setVisibility(View.GONE);
        titleTextView.setVisibility(View.INVISIBLE);
        imageButton.setVisibility(View.INVISIBLE);
        cancelImageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Saving state. editLayout is INVISIBLE so the card keeps the form's size behind the spinner.
     * The card visibilities are left as they were.
     */
    private void showProfileEditProgress() {
        editLayout.setVisibility(View.INVISIBLE);
        profileLayout.setVisibility(View.GONE);
        titleTextView.setVisibility(View.GONE);
        imageButton.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        cancelImageButton.setVisibility(View.GONE);
        profileProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Edit form state. The save button starts GONE and only validateChange reveals it once a field
     * differs from the stored values.
     */
    private void showProfileEdit() {
        editLayout.setVisibility(View.VISIBLE);
        profileLayout.setVisibility(View.GONE);
        titleTextView.setVisibility(View.VISIBLE);
        imageButton.setVisibility(View.GONE);
        cancelImageButton.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
        profileProgressBar.setVisibility(View.GONE);
    }

    /**
     * Rewrites the title, the button icon and every field from the m* values. This drops any
     * unsaved typing, which is why cancel and a successful save both call it.
     */
    private void setupEditing() {
        if (editing) {
            titleTextView.setText("Profile Edit");
            imageButton.setImageResource(R.drawable.ic_save_24px);
        } else {
            titleTextView.setText("Profile Info");
            imageButton.setImageResource(R.drawable.ic_edit_dark);
        }

        // Each setText fires textWatcher, so validateChange runs against partly refilled fields
        // during this sequence.
        firstNameEditText.setText(mFirstName);
        lastNameEditText.setText(mLastName);
        emailEditText.setText(mEmail);
        phoneEditText.setText(mPhone);

        firstnameTextView.setText(mFirstName);
        lastnameTextView.setText(mLastName);
        emailTextView.setText(mEmail);
        phoneTextView.setText(mPhone);

        // Strip the country code prefix for display and editing
        if (mPhone.startsWith("597")) {
            String phone = mPhone.substring(3);
            phoneEditText.setText(phone);
            phoneTextView.setText(String.format("%s %s", "597", phone));

        }
    }

    /**
     * Wires the sign-out and change-password buttons to the host listener, labels the version
     * button, and binds the four info text views that setupEditing fills.
     */
    private void updateUI(View v) {
        v.findViewById(R.id.buttonSignOut).setOnClickListener(view -> {
            if(mListener != null) { mListener.didTapSignOut(); }
        });

        Button buttonVersion = v.findViewById(R.id.buttonVersion);

        String environment = "";
        String version = "0.4.0";
        // With an empty environment the label ends in a trailing space, for example "Version 0.4.0
        // ".
        String title = String.format("Version %s %s", version, environment);
        buttonVersion.setText(title);

        v.findViewById(R.id.buttonChangePassword).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(mListener != null) { mListener.didTapChangePassword(); }
            }
        });

        emailTextView = v.findViewById(R.id.textViewEmail);
        phoneTextView = v.findViewById(R.id.textViewPNumber);
        firstnameTextView = v.findViewById(R.id.textViewFName);
        lastnameTextView = v.findViewById(R.id.textViewLName);
    }

    private void sendRequest() {
        // Progress is shown before the token check, so a missing token returns with the loading
        // state still on screen and no request made.
        showProgress();
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) { return; }

        AndroidNetworking.get("https://backend.example/api/v1/c/profile")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG," > OnSuccess: " + response);

                        try {
                            // The payload must hold all six string keys. A missing key throws a
                            // JSONException that is only printed, which leaves the m* fields
                            // unchanged and the loading state visible.
                            JSONObject payload = response.getJSONObject("payload");

                            // "id" and "displayname" must be present even though they are not used
                            payload.getString("id");
                            String firstname = payload.getString("firstname");
                            String lastname = payload.getString("lastname");
                            payload.getString("displayname");
                            String email = payload.getString("email");
                            String mobile = payload.getString("mobile");

                            // Stored values become the baseline for validateChange and validate,
                            // then setupEditing copies them into the views.
                            mFirstName = firstname;
                            mLastName = lastname;
                            mEmail = email;
                            mPhone = mobile;

                            setupEditing();
                            showProfileInfo();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError error) {

                        Log.d(TAG,"onError: " + error.getErrorDetail());
                        Log.d(TAG,"onError: " + error.getErrorBody());
                        Log.d(TAG,"onError: " + error.getErrorCode());
                        error.printStackTrace();

                        String errorMessage = "";
                        // An error code of 0 gets the connectivity message. Any other code leaves
                        // the message empty, so showError displays a blank error text.
                        if (error.getErrorCode() == 0) {
                            errorMessage = "Could not connect to AIOne services.\nPlease check your internet connection.";
                        }

                        try {
                            // The parsed body is discarded. A body that is not a JSON object only
                            // prints a stack trace.
                            new JSONObject(error.getErrorBody());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        errorTextView.setText(errorMessage);
                        showError();
                    }
                });
    }

    /**
     * Posts the edits as {"consumer": {"firstname", "lastname", "email", "mobile"}}, and the
     * nested map is converted by JSONObject. Without a token it returns silently, and the screen
     * stays as showProfileEditProgress left it.
     */
    private void sendProfileUpdateRequest(final String firstname, final String lastname, final String email, final String phone) {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) { return; }

        Map consumerParams = new HashMap();
        consumerParams.put("firstname", firstname);
        consumerParams.put("lastname", lastname);
        consumerParams.put("email", email);
        consumerParams.put("mobile", phone);

        Map params = new HashMap();
        params.put("consumer", consumerParams);

        AndroidNetworking.post("https://backend.example/api/v1/c/profile/edit")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addJSONObjectBody(new JSONObject(params))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG," > OnSuccess: " + response);
                        // The user has left the screen, whose views and activity are gone.
                        if (getView() == null) { return; }

                        // Stored values come from the submitted arguments, not from the response
                        // body, so the info view shows exactly what was sent, including the
                        // "597"-prefixed mobile.
                        mFirstName = firstname;
                        mLastName = lastname;
                        mEmail = email;
                        mPhone = phone;
                        editing = false;

                        setupEditing();
                        hideKeyboardFrom(getActivity(), getView());
                        showProfileInfo();
                    }
                    @Override
                    public void onError(ANError error) {

                        Log.d(TAG,"onError: " + error.getErrorDetail());
                        Log.d(TAG,"onError: " + error.getErrorBody());
                        Log.d(TAG,"onError: " + error.getErrorCode());
                        error.printStackTrace();
                        // Returns before building any message once the fragment's view is gone,
                        // because the dialog and layout calls below need it.
                        if (getView() == null) { return; }

                        // The message is refined in steps. The default uses the library's
                        // localized message. A JSON body with error_description replaces it with
                        // that text. If the body also has validation_errors, each entry goes on
                        // its own line instead, so ["Email invalid","Mobile taken"] becomes "Email
                        // invalid\nMobile taken".
                        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(
                                "Failed with error: " + error.getLocalizedMessage());

                        try {
                            JSONObject errorObject = new JSONObject(error.getErrorBody());

                            // If error_description is missing, getString throws and the default
                            // message is kept, even when validation_errors are present.
                            String errorDescription = errorObject.getString("error_description");

                            spanBuilder.clear();
                            spanBuilder.append(errorDescription);

                            if (errorObject.has("validation_errors")) {
                                spanBuilder.clear();

                                JSONArray validationErrors = errorObject.getJSONArray("validation_errors");
                                int length = validationErrors.length();

                                for (int i = 0; i < length; i++) {
                                    if (spanBuilder.length() > 0) {
                                        spanBuilder.append("\n");
                                    }
                                    spanBuilder.append(validationErrors.getString(i));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Returns to the edit form with the typed values kept, so the user can
                        // correct them and save again.
                        showProfileEdit();
                        showMessage(spanBuilder);
                    }
                });
    }

    /**
     * Shows the error text in an alert-icon dialog. The OK handler is empty.
     */
    private void showMessage(SpannableStringBuilder message) {

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Uses the given view's window token, so the view must be non-null. If the input method
     * service is unavailable, it does nothing.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fails fast with a RuntimeException if the host does not implement the listener, so the
     * button handlers can rely on mListener after attach.
     */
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
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity, which performs the sign-out and change-password actions
     * that this fragment only forwards.
     */
    public interface OnFragmentInteractionListener {
        void didTapSignOut();
        void didTapChangePassword();
    }
}
