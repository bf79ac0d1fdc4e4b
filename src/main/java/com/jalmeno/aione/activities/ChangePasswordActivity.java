/*
 * Lets a signed-in user change their password by posting the current and new password to the
 * backend's change-password endpoint. onCreate wires the form and sends each submit tap to
 * validate, which checks the three fields locally and calls sendRequest only if all pass. The
 * request's callbacks report the server's text through showMessage. showProgress swaps the form
 * for a progress layout from the tap until validation fails or a response arrives. The bearer
 * token is read from default shared preferences under "ACCESS_TOKEN".
 */
package com.jalmeno.aione.activities;

import android.content.DialogInterface;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();

    private SharedPreferences sharedPreferences;
    private ConstraintLayout progresLayout;
    private Button submitButton;
    private TextInputEditText passwordEditText, newEditText, confirmEditText;
    private TextInputLayout passwordLayout, newLayout, confirmLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Preferences are loaded here, before any tap can reach sendRequest, which reads the
        // access token from them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this);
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
        passwordEditText = findViewById(R.id.passwordEditText);
        newEditText = findViewById(R.id.newEditText);
        confirmEditText = findViewById(R.id.confirmEditText);
        passwordLayout = findViewById(R.id.passwordInputLayout);
        newLayout = findViewById(R.id.newInputLayout);
        confirmLayout = findViewById(R.id.confirmInputLayout);

        // The form is hidden before validating, so the submit button is gone and a second tap
        // cannot start another request; validate or the request callbacks bring it back.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                validate();
            }
        });

        // Starts with the form visible and the progress layout hidden, whatever the layout file
        // sets.
        showProgress(false);
    }

    private void validate(){
        // Clears errors left from an earlier attempt so only the current failures are shown.
        passwordEditText.setError(null);
        newEditText.setError(null);
        confirmEditText.setError(null);

        // Each failing check overwrites focusView, so focus lands on the last failing field in
        // check order; for example, empty current and new fields put focus on the new-password
        // field.
        View focusView = null;

        String password = passwordEditText.getText().toString();
        String newPassword = newEditText.getText().toString();
        String confirmPassword = confirmEditText.getText().toString();

        boolean isValid = true;

        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError("Field can not be empty");
            focusView = passwordEditText;
            isValid = false;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newEditText.setError("Field can not be empty");
            focusView = newEditText;
            isValid = false;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            confirmEditText.setError("Field can not be empty");
            focusView = confirmEditText;
            isValid = false;
        }

        // Two empty strings compare equal, so an empty pair gets only the "empty" errors. With new
        // "abc" and confirm "", the confirm field first gets the empty error, and then this
        // message replaces it.
        if (!newPassword.equals(confirmPassword)){
            confirmEditText.setError("Passwords do not match");
            focusView = confirmEditText;
            isValid = false;
        }

        if ( isValid ){
            sendRequest(password, newPassword);
        } else {
            // focusView is non-null here because every branch that clears isValid also sets it.
            focusView.requestFocus();
            showProgress(false);
        }
    }

    private void sendRequest(String password, String newPassword) {
        // With no stored token the request is skipped silently: the form comes back and no message
        // is shown.
        String token = sharedPreferences.getString("ACCESS_TOKEN", "");
        if ( token.isEmpty() ){
            showProgress(false);
            return;
        }

        String url = "https://web.app-backend.example/api/v1/c/profile/change-password";

        // The JSON body nests both passwords under a "user" object: {"user": {"currentPassword":
        // ..., "plainPassword": ...}}.
        HashMap<String, String> userMap = new HashMap<>();
        userMap.put("currentPassword", password);
        userMap.put("plainPassword", newPassword);
        HashMap<String, Object> mapParams = new HashMap<>();
        mapParams.put("user", userMap);

        AndroidNetworking.post(url)
                .addHeaders("Authorization", String.format("Bearer %s", token))
                .addHeaders("Content-Type", "application/json")
                .addJSONObjectBody(new JSONObject(mapParams))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            // The success text is read from payload.message. If either key is
                            // missing, the exception is only logged, no dialog appears, and the
                            // form is shown again below.
                            JSONObject payload = response.getJSONObject("payload");
                            String message = payload.getString("message");
                            showMessage(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showProgress(false);
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();

                        // The fallback text uses the library's message. It is replaced by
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
     * Every dialog, whether success or error, closes this screen when OK is tapped, because the
     * button calls onBackPressed, which finishes the activity.
     */
    private void showMessage(String message){
        new CustomAlertDialogBuilder(ChangePasswordActivity.this)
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
     * When isLoading is true, the submit button and all three input layouts are hidden and the
     * progress layout is shown; false reverses each one.
     */
    private void showProgress(boolean isLoading){
        submitButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        passwordLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        newLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        confirmLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        progresLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and closes the screen the same way
        // back does; the event is still passed to super afterwards.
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
