/*
 * Android service, started and bound, that owns a SocketIOImpl and reacts to its events. Each
 * start command connects the socket when the driver is logged in, and in stored state 1 it also
 * shows a ready notification. An intent action of aceptar_solicitud is sent to the server as an
 * event of the same name. Incoming requests and messages arrive through onDoRequest and are
 * handled on the main-thread Handler: a new request opens ServicioEntrante unless
 * Variables.en_servicio is set, and a message is stored in MensajesDB, plays a sound and is then
 * broadcast or shown as a notification, depending on sender and state.
 */
package net.cydevex.megatur.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.R;
import net.cydevex.megatur.taxista.ServicioEntrante;
import net.cydevex.megatur.util.NotiManager;
import net.cydevex.megatur.util.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOService extends Service implements SocketIOImpl.IOSocketImpl {

    private String TAG = getClass().getSimpleName();

    private final IBinder mBinder = new MyBinder();
    SocketIOImpl SIO;
    Handler handler;
    Taxista sp;
    Servicio sps;

    public static final String NUEVO_MENSAJE = "nuevo_mensaje";
    public static final String NUEVO_MENSAJE_USUARIO = "nuevo_mensaje_u";
    public static final String NUEVO_MENSAJE_OPERADORA = "nuevo_mensaje_o";


    /**
     * Holds the text of the last handled message. An incoming message with equal text is dropped
     * entirely, with no sound, storage or broadcast, even if it arrives much later.
     */
    String mensajeOLD ="";
    MensajesDB mensajesDB;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service passes itself as both Context and callback, so socket events come back into
        // onDoRequest below.
        SIO = new SocketIOImpl(this,this);
        handler = new Handler();
        sp = new Taxista(this);
        sps = new Servicio(this);
        mensajesDB = new MensajesDB(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on every start command; conectarSocket skips re-registration when the socket
        // is already connected, so repeated starts do not duplicate listeners.
        if(sp.isLogueado()){
            SIO.conectarSocket();

            if(sp.getLastEstado().equals("1")){
                NotiManager.getNotiListoServicio(this);
            }

        }


        if(intent!=null && intent.getAction()!=null){
            doIntentActions(intent);
        }


        // START_STICKY lets the system restart the service after it is killed and deliver a null
        // intent, which the check above handles.
        return START_STICKY;
    }

    public void doIntentActions(Intent intent){
        String action = intent.getAction();
        Log.i(TAG,"intent action:" + action);
        switch (action){

            case "aceptar_solicitud":
                //idChofer, latitud, longitud, estado
                JSONObject json = new JSONObject();
                try {
                    // getExtras() must not be null here. A missing extra gives null, and put with
                    // a null value leaves that key out of the payload.
                    json.put("cho_id",intent.getExtras().getString("idChofer"));
                    json.put("latitud",intent.getExtras().getString("latitud"));
                    json.put("longitud",intent.getExtras().getString("longitud"));
                    json.put("estado",intent.getExtras().getString("estado"));

                    // The intent action itself is used as the socket event name; EmitData drops it
                    // if the socket is not connected.
                    SIO.EmitData(action,json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only disconnects; the listeners stay on the shared static socket.
        SIO.desconectarSocket();

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onTryConnect(Boolean ok) {

    }



    @Override
    public void onDoRequest(String action, final JSONObject json) {

        switch (action){
            case SocketIOImpl.do_nuevasolicitud:

                // Posted to the main thread, so the en_servicio check-and-set and startActivity
                // all run there. The flag keeps a second request from replacing one already in
                // progress.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both keys are read before the flag check, so a payload missing
                            // either one is dropped without touching en_servicio.
                            String reserva = json.getString("reserva");
                            String ser_id = json.getString("ser_id");

                            if(!Variables.en_servicio){
                                Variables.en_servicio = true;
                                sps.setIdServicio(ser_id);

                                sps.setReserva(reserva);
                                sp.setLastEstado("2");
                                Intent solicitud = new Intent(SocketIOService.this, ServicioEntrante.class);
                                // NEW_TASK combined with CLEAR_TASK starts ServicioEntrante in a
                                // fresh task and clears any activities already in it.
                                solicitud.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(solicitud);
                            }






                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                break;

            case SocketIOImpl.do_mensaje:
                try {

                    // Both keys are read on the calling thread, so if either is missing the
                    // message is dropped before anything is posted.
                    final String mensaje = json.getString("mensaje");

                    final String remite = json.getString("remite");


                    handler.post(new Runnable() {
                        @Override
                        public void run() {


                            if(!mensajeOLD.equals(mensaje)){
                                mensajeOLD = mensaje;
                                ringToneMensaje();

                                // Operator messages in states 2, 5 or 7 are broadcast. In other
                                // states they become notification 1 unless the messages screen is
                                // visible, in which case they are broadcast as well.
                                if(remite.equals("O")){
                                    mensajesDB.insertMensaje(mensaje,remite,"");
                                    Intent i = new Intent();
                                    i.setAction( NUEVO_MENSAJE_OPERADORA );
                                    i.putExtra("mensaje", mensaje);

                                    if(sp.getLastEstado().equals("2") || sp.getLastEstado().equals("7") || sp.getLastEstado().equals("5")){
                                        sendBroadcast(i);

                                    }else if(!Variables.act_mensajes_visible){
                                        String titulo = "Operadora";
                                        NotiManager.getNotiMensajeOperadora(SocketIOService.this,titulo,mensaje,1);
                                    }else{
                                        sendBroadcast(i);
                                    }

                                }else if(remite.equals("U")){
                                    try {
                                        mensajesDB.insertMensaje(mensaje,remite,json.getString("usu_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if(sp.getLastEstado().equals("2") || sp.getLastEstado().equals("7") || sp.getLastEstado().equals("5")){
                                        Intent i = new Intent();
                                        i.setAction( NUEVO_MENSAJE_USUARIO );
                                        i.putExtra("mensaje", mensaje);
                                        sendBroadcast(i);
                                    }

                                }

                            }


                        }
                    });



                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }


        // Both log lines run for every action, including unknown ones, after the work has been
        // posted.
        Log.i(TAG,"action: " + action);
        Log.i(TAG,"json: " + json.toString());

    }


    private void ringToneMensaje(){
        // A new player is created for each message and released when playback completes, so
        // closely spaced messages play overlapping sounds.
        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.messenger_sound);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mPlayer.start();
    }



    /**
     * Local binder: a component bound in the same process calls getService to reach this service
     * instance directly.
     */
    public class MyBinder extends Binder{
        public SocketIOService getService() {
            return SocketIOService.this;
        }
        final SocketIOService esto = SocketIOService.this;
    }
}
