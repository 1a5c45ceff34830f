// Stand-in for the app's dispatch backend, written for tests and runs (stubs/backend, see the README's stand-ins section).
// Not the real service: every answer is computed from the state held here, loaded from data.json.
package backend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** The dispatch state (drivers, passengers, zones, services, messages) and the rules of each web service. */
final class Despacho {

    /** Pushes an event to the socket.io connection a driver is bound to; false when there is none. */
    interface Aviso {
        boolean emitir(String socketid, String evento, JSONObject datos);
    }

    static final String[] PERFIL = {"nombre", "apellidos", "nro_movil", "ranking", "nroCalif", "marca", "modelo",
            "color", "placa", "foto"};
    static final String[] DETALLE = {"origen", "origenRef", "origenLat", "origenLon", "destino", "destinoLat",
            "destinoLon", "costo", "usuario", "idUsuario", "celular", "tipo", "desde"};
    static final List<String> OCUPADOS = List.of("2", "3", "5", "7");
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Chofer {
        final String id;
        final JSONObject datos;
        String token = "", idSesion = "", deviceToken = "", socketid = "", estado = "1", zona = "0";
        Double lat, lon;
        long turno;                 // place in the zone's queue: set on entering a zone or becoming available
        Integer oferta, servicio;   // request offered and not yet accepted; service in progress
        final List<JSONObject> mensajes = new ArrayList<>();   // operator conversation: remite "C" or "O"

        Chofer(JSONObject datos) {
            this.datos = datos;
            this.id = datos.optString("id");
        }

        String dato(String k) {
            return datos.optString(k, "");
        }

        boolean conectado() {
            return !token.isEmpty();
        }
    }

    static final class Servicio {
        final int id;
        final JSONObject datos;     // the request as the operator gave it (DETALLE fields and reserva)
        String idChofer = "", estado = "ofrecido", fechaHora = "", pago = "", nota = "";
        boolean cancelado, pagado;
        final List<JSONObject> mensajes = new ArrayList<>();   // passenger conversation: remite "C" or "U"

        Servicio(int id, JSONObject datos) {
            this.id = id;
            this.datos = datos;
        }

        String dato(String k) {
            return datos.optString(k, "");
        }
    }

    record Zona(String id, String nombre, double lat, double lon, double radio) {}

    private final Path archivo;
    private final AtomicInteger sesiones = new AtomicInteger(), numeros = new AtomicInteger(1000);
    private long turnos;
    private final Map<String, Chofer> choferes = new LinkedHashMap<>();
    private final Map<String, JSONObject> pasajeros = new LinkedHashMap<>();
    private final List<Zona> zonas = new ArrayList<>();
    private final Map<Integer, Servicio> servicios = new LinkedHashMap<>();
    private final Map<String, String> fallas = new LinkedHashMap<>();   // /central/falla: web service -> how it fails
    Aviso aviso = (s, e, d) -> false;

    Despacho(Path archivo) throws Exception {
        this.archivo = archivo;
        cargar();
    }

    /** (Re)loads the data file; socket bindings survive, session and service numbers keep counting. */
    synchronized void cargar() throws Exception {
        JSONObject data = new JSONObject(Files.readString(archivo));
        Map<String, String> enlaces = new LinkedHashMap<>();
        choferes.values().forEach(c -> enlaces.put(c.id, c.socketid));
        choferes.clear();
        pasajeros.clear();
        zonas.clear();
        servicios.clear();
        for (Object o : data.getJSONArray("choferes")) {
            Chofer c = new Chofer((JSONObject) o);
            c.socketid = enlaces.getOrDefault(c.id, "");
            choferes.put(c.id, c);
        }
        for (Object o : data.getJSONArray("pasajeros")) {
            pasajeros.put(((JSONObject) o).optString("id"), (JSONObject) o);
        }
        for (Object o : data.getJSONArray("zonas")) {
            JSONObject z = (JSONObject) o;
            zonas.add(new Zona(z.optString("id"), z.getString("nombre"), z.getDouble("lat"), z.getDouble("lon"),
                    z.getDouble("radio")));
        }
    }

    /** How the web service fails until the next reset ("red" or another mode of /central/falla), or null. */
    synchronized String falla(String archivo) {
        return fallas.get(archivo);
    }

    // ------------------------------------------------------------------ web services of the app

    /** Answers the web service named by the file name, or null when there is no such service. */
    synchronized Object ws(String archivo, Map<String, String> p) {
        switch (archivo) {
            case "ws_con_login.php": return login(p);
            case "ws_con_verificarSesion.php": {
                Chofer c = chofer(p);
                return res(c != null && c.conectado() && c.token.equals(v(p, "token")), "");
            }
            case "ws_con_cerrarSesion.php": return cerrarSesion(p);
            case "ws_con_actualizarCoordenadas.php": return actualizarCoordenadas(p);
            case "ws_con_obtenerRanking.php": {
                Chofer c = chofer(p);
                return c == null ? res(false, "Chofer desconocido").put("ranking", "").put("nroCalif", "")
                        : res(true, "").put("ranking", c.dato("ranking")).put("nroCalif", c.dato("nroCalif"));
            }
            case "ws_con_zonas.php": return zonas();
            case "ws_con_cambiarEstadoServicio.php": return cambiarEstado(p);
            case "ws_con_siHaySolicitud.php": return siHaySolicitud(p);
            case "ws_con_siUsuarioCancelo.php": {
                Servicio s = servicio(v(p, "idServicio"));
                return res(s != null && s.cancelado, "");
            }
            case "ws_con_detalleServicio.php": return detalle(p);
            case "ws_con_registrarPago.php": return registrarPago(p);
            case "ws_con_historialServicios.php": return historialServicios(p);
            case "ws_con_historialMensajes.php": {
                Chofer c = chofer(p);
                return c == null ? new JSONArray() : new JSONArray(c.mensajes);
            }
            case "ws_con_enviarMensaje.php": {
                Chofer c = chofer(p);
                if (c == null || v(p, "mensaje").isEmpty()) return res(false, "Chofer o mensaje vacío");
                c.mensajes.add(mensaje(v(p, "mensaje"), "C"));
                return res(true, "");
            }
            case "ws_con_enviarMensajeUsuario.php": return enviarMensajeUsuario(p);
            default: return null;
        }
    }

    private JSONObject login(Map<String, String> p) {
        Chofer c = choferes.values().stream()
                .filter(x -> x.dato("user").equals(v(p, "user")) && x.dato("pass").equals(v(p, "pass")))
                .findFirst().orElse(null);
        if (c == null || v(p, "user").isEmpty()) return res(false, "Usuario o contraseña incorrectos");
        c.token = UUID.randomUUID().toString().replace("-", "");   // an older token stops being valid
        c.idSesion = String.valueOf(sesiones.incrementAndGet());
        c.deviceToken = v(p, "deviceToken");
        ponerEstado(c, "1");
        JSONObject r = res(true, "").put("idSesion", c.idSesion).put("idChofer", c.id).put("token", c.token);
        for (String k : PERFIL) r.put(k, c.dato(k));
        return r;
    }

    private JSONObject cerrarSesion(Map<String, String> p) {
        Chofer c = chofer(p);
        if (c == null) return res(false, "Chofer desconocido");
        if (c.token.equals(v(p, "token"))) {   // a stale token cannot end a newer session
            c.token = "";
            c.idSesion = "";
        }
        return res(true, "");
    }

    private JSONObject actualizarCoordenadas(Map<String, String> p) {
        Chofer c = chofer(p);
        if (c == null) return res(false, "Chofer desconocido");
        if (!posicion(c, p)) return res(false, "Coordenadas no válidas");
        Zona z = zona(c.zona);
        List<Chofer> cola = cola(c.zona);
        return res(true, "").put("zona", c.zona).put("zona_nombre", z == null ? "--" : z.nombre())
                .put("cantidad", String.valueOf(cola.size()))
                .put("posicion", String.valueOf(cola.indexOf(c) + 1));
    }

    /** zona, zona_nombre, disponibles (state 1), ocupados (states 2, 3, 5, 7) and total of each zone. */
    private JSONArray conteo() {
        JSONArray lista = new JSONArray();
        for (Zona z : zonas) {
            int disponibles = 0, ocupados = 0;
            for (Chofer c : choferes.values()) {
                if (!c.conectado() || !c.zona.equals(z.id())) continue;
                if (c.estado.equals("1")) disponibles++;
                else if (OCUPADOS.contains(c.estado)) ocupados++;
            }
            lista.put(new JSONObject().put("zona", z.id()).put("zona_nombre", z.nombre())
                    .put("disponibles", String.valueOf(disponibles)).put("ocupados", String.valueOf(ocupados))
                    .put("total", String.valueOf(disponibles + ocupados)));
        }
        return lista;
    }

    private JSONObject zonas() {
        JSONArray lista = conteo();
        boolean alguno = lista.toList().stream().anyMatch(z -> !"0".equals(((Map<?, ?>) z).get("total")));
        return res(alguno, alguno ? "" : "No hay unidades en las zonas").put("zonas", alguno ? lista : new JSONArray());
    }

    /** ws_con_cambiarEstadoServicio.php, and aceptar_solicitud of the socket. */
    synchronized JSONObject cambiarEstado(Map<String, String> p) {
        Chofer c = chofer(p);
        if (c == null) return res(false, "Chofer desconocido");
        String e = v(p, "estado");
        if (!e.matches("[1-7]")) return res(false, "Estado no válido");
        posicion(c, p);
        Servicio s = c.servicio == null ? null : servicios.get(c.servicio);
        switch (e) {
            case "2": return aceptar(c);
            case "3":   // street service, or the driver let an offer run out: the offer goes back to the central
                Servicio o = ofrecida(c);
                if (o != null) liberar(o);
                c.oferta = null;
                break;
            case "7":
            case "5":
                if (s != null) s.estado = e.equals("7") ? "en_sitio" : "a_bordo";
                break;
            case "6":
                if (s != null) {
                    s.estado = "finalizado";
                    s.fechaHora = LocalDateTime.now().format(FECHA);
                }
                c.servicio = null;
                break;
            default:
                break;
        }
        ponerEstado(c, e);
        return res(true, "").put("estado", e);
    }

    private JSONObject aceptar(Chofer c) {
        Servicio s = c.oferta == null ? null : servicios.get(c.oferta);
        Servicio actual = c.servicio == null ? null : servicios.get(c.servicio);
        if (s == null && actual != null && actual.estado.equals("aceptado"))   // the same accept, twice
            return res(true, "").put("idServicio", String.valueOf(actual.id));
        c.oferta = null;
        if (s == null) return res(false, "No hay ninguna solicitud pendiente");
        if (s.cancelado) return res(false, "El usuario canceló el servicio");
        if (!s.idChofer.equals(c.id) || !s.estado.equals("ofrecido"))
            return res(false, "El servicio ya fue tomado por otra unidad");
        s.estado = "aceptado";
        c.servicio = s.id;
        ponerEstado(c, "2");
        return res(true, "").put("idServicio", String.valueOf(s.id));
    }

    private JSONObject siHaySolicitud(Map<String, String> p) {
        Chofer c = chofer(p);
        Servicio s = c == null ? null : ofrecida(c);
        boolean hay = s != null;
        return res(hay, "").put("idServicio", hay ? String.valueOf(s.id) : "").put("reserva", hay ? s.dato("reserva") : "");
    }

    private JSONObject detalle(Map<String, String> p) {
        Servicio s = servicio(v(p, "idServicio"));
        JSONObject r = res(s != null, s == null ? "Servicio no encontrado" : "");
        for (String k : DETALLE) r.put(k, s == null ? "" : s.dato(k));
        return r.put("idServicio", s == null ? "" : String.valueOf(s.id)).put("reserva", s == null ? "" : s.dato("reserva"));
    }

    private JSONObject registrarPago(Map<String, String> p) {
        Servicio s = servicio(v(p, "idServicio"));
        if (s == null || !s.idChofer.equals(v(p, "idChofer"))) return res(false, "Servicio no encontrado");
        if (!s.estado.equals("finalizado")) return res(false, "El servicio no ha finalizado");
        s.pago = v(p, "costo").isEmpty() ? s.dato("costo") : v(p, "costo");
        s.nota = v(p, "note");
        s.pagado = true;
        return res(true, "");
    }

    private JSONArray historialServicios(Map<String, String> p) {
        JSONArray r = new JSONArray();
        for (Servicio s : servicios.values()) {
            if (!s.idChofer.equals(v(p, "idChofer")) || !s.estado.equals("finalizado")) continue;
            r.put(new JSONObject().put("idServicio", String.valueOf(s.id)).put("usuario", s.dato("usuario"))
                    .put("origen", s.dato("origen")).put("destino", s.dato("destino")).put("fecha_hora", s.fechaHora)
                    .put("costo", s.pagado ? s.pago : s.dato("costo")));
        }
        List<Object> nuevosPrimero = r.toList();   // newest first
        java.util.Collections.reverse(nuevosPrimero);
        return new JSONArray(nuevosPrimero);
    }

    private JSONObject enviarMensajeUsuario(Map<String, String> p) {
        Chofer c = chofer(p);
        if (c == null || v(p, "mensaje").isEmpty()) return res(false, "Chofer o mensaje vacío");
        Servicio s = c.servicio == null ? null : servicios.get(c.servicio);
        if (s == null || !s.dato("idUsuario").equals(v(p, "idUsuario"))) {   // else the latest with that passenger
            s = null;
            for (Servicio x : servicios.values())
                if (x.idChofer.equals(c.id) && x.dato("idUsuario").equals(v(p, "idUsuario"))) s = x;
        }
        if (s == null) return res(false, "No hay servicio con ese usuario");
        s.mensajes.add(mensaje(v(p, "mensaje"), "C"));
        return res(true, "");
    }

    // ------------------------------------------------------------------ the socket

    /** saveme / verify_me: binds the driver to the connection; false for an unknown driver. */
    synchronized boolean vincular(String idChofer, String socketid) {
        Chofer c = choferes.get(idChofer);
        if (c == null) return false;
        choferes.values().stream().filter(x -> x.socketid.equals(socketid)).forEach(x -> x.socketid = "");
        c.socketid = socketid;
        return true;
    }

    synchronized void desvincular(String socketid) {
        choferes.values().stream().filter(x -> x.socketid.equals(socketid)).forEach(x -> x.socketid = "");
    }

    // ------------------------------------------------------------------ the operator and the passenger (/central)

    /** Answers /central/&lt;archivo&gt;, or null when there is no such endpoint. */
    synchronized Object central(String archivo, Map<String, String> p) throws Exception {
        switch (archivo) {
            case "solicitud": return solicitud(p);
            case "cancelar": {
                Servicio s = servicio(v(p, "idServicio"));
                if (s == null) return res(false, "Servicio no encontrado");
                s.cancelado = true;
                s.estado = "cancelado";
                Chofer c = choferes.get(s.idChofer);   // an offer stays noted, so the accept can tell it was cancelled
                if (c != null && Integer.valueOf(s.id).equals(c.servicio)) c.servicio = null;
                return res(true, "").put("idServicio", String.valueOf(s.id)).put("idChofer", s.idChofer);
            }
            case "mensaje": {
                Chofer c = chofer(p);
                if (c == null || v(p, "mensaje").isEmpty()) return res(false, "Chofer o mensaje vacío");
                c.mensajes.add(mensaje(v(p, "mensaje"), "O"));
                boolean ok = aviso.emitir(c.socketid, "msgchofer", mensaje(v(p, "mensaje"), "O"));
                return res(true, "").put("entregado", ok);
            }
            case "mensajeUsuario": {
                Servicio s = servicio(v(p, "idServicio"));
                if (s == null || v(p, "mensaje").isEmpty()) return res(false, "Servicio o mensaje vacío");
                s.mensajes.add(mensaje(v(p, "mensaje"), "U"));
                Chofer c = choferes.get(s.idChofer);
                JSONObject m = mensaje(v(p, "mensaje"), "U").put("usu_id", s.dato("idUsuario"));
                boolean ok = c != null && aviso.emitir(c.socketid, "msgchofer", m);
                ok = c != null && aviso.emitir(c.socketid, "msgchoferfromusuario", m) && ok;
                return res(true, "").put("entregado", ok).put("idChofer", s.idChofer);
            }
            case "estado": return estado();
            case "falla":   // until reset, the web service ws fails: modo "red" drops the connection, else HTTP 500 with a page
                fallas.put(v(p, "ws"), v(p, "modo"));
                return res(true, "");
            case "reset":
                fallas.clear();
                cargar();
                return res(true, "");
            default: return null;
        }
    }

    private JSONObject solicitud(Map<String, String> p) {
        JSONObject pasajero = pasajeros.getOrDefault(v(p, "idUsuario"), new JSONObject());
        JSONObject d = new JSONObject();
        for (String k : DETALLE) d.put(k, v(p, k));
        d.put("reserva", v(p, "reserva").isEmpty() ? "0" : v(p, "reserva"));
        if (d.getString("usuario").isEmpty()) d.put("usuario", pasajero.optString("nombre"));
        if (d.getString("celular").isEmpty()) d.put("celular", pasajero.optString("celular"));
        if (d.getString("desde").isEmpty()) d.put("desde", "0");
        if (d.getString("tipo").isEmpty()) d.put("tipo", "0");
        if (d.getString("costo").isEmpty()) d.put("costo", "0");
        Chofer c = v(p, "idChofer").isEmpty() ? masCercano(num(d.getString("origenLat")), num(d.getString("origenLon")))
                : choferes.get(v(p, "idChofer"));
        if (c == null) return res(false, v(p, "idChofer").isEmpty() ? "No hay unidades disponibles" : "Chofer desconocido")
                .put("idServicio", "").put("idChofer", "");
        Servicio anterior = ofrecida(c);
        if (anterior != null) liberar(anterior);
        Servicio s = new Servicio(numeros.incrementAndGet(), d);
        s.idChofer = c.id;
        servicios.put(s.id, s);
        c.oferta = s.id;
        boolean ok = aviso.emitir(c.socketid, "sendservice",
                new JSONObject().put("reserva", s.dato("reserva")).put("ser_id", String.valueOf(s.id)));
        return res(true, "").put("idServicio", String.valueOf(s.id)).put("idChofer", c.id).put("entregado", ok);
    }

    /** The nearest signed-in driver in state 1 with nothing offered nor in progress (unknown positions last). */
    private Chofer masCercano(Double lat, Double lon) {
        Chofer mejor = null;
        double dMejor = Double.MAX_VALUE;
        for (Chofer c : choferes.values()) {
            if (!c.conectado() || !c.estado.equals("1") || ofrecida(c) != null || c.servicio != null) continue;
            double d = lat == null || lon == null || c.lat == null ? Double.MAX_VALUE / 2 : metros(lat, lon, c.lat, c.lon);
            if (mejor == null || d < dMejor) {
                mejor = c;
                dMejor = d;
            }
        }
        return mejor;
    }

    private JSONObject estado() {
        JSONArray cs = new JSONArray(), ss = new JSONArray();
        for (Chofer c : choferes.values()) {
            Zona z = zona(c.zona);
            cs.put(new JSONObject().put("idChofer", c.id).put("user", c.dato("user")).put("nombre", c.dato("nombre"))
                    .put("conectado", c.conectado()).put("token", c.token).put("idSesion", c.idSesion)
                    .put("deviceToken", c.deviceToken).put("socketid", c.socketid).put("estado", c.estado)
                    .put("latitud", c.lat == null ? "" : c.lat.toString()).put("longitud", c.lon == null ? "" : c.lon.toString())
                    .put("zona", c.zona).put("zona_nombre", z == null ? "--" : z.nombre())
                    .put("oferta", c.oferta == null ? "" : c.oferta.toString())
                    .put("servicio", c.servicio == null ? "" : c.servicio.toString())
                    .put("mensajes", new JSONArray(c.mensajes)));
        }
        for (Servicio s : servicios.values()) {
            ss.put(new JSONObject(s.datos.toMap()).put("idServicio", String.valueOf(s.id)).put("idChofer", s.idChofer)
                    .put("estado", s.estado).put("cancelado", s.cancelado).put("fecha_hora", s.fechaHora)
                    .put("pagado", s.pagado).put("pago", s.pago).put("nota", s.nota).put("mensajes", new JSONArray(s.mensajes)));
        }
        return res(true, "").put("choferes", cs).put("servicios", ss).put("zonas", conteo());
    }

    // ------------------------------------------------------------------ helpers

    /** The request offered to the driver, while it is neither accepted, released nor cancelled. */
    private Servicio ofrecida(Chofer c) {
        Servicio s = c.oferta == null ? null : servicios.get(c.oferta);
        return s != null && !s.cancelado && s.estado.equals("ofrecido") && s.idChofer.equals(c.id) ? s : null;
    }

    private void liberar(Servicio s) {
        s.estado = "pendiente";
        s.idChofer = "";
    }

    private void ponerEstado(Chofer c, String e) {
        if (e.equals("1") && !c.estado.equals("1")) c.turno = ++turnos;   // back in the queue, at its end
        c.estado = e;
    }

    /** Stores the coordinates when they parse and works out the zone; false when they do not parse. */
    private boolean posicion(Chofer c, Map<String, String> p) {
        Double lat = num(v(p, "latitud")), lon = num(v(p, "longitud"));
        if (lat == null || lon == null) return false;
        c.lat = lat;
        c.lon = lon;
        Zona z = null;
        for (Zona x : zonas)
            if (metros(lat, lon, x.lat(), x.lon()) <= x.radio()
                    && (z == null || metros(lat, lon, x.lat(), x.lon()) < metros(lat, lon, z.lat(), z.lon()))) z = x;
        String id = z == null ? "0" : z.id();
        if (!id.equals(c.zona)) c.turno = ++turnos;
        c.zona = id;
        return true;
    }

    /** Signed-in drivers in state 1 in the zone, in queue order. */
    private List<Chofer> cola(String zona) {
        if (zona.equals("0")) return List.of();
        return choferes.values().stream().filter(c -> c.conectado() && c.estado.equals("1") && c.zona.equals(zona))
                .sorted((a, b) -> Long.compare(a.turno, b.turno)).toList();
    }

    private Zona zona(String id) {
        return zonas.stream().filter(z -> z.id().equals(id)).findFirst().orElse(null);
    }

    private Chofer chofer(Map<String, String> p) {
        return choferes.get(v(p, "idChofer"));
    }

    private Servicio servicio(String id) {
        return id.matches("\\d{1,9}") ? servicios.get(Integer.valueOf(id)) : null;
    }

    static double metros(double lat1, double lon1, double lat2, double lon2) {   // haversine
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static Double num(String s) {
        try {
            double d = Double.parseDouble(s.trim().replace(',', '.'));
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String v(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null ? "" : s.trim();
    }

    static JSONObject res(boolean ok, String mensaje) {
        return new JSONObject().put("success", ok).put("mensaje", mensaje);
    }

    static JSONObject mensaje(String texto, String remite) {
        return new JSONObject().put("mensaje", texto).put("remite", remite);
    }
}
