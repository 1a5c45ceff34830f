/*
 * Opens Historial for driver 1 against the fake Backend. The first test moves a request through
 * states 2, 7, 5 and 6 on the server. It then checks the single row the list shows: the passenger
 * name from the server, the cost prefixed with S/. and a yyyy-MM-dd HH:mm:ss timestamp. The other
 * tests check the toast for an empty history, the reset of act_mensajes_visible, and that the
 * connection check stops once the screen has been left through its menu button.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.Variables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The history of finished services. */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        // Only the driver id is stored; no sign-in happens in these tests.
        new Taxista(RuntimeEnvironment.getApplication()).setIdchofer("1");
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listaElServicioTerminado() throws Exception {
        Backend.central("solicitud", "idUsuario", "501", "origen", "Plaza", "origenLat", "-12.0464", "origenLon", "-77.0428",
                "destino", "Museo", "destinoLat", "-12.05", "destinoLon", "-77.04", "costo", "12", "idChofer", "1");
        // Each change in this sequence must be accepted; the service is expected in the history
        // after the last one, 6.
        for (String estado : new String[] {"2", "7", "5", "6"}) {
            assertTrue(Backend.ws("ws_con_cambiarEstadoServicio.php", "idChofer", "1", "estado", estado).getBoolean("success"));
        }

        Activity historial = Robolectric.buildActivity(Historial.class).setup().get();
        ListView lista = historial.findViewById(R.id.lv_historial);
        Backend.esperar(10000, () -> lista.getAdapter().getCount() == 1);
        View fila = lista.getAdapter().getView(0, null, lista);
        // The name is not part of the request; it comes from the server's record for user 501.
        assertEquals("Ana Torres", texto(fila, R.id.tv_cliente));
        assertEquals("Plaza", texto(fila, R.id.tv_origen));
        assertEquals("Museo", texto(fila, R.id.tv_destino));
        assertEquals("S/. 12", texto(fila, R.id.tv_costo));
        // Only the shape of the timestamp is checked, since its value depends on when the test
        // runs.
        assertTrue(texto(fila, R.id.tv_fecha_hora).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void sinCarrerasAvisaYNoPasaPorMensajes() throws Exception {
        Variables.act_mensajes_visible = true;
        Robolectric.buildActivity(Historial.class).setup();
        // Historial on screen: Mensajes is not, so operator messages are notified again
        assertFalse(Variables.act_mensajes_visible);
        // The count is exactly 1, so no other toast appears on opening.
        Backend.esperar(10000, () -> ShadowToast.shownToastCount() == 1);
        assertEquals("No ha realizado ninguna carrera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alSalirPorElMenuDejaDeRevisarLaConexion() throws Exception {
        ActivityController<Historial> c = Robolectric.buildActivity(Historial.class).setup();
        c.get().findViewById(R.id.iv_menu).performClick();
        c.pause().stop().destroy();
        // After the screen is destroyed, going offline and waiting 8 s must not bring up the
        // wifi-off icon, so no check still runs for the destroyed screen.
        shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, c.get().findViewById(R.id.iv_wifi_off).getVisibility());
    }
}
