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

import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.HomeActivity;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Stores tab of the home screen and its search field. */
public class StoresFragmentTest extends ShopTestBase {

    private View tab;
    private RecyclerView list;

    private void openHome() {
        HomeActivity home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        tab = home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        list = tab.findViewById(R.id.recyclerView);
    }

    private List<String> names(RecyclerView rows, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(rows, i).findViewById(id)).getText().toString());
        }
        return names;
    }

    private void waitForStores(String... names) {
        waitUntil(() -> names(list, R.id.textViewName).equals(Arrays.asList(names)));
    }

    @Test
    public void tabButtonsSwipesAndPullToRefreshLoadTheirStores() throws Exception {
        String token = signIn("ann@mail.example");
        request(token, "store/2/favorite", "{}");
        openHome();
        waitForStores("Sunrise Minimart", "Riverside Market", "Palm Corner Grocery");

        tab.findViewById(R.id.favoriteButton).performClick();
        waitForStores("Palm Corner Grocery");

        request(token, "store/3/favorite", "{}");
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForStores("Palm Corner Grocery", "Sunrise Minimart");

        ((ViewPager) tab.findViewById(R.id.viewPager)).setCurrentItem(1);
        waitForStores("Riverside Market", "Palm Corner Grocery", "Sunrise Minimart");
    }

    @Test
    public void aRowReusedForAStoreWithFewerItemsShowsNoneOfTheLastStoresPictures() throws Exception {
        String token = signIn("ann@mail.example");
        request(token, "store/2/favorite", "{}");
        server.clearProducts("2");
        // hold Picasso's dispatcher, so that the pictures of the first rows are still on their way
        Picasso.get();
        Looper picasso = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("Picasso-Dispatcher")) picasso = looper;
        }
        shadowOf(picasso).pause();
        try {
            openHome();
            waitForStores("Sunrise Minimart", "Riverside Market", "Palm Corner Grocery");
            tab.findViewById(R.id.favoriteButton).performClick();
            waitForStores("Palm Corner Grocery");
        } finally {
            shadowOf(picasso).unPause();
        }
        ImageView store = row(list, 0).findViewById(R.id.imageStore);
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
        tab.findViewById(R.id.favoriteButton).performClick();
        TextView error = tab.findViewById(R.id.errorTextView);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("No stores found", error.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void noConnectionShowsNoNetworkAccess() {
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

        field.setText("zzz");
        waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("No results found"), names(suggestions, R.id.textView));

        field.setText("lelydorp");
        waitUntil(() -> names(suggestions, R.id.textView).equals(Arrays.asList("Indira Gandhiweg 455 Lelydorp")));
        row(suggestions, 0).performClick();
        waitForStores("Sunrise Minimart");
        assertEquals(View.GONE, suggestions.getVisibility());
    }
}
