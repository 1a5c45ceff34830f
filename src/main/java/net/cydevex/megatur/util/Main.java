/*
 * Static helpers used across screens: hiding the keyboard, saving and loading the driver photo in
 * app-private storage, reporting state changes and payments to the web services through
 * RestClient, and waking the device. The two network helpers read the driver id and position, or
 * the current service's data, from the Taxista and Servicio preference wrappers at call time and
 * return at once. Results arrive later on loopj callbacks. Once its request completes,
 * registrarPago clears the stored service, resets Variables.en_servicio and opens Disponible,
 * whether the request succeeded or failed.
 */
package net.cydevex.megatur.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.cydevex.megatur.sp.Servicio;
import net.cydevex.megatur.sp.Taxista;
import net.cydevex.megatur.taxista.Disponible;

import org.json.JSONObject;

/**
 * Common helpers: keyboard, the driver's photo, state changes, waking the device and the service's payment.
 */
public class Main {

	private static final String TAG = "Main";
	/**
	 * Name of the file saveImageToInternalStorage writes; cargarFoto takes any name, so callers
	 * must pass this same name to read the photo back.
	 */
	private static final String FOTO_CHOFER = "fotoChofer.png";
	// How long the screen is kept on (ms)
	private static final long WAKE_TIMEOUT = 10000;

	// Hides the soft keyboard
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With no focused view, the decor view's token still identifies the window, so the
			// keyboard can still be hidden.
			view = activity.getWindow().getDecorView();
		}
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	// Saves the driver's photo to internal storage
	public static void saveImageToInternalStorage(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(FOTO_CHOFER, Context.MODE_PRIVATE);
			// PNG is lossless, so compress ignores the quality value 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (IOException e) {
			// A write failure is only printed; the caller gets no signal of it.
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Reads an image from internal storage; null when absent
	public static Bitmap cargarFoto(Context context, String nombre) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(nombre);
			// The whole stream is decoded before the finally block closes it; decodeStream returns
			// null when the data is not a decodable image.
			return BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			// A missing file, for example before any photo was saved, yields null, just like
			// undecodable data.
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Sends the driver's new state to the server
	public static void cambiarEstado(Context context, final String estado) {
		Taxista sp = new Taxista(context);
		RequestParams params = new RequestParams();
		// The position sent is the one last stored in Taxista, not a fresh fix.
		params.put("idChofer", sp.getIdchofer());
		params.put("latitud", sp.getLatitud());
		params.put("longitud", sp.getLongitud());
		params.put("estado", estado);

		// Asynchronous: the method returns before the server answers, and only a successful answer
		// is logged.
		RestClient.post("http://backend.example/ws/ws_con_cambiarEstadoServicio.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "cambiarEstado " + estado + ": " + response);
			}
		});
	}

	// Wakes the screen and the CPU
	@SuppressWarnings("deprecation")
	public static void unLockScreenCPU(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "megatur:unlock");
			// The timeout releases the lock by itself after 10 s; ON_AFTER_RELEASE keeps the
			// screen on a little longer after the release.
			wakeLock.acquire(WAKE_TIMEOUT);
		}
	}

	// Records the payment of the finished service and goes back to Disponible
	public static void registrarPago(final Context context, String nota) {
		Taxista sp = new Taxista(context);
		final Servicio sps = new Servicio(context);

		RequestParams params = new RequestParams();
		params.put("idChofer", sp.getIdchofer());
		params.put("idServicio", sps.getIdServicio());
		// The cost sent is the one stored with the current service; nothing is computed here.
		params.put("costo", sps.getCosto());
		params.put("note", nota);

		RestClient.post("http://backend.example/ws/ws_con_registrarPago.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "registrarPago: " + response);
			}

			// On success or error: the service is closed and Disponible opens
			@Override
			public void onFinish() {
				// This runs after the request completes, and the id and cost were already copied
				// into params, so clearing the stored service here cannot change what was sent.
				sps.setEmptySharedPreferences();
				Variables.en_servicio = false;

				Intent intent = new Intent(context, Disponible.class);
				// Starting an activity from a context that is not an activity, such as a service,
				// requires FLAG_ACTIVITY_NEW_TASK.
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				// Only an activity caller is closed, so the calling screen does not stay beneath
				// Disponible.
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
	}
}
