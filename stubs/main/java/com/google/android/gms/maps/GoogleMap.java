// Stand-in for the Google Maps API (not served by any registry): no map is drawn; its view shows,
// as plain text, where the camera is and the title of each marker.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private CameraUpdate camara;
    private final List<MarkerOptions> marcadores = new ArrayList<>();
    private TextView vista;

    void setVista(TextView vista) {
        this.vista = vista;
        mostrar();
    }

    public void animateCamera(CameraUpdate update) {
        camara = update;
        mostrar();
    }

    public void clear() {
        marcadores.clear();
        mostrar();
    }

    public void addMarker(MarkerOptions opciones) {
        marcadores.add(opciones);
        mostrar();
    }

    public String getTexto() {
        StringBuilder texto = new StringBuilder("Mapa");
        if (camara != null)
            texto.append("\ncámara: ").append(camara.destino).append(" zoom ").append(camara.zoom);
        for (MarkerOptions marcador : marcadores)
            texto.append("\nmarcador: ").append(marcador.getTitle()).append(" (").append(marcador.getPosition()).append(")");
        return texto.toString();
    }

    private void mostrar() {
        if (vista != null)
            vista.setText(getTexto());
    }
}
