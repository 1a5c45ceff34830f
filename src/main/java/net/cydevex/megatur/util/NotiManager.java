/*
 * Builds and posts the app's notifications through NotificationCompat. The three state methods all
 * go through notificarEstado, which posts an ongoing notification under ID_ESTADO. Each new state
 * therefore replaces the previous one, the user cannot swipe it away, and a tap brings up the
 * matching screen. Operator messages use an id chosen by the caller, play the bundled sound with
 * default vibration, and open Mensajes with its parent stack. limpiaNotificaciones cancels every
 * notification, the state one included.
 */
package net.cydevex.megatur.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import net.cydevex.megatur.taxista.Disponible;
import net.cydevex.megatur.taxista.Mensajes;
import net.cydevex.megatur.taxista.R;
import net.cydevex.megatur.taxista.ServicioCalle;
import net.cydevex.megatur.taxista.ServicioEntrante;

/**
 * The app's notifications: the driver's state (a single one, replaced on each change) and the
 * operator's messages.
 */
public class NotiManager {

	// Id shared by the three state notifications
	public static final int ID_ESTADO = 100;
	/**
	 * Title of the state notification only; message notifications take their title from the
	 * caller.
	 */
	private static final String TITULO = "Megatur Taxista";

	// Available for services
	public static void getNotiListoServicio(Context context) {
		notificarEstado(context, "Disponible para servicios", Disponible.class);
	}

	// Street service
	public static void getNotiServCalle(Context context) {
		notificarEstado(context, "Servicio de calle", ServicioCalle.class);
	}

	// In service
	public static void getNotiEnServicio(Context context) {
		notificarEstado(context, "En servicio", ServicioEntrante.class);
	}

	// Operator's message; a tap opens Mensajes
	public static void getNotiMensajeOperadora(Context context, String titulo, String mensaje, int id) {
		// Posting with an id that is already shown replaces that notification, so callers that
		// reuse an id keep a single message visible.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.logo)
				.setAutoCancel(true)
				.setContentText(mensaje)
				.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.megatur_sound))
				.setContentTitle(titulo);

		// vibration
		builder.setDefaults(Notification.DEFAULT_VIBRATE);

		Intent mensajes = new Intent(context, Mensajes.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adding the manifest parent stack lets Back from Mensajes go to its declared parent
		// instead of leaving the app.
		stackBuilder.addParentStack(Mensajes.class);
		stackBuilder.addNextIntent(mensajes);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every message notification share one
		// PendingIntent, which is updated in place.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, builder.build());
	}

	// Removes all of the app's notifications
	public static void limpiaNotificaciones(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	// Ongoing state notification; opens that state's screen
	private static void notificarEstado(Context context, String texto, Class<?> pantalla) {
		Intent intent = new Intent(context, pantalla);
		// Brings forward an instance of the screen already in the task and clears the activities
		// above it, instead of stacking a new instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// All three states use request code 0, but their target classes differ, so each state
		// keeps its own PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(TITULO)
				.setContentText(texto)
				.setOngoing(true)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(ID_ESTADO, builder.build());
	}
}
