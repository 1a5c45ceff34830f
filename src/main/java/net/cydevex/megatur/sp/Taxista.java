/*
 * Persists string values such as idChofer, token, nombres, placa, zona, zona_nombre, posicion,
 * cantConds and ranking, plus one boolean logeado flag, in the private SharedPreferences file
 * "taxista". The constructor opens the file and creates one Editor that every setter reuses, and
 * each setter commits right after its put, so the value is written before the setter returns.
 * Getters read directly and return a per-key default when nothing was stored. Those defaults are
 * not all "", and several differ from what setEmptySharedPreferences writes, so "never set" and
 * "reset" are not always the same state.
 */
package net.cydevex.megatur.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class Taxista {
	
	// Shared preferences file name
    private static final String PREF_NAME = "taxista";
	
	// All Shared Preferences Keys
	private static final String TAG_IDSESION = "idSesion";
	private static final String TAG_IDCHOFER = "idChofer";
	private static final String TAG_TOKEN = "token";
	private static final String TAG_NOMBRES = "nombres";
	private static final String TAG_APELLIDOS = "apellidos";
	private static final String TAG_LATITUD = "latitud";
	private static final String TAG_LONGITUD = "longitud";
	private static final String TAG_MARCA = "marca";
	private static final String TAG_MODELO = "modelo";
	private static final String TAG_COLOR = "color";
	private static final String TAG_PLACA = "placa";
	private static final String TAG_FOTO = "foto";
	private static final String TAG_PUSHTOKEN = "pushToken";
	private static final String TAG_APPVERSION = "appVersion";
	/**
	 * The stored key text is "logeado", while the accessors are named Logueado. Data on disk lives
	 * under the key text, so changing this string would leave existing flags unread.
	 */
	private static final String TAG_LOGUEADO = "logeado";
	private static final String TAG_RANKING = "ranking";
	private static final String TAG_NROCALIF = "nroCalif";
	private static final String TAG_ZONA = "zona";
	private static final String TAG_LAST_ESTADO = "lastEstado";
	private static final String TAG_POSICION_ZONA = "posicion";
	private static final String TAG_ZONA_NOMBRE = "zona_nombre";
	private static final String TAG_SOCKET_ID = "socketId";
	private static final String TAG_CANT_CONDS = "cantConds";
	private static final String TAG_NROMOVIL = "nroMovil";
    // Shared Pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    
	// Shared Preferences
    SharedPreferences pref;
    
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    
    // Context
    Context _context;
    
    public Taxista(Context context){
    	this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
    
    /**
     * setRanking runs twice, first with "" and then with "2", so the stored ranking ends as "2".
     * getRanking's own default is "3", so an unwritten store reports a different ranking than a
     * reset one. lastEstado is reset to "1" while its getter defaults to "". zona_nombre is reset
     * to "", not to the "--" that Disponible checks for. idSesion, token, latitud, longitud, foto,
     * pushToken and appVersion are not reset and keep their values. logeado is cleared last.
     */
    public void setEmptySharedPreferences(){
    	setPlaca("");
    	setColor("");
    	setIdchofer("");
    	setNombres("");
    	setApellidos("");
    	setMarca("");
    	setModelo("");
    	setLastEstado("1");
    	setRanking("");
    	setZona("");
    	setZonaNombre("");
    	setRanking("2");
    	setNroCalif("2");
    	setPosicion("--");
    	setSocketId("");
    	setCantConds("");
    	setNroMovil("1001");
    	setLogueado(false);
    }
    
    /**
     * Disponible prints this value followed by "Vehículo" when it is exactly "1", and by
     * "Vehículos" otherwise. The "" default or reset value therefore shows as " Vehículos".
     */
    public String getCantConds(){
    	return pref.getString(TAG_CANT_CONDS, "");
    }
    
    public void setCantConds(String cant){
    	editor.putString(TAG_CANT_CONDS, cant);
        editor.commit();
    }
    
    public String getNroMovil(){
    	return pref.getString(TAG_NROMOVIL, "1001");
    }
    
    public void setNroMovil(String nro){
    	editor.putString(TAG_NROMOVIL, nro);
        editor.commit();
    }
    
    public String getSocketId(){
    	return pref.getString(TAG_SOCKET_ID, "");
    }
    
    public void setSocketId(String socket){
    	editor.putString(TAG_SOCKET_ID, socket);
        editor.commit();
    }
    
    /**
     * The "--" default matches the value the reset writes, so both states read the same here.
     */
    public String getPosicion(){
    	return pref.getString(TAG_POSICION_ZONA, "--");
    }
    
    public void setPosicion(String posicion){
    	editor.putString(TAG_POSICION_ZONA, posicion);
        editor.commit();
    }
    
    public String getRanking(){
    	return pref.getString(TAG_RANKING, "3");
    }
    
    public void setRanking(String ranking){
    	editor.putString(TAG_RANKING, ranking);
        editor.commit();
    }
    
    public String getNroCalif(){
    	return pref.getString(TAG_NROCALIF, "2");
    }
    
    public void setNroCalif(String nroCalif){
    	editor.putString(TAG_NROCALIF, nroCalif);
        editor.commit();
    }
    
    public String getZona(){
    	return pref.getString(TAG_ZONA, "");
    }
    
    public void setZona(String zona){
    	editor.putString(TAG_ZONA, zona);
        editor.commit();
    }
    
    /**
     * This is a separate key from "zona". Disponible decides whether there is coverage from this
     * value alone.
     */
    public String getZonaNombre(){
    	return pref.getString(TAG_ZONA_NOMBRE, "");
    }
    
    public void setZonaNombre(String zona){
    	editor.putString(TAG_ZONA_NOMBRE, zona);
        editor.commit();
    }
    
    /**
     * Returns "" when never written. Disponible reads this before overwriting it with "1", and
     * shows its recalculating toast for any other value, including this default.
     */
    public String getLastEstado(){
    	return pref.getString(TAG_LAST_ESTADO, "");
    }
    
    public void setLastEstado(String estado){
    	editor.putString(TAG_LAST_ESTADO, estado);
        editor.commit();
    }
    
    public String getIdsesion(){
    	return pref.getString(TAG_IDSESION, "");
    }
    
    public void setIdsesion(String id_sesion){
    	editor.putString(TAG_IDSESION, id_sesion);
        editor.commit();
    }
    
    public String getIdchofer(){
    	return pref.getString(TAG_IDCHOFER, "");
    }
    
    public void setIdchofer(String id_chofer){
    	editor.putString(TAG_IDCHOFER, id_chofer);
        editor.commit();
    }
    
    public String getToken(){
    	return pref.getString(TAG_TOKEN, "");
    }
    
    public void setToken(String token){
    	editor.putString(TAG_TOKEN, token);
        editor.commit();
    }
    
    public String getNombres(){
    	return pref.getString(TAG_NOMBRES, "");
    }
    
    public void setNombres(String nombres){
    	editor.putString(TAG_NOMBRES, nombres);
        editor.commit();
    }
    
    public String getApellidos(){
    	return pref.getString(TAG_APELLIDOS, "");
    }
    
    public void setApellidos(String apellidos){
    	editor.putString(TAG_APELLIDOS, apellidos);
        editor.commit();
    }
    
    /**
     * Kept as text like the other values and not cleared by setEmptySharedPreferences, so the last
     * stored position survives a reset.
     */
    public String getLatitud(){
    	return pref.getString(TAG_LATITUD, "");
    }
    
    public void setLatitud(String latitud){
    	editor.putString(TAG_LATITUD, latitud);
        editor.commit();
    }
    
    public String getLongitud(){
    	return pref.getString(TAG_LONGITUD, "");
    }
    
    public void setLongitud(String longitud){
    	editor.putString(TAG_LONGITUD, longitud);
        editor.commit();
    }
    
    public String getMarca(){
    	return pref.getString(TAG_MARCA, "");
    }
    
    public void setMarca(String marca){
    	editor.putString(TAG_MARCA, marca);
        editor.commit();
    }
    
    public String getModelo(){
    	return pref.getString(TAG_MODELO, "");
    }
    
    public void setModelo(String modelo){
    	editor.putString(TAG_MODELO, modelo);
        editor.commit();
    }
    
    public String getColor(){
    	return pref.getString(TAG_COLOR, "");
    }
    
    public void setColor(String color){
    	editor.putString(TAG_COLOR, color);
        editor.commit();
    }
    
    public String getPlaca(){
    	return pref.getString(TAG_PLACA, "");
    }
    
    public void setPlaca(String placa){
    	editor.putString(TAG_PLACA, placa);
        editor.commit();
    }
    
    public String getFoto(){
    	return pref.getString(TAG_FOTO, "");
    }
    
    public void setFoto(String foto){
    	editor.putString(TAG_FOTO, foto);
        editor.commit();
    }
    
    public String getPushtoken(){
    	return pref.getString(TAG_PUSHTOKEN, "");
    }
    
    public void setPushtoken(String push_token){
    	editor.putString(TAG_PUSHTOKEN, push_token);
        editor.commit();
    }
    
    public String getAppversion(){
    	return pref.getString(TAG_APPVERSION, "");
    }
    
    public void setAppversion(String app_version){
    	editor.putString(TAG_APPVERSION, app_version);
        editor.commit();
    }
    
    public boolean isLogueado(){
        return pref.getBoolean(TAG_LOGUEADO, false);
    }
    
    /**
     * The boxed Boolean is unboxed by putBoolean, so null throws a NullPointerException and
     * nothing is stored.
     */
    public void setLogueado(Boolean logeado) {
        editor.putBoolean(TAG_LOGUEADO, logeado);
        editor.commit();
    }
}
