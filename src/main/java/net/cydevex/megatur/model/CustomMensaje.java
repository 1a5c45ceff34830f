package net.cydevex.megatur.model;

/**
 * A chat row: the text and who sent it (0 driver, 1 operator, 2 passenger, as CustomMensajeAdapter's
 * TYPE_ constants).
 */
public class CustomMensaje
{
    private String mensaje;
    private int tipo;

    public CustomMensaje(String mensaje, int tipo)
    {
        this.mensaje = mensaje;
        this.tipo = tipo;
    }

    public String getMensaje()
    {
        return mensaje;
    }

    public int getTipo()
    {
        return tipo;
    }
}
