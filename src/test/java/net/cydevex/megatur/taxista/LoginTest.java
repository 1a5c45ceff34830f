/*
 * Signs in through the Login screen by filling its two fields and pressing accept, against the
 * fake Backend. A good sign-in must store the driver's details, token and photo, start
 * SocketIOService and open MenuPrincipal while the screen finishes. The second test goes through
 * an empty field, a wrong password and a server answering 500.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.service.SocketIOService;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Activity login;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    private void entrar(String usuario, String clave) {
        ((EditText) login.findViewById(R.id.et_usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.et_contra)).setText(clave);
        login.findViewById(R.id.iv_aceptar).performClick();
    }

    @Test
    public void entraGuardaAlTaxistaYAbreElMenu() throws Exception {
        entrar("taxista1", "1234");
        // Login finishes itself once the answer is handled, so this signals that sign-in is done.
        Backend.esperar(10000, () -> login.isFinishing());

        Taxista sp = new Taxista(login);
        assertTrue(sp.isLogueado());
        assertEquals("1", sp.getLastEstado());
        assertEquals("1", sp.getIdchofer());
        assertEquals("Carlos", sp.getNombres());
        assertEquals(Backend.chofer(0).getString("token"), sp.getToken());
        // The photo is saved as fotoChofer.png and can be loaded back.
        assertNotNull(Main.cargarFoto(login, "fotoChofer.png"));
        assertEquals(SocketIOService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        Intent menu = shadowOf(login).getNextStartedActivity();
        assertEquals(MenuPrincipal.class.getName(), menu.getComponent().getClassName());
    }

    @Test
    public void camposVaciosClaveErradaYServidorEnError() throws Exception {
        entrar("taxista1", "");
        // No wait is needed: the empty-field toast appears right away, before any request.
        assertEquals("Debe completar ambos campos", ShadowToast.getTextOfLatestToast());

        entrar("taxista1", "mala");
        // The count includes the earlier empty-field toast, so 2 means the wrong-password toast
        // has appeared.
        Backend.esperar(10000, () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals(false, new Taxista(login).isLogueado());

        // The login endpoint answers 500 for the next attempt, and esperarAviso waits for the
        // notice that results.
        Backend.central("falla", "ws", "ws_con_login.php", "modo", "500");
        entrar("taxista1", "1234");
        Backend.esperarAviso();
    }
}
