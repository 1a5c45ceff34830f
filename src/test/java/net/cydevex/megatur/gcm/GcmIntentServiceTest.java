/*
 * Feeds push intents straight into GcmIntentService.onHandleIntent. For each mix of driver state,
 * remitter and Mensajes visibility, it checks whether a broadcast is sent or a notification is
 * posted under id 1. setUp marks a signed-in driver with id 1 and Mensajes hidden. push sets the
 * state, clears earlier broadcasts and returns only the broadcasts caused by that one message.
 */
package net.cydevex.megatur.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.Variables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Push messages, as the push host hands them to GcmIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private Application app;
    private Taxista sp;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // The flag is static, so it is reset here to keep one test's value from leaking into the
        // next.
        Variables.act_mensajes_visible = false;
        app = RuntimeEnvironment.getApplication();
        sp = new Taxista(app);
        sp.setLogueado(true);
        sp.setIdchofer("1");
    }

    private List<Intent> push(String estado, String action, String remite, String mensaje) {
        sp.setLastEstado(estado);
        shadowOf(app).clearBroadcastIntents();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("action", action).putExtra("remite", remite).putExtra("mensaje", mensaje);
        // Calls onHandleIntent directly on the created service, so the message is processed
        // synchronously on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().get().onHandleIntent(push);
        return shadowOf(app).getBroadcastIntents();
    }

    private Notification notificacion() {
        // Operator notifications are expected under id 1; null means none was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void operadoraSeNotificaOSeEmiteSegunEstadoYPantalla() {
        // State 1, operator remitter, Mensajes hidden: a notification is posted and nothing is
        // broadcast.
        assertTrue(push("1", "nuevo_mensaje", "O", "Acerquese al centro").isEmpty());
        assertEquals("Acerquese al centro", shadowOf(notificacion()).getContentText());
        assertEquals("Operadora", shadowOf(notificacion()).getContentTitle());

        // With Mensajes visible, the same message is broadcast as nuevo_mensaje_o with its text
        // instead.
        Variables.act_mensajes_visible = true;
        List<Intent> emitidos = push("1", "nuevo_mensaje", "O", "Visible");
        assertEquals(1, emitidos.size());
        assertEquals("nuevo_mensaje_o", emitidos.get(0).getAction());
        assertEquals("Visible", emitidos.get(0).getStringExtra("mensaje"));

        Variables.act_mensajes_visible = false;
        // States 2, 5 and 7 broadcast even with Mensajes hidden. The notification still shows the
        // first text, which proves no new one was posted for them.
        for (String estado : new String[] {"2", "5", "7"}) {
            emitidos = push(estado, "nuevo_mensaje", "O", "En servicio " + estado);
            assertEquals(1, emitidos.size());
            assertEquals("nuevo_mensaje_o", emitidos.get(0).getAction());
            assertEquals("Acerquese al centro", shadowOf(notificacion()).getContentText());
        }
    }

    @Test
    public void pasajeroSoloEnServicio() {
        // In state 5 a passenger message is broadcast as nuevo_mensaje_u and carries its text.
        List<Intent> emitidos = push("5", "nuevo_mensaje", "U", "Ya salgo");
        assertEquals(1, emitidos.size());
        assertEquals("nuevo_mensaje_u", emitidos.get(0).getAction());
        assertEquals("Ya salgo", emitidos.get(0).getStringExtra("mensaje"));

        // In state 1 a passenger message is dropped: no broadcast and no notification.
        assertTrue(push("1", "nuevo_mensaje", "U", "Tarde").isEmpty());
        assertNull(notificacion());
    }

    @Test
    public void seDescartaSinSesionUOtraAccion() {
        Variables.act_mensajes_visible = true;
        // An unknown action, or remitter X, is dropped even though a visible Mensajes would
        // otherwise get a broadcast.
        assertTrue(push("1", "otra_cosa", "O", "x").isEmpty());
        assertTrue(push("1", "nuevo_mensaje", "X", "x").isEmpty());

        sp.setLogueado(false);
        // Once signed out, messages are dropped both in state 5 and in state 1 with Mensajes
        // hidden, so no notification ever appears.
        assertTrue(push("5", "nuevo_mensaje", "O", "x").isEmpty());
        Variables.act_mensajes_visible = false;
        assertTrue(push("1", "nuevo_mensaje", "O", "x").isEmpty());
        assertNull(notificacion());
    }
}
