/*
 * Shows a driver the details of one taxi service in progress and steps it through server-side
 * state changes until it ends or the customer cancels. Details come from the stored service
 * record, or, if none is saved yet, from a single server request whose result is saved and then
 * shown. Two self-rescheduling Handler runnables refresh the connectivity and GPS icons and poll
 * the server for a cancellation. A broadcast receiver, registered between onResume and onPause,
 * opens or refreshes the chat dialogs when new messages arrive. The step buttons post a state
 * code; only a successful reply updates the layout and the stored last state, which onResume reads
 * to rebuild the same step after a restart.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import java.util.Locale;

import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.dialog.MensajesOperadora;
import net.cydevex.megatur.dialog.OpcionesMensajes;
import net.cydevex.megatur.service.SocketIOService;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.Main;
import net.cydevex.megatur.util.RestClient;
import net.cydevex.megatur.util.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicioProceso extends Activity implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Driver storage: supplies the driver id and last known coordinates sent with every state
     * change, and the last state code that onCreate and onResume read to restore the screen.
     */
    private Taxista sp;
    /**
     * Current service record; its isGrabado flag makes onCreate fetch the details from the server
     * only when they have not been saved yet.
     */
    private Servicio sps;

    /**
     * Shared by every network call: each call creates a new non-cancelable dialog here and its
     * callback dismisses it.
     */
    private ProgressDialog progressDialog;
    private ConnectionDetector cd;
    private TextView tv_cliente, tv_origen, tv_destino, tv_costo, tv_serviciovip;
    private LinearLayout ll_destino, ll_tarifa;
    private Button btn_waze, btn_maps, btn_ensitio, btn_abordo, btn_fin;
    private ImageView iv_fono, iv_chat, iv_wifi, iv_gps, iv_wifi_off, iv_gps_off;
    private Handler handler;
    /**
     * Chooses the target of both navigation buttons: false uses the origin coordinates, true the
     * destination; only doABordo sets it.
     */
    private Boolean abordo = false;

    private MensajesUsuario dialogMensajes;
    private MensajesOperadora mensajesOperadoraDialog;
    private OpcionesMensajes opcionesMensajesDialog;

    /**
     * Period in milliseconds of the connectivity/GPS refresh, so the icons lag the real state by
     * at most seven seconds.
     */
    private int DELAY_RUNN = 7000;
    /**
     * Static, so it is shared by every instance: true from onStart until the service closes by
     * cancellation or by a successful finish request.
     */
    static boolean active = false;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered; quitarReceptor can be reached from onPause, the finish button and the cancel
     * path.
     */
    private boolean receptorRegistrado = false;

    /**
     * Decides which chat the chat icon opens: the customer chat options before boarding, the
     * operator chat after; set from the detail reply's desde field or by doABordo.
     */
    private boolean cliente_abordo = false;
    String mensajeO = "", mensajeU = "";

    /**
     * Plays the cancellation sound; created in cargarRingtone just before it is started.
     */
    private MediaPlayer player;

    /**
     * Swaps each status icon for its off variant so exactly one of each pair is visible; runs
     * first one second after onResume.
     */
    Runnable loopCheckarInterGPS = new Runnable() {
        @Override
        public void run() {
            if(cd.hasInternet()) {
                iv_wifi.setVisibility(View.VISIBLE);
                iv_wifi_off.setVisibility(View.GONE);
            } else {
                iv_wifi.setVisibility(View.GONE);
                iv_wifi_off.setVisibility(View.VISIBLE);
            }

            LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if(!enabled) {
                iv_gps.setVisibility(View.GONE);
                iv_gps_off.setVisibility(View.VISIBLE);
            } else {
                iv_gps.setVisibility(View.VISIBLE);
                iv_gps_off.setVisibility(View.GONE);
            }

            // Removing before posting keeps a single pending copy, because onResume posts this
            // runnable again on every resume.
            handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_RUNN);
        }
    };

    /**
     * Polls the cancellation check every five seconds; while offline it skips the request but
     * keeps rescheduling, so polling resumes once the connection returns.
     */
    Runnable loopSiCancelaron = new Runnable() {
        @Override
        public void run() {
            if(cd.hasInternet()) {
                new ConsultaSiCancelaron().execute();
            }
            handler.removeCallbacks(this);
            // Unlike the connectivity loop this one is not removed in onPause; it stops only on
            // cancellation, when the arrival button is pressed, or when the finish request
            // succeeds.
            handler.postDelayed(loopSiCancelaron, 5000);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_servicio_proceso);

        sp = new Taxista(this);
        sps = new Servicio(this);
        Main.unLockScreenCPU(this);

        // Must run before the detail fill below, which writes into the views found here.
        loadUI();

        // Fetches and saves the details when none are stored; otherwise fills the screen straight
        // from storage without a request.
        if(!sps.isGrabado()) {
            consultarDatosServicio();
        } else {
            completarCamposUI();
        }

        // The loops created from here on first run from onResume, which always follows onCreate,
        // so they find cd and handler ready.
        cd = new ConnectionDetector(this);

        handler = new Handler();

        // For stored state "2" the cancellation check runs at once instead of waiting for the
        // loop's first run one second after onResume.
        if(sp.getLastEstado().equals("2")) {
            new ConsultaSiCancelaron().execute();
        }

        // Starting an already running service only delivers another start command to it, so
        // calling this on every creation does not create a second instance.
        startService(new Intent(this, SocketIOService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    private void cargarRingtone() {
        // Loads the default ringtone into mRingtone and builds the player for the bundled
        // cancellation sound.
        Uri uriRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
        mRingtone = RingtoneManager.getRingtone(getApplicationContext(), uriRingtone);
        player = MediaPlayer.create(this, R.raw.cancelado);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces landscape on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        handler.postDelayed(loopCheckarInterGPS, 1000);
        handler.postDelayed(loopSiCancelaron, 1000);

        Log.i(TAG, "lastEstado: " + sp.getLastEstado());
        // Rebuilds the step buttons from the stored state, so a recreated activity shows the same
        // step: "5" gives the boarding layout, "7" the arrival layout, any other code the layout's
        // defaults.
        if(sp.getLastEstado().equals("5")) {
            doABordo();
        } else if(sp.getLastEstado().equals("7")) {
            doEnSitio();
        }

        // Listens for new customer messages and new operator messages, sent as broadcasts with a
        // "mensaje" extra.
        IntentFilter IF = new IntentFilter();
        IF.addAction("nuevo_mensaje_u");
        IF.addAction("nuevo_mensaje_o");

        registerReceiver(BR, IF);
        receptorRegistrado = true;
    }

    // The receiver is registered from onResume to onPause, or until the service ends
    private void quitarReceptor() {
        // Clearing the flag first means a second call does nothing instead of throwing.
        if (receptorRegistrado) {
            receptorRegistrado = false;
            unregisterReceiver(BR);
        }
    }

    BroadcastReceiver BR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mensaje = intent.getExtras().getString("mensaje");
            Log.i(TAG, "mensaje proceso: "  + mensaje);
            Log.i(TAG, "action proceso: "  + intent.getAction());

            // Customer message: the dialog is created on first use, refreshed if it is already
            // visible, otherwise shown.
            if (intent.getAction().equals("nuevo_mensaje_u")) {
                if(dialogMensajes == null) {
                    cargarDialogChat();
                }
                if (dialogMensajes.isShowing() ) {
                    dialogMensajes.loadUI();
                } else {
                    abrirDialogChat();
                }

            } else if (intent.getAction().equals("nuevo_mensaje_o")) {
                if(mensajesOperadoraDialog == null) {
                    cargarDialogChatOperadora();
                }
                if (mensajesOperadoraDialog.isShowing()) {
                    mensajesOperadoraDialog.loadUI();
                } else {
                    if(mensajesOperadoraDialog == null) {
                        cargarDialogChatOperadora();
                    }
                    if (mensajesOperadoraDialog.isShowing()) {
                        mensajesOperadoraDialog.loadUI();
                    } else {
                        // Messages are loaded after show, so the dialog is already visible when
                        // its list is filled.
                        abrirDialogChatOperadora();
                        mensajesOperadoraDialog.cargarMensajes();
                    }
                }
            }
        }
    };


    private void cerrarPorqueCancelaron() {
        // Both loops are removed first so no new poll or icon refresh starts after the activity
        // finishes.
        handler.removeCallbacks(loopSiCancelaron);
        handler.removeCallbacks(loopCheckarInterGPS);
        active = false;

        Intent entrante = new Intent(this, Disponible.class);

        quitarReceptor();

        // NEW_TASK with CLEAR_TASK empties the current task, so the available screen becomes its
        // only activity; the "cancelado" extra tells it why it was opened.
        entrante.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        entrante.putExtra("cancelado", "cancelado");
        startActivity(entrante);
        finish();
        overridePendingTransition(R.anim.anim_in_fade, R.anim.anim_out_fade);
        // The sound is started after finish; the MediaPlayer plays on its own and does not depend
        // on the activity being visible.
        cargarRingtone();
        player.start();

        // Resets shared state for the next service: the global cancel flag, a fresh message list,
        // last state "1", the stored service record and the saved customer messages.
        Variables.serv_cancelado = true;
        Variables.mensajeUsuarioList = new ArrayList<>();
        sp.setLastEstado("1");
        sps.setEmptySharedPreferences();

        MensajesDB mensajesDB = new MensajesDB(this);
        mensajesDB.borrarMensajesUsuario();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the icon loop and the receiver stop here; the cancellation poll keeps running while
        // paused.
        handler.removeCallbacks(loopCheckarInterGPS);
        quitarReceptor();
    }

    private void consultarDatosServicio() {
        // Fetches the service details off the main thread and, on a valid reply, saves them and
        // fills the screen.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            String respuesta;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(ServicioProceso.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Consultando detalles...");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The service id from storage is the only parameter.
                String URL = "http://taxi.example/ws/" + "ws_con_detalleServicio.php" + "?idServicio=" + sps.getIdServicio();

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(URL);
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();

                    respuesta = EntityUtils.toString(httpEntity);
                    Log.i(TAG, "DETALLES SERVICIO WS: " + respuesta);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after the try block, so the connection manager is shut down whether the
                // request succeeded or threw.
                httpClient.getConnectionManager().shutdown();

                // Stays null when an IOException occurred; any reply body, whatever its status
                // code, is returned as text.
                return respuesta;
            }

            @Override
            protected void onPostExecute(String rpta) {
                super.onPostExecute(rpta);
                progressDialog.dismiss();

                // No response when the request failed
                if(rpta == null) {
                    // Shows the shared timeout dialog; nothing is saved, so the next onCreate
                    // repeats the request.
                    RestClient.dialogTimeout(ServicioProceso.this);
                    return;
                }

                try {
                    // Any missing key throws JSONException before saveServicio, so a partial reply
                    // is never stored.
                    JSONObject json = new JSONObject(rpta);

                    // These three are not in this reply and are stored as empty strings.
                    String idEmpresa = "", empresa = "", pasajero = "";
                    String origen, origenRef, latOrigen, lonOrigen, destino, latDestino, lonDestino, costo, usuario, idUsuario, celular, tipo, desde;

                    origen = json.getString("origen");
                    origenRef = json.getString("origenRef");
                    latOrigen = json.getString("origenLat");
                    lonOrigen = json.getString("origenLon");
                    destino = json.getString("destino");
                    latDestino = json.getString("destinoLat");
                    lonDestino = json.getString("destinoLon");
                    costo = json.getString("costo");
                    usuario = json.getString("usuario");
                    idUsuario = json.getString("idUsuario");
                    celular = json.getString("celular");
                    tipo = json.getString("tipo");
                    desde = json.getString("desde");

                    // A desde of "0" leaves cliente_abordo false; any other value, such as "1",
                    // marks the customer as already aboard, so the chat icon opens the operator
                    // chat.
                    if(!desde.equals("0")) {
                        cliente_abordo = true;
                    }

                    saveServicio(idEmpresa, empresa, pasajero, origen, latOrigen, lonOrigen, destino, latDestino, lonDestino,
                            costo, idUsuario, usuario, celular, tipo, desde, origenRef);

                    completarCamposUI();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ServicioProceso.this, "No se pudieron cargar los datos del servicio", Toast.LENGTH_LONG).show();
                }
            }
        };

        asyncTask.execute();
    }

    private void saveServicio(String idEmpresa, String empresa, String pasajero, String origen, String latOrigen, String lonOrigen,
                              String destino, String latDestino, String lonDestino, String costo, String idUsuario, String usuario,
                              String celular, String tipo, String desde, String origenRef) {
        // Each field is written before the flag below, which is set last.
        sps.setIdEmpresa(idEmpresa);
        sps.setEmpresa(empresa);
        sps.setPasajero(pasajero);
        sps.setOrigen(origen);
        sps.setOrigenLat(latOrigen);
        sps.setOrigenLon(lonOrigen);
        sps.setDestino(destino);
        sps.setDestinoLat(latDestino);
        sps.setDestinoLon(lonDestino);
        sps.setCosto(costo);
        sps.setIdUsuario(idUsuario);
        sps.setUsuario(usuario);
        sps.setCelular(celular);
        sps.setTipo(tipo);
        sps.setDesde(desde);
        sps.setOrigenRef(origenRef);

        // Once true, later onCreate calls fill the screen from storage instead of asking the
        // server.
        sps.setGrabado(true);
    }

    private void completarCamposUI() {
        String origenRef = sps.getOrigenRef();
        String origen = sps.getOrigen();
        // A non-empty reference goes on a second line: origin "Av. Central" with reference "near
        // the park" shows as two lines.
        if(!origenRef.equals("")) {
            origen += "\n" + origenRef;
        }
        tv_origen.setText(origen);

        tv_cliente.setText(sps.getUsuario());
        tv_destino.setText(sps.getDestino());
        // The cost is shown as stored, after the "S/. " prefix.
        tv_costo.setText("S/. " + sps.getCosto());

        // Any one of destination name, latitude or longitude makes both rows visible; this method
        // never hides them, so with all three empty they keep the layout's visibility.
        if(!sps.getDestino().isEmpty() || !sps.getDestinoLat().isEmpty() || !sps.getDestinoLon().isEmpty()) {
            ll_destino.setVisibility(View.VISIBLE);
            ll_tarifa.setVisibility(View.VISIBLE);
        }
        // Type "1" shows the VIP label.
        if(sps.getTipo().equals("1")) {
            tv_serviciovip.setVisibility(View.VISIBLE);
        }
    }

    private void loadUI() {
        tv_cliente = (TextView)findViewById(R.id.tv_cliente);
        tv_origen = (TextView)findViewById(R.id.tv_origen);
        tv_destino = (TextView)findViewById(R.id.tv_destino);
        tv_costo = (TextView)findViewById(R.id.tv_costo);

        btn_waze = (Button)findViewById(R.id.btn_waze);
        btn_maps = (Button)findViewById(R.id.btn_maps);
        btn_ensitio = (Button)findViewById(R.id.btn_ensitio);
        btn_abordo = (Button)findViewById(R.id.btn_abordo);
        btn_fin = (Button)findViewById(R.id.btn_fin);

        iv_fono = (ImageView)findViewById(R.id.iv_fono);
        iv_chat = (ImageView)findViewById(R.id.iv_chat);

        // The activity handles all five buttons and the phone and chat icons itself, dispatching
        // by view id in onClick; the status icons and rows get no listener.
        btn_waze.setOnClickListener(this);
        btn_maps.setOnClickListener(this);
        btn_ensitio.setOnClickListener(this);
        btn_abordo.setOnClickListener(this);
        btn_fin.setOnClickListener(this);
        iv_fono.setOnClickListener(this);
        iv_chat.setOnClickListener(this);

        iv_wifi = (ImageView)findViewById(R.id.iv_wifi);
        iv_gps = (ImageView)findViewById(R.id.iv_gps);
        iv_wifi_off = (ImageView)findViewById(R.id.iv_wifi_off);
        iv_gps_off = (ImageView)findViewById(R.id.iv_gps_off);

        ll_destino = (LinearLayout)findViewById(R.id.ll_destino);
        ll_tarifa = (LinearLayout)findViewById(R.id.ll_tarifa);

        tv_serviciovip = (TextView)findViewById(R.id.tv_serviciovip);
    }

    /**
     * Filled by cargarRingtone with the default ringtone.
     */
    private Ringtone mRingtone;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_fono:
                if(!(sps.getCelular().equals(""))) {
                    // ACTION_CALL dials directly and requires the CALL_PHONE permission; without
                    // it startActivity throws SecurityException.
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sps.getCelular()));
                    startActivity(call);
                } else {
                    Toast.makeText(getApplicationContext(), "El cliente no dispone de celular", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_chat:
                // Before boarding the customer chat dialog is prepared and the options dialog is
                // shown; after boarding the operator chat is created anew and shown.
                if(!cliente_abordo) {
                    cargarDialogChat();
                    abrirDialogOpcsMensajes();
                } else {
                    cargarDialogChatOperadora();
                    abrirDialogChatOperadora();
                }
                break;
            case R.id.btn_waze: {
                String lat = sps.getOrigenLat();
                String lon = sps.getOrigenLon();
                // Same origin/destination choice as abrirRutaGoogleMaps, driven by abordo.
                if (abordo) {
                    lat = sps.getDestinoLat();
                    lon = sps.getDestinoLon();
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=" + lat + "," + lon + "&navigate=yesfstartA"));
                    startActivity(intent);
                } catch (Exception e) {
                    // Waze not installed: open its store page
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                }
                break;
            }

            case R.id.btn_maps:
                abrirRutaGoogleMaps();
                break;

            // Posts state "7"; cancellation polling stops as soon as the button is pressed, before
            // the server answers, so it stays off even if the request fails.
            case R.id.btn_ensitio:
                if(cd.hasInternet()) {
                    cambiarEstadoServ("7", "Enviando alerta ...");
                    handler.removeCallbacks(loopSiCancelaron);
                } else {
                    Toast.makeText(this, "Verifique su conexión a Internet", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btn_abordo:
                if(cd.hasInternet()) {
                    // Posts state "5"; the boarding layout appears only after a successful reply.
                    cambiarEstadoServ("5", "Cliente a bordo ...");
                } else {
                    Toast.makeText(this, "Verifique su conexión a Internet", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btn_fin:
                if(cd.hasInternet()) {
                    // Posts state "6"; the receiver is removed right away, whatever the reply.
                    cambiarEstadoServ("6", "Finalizando ...");
                    quitarReceptor();
                } else {
                    Toast.makeText(this, "Verifique su conexión a Internet", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * Arrival step: the arrival button gives way to the boarding button.
     */
    private void doEnSitio() {
        btn_ensitio.setVisibility(View.GONE);
        btn_abordo.setVisibility(View.VISIBLE);
    }

    private void doABordo() {
        // From here the navigation buttons target the destination.
        abordo = true;

        iv_fono.setVisibility(View.GONE);
        btn_abordo.setVisibility(View.GONE);
        btn_ensitio.setVisibility(View.GONE);
        btn_fin.setVisibility(View.VISIBLE);

        cliente_abordo = true;

        // With either destination coordinate empty, both navigation buttons are greyed and the
        // activity is replaced as their listener by a toast, so the map handler never parses an
        // empty coordinate, which would throw NumberFormatException.
        if(sps.getDestinoLat().equals("") || sps.getDestinoLon().equals("")) {
            btn_maps.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disabled));
            btn_waze.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disabled));
            btn_waze.setTextColor(getResources().getColor(R.color.blanco));

            btn_maps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ServicioProceso.this, "No hay existe un destino registrado", Toast.LENGTH_SHORT).show();
                }
            });
            btn_waze.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ServicioProceso.this, "No hay existe un destino registrado", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void cargarDialogChat() {
        // A new dialog replaces any previous one on every call; the title feature must be
        // requested before the dialog is first shown.
        dialogMensajes = new MensajesUsuario(this, this);
        dialogMensajes.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMensajes.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void cargarDialogChatOperadora() {
        mensajesOperadoraDialog = new MensajesOperadora(this);
        mensajesOperadoraDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mensajesOperadoraDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void abrirDialogOpcsMensajes() {
        // A fresh options dialog is built on each call; the new LayoutParams replaces all window
        // attributes, setting only a width of 500 pixels.
        opcionesMensajesDialog = new OpcionesMensajes(this, this);
        opcionesMensajesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        opcionesMensajesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = 500;

        opcionesMensajesDialog.getWindow().setAttributes(lp);
        opcionesMensajesDialog.show();
    }

    public void abrirDialogChatOperadora() {
        // Requires cargarDialogChatOperadora to have run first, otherwise the field is null.
        mensajesOperadoraDialog.show();
    }

    public void abrirDialogChat() {
        // Requires cargarDialogChat to have run first, otherwise the field is null.
        dialogMensajes.show();
    }

    private void cambiarEstadoServ(final String estado, final String mensaje) {
        // Sends the driver id, the driver's stored coordinates and the state code as POST
        // parameters.
        RequestParams params = new RequestParams();
        params.put("idChofer", sp.getIdchofer());
        params.put("latitud", sp.getLatitud());
        params.put("longitud", sp.getLongitud());
        params.put("estado", estado);

        RestClient.post("http://taxi.example/ws/ws_con_cambiarEstadoServicio.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progressDialog = new ProgressDialog(ServicioProceso.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(mensaje);
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                progressDialog.dismiss();

                Log.d(TAG, "LOGIN WS: " + json);

                // Only a successful reply changes the screen and the stored state, so after a
                // failure the driver can press the same button again; codes other than 5, 6 and 7
                // do nothing here.
                switch(estado) {
                    case "5":
                        doABordo();
                        sp.setLastEstado("5");
                        break;
                    case "6":
                        // Finish: stores state "1", registers the payment, clears messages in
                        // memory and in the database, and stops both loops; the activity itself is
                        // not finished in this branch.
                        sp.setLastEstado("1");
                        Main.registrarPago(ServicioProceso.this, "");

                        Variables.mensajeUsuarioList.clear();

                        MensajesDB mensajesDB = new MensajesDB(ServicioProceso.this);
                        mensajesDB.borrarMensajesUsuario();

                        handler.removeCallbacks(loopCheckarInterGPS);
                        handler.removeCallbacks(loopSiCancelaron);
                        active = false;
                        break;
                    case "7":
                        doEnSitio();
                        sp.setLastEstado("7");
                        Toast.makeText(ServicioProceso.this, "Alerta enviada", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "onFailure");
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Dismisses the dialog only if it is still showing, then shows the shared timeout
                // dialog.
                RestClient.dialogTimeout(ServicioProceso.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Replies with a non-JSON body are routed to the JSON failure handler with a null
                // body, so both failures behave the same.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void cambiarEstadoServicio(final String estado, final String mensaje) {
        // GET form of the state change, with the parameters in the query string; its state
        // handling matches cambiarEstadoServ except that "6" clears only the in-memory message
        // list.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            String respuesta;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(ServicioProceso.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(mensaje);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String URL = "http://taxi.example/ws/" + "ws_con_cambiarEstadoServicio.php?" +
                            "idChofer=" + sp.getIdchofer() +
                            "&latitud=" + sp.getLatitud() +
                            "&longitud=" + sp.getLongitud() +
                            "&estado=" + estado;

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(URL);
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();

                    respuesta = EntityUtils.toString(httpEntity);
                    Log.i(TAG, "WS: " + respuesta);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpClient.getConnectionManager().shutdown();

                return respuesta;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                progressDialog.dismiss();

                switch(estado) {
                    case "5":
                        doABordo();
                        sp.setLastEstado("5");
                        break;
                    case "6":
                        sp.setLastEstado("1");
                        Main.registrarPago(ServicioProceso.this, "");

                        Variables.mensajeUsuarioList.clear();
                        break;
                    case "7":
                        doEnSitio();
                        sp.setLastEstado("7");
                        Toast.makeText(ServicioProceso.this, "Alerta enviada", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Inner class, so it reads the driver and service stores and can close the activity; started
     * by onCreate for state "2" and by the polling loop.
     */
    public class ConsultaSiCancelaron extends AsyncTask<Void, Void, String> {
        String respuesta;

        @Override
        protected String doInBackground(Void... params) {
            // Asks whether the customer cancelled this driver's service, identified by driver id
            // and service id.
            String URL = "http://taxi.example/ws/" + "ws_con_siUsuarioCancelo.php?" +
                            "idChofer=" + sp.getIdchofer() + "&idServicio=" + sps.getIdServicio();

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

            // A failed request returns null and is ignored; the loop simply tries again five
            // seconds later.
            if(s != null) {
                try {
                    JSONObject json = new JSONObject(s);
                    Boolean success = json.getBoolean("success");

                    // The isFinishing check stops a second close when two checks are in flight, as
                    // with the one started in onCreate and the loop's first run; a reply without
                    // "success" throws JSONException, which is only logged.
                    if(success && !isFinishing()) {
                        cerrarPorqueCancelaron();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void abrirRutaGoogleMaps() {
        Float lat, lon;
        String destination;

        // The origin is the default target; abordo switches to the destination, matching the other
        // navigation button.
        lat = Float.parseFloat(sps.getOrigenLat());
        lon = Float.parseFloat(sps.getOrigenLon());
        destination = sps.getOrigen();

        if(abordo) {
            lat = Float.parseFloat(sps.getDestinoLat());
            lon = Float.parseFloat(sps.getDestinoLon());
            destination = sps.getDestino();
        }

        // Collect the latitude/longitude of the target location, and the name of the
        // destination (in parentheses on the map).
        final String uri = String.format(Locale.getDefault(),"http://maps.google.com/maps?daddr=%f,%f (%s)",
                lat, lon, destination);

        // Create an Intent from action (launch Google Maps app) and URI (geographic coordinates)
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        // Set the Google Maps activity as the target component of the intent.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

        // Try to launch an activity from the intent.
        try {
            // With the class name set, this launches only the Google Maps activity; the catch
            // below retries without it.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If launching the Google Maps app fails, try again with a generic geographic intent.
            try {
                final Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx) {
                // If a generic map application is not available, let the user know.
                Toast.makeText(this, "Por favor, instale Google Maps", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled while a service is in progress
    }
}
