package net.cydevex.megatur.model;

/**
 * Una fila del chat: el texto y quien lo envia (0 taxista, 1 operadora, 2 usuario, como los TYPE_ de
 * CustomMensajeAdapter).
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
