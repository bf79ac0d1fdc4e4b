/*
 * Drives the notifications list that Home's bell opens, using notifications sent through the shop
 * server. Each test signs in first, because openFromBell needs MainActivity to go on to Home. The
 * tests cover the order of the rows and what a tap on each opens, an empty list, a pull-to-refresh
 * that clears the rows until the reload arrives, and a load that fails because the server is
 * stopped.
 */
package com.jalmeno.aione.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class NotificationActivityTest extends ShopTestBase {

    /** Signed in, Home's bell opens the notifications list. */
    private NotificationActivity openFromBell() {
        HomeActivity home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        home.findViewById(R.id.notificationButton).performClick();
        return next(home, NotificationActivity.class);
    }

    @Test
    public void bellListsNotificationsAndOpensThem() {
        signIn("ann@example.com");
        // Sent first, with type order and ref 42; the second send is a plain news item with no
        // ref.
        server.sendNotification("ann@example.com", "Order #7", "Ready", "order", "42", "");
        server.sendNotification("ann@example.com", "Sale", "Half price today", "news", "", "");
        NotificationActivity notifications = openFromBell();

        RecyclerView list = notifications.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Robolectric does not lay views out by itself; without measure and layout the list has no
        // child views to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(View.GONE, notifications.findViewById(R.id.errorTextView).getVisibility());

        // Row 0 is Sale, which was sent last, so the list shows the newest notification first.
        list.getChildAt(0).performClick();
        NotificationDetailActivity detail = next(notifications, NotificationDetailActivity.class);
        assertEquals("Sale", ((TextView) detail.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Half price today", ((TextView) detail.findViewById(R.id.bodyTextView)).getText().toString());
        // The date has the shape of a two-digit day, a month word, a four-digit year, then hours
        // and minutes.
        assertTrue(((TextView) detail.findViewById(R.id.textViewDate)).getText().toString().matches("\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d"));

        // Row 1 is the order notification: it starts order details with its ref as the id instead
        // of opening the detail screen.
        list.getChildAt(1).performClick();
        Intent order = shadowOf(notifications).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("42", order.getStringExtra("id"));
    }

    @Test
    public void noNotificationsShowsErrorText() {
        signIn("ann@example.com");
        NotificationActivity notifications = openFromBell();

        waitUntil(() -> notifications.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) notifications.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aRefreshTakesTheOldRowsOffUntilTheReloadArrives() throws Exception {
        signIn("ann@example.com");
        server.sendNotification("ann@example.com", "Order #7", "Ready", "order", "42", "");
        server.sendNotification("ann@example.com", "Sale", "Half price today", "news", "", "");
        NotificationActivity notifications = openFromBell();
        RecyclerView list = notifications.findViewById(R.id.recyclerView);
        SwipeRefreshLayout swipe = notifications.findViewById(R.id.swipeRefreshLayout);
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && !swipe.isRefreshing());
        // Lays the list out once so the rows exist before the refresh empties them.
        row(list, 0);

        // setRefreshing does not call the refresh listener, so the listener is read from the
        // layout's private field and called as a swipe gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        list.measure(0, 0);
        list.layout(0, 0, 3000, 3000);
        // After a fresh layout no rows are drawn, because the refresh cleared the adapter before
        // the reload answered.
        assertEquals(0, list.getChildCount());

        waitUntil(() -> list.getAdapter().getItemCount() == 2 && !swipe.isRefreshing());
        assertEquals("Sale", ((TextView) row(list, 0).findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void noConnectionStopsTheSpinnerAndShowsTheErrorText() {
        signIn("ann@example.com");
        // Stopping the server before the screen opens makes its load fail.
        server.stop();
        NotificationActivity notifications = openFromBell();
        SwipeRefreshLayout swipe = notifications.findViewById(R.id.swipeRefreshLayout);

        waitUntil(() -> notifications.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);
        // The failure path stops the refreshing state as well as showing the error text.
        assertFalse(swipe.isRefreshing());
    }
}
