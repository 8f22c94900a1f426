package com.galrozo.operadorremoto.objetos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Clase que controla el acceso a la base de datos de recordatorios de mantenimientos preventivos
 */
@SuppressWarnings("serial")
public class Mantenimientos implements Serializable {

    private static final String TAG = "Mantenimientos";

    private int ide;
    private String codigo;
    private String descripcion;
    private Date fechaVence;
    private int notificarEndias;
    private Date fechaActualizacion;
    private Dispositivo dispositivo;
    private boolean estado;
    private boolean eliminado;
    private BDFT.ModoDB modo;
    private String ultimoMensajeError;
    private boolean nativo;

    /**
     * Fixed 24-hour day used by diasParaVencimiento to turn a millisecond difference into whole
     * days.
     */
    final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000 ; // Milliseconds in a day

    /**
     * Constructor de la clase {@link Mantenimientos}
     *
     */
    private Mantenimientos(int id) {
        ide = id;
        modo = BDFT.ModoDB.Actualizar;
        codigo ="";
        descripcion = "";

    }

    /**
     * New, not yet stored maintenance reminder. Defaults: active, not deleted, not native, notify
     * 5 days ahead.
     */
    public Mantenimientos(Dispositivo _dsp) {
        dispositivo = _dsp;
        nativo = false;
        modo = BDFT.ModoDB.Insertar;
        fechaActualizacion = new Date();
        estado = true;
        eliminado = false;
        notificarEndias = 5;
        codigo ="";
        descripcion = "";
    }

    public void setNativo(boolean valor){
        nativo = valor;
    }
    public boolean getNativo(){
        return nativo;
    }
    public Date getFechaVence() {
        return fechaVence;
    }

    /**
     * The time is pinned to 23:59:59.000 so the due date covers the whole day. valor must not be
     * null, because Calendar.setTime dereferences it.
     */
    public void setFechaVence(Date valor) {

        Calendar fechacalendar = Calendar.getInstance();

        fechacalendar.setTime(valor);

        fechacalendar.set(Calendar.HOUR_OF_DAY, 23);
        fechacalendar.set(Calendar.MINUTE, 59);
        fechacalendar.set(Calendar.SECOND, 59);
        fechacalendar.set(Calendar.MILLISECOND, 0);
        fechaVence = fechacalendar.getTime();
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String valor) {
        descripcion = valor;
    }

    public String getCodigo(){
        return codigo;
    }

    public void setCodigo(String valor){ codigo = valor;}

    public void setEstado(boolean valor) {
        estado = valor;
    }

    public boolean getEstado() {
        return estado;
    }

    public boolean getEliminado(){
        return eliminado;
    }

    public void setEliminado(boolean valor){eliminado = valor;}

    public Dispositivo getDispositivo(){
        return dispositivo;
    }

    public void setDispositivo(Dispositivo valor) {
        dispositivo = valor;
    }

    public void setNotificarEndias(int valor) {
        notificarEndias = valor;
    }

    private void setFechaActualizacion(Date valor){
        fechaActualizacion = valor;
    }

    public int getNotificarEndias(){
        return notificarEndias;
    }

    public int getIde(){
        return ide;
    }

    /**
     * Retorna una colección de objetos Mantenimientos con todos los mantenimientos que tiene un dispositivo
     * @param _dsp
     * @param db
     */
    public static ArrayList<Mantenimientos> listadoActivoPorDispositivo(Dispositivo _dsp, SQLiteDatabase db){
        String clausulaWhere = "eliminado = 0 and iddispositivo=?";
        String[] param = new String[1];
        param [0] = String.valueOf(_dsp.getId());

        return recuperarporConsulta(db, clausulaWhere, param,_dsp);
    }

    /**
     * Retorna una colección de objetos Mantenimientos con todos los mantenimientos que estan activos y no se han eliminado
     * @param _dsp
     * @param db
     */
    public static ArrayList<Mantenimientos> listadoVigentesPorDispositivo(Dispositivo _dsp, SQLiteDatabase db){
        String clausulaWhere = "eliminado = 0 and estado = 1 and iddispositivo=?";
        String[] param = new String[1];
        param [0] = String.valueOf(_dsp.getId());

        return recuperarporConsulta(db, clausulaWhere, param,_dsp);
    }

    /**
     * Almacenar datos
     * @return true si se pudo almacenar el dispositivo. false si no.
     */
    public boolean Salvar(Context con, boolean sincronizado) {
        BDFT helper = new BDFT(con, BDFT.DB_NAME, null, BDFT.v_db);
        SQLiteDatabase db = helper.getWritableDatabase();

        boolean salvado = true;

        if (db != null) {
            salvado = Salvar(db, sincronizado);
            db.close();
        }
        return salvado;
    }
    /**
     * Almacenar datos
     * @param sincronizado true si ya esta sincronizado false si necesita sincronizarse
     * @return true si se pudo almacenar el dispositivo. false si no.
     */
    public boolean Salvar(SQLiteDatabase db, boolean sincronizado){
        boolean retorno = true;

        fechaActualizacion = new Date();

        try {

            ContentValues nuevo_registro = new ContentValues();

            nuevo_registro.put("codigo", codigo);
            nuevo_registro.put("descripcion", descripcion);

            if (fechaVence != null){
                nuevo_registro.put("fechavence", BDFT.getFormatoFechaCorta(fechaVence));
            }else {
                // Without a due date the column still receives a fixed literal, so this method
                // never leaves fechavence unset.
                nuevo_registro.put("fechavence", "19810224");
            }
            nuevo_registro.put("diasnotificacion", notificarEndias);
            nuevo_registro.put("fechaactualiza", BDFT.getFormatoFechaHora(fechaActualizacion));
            nuevo_registro.put("iddispositivo", dispositivo.getId());

            // Booleans are stored as 1/0 integers. recuperarporConsulta reads back only the value
            // 1 as true.
            if (estado) nuevo_registro.put("estado", 1); else nuevo_registro.put("estado", 0);
            if (eliminado) nuevo_registro.put("eliminado", 1); else nuevo_registro.put("eliminado", 0);
            if (nativo) nuevo_registro.put("nativo", 1); else nuevo_registro.put("nativo", 0);

            if (sincronizado) nuevo_registro.put("sincronizado", 1); else nuevo_registro.put("sincronizado", 0);

            // On insert, ide takes the new row id, or -1 when SQLiteDatabase.insert fails; after a
            // successful insert later calls update that row.
            if (modo == BDFT.ModoDB.Insertar) {
                long ingresado = db.insert("mantenimientos", null, nuevo_registro);
                ide = (int) ingresado;
                if (ingresado == -1) retorno = false; else modo = BDFT.ModoDB.Actualizar;
            } else {
                // The number of affected rows is not checked, so on this path true only means no
                // exception was thrown.
                db.update("mantenimientos", nuevo_registro, "id=" + ide, null);
            }

        }catch (Exception ex) {
            Log.e(TAG, "Salvar(): Error al salvar", ex);
            retorno = false;
        }
        return retorno;
    }
    /**
     * Comprueba que el objeto tenga todos los datos para ser salvado o actualizado en la bd
     * se puede consultar el ultimo mensaje de error con getUltimoMensajeError()
     * @return true si es valido los datos caso contrario false
     */
    public boolean RegistroValido() {
        boolean  resultado = false;

        //fecha de hoy a la hora final del dia
        Calendar fechacalendar = Calendar.getInstance();
        fechacalendar.set(Calendar.HOUR_OF_DAY, 23);
        fechacalendar.set(Calendar.MINUTE, 59);
        fechacalendar.set(Calendar.SECOND, 59);
        fechacalendar.set(Calendar.MILLISECOND, 0);

        java.util.Date hoy = fechacalendar.getTime();

        if (descripcion.isEmpty()) {
            ultimoMensajeError = "Ingrese una descripción para el mantenimiento";
        }else if ((fechaVence == null || !fechaVence.after(hoy)) && estado){
            ultimoMensajeError = "La fecha de vecimiento no puede ser menor o igual a hoy";
        }else if (dispositivo==null){
            ultimoMensajeError = "Se debe de asignar el dispositivo";
        }else{
            resultado = true;
        }

        return resultado;
    }

    public String getUltimoMensajeError(){
        return ultimoMensajeError;
    }

    /**
     * Comprueba cuantos dias faltan para la fecha de vencimiento del mantenimiento
     * @return número de días
     */
    public long diasParaVencimiento(){

        //fecha de hoy al inicio del dia
        Calendar fechacalendar = Calendar.getInstance();
        fechacalendar.set(Calendar.HOUR_OF_DAY, 0);
        fechacalendar.set(Calendar.MINUTE, 0);
        fechacalendar.set(Calendar.SECOND, 0);

        java.util.Date hoy = fechacalendar.getTime();

        long differenceMilliSeconds = fechaVence.getTime() - hoy.getTime();

        // floor, so a date before today (e.g. yesterday 23:59:59) gives a negative count, not 0
        long differenceDays = (long) Math.floor((double) differenceMilliSeconds / MILLSECS_PER_DAY);

        return  differenceDays;
    }


    /**
     * Rutina interna que manipula las consultas de la bd
     * @param db base de datos de la aplicacion
     * @param clausulaWhere queda despues del where
     * @param param parametros para completar la consulta
     * @param dsp dispositivo al que pertenecen los mantenimientos
     */
    private static ArrayList<Mantenimientos> recuperarporConsulta (SQLiteDatabase db, String clausulaWhere, String[] param, Dispositivo dsp){

        ArrayList<Mantenimientos> arrayDevices  = new ArrayList<Mantenimientos>();

        // clausulaWhere is concatenated into the SQL text, so values must be passed through param.
        String  sqlconsultaDispositivos = "SELECT id,codigo,descripcion,fechavence,diasnotificacion,fechaactualiza,iddispositivo,estado,eliminado,nativo " +
                                            "FROM mantenimientos WHERE " + clausulaWhere;

        if (db == null) {
            arrayDevices = null;
        } else {
            Cursor listDevice = null;
            try {
                if (param != null && param.length>0)
                {
                    listDevice = db.rawQuery(sqlconsultaDispositivos, param);
                }else{
                    listDevice = db.rawQuery(sqlconsultaDispositivos, null);
                }

                if (listDevice.moveToFirst()) {
                    do {

                        Mantenimientos man = new Mantenimientos(listDevice.getInt(0));

                        if (listDevice.getString(1)!=null) {man.setCodigo(listDevice.getString(1));}
                        if (listDevice.getString(2)!=null) {man.setDescripcion(listDevice.getString(2));}

                        man.setFechaVence(BDFT.setFormatoFechaCorta(listDevice.getString(3)));
                        man.setNotificarEndias(listDevice.getInt(4));
                        man.setFechaActualizacion(BDFT.setFormatoFechaHora(listDevice.getString(5)));

                        // Column 6 (iddispositivo) is not read. Every result gets the dispositivo
                        // passed in by the caller.
                        man.setDispositivo(dsp);

                        if(listDevice.getInt(7) == 1) man.setEstado(true); else man.setEstado(false);
                        if(listDevice.getInt(8) == 1) man.setEliminado(true); else man.setEliminado(false);
                        if(listDevice.getInt(9) == 1) man.setNativo(true); else man.setNativo(false);

                        arrayDevices.add(man);

                    } while (listDevice.moveToNext());
                }//if
            } catch (Exception ex) {
                Log.e(TAG, "recuperarDispositivos(): Error al abrir y recuperar la query de la bd", ex);
            } finally {
                if (listDevice!=null && !listDevice.isClosed()) {
                    listDevice.close();
                }
            }
        }
        return arrayDevices;
    }
}
