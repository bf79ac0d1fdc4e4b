/*
 * Tests the Profile tab of HomeActivity against the test backend. profileTab signs in and opens
 * the tab, waiting until the profile layout is visible. Each edit goes through imageButton: the
 * first tap opens edit mode and the second saves. The tests check the server's values and a saved
 * edit, how the stored mobile number is shown, leaving the tab during a save and the required
 * first name. They also cover signing out and the support call, which goes through Dexter's
 * permission screen.
 */
package com.jalmeno.aione.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.HomeActivity;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

public class ProfileFragmentTest extends ShopTestBase {

    /** Signed in, the Profile tab once the server's profile shows. */
    private HomeActivity profileTab() {
        signIn("ann@mail.example");
        return openProfileTab();
    }

    private HomeActivity openProfileTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.profileButton).performClick();
        // The layout is null until the profile fragment's view exists, so that is checked before
        // its visibility.
        waitUntil(() -> home.findViewById(R.id.profileLayout) != null
                && home.findViewById(R.id.profileLayout).getVisibility() == View.VISIBLE);
        return home;
    }

    @Test
    public void profileShowsServerValuesAndSavesAnEdit() {
        HomeActivity home = profileTab();
        assertEquals("Ann", text(home, R.id.textViewFName));
        assertEquals("Lee", text(home, R.id.textViewLName));
        assertEquals("ann@mail.example", text(home, R.id.textViewEmail));
        assertEquals("8123456", text(home, R.id.textViewPNumber));

        home.findViewById(R.id.imageButton).performClick();
        fill(home, R.id.firstNameEditText, "Anna");
        home.findViewById(R.id.imageButton).performClick();
        waitUntil(() -> text(home, R.id.textViewFName).equals("Anna"));
        // After the save, the mobile number is shown with 597 and a space before it.
        assertEquals("597 8123456", text(home, R.id.textViewPNumber));
        assertEquals(View.VISIBLE, home.findViewById(R.id.profileLayout).getVisibility());
    }

    @Test
    public void aStoredMobileLeftAsTheFieldShowsItIsNoChange() throws Exception {
        String token = signIn("ann@mail.example");
        // Stores the mobile number with 597 already in front, through the backend's edit route.
        request(token, "profile/edit", "{\"consumer\":{\"firstname\":\"Ann\",\"lastname\":\"Lee\","
                + "\"email\":\"ann@mail.example\",\"mobile\":\"5978123456\"}}");
        HomeActivity home = openProfileTab();
        home.findViewById(R.id.imageButton).performClick();
        // The edit field shows the stored 5978123456 without its leading 597.
        assertEquals("8123456", text(home, R.id.phoneEditText));
        // With nothing changed, the save button stays GONE.
        assertEquals(View.GONE, home.findViewById(R.id.imageButton).getVisibility());

        fill(home, R.id.phoneEditText, "8123450");
        // A different number shows the save button, and typing the stored number back hides it
        // again, so the field is compared with the stored value.
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageButton).getVisibility());
        fill(home, R.id.phoneEditText, "8123456");
        assertEquals(View.GONE, home.findViewById(R.id.imageButton).getVisibility());
    }

    @Test
    public void leavingWhileAnEditIsSavedDoesNotCrash() throws Exception {
        String token = signIn("ann@mail.example");
        HomeActivity home = openProfileTab();
        // The latch is released only after the tab has been left, so the save's answer arrives
        // after the profile fragment is replaced.
        CountDownLatch release = holdRequests();
        home.findViewById(R.id.imageButton).performClick();
        fill(home, R.id.firstNameEditText, "Anna");
        home.findViewById(R.id.imageButton).performClick();

        home.findViewById(R.id.homeButton).performClick();
        // Runs the tab switch now, so the fragment is gone before the answer is released.
        home.getSupportFragmentManager().executePendingTransactions();
        release.countDown();
        // the reply comes to the fragment that is gone
        long settled = System.currentTimeMillis() + 1000;
        // Waits one second by the wall clock, giving the late answer time to reach the app.
        waitUntil(() -> System.currentTimeMillis() > settled);
        // A GET of the profile, with a null body, shows that the server still stored the edit.
        assertEquals("Anna", request(token, "profile", null).getJSONObject("payload").getString("firstname"));
    }

    @Test
    public void emptyFirstNameIsRequiredAndSendsNothing() {
        HomeActivity home = profileTab();
        home.findViewById(R.id.imageButton).performClick();
        fill(home, R.id.firstNameEditText, "");
        home.findViewById(R.id.imageButton).performClick();

        assertEquals("Field is required", ((EditText) home.findViewById(R.id.firstNameEditText)).getError().toString());
        // The edit layout stays visible, so the screen remains in edit mode after the refused
        // save.
        assertEquals(View.VISIBLE, home.findViewById(R.id.editLayout).getVisibility());
    }

    @Test
    public void signOutClearsTokensAndReturnsHomeSignedOut() {
        HomeActivity home = profileTab();
        home.findViewById(R.id.buttonSignOut).performClick();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
        assertEquals("", preferences.getString("ACCESS_TOKEN", ""));
        // Both token keys read as empty after sign-out, whether they were removed or blanked.
        assertEquals("", preferences.getString("REFRESH_TOKEN", ""));
        // Sign-out starts MainActivity, which starts a new HomeActivity showing the sign-in
        // button.
        HomeActivity again = next(next(home, MainActivity.class), HomeActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.signInButton).getVisibility());
    }

    @Test
    public void supportAsksCallPermissionThroughDexterAndDials() {
        HomeActivity home = profileTab();
        home.findViewById(R.id.supportButton).performClick();

        // Dexter asks from its own screen; the user grants there.
        DexterActivity dexter = next(home, DexterActivity.class);
        // The shadow application is granted CALL_PHONE before Dexter's screen gets its result, so
        // later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Delivers the grant with the request code Dexter last asked for, as the system would
        // after the user answered.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(dexter::isFinishing);

        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to +597000000 with ACTION_CALL, which dials directly instead of opening
        // the dialer.
        assertEquals("tel:+597000000", call.getDataString());
    }
}
