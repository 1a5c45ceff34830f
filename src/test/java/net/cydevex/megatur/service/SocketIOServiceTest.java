/*
 * Runs SocketIOService against the fake Backend as a signed-in taxista1 and checks what each
 * server event leaves behind: Servicio and Taxista preferences, rows in the mensajes table,
 * broadcasts, notifications and started activities. setUp resets the shared Variables flags,
 * starts the service and waits until the socket id is registered on the server, so each test
 * begins connected. Requests arrive through Backend.central. The driver's answers go back to the
 * service as further start commands carrying an action intent.
 */
package net.cydevex.megatur.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.db.DBHelper;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.ServicioEntrante;
import net.cydevex.megatur.util.Variables;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The real-time channel, as Login starts SocketIOService for a signed-in driver. */
@RunWith(RobolectricTestRunner.class)
public class SocketIOServiceTest {

    private Application app;
    private Taxista sp;
    private ServiceController<SocketIOService> servicio;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        // These static flags outlive a single test, so they are reset before the service reads
        // them.
        Variables.en_servicio = false;
        Variables.act_mensajes_visible = false;
        app = RuntimeEnvironment.getApplication();
        sp = Backend.entrar("taxista1", "1234");
        servicio = Robolectric.buildService(SocketIOService.class).create().startCommand(0, 1);
        Backend.esperar(10000, () -> !sp.getSocketId().isEmpty()
                && sp.getSocketId().equals(Backend.chofer(0).getString("socketid")));
    }

    @After
    public void tearDown() {
        // IO.socket hands every test the same cached Socket: drop this test's listeners, then disconnect
        SocketIOImpl.socket.off();
        servicio.destroy();
    }

    /** The messages table as remite:mensaje:usu_id. */
    private static List<String> guardados(Context ctx) {
        List<String> filas = new ArrayList<>();
        try (DBHelper db = new DBHelper(ctx);
             Cursor c = db.getReadableDatabase().rawQuery("SELECT remite, mensaje, usu_id FROM mensajes", null)) {
            while (c.moveToNext()) {
                filas.add(c.getString(0) + ":" + c.getString(1) + ":" + c.getString(2));
            }
        }
        return filas;
    }

    private Intent siguienteBroadcast(String accion) throws Exception {
        Backend.esperar(10000, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> accion.equals(i.getAction())));
        // Returns the first matching broadcast, not the latest, so a second broadcast with the
        // same action would not be returned.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> accion.equals(i.getAction())).findFirst().get();
    }

    @Test
    public void recibeLaSolicitudLaAceptaYRecibeAlPasajero() throws Exception {
        // idServicio is taken from the server's answer, so the checks below compare against the
        // same service.
        String id = Backend.central("solicitud", "idUsuario", "501", "origen", "Plaza", "origenLat", "-12.0464",
                "origenLon", "-77.0428", "reserva", "0", "idChofer", "1").getString("idServicio");
        Backend.esperar(10000, () -> Variables.en_servicio);
        Servicio sps = new Servicio(app);
        assertEquals(id, sps.getIdServicio());
        assertEquals("0", sps.getReserva());
        // State 2 is stored locally once the request arrives.
        assertEquals("2", sp.getLastEstado());
        // The request opens ServicioEntrante from the service itself.
        Intent entrante = shadowOf(servicio.get()).getNextStartedActivity();
        assertEquals(ServicioEntrante.class.getName(), entrante.getComponent().getClassName());

        // Acceptance reaches the service as a new start command, startId 2, with the action
        // aceptar_solicitud.
        servicio.withIntent(new Intent("aceptar_solicitud").putExtra("idChofer", "1").putExtra("latitud", "-12.0464")
                .putExtra("longitud", "-77.0428").putExtra("estado", "2")).startCommand(0, 2);
        Backend.esperar(10000, () -> Backend.chofer(0).getString("servicio").equals(id));
        assertEquals("aceptado", Backend.estado().getJSONArray("servicios").getJSONObject(0).getString("estado"));

        Backend.central("mensajeUsuario", "idServicio", id, "mensaje", "Ya salgo");
        Intent u = siguienteBroadcast("nuevo_mensaje_u");
        assertEquals("Ya salgo", u.getStringExtra("mensaje"));
        // Passenger messages are stored with sender U and the passenger id 501 from the request.
        assertEquals(List.of("U:Ya salgo:501"), guardados(app));
    }

    @Test
    public void mensajeDeLaOperadoraSeNotificaOSeEmite() throws Exception {
        List<ShadowMediaPlayer> sonidos = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sonidos.add(shadow));
        Backend.central("mensaje", "idChofer", "1", "mensaje", "Pase por la base");
        Backend.esperar(10000, () -> guardados(app).size() == 1);
        // Operator messages are stored with sender O and an empty usu_id.
        assertEquals(List.of("O:Pase por la base:"), guardados(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // In the state left by sign-in, the message becomes notification 1 and nothing is
        // broadcast.
        assertEquals("Pase por la base", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        nm.cancel(1);
        // Under state 5, the same kind of message is broadcast instead, and no notification is
        // posted after the cancel above.
        sp.setLastEstado("5");
        Backend.central("mensaje", "idChofer", "1", "mensaje", "Cliente en puerta");
        assertEquals("Cliente en puerta", siguienteBroadcast("nuevo_mensaje_o").getStringExtra("mensaje"));
        assertEquals("O:Cliente en puerta:", guardados(app).get(1));
        assertNull(shadowOf(nm).getNotification(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the sounds end and are released
        // There is one player per message, and both have ended after the 2 s.
        assertEquals(2, sonidos.size());
        assertTrue(sonidos.stream().allMatch(s -> s.getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void otroInicioMientrasReconectaNoDuplicaLosEscuchas() throws Exception {
        // Disconnecting and then starting again while the socket is down must still leave exactly
        // one msgchofer listener.
        SocketIOImpl.socket.disconnect();
        Backend.esperar(10000, () -> !SocketIOImpl.socket.connected());
        servicio.startCommand(0, 2);
        assertEquals(1, SocketIOImpl.socket.listeners("msgchofer").size());
    }
}
