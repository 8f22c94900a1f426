package com.galrozo.operadorremoto.servicio;

import android.location.Location;

/**
 * Receives the fixes found by PosicionActual.
 */
public interface ReportePosicion {
    void MejorPosicionParcial(Location posicionActual);

    void MejorPosicion(Location posicionActual);
}
