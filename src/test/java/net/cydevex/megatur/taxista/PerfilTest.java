/*
 * Drives the driver profile screen against the Backend helper. The screen shows the logged-in
 * driver's data and photo. Its logout button stops the session services, clears the session and
 * the local data, and returns to Login. setUp logs in as taxista1, then fills the vehicle fields
 * and stores a photo, a current service id and two chat messages, so logout has something to
 * clear. Two more cases check that a server error or a missing network leaves the session in
 * place.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import net.cydevex.megatur.Backend;
import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.service.ConsultaServicio;
import net.cydevex.megatur.service.Geolocation;
import net.cydevex.megatur.service.ObtenerRanking;
import net.cydevex.megatur.service.SocketIOService;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile and the sign out. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    /**
     * Session preferences returned by the login in setUp; the tests read them after logout to see
     * what was cleared and what was kept.
     */
    private Taxista sp;

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
        Context ctx = RuntimeEnvironment.getApplication();
        sp = Backend.entrar("taxista1", "1234");
        sp.setMarca("Toyota");
        sp.setModelo("Yaris");
        sp.setColor("Blanco");
        sp.setNroMovil("12");
        sp.setPushtoken("push-1");
        // An 8x8 bitmap is stored as the profile photo; the test only checks that the photo view
        // ends up holding a bitmap.
        Main.saveImageToInternalStorage(ctx, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        new Servicio(ctx).setIdServicio("1001");
        MensajesDB db = new MensajesDB(ctx);
        // One row per chat: an "O" message with no user and a "U" message for user 501. The logout
        // check sums both query counts to zero, so it covers both.
        db.insertMensaje("Hola", "O", "");
        db.insertMensaje("Ya salgo", "U", "501");
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void muestraLosDatosYCierraLaSesion() throws Exception {
        Activity perfil = Robolectric.buildActivity(Perfil.class).setup().get();
        // Names and surnames are compared as one string joined by a space.
        assertEquals("Carlos Rojas Vega", texto(perfil, R.id.tv_nombres) + " " + texto(perfil, R.id.tv_apellidos));
        assertEquals("Toyota, Yaris, Blanco", texto(perfil, R.id.tv_unidadmovil));
        assertEquals("ABC-123", texto(perfil, R.id.tv_placa));
        // The rating count and average are shown as text, and the RatingBar must show the same 4.5
        // within 0.01.
        assertEquals("28", texto(perfil, R.id.tv_nrocalificaciones));
        assertEquals("4.5", texto(perfil, R.id.tv_nro));
        assertEquals(4.5f, ((RatingBar) perfil.findViewById(R.id.rb_calificacion)).getRating(), 0.01f);
        assertEquals("12", texto(perfil, R.id.tv_nromovil));
        assertNotNull(((BitmapDrawable) ((ImageView) perfil.findViewById(R.id.civ_foto)).getDrawable()).getBitmap());

        perfil.findViewById(R.id.iv_logout).performClick();
        // getNextStoppedService takes services off a queue in stop order, so logout must stop
        // these four services in exactly this order.
        for (Class<?> c : new Class<?>[] {Geolocation.class, ConsultaServicio.class, ObtenerRanking.class, SocketIOService.class}) {
            assertEquals(c.getName(), shadowOf(perfil).getNextStoppedService().getComponent().getClassName());
        }
        // Logout completes in the background; the activity finishing marks that the server
        // answered and the local clean-up ran.
        Backend.esperar(10000, () -> perfil.isFinishing());
        assertEquals("", Backend.chofer(0).getString("token"));
        assertFalse(sp.isLogueado());
        assertEquals("", sp.getIdchofer());
        // The push token survives logout, while the driver id and the logged-in flag are cleared.
        assertEquals("push-1", sp.getPushtoken());
        assertEquals("", new Servicio(perfil).getIdServicio());
        MensajesDB db = new MensajesDB(perfil);
        assertEquals(0, db.getMensajesConOperadora().getCount() + db.getMensajesConUsuario().getCount());
        assertEquals(Login.class.getName(), shadowOf(perfil).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void siElServidorFallaAvisaYNoSeQuedaEsperando() throws Exception {
        // Makes the cerrarSesion web service answer with an error 500 for this test only.
        Backend.central("falla", "ws", "ws_con_cerrarSesion.php", "modo", "500");
        Activity perfil = Robolectric.buildActivity(Perfil.class).setup().get();
        perfil.findViewById(R.id.iv_logout).performClick();
        // After the notice the driver must still be logged in and the profile must still be open.
        Backend.esperarAviso();
        assertTrue(sp.isLogueado());
        assertFalse(perfil.isFinishing());
    }

    @Test
    public void sinConexionNoCierraLaSesion() throws Exception {
        Activity perfil = Robolectric.buildActivity(Perfil.class).setup().get();
        // With no active network, the click must stop at the toast without reaching the server, so
        // the backend's stored token stays non-empty.
        shadowOf((ConnectivityManager) perfil.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        perfil.findViewById(R.id.iv_logout).performClick();
        assertEquals("Verifique su conexión a Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(sp.isLogueado());
        assertFalse(Backend.chofer(0).getString("token").isEmpty());
    }
}
