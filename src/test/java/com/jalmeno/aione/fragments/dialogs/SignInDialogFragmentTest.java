/*
 * Runs signed out, on buttons that need an account. promptsThenSignIn taps each button, expects
 * the "sign_in_dialog_fragment" prompt and cancels it. It then taps the last button again and
 * confirms the prompt. After that the screen must be finishing and have started MainActivity,
 * which in turn starts SignInActivity. On the store screen, the store's result is first handed
 * back to Home, which then leads to sign-in.
 */
package com.jalmeno.aione.fragments.dialogs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmeno.aione.MainActivity;
import com.jalmeno.aione.R;
import com.jalmeno.aione.ShopTestBase;
import com.jalmeno.aione.activities.HomeActivity;
import com.jalmeno.aione.activities.SignInActivity;
import com.jalmeno.aione.activities.StoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Signed out, the buttons that need an account show the sign-in prompt. */
public class SignInDialogFragmentTest extends ShopTestBase {

    /** Taps each button, sees the prompt and cancels it, then taps the last one again and signs in. */
    private static void promptsThenSignIn(AppCompatActivity activity, View... buttons) {
        View view = null;
        for (View button : buttons) {
            button.performClick();
            // Idling the main looper lets the fragment transaction run, so the prompt can be found
            // by its tag.
            shadowOf(Looper.getMainLooper()).idle();
            SignInDialogFragment prompt = (SignInDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("sign_in_dialog_fragment");
            assertNotNull(prompt);
            view = prompt.getView();
            view.findViewById(R.id.cancelButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last button is tapped again because cancelling dismissed its prompt.
        buttons[buttons.length - 1].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SignInDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sign_in_dialog_fragment"))
                .getView().findViewById(R.id.confirmButton).performClick();
    }

    private static RecyclerView loaded(AppCompatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Measuring and laying out at 1000 by 2000 makes the list create child views; without it
        // getChildAt has no child to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void homeButtonsPromptAndItsSignInLeadsToSignIn() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        promptsThenSignIn(home, home.findViewById(R.id.orderButton), home.findViewById(R.id.notificationButton),
                home.findViewById(R.id.profileButton));

        assertTrue(home.isFinishing());
        next(next(home, MainActivity.class), SignInActivity.class);
    }

    @Test
    public void storeButtonsPromptAndItsSignInLeadsThroughHomeToSignIn() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first row of Home's list opens that store's page.
        loaded(home).getChildAt(0).performClick();
        StoreActivity store = next(home, StoreActivity.class);
        // The first product row of the store stands as the first button that needs an account.
        View add = loaded(store).getChildAt(0);
        promptsThenSignIn(store, add, store.findViewById(R.id.buttonFavourite), store.findViewById(R.id.rateButton),
                store.findViewById(R.id.floatingActionButton));

        assertTrue(store.isFinishing());
        // The store's result code and data are passed to Home as its activity result, since Home
        // is the screen that goes on to MainActivity and sign-in.
        shadowOf(home).receiveResult(store.getIntent(), shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        next(next(home, MainActivity.class), SignInActivity.class);
    }
}
