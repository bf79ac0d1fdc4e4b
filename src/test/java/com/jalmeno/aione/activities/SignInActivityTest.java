/*
 * Checks sign-in by email and password, and by Google, against the test server. A success stores
 * an access token and a refresh token in the default shared preferences and finishes with
 * RESULT_OK, while each failure tested leaves the sign-in form visible and the activity open.
 * Google sign-in is driven by catching the activity SignInActivity starts for result and feeding
 * back a hand-built Play services answer whose ID token comes from jwt. One test runs the whole
 * path from the home screen through MainActivity and back. The error paths are reached by altering
 * a server answer with answerEdited or by stopping the server.
 */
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
import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

public class SignInActivityTest extends ShopTestBase {

    /**
     * Fills both fields without pressing sign in, so each test chooses when the request goes out.
     */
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
        // Tokens are read with an empty default, so a missing key and an empty stored token both
        // fail the check.
        assertFalse(preferences.getString("ACCESS_TOKEN", "").isEmpty());
        assertFalse(preferences.getString("REFRESH_TOKEN", "").isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyFieldGetsInvalidFieldsAndSendsNothing() {
        SignInActivity activity = open("ann@mail.example", "");
        activity.findViewById(R.id.SignInButton).performClick();

        assertEquals("Invalid Fields", ShadowToast.getTextOfLatestToast());
        // The progress layout is still hidden, which shows the empty field was caught before any
        // request was sent.
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndTheForm() {
        server.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "8123456");
        SignInActivity activity = open("ann@mail.example", "wrong1");
        activity.findViewById(R.id.SignInButton).performClick();
        // The toast text is the server's own message for a wrong password.
        waitUntil(() -> "Invalid username and password combination".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInContainer).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** The Play services sign-in screen is the host's: its answer comes back as the activity result. */
    private static SignInActivity googleAnswers(SignInActivity activity, int resultCode, Intent answer) {
        activity.findViewById(R.id.googleCardView).performClick();
        // The Google card starts an activity for result; asserting its request code pins the code
        // SignInActivity uses for this flow.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        // Delivers the answer to the activity's result handling, as if the Play services screen
        // had closed with it.
        shadowOf(activity).receiveResult(request.intent, resultCode, answer);
        return activity;
    }

    /** Play services' answer for an account with this ID token, built from the library's own JSON form of an account. */
    private static Intent account(String idToken) throws JSONException {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(new JSONObject().put("tokenId", idToken)
                .put("expirationTime", "0").put("obfuscatedIdentifier", "lena").put("grantedScopes", new JSONArray()).toString()));
    }

    /** A Google ID token: a JWT whose middle part carries these claims. */
    private static String jwt(String claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // Joins three URL-safe Base64 parts without padding with dots: a constant RS256 header,
        // the given claims and a constant last part. Only the claims vary between calls.
        return base64.encodeToString("{\"alg\":\"RS256\"}".getBytes()) + "." + base64.encodeToString(claims.getBytes()) + ".c2ln";
    }

    @Test
    public void googleSignInFromHomeComesBackSignedIn() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.signInButton).performClick();
        // The home screen's sign-in button leads through MainActivity, which in turn starts
        // SignInActivity.
        MainActivity main = next(home, MainActivity.class);
        SignInActivity signIn = googleAnswers(next(main, SignInActivity.class), Activity.RESULT_OK,
                account(jwt("{\"email\":\"lena.pinas@gmail.example\",\"given_name\":\"Lena\",\"family_name\":\"Pinas\"}")));
        // Hands SignInActivity's result back to MainActivity, which then goes on to the home
        // screen.
        returnResult(signIn, main);

        // A hidden sign-in button on the new home screen means it now sees a signed-in user.
        assertEquals(View.GONE, next(main, HomeActivity.class).findViewById(R.id.signInButton).getVisibility());
        String token = PreferenceManager.getDefaultSharedPreferences(signIn).getString("ACCESS_TOKEN", "");
        // The stored access token reaches the profile of the email in the JWT claims, so the token
        // belongs to the account those claims name.
        assertEquals("lena.pinas@gmail.example", request(token, "profile", null).getJSONObject("payload").getString("email"));
    }

    @Test
    public void googleTokenTheBackendRefusesLeavesTheFormWithItsError() throws Exception {
        // not-a-jwt has no dot-separated parts, so the backend refuses it with its own message.
        SignInActivity activity = googleAnswers(open("", ""), Activity.RESULT_OK, account("not-a-jwt"));
        waitUntil(() -> "The Google ID token is missing or is not a JWT with an email".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInContainer).getVisibility());
        assertFalse(activity.isFinishing());
        // After the refusal no access token has been stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("ACCESS_TOKEN", "").isEmpty());
    }

    @Test
    public void googleCancelLeavesTheForm() {
        // The cancel arrives as RESULT_CANCELED carrying a SIGN_IN_CANCELLED status.
        SignInActivity activity = googleAnswers(open("", ""), Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));

        // Only the activity staying open is checked here.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAnswerWithoutBothTokensOrNoAnswerBringsBackTheFormWithTheFixedError() {
        server.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "8123456");
        // Renaming the refresh_token key in the token answer leaves an answer that carries only an
        // access token.
        answerEdited("/oauth/v2/token", body -> body.replace("\"refresh_token\"", "\"refresh\""));
        SignInActivity activity = open("ann@mail.example", "secret1");
        activity.findViewById(R.id.SignInButton).performClick();
        // The same default message is shown instead of any server text.
        waitUntil(() -> "Default error message.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInContainer).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("ACCESS_TOKEN", "").isEmpty());

        // Clearing the toasts keeps the next wait from passing on the toast the first attempt left
        // behind.
        ShadowToast.reset();
        // With no server answer at all, the same default message must appear and the form must
        // stay.
        server.stop();
        activity.findViewById(R.id.SignInButton).performClick();
        waitUntil(() -> "Default error message.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInContainer).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
