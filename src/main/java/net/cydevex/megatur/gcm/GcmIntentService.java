package net.cydevex.megatur.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.Mensajes;
import net.cydevex.megatur.taxista.R;
import net.cydevex.megatur.util.Variables;

/**
 * IntentService that handles each incoming push on a worker thread, one intent at a time. A push
 * is acted on only when the driver is logged in, the extras are non-empty and the message type is
 * a plain message.
 */
public class GcmIntentService extends IntentService
{
    private String TAG = this.getClass().getSimpleName();
    public int NOTIFICATION_ID = 1;
    private Taxista sp;
    private Servicio sps;
    private Ringtone mRingtone;
    private MediaPlayer player;

    /**
     * NUEVO_MENSAJE is the value expected in the push "action" extra. The other two are the
     * broadcast actions that receivers must register for exactly.
     */
    public static final String NUEVO_MENSAJE = "nuevo_mensaje";
    public static final String NUEVO_MENSAJE_OPERADORA = "nuevo_mensaje_o"; //nuevo mensaje de operadora
    public static final String NUEVO_MENSAJE_USUARIO = "nuevo_mensaje_u"; //nuevo mensaje de usuario

    public GcmIntentService()
    {
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The preference wrappers are rebuilt for every intent, so each push sees the login and
        // state stored at that moment.
        sp = new Taxista(this);
        sps = new Servicio(this);

        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        try
        {
            // The token is fetched only so its presence can be logged. An IOException is printed,
            // and handling continues with token left null.
            token = instanceID.getToken(getResources().getString(R.string.sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        Log.i(GcmIntentService.class.getSimpleName(), "GCM Registration Token received: " + (token != null));

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        /*    --  The getMessageType() intent parameter must be the intent you received
                in your BroadcastReceiver.  --  */
        String messageType = gcm.getMessageType(intent);

        if(sp.isLogueado())
        {
            if (!extras.isEmpty())
            {
                /*    --  For our recipient application, we want to look for messages with
                        a message type of "gcm"  --  */
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
                {
                    Log.i(GcmIntentService.class.getSimpleName(), "PUSH RECIBIDO: -------- " + extras.toString());

                    // A push with no "action", or with any action other than NUEVO_MENSAJE, is
                    // dropped without any sound or broadcast.
                    String action = extras.getString("action");
                    if (action != null)
                    {
                        if (action.equals(NUEVO_MENSAJE)) //MENSAJE
                        {
                            String remite = extras.getString("remite");
                            if (remite != null)
                            {
                                // "O" always plays the sound. "U" is acted on only in states "2",
                                // "7" or "5", and any other remite value is ignored.
                                if (remite.equals("O")) //MENSAJE DE OPERADORA
                                {
                                    ringToneMensaje();
                                    /** MENSAJES **/

                                    /*    --  Envio el intent a la activity actual --  */
                                    Intent intent_o = new Intent();
                                    intent_o.setAction(NUEVO_MENSAJE_OPERADORA);
                                    // The whole bundle is copied, so the receiver reads the same
                                    // keys the push carried, e.g. "mensaje".
                                    intent_o.putExtras(extras);

                                    /*    --  Si el taxista tiene un servicio solicitado, voy a la activity de procesos
                                            o si esta en otra activity distinta (geo o consulta servicio) mando el mensaje a la activity de procseo    --  */
                                    if(sp.getLastEstado().equals("2") || sp.getLastEstado().equals("7") || sp.getLastEstado().equals("5"))
                                    {
                                        // In states "2", "7" or "5" the message is always
                                        // broadcast, whatever the visibility flag says, and no
                                        // notification is shown.
                                        sendBroadcast(intent_o);
                                        Log.i(TAG, "sendBroadcast to activity procesoo");
                                    }
                                    else
                                    {
                                        // Outside those states the message is surfaced exactly one
                                        // way: a notification while the messages screen is hidden,
                                        // a broadcast while it is visible.
                                        if(!Variables.act_mensajes_visible) //si no es visible la activity mensajes, muestro notificacion
                                        {
                                            String titulo = "Operadora";
                                            // The fixed id 1 makes each new operator message
                                            // replace the previous notification instead of
                                            // stacking.
                                            enviarNotificacionMensaje(titulo, extras.getString("mensaje"), NOTIFICATION_ID);
                                        }
                                        else
                                        {
                                            Log.i(TAG, "sendBroadcast to activity mensajes");
                                            sendBroadcast(intent_o);
                                        }
                                    }

                                }
                                else if (remite.equals("U")) //MENSAJE DE USUARIO (PASAJERO)
                                {
                                    /*    --  Si el taxista tiene un servicio solicitado, voy a la activity de procesos
                                            o si esta en otra activity distinta (geo o consulta servicio) mando el mensaje a la activity de procseo    --  */
                                    if(sp.getLastEstado().equals("2") || sp.getLastEstado().equals("7") || sp.getLastEstado().equals("5"))
                                    {
                                        // For user messages the sound plays only when the message
                                        // is also broadcast.
                                        ringToneMensaje();

                                        /*    --  Envio el intent a la activity actual --  */
                                        Intent intent_u = new Intent();
                                        intent_u.setAction(NUEVO_MENSAJE_USUARIO);
                                        intent_u.putExtras(extras);
                                        sendBroadcast(intent_u);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void ringToneMensaje()
    {
        // create() returns an already prepared player, so start() can follow directly with no
        // prepare step.
        if (player != null) {
            player.release();
        }

        player = MediaPlayer.create(GcmIntentService.this, R.raw.messenger_sound);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.start();
    }

    /**
     * Builds a notification whose tap opens Mensajes on top of its parent stack, so Back goes up
     * inside the app. notId decides which existing notification is replaced.
     */
    private void enviarNotificacionMensaje(String titulo, String mensaje, int notId)
    {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo)
                        .setAutoCancel(true)
                        .setContentText(mensaje)
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.megatur_sound))
                        .setContentTitle(titulo);

        //sonido y vibracion
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        Intent resultIntent = new Intent(this, Mensajes.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(Mensajes.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, refreshed by the latest call.
        PendingIntent resultPendingIntent =  stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(notId, mBuilder.build());
    }

    BroadcastReceiver BR = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getResultCode() != Activity.RESULT_OK)
            {

            }
        }
    };
}
