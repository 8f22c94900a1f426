/*
 * Describes one drawable for selection lists: its resource id, a display name, and the full
 * resource name that Icono matches paths against.
 */
package com.galrozo.operadorremoto.objetos;

public class Imagenes {
    private String nombre;
    private int recursoId;
    private String nombreRecurso;

    public Imagenes(int _recursoId, String _nombre, String _nombreRecurso) {
        recursoId = _recursoId;
        nombreRecurso = _nombreRecurso;
        nombre = _nombre.replace("_", " ");
        nombre = nombre.toUpperCase();
    }

    /**
     * Unlike the other constructor, this one uses the name as given. Its empty nombreRecurso never
     * equals a prefixed path in Icono's lookup.
     */
    public Imagenes(int _recursoId, String _nombre) {
        recursoId = _recursoId;
        nombreRecurso = "";
        nombre = _nombre;
    }

    public String getNombre() {
        return nombre;
    }

    public int getId() { return recursoId; }

    public String getNombreRecurso() {return nombreRecurso;}
}
