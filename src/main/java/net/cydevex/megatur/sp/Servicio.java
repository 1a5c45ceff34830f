/*
 * Persists one record of string values, such as origen and destino with their lat/lon, costo,
 * pasajero, empresa, several ids, reserva, tipo and desde, plus a boolean grabado flag, in the
 * private SharedPreferences file "servicio". The constructor opens the file and creates one Editor
 * that every setter reuses. Each setter puts one key and commits at once, so the value is written
 * before the setter returns and any other instance over the same file reads it. Getters read
 * straight from the file and fall back to a fixed default when a key was never written.
 */
package net.cydevex.megatur.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class Servicio {
	
	/**
	 * Key of the flag read by isGrabado; it is the one key in this store that holds a boolean
	 * rather than a string.
	 */
	private static final String PREF_DETALLE_SERV_GRABADO = "grabado";
	// Shared preferences file name
    private static final String SHARED_PREF_NAME = "servicio";
	
	// All Shared Preferences Keys
    private static final String PREF_EMPRESA = "empresa";
    private static final String PREF_PASAJERO = "pasajero";
    private static final String PREF_ORIGEN_LON = "origenLon";
    private static final String PREF_ORIGEN_LAT = "origenLat";
    private static final String PREF_ORIGEN_NOMBRE = "origen";
    private static final String PREF_ORIGEN_REF = "origenRef";
    private static final String PREF_DESTINO_NOMBRE = "destino";
    private static final String PREF_DESTINO_LAT = "destinoLat";
    private static final String PREF_DESTINO_LON = "destinoLon";
    private static final String PREF_COSTO = "costo";
    private static final String PREF_USUARIO = "usuario";
    private static final String PREF_ID_EMPRESA = "idEmpresa";
    private static final String PREF_ID_SERVICIO = "idServicio";
    private static final String PREF_CELULAR = "celular";
    private static final String PREF_ID_USUARIO = "idUsuario";
    private static final String PREF_RESERVA = "reserva";
    private static final String PREF_DESDE = "desde";
    private static final String PREF_TIPO = "tipo";
    // Shared Pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    
	// Shared Preferences
    SharedPreferences pref;
    
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    
    // Context
    Context _context;
    
    /**
     * The file is opened once and a single Editor is kept. Every setter commits right after its
     * put, so no edit stays pending on this shared Editor between calls.
     */
    public Servicio(Context context){
    	this._context = context;
        pref = _context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
    
    /**
     * Writes back the same defaults the getters use, so a reset store and a never-written one read
     * alike: "" for most keys, "%" for tipo, "0" for desde and false for grabado. Each setter
     * commits on its own, so a reset is 18 separate synchronous writes rather than one. The
     * reserva key is not among them and keeps whatever was last stored.
     */
    public void setEmptySharedPreferences(){
    	setEmpresa("");
    	setPasajero("");
    	setOrigenLon("");
    	setOrigenLat("");
    	setOrigen("");
    	setDestino("");
    	setDestinoLat("");
    	setDestinoLon("");
    	setCosto("");
    	setUsuario("");
    	setIdEmpresa("");
    	setIdServicio("");
    	setCelular("");
    	setIdUsuario("");
    	setTipo("%");
    	setDesde("0");
    	setOrigenRef("");
    	setGrabado(false);
    }
    
    public boolean isGrabado(){
        return pref.getBoolean(PREF_DETALLE_SERV_GRABADO, false);
    }
    
    /**
     * Takes a boxed Boolean that putBoolean unboxes, so passing null throws a NullPointerException
     * before anything is stored.
     */
    public void setGrabado(Boolean grabado) {
        editor.putBoolean(PREF_DETALLE_SERV_GRABADO, grabado);
        editor.commit();
    }
    
    public void setOrigenRef(String origen_ref) {
        editor.putString(PREF_ORIGEN_REF, origen_ref);
        editor.commit();
    }
    
    public String getOrigenRef(){
    	return pref.getString(PREF_ORIGEN_REF, "");
    }
    
    public void setDesde(String desde) {
        editor.putString(PREF_DESDE, desde);
        editor.commit();
    }
    
    public String getDesde(){
    	return pref.getString(PREF_DESDE, "0");
    }
    
    public void setTipo(String tipo) {
        editor.putString(PREF_TIPO, tipo);
        editor.commit();
    }
    
    public String getTipo(){
    	return pref.getString(PREF_TIPO, "%");
    }
    
    public void setIdUsuario(String id_usuario) {
        editor.putString(PREF_ID_USUARIO, id_usuario);
        editor.commit();
    }
    
    public String getIdUsuario(){
    	return pref.getString(PREF_ID_USUARIO, "");
    }
    
    public void setReserva(String reserva) {
        editor.putString(PREF_RESERVA, reserva);
        editor.commit();
    }
    
    /**
     * Because setEmptySharedPreferences does not touch this key, this still returns the last
     * committed reserva after a reset.
     */
    public String getReserva(){
    	return pref.getString(PREF_RESERVA, "");
    }
    
    public void setIdServicio(String id_servicio) {
        editor.putString(PREF_ID_SERVICIO, id_servicio);
        editor.commit();
    }
    
    public String getIdServicio(){
    	return pref.getString(PREF_ID_SERVICIO, "");
    }
    
    public void setIdEmpresa(String id_empresa) {
        editor.putString(PREF_ID_EMPRESA, id_empresa);
        editor.commit();
    }
    
    public String getIdEmpresa(){
    	return pref.getString(PREF_ID_EMPRESA, "");
    }
    
    public void setCelular(String celular) {
        editor.putString(PREF_CELULAR, celular);
        editor.commit();
    }
    
    public String getCelular(){
    	return pref.getString(PREF_CELULAR, "");
    }
    
    public void setUsuario(String usuario) {
        editor.putString(PREF_USUARIO, usuario);
        editor.commit();
    }
    
    public String getUsuario(){
    	return pref.getString(PREF_USUARIO, "");
    }
    
    public void setCosto(String costo) {
        editor.putString(PREF_COSTO, costo);
        editor.commit();
    }
    
    public String getCosto(){
    	return pref.getString(PREF_COSTO, "");
    }
    
    public void setDestinoLon(String destino_lon) {
        editor.putString(PREF_DESTINO_LON, destino_lon);
        editor.commit();
    }
    
    public String getDestinoLon(){
    	return pref.getString(PREF_DESTINO_LON, "");
    }
    
    public void setDestinoLat(String destinoLat) {
        editor.putString(PREF_DESTINO_LAT, destinoLat);
        editor.commit();
    }
    
    public String getDestinoLat(){
    	return pref.getString(PREF_DESTINO_LAT, "");
    }
    
    public void setDestino(String destino) {
        editor.putString(PREF_DESTINO_NOMBRE, destino);
        editor.commit();
    }
    
    public String getDestino(){
    	return pref.getString(PREF_DESTINO_NOMBRE, "");
    }
    
    /**
     * Coordinates are stored and returned as text exactly as given. A caller that needs a number
     * must parse it, and the "" default is not a parsable number: Double.parseDouble("") throws.
     */
    public void setOrigenLon(String origenLon) {
        editor.putString(PREF_ORIGEN_LON, origenLon);
        editor.commit();
    }
    
    public String getOrigenLon(){
    	return pref.getString(PREF_ORIGEN_LON, "");
    }
    
    public void setOrigenLat(String origenLat) {
        editor.putString(PREF_ORIGEN_LAT, origenLat);
        editor.commit();
    }
    
    public String getOrigenLat(){
    	return pref.getString(PREF_ORIGEN_LAT, "");
    }
    
    public void setOrigen(String origen) {
        editor.putString(PREF_ORIGEN_NOMBRE, origen);
        editor.commit();
    }
    
    public String getOrigen(){
    	return pref.getString(PREF_ORIGEN_NOMBRE, "");
    }
    
    public void setPasajero(String pasajero) {
        editor.putString(PREF_PASAJERO, pasajero);
        editor.commit();
    }
    
    public String getPasajero(){
    	return pref.getString(PREF_PASAJERO, "");
    }
    
    public void setEmpresa(String empresa) {
        editor.putString(PREF_EMPRESA, empresa);
        editor.commit();
    }
    
    public String getEmpresa(){
    	return pref.getString(PREF_EMPRESA, "");
    }
}
