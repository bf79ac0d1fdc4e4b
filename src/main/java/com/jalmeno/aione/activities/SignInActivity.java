/*
 * Signs the user in, either with email and password or with Google Sign-In. Both paths end by
 * exchanging credentials with the backend for an access token and a refresh token. The password
 * path builds an OAuth-style token body in sendRequest. The Google path opens the Google sign-in
 * screen, gets its result in onActivityResult and sends the account's ID token. Both paths go
 * through postForTokens, which shows a progress animation. On success it stores ACCESS_TOKEN and
 * REFRESH_TOKEN in the default shared preferences and finishes with RESULT_OK. On failure it
 * brings back the form and shows a toast. Links lead to the password recovery and sign-up screens.
 */
package com.jalmeno.aione.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.jalmeno.aione.helpers.Constants;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.muddzdev.styleabletoast.StyleableToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();

    private SharedPreferences sharedPreferences;
    private TextInputEditText emailEditText;
    private TextInputEditText passwordEditText;
    private FrameLayout frameLayout;
    private FrameLayout frameLayout3;
    private ImageView logoImageView;
    private LottieAnimationView lottieAnimationView;
    private ConstraintLayout progressLayout;
    private ConstraintLayout signInContainer;
    private ProgressBar progressBar;
    private TextView forgotTextView;
    private GoogleSignInClient signInClient;
    /**
     * The request code that ties the Google sign-in screen's result back to this activity.
     * onActivityResult acts only on this value.
     */
    private static final int RC_SIGN_IN = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        forgotTextView = findViewById(R.id.textViewForgotPassword);
        forgotTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                // Whatever email is typed, possibly an empty string, is passed to the recovery
                // screen so the user need not type it again.
                intent.putExtra("email", emailEditText.getText().toString());
                startActivity(intent);
            }
        });

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = GoogleSignIn.getClient(this, gso);

        Button signInButton = findViewById(R.id.SignInButton);
        Button signUpButton = findViewById(R.id.SignUpButton);

        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        frameLayout = findViewById(R.id.frameLayout);
        frameLayout3 = findViewById(R.id.frameLayout3);
        logoImageView = findViewById(R.id.logoImageView);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        // The animation comes from the "data.json" asset and plays back and forth without end. It
        // is set up here but starts only in postForTokens.
        lottieAnimationView.setRepeatMode(LottieDrawable.REVERSE);
        lottieAnimationView.setRepeatCount(Animation.INFINITE);
        lottieAnimationView.setAnimation("data.json");

        CardView googleSignIn = findViewById(R.id.googleCardView);
        googleSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = signInClient.getSignInIntent();
                // The chosen account comes back through onActivityResult with RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        progressLayout = findViewById(R.id.progressLayout);
        signInContainer = findViewById(R.id.signInContainer);
        progressBar = findViewById(R.id.progressBar);

        signInButton.setOnClickListener(view -> signIn());
        signUpButton.setOnClickListener(view -> signUp());

        // Starts with the form visible and the progress overlay gone.
        showProgress(false);

        // In dev mode the form is prefilled with fixed test credentials.
        if (Constants.DEV_MODE) {
            emailEditText.setText("user@mail.example");
            passwordEditText.setText("YOUR_PASSWORD");
        }
    }

    private void showProgress(boolean show) {
        // show=true hides the form parts with INVISIBLE, so they keep their space in the layout,
        // and shows the progress overlay. show=false reverses this and takes the overlay out with
        // GONE.
        frameLayout3.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        frameLayout.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        logoImageView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        signInContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void signUp() {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    private void signIn() {
        String password = passwordEditText.getText().toString();
        String email = emailEditText.getText().toString();

        // Only emptiness is checked, so an email of any format is sent, and the server decides
        // whether the credentials are valid.
        boolean isFilled = (!email.isEmpty()) && (!password.isEmpty());

        if (isFilled) {
            sendRequest(email, password);
        } else {
            StyleableToast.makeText(this, "Invalid Fields", Toast.LENGTH_LONG, R.style.mytoast).show();
        }
    }

    /**
     * Builds a password-grant body: fixed grant type and client credentials, with the typed email
     * as username.
     */
    private void sendRequest(String email, String password) {
        Map<String, String> payload = new HashMap<>();
        payload.put("grant_type", "https://app.example/grants/login");
        payload.put("client_id", "YOUR_CLIENT_ID");
        payload.put("client_secret", "YOUR_CLIENT_SECRET");
        payload.put("username", email);
        payload.put("password", password);

        Log.d(TAG, "Attempting Post at: https://web.app.example/oauth/v2/token");
        postForTokens("https://web.app.example/oauth/v2/token", new JSONObject(payload));
    }

    /**
     * Posts the body to a URL that answers the app's tokens. On success they are stored and the
     * activity closes with RESULT_OK; on error the form comes back with the server's message.
     */
    private void postForTokens(String url, JSONObject body) {
        // The overlay and animation stay up until a callback runs. The error paths hide the
        // overlay again, and the success path leaves it up because the activity finishes.
        showProgress(true);
        lottieAnimationView.playAnimation();

        AndroidNetworking.post(url)
                .addJSONObjectBody(body)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response carries the tokens, so it is not logged.
                        Log.d(TAG, " > OnSuccess");
                        try {
                            // Both tokens have to be present. getString throws on a missing key
                            // before the edit is built, so a partial answer stores nothing.
                            String accessToken = response.getString("access_token");
                            String refreshToken = response.getString("refresh_token");

                            sharedPreferences.edit()
                                    .putString("ACCESS_TOKEN", accessToken)
                                    .putString("REFRESH_TOKEN", refreshToken)
                                    .apply();

                            // RESULT_OK tells the starting activity that tokens are now stored.
                            // overridePendingTransition(0, 0) right after finish turns off the
                            // closing animation.
                            setResult(RESULT_OK);
                            finish();
                            overridePendingTransition(0,0);
                        } catch (JSONException e) {
                            // An answer without both tokens brings the form back with the fixed
                            // error text.
                            e.printStackTrace();
                            SignInActivity.this.showProgress(false);
                            StyleableToast.makeText(SignInActivity.this, "Default error message.", Toast.LENGTH_LONG, R.style.mytoast).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(TAG, "onError: " + anError.getErrorDetail());
                        Log.d(TAG, "onError: " + anError.getErrorBody());
                        Log.d(TAG, "onError: " + anError.getErrorCode());
                        anError.printStackTrace();
                        // The form comes back before the message is read, so it returns whatever
                        // the body holds.
                        SignInActivity.this.showProgress(false);
                        try {
                            // Shows the server's "error_description". No body (no connection), a
                            // body that doesn't parse, or one that lacks "error" or
                            // "error_description" falls back to the fixed text.
                            JSONObject res = new JSONObject(String.valueOf(anError.getErrorBody()));

                            String errorKey = res.getString("error");
                            String errorDesc = res.getString("error_description");
                            StyleableToast.makeText(SignInActivity.this, errorDesc, Toast.LENGTH_LONG, R.style.mytoast).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            StyleableToast.makeText(SignInActivity.this, "Default error message.", Toast.LENGTH_LONG, R.style.mytoast).show();
                        }
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RC_SIGN_IN results are handled here. Any other request code gets only the super
        // call.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the Google sign-in failed or was cancelled. That
            // case is only logged, and since no progress was shown yet, the form stays usable.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The backend checks the Google ID token and answers its own tokens for that user,
            // which are handled as a password sign-in's are.
            Map<String, String> payload = new HashMap<>();
            // The ID token is the one asked for with requestIdToken and the web client id in
            // onCreate. It is sent under "id_token" to the Google auth URL.
            payload.put("id_token", account.getIdToken());
            postForTokens(Constants.URL_GOOGLE_AUTH, new JSONObject(payload));
        } catch (ApiException e) {
            e.printStackTrace();
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
