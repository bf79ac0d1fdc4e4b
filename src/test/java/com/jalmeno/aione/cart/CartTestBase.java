package com.jalmeno.aione.cart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.CartActivity;
import com.jalmeno.aione.activities.HomeActivity;
import com.jalmeno.aione.activities.OrderDetailsActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Locale;


/** Cart setup shared by the cart screens' tests. */
abstract class CartTestBase extends ShopTestBase {

    /**
     * A location dialog of an earlier test, which Robolectric leaves open, can still be looking up
     * its store's address with the platform geocoder, which waits a minute for an answer outside a
     * device. Each task gets its own thread, so that this test's lookups don't queue behind it.
     */
    @Before
    public void runTasksOnTheirOwnThreads() {
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Setup only: puts a product in the signed-in user's cart through the backend's cart route. */
    protected void addToCart(String token, String storeId, String productId, int quantity) throws Exception {
        request(token, "store/" + storeId + "/cart/item", "{\"item\":{\"quantity\":\"" + quantity + "\",\"product\":\"" + productId + "\"}}");
    }

    /** Opens the cart of a store as the store page's cart button does, and waits for its answer. */
    protected static CartActivity openCart(String storeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartActivity.class).putExtra("id", storeId);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, intent).setup().get();
        waitUntil(() -> cart.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return cart;
    }

    protected static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    /** Gives the geocoder its answer: a street in Suriname at a point. */
    protected static void geocoderFinds(String street, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setCountryCode("SR");
        address.setThoroughfare(street);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        AnsweringGeocoder.answer.clear();
        AnsweringGeocoder.answer.add(address);
    }

    /** Opens the sheet of an order type (row 0 delivery, 1 in-store, 2 curbside) on a cart with one item. */
    protected DialogFragment openSheet(int type, String tag) throws Exception {
        addToCart(signIn("ann@example.com"), "1", "101", 2);
        CartActivity cart = openCart("1");
        row(cart.findViewById(R.id.orderTypeRecyclerView), type).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) cart.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps a field of a sheet and returns the view of the child dialog it opens. */
    protected static View openChild(DialogFragment sheet, int field, String tag) {
        sheet.getView().findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) sheet.getChildFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Waits for the cart's answer to a submit, checks its message, takes OK and opens the order from the Orders tab. */
    protected static OrderDetailsActivity openSubmittedOrder(CartActivity cart) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your order #1001 at Riverside Market was submitted", text(alert.getWindow().getDecorView(), R.id.messageTextView));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivity home = next(next(cart, MainActivity.class), HomeActivity.class);
        RecyclerView orders = home.findViewById(R.id.recyclerView);
        waitUntil(() -> orders.getAdapter().getItemCount() == 1);
        assertEquals("#1001", text(row(orders, 0), R.id.orderIdTextView));
        row(orders, 0).performClick();
        OrderDetailsActivity details = next(home, OrderDetailsActivity.class);
        waitUntil(() -> !text(details.getWindow().getDecorView(), R.id.orderTypeTextView).isEmpty());
        return details;
    }
}
