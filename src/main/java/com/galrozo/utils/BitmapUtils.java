package com.galrozo.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

	/**
	 * Decodes the drawable scaled down by a power of two to about the requested size. A request of
	 * 0 leaves that side free.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		if (reqWidth > 0 || reqHeight > 0) {
			while ((reqWidth == 0 || options.outWidth / (inSampleSize * 2) >= reqWidth)
					&& (reqHeight == 0 || options.outHeight / (inSampleSize * 2) >= reqHeight)) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
