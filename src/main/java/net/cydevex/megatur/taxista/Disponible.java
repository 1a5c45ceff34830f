/*
 * Screen for state "1". On creation it records "1" as the last state, passes "1" to
 * Main.cambiarEstado and starts the ObtenerRanking service. It opens the ServicioCancelado dialog
 * when the launching intent carries a "cancelado" extra. Two Handler loops started in onResume
 * refresh the internet/GPS icons and the zone label from the Taxista store every DELAY_RUNN
 * milliseconds. The loops keep running through onPause and are removed only when a menu control is
 * tapped or the activity is destroyed; both menu controls open MenuPrincipal and finish this
 * screen.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.cydevex.megatur.dialog.ServicioCancelado;
import net.cydevex.megatur.service.ObtenerRanking;
import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.Main;
import net.cydevex.megatur.util.NotiManager;
import net.cydevex.megatur.util.Variables;

public class Disponible extends Activity {
	
	private String TAG = getClass().getSimpleName();
	
	private Handler handler;
	/**
	 * Period between loop runs in milliseconds. The first run of each loop comes 1000 ms after
	 * onResume.
	 */
	private int DELAY_RUNN = 4000;
	
	private ImageView iv_wifi;
	private ImageView iv_gps;
	private ImageView iv_wifi_off;
	private ImageView iv_gps_off;
	private ImageView iv_menu;
	private TextView tv_posicion;
	private TextView tv_zona, tv_disponible;
	private LinearLayout ll_menu;
	
	private ConnectionDetector cd;
	
	private ServicioCancelado dialog;
	
	private Taxista sp;
	private Servicio sps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_disponible);
		
		sps = new Servicio(this);
		sp = new Taxista(this);
		
		// Read before the overwrite on the next line, so it holds the state left by the previous
		// screen; the toast at the end of onCreate depends on it.
		String lastEstado = sp.getLastEstado();
		sp.setLastEstado("1");
		// loadUI runs before handler is created. Its click listeners read the handler field only
		// when tapped, by which time onCreate has assigned it.
		loadUI();
		
		handler = new Handler();
		cd = new ConnectionDetector(this);
		
		Main.cambiarEstado(this, "1");
		
		Main.unLockScreenCPU(this);
		
		String cancelado = getIntent().getStringExtra("cancelado");
		// Only the presence of the extra is checked; any non-null value, even "", opens the
		// dialog.
		if (cancelado != null){
			abrirDialogoCancelado();
		}
		
		Intent ranking = new Intent(this, ObtenerRanking.class);
		startService(ranking);
		
		// Example: arriving with lastEstado "2", or with the never-written default "", shows the
		// toast; arriving with "1" does not.
		if (!lastEstado.equals("1")){
			Toast.makeText(getApplicationContext(), "Calculando nueva posición...", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(loopCheckarInterGPS);
		handler.removeCallbacks(loopCheckZona);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		sp.setLastEstado("1");
		
		// This does not cancel a copy that is already queued, so a resume while a loop is pending
		// can queue two. Each run first calls removeCallbacks(this), which drops the extra copy,
		// then posts exactly one.
		handler.postDelayed(loopCheckarInterGPS, 1000L);
		
		handler.postDelayed(loopCheckZona, 1000L);
		
		Variables.en_servicio = false;
		NotiManager.getNotiListoServicio(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	Runnable loopCheckarInterGPS = new Runnable() {
		@Override
        public void run() {
			if (cd.hasInternet()){
				iv_wifi.setVisibility(View.VISIBLE);
				iv_wifi_off.setVisibility(View.GONE);
			}else{
				iv_wifi.setVisibility(View.GONE);
				iv_wifi_off.setVisibility(View.VISIBLE);
			}
			
			LocationManager locationManager = (LocationManager) 
					getSystemService(Context.LOCATION_SERVICE);
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				iv_gps.setVisibility(View.GONE);
				iv_gps_off.setVisibility(View.VISIBLE);
			}else{
				iv_gps.setVisibility(View.VISIBLE);
				iv_gps_off.setVisibility(View.GONE);
			}
			
			handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_RUNN);
        }
    };
	
    Runnable loopCheckZona = new Runnable() {
		@Override
        public void run() {
			
			cambiarNombreZona();
			
			handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_RUNN);
        }
    };
	
	private void loadUI(){
		
		tv_zona = (TextView)findViewById(R.id.tv_zona);
		tv_disponible = (TextView)findViewById(R.id.tv_disponible);
		
		iv_menu = (ImageView)findViewById(R.id.iv_menu);
		iv_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both loops are removed here because onPause does not stop them; this keeps them
				// from running between finish() and onDestroy.
				handler.removeCallbacks(loopCheckZona);
				handler.removeCallbacks(loopCheckarInterGPS);
				
				Intent intent = new Intent(Disponible.this, MenuPrincipal.class);
				startActivity(intent);
				finish();
			}
		});
		
		ll_menu = (LinearLayout)findViewById(R.id.ll_menu);
		ll_menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.removeCallbacks(loopCheckZona);
				handler.removeCallbacks(loopCheckarInterGPS);
				
				Intent intent = new Intent(Disponible.this, MenuPrincipal.class);
				startActivity(intent);
				finish();
			}
		});
		
		iv_wifi = (ImageView)findViewById(R.id.iv_wifi);
		iv_gps = (ImageView)findViewById(R.id.iv_gps);
		iv_wifi_off = (ImageView)findViewById(R.id.iv_wifi_off);
		iv_gps_off = (ImageView)findViewById(R.id.iv_gps_off);
		
		// Must be bound before the cambiarNombreZona call below, which writes to it.
		tv_posicion = (TextView)findViewById(R.id.tv_posicion);
		
		cambiarNombreZona();
	}
	
	/**
	 * Only the exact value "--" counts as no coverage: tv_zona then shows "[ SIN COBERTURA ]" and
	 * the other two labels are hidden. Otherwise the name is trimmed and upper-cased, so " centro
	 * " becomes "CENTRO". tv_posicion then shows the cantConds count: "1" gives "1 Vehículo" and
	 * "3" gives "3 Vehículos".
	 */
	private void cambiarNombreZona(){
		if (sp.getZonaNombre().equals("--")){
			tv_disponible.setVisibility(View.GONE);
			tv_zona.setVisibility(View.VISIBLE);
			tv_zona.setText("[ SIN COBERTURA ]");
			tv_posicion.setVisibility(View.GONE);
		}else{
			tv_disponible.setVisibility(View.VISIBLE);
			tv_zona.setText(sp.getZonaNombre().trim().toUpperCase());
			tv_zona.setVisibility(View.VISIBLE);
			tv_posicion.setVisibility(View.VISIBLE);
			String vehiculo;
			if (sp.getCantConds().equals("1")){
				vehiculo = sp.getCantConds() + " Vehículo";
			}else{
				vehiculo = sp.getCantConds() + " Vehículos";
			}
			tv_posicion.setText(vehiculo);
		}
	}
	
	@Override
	public void onBackPressed() {
		
	}
	
    private void abrirDialogoCancelado(){
        dialog = new ServicioCancelado(this, Disponible.this);
        // The no-title feature is requested before show(), while the dialog's window can still
        // accept it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    	dialog.show();
    }
}
