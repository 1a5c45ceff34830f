/*
 * Covers the in-progress service screen. This includes the passenger and trip details, calling and
 * routing, and moving the service through on-site, on-board and finished with payment. It also
 * covers the two chat dialogs, one with the passenger and one with the central. Each test first
 * offers a request through the Backend helper and accepts it at the server with state 2. Only then
 * does it open the screen, and it waits until Servicio reports the details as stored. Failure
 * cases switch single web services to a 500 or network fault and expect a notice. A cancellation
 * by the passenger must close the screen and return to Disponible.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.dialog.MensajesOperadora;
import net.cydevex.megatur.dialog.OpcionesMensajes;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.Main;
import net.cydevex.megatur.util.Variables;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The service in progress, with the chats. */
@RunWith(RobolectricTestRunner.class)
public class ServicioProcesoTest {

    /**
     * A full request: origin with reference and coordinates, a destination with coordinates, cost
     * 12 and tipo 1, addressed to driver 1. With this request the VIP label is expected visible.
     */
    private static final String[] CON_DESTINO = {"idUsuario", "501", "origen", "Plaza", "origenRef", "Frente al parque",
        "origenLat", "-12.0464", "origenLon", "-77.0428", "destino", "Museo", "destinoLat", "-12.05",
        "destinoLon", "-77.04", "costo", "12", "tipo", "1", "idChofer", "1"};

    private final Context app = RuntimeEnvironment.getApplication();
    private Taxista sp;
    private Servicio sps;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        // Every test opens the screen as during a service, so the in-service flag is set first.
        Variables.en_servicio = true;
        sp = Backend.entrar("taxista1", "1234");
        sps = new Servicio(app);
    }

    /** Offers the request, accepts it at the server as ServicioEntrante does, opens the screen, waits for the details. */
    private ServicioProceso abrir(String... solicitud) throws Exception {
        // solicitud is a varargs list of alternating keys and values passed straight to the
        // backend.
        String id = Backend.central("solicitud", solicitud).getString("idServicio");
        // The state change is sent in the background. Waiting until the backend's driver holds
        // this service id ensures the acceptance landed before the screen asks for details.
        Main.cambiarEstado(app, "2");
        Backend.esperar(10000, () -> id.equals(Backend.chofer(0).getString("servicio")));
        sps.setIdServicio(id);
        // The service id and state 2 are stored locally before the screen is built, so it opens on
        // this service.
        sp.setLastEstado("2");
        ServicioProceso p = Robolectric.buildActivity(ServicioProceso.class).setup().get();
        // isGrabado turning true marks that the details fetched by the screen have been stored.
        Backend.esperar(10000, sps::isGrabado);
        return p;
    }

    private static JSONObject servicio() throws Exception {
        return Backend.estado().getJSONArray("servicios").getJSONObject(0);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String abierta(Activity a) {
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    private void pulsarYEsperarEstado(ServicioProceso p, int boton, String estado) throws Exception {
        p.findViewById(boton).performClick();
        Backend.esperar(10000, () -> estado.equals(sp.getLastEstado()));
    }

    @Test
    public void guardaMuestraYRecorreElServicioHastaElPago() throws Exception {
        ServicioProceso p = abrir(CON_DESTINO);
        // The phone number and user id come from the details the screen fetched and stored.
        assertEquals("987654321", sps.getCelular());
        assertEquals("501", sps.getIdUsuario());
        // Origin and its reference are shown on two lines, and the cost is prefixed with "S/. ".
        assertEquals("Plaza\nFrente al parque", texto(p, R.id.tv_origen));
        assertEquals("Museo", texto(p, R.id.tv_destino));
        assertEquals("S/. 12", texto(p, R.id.tv_costo));
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_serviciovip).getVisibility());
        // stored once: a new screen shows them at once, without asking the server again
        assertEquals("Ana Torres", texto(Robolectric.buildActivity(ServicioProceso.class).setup().get(), R.id.tv_cliente));

        // The phone icon dials the stored cell number directly with ACTION_CALL.
        p.findViewById(R.id.iv_fono).performClick();
        Intent llamada = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:987654321", llamada.getDataString());
        p.findViewById(R.id.btn_waze).performClick();
        // Before boarding, Waze and Maps both route to the origin. Maps is pinned to the Google
        // Maps package. Its coordinates are matched by a regex that allows more digits after the
        // given ones.
        assertEquals("waze://?ll=-12.0464,-77.0428&navigate=yesfstartA", abierta(p));
        p.findViewById(R.id.btn_maps).performClick();
        Intent maps = shadowOf(p).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertTrue(maps.getDataString().matches("http://maps.google.com/maps\\?daddr=-12.0464\\d*,-77.0428\\d* \\(Plaza\\)"));

        // On-site is state 7 and shows "Alerta enviada"; on-board is state 5. After boarding,
        // routing switches to the destination, -12.05,-77.04.
        pulsarYEsperarEstado(p, R.id.btn_ensitio, "7");
        assertEquals("Alerta enviada", ShadowToast.getTextOfLatestToast());
        assertEquals("en_sitio", servicio().getString("estado"));
        pulsarYEsperarEstado(p, R.id.btn_abordo, "5");
        assertEquals("a_bordo", servicio().getString("estado"));
        p.findViewById(R.id.btn_waze).performClick();
        assertEquals("waze://?ll=-12.05,-77.04&navigate=yesfstartA", abierta(p));

        // Finishing marks the service finalizado and paid on the server and returns the driver to
        // state 1. It also clears the stored details and goes back to Disponible.
        p.findViewById(R.id.btn_fin).performClick();
        Backend.esperar(10000, p::isFinishing);
        assertEquals(Disponible.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals("finalizado", servicio().getString("estado"));
        assertTrue(servicio().getBoolean("pagado"));
        assertEquals("1", sp.getLastEstado());
        assertFalse(sps.isGrabado());
    }

    @Test
    public void sinDestinoNoHayRutaTrasAbordar() throws Exception {
        // A request with only an origin and no tipo, so the destination row and the VIP label stay
        // hidden.
        ServicioProceso p = abrir("idUsuario", "502", "origen", "Mercado", "origenLat", "-12.15", "origenLon", "-77.02",
                "idChofer", "1");
        assertEquals("Mercado", texto(p, R.id.tv_origen));
        assertEquals(View.GONE, p.findViewById(R.id.ll_destino).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.tv_serviciovip).getVisibility());

        pulsarYEsperarEstado(p, R.id.btn_ensitio, "7");
        pulsarYEsperarEstado(p, R.id.btn_abordo, "5");
        // After boarding with no destination, both route buttons must refuse with a toast and
        // start nothing. The toast is reset before each click, so a toast from the first button
        // cannot satisfy the second.
        for (int boton : new int[] {R.id.btn_maps, R.id.btn_waze}) {
            ShadowToast.reset();
            p.findViewById(boton).performClick();
            assertEquals("No hay existe un destino registrado", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(p).getNextStartedActivity());
        }
    }

    /**
     * Types the message into a chat dialog and presses send.
     */
    private static void enviar(Dialog chat, String mensaje) {
        ((EditText) chat.findViewById(R.id.et_mensaje)).setText(mensaje);
        chat.findViewById(R.id.iv_enviar).performClick();
    }

    /**
     * Opens the options dialog from the chat icon and clicks row opcion: 0 opens the passenger
     * chat and 1 the central chat. The options dialog must close, and the newest dialog is
     * returned.
     */
    private static Dialog elegir(ServicioProceso p, int opcion) {
        p.findViewById(R.id.iv_chat).performClick();
        Dialog opciones = ShadowDialog.getLatestDialog();
        assertTrue(opciones instanceof OpcionesMensajes);
        ListView lista = opciones.findViewById(R.id.lv_opcs);
        // The row view is built through the adapter because performItemClick takes a view.
        lista.performItemClick(lista.getAdapter().getView(opcion, null, lista), opcion, opcion);
        assertFalse(opciones.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void chatConElPasajeroYConLaCentral() throws Exception {
        ServicioProceso p = abrir(CON_DESTINO);
        MensajesDB db = new MensajesDB(p);
        // One passenger message is stored locally before opening, and one central message is sent
        // by the backend. The passenger chat lists the first at once; the central chat has to
        // receive the second.
        db.insertMensaje("Ya salgo", "U", "501");
        Backend.central("mensaje", "idChofer", "1", "mensaje", "Hola central");

        MensajesUsuario usuario = (MensajesUsuario) elegir(p, 0);
        assertTrue(usuario.isShowing());
        assertEquals(1, usuario.mensajesList.size());
        assertTrue(usuario.mensajesList.get(0).getMensaje().endsWith("Ya salgo"));
        enviar(usuario, "Ya voy");
        // Sending adds the message to the list and the local table at once; delivery to the server
        // follows in the background.
        assertEquals(2, usuario.mensajesList.size());
        assertEquals(2, db.getMensajesConUsuario().getCount());
        Backend.esperar(10000, () -> servicio().getJSONArray("mensajes").length() == 1);
        assertEquals("Ya voy", servicio().getJSONArray("mensajes").getJSONObject(0).getString("mensaje"));

        MensajesOperadora operadora = (MensajesOperadora) elegir(p, 1);
        assertTrue(operadora.isShowing());
        // The central message arrives only after the dialog opens, so the test waits for it.
        Backend.esperar(10000, () -> operadora.mensajesList.size() == 1);
        assertTrue(operadora.mensajesList.get(0).getMensaje().endsWith("Hola central"));
        assertEquals(1, db.getMensajesConOperadora().getCount());
        enviar(operadora, "En camino");
        assertEquals(2, db.getMensajesConOperadora().getCount());
        // At the server, the driver's thread then holds the incoming message and the reply, and
        // the reply has remite "C".
        Backend.esperar(10000, () -> Backend.chofer(0).getJSONArray("mensajes").length() == 2);
        assertEquals("C", Backend.chofer(0).getJSONArray("mensajes").getJSONObject(1).getString("remite"));
    }

    @Test
    public void losChatsAvisanSiNoSeEnviaYElDelPasajeroSeCierraConAtras() throws Exception {
        ServicioProceso p = abrir(CON_DESTINO);
        // Both chat web services fail at network level, so each send must end in the same toast.
        Backend.central("falla", "ws", "ws_con_enviarMensajeUsuario.php", "modo", "red");
        Backend.central("falla", "ws", "ws_con_enviarMensaje.php", "modo", "red");
        MensajesUsuario usuario = (MensajesUsuario) elegir(p, 0);
        enviar(usuario, "No llega");
        Backend.esperar(10000, () -> "No se pudo enviar el mensaje".equals(ShadowToast.getTextOfLatestToast()));
        // Back closes the passenger chat and clears its visibility flag.
        usuario.onBackPressed();
        assertFalse(usuario.isShowing());
        assertFalse(Variables.dialog_mensajeusuario_visible);

        ShadowToast.reset();
        enviar(elegir(p, 1), "Tampoco");
        Backend.esperar(10000, () -> "No se pudo enviar el mensaje".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void losMensajesEntrantesAbrenSuChat() throws Exception {
        ServicioProceso p = abrir(CON_DESTINO);
        // Broadcasts reach the screen's receiver only when the main looper is idled. Each action
        // must bring up its own chat dialog.
        p.sendBroadcast(new Intent("nuevo_mensaje_u").putExtra("mensaje", "Ya salgo"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MensajesUsuario);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        p.sendBroadcast(new Intent("nuevo_mensaje_o").putExtra("mensaje", "Hola"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MensajesOperadora);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void siLosDetallesNoLleganAvisa() throws Exception {
        // With the details service failing and an id set directly, opening the screen must end in
        // a notice.
        Backend.central("falla", "ws", "ws_con_detalleServicio.php", "modo", "red");
        sps.setIdServicio("1001");
        Robolectric.buildActivity(ServicioProceso.class).setup();
        Backend.esperarAviso();
    }

    @Test
    public void siFinalizarFallaSePuedeReintentarYLaCancelacionLoCierra() throws Exception {
        ServicioProceso p = abrir(CON_DESTINO);
        Backend.central("falla", "ws", "ws_con_cambiarEstadoServicio.php", "modo", "500");
        // Two failed attempts in a row must each give a new notice, so the finish button stays
        // usable after a failure.
        for (int i = 0; i < 2; i++) {
            p.findViewById(R.id.btn_fin).performClick();
            Backend.esperarAviso();
        }
        Backend.central("cancelar", "idServicio", sps.getIdServicio());
        // The passenger's cancellation still closes the screen; advancing the looper five seconds
        // lets delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Backend.esperar(10000, p::isFinishing);
    }

    @Test
    public void recibeMensajesSoloMientrasEstaEnPantalla() throws Exception {
        abrir(CON_DESTINO);
        ActivityController<ServicioProceso> c = Robolectric.buildActivity(ServicioProceso.class).setup();
        // Pause, resume, pause: after the last pause the receiver BR must not be registered, so
        // each resume's registration must be undone.
        c.pause().resume().pause();
        // Compares the application's registered receivers by identity against the screen's BR
        // field.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver() == c.get().BR));
    }

    @Test
    public void laCancelacionDelPasajeroVuelveADisponible() throws Exception {
        ServicioProceso p = abrir(CON_DESTINO);
        Backend.central("cancelar", "idServicio", sps.getIdServicio());
        // Advancing the main looper by one second lets delayed main-thread work run, so the
        // cancellation is noticed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.esperar(10000, p::isFinishing);

        Intent disponible = shadowOf(p).getNextStartedActivity();
        assertEquals(Disponible.class.getName(), disponible.getComponent().getClassName());
        assertEquals("cancelado", disponible.getStringExtra("cancelado"));
        assertEquals("1", sp.getLastEstado());
        // The stored details are cleared, as after finishing.
        assertFalse(sps.isGrabado());
    }
}
