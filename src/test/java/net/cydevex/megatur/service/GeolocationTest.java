/*
 * Exercises Geolocation by feeding GPS fixes through the shadow location manager and reading back
 * the Taxista preferences, the fake Backend's driver record and the chime players created. setUp
 * signs taxista1 in, enables the GPS provider and records every MediaPlayer shadow in players.
 * fijar advances the shared clock hora, so each fix is newer than the last. The first test walks
 * through Centro, outside coverage and Norte; the second checks that a failed post does not stop
 * later ones and that destroy unregisters the listener.
 */
package net.cydevex.megatur.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Location and zone reporting through Geolocation, as MenuPrincipal starts it. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {

    /**
     * Filled by the create listener set in setUp, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Taxista sp;
    private ShadowLocationManager gps;
    /**
     * Milliseconds; starts at 1_000_000 and fijar adds 60_000 before each use, so the first fix is
     * at 1_060_000 ms.
     */
    private long hora = 1_000_000;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        sp = Backend.entrar("taxista1", "1234");
        Context app = RuntimeEnvironment.getApplication();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fijar(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(hora += 60_000);
        // The same instant in nanoseconds: 1_060_000 ms becomes 1_060_000_000_000 ns.
        l.setElapsedRealtimeNanos(hora * 1_000_000);
        gps.simulateLocation(l);
    }

    private long acordes() {
        // Counts only players built from R.raw.acorde that are still STARTED, so other sounds and
        // stopped players are left out.
        return players.stream().filter(p -> p.getSourceResId() == R.raw.acorde
                && p.getState() == ShadowMediaPlayer.State.STARTED).count();
    }

    @Test
    public void reportaLaPosicionYGuardaLaZona() throws Exception {
        Robolectric.buildService(Geolocation.class).create().startCommand(0, 1);
        Backend.esperar(1000, () -> true);

        fijar(-12.0464, -77.0428);
        Backend.esperar(10000, () -> sp.getZona().equals("1"));
        JSONObject chofer = Backend.chofer(0);
        assertEquals("-12.0464", chofer.getString("latitud"));
        assertEquals("-77.0428", chofer.getString("longitud"));
        assertEquals("Centro", sp.getZonaNombre());
        // The vehicle count for the zone is stored as text.
        assertEquals("1", sp.getCantConds());
        assertEquals(1, acordes());

        fijar(-12.5, -76.5);
        Backend.esperar(10000, () -> sp.getZona().equals("0"));
        assertEquals("--", sp.getZonaNombre());
        // Out of coverage, the vehicle count is stored as the empty string, not 0.
        assertEquals("", sp.getCantConds());
        // The outside position is still sent to the server.
        assertEquals("-12.5", Backend.chofer(0).getString("latitud"));

        // With lastEstado 5, the move into Norte still updates the zone, but the count of started
        // chimes stays at 1.
        sp.setLastEstado("5");
        fijar(-11.99, -77.06);
        Backend.esperar(10000, () -> sp.getZona().equals("2"));
        assertEquals("Norte", sp.getZonaNombre());
        assertEquals(1, acordes());
    }

    @Test
    public void unEnvioFallidoNoDetieneLosSiguientesYAlPararseDejaDeEscuchar() throws Exception {
        sp.setLatitud("-12.0464");
        sp.setLongitud("-77.0428");
        ServiceController<Geolocation> geo = Robolectric.buildService(Geolocation.class).create().startCommand(0, 1);
        // Posts fail for the first 2 s; 10 s of looper time leaves room for later sends.
        Backend.fallarDurante("ws_con_actualizarCoordenadas.php", Duration.ofSeconds(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Backend.esperar(10000, () -> Backend.chofer(0).getString("latitud").equals("-12.0464"));
        geo.destroy();
        assertTrue(gps.getRequestLocationUpdateListeners().isEmpty());
    }
}
