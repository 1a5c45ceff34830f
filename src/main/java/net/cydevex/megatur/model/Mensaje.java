/*
 * Holds one message record as five string fields, built either empty and filled through setters or
 * all at once through the full constructor. Implementing Serializable lets an instance be written
 * with Java serialization, for example into an Intent extra or a Bundle.
 */
package net.cydevex.megatur.model;

import java.io.Serializable;

public class Mensaje implements Serializable
{
    private String me_id;
    private String cho_id;
    private String remite;
    private String mensaje;
    private String diahora;

    /**
     * Leaves every field null until its setter is called.
     */
    public Mensaje(){}

    /**
     * Arguments are taken in the same order as the fields are declared, and each is stored
     * unchanged.
     */
    public Mensaje(String me_id, String cho_id, String remite, String mensaje, String diahora)
    {
        this.me_id = me_id;
        this.cho_id = cho_id;
        this.remite = remite;
        this.mensaje = mensaje;
        this.diahora = diahora;
    }

    public String getMe_id()
    {
        return me_id;
    }

    public void setMe_id(String me_id)
    {
        this.me_id = me_id;
    }

    public String getCho_id()
    {
        return cho_id;
    }

    public void setCho_id(String cho_id)
    {
        this.cho_id = cho_id;
    }

    public String getRemite()
    {
        return remite;
    }

    public void setRemite(String remite)
    {
        this.remite = remite;
    }

    public String getMensaje()
    {
        return mensaje;
    }

    public void setMensaje(String mensaje)
    {
        this.mensaje = mensaje;
    }

    public String getDiahora()
    {
        return diahora;
    }

    public void setDiahora(String diahora)
    {
        this.diahora = diahora;
    }
}
