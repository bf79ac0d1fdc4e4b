/*
 * Covers the forgot-password screen. Opened from sign-in, it takes the email typed there, sends
 * the reset request to the shop server, and closes when the dialog's OK is pressed. An empty email
 * is reported on the field.
 */
package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ForgotPasswordActivityTest extends ShopTestBase {

    @Test
    public void resetMessageShowsAndOkClosesTheScreen() {
        // Registered on the server directly, without storing tokens, because the flow starts from
        // sign-in while signed out.
        server.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "8123456");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        fill(signIn, R.id.emailEditText, "ann@mail.example");
        signIn.findViewById(R.id.textViewForgotPassword).performClick();
        ForgotPasswordActivity activity = next(signIn, ForgotPasswordActivity.class);
        // The email typed on sign-in is carried over into the new screen's field.
        assertEquals("ann@mail.example", text(activity, R.id.emailEditText));

        activity.findViewById(R.id.buttonSubmit).performClick();
        waitUntil(() -> dialogMessage() != null);
        assertEquals("We sent instructions to reset your password to ann@mail.example", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the dialog's click handler before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyEmailGetsFieldError() {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // No user and no waiting: the empty field is reported at once, before any request.
        activity.findViewById(R.id.buttonSubmit).performClick();

        assertEquals("Field can not be empty", ((EditText) activity.findViewById(R.id.emailEditText)).getError().toString());
    }
}
