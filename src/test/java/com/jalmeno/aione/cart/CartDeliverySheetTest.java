/*
 * Runs a delivery order from start to end. The location dialog finds Waterkant, gets a quote and
 * sets the address. A date one day ahead is picked, an amount is entered, and the submit is
 * followed by openSubmittedOrder into the order's details. A second test submits with only the
 * amount filled and reads the sheet's error texts.
 */
package com.jalmeno.aione.cart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.jalmeno.aione.R;
import com.jalmeno.aione.activities.CartActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@Config(shadows = AnsweringGeocoder.class)
public class CartDeliverySheetTest extends CartTestBase {

    @Test
    public void deliveryOrderIsSubmittedAndListedWithItsAddress() throws Exception {
        DialogFragment sheet = openSheet(0, "cart_delivery_sheet");
        View location = openChild(sheet, R.id.addressEditText, "cart_delivery_dialog");
        geocoderFinds("Waterkant", 5.8300, -55.1600);
        ((EditText) location.findViewById(R.id.searchEditText)).setText("waterkant");
        location.findViewById(R.id.searchButton).performClick();
        waitUntil(() -> text(location, R.id.searchEditText).equals("Waterkant"));
        ((EditText) location.findViewById(R.id.addressNrEditText)).setText("12");
        location.findViewById(R.id.confirmButton).performClick();
        // The quote is shown by making the cost text visible, so the test waits on that rather
        // than on the text.
        waitUntil(() -> location.findViewById(R.id.deliveryCostTextView).getVisibility() == View.VISIBLE);
        assertEquals("Delivery 1.1 km\nDelivery Cost SRD 12.66", text(location, R.id.deliveryCostTextView));
        // Once a quote is shown, the same button changes from Get Quote to Set Address, and the
        // next click hands the location to the sheet.
        assertEquals("Set Address", text(location, R.id.confirmButton));
        location.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = sheet.getView();
        assertEquals("Waterkant 12", text(view, R.id.addressEditText));
        // The sheet's total adds the quoted 12.66 to the cart's SRD 129.00 for two units of
        // product 101.
        assertEquals("SRD 129.00 + 12.66", text(view, R.id.totalTextView));

        // The date picker child is also found under the cart_delivery_dialog tag.
        View picker = openChild(sheet, R.id.dateTextView, "cart_delivery_dialog");
        Calendar tomorrow = Calendar.getInstance();
        // Adding one to the day of the month rolls over into the next month or year when needed.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((SingleDateAndTimePicker) picker.findViewById(R.id.datePicker)).setDate(tomorrow.getTime());
        picker.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) view.findViewById(R.id.amountEditText)).setText("150");
        view.findViewById(R.id.submitButton).performClick();

        View details = openSubmittedOrder((CartActivity) sheet.getActivity()).getWindow().getDecorView();
        assertEquals("DELIVERY", text(details, R.id.orderTypeTextView));
        assertEquals("Waterkant 12", text(details, R.id.deliveryLocationTextView));
    }

    @Test
    public void submitWithAFieldMissingShowsItsError() throws Exception {
        View view = openSheet(0, "cart_delivery_sheet").getView();
        ((EditText) view.findViewById(R.id.amountEditText)).setText("150");
        view.findViewById(R.id.submitButton).performClick();
        assertEquals("Please select an address", text(view, R.id.addressErrorTextView));
        assertEquals("Please select a preferred delivery date", text(view, R.id.dateTimeErrorTextView));
        // The amount error stays GONE because 150 was entered; only the address and date errors
        // show.
        assertEquals(View.GONE, view.findViewById(R.id.amountErrorTextView).getVisibility());
    }
}
