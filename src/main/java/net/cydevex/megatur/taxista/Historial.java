/*
 * Shows the logged-in driver's completed services and keeps custom wifi and GPS icons up to date.
 * onCreate builds the preference and connectivity helpers and a UI-thread Handler, then wires two
 * menu controls back to MenuPrincipal. It then calls loadUI, which binds a HistorialAdapter to the
 * shared servicioList and starts cargarHistorial. That task fetches a JSON array in the background
 * using the driver id from preferences, refills the list and notifies the adapter. A
 * self-reposting Runnable, started in onResume and removed in onDestroy, polls internet and GPS
 * state every DELAY_RUNN ms.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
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
import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.adapter.HistorialAdapter;
import net.cydevex.megatur.model.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.RestClient;
import net.cydevex.megatur.util.Variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Historial extends Activity {
	// Debug
	private String TAG = getClass().getSimpleName();
	// GUI
	private ImageView iv_menu;
	private LinearLayout ll_menu;
	private ListView lv_historial;
	// GUI StatusBar
	private ImageView iv_wifi, iv_gps, iv_wifi_off, iv_gps_off;
	// Handler
	private Handler handler;
	/**
	 * Milliseconds between status checks: 7000 means the icons refresh every 7 seconds once the
	 * loop is running.
	 */
	private int DELAY_RUNN = 7000;
	// ConnectionDetector
	private ConnectionDetector cd;
	// Progress
	private ProgressDialog progressDialog;
	// Shared Preferences
	private Taxista sp;
	// Adapter
	private HistorialAdapter adapter;
	// List
	private List<Servicio> servicioList = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The system status bar is hidden, so connectivity is shown only by the icons that
		// loopCheckarInterGPS toggles.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_historial);
		
		// sp and cd must exist before loadUI and the Runnable use them, so they are created before
		// any view wiring.
		sp = new Taxista(this);
		cd = new ConnectionDetector(this);
		// Created on the main thread, so every Runnable posted to it may touch views directly.
		handler = new Handler();
				
		iv_menu = (ImageView) findViewById(R.id.iv_menu);
		iv_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Historial.this, MenuPrincipal.class);
				startActivity(intent);
				// finish removes this screen from the back stack; because onBackPressed does
				// nothing, the two menu controls are the only way out.
				finish();
			}
		});
		ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Historial.this, MenuPrincipal.class);
				startActivity(intent);
				finish();
			}
		});
		// StatusBar
		iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
		iv_gps = (ImageView) findViewById(R.id.iv_gps);
		iv_wifi_off = (ImageView) findViewById(R.id.iv_wifi_off);
		iv_gps_off = (ImageView) findViewById(R.id.iv_gps_off);
		
		// Runs last so that lv_historial and the status icons are bound before the network load
		// begins.
		loadUI();
	}

	// Carga la UI del para obtener el historial del taxista
	private void loadUI(){
		lv_historial = (ListView) findViewById(R.id.lv_historial);
		
		// The adapter keeps a reference to servicioList, so later adds to that same list appear
		// after notifyDataSetChanged.
		adapter = new HistorialAdapter(this, servicioList);
		lv_historial.setAdapter(adapter);
		
		cargarHistorial();
	}
	
	// Envia la peticion para traer el historial de servicios completados
	private void cargarHistorial(){
		new AsyncTask<Void, Void, String>(){
			String respuesta;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Clearing on the UI thread before each load stops a repeated load from
				// duplicating rows.
				servicioList.clear();
				progressDialog = new ProgressDialog(Historial.this);
				progressDialog.setMessage("Cargando historial ...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			@Override
			protected String doInBackground(Void... params) {
				// The driver id saved at login is appended as the idChofer query parameter.
				String URL = "http://server.example/app/ws/ws_con_historialServicios.php?idChofer=" + sp.getIdchofer();
				DefaultHttpClient httpClient = new DefaultHttpClient();
			    HttpGet httpGet = new HttpGet(URL);
			    try {
			    	HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					// If execute or toString throws, respuesta stays null, and onPostExecute
					// treats null as a network error.
					respuesta = EntityUtils.toString(httpEntity);
					Log.i(TAG, "WS: " + respuesta);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached on both the success path and the IOException path, so the connection
				// manager is shut down either way.
				httpClient.getConnectionManager().shutdown();
				return respuesta;
			}
			@Override
			protected void onPostExecute(String rpta) {
				super.onPostExecute(rpta);
				progressDialog.dismiss();
				// Sin respuesta del servidor (error de red)
				if(rpta == null){
					RestClient.dialogTimeout(Historial.this);
					return;
				}
				JSONArray array;
				try {
					array = new JSONArray(rpta);
					// The list is made visible only when at least one entry arrives; an empty
					// array shows the toast instead.
					if(array.length() > 0){
						lv_historial.setVisibility(View.VISIBLE);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							Servicio model = new Servicio();
							// getString throws if a key is missing. For example, if the second of
							// three objects lacks costo, the first is added, the loop stops, and
							// the error toast is shown without notifying the adapter.
							model.setCliente(obj.getString("usuario"));
							model.setOrigen(obj.getString("origen"));
							model.setDestino(obj.getString("destino"));
							model.setFecha_hora(obj.getString("fecha_hora"));
							model.setCosto(obj.getString("costo"));
							servicioList.add(model);
						}
						// Notified once after all rows are added, not once per row.
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Historial.this, "No ha realizado ninguna carrera", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(Historial.this, "No se pudo cargar el historial", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	// Loop para comprobar el estado de la conexion a internet y GPS
	Runnable loopCheckarInterGPS = new Runnable() {
		// Each run sets one icon of each on/off pair to VISIBLE and its partner to GONE, then
		// schedules itself again.
		@Override
		public void run() {
			// Comprueba el estado de la conexion a Internet
			if(cd.hasInternet()){
				iv_wifi.setVisibility(View.VISIBLE);
				iv_wifi_off.setVisibility(View.GONE);
			} else {
				iv_wifi.setVisibility(View.GONE);
				iv_wifi_off.setVisibility(View.VISIBLE);
			}
			// Comprueba el estado del GPS
			LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Checks only whether the GPS provider is enabled in settings, not whether a fix is
			// available.
			boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(!enabled){
				iv_gps.setVisibility(View.GONE);
				iv_gps_off.setVisibility(View.VISIBLE);
			} else {
				iv_gps.setVisibility(View.VISIBLE);
				iv_gps_off.setVisibility(View.GONE);
			}
			// Removing pending copies before reposting keeps at most one queued run, even if
			// onResume has posted it again.
			handler.removeCallbacks(this);
			handler.postDelayed(this, DELAY_RUNN);
		}
	};
	
	// --------------------------------------------
	//			Overrides
	// --------------------------------------------
	@Override
	public void onBackPressed() {}
	@Override
	protected void onResume() {
		super.onResume();
		// The first check happens after 1 second and later ones every DELAY_RUNN; the loop
		// continues until onDestroy removes it.
		handler.postDelayed(loopCheckarInterGPS, 1000);
		// Resets the shared act_mensajes_visible flag each time this screen comes to the front.
		Variables.act_mensajes_visible = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending run so it cannot touch this activity's views after destruction.
		handler.removeCallbacks(loopCheckarInterGPS);
	}
}
