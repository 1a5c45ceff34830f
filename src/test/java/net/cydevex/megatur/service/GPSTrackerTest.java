/*
 * Drives GPSTracker through a network-provider fix, a first tick with no network, a reconnect and
 * two later positions, and checks the zone stored in Taxista and the coordinates the fake Backend
 * holds for the first driver. Time passes only through the main looper, so each 7 s idleFor lets
 * one tracker tick run. The fix outside every zone is set with setLastKnownLocation alone, with no
 * listener callback, so the zone change after the next 7 s shows the tracker reading the last
 * known location on its tick. Destroying the service must leave no location listener registered.
 */
package net.cydevex.megatur.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Taxista;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** GPSTracker reads the last known fix every 7 s and posts them over https. */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    @Test
    public void guardaLaZonaYSinCobertura() throws Exception {
        Backend.preparar();
        Taxista sp = Backend.entrar("taxista1", "1234");
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GeoTest.fijar(lm, LocationManager.NETWORK_PROVIDER, -12.0219, -77.1143, 1);

        // The active NetworkInfo is kept here so it can be put back after the offline tick.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);   // the first tick is offline and sends nothing
        List<ShadowMediaPlayer> acordes = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> acordes.add(shadow));
        ServiceController<GPSTracker> gps = Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Restoring the saved NetworkInfo and then idling a full 7 s brings the next tick, which
        // posts the fix and gets zone 4 back.
        shadowOf(cm).setActiveNetworkInfo(red);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Backend.esperar(10000, () -> sp.getZona().equals("4"));
        assertEquals("Aeropuerto", sp.getZonaNombre());
        // Backend.chofer(0) is the server's record for taxista1, the first driver.
        assertEquals("-12.0219", Backend.chofer(0).getString("latitud"));

        // -12.5, -76.5 lies outside every zone, which the server reports as zone 0 with the name
        // --.
        Location fuera = new Location(LocationManager.NETWORK_PROVIDER);
        fuera.setLatitude(-12.5);
        fuera.setLongitude(-76.5);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fuera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Backend.esperar(10000, () -> sp.getZona().equals("0"));
        assertEquals("--", sp.getZonaNombre());

        GeoTest.fijar(lm, LocationManager.NETWORK_PROVIDER, -12.0464, -77.0428, 2);   // a new fix is sent as it is
        Backend.esperar(10000, () -> sp.getZona().equals("1"));
        assertEquals(1, acordes.size());   // one chime player for every zone change
        gps.destroy();
        // Checked after destroy: the service must have removed its location listener.
        assertTrue(lm.getRequestLocationUpdateListeners().isEmpty());
    }
}
