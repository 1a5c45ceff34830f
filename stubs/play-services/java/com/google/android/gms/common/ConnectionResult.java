// Stand-in for Google Play services (ConnectionResult), written for running the app and its tests
// here: this host has no Play services. It only carries the error code handed to
// GoogleApiClient.OnConnectionFailedListener (which the stand-in client never fails).
package com.google.android.gms.common;

public class ConnectionResult {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
