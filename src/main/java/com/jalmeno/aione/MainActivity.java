package com.jalmeno.aione;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalmeno.aione.activities.HomeActivity;
import com.jalmeno.aione.activities.SignInActivity;

/**
 * Launcher and router. With "sign_in" true it runs SignInActivity first; otherwise, and after
 * sign-in, it opens HomeActivity with the extras it was given ("fragment", "activity", "id",
 * "type") and closes.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_SIGN_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("sign_in", false)) {
            startActivityForResult(new Intent(this, SignInActivity.class), REQUEST_CODE_SIGN_IN);
        } else {
            openHome();
        }
    }

    /**
     * Signed in or cancelled, the user goes on to the home screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            openHome();
        }
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
