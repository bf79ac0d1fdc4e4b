/*
 * Covers the arrival dialog of curbside orders. Each test places a curbside order with a pickup
 * time and has the server mark it ready before the order's details open. The arrival button
 * appears only after a payment type is chosen, either through row 0 of the payment sheet or by a
 * direct request with paymentType pickup. open() taps that button and returns the view of the
 * "arrival_fragment" dialog. The tests cover a parking number that is sent, an empty one that is
 * refused and a send that fails with no connection.
 */
package com.jalmeno.aione.fragments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.OrderDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ArrivalDialogFragmentTest extends ShopTestBase {

    @Test
    public void aPaidCurbsideOrderThatIsReadySignalsArrival() throws Exception {
        String id = placeOrder(signIn("ann@example.com"), "curbside", "{\"pickupTime\":\"14:00\"}");
        server.setOrderStatus(id, "ready");
        OrderDetailsActivity details = openOrder(id);
        Button arrival = details.findViewById(R.id.arrivalButton);
        // A ready order with no payment chosen has no arrival button.
        assertEquals(View.GONE, arrival.getVisibility());
        Button pay = details.findViewById(R.id.paymentButton);
        pay.performClick();
        waitUntil(() -> details.getSupportFragmentManager().findFragmentByTag("payment_sheet") != null);
        View sheet = details.getSupportFragmentManager().findFragmentByTag("payment_sheet").getView();
        row((RecyclerView) sheet.findViewById(R.id.recyclerView), 0).performClick();
        // Row 0 of the payment sheet is the pay-on-pickup choice, after which the pay button reads
        // ON PICKUP.
        waitUntil(() -> text(pay).equals("ON PICKUP"));
        assertEquals(View.VISIBLE, arrival.getVisibility());
        assertTrue(arrival.isEnabled());

        View dialog = open(details);
        ((EditText) dialog.findViewById(R.id.ratingBar)).setText("7");
        dialog.findViewById(R.id.confirmButton).performClick();
        // The close button and the disabled arrival button are waited on together, so both have
        // updated before the message is read.
        waitUntil(() -> dialog.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE && !arrival.isEnabled());
        assertEquals("Riverside Market knows you are waiting at parking spot 7", text(dialog.findViewById(R.id.messageTextView)));
    }

    @Test
    public void anEmptyParkingNumberIsRefused() throws Exception {
        String token = signIn("ann@example.com");
        String id = placeOrder(token, "curbside", "{\"pickupTime\":\"14:00\"}");
        server.setOrderStatus(id, "ready");
        // Setting the payment through the backend route skips the sheet, so the arrival button is
        // ready when the details open.
        request(token, "order/" + id + "/payment", "{\"order\":{\"paymentType\":\"pickup\"}}");
        View dialog = open(openOrder(id));

        dialog.findViewById(R.id.confirmButton).performClick();
        assertEquals("Please enter a parking number", ShadowToast.getTextOfLatestToast());
        // The confirm button stays visible, so the dialog does not move on after refusing.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.confirmButton).getVisibility());
    }

    @Test
    public void anArrivalWithNoConnectionEndsOnAMessageToClose() throws Exception {
        String token = signIn("ann@example.com");
        String id = placeOrder(token, "curbside", "{\"pickupTime\":\"14:00\"}");
        server.setOrderStatus(id, "ready");
        request(token, "order/" + id + "/payment", "{\"order\":{\"paymentType\":\"pickup\"}}");
        View dialog = open(openOrder(id));
        // The server stops only after the dialog is open, so the order loads normally and only the
        // arrival send fails.
        server.stop();

        ((EditText) dialog.findViewById(R.id.ratingBar)).setText("7");
        dialog.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> dialog.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE);
        assertEquals("Could not send your arrival. Please try again.", text(dialog.findViewById(R.id.messageTextView)));
        // After the failure the progress bar is GONE and only the message and close button remain.
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
    }

    private static View open(OrderDetailsActivity details) {
        details.findViewById(R.id.arrivalButton).performClick();
        waitUntil(() -> details.getSupportFragmentManager().findFragmentByTag("arrival_fragment") != null);
        return details.getSupportFragmentManager().findFragmentByTag("arrival_fragment").getView();
    }
}
