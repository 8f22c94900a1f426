/*
 * Pairs a success flag with a text; the constructor stores the same text whichever flag is given,
 * so getMensaje never depends on getResultado.
 */
package com.galrozo.operadorremoto.objetos;

public class Mensaje {
    private boolean resultado;
    private String respuesta;

    public Mensaje(boolean _resultado, String mensaje){

        resultado = _resultado;

        if (resultado){
            respuesta = mensaje;
        }else{
            respuesta = mensaje;
        }
    }

    public boolean getResultado(){
        return resultado;
    }

    public String getMensaje(){
        return respuesta;
    }


}
