// Stand-in for Google Play services (fused location listener), written for running the app and
// its tests here: this host has no Play services. Fed by LocationServices.FusedLocationApi, which
// forwards the fixes of android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
