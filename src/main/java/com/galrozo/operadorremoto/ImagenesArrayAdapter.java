/*
 * Lists Imagenes entries, each row showing an icon and a name inflated from lista_imagenes_v2. It
 * keeps its own reference to the list passed in, and getCount, getItem and getView all read from
 * that reference.
 */
package com.galrozo.operadorremoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrozo.operadorremoto.objetos.Imagenes;

import java.util.List;

public class ImagenesArrayAdapter extends ArrayAdapter {

    private Context context;
    private List<Imagenes> deviceList;

    public ImagenesArrayAdapter(Context context, int textViewResourceId, List<Imagenes> objects) {
        super(context, textViewResourceId, objects);

        deviceList = objects;
        this.context = context;
    }

    public int getCount() {
        return deviceList != null ? deviceList.size() : -1;
    }

    public Object getItem(int position) {
        // Returns null instead of throwing when no list was given; getView handles that case.
        return deviceList == null ? null : deviceList.get(position);
    }

    /**
     * Inflates a fresh row on every call without reusing convertView; returns null when the list
     * or the context is missing.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View elemento=null;
        if (deviceList != null && context != null) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout parameters from the row's root are not applied by
            // the parent.
            elemento = inflater.inflate(R.layout.lista_imagenes_v2, null);

            TextView txtNombre= (TextView)elemento.findViewById(R.id.text1);
            ImageView imagen = (ImageView)elemento.findViewById(R.id.imLogo);

            Imagenes fila = (Imagenes)getItem(position);

            // A null entry shows the Bluetooth icon and the text ERROR instead of crashing.
            if(fila != null) {
                imagen.setImageResource(fila.getId());
                txtNombre.setText(fila.getNombre());
            }else{
                imagen.setImageResource(R.drawable.ic_action_logobluetooth);
                txtNombre.setText("ERROR");
            }
        }

        return elemento;
    }
}
