/*
 * Drives the phone verification screen against the test server from ShopTestBase. Each test opens
 * the activity for a signed-in user with a "mobile" extra, clicks its buttons and waits for the
 * panel it expects to become visible. The phone, code, progress and complete panels take turns on
 * screen, so most checks are visibility checks made after a click. Validation failures are read
 * from the latest toast, server refusals from the dialog message, and the end result from the
 * activity's result code.
 */
package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PhoneVerificationActivityTest extends ShopTestBase {

    /** Started with a "mobile" extra, as the host would, by a signed-in user. */
    private PhoneVerificationActivity open(String mobile) {
        signIn("ann@mail.example");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneVerificationActivity.class).putExtra("mobile", mobile);
        // setup takes the activity through creation to the resumed state, so its views are ready
        // for clicks.
        return Robolectric.buildActivity(PhoneVerificationActivity.class, intent).setup().get();
    }

    /**
     * Send starts a request, and the code panel only becomes visible once that request answers,
     * hence the wait.
     */
    private static void sendAndWaitForCodePanel(PhoneVerificationActivity activity) {
        activity.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> activity.findViewById(R.id.codeLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sentCodeIsVerifiedAndDoneReturnsOk() {
        PhoneVerificationActivity activity = open("8123456");
        // The masked number keeps the first two and last two digits and puts four stars in place
        // of the three middle ones: 8123456 gives 81****56.
        assertEquals("A verification code will be sent \nby SMS to 81****56.", text(activity, R.id.phoneTextView));
        sendAndWaitForCodePanel(activity);
        fill(activity, R.id.codeEditText, server.verificationCode("8123456"));
        activity.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> activity.findViewById(R.id.completeLayout).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void maskKeepsTheOuterDigitsWhenTheMaskedOnesAlsoStandEarlier() {
        // In 7070701 the hidden digits 707 also occur at the very start, so the expected 70****01
        // only comes out if the mask works by position rather than by finding those digits in the
        // text.
        assertEquals("A verification code will be sent \nby SMS to 70****01.", text(open("7070701"), R.id.phoneTextView));
    }

    @Test
    public void numberNotSevenDigitsGetsToast() {
        PhoneVerificationActivity activity = open("812345");
        activity.findViewById(R.id.sendButton).performClick();

        assertEquals("Phone number must be 7 digits", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeNotSixDigitsGetsToast() {
        PhoneVerificationActivity activity = open("8123456");
        // The first click is made with an empty code. Only the latest toast is checked, so the
        // assertion covers the three-digit code.
        activity.findViewById(R.id.confirmButton).performClick();
        fill(activity, R.id.codeEditText, "123");
        activity.findViewById(R.id.confirmButton).performClick();

        assertEquals("Code must be 6 digits", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCodeShowsServerErrorAndKeepsCodePanel() {
        PhoneVerificationActivity activity = open("8123456");
        sendAndWaitForCodePanel(activity);
        // Picks a code that always differs from the one the server issued: 000000, unless that is
        // the real code, in which case 111111.
        fill(activity, R.id.codeEditText, server.verificationCode("8123456").equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> dialogMessage() != null);

        assertEquals("This code is not valid", dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.codeLayout).getVisibility());
    }

    @Test
    public void noConnectionBringsBackThePanelTheRequestWasSentFrom() {
        PhoneVerificationActivity activity = open("8123456");
        // With the server stopped the send fails, and the phone panel it was sent from must come
        // back.
        server.stop();
        activity.findViewById(R.id.sendButton).performClick();
        waitUntil(() -> activity.findViewById(R.id.phoneLayout).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.confirmButton).performClick();
        fill(activity, R.id.codeEditText, "123456");
        activity.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> activity.findViewById(R.id.codeLayout).getVisibility() == View.VISIBLE);
        // The hidden progress panel shows that the failed confirm also ended its loading state,
        // not only that the code panel reappeared.
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
    }
}
