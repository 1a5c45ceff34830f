/*
 * Checks that Geo sends the driver's position, stores the zone the server answers, and keeps going
 * after a failed post. fijar is also used by GPSTrackerTest: it stamps a fix with the given minute
 * and hands it to the shadow location manager, which delivers it to registered listeners. The
 * first test follows a GPS fix into zone 3 and then out of coverage. The second starts Geo twice
 * with coordinates stored only in Taxista, with no fix, while the update endpoint fails for the
 * first second.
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

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Taxista;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** Geo posts the stored coordinates every 5 s over https. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    /**
     * Wall time and elapsed realtime both come from the same minute count, so a later minute is a
     * later fix on both clocks: minutos 2 gives 120000 ms and 120000000000 ns.
     */
    static void fijar(ShadowLocationManager lm, String proveedor, double lat, double lon, long minutos) {
        Location l = new Location(proveedor);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(minutos * 60_000);
        l.setElapsedRealtimeNanos(minutos * 60_000_000_000L);
        lm.simulateLocation(l);
    }

    @Test
    public void guardaLaZonaYSinCobertura() throws Exception {
        Backend.preparar();
        Taxista sp = Backend.entrar("taxista1", "1234");
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fijar(lm, LocationManager.GPS_PROVIDER, -12.15, -77.02, 1);

        Robolectric.buildService(Geo.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.esperar(10000, () -> sp.getZona().equals("3"));
        assertEquals("Sur", sp.getZonaNombre());
        assertEquals("-12.15", Backend.chofer(0).getString("latitud"));

        fijar(lm, LocationManager.GPS_PROVIDER, -12.5, -76.5, 2);
        // Idling 5 s, one send interval, gets the outside fix posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Backend.esperar(10000, () -> sp.getZona().equals("0"));
        assertEquals("--", sp.getZonaNombre());
    }

    @Test
    public void unEnvioFallidoNoDetieneLosSiguientesYAlPararseDejaDeEscuchar() throws Exception {
        Backend.preparar();
        Taxista sp = Backend.entrar("taxista1", "1234");
        sp.setLatitud("-12.15");
        sp.setLongitud("-77.02");
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // The second start command repeats the start on the same service; after destroy, no
        // listener may remain from either start.
        ServiceController<Geo> geo = Robolectric.buildService(Geo.class).create().startCommand(0, 1).startCommand(0, 2);
        // Posts made during that first second fail, so the wait below passes only if a later post
        // goes through.
        Backend.fallarDurante("ws_con_actualizarCoordenadas.php", Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Backend.esperar(10000, () -> Backend.chofer(0).getString("latitud").equals("-12.15"));
        geo.destroy();
        assertTrue(lm.getRequestLocationUpdateListeners().isEmpty());
    }
}
