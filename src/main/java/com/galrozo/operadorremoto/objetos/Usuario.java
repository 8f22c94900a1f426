/*
 * Holds a user's mac and name, both fixed at construction, plus an online flag and a remote state
 * number. These start as false and 0 and can be changed through the setters.
 */
package com.galrozo.operadorremoto.objetos;

/**
 * Datos de un usuario identificado por su mac
 *
 */
public class Usuario {

    String mac;
    String nombre;
    boolean enLinea;  //esta conectado
    int estadoRemoto;

    public Usuario(String _mac, String _nombre) {

        mac = _mac;
        nombre = _nombre;
        enLinea = false;
        estadoRemoto = 0;
    }

    public String getMac() {
        return mac;
    }

    public String getNombre() {
        return nombre;
    }

    public void setEnLinea(boolean valor) {
        enLinea = valor;
    }

    public void setEstadoRemoto(int valor) {
        estadoRemoto = valor;
    }

    public boolean getEnLinea() {
        return enLinea;
    }

    public int getEstadoRemoto() {
        return estadoRemoto;
    }
}
