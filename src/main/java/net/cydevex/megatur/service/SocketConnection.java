/*
 * Background service holding a Socket.IO connection that delivers ride offers and chat messages to
 * the driver app. A 5-second handler loop, started from onCreate, reconnects while the driver is
 * logged in and emits verify_me with the driver id and stored socket id. connectSocketIO registers
 * the event listeners and then connects. Most listeners pass their work to the handler's thread.
 * There they update the Taxista and Servicio preferences, store messages in MensajesDB, open the
 * incoming-service screen, broadcast to screens, or post a notification. The socket is static and
 * shared through mSocket, and the last message text is kept so repeats can be dropped.
 */
package net.cydevex.megatur.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.Mensajes;
import net.cydevex.megatur.taxista.R;
import net.cydevex.megatur.taxista.ServicioEntrante;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection extends Service {
    private String TAG = this.getClass().getSimpleName();
    private Taxista sp;
    private Servicio sps;
    private ConnectionDetector cd;

    /**
     * The server URI comes from the megatur.socket system property and falls back to the built-in
     * default.
     */
    private String SERVER = System.getProperty("megatur.socket", "http://203.0.113.10:9001");
    /**
     * Static, so each new instance's constructor replaces the socket that other classes see
     * through this field.
     */
    public static Socket mSocket;

    private Handler handler;
    private MensajesDB mensajesDB;

    public static final String NUEVO_MENSAJE = "nuevo_mensaje";
    public static final String NUEVO_MENSAJE_USUARIO = "nuevo_mensaje_u";
    public static final String NUEVO_MENSAJE_OPERADORA = "nuevo_mensaje_o";

    /**
     * Last accepted message text, shared by both chat events. A message equal to it is ignored,
     * whoever sent it.
     */
    String mensajeOLD = "";
    String remiteOLD = "";

    /**
     * The socket is built when the instance is constructed, before onCreate runs. A
     * URISyntaxException is only logged, not rethrown.
     */
    public SocketConnection() {
        try {
            mSocket = IO.socket(SERVER);
        } catch (URISyntaxException e1) {
            Log.i(TAG, "URISyntaxException ");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "on create -----");
        sp = new Taxista(this);
        cd = new ConnectionDetector(this);
        sps = new Servicio(this);
        mensajesDB = new MensajesDB(this);

        handler = new Handler();
        // The first loop run is half a second after creation. onStartCommand also connects, so
        // both paths may call connectSocketIO.
        handler.postDelayed(loopConnect, 500);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start re-registers all listeners and connects. START_STICKY has the system recreate
        // the service after it is killed.
        connectSocketIO();
        return Service.START_STICKY;
    }

    Runnable loopConnect = new Runnable() {
        @Override
        public void run() {
            if(sp.isLogueado()){
                Log.i(TAG,"logeado ----");
                // connectSocketIO connects asynchronously, so connected() below may still be
                // false. In that case verify_me is sent on a later tick.
                if(!mSocket.connected()) {
                    Log.i(TAG, "no está conectado ----");
                    connectSocketIO();
                }
                else{
                    Log.i(TAG, "ya está cconectado ----");
                }

                if(mSocket.connected()){
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("cho_id", sp.getIdchofer());
                        // verify_me carries the driver id and the socket id saved earlier by
                        // saveMe or update_socketid.
                        obj.put("socketid", sp.getSocketId());
                        mSocket.emit("verify_me", obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Keeps a single queued copy and runs again every 5 seconds, also while logged out.
            handler.removeCallbacks(this);
            handler.postDelayed(this,5000);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connectSocketIO(){
        // off() first removes every listener, so calling this method again does not register each
        // handler twice.
        mSocket.off();
        mSocket.on("msg", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Socket.IO calls listeners on its own thread. Posting to the handler created in
                // onCreate runs the body on the main thread, one event at a time.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        Log.i(TAG,"msg: "+data.toString());
                    }
                });
            }
        });

        mSocket.on("socketid", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        // Saves the id the server sends and registers it with saveme.
                        saveMe(data);
                    }
                });
            }
        });

        mSocket.on("sendservice", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "sendservice called ---");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        try {
                            String reserva = data.getString("reserva");
                            String ser_id = data.getString("ser_id");

                            // Variables.en_servicio is a gate: an offer is taken only when no
                            // service is in progress, and later offers are dropped while it stays
                            // true.
                            if(!Variables.en_servicio) {
                                Variables.en_servicio = true;
                                sps.setIdServicio(ser_id);
                                sps.setReserva(reserva);
                                // Stores the service id and reservation, then sets the last estado
                                // to "2", which the chat handlers below check.
                                sp.setLastEstado("2");

                                // enviamos el servicio a la activity ServicioEntrante
                                Intent entrante = new Intent(SocketConnection.this, ServicioEntrante.class);
                                // NEW_TASK is needed to start an activity from a service. Combined
                                // with it, CLEAR_TASK empties the existing task, so the
                                // incoming-service screen becomes its only activity.
                                entrante.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(entrante);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        mSocket.on("msgchofer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        Log.i(TAG,"msgchofer || : "+data.toString());
                        try {
                            String mensaje = data.getString("mensaje");
                            String remite = data.getString("remite");

                            // Repeats of the previous message text are skipped entirely: no sound,
                            // no storage and no broadcast.
                            if(!mensajeOLD.equals(mensaje)){
                                ringToneMensaje();
                                // Messages from this event are stored with an empty user id.
                                mensajesDB.insertMensaje(mensaje, remite, "");

                                // Remite "O" takes the operator path. Any other sender reaches the
                                // screens only through NUEVO_MENSAJE_USUARIO.
                                if(remite.equals("O")){

                                    Intent broadcast = new Intent();
                                    broadcast.setAction(NUEVO_MENSAJE_OPERADORA);
                                    broadcast.putExtra("mensaje",mensaje);

                                    // When the last estado is not "2", "7" or "5", an operator
                                    // message becomes a notification if the messages screen is
                                    // hidden, or a broadcast if it is visible. In those three
                                    // estados it is always broadcast.
                                    if(!sp.getLastEstado().equals("2") && !sp.getLastEstado().equals("7") && !sp.getLastEstado().equals("5")){
                                        if (!Variables.act_mensajes_visible) {
                                            String titulo = "Operadora";
                                            enviarNotificacionMensaje(titulo, mensaje, 1);
                                        }else{
                                            Log.i(TAG, "sendBroadcast to activity mensajes");
                                            sendBroadcast(broadcast);
                                        }
                                    }else {
                                        sendBroadcast(broadcast);
                                        Log.i(TAG, "sendBroadcast to activity procesoo");

                                    }
                                }
                                else{
                                    // Non-operator messages are broadcast only in estados "2", "7"
                                    // or "5"; otherwise they are only stored and the sound plays.
                                    if(sp.getLastEstado().equals("2") || sp.getLastEstado().equals("7") || sp.getLastEstado().equals("5")){
                                        Intent broadcast = new Intent();
                                        broadcast.setAction(NUEVO_MENSAJE_USUARIO);
                                        broadcast.putExtra("mensaje",mensaje);
                                        sendBroadcast(broadcast);

                                    }

                                }

                                // Updated only for accepted messages, so the comparison is always
                                // against the last new text.
                                mensajeOLD = mensaje;
                                remiteOLD = remite;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


        mSocket.on("msgchoferfromusuario", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        Log.i(TAG,"msgchoferfromusuario || : "+data.toString());
                        try {
                            String mensaje = data.getString("mensaje");
                            String remite = data.getString("remite");
                            // Unlike msgchofer, this event carries the sender's user id, which is
                            // stored with the message. A missing key throws JSONException and the
                            // message is dropped.
                            String usu_id = data.getString("usu_id");

                            if(!mensajeOLD.equals(mensaje)){
                                ringToneMensaje();
                                mensajesDB.insertMensaje(mensaje, remite, usu_id);

                                if(sp.getLastEstado().equals("2") || sp.getLastEstado().equals("7") || sp.getLastEstado().equals("5")){
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(NUEVO_MENSAJE_USUARIO);
                                    broadcast.putExtra("mensaje",mensaje);
                                    sendBroadcast(broadcast);

                                }

                                mensajeOLD = mensaje;
                                remiteOLD = remite;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // This listener runs directly on the socket thread, not through the handler. It overwrites
        // the stored socket id whenever the server sends one.
        mSocket.on("update_socketid", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject data = (JSONObject) args[0];
                try {
                    String socketid = data.getString("socketid");
                    if(socketid != null)
                        sp.setSocketId(data.getString("socketid"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Connects only after every listener is registered, so events that arrive right after
        // connecting have a handler.
        mSocket.connect();
        Log.i(TAG, "conectado ---------");
    }


    private void saveMe(JSONObject data){
        try {
            // Acts only when the stored socket id is empty. Once an id is saved, later socketid
            // events are ignored here, and only update_socketid can change it.
            if(sp.getSocketId().equals("")) {
                String socketid = data.getString("socketid");
                sp.setSocketId(socketid);

                JSONObject obj = new JSONObject();
                obj.put("cho_id", sp.getIdchofer());
                obj.put("socketid", sp.getSocketId());
                mSocket.emit("saveme", obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ringToneMensaje(){
        // A new player is made for each message and released in its completion listener, so
        // overlapping sounds each free their own player.
        MediaPlayer player = MediaPlayer.create(this, R.raw.messenger_sound);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    private void enviarNotificacionMensaje(String titulo, String mensaje, int notId) {
        // The notification sound comes from a raw resource through an android.resource URI built
        // from the package name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setAutoCancel(true)
                .setContentText(mensaje)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert))
                .setContentTitle(titulo);

        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        Intent mensajes = new Intent(this, Mensajes.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);


        // The parent stack makes Back from the opened messages screen go to its declared parent.
        // FLAG_UPDATE_CURRENT with request code 0 updates the existing PendingIntent instead of
        // creating another.
        stackBuilder.addParentStack(Mensajes.class);
        stackBuilder.addNextIntent(mensajes);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The only caller passes id 1, so each new operator message replaces the previous
        // notification.
        notificationManager.notify(notId, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDetroy");
        // Stops the reconnect loop, removes all listeners and disconnects. The static mSocket
        // field still refers to the closed socket.
        handler.removeCallbacks(loopConnect);
        mSocket.off();
        mSocket.disconnect();
    }
}
