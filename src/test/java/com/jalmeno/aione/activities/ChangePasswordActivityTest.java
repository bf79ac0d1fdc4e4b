/*
 * Drives the change-password screen against the shop server that ShopTestBase starts, filling the
 * three password fields and pressing submit through one helper. One test reaches the screen from
 * Home's profile and expects the success dialog; the other two start the screen directly and check
 * a mismatch error on the field and an error message sent back by the server.
 */
package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChangePasswordActivityTest extends ShopTestBase {

    /**
     * Sets all three fields before the click, so the activity reads exactly the values given here.
     */
    private static void submit(ChangePasswordActivity activity, String current, String newPassword, String confirm) {
        fill(activity, R.id.passwordEditText, current);
        fill(activity, R.id.newEditText, newPassword);
        fill(activity, R.id.confirmEditText, confirm);
        activity.findViewById(R.id.buttonSubmit).performClick();
    }

    @Test
    public void profileButtonChangesThePassword() {
        signIn("ann@mail.example");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.profileButton).performClick();
        // Runs the work the profile click posted to the main looper, so the change-password button
        // is in place before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.buttonChangePassword).performClick();
        ChangePasswordActivity activity = next(home, ChangePasswordActivity.class);

        submit(activity, "secret1", "secret2", "secret2");
        waitUntil(() -> dialogMessage() != null);
        assertEquals("Your password was changed", dialogMessage());
        // Asks the server for a token with the new password, so the test ties the dialog to a
        // change the server kept.
        server.token("ann@mail.example", "secret2");
    }

    @Test
    public void differentNewAndConfirmGetMismatchError() {
        signIn("ann@mail.example");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        submit(activity, "secret1", "secret2", "secret3");

        // The error is read straight after the click with no waiting, so the mismatch is caught on
        // the main thread before any request goes out.
        assertEquals("Passwords do not match", ((EditText) activity.findViewById(R.id.confirmEditText)).getError().toString());
    }

    @Test
    public void wrongCurrentPasswordShowsServerError() {
        signIn("ann@mail.example");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        submit(activity, "wrong1", "secret2", "secret2");
        waitUntil(() -> dialogMessage() != null);

        assertEquals("The current password is not correct", dialogMessage());
    }
}
