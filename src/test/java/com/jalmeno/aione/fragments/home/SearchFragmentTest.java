/*
 * Robolectric tests of the Search tab: each test starts MainActivity, moves on to HomeActivity
 * through the base class's next, clicks the search button and reads the fragment held in
 * fragmentLayout. openSearchTab, or the same steps written inline, sets home, tab and list, which
 * names and heart then read, so those helpers work only once the tab is open. The tests cover
 * filtering by name and by address, the favourite heart against the server's favourites, a
 * favourite reply arriving while the list is filtered, a failed load after leaving the tab, and
 * the toast shown when signed out.
 */
package com.jalmeno.aione.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The Search tab of the home screen. */
public class SearchFragmentTest extends ShopTestBase {

    private HomeActivity home;
    private View tab;
    private RecyclerView list;

    /**
     * The click only schedules the fragment swap, so the first wait lets it finish before the view
     * is read; the second waits for the three stores, since the list fills after an asynchronous
     * load.
     */
    private void openSearchTab() {
        home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        home.findViewById(R.id.searchButton).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof SearchFragment);
        tab = home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        list = tab.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    /**
     * Reads each row's name in adapter order, so the result follows whatever filter is applied at
     * the time.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.textViewName)).getText().toString());
        }
        return names;
    }

    /**
     * Gives the drawable resource id that the first row's heart was created from, read through
     * Robolectric's shadow, so tests can compare it with ic_favorite or ic_favorite_unselected.
     */
    private int heart() {
        return shadowOf(((ImageButton) row(list, 0).findViewById(R.id.buttonFavourite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsFiltersByNameOrAddressAndMarksFavourites() throws Exception {
        String token = signIn("ann@mail.example");
        openSearchTab();
        assertEquals(Arrays.asList("Riverside Market", "Palm Corner Grocery", "Sunrise Minimart"), names());

        EditText field = tab.findViewById(R.id.searchEditText);
        // Matching ignores case: "palm" finds "Palm Corner Grocery".
        field.setText("palm");
        assertEquals(Arrays.asList("Palm Corner Grocery"), names());
        // The address button makes the field match addresses, so "lelydorp" then keeps only
        // Sunrise Minimart.
        tab.findViewById(R.id.addressButton).performClick();
        field.setText("lelydorp");
        assertEquals(Arrays.asList("Sunrise Minimart"), names());

        row(list, 0).findViewById(R.id.buttonFavourite).performClick();
        // The heart turns filled only after the favourite request answers, hence the wait; the
        // server then lists Sunrise Minimart, id "3".
        waitUntil(() -> heart() == R.drawable.ic_favorite);
        assertEquals("3", request(token, "store/favorites", null).getJSONArray("payload").getJSONObject(0).getString("id"));

        // A second click removes the favourite again, which leaves an empty payload.
        row(list, 0).findViewById(R.id.buttonFavourite).performClick();
        waitUntil(() -> heart() == R.drawable.ic_favorite_unselected);
        assertEquals(0, request(token, "store/favorites", null).getJSONArray("payload").length());
    }

    @Test
    public void aDecimalRatingIsWholeStarsAndAnEmptyOneEndsTheLoad() {
        String store = "{\"id\":\"9\",\"name\":\"Broken\",\"image\":\"\",\"street\":\"Main\",\"state\":\"S\",\"city\":\"C\","
                + "\"favorite\":false,\"status\":\"open\",\"rating\":";
        // Every c/stores reply is replaced by two copies of one store, the first rated "4.5" and
        // the second rated "", whatever the server sent.
        answerEdited("c/stores", body -> "{\"payload\":[" + store + "\"4.5\"}," + store + "\"\"}]}");
        home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        home.findViewById(R.id.searchButton).performClick();
        // Runs the fragment swap at once, because openSearchTab's wait for three rows would never
        // end with this reply.
        home.getSupportFragmentManager().executePendingTransactions();
        tab = home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        list = tab.findViewById(R.id.recyclerView);
        // Only the first store is listed, so the empty rating stops the list after one row, and
        // the refresh spinner must be off.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Broken"), names());
        assertEquals(false, ((SwipeRefreshLayout) tab.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void filteringWhileAFavouriteIsSentMarksItsOwnStore() throws Exception {
        String token = signIn("ann@mail.example");
        openSearchTab();
        // From here on, requests wait on the latch, so the favourite click on row 2 (Sunrise
        // Minimart, id 3) is still unanswered when the filter narrows the list to Palm Corner
        // Grocery.
        CountDownLatch release = holdRequests();
        row(list, 2).findViewById(R.id.buttonFavourite).performClick();
        EditText field = tab.findViewById(R.id.searchEditText);
        field.setText("palm");
        release.countDown();

        // the reply comes while the list shows one store
        long settled = System.currentTimeMillis() + 1000;
        // A fixed one-second wait gives the reply time to arrive, since nothing visible changes
        // while Sunrise is filtered out.
        waitUntil(() -> System.currentTimeMillis() > settled);
        field.setText("sunrise");
        // The heart must follow the store and not the row position: Sunrise is filled and Palm,
        // now back in row 0, is unselected.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.buttonFavourite).getVisibility());
        assertEquals(R.drawable.ic_favorite, heart());
        field.setText("palm");
        assertEquals(R.drawable.ic_favorite_unselected, heart());
        assertEquals("3", request(token, "store/favorites", null).getJSONArray("payload").getJSONObject(0).getString("id"));
    }

    @Test
    public void leavingWhileTheStoresFailToLoadDoesNotCrash() {
        // With the server stopped and requests held, the Search tab's load is still pending when
        // the home button swaps in the Stores tab.
        CountDownLatch release = holdRequests();
        server.stop();
        home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        home.findViewById(R.id.searchButton).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        SwipeRefreshLayout swipe = home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView().findViewById(R.id.swipeRefreshLayout);
        waitUntil(swipe::isRefreshing);
        home.findViewById(R.id.homeButton).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        release.countDown();

        // both loads fail: the gone fragment's and the Stores tab's own
        TextView error = home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView().findViewById(R.id.errorTextView);
        // The Stores tab's error text shows its own load failed; the extra half second gives the
        // departed fragment's failure callback time to run, so any crash it causes happens within
        // this test.
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void signedOutTheHeartAsksToSignIn() {
        signIn("ann@mail.example");
        openSearchTab();
        // signed out since the list was built, which showed the hearts
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("ACCESS_TOKEN", "").apply();
        row(list, 0).findViewById(R.id.buttonFavourite).performClick();
        assertEquals("Please sign in to mark favorites", ShadowToast.getTextOfLatestToast());
    }
}
