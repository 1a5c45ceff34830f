/*
 * Screen for street service. It passes "3" to Main.cambiarEstado once at creation, calls
 * Main.unLockScreenCPU, and saves "3" as the last state on every resume. While in the foreground,
 * a handler loop refreshes the internet and GPS icons one second after resume and then every seven
 * seconds. The loop stops on pause. Back is disabled, so the menu icon or bar, which open
 * MenuPrincipal and finish this screen, are the way out.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.Main;
import net.cydevex.megatur.util.NotiManager;

public class ServicioCalle extends Activity {

	private Taxista sp;
	private ConnectionDetector cd;

	//imgs
	private ImageView iv_wifi, iv_gps, iv_wifi_off, iv_gps_off, iv_menu;
	private LinearLayout ll_menu;
	
	//handler VerificarInterGPS
	private Handler handler;
	private int DELAY_RUNN = 7000;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_servicio_calle);
		
		sp = new Taxista(this);
		Main.cambiarEstado(this, "3");
		Main.unLockScreenCPU(this);
		
		iv_menu = (ImageView)findViewById(R.id.iv_menu);
		iv_menu.setOnClickListener(new OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		Intent intent = new Intent(ServicioCalle.this, MenuPrincipal.class);
				startActivity(intent);
				finish();
			}	
		});
		
		ll_menu = (LinearLayout)findViewById(R.id.ll_menu);
	    ll_menu.setOnClickListener(new OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		Intent intent = new Intent(ServicioCalle.this, MenuPrincipal.class);
				startActivity(intent);
				finish();
			}	
		});
		
		iv_wifi = (ImageView)findViewById(R.id.iv_wifi);
		iv_gps = (ImageView)findViewById(R.id.iv_gps);
		iv_wifi_off = (ImageView)findViewById(R.id.iv_wifi_off);
		iv_gps_off = (ImageView)findViewById(R.id.iv_gps_off);		
		cd = new ConnectionDetector(this);
		// The handler is created last in onCreate. onResume, which always follows onCreate, is its
		// first user.
		handler = new Handler();	    
	}
			
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only the first, so the stored last state is "3" again
		// whenever the screen returns to the foreground.
		sp.setLastEstado("3");
		// The loop is started here and cancelled in onPause, so checks run only while the screen
		// is visible.
		handler.postDelayed(loopCheckarInterGPS, 1000);
		NotiManager.getNotiServCalle(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(loopCheckarInterGPS);
	}

	@Override
	public void onBackPressed() {}
	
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
			// Removing before reposting leaves at most one pending copy, even if onResume posts
			// again while a run is queued.
			handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_RUNN );
		};
	};
}
