package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SignInActivityTest extends ShopTestBase {

    private SignInActivity open(String email, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        fill(activity, R.id.emailEditText, email);
        fill(activity, R.id.passwordEditText, password);
        return activity;
    }

    @Test
    public void signInStoresTokensAndReturnsOk() {
        server.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "8123456");
        SignInActivity activity = open("ann@mail.example", "secret1");
        activity.findViewById(R.id.SignInButton).performClick();
        waitUntil(activity::isFinishing);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(preferences.getString("ACCESS_TOKEN", "").isEmpty());
        assertFalse(preferences.getString("REFRESH_TOKEN", "").isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyFieldGetsInvalidFieldsAndSendsNothing() {
        SignInActivity activity = open("ann@mail.example", "");
        activity.findViewById(R.id.SignInButton).performClick();

        assertEquals("Invalid Fields", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndTheForm() {
        server.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "8123456");
        SignInActivity activity = open("ann@mail.example", "wrong1");
        activity.findViewById(R.id.SignInButton).performClick();
        waitUntil(() -> "Invalid username and password combination".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInContainer).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** The Play services sign-in screen is the host's: its answer comes back as the activity result. */
    private SignInActivity googleAnswers(int resultCode, Intent answer) {
        SignInActivity activity = open("", "");
        activity.findViewById(R.id.googleCardView).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, answer);
        return activity;
    }

    @Test
    public void googleAccountReturnsOk() {
        SignInActivity activity = googleAnswers(Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void googleCancelLeavesTheForm() {
        SignInActivity activity = googleAnswers(Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));

        assertFalse(activity.isFinishing());
    }
}
