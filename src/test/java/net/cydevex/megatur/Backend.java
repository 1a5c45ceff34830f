package net.cydevex.megatur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.cydevex.megatur.sp.Taxista;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: starts stubs/backend/run once per test JVM when 127.0.0.1:9001 does not answer,
 * plays the operator and the passenger through /central, and waits on the main looper.
 */
public final class Backend {

    private static Process proceso;

    private Backend() {
    }

    /** Starts the backend if needed, resets its state and does the device's part for MediaPlayer. */
    public static void preparar() throws Exception {
        if (!escuchando()) {
            arrancar();
        }
        central("reset");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
    }

    private static boolean escuchando() {
        try (Socket s = new Socket("127.0.0.1", 9001)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static synchronized void arrancar() throws Exception {
        if (proceso != null && proceso.isAlive()) {
            return;
        }
        proceso = new ProcessBuilder("bash", "stubs/backend/run").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> proceso.destroy()));
        BufferedReader out = new BufferedReader(new InputStreamReader(proceso.getInputStream()));
        String linea;
        while ((linea = out.readLine()) != null && !linea.contains("listening")) {
            System.out.println("backend: " + linea);
        }
        if (linea == null) {
            throw new IllegalStateException("the backend stand-in did not start");
        }
        new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /** POST to /central/&lt;ruta&gt; with pairs of names and values; the answer as JSON. */
    public static JSONObject central(String ruta, String... pares) throws Exception {
        return post("central/" + ruta, pares);
    }

    /** POST to the web service &lt;archivo&gt;, as the app would; the answer as JSON. */
    public static JSONObject ws(String archivo, String... pares) throws Exception {
        return post("ws/" + archivo, pares);
    }

    private static JSONObject post(String ruta, String... pares) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pares.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pares[i]).append('=')
                    .append(URLEncoder.encode(pares[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/" + ruta).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(leer(c.getInputStream()));
    }

    public static JSONObject estado() throws Exception {
        return new JSONObject(leer(new URL("http://127.0.0.1/central/estado").openStream()));
    }

    /** The i-th driver of data.json as /central/estado shows it. */
    public static JSONObject chofer(int i) throws Exception {
        return estado().getJSONArray("choferes").getJSONObject(i);
    }

    private static String leer(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the driver in at the backend and stores what Login stores. */
    public static Taxista entrar(String usuario, String clave) throws Exception {
        JSONObject j = ws("ws_con_login.php", "user", usuario, "pass", clave, "deviceToken", "");
        Context ctx = RuntimeEnvironment.getApplication();
        Taxista sp = new Taxista(ctx);
        sp.setIdsesion(j.getString("idSesion"));
        sp.setIdchofer(j.getString("idChofer"));
        sp.setToken(j.getString("token"));
        sp.setNombres(j.getString("nombre"));
        sp.setApellidos(j.getString("apellidos"));
        sp.setRanking(j.getString("ranking"));
        sp.setNroCalif(j.getString("nroCalif"));
        sp.setPlaca(j.getString("placa"));
        sp.setLastEstado("1");
        sp.setLogueado(true);
        return sp;
    }

    /** Runs the main looper for the given time while the web service ws answers HTTP 500, then resets the backend. */
    public static void fallarDurante(String ws, Duration tiempo) throws Exception {
        central("falla", "ws", ws, "modo", "500");
        shadowOf(Looper.getMainLooper()).idleFor(tiempo);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        central("reset");
    }

    /** Waits for a dialog that is no progress dialog (RestClient's "no answer") while no progress dialog shows. */
    public static void esperarAviso() throws Exception {
        esperar(10000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                throw new AssertionError("a progress dialog still shows");
            }
        }
    }

    /** Idles the main looper until the condition holds, for at most the given milliseconds. */
    public static void esperar(long ms, Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) {
                return;
            }
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("condition not met within " + ms + " ms");
            }
            Thread.sleep(50);
        }
    }
}
