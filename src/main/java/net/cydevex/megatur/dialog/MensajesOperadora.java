/*
 * Shows the driver's chat with the operator as a full-width dialog with a message list, a text box
 * and send and close buttons. On creation it fills the list from the local SQLite history of
 * operator messages. When that history is empty, it fetches the history from a web service on a
 * background thread and caches it locally. Sending appends the text to the list at once, saves it
 * with sender C and an empty user id, then sends it to the web service in the background. The
 * list, the adapter and the database helper are shared by the send and load paths, so loadUI must
 * run after onCreate has built the helpers.
 */
package net.cydevex.megatur.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.adapter.CustomMensajeAdapter;
import net.cydevex.megatur.db.MensajesDB;
import net.cydevex.megatur.model.CustomMensaje;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.R;
import net.cydevex.megatur.util.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MensajesOperadora extends Dialog {
	private String TAG = getClass().getSimpleName();

	// Miscelaneos
	private Context _context;

	// Shared Preference
	private Taxista sp;

	// ConnectionDetector
	private ConnectionDetector cd;

	// MensajesDB
	private MensajesDB mensajesDB;

	// Views
	// ========================================================
	private EditText et_mensaje;
	public ListView lv_mensajes;

	/**
	 * Null until either local or remote history has been shown or the first message is sent. The
	 * send handler checks it to choose between creating an adapter and notifying the existing one.
	 */
	public CustomMensajeAdapter adapter;
	/**
	 * Backing data for the adapter. Sent messages are appended here, while loading clears it or
	 * replaces it and installs a new adapter over it.
	 */
	public List<CustomMensaje> mensajesList = new ArrayList<CustomMensaje>();
	
	// Constructor
	public MensajesOperadora(Context context) {
		super(context);
		// Kept for resources, toasts and the helpers that onCreate builds, because those are
		// created later than this constructor.
		this._context = context;		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView. Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogo_mensajes_operadora);
		// Stretches the dialog to the full screen width. The changed params take effect only once
		// written back with setAttributes.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		// Shared Preference
		sp = new Taxista(_context);
		// ConnectionDetector
		cd = new ConnectionDetector(_context);
		// MensajesDB
		mensajesDB = new MensajesDB(_context);
		// load the UI
		loadUI();
	}

	// ========================================================
	// Load UI Componentes
	// ========================================================
	public void loadUI() {
		// listview
		lv_mensajes = (ListView) findViewById(R.id.lv_mensajes);
		// edittext
		et_mensaje = (EditText) findViewById(R.id.et_mensaje);
		// imageview enviar
		ImageView iv_enviar = (ImageView) findViewById(R.id.iv_enviar);
		iv_enviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so text made only of spaces counts as empty and is rejected with a
				// toast.
				String mensaje = et_mensaje.getText().toString().trim();
				// verificamos que el mensaje no este vacio
				if (mensaje.length() > 0) {
					// Without connectivity the text stays in the box and nothing is shown, saved
					// or sent, so the driver can simply tap again.
					if (cd.hasInternet()) {
						et_mensaje.setText("");
						// dibujamos el mesnaje en lv_mensajes
						mensajesList
								.add(new CustomMensaje(
										_context.getResources()
												.getString(
														R.string.espacios_item_taxista)
												+ mensaje, CustomMensajeAdapter.TYPE_TAXISTA));
						// sin historial aun no existe el adapter
						if (adapter == null) {
							// First message in a chat with no history shown, so no adapter exists
							// yet and one is built over mensajesList.
							adapter = new CustomMensajeAdapter(_context,
									R.id.tv_mensaje, mensajesList);
							lv_mensajes.setAdapter(adapter);
						} else {
							// The existing adapter already wraps mensajesList, so notifying it is
							// enough to draw the new item.
							adapter.notifyDataSetChanged();
						}
						// Scrolls to the newest item. For example, with 3 items getCount() is 3
						// and position 2 is selected.
						lv_mensajes.setSelection(lv_mensajes.getCount() - 1);
						// Saved locally before the network call, with sender C and an empty user
						// id, so it joins the operator history. It stays there even if the send
						// later fails.
						mensajesDB.insertMensaje(mensaje, "C", "");
						// enviamos el mensaje mediante un ws
						enviarMensaje(mensaje);
					} else {
						Toast.makeText(_context,
								"Verifique su conexión a Internet",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(_context, "Escriba su mensaje",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// imageview close
		final ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// cargamos los mensajes desde la base de datos sqlite
		// o, si no hay, desde el servicio
		cargarMensajes();
	}

	// ========================================================
	// Enviar el mensaje mediante un WS
	// 
	// ========================================================
	private void enviarMensaje(final String mensaje) {
		
		// The HTTP GET runs off the UI thread, and its result reaches onPostExecute back on the UI
		// thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
			// Stays null when the request throws, which onPostExecute reads as a failed send.
			String respuesta;
			@Override
			protected String doInBackground(Void... params) {
				String URL = null;
				try {
					// The message is URL-encoded as UTF-8 so spaces and accents survive the query
					// string. The driver id comes from shared preferences as it is.
					URL = "http://taxiapp.example/app/ws/ws_con_enviarMensaje.php?"
							+ "idChofer="+sp.getIdchofer()+"&mensaje="+URLEncoder.encode(mensaje, "UTF-8");
				} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
				
				// A new client is created per call, and its connection manager is shut down after
				// the request whether or not an IOException was caught.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(URL);				
				HttpResponse httpResponse;
				try {
					httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					// The body is only logged, so any response text at all counts as a successful
					// send.
					respuesta = EntityUtils.toString(httpEntity);
					Log.i(TAG, "WS: "+respuesta);
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpClient.getConnectionManager().shutdown();
				return respuesta;
			}
			@Override
			protected void onPostExecute(String rpta) {
				// Only a missing response is reported. The message remains in the list and in the
				// database either way.
				if (rpta == null) {
					Toast.makeText(_context, "No se pudo enviar el mensaje", Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute();
	}
	
	// ========================================================
	// el método cargas los mensajes guardados anteriormente
	// en una tabla de mensajes sqlite
	// ========================================================
	public void cargarMensajes() {
		// Starts from an empty list so that calling this again does not duplicate entries.
		mensajesList.clear();
		Cursor mensajesCursor = mensajesDB.getMensajesConOperadora();
		// History found locally is shown directly. The web service is asked only when the table
		// has no operator messages.
		if (mensajesCursor != null && mensajesCursor.getCount() > 0) {
			// alimentamos mensajesList
			while (mensajesCursor.moveToNext()) {
				// Column indexes follow the SELECT order: 0 is mensaje and 1 is remite.
				String msg = mensajesCursor.getString(0);
				String remite = mensajesCursor.getString(1);
				// Each text gets a string resource prefix and an item type chosen by sender. Rows
				// whose sender is neither C nor O are skipped.
				if (remite.equals("C")) { // somos nosotros
					mensajesList
							.add(new CustomMensaje(
									_context.getResources().getString(
											R.string.espacios_item_taxista)
											+ msg, CustomMensajeAdapter.TYPE_TAXISTA));
				} else if (remite.equals("O")) { // la operadora
					mensajesList
							.add(new CustomMensaje(
									_context.getResources().getString(
											R.string.espacios_item_operadora)
											+ msg, CustomMensajeAdapter.TYPE_OPERADORA));
				}
			}
			// llenamos el arrayListMensaje al adapter CustomMensajeAdapter
			adapter = new CustomMensajeAdapter(_context, R.id.tv_mensaje,
					mensajesList);
			// A new adapter replaces any earlier one over the freshly filled list, then the view
			// scrolls to the last item.
			lv_mensajes.setAdapter(adapter);
			lv_mensajes.setSelection(lv_mensajes.getCount() - 1);
		} else {
			// realizamos una consulta al ws y cargamos el historial
			// a los mensajes con la operadora
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				// Stays null if the request throws, which makes onPostExecute return without
				// touching the list.
				String respuesta;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					mensajesList.clear();
				}

				@Override
				protected String doInBackground(Void... params) {
					// Asks for the full history of this driver, identified only by the id from
					// shared preferences.
					String URL = "http://taxiapp.example/app/ws/ws_con_historialMensajes.php?"
							+ "idChofer=" + sp.getIdchofer();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(URL);
					HttpResponse httpResponse;
					try {
						httpResponse = httpClient.execute(httpGet);
						HttpEntity httpEntity = httpResponse.getEntity();
						respuesta = EntityUtils.toString(httpEntity);
						Log.i(TAG, "WS: " + respuesta);
					} catch (IOException e) {
						e.printStackTrace();
					}
					httpClient.getConnectionManager().shutdown();
					return respuesta;
				}

				@Override
				protected void onPostExecute(String rpta) {
					super.onPostExecute(rpta);
					// sin respuesta del ws (error de red)
					if (rpta == null) {
						// After a network failure the list stays empty and nothing is cached, so
						// the next load asks the service again.
						return;
					}
					Log.i(TAG, rpta);
					try {

						// The body must be a JSON array of objects with string fields mensaje and
						// remite. Anything else raises JSONException, which is only printed and
						// leaves the list empty.
						JSONArray array = new JSONArray(rpta);
						// An empty array shows nothing and stores nothing.
						if (array.length() > 0) {

							lv_mensajes.setVisibility(View.VISIBLE);
							// A fresh list is built, and the adapter below wraps it. Later sends
							// append to this same list through the field.
							mensajesList = new ArrayList<CustomMensaje>();
							// Every item is also written to SQLite with an empty user id, whatever
							// its sender, so the next load finds it locally. Each insert opens and
							// closes the database.
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								String mensaje = obj.getString("mensaje");
								String remite = obj.getString("remite");
								// Same sender mapping as the local path: C and O get their own
								// prefix and type, and others are cached but not displayed.
								if (remite.equals("C")) { // somos
															// nosotros
									mensajesList
											.add(new CustomMensaje(
													_context.getResources()
															.getString(
																	R.string.espacios_item_taxista)
															+ mensaje, CustomMensajeAdapter.TYPE_TAXISTA));
								} else if (remite.equals("O")) { // la
																	// operadora
									mensajesList
											.add(new CustomMensaje(
													_context.getResources()
															.getString(
																	R.string.espacios_item_operadora)
															+ mensaje, CustomMensajeAdapter.TYPE_OPERADORA));
								}
								// guardamos en la tabla mensajes de sqlite
								mensajesDB.insertMensaje(mensaje, remite, "");
							}
							// llenamos el adapter con los mensajes
							adapter = new CustomMensajeAdapter(_context,
									R.id.tv_mensaje, mensajesList);
							lv_mensajes.setAdapter(adapter);
							lv_mensajes.setSelection(lv_mensajes.getCount() - 1);							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			task.execute();
		}
		// Closed on both branches. The background branch never reads the cursor, so it can be
		// closed before that task finishes.
		if (mensajesCursor != null) {
			mensajesCursor.close();
		}
	}
	
}
