/*
 * Keeps the stored coordinates current from GPS and network updates and, every five seconds, while
 * the driver is online, logged in and not in state "0", posts them to the server. The server's
 * reply gives a zone id and name, which are stored, or zone "0" and name "--" when there is no
 * zone. onCreate seeds the coordinates from the GPS last known fix and starts the loop, and
 * onStartCommand registers the listener. A consultar flag keeps posts from overlapping.
 */
package net.cydevex.megatur.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class Geo extends Service
{
   private String TAG = this.getClass().getSimpleName();
   private LocationManager locationManager;
   private Taxista sp;
   private ConnectionDetector cd;
   /**
    * Last fix seen by the listener; Coords sends the stored preferences, not these fields.
    */
   private double lat = 0.0;
   private double lon = 0.0;
   /**
    * Milliseconds between loop runs after the first, which comes one second after onCreate.
    */
   private int DELAY_RUNN = 5000;
   private Handler handler;
   /**
    * True while no post is pending; the loop clears it before calling Coords and each callback
    * sets it back.
    */
   private boolean consultar = true;
   private LocationListener locationListener = new MyLocationListener();

   /**
    * Updates may arrive as often as every 50 ms once the device has moved at least 10 m.
    */
   private static final long MIN_TIME = 50;              // 50 ms
   private static final float MIN_DISTANCE = 10;         // 10 mts

   @Override
   public void onCreate()
   {
      super.onCreate();

      sp = new Taxista(Geo.this);
      cd = new ConnectionDetector(Geo.this);

      // Uses only the GPS last known fix; if there is none, the stored coordinates keep their
      // previous values.
      currentLocation(); //lat, lon inicial

      handler = new Handler();
      handler.postDelayed(loopUpdateCoords, 1000);
   }

   //Runnable para actualizar mis coordenadas siempre que el estado del taxista sea distinto de 0
   Runnable loopUpdateCoords = new Runnable()
   {
      @Override
      public void run()
      {
         if(cd.hasInternet() && sp.isLogueado())
         {
            // State "0" skips the post, but the loop keeps running and checks again on the next
            // tick.
            if(!sp.getLastEstado().equals("0") && consultar)
            {
               consultar = false;
               Coords();
            }
         }

         // Removing before posting keeps a single pending copy of the loop.
         handler.removeCallbacks(this);
         handler.postDelayed(this, DELAY_RUNN);
      }
   };

   private void currentLocation()
   {
      // Get the location manager
      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (location != null)
      {
         sp.setLatitud(String.valueOf(location.getLatitude()));
         sp.setLongitud(String.valueOf(location.getLongitude()));
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Fetched again here because onStartCommand can run more than once; currentLocation in
      // onCreate already set this field.
      locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

      // Both providers feed the same listener, so the stored coordinates are whichever provider
      // reported last. Each onStartCommand registers that listener again, replacing its requests.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener);
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener);

      // START_STICKY lets the system restart the service, which runs onCreate and onStartCommand
      // again.
      return START_STICKY;
   }

   private class MyLocationListener implements LocationListener
   {
      @Override
      public void onLocationChanged(Location loc)
      {
         // Each fix overwrites the fields and the stored coordinates, so Coords sends the newest
         // fix from either provider.
         lat = loc.getLatitude();
         lon = loc.getLongitude();
         sp.setLatitud(String.valueOf(lat));
         sp.setLongitud(String.valueOf(lon));
      }

      @Override
      public void onProviderDisabled(String provider)
      {

      }
      @Override
      public void onProviderEnabled(String provider)
      {

      }
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras)
      {

      }
   }

   /**
    * Reads the coordinates from the preferences, so it sends the listener's latest fix or the seed
    * from currentLocation, whichever was written last.
    */
   public void Coords()
   {
      RequestParams params = new RequestParams();
      params.put("idChofer", sp.getIdchofer());
      params.put("latitud", sp.getLatitud());
      params.put("longitud", sp.getLongitud());
      RestClient.post("https://taxi-api.example/ws/ws_con_actualizarCoordenadas.php", params, new JsonHttpResponseHandler()
      {
         @Override
         public void onSuccess(int statusCode, Header[] headers, JSONObject response)
         {
            Log.i(TAG, response.toString());
            try
            {
               Boolean success = response.getBoolean("success");
               if(success)
               {
                  String zona = response.getString("zona");
                  String zona_nombre = response.getString("zona_nombre");
                  // Only a name other than "--" stores the returned zone; "--" resets the stored
                  // zone to "0".
                  if(!zona_nombre.equals("--"))
                  {
                     sp.setZona(zona);
                     sp.setZonaNombre(zona_nombre);
                  }
                  else
                  {
                     sp.setZona("0");
                     sp.setZonaNombre("--");
                     Log.i(TAG, "sin cobertura -------");
                  }
               }
            }
            catch (JSONException e)
            {
               e.printStackTrace();
            }
            // Placed after the catch, so even a malformed reply re-opens the loop.
            consultar = true;
         }

         @Override
         public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
         {
            Log.i(TAG, "onFailure");
            consultar = true;
         }

         @Override
         public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
         {
            consultar = true;
         }
      });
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
      // Stops the loop and unregisters the listener; locationManager was set in onCreate, so it is
      // non-null here.
      handler.removeCallbacks(loopUpdateCoords);
      locationManager.removeUpdates(locationListener);
   }
}
