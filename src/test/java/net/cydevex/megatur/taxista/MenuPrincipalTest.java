/*
 * Checks that the main menu, once set up, starts the Geolocation service and then the
 * ConsultaServicio service, and that each of its six buttons opens its own screen while the menu
 * finishes. A new menu is built for every button, so each click is checked against an empty queue
 * of started activities and a menu that is not yet finishing.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.cydevex.megatur.service.ConsultaServicio;
import net.cydevex.megatur.service.Geolocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The menu starts the session services and opens each screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuPrincipalTest {

    @Test
    public void iniciaLosServiciosYAbreCadaPantalla() {
        Activity menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        // getNextStartedService takes services off a queue in start order, so these two lines
        // require Geolocation to start before ConsultaServicio.
        assertEquals(Geolocation.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());
        assertEquals(ConsultaServicio.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());

        // The two arrays are paired by index, so botones[i] must open pantallas[i]; a new button
        // needs its screen added at the same position.
        int[] botones = {R.id.btn_disponible, R.id.btn_servicio_calle, R.id.btn_perfil, R.id.btn_historial, R.id.btn_mensajes, R.id.btn_zonas};
        Class<?>[] pantallas = {Disponible.class, ServicioCalle.class, Perfil.class, Historial.class, Mensajes.class, Zonas.class};
        for (int i = 0; i < botones.length; i++) {
            menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
            menu.findViewById(botones[i]).performClick();
            Intent abierta = shadowOf(menu).getNextStartedActivity();
            assertEquals(pantallas[i].getName(), abierta.getComponent().getClassName());
            assertTrue(menu.isFinishing());
        }
    }
}
