/*
 * Holds one zone row as four strings, zona, dispo, ocu and total, read and written only through
 * getters and setters. It has no constructor, so every field starts null and counts stay text.
 */
package net.cydevex.megatur.model;

public class Zona
{
    private String zona;
    private String dispo;
    private String ocu;
    private String total;

    public String getZona()
    {
        return zona;
    }

    public void setZona(String zona)
    {
        this.zona = zona;
    }

    public String getDispo()
    {
        return dispo;
    }

    public void setDispo(String dispo)
    {
        this.dispo = dispo;
    }

    public String getOcu()
    {
        return ocu;
    }

    public void setOcu(String ocu)
    {
        this.ocu = ocu;
    }

    public String getTotal()
    {
        return total;
    }

    public void setTotal(String total)
    {
        this.total = total;
    }
}
