/*
 * Checks HomeActivity's orders tab against the test server. The first test sets up a signed-in
 * user with two in-store pickup orders, the first picked up and marked favourite. It then checks
 * that the all-orders list shows them newest first, that the favourite filter leaves one, and that
 * tapping that one opens its details. The second test checks that the All and Favourite buttons
 * move the view pager and the tab strip together.
 */
package com.jalmeno.aione;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jalmeno.aione.activities.HomeActivity;
import com.jalmeno.aione.activities.OrderDetailsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrdersFragmentTest extends ShopTestBase {

    @Test
    public void ordersTabListsAllAndFavouriteOrdersAndATapOpensTheOrder() throws Exception {
        // Orders are placed through the API before HomeActivity launches, so the first load of the
        // list already contains them.
        String token = signIn("ann@example.com");
        String first = placeOrder(token, "in-store-pickup", "{\"pickupTime\":\"14:00\"}");
        placeOrder(token, "in-store-pickup", "{\"pickupTime\":\"15:00\"}");
        // Only the first order gets a new status and the favourite mark. The two rows then differ
        // in status, and only one is left after filtering.
        server.setOrderStatus(first, "picked_up");
        request(token, "order/" + first + "/favorite", "{}");

        HomeActivity home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        home.findViewById(R.id.orderButton).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("order_fragment") != null);
        View tab = home.getSupportFragmentManager().findFragmentByTag("order_fragment").getView();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // The list loads asynchronously, and waiting for exactly two rows keeps the test from
        // reading a partly filled adapter.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Row 0 is the second order placed, #1002, so the list is newest first.
        View newest = row(list, 0);
        assertEquals("Riverside Market", text(newest.findViewById(R.id.textViewName)));
        assertEquals("#1002", text(newest.findViewById(R.id.orderIdTextView)));
        // The order was placed today, so the expected date is today formatted as "MMMM dd" in the
        // default locale, for example "March 05".
        assertEquals(new SimpleDateFormat("MMMM dd", Locale.getDefault()).format(new Date()), text(newest.findViewById(R.id.textViewDate)));
        assertEquals("SRD 129.00", text(newest.findViewById(R.id.textViewPrice)));
        assertEquals("Submitted", text(newest.findViewById(R.id.titleTextView)));
        // The first order's server status "picked_up" must appear as "Picked up", and the new
        // order's as "Submitted".
        assertEquals("Picked up", text(row(list, 1).findViewById(R.id.titleTextView)));

        tab.findViewById(R.id.buttonOrderFavourite).performClick();
        // Switching to favourites must leave only order #1001.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View favourite = row(list, 0);
        assertEquals(View.VISIBLE, favourite.findViewById(R.id.favoriteImageView).getVisibility());
        favourite.performClick();
        OrderDetailsActivity details = next(home, OrderDetailsActivity.class);
        // The details screen loads the order asynchronously, so the test waits until its number
        // appears.
        waitUntil(() -> text(details.findViewById(R.id.orderIdTextView)).equals("#1001"));
    }

    @Test
    public void theButtonsMoveThePagerAndTabsWithTheList() {
        signIn("ann@example.com");
        HomeActivity home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        home.findViewById(R.id.orderButton).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("order_fragment") != null);
        View tab = home.getSupportFragmentManager().findFragmentByTag("order_fragment").getView();
        ViewPager pager = tab.findViewById(R.id.viewPager);
        TabLayout tabs = tab.findViewById(R.id.tab);

        tab.findViewById(R.id.buttonOrderFavourite).performClick();
        // The favourite button selects page 1 of the pager, and the tab strip must follow to the
        // same index.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());
        tab.findViewById(R.id.buttonOrderAll).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}
