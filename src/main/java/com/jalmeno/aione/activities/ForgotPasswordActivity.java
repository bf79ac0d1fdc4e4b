/*
 * Requests a password reset for an email address by sending it in a GET to the backend's
 * password-reset endpoint, with no access token. onCreate pre-fills the address from the launching
 * intent's "email" extra and wires the submit button to validate. validate checks that the field
 * is non-empty before calling sendRequest. Results go through showMessage, whose OK button closes
 * the screen. showProgress swaps the form for a progress layout while the request runs.
 */
package com.jalmeno.aione.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();

    private SharedPreferences sharedPreferences;
    private ConstraintLayout progresLayout;
    private Button submitButton;
    private TextInputEditText emailEditText;
    private TextInputLayout emailLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ForgotPasswordActivity.this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        progresLayout = findViewById(R.id.progressLayout);
        submitButton = findViewById(R.id.buttonSubmit);
        emailEditText = findViewById(R.id.emailEditText);
        emailLayout = findViewById(R.id.emailInputLayout);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is hidden first, so a repeated tap cannot send a second request;
                // validate shows it again if the email is empty.
                showProgress(true);
                validate();
            }
        });

        Intent callingIntent = getIntent();
        if ( callingIntent != null ){
            // getStringExtra returns null when the extra is absent, and setText treats null as
            // empty text, so the field simply starts blank.
            String email = callingIntent.getStringExtra("email");
            emailEditText.setText(email);
        }

        // Starts with the form visible and the progress layout hidden, whatever the layout file
        // sets.
        showProgress(false);
    }

    private void validate(){
        emailEditText.setError(null);

        View focusView = null;

        String email = emailEditText.getText().toString();

        boolean isValid = true;

        // Only emptiness is checked; no email format check is made here.
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError("Field can not be empty");
            focusView = emailEditText;
            isValid = false;
        }

        if ( isValid ){
            sendRequest(email);
        } else {
            // focusView is set whenever isValid becomes false, so it is non-null here.
            focusView.requestFocus();
            showProgress(false);
        }
    }

    private void sendRequest(String email) {
        String url = "https://web.app-backend.example/api/v1/c/security/password-reset";

        // Only the address is sent, as the "email" query parameter of a GET; no body or
        // Authorization header is attached.
        AndroidNetworking.get(url)
                .addHeaders("Content-Type", "application/json")
                .addQueryParameter("email", email)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            // The message is read from the top level of the response, not from a
                            // "payload" object as in the change-password screen.
                            String message = response.getString("message");
                            showMessage(message);
                            showProgress(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();

                        // The fallback uses the library's message. It is replaced by
                        // error_description when the error body parses as JSON with that key; any
                        // parse failure, including a missing body, keeps the fallback.
                        String errorDescription = "Failed with error: " + error.getLocalizedMessage();
                        try {
                            errorDescription = new JSONObject(error.getErrorBody()).getString("error_description");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        showProgress(false);
                        showMessage(errorDescription);
                    }
                });
    }

    /**
     * OK closes the screen for errors too, so after a failure the screen must be opened again to
     * retry.
     */
    private void showMessage(String message){
        new CustomAlertDialogBuilder(ForgotPasswordActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * When isLoading is true, the button and email layout are hidden and the progress layout is
     * shown; false reverses all three.
     */
    private void showProgress(boolean isLoading){
        submitButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        emailLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        progresLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and finishes the screen like back,
        // then still reaches super.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
