/*
 * Shows the main menu full screen and starts the location and request-polling services. One shared
 * listener switches on the clicked view's id to pick the screen for each of six buttons. After
 * starting the chosen screen the menu finishes itself, so Back from that screen does not return
 * here.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import net.cydevex.megatur.service.ConsultaServicio;
import net.cydevex.megatur.service.Geolocation;

/**
 * Main menu: one entry per screen. Starts two of the session services that Perfil stops on logout,
 * Geolocation and ConsultaServicio.
 */
public class MenuPrincipal extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the layout is shown without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_menu_principal);

		// Session services: location and request polling
		startService(new Intent(MenuPrincipal.this, Geolocation.class));
		// Runs on every creation of the menu; a service that is already running receives another
		// start command rather than a second instance.
		startService(new Intent(MenuPrincipal.this, ConsultaServicio.class));

		// Each button opens its screen and closes the menu
		OnClickListener abrirPantalla = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Class<?> pantalla;
				switch (v.getId()) {
					case R.id.btn_disponible: pantalla = Disponible.class; break;
					case R.id.btn_servicio_calle: pantalla = ServicioCalle.class; break;
					case R.id.btn_perfil: pantalla = Perfil.class; break;
					case R.id.btn_historial: pantalla = Historial.class; break;
					case R.id.btn_mensajes: pantalla = Mensajes.class; break;
					case R.id.btn_zonas: pantalla = Zonas.class; break;
					// Ids not listed do nothing, so a new button must be added both here and to
					// the setOnClickListener calls below.
					default: return;
				}
				Intent intent = new Intent(MenuPrincipal.this, pantalla);
				startActivity(intent);
				// The menu leaves the back stack here, so getting back to it needs an explicit
				// start from another screen.
				finish();
			}
		};

		findViewById(R.id.btn_disponible).setOnClickListener(abrirPantalla);
		findViewById(R.id.btn_servicio_calle).setOnClickListener(abrirPantalla);
		findViewById(R.id.btn_perfil).setOnClickListener(abrirPantalla);
		findViewById(R.id.btn_historial).setOnClickListener(abrirPantalla);
		findViewById(R.id.btn_mensajes).setOnClickListener(abrirPantalla);
		findViewById(R.id.btn_zonas).setOnClickListener(abrirPantalla);
	}
}
