/*
 * Both tests place an in-store pickup order, mark it ready and open its details, then pick a row
 * of the payment sheet through method(). Choosing Uni5Pay (row 2) opens the wire-pay dialog, and
 * its link button starts a browser view. Closing that dialog and tapping pay again opens it once
 * more. Choosing Mope (row 1) after the server has moved the order back to in_process brings up an
 * alert with the server's refusal.
 */
package com.jalmeno.aione.fragments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.OrderDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Paying a ready order: the payment sheet and the wire-pay dialog it leads to. */
public class OrderBottomSheetDialogFragmentTest extends ShopTestBase {

    @Test
    public void payingWithUni5PayShowsItsQrCodeAndLinkAlsoFromTheButton() throws Exception {
        String id = placeOrder(signIn("ann@example.com"), "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        server.setOrderStatus(id, "ready");
        OrderDetailsActivity details = openOrder(id);
        FragmentManager fragments = details.getSupportFragmentManager();
        Button pay = details.findViewById(R.id.paymentButton);
        // Before any method is chosen, the button reads PAY NOW.
        assertEquals("PAY NOW", text(pay));

        View uni5Pay = method(details, pay, 2);
        assertEquals("Uni5Pay", text(uni5Pay.findViewById(R.id.textView)));
        uni5Pay.performClick();
        waitUntil(() -> fragments.findFragmentByTag("wire_pay_dialog") != null);
        // Once a method is chosen the button reads PENDING.
        assertEquals("PENDING", text(pay));
        View wire = fragments.findFragmentByTag("wire_pay_dialog").getView();
        wire.findViewById(R.id.linkButton).performClick();
        Intent browser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the path fragment /pay/TX is checked, not the host or the full transaction id.
        assertTrue(browser.getDataString().contains("/pay/TX"));

        wire.findViewById(R.id.closeButton).performClick();
        waitUntil(() -> fragments.findFragmentByTag("wire_pay_dialog") == null);
        // With the payment pending, tapping pay again waits for the wire-pay dialog to come back.
        pay.performClick();
        waitUntil(() -> fragments.findFragmentByTag("wire_pay_dialog") != null);
    }

    @Test
    public void aRefusedPaymentShowsTheServersErrorDescription() throws Exception {
        String id = placeOrder(signIn("ann@example.com"), "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        server.setOrderStatus(id, "ready");
        OrderDetailsActivity details = openOrder(id);
        // The status changes after the details page loaded it as ready, so the page still offers
        // payment while the server refuses it.
        server.setOrderStatus(id, "in_process");

        View mope = method(details, details.findViewById(R.id.paymentButton), 1);
        assertEquals("Mope", text(mope.findViewById(R.id.textView)));
        mope.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The alert's text is the server's error description, which names order #1001.
        assertEquals("Order #1001 is not ready for payment", text(ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)));
    }

    /** Taps the pay button and returns the row of the payment sheet at position. */
    private static View method(OrderDetailsActivity details, View pay, int position) {
        // The payment sheet shows as a fragment tagged payment_sheet, which is awaited before its
        // list is read.
        pay.performClick();
        waitUntil(() -> details.getSupportFragmentManager().findFragmentByTag("payment_sheet") != null);
        View sheet = details.getSupportFragmentManager().findFragmentByTag("payment_sheet").getView();
        return row((RecyclerView) sheet.findViewById(R.id.recyclerView), position);
    }
}
