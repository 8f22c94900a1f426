/*
 * Creates and migrates the app's SQLite schema and offers static helpers for date strings.
 * SQLiteOpenHelper calls onCreate for a new database, which builds all eight tables in their
 * latest shape and seeds parameter rows. For an older database it calls onUpgrade with the stored
 * and requested versions, which replays every migration step from the stored version onward. Both
 * paths share the SQL held in the instance fields, so a column added to a CREATE statement needs a
 * matching ALTER step. getIDAndroid relies on the context kept by the constructor.
 */
package com.galrozo.operadorremoto.objetos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BDFT extends SQLiteOpenHelper
{
    public static enum ModoDB {Insertar, Actualizar, Eliminar}
    public static String DB_PATH = "/data/data/es.ejemplo.pyf/databases";
    public static String DB_NAME = "ftor_pyf";
    /**
     * Kept from the constructor so that getIDAndroid can reach the content resolver.
     */
    private final Context myContext;
    private static String TAG = "BDFT";
    /**
     * onUpgrade has steps for stored versions up to 13, so a database already at 14 runs none of
     * them.
     */
    public static int v_db = 14;


    /**
     * Already holds every column that the version 3 to 13 ALTER steps add, so a newly created
     * database never runs those steps; keeping this list and the ALTER fields in step keeps fresh
     * and upgraded tables alike.
     */
    String sqlCreateDispositivos = "CREATE TABLE dispositivos(id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, descripcion TEXT, estado TEXT, grupo INTEGER, tipocontrol INTEGER, tipoImagen TEXT, fechaCreacion TEXT, sincronizado INTEGER," +
            "fechaUso TEXT, fondo TEXT,adaptador INTEGER, tipoaccion INTEGER, duracionestado INTEGER," +
            "tiempoactual INTEGER, ultimoestado INTEGER, tipodispositivo TEXT, logo TEXT, version TEXT,idwidget INTEGER, clave TEXT," +
            "fechaCambioEstado TEXT, fechaCambioClave TEXT,valet INTEGER,coneccionLocal INTEGER, bestadoAnterior INTEGER,  claveRemota TEXT, eventoBloqueo INTEGER," +
            "placa TEXT, picoplaca INTEGER," +
            "ultimaPosicion TEXT, ciudad TEXT," +
            "fechamatricula TEXT, uuid TEXT)";

    String sqlCreateGrupos = "CREATE TABLE grupos(id INTEGER PRIMARY KEY AUTOINCREMENT, descripcion TEXT, estado TEXT, tipoImagen TEXT, fondo TEXT)";

    String sqlCreateParametros = "CREATE TABLE parametros(id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, valortexto TEXT, valornumerico INTEGER, fechauso TEXT, sincronizado INTEGER)";

    /**
     * Only the upgrade from version 2 or lower inserts this UDU row, and the version 9 step
     * deletes rows with that code; onCreate never inserts it.
     */
    String sqlInsertarParametroGeneral = "INSERT INTO parametros(codigo,valortexto,valornumerico,sincronizado,fechauso) VALUES('UDU','',1,0,'')";
    String sqlInsertarParametroGeneral2 = "INSERT INTO parametros(codigo,valortexto,valornumerico,sincronizado,fechauso) VALUES('USU','',0,0,'')";
    String sqlInsertarParametroGeneral3 = "INSERT INTO parametros(codigo,valortexto,valornumerico,sincronizado,fechauso) VALUES('SIN','',0,0,'')";
    /**
     * The VAB and VCE rows carry display text in valortexto; onCreate and the version 8 step both
     * insert them.
     */
    String sqlInsertarParametroGeneral4 = "INSERT INTO parametros(codigo,valortexto,valornumerico,sincronizado,fechauso) VALUES('VAB','SEGURO LIBERADO',0,0,'')";
    String sqlInsertarParametroGeneral5 = "INSERT INTO parametros(codigo,valortexto,valornumerico,sincronizado,fechauso) VALUES('VCE','SEGURO BLOQUEADO',0,0,'')";


    String sqlCreateLogOperacion = "CREATE TABLE logOperacion(id INTEGER PRIMARY KEY AUTOINCREMENT, idDispositivo INTEGER, estado INTEGER, posicion TEXT, obsposicion TEXT, estPos TEXT," +
            "idMovil TEXT, observaciones TEXT, fechaRegistro TEXT, usuario TEXT, sincronizado INTEGER, direccion TEXT, tipoEvento INTEGER)";



    /**
     * Each ALTER field is named for the schema version whose upgrade step runs it; its DEFAULT
     * clause fills the new column in rows that already exist.
     */
    String sqlActualizarDipositivosV3_1 = "ALTER TABLE dispositivos ADD COLUMN duracionestado INTEGER DEFAULT 0";
    String sqlActualizarDipositivosV3_2 = "ALTER TABLE dispositivos ADD COLUMN tiempoactual INTEGER DEFAULT 0";
    String sqlActualizarDipositivosV3_3 = "ALTER TABLE dispositivos ADD COLUMN ultimoestado INTEGER DEFAULT 0";

    String sqlActualizarDipositivosV4_1 = "ALTER TABLE dispositivos ADD COLUMN tipodispositivo TEXT DEFAULT '0x99'";
    String sqlActualizarDipositivosV4_2 = "ALTER TABLE dispositivos ADD COLUMN logo TEXT DEFAULT ''";
    String sqlActualizarDipositivosV4_3 = "ALTER TABLE dispositivos ADD COLUMN version TEXT DEFAULT ''";

    String sqlActualizarDipositivosV5_1 = "ALTER TABLE dispositivos ADD COLUMN idwidget INTEGER DEFAULT 0";
    String sqlActualizarDipositivosV5_2 = "ALTER TABLE dispositivos ADD COLUMN clave TEXT DEFAULT ''";
    String sqlActualizarDipositivosV5_3 = "ALTER TABLE dispositivos ADD COLUMN fechaCambioEstado TEXT DEFAULT ''";

    String sqlActualizarDipositivosV6_1 = "ALTER TABLE dispositivos ADD COLUMN fechaCambioClave TEXT DEFAULT ''";

    String sqlActualizarDipositivosV7_1 = "ALTER TABLE dispositivos ADD COLUMN valet INTEGER DEFAULT 0";
    /**
     * These alter parametros and logOperacion rather than dispositivos, so onUpgrade guards them
     * for databases in which those tables were just created with the columns included.
     */
    String sqlActualizarDipositivosV7_2 = "ALTER TABLE parametros ADD COLUMN sincronizado INTEGER DEFAULT 0";
    String sqlActualizarDipositivosV7_4 = "ALTER TABLE parametros ADD COLUMN fechauso TEXT DEFAULT ''";
    String sqlActualizarDipositivosV7_3 = "ALTER TABLE logOperacion ADD COLUMN direccion TEXT DEFAULT ''";

    String sqlActualizarDipositivosV8_1 = "ALTER TABLE dispositivos ADD COLUMN coneccionLocal INTEGER DEFAULT 0";

    /**
     * Version 9 removes only the UDU rows; version 10 then empties parametros, and no later
     * upgrade step inserts parameter rows again.
     */
    String sqlActualizarDipositivosV9_1 = "DELETE from parametros where codigo = 'UDU'";

    String sqlActualizarDipositivosV10_1 = "DELETE from parametros";

    String sqlActualizarDipositivosV11_1 = "ALTER TABLE dispositivos ADD COLUMN bestadoAnterior INTEGER DEFAULT 0";

    String sqlActualizarDipositivosV12_1 = "ALTER TABLE dispositivos ADD COLUMN claveRemota TEXT DEFAULT ''";
    String sqlActualizarDipositivosV12_2 = "ALTER TABLE dispositivos ADD COLUMN eventoBloqueo INTEGER DEFAULT 0";
    String sqlActualizarDipositivosV12_3 = "ALTER TABLE logOperacion ADD COLUMN tipoEvento INTEGER DEFAULT 0";


    String sqlCreateMantenimiento = "CREATE TABLE mantenimientos(id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, descripcion TEXT, fechavence TEXT, mesesperiodo INTEGER, diasnotificacion INTEGER, fechaactualiza TEXT,fecharenovacion TEXT," +
                                "useractualiza TEXT,iduser TEXT, iddispositivo INTEGER, sincronizado INTEGER,estado INTEGER, eliminado INTEGER, nativo INTEGER)";

    String sqlCreateFestivos = "CREATE TABLE festivos(id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TEXT, estado TEXT)";

    /**
     * The id is TEXT with no AUTOINCREMENT, so callers must supply it, and a repeated id makes the
     * insert fail on the primary key.
     */
    String sqlCreateCiudades = "CREATE TABLE ciudades(id TEXT PRIMARY KEY, descripcion TEXT, punto1 TEXT, punto2 INTEGER)";

    String sqlCreatePicoPlaca = "CREATE TABLE picoplaca(id INTEGER PRIMARY KEY AUTOINCREMENT, codciu TEXT, tipovehiculo INTEGER, metodo INTEGER, lunes TEXT, martes TEXT, miercoles TEXT, jueves TEXT, viernes TEXT, sabado TEXT, domingo TEXT)";

    String sqlActualizarDipositivosV13_1 = "ALTER TABLE dispositivos ADD COLUMN placa TEXT DEFAULT ''";
    String sqlActualizarDipositivosV13_2 = "ALTER TABLE dispositivos ADD COLUMN picoplaca INTEGER DEFAULT 0";
    String sqlActualizarDipositivosV13_3 = "ALTER TABLE dispositivos ADD COLUMN ultimaPosicion TEXT DEFAULT ''";

    String sqlActualizarDipositivosV13_4 = "ALTER TABLE dispositivos ADD COLUMN ciudad TEXT DEFAULT ''";
    String sqlActualizarDipositivosV13_5 = "ALTER TABLE dispositivos ADD COLUMN fechamatricula TEXT DEFAULT ''";
    String sqlActualizarDipositivosV13_6 = "ALTER TABLE dispositivos ADD COLUMN uuid TEXT DEFAULT ''";


    /**
     * Constructor
     * Guarda la referencia al contexto de la aplicacion que lo invoca.
     */
    public BDFT(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        // SQLiteOpenHelper opens lazily: onCreate or onUpgrade run on the first
        // getWritableDatabase or getReadableDatabase call, not here.
        super(context, name, factory, version);
        myContext = context;
    }


    @Override

    public void onCreate(SQLiteDatabase db) {

        //Si la BD es de solo lectura, obtenemos una de escritura.
        if (db.isReadOnly()) db = this.getWritableDatabase();

        // parametros must exist before the USU and SIN inserts; the other CREATE statements can
        // run in any order because no table references another.
        db.execSQL(sqlCreateDispositivos);
        db.execSQL(sqlCreateGrupos);
        db.execSQL(sqlCreateParametros);
        db.execSQL(sqlInsertarParametroGeneral2);
        db.execSQL(sqlInsertarParametroGeneral3);
        db.execSQL(sqlCreateLogOperacion);
        db.execSQL(sqlInsertarParametroGeneral4);
        db.execSQL(sqlInsertarParametroGeneral5);
        db.execSQL(sqlCreateMantenimiento);
        db.execSQL(sqlCreateFestivos);
        db.execSQL(sqlCreateCiudades);
        db.execSQL(sqlCreatePicoPlaca);
    }

    @Override

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The steps are cumulative: every block whose threshold is at least oldVersion runs, in
        // ascending order. For oldVersion 11, the 11, 12 and 13 blocks run, adding
        // bestadoAnterior, then claveRemota, eventoBloqueo and tipoEvento, then the new tables and
        // columns. An equal or lower newVersion changes nothing here.
        if (newVersion > oldVersion)
        {
            // A database at version 2 or lower gets parametros created here in its current shape,
            // which is why the later ALTERs on that table are skipped for it.
            if (oldVersion<=2)
            {
                db.execSQL(sqlCreateParametros);
                db.execSQL(sqlInsertarParametroGeneral);
            }

            if (oldVersion<=3)
            {
                db.execSQL(sqlActualizarDipositivosV3_1);
                db.execSQL(sqlActualizarDipositivosV3_2);
                db.execSQL(sqlActualizarDipositivosV3_3);
            }

            if (oldVersion<=4)
            {
                db.execSQL(sqlActualizarDipositivosV4_1);
                db.execSQL(sqlActualizarDipositivosV4_2);
                db.execSQL(sqlActualizarDipositivosV4_3);

                db.execSQL(sqlCreateLogOperacion);
            }

            if (oldVersion<=5)
            {
                db.execSQL(sqlActualizarDipositivosV5_1);
                db.execSQL(sqlActualizarDipositivosV5_2);
                db.execSQL(sqlActualizarDipositivosV5_3);
            }

            if (oldVersion<=6)
            {
                db.execSQL(sqlActualizarDipositivosV6_1);
            }

            if (oldVersion<=7)
            {
                db.execSQL(sqlActualizarDipositivosV7_1);
                // parametros (created at version 2 or earlier) and logOperacion (created at version 4
                // or earlier) are created above with these columns already
                if (oldVersion > 2) db.execSQL(sqlActualizarDipositivosV7_2);
                if (oldVersion > 4) db.execSQL(sqlActualizarDipositivosV7_3);
                if (oldVersion > 2) db.execSQL(sqlActualizarDipositivosV7_4);

                // For oldVersion 5, say, USU and SIN are inserted here and VAB and VCE in the
                // version 8 block, and the version 10 block then deletes all of them.
                db.execSQL(sqlInsertarParametroGeneral2);
                db.execSQL(sqlInsertarParametroGeneral3);
            }

            if (oldVersion<=8)
            {
                db.execSQL(sqlActualizarDipositivosV8_1);
                db.execSQL(sqlInsertarParametroGeneral4);
                db.execSQL(sqlInsertarParametroGeneral5);
            }

            if (oldVersion<=9)
            {
                db.execSQL(sqlActualizarDipositivosV9_1);
            }
            if (oldVersion <= 10)
            {
                // A database upgraded from version 10 or lower ends with an empty parametros
                // table, while a freshly created one keeps its four seeded rows.
                db.execSQL(sqlActualizarDipositivosV10_1);
            }
            if (oldVersion <= 11)
            {
                db.execSQL(sqlActualizarDipositivosV11_1);
            }
            if (oldVersion <= 12)
            {
                db.execSQL(sqlActualizarDipositivosV12_1);
                db.execSQL(sqlActualizarDipositivosV12_2);
                // For oldVersion 4 or lower, the logOperacion created in the version 4 block
                // already has tipoEvento, and adding the column again would fail as a duplicate.
                if (oldVersion > 4) db.execSQL(sqlActualizarDipositivosV12_3);
            }
            if (oldVersion <= 13)
            {
                // These four tables, which onCreate also builds, are created here only for
                // databases older than version 14; each ALTER below fills the new dispositivos
                // column with its default in existing rows.
                db.execSQL(sqlCreateMantenimiento);
                db.execSQL(sqlCreateFestivos);
                db.execSQL(sqlCreateCiudades);
                db.execSQL(sqlCreatePicoPlaca);
                db.execSQL(sqlActualizarDipositivosV13_1);
                db.execSQL(sqlActualizarDipositivosV13_2);
                db.execSQL(sqlActualizarDipositivosV13_3);
                db.execSQL(sqlActualizarDipositivosV13_4);
                db.execSQL(sqlActualizarDipositivosV13_5);
                db.execSQL(sqlActualizarDipositivosV13_6);
            }
        }
    }

    /**
     * Devuelve la fecha con formato yyyyMMddHHmmss
     */
    public static String getFormatoFechaHora(Date fecha)
    {
        // A new formatter on each call means callers on different threads never share one
        // SimpleDateFormat, which is not thread-safe. The output is 14 digits in 24-hour form, in
        // the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(fecha);
    }

    public static String getFormatoFechaCorta(Date fecha)
    {
        // Only the eight year, month and day digits are written, so the time of day is dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(fecha);
    }

    public static Date setFormatoFechaCorta(String valor)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date fecha = null;

        // An empty string yields the current moment, not midnight. A string that fails to parse is
        // logged and null is returned, and a null string throws NullPointerException at isEmpty.
        if (!valor.isEmpty())
        {
            try
            {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
                // of failing, and parse reads from the start of the string, ignoring any trailing
                // text.
                fecha = sdf.parse(valor);
            }
            catch (Exception ex) {
                Log.e(TAG, "setFormatoFechaCorta()", ex);
            }
        }
        else
          fecha = new Date();

        return fecha;
    }

    public static Date setFormatoFechaHora(String valor)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date fecha = null;

        // The rules match setFormatoFechaCorta: an empty string gives the current moment,
        // unparseable text gives null after logging, and null input throws.
        if (!valor.isEmpty())
        {
            try
            {
                fecha = sdf.parse(valor);
            }
            catch (Exception ex) {
                Log.e(TAG, "setFormatoFechaHora()", ex);
            }
        }
        else
            fecha = new Date();

        return fecha;
    }


    public static Calendar Fecha(Date fecha)
    {
        // Uses the default time zone and locale, so fields read from the result follow the device
        // settings.
        Calendar c = Calendar.getInstance();
        c.setTime(fecha);

        return c;
    }

    public static Calendar FechaCorta(Date fecha)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(fecha);
        // Clearing the hour, minute, second and millisecond leaves midnight of the same day, so
        // two dates on one day compare equal whatever their times.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public String getIDAndroid()
    {
        // Reads the device's ANDROID_ID through the context saved by the constructor.
        return Settings.Secure.getString(myContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getValorDefault(String obj)
    {
        // Turns null into an empty string and otherwise trims surrounding whitespace, so callers
        // can store or compare the result without null checks.
        if (obj==null)
            return "";
        else
            return obj.trim();
    }


}
