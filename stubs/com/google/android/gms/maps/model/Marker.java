/*
 * A stand-in for the Google Maps Android API (play-services-maps), written for this project from
 * CartDeliveryDialogFragment's calls. The real MapView needs the Play services app to ever call
 * onMapReady, so it can't run here. This one draws no tiles: markers are dots on a plain view.
 */
package com.google.android.gms.maps.model;

/** A marker added to a GoogleMap; the stand-in draws it as a dot, whatever its icon. */
public final class Marker {

    private final LatLng position;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
