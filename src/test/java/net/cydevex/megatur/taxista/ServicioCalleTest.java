/*
 * Checks that opening the street-service screen reports driver state 3 to the server, saves 3 as
 * the last local state, and posts the state notification. That notification reads "Servicio de
 * calle" and reopens this same screen.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.NotiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The street service. */
@RunWith(RobolectricTestRunner.class)
public class ServicioCalleTest {

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
    }

    @Test
    public void avisaEstadoTresYNotifica() throws Exception {
        Taxista sp = Backend.entrar("taxista1", "1234");
        Activity calle = Robolectric.buildActivity(ServicioCalle.class).setup().get();
        // The state is sent in the background, so the test waits until the backend's first driver
        // shows 3 before reading the local copy.
        Backend.esperar(10000, () -> "3".equals(Backend.chofer(0).getString("estado")));
        assertEquals("3", sp.getLastEstado());
        Notification n = shadowOf((NotificationManager) calle.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotiManager.ID_ESTADO);
        assertEquals("Servicio de calle", shadowOf(n).getContentText());
        assertEquals(ServicioCalle.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
