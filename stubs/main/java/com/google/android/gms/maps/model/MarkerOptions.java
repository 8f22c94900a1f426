// Stand-in for the Google Maps API (not served by any registry).
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng posicion;
    private String titulo;

    public MarkerOptions position(LatLng posicion) {
        this.posicion = posicion;
        return this;
    }

    public MarkerOptions title(String titulo) {
        this.titulo = titulo;
        return this;
    }

    public LatLng getPosition() {
        return posicion;
    }

    public String getTitle() {
        return titulo;
    }
}
