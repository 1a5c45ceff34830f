/*
 * Tracks the device location in two ways: as a listener for provider updates and through a loop
 * that calls getLocation every seven seconds. Each fix is written to the Taxista preferences, and
 * UpdateCoords posts those stored coordinates while the driver is online, logged in and not in
 * state "4". The server replies with a zone id and name, which are stored; if the zone changed
 * while the state is "1", a sound plays. The consultar flag stops loop posts from overlapping, but
 * onLocationChanged posts without checking it.
 */
package net.cydevex.megatur.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.R;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSTracker extends Service implements LocationListener
{
   private String TAG = this.getClass().getSimpleName();
   private Taxista sp;
   private ConnectionDetector cd;
   private Handler handler;
   /**
    * True while no coordinate post is pending; UpdateCoords clears it before posting and all three
    * callbacks set it back.
    */
   private boolean consultar = true;

   /**
    * Created lazily by cargarRingtoneZona on the first response that names a zone, and released in
    * onDestroy.
    */
   private MediaPlayer player;

   // flag for GPS status
   boolean isGPSEnabled = false;

   // flag for network status
   boolean isNetworkEnabled = false;

   // flag for location availability
   boolean canGetLocation = false;

   /**
    * Last fix, set from getLastKnownLocation or onLocationChanged; once it is non-null the GPS
    * branch of getLocation is skipped.
    */
   Location location; // location
   double latitude; // latitude
   double longitude; // longitude

   // The minimum distance to change Updates in meters
   private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 20; // 20 meters

   // The minimum time between updates in milliseconds
   private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

   // Declaring a Location Manager
   protected LocationManager locationManager;

   @Override
   public void onCreate()
   {
      super.onCreate();

      sp = new Taxista(GPSTracker.this);
      cd = new ConnectionDetector(GPSTracker.this);
      // Registers the listener and seeds the stored coordinates before the loop's first run.
      getLocation();

      handler = new Handler();
      // The first run comes after one second; after that the runnable reschedules itself every
      // 7000 ms.
      handler.postDelayed(loopGetLocation, 1000);
   }

   Runnable loopGetLocation = new Runnable()
   {
      @Override
      public void run()
      {
         // Each tick re-reads provider status and registers this listener again for the enabled
         // providers; registering the same listener again replaces its earlier request.
         getLocation();

         if(consultar)
         {
            UpdateCoords();
         }

         // Removing before posting keeps a single pending copy of the loop.
         handler.removeCallbacks(this);
         handler.postDelayed(this, 7000);
      }
   };

   public Location getLocation()
   {
      try
      {
         locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

         // getting GPS status
         isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

         // getting network status
         isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

         // With both providers off, nothing changes and the cached location, possibly null, is
         // returned. canGetLocation is only ever set to true, so it stays true after the providers
         // are turned off.
         if (isGPSEnabled || isNetworkEnabled)
         {
            this.canGetLocation = true;
            // First get location from GPS Provider
            if (isGPSEnabled)
            {
               // GPS is asked only while no fix is cached, whether that fix came from GPS, the
               // network or the listener.
               if (location == null)
               {
                  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                  Log.d("GPS Enabled", "GPS Enabled");
                  if (locationManager != null)
                  {
                     location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                     if (location != null)
                     {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                        sp.setLatitud(String.valueOf(latitude));
                        sp.setLongitud(String.valueOf(longitude));
                     }
                  }
               }
            }

            // if network is enabled get lat/long using the network provider
            if (isNetworkEnabled)
            {
               // The network branch runs on every call and overwrites location with the network's
               // last known fix when one exists. Example: both providers on and location null: the
               // GPS fix is stored first, then replaced by the network fix.
               locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
               Log.d("Network", "Network");
               if (locationManager != null)
               {
                  location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                  if (location != null)
                  {
                     latitude = location.getLatitude();
                     longitude = location.getLongitude();

                     sp.setLatitud(String.valueOf(latitude));
                     sp.setLongitud(String.valueOf(longitude));
                  }
               }
            }
         }

      }
      catch (Exception e)
      {
         // Any exception, such as a SecurityException when location permission is missing, is only
         // logged, and the cached location is returned.
         e.printStackTrace();
      }

      return location;
   }

   private void UpdateCoords()
   {
      if(cd.hasInternet() && sp.isLogueado())
      {
         //si el gps esta en 4, significa que no esta trabajando asi que no hago nada
         if(!sp.getLastEstado().equals("4"))
         {
            // canGetLocation becomes true once getLocation has seen an enabled provider; until
            // then no coordinates are sent.
            if(canGetLocation())
            {
               Log.d(TAG, "actualizo las coordenadas --------------- ");
               RequestParams params = new RequestParams();
               params.put("idChofer", sp.getIdchofer());
               params.put("latitud", sp.getLatitud());
               params.put("longitud", sp.getLongitud());
               // Cleared just before the post so the loop skips UpdateCoords until a callback sets
               // it back.
               consultar = false;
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
                           // The name "--" means the position is in no zone; that case stores zone
                           // "0" and name "--" instead.
                           if(!zona_nombre.equals("--"))
                           {
                              // The player is built on the first successful response with a zone and
                              // then reused, so it is ready before the comparison.
                              cargarRingtoneZona();

                              // The old zone is read before it is overwritten so that a change can
                              // be detected.
                              String idZonaAntiguo = sp.getZona();
                              sp.setZona(zona);
                              sp.setZonaNombre(zona_nombre);

                              //si la esta esta disponible y cambio de zona hago play
                              if(!idZonaAntiguo.equals(zona))
                              {
                                 // The sound plays only in state "1". Example: a move from zone
                                 // "3" to zone "5" in state "1" plays it; the same move in state
                                 // "2" only updates the stored zone.
                                 if(sp.getLastEstado().equals("1"))
                                 {
                                    if(player != null)
                                    {
                                       // Skipping start while the sound is playing keeps a zone
                                       // change that comes in mid-sound from restarting it.
                                       if (!player.isPlaying())
                                       {
                                          player.start();
                                       }
                                    }
                                 }
                              }
                           }
                           else
                           {
                              sp.setZona("0");
                              sp.setZonaNombre("--");
                           }
                        }
                     }
                     catch (JSONException e)
                     {
                        e.printStackTrace();
                     }
                     // Placed after the catch, so a malformed response still re-opens the loop.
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
         }
      }
   }

   /**
    * Function to get latitude
    * */
   public double getLatitude()
   {
      // Refreshes the field from the cached fix; with no fix it returns the last value held, 0.0
      // at first.
      if (location != null)
      {
         latitude = location.getLatitude();
      }

      // return latitude
      return latitude;
   }

   /**
    * Function to get longitude
    * */
   public double getLongitude()
   {
      if (location != null)
      {
         longitude = location.getLongitude();
      }

      // return longitude
      return longitude;
   }

   /**
    * Function to check GPS/wifi enabled
    *
    * @return boolean
    * */
   public boolean canGetLocation()
   {
      // Reports the flag set by getLocation, not a fresh check of the providers.
      return this.canGetLocation;
   }

   @Override
   public void onLocationChanged(Location location)
   {
      // Updates the cached fields and the stored coordinates, then posts directly, bypassing the
      // consultar gate, so this post can overlap one from the loop.
      this.location = location;
      sp.setLatitud(String.valueOf(getLatitude()));
      sp.setLongitud(String.valueOf(getLongitude()));

      UpdateCoords();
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

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // START_STICKY lets the system recreate the service, and onCreate then registers and loops
      // again.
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

      stopSelf();
      // Stops the loop, unregisters the listener and releases the player, so no callback reaches a
      // destroyed service.
      handler.removeCallbacks(loopGetLocation);
      // locationManager is set by getLocation, which onCreate calls before the loop starts.
      locationManager.removeUpdates(this);
      if (player != null)
      {
         player.release();
      }
   }

   private void cargarRingtoneZona()
   {
      // Returning early keeps a single player that is built once and reused for the whole life of
      // the service.
      if (player != null)
      {
         return;
      }

      // The player is prepared here but not started; the zone-change branch starts it.
      player = MediaPlayer.create(GPSTracker.this, R.raw.acorde);
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
   }
}
