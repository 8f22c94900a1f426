/*
 * Keeps, per table name, the last synchronized version in the private SharedPreferences file
 * TablasSincronizar. pendienteSincronizar compares that stored value with the version field.
 * sincronizada writes the field as the stored value, so the table is no longer pending until
 * version rises again.
 */
package com.galrozo.operadorremoto.objetos;

import android.content.Context;
import android.content.SharedPreferences;

public class TablaSincronizar {
    String nombre;
    String url; //url de donde se saca la información
    int version;

    public String getNombre(){
        return nombre;
    }

    public void setNombre(String valor){
        nombre = valor;
    }

    public int getVersion(){
        return version;
    }

    public void setVersion(int valor){
        version = valor;
    }

    public String getUrl(){
        return url;
    }

    public void setUrl(String valor){
        url = valor;
    }

    public boolean pendienteSincronizar(Context context){

        SharedPreferences sharedPref = context.getSharedPreferences("TablasSincronizar", Context.MODE_PRIVATE);

        int versionActual = sharedPref.getInt(nombre, 0);

        // A missing key reads as 0, meaning never synchronized. For example, a stored 3 with
        // version 4 gives true, and a stored 4 gives false.
        if (versionActual==0) {
            return  true;
        }else {
            if (versionActual<version){
                return true;
            }else{
                return false;
            }
        }
    }

    public void sincronizada(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("TablasSincronizar", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(nombre, version);
        editor.commit();
    }
}
