/*
 * Immutable value holding a resource id, a title, a text and a numeric id for one equipment state,
 * all fixed at construction.
 */
package com.galrozo.operadorremoto.objetos;

public class EstadosEquipo {
    private int idRecurso;
    private String texto;
    private String titulo;
    private int id;

    /**
     * Takes the title before the text.
     */
    public EstadosEquipo(int _idRecurso, String _sTitulo, String _sTexto, int _id) {
        idRecurso = _idRecurso;
        texto = _sTexto;
        titulo = _sTitulo;
        id = _id;
    }

    public int getIdRecurso() {
        return idRecurso;
    }
    public String getTexto() { return texto; }
    public String getTitulo() { return titulo; }
    public int getId() { return id; }

}
