/*
 * Runs the sign-up form as reached from SignInActivity's sign-up button, filling all six fields
 * with set values except the email and the confirmation password. A valid form registers the user
 * and hands over to VerificationActivity. An empty field or a password mismatch is caught on the
 * form, with errors set on the fields at fault. A refusal from the server shows up as a dialog
 * message.
 */
package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignUpActivityTest extends ShopTestBase {

    /** Opens sign-up from SignInActivity's button and submits the six fields. */
    private SignUpActivity submit(String email, String confirmPassword) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.SignUpButton).performClick();
        SignUpActivity activity = next(signIn, SignUpActivity.class);
        fill(activity, R.id.editTextName, "Ann");
        fill(activity, R.id.editTextLName, "Lee");
        fill(activity, R.id.editTextEmail, email);
        fill(activity, R.id.editTextNumber, "8123456");
        fill(activity, R.id.editTextPassword, "secret1");
        fill(activity, R.id.editTextCPassword, confirmPassword);
        activity.findViewById(R.id.buttonSubmit).performClick();
        return activity;
    }

    @Test
    public void signUpRegistersAndShowsVerificationWithTheEmail() {
        SignUpActivity activity = submit("ann@mail.example", "secret1");
        // A successful submit finishes the sign-up screen before verification opens.
        waitUntil(activity::isFinishing);

        VerificationActivity verification = next(activity, VerificationActivity.class);
        // The verification screen shows the email it was given.
        assertEquals("ann@mail.example", text(verification, R.id.textViewEmail));
        server.token("ann@mail.example", "secret1");
    }

    @Test
    public void differentPasswordsSendNothing() {
        SignUpActivity activity = submit("ann@mail.example", "secret2");

        // The submit button is still shown and no dialog appeared, which means nothing was sent.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSubmit).getVisibility());
        assertNull(dialogMessage());
        server.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "8123456");
    }

    @Test
    public void takenEmailShowsServerErrorInDialog() {
        server.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "8123456");
        submit("ann@mail.example", "secret1");
        waitUntil(() -> dialogMessage() != null);

        // The dialog text comes from the server and names the taken email.
        assertEquals("An account with ann@mail.example already exists", dialogMessage());
    }

    @Test
    public void anEmptyFieldAndDifferentPasswordsAreMarkedOnTheirFields() {
        SignUpActivity activity = submit("", "secret2");

        assertEquals("Field can not be empty", ((TextView) activity.findViewById(R.id.editTextEmail)).getError().toString());
        assertEquals("Passwords do not match", ((TextView) activity.findViewById(R.id.editTextCPassword)).getError().toString());
        // Name was filled with Ann, so only the email and confirmation fields carry errors.
        assertNull(((TextView) activity.findViewById(R.id.editTextName)).getError());
    }
}
