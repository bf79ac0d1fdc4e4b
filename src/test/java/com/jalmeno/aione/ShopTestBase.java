package com.jalmeno.aione;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.jalmeno.aione.activities.OrderDetailsActivity;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import shopserver.ShopServer;

/**
 * Starts the stand-in shop backend for each test and points the app's networking at it, as a run
 * on this machine does. Requests answer on a background thread, so tests drive the main looper
 * until what they wait for holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {

    protected ShopServer server;

    @Before
    public void startServer() {
        server = ShopServer.start(0);
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), server.client());
        // the host installs the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalmeno.aione.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From now on the app gets the server's answers on paths ending in pathEnd as edit rewrites them, as a backend that answers so would send them. */
    protected void answerEdited(String pathEnd, UnaryOperator<String> edit) {
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), server.client().newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith(pathEnd)) return response;
            MediaType type = response.body().contentType();
            return response.newBuilder().body(ResponseBody.create(type, edit.apply(response.body().string()))).build();
        }).build());
    }

    /** Holds every request until the latch is released, so the user can act while it is out. */
    protected CountDownLatch holdRequests() {
        CountDownLatch release = new CountDownLatch(1);
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), server.client().newBuilder().addInterceptor(chain -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build());
        return release;
    }

    /** Registers a user and stores its tokens as SignInActivity does. */
    protected String signIn(String email) {
        server.registerUser("Ann", "Lee", email, "secret1", "8123456");
        String token = server.token(email, "secret1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ACCESS_TOKEN", token).putString("REFRESH_TOKEN", "r").apply();
        return token;
    }

    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the activity finishes and hands its result to the one that started it, as the system would. */
    protected static void returnResult(Activity finishing, Activity caller) {
        waitUntil(finishing::isFinishing);
        shadowOf(caller).receiveResult(finishing.getIntent(), shadowOf(finishing).getResultCode(), shadowOf(finishing).getResultIntent());
    }

    /** Sends /api/v1/c/{path} to the stand-in server as the user with this token, a POST of json or a GET when it is null. */
    protected JSONObject request(String token, String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1/api/v1/c/" + path)
                .header("Authorization", "Bearer " + token);
        if (json != null) request.post(RequestBody.create(MediaType.get("application/json"), json));
        try (Response response = server.client().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Puts two of product 101 into the cart at store 1 and submits it as kind with the given order keys; returns its id. */
    protected String placeOrder(String token, String kind, String order) throws Exception {
        request(token, "store/1/cart/item", "{\"item\":{\"product\":\"101\",\"quantity\":\"2\"}}");
        return request(token, "store/1/submit-order/" + kind, "{\"order\":" + order + "}").getJSONObject("payload").getString("id");
    }

    /** Opens the order as the Orders tab does and waits until it has loaded. */
    protected static OrderDetailsActivity openOrder(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class).putExtra("id", id);
        OrderDetailsActivity activity = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return activity;
    }

    /** Lays the list out as a screen would and returns the view of row i. */
    protected static View row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 3000, 3000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Types into the text field with this id, as the user would. */
    protected static void fill(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The message of the last dialog built with CustomAlertDialogBuilder, or null while none shows. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString();
    }
}
