/*
 * Tests the pickup sheet that rows 1 (in-store) and 2 (curbside) open on a cart holding two units
 * of one product. A full curbside order is timed with the picker, given a comment, submitted and
 * then read back through openSubmittedOrder. Two more tests check the toasts for a missing time
 * and for a comment over the length limit.
 */
package com.jalmeno.aione.cart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.jalmeno.aione.R;
import com.jalmeno.aione.activities.CartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CartPickupSheetTest extends CartTestBase {

    @Test
    public void curbsidePickupOrderIsSubmittedAndListedInOrders() throws Exception {
        DialogFragment sheet = openSheet(2, "cart_pickup_sheet");
        View view = sheet.getView();
        assertEquals("Curbside pickup", text(view, R.id.titleTextView));
        assertEquals("SRD 129.00", text(view, R.id.totalTextView));
        // The quantity is 2 because openSheet adds product 101 twice before opening the cart.
        assertEquals("2", text(view, R.id.quantityTextView));

        View picker = openChild(sheet, R.id.pickupTextView, "picker_dialog");
        TimePicker timePicker = picker.findViewById(R.id.datePicker);
        // The sheet shows 15:30 as "15:30", and the order details show it as "15:30 h".
        timePicker.setHour(15);
        timePicker.setMinute(30);
        picker.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15:30", text(view, R.id.pickupTextView));
        ((EditText) view.findViewById(R.id.commentEditText)).setText("Blue car");
        view.findViewById(R.id.submitButton).performClick();

        View details = openSubmittedOrder((CartActivity) sheet.getActivity()).getWindow().getDecorView();
        assertEquals("CURBSIDE PICKUP", text(details, R.id.orderTypeTextView));
        assertEquals("15:30 h", text(details, R.id.pickup2TextView));
        // A fresh cart of store 1 opened after the submit has its error view visible.
        assertEquals(View.VISIBLE, openCart("1").findViewById(R.id.errorTextView).getVisibility());
    }

    @Test
    public void submitWithoutTimeAsksForOne() throws Exception {
        // Row 1 is the in-store sheet; submitting with no time chosen only raises a toast.
        openSheet(1, "cart_pickup_sheet").getView().findViewById(R.id.submitButton).performClick();
        assertEquals("Please select a preferred pickup time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentOverHundredCharactersIsRefused() throws Exception {
        DialogFragment sheet = openSheet(1, "cart_pickup_sheet");
        // Submitting the picker unchanged sets a time, so the comment is the only check left to
        // fail.
        openChild(sheet, R.id.pickupTextView, "picker_dialog").findViewById(R.id.submitButton).performClick();
        ((EditText) sheet.getView().findViewById(R.id.commentEditText)).setText(new String(new char[101]).replace('\0', 'a'));
        sheet.getView().findViewById(R.id.submitButton).performClick();
        assertEquals("Comment max length is 100 characters", ShadowToast.getTextOfLatestToast());
    }
}
