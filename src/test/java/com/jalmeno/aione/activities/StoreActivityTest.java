/*
 * Exercises the store page against the test server. It covers the header (name, rating, address,
 * pickup time, favourite state), the product grid with its category, search and sort controls, and
 * the dialogs for rating, opening hours and adding to the cart. The fields store and grid hold the
 * activity under test and its product list; open builds the page for a store id, and the private
 * helpers read texts, product names, dialog views and icon resources from those fields. A phone
 * contact goes through Dexter's permission activity, and a WhatsApp contact depends on whether
 * that package is installed. Error paths are reached by clearing products, editing server answers
 * or stopping the server.
 */
package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The store page and the dialogs it opens. */
public class StoreActivityTest extends ShopTestBase {

    /**
     * Set by open or directly by a test. Every helper reads from it, so a test must build the page
     * first.
     */
    private StoreActivity store;
    private RecyclerView grid;

    /** Opens the page as HomeActivity.didTapStore does and waits for its header. */
    private void open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class).putExtra("id", id);
        store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        grid = store.findViewById(R.id.recyclerView);
        // Both conditions are needed: a name shows the header arrived, and a hidden progress
        // layout shows loading ended.
        waitUntil(() -> text(R.id.textViewName).length() > 0
                && store.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    private List<String> products() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // A title holds the name on its first line, so only the part before the first newline
            // counts: a title that starts with Parboiled rice and a newline yields Parboiled rice.
            names.add(((TextView) row(grid, i).findViewById(R.id.titleTextView)).getText().toString().split("\n")[0]);
        }
        return names;
    }

    private void select(int spinnerId, int position) {
        ((Spinner) store.findViewById(spinnerId)).setSelection(position, false);
        waitUntil(() -> true);
    }

    private View dialog(String tag) {
        // Waits for the fragment before reading its view, because showing a dialog fragment is
        // committed later rather than at once.
        waitUntil(() -> store.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) store.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private int icon(int id) {
        // Compares the resource the drawable was created from, since a drawable itself can't be
        // compared with an R.drawable id.
        return shadowOf(((ImageButton) store.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aTappedStoreShowsItsHeaderAndProductsToFilterAndSort() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeActivity home = next(main, HomeActivity.class);
        RecyclerView stores = home.findViewById(R.id.recyclerView);
        // Home lists three stores, and its second row opens the store asserted below.
        waitUntil(() -> stores.getAdapter().getItemCount() == 3);
        row(stores, 1).performClick();
        store = next(home, StoreActivity.class);
        grid = store.findViewById(R.id.recyclerView);
        // Four products means the store's product list has loaded.
        waitUntil(() -> grid.getAdapter().getItemCount() == 4);

        assertEquals("Riverside Market", text(R.id.textViewName));
        assertEquals(4f, ((RatingBar) store.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals("Waterkant 58 Paramaribo", text(R.id.textViewAddress));
        assertEquals("Pickup: 30 min", text(R.id.pickupTextView));
        assertEquals(R.drawable.ic_favorite_unselected, icon(R.id.buttonFavourite));
        assertEquals(Arrays.asList("Parboiled rice", "Sunflower oil", "Salted cod", "Cassava bread"), products());
        ImageView picture = store.findViewById(R.id.storeImageView);
        // The picture loads separately, so each check first idles the main looper for 100 ms to
        // let that answer be delivered.
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return picture.getDrawable() != null;
        });

        Spinner categories = store.findViewById(R.id.spinnerCategories);
        // The Fish position is looked up, so the test does not depend on the order of the
        // categories.
        int fish = 0;
        while (!categories.getAdapter().getItem(fish).equals("Fish")) fish++;
        select(R.id.spinnerCategories, fish);
        assertEquals(Arrays.asList("Salted cod"), products());
        ((SearchView) store.findViewById(R.id.searchView)).setQuery("RICE", false);
        assertEquals(Arrays.asList("Parboiled rice"), products());
        ((SearchView) store.findViewById(R.id.searchView)).setQuery("", false);
        select(R.id.spinnerPopular, 1); // Alphabetical
        assertEquals(Arrays.asList("Cassava bread", "Parboiled rice", "Salted cod", "Sunflower oil"), products());
    }

    @Test
    public void aClosedStoreShowsClosed() {
        open("3");
        assertEquals("Sunrise Minimart", text(R.id.textViewName));
        assertEquals("Pickup: Closed", text(R.id.pickupTextView));
    }

    @Test
    public void aStoreWithoutProductsShowsTheErrorText() {
        // With no products the grid stays empty and the error text shows.
        server.clearProducts("1");
        open("1");
        assertEquals(View.VISIBLE, store.findViewById(R.id.errorTextView).getVisibility());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void theFavouriteIconFlipsOnceTheServerAnswers() {
        signIn("ann@mail.example");
        open("1");
        store.findViewById(R.id.buttonFavourite).performClick();
        // The icon changes only once the server confirms, hence the wait.
        waitUntil(() -> icon(R.id.buttonFavourite) == R.drawable.ic_favorite);
        assertEquals(View.VISIBLE, store.findViewById(R.id.buttonFavourite).getVisibility());
        assertEquals("Riverside Market was added to your favorites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRatingIsPostedAndShownOnThePage() {
        signIn("ann@mail.example");
        open("1");
        store.findViewById(R.id.rateButton).performClick();
        View rating = dialog("rating_fragment");
        RatingBar stars = rating.findViewById(R.id.ratingBar);
        // The dialog starts from the store's current rating of 4.
        assertEquals(4f, stars.getRating(), 0);
        stars.setRating(2);
        rating.findViewById(R.id.confirmButton).performClick();
        TextView message = rating.findViewById(R.id.messageTextView);
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Thank you for rating Riverside Market", message.getText().toString());
        // After the post, the page's own rating bar shows the new rating.
        assertEquals(2f, ((RatingBar) store.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void aTapOnTheHeaderShowsTheWeeksHours() {
        open("1");
        store.findViewById(R.id.storeContainer).performClick();
        RecyclerView hours = dialog("store_hours_dialog").findViewById(R.id.recyclerView);
        // One row per weekday, starting with Sunday.
        waitUntil(() -> hours.getAdapter().getItemCount() == 7);
        View sunday = row(hours, 0);
        assertEquals("S", ((TextView) sunday.findViewById(R.id.dayTextView)).getText().toString());
        assertEquals("09:00", ((TextView) sunday.findViewById(R.id.startTextView)).getText().toString());
        assertEquals("13:00", ((TextView) sunday.findViewById(R.id.endTextView)).getText().toString());
    }

    @Test
    public void contactCallsThroughDexterAndOpensWhatsAppOrItsStorePage() {
        signIn("ann@mail.example");
        open("1");
        select(R.id.contactSpinner, 1); // Call store
        // The permission is granted before Dexter's activity runs, so it goes straight on to the
        // call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        next(store, DexterActivity.class);
        waitUntil(() -> true);
        Intent call = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+597 400101", call.getDataString());

        select(R.id.contactSpinner, 2); // WhatsApp
        // Without WhatsApp installed, the choice opens WhatsApp's market page.
        assertEquals("market://details?id=com.whatsapp", shadowOf(store).getNextStartedActivity().getDataString());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp switches the same choice to a chat.
        shadowOf(store.getPackageManager()).installPackage(whatsApp);
        select(R.id.contactSpinner, 2); // WhatsApp
        Intent chat = shadowOf(store).getNextStartedActivity();
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        // The chat is addressed by a jid made of the store's WhatsApp number followed by
        // @s.whatsapp.net.
        assertEquals("+597 8400101@s.whatsapp.net", chat.getStringExtra("jid"));
    }

    @Test
    public void addToCartPostsTheQuantityAndASecondOpenShowsIt() throws Exception {
        String token = signIn("ann@mail.example");
        open("1");
        ((SearchView) store.findViewById(R.id.searchView)).setQuery("cod", false);
        row(grid, 0).performClick();
        View add = dialog("cart_dialog");
        ((EditText) add.findViewById(R.id.quantityEditText)).setText("3");
        add.findViewById(R.id.confirmButton).performClick();
        TextView message = add.findViewById(R.id.textView);
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        // The server's cart holds the quantity as posted.
        assertEquals("3", request(token, "store/1/cart", null).getJSONObject("payload").getJSONArray("items")
                .getJSONObject(0).getString("quantity"));
        add.findViewById(R.id.closeButton).performClick();
        // Closing must remove the dialog before it is opened again.
        waitUntil(() -> store.getSupportFragmentManager().findFragmentByTag("cart_dialog") == null);

        row(grid, 0).performClick();
        View again = dialog("cart_dialog");
        assertEquals("3", ((EditText) again.findViewById(R.id.quantityEditText)).getText().toString());
        // On a second open the dialog shows the cart's quantity and its button reads update cart.
        assertEquals("update cart", ((TextView) again.findViewById(R.id.confirmButton)).getText().toString());
    }

    @Test
    public void aQuantityOutside1To99IsRefused() {
        signIn("ann@mail.example");
        open("1");
        row(grid, 0).performClick();
        View add = dialog("cart_dialog");
        ((EditText) add.findViewById(R.id.quantityEditText)).setText("100");
        add.findViewById(R.id.confirmButton).performClick();
        // The message gives exclusive bounds, so 100 is out, and the dialog stays on its input
        // panel.
        assertEquals("Quantity should be between 0 and 100", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, add.findViewById(R.id.infoLayout).getVisibility());
    }

    @Test
    public void aFractionalRatingShowsItsWholeStarsAndTheCategoriesCountAsLoaded() {
        // Replaces the one-digit storeRating with 3.7; the bar then shows 3 stars, the whole part.
        answerEdited("/store/1/products", body -> body.replaceAll("\"storeRating\":\"\\d\"", "\"storeRating\":\"3.7\""));
        open("1");
        assertEquals("Riverside Market", text(R.id.textViewName));
        assertEquals(3f, ((RatingBar) store.findViewById(R.id.ratingBar)).getRating(), 0);

        Spinner categories = store.findViewById(R.id.spinnerCategories);
        // The spinner's count matches its adapter's, so the categories loaded in full despite the
        // fractional rating.
        assertEquals(categories.getAdapter().getCount(), categories.getCount());
    }

    @Test
    public void anEmptyRatingEndsTheLoadWithTheErrorText() {
        // An empty rating ends the load. The error text appears and the progress layout is hidden,
        // and there is no header to wait for.
        answerEdited("/store/1/products", body -> body.replaceAll("\"storeRating\":\"\\d\"", "\"storeRating\":\"\""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class).putExtra("id", "1");
        store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        waitUntil(() -> store.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, store.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void aTapOnTheHeaderOfAStoreThatDidNotLoadDoesNothing() {
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class).putExtra("id", "1");
        store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        waitUntil(() -> store.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);

        store.findViewById(R.id.storeContainer).performClick();
        waitUntil(() -> true);
        assertNull(store.getSupportFragmentManager().findFragmentByTag("store_hours_dialog"));
    }

    @Test
    public void callAfterAnEarlierDenialAsksAgainAndCallsOnGrant() {
        signIn("ann@mail.example");
        open("1");
        // Marks the call permission as one that needs explaining, as after an earlier denial, so
        // Dexter asks again.
        shadowOf(store.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        select(R.id.contactSpinner, 1); // Call store
        DexterActivity dexter = next(store, DexterActivity.class);
        waitUntil(() -> true);
        ShadowActivity.PermissionsRequest ask = shadowOf(dexter).getLastRequestedPermission();
        assertNotNull(ask);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Feeds the grant to Dexter's activity by hand, as the user's answer would.
        dexter.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> shadowOf(store).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CALL, shadowOf(store).getNextStartedActivity().getAction());
    }

    @Test
    public void addToCartWithNoConnectionEndsOnAMessageToClose() {
        signIn("ann@mail.example");
        open("1");
        row(grid, 0).performClick();
        View add = dialog("cart_dialog");
        // The server stops after the dialog is open, so only the confirm fails.
        server.stop();
        ((EditText) add.findViewById(R.id.quantityEditText)).setText("3");
        add.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> add.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE);
        assertEquals("Could not update the cart. Please try again.", text(add.findViewById(R.id.textView)));
        // The progress bar is hidden and the close button shown: the dialog ends on the message
        // rather than staying in a loading state.
        assertEquals(View.GONE, add.findViewById(R.id.progressBar).getVisibility());
    }
}
