package com.jalmeno.aione.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalmeno.aione.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one notification from the "title", "body", "date" and "image" extras NotificationActivity
 * passes. The date is shown as in the list, the image falls back to the large placeholder.
 */
public class NotificationDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        //setup toolbar for this activity
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        TextView titleTextView = findViewById(R.id.titleTextView);
        TextView bodyTextView = findViewById(R.id.bodyTextView);
        TextView dateTextView = findViewById(R.id.textViewDate);
        ImageView imageView = findViewById(R.id.imageView);

        titleTextView.setText(getIntent().getStringExtra("title"));
        bodyTextView.setText(getIntent().getStringExtra("body"));

        try {
            // Parse the stored date format and show it in the list's format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = dateFormat.parse(getIntent().getStringExtra("date"));
            dateFormat.applyPattern("dd MMM yyyy HH:mm");
            dateTextView.setText(dateFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String image = getIntent().getStringExtra("image");
        if (image == null || image.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_image_default_placeholder_large);
        } else {
            Picasso.get().load(image).into(imageView);
        }
    }

    /**
     * handle the toolbar back button
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
