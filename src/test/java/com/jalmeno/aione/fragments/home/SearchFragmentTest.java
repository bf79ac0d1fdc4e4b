package com.jalmeno.aione.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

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

/** The Search tab of the home screen. */
public class SearchFragmentTest extends ShopTestBase {

    private HomeActivity home;
    private View tab;
    private RecyclerView list;

    private void openSearchTab() {
        home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        home.findViewById(R.id.searchButton).performClick();
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof SearchFragment);
        tab = home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout).getView();
        list = tab.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.textViewName)).getText().toString());
        }
        return names;
    }

    private int heart() {
        return shadowOf(((ImageButton) row(list, 0).findViewById(R.id.buttonFavourite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsFiltersByNameOrAddressAndMarksFavourites() throws Exception {
        String token = signIn("ann@mail.example");
        openSearchTab();
        assertEquals(Arrays.asList("Riverside Market", "Palm Corner Grocery", "Sunrise Minimart"), names());

        EditText field = tab.findViewById(R.id.searchEditText);
        field.setText("palm");
        assertEquals(Arrays.asList("Palm Corner Grocery"), names());
        tab.findViewById(R.id.addressButton).performClick();
        field.setText("lelydorp");
        assertEquals(Arrays.asList("Sunrise Minimart"), names());

        row(list, 0).findViewById(R.id.buttonFavourite).performClick();
        waitUntil(() -> heart() == R.drawable.ic_favorite);
        assertEquals("3", request(token, "store/favorites", null).getJSONArray("payload").getJSONObject(0).getString("id"));

        row(list, 0).findViewById(R.id.buttonFavourite).performClick();
        waitUntil(() -> heart() == R.drawable.ic_favorite_unselected);
        assertEquals(0, request(token, "store/favorites", null).getJSONArray("payload").length());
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
