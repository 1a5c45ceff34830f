// Stand-in for the app's dispatch backend, written for tests and runs (stubs/backend, see the README's stand-ins section).
// Not the real service: the web services over http and https and the socket.io server, on 127.0.0.1.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

/**
 * Starts the three listeners: http (default 80), https (443) and socket.io (9001), all on 127.0.0.1.
 * Argument: the folder holding data.json, fotos/ and keystore.p12 (default: the working directory).
 * Ports can be moved with -Dbackend.http, -Dbackend.https, -Dbackend.socket; -Dbackend.quiet=true drops the request log.
 */
public final class Backend {

    static final String CLAVE = "changeit";

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        Path casa = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath();
        Despacho despacho = new Despacho(casa.resolve("data.json"));
        boolean callado = Boolean.getBoolean("backend.quiet");
        try {
            arrancar(casa, despacho, callado);
        } catch (Throwable t) {
            System.err.println("backend: cannot start: " + t);
            System.exit(1);
        }
    }

    static void arrancar(Path casa, Despacho despacho, boolean callado) throws Exception {
        ExecutorService hilos = Executors.newCachedThreadPool();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.http", 80)), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.https", 443)), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl(casa.resolve("keystore.p12"))));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", x -> atender(x, casa, despacho, callado));
            s.setExecutor(hilos);
        }

        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(Integer.getInteger("backend.socket", 9001));
        cfg.getSocketConfig().setReuseAddress(true);   // a restart must not wait for old connections to time out
        SocketIOServer io = new SocketIOServer(cfg);
        despacho.aviso = (socketid, evento, datos) -> {
            SocketIOClient c = socketid.isEmpty() ? null : io.getClient(UUID.fromString(socketid));
            if (c == null || !c.isChannelOpen()) return false;
            c.sendEvent(evento, datos.toMap());
            if (!callado) System.out.println("socket -> " + evento + " " + datos);
            return true;
        };
        io.addConnectListener(c -> c.sendEvent("socketid", Map.of("socketid", c.getSessionId().toString())));
        io.addDisconnectListener(c -> despacho.desvincular(c.getSessionId().toString()));
        io.addEventListener("saveme", Map.class, (c, datos, ack) -> {
            despacho.vincular(texto(datos, "cho_id"), c.getSessionId().toString());
            if (!callado) System.out.println("socket <- saveme " + datos);
        });
        io.addEventListener("verify_me", Map.class, (c, datos, ack) -> {
            String real = c.getSessionId().toString();
            despacho.vincular(texto(datos, "cho_id"), real);
            if (!real.equals(texto(datos, "socketid"))) c.sendEvent("update_socketid", Map.of("socketid", real));
        });
        io.addEventListener("aceptar_solicitud", Map.class, (c, datos, ack) -> {
            Map<String, String> p = new HashMap<>();
            p.put("idChofer", texto(datos, "cho_id"));
            p.put("latitud", texto(datos, "latitud"));
            p.put("longitud", texto(datos, "longitud"));
            p.put("estado", "2");   // the app sends estado "2": this event is the accept
            JSONObject r = despacho.cambiarEstado(p);
            if (!callado) System.out.println("socket <- aceptar_solicitud " + datos + " => " + r);
        });

        http.start();
        https.start();
        try {
            io.start();
        } catch (Throwable t) {
            http.stop(0);
            https.stop(0);
            throw t;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {   // SIGTERM: the exit closes the socket.io port
            http.stop(0);
            https.stop(0);
        }));
        System.out.println("backend listening: http://127.0.0.1:" + http.getAddress().getPort()
                + " https://127.0.0.1:" + https.getAddress().getPort() + " socket.io 127.0.0.1:" + cfg.getPort());
    }

    /** One request: /central/&lt;name&gt;, .../fotos/&lt;file&gt;, else the web service named by the last segment. */
    static void atender(HttpExchange x, Path casa, Despacho despacho, boolean callado) throws IOException {
        int codigo = 200;
        byte[] cuerpo;
        String tipo = "application/json; charset=utf-8";
        try (x) {
            String ruta = x.getRequestURI().getPath();
            String[] partes = ruta.split("/");
            String archivo = partes.length == 0 ? "" : partes[partes.length - 1];
            String carpeta = partes.length < 2 ? "" : partes[partes.length - 2];
            Map<String, String> p = new HashMap<>();
            leerForm(x.getRequestURI().getRawQuery(), p);
            try (InputStream in = x.getRequestBody()) {
                leerForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
            Path foto = casa.resolve("fotos").resolve(archivo);
            String falla = ruta.startsWith("/central/") ? null : despacho.falla(archivo);
            if (carpeta.equals("fotos") && archivo.matches("[\\w.-]+") && !archivo.startsWith(".") && Files.isRegularFile(foto)) {
                cuerpo = Files.readAllBytes(foto);
                tipo = archivo.endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (falla != null) {
                if (falla.equals("red")) {
                    throw new IOException("connection dropped: " + ruta);   // closed with no answer
                }
                codigo = 500;
                tipo = "text/html; charset=utf-8";
                cuerpo = "<html><body>Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
            } else {
                Object r;
                try {
                    r = ruta.startsWith("/central/") ? despacho.central(archivo, p) : despacho.ws(archivo, p);
                } catch (Exception e) {
                    r = Despacho.res(false, "Error: " + e);
                    codigo = 500;
                }
                if (r == null) {
                    r = Despacho.res(false, "No existe: " + ruta);
                    codigo = 404;
                }
                cuerpo = r.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (!callado) {   // one short line per request
                String linea = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + ruta + " " + p + " -> "
                        + codigo + " " + (tipo.startsWith("image") ? tipo : new String(cuerpo, StandardCharsets.UTF_8));
                System.out.println(linea.length() > 200 ? linea.substring(0, 200) + " ..." : linea);
            }
            x.getResponseHeaders().set("Content-Type", tipo);
            x.sendResponseHeaders(codigo, cuerpo.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(cuerpo);
            }
        }
    }

    /** Adds the fields of a query string or an application/x-www-form-urlencoded body (UTF-8). */
    static void leerForm(String texto, Map<String, String> p) {
        if (texto == null || texto.isBlank()) return;
        for (String par : texto.trim().split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8);
                p.put(k, i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
    }

    static String texto(Map<?, ?> datos, String k) {
        Object o = datos == null ? null : datos.get(k);
        return o == null ? "" : o.toString();
    }

    static SSLContext ssl(Path almacen) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(almacen)) {
            ks.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAVE.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
