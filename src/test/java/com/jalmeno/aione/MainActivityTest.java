package com.jalmeno.aione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.activities.HomeActivity;
import com.jalmeno.aione.fragments.home.StoresFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ShopTestBase {

    @Test
    public void launchShowsStoresTabWithTheBackendsStores() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        HomeActivity home = next(main, HomeActivity.class);

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof StoresFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.signInButton).getVisibility());
        RecyclerView list = home.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView name = list.getChildAt(0).findViewById(R.id.textViewName);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Sunrise Minimart", name.getText().toString());
    }
}
