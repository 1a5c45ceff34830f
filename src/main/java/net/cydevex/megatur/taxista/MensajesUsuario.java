/*
 * Shows the driver's chat with the passenger as a full-width dialog opened from `ServicioProceso`.
 * It loads the stored driver ("C") and passenger ("U") messages from the local store. Sending
 * lists the text at once, saves it with the passenger's id and posts it over HTTPS with both
 * driver and passenger ids. Opening the dialog cancels notification 2 and sets a global visibility
 * flag; closing or stopping the dialog clears it.
 */
package net.cydevex.megatur.taxista;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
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
import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.model.CustomMensaje;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.Variables;

public class MensajesUsuario extends Dialog{

    private TextView tv_cliente;
    private ImageView iv_close, iv_enviar;
    private EditText et_mensaje;


    public CustomMensajeAdapter adapter;
    public ListView lv_mensajes;
    public List<CustomMensaje> mensajesList = new ArrayList<>();
    Context _context;
    ServicioProceso servicioProceso;
    private Taxista sp;
    private Servicio sps;
    private MensajesDB mensajesDB;

    /**
     * `servicioProceso` supplies the system services and the adapter context; `context` is used
     * for resources, preferences and the store.
     */
    public MensajesUsuario(Context context, ServicioProceso servicioProceso) {
        super(context);
        _context = context;
        this.servicioProceso = servicioProceso;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before `setContentView`, because window features cannot be requested after the
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogo_mensajes_usuario);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // Widens the dialog to the full screen width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        sp = new Taxista(_context);
        sps = new Servicio(_context);
        mensajesDB = new MensajesDB(_context);

        // `loadUI` reads `sps` and `mensajesDB`, so they must be created first.
        loadUI();

        limpiarNotificaciones();
        Variables.dialog_mensajeusuario_visible = true;
    }

    private void limpiarNotificaciones(){
        NotificationManager nm = (NotificationManager)servicioProceso.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(2);
    }

    public void loadUI(){

        tv_cliente = (TextView) findViewById(R.id.tv_cliente);
        tv_cliente.setText("Chat con: "+sps.getUsuario());
        et_mensaje = (EditText) findViewById(R.id.et_mensaje);
        iv_enviar = (ImageView) findViewById(R.id.iv_enviar);
        iv_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so a message made only of spaces passes the length
                // check.
                String mensaje = et_mensaje.getText().toString();
                if (mensaje.length()>0){
                    et_mensaje.setText("");
                    mensajesList.add(new CustomMensaje(_context.getResources().getString(R.string.espacios_item_taxista)+mensaje, CustomMensajeAdapter.TYPE_TAXISTA));
                    // Saved with the current passenger's id so it belongs to this chat.
                    mensajesDB.insertMensaje(mensaje, "C", sps.getIdUsuario());
                    adapter.notifyDataSetChanged();
                    lv_mensajes.setSelection(lv_mensajes.getCount() - 1);
                    // There is no connection check here; a failed request is reported only by a
                    // toast.
                    enviarMensaje(mensaje);
                }else{
                    Toast.makeText(_context,"Escriba el mensaje",Toast.LENGTH_SHORT).show();
                }
            }
        });

        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MensajesUsuario.this.dismiss();
                // The flag is cleared here and again in `onStop`.
                Variables.dialog_mensajeusuario_visible = false;
            }
        });

        cargarLista();
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Variables.dialog_mensajeusuario_visible = false;
    }

    private void cargarLista(){

        lv_mensajes = (ListView) findViewById(R.id.lv_mensajes);
        // Clearing first keeps a second call from adding the same rows twice.
        mensajesList.clear();

        Cursor mensajesCursor = mensajesDB.getMensajesConUsuario();
        if (mensajesCursor != null && mensajesCursor.getCount() > 0){
            while (mensajesCursor.moveToNext()){
                String msg = mensajesCursor.getString(0);
                String remite = mensajesCursor.getString(1);
                if (remite.equals("C")){
                    mensajesList.add(new CustomMensaje(_context.getResources().getString(R.string.espacios_item_taxista)+msg, CustomMensajeAdapter.TYPE_TAXISTA));
                }else if (remite.equals("U")){
                    mensajesList.add(new CustomMensaje(_context.getResources().getString(R.string.espacios_item_usuario)+msg, CustomMensajeAdapter.TYPE_USUARIO));
                }
            }
        }
        if (mensajesCursor != null) {
            mensajesCursor.close();
        }

        // A new adapter is built over the list each time, and the view scrolls to the newest row.
        adapter = new CustomMensajeAdapter(servicioProceso, R.id.tv_mensaje, mensajesList);
        lv_mensajes.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        lv_mensajes.setSelection(lv_mensajes.getCount()-1);
    }

    private void enviarMensaje(final String mensaje){
        new AsyncTask<Void, Void, String>(){

            String respuesta;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String URL = null;
                try {
                    // Unlike the operator chat, this request uses HTTPS and also carries the
                    // passenger id.
                    URL = "https://ws.taxichat.example/app/ws/ws_con_enviarMensajeUsuario.php?idChofer="+sp.getIdchofer()+"&idUsuario="+sps.getIdUsuario()+"&mensaje="+ URLEncoder.encode(mensaje, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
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

            @Override
            protected void onPostExecute(String rpta) {
                // `respuesta` stays null only when the request threw, which is the only case
                // reported as a failure.
                if (rpta == null) {
                    Toast.makeText(_context, "No se pudo enviar el mensaje", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }
}
