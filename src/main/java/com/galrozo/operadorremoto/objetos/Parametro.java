package com.galrozo.operadorremoto.objetos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

/**
 * Este objeto permite manipular las variables guardadas en la base de datos
 */
public  class Parametro {

    private static final String TAG = "Parametro";

    private static  final String nombreTabla = "parametros";
    private static  final String sqlbuscaritem = "SELECT id,codigo,valortexto,valornumerico FROM parametros WHERE codigo=?";
    /**
     * este valor con la fecha de la ultima validacion
     */
    private Date fechaUso;

    private int id;
    private String codigo;
    private String valortexto;
    private int valornumerico;

    /**
     * En esta variable se guarda el ultimo error
     */
    private String errorValidacionesBD;

    /**
     * Contructor de la clase Parametro
     * @param _id id del parametro
     * @param _codigo codigo del parametro
     * @param _valortexto valor texto
     * @param _valornumerico valor numerico
     */
    private Parametro (int _id, String _codigo, String _valortexto, int _valornumerico)  {

        this.id = _id;
        this.codigo = _codigo;
        this.valortexto = _valortexto;
        this.valornumerico = _valornumerico;

    }

    public  String getValorTexto (){
        return  valortexto;
    }

    public int getValorNumerico(){
        return valornumerico;
    }

    public void setValorTexto(String valor){ valortexto = valor;}
    public void setValorNumerico(int valor){valornumerico = valor;}

    /**
     * Recupera los parametros haciendo consultas a la base
     *
     * @param codigo parametro a buscar
     * @return un objeto tipo Parametro con los datos del parametro encontrado
     */
    public static Parametro getParametro(Context con, String codigo){
        Parametro prm;
        BDFT helper = new BDFT(con, BDFT.DB_NAME, null, BDFT.v_db);
        SQLiteDatabase db = helper.getWritableDatabase();

        prm = getParametro(db, codigo);

        db.close();

        return  prm;

    }

    /**
     * Recupera los parametros haciendo consultas a la base
     *
     * @param codigo parametro a buscar
     * @return un objeto tipo Parametro con los datos del parametro encontrado
     */
    public static Parametro getParametro(SQLiteDatabase db,String codigo){
        Parametro parametro = null;
        Parametro ultimo = null;


        try {
            Cursor listDevice = db.rawQuery(sqlbuscaritem, new String[]{codigo});
            if (listDevice.moveToFirst()) {
                do {
                    int _id = listDevice.getInt(0);
                    String _codigo = listDevice.getString(1);
                    String _valortexto = listDevice.getString(2);
                    int _valornumerico = listDevice.getInt(3);
                    ultimo = new Parametro(_id, _codigo, _valortexto, _valornumerico);
                } while (listDevice.moveToNext());
            }
            listDevice.close();

            parametro = ultimo;
        }catch(Exception ec){

        }

        return parametro;
    }



    public boolean Salvar(Context con){
        boolean salvado = false;
        SQLiteDatabase db = null;
        try
        {
            BDFT helper = new BDFT(con, BDFT.DB_NAME, null, BDFT.v_db);
            db = helper.getWritableDatabase();
            if (db != null)
                salvado = Salvar(db);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Salvar", ex);
        }
        finally{
            if (db != null && db.isOpen()){
                db.close();
            }

        }
        return salvado;
    }

    /**
     * Método para almacenar los datos del objeto actual
     * @param db base de datos activa, el propietario de este recurso se encarga de cerra la conexion
     * @return true si se almacenaron correctamente y false si no
     */
    public boolean Salvar(SQLiteDatabase db) {

        boolean salvado = true;
        fechaUso = new Date();

        ContentValues nuevo_registro = new ContentValues();

        nuevo_registro.put("valortexto", valortexto);
        nuevo_registro.put("valornumerico", valornumerico);
        nuevo_registro.put("sincronizado", 0);
        nuevo_registro.put("fechauso", BDFT.getFormatoFechaHora(fechaUso));

        db.update(nombreTabla, nuevo_registro, "id=" + id, null);

        return salvado;

    }
}
