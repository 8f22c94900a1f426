/*
 * Models one row of the ciudades table (code, description, center point and radius) and reads,
 * writes and clears those rows through a SQLiteDatabase passed in by the caller. Objects made with
 * the public constructor are in insert mode, and objects built from query results are in update
 * mode. So Salvar either inserts a new row with codigo as id or rewrites the row whose id equals
 * codigo. Both lookups share one query builder that appends a WHERE clause to a fixed SELECT and
 * maps columns by position.
 */
package com.galrozo.operadorremoto.objetos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class Ciudad implements Serializable{

    private String codigo;
    private String descripcion;
    private String geoCentro;
    private int radio;
    /**
     * Decides in Salvar whether to insert or update; only the constructors set it.
     */
    private BDFT.ModoDB modo;

    private static final String TAG = "Ciudad";

    public String getCodigo() { return codigo; }
    public void setCodigo(String valor) { this.codigo = valor; }
    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String valor) { this.descripcion = valor; }
    public String getGeoCentro() { return geoCentro; }
    public void setGeoCentro(String valor) { this.geoCentro = valor; }
    public int getRadio() { return radio; }
    public void setRadio(int valor) { this.radio = valor; }

    public Ciudad() {
        modo = BDFT.ModoDB.Insertar;
    }

    /**
     * Used only for rows read from the database, so a later Salvar updates the existing row
     * instead of inserting a new one.
     */
    private Ciudad(String _codigo) {
        modo = BDFT.ModoDB.Actualizar;
        codigo = _codigo;
    }

    public static ArrayList<Ciudad> recuperarCiudadesBD(SQLiteDatabase db) {
        // The always-true clause returns every city row.
        return recuperarporConsulta(db, "1 = 1", null);
    }

    public static Ciudad recuperarCiudadCodigo(String cod, SQLiteDatabase db) {
        String clausulaWhere = "id = ?";
        String[] param = new String[] { cod };
        ArrayList<Ciudad> lista = recuperarporConsulta(db, clausulaWhere, param);
        Ciudad ciudad = null;
        // Only the first match is returned; with no match the result is null.
        if (lista.size() > 0)
            ciudad = lista.get(0);

        return ciudad;
    }

    private static ArrayList<Ciudad> recuperarporConsulta(SQLiteDatabase db, String clausulaWhere, String[] param) {
        // Columns are read by index: 0 is id, 1 is descripcion, 2 is punto1 into geoCentro, and 3
        // is punto2 into radio as an int.
        String sqlconsultaDispositivos = "SELECT id,descripcion,punto1,punto2 FROM ciudades WHERE " + clausulaWhere;
        ArrayList<Ciudad> arrayDevices = new ArrayList<>();
        Cursor listDevice = null;
        // A null database yields null, while a failed query yields the rows gathered before the
        // error, possibly none.
        if (db == null)
            return null;

        try {
            if (param != null && param.length > 0)
                listDevice = db.rawQuery(sqlconsultaDispositivos, param);
            else
                listDevice = db.rawQuery(sqlconsultaDispositivos,null);
            if (listDevice.moveToFirst()) {
                do {
                    Ciudad ciudad = new Ciudad(listDevice.getString(0));
                    ciudad.setDescripcion(listDevice.getString(1));
                    ciudad.setGeoCentro(listDevice.getString(2));
                    ciudad.setRadio(listDevice.getInt(3));
                    arrayDevices.add(ciudad);

                }

                while (listDevice.moveToNext());
            }
            return arrayDevices;

        } catch (Exception e) {
            Log.e(TAG, "recuperarDispositivos(): Error al abrir y recuperar la query de la bd" , e);
        } finally {
            if (listDevice != null && !listDevice.isClosed()) {
                listDevice.close();
            }
        }
        return arrayDevices;
    }

    public static void vaciarTablaBD (SQLiteDatabase db) {
        db.delete("ciudades", "1=1", null);
    }

    public boolean Salvar(SQLiteDatabase db) {
        boolean salvado = false;
        try {
            ContentValues nuevo_registro = new ContentValues();
            nuevo_registro.put("descripcion", descripcion);
            nuevo_registro.put("punto1", geoCentro);
            nuevo_registro.put("punto2", radio);

            // In insert mode the id column is written too. insertOrThrow turns a duplicate or
            // rejected row into an exception, which is caught below so the method returns false.
            if (modo == BDFT.ModoDB.Insertar) {
                nuevo_registro.put("id", codigo);
                db.insertOrThrow("ciudades", null, nuevo_registro);
            }
            else {
                db.update("ciudades", nuevo_registro, "id=?", new String[] { codigo });
            }

            salvado = true;
        }
        catch(Exception ex) {
            Log.e(TAG, "Salvar(): Error al salvar", ex);
        }

        return salvado;
    }
}
