/*
 * Renders maintenance records as two-line rows: the description, then either Inactivo or a due
 * status with the due date, colored by how close that date is.
 */
package com.galrozo.operadorremoto;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrozo.operadorremoto.objetos.Mantenimientos;

import java.text.SimpleDateFormat;
import java.util.List;

public class MantenimientosArrayAdapter extends ArrayAdapter {

    private Context context;
    private List<Mantenimientos> deviceList;

    public MantenimientosArrayAdapter(Context context, int textViewResourceId, List<Mantenimientos> objects) {
        super(context, textViewResourceId, objects);
        deviceList = objects;
        this.context = context;
    }

    public int getCount() {

        return deviceList != null ? deviceList.size() : -1;
    }

    public Object getItem(int position) {

        return deviceList == null ? null : deviceList.get(position);
    }

    /**
     * Inflates a new row on each call; returns null when the list or the context is null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View elemento = null;

        if ((deviceList != null) & (context != null)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            elemento =  inflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            TextView text1 = (TextView) elemento.findViewById(android.R.id.text1);
            TextView text2 = (TextView) elemento.findViewById(android.R.id.text2);

            Mantenimientos item = (Mantenimientos) getItem(position);
            text1.setText(item.getDescripcion());

            if (item.getEstado()) {
                // Labels: 0 days reads as today, 1 as tomorrow, any negative value as overdue,
                // otherwise the count, so 7 gives Vence en 7 dias.
                long dias = item.diasParaVencimiento();

                String estado = "";
                // Re validar con estado
                if (dias==0) {
                    estado = "Vence Hoy";
                } else if (dias==1) {
                    estado = "Vence Mañana";
                } else if (dias<0) {
                    estado = "Esta Vencido";
                } else {
                    estado = "Vence en " + dias + " dias";
                }

                SimpleDateFormat formateador = new SimpleDateFormat("E MMM d yyyy");
                text2.setText(estado + " - " + formateador.format(item.getFechaVence()));
                // Red once the remaining days fall within the notification lead time, green
                // otherwise. With a 5-day lead, 3 days left is red and 10 days left is green;
                // overdue records, with negative days, are red for any lead of 0 or more.
                if (dias<=item.getNotificarEndias()) {
                    text2.setTextColor(Color.RED);
                } else {
                    text2.setTextColor(Color.rgb(1,128,0));
                }
            } else {
                text2.setText("Inactivo");
                text2.setTextColor(Color.RED);
            }
        }
        return elemento;
    }
}
