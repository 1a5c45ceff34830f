/*
 * Checks the zones list, which shows free, occupied and total vehicles for each zone based on the
 * drivers' positions and states. With nothing to show, a no-data label appears in place of the
 * list. If the zones web service fails, a notice is expected.
 */
package net.cydevex.megatur.taxista;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.cydevex.megatur.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Zones with available, occupied and total vehicles. */
@RunWith(RobolectricTestRunner.class)
public class ZonasTest {

    @Before
    public void setUp() throws Exception {
        Backend.preparar();
    }

    /**
     * Renders row i through the adapter and returns its zone name, free, occupied and total counts
     * as text, in that order.
     */
    private static String[] fila(ListView lista, int i) {
        View v = lista.getAdapter().getView(i, null, lista);
        int[] ids = {R.id.tv_zona, R.id.tv_dispo, R.id.tv_ocu, R.id.tv_total};
        String[] textos = new String[ids.length];
        for (int k = 0; k < ids.length; k++) {
            textos[k] = ((TextView) v.findViewById(ids[k])).getText().toString();
        }
        return textos;
    }

    @Test
    public void muestraLibresOcupadosYTotalPorZona() throws Exception {
        // Three drivers: 1 and 2 close together, and 3 further north. Driver 2 is then set to
        // state 3, which the list counts as occupied.
        String[][] choferes = {{"1", "-12.0464", "-77.0428"}, {"2", "-12.0470", "-77.0430"}, {"3", "-11.99", "-77.06"}};
        for (String[] c : choferes) {
            Backend.entrar("taxista" + c[0], "1234");
            Backend.ws("ws_con_actualizarCoordenadas.php", "idChofer", c[0], "latitud", c[1], "longitud", c[2]);
        }
        Backend.ws("ws_con_cambiarEstadoServicio.php", "idChofer", "2", "estado", "3");

        Activity zonas = Robolectric.buildActivity(Zonas.class).setup().get();
        ListView lista = zonas.findViewById(R.id.lv_lista);
        // The list loads in the background, so the test waits until the adapter holds four rows
        // before reading the first three.
        Backend.esperar(10000, () -> lista.getAdapter().getCount() == 4);
        // Centro holds drivers 1 and 2, one free and one occupied, for a total of 2. Norte holds
        // driver 3, free. Sur holds none.
        assertEquals("Centro 1 1 2", String.join(" ", fila(lista, 0)));
        assertEquals("Norte 1 0 1", String.join(" ", fila(lista, 1)));
        assertEquals("Sur 0 0 0", String.join(" ", fila(lista, 2)));
        assertEquals(View.GONE, zonas.findViewById(R.id.tv_nohay).getVisibility());
    }

    @Test
    public void sinUnidadesMuestraNoHay() throws Exception {
        Activity zonas = Robolectric.buildActivity(Zonas.class).setup().get();
        View noHay = zonas.findViewById(R.id.tv_nohay);
        // With no drivers logged in, the no-data label appears and the list is hidden.
        Backend.esperar(10000, () -> noHay.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, zonas.findViewById(R.id.lv_lista).getVisibility());
    }

    @Test
    public void siElServidorFallaAvisaYNoSeQuedaEsperando() throws Exception {
        // Makes the zones web service answer 500; the screen must still end in a notice.
        Backend.central("falla", "ws", "ws_con_zonas.php", "modo", "500");
        Robolectric.buildActivity(Zonas.class).setup();
        Backend.esperarAviso();
    }
}
