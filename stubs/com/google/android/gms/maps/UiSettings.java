/*
 * A stand-in for the Google Maps Android API (play-services-maps), written for this project from
 * CartDeliveryDialogFragment's calls. The real MapView needs the Play services app to ever call
 * onMapReady, so it can't run here. This one draws no tiles: markers are dots on a plain view.
 */
package com.google.android.gms.maps;

/** The map's control settings; the stand-in draws no controls, so they change nothing. */
public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
