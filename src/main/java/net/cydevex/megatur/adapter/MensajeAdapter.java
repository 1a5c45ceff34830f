/*
 * Shows Mensaje entries in two row layouts: ordinary items, and entries added as separators, which
 * use a different layout. addSeparatorItem records the index where an entry lands in a sorted set.
 * getItemViewType looks each position up in that set to choose the layout, and getView inflates it
 * only when no recycled row is given. Neither add method calls notifyDataSetChanged, so new
 * entries appear only after the caller does.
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
import java.util.TreeSet;

import net.cydevex.megatur.model.Mensaje;
import net.cydevex.megatur.taxista.R;

public class MensajeAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;

    private List<Mensaje> mensajeList;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    /**
     * Indices of separator entries. They stay correct only while entries are appended at the end,
     * since stored positions are never shifted.
     */
    private TreeSet mSeparatorsSet = new TreeSet();

    public MensajeAdapter(Activity activity, List<Mensaje> mensajeList){
        this.activity = activity;
        this.mensajeList = mensajeList;
    }

    public void addItem(final Mensaje item) {
        mensajeList.add(item);
    }

    public void addSeparatorItem(final Mensaje item) {
        mensajeList.add(item);
        // After the add, the new entry sits at size - 1; for example, adding to a list of 3 stores
        // index 3.
        mSeparatorsSet.add(mensajeList.size() - 1);
    }

    @Override
    public int getCount() {
        return mensajeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mensajeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position not added through addSeparatorItem, including entries already in the list
        // given to the constructor, falls back to TYPE_ITEM.
        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        if(inflater == null){
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();

            // Ordinary entries use the taxista layout and separators the operadora layout; both
            // must contain tv_mensaje for the lookup below.
            switch (type){
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.item_mensaje_taxista,null);
                    break;
                case TYPE_SEPARATOR:
                    convertView = inflater.inflate(R.layout.item_mensaje_operadora,null);
                    break;
            }

            holder.mensaje = (TextView) convertView.findViewById(R.id.tv_mensaje);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        Mensaje model = mensajeList.get(position);

        // Set on every call, so a recycled row is updated with this position's text.
        holder.mensaje.setText(model.getMensaje());

        return convertView;
    }

    static class ViewHolder{
        private TextView mensaje;
    }
}
