package com.galrozo.operadorremoto.servicio;

import com.galrozo.operadorremoto.objetos.Dispositivo;

/**
 * What a ProtocoloBlueKey link reports back to the pairing screen.
 */
public interface ServicioEmparejar {
    void SolicitarCambioClave(Dispositivo dsp);

    void NoConectado(String mensajeError);

    void NuevoDispositivo(boolean salvadoCorrecto, String mensajeError);

    void Emparejado(Dispositivo dsp);
}
