/*
 * Runs the launch flow under Robolectric against the test server that ShopTestBase provides. A
 * plain launch must finish MainActivity and open HomeActivity on the stores tab with the sign-in
 * button visible and the server's three stores listed. A launch with the sign_in extra must pass
 * through SignInActivity and come back to a HomeActivity without that button.
 */
package com.jalmeno.aione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.activities.HomeActivity;
import com.jalmeno.aione.activities.SignInActivity;
import com.jalmeno.aione.fragments.home.StoresFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends ShopTestBase {

    @Test
    public void launchShowsStoresTabWithTheBackendsStores() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity only routes: it finishes at once, and next picks up the activity it
        // started.
        assertTrue(main.isFinishing());
        HomeActivity home = next(main, HomeActivity.class);

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof StoresFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.signInButton).getVisibility());
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The stores arrive asynchronously, so the test waits for a non-empty adapter before
        // reading rows.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The list is measured and laid out by hand so it creates its first row view. Without this
        // getChildAt(0) would have no child to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView name = list.getChildAt(0).findViewById(R.id.textViewName);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Sunrise Minimart", name.getText().toString());
    }

    @Test
    public void signInRouteLeadsToSignInThenHomeSignedIn() {
        // The account is registered on the test server first, so the sign-in below can succeed.
        server.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "8123456");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("sign_in", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        SignInActivity signIn = next(main, SignInActivity.class);
        fill(signIn, R.id.emailEditText, "ann@mail.example");
        fill(signIn, R.id.passwordEditText, "secret1");
        signIn.findViewById(R.id.SignInButton).performClick();
        // Delivers SignInActivity's result back to MainActivity, which then opens HomeActivity
        // signed in.
        returnResult(signIn, main);

        HomeActivity home = next(main, HomeActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.signInButton).getVisibility());
    }
}
