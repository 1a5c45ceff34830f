// Stand-in for Google Play services (InstanceID of play-services-gcm), written for running the
// app and its tests here: this host has no Play services and no registration service to hand out
// tokens, so getToken fails with IOException("SERVICE_NOT_AVAILABLE"), as the real one does offline.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    private static InstanceID instance;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) instance = new InstanceID();
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
