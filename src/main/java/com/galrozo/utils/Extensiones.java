/*
 * Geographic helpers for Android Location. The haversine distance in kilometres uses
 * GradosToRadianes, and GetLocationFromString parses "lat,long" text into a Location.
 */
package com.galrozo.utils;

import android.location.Location;

public class Extensiones {
	public static final double RADIO_DELA_TIERRA = 6378.0;

	/**
	 * Example: two points one degree of latitude apart on the same meridian give c2 = 0.017453
	 * rad, and 6378 × 0.017453 ≈ 111.3 km.
	 */
	public static double DistanciaKmOrigen(Location origen, Location destino) {

		double tempLatitud = destino.getLatitude() - origen.getLatitude();
		double tempLongitud = destino.getLongitude() - origen.getLongitude();
		tempLatitud = GradosToRadianes(tempLatitud);
		tempLongitud = GradosToRadianes(tempLongitud);
		// hallamos a2. a2 = sen²(δlat/2) + cos(lat1) * cos(lat2) * sen²(δlong/2)
		double a2 = Math.pow(Math.sin(tempLatitud / 2), 2)
				+ Math.cos(GradosToRadianes(origen.getLatitude()))
				* Math.cos(GradosToRadianes(destino.getLatitude()))
				* Math.pow(Math.sin(tempLongitud / 2), 2);
		// hallamos c2. c2 = 2 * arctan(√(a2)/√(1-a2))
		double c2 = 2 * Math.atan2(Math.sqrt(a2), Math.sqrt(1 - a2));
		// hallamos las distancia en Kilometros.
		return RADIO_DELA_TIERRA * c2;

	}
	/**
	 * Returns null unless the text splits into exactly two parts. For example "4.6," splits into
	 * one part, because split drops trailing empty strings. A part that is not a number throws
	 * NumberFormatException.
	 */
	public static Location GetLocationFromString(String posicionAreglar) {
		Location loc = new Location("PosicionManual");
		String[] lstposicion = posicionAreglar.split(",");
		if (lstposicion.length != 2)
			loc = null;
		else {
			loc.setLatitude(Double.valueOf(lstposicion[0]));
			loc.setLongitude(Double.valueOf(lstposicion[1]));
			loc.setAltitude(0);
			loc.setSpeed(0);
		}
		return loc;
	}
	public static double RadianesToGrados(double valor) {
		return 180 / Math.PI * valor;
	}

	public static double GradosToRadianes(double Angulo) {
		return Angulo / 180 * Math.PI;
	}
}
