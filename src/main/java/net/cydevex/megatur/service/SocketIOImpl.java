/*
 * Keeps one Socket.IO client connection and passes its events to a caller-supplied IOSocketImpl.
 * conectarSocket creates the shared static socket on first use, or reports back through
 * onTryConnect when it is already connected; otherwise it re-registers six listeners and connects.
 * On connect, the driver id and the stored socket id are sent as verify_me. The socketid and
 * update_socketid events update the socket id kept in Taxista, and sendservice and msgchofer are
 * passed on as onDoRequest actions. A disconnect clears notifications and, only if the driver is
 * not logged in, detaches the listeners and closes the socket.
 */
package net.cydevex.megatur.service;

import android.content.Context;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.NotiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOImpl {

    public String TAG = getClass().getSimpleName();

    IOSocketImpl ioSocket;
    /**
     * Static, so every instance shares one socket. The constructor resets it to null, so a new
     * instance builds a fresh socket on its next conectarSocket call.
     */
    public static Socket socket = null;

    Taxista sp;

    // used by the disconnect listener to clear notifications
    Context context;

    /**
     * The server URL comes from the megatur.socket system property and falls back to a fixed
     * default when that property is unset.
     */
    private String SERVER = System.getProperty("megatur.socket", "http://203.0.113.10:9001");

    ///emit
    //========================================================================
    public static final String emit_verifyme = "verify_me";
    public static final String emit_saveme = "saveme";

    //========================================================================
    /// get
    //========================================================================
    public static final String do_nuevasolicitud = "nueva_solicitud";
    /**
     * These are the action names handed to IOSocketImpl.onDoRequest, not socket event names; the
     * event names appear as literals in conectarSocket.
     */
    public static final String do_mensaje = "nuevo_mensaje";

    public SocketIOImpl(Context context, IOSocketImpl IOS){
        socket = null;
        this.context = context;
        ioSocket = IOS;
        sp = new Taxista(context);
    }

    public void conectarSocket(){



        // True means listeners must be attached and connect() called; it stays true for a fresh
        // socket and for an existing socket that is not connected.
        Boolean probar_conexion = true;
        if(socket==null){
            try {
                socket = IO.socket(SERVER);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }else {
            if(socket.connected()){
                probar_conexion = false;
                ioSocket.onTryConnect(true);
            }else {
                probar_conexion = true;
            }

        }

        if(probar_conexion){
            // a socket that is still connecting or reconnecting keeps its listeners: no second copy
            quitarEscuchas();
            socket.on(Socket.EVENT_CONNECT,eConectado);
            socket.on(Socket.EVENT_DISCONNECT,eDesconectado);
            socket.on("socketid",eSaveme);
            socket.on("sendservice",eNuevaSolicitud);
            socket.on("msgchofer",eMensaje);
            socket.on("update_socketid",eUpdateSocket);
            socket.connect();
            Log.i(TAG,"conectado al socket ------");
        }else {
            // Reached only on the already-connected path, right after onTryConnect(true) above, so
            // the callback then also receives false.
            ioSocket.onTryConnect(false);
        }
    }

    /**
     * Runs on each connection. It reports success, then sends the driver id with the stored socket
     * id; EmitData goes through because the socket is connected at this point.
     */
    Emitter.Listener eConectado = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            ioSocket.onTryConnect(true);

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("cho_id",sp.getIdchofer());
                jsonObject.put("socketid",sp.getSocketId());
                EmitData(emit_verifyme,jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }



        }
    };

    /**
     * Notifications are cleared on every disconnect, but teardown happens only after logout, so a
     * logged-in driver keeps all listeners attached.
     */
    Emitter.Listener eDesconectado = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            NotiManager.limpiaNotificaciones(context);

            if(!sp.isLogueado()){
                ioSocket.onDisconnect();

                quitarEscuchas();
                socket.close();
            }
        }
    };

    /**
     * Stores the server-assigned id from a socketid event only while no id is stored yet, then
     * confirms it with saveme. Later socketid events are ignored, so the id changes afterwards
     * only through update_socketid.
     */
    Emitter.Listener eSaveme = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The first event argument is cast to JSONObject; any other payload type throws
            // ClassCastException.
            JSONObject data = (JSONObject) args[0];

            String socketid;
            try {

                if(sp.getSocketId().equals("")) {
                    socketid = data.getString("socketid");
                    sp.setSocketId(socketid);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cho_id",sp.getIdchofer());
                    jsonObject.put("socketid",sp.getSocketId());

                    EmitData(emit_saveme, jsonObject);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener eNuevaSolicitud = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            Log.i(TAG,"nueva_solicitud | " + data.toString());
            ioSocket.onDoRequest(SocketIOImpl.do_nuevasolicitud,data);


        }
    };



    Emitter.Listener eMensaje = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            ioSocket.onDoRequest(SocketIOImpl.do_mensaje,data);
        }
    };

    Emitter.Listener eUpdateSocket = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            // Overwrites the stored id on every event. A payload without a socketid key throws
            // JSONException, which leaves the stored id unchanged.
            JSONObject data = (JSONObject) args[0];
            String socketid;

            try {
                socketid = data.getString("socketid");
                if(socketid!=null){
                    sp.setSocketId(data.getString("socketid"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    // Removes this class's own listeners from the socket
    private void quitarEscuchas(){
        socket.off(Socket.EVENT_CONNECT,eConectado);
        socket.off(Socket.EVENT_DISCONNECT,eDesconectado);
        socket.off("socketid",eSaveme);
        socket.off("sendservice",eNuevaSolicitud);
        socket.off("msgchofer",eMensaje);
        socket.off("update_socketid",eUpdateSocket);
    }

    /**
     * Only disconnects: listeners stay attached, and the static socket is neither closed nor
     * reset.
     */
    public void desconectarSocket(){

        if(socket!=null && socket.connected()){
            socket.disconnect();
        }

    }

    /**
     * Drops the event when no socket exists or it is not connected; nothing is queued for later.
     */
    public void EmitData(String type, JSONObject object){
        if(socket!=null && socket.connected()){
            socket.emit(type,object);
        }
    }

    /**
     * onDoRequest receives either do_nuevasolicitud or do_mensaje together with the raw event
     * JSON.
     */
    public interface IOSocketImpl {
        void onDisconnect();
        void onDoRequest(String action, JSONObject json);
        void onTryConnect(Boolean ok);

    }


}
