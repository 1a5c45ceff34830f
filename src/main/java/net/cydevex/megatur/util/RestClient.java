package net.cydevex.megatur.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The app's single HTTP client (loopj). Every call to the web services goes through here.
 */
public class RestClient {

	private static AsyncHttpClient client = new AsyncHttpClient();

	// Sends the form by POST
	public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.post(url, params, responseHandler);
	}

	// Tells that the server did not answer
	public static void dialogTimeout(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Sin respuesta");
		builder.setMessage("El servidor no respondi\u00f3. Intente nuevamente.");
		builder.setCancelable(true);
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	// Cancels every request under way
	public static void cancelAll() {
		client.cancelAllRequests(true);
	}
}
