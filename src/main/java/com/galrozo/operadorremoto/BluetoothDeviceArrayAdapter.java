/*
 * Adapts a list of BluetoothDevice objects to list rows. Each row shows the device name in its
 * first text view and the hardware address in its second.
 */
package com.galrozo.operadorremoto;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows show each discovered device's name and address.
 */
public class BluetoothDeviceArrayAdapter extends ArrayAdapter<BluetoothDevice> {

    /**
     * The layout resource used to inflate new rows. It must contain views with ids
     * android.R.id.text1 and android.R.id.text2, or the findViewById casts in getView fail.
     */
    private final int recurso;

    public BluetoothDeviceArrayAdapter(Context context, int textViewResourceId, List<BluetoothDevice> objects) {
        super(context, textViewResourceId, objects);
        recurso = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its two texts are overwritten. Inflating with
        // attachToRoot false leaves attaching the row to the list itself.
        View elemento = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(recurso, parent, false);
        BluetoothDevice item = getItem(position);
        ((TextView) elemento.findViewById(android.R.id.text1)).setText(item.getName());
        ((TextView) elemento.findViewById(android.R.id.text2)).setText(item.getAddress());
        return elemento;
    }
}
