/*
 * Background service that regularly asks the ranking web service for the driver's star ranking and
 * rating count, and stores both in the Taxista preferences. A handler loop first runs 10 seconds
 * after creation and then every 10 minutes. It sends a request only when there is internet and no
 * earlier request is pending, which consultar tracks.
 */
package net.cydevex.megatur.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ObtenerRanking extends Service {
    private String TAG = this.getClass().getSimpleName();
    private Taxista sp;
    private ConnectionDetector cd;
    private Handler handler;
    /**
     * 1000 * 60 * 10 = 600000 ms, that is 10 minutes between loop runs.
     */
    private int DELAY = 1000 * 60 * 10;
    /**
     * Cleared before each request and set back in the response callbacks below.
     */
    private boolean consultar = true;


    @Override
    public void onCreate() {
        super.onCreate();
        sp = new Taxista(this);
        cd = new ConnectionDetector(this);

        handler = new Handler();
        handler.postDelayed(loopRanking, 10000);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it. The loop is
        // started by onCreate, not here.
        return Service.START_NOT_STICKY;
    }


    Runnable loopRanking = new Runnable() {
        @Override
        public void run() {
            if (cd.hasInternet()) {
                if (consultar) {
                    consultar = false;
                    ReqRanking();
                }
            }
            // Keeps a single queued copy of the runnable and reschedules even when offline.
            handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY);
        }
    };

    /**
     * request ranking de estrellas
     */
    private void ReqRanking() {
        RequestParams params = new RequestParams();
        params.put("idChofer", sp.getIdchofer());
        RestClient.post("http://backend.example/app/ws/ws_con_obtenerRanking.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "ranking: " + response.toString());
                try {
                    Boolean success = response.getBoolean("success");
                    // Values are stored only when success is true. A missing key throws
                    // JSONException, which stops the update at that key; the exception is printed,
                    // and consultar is still reset.
                    if (success) {
                        sp.setRanking(response.getString("ranking"));
                        sp.setNroCalif(response.getString("nroCalif"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                consultar = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "onFailure");
                consultar = true;
            }
        });
    }




    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
        // Stops the loop so no request starts after destruction.
        handler.removeCallbacks(loopRanking);
    }
}
