/*
 * Renders a list of CustomMensaje messages in a list, picking one of three row layouts per message
 * from the value returned by getTipo. getItemViewType and getViewTypeCount tell the list which
 * rows may be recycled into each other. getView then inflates a layout only when no recycled row
 * is passed in, and otherwise reuses the ViewHolder kept in the row's tag.
 */
package net.cydevex.megatur.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.cydevex.megatur.model.CustomMensaje;
import net.cydevex.megatur.taxista.R;

public class CustomMensajeAdapter extends ArrayAdapter {

    /**
     * The same list object handed to ArrayAdapter in the constructor, read here by position to
     * choose both the layout and the text.
     */
    private List<CustomMensaje> mensajesList;

    /**
     * Row type codes that getTipo must return; they serve as the switch cases in getView and as
     * the recycling indices, which must lie between 0 and getViewTypeCount() - 1.
     */
    public static final int TYPE_TAXISTA = 0;
    public static final int TYPE_OPERADORA = 1;
    public static final int TYPE_USUARIO = 2;

    public CustomMensajeAdapter(Context context, int resource, List<CustomMensaje> mensajesList) {
        super(context, resource, mensajesList);
        this.mensajesList = mensajesList;
    }

    @Override
    public int getViewTypeCount() {
        /*
         * Number of distinct row layouts: taxista, operadora, usuario
         */
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        /*
        the type comes from CustomMensaje.getTipo()
         */
        return mensajesList.get(position).getTipo();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CustomMensaje customMensaje = mensajesList.get(position);
        // The list only passes a convertView built for the same view type, so a recycled row
        // already has the right layout and needs no new inflation.
        final int viewType = getItemViewType(position);

        ViewHolder holder;
        if (convertView == null) {
            switch (viewType) {
                case TYPE_TAXISTA:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mensaje_taxista, null);
                    break;
                case TYPE_OPERADORA:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mensaje_operadora, null);
                    break;
                case TYPE_USUARIO:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mensaje_usuario, null);
                    break;
            }

            // Init the holder pattern
            final TextView mensaje = (TextView) convertView.findViewById(R.id.tv_mensaje);
            // Caching the TextView in the tag saves a findViewById on every later bind of this
            // row.
            holder = new ViewHolder(mensaje);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Show the message text
        holder.getMensaje().setText(customMensaje.getMensaje());
        return convertView;
    }

    /*
    HOLDERS
     */
    static class ViewHolder {
        TextView mensaje;

        public ViewHolder(TextView mensaje) {
            this.mensaje = mensaje;
        }

        public TextView getMensaje() {
            return mensaje;
        }

        public void setMensaje(TextView mensaje) {
            this.mensaje = mensaje;
        }
    }
}
