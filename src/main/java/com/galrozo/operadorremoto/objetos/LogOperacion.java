/*
 * Records each device operation in the logOperacion table, with the device state, user, optional
 * position and sync flag, and keeps only a bounded local history per device. A new entry starts in
 * insert mode. Its first Salvar inserts the row, stores the generated id, trims older rows for
 * that device and switches to update mode. Later Salvar calls, for instance after AsignarPosicion,
 * then rewrite the same row. Query helpers rebuild entries from rows in update mode for listing,
 * syncing and filling in pending positions.
 */
package com.galrozo.operadorremoto.objetos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class LogOperacion implements Serializable {

    private long id;

    private String observaciones;
    private String posicion;
    private String obsposicion;
    private String idMovil;

    private Dispositivo dispositivo;

    private String usuario;

    private Date fechaCreacion;

    private static final String nombreTabla = "logOperacion";

    private String direccion;
    private boolean estado = false;
    private int sincronizado = 0;
    private String errorValidacionesBD;
    /**
     * Position state code: NOD by default, PEN while a position is awaited, APL after
     * AsignarPosicion.
     */
    private String estPos = "NOD";
    private BDFT.ModoDB modo;

    private static final String TAG = "LogOperacion";
    /**
     * Maximum number of log rows kept per device after each insert.
     */
    private static final int HISTORICO_LOCAL_NUM = 30;

    /**
     * Used for rows read back from the table; dispositivo stays null unless the caller sets it.
     */
    private LogOperacion(long _id) {
        dispositivo = null;
        modo = BDFT.ModoDB.Actualizar;
        this.id = _id;
    }

    public LogOperacion(Dispositivo _idDispositivo, String _usuario) {
        // The device MAC is stored as the observation text.
        observaciones = _idDispositivo.getMac();
        dispositivo = _idDispositivo;
        usuario = _usuario;
        estPos = "NOD";

        // Vehicle-control devices start as "PEN", so LogOperacionPosicionPendiente lists them until
        // AsignarPosicion runs.
        if (_idDispositivo.getTipoDispositivo().equals(Dispositivo.OPERADOR_CONTROL_VEHICULAR))
            estPos = "PEN";

        // Captures the device state at creation; later changes to the device do not affect this
        // entry.
        estado = _idDispositivo.getEstado();
        fechaCreacion = new Date();
        modo = BDFT.ModoDB.Insertar;
    }

    public void AsignarPosicion(String _posicion, String _obsposicion) {
        estPos = "APL";
        posicion = _posicion;
        obsposicion = _obsposicion;
    }

    /**
     * Opens its own helper connection, delegates to Salvar(SQLiteDatabase), and closes the
     * database afterwards.
     */
    public boolean Salvar(Context con) {
        boolean salvado = true;
        BDFT helper = new BDFT(con,
                BDFT.DB_NAME,
                null,
                BDFT.v_db);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db != null) {
            salvado = Salvar(db);

            db.close();
        }

        return salvado;
    }

    public boolean Salvar(SQLiteDatabase db) {
        boolean resultado = false;
        long ingresado;
        errorValidacionesBD = "";

        boolean retorno = true;
        fechaCreacion = new Date();
        ContentValues nuevo_registro = new ContentValues();
        nuevo_registro.put("posicion", posicion);
        nuevo_registro.put("obsposicion", obsposicion);
        nuevo_registro.put("sincronizado", 0);
        nuevo_registro.put("estPos", estPos);


        // Insert-only columns: identity, device, user, state as 1 or 0, and the creation
        // timestamp.
        if (modo == BDFT.ModoDB.Insertar){
            nuevo_registro.put("idMovil", idMovil);
            nuevo_registro.put("observaciones", observaciones);
            nuevo_registro.put("usuario", usuario);
            nuevo_registro.put("idDispositivo", this.dispositivo.getId());
            if (estado)
                nuevo_registro.put("estado", 1);
            else nuevo_registro.put("estado", 0);

            nuevo_registro.put("fechaRegistro", BDFT.getFormatoFechaHora(fechaCreacion));

            // insert returns -1 on failure, which becomes the false result; the id is overwritten
            // either way.
            ingresado = db.insert(nombreTabla, null, nuevo_registro);
            id = ingresado;
            if (ingresado == -1)
                retorno = false;

            // Runs after the insert so the new row is counted in the trim.
            EliminarHistoricosLocales(db, dispositivo);

            // From now on Salvar updates the row by id instead of inserting a second one.
            modo = BDFT.ModoDB.Actualizar;
        } else {
            int registrosmod = db.update(nombreTabla, nuevo_registro, "id=" + id, null);

            // An update that matched no row reports false.
            if (registrosmod == 0)
                return resultado;
        }
        resultado = retorno;
        return resultado;
    }

    private static ArrayList<LogOperacion> recuperarLogOperaciones(SQLiteDatabase db, String clausulaWhere, String[] param, Dispositivo dsp) {
        // Rows come newest first, and EliminarHistoricosLocales relies on that to keep the leading
        // rows.
        String sqlconsultaLog = "SELECT id,idDispositivo, estado, posicion, obsposicion, estPos,idMovil, observaciones, fechaRegistro, usuario, direccion"
                + " FROM " + nombreTabla + "  WHERE " + clausulaWhere +
                " ORDER BY fechaRegistro DESC";

        ArrayList<LogOperacion> arrayLog = new ArrayList<>();

        try {
            if (db != null) {
                Cursor listLog;
                if (param != null && param.length > 0)
                    listLog = db.rawQuery(sqlconsultaLog, param);
                else
                    listLog = db.rawQuery(sqlconsultaLog, null);
                if (listLog.moveToFirst()) {
                    do {
                        LogOperacion log = new LogOperacion(listLog.getInt(0));
                        // Every entry shares the device passed in by the caller.
                        log.dispositivo = dsp;
                        // A stored state of 1 is true; any other value is false.
                        if (listLog.getInt(2) == 1)
                            log.estado = true;
                        else
                            log.estado = false;
                        log.posicion = listLog.getString(3);
                        // A null position becomes an empty string; obsposicion keeps null.
                        if (log.posicion == null)
                            log.posicion = "";

                        log.obsposicion = listLog.getString(4);
                        log.estPos = listLog.getString(5);
                        log.idMovil = listLog.getString(6);
                        log.observaciones = listLog.getString(7);
                        // The stored timestamp text is converted back to a Date through
                        // BDFT.setFormatoFechaHora.
                        log.fechaCreacion = BDFT.setFormatoFechaHora(listLog.getString(8));
                        log.usuario = listLog.getString(9);
                        log.direccion = listLog.getString(10);

                        arrayLog.add(log);
                    } while (listLog.moveToNext());
                }
                listLog.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "recuperarLogOperaciones(): Error al abrir y recuperar la query de la bd", e);

        }
        // After an error this still returns the rows read before it, possibly none.
        return arrayLog;
    }

    public Date getFechaCreacion() { return fechaCreacion; }
    public Dispositivo getDispositivo() { return dispositivo; }
    public String getUsuario() { return usuario; }

    public String getObservaciones() { return observaciones; }

    public String getObsposicion() { return obsposicion; }
    public String getPosicion() { return posicion; }
    /**
     * Requires a device; entries from LogOperacionPosicionPendiente have none.
     */
    public String getDescripcionEstado() { return dispositivo.getMensajeEstado(estado);}
    public boolean getEstado() { return estado; }
    public String getDireccion() { return direccion; }

    public void Eliminar(SQLiteDatabase db){
        db.delete(nombreTabla, "id="+id, null);
    }

    /**
     * Returns id-only entries in update mode for rows still marked PEN. A caller can apply
     * AsignarPosicion and then Salvar to fill in the position on that row.
     */
    public static ArrayList<LogOperacion> LogOperacionPosicionPendiente(SQLiteDatabase db) {
        ArrayList<LogOperacion> arrayLog = new ArrayList<>();

        String sqlConsultaLog = "SELECT id,estPos from " + nombreTabla + " WHERE estPos = 'PEN'";

        try {
            if (db != null) {
                Cursor listLog = db.rawQuery(sqlConsultaLog, null);

                if (listLog.moveToFirst()) {
                    do {
                        LogOperacion log = new LogOperacion(listLog.getInt(0));
                        arrayLog.add(log);
                    }
                    while (listLog.moveToNext());
                }
                listLog.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "LogOperacionPosicionPendiente(): Error al abrir y recuperar la query de la bd", e);
        }
        return arrayLog;
    }

    public static ArrayList<LogOperacion> LogOperacionDispositivo(SQLiteDatabase db, Dispositivo dsp) {
        String clausulaWhere = "idDispositivo = ?";
        String[] param = new String[] { String.valueOf(dsp.getId()) };
        return recuperarLogOperaciones(db, clausulaWhere, param, dsp);
    }

    /**
     * Selects the device's rows still flagged sincronizado = 0, newest first.
     */
    public static ArrayList<LogOperacion> TodosPendientesXSincronizar(SQLiteDatabase db, Dispositivo dsp) {
        String clausulaWhere = "sincronizado = 0 and idDispositivo = ?";
        String[] param = new String[] { String.valueOf(dsp.getId()) };
        return recuperarLogOperaciones(db, clausulaWhere, param, dsp);
    }

    public static void EliminarHistoricosLocales(SQLiteDatabase db, Dispositivo dsp) {
        try {
            ArrayList<LogOperacion> log = LogOperacionDispositivo(db, dsp);

            // Conserva solo los registros más recientes del dispositivo
            if (log.size() > HISTORICO_LOCAL_NUM) {
                // Example: with 35 rows, indexes 30 to 34, the five oldest, are deleted one by one
                // by id. Failures are logged and not passed to the caller.
                for (int i = HISTORICO_LOCAL_NUM; i < log.size(); i++) {
                    log.get(i).Eliminar(db);
                }
            }
        } catch (Exception ex){
            Log.e(TAG, "EliminarHistoricosLocales", ex);
        }
    }
}
