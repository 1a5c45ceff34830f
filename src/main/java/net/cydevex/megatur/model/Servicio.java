/*
 * Holds one history entry as five strings with getters and setters; nothing converts or checks the
 * values, so cost and date keep whatever format the server sent, and a field that was never set
 * reads as null.
 */
package net.cydevex.megatur.model;

/**
 * A finished service of the history. Every field is a String, as the server sends it.
 */
public class Servicio
{
    private String cliente;
    private String origen;
    private String destino;
    private String fecha_hora;
    /**
     * Cost is text, so any sum or comparison must parse it first.
     */
    private String costo;

    public String getCliente()
    {
        return cliente;
    }

    public void setCliente(String cliente)
    {
        this.cliente = cliente;
    }

    public String getOrigen()
    {
        return origen;
    }

    public void setOrigen(String origen)
    {
        this.origen = origen;
    }

    public String getDestino()
    {
        return destino;
    }

    public void setDestino(String destino)
    {
        this.destino = destino;
    }

    public String getFecha_hora()
    {
        return fecha_hora;
    }

    public void setFecha_hora(String fecha_hora)
    {
        this.fecha_hora = fecha_hora;
    }

    public String getCosto()
    {
        return costo;
    }

    public void setCosto(String costo)
    {
        this.costo = costo;
    }
}
