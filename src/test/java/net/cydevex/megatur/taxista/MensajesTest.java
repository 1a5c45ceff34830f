/*
 * Drives the Mensajes chat screen against the fake Backend and the local MensajesDB. filas reads
 * the rows from the list adapter and guardados reads the operator thread from the database, both
 * as sender and text, so tests can compare screen and store line by line. The tests cover the
 * first load from the server when nothing is stored, sending and receiving, and keeping to the
 * stored thread when one exists. They also cover blank and offline sends and a send the server
 * drops.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.model.CustomMensaje;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Chat with the operator. */
@RunWith(RobolectricTestRunner.class)
public class MensajesTest {

    private Activity mensajes;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        Backend.entrar("taxista1", "1234");
    }

    /** The rows shown, as "C:" (driver) or "O:" (operator) and the text. */
    private List<String> filas() {
        ListAdapter a = ((ListView) mensajes.findViewById(R.id.lv_mensajes)).getAdapter();
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            CustomMensaje m = (CustomMensaje) a.getItem(i);
            // Type 0 is the driver's own message, shown as C, and any other type becomes O; the
            // text is trimmed before comparison.
            filas.add((m.getTipo() == 0 ? "C:" : "O:") + m.getMensaje().trim());
        }
        return filas;
    }

    private List<String> guardados() {
        List<String> filas = new ArrayList<>();
        try (Cursor c = new MensajesDB(mensajes).getMensajesConOperadora()) {
            while (c.moveToNext()) {
                // Column 1 holds the sender code and column 0 the text, giving rows such as
                // O:Buenos dias.
                filas.add(c.getString(1) + ":" + c.getString(0));
            }
        }
        return filas;
    }

    private void enviar(String texto) {
        ((EditText) mensajes.findViewById(R.id.et_mensaje)).setText(texto);
        mensajes.findViewById(R.id.iv_enviar).performClick();
    }

    @Test
    public void cargaDelServidorGuardaEnviaYRecibe() throws Exception {
        Backend.central("mensaje", "idChofer", "1", "mensaje", "Buenos dias");
        mensajes = Robolectric.buildActivity(Mensajes.class).setup().get();
        // The local store starts empty, so the screen loads the operator message from the server.
        Backend.esperar(10000, () -> filas().size() == 1);
        assertEquals(List.of("O:Buenos dias"), filas());
        assertEquals(List.of("O:Buenos dias"), guardados());

        enviar("Voy en camino");
        // Checked without waiting: the sent message is already in the list and the store before
        // the server answers.
        assertEquals(List.of("O:Buenos dias", "C:Voy en camino"), filas());
        assertEquals(List.of("O:Buenos dias", "C:Voy en camino"), guardados());
        Backend.esperar(10000, () -> Backend.chofer(0)
                .getJSONArray("mensajes").length() == 2);
        JSONArray servidor = Backend.chofer(0).getJSONArray("mensajes");
        assertEquals("Voy en camino", servidor.getJSONObject(1).getString("mensaje"));
        // The server keeps the driver's message second, with sender C.
        assertEquals("C", servidor.getJSONObject(1).getString("remite"));

        // A nuevo_mensaje_o broadcast, the action SocketIOService emits for operator messages,
        // appends a row to the open screen.
        mensajes.sendBroadcast(new Intent("nuevo_mensaje_o").putExtra("mensaje", "Recibido"));
        Backend.esperar(2000, () -> filas().size() == 3);
        assertEquals("O:Recibido", filas().get(2));
    }

    @Test
    public void muestraLoGuardadoSinIrAlServidor() throws Exception {
        MensajesDB db = new MensajesDB(RuntimeEnvironment.getApplication());
        db.insertMensaje("Guardado", "O", "");
        // A passenger row (sender U, user 501) is stored as well, and it must not appear in the
        // operator chat.
        db.insertMensaje("De un pasajero", "U", "501");
        Backend.central("mensaje", "idChofer", "1", "mensaje", "Solo en el servidor");
        mensajes = Robolectric.buildActivity(Mensajes.class).setup().get();
        // With rows already stored, the screen shows them and does not load the server's message.
        assertEquals(List.of("O:Guardado"), filas());
        // One second of real time plus an esperar give a background load a chance to arrive; the
        // list must stay the same.
        Thread.sleep(1000);
        Backend.esperar(1000, () -> true);
        assertEquals(List.of("O:Guardado"), filas());
    }

    @Test
    public void mensajeVacioYSinConexion() throws Exception {
        Backend.central("mensaje", "idChofer", "1", "mensaje", "Hola");
        mensajes = Robolectric.buildActivity(Mensajes.class).setup().get();
        Backend.esperar(10000, () -> filas().size() == 1);

        // Blank text counts as empty: three spaces give the Escriba su mensaje toast.
        enviar("   ");
        assertEquals("Escriba su mensaje", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) mensajes.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        enviar("Sin red");
        assertEquals("Verifique su conexión a Internet", ShadowToast.getTextOfLatestToast());
        // Without a network, nothing is added on the screen or in the store.
        assertEquals(List.of("O:Hola"), filas());
        assertEquals(List.of("O:Hola"), guardados());
    }

    @Test
    public void avisaCuandoElEnvioFalla() throws Exception {
        // The enviarMensaje endpoint fails at the network level for this test.
        Backend.central("falla", "ws", "ws_con_enviarMensaje.php", "modo", "red");
        // A stored message makes the screen skip the server load, so only the send meets the
        // failure.
        new MensajesDB(RuntimeEnvironment.getApplication()).insertMensaje("Hola", "O", "");
        mensajes = Robolectric.buildActivity(Mensajes.class).setup().get();
        enviar("No llega");
        Backend.esperar(10000, () -> "No se pudo enviar el mensaje".equals(ShadowToast.getTextOfLatestToast()));
    }
}
