// Stand-in for Google Play services (LocationRequest), written for running the app and its tests
// here: this host has no Play services. It holds the interval and smallest displacement, which
// LocationServices.FusedLocationApi passes on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private float smallestDisplacement;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    long getInterval() { return interval; }
    float getSmallestDisplacement() { return smallestDisplacement; }
}
