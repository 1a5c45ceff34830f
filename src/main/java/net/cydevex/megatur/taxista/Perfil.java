/*
 * Shows the driver's profile from values held in the Taxista preferences plus a saved photo, and
 * offers logout. A handler-driven runnable refreshes the internet and GPS status icons one second
 * after creation. It then repeats every seven seconds until the activity is destroyed or logout
 * succeeds. Logout stops the background services and posts the driver id and token to the server.
 * On a true success flag it wipes local session data and opens Login. The menu icon and the menu
 * bar both open MenuPrincipal and finish this screen.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.service.ConsultaServicio;
import net.cydevex.megatur.service.Geolocation;
import net.cydevex.megatur.service.ObtenerRanking;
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

public class Perfil extends Activity {

	private MensajesDB mensajesDB;
	private Servicio sps;
	private Taxista sp;
	private ConnectionDetector cd;
	private ProgressDialog progressDialog;
	
	//imgs
	private ImageView iv_wifi,iv_gps,iv_wifi_off, iv_gps_off, iv_logout, iv_menu;
	private LinearLayout ll_menu;
		
	//handler VerificarInterGPS
	private Handler handler;
	/**
	 * Milliseconds between status checks after the first, which is posted with a 1000 ms delay.
	 */
	private int DELAY_RUNN = 7000;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_perfil);
		sp = new Taxista(this);
		sps = new Servicio(this);
		mensajesDB = new MensajesDB(this);
		cd = new ConnectionDetector(this);
		
		handler = new Handler();
    	// The first run fires at least one second later on the main thread, after onCreate has
    	// finished assigning the icon fields the runnable reads.
    	handler.postDelayed(loopCheckarInterGPS, 1000);
    	
    	iv_menu = (ImageView)findViewById(R.id.iv_menu);
		iv_menu.setOnClickListener(new OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		Intent intent = new Intent(Perfil.this, MenuPrincipal.class);
				startActivity(intent);
				finish();
			}	
		});
		
		ll_menu = (LinearLayout)findViewById(R.id.ll_menu);
	    ll_menu.setOnClickListener(new OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		Intent intent = new Intent(Perfil.this, MenuPrincipal.class);
				startActivity(intent);
				finish();
			}	
		});
	    
		iv_wifi = (ImageView)findViewById(R.id.iv_wifi);
		iv_gps = (ImageView)findViewById(R.id.iv_gps);
		iv_wifi_off = (ImageView)findViewById(R.id.iv_wifi_off);
		iv_gps_off = (ImageView)findViewById(R.id.iv_gps_off);
		iv_logout = (ImageView)findViewById(R.id.iv_logout);
		iv_logout.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Logout needs the network: without it only a toast is shown, and no service is
				// stopped and no data is cleared.
				if(cd.hasInternet()) {
					cerrarSesion();
				} else {
					Toast.makeText(getApplicationContext(), "Verifique su conexi\u00f3n a Internet", Toast.LENGTH_SHORT).show();
				}	
			}
		});
	    
	    loadUI();
	}
	    
	//Verificando Conexion GPS & Internet
	Runnable loopCheckarInterGPS = new Runnable() {
		public void run() {	
			//wifi		
			if(cd.hasInternet()) {
				iv_wifi.setVisibility(View.VISIBLE);
				iv_wifi_off.setVisibility(View.GONE);
			} else {
				iv_wifi.setVisibility(View.GONE);
				iv_wifi_off.setVisibility(View.VISIBLE);
			}
			
			//gps
			LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			boolean enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!enabled) {
				iv_gps.setVisibility(View.GONE);
				iv_gps_off.setVisibility(View.VISIBLE);
			} else {
				iv_gps.setVisibility(View.VISIBLE);
				iv_gps_off.setVisibility(View.GONE);
			}
			// Removing before reposting keeps at most one pending copy of this runnable, so an
			// extra post never doubles the check rate.
			handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_RUNN );
		};
	};
			
	@SuppressWarnings("deprecation")
	private void loadUI(){	   
        //imagen perfil
	    CircleImageView civ_foto = (CircleImageView) findViewById(R.id.civ_foto);
	    // The photo is read from a stored file by name and shown as is; the text fields below all
	    // come from the Taxista preferences.
	    Bitmap bitmap = Main.cargarFoto(this, "fotoChofer.png");
	    civ_foto.setImageBitmap(bitmap);
	    TextView tv_nombres = (TextView)findViewById(R.id.tv_nombres);
	    tv_nombres.setText(sp.getNombres());
	    TextView tv_apellidos = (TextView)findViewById(R.id.tv_apellidos);
	    tv_apellidos.setText(sp.getApellidos());
	    TextView tv_unidadmovil = (TextView)findViewById(R.id.tv_unidadmovil);
	    tv_unidadmovil.setText(sp.getMarca()+", "+sp.getModelo()+", "+sp.getColor());
	    //placa
	    TextView tv_placa = (TextView)findViewById(R.id.tv_placa);
	    tv_placa.setText(sp.getPlaca());
	    //Nro calif
	    TextView tv_nrocalificaciones = (TextView)findViewById(R.id.tv_nrocalificaciones);
	    tv_nrocalificaciones.setText(sp.getNroCalif());
	    //Ranking
	    TextView tv_nro = (TextView)findViewById(R.id.tv_nro);
	    tv_nro.setText(sp.getRanking());
	    //estrellas
	    RatingBar rb_calificacion = (RatingBar)findViewById(R.id.rb_calificacion);
	    // The same ranking text feeds the number label and the star bar. parseFloat needs numeric
	    // text, for example "4.5" gives four and a half stars, and throws NumberFormatException
	    // otherwise.
	    rb_calificacion.setRating(Float.parseFloat(sp.getRanking()));
	    //Nro movil
	    TextView tv_nromovil = (TextView)findViewById(R.id.tv_nromovil);
	    tv_nromovil.setText(sp.getNroMovil());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The status loop keeps running while the activity is paused. It is cancelled only here or
		// after a successful logout.
		handler.removeCallbacks(loopCheckarInterGPS);
	}
	
	private void cerrarSesion() {		
		// Services, notifications and the socket flag are shut down before the request is sent, so
		// they stay off whatever the server answers.
		stopService(new Intent(Perfil.this, Geolocation.class));
		stopService(new Intent(Perfil.this, ConsultaServicio.class));
		stopService(new Intent(Perfil.this, ObtenerRanking.class));
    	stopService(new Intent(Perfil.this, SocketIOService.class));
    	NotiManager.limpiaNotificaciones(Perfil.this);
		
		RequestParams params = new RequestParams();
		params.put("idChofer", sp.getIdchofer());
	    params.put("token", sp.getToken());
	    
	    Variables.connect_socket = false;
	    
		// The progress dialog is not cancelable, which blocks the screen while the request is
		// pending. Every callback below dismisses it first.
		RestClient.post("https://backend.example/ws/ws_con_cerrarSesion.php",params, new JsonHttpResponseHandler() {

			@Override
		    public void onStart() {
		        progressDialog = new ProgressDialog(Perfil.this);
		        progressDialog.setCancelable(false);
		        progressDialog.setMessage("Cerrando sesi\u00f3n ...");
		        progressDialog.show();
		    }
			@Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {	
				progressDialog.dismiss();			
				try {
					// getBoolean throws JSONException when the key is missing or not boolean. The
					// catch only prints it, leaving the user on this screen with the dialog
					// already gone.
					Boolean success=response.getBoolean("success");
					if(success){	
						// The push token is read before the wipe and written back afterwards, so
						// it is the one Taxista value that survives logout.
						String installationId = sp.getPushtoken();
						sp.setEmptySharedPreferences();
						sp.setPushtoken(installationId);
						// The loop is stopped before the screen finishes, so no check touches this
						// activity's views after it is gone.
						handler.removeCallbacks(loopCheckarInterGPS);
						sps.setEmptySharedPreferences();
						mensajesDB.deleteMensajes();
					    Intent intent = new Intent(Perfil.this, Login.class);
			      		startActivity(intent);
			      		finish();
				   	} else {
						Toast.makeText(Perfil.this, "No se pudo cerrar la sesi\u00f3n", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {e.printStackTrace();}
		    }			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				progressDialog.dismiss();
				RestClient.dialogTimeout(Perfil.this);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				// Plain-text failures are routed to the JSON overload with a null body, so both
				// kinds of failure show the same timeout dialog.
				onFailure(statusCode, headers, e, (JSONObject) null);
			}
		});
	}

}
