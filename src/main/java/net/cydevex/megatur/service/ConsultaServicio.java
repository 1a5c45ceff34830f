/*
 * Runs a loop on a main-thread Handler every five seconds while the driver is online and logged
 * in. In state "1" it asks the server whether a request is waiting; in any state except "2" it
 * checks that the session is still valid. Each kind of call has its own flag, cleared before the
 * post and set back in every callback, so at most one call of each kind is pending. A waiting
 * request stores its id and reserva, sets state "2" and opens ServicioEntrante. A rejected session
 * wipes the stored preferences except the push token, stops the services and opens Login.
 */
package net.cydevex.megatur.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.Login;
import net.cydevex.megatur.taxista.ServicioEntrante;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.RestClient;
import net.cydevex.megatur.util.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultaServicio extends Service
{
    private Taxista sp;
    private Servicio sps;
    private ConnectionDetector cd;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Milliseconds between loop runs; the first run waits only 1000 ms after onCreate.
     */
    private int DELAY = 5000;
    private Handler handler;
    /**
     * True while no request-poll call is pending; the loop clears it before posting and each
     * callback sets it back.
     */
    private boolean consultar = true;
    private boolean consultarSesion = true;

    @Override
    public void onCreate()
    {
        super.onCreate();

        sp = new Taxista(ConsultaServicio.this);
        cd = new ConnectionDetector(ConsultaServicio.this);
        sps = new Servicio(ConsultaServicio.this);

        handler = new Handler();
        handler.postDelayed(loopConsulta, 1000);
    }

    Runnable loopConsulta = new Runnable()
    {
        @Override
        public void run()
        {
            Log.i(TAG, "corro consulta ------------ ");
            if(cd.hasInternet())
            {
                if(sp.isLogueado())
                {
                    // Only state "1" polls, so once a response has set state "2" the poll stops
                    // until that state changes again.
                    if(sp.getLastEstado().equals("1") && consultar)
                    {
                        consultar = false;
                        requestServicio();
                    }
                    // The session check runs in every state except "2". consultarSesion stays false
                    // until the response handler sets it back, so checks never overlap.
                    if(!sp.getLastEstado().equals("2") && consultarSesion) //solicitado
                    {
                        consultarSesion = false;
                        requestSesion();
                    }
                }
            }

            // Removing before posting leaves a single pending copy of the loop in the queue, even
            // if the runnable was posted twice.
            handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY);
        }
    };

    private void requestServicio()
    {
        RequestParams params = new RequestParams();
        params.put("idChofer", sp.getIdchofer());
        RestClient.post("https://taxi-api.example/ws/ws_con_siHaySolicitud.php", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.i(TAG, response.toString());
                try
                {
                    // A missing key throws JSONException, which is only logged; consultar is still
                    // reset because that line follows the catch.
                    Boolean success = response.getBoolean("success");
                    if(success)
                    {
                        // Variables.en_servicio is static and shared across the app; while it is
                        // true, a further success response stores nothing and opens no screen.
                        if(!Variables.en_servicio)
                        {
                            Variables.en_servicio = true;

                            sps.setIdServicio(response.getString("idServicio"));
                            sps.setReserva(response.getString("reserva"));

                            // Setting "2" turns off both the request poll and the session check in
                            // the next loop runs.
                            sp.setLastEstado("2");

                            Intent intent = new Intent(ConsultaServicio.this, ServicioEntrante.class);
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // Service, and with FLAG_ACTIVITY_CLEAR_TASK the existing task is
                            // cleared first.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                consultar = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                consultar = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                consultar = true;
            }
        });
    }

    private void requestSesion()
    {
        /** ---  Verifico si todavia tengo la sesion  --- **/
        RequestParams params = new RequestParams();
        params.put("idChofer", sp.getIdchofer());
        params.put("token", sp.getToken());
        RestClient.post("https://taxi-api.example/ws/ws_con_verificarSesion.php", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    Boolean success = response.getBoolean("success");
                    if(!success)
                    {
                        // The push token is read before the wipe and written back, so it is the
                        // one preference that survives the logout.
                        String installationId = sp.getPushtoken();
                        sp.setEmptySharedPreferences();
                        sp.setPushtoken(installationId);

                        // The loop is removed first, so no later tick can post again after the
                        // logout.
                        handler.removeCallbacks(loopConsulta);
                        stopService(new Intent(ConsultaServicio.this, Geo.class));
                        stopService(new Intent(ConsultaServicio.this, ConsultaServicio.class));
                        stopService(new Intent(ConsultaServicio.this, ObtenerRanking.class));

                        Toast.makeText(ConsultaServicio.this, "Su sesión ha sido revocada. Contacte con la central.", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(ConsultaServicio.this, Login.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Reset after the try/catch as well, so a malformed response does not stop session
                // checks for good.
                consultarSesion = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                consultarSesion = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                consultarSesion = true;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // starts the loop again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "onDestroy service ----");

        stopSelf();
        // Clears the pending tick so the loop does not run after destruction.
        handler.removeCallbacks(loopConsulta);
    }
}
