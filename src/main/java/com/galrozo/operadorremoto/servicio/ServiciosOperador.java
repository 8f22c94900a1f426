package com.galrozo.operadorremoto.servicio;

import com.galrozo.operadorremoto.objetos.Dispositivo;

/**
 * What a ProtocoloBlueKey link of the background service reports back to the service.
 */
public interface ServiciosOperador {
    void ActualizarDatosOperador(Dispositivo dsp);

    void CambioEstadoConexion(boolean estadoConexion);

    void activarServidorBluetooth();

    void DispositivoEliminado();

    void EnviarListadoDispositivos(String equipo, String listadoSerializado);

    void NotificarLocalmente(int idNotificacion, String titulo, String mensaje);

    int getEstadoPorBajaBateria();
}
