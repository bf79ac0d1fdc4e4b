/*
 * Places orders on the shop server with ShopTestBase's helpers, then opens OrderDetailsActivity on
 * them and checks what it shows and what its buttons do. Some tests set an order status on the
 * server before opening the order, and one uses answerEdited to rewrite a single server answer.
 * Activities started along the way are built with next, and results are read from views, dialogs,
 * toasts and started intents.
 */
package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.fragments.dialogs.ReOrderDialogFragment;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class OrderDetailsActivityTest extends ShopTestBase {

    @Test
    public void showsTheOrderAndTogglesItsDetails() throws Exception {
        String token = signIn("ann@example.com");
        // A delivery order: the address and comment sent here appear on the screen below, and the
        // delivery date comes back reformatted.
        String id = placeOrder(token, "delivery", "{\"deliveryAddress\":\"Keizerstraat 10\",\"deliveryDate\":\"2026-12-20 15:30:00\","
                + "\"deliveryLatitude\":\"5.8247\",\"deliveryLongitude\":\"-55.1520\",\"comment\":\"Ring twice\"}");
        OrderDetailsActivity details = openOrder(id);

        assertEquals("Riverside Market", text(details.findViewById(R.id.textViewName)));
        assertEquals("Waterkant 58 Paramaribo", text(details.findViewById(R.id.textViewAddress)));
        TextView status = details.findViewById(R.id.statusTextView);
        assertEquals("Submitted", text(status));
        assertEquals(Color.parseColor("#588EEB"), status.getCurrentTextColor());
        assertEquals("#1001", text(details.findViewById(R.id.orderIdTextView)));
        assertEquals("SRD 139.00", text(details.findViewById(R.id.total2TextView)));
        // placeOrder always puts two of product 101 into the cart, so the quantity shown is 2.
        assertEquals("2", text(details.findViewById(R.id.quantityTextView)));
        assertEquals("DELIVERY", text(details.findViewById(R.id.textView21)));
        // The server's date-time is shown as day, short month and year, then hours and minutes.
        assertEquals("20 Dec 2026 - 15:30", text(details.findViewById(R.id.pickup2TextView)));
        assertEquals("Keizerstraat 10", text(details.findViewById(R.id.deliveryLocationTextView)));
        assertEquals("Ring twice", text(details.findViewById(R.id.commentTextView)));
        RecyclerView items = details.findViewById(R.id.recyclerView);
        assertEquals(2, items.getAdapter().getItemCount());
        TextView oldPrice = row(items, 0).findViewById(R.id.oldPriceTextView);
        assertEquals("SRD 69.00", text(oldPrice));
        // The flags are tested with a mask, because the paint can carry other flags besides
        // strike-through.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        assertEquals("View details", text(details.findViewById(R.id.showTextView)));
        assertEquals(View.GONE, details.findViewById(R.id.shownLayout).getVisibility());
        // The toggle takes effect at once: both the label and the layout change without any
        // waiting.
        details.findViewById(R.id.showButton).performClick();
        assertEquals("Hide details", text(details.findViewById(R.id.showTextView)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.shownLayout).getVisibility());
    }

    @Test
    public void favouriteFlipsTheIconOnceTheServerAnswers() throws Exception {
        String token = signIn("ann@example.com");
        String id = placeOrder(token, "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        // The status is changed on the server before the order is opened, so the screen loads the
        // order already picked up.
        server.setOrderStatus(id, "picked_up");
        OrderDetailsActivity details = openOrder(id);
        ImageButton favourite = details.findViewById(R.id.favoriteButton);
        // getCreatedFromResId tells which drawable resource the button holds, because the
        // drawables themselves cannot be compared directly.
        assertEquals(R.drawable.ic_order_favorite_unselected, shadowOf(favourite.getDrawable()).getCreatedFromResId());

        favourite.performClick();
        // The wait ends when the button is visible again after the click; the test takes that as
        // the sign that the answer has arrived.
        waitUntil(() -> favourite.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_favorite, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        assertEquals("Order #1001 was added to your favorites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelShowsTheServersMessageAndTheOrderIsCanceled() throws Exception {
        String id = placeOrder(signIn("ann@example.com"), "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        OrderDetailsActivity details = openOrder(id);

        details.findViewById(R.id.cancelButton).performClick();
        // The cancel click shows its confirmation dialog right away, so it is already the latest
        // dialog without waiting.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A different latest dialog means the server's answer has arrived and is being shown.
        waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        AlertDialog reply = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Order #1001 was canceled", text(reply.findViewById(R.id.messageTextView)));
        reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the reply dialog is dismissed before reading the updated status.
        waitUntil(() -> !reply.isShowing());

        assertEquals("Canceled", text(details.findViewById(R.id.statusTextView)));
        // Once the order is canceled, the reorder button is shown.
        assertEquals(View.VISIBLE, details.findViewById(R.id.buttonPlaceOrder).getVisibility());
    }

    @Test
    public void reOrderFillsTheCartAndOpensTheStore() throws Exception {
        String id = placeOrder(signIn("ann@example.com"), "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        server.setOrderStatus(id, "picked_up");
        OrderDetailsActivity details = openOrder(id);

        details.findViewById(R.id.buttonPlaceOrder).performClick();
        // The reorder dialog is a fragment under the tag re_order_dialog, and it appears only
        // after looper work runs, so the test waits for it.
        waitUntil(() -> details.getSupportFragmentManager().findFragmentByTag("re_order_dialog") != null);
        View dialog = ((ReOrderDialogFragment) details.getSupportFragmentManager().findFragmentByTag("re_order_dialog")).getView();
        dialog.findViewById(R.id.confirmButton).performClick();
        // The close button appears once the reorder request has answered.
        waitUntil(() -> dialog.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE);
        // "2 items" matches the two units of product 101 that the order held.
        assertEquals("2 items of order #1001 are back in your cart at Riverside Market", text(dialog.findViewById(R.id.messageTextView)));
        dialog.findViewById(R.id.closeButton).performClick();

        // Closing leads to MainActivity, which starts Home, which opens the store; next checks
        // each step.
        HomeActivity home = next(next(details, MainActivity.class), HomeActivity.class);
        StoreActivity store = next(home, StoreActivity.class);
        View cartButton = store.findViewById(R.id.floatingActionButton);
        // Waits for the store's cart button to become visible before clicking it.
        waitUntil(() -> cartButton.getVisibility() == View.VISIBLE);
        cartButton.performClick();
        CartActivity cart = next(store, CartActivity.class);
        RecyclerView items = cart.findViewById(R.id.recyclerView);
        // One row: the two units come back as a single cart line with Qty 2.
        waitUntil(() -> items.getAdapter().getItemCount() == 1);
        View rice = row(items, 0);
        assertEquals("Parboiled rice 5 kg", text(rice.findViewById(R.id.textViewName)));
        assertEquals("Qty: 2", text(rice.findViewById(R.id.textViewQuantity)));
    }

    @Test
    public void contactCallsTheStoreThroughDexterAndOpensWhatsApp() throws Exception {
        String id = placeOrder(signIn("ann@example.com"), "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        OrderDetailsActivity details = openOrder(id);
        Spinner contact = details.findViewById(R.id.contactSpinner);

        // Row 1 of the contact spinner places a phone call, which first asks Dexter for the
        // permission.
        select(contact, 1);
        Intent ask = shadowOf(details).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // The permission is granted before Dexter's activity is built, so that activity reports it
        // as given.
        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Robolectric.buildActivity(DexterActivity.class, ask).setup();
        // The call starts only after Dexter's answer passes through the main looper.
        waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+597 400101"), call.getData());

        select(contact, 2);
        // With the messaging app not installed, row 2 opens the app's store listing instead.
        assertEquals("market://details?id=com.whatsapp", shadowOf(details).getNextStartedActivity().getDataString());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        whatsApp.applicationInfo.enabled = true;
        // Once the package is installed, the same row starts a chat intent aimed at that package,
        // with the contact's jid.
        shadowOf(details.getPackageManager()).installPackage(whatsApp);
        select(contact, 2);
        Intent chat = shadowOf(details).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("+597 8400101@s.whatsapp.net", chat.getStringExtra("jid"));
    }

    /** Picks a row as the user does; the spinner reports it on its next layout. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aFractionalStoreRatingShowsItsWholeStars() throws Exception {
        String id = placeOrder(signIn("ann@example.com"), "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        // Only this order's answer is edited, matched on its path ending, and its one-digit rating
        // becomes 3.7.
        answerEdited("/order/" + id + "/", body -> body.replaceAll("\"storeRating\":\"\\d\"", "\"storeRating\":\"3.7\""));
        OrderDetailsActivity details = openOrder(id);

        assertEquals("Riverside Market", text(details.findViewById(R.id.textViewName)));
        // A rating of 3.7 shows as 3 stars, so the fraction is dropped rather than rounded up to
        // 4.
        assertEquals(3f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void payingAReadyOrderKeepsItsFavouriteButtonHidden() throws Exception {
        String id = placeOrder(signIn("ann@example.com"), "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        server.setOrderStatus(id, "ready");
        OrderDetailsActivity details = openOrder(id);
        TextView pay = details.findViewById(R.id.paymentButton);
        pay.performClick();
        // The payment sheet is a fragment tagged payment_sheet that appears after looper work, so
        // the test waits for it.
        waitUntil(() -> details.getSupportFragmentManager().findFragmentByTag("payment_sheet") != null);
        View sheet = details.getSupportFragmentManager().findFragmentByTag("payment_sheet").getView();
        // row lays out the sheet's list first, so the second entry exists to be tapped.
        row((RecyclerView) sheet.findViewById(R.id.recyclerView), 1).performClick(); // Mope
        // The pay button's label turning to PENDING marks that the payment answer has arrived.
        waitUntil(() -> text(pay).equals("PENDING"));

        assertEquals(View.GONE, details.findViewById(R.id.favoriteButton).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.favoriteProgressBar).getVisibility());
    }

    @Test
    public void aTapOnTheFavouriteOfAnOrderThatDidNotLoadDoesNothing() {
        signIn("ann@example.com");
        // With the server stopped the order load fails; openOrder still returns because the
        // progress layout is gone.
        server.stop();
        OrderDetailsActivity details = openOrder("1");

        details.findViewById(R.id.favoriteButton).performClick();
        // A condition that already holds just idles the main looper, which runs whatever the click
        // posted.
        waitUntil(() -> true);
        // The button is still visible after the click, so no favourite request took it away.
        assertEquals(View.VISIBLE, details.findViewById(R.id.favoriteButton).getVisibility());
    }
}
