/*
 * Carries one command received by SMS or from the cloud: where it came from, the requesting user,
 * the target device key and the requested device state.
 */
package com.galrozo.operadorremoto.objetos;

import java.util.Date;

public class ComandoExterno {

    public enum OrigenComando {
        SMS,
        Nube
    }

    private OrigenComando origen;
    private Date fechaRecibido;
    /**
     * Written by setComando; getComando and getEstadoDispositivo both return it.
     */
    private int estadoDispositovo;
    private String dispositivo;
    private Usuario user;

    /**
     * Device key and state stay unset until their setters run.
     */
    public ComandoExterno(OrigenComando _origen, String idUsuario, String nombreUsuario) {
        origen = _origen;
        user = new Usuario(idUsuario, nombreUsuario);
    }

    public void setComando(int valor) { this.estadoDispositovo = valor; }
    public int getComando() {return this.estadoDispositovo; }

    public void setDispositivoXClave(String clave) {this.dispositivo = clave; }
    public String getClaveDispositivo() { return this.dispositivo; }

    public int getEstadoDispositivo() { return estadoDispositovo; }
    public Usuario getUser() { return user;}
    public OrigenComando getOrigen ()   { return origen; }
}
