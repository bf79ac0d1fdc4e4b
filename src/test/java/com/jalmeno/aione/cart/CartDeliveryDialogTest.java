package com.jalmeno.aione.cart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jalmeno.aione.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The delivery sheet's location dialog confirmed with a part of the location missing, or with no connection. */
@Config(shadows = AnsweringGeocoder.class)
public class CartDeliveryDialogTest extends CartTestBase {

    private View openLocation() throws Exception {
        return openChild(openSheet(0, "cart_delivery_sheet"), R.id.addressEditText, "cart_delivery_dialog");
    }

    /** Opens the location dialog and taps its map where the geocoder finds a street. */
    private View openLocationOnMap() throws Exception {
        View location = openLocation();
        geocoderFinds("Kernkampweg", 5.8385, -55.1930);
        location.findViewById(R.id.mapView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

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
        server.stop();
        confirm(location, "", "12");
        waitUntil(() -> ShadowLog.getLogsForTag("CartDeliveryDialogFragment").stream()
                .anyMatch(log -> log.msg.equals("onError: connectionError")));

        assertEquals(View.VISIBLE, location.findViewById(R.id.contentCardView).getVisibility());
        assertEquals(View.INVISIBLE, location.findViewById(R.id.progressCardView).getVisibility());
        assertEquals("Get Quote", text(location, R.id.confirmButton));
    }
}
