/*
 * Runs the driver's chat screen with the operator. On open it fills the list from the local
 * message store; only when that store has no rows does it download the history from the web
 * service, show it and save each row locally. Sending adds the text to the list at once, saves it
 * with sender "C" and posts it in the background. While the screen is resumed, a handler loop
 * refreshes the connection and GPS icons every 7 seconds. A broadcast receiver appends operator
 * messages that arrive while it is registered. The list `mensajeList`, shown through
 * `customAdapter`, is shared by all of these paths.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.adapter.CustomMensajeAdapter;
import net.cydevex.megatur.adapter.MensajeAdapter;
import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.model.CustomMensaje;
import net.cydevex.megatur.model.Mensaje;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.Variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mensajes extends Activity {

    /**
     * Log tag, taken from the runtime class name.
     */
    private String TAG = getClass().getSimpleName();

    private ProgressDialog progressDialog;
    private EditText et_mensaje;
    private ImageView iv_enviar, iv_menu, iv_wifi, iv_gps, iv_wifi_off, iv_gps_off;
    private LinearLayout ll_menu;
    private ConnectionDetector cd;
    private Taxista sp;
    private Handler handler;
    /**
     * Milliseconds between two refreshes of the connection and GPS icons.
     */
    private int DELAY_RUNN = 7000;
    private MensajeAdapter adapter;
    private List<Mensaje> mensajes = new ArrayList<>();
    private ListView lv_mensajes;
    /**
     * Backing list of `customAdapter`; each path that changes it then notifies the adapter or
     * builds a new one over it.
     */
    private List<CustomMensaje> mensajeList = new ArrayList<CustomMensaje>();
    private CustomMensajeAdapter customAdapter;
    private MensajesDB mensajesDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the chat fills the screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mensajes);

        sp = new Taxista(this);
        cd = new ConnectionDetector(this);
        mensajesDB = new MensajesDB(this);

        handler = new Handler();

        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Mensajes.this, MenuPrincipal.class);
                startActivity(intent);
                // Finishing here drops this screen from the back stack, so coming back creates a
                // new instance that reloads the history.
                finish();
            }
        });

        // The whole menu bar does the same as the menu icon.
        ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
        ll_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Mensajes.this, MenuPrincipal.class);
                startActivity(intent);
                finish();
            }
        });

        iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
        iv_gps = (ImageView) findViewById(R.id.iv_gps);
        iv_wifi_off = (ImageView) findViewById(R.id.iv_wifi_off);
        iv_gps_off = (ImageView) findViewById(R.id.iv_gps_off);

        loadUI();
    }

    private void loadUI(){

        // The adapter starts over the empty list so sends and broadcasts can notify it before any
        // history is loaded.
        customAdapter = new CustomMensajeAdapter(this, R.id.tv_mensaje, mensajeList);

        lv_mensajes = (ListView) findViewById(R.id.lv_mensajes);
        lv_mensajes.setAdapter(customAdapter);

        et_mensaje = (EditText) findViewById(R.id.et_mensaje);
        iv_enviar = (ImageView) findViewById(R.id.iv_enviar);
        iv_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mensaje = et_mensaje.getText().toString().trim();
                // The text is trimmed first, so input made only of spaces counts as empty.
                if (mensaje.length() > 0){
                    // The field is cleared only when there is a connection, so a refused send
                    // keeps what the driver typed.
                    if (cd.hasInternet()){
                        et_mensaje.setText("");
                        // The display text is a spacing string resource plus the message; the
                        // saved and sent text has no prefix.
                        mensajeList.add(new CustomMensaje(getResources().getString(R.string.espacios_item_taxista)+mensaje, CustomMensajeAdapter.TYPE_TAXISTA));
                        customAdapter.notifyDataSetChanged();
                        // Scrolls to the last row so the new message is visible.
                        lv_mensajes.setSelection(lv_mensajes.getCount()-1);
                        // "C" marks a message sent by the driver; the third argument is empty
                        // here, while the passenger chat passes the user id.
                        mensajesDB.insertMensaje(mensaje, "C", "");
                        // The message is already listed and saved before the result is known; a
                        // failed send only shows a toast and leaves both in place.
                        enviarMensaje(mensaje);
                    }else{
                        Toast.makeText(getApplicationContext(),"Verifique su conexión a Internet",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"Escriba su mensaje",Toast.LENGTH_SHORT).show();
                }
            }
        });

        cargarMensajes();
    }

    private void enviarMensaje(final String mensaje){
        new AsyncTask<Void, Void, String>(){

            String respuesta;

            @Override
            protected String doInBackground(Void... params) {
                String URL = null;
                try {
                    // The text is URL-encoded so characters such as spaces or "&" cannot break the
                    // query; for example "a&b" is sent as "a%26b".
                    URL = "http://ws.taxichat.example/app/ws/ws_con_enviarMensaje.php?idChofer="+sp.getIdchofer()+"&mensaje="+ URLEncoder.encode(mensaje, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(URL);

                try {
                    // On an IOException `respuesta` stays null, and `onPostExecute` treats that as
                    // a failed send.
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    respuesta = EntityUtils.toString(httpEntity);
                    Log.i(TAG, "WS: " + respuesta);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Releases the connections of this one-off client after each request.
                httpClient.getConnectionManager().shutdown();

                return respuesta;
            }

            @Override
            protected void onPostExecute(String rpta) {
                // Only a null response counts as failure; any body the server returns is taken as
                // sent.
                if (rpta == null) {
                    Toast.makeText(getApplicationContext(), "No se pudo enviar el mensaje", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Cursor columns are read by position: 0 is the message text, 1 is the sender code.
     */
    private void cargarMensajes(){

        Cursor mensajesCursor = mensajesDB.getMensajesConOperadora();
        if (mensajesCursor!= null && mensajesCursor.getCount() > 0){

            while (mensajesCursor.moveToNext()){
                String msg = mensajesCursor.getString(0);
                String remite = mensajesCursor.getString(1);
                // Only "C" (driver) and "O" (operator) rows are shown; rows with any other sender
                // code are skipped.
                if (remite.equals("C")){
                    mensajeList.add(new CustomMensaje(getResources().getString(R.string.espacios_item_taxista)+msg, CustomMensajeAdapter.TYPE_TAXISTA));
                }else if (remite.equals("O")){
                    mensajeList.add(new CustomMensaje(getResources().getString(R.string.espacios_item_operadora)+msg, CustomMensajeAdapter.TYPE_OPERADORA));
                }
            }

            // A new adapter is built over the filled list and the view scrolls to the newest
            // message.
            customAdapter = new CustomMensajeAdapter(this, R.id.tv_mensaje, mensajeList);
            lv_mensajes.setAdapter(customAdapter);
            lv_mensajes.setSelection(lv_mensajes.getCount()-1);

        }else {

            // Runs only when the local store returned no rows, so the network is queried only on a
            // first load.
            new AsyncTask<Void, Void, String>() {

                String respuesta;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mensajes.clear();
                    progressDialog = new ProgressDialog(Mensajes.this);
                    progressDialog.setMessage("Cargando mensajes ...");
                    // The dialog cannot be cancelled and blocks the screen until `onPostExecute`
                    // dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {

                    String URL = "http://ws.taxichat.example/app/ws/ws_con_historialMensajes.php?idChofer=" + sp.getIdchofer();
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(URL);

                    try {
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        progressDialog.dismiss();
                        respuesta = EntityUtils.toString(httpEntity);
                        Log.i(TAG, "WS: " + respuesta);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    httpClient.getConnectionManager().shutdown();

                    return respuesta;
                }

                @Override
                protected void onPostExecute(String rpta) {
                    super.onPostExecute(rpta);
                    progressDialog.dismiss();
                    // No response when the request failed
                    if (rpta == null) {
                        return;
                    }
                    Log.i(TAG, rpta);

                    try {
                        // Expects a JSON array of objects with "mensaje" and "remite"; a parse
                        // error is only logged and the list keeps what it had.
                        JSONArray array = new JSONArray(rpta);

                        if (array.length() > 0) {
                            lv_mensajes.setVisibility(View.VISIBLE);
                            // The field gets a new list instance, so the adapter is rebuilt below;
                            // later sends and broadcasts then add to this new list.
                            mensajeList = new ArrayList<CustomMensaje>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String mensaje = obj.getString("mensaje");
                                String remite = obj.getString("remite");
                                if (remite.equals("C")) {
                                    mensajeList.add(new CustomMensaje(getResources().getString(R.string.espacios_item_taxista) + mensaje, CustomMensajeAdapter.TYPE_TAXISTA));
                                } else if (remite.equals("O")) {
                                    mensajeList.add(new CustomMensaje(getResources().getString(R.string.espacios_item_operadora) + mensaje, CustomMensajeAdapter.TYPE_OPERADORA));
                                }
                                // Every row is saved locally, including ones not shown, so the
                                // next open reads from the store instead of the network.
                                mensajesDB.insertMensaje(mensaje, remite, "");
                            }
                            customAdapter = new CustomMensajeAdapter(Mensajes.this, R.id.tv_mensaje, mensajeList);
                            lv_mensajes.setAdapter(customAdapter);
                            lv_mensajes.setSelection(lv_mensajes.getCount()-1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
        // In the download branch this runs right after the task starts, without waiting for it.
        if (mensajesCursor != null) {
            mensajesCursor.close();
        }
    }

    /**
     * Left empty so the back key does nothing; leaving goes through the menu icon or bar.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first icon check runs after one second; the runnable then schedules its own later
        // runs.
        handler.postDelayed(loopCheckarInterGPS, 1000);
        // The global flag is true only between `onResume` and `onPause`.
        Variables.act_mensajes_visible = true;
        // Removes the notification with id 1 when the chat becomes visible.
        limpiarNotificaciones();
        // Listens for the "nuevo_mensaje_o" action only while this screen is active.
        registerReceiver(BR, new IntentFilter("nuevo_mensaje_o"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(BR);
    }

    private void limpiarNotificaciones(){
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the icon loop so it does not run while the screen is paused.
        handler.removeCallbacks(loopCheckarInterGPS);
        Variables.act_mensajes_visible = false;
    }

    /**
     * Shows the on or off version of each icon according to the network and GPS provider state,
     * then runs again after `DELAY_RUNN`.
     */
    Runnable loopCheckarInterGPS = new Runnable() {
        @Override
        public void run() {

            if (cd.hasInternet())
            {
                iv_wifi.setVisibility(View.VISIBLE);
                iv_wifi_off.setVisibility(View.GONE);
            }
            else
            {
                iv_wifi.setVisibility(View.GONE);
                iv_wifi_off.setVisibility(View.VISIBLE);
            }

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                iv_gps.setVisibility(View.GONE);
                iv_gps_off.setVisibility(View.VISIBLE);
            }else{
                iv_gps.setVisibility(View.VISIBLE);
                iv_gps_off.setVisibility(View.GONE);
            }

            // Removing pending copies before posting keeps at most one run of this loop queued.
            handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_RUNN);
        }
    };

    /**
     * Appends each operator message from a "nuevo_mensaje_o" broadcast to the list, using its
     * "mensaje" extra, and scrolls to it.
     */
    BroadcastReceiver BR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive");
            if (intent.getAction().equals("nuevo_mensaje_o")){
                String mensaje = intent.getExtras().getString("mensaje");
                mensajeList.add(new CustomMensaje(getResources().getString(R.string.espacios_item_operadora)+mensaje, CustomMensajeAdapter.TYPE_OPERADORA));
                customAdapter.notifyDataSetChanged();
                lv_mensajes.setSelection(lv_mensajes.getCount()-1);
            }
        }
    };
}
