/*
 * Starts SocketConnection for taxista2 and checks that the socket id it stores locally matches the
 * one the server holds. It then checks that destroy removes the msgchofer listener from the static
 * mSocket.
 */
package net.cydevex.megatur.service;

import static org.junit.Assert.assertFalse;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Taxista;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** SocketConnection registers the driver's socket id. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    private ServiceController<SocketConnection> servicio;

    @After
    public void tearDown() {
        // mSocket is static, so its listeners are cleared here before later tests use it.
        SocketConnection.mSocket.off();
        servicio.destroy();
    }

    @Test
    public void registraElSocket() throws Exception {
        Backend.preparar();
        Taxista sp = Backend.entrar("taxista2", "1234");
        servicio = Robolectric.buildService(SocketConnection.class).create().startCommand(0, 1);
        // taxista2 is the server's second driver, index 1; an empty id could equal an empty server
        // value, so the empty case is ruled out first.
        Backend.esperar(10000, () -> !sp.getSocketId().isEmpty()
                && sp.getSocketId().equals(Backend.chofer(1).getString("socketid")));
        servicio.destroy();
        assertFalse(SocketConnection.mSocket.hasListeners("msgchofer"));
    }
}
