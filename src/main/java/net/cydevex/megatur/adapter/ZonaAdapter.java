/*
 * Binds a list of Zona records to rows showing the zone and the values from getTotal, getDispo and
 * getOcu. The inflater is looked up from the activity on the first getView and kept. Each inflated
 * row carries a ViewHolder in its tag, so recycled rows reuse the TextViews already found. Item
 * ids are the positions themselves.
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

import net.cydevex.megatur.model.Zona;
import net.cydevex.megatur.taxista.R;

public class ZonaAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<Zona> zonaList;

    public ZonaAdapter(Activity activity, List<Zona> zonaList){
        this.activity = activity;
        this.zonaList = zonaList;
    }

    @Override
    public int getCount() {
        return zonaList.size();
    }

    @Override
    public Object getItem(int position) {
        return zonaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(inflater == null){
            // Looked up once, then reused from the field by every later call.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            // Inflated with a null parent, so the root is not attached here; the list attaches the
            // returned row itself.
            convertView = inflater.inflate(R.layout.item_zona,null);
            holder.tv_zona = (TextView) convertView.findViewById(R.id.tv_zona);
            holder.tv_total = (TextView) convertView.findViewById(R.id.tv_total);
            holder.tv_dispo = (TextView) convertView.findViewById(R.id.tv_dispo);
            holder.tv_ocu = (TextView) convertView.findViewById(R.id.tv_ocu);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        Zona model = zonaList.get(position);

        // All four fields are set on every call, so a recycled row shows this position's zone and
        // not a previous one.
        holder.tv_zona.setText(model.getZona());
        holder.tv_total.setText(model.getTotal());
        holder.tv_dispo.setText(model.getDispo());
        holder.tv_ocu.setText(model.getOcu());

        return convertView;
    }

    /**
     * The four TextViews found once when the row is inflated.
     */
    static class ViewHolder{
        private TextView tv_zona;
        private TextView tv_total;
        private TextView tv_dispo;
        private TextView tv_ocu;
    }
}
