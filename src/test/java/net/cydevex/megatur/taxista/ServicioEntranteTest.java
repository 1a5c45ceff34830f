/*
 * Exercises the incoming-request screen: accepting a request, letting it time out, or reacting
 * when the passenger cancels. Each test offers a fresh request through the Backend helper before
 * opening the screen. When the static socket in SocketIOImpl is not connected, acceptance goes
 * through the web service. When it is connected, the screen hands an aceptar_solicitud intent to
 * SocketIOService. That socket is a static shared across tests, so setUp clears it and tearDown
 * removes its listeners and disconnects it.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.service.SocketIOImpl;
import net.cydevex.megatur.service.SocketIOService;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.NotiManager;
import net.cydevex.megatur.util.Variables;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The incoming request. */
@RunWith(RobolectricTestRunner.class)
public class ServicioEntranteTest {

    private Taxista sp;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        // Clears the shared socket so a connection left by an earlier test cannot turn a
        // web-service acceptance into a socket one.
        SocketIOImpl.socket = null;
        sp = Backend.entrar("taxista1", "1234");
    }

    @After
    public void tearDown() {
        if (SocketIOImpl.socket != null) {
            // off() drops all listeners before disconnecting, so no event from this test reaches
            // the next one.
            SocketIOImpl.socket.off();
            SocketIOImpl.socket.disconnect();
            SocketIOImpl.socket = null;
        }
    }

    /** Offers a request to driver 1 and opens ServicioEntrante as ConsultaServicio does. */
    private ServicioEntrante ofrecer() throws Exception {
        // The request is addressed to driver 1, the taxista1 logged in by setUp; the returned
        // idServicio is stored so the screen works on that request.
        String id = Backend.central("solicitud", "idUsuario", "501", "origen", "Plaza", "idChofer", "1").getString("idServicio");
        new Servicio(RuntimeEnvironment.getApplication()).setIdServicio(id);
        Variables.en_servicio = true;
        return Robolectric.buildActivity(ServicioEntrante.class).setup().get();
    }

    private static String abierta(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aceptaPorElServicioWebOMuestraElMensajeSiCancelaron() throws Exception {
        ServicioEntrante cancelada = ofrecer();
        // The request is cancelled on the server before the click. Acceptance then ends in the
        // cancellation toast and a return to Disponible, not ServicioProceso.
        Backend.central("cancelar", "idServicio", new Servicio(cancelada).getIdServicio());
        cancelada.findViewById(R.id.ll_datos_taxista).performClick();
        Backend.esperar(10000, cancelada::isFinishing);
        assertEquals("El usuario canceló el servicio", ShadowToast.getTextOfLatestToast());
        assertEquals(Disponible.class.getName(), abierta(cancelada));

        // A second, live request is accepted normally; the backend then records driver 1 in state
        // 2 with this service id.
        ServicioEntrante entrante = ofrecer();
        String id = new Servicio(entrante).getIdServicio();
        entrante.findViewById(R.id.ll_datos_taxista).performClick();
        Backend.esperar(10000, entrante::isFinishing);
        assertEquals(ServicioProceso.class.getName(), abierta(entrante));
        assertEquals("2", Backend.chofer(0).getString("estado"));
        assertEquals(id, Backend.chofer(0).getString("servicio"));
    }

    @Test
    public void siLaAceptacionFallaAvisaYSePuedeReintentar() throws Exception {
        ServicioEntrante entrante = ofrecer();
        // Makes the state-change web service answer 500, so the acceptance fails.
        Backend.central("falla", "ws", "ws_con_cambiarEstadoServicio.php", "modo", "500");
        entrante.findViewById(R.id.ll_datos_taxista).performClick();
        Backend.esperar(10000, () -> "Ocurrió un error, vuelva a intentarlo".equals(ShadowToast.getTextOfLatestToast()));
        // After the error, the latest dialog must be closed and the screen left open, so another
        // click is possible.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(entrante.isFinishing());
    }

    @Test
    public void laCuentaAtrasNoCorreMientrasSeAcepta() throws Exception {
        ServicioEntrante entrante = ofrecer();
        // Idles the main looper so the work posted during setup has run before tiempo is
        // shortened.
        shadowOf(Looper.getMainLooper()).idle();
        entrante.tiempo = 1000;
        entrante.findViewById(R.id.ll_datos_taxista).performClick();
        // Sleeps past the shortened time. If the countdown kept running during acceptance, it
        // would start a second screen, which the assertNull after ServicioProceso catches.
        Thread.sleep(2500);
        Backend.esperar(10000, entrante::isFinishing);
        assertEquals(ServicioProceso.class.getName(), abierta(entrante));
        assertNull(shadowOf(entrante).getNextStartedActivity());
        assertEquals("2", Backend.chofer(0).getString("estado"));
    }

    @Test
    public void aceptaPorElSocketCuandoEstaConectado() throws Exception {
        SocketIOService servicio = Robolectric.buildService(SocketIOService.class).create().startCommand(0, 1).get();
        // Acceptance takes the socket path only when connected, so the test waits for a connected
        // socket and a socket id registered at the backend.
        Backend.esperar(10000, () -> SocketIOImpl.socket.connected() && !Backend.chofer(0).getString("socketid").isEmpty());
        ServicioEntrante entrante = ofrecer();
        String id = new Servicio(entrante).getIdServicio();

        entrante.findViewById(R.id.ll_datos_taxista).performClick();
        // On the socket path, ServicioProceso opens at once, before the server has answered, and
        // the accept intent is queued for the service.
        assertEquals(ServicioProceso.class.getName(), abierta(entrante));
        Intent aceptar = shadowOf(entrante).getNextStartedService();
        assertEquals("aceptar_solicitud", aceptar.getAction());
        servicio.onStartCommand(aceptar, 0, 2);   // the system hands the started intent to the running service
        // The backend sees the acceptance only after the service has handled the intent.
        Backend.esperar(10000, () -> id.equals(Backend.chofer(0).getString("servicio")));
        assertEquals("2", Backend.chofer(0).getString("estado"));
    }

    @Test
    public void alAgotarseElTiempoLiberaLaSolicitud() throws Exception {
        ServicioEntrante entrante = ofrecer();
        Notification n = shadowOf((NotificationManager) entrante.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotiManager.ID_ESTADO);
        // While the request is pending, the state notification must reopen this screen.
        assertEquals(ServicioEntrante.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Shortening tiempo to 1000 lets the countdown run out within the wait.
        entrante.tiempo = 1000;
        Backend.esperar(10000, entrante::isFinishing);

        assertEquals("Tiempo de respuesta agotado", ShadowToast.getTextOfLatestToast());
        assertEquals(Disponible.class.getName(), abierta(entrante));
        // On timeout, the driver goes back to state 1 locally and leaves service. The server then
        // shows the driver in state 3 and the request back as pendiente.
        assertEquals("1", sp.getLastEstado());
        assertFalse(Variables.en_servicio);
        Backend.esperar(10000, () -> Backend.chofer(0).getString("estado").equals("3"));
        assertEquals("pendiente", Backend.estado().getJSONArray("servicios").getJSONObject(0).getString("estado"));
    }

    @Test
    public void laCancelacionDelPasajeroVuelveADisponible() throws Exception {
        ServicioEntrante entrante = ofrecer();
        Backend.central("cancelar", "idServicio", new Servicio(entrante).getIdServicio());
        // Advancing the main looper by one second lets delayed main-thread work run, so the
        // cancellation is noticed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.esperar(10000, entrante::isFinishing);

        Intent disponible = shadowOf(entrante).getNextStartedActivity();
        assertEquals(Disponible.class.getName(), disponible.getComponent().getClassName());
        // The screen returns to Disponible with the "cancelado" extra, and the driver is back in
        // state 1 and out of service.
        assertEquals("cancelado", disponible.getStringExtra("cancelado"));
        assertEquals("1", sp.getLastEstado());
        assertFalse(Variables.en_servicio);
    }
}
