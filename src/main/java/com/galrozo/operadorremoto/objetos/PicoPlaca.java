/*
 * Loads, stores and evaluates a weekday-based driving restriction for one city and vehicle type.
 * picoPlaca builds an object from the picoplaca row that matches the city code and the ordinal of
 * the vehicle type. Salvar inserts or updates a row, depending on whether the object came from the
 * public constructor or from that query. restrinccionHoy checks a plate against today's
 * comma-separated list, read according to metodo. vaciarTablaBD removes every row in the table.
 */
package com.galrozo.operadorremoto.objetos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;

public class PicoPlaca {
    private static final String TAG = "PicoPlaca";
    /**
     * Row id: 0 for a new object, the id read from the table for a loaded one, and after an insert
     * the value SQLite returned, which is -1 if the insert failed.
     */
    private long id;
    private Ciudad ciudad;
    /**
     * Stored as the enum ordinal in column tipovehiculo, so the position of each constant decides
     * which stored rows it matches.
     */
    private Dispositivo.TipoAccion tipoVehiculo;
    /**
     * Tells restrinccionHoy how to read the day lists: 0 compares the last character, 1 compares
     * the parity of the last digit with the parity of the date, 2 and 3 look for any digit of the
     * plate; any other value never restricts.
     */
    private int metodo;
    /**
     * Each day holds a comma-separated list of restricted digits, e.g. "1,2"; a null or blank list
     * means no restriction on that day.
     */
    private String lunes;
    private String martes;
    private String miercoles;
    private String jueves;
    private String viernes;
    private String sabado;
    private String domingo;
    /**
     * Insertar for objects from the public constructor and Actualizar for those loaded by
     * picoPlaca; Salvar uses it to choose between insert and update.
     */
    private BDFT.ModoDB modo;

    public PicoPlaca(){
        modo = BDFT.ModoDB.Insertar;
    }
    private PicoPlaca(long id){
        this.id = id;
        modo = BDFT.ModoDB.Actualizar;
    }


    public Ciudad getCiudad() {
        return ciudad;
    }

    public void setCiudad(Ciudad valor) {
        ciudad = valor;
    }

    public Dispositivo.TipoAccion getTipoVehiculo() {
        return tipoVehiculo;
    }

    public void setTipoVehiculo(Dispositivo.TipoAccion valor) {
        tipoVehiculo = valor;
    }

    public int getMetodo() {
        return metodo;
    }

    public void setMetodo(int valor) {
        metodo = valor;
    }

    public String getLunes() {
        return lunes;
    }

    public void setLunes(String valor) {
        lunes = valor;
    }

    public String getMartes() {
        return martes;
    }

    public void setMartes(String valor) {
        martes = valor;
    }

    public String getMiercoles() {
        return miercoles;
    }

    public void setMiercoles(String valor) {
        miercoles = valor;
    }

    public String getJueves() {
        return jueves;
    }

    public void setJueves(String valor) {
        jueves = valor;
    }

    public String getViernes() {
        return viernes;
    }

    public void setViernes(String valor) {
        viernes = valor;
    }

    public String getSabado() {
        return sabado;
    }

    public void setSabado(String valor) {
        sabado = valor;
    }

    public String getDomingo() {
        return domingo;
    }

    public void setDomingo(String valor) {
        domingo = valor;
    }

    /**
     * Returns null when db is null, when no row matches, or when the query throws before any row
     * is read; the exception is logged. If several rows match, each row replaces the previous
     * object and the last one is returned.
     */
    public static PicoPlaca picoPlaca(SQLiteDatabase db, Ciudad ciu, Dispositivo.TipoAccion tpo){

        String sqlConsulta = "SELECT id,metodo,lunes,martes,miercoles,jueves,viernes,sabado,domingo FROM picoplaca where codciu=? and tipovehiculo = ?";

        PicoPlaca picoPlaca = null;

        if (db == null) {
            picoPlaca = null;
        } else {
            Cursor listDevice = null;
            try {

                // ciu and tpo must not be null; otherwise the NullPointerException is caught,
                // logged and null is returned.
                String[] param = {ciu.getCodigo(),String.valueOf(tpo.ordinal())};

                listDevice = db.rawQuery(sqlConsulta, param);

                if (listDevice.moveToFirst()) {
                    do {

                        picoPlaca = new PicoPlaca(listDevice.getInt(0));

                        picoPlaca.setCiudad(ciu);
                        picoPlaca.setTipoVehiculo(tpo);
                        picoPlaca.setMetodo(listDevice.getInt(1));
                        picoPlaca.setLunes(listDevice.getString(2));
                        picoPlaca.setMartes(listDevice.getString(3));
                        picoPlaca.setMiercoles(listDevice.getString(4));
                        picoPlaca.setJueves(listDevice.getString(5));
                        picoPlaca.setViernes(listDevice.getString(6));
                        picoPlaca.setSabado(listDevice.getString(7));
                        picoPlaca.setDomingo(listDevice.getString(8));

                    } while (listDevice.moveToNext());
                }//if
            } catch (Exception ex) {
                Log.e(TAG, "picoPlaca", ex);
            } finally {
                // Closing in finally also releases the cursor on the exception path.
                if (listDevice != null && !listDevice.isClosed()) {
                    listDevice.close();
                }
            }
        }
        return picoPlaca;
    }

    public static void vaciarTablaBD(SQLiteDatabase db){
        // The where clause 1=1 matches every row, so the whole table is emptied.
        db.delete("picoplaca", "1=1", null);
    }

    /**
     * Returns false when the insert yields -1 or anything throws, e.g. if ciudad or tipoVehiculo
     * is null; the update path returns true however many rows db.update changes.
     */
    public boolean Salvar(SQLiteDatabase db) {

        boolean retorno = true;

        try {
            ContentValues nuevo_registro = new ContentValues();

            nuevo_registro.put("metodo", metodo);
            nuevo_registro.put("lunes", lunes);
            nuevo_registro.put("martes", martes);
            nuevo_registro.put("miercoles", miercoles);
            nuevo_registro.put("jueves", jueves);
            nuevo_registro.put("viernes", viernes);
            nuevo_registro.put("sabado", sabado);
            nuevo_registro.put("domingo", domingo);

            nuevo_registro.put("codciu", ciudad.getCodigo());
            nuevo_registro.put("tipovehiculo", tipoVehiculo.ordinal());

            // modo stays Insertar after a successful insert, so calling Salvar again on the same
            // object inserts another row.
            if (modo == BDFT.ModoDB.Insertar) {
                long ingresado = db.insert("picoplaca", null, nuevo_registro);
                id = ingresado;
                if (ingresado == -1)
                    retorno = false;
            } else {
                db.update("picoplaca", nuevo_registro, "id=" + id, null);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Salvar(): Error al salvar", ex);
            retorno = false;
        }
        return retorno;
    }

    /**
     * Uses the device's current date and default time zone. A missing, empty or blank list for today
     * means no restriction, whatever metodo is set to.
     */
    public boolean restrinccionHoy(String placa) {
        boolean respuesta = false;
        String[] listadodigito;

        Calendar calendar = Calendar.getInstance();

        int daydelaSemana = calendar.get(Calendar.DAY_OF_WEEK);
        int numeroDia = calendar.get(Calendar.DATE);


        //Obtengo la letra de la placa que corresponde a la restricción   "13,15,16"

        String placasHoy = "";

        // Picks the list for today's DAY_OF_WEEK; on a Tuesday, for example, only martes is
        // consulted.
        switch (daydelaSemana) {
            case Calendar.SUNDAY:
                placasHoy = domingo;
                break;
            case Calendar.MONDAY:
                placasHoy = lunes;
                break;
            case Calendar.TUESDAY:
                placasHoy = martes;
                break;
            case Calendar.WEDNESDAY:
                placasHoy = miercoles;
                break;
            case Calendar.THURSDAY:
                placasHoy = jueves;
                break;
            case Calendar.FRIDAY:
                placasHoy = viernes;
                break;
            case Calendar.SATURDAY:
                placasHoy = sabado;
                break;
        }

        if (placasHoy == null || placasHoy.trim().length()==0){
            return false;
        }else{
            // Entries are not trimmed, so "1, 2" yields " 2", which never equals a single plate
            // character.
            listadodigito = placasHoy.split(",");
        }

        switch (metodo) {
            case 0://ultimo
                // An empty placa throws StringIndexOutOfBoundsException here. Example: plate
                // ABC123 with list "3,4" matches "3" and returns true.
                String digitoPlaca = placa.substring(placa.length() - 1, placa.length());

                for (int i = 0; i < listadodigito.length; i++) {
                    String digitoRestriccion = listadodigito[i];

                    if (digitoRestriccion.equalsIgnoreCase(digitoPlaca)) {
                        return true;
                    }
                }

                break;
            case 1://par
                String digito = placa.substring(placa.length() - 1, placa.length());
                // Integer.valueOf throws NumberFormatException when the plate ends in a non-digit,
                // and nothing here catches it.
                int numeroPlaca = Integer.valueOf(digito);

                // Odd dates restrict odd last digits and even dates even ones: on the 15th ABC123
                // is restricted, and on the 16th ABC124 is. The day's list only has to be
                // non-blank to reach this case.
                if (numeroDia % 2 > 0) {
                    if (numeroPlaca % 2 > 0) {
                        return true;
                    }
                } else {
                    if (numeroPlaca % 2 == 0) {
                        return true;
                    }
                }

                break;
            case 2://primero
                // Returns true at the first plate digit found in the list; e.g. ABC123 with "2"
                // matches at the 2. Case 3 runs the same test from the end, so both cases give the
                // same result.
                for (int i = 0; i < placa.length(); i++) {

                    char character = placa.charAt(i);
                    if ('0' <= character && character <= '9') {

                        for (int p = 0; p < listadodigito.length; p++) {
                            String digitoRestriccion = listadodigito[p];
                            if (digitoRestriccion.equalsIgnoreCase(Character.toString(character))) {
                                return true;
                            }
                        }
                    } //if
                }// for

                break;
            case 3://todos
                for (int i = placa.length() - 1; i >= 0; i--) {

                    char character = placa.charAt(i);
                    if ('0' <= character && character <= '9') {

                        for (int p = 0; p < listadodigito.length; p++) {
                            String digitoRestriccion = listadodigito[p];
                            if (digitoRestriccion.equalsIgnoreCase(Character.toString(character))) {
                                return true;
                            }
                        }
                    } //if
                }// for

                break;

        }//switch

        // Reached only when nothing matched, including any metodo outside 0 to 3; respuesta is
        // never changed, so this is false.
        return respuesta;
    }

}
