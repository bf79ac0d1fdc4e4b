/*
 * Drives the delivery sheet's location dialog through the CartTestBase helpers. Each test opens
 * the sheet of row 0 and taps its address field to reach the child dialog. It then searches, taps
 * the map or confirms, and reads the dialog's error texts, button label and visibilities.
 * geocoderFinds fills the list the AnsweringGeocoder shadow answers from, so it is called before
 * the search or map tap that starts a lookup. Results that arrive off the main thread are awaited
 * by polling, either on a field's text or on a message logged under the CartDeliveryDialogFragment
 * tag.
 */
package com.jalmeno.aione.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jalmeno.aione.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The delivery sheet's location dialog: searched, confirmed with a part of the location missing, with no connection, or moved while a quote is asked. */
@Config(shadows = AnsweringGeocoder.class)
public class CartDeliveryDialogTest extends CartTestBase {

    /**
     * Row 0 of the order types is delivery; the returned view is the child dialog tagged
     * cart_delivery_dialog, opened from the sheet's address field.
     */
    private View openLocation() throws Exception {
        return openChild(openSheet(0, "cart_delivery_sheet"), R.id.addressEditText, "cart_delivery_dialog");
    }

    /** Opens the location dialog and taps its map where the geocoder finds a street. */
    private View openLocationOnMap() throws Exception {
        View location = openLocation();
        geocoderFinds("Kernkampweg", 5.8385, -55.1930);
        tapMap(location);
        // Runs what the tap posted to the main looper, so the geocoder's street is in the search
        // field before the caller confirms.
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    private static void tapMap(View location) {
        // A lone ACTION_UP at (0, 0), with down and event times of 0, is what these tests send as
        // a map tap; no ACTION_DOWN comes before it.
        location.findViewById(R.id.mapView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * The search text is appended rather than set, so an empty string keeps the street a map tap
     * already filled in, as in the Kernkampweg tests.
     */
    private static View confirm(View location, String search, String nr) {
        ((EditText) location.findViewById(R.id.searchEditText)).append(search);
        ((EditText) location.findViewById(R.id.addressNrEditText)).setText(nr);
        location.findViewById(R.id.confirmButton).performClick();
        return location;
    }

    @Test
    public void noAddressShowsItsError() throws Exception {
        View location = confirm(openLocation(), "", "12");
        assertEquals("Please enter an address", text(location, R.id.errorLocationTextView));
        assertEquals(View.VISIBLE, location.findViewById(R.id.errorLocationTextView).getVisibility());
    }

    @Test
    public void noMapPointShowsItsError() throws Exception {
        View location = confirm(openLocation(), "Waterkant", "12");
        assertEquals("Please choose a location using the map", text(location, R.id.mapErrorTextView));
        assertEquals(View.VISIBLE, location.findViewById(R.id.mapErrorTextView).getVisibility());
        // Only the map error shows; the address error stays GONE because a search text was given.
        assertEquals(View.GONE, location.findViewById(R.id.errorLocationTextView).getVisibility());
    }

    @Test
    public void noHouseNumberShowsItsError() throws Exception {
        View location = openLocationOnMap();
        confirm(location, "", "");
        assertEquals("Kernkampweg", text(location, R.id.searchEditText));
        assertEquals("Please enter your address Nr.", text(location, R.id.streetNrErrorTextView));
        assertEquals(View.VISIBLE, location.findViewById(R.id.streetNrErrorTextView).getVisibility());
        assertEquals(View.GONE, location.findViewById(R.id.mapErrorTextView).getVisibility());
    }

    @Test
    public void getQuoteWithNoConnectionKeepsTheDialogWorking() throws Exception {
        View location = openLocationOnMap();
        // Stopping the backend after the map tap lets the location be chosen normally, so only the
        // quote request fails.
        server.stop();
        confirm(location, "", "12");
        waitUntil(() -> ShadowLog.getLogsForTag("CartDeliveryDialogFragment").stream()
                .anyMatch(log -> log.msg.equals("onError: connectionError")));

        assertEquals(View.VISIBLE, location.findViewById(R.id.contentCardView).getVisibility());
        // After the error the progress card is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, location.findViewById(R.id.progressCardView).getVisibility());
        assertEquals("Get Quote", text(location, R.id.confirmButton));
    }

    @Test
    public void aSearchLooksTheAddressUpOffTheMainThread() throws Exception {
        View location = openLocation();
        geocoderFinds("Waterkant", 5.8300, -55.1600);
        ((EditText) location.findViewById(R.id.searchEditText)).setText("waterkant");
        location.findViewById(R.id.searchButton).performClick();
        // The lowercase input is replaced by the geocoder's thoroughfare, so the changed text
        // marks the end of the lookup.
        waitUntil(() -> text(location, R.id.searchEditText).equals("Waterkant"));
        assertNotEquals(Looper.getMainLooper().getThread(), AnsweringGeocoder.askedByNameOn);
    }

    @Test
    public void aQuoteThatAnswersAfterTheMapMovedIsDropped() throws Exception {
        // The quote is asked for Kernkampweg, then the map moves to Waterkant before it answers;
        // the OnSuccess log line shows the answer came, and the checks below show it was not
        // applied.
        View location = openLocationOnMap();
        confirm(location, "", "12");
        geocoderFinds("Waterkant", 5.8300, -55.1600);
        tapMap(location);
        waitUntil(() -> ShadowLog.getLogsForTag("CartDeliveryDialogFragment").stream()
                .anyMatch(log -> log.msg.startsWith(" > OnSuccess")));

        assertEquals("Waterkant", text(location, R.id.searchEditText));
        assertEquals("Get Quote", text(location, R.id.confirmButton));
        assertEquals(View.GONE, location.findViewById(R.id.deliveryCostTextView).getVisibility());
    }
}
