package com.galrozo.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.UUID;

public class AjustesDatos {

	/**
	 * Rounds half up to the given number of decimals: (4, 6.123456) gives 6.1235.
	 */
	public static double getDecimal(int decimales, double valor) {
		return new BigDecimal(Double.toString(valor)).setScale(decimales, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * The 16 bytes of the UUID, most significant first.
	 */
	public static byte[] getIdAsByte(UUID uuid) {
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}
}
