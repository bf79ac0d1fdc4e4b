/*
 * Walks a signed-in user through confirming a mobile number. The user enters a 7-character number,
 * asks the backend to send an SMS code, enters the 6-character code, submits it, and reaches a
 * completion screen. A single visibleLayout field records which of the phone, code, progress and
 * complete screens is showing, and updateUI turns that value into view visibilities. Every click
 * handler and network callback first changes visibleLayout and then calls updateUI. Both network
 * calls read ACCESS_TOKEN from the default shared preferences and send it as a bearer header. Done
 * removes the stored mobile entries and returns RESULT_OK to the caller.
 */
package com.jalmeno.aione.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.CustomAlertDialogBuilder;
import com.muddzdev.styleabletoast.StyleableToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    private Button doneButton;
    private Toolbar toolbar;
    private EditText editText;
    private Button sendButton;
    private TextView phoneTextView;
    private ProgressBar progressBar;
    private TextView progressTextView;
    private EditText codeEditText;
    private Button cancelButton;
    private Button confirmButton;
    private ConstraintLayout phoneLayout;
    private ConstraintLayout codeLayout;
    private ConstraintLayout completeLayout;
    private ConstraintLayout progressLayout;
    private SharedPreferences sharedPreferences;

    /**
     * Starts on the phone screen. Only the click handlers and the two request callbacks assign it,
     * and each assignment is followed by updateUI so the views match the new value.
     */
    private VisibleLayout visibleLayout = VisibleLayout.PHONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editText = findViewById(R.id.editText);
        codeEditText = findViewById(R.id.codeEditText);
        toolbar = findViewById(R.id.toolbar);
        phoneTextView = findViewById(R.id.phoneTextView);
        progressBar = findViewById(R.id.progressBar);
        progressTextView = findViewById(R.id.progressTextView);
        cancelButton = findViewById(R.id.cancelButton);
        confirmButton = findViewById(R.id.confirmButton);
        doneButton = findViewById(R.id.doneButton);
        phoneLayout = findViewById(R.id.phoneLayout);
        codeLayout = findViewById(R.id.codeLayout);
        completeLayout = findViewById(R.id.completeLayout);
        progressLayout = findViewById(R.id.progressLayout);
        sendButton = findViewById(R.id.sendButton);

        Intent intent = getIntent();
        // The number passed by the caller prefills the phone field, so sending can work without
        // typing. The SMS hint is built only when the extra is non-null.
        if (intent != null && intent.hasExtra("mobile")) {
            String phone = intent.getStringExtra("mobile");
            editText.setText(phone);
            if (phone != null) {
                // Masks only exact 7-character numbers. For "1234567", substring(0, 2) is "12" and
                // substring(5) is "67", giving "12****67". Any other length is shown unmasked.
                String displayPhone = phone.length() == 7 ? phone.substring(0, 2) + "****" + phone.substring(5) : phone;
                 phoneTextView.setText(String.format("A verification code will be sent \nby SMS to %s.", displayPhone));
            }
        }


        // Applies the initial PHONE state, so only the phone screen and its Cancel and Enter Code
        // buttons are visible at first.
        updateUI();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the "mobile" and "mobileVerification" preference entries before reporting
                // success, so they are gone when the caller sees RESULT_OK.
                sharedPreferences.edit().remove("mobile").remove("mobileVerification").apply();
                setResult(RESULT_OK);
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the phone screen this button is labelled "Enter Code" and only switches to
                // the code screen, without any request, for a user who already holds a code. On
                // the code screen it is labelled "Verify" and submits the code.
                if (visibleLayout == VisibleLayout.PHONE) {
                    visibleLayout = VisibleLayout.CODE;
                    updateUI();
                } else if (visibleLayout == VisibleLayout.CODE) {
                    String code = codeEditText.getText().toString();
                    // Only the length is checked, so any 6 characters are sent. Moving to PROGRESS
                    // before the call hides the buttons, which keeps the code from being submitted
                    // again while the request runs.
                    if (code.length() == 6) {
                        visibleLayout = VisibleLayout.PROGRESS;
                        updateUI();
                        sendPhoneVerificationCode(code);
                    } else {
                        StyleableToast.makeText(PhoneVerificationActivity.this.getApplicationContext(), "Code must be 6 digits", Toast.LENGTH_LONG, R.style.mytoast).show();
                    }
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editText.getText().toString();
                Log.d(TAG, "onClick: phone: " + phone);
                // Length 7 is the only check. Shorter or longer input gets a toast and the phone
                // screen stays as it is.
                if (phone.length() == 7) {
                    visibleLayout = VisibleLayout.PROGRESS;
                    updateUI();
                    // PROGRESS is shown before the call, and the request's callbacks choose the
                    // next screen.
                    sendPhoneVerificationRequest(phone);
                } else {
                    StyleableToast.makeText(PhoneVerificationActivity.this.getApplicationContext(), "Phone number must be 7 digits", Toast.LENGTH_LONG, R.style.mytoast).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel acts according to the current screen. On the phone screen it leaves the
                // activity. On the code screen, where it reads "Request Code", it returns to the
                // phone screen so a new code can be requested. On the other screens the button is
                // hidden.
                if (visibleLayout == VisibleLayout.PHONE) {
                    onBackPressed();
                } else if (visibleLayout == VisibleLayout.CODE) {
                    visibleLayout = VisibleLayout.PHONE;
                    updateUI();
                }
            }
        });

    }

    /**
     * Each state calls one show method. Each show method sets every layout, the toolbar and all
     * three buttons, so no visibility carries over from the previous state. A value without a case
     * leaves the views as they are.
     */
    private void updateUI() {
        switch (visibleLayout) {
            case PROGRESS:
                showProgressLayout();
                break;
            case PHONE:
                showPhoneLayout();
                break;
            case CODE:
                showCodeLayout();
                break;
            case COMPLETE:
                showCompleteLayout();
                break;
        }
    }

    /**
     * Hides all three buttons, so while a request runs the user can only wait or press back.
     */
    private void showProgressLayout() {
        progressLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);

        phoneLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.GONE);
        completeLayout.setVisibility(View.GONE);

        doneButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Phone screen, with Cancel and Enter Code on the shared buttons.
     */
    private void showPhoneLayout() {
        progressLayout.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);

        phoneLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.GONE);
        completeLayout.setVisibility(View.GONE);

        doneButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        // The labels are set again here because showCodeLayout changes the text on these same two
        // buttons.
        cancelButton.setText("Cancel");
        confirmButton.setText("Enter Code");
    }

    private void showCodeLayout() {
        progressLayout.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);

        phoneLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.VISIBLE);
        completeLayout.setVisibility(View.GONE);

        doneButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        // The same buttons as on the phone screen, relabelled. Cancel now leads back to request a
        // new code, and confirm submits the typed code.
        cancelButton.setText("Request Code");
        confirmButton.setText("Verify");
    }

    /**
     * The final screen hides the toolbar as well, and Done is the only button left.
     */
    private void showCompleteLayout() {
        progressLayout.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);

        phoneLayout.setVisibility(View.GONE);
        codeLayout.setVisibility(View.GONE);
        completeLayout.setVisibility(View.VISIBLE);

        doneButton.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Posts {"user": {"mobile": phone}} as JSON with the stored bearer token. On success the
     * server's "message" becomes the hint text and the code screen follows. On error the phone
     * screen returns.
     */
    private void sendPhoneVerificationRequest(String phone) {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        // With no stored token, no request is sent and neither callback runs.
        if (accessToken.isEmpty()) return;

        Map<String, String> user = new HashMap<>();
        user.put("mobile", phone);
        Map<String, Object> payload = new HashMap<>();
        payload.put("user", user);

        Log.d(TAG, "sendPhoneVerificationRequest: " + new JSONObject(payload));
        AndroidNetworking.post("https://web.app.example/api/v1/c/phone-number/verification-request")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addJSONObjectBody(new JSONObject(payload))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response.toString());
                        try {
                            // A successful answer has to contain "message", which replaces the
                            // masked-number hint shown on the phone screen.
                            String message = response.getString("message");
                            phoneTextView.setText(message);
                            // The code screen is shown only after the message has been read. If
                            // getString throws, the catch below skips both lines.
                            visibleLayout = VisibleLayout.CODE;
                            updateUI();
                        } catch (JSONException e) {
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
                            // Expects a JSON body with "error_description". If the body doesn't
                            // parse or lacks that key, the parse error's message is shown instead.
                            // Without a body (no connection) no message is shown.
                            if (anError.getErrorBody() != null) {
                                JSONObject res = new JSONObject(anError.getErrorBody());

                                String errorDesc = res.getString("error_description");
                                PhoneVerificationActivity.this.showMessage(errorDesc);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            PhoneVerificationActivity.this.showMessage(e.getLocalizedMessage());
                        }
                        // set phone layout and run the update method.
                        visibleLayout = VisibleLayout.PHONE;
                        updateUI();
                    }
                });

    }
    /**
     * Posts {"code": code} with the stored bearer token. Any successful response moves to the
     * complete screen, and an error brings back the code screen with the server's explanation.
     */
    private void sendPhoneVerificationCode(String code) {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        // With no stored token, no request is sent and neither callback runs.
        if (accessToken.isEmpty()) return;

        Map<String, String> payload = new HashMap<>();
        payload.put("code", code);

        AndroidNetworking.post("https://web.app.example/api/v1/c/phone-number/verification")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .addJSONObjectBody(new JSONObject(payload))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response.toString());
                        // The response body is only logged. Reaching onResponse is enough to count
                        // the number as verified.
                        visibleLayout = VisibleLayout.COMPLETE;
                        updateUI();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(TAG, "onError: " + anError.getErrorDetail());
                        Log.d(TAG, "onError: " + anError.getErrorBody());
                        Log.d(TAG, "onError: " + anError.getErrorCode());
                        anError.printStackTrace();
                        try {
                            // Follows the same error handling as sendPhoneVerificationRequest: the
                            // server's "error_description" when the body parses and has it, the
                            // parse error's text otherwise, and no dialog when there is no body.
                            if (anError.getErrorBody() != null) {
                                JSONObject res = new JSONObject(anError.getErrorBody());

                                String errorDesc = res.getString("error_description");
                                PhoneVerificationActivity.this.showMessage(errorDesc);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            PhoneVerificationActivity.this.showMessage(e.getLocalizedMessage());
                        }
                        // set code layout and run the update method.
                        visibleLayout = VisibleLayout.CODE;
                        // codeEditText is not cleared when returning to the code screen, so the
                        // typed code is still there to correct and resend.
                        updateUI();
                    }
                });

    }


    /**
     * Shows the message in an alert with an OK button. Both listeners are empty, so dismissing it
     * only closes the dialog. Callers change the screen right after calling this, so the new
     * screen is already behind the dialog.
     */
    private void showMessage(String message) {
        new CustomAlertDialogBuilder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The screens updateUI can show. PROGRESS is shared by both network calls, and the callbacks
     * tell them apart by the state they set next.
     */
    private enum VisibleLayout {
        PHONE,
        CODE,
        PROGRESS,
        COMPLETE,
        NONE,
    }
}
