/*
 * A stand-in for the Google Maps Android API (play-services-maps), written for this project from
 * CartDeliveryDialogFragment's calls. The real MapView needs the Play services app to ever call
 * onMapReady, so it can't run here. This one draws no tiles: markers are dots on a plain view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A plain map view. Screen points map linearly to coordinates around the camera target: at zoom z
 * one degree is 256 * 2^z / 360 dp, as on a tiled map near the equator. A tap clicks the map there.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 238, 232));
        paint.setColor(Color.RED);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** Calls back on the main thread once the current work there is done. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.getCameraPosition().zoom) / 360 * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            CameraPosition camera = map.getCameraPosition();
            double scale = pixelsPerDegree();
            map.click(new LatLng(camera.target.latitude - (event.getY() - getHeight() / 2f) / scale,
                    camera.target.longitude + (event.getX() - getWidth() / 2f) / scale));
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        double scale = pixelsPerDegree();
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            LatLng position = marker.getPosition();
            canvas.drawCircle((float) (getWidth() / 2f + (position.longitude - camera.target.longitude) * scale),
                    (float) (getHeight() / 2f - (position.latitude - camera.target.latitude) * scale), radius, paint);
        }
    }
}
