/*
 * Runs the main screen, where four bottom tab buttons swap a fragment into fragmentLayout and
 * header buttons lead to sign-in, notifications and a debug screen. Every sign-in check reads
 * ACCESS_TOKEN from the default shared preferences and treats an empty string as signed out.
 * onCreate first binds the views and preferences, then picks the starting tab and an optional
 * follow-up screen from the launching intent's extras. Last, it asks Firebase for the messaging
 * token, which is posted to the server only while signed in. Hosted fragments and dialogs report
 * taps through the listener callbacks at the end, which mostly start other activities.
 */
package com.jalmeno.aione.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.fragments.dialogs.CartDeliveryDialogFragment;
import com.jalmeno.aione.fragments.dialogs.SignInDialogFragment;
import com.jalmeno.aione.fragments.home.OrdersFragment;
import com.jalmeno.aione.fragments.home.ProfileFragment;
import com.jalmeno.aione.fragments.home.SearchFragment;
import com.jalmeno.aione.fragments.home.StoresFragment;
import com.jalmeno.aione.helpers.Constants;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Serves as the listener for the profile, stores and search fragments and for the sign-in and cart
 * delivery dialogs; the callbacks below either start the matching activity or clear the stored
 * tokens.
 */
public class HomeActivity extends AppCompatActivity implements
        ProfileFragment.OnFragmentInteractionListener,
        SignInDialogFragment.OnFragmentInteractionListener,
        StoresFragment.OnFragmentInteractionListener,
        CartDeliveryDialogFragment.OnFragmentInteractionListener,
        SearchFragment.OnFragmentInteractionListener {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Request codes let onActivityResult tell which launch a result belongs to; only
     * REQUEST_CODE_STORE results are acted on, and results for REQUEST_CODE_NOTIFICATION are only
     * logged.
     */
    private static final int REQUEST_CODE_STORE = 89;
    private static final int REQUEST_CODE_NOTIFICATION = 99;

    /**
     * Built in onCreate with the web client id and an email request; this class uses it only to
     * call signOut in didTapSignOut.
     */
    private GoogleSignInClient signInClient;

    private Button debugButton;

    /**
     * Hidden in onCreate and not touched again in this class.
     */
    private TextView productionTextView;

    private ImageButton notificationButton;

    private Button homeButton;
    private Button orderButton;
    private Button profileButton;
    private Button searchButton;

    /**
     * Icons of the four tabs. The click listener first resets all of them to unselected and then
     * marks the chosen one, so after a tab change exactly one icon shows as selected.
     */
    private ImageView homeImageView;
    private ImageView orderImageView;
    private ImageView profileImageView;
    private ImageView searchImageView;

    /**
     * Assigned in onCreate before the performClick calls there run buttonListener, which reads the
     * access token through it.
     */
    private SharedPreferences sharedPreferences;
    private Button signInButton;

    /**
     * One listener serves all four tabs and branches on the view id. Orders and profile need a
     * non-empty access token; without one the sign-in dialog opens instead and the icons stay as
     * they were.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            //read access token
            String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");

            //replace home, search, orders, profile with non-selected states, unless a signed-out
            //tap on orders or profile only shows the sign in dialog and the current tab stays
            if (!accessToken.isEmpty() || id == R.id.homeButton || id == R.id.searchButton) {
                homeImageView.setImageResource(R.drawable.ic_home_unselected);
                searchImageView.setImageResource(R.drawable.ic_stores_unselected);
                orderImageView.setImageResource(R.drawable.ic_orders_unselected);
                profileImageView.setImageResource(R.drawable.ic_profile_unselected);
            }

            // Home and search need no token. Example: a signed-out tap on home still resets all
            // icons, swaps in the stores fragment and marks home selected.
            if (id == R.id.homeButton) {
                // replaceFragment skips the transaction when the container already shows this tag,
                // so a second tap on home builds a new fragment but never commits it.
                replaceFragment(new StoresFragment(), "store_fragment");
                homeImageView.setImageResource(R.drawable.ic_home_selected);
                return;
            }

            if (id == R.id.orderButton) {

                //check access token - if there is no token, show sign in dialog, otherwise show orders fragment
                if (accessToken.isEmpty()) {
                    SignInDialogFragment.newInstance().show(getSupportFragmentManager(), "sign_in_dialog_fragment");
                } else {
                    replaceFragment(new OrdersFragment(), "order_fragment");
                    orderImageView.setImageResource(R.drawable.ic_orders_selected);
                }
                return;
            }

            if (id == R.id.profileButton) {

                //check access token - if there is no token, show sign in dialog, otherwise show profile fragment
                if (accessToken.isEmpty()) {
                    SignInDialogFragment.newInstance().show(getSupportFragmentManager(), "sign_in_dialog_fragment");
                } else {
                    replaceFragment(new ProfileFragment(), "profile_fragment");
                    profileImageView.setImageResource(R.drawable.ic_profile_selected);
                }
                return;
            }

            //show search fragment
            if (id == R.id.searchButton) {
                replaceFragment(new SearchFragment(), "search_fragment");
                searchImageView.setImageResource(R.drawable.ic_stores_selected);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //instance of google sign in client
        signInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail()
                .build());

        signInButton = findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start main login activity
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                // The same sign_in extra is set on every path in this class that sends the user to
                // MainActivity to sign in; didTapSignOut starts MainActivity without it.
                intent.putExtra("sign_in", true);
                startActivity(intent);
                // finish takes this activity off the back stack, so pressing back from the sign-in
                // screen does not return to it.
                finish();
            }
        });

        //ui references
        searchButton = findViewById(R.id.searchButton);
        searchImageView = findViewById(R.id.searchImageView);

        // The build-type label is hidden regardless of build mode.
        productionTextView = findViewById(R.id.buildTypeTextView);
        productionTextView.setVisibility(View.GONE);

        debugButton = findViewById(R.id.debugButton);
        debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, DebugActivity.class));
            }
        });

        //the debug button is only visible in dev mode
        if (Constants.DEV_MODE) {
            debugButton.setVisibility(View.VISIBLE);
        } else {
            debugButton.setVisibility(View.GONE);
        }


        // density is the dp-to-pixel factor, densityDpi divided by 160; for example a 320 dpi
        // screen gives 2.0. The value is only logged.
        float density = getResources().getDisplayMetrics().density;
        Log.d(TAG, "onCreate: dpi: " + density);

        //get the device dpi and log it
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics fills displayMetrics in place. The switch below only picks a log label and
        // has no effect on the layout.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                Log.d(TAG, "onCreate: dpi low: " + displayMetrics.density + " dpi: " + displayMetrics.densityDpi + " scaled: " + displayMetrics.scaledDensity);

                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                Log.d(TAG, "onCreate: dpi medium: " + displayMetrics.density + " dpi: " + displayMetrics.densityDpi + " scaled: " + displayMetrics.scaledDensity);

                break;

            case DisplayMetrics.DENSITY_HIGH:
                Log.d(TAG, "onCreate: dpi high: " + displayMetrics.density + " dpi: " + displayMetrics.densityDpi + " scaled: " + displayMetrics.scaledDensity);

                break;

            case DisplayMetrics.DENSITY_XHIGH:
                Log.d(TAG, "onCreate: dpi xhigh: " + displayMetrics.density + " dpi: " + displayMetrics.densityDpi + " scaled: " + displayMetrics.scaledDensity);

                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                Log.d(TAG, "onCreate: dpi xxhigh: " + displayMetrics.density + " dpi: " + displayMetrics.densityDpi + " scaled: " + displayMetrics.scaledDensity);

                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                Log.d(TAG, "onCreate: dpi xxxhigh: " + displayMetrics.density + " dpi: " + displayMetrics.densityDpi + " scaled: " + displayMetrics.scaledDensity);

                break;

            // default catches densities between the named buckets; for example a 420 dpi screen
            // matches none of the cases above and logs here.
            default:
                Log.d(TAG, "onCreate: dpi default: " + displayMetrics.density + " dpi: " + displayMetrics.densityDpi + " scaled: " + displayMetrics.scaledDensity);

        }

        //shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //get instance of notification button
        notificationButton = findViewById(R.id.notificationButton);
        // Unlike the tabs, this button starts an activity for result, but onActivityResult only
        // logs results for REQUEST_CODE_NOTIFICATION.
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //check if the user is signed in on the device
                String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
                if (accessToken.isEmpty()) {
                    SignInDialogFragment.newInstance().show(getSupportFragmentManager(), "sign_in_dialog_fragment");
                } else {

                    //start notification activity
                    Intent intent = new Intent(HomeActivity.this, NotificationActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_NOTIFICATION);
                }
            }
        });

        //get instances of main navigation buttons
        homeButton = findViewById(R.id.homeButton);
        orderButton = findViewById(R.id.orderButton);
        profileButton = findViewById(R.id.profileButton);

        //navigation image views
        homeImageView = findViewById(R.id.homeImageView);
        orderImageView = findViewById(R.id.orderImageView);
        profileImageView = findViewById(R.id.profileImageView);

        //configure the button listener and set it to every main button
        homeButton.setOnClickListener(buttonListener);
        orderButton.setOnClickListener(buttonListener);
        profileButton.setOnClickListener(buttonListener);
        searchButton.setOnClickListener(buttonListener);

        //possible intent from the outside - show home, order, profile, search fragment or start store activity
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // An intent with no extras is treated as an empty bundle, so the defaults below apply:
            // the home tab and no follow-up screen.
            if (bundle == null) bundle = new Bundle();

            //what fragment to show - 0: home, 1: order, 2: profile, 3: search
            int fragment = bundle.getInt("fragment", 0);

            if (fragment == 0) {
                homeButton.performClick();
            } else if (fragment == 1) {
                orderButton.performClick();
            } else if (fragment == 2) {
                profileButton.performClick();
            } else if (fragment == 3) {
                searchButton.performClick();
            }

            //check if an activity should be started
            if (bundle.containsKey("activity")) {
                //1: store activity
                int activity = bundle.getInt("activity", 0);
                if (activity != 0) {

                    //check start activity
                    if (activity == 1) {

                        //start store activity
                        Intent storeIntent = new Intent(this, StoreActivity.class);
                        storeIntent.putExtras(bundle);
                        startActivityForResult(storeIntent, REQUEST_CODE_STORE);
                    }
                }
            } else if (bundle.containsKey("type")) {
                String type = bundle.getString("type");
                if (type != null) {
                    if (type.equals("notification")) {

                        //start notification activity
                        Intent notificationIntent = new Intent(this, NotificationActivity.class);
                        startActivity(notificationIntent);
                    }
                }
            }
        }

        //get the FCM token for this device and notify the backend
        getFCMToken();

        //if the access token is empty show the log in button and hide it otherwise
        if (sharedPreferences.getString("ACCESS_TOKEN", "").isEmpty()) {
            signInButton.setVisibility(View.VISIBLE);
        } else {
            signInButton.setVisibility(View.GONE);
        }
    }

    /**
     * show the corresponding navigation subfragment according to the main fragment button
     * if the fragment is already visible, don't replace it again
     */
    private void replaceFragment(Fragment fragment, String fragmentTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragmentLayout);
        if (currentFragment != null) {

            String tag = currentFragment.getTag();
            if (tag != null) {

                //no need to replace the current fragment
                if (tag.equals(fragmentTag)) {
                    return;
                }
            }
        }

        transaction.replace(R.id.fragmentLayout, fragment, fragmentTag);
        // commit schedules the swap for a later main-thread pass, so findFragmentById right after
        // this call would still return the old fragment.
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);

        //check if a request should be handled
        if (requestCode == REQUEST_CODE_STORE) {

            //check result code
            if (resultCode == RESULT_OK) {

                if (data != null) {
                    //the user wants to sign in
                    if (data.hasExtra("sign_in") && data.getBooleanExtra("sign_in", false)) {

                        //open the sign in activity
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("sign_in", true);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * get access for the FCM token for this device
     */
    private void getFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {

                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        //get new instance ID token
                        if (task.getResult() != null) {
                            String token = task.getResult().getToken();
                            Log.d(TAG, "onComplete: fcmToken received");
                            sendRegistrationToServer(token);
                        }
                    }
                });
    }

    /**
     * Returns without sending when signed out. Within this class the token is sent only from
     * getFCMToken, which onCreate calls, so a later sign-in is registered the next time this
     * activity is created.
     */
    private void sendRegistrationToServer(String token) {

        //read access token
        String accessToken = sharedPreferences.getString("ACCESS_TOKEN", "");
        if (accessToken.isEmpty()) {
            return;
        }

        // Body shape: {"device": {"token": FCM token, "production": true, "device": "android"}}.
        // The production flag is a constant true.
        HashMap<String, Object> deviceDetails = new HashMap<>();
        deviceDetails.put("token", token);
        deviceDetails.put("production", true);
        deviceDetails.put("device", "android");

        HashMap<String, Object> sendInfo = new HashMap<>();
        sendInfo.put("device", deviceDetails);

        // The access token goes in a Bearer Authorization header. The response is only logged,
        // whether it succeeds or fails.
        AndroidNetworking.post("https://backend.example/api/v1/c/device/register")
                .addHeaders("Authorization", String.format("Bearer %s", accessToken))
                .addJSONObjectBody(new JSONObject(sendInfo))
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "> onSuccess" + response);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(TAG, "onError: " + anError.getErrorDetail());
                        Log.d(TAG, "onError: " + anError.getErrorBody());
                        Log.d(TAG, "onError: " + anError.getErrorCode());

                        anError.printStackTrace();
                    }
                });
    }

    /**
     * sign out taps
     */
    @Override
    public void didTapSignOut() {

        //sign out if the user is signed in
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            signInClient.signOut()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
        }

        //reset access token
        sharedPreferences.edit()
                .putString("ACCESS_TOKEN", "")
                .putString("REFRESH_TOKEN", "")
                .putString("userId", "")
                .apply();

        //start the main activity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * user wants to change password
     */
    @Override
    public void didTapChangePassword() {

        //start change password activity
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * user wants to sign in
     */
    @Override
    public void didTapSignIn() {

        //start main activity
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("sign_in", true);
        startActivity(intent);
        finish();
    }

    /**
     * user selected a store
     */
    @Override
    public void didTapStore(String id) {

        //start store activity with that store id
        Intent intent = new Intent(this, StoreActivity.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, REQUEST_CODE_STORE);
    }

    /**
     * location is set
     */
    @Override
    public void didSetLocation(String address, String houseNumber, String latitude, String longitude, String postalCode) {
        Log.d(TAG, "didSetLocation: address: " + address + " nr: " + houseNumber + " latitude: " + latitude + " longitude: " + longitude);
    }
}
