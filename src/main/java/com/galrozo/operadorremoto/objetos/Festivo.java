/*
 * Stores holidays in the festivos table as a short date plus a city code, and answers whether a
 * given day is a holiday. Salvar inserts new objects and records the generated row id, or updates
 * by id for objects in update mode. DiaFestivo first counts rows for the date and the city. Only
 * when there are none does it fall back to counting any row with that date.
 */
package com.galrozo.operadorremoto.objetos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class Festivo {

    private long id;
    private Date fecha;
    private Ciudad ciudad;
    private BDFT.ModoDB modo;
    private String ultimoMensajeError;

    private static final String TAG = "Festivo";

    public long getId() { return id; }

    public Date getFecha() { return fecha; }
    public void setFecha(Date valor) { this.fecha = valor; }
    public Ciudad getCiudad() { return ciudad; }
    public void setCiudad(Ciudad valor) { this.ciudad = valor; }

    public Festivo() {
        modo = BDFT.ModoDB.Insertar;
    }

    /**
     * Marks the object as an existing row so Salvar updates it by id.
     */
    private Festivo(int _id) {
        modo = BDFT.ModoDB.Actualizar;
        id = _id;
    }

    public static boolean DiaFestivo(SQLiteDatabase db, Date dia, Ciudad ciudad) {
        boolean resultado = false;
        String sqlConsultaCiudad = "SELECT count(*) FROM festivos where fecha = ? and estado = ?";
        String sqlConsultaFecha = "SELECT count(*) FROM festivos where fecha = ?";
        int cantidad = 0;
        if (db != null) {
            Cursor listDevice = null;
            try {
                // Both queries compare against the date formatted by BDFT.getFormatoFechaCorta,
                // the same format Salvar stores, so matches depend on that format staying
                // identical. A null ciudad throws here and is caught, which leaves the result
                // false.
                String[] param = new String[] { BDFT.getFormatoFechaCorta(dia), ciudad.getCodigo() };
                String[] param2 = new String[] { BDFT.getFormatoFechaCorta(dia)};

                listDevice = db.rawQuery(sqlConsultaCiudad, param);
                listDevice.moveToFirst();
                if (listDevice.getCount() > 0 && listDevice.getColumnCount() > 0)
                    cantidad = listDevice.getInt(0);

                // Example: a date stored only for another city gives 0 on the first query and 1 on
                // the second, so the day still counts as a holiday.
                if (cantidad == 0) {
                    listDevice.close();
                    listDevice = db.rawQuery(sqlConsultaFecha, param2);
                    listDevice.moveToFirst();
                    if (listDevice.getCount() > 0 && listDevice.getColumnCount() > 0)
                        cantidad = listDevice.getInt(0);
                }
            } catch (Exception ex) {
                Log.e(TAG, "DiaFestivo", ex);
            } finally {
                if (listDevice != null && !listDevice.isClosed()) {
                    listDevice.close();
                }
            }
            if (cantidad > 0)
                resultado = true;
        }
        return resultado;
    }

    public static void vaciarTablaBD (SQLiteDatabase db) {
        db.delete("festivos", "1=1", null);
    }

    public boolean Salvar(SQLiteDatabase db) {
        boolean salvado = false;
        try {
            ContentValues nuevo_registro = new ContentValues();
            nuevo_registro.put("fecha", BDFT.getFormatoFechaCorta(fecha));
            // The city code goes into the column named estado, which the city query in DiaFestivo
            // filters on.
            nuevo_registro.put("estado", ciudad.getCodigo());

            if (modo == BDFT.ModoDB.Insertar) {
                // insert returns the new row id, or -1 if the row could not be written.
                id = db.insert("festivos", null, nuevo_registro);
            }
            else {
                db.update("festivos", nuevo_registro, "id=" + id, null);
            }

            salvado = true;
        }
        catch(Exception ex) {
            Log.e(TAG, "Salvar(): Error al salvar", ex);
        }

        return salvado;
    }


}
