/*
 * Supplies a gallery of five preview images, decoding each one scaled the first time its position
 * is shown and reusing the cached bitmap afterwards. Three parallel arrays share positions: for
 * position p, mImageIds gives the preview, RecursoControl the control drawable and RecursoFondo
 * the background, so they must keep the same length and order.
 */
package com.galrozo.operadorremoto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galrozo.utils.BitmapUtils;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Resource id read from the theme in the constructor; 0 when the attribute is not set.
     */
    int mGalleryItemBackground;

    // Esta parte carga los iconos
    private Integer[] mImageIds = {
            R.drawable.ejemplo_deslizable, R.drawable.ejemplo_digital,
            R.drawable.ejemplo_interruptor_rojo, R.drawable.ejemplo_interruptorpalanca,
            R.drawable.ejemplo_switch_peligro
            };

    // Imagen del control
    private Integer[] mcontroles = {
            R.drawable.ic_toggle_delizable_bg, R.drawable.ic_toggle_digital_bg,
            R.drawable.ic_toggle_rojo_bg, R.drawable.ic_toggle_palanca_bg,
            R.drawable.ic_toggle_peligro_bg
    };

    // Fondo del control
    private Integer[] mfondos = {
            R.drawable.fondo_deslizable, R.drawable.fondo_digital,
            R.drawable.fondo_cuero, R.drawable.fondo_interruptorpalanca,
            R.drawable.fondo_peligro
    };

    // Imágenes ya escaladas, por posición
    SparseArray<Bitmap> imagenesEscaladas =
            new SparseArray<>(7);

    public ImageAdapter(Context c) {
        mContext = c;
        // The styled attributes are read once here and the TypedArray recycled right after, since
        // it cannot be used once recycled.
        TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = attr.getResourceId(
                R.styleable.HelloGallery_android_galleryItemBackground, 0);
        attr.recycle();
    }

    @Override
    public int getCount() {
        // The count comes from mImageIds alone, so the control and background arrays need at least
        // as many entries.
        return mImageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Item and id are both the position itself; callers map it to drawables with
        // RecursoControl and RecursoFondo.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new ImageView is built on every call and convertView is not reused; only the decoded
        // bitmap is cached.
        ImageView imagen = new ImageView(mContext);

        // Decodes through BitmapUtils only on the first request for a position and stores the
        // result, so scrolling back does not decode again.
        if(imagenesEscaladas.get(position) == null) {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(
                    mContext.getResources(), mImageIds[position], 70, 0);
            imagenesEscaladas.put(position, bitmap);
        }

        imagen.setImageBitmap(imagenesEscaladas.get(position));

        imagen.setScaleType(ImageView.ScaleType.FIT_XY);
        return imagen;
    }

    /**
     * Position has to be a valid gallery index from 0 to 4; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public int RecursoControl(int position) {
        return mcontroles[position];
    }

    public int RecursoFondo(int position) { return mfondos[position]; }
}
