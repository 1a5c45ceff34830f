/*
 * Runs ObtenerRanking for driver 2 and waits until it has replaced the stored rating and rating
 * count with the server's values.
 */
package net.cydevex.megatur.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.sp.Taxista;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rating refresh. */
@RunWith(RobolectricTestRunner.class)
public class ObtenerRankingTest {

    @Test
    public void guardaRankingYCalificaciones() throws Exception {
        Backend.preparar();
        Taxista sp = new Taxista(RuntimeEnvironment.getApplication());
        sp.setIdchofer("2");
        // These starting values differ from the expected 4.8 and 51, so the wait only passes once
        // the service has written new ones.
        sp.setRanking("1");
        sp.setNroCalif("0");
        Robolectric.buildService(ObtenerRanking.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Backend.esperar(10000, () -> sp.getRanking().equals("4.8") && sp.getNroCalif().equals("51"));
    }
}
