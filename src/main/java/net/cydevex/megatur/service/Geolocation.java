/*
 * Background service that tracks the device position with the fused location provider, keeps the
 * latest latitude and longitude in the Taxista preferences, and posts them to the coordinates web
 * service. onCreate builds the API client and schedules a polling loop, and onStartCommand
 * connects the client. onConnected posts the last known fix and subscribes to updates, and each
 * onLocationChanged saves the new fix and may post it. Coords always sends the stored coordinates,
 * and its response updates the zone, zone name and driver count, with a sound on a zone change.
 */
package net.cydevex.megatur.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.R;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class Geolocation extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
    private String TAG = this.getClass().getSimpleName();

    private GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;

    private Taxista sp;
    private ConnectionDetector cd;
    private Location mCurrentLocation;
    private Handler handler;
    /**
     * Loop period in milliseconds: 10000 ms means the loop posts the stored coordinates at most
     * once every 10 seconds, and only when the previous loop post has finished.
     */
    private int DELAY_RUNN = 10000; //10 seg == frecuencia de los datos a enviar
    /**
     * True when no loop-started post is pending. The loop clears it before calling Coords, and
     * each request callback below sets it back.
     */
    private boolean consultar = true;

    /**
     * Kept in a field so the previous zone sound can be released before a new one is created.
     */
    private MediaPlayer player;
    @Override
    public void onCreate() {
        this.cd = new ConnectionDetector(this);
        this.sp = new Taxista(this);
        // The client is only built here; it is connected in onStartCommand.
        initializeGoogleApi();

        this.handler = new Handler();
        // The first loop run is 2 seconds after creation, then every DELAY_RUNN.
        this.handler.postDelayed(this.loopUpdateCoordsEstado, 2000);
    }


    protected synchronized void initializeGoogleApi() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Updates come about every 5 s, no faster than every 3 s, and only after a move of at
        // least 10 meters. A still device gets no new onLocationChanged calls, but the loop keeps
        // reposting the stored fix.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setSmallestDisplacement(10);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        // START_STICKY has the system recreate the service after it is killed, which runs
        // onStartCommand again and reconnects.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation may return null when no fix is cached. Then nothing is stored or sent,
        // and the service waits for the first update.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mCurrentLocation != null) {
            sp.setLatitud("" + mCurrentLocation.getLatitude());
            sp.setLongitud("" + mCurrentLocation.getLongitude());

            // Unlike onLocationChanged, this first post is also skipped when the last estado is
            // "3". Both paths call Coords directly, without checking consultar.
            if (mGoogleApiClient.isConnected() && cd.hasInternet() && sp.isLogueado()
                    && !sp.getLastEstado().equals("4") && !sp.getLastEstado().equals("3") )
                Coords();
        }
        // The subscription is made only here because the fused API needs a connected client.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once when the connection is suspended.
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        // Coordinates are stored as strings built by concatenation, so -12.05 becomes "-12.05".
        // Coords reads them back from the preferences, not from this Location.
        sp.setLatitud("" + mCurrentLocation.getLatitude());
        sp.setLongitud("" + mCurrentLocation.getLongitude());

        if (cd.hasInternet() && sp.isLogueado() && !sp.getLastEstado().equals("4"))
            Coords();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    /**
     * Reschedules itself in every case, so the loop keeps running while logged out or offline and
     * posts again once the conditions hold.
     */
    Runnable loopUpdateCoordsEstado = new Runnable() {
        @Override
        public void run() {
            if(cd.hasInternet() && sp.isLogueado() && !sp.getLastEstado().equals("4")){
                if(consultar) {
                    consultar = false;
                    Coords();
                }
            }
            // removeCallbacks drops any other queued copy of this runnable, so only one copy is
            // pending at a time.
            handler.removeCallbacks(this);
            handler.postDelayed(this,DELAY_RUNN); //cada 10 seg sube los datos lat-lng
        }
    };


    /**
     * envia coordenadas al servidor
     */
    public void Coords() {
        RequestParams params = new RequestParams();
        params.put("idChofer", sp.getIdchofer());
        params.put("latitud", sp.getLatitud());
        params.put("longitud", sp.getLongitud());

        RestClient.post("https://backend.example/app/ws/ws_con_actualizarCoordenadas.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, response.toString());
                try {
                    Boolean success = response.getBoolean("success");
                    if (success) {
                        String zona = response.getString("zona");
                        String zona_nombre = response.getString("zona_nombre");
                        response.getString("posicion");
                        String cant = response.getString("cantidad");

                        // A zone name of "--" means no zone. In that case the stored zone is reset
                        // to "0", the name to "--", and the count is cleared.
                        if (!zona_nombre.equals("--")) {
                            String OldZona = sp.getZona();
                            // The sound plays only when the zone id differs from the stored one
                            // and the last estado is "1". With stored "5", a response of "7" in
                            // estado "1" plays it, while the same change in estado "2" updates
                            // without sound.
                            if (!OldZona.equals(zona) && sp.getLastEstado().equals("1"))
                                cargarRingtoneZona();

                            sp.setZona(zona);
                            sp.setZonaNombre(zona_nombre);
                            // A reported count of "0" is stored as "1"; other counts are stored as
                            // received.
                            if (cant.equals("0"))
                                cant = "1";
                            sp.setCantConds(cant);
                        }else{
                            sp.setZona("0");
                            sp.setZonaNombre("--");
                            sp.setCantConds("");
                            Log.i(TAG, "sin cobertura -------");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reset after both success and JSON errors so the loop can post again.
                consultar = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                consultar = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                consultar = true;
            }
        });

    }

    private void cargarRingtoneZona(){
        if (player != null) {
            // Releases the previous player before creating a new one, so only one zone sound
            // player is held at a time.
            player.release();
        }
        player = MediaPlayer.create(this, R.raw.acorde);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(loopUpdateCoordsEstado);
        // Updates can be removed only from a connected client; disconnect runs in either case.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

}
