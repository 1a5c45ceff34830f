/*
 * Runs ConsultaServicio against the local backend in three cases. A pending request posted through
 * /central must be stored, switch the driver to state 2 and open ServicioEntrante. A failed
 * session check must not stop later checks. A session replaced by a second sign-in must sign the
 * driver out but keep the push token, stop the services and open Login. setUp resets the backend,
 * clears en_servicio and signs in taxista1.
 */
package net.cydevex.megatur.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.Login;
import net.cydevex.megatur.taxista.ServicioEntrante;
import net.cydevex.megatur.util.Variables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Request polling and session watch. */
@RunWith(RobolectricTestRunner.class)
public class ConsultaServicioTest {

    private Taxista sp;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        Variables.en_servicio = false;
        sp = Backend.entrar("taxista1", "1234");
    }

    private Service iniciar() {
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1; one simulated
        // second of main-looper time then runs whatever the service scheduled for that span.
        Service s = Robolectric.buildService(ConsultaServicio.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return s;
    }

    @Test
    public void unaSolicitudPendienteSeGuardaYAbreServicioEntrante() throws Exception {
        // The request is addressed to driver id 1, the id taxista1 signs in with; reserva 1 is
        // checked below as stored.
        String id = Backend.central("solicitud", "idUsuario", "501", "origen", "Plaza", "reserva", "1",
                "idChofer", "1").getString("idServicio");
        Service s = iniciar();
        Servicio sps = new Servicio(s);
        // Waits because the service gets the request over HTTP asynchronously.
        Backend.esperar(10000, () -> id.equals(sps.getIdServicio()));

        assertEquals("1", sps.getReserva());
        assertEquals("2", sp.getLastEstado());
        assertEquals(ServicioEntrante.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trasUnaVerificacionFallidaSigueVerificando() throws Exception {
        // Not started through iniciar, so the failure window begins before any looper time passes.
        Robolectric.buildService(ConsultaServicio.class).create().startCommand(0, 1);
        Backend.fallarDurante("ws_con_verificarSesion.php", Duration.ofSeconds(1));   // the reset ends the session
        // Five more simulated seconds let later checks run; the one that sees the session ended by
        // the reset signs the driver out, which shows checking went on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Backend.esperar(10000, () -> !sp.isLogueado());
    }

    @Test
    public void sesionRevocadaBorraAlTaxistaYAbreLogin() throws Exception {
        sp.setPushtoken("push-1");
        String viejo = sp.getToken();
        // The backend now holds a newer token; putting the old one back locally makes the next
        // check see a revoked session.
        Backend.entrar("taxista1", "1234");   // a second sign-in: the stored token goes stale
        sp.setToken(viejo);
        Service s = iniciar();
        Backend.esperar(10000, () -> ShadowToast.shownToastCount() > 0);

        assertEquals("Su sesión ha sido revocada. Contacte con la central.", ShadowToast.getTextOfLatestToast());
        assertFalse(sp.isLogueado());
        assertEquals("", sp.getIdchofer());
        // The driver id is cleared but the push token survives sign-out.
        assertEquals("push-1", sp.getPushtoken());
        Set<String> paradas = new HashSet<>();
        // Drains every stopped-service record into a set, since the order of stopping is not
        // asserted.
        for (Intent i; (i = shadowOf(s).getNextStoppedService()) != null; ) {
            paradas.add(i.getComponent().getClassName());
        }
        assertTrue(paradas.containsAll(Set.of(ConsultaServicio.class.getName(), ObtenerRanking.class.getName())));
        assertEquals(Login.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
