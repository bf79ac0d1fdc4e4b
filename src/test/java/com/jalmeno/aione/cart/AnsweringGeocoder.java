package com.jalmeno.aione.cart;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform geocoder as a device answers it: every lookup, by name or by point, finds the one
 * address the test gives. Robolectric's own ShadowGeocoder keeps its answer per instance and
 * leaves the blocking name lookup unshadowed, while the app makes a new Geocoder for each lookup.
 */
@Implements(Geocoder.class)
public class AnsweringGeocoder {

    static final List<Address> answer = new ArrayList<>();
    /** The thread of the last lookup by name. */
    static volatile Thread askedByNameOn;

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        askedByNameOn = Thread.currentThread();
        return new ArrayList<>(answer);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(answer);
    }
}
