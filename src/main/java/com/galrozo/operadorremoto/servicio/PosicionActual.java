/*
 * Collects location fixes from the enabled GPS and network providers on the main looper and keeps
 * the most accurate one. start registers the listener and schedules a timeout. A fix within
 * PRECISION_SUFICIENTE metres, or the TIEMPO_MAXIMO timeout, calls terminar, which unregisters and
 * reports the best fix. stopUsingAntenas can also be called directly to drop the search without
 * any final report.
 */
package com.galrozo.operadorremoto.servicio;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the GPS and network providers for the phone's position. Each fix better than the last is
 * reported through MejorPosicionParcial; the first fix accurate enough, or the best one when the
 * wait runs out, is reported through MejorPosicion and the providers are released.
 */
public class PosicionActual implements LocationListener {

    private static final String TAG = "PosicionActual";
    public static final float PRECISION_SUFICIENTE = 50f; // metros
    public static final long TIEMPO_MAXIMO = 60000; // 1 minuto

    private final ReportePosicion reporte;
    private final LocationManager locationManager;
    /**
     * Bound to the main looper, so the timeout runs on the same thread as the location callbacks
     * registered in start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location mejorPosicion;
    /**
     * A second start while active returns true without resetting the best fix or restarting the
     * timeout.
     */
    private boolean activo = false;

    private final Runnable tiempoAgotado = new Runnable() {
        @Override
        public void run() {
            terminar();
        }
    };

    public PosicionActual(ReportePosicion reporte, Context context) {
        this.reporte = reporte;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean canGetLocation() {
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Returns false when neither provider is enabled or when registering throws SecurityException.
     * In both cases activo stays false and no timeout is scheduled.
     */
    public synchronized boolean start() {
        if (!canGetLocation()) {
            return false;
        }
        if (!activo) {
            mejorPosicion = null;
            try {
                for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (locationManager.isProviderEnabled(proveedor)) {
                        // A minimum time and distance of 0 ask for every update the provider
                        // produces.
                        locationManager.requestLocationUpdates(proveedor, 0, 0, this, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException ex) {
                Log.e(TAG, "start", ex);
                return false;
            }
            activo = true;
            handler.postDelayed(tiempoAgotado, TIEMPO_MAXIMO);
        }
        return true;
    }

    public synchronized void stopUsingAntenas() {
        handler.removeCallbacks(tiempoAgotado);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        activo = false;
    }

    private void terminar() {
        // The best fix is copied before stopUsingAntenas so it can still be reported. If the
        // timeout passes with no fix at all, nothing is reported.
        Location mejor = mejorPosicion;
        stopUsingAntenas();
        if (reporte != null && mejor != null) {
            reporte.MejorPosicion(mejor);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Equal accuracy also replaces the previous fix. For example, after a 120 m fix, an 80 m
        // fix is kept and reported as partial, and a later 30 m fix, at or under 50, finishes the
        // search.
        if (mejorPosicion == null || location.getAccuracy() <= mejorPosicion.getAccuracy()) {
            mejorPosicion = location;
            if (reporte != null) {
                reporte.MejorPosicionParcial(location);
            }
            if (location.getAccuracy() <= PRECISION_SUFICIENTE) {
                terminar();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
