/*
 * Renders users as two-line list rows, with the name above the MAC address, inflating a new
 * simple_list_item_2 row on every getView call.
 */
package com.galrozo.operadorremoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrozo.operadorremoto.objetos.Usuario;

import java.util.List;

public class UsuariosArrayAdapter extends ArrayAdapter {

    private Context context;
    private List<Usuario> deviceList;

    public UsuariosArrayAdapter(Context context, int textViewResourceId, List<Usuario> objects) {
        super(context, textViewResourceId, objects);
        deviceList = objects;
        this.context = context;
    }

    public int getCount() {

        return deviceList != null ? deviceList.size() : -1;
    }

    public Object getItem(int position) {

        // Returns null when the list is null; otherwise the position goes straight to List.get,
        // which throws for a position outside the list.
        return deviceList == null ? null : deviceList.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View elemento = null;

        // Both checks are always evaluated; if either fails, the method returns null instead of a
        // row.
        if ((deviceList != null) & (context != null)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            elemento =  inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            TextView text1 = (TextView) elemento.findViewById(android.R.id.text1);
            TextView text2 = (TextView) elemento.findViewById(android.R.id.text2);

            Usuario item = (Usuario) getItem(position);
            text1.setText(item.getNombre());
            text2.setText(item.getMac());
        }
        return elemento;
    }
}
