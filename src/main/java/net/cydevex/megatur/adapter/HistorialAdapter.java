/*
 * Binds a list of Servicio records to history rows showing client, origin, destination, date-time
 * and cost. The inflater is fetched from the activity on the first getView and cached in a field.
 * Each newly inflated row keeps a ViewHolder in its tag, so recycled rows skip the findViewById
 * lookups. Item ids are just the positions.
 */
package net.cydevex.megatur.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.cydevex.megatur.model.Servicio;
import net.cydevex.megatur.taxista.R;

public class HistorialAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<Servicio> servicioList;

    public HistorialAdapter(Activity activity, List<Servicio> servicioList){
        this.activity = activity;
        this.servicioList = servicioList;
    }

    @Override
    public int getCount() {
        return servicioList.size();
    }

    @Override
    public Object getItem(int position) {
        return servicioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(inflater == null){
            // Fetched once and cached, so later getView calls reuse the same inflater.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_historial,null);
            holder.tv_cliente = (TextView) convertView.findViewById(R.id.tv_cliente);
            holder.tv_origen = (TextView) convertView.findViewById(R.id.tv_origen);
            holder.tv_destino = (TextView) convertView.findViewById(R.id.tv_destino);
            holder.tv_fecha_hora = (TextView) convertView.findViewById(R.id.tv_fecha_hora);
            holder.tv_costo = (TextView) convertView.findViewById(R.id.tv_costo);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The fields are set after the if/else, so a recycled row is overwritten with this
        // position's data instead of keeping an earlier item's values.
        Servicio model = servicioList.get(position);

        holder.tv_cliente.setText(model.getCliente());
        holder.tv_origen.setText(model.getOrigen());
        holder.tv_destino.setText(model.getDestino());
        holder.tv_fecha_hora.setText(model.getFecha_hora());
        // Cost gets a currency prefix by string concatenation; for example, a cost that prints as
        // 15 is shown as "S/. 15".
        holder.tv_costo.setText("S/. " + model.getCosto());

        return convertView;
    }

    /**
     * Holds the five TextViews found once per inflated row and reused each time that row is bound
     * again.
     */
    static class ViewHolder{
        private TextView tv_cliente;
        private TextView tv_origen;
        private TextView tv_destino;
        private TextView tv_fecha_hora;
        private TextView tv_costo;
    }
}
