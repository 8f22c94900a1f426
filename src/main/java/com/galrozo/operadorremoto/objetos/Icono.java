/*
 * Resolves an icon name to a drawable resource id. It reflects over R.drawable once and caches
 * every drawable whose name starts with ic_action_iconos_ in a static list shared by all
 * instances. A path with that prefix is looked up in the list, and when no entry matches, the
 * default logo is loaded instead. IconoDispositivoDefecto maps device types to fixed icon names.
 */
package com.galrozo.operadorremoto.objetos;

import android.util.Log;

import com.galrozo.operadorremoto.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class Icono implements Serializable {
    public enum Tipo
    {
        ImagenLocal, Logo, ImagenExterna
    }

    private final String LOGO_POR_DEFECTO = "ic_action_iconos_seguro";
    private Tipo tipo;
    private String path;
    private int idRecurso;
    /**
     * Filled lazily by cargarIconosLocales and never rebuilt once non-null.
     */
    private static ArrayList<Imagenes> listaImagenes = null;
    private static final String TAG = "Icono";

    public String getPath() {
        return path;
    }

    public int getIDRecuro() { return idRecurso; }

    public Tipo TipoIcono() {
        return tipo;
    }

    public Icono() {
        tipo = Tipo.Logo;
        idRecurso = 0;
        cargarIcono(LOGO_POR_DEFECTO);
    }

    /**
     * An empty path falls back to the default logo.
     */
    public Icono(String _path)
    {
        tipo = Tipo.Logo;
        idRecurso = 0;
        if (_path.isEmpty())
        {
            cargarIcono(LOGO_POR_DEFECTO);
        }
        else
            cargarIcono(_path);
    }

    private void cargarIcono(String _path)
    {
        tipo = Tipo.Logo;
        path = _path;
        // Paths without the prefix are kept as given, with tipo Logo and idRecurso unchanged.
        if (path.startsWith("ic_action_iconos_"))
        {
            tipo = Tipo.Logo;
            idRecurso();
        }
    }

    /**
     * Each check is independent; a type that matches none leaves the current icon unchanged.
     */
    public void IconoDispositivoDefecto(String tipoDispositivo) {

        if (tipoDispositivo.equals(Dispositivo.OPERADOR_TOMA_CORRIENTE))
            cargarIcono(LOGO_POR_DEFECTO);
        if (tipoDispositivo.equals(Dispositivo.OPERADOR_CONTROL_VEHICULAR))
            cargarIcono("ic_action_iconos_llave");
        if (tipoDispositivo.equals(Dispositivo.OPERADOR_CLAVE))
            cargarIcono("ic_action_iconos_llave");
        if (tipoDispositivo.equals(Dispositivo.OPERADOR_BLE))
            cargarIcono("ic_action_iconos_garaje");
        if (tipoDispositivo.equals(Dispositivo.OPERADOR_TOMA_LUZ))
            cargarIcono("ic_action_iconos_bombillo_ahorrador");
    }

    private void idRecurso()
    {
        idRecurso = 0;
        cargarIconosLocales();
        for (Imagenes f : listaImagenes)
        {
            if (f.getNombreRecurso().equals(path)) {
                idRecurso = f.getId();
            }
        }
        // No match swaps in the default logo, which repeats this lookup for that name.
        if (idRecurso == 0)
            cargarIcono(LOGO_POR_DEFECTO);
    }

    public static ArrayList<Imagenes> getImagenesLocales() {
        if (listaImagenes == null)
            cargarIconosLocales();

        return listaImagenes;
    }


    private static void cargarIconosLocales() {
        if (listaImagenes == null) {
            listaImagenes = new ArrayList<Imagenes>();
            Field[] drawables = R.drawable.class.getFields();
            // The fields are static, so the instance passed to getInt only satisfies the
            // reflection call.
            R.drawable drawableResources = new R.drawable();

            for (Field f : drawables) {
                try {
                    if (f.getName().startsWith("ic_action_iconos_")) {
                        // Example: ic_action_iconos_bombillo_ahorrador gets the name
                        // bombillo_ahorrador, which Imagenes turns into BOMBILLO AHORRADOR. A
                        // field that cannot be read is logged and skipped.
                        Imagenes im =  new Imagenes(f.getInt(drawableResources), f.getName().replace("ic_action_iconos_", ""), f.getName());
                        listaImagenes.add(im);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "cargarIconosLocales", e);
                }
            }
        }
    }
}
