/*
 * Collects six registration fields, checks them on the device, and posts them as a nested JSON
 * object to a registration endpoint using the AndroidNetworking library. A submit tap switches the
 * screen to its progress view before validation runs. Each way out of the sign-up method switches
 * it back: a validation failure, a network success or a network error. When a successful response
 * carries a message, the entered email is handed to VerificationActivity and this screen finishes.
 * Server errors are shown in an alert dialog when the error body is JSON with an error
 * description.
 */
package com.jalmeno.aione.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.Constants;
import com.jalmeno.aione.helpers.CustomAlertDialogBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Log tag for the network callbacks below.
     */
    private final String TAG = getClass().getSimpleName();

    private EditText fNameEditText, lNameEditText, emailEditText, phoneNumberEditText, passwordEditText, confirmPasswordEditText;

    /**
     * cardView and button are hidden while progressLayout is shown; showProgress always toggles
     * the three together.
     */
    private CardView cardView;
    private LinearLayout progressLayout;
    private Button button;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);
        // Pans the window so the focused field stays above the soft keyboard rather than resizing
        // the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar may return null, so the display options are only set when a bar
        // exists.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // The title is hidden, so only the navigation icon and the menu remain in the toolbar.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Replaces the up indicator with the app's back drawable; a tap on it arrives in
        // onOptionsItemSelected as android.R.id.home.
        toolbar.setNavigationIcon(R.drawable.ic_back);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        fNameEditText = findViewById(R.id.editTextName);
        lNameEditText = findViewById(R.id.editTextLName);
        emailEditText = findViewById(R.id.editTextEmail);
        phoneNumberEditText = findViewById(R.id.editTextNumber);
        passwordEditText = findViewById(R.id.editTextPassword);
        confirmPasswordEditText = findViewById(R.id.editTextCPassword);
        cardView = findViewById(R.id.cardView);
        progressLayout = findViewById(R.id.progressLayout);

        button = findViewById(R.id.buttonSubmit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress is shown before validation, so every branch of signUp must hide it
                // again, including the validation-failure branch.
                showProgress(true);
                signUp();
            }
        });

        // Starts in form mode: card and button visible, progress hidden.
        showProgress(false);
        // Must run after the field lookups above, since it writes into those EditTexts.
        setupDemo();
    }

    /**
     * Because the submit button is GONE while progress shows, it cannot be tapped again during a
     * pending request.
     */
    private void showProgress(boolean show) {
        progressLayout.setVisibility((show ? View.VISIBLE : View.GONE));
        cardView.setVisibility((show ? View.GONE : View.VISIBLE));
        button.setVisibility((show ? View.GONE : View.VISIBLE));
    }

    private void setupDemo() {
        // Prefills every field only in dev mode, with matching password entries, so a submit
        // passes validation.
        if (Constants.DEV_MODE) {

            fNameEditText.setText("Alex");
            lNameEditText.setText("Sample");
            emailEditText.setText("alex.sample@mail.example");
            phoneNumberEditText.setText("5550100");
            passwordEditText.setText("123456");
            confirmPasswordEditText.setText("123456");
        }
    }

    /**
     * Every check runs, and any failure marks its field and leaves continueProcess false. A post is
     * sent only when all six fields are non-empty and both password entries are identical
     * (case-sensitive String.equals).
     */
    private void signUp() {

        // Clear Errors
        fNameEditText.setError(null);
        lNameEditText.setError(null);
        emailEditText.setError(null);
        phoneNumberEditText.setError(null);
        passwordEditText.setError(null);
        confirmPasswordEditText.setError(null);

        // Text is not trimmed, so a field holding only spaces passes the emptiness checks below.
        final String fName = fNameEditText.getText().toString();
        final String lName = lNameEditText.getText().toString();
        final String email = emailEditText.getText().toString();
        final String phone = phoneNumberEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        final String confirmPassword = confirmPasswordEditText.getText().toString();

        boolean continueProcess = true;

        if (fName.isEmpty()) {
            fNameEditText.setError("Field can not be empty");
            continueProcess = false;
        }

        if (lName.isEmpty()) {
            lNameEditText.setError("Field can not be empty");
            continueProcess = false;
        }

        if (email.isEmpty()) {
            emailEditText.setError("Field can not be empty");
            continueProcess = false;
        }

        if (phone.isEmpty()) {
            phoneNumberEditText.setError("Field can not be empty");
            continueProcess = false;
        }

        if (password.isEmpty()) {
            passwordEditText.setError("Field can not be empty");
            continueProcess = false;
        }

        if (confirmPassword.isEmpty()) {
            confirmPasswordEditText.setError("Field can not be empty");
            continueProcess = false;
        }

        // Also runs when fields are empty. Two empty passwords are equal, so no mismatch is
        // reported for them. With an empty confirm field and a filled password, the empty-field
        // error is overwritten here by "Passwords do not match".
        if (!password.equals(confirmPassword)) {
            confirmPasswordEditText.setError("Passwords do not match");
            continueProcess = false;
        }

        if (continueProcess) {

            // Keys are the field names sent to the server; the body becomes {"user": {"firstname":
            // ..., "lastname": ..., "plainPassword": ..., "email": ..., "mobile": ...}}.
            HashMap<String, String> user = new HashMap<>();
            user.put("firstname", fName);
            user.put("lastname", lName);
            user.put("plainPassword", password);
            user.put("email", email);
            user.put("mobile", phone);

            HashMap<String, HashMap<String, String>> body = new HashMap<>();
            body.put("user", user);

            // JSONObject's Map constructor turns the inner HashMap into a nested JSONObject as
            // well.
            JSONObject jsonObject = new JSONObject(body);

            // The request is asynchronous: signUp returns at once with progress still shown, and
            // one of the two callbacks below ends that state.
            AndroidNetworking.post("https://web.shop.example/api/v1/c/register")
                    .addJSONObjectBody(jsonObject)
                    .addHeaders("Content-Type", "application/json")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, " > OnSuccess: " + response);

                            // Progress is hidden before parsing, so the form comes back even if
                            // the response lacks the expected key.
                            showProgress(false);

                            try {
                                // Response must carry a message
                                String message = response.getString("message");

                                // Reached only when getString found "message". Otherwise the
                                // JSONException is caught, and the user stays on the form with no
                                // dialog.
                                launchVerificationActivity(email);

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

                            try {

                                // With no error body no dialog appears; progress is still hidden
                                // after the try block.
                                if (error.getErrorBody() != null) {
                                    JSONObject jsonObject = new JSONObject(error.getErrorBody());
                                    // getString throws when "error_description" is absent, which
                                    // skips the dialog.
                                    String message = jsonObject.getString("error_description");

                                    // close is false, so OK only dismisses the dialog and leaves
                                    // the form open for correction.
                                    showMessage(message, false);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Placed after the try/catch so it runs whether or not the error body
                            // parsed.
                            showProgress(false);
                        }
                    });

        } else { // Hide progress when validation fails

            showProgress(false);
        }
    }

    /**
     * Passes the email under the "email" extra that VerificationActivity reads. finish() removes
     * this screen from the back stack, so going back from verification does not return to the
     * filled form.
     */
    private void launchVerificationActivity(String email) {

        Intent intent = new Intent(SignUpActivity.this, VerificationActivity.class);
        intent.putExtra("email", email);
        startActivity(intent);
        finish();
    }

    /**
     * When close is true, OK also leaves the screen through onBackPressed, which here simply
     * finishes the activity.
     */
    private void showMessage(String message, final boolean close) {

        CustomAlertDialogBuilder customAlertDialogBuilder = new CustomAlertDialogBuilder(this);
        customAlertDialogBuilder
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (close) {

                            onBackPressed();
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_default, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home id comes from the up button enabled in onCreate; both routes end in finish().
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridden to call finish() directly instead of the default back handling.
     */
    @Override
    public void onBackPressed() {

        finish();
    }
}
