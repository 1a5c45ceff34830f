/*
 * Shows an incoming ride offer full screen, even over the lock screen, with a looping ringtone,
 * and gives the driver a limited time to accept it by tapping the driver data panel. While the
 * activity is resumed, a one-second Timer task counts down the remaining time in tiempo, one
 * handler loop refreshes the internet and GPS icons every 7 seconds, and another asks the server
 * every 4 seconds whether the offer was cancelled. Acceptance goes through SocketIOService when
 * its socket is connected, otherwise through a REST post. A timeout or a detected cancellation
 * returns to Disponible; an acceptance goes to ServicioProceso, or to Disponible when the server
 * refuses it.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.HttpGet;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.cydevex.megatur.service.SocketIOImpl;
import net.cydevex.megatur.service.SocketIOService;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.Main;
import net.cydevex.megatur.util.NotiManager;
import net.cydevex.megatur.util.RestClient;
import net.cydevex.megatur.util.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicioEntrante extends Activity {

    private String TAG = this.getClass().getSimpleName();
    private LinearLayout ll_datos_taxista;
    private Taxista sp;
    private Servicio sps;
    /**
     * Countdown task, rebuilt by initializeTimerTask before every scheduling because a cancelled
     * TimerTask cannot be scheduled again.
     */
    TimerTask TT;
    /**
     * Looping ringtone that plays while the offer is pending; playerC is played once when a
     * cancellation is detected.
     */
    private MediaPlayer player;
    private MediaPlayer playerC;
    private ProgressDialog progressDialog;
    private Ringtone mRingtone;
    private Ringtone mRingtoneC;

    private ImageView iv_wifi, iv_gps;
    private ImageView iv_wifi_off, iv_gps_off;
    private ConnectionDetector cd;
    private Handler handler;
    /**
     * Milliseconds between icon refreshes, after the first refresh one second into onResume.
     */
    private int DELAY_RUNN = 7000;
    /**
     * True while no cancellation query is in flight; loopSiCancelaron clears it before starting a
     * query and ConsultaSiCancelaron.onPostExecute sets it back, so at most one query runs at a
     * time.
     */
    private boolean consultar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_servicio_entrante);

        sp = new Taxista(ServicioEntrante.this);
        sps = new Servicio(ServicioEntrante.this);
        Main.unLockScreenCPU(ServicioEntrante.this);
        cargarRingtone();

        cargarElementosUI();

        iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
        iv_gps = (ImageView) findViewById(R.id.iv_gps);
        iv_wifi_off = (ImageView) findViewById(R.id.iv_wifi_off);
        iv_gps_off = (ImageView) findViewById(R.id.iv_gps_off);
        cd = new ConnectionDetector(this);
        handler = new Handler();

        // Lets the offer appear over the keyguard, wakes the screen and keeps it on while the
        // offer is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Marks the offer as pending with state "2"; onResume sets it again, and the timeout and
        // cancellation paths set "1".
        this.sp.setLastEstado("2");
    }

    /**
     * Each tick is posted to the UI thread because the Timer runs its tasks on its own background
     * thread and the tick touches the player and views and starts activities. Scheduled with delay
     * 0 and period 1000 and tiempo at 18000, ticks at 0 to 17 s bring tiempo down to 0, and the
     * tick at 18 s takes the timeout branch.
     */
    private void initializeTimerTask() {
        TT = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check comes before the decrement, so the timeout fires on the tick
                        // after tiempo reaches 0.
                        if (tiempo == 0) {
                            Log.i(TAG, "termino el tiempo ------------- ");
                            TT.cancel();
                            if (player != null && player.isPlaying()) {
                                player.stop();
                            }
                            Variables.en_servicio = false;
                            // Tells the server about the timeout with estado 3 before leaving for
                            // Disponible.
                            timeOutSolicitud();
                            sp.setLastEstado("1");
                            handler.removeCallbacks(loopSiCancelaron);
                            handler.removeCallbacks(loopCheckarInterGPS);
                            Toast.makeText(ServicioEntrante.this, "Tiempo de respuesta agotado", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(ServicioEntrante.this, Disponible.class);
                            startActivity(intent);
                            finish();
                        }
                        // tiempo is never reset, so after a pause the countdown resumes from the
                        // remaining time, not from 18000.
                        tiempo -= 1000;
                    }
                });
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.sp.setLastEstado("2");
        handler.postDelayed(loopCheckarInterGPS, 1000);
        handler.postDelayed(loopSiCancelaron, 1000);
        if (!player.isPlaying()) {
            player.start();
        }
        if (TT != null) {
            TT.cancel();
        }
        initializeTimerTask();
        T = new Timer();
        T.schedule(TT, 0, 1000);
        NotiManager.getNotiEnServicio(ServicioEntrante.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (TT != null) {
            TT.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(loopCheckarInterGPS);
        handler.removeCallbacks(loopSiCancelaron);
        T.cancel();
    }

    /**
     * The whole driver data panel acts as the accept button, and tapping it silences the ringtone
     * first.
     */
    private void cargarElementosUI() {
        ll_datos_taxista = (LinearLayout) findViewById(R.id.ll_datos_taxista);
        ll_datos_taxista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.stop();
                }
                aceptarServicio();
            }
        });
    }

    @Override
    public void onBackPressed() {
        return;
    }


    /**
     * Shows one icon of each on/off pair for internet and GPS, then reschedules itself; removing
     * its own callback first keeps only one pending copy on the handler.
     */
    Runnable loopCheckarInterGPS = new Runnable() {
        @Override
        public void run() {
            if (cd.hasInternet()) {
                iv_wifi.setVisibility(View.VISIBLE);
                iv_wifi_off.setVisibility(View.GONE);
            } else {
                iv_wifi.setVisibility(View.GONE);
                iv_wifi_off.setVisibility(View.VISIBLE);
            }
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                iv_gps.setVisibility(View.GONE);
                iv_gps_off.setVisibility(View.VISIBLE);
            } else {
                iv_gps.setVisibility(View.VISIBLE);
                iv_gps_off.setVisibility(View.GONE);
            }
            handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_RUNN);
        }
    };

    /**
     * Replaced with a fresh Timer in onResume and after a failed REST acceptance.
     */
    Timer T = new Timer();
    /**
     * Remaining response time in milliseconds, lowered by 1000 on each countdown tick.
     */
    int tiempo = 18000;

    /**
     * Sends a GET with the driver id, coordinates and estado=3 on a background thread; the
     * response is not used, and on IOException respuesta stays null. The client's connection
     * manager is shut down after each request.
     */
    private void timeOutSolicitud() {
        new AsyncTask<Void, Void, String>() {
            String respuesta;

            @Override
            protected String doInBackground(Void... params) {
                String URL = "http://backend.example/ws/ws_con_cambiarEstadoServicio.php?idChofer="
                        + sp.getIdchofer()
                        + "&latitud="
                        + sp.getLatitud()
                        + "&longitud="
                        + sp.getLongitud()
                        + "&estado=" + 3;
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(URL);
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    respuesta = EntityUtils.toString(httpEntity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpClient.getConnectionManager().shutdown();
                return respuesta;
            }
        }.execute();
    }

    /**
     * Uses the socket when it is connected and otherwise falls back to a REST post with the same
     * four fields.
     */
    private void aceptarServicio() {

        if (SocketIOImpl.socket != null && SocketIOImpl.socket.connected()) {
            // Hay conexión, usar el socket
            Intent aceptar = new Intent(ServicioEntrante.this, SocketIOService.class);
            aceptar.setAction("aceptar_solicitud");
            aceptar.putExtra("idChofer", sp.getIdchofer());
            aceptar.putExtra("latitud", sp.getLatitud());
            aceptar.putExtra("longitud", sp.getLongitud());
            aceptar.putExtra("estado", "2");
            startService(aceptar);

            if (TT != null) {
                TT.cancel();
            }

            handler.removeCallbacks(loopSiCancelaron);
            handler.removeCallbacks(loopCheckarInterGPS);

            Variables.en_servicio = true;

            Intent intent = new Intent(ServicioEntrante.this, ServicioProceso.class);
            startActivity(intent);
            finish();

        } else {

            RequestParams params = new RequestParams();
            params.put("idChofer", sp.getIdchofer());
            params.put("latitud", sp.getLatitud());
            params.put("longitud", sp.getLongitud());
            params.put("estado", "2");

            // The countdown stops before the request is sent, so the offer cannot time out while
            // the acceptance is in progress.
            if (TT != null) {
                TT.cancel();
            }
            RestClient.post("http://backend.example/ws/ws_con_cambiarEstadoServicio.php", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    // A non-cancelable dialog blocks the screen until the server answers.
                    progressDialog = new ProgressDialog(ServicioEntrante.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Aceptando servicio ...");
                    progressDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        Boolean success = response.getBoolean("success");
                        if (TT != null) {
                            TT.cancel();
                        }

                        handler.removeCallbacks(loopSiCancelaron);
                        handler.removeCallbacks(loopCheckarInterGPS);

                        // en_servicio takes the server's success flag; on false the server's
                        // mensaje is shown and the driver returns to Disponible.
                        Variables.en_servicio = success;

                        if (success) {
                            Intent intent = new Intent(ServicioEntrante.this, ServicioProceso.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(ServicioEntrante.this, response.getString("mensaje"), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(ServicioEntrante.this, Disponible.class);
                            startActivity(intent);
                        }
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The handler loops were not removed on this path, so polling keeps running,
                    // and the countdown restarts from the remaining tiempo so the driver can tap
                    // again; the isFinishing check avoids scheduling on a closing activity.
                    Log.i(TAG, "onFailure: " + responseString);
                    progressDialog.dismiss();
                    Toast.makeText(ServicioEntrante.this, "Ocurrió un error, vuelva a intentarlo", Toast.LENGTH_LONG).show();
                    if (!isFinishing()) {
                        initializeTimerTask();
                        T = new Timer();
                        T.schedule(TT, 0, 1000);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The JSON error variant forwards to the String variant with a null body, so
                    // both failure kinds behave the same.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        }
    }

    /**
     * Both sounds use the music stream; only the ringtone loops, and the cancellation sound plays
     * once.
     */
    private void cargarRingtone() {
        player = MediaPlayer.create(this, R.raw.ringtone);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(true);

        playerC = MediaPlayer.create(this, R.raw.cancelado);
        playerC.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Runs every 4 seconds; when there is no internet or a query is still pending, it skips the
     * query but still reschedules itself.
     */
    Runnable loopSiCancelaron = new Runnable() {
        @Override
        public void run() {
            if (cd.hasInternet() && consultar) {
                consultar = false;
                new ConsultaSiCancelaron().execute();
            }

            handler.removeCallbacks(this);
            handler.postDelayed(this, 4000);
        }
    };

    /**
     * Asks the server whether the user cancelled this service, using the driver id and the service
     * id; doInBackground returns the raw body, or null after an IOException.
     */
    public class ConsultaSiCancelaron extends AsyncTask<Void, Void, String> {

        String respuesta;

        @Override
        protected String doInBackground(Void... params) {
            String URL = "http://backend.example/ws/ws_con_siUsuarioCancelo.php"
                    + "?idChofer="
                    + sp.getIdchofer()
                    + "&idServicio="
                    + sps.getIdServicio();
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(URL);
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                respuesta = EntityUtils.toString(httpEntity);
                Log.i(TAG, "SI CANCELARON: " + respuesta);
            } catch (IOException e) {
                e.printStackTrace();
            }
            httpClient.getConnectionManager().shutdown();
            return respuesta;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A true success flag means the user cancelled. In that case the code stops the
            // ringtone, countdown and loops, clears en_servicio, opens Disponible in a cleared new
            // task with the extra cancelado, plays the cancellation sound, empties
            // mensajeUsuarioList and sets state "1".
            if (s != null) {
                try {
                    JSONObject jo = new JSONObject(s);
                    Boolean success = jo.getBoolean("success");
                    if (success) {
                        if (player != null && player.isPlaying()) {
                            player.stop();
                        }
                        if (TT != null) {
                            TT.cancel();
                        }
                        Variables.en_servicio = false;

                        handler.removeCallbacks(loopSiCancelaron);
                        handler.removeCallbacks(loopCheckarInterGPS);
                        Intent entrante = new Intent(ServicioEntrante.this, Disponible.class);
                        entrante.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        entrante.putExtra("cancelado", "cancelado");
                        startActivity(entrante);
                        finish();
                        overridePendingTransition(
                                R.anim.anim_in_fade,
                                R.anim.anim_out_fade);

                        playerC.start();

                        Variables.mensajeUsuarioList = new ArrayList<>();

                        sp.setLastEstado("1");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs after null bodies and caught parse errors too, so polling can start another
            // query on the next loop.
            consultar = true;
        }
    }
}
