/*
 * A stand-in for the Google Maps Android API (play-services-maps), written for this project from
 * CartDeliveryDialogFragment's calls. The real MapView needs the Play services app to ever call
 * onMapReady, so it can't run here. This one draws no tiles: markers are dots on a plain view.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
