/*
 * Robolectric tests of the Stores tab, the fragment HomeActivity shows first, with its ViewPager
 * pages, pull to refresh, error texts and address search with suggestions. openHome sets home, tab
 * and list; names and waitForStores read the rows back. answer swaps AndroidNetworking's client
 * for one whose interceptor serves fixed payloads for chosen paths and sends any other request on
 * through the server's client. Other tests hold requests with a latch or stop the server to test
 * load timing and failures.
 */
package com.jalmeno.aione.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.HomeActivity;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The Stores tab of the home screen and its search field. */
public class StoresFragmentTest extends ShopTestBase {

    private HomeActivity home;
    private View tab;
    private RecyclerView list;

    /**
     * No click is needed, because the fragment in fragmentLayout right after HomeActivity starts
     * is the Stores tab.
     */
    private void openHome() {
        home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        tab = home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        list = tab.findViewById(R.id.recyclerView);
    }

    /**
     * Takes both the list and the text view id, so it serves the store rows (textViewName) and the
     * suggestion rows (textView) alike.
     */
    private List<String> names(RecyclerView rows, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(rows, i).findViewById(id)).getText().toString());
        }
        return names;
    }

    /**
     * Compares the whole ordered list, so it keeps polling through partial or earlier content
     * until the names match exactly.
     */
    private void waitForStores(String... names) {
        waitUntil(() -> names(list, R.id.textViewName).equals(Arrays.asList(names)));
    }

    /** Answers the requests whose path ends in each given path with its payload, in place of the server. */
    private void answer(String... pathsAndPayloads) {
        // Re-initializing replaces the client for every later request in the test. The varargs are
        // read as path and payload pairs: with ("store/popular", "[...]") a request whose encoded
        // path ends in store/popular gets a 200 with body {"payload":[...]}, so paths and payloads
        // must come in pairs.
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), server.client().newBuilder().addInterceptor(chain -> {
            for (int i = 0; i < pathsAndPayloads.length; i += 2) {
                // Pairs are tried in argument order and the first path that matches wins.
                if (chain.request().url().encodedPath().endsWith(pathsAndPayloads[i])) {
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                            .body(ResponseBody.create(MediaType.get("application/json"), "{\"payload\":" + pathsAndPayloads[i + 1] + "}"))
                            .build();
                }
            }
            // Requests whose path matches none of the pairs go on to the server as usual.
            return chain.proceed(chain.request());
        }).build());
    }

    @Test
    public void tabButtonsSwipesAndPullToRefreshLoadTheirStores() throws Exception {
        String token = signIn("ann@mail.example");
        // Store 2 is a favourite before the tab opens, so the first Favorites load shows Palm
        // Corner Grocery alone.
        request(token, "store/2/favorite", "{}");
        openHome();
        waitForStores("Sunrise Minimart", "Riverside Market", "Palm Corner Grocery");

        tab.findViewById(R.id.favoriteButton).performClick();
        // favoriteButton selects page 2 of the ViewPager.
        assertEquals(2, ((ViewPager) tab.findViewById(R.id.viewPager)).getCurrentItem());
        waitForStores("Palm Corner Grocery");

        request(token, "store/3/favorite", "{}");
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called directly, which reloads Favorites
        // now that store 3 has been added.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForStores("Palm Corner Grocery", "Sunrise Minimart");

        ((ViewPager) tab.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Moving to page 1 loads that page's own list: the same three stores in another order.
        waitForStores("Riverside Market", "Palm Corner Grocery", "Sunrise Minimart");
    }

    @Test
    public void aRowReusedForAStoreWithFewerItemsShowsNoneOfTheLastStoresPictures() throws Exception {
        String token = signIn("ann@mail.example");
        request(token, "store/2/favorite", "{}");
        // Store 2, Palm Corner Grocery, is left with no items, so its row must show no item
        // pictures.
        server.clearProducts("2");
        // hold Picasso's dispatcher, so that the pictures of the first rows are still on their way
        Picasso.get();
        Looper picasso = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Picasso-Dispatcher")) picasso = looper;
        }
        // While the dispatcher is paused, picture loads for the three-store rows stay queued until
        // the list has shrunk to one reused row.
        shadowOf(picasso).pause();
        try {
            openHome();
            waitForStores("Sunrise Minimart", "Riverside Market", "Palm Corner Grocery");
            tab.findViewById(R.id.favoriteButton).performClick();
            waitForStores("Palm Corner Grocery");
        } finally {
            // Unpausing in finally keeps Picasso from staying stuck if a wait above fails.
            shadowOf(picasso).unPause();
        }
        ImageView store = row(list, 0).findViewById(R.id.imageStore);
        // Each poll runs the main looper for 50 ms so Picasso's results get delivered; once the
        // store picture shows up, the three item slots must still be empty.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return store.getDrawable() != null;
        });
        for (int id : new int[]{R.id.imageViewItem1, R.id.imageViewItem2, R.id.imageViewItem3}) {
            assertNull(((ImageView) row(list, 0).findViewById(id)).getDrawable());
        }
    }

    @Test
    public void anEmptyAnswerShowsTheErrorText() {
        openHome();
        waitForStores("Sunrise Minimart", "Riverside Market", "Palm Corner Grocery");
        // With no favourite set, the Favorites answer holds no stores, so the tab shows "No stores
        // found" and an empty list.
        tab.findViewById(R.id.favoriteButton).performClick();
        TextView error = tab.findViewById(R.id.errorTextView);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("No stores found", error.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aMalformedStoreEndsTheLoadWithTheErrorText() {
        String store = "{\"id\":\"9\",\"name\":\"Broken\",\"image\":\"\",\"street\":\"Main\",\"state\":\"S\",\"city\":\"C\","
                + "\"favorite\":false,\"status\":\"open\",\"frequentItems\":[]";
        // Highlighted lacks the rating; in Favorites a decimal rating is whole stars and an empty one ends the load
        answer("store/popular", "[" + store + "}]", "store/favorites", "[" + store + ",\"rating\":\"4.5\"}," + store + ",\"rating\":\"\"}]");
        openHome();
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefreshLayout);
        TextView error = tab.findViewById(R.id.errorTextView);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(false, swipe.isRefreshing());
        assertEquals(0, list.getAdapter().getItemCount());

        tab.findViewById(R.id.favoriteButton).performClick();
        // Favorites then lists only the store with the decimal rating, and the earlier error text
        // is hidden again.
        waitForStores("Broken");
        assertEquals(false, swipe.isRefreshing());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void typingWhileTheStoresLoadKeepsTheLoad() {
        // Requests are held so the load is still running while the address search is typed; once
        // released, the suggestions and the full store list must both appear, so typing leaves the
        // load running.
        CountDownLatch release = holdRequests();
        openHome();
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefreshLayout);
        waitUntil(swipe::isRefreshing);
        tab.findViewById(R.id.addressButton).performClick();
        ((EditText) tab.findViewById(R.id.searchEditText)).setText("zzz");
        release.countDown();

        RecyclerView suggestions = tab.findViewById(R.id.searchRecyclerView);
        waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
        waitForStores("Sunrise Minimart", "Riverside Market", "Palm Corner Grocery");
    }

    @Test
    public void leavingWhileTheStoresFailToLoadDoesNotCrash() {
        CountDownLatch release = holdRequests();
        server.stop();
        openHome();
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefreshLayout);
        waitUntil(swipe::isRefreshing);
        // Moving to the Search tab while the Stores load is held means the load fails after its
        // fragment has gone.
        home.findViewById(R.id.searchButton).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        release.countDown();

        // both loads fail: the gone fragment's and the Search tab's own
        TextView error = home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView().findViewById(R.id.errorTextView);
        // The extra half second lets the departed fragment's failure callback run within this
        // test.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void noConnectionShowsNoNetworkAccess() {
        // With the server stopped the connection itself fails, which gives the no-network text
        // rather than the empty-result one.
        server.stop();
        openHome();
        TextView error = tab.findViewById(R.id.errorTextView);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("No network access. Try again later", error.getText().toString());
    }

    @Test
    public void searchSuggestsAndAPickLoadsNearby() {
        openHome();
        waitForStores("Sunrise Minimart", "Riverside Market", "Palm Corner Grocery");
        tab.findViewById(R.id.addressButton).performClick();
        EditText field = tab.findViewById(R.id.searchEditText);
        RecyclerView suggestions = tab.findViewById(R.id.searchRecyclerView);

        // An address with no match gives a single "No results found" suggestion row.
        field.setText("zzz");
        waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("No results found"), names(suggestions, R.id.textView));

        field.setText("lelydorp");
        waitUntil(() -> names(suggestions, R.id.textView).equals(Arrays.asList("Indira Gandhiweg 455 Lelydorp")));
        // Picking the Lelydorp address loads only Sunrise Minimart and hides the suggestions.
        row(suggestions, 0).performClick();
        waitForStores("Sunrise Minimart");
        assertEquals(View.GONE, suggestions.getVisibility());
    }
}
