/*
 * Holds a notification's title, description, detail, priority and active flag as plain fields that
 * setters and getters write and read without checks.
 */
package com.galrozo.operadorremoto.Controles;

public class PanelNotificaciones
{
    private String titulo;
    private String descripcion;
    private String detalle;
    private int recurosVisual;
    private boolean activa;
    private int prioridad;

    public void PanelNotificaciones()
    {

    }

    public void setTitulo(String valor)
    {
        this.titulo = valor;
    }

    public void setDetalle(String valor)
    {
        this.detalle = valor;
    }

    /**
     * The Boolean is unboxed into the primitive field, so a null argument throws
     * NullPointerException.
     */
    public void setActiva(Boolean valor)
    {
       this.activa = valor;
    }

   public void setPrioridad(int valor)
    {
        this.prioridad = valor;
    }

    public String getTitulo()
    {
        return this.titulo;
    }

    public String getDescripcion()
    {
        return this.descripcion;
    }
}
