/*
 * Checks how Home and the dev-mode debug screen handle the FCM token, with the user signed in
 * first so MainActivity goes on to Home. The first test lets the real token request fail and
 * checks that Home still loads its stores from the shop server. The second seeds a token and a
 * last message in the default preferences, turns on the static dev flag, and then drives each
 * debug button against the server.
 */
package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.helpers.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The FCM token on Home's start and on the debug screen that Home opens in dev mode. */
public class FcmTokenTest extends ShopTestBase {

    /**
     * The app's own default preferences: the test writes values here before the app reads them,
     * and reads back what the debug screen stored.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void devModeOff() {
        // DEV_MODE is static and so outlives the test that set it; clearing it keeps Home out of
        // dev mode in the next test.
        Constants.DEV_MODE = false;
    }

    private HomeActivity home() {
        // next fails unless the last activity MainActivity started was HomeActivity.
        return next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
    }

    @Test
    public void homeStartTokenRequestFailsAndHomeStillWorks() {
        signIn("ann@example.com");
        HomeActivity home = home();

        // Firebase's server can't be had here: the token request fails
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        waitUntil(task::isComplete);
        assertFalse(task.isSuccessful());
        // With the token request failed, no device was registered for the user.
        assertTrue(server.devices("ann@example.com").isEmpty());
        RecyclerView stores = home.findViewById(R.id.recyclerView);
        waitUntil(() -> stores.getAdapter() != null && stores.getAdapter().getItemCount() == 3);
    }

    @Test
    public void debugScreenShowsTokenAndMessageAndItsButtonsAnswer() {
        signIn("ann@example.com");
        // Seeded before Home starts, so the debug screen finds these values when it opens.
        preferences.edit().putString("FCM_TOKEN", "token-1").putString("fcm_message", "{title=Sale}").apply();
        Constants.DEV_MODE = true;
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.debugButton).getVisibility());
        home.findViewById(R.id.debugButton).performClick();
        DebugActivity screen = next(home, DebugActivity.class);
        assertEquals("version: 0.4.0", text(screen, R.id.versionTextView));
        assertEquals("fcm token: token-1", text(screen, R.id.tokenTextView));
        assertEquals("fcm_message: {title=Sale}", text(screen, R.id.messageTextView));

        screen.findViewById(R.id.button).performClick();
        // This button sends the stored token to the server; afterwards the user's device set holds
        // only token-1.
        waitUntil(() -> text(screen, R.id.responseTextView).contains("Device registered"));
        assertEquals(Collections.singleton("token-1"), server.devices("ann@example.com"));

        screen.findViewById(R.id.profileButton).performClick();
        waitUntil(() -> text(screen, R.id.responseTextView).contains("ann@example.com"));
        assertEquals("1", preferences.getString("userId", ""));

        screen.findViewById(R.id.button2).performClick();
        // The flag turns true once the retry has run; the shown token is still the stored one.
        waitUntil(() -> preferences.getBoolean("DID_TRY_TO_GET_FCM_TOKEN", false));
        assertEquals("fcm token: token-1", text(screen, R.id.tokenTextView));
    }
}
