// Stand-in for Google Play services (fused location provider), written for running the app and
// its tests here: this host has no Play services app behind the fused provider. FusedLocationApi
// instead hands on to android.location.LocationManager: the newest last-known fix of the enabled
// providers, and updates from GPS (and network when enabled) at the request's interval and
// smallest displacement, delivered on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static class FusedLocationProviderApi {
        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        private final Map<LocationListener, android.location.LocationListener> forwarders =
                new HashMap<LocationListener, android.location.LocationListener>();

        FusedLocationProviderApi() {
        }

        private static LocationManager manager(GoogleApiClient client) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest last-known fix among the enabled providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location best = null;
            for (String p : PROVIDERS) {
                if (!lm.isProviderEnabled(p)) continue;
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        }

        /** A new request for a listener already registered replaces the old one, as the fused provider does. */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener old = forwarders.remove(listener);
            if (old != null) lm.removeUpdates(old);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            forwarders.put(listener, forwarder);
            for (String p : PROVIDERS) {
                boolean use = p.equals(LocationManager.GPS_PROVIDER)
                        ? lm.getAllProviders().contains(p) : lm.isProviderEnabled(p);
                if (use) lm.requestLocationUpdates(p, request.getInterval(), request.getSmallestDisplacement(),
                        forwarder, Looper.getMainLooper());
            }
        }

        /** Ends the updates of a listener. */
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) manager(client).removeUpdates(forwarder);
        }
    }
}
