package net.cydevex.megatur.util;

import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.model.Mensaje;

/**
 * Process-wide flags, shared by screens, dialogs and services. No logic.
 */
public class Variables {

	// true while the driver has a service offered or in progress
	public static boolean en_servicio = false;
	// true while the Mensajes activity is visible
	public static boolean act_mensajes_visible = false;
	// true after login, false after logout
	public static boolean connect_socket = false;
	// true while the chat dialog with the passenger is visible
	public static boolean dialog_mensajeusuario_visible = false;
	// true when the passenger cancelled the service
	public static boolean serv_cancelado = false;

	// Messages of the chat with the current service's passenger
	public static List<Mensaje> mensajeUsuarioList = new ArrayList<>();
}
