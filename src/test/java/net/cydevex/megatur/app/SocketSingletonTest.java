/*
 * Signs in taxista3, lets SocketSingleton connect, and waits until the socket id stored locally
 * matches the one the backend recorded for that driver. It then reconnects and waits until a
 * changed id is both stored and recorded. tearDown removes the listeners, disconnects, and nulls
 * the static instance by reflection.
 */
package net.cydevex.megatur.app;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Taxista;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SocketSingleton connects once and registers the driver's socket id. */
@RunWith(RobolectricTestRunner.class)
public class SocketSingletonTest {

    @After
    public void tearDown() throws Exception {
        SocketSingleton.mSocket.off();
        SocketSingleton.mSocket.disconnect();
        java.lang.reflect.Field instancia = SocketSingleton.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    @Test
    public void registraElSocket() throws Exception {
        Backend.preparar();
        Taxista sp = Backend.entrar("taxista3", "1234");
        SocketSingleton.get(RuntimeEnvironment.getApplication());
        // chofer(2) is the third driver of data.json, the entry matching taxista3.
        Backend.esperar(10000, () -> !sp.getSocketId().isEmpty()
                && sp.getSocketId().equals(Backend.chofer(2).getString("socketid")));
        // a new connection while the old id is still stored: the new one is stored and sent
        String viejo = sp.getSocketId();
        SocketSingleton.mSocket.disconnect().connect();
        Backend.esperar(10000, () -> !sp.getSocketId().equals(viejo)
                && sp.getSocketId().equals(Backend.chofer(2).getString("socketid")));
    }
}
