package net.cydevex.megatur.util;

import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.model.Mensaje;

/**
 * Process-wide flags, shared by screens, dialogs and services. No logic.
 */
public class Variables {

	// true mientras el taxista tiene un servicio solicitado o en proceso
	public static boolean en_servicio = false;
	// true mientras la activity Mensajes esta visible
	public static boolean act_mensajes_visible = false;
	// true despues del login, false al cerrar sesion
	public static boolean connect_socket = false;
	// true mientras el dialogo de chat con el usuario esta visible
	public static boolean dialog_mensajeusuario_visible = false;
	// true cuando el pasajero cancelo el servicio
	public static boolean serv_cancelado = false;

	// Mensajes del chat con el usuario (pasajero) del servicio actual
	public static List<Mensaje> mensajeUsuarioList = new ArrayList<>();
}
