/*
 * Provides a debug screen for push-notification and session setup. It shows the stored FCM token
 * and the last stored FCM message, and offers three buttons. One asks Firebase for a fresh
 * instance token and stores it as "FCM_TOKEN". One posts the stored token to the backend's
 * device-register endpoint. One fetches the user profile and stores its id as "userId". All share
 * default shared preferences, register and profile do nothing without an "ACCESS_TOKEN" entry, and
 * server responses or error bodies are written into responseTextView for reading on screen.
 */
package com.jalmeno.aione.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();

    private TextView versionTextView, tokenTextView, responseTextView, messageTextView;
    private Button registerButton, fcmButton, profileButton;

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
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

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DebugActivity.this);

        versionTextView = findViewById(R.id.versionTextView);
        versionTextView.setText(String.format("version: %s", "0.4.0"));

        tokenTextView = findViewById(R.id.tokenTextView);
        responseTextView = findViewById(R.id.responseTextView);
        messageTextView = findViewById(R.id.messageTextView);

        // Read once here. The only other refresh of this label is in getProfile's success path, so
        // a message stored while the screen is open appears only after a profile fetch.
        String message = sharedPreferences.getString("fcm_message", "");
        messageTextView.setText(String.format("fcm_message: %s", message));

        // The button ids are generic, so these lines fix which click handler below each layout
        // button gets.
        registerButton = findViewById(R.id.button);
        fcmButton = findViewById(R.id.button2);
        profileButton = findViewById(R.id.profileButton);

        String token = sharedPreferences.getString("FCM_TOKEN", "");
        tokenTextView.setText(String.format("fcm token: %s", token));

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token is re-read at click time rather than reusing the value from onCreate,
                // so a token fetched by the FCM button since then is the one registered. An empty
                // string is sent if none was ever stored.
                String token = sharedPreferences.getString("FCM_TOKEN", "");
                sendRegistrationToServer(token);
            }
        });
        fcmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFCMToken();
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getProfile();
            }
        });
    }

    private void getProfile() {
        // Without an access token no request is made and the screen does not change.
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if ( accessToken.isEmpty() ){
            return;
        }

        String url = "https://web.app-backend.example/api/v1/c/profile";

        AndroidNetworking.get(url)
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addHeaders("Content-Type", "application/json")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, " > OnSuccess: " + response);
                        try {
                            JSONObject payload = response.getJSONObject("payload");

                            // Only id is kept. A missing key throws before the userId write, so a
                            // partial payload leaves the old userId and the response label
                            // unchanged.
                            String id = payload.getString("id");
                            // the remaining fields must be present, otherwise parsing fails
                            payload.getString("firstname");
                            payload.getString("lastname");
                            payload.getString("displayname");
                            payload.getString("email");
                            payload.getString("mobile");
                            payload.getString("accountType");

                            // apply writes to disk asynchronously, but the new value is visible at
                            // once to readers of the same preferences.
                            sharedPreferences.edit().putString("userId", id).apply();

                            responseTextView.setText(String.format("server response: %s", response));

                            String message = sharedPreferences.getString("fcm_message", "");
                            messageTextView.setText(String.format("fcm_message: %s", message));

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

                        // On failure the raw error body is shown; String.format renders a null
                        // body as "null".
                        responseTextView.setText(String.format("server response: %s", error.getErrorBody()));
                    }
                });
    }

    private void getFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // The attempt flag is set before the success check, so it records that a
                        // fetch was tried even when the fetch failed or returned no result.
                        sharedPreferences.edit().putBoolean("DID_TRY_TO_GET_FCM_TOKEN", true).apply();

                        if ( !task.isSuccessful() ){
                            Log.w(TAG, "getInstanceId failed", task.getException());
                        } else {
                            // A successful task with a null result leaves the stored token and the
                            // label unchanged.
                            if ( task.getResult() != null ){

                                String fcmToken = task.getResult().getToken();

                                Log.d(TAG, "onComplete: fcmToken: " + fcmToken);

                                // Replaces any earlier token; the register button sends this value
                                // on its next tap.
                                sharedPreferences.edit().putString("FCM_TOKEN", fcmToken).apply();

                                tokenTextView.setText(String.format("fcm token: %s", fcmToken));
                            }
                        }
                    }
                });
    }

    private void sendRegistrationToServer(String token) {
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");

        if ( accessToken.isEmpty() ){
            return;
        }

        // The body is {"device": {"token": ..., "production": true, "device": "android"}}, with
        // "production" fixed to true for every registration made from this screen.
        HashMap<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("token", token);
        deviceMap.put("production", true);
        deviceMap.put("device", "android");

        HashMap<String, Object> map = new HashMap<>();
        map.put("device", deviceMap);

        AndroidNetworking.post("https://web.app-backend.example/api/v1/c/device/register")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addJSONObjectBody(new JSONObject(map))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "> onSuccess" + response);
                        // Both outcomes only update the response label; nothing from registration
                        // is stored.
                        responseTextView.setText(String.format("server response: %s", response));
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d(TAG, "onError: " + error.getErrorDetail());
                        Log.d(TAG, "onError: " + error.getErrorBody());
                        Log.d(TAG, "onError: " + error.getErrorCode());
                        error.printStackTrace();
                        responseTextView.setText(String.format("server response: %s", error.getErrorBody()));
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and closes the screen like back,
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
