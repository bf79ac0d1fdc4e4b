/*
 * Tests the cart screen, opened either from a store's floating button or with openCart, for a
 * signed-in user whose server cart was filled beforehand by addToCart. The first test checks the
 * row and screen totals, then edits a quantity through add_to_cart_dialog and removes an item
 * through delete_dialog, waiting after each change for the list to reflect it. The other tests
 * cover the empty cart and a delete that fails because the server has stopped.
 */
package com.jalmeno.aione.cart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.R;
import com.jalmeno.aione.activities.CartActivity;
import com.jalmeno.aione.activities.StoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CartActivityTest extends CartTestBase {

    @Test
    public void cartListsItemsAndEditsAndDeletesThem() throws Exception {
        String token = signIn("ann@example.com");
        // Product 101 twice and product 104 once give a cart of 3 items over two rows.
        addToCart(token, "1", "101", 2);
        addToCart(token, "1", "104", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class).putExtra("id", "1");
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        store.findViewById(R.id.floatingActionButton).performClick();
        CartActivity cart = next(store, CartActivity.class);
        View screen = cart.getWindow().getDecorView();
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        View first = row(list, 0);
        assertEquals("Parboiled rice 5 kg", text(first, R.id.textViewName));
        assertEquals("Qty: 2", text(first, R.id.textViewQuantity));
        assertEquals("SRD 64.50", text(first, R.id.textViewPrice));
        assertEquals("SRD 129.00", text(first, R.id.textViewPriceTotal));
        // 147.75 is 129.00 for the rice plus 18.75 for the second item; the screen count of 3 is 2
        // plus 1.
        assertEquals("SRD 147.75", text(screen, R.id.totalTextView));
        assertEquals("Qty: 3", text(screen, R.id.quantityTextView));

        first.performClick();
        // The dialog fragment's transaction runs on the main looper, so the looper must idle
        // before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        View edit = ((DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("add_to_cart_dialog")).getView();
        ((EditText) edit.findViewById(R.id.quantityEditText)).setText("3");
        edit.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> text(row(list, 0), R.id.textViewQuantity).equals("Qty: 3"));
        // With 3 rice the total is 3 × 64.50 = 193.50, plus 18.75, giving 212.25.
        assertEquals("SRD 212.25", text(screen, R.id.totalTextView));

        // Row 1 is Cassava bread, which the confirmation text names.
        row(list, 1).findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View delete = ((DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("delete_dialog")).getView();
        assertEquals("Would you like to remove Cassava bread 250 g from your cart?", text(delete, R.id.nameTextView));
        delete.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Only the rice row is left, so the count drops to its quantity of 3.
        assertEquals("Qty: 3", text(screen, R.id.quantityTextView));
    }

    @Test
    public void emptyCartShowsItsEmptyState() {
        signIn("ann@example.com");
        CartActivity cart = openCart("1");
        assertEquals(View.VISIBLE, cart.findViewById(R.id.errorTextView).getVisibility());
        // An empty cart also hides the order type choices.
        assertEquals(View.GONE, cart.findViewById(R.id.orderTypeRecyclerView).getVisibility());
    }

    @Test
    public void aDeleteWithNoConnectionEndsOnAMessageToClose() throws Exception {
        addToCart(signIn("ann@example.com"), "1", "101", 2);
        CartActivity cart = openCart("1");
        row(cart.findViewById(R.id.recyclerView), 0).findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View delete = ((DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("delete_dialog")).getView();
        // Stopping the server after the dialog opens makes only the delete itself fail.
        server.stop();
        delete.findViewById(R.id.confirmButton).performClick();
        waitUntil(() -> delete.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE);
        assertEquals("Could not remove the item. Please try again.", text(delete, R.id.textView));
        assertEquals(View.GONE, delete.findViewById(R.id.progressBar).getVisibility());
    }
}
