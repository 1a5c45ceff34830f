// Stand-in for Google Play services (LocationRequest), written for running the app and its tests
// here: this host has no Play services. It holds the settings; LocationServices.FusedLocationApi
// passes the interval and smallest displacement on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L, fastestInterval = 600000L;
    private int priority = 102;
    private float smallestDisplacement;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    long getInterval() { return interval; }
    float getSmallestDisplacement() { return smallestDisplacement; }
}
