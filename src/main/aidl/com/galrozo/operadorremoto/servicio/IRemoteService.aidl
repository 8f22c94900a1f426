package com.galrozo.operadorremoto.servicio;

interface IRemoteService {
    boolean BTConectar(String mac);
    boolean BTDesconectar(String mac);
    boolean BTFijarEstado(String mac, int nuevoEstado);
    boolean BTNombre(String mac, String nombre);
    boolean BTContrasena(String mac, String contrasena);
    boolean BTFijarEstadoEquipo(String mac, int estado);
    String BTGetMensajeError(String mac);
    String BTDispositivosVinculados(String mac);
    boolean BTBorrarVinculo(String mac, String macLista);
    boolean BTConectado(String mac);
    boolean BTSetClaveSMS(String mac, String clave);
    boolean BTDesbloqueoSMS(String mac);
}
