/*
 * Shows the email address that SignUpActivity passes under the "email" extra, and offers a button
 * that leaves through the normal back action. If the extra is missing, the text view keeps
 * whatever its layout sets.
 */
package com.jalmeno.aione.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalmeno.aione.R;

public class VerificationActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    private TextView textView;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verification);

        textView = findViewById(R.id.textViewEmail);

        button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button behaves exactly like the system back key, finishing this activity.
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        if (intent != null) {

            String email = intent.getStringExtra("email");

            // getStringExtra returns null when the extra was not supplied, so the text is only
            // replaced when a value arrived.
            if (email != null) {

                textView.setText(email);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
