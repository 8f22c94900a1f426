/*
 * Models a remote-controlled device, stores it in the SQLite table "dispositivos", and converts it
 * to a compact JSON object. Static finders build a WHERE clause with its parameters and pass both
 * to recuperarDispositivos, which maps each cursor row to an instance in update mode. The public
 * constructors create objects in insert mode. Salvar first looks for the mac: an active match is
 * rejected, and an inactive match is reused by switching to update mode. The object is then
 * inserted or updated with every column. Context overloads open a database through BDFT, delegate
 * to the SQLiteDatabase overload and close it afterwards.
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

import org.json.JSONObject;

/**
 * Serializable so whole instances can be passed around. The persisted form is the "dispositivos"
 * row written by Salvar and read back by recuperarDispositivos.
 */
public class Dispositivo implements Serializable {

    public final static  String CLAVE_FABRICA = "**********";
    private final static String TAG = "Dispositivo";
    public final static String nombreTabla = "dispositivos";
    /**
     * Device type codes held in tipoDispositivo and written to the tipodispositivo column;
     * RegistraPosicion compares against two of them.
     */
    public final static String OPERADOR_INDEFINIDO = "0xFF";
    public final static String OPERADOR_TOMA_CORRIENTE = "0x01";
    public final static String OPERADOR_TOMA_LUZ = "0x02";
    public final static String OPERADOR_CONTROL_VEHICULAR = "0x03";
    public final static String OPERADOR_BLE = "0x04";
    public final static String OPERADOR_CLAVE = "0x05";
    public final static String OPERADOR_CONTROL_MOVIL = "0x07";
    /**
     * The default is replaced in every public constructor (by "" or the given type). Rows read
     * from the database replace it with their stored type.
     */
    private String tipoDispositivo = OPERADOR_INDEFINIDO;
    private String descripcion;
    private long id;
    private String mac;
    private String imagenFondo = "";
    /**
     * Cleared at the start of Salvar and SalvarDatosGenerales and filled when they refuse to
     * write; callers read it through getMensajeValidacion.
     */
    private String errorValidacionesBD = "";
    /**
     * -1 means no icon resource. It is written as text to the tipoImagen column and parsed back by
     * setIcono(String).
     */
    private int recursoIcono = -1;
    private TipoRecurso imagenicono = TipoRecurso.Interno;
    private boolean estadoActual;
    private int duracionsegundos;
    private Grupo grupo;
    /**
     * Decides whether Salvar inserts a new row or updates the row with this id. Rows loaded from
     * the database are always in update mode.
     */
    private BDFT.ModoDB modo;
    private int tipocontrol;
    private Adaptador tipoAdaptador;
    private TipoAccion tipoAccion;
    /**
     * Registry status, "ACT" or "INA", stored in the estado column. It is separate from
     * estadoActual, which is the open/locked state stored as ultimoestado.
     */
    private String estado;
    private Date fechaCreacion;
    private Date fechaUso;
    private String version;
    private Icono logo;
    private Date fechaCambioEstado;
    private Date fechaCambioClave;
    private String clave = CLAVE_FABRICA;
    /**
     * Stored in the valet column. The value 1 makes getMensajeEstado report "Valet Activo", and a
     * stored 0 is read back as 3, the same default the constructors use.
     */
    private int estadoOperador = 3;
    private int bestadoAnterior;
    /**
     * Remote key stored in claveRemota and matched by getDispositivoXClaveSMS. setClavesms
     * normalises it before storing.
     */
    private String clavesms = "";
    private int eventoRemoto;
    private boolean conectadoLocal;
    private String placa = "";
    private boolean notificarResticcionPlaca;
    private String  ultimaPosicion;
    private Ciudad ciudadLocal;
    /**
     * Defaults to the mac in every constructor and is overwritten from the uuid column when
     * loaded.
     */
    private String uuid;
    private Date fechaMatricula;

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String valor) {
        placa = valor;
    }

    public boolean getNotificarResticcionPlaca() {
        return notificarResticcionPlaca;
    }

    public void setNotificarResticcionPlaca(boolean valor) {
        notificarResticcionPlaca = valor;
    }

    public String  getUltimaPosicion() {
        return  this.ultimaPosicion;
    }

    public void setUltimaPosicion(String valor) {
        this.ultimaPosicion = valor;
    }

    public void setCiudadLocal(Ciudad valor) {
        ciudadLocal = valor;
    }

    public Ciudad getCiudadLocal(){
        return  ciudadLocal;
    }

    public Date getFechaMatricula(){
        return fechaMatricula;
    }

    public void setFechaMatricula(Date valor) {
        fechaMatricula = valor;
    }

    /**
     * True only for the vehicle-control and mobile-control type codes. Comparison is exact string
     * equality, so the empty type set by the first constructor returns false.
     */
    public boolean RegistraPosicion() {
        return  tipoDispositivo.equals(OPERADOR_CONTROL_VEHICULAR) || tipoDispositivo.equals(OPERADOR_CONTROL_MOVIL);

    }

    /**
     * Ordinals are written to the tipoaccion column and sent as "tv" in JSON.
     * recuperarDispositivos maps 0 to 3 back explicitly, and any other number leaves moto2T.
     */
    public enum TipoAccion {
        moto2T,
        moto4T,
        carro,
        taxi
    }

    /**
     * Ordinals are written to the adaptador column and read back by recuperarDispositivos.
     */
    public enum Adaptador {
        /**
         * Adaptador.values()[n] maps the stored number back, so inserting or reordering constants
         * changes the meaning of rows already saved.
         */
        BlueTooth,
        WiFi,
        BlueToothBLE
    }

    public enum TipoRecurso {
        Interno,
        Externo
    }
    /**
     * Copies the current estadoOperador so Salvar can persist it in the bestadoAnterior column.
     * setBResetEstadoAnterior clears it to 0 instead.
     */
    public void setBestadoAnterior(){
        bestadoAnterior = getEstadoOperador();
    }
    public void setBResetEstadoAnterior(){
        bestadoAnterior = 0;
    }
    public int getBestadoAnterior(){
        return bestadoAnterior;
    }

    /**
     * Creates a new, not yet stored device from a mac and adapter, in insert mode. The description
     * and type are empty, so the default icon is chosen for an empty type.
     */
    public Dispositivo(String _mac, Adaptador _adaptador) {
        descripcion = "";
        id = 0;
        mac = _mac;
        grupo = null;
        tipoAdaptador = _adaptador;
        tipoAccion = TipoAccion.moto2T;
        fechaCreacion = new Date();
        fechaUso = new Date();
        estado = "ACT";
        modo = BDFT.ModoDB.Insertar;
        recursoIcono = -1;
        this.logo = new Icono();
        tipoDispositivo = "";
        fechaCambioEstado = new Date();
        fechaCambioClave = new Date();
        // Must run after logo is created and tipoDispositivo is assigned, because it asks the
        // Icono for the default icon of that type.
        cargarValoresXDefecto();
        this.estadoOperador = 3;
        this.version = "";
        this.conectadoLocal = false;
        this.uuid = mac;
    }


    /**
     * Same as the mac-only constructor, but takes a description, type and version, so the default
     * icon follows the given type.
     */
    public Dispositivo(String _descripcion, String _mac,
                       Adaptador _tipoAdaptador, String _tipo, String _version) {
        descripcion = _descripcion;
        id = 0;
        mac = _mac;
        grupo = null;
        tipoAdaptador = _tipoAdaptador;
        tipoAccion = TipoAccion.moto2T;
        fechaCreacion = new Date();
        fechaUso = new Date();
        estado = "ACT";
        modo = BDFT.ModoDB.Insertar;
        recursoIcono = -1;
        this.logo = new Icono();
        tipoDispositivo = _tipo;
        fechaCambioEstado = new Date();
        fechaCambioClave = new Date();
        cargarValoresXDefecto();
        this.estadoOperador = 3;
        this.version = _version;
        this.conectadoLocal = false;
        this.uuid = mac;
    }

    /**
     * Called only by recuperarDispositivos for rows already in the table. It uses update mode,
     * skips cargarValoresXDefecto, and leaves the dates for the caller to fill from the row.
     */
    private Dispositivo(String _descripcion, long _id, String _mac,
                        Grupo _grupo, Adaptador _tipoAdaptador, TipoAccion _tipoAccion) {
        descripcion = _descripcion;
        id = _id;
        mac = _mac;
        grupo = _grupo;
        tipoAdaptador = _tipoAdaptador;
        tipoAccion = _tipoAccion;
        modo = BDFT.ModoDB.Actualizar;
        estado = "ACT";
        this.logo = new Icono();
        this.estadoOperador = 3;
        this.estadoActual = false;
        this.conectadoLocal = false;
        this.uuid = mac;
    }

    /**
     * Sets control type 2 and the closed state for new devices. Stored rows overwrite both.
     */
    private void cargarValoresXDefecto(){
        this.logo.IconoDispositivoDefecto(tipoDispositivo);
        setTipoControl(2);
        estadoActual = false;
    }

    public void setConectadoLocal(boolean valor){
        conectadoLocal = valor;
    }
    public boolean getConectadoLocal(){
        return conectadoLocal;
    }

    /**
     * Runs one SELECT whose column order fixes the cursor indexes used below; changing the list
     * requires shifting every getX index. Rows come most recently used first, so single-row
     * finders return the latest match. A null db or any exception yields an empty or partial list,
     * and the exception is logged.
     */
    private static ArrayList<Dispositivo> recuperarDispositivos(SQLiteDatabase db,String clausulaWhere, String[] param){
        String sqlconsultaDispositivos = "SELECT id,mac,descripcion," +
                "tipoaccion,fondo,tipoImagen,ultimoestado, duracionestado," +
                "tipocontrol,logo,version,fechaUso,fechaCambioEstado, fechaCambioClave," +
                "tipoDispositivo,valet,coneccionLocal,clave,fechaCreacion," +
                " estado,bestadoAnterior,claveRemota,eventoBloqueo,placa,picoplaca,ultimaPosicion, " +
                "ciudad,uuid,adaptador FROM dispositivos " +
                "WHERE " + clausulaWhere + " ORDER BY fechaUso DESC";
        // estado ACT Activo INA Inactivo
        ArrayList<Dispositivo> arrayDevices = new ArrayList<>();
        if (db != null) {
            Cursor listDevice = null;
            try{
                if (param != null && param.length > 0){
                    listDevice = db.rawQuery(sqlconsultaDispositivos, param);
                }else {
                    listDevice = db.rawQuery(sqlconsultaDispositivos, null);
                }
                if (listDevice.moveToFirst()) {
                    Dispositivo dsp;
                    do {

                        // Index 2 is the description, 0 the id and 1 the mac. The adapter and
                        // action given here are placeholders replaced later from columns 28 and 3.
                        dsp = new Dispositivo(listDevice.getString(2), listDevice.getInt(0),
                                listDevice.getString(1), null,
                                Adaptador.BlueTooth, TipoAccion.moto2T);
                        dsp.setFondo(listDevice.getString(4));
                        // imagenicono is still Interno on a fresh object, so a non-empty
                        // tipoImagen is parsed into recursoIcono. An empty value keeps -1.
                        dsp.setIcono(listDevice.getString(5));

                        switch (listDevice.getInt(3)) {
                            case 0:
                                dsp.setTipoAccion(TipoAccion.moto2T);
                                break;
                            case 1:
                                dsp.setTipoAccion(TipoAccion.moto4T);
                                break;
                            case 2:
                                dsp.setTipoAccion(TipoAccion.carro);
                                break;
                            case 3:
                                dsp.setTipoAccion(TipoAccion.taxi);
                                break;
                            default:
                                break;
                        }

                        if (listDevice.getInt(6) == 1) {
                            dsp.estadoActual = true;
                        } else {
                            dsp.estadoActual = false;
                        }
                        // Columns 7 to 14 follow the SELECT order: duracionestado, tipocontrol,
                        // logo, version, the three dates, and tipoDispositivo.
                        dsp.setDuracion(listDevice.getInt(7));
                        dsp.setTipoControl(listDevice.getInt(8));
                        dsp.setLogo(listDevice.getString(9));
                        dsp.setVersion(listDevice.getString(10));
                        dsp.fechaUso = BDFT.setFormatoFechaHora(listDevice.getString(11));
                        dsp.fechaCambioEstado = BDFT.setFormatoFechaHora(listDevice.getString(12));
                        dsp.fechaCambioClave = BDFT.setFormatoFechaHora(listDevice.getString(13));
                        dsp.setTipoDispositivo(listDevice.getString(14));
                        // Column 15 is the valet column. A stored 0 is turned into 3, the default
                        // used for new devices.
                        dsp.estadoOperador = listDevice.getInt(15);
                        if (dsp.estadoOperador == 0) {
                            dsp.estadoOperador = 3;
                        }
                        if (listDevice.getInt(16) == 1) {
                            dsp.setConectadoLocal(true);
                        } else {
                            dsp.setConectadoLocal(false);
                        }
                        dsp.clave = listDevice.getString(17);
                        dsp.fechaCreacion = BDFT.setFormatoFechaHora(listDevice.getString(18));
                        dsp.estado = listDevice.getString(19);
                        dsp.bestadoAnterior = listDevice.getInt(20);
                        // Column 21 is claveRemota. It is trimmed on load, matching the trimmed
                        // form written through setClavesms.
                        dsp.clavesms = listDevice.getString(21).trim();
                        dsp.eventoRemoto = listDevice.getInt(22);
                        dsp.placa = BDFT.getValorDefault(listDevice.getString(23));
                        if (listDevice.getInt(24) == 1) {
                           dsp.notificarResticcionPlaca = true;
                        } else {
                            dsp.notificarResticcionPlaca = false;
                        }
                        dsp.ultimaPosicion = BDFT.getValorDefault(listDevice.getString(25));
                        // Resolves the stored city code to a Ciudad with a separate lookup on the
                        // same database, once per row.
                        dsp.ciudadLocal = Ciudad.recuperarCiudadCodigo(listDevice.getString(26), db);
                        dsp.uuid = BDFT.getValorDefault(listDevice.getString(27));
                        // Column 28 holds the Adaptador ordinal written by Salvar. For example, 2
                        // gives BlueToothBLE.
                        dsp.tipoAdaptador = Adaptador.values()[listDevice.getInt(28)];
                        arrayDevices.add(dsp);
                    } while (listDevice.moveToNext());
                }
                // Closed here on success. The finally block closes only if still open, so the
                // cursor is not closed twice.
                listDevice.close();
            } catch (Exception e) {
                Log.e(TAG,"recuperarDispositivos(): Error al abrir y recuperar la query de la bd", e);
            } finally {
                if (listDevice != null && !listDevice.isClosed()) {
                    listDevice.close();
                }
            }
        }
        return arrayDevices;
    }

    /**
     * Lists only active rows. A non-empty search is matched as a substring of the description:
     * "moto" is bound as "%moto%".
     */
    public static ArrayList<Dispositivo> DispositivosTodos(SQLiteDatabase db, String textBusqueda) {
        String[] param = {};
        String clausulaWhere;
        if (textBusqueda.isEmpty()){
            clausulaWhere = "estado = 'ACT'";
        }else {
            clausulaWhere = "estado = 'ACT' and descripcion LIKE ?";
            param = new String[1];
            param[0] = "%"+textBusqueda+"%";
        }
        return  recuperarDispositivos(db, clausulaWhere, param);
    }

    /**
     * Opens its own database through BDFT and closes it after the lookup. It returns null when no
     * database is obtained or no row has that id.
     */
    public static Dispositivo getDispositivo(Context con, long id) {
        Dispositivo dsp = null;
        BDFT helper = new BDFT(con, BDFT.DB_NAME, null, BDFT.v_db);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db != null) {
            dsp = Dispositivo.getDispositivo(db, id);
            db.close();
        }
        return dsp;
    }

    /**
     * Matches any estado, inactive rows included. If several rows share the mac, the most recently
     * used one is returned.
     */
    public static Dispositivo getDispositivo(SQLiteDatabase db, String mac) {
        String clausulaWhere = "mac = ?";
        String[] param = {mac};
        ArrayList<Dispositivo> lista = recuperarDispositivos(db,clausulaWhere,param);
        return (lista.size() > 0) ? lista.get(0) : null;
    }

    /**
     * Returns every active device whose stored remote key equals the given key, because several
     * rows can share a key.
     */
    public static ArrayList<Dispositivo> getDispositivoXClaveSMS(SQLiteDatabase db, String clavelocal) {
        String clausulaWhere = "claveRemota = ? and estado = 'ACT'";
        String[] param = {clavelocal};
        return recuperarDispositivos(db,clausulaWhere,param);
    }

    /**
     * The id is bound as a text parameter. No match gives null.
     */
    public static Dispositivo getDispositivo(SQLiteDatabase db, long id) {
        String clausulaWhere = "id = ?";
        String[] param = { String.valueOf(id) };
        ArrayList<Dispositivo> lista = recuperarDispositivos(db,clausulaWhere,param);
        return (lista.size() > 0) ? lista.get(0) : null;
    }

    /**
     * Returns rows not yet marked as synchronised, whatever their estado.
     */
    public static ArrayList<Dispositivo> TodosXSincronizar(SQLiteDatabase db) {
        String clausulaWhere = "sincronizado = 0";
        return recuperarDispositivos(db,clausulaWhere, null);
    }

    public Date getFechaUso() {
        return this.fechaUso;
    }

    public void setTipoAccion(TipoAccion valor) {
        this.tipoAccion = valor;
    }

    public TipoAccion getTipoAccion() {
        return this.tipoAccion;
    }

    /**
     * Removes the row physically by id. Inactivar instead keeps the row with estado "INA".
     */
    public void Eliminar(SQLiteDatabase db) {
        db.delete(nombreTabla, "id=" + this.id, null);

    }

    public TipoRecurso getTipoRecursoIcono() {
        return this.imagenicono;
    }

    public void setEstado(boolean valor) {
        this.estadoActual = valor;
    }

    public boolean getEstado() {
        return this.estadoActual;
    }

    public void setDuracion(int valor) {
        this.duracionsegundos = valor;
    }

    public int getDuracion() {
        return this.duracionsegundos;
    }

    public String getClavesms() {
        return this.clavesms;
    }

    public int getEventoRemoto() {
        return eventoRemoto;
    }
    public void setEventoRemoto(int valor){
        eventoRemoto = valor;
    }
    public void setClavesms(String valor) {
        // Stored trimmed and lower-cased; a key typed to match it is put in the same form.
        this.clavesms = valor.trim().toLowerCase();
    }

    /**
     * Choosing a resource id also marks the icon as internal, so a later setIcono(String) will
     * parse stored values.
     */
    public void setIcono(int recurso) {
        this.recursoIcono = recurso;
        this.imagenicono = TipoRecurso.Interno;
    }

    /**
     * Parsing happens only for internal icons and non-empty text. Integer.valueOf throws on text
     * that is not a number.
     */
    public void setIcono(String valor) {
        if (this.imagenicono == TipoRecurso.Interno && !valor.isEmpty()) {
            this.recursoIcono = Integer.valueOf(valor);
        }
    }

    /**
     * Stamps the current time. Salvar writes it to fechaCambioEstado, and the JSON sends it as
     * "fe".
     */
    public void setFechaCambioEstado() {
        this.fechaCambioEstado = new Date();
    }

    public Date getFechaCambioEstado() {
        return this.fechaCambioEstado;
    }

    public String getDescripcion() {
        return this.descripcion;
    }

    public String getFondo() {
        return this.imagenFondo;
    }

    public void setFondo(String valor) {
        this.imagenFondo = valor;
    }

    public String getMac() {
        return this.mac;
    }

    public void setDescripcion(String valor) {
        this.descripcion = valor;
    }

    public void setMac(String valor) {
        this.mac = valor;
    }

    public long getId() {
        return this.id;
    }

    public int getTipoControl() {
        return this.tipocontrol;
    }

    public void setTipoControl(int value) {
        this.tipocontrol = value;
    }

    /**
     * Sets sincronizado to 1 for this id whatever the mode. SalvarMarcaSincronizado does the same
     * but refuses objects in insert mode.
     */
    public void SalvarMarcacionSincronizado(SQLiteDatabase db) {
        ContentValues actulizar = new ContentValues();
        actulizar.put("sincronizado", 1);
        db.update(nombreTabla, actulizar, "id=" + this.id, null);
    }

    /**
     * Opens a database through BDFT, delegates to the SQLiteDatabase overload, and closes it in
     * finally. Exceptions are logged and give false.
     */
    public boolean SalvarDatosGenerales(Context con) {
        boolean salvado = false;
        SQLiteDatabase db = null;
        try {
            BDFT helper = new BDFT(con, BDFT.DB_NAME, null, BDFT.v_db);
            db = helper.getWritableDatabase();
            if (db != null) {
                salvado =SalvarDatosGenerales(db);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Salvar", ex);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return salvado;
    }

    /**
     * Context wrapper over Salvar(SQLiteDatabase, boolean). It returns false when the database
     * cannot be opened or an exception is thrown.
     */
    public boolean Salvar(Context con, boolean sincronizado) {
        boolean salvado = false;
        SQLiteDatabase db = null;
        try {
            BDFT helper = new BDFT(con, BDFT.DB_NAME, null, BDFT.v_db);
            db = helper.getWritableDatabase();
            if (db != null) {
                salvado = Salvar(db, sincronizado);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Salvar", ex);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return salvado;
    }

    public void setEstadoOperador(int valor) {
        this.estadoOperador = valor;
    }

    public int getEstadoOperador() {
        return this.estadoOperador;
    }

    public void setLogo(String value) {
        this.logo = new Icono(value);
    }

    public Icono getLogo() {
        return logo;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getVersion() {
        return this.version;
    }

    public float getVersionAPI() {
        // El primer término de la versión es el número; si no hay al menos dos términos se asume 1
        String[] lstVersion = this.version.split(" ");
        // Worked values: "2.1 beta" gives 2.1, a single term "2.1" gives 1, and "abc def" logs the
        // parse failure and gives 1.
        float vers = 1;
        try {
            if (lstVersion.length >= 2) {
                vers = Float.valueOf(lstVersion[0]);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getVersionAPI", ex);
        }
        return vers;
    }

    public void setTipoDispositivo(String valor) {
        this.tipoDispositivo = valor;
    }

    public String getTipoDispositivo() {
        return this.tipoDispositivo;
    }

    public boolean SalvarDatosGenerales(SQLiteDatabase db) {
        boolean resultado = true;
        this.errorValidacionesBD = "";

        // Objects in insert mode have no row yet, so this method refuses them and sets the
        // validation message. New devices must go through Salvar.
        if (this.modo == BDFT.ModoDB.Insertar) {
            resultado = false;
            this.errorValidacionesBD = "Esta función no sirve para ingresar nuevos registros";
            return resultado;
        }

        // fechaUso is refreshed on the object only; this column set does not include it.
        this.fechaUso = new Date();
        ContentValues nuevo_registro = new ContentValues();
        nuevo_registro.put("descripcion", this.descripcion);
        if (this.grupo == null) {
            nuevo_registro.put("grupo", 0);
        } else {
            nuevo_registro.put("grupo", this.grupo.getId());
        }
        nuevo_registro.put("tipocontrol", this.tipocontrol);
        nuevo_registro.put("tipoImagen", String.valueOf(recursoIcono));
        nuevo_registro.put("fondo", this.imagenFondo);
        nuevo_registro.put("adaptador", this.tipoAdaptador.ordinal());
        nuevo_registro.put("tipoaccion", tipoAccion.ordinal());
        nuevo_registro.put("sincronizado", 0);
        nuevo_registro.put("tipodispositivo", this.tipoDispositivo);
        nuevo_registro.put("logo", logo.getPath());
        nuevo_registro.put("placa", placa);
        if (notificarResticcionPlaca) {
            nuevo_registro.put("picoplaca", 1);
        }else {
            nuevo_registro.put("picoplaca", 0);
        }
        db.update(nombreTabla, nuevo_registro, "id=" + this.id, null);
        return resultado;
    }
    /**
     * Returns false without writing for objects still in insert mode. Otherwise it marks the row
     * with this id as synchronised.
     */
    public boolean SalvarMarcaSincronizado(SQLiteDatabase db) {
        boolean resultado = true;
        if (this.modo == BDFT.ModoDB.Insertar) {
            resultado = false;
            return resultado;
        }
        ContentValues actualizar_registro = new ContentValues();
        actualizar_registro.put("sincronizado", 1);
        db.update(nombreTabla, actualizar_registro, "id=" + this.id, null);
        return resultado;
    }

    /**
     * Writes every column. In insert mode it first checks the mac, so a device is never inserted
     * twice while an active row with that mac exists. Returns false on a refused duplicate, a
     * failed lookup or a failed insert.
     */
    public boolean Salvar(SQLiteDatabase db, boolean sincronizado) {
        boolean resultado = true;
        this.errorValidacionesBD = "";

        if (this.modo == BDFT.ModoDB.Insertar) {
            String sqlbuscar = "SELECT estado,id,descripcion FROM dispositivos WHERE mac=?";
            Cursor listDevice = null;
            try {
                listDevice = db.rawQuery(sqlbuscar, new String[]{this.mac});
                if (listDevice.moveToFirst()) {
                    // An active row with the same mac blocks the save. The message names that
                    // row's description, and nothing is written.
                    if (listDevice.getString(0).equals("ACT")) {
                        this.errorValidacionesBD = "Este dispositivo ya lo ingresaste, es: "
                                + listDevice.getString(2);
                        return false;
                    } else {
                        // Un registro inactivo con la misma mac se reutiliza
                        this.id = listDevice.getLong(1);
                        // Switching to update mode makes the write below overwrite the inactive
                        // row. Its estado becomes whatever this object holds, normally "ACT".
                        this.modo = BDFT.ModoDB.Actualizar;
                    }
                }
            } catch (Exception e) {
                // A failed lookup stops the save before any write and leaves a retry message.
                this.errorValidacionesBD = "Upps, falla salvando la informaci\ufffdn, reintenta!";
                return false;
            }finally {
                if (listDevice!=null &&!listDevice.isClosed())
                    listDevice.close();
            }
        }

        this.fechaUso = new Date();
        ContentValues nuevo_registro = new ContentValues();
        nuevo_registro.put("descripcion", this.descripcion);
        nuevo_registro.put("estado", this.estado);
        if (this.grupo == null) {
            nuevo_registro.put("grupo", 0);
        } else {
            nuevo_registro.put("grupo", this.grupo.getId());
        }
        nuevo_registro.put("tipocontrol", this.tipocontrol);
        nuevo_registro.put("tipoImagen", String.valueOf(recursoIcono));
        nuevo_registro.put("fechaUso", BDFT.getFormatoFechaHora(this.fechaUso));
        nuevo_registro.put("fondo", this.imagenFondo);
        nuevo_registro.put("adaptador", this.tipoAdaptador.ordinal());
        nuevo_registro.put("tipoaccion", tipoAccion.ordinal());
        // The caller decides the sync flag. Pass true when the data came from the remote side, so
        // the row is not queued again.
        if (sincronizado) {
            nuevo_registro.put("sincronizado", 1);
        } else {
            nuevo_registro.put("sincronizado", 0);
        }
        nuevo_registro.put("tipodispositivo", this.tipoDispositivo);
        nuevo_registro.put("version", this.version);
        nuevo_registro.put("logo", logo.getPath());
        nuevo_registro.put("fechaCambioEstado",
                BDFT.getFormatoFechaHora(this.fechaCambioEstado));
        if (this.estadoActual) {
            nuevo_registro.put("ultimoestado", 1);
        } else {
            nuevo_registro.put("ultimoestado", 0);
        }
        nuevo_registro.put("duracionestado", this.duracionsegundos);
        nuevo_registro.put("fechaCambioClave",
                BDFT.getFormatoFechaHora(this.fechaCambioClave));
        nuevo_registro.put("clave", this.clave);
        nuevo_registro.put("valet", this.estadoOperador);
        nuevo_registro.put("bestadoAnterior", this.bestadoAnterior);

        if (this.conectadoLocal) {
            nuevo_registro.put("coneccionLocal", 1);
        } else {
            nuevo_registro.put("coneccionLocal", 0);
        }

        nuevo_registro.put("claveRemota", this.clavesms);
        nuevo_registro.put("eventoBloqueo",this.eventoRemoto);
        nuevo_registro.put("placa",this.placa);
        nuevo_registro.put("ultimaPosicion",this.ultimaPosicion);
        // A missing city is stored as an empty code, which is also what the JSON sends as "ci".
        if (this.ciudadLocal!= null) {
            nuevo_registro.put("ciudad", this.ciudadLocal.getCodigo());
        }else {
            nuevo_registro.put("ciudad", "");
        }
        nuevo_registro.put("uuid",this.uuid);
        if (notificarResticcionPlaca) {
            nuevo_registro.put("picoplaca", 1);
        }else {
            nuevo_registro.put("picoplaca", 0);
        }

        // mac and fechaCreacion are written only on insert, so updates keep the original values.
        // db.insert returns the new row id, or -1 on failure, and that value becomes this.id
        // either way.
        if (this.modo == BDFT.ModoDB.Insertar) {
            nuevo_registro.put("mac", this.mac);
            nuevo_registro.put("fechaCreacion",
                    BDFT.getFormatoFechaHora(this.fechaCreacion));
            long ingresado = db.insert(nombreTabla, null, nuevo_registro);
            this.id = ingresado;
            if (ingresado == -1) {
                resultado = false;
            }
        } else {
            // The update's row count is not checked, so update mode always returns true here.
            db.update(nombreTabla, nuevo_registro, "id=" + this.id, null);
        }
        return resultado;
    }

    public String getEstadoRegistro() {
        return this.estado;
    }

    /**
     * Soft delete in memory only. Salvar must run to persist it, and a later Salvar of a new
     * object with the same mac will reuse this row.
     */
    public void Inactivar() {
        this.estado = "INA";
        this.conectadoLocal = false;
    }

    /**
     * Marks the device inactive and saves it through the SQLiteDatabase overload. It returns true
     * without saving when no database is obtained.
     */
    public boolean Inactivar(Context con, boolean sincronizado) {
        boolean salvado = true;
        BDFT helper = new BDFT(con, BDFT.DB_NAME, null, BDFT.v_db);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db != null) {
            this.Inactivar();
            salvado = this.Salvar(db, sincronizado);
            db.close();
        }
        return salvado;
    }

    public String getMensajeValidacion() {
        return this.errorValidacionesBD;
    }

    /**
     * Valet mode (estadoOperador 1) takes priority. Otherwise the given flag picks "Abierto" or
     * "Bloqueado" instead of the stored estadoActual.
     */
    public String getMensajeEstado(boolean valor) {
        String res = "";
        if (this.estadoOperador == 1) {
            res = "Valet Activo";
        } else {
            if (valor) {
                res = "Abierto";
            } else {
                res = "Bloqueado";
            }

        }
        return res;
    }

    /**
     * Every key change also stamps fechaCambioClave, which Salvar persists.
     */
    public void setClave(String _clave) {
        this.clave = _clave;
        this.fechaCambioClave = new Date();
    }

    public String getMensajeEstado() {
        String res = "";
        if (this.estadoOperador == 1) {
            res = "Valet Activo";
        } else {
            if (this.estadoActual) {
                res = "Abierto";
            } else {
                res = "Bloqueado";
            }

        }
        return res;
    }

    public Date getFechaCreacion() {
        return this.fechaCreacion;
    }

    /**
     * Uses two-letter keys: mac as "ui", dates formatted by BDFT, booleans as "1"/"0", the id as
     * text and TipoAccion as its ordinal. "fm" is always "19700101". A failing put is logged, and
     * the object is returned with the keys added so far.
     */
    public JSONObject getJsonObect() {
        JSONObject jsonSDT = new JSONObject();
        try {
            jsonSDT.put("ui", this.getMac());
            jsonSDT.put("ds",this.getDescripcion());
            jsonSDT.put("es", this.getEstadoRegistro());
            jsonSDT.put("fc", BDFT.getFormatoFechaHora(this.getFechaCreacion()));
            jsonSDT.put("fu", BDFT.getFormatoFechaHora(this.getFechaUso()));
            jsonSDT.put("fe", BDFT.getFormatoFechaHora(this.getFechaCambioEstado()));
            if (this.getEstado()) {
                jsonSDT.put("ue", "1");
            }else {
                jsonSDT.put("ue", "0");
            }
            jsonSDT.put("ve", this.getVersion());
            jsonSDT.put("td", this.getTipoDispositivo());
            jsonSDT.put("eo", this.getEstadoOperador());
            if (this.getConectadoLocal()) {
                jsonSDT.put("co", "1");
            }else {
                jsonSDT.put("co", "0");
            }
            jsonSDT.put("id", String.valueOf(this.getId()));
            jsonSDT.put("pl", this.getPlaca());
            jsonSDT.put("up", this.getUltimaPosicion());
            jsonSDT.put("fm", "19700101");
            jsonSDT.put("tv", this.getTipoAccion().ordinal());
            if (this.getCiudadLocal() != null) {
                jsonSDT.put("ci", this.getCiudadLocal().getCodigo());
            } else {
                jsonSDT.put("ci", "");
            }
        } catch (Exception ex) {
            Log.e(TAG, "getJsonObect", ex);
        }
        return jsonSDT;
    }
}
