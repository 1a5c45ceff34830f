/*
 * Signs a driver in and prepares the session. doLogin posts the trimmed user and password together
 * with the stored push token. On a successful reply, saveSPTaxista persists the profile, and
 * LoaderFotoChofer downloads the photo named by the stored foto. After that download the photo is
 * saved, connect_socket is set, SocketIOService starts, and MenuPrincipal opens. The login request
 * and the photo loader share the progressDialog field, and each replaces it with a new dialog.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.cydevex.megatur.service.SocketIOService;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.util.Main;
import net.cydevex.megatur.util.RestClient;
import net.cydevex.megatur.util.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	// Debug
	private String TAG = getClass().getSimpleName();
	// GUI
	private EditText et_usuario, et_contra;
	private ImageView iv_aceptar;
	// Progress
	private ProgressDialog progressDialog;
	// Shared Prefferences
	private Taxista sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login);
		
		sp = new Taxista(this);
		
		// Runs after sp exists, because doLogin reads the push token from it.
		LoadUI();
	}

	// Carga la UI para mostrar los campos de login
	private void LoadUI(){
		et_usuario = (EditText) findViewById(R.id.et_usuario);
		et_contra = (EditText) findViewById(R.id.et_contra);
		iv_aceptar = (ImageView) findViewById(R.id.iv_aceptar);
		iv_aceptar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
	}
	
	// Envia las credenciales para iniciar sesion
	private void doLogin(){
		String usuario = et_usuario.getText().toString().trim();
		String contra = et_contra.getText().toString().trim();
		// Both fields must be non-empty after trimming, so input made only of spaces is rejected
		// with the toast below.
		if(usuario.length() > 0 && contra.length() > 0){
			Main.hideKeyboard(this);
			RequestParams params = new RequestParams();
			params.put("user", usuario);
			params.put("pass", contra);
			// The push token comes from preferences and is sent unchanged with the credentials.
			params.put("deviceToken", sp.getPushtoken());
			RestClient.post("https://server.example/app/ws/ws_con_login.php", params, new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					// The dialog is not cancelable, so it stays until onSuccess or onFailure
					// dismisses it.
					progressDialog = new ProgressDialog(Login.this);
					progressDialog.setMessage("Validando datos ...");
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
					progressDialog.dismiss();
					Log.d(TAG, "LOGIN WS: respuesta recibida");
					try {
						// success and mensaje are read before branching. If either is missing, the
						// JSONException is only printed, and the user sees no message after the
						// dialog closes.
						Boolean success = json.getBoolean("success");
						String mensaje = json.getString("mensaje");
						if(success){
							// Every field below is required. A missing key throws before
							// saveSPTaxista, so a partial profile is never stored.
							String idSesion = json.getString("idSesion");
							String idChofer = json.getString("idChofer");
							String token = json.getString("token");
							String nombres = json.getString("nombre");
							String apellidos = json.getString("apellidos");
							String nro_movil = json.getString("nro_movil");
							String ranking = json.getString("ranking");
							String nroCalif = json.getString("nroCalif");
							String marca = json.getString("marca");
							String modelo = json.getString("modelo");
							String color = json.getString("color");
							String placa = json.getString("placa");
							String foto = json.getString("foto");
							// The arguments follow saveSPTaxista's parameter order, with nro_movil
							// passed last.
							saveSPTaxista(idSesion, idChofer, token, nombres, apellidos, ranking, nroCalif, marca, modelo, color, placa, foto, nro_movil);
							// Cargo la imagen del chofer y la guardo en el almacenamiento interno
							new LoaderFotoChofer().execute();
						} else {
							// On rejection, the server's own mensaje text is shown to the user.
							Toast.makeText(Login.this, mensaje, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					Log.i(TAG, "onFailure");
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					RestClient.dialogTimeout(Login.this);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
					// This covers failures with a non-JSON body. It forwards to the JSON overload
					// with a null errorResponse, so both kinds of failure dismiss the dialog and
					// show the timeout dialog.
					onFailure(statusCode, headers, e, (JSONObject) null);
				}
			});
		} else {
			Toast.makeText(getApplicationContext(), "Debe completar ambos campos", Toast.LENGTH_LONG).show();
		}
	}
	
	// Guarda los datos del taxista que acaba de iniciar sesion
	private void saveSPTaxista(String idSesion, String idChofer, String token, String nombres, String apellidos, String ranking, String nroCalif, String marca, String modelo, String color, String placa, String foto, String nro_movil){
		sp.setIdsesion(idSesion);
		sp.setIdchofer(idChofer);
		sp.setToken(token);
		sp.setNombres(nombres);
		sp.setApellidos(apellidos);
		sp.setRanking(ranking);
		sp.setNroCalif(nroCalif);
		sp.setMarca(marca);
		sp.setModelo(modelo);
		sp.setColor(color);
		sp.setPlaca(placa);
		sp.setFoto(foto);
		sp.setNroMovil(nro_movil);
		// Each login resets the stored last state to "1" and marks the driver as logged in.
		sp.setLastEstado("1");
		sp.setLogueado(true);
	}
	
	// Carga la foto de perfil del usuario
	class LoaderFotoChofer extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog from the login request was already dismissed in onSuccess, so reassigning
			// the field leaves no dialog open.
			progressDialog = new ProgressDialog(Login.this);
			progressDialog.setMessage("Cargando perfil ...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected Bitmap doInBackground(String... uri) {
			// The uri arguments are ignored; the file name comes from the foto value that
			// saveSPTaxista stored just before.
			String url = "http://server.example/app/fotos/" + sp.getFoto();
			Bitmap mIcon = null;
			try {
				InputStream in = new URL(url).openStream();
				// decodeStream returns null for data it cannot decode, and mIcon also stays null
				// on IOException.
				mIcon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return mIcon;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The bitmap is passed as received, including null when the download or decode did not
			// produce one.
			Main.saveImageToInternalStorage(Login.this, result);
			// The flag is set before the service starts, and both happen even when no photo was
			// obtained.
			Variables.connect_socket = true;
			startService(new Intent(Login.this, SocketIOService.class));
			Intent intent = new Intent(Login.this, MenuPrincipal.class);
			startActivity(intent);
			// finish removes Login from the back stack, so Back from the menu does not return
			// here.
			finish();
		}
	}
}
