/*
 * Opens Disponible with state prepared in Taxista preferences and on the fake server, and checks
 * what the screen shows and starts. The first test checks that opening the screen reports state 1
 * both to the server and locally. It also checks the upper-case zone with its vehicle count, the
 * ID_ESTADO notification that reopens Disponible, and the start of ObtenerRanking. The second test
 * shows the no-coverage layout, then changes preferences, network and GPS and lets one second pass
 * for the screen to pick them up. The third shows that a cancelado extra brings up
 * ServicioCancelado.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.dialog.ServicioCancelado;
import net.cydevex.megatur.service.ObtenerRanking;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.NotiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The driver is available. */
@RunWith(RobolectricTestRunner.class)
public class DisponibleTest {

    private Taxista sp;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        sp = Backend.entrar("taxista1", "1234");
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the state the server holds for the first driver, as text.
     */
    private static String estadoEnServidor() throws Exception {
        return Backend.chofer(0).getString("estado");
    }

    @Test
    public void avisaEstadoUnoNotificaYPideRanking() throws Exception {
        // Server and local state both start at 3, so the wait for 1 shows that opening the screen
        // sends it.
        Backend.ws("ws_con_cambiarEstadoServicio.php", "idChofer", "1", "estado", "3");
        sp.setLastEstado("3");
        // The name has a trailing space and mixed case, yet the label shows CENTRO, so it is
        // trimmed and upper-cased.
        sp.setZonaNombre("Centro ");
        sp.setCantConds("1");

        Activity disponible = Robolectric.buildActivity(Disponible.class).setup().get();
        Backend.esperar(10000, () -> "1".equals(estadoEnServidor()));
        assertEquals("1", sp.getLastEstado());
        assertEquals("CENTRO", texto(disponible, R.id.tv_zona));
        // A count of 1 uses the singular Vehículo; 3 below gives Vehículos.
        assertEquals("1 Vehículo", texto(disponible, R.id.tv_posicion));
        Notification n = shadowOf((NotificationManager) disponible.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotiManager.ID_ESTADO);
        assertEquals("Disponible para servicios", shadowOf(n).getContentText());
        assertEquals(Disponible.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(ObtenerRanking.class.getName(), shadowOf(disponible).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void zonaSinCoberturaLuegoVariosVehiculosEIconos() throws Exception {
        sp.setZonaNombre("--");
        sp.setCantConds("0");
        Activity disponible = Robolectric.buildActivity(Disponible.class).setup().get();
        // The zone name -- is shown as [ SIN COBERTURA ], and the count and available labels are
        // hidden.
        assertEquals("[ SIN COBERTURA ]", texto(disponible, R.id.tv_zona));
        assertEquals(View.GONE, disponible.findViewById(R.id.tv_posicion).getVisibility());
        assertEquals(View.GONE, disponible.findViewById(R.id.tv_disponible).getVisibility());

        sp.setZonaNombre("Norte");
        sp.setCantConds("3");
        shadowOf((ConnectivityManager) disponible.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((LocationManager) disponible.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // One second of looper time is enough for the screen to reread the preferences and the
        // network and GPS state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("NORTE", texto(disponible, R.id.tv_zona));
        assertEquals("3 Vehículos", texto(disponible, R.id.tv_posicion));
        assertEquals(View.VISIBLE, disponible.findViewById(R.id.tv_posicion).getVisibility());
        assertEquals(View.VISIBLE, disponible.findViewById(R.id.iv_wifi_off).getVisibility());
        assertEquals(View.VISIBLE, disponible.findViewById(R.id.iv_gps_off).getVisibility());
        assertEquals(View.GONE, disponible.findViewById(R.id.iv_wifi).getVisibility());
    }

    @Test
    public void conExtraCanceladoMuestraElDialogo() throws Exception {
        // Only the presence of the cancelado key matters; its value is empty.
        Intent intent = new Intent().putExtra("cancelado", "");
        Robolectric.buildActivity(Disponible.class, intent).setup();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo instanceof ServicioCancelado);
        assertTrue(dialogo.isShowing());
    }
}
