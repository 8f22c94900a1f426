package com.galrozo.operadorremoto;

import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Icono;

/**
 * Drawer entry of one of three kinds: a separator (no-arg constructor), a function item (title,
 * ITEM_ constant, icon) or a device entry whose title and icon come from its Dispositivo.
 */
public class ItemMenu {
    //Funcion
    public static final int ITEM_BUSCARDISPOSITIVO  = 1;
    public static final int ITEM_CONFIGURACION = 2;
    public static final int ITEM_AYUDA = 3;
    public static final int ITEM_ACERCADE = 4;
    public static final int ITEM_DONDECOMPRAR = 5;

    //Identificador del menu
    int idFuncionalidad;
    //Define si el item debe ser separador
    boolean separador;
    //titulo del menu
    String titulo;
    //icono del menu
    int idRecurso;
    //Conexión o identificador de conexión
    Dispositivo dispositivo = null;

    //Separador
    public ItemMenu(){
        separador=true;
        titulo="";
    }

    //Funcion del menu y Identificador de la funcion
    public ItemMenu(String _titulo,int _idFuncionalidad,int _idRecurso){
        titulo=_titulo;
        idFuncionalidad=_idFuncionalidad;
        separador=false;
        //Salvo el Recurso por si la transmisión no es un Icono.Tipo.Logo, para usarlo en Recurso()
        idRecurso=_idRecurso;
    }

    /**
     * idFuncionalidad 0 matches no ITEM_ constant, since those start at 1. titulo and idRecurso
     * stay unset.
     */
    public ItemMenu(Dispositivo _dispositivo){
        dispositivo= _dispositivo;
        idFuncionalidad=0;
        separador=false;
    }

    public boolean getSeparador(){
        return separador;
    }
    public String getTitulo(){
        return  dispositivo != null ? dispositivo.getDescripcion() : titulo;
    }

    public int Recurso(){
        //Si es una transmisión, el idRecurso es el logo de la transmisión
        return dispositivo!=null && dispositivo.getLogo().TipoIcono()== Icono.Tipo.Logo ? dispositivo.getLogo().getIDRecuro() : idRecurso;
    }
    /**
     * True for separators and function items, false only for device entries.
     */
    public boolean FuncionMenu(){
        return  dispositivo==null;
    }

    public Dispositivo getDispositivo(){
        return  dispositivo;
    }

}
