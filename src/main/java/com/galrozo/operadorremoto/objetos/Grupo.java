/*
 * Holds a group description and an id; both constructors set the id to 0, and no member changes it
 * afterwards.
 */
package com.galrozo.operadorremoto.objetos;

public class Grupo {

    private String descripcion;

    private int id;

    public String getDescripcion() {
        return this.descripcion;
    }

    public void setDescripcion(String valor) {
        this.descripcion = valor;
    }

    public int getId() {
        return this.id;
    }

    public Grupo(String _descripcion) {
        descripcion = _descripcion;
        id = 0;
    }

    public Grupo() {
        // Starts with an empty description so getDescripcion does not return null.
        descripcion = "";
        id = 0;
    }

}
