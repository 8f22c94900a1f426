/*
 * Runs a text command protocol with a Bluetooth relay unit over an RFCOMM socket, and keeps the
 * unit's SQLite record and a web-service copy of it in step. A link comes either from HiloCliente,
 * started by ConexionManual, or from a connected socket passed to IniciarConexionDatos or
 * realizarConexion. HiloConexion then reads the socket and posts every chunk and every state
 * change to mIncomingHandler, so the protocol logic runs on the handler's thread and not on the
 * socket threads. Each command method picks a sequence number with determinaComunicacionProtocolo,
 * which arms a 15-second timeout, and sends through enviarComandoMicro. recibirMensajeProtocolo
 * rebuilds '@'-terminated replies and steps through that sequence, mostly by matching "OK" against
 * comandoActual, until it ends the sequence and calls salvarEstadoDispositivo. Saving writes the
 * database, notifies whichever service the constructor received, and starts an AsyncTask that
 * uploads the record.
 */
package com.galrozo.operadorremoto.servicio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Ciudad;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Festivo;
import com.galrozo.operadorremoto.objetos.Mantenimientos;
import com.galrozo.operadorremoto.objetos.PicoPlaca;
import com.galrozo.utils.AjustesDatos;
import com.galrozo.utils.ClienteHttp;
import com.galrozo.utils.Extensiones;
import com.galrozo.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class ProtocoloBlueKey {

    private static final String TAG = "ProtocoloBlueKey";
    /**
     * True while pairing a new unit. On connect it selects the TYPE/VERSION/DATE handshake
     * (sequence 1) instead of the verification handshake (sequence 3), and on disconnect it
     * reports to servicioEmparejar instead of running ajustesDesconexion. ConexionManual
     * overwrites it with its conexionInicial argument.
     */
    public boolean emparejamientoInicial;
    Context context;
    BluetoothDevice dispositivo;
    private BluetoothAdapter bAdapter;
    /**
     * Written by setEstado from the worker threads and reset by ConexionManual;
     * enviarComandoMicro, Conectado and getMac treat any value other than ESTADO_BT_CONECTADO as
     * down.
     */
    private int estadoconexionbluetooth;
    /**
     * Selects the branch of recibirMensajeProtocolo that reads incoming replies: 1 pairing
     * handshake, 2 and 8 initial configuration, 3 reconnect check, 4 single commands, 5 key
     * change, 6 relay through the key text, 7 battery-driven state.
     */
    private int secuenciaProtocolo;
    /**
     * Last command sent, except that a KEEPLIVE to a unit of API 1.5 or later leaves it unchanged;
     * a bare "OK" reply is taken to answer this command.
     */
    private String comandoActual = "";
    /**
     * Text after the last '@' received, kept until a later chunk completes that reply.
     */
    private String ultimaRespuestaDispositivo = "";
    /**
     * True between determinaComunicacionProtocolo(true, ...) and (false, ...); EnviarKeepAlive
     * sends nothing while it is set, so a keepalive does not replace the running sequence.
     */
    private boolean comunicacionEnProceso = false;
    /**
     * Carries a value from a command method to the step that handles its reply: the new key, the
     * requested operator state, or "V"/"E" to tell EliminarVinculo from EliminarDispositivo.
     */
    private String valorEnviadotmp;
    /**
     * "B" or "N", set by setEstadoEquipoXBateria; sequence 7 uses it to choose how the saved
     * previous state is updated.
     */
    private String valorEnviado2Tmp;

    /**
     * Unit-format MACs still to delete during sequence 5; posicionActualListaVinculadostmp points
     * at the next one to send.
     */
    private ArrayList<String> listaVinculadostmp;
    private int posicionActualListaVinculadostmp;
    /**
     * Only the constructors assign these two, each setting one and nulling the other, and every
     * callback is routed by which one is set.
     */
    private ServiciosOperador servicioBusqueda;
    private ServicioEmparejar servicioEmparejar;

    private String ultimoMensajeError;
    /**
     * The unit's database record. Many methods reload it with actualizarDispositivo before
     * changing it, so edits start from the stored values.
     */
    private Dispositivo bdDevice;
    /**
     * Pending outgoing connect thread; ConexionManual sets it and the thread clears it once its
     * socket is connected.
     */
    private HiloCliente hiloCliente;
    /**
     * Current link thread. It is volatile because the socket threads and the handler thread read
     * and replace it; HiloConexion.cancelarConexion compares itself against it.
     */
    private volatile HiloConexion conexionProtocolo;

    /**
     * Period of the keepalive timer, which runs only for units with API below 1.5.
     */
    public static final long BT_TIEMPO_KEEPLIVE = 20000L;
    /**
     * Time a started sequence may wait for its final reply before timerOut drops the link.
     */
    public static final long BT_TIME_OUT = 15000;
    /**
     * Length of a DATE reply that carries a lock flag: the 13 key characters built by
     * getTextoClaveSMS plus one flag character.
     */
    public static final int BT_LONGITUD_GETDATE = 14;
    /**
     * Only the first ten characters of a received key are stored.
     */
    public static final int BT_LONGITUD_CLAVE_SMS = 10;
    public static final long BT_LONGITUD_MAXIMA = 20L;

    // Mensajes de estados para Handler
    public static final int MSG_CAMBIO_ESTADO = 10;
    public static final int MSG_LEER = 11;

    public static final int ESTADO_BT_NOCONECTADO = 0;
    public static final int ESTADO_BT_CONECTADO = 1;
    public static final int ESTADO_BT_REALIZANDO_CONEXION = 2;

    /**
     * A DATE reply whose first ten characters equal this value makes sequence 1 clear the stored
     * key and ask for a new one.
     */
    public static final String CAMBIO_CLAVE = "**********";
    public static final String BT_CLAVE_NOVALIDA = "1234567";
    /**
     * Flag characters written at index 13 of the key text: B when eventoRemoto is 1, C when estado
     * is false without a remote event (API 1.6 and later only).
     */
    public static final String BT_ID_BLOQUEO_RMT = "B";
    public static final String BT_ID_BLOQUEO_BTN = "C";
    public static final String GETLIST = "LIST";
    public static final String REL_ON = "REL_ON";
    public static final String REL_OFF = "REL_OFF";
    public static final String LISTVACIA = "SIN_MAC";

    public static final String TYPE = "TYPE";
    public static final String VERSION = "VERSION";

    /**
     * Commands sent to the unit. Replies are matched against the bare words TYPE, VERSION, DATE,
     * LIST, REL_ON and REL_OFF above, or against a plain OK.
     */
    public static final String BLUE_TIPO_DISPOSITIVO = "BLUE TYPE";
    public static final String BLUE_VERSION = "BLUE VERSION";
    public static final String ENCENDER = "BLUE REL_ON";
    public static final String APAGAR = "BLUE REL_OFF";
    public static final String CLAVE = "BLUE PASSWORD";
    public static final String CLAVESMS = "DATE";
    public static final String GET_CLAVESMS = "BLUE DATE_GET";
    public static final String SET_CLAVESMS = "BLUE DATE_SET";
    public static final String REGISTRO_MAC = "BLUE MAC";
    public static final String DELETE = "BLUE DELETE";
    public static final String ESTADO_EQUIPO = "BLUE ESTADO";
    public static final String EMPAREJADOS = "BLUE READ_LIST";
    public static final String KEEPLIVE = "BLUE VIDA";
    public static final String ESTADO_ACTUAL = "BLUE EST_ACT";


    /**
     * Input to setEstadoEquipoXBateria; only a change between these values, judged against the
     * saved previous state, sends a command.
     */
    public enum EstadoBateria {
        Bajo,
        Normal;
    }

    /**
     * Converts "AA:BB:CC:DD:EE:FF" into "AABB,CC,DDEEFF", the form used by REGISTRO_MAC and
     * DELETE. The input needs at least six colon-separated parts, or the array indexing throws.
     */
    public static String MacToFormatoBTHC(String mac) {
        String[] listaMac = mac.split(":");
        String macf = listaMac[0] + listaMac[1];
        macf += ",";
        macf += listaMac[2];
        macf += ",";
        macf += listaMac[3] + listaMac[4] + listaMac[5];
        return macf;
    }

    /**
     * Pairing mode: callbacks go to servicioEmparejar, and a new link starts with the sequence 1
     * handshake.
     */
    public ProtocoloBlueKey(ServicioEmparejar servicio, Context contexto) {
        context = contexto;
        bAdapter = BluetoothAdapter.getDefaultAdapter();
        servicioBusqueda = null;
        servicioEmparejar = servicio;
        emparejamientoInicial = true;
    }

    /**
     * Normal mode: callbacks go to servicioBusqueda, and a new link starts with the sequence 3
     * check.
     */
    public ProtocoloBlueKey(ServiciosOperador servicio, Context contexto) {
        context = contexto;
        bAdapter = BluetoothAdapter.getDefaultAdapter();
        servicioBusqueda = servicio;
        servicioEmparejar = null;
        emparejamientoInicial = false;
    }

    /**
     * Reloads the record first, so the new description is saved onto the stored values rather than
     * the in-memory copy; bdDevice must already be set. Nothing is sent to the unit, and the
     * result is always true.
     */
    public boolean Renombrar(String nombre) {
        ultimoMensajeError = "";
        bdDevice = actualizarDispositivo(bdDevice.getMac());
        bdDevice.setDescripcion(nombre);
        salvarEstadoDispositivo(false, true);
        return true;
    }

    /**
     * Builds the 14-character DATE_SET text: the stored key cut or space-padded to 13 characters,
     * then one flag. Example: key "12345" with eventoRemoto 1 gives "12345", eight spaces, then
     * "B".
     */
    private String getTextoClaveSMS() {
        String claveSMSBloqueo = "";
        if (bdDevice.getClavesms().length() > 13) {
            claveSMSBloqueo = bdDevice.getClavesms().substring(0, 13);
        } else {
            claveSMSBloqueo = bdDevice.getClavesms();
        }
        while (claveSMSBloqueo.length() < 13) {
            claveSMSBloqueo += " ";
        }

        // A remote event takes priority over the C flag, and C is written only for API 1.6 or
        // later; otherwise the flag is a space.
        if (bdDevice.getEventoRemoto() == 1) {
            claveSMSBloqueo += BT_ID_BLOQUEO_RMT;
        } else {
            if (!bdDevice.getEstado() && bdDevice.getVersionAPI() >= 1.6) {
                claveSMSBloqueo += BT_ID_BLOQUEO_BTN;
            } else {
                claveSMSBloqueo += " ";
            }
        }
        return claveSMSBloqueo;
    }

    /**
     * The key goes onto the record before sending because getTextoClaveSMS reads it from there;
     * sequence 4 saves the record when the unit answers OK to SET_CLAVESMS.
     */
    public boolean FijarClaveSMS(String valor) {
        ultimoMensajeError = "";
        bdDevice.setClavesms(valor);
        determinaComunicacionProtocolo(true, 4);
        return enviarComandoMicro(SET_CLAVESMS, getTextoClaveSMS());
    }

    /**
     * Starts sequence 5. After OK to CLAVE the key is stored on the record, the pairing list is
     * requested, and the listed entries other than this phone are deleted one at a time.
     */
    public boolean CambiarClave(String valor) {
        ultimoMensajeError = "";
        determinaComunicacionProtocolo(true, 5);
        valorEnviadotmp = valor;
        return enviarComandoMicro(CLAVE, valor);
    }

    /**
     * Sequence 4 parses valorEnviadotmp back to an integer and stores it as the operator state
     * once the unit answers OK.
     */
    public boolean setFijarEstadoEquipo(int valor) {
        ultimoMensajeError = "";
        determinaComunicacionProtocolo(true, 4);
        valorEnviadotmp = String.valueOf(valor).trim();
        return enviarComandoMicro(ESTADO_EQUIPO, valorEnviadotmp);
    }

    /**
     * Value 0 maps to ENCENDER and estado false, any other value to APAGAR and estado true. From
     * API 1.6 the record takes the state before sending and the flag in the key text carries it;
     * below 1.6 sequence 4 sets estado only after the OK.
     */
    public boolean FijarEstadoControlEncendido(int valor) {
        ultimoMensajeError = "";
        String comando = APAGAR;
        if (valor == 0) {
            comando = ENCENDER;
        }
        boolean enviado;
        determinaComunicacionProtocolo(true, 4);
        if (bdDevice.getVersionAPI() >= 1.6) {
            comando = SET_CLAVESMS;
            if (valor == 0) {
                bdDevice.setEstado(false);
            } else {
                bdDevice.setEstado(true);
            }
            enviado = enviarComandoMicro(comando, getTextoClaveSMS());
        } else {
            enviado = enviarComandoMicro(comando, "");
        }
        return enviado;
    }

    /**
     * Sequence 4 forwards the LIST reply, with the unit's MAC, to
     * servicioBusqueda.EnviarListadoDispositivos.
     */
    public boolean getListadoVinculados() {
        ultimoMensajeError = "";
        determinaComunicacionProtocolo(true, 4);
        return enviarComandoMicro(EMPAREJADOS, "");
    }

    /**
     * Sends only when no sequence is running. It starts sequence 4, so the 15-second timeout also
     * applies to the keepalive.
     */
    public void EnviarKeepAlive() {
        if (!comunicacionEnProceso) {
            ultimoMensajeError = "";
            determinaComunicacionProtocolo(true, 4);
            enviarComandoMicro(KEEPLIVE, "");
        }
    }

    /**
     * Both delete variants send the same DELETE command and differ only in the marker left in
     * valorEnviadotmp: on OK, "E" also inactivates the record and disconnects, while "V" only
     * saves.
     */
    public boolean EliminarVinculo(String mac) {
        ultimoMensajeError = "";
        valorEnviadotmp = "V"; // Vinculo
        determinaComunicacionProtocolo(true, 4);
        return enviarComandoMicro(DELETE, MacToFormatoBTHC(mac));
    }

    public boolean EliminarDispositivo(String mac) {
        ultimoMensajeError = "";
        valorEnviadotmp = "E"; // Eliminar
        determinaComunicacionProtocolo(true, 4);
        return enviarComandoMicro(DELETE, MacToFormatoBTHC(mac));
    }

    /**
     * Inverse of MacToFormatoBTHC: it skips the commas at indexes 4 and 7, so "AABB,CC,DDEEFF"
     * becomes "AA:BB:CC:DD:EE:FF". Input shorter than 14 characters yields an empty string.
     */
    public static String FormatoBTHCToMac(String formato) {
        String mac = "";
        if (formato.length() >= 14) {
            mac = formato.substring(0, 2) + ":";
            mac += formato.substring(2, 4) + ":";
            mac += formato.substring(5, 7) + ":";
            mac += formato.substring(8, 10) + ":";
            mac += formato.substring(10, 12) + ":";
            mac += formato.substring(12, 14);
        }

        return mac;

    }

    public String getUltimoMensajeError() {
        return ultimoMensajeError;
    }

    /**
     * Loads the stored record by MAC, then retries with the octets reversed, e.g.
     * "AA:BB:CC:DD:EE:FF" and then "FF:EE:DD:CC:BB:AA". Returns null when neither is found or the
     * database access throws.
     */
    private Dispositivo actualizarDispositivo(String mac) {
        String[] lstMac = mac.split(":");
        String macInvertida = "";

        for (int i = lstMac.length - 1; i >= 0; i--) {
            if (i != 0) {
                macInvertida += lstMac[i] + ":";
            } else {
                macInvertida += lstMac[i];
            }
        }

        Dispositivo dsp = null;
        SQLiteDatabase db = null;
        try {
            BDFT helper = new BDFT(context, BDFT.DB_NAME, null, BDFT.v_db);
            db = helper.getReadableDatabase();
            if (db != null) {
                dsp = Dispositivo.getDispositivo(db, mac);
                if (dsp == null) {
                    // Revisa con la MAC invertida por si en dado caso fue guardada asi
                    dsp = Dispositivo.getDispositivo(db, macInvertida);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "actualizarDispositivo", ex);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return dsp;
    }

    /**
     * An empty key runs sequence 8, which sends only the key text and this phone's MAC. Otherwise
     * sequence 2 also sends CLAVE with the given key and ESTADO_EQUIPO 2. Nothing is sent and
     * false is returned when the link is down.
     */
    public boolean SalvarConfiguracionInicial(String clave) {
        boolean resultado = false;
        if (!Conectado()) {
            resultado = false;
        } else {
            if (clave.isEmpty()) {
                determinaComunicacionProtocolo(true, 8);
                resultado = enviarComandoMicro(SET_CLAVESMS, getTextoClaveSMS());

            } else {
                valorEnviadotmp = clave;
                determinaComunicacionProtocolo(true, 2);
                resultado = enviarComandoMicro(SET_CLAVESMS, getTextoClaveSMS());
            }
        }

        return resultado;
    }

    /**
     * Takes a socket that is already connected. bdDevice is replaced by the stored record for the
     * socket's device, or null.
     */
    public boolean IniciarConexionDatos(BluetoothSocket socket, BluetoothDevice dsp) {
        boolean resultado = false;
        bdDevice = null;

        dispositivo = dsp;

        String macBusqueda = dispositivo.getAddress();
        bdDevice = actualizarDispositivo(macBusqueda);
        if (bdDevice != null) {
            // A record in registration state "INA" is refused, as in ConexionManual. The old link
            // is cancelled while conexionProtocolo still points to it, so that link can post its
            // own disconnect before the new one is installed.
            if (!bdDevice.getEstadoRegistro().equals("INA")) {
                if (conexionProtocolo != null) {
                    conexionProtocolo.cancelarConexion();
                }
                conexionProtocolo = new HiloConexion(socket);
                conexionProtocolo.start();
                resultado = true;
            }
        }

        return resultado;
    }

    /**
     * Replaces bdDevice whether or not a record is found; it becomes null when none is.
     */
    public boolean ActualizarDispositivoXMac(String mac) {
        bdDevice = actualizarDispositivo(mac);
        return bdDevice != null;
    }

    /**
     * Returns true once HiloCliente is started; the outcome arrives later as a MSG_CAMBIO_ESTADO.
     * Returns false when already connected, when a non-initial MAC has no record or is "INA", or
     * when Bluetooth is missing or off, and sets ultimoMensajeError in the last two cases.
     */
    public boolean ConexionManual(String mac, boolean conexionInicial) {
        boolean resultado = false;
        ultimoMensajeError = "";
        if (!Conectado()) {
            bdDevice = null;
            if (!conexionInicial) {
                bdDevice = actualizarDispositivo(mac);
                if (bdDevice == null) {
                    return resultado;
                } else {
                    if (bdDevice.getEstadoRegistro().equals("INA")) {
                        return resultado;
                    }
                }
            } else {
                // A first pairing has no stored record yet, so a new one is built from the MAC.
                bdDevice = new Dispositivo(mac, Dispositivo.Adaptador.BlueTooth);
            }
            emparejamientoInicial = conexionInicial;

            if (bAdapter == null) {
                ultimoMensajeError = "Sin BlueTooth en el equipo";
            } else if (!bAdapter.isEnabled()) {
                ultimoMensajeError = "BlueTooth no Activo";
            } else {
                estadoconexionbluetooth = ESTADO_BT_NOCONECTADO;
                dispositivo = bAdapter.getRemoteDevice(mac);
                hiloCliente = new HiloCliente(dispositivo);
                hiloCliente.start();
                resultado = true;
            }
        }
        return resultado;
    }

    /**
     * Repeats every BT_TIEMPO_KEEPLIVE ms by restarting itself from onFinish while the link is up.
     * It is started only after the VERSION reply of a unit with API below 1.5.
     */
    private CountDownTimer timerkeepalive = new CountDownTimer(BT_TIEMPO_KEEPLIVE, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {

            if (Conectado()) {
                EnviarKeepAlive();
                timerkeepalive.start();
            }
        }
    };

    /**
     * Armed by every determinaComunicacionProtocolo(true, ...) and cancelled when a sequence ends.
     * If 15 s pass with the link still up, it drops the link and, during pairing, tells
     * servicioEmparejar that the unit did not respond.
     */
    private CountDownTimer timerOut = new CountDownTimer(BT_TIME_OUT, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            if (Conectado()) {
                Log.e(TAG, "Dispositivo no reponde, tiempo agotado proceso:" + secuenciaProtocolo);
                Desconectar();
                if (emparejamientoInicial) {
                    if (servicioEmparejar != null) {
                        servicioEmparejar.NuevoDispositivo(false, "Dispositivo no Responde");
                    }
                }
            }
        }
    };

    /**
     * Value 0 means a remote lock. The record takes the state that the command asks for at once.
     * From API 1.6 on, the lock travels in the SET_CLAVESMS text. Before that, the relay command is
     * sent, and sequence 6 sets the state again, writes the key text and saves when the device
     * answers. True means the command was attempted.
     */
    public boolean FijarEstadoRelevoSMS(int valor) {
        boolean resultado = false;
        ultimoMensajeError = "";
        if (!Conectado()) {
            ultimoMensajeError = "No Conectado";
        } else if (bdDevice == null) {
            ultimoMensajeError = "Dispositivo no asignado";
        } else {
            // Reloading first means the change applies to the stored record; when no record is
            // found, false is returned and the error message is set.
            bdDevice = actualizarDispositivo(bdDevice.getMac());
            if (bdDevice == null) {
                ultimoMensajeError = "Dispositivo no encontrado";
            } else {
                determinaComunicacionProtocolo(true, 6);
                if (bdDevice.getVersionAPI() >= 1.6) {
                    bdDevice.setEstado(true);
                    bdDevice.setEventoRemoto(0);
                    if (valor == 0) {
                        bdDevice.setEstado(false);
                        bdDevice.setEventoRemoto(1);
                    }
                    bdDevice.setFechaCambioEstado();
                    enviarComandoMicro(SET_CLAVESMS, getTextoClaveSMS());
                } else {
                    String comando = APAGAR;
                    bdDevice.setEstado(true);
                    if (valor == 0) {
                        comando = ENCENDER;
                        bdDevice.setEstado(false);
                    }
                    enviarComandoMicro(comando, "");
                }
                resultado = true;
            }
        }
        return resultado;
    }


    /**
     * Runs on disconnect outside pairing. If the reloaded record still shows a local connection or
     * estado true, both are cleared and saved, which also notifies the screen; otherwise the
     * record is only passed to servicioBusqueda. The service is then told the link is down and
     * asked to reopen its Bluetooth server. Any exception is logged and skips the remaining steps.
     */
    private void ajustesDesconexion() {
        try {
            bdDevice = actualizarDispositivo(bdDevice.getMac());
            if (bdDevice.getConectadoLocal() || bdDevice.getEstado()) {
                bdDevice.setEstado(false);
                bdDevice.setConectadoLocal(false);
                salvarEstadoDispositivo(false, true);
            } else {
                servicioBusqueda.ActualizarDatosOperador(bdDevice);
            }

            if (servicioBusqueda != null) {
                servicioBusqueda.CambioEstadoConexion(false);
                servicioBusqueda.activarServidorBluetooth();
            }
        } catch (Exception ex) {
            Log.e(TAG, "ajustesDesconexion", ex);
        }
    }

    /**
     * Only closes the socket. The state change and the handling that follows arrive through
     * HiloConexion.cancelarConexion posting ESTADO_BT_NOCONECTADO to the handler.
     */
    public void Desconectar() {
        ultimoMensajeError = "";
        if (conexionProtocolo != null) {
            if (Conectado()) {
                conexionProtocolo.cancelarConexion();
            }
        }
    }

    /**
     * Uses the looper of the thread that builds this object, so reply parsing and reactions to
     * state changes run one at a time on that thread.
     */
    Handler mIncomingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CAMBIO_ESTADO:
                    switch (msg.arg1) {
                        case ESTADO_BT_CONECTADO:
                            // Verification asks for the key text first (sequence 3), while pairing
                            // asks for the unit type (sequence 1); if that first send fails, the
                            // link is dropped at once.
                            if (!emparejamientoInicial) {
                                determinaComunicacionProtocolo(true, 3); //Propiedades de verificar conexion si no es emparejamiento
                                // como es cliente tambien le corresponde enviar el primer comando.
                                if (!enviarComandoMicro(GET_CLAVESMS, "")) {
                                    Desconectar();
                                }

                            } else {
                                determinaComunicacionProtocolo(true, 1);
                                if (!enviarComandoMicro(BLUE_TIPO_DISPOSITIVO, "")) {
                                    Desconectar();
                                }
                            }
                            bdDevice.setConectadoLocal(true);
                            break;
                        case ESTADO_BT_NOCONECTADO:
                            if (!emparejamientoInicial) {
                                ajustesDesconexion();
                            } else {
                                // The keepalive timer only ran for API below 1.5, so only then is
                                // it cancelled.
                                if (bdDevice.getVersionAPI() < 1.5) {
                                    timerkeepalive.cancel();
                                }
                                if (servicioEmparejar != null) {
                                    servicioEmparejar.NoConectado("CONEXIÓN CERRADA, INTENTA NUEVAMENTE");
                                }
                            }
                            break;
                    }
                    break;
                case MSG_LEER:
                    try {
                        byte[] buffer = (byte[]) msg.obj;
                        int longitud = msg.arg1;
                        // Capped at the 1024-byte buffer size that HiloConexion reads into.
                        if (longitud > 1024) {
                            longitud = 1024;
                        }
                        String mensajeRecibido = new String(buffer, 0, longitud).trim();
                        recibirMensajeProtocolo(mensajeRecibido);
                    } catch (Exception ex) {
                        Log.e(TAG, "Handler", ex);
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Replies end in '@' and may arrive split or batched. Example: a chunk "OK@TY" processes "OK"
     * and keeps "TY", and the next chunk "PE 1@" completes "TYPE 1". Each complete reply marks the
     * record as connected locally, and a KEEPLIVE from the unit is echoed in any sequence.
     */
    private void recibirMensajeProtocolo(String dato) {

        if (dato.contains("@")) {
            String textoRecibido = (ultimaRespuestaDispositivo + dato).trim();
            String[] comandos = textoRecibido.split("@");
            int numeroComandosCompletos;
            // split drops trailing empty strings, so when the text ends in '@' every element is a
            // whole reply; otherwise the last element is the unfinished one and is held back.
            if (textoRecibido.lastIndexOf("@") != textoRecibido.length() - 1) { // Llego sin el fin de linea
                ultimaRespuestaDispositivo = comandos[comandos.length - 1];
                numeroComandosCompletos = comandos.length - 1;
            } else {
                ultimaRespuestaDispositivo = "";
                numeroComandosCompletos = comandos.length;
            }

            for (int i = 0; i < numeroComandosCompletos; i++) {

                String comando = comandos[i];

                bdDevice.setConectadoLocal(true);

                if (comando.equalsIgnoreCase("OK")) {

                }

                if (comando.equalsIgnoreCase(KEEPLIVE)) {
                    enviarComandoMicro(KEEPLIVE, "");
                } else {
                    // Secuencia de organizacion para conexion  esto es lo primero la conexion
                    if (secuenciaProtocolo == 1) {
                        if (comando.contains(TYPE)) {
                            String parametro = getParametroComando(TYPE, comando);
                            bdDevice.setTipoDispositivo(parametro);
                            enviarComandoMicro(BLUE_VERSION, "");
                        }

                        if (comando.contains(VERSION)) {
                            String parametro = getParametroComando(VERSION, comando);
                            bdDevice.setVersion(parametro);
                            if (bdDevice.getVersionAPI() < 1.5) {
                                timerkeepalive.start();
                            }
                            enviarComandoMicro(GET_CLAVESMS, "");
                        }

                        if (comando.contains(CLAVESMS)) {
                            String parametro = getParametroComando(CLAVESMS, comando);
                            determinaComunicacionProtocolo(false, 1);
                            // Ten asterisks at the start clear the stored key and ask the pairing
                            // service for a new one; without a pairing service the link is closed.
                            if (parametro.length() >= BT_LONGITUD_CLAVE_SMS && parametro.substring(0, BT_LONGITUD_CLAVE_SMS).equals(CAMBIO_CLAVE)) {
                                //Solicitar Cambio de Clave SMS
                                bdDevice.setClavesms("");
                                if (servicioEmparejar != null) {
                                    servicioEmparejar.SolicitarCambioClave(bdDevice);
                                } else {
                                    Desconectar();
                                }
                            } else {
                                // Keys are kept to their first ten characters, then trimmed,
                                // before the pairing service is told the unit is paired.
                                if (parametro.length() > BT_LONGITUD_CLAVE_SMS) {
                                    parametro = parametro.substring(0, BT_LONGITUD_CLAVE_SMS);
                                }
                                parametro = parametro.trim();
                                bdDevice.setClavesms(parametro);

                                if (servicioEmparejar != null) {
                                    servicioEmparejar.Emparejado(bdDevice);
                                } else {
                                    Desconectar();
                                }
                            }
                        }
                    } else if (secuenciaProtocolo == 2) {

                        // Each OK advances one step, chosen by the command it answers:
                        // SET_CLAVESMS, then REGISTRO_MAC with this phone's MAC, then CLAVE with
                        // the key from SalvarConfiguracionInicial, then ESTADO_EQUIPO 2.
                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(SET_CLAVESMS)) {
                            enviarComandoMicro(REGISTRO_MAC, MacToFormatoBTHC(Utils.getMac(bAdapter, context)));
                        } else if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(REGISTRO_MAC)) {
                            enviarComandoMicro(CLAVE, valorEnviadotmp);
                        } else if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(CLAVE)) {
                            enviarComandoMicro(ESTADO_EQUIPO, "2");
                        } else if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(ESTADO_EQUIPO)) {
                            // State 2 is the value just sent with ESTADO_EQUIPO; the key is stored
                            // only after the whole chain has succeeded.
                            bdDevice.setEstadoOperador(2);
                            bdDevice.setClave(valorEnviadotmp);
                            determinaComunicacionProtocolo(false, 2);
                            salvarEstadoDispositivo(false, true);
                        }
                    } else if (secuenciaProtocolo == 8) {
                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(SET_CLAVESMS)) {
                            enviarComandoMicro(REGISTRO_MAC, MacToFormatoBTHC(Utils.getMac(bAdapter, context)));
                        } else if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(REGISTRO_MAC)) {
                            determinaComunicacionProtocolo(false, 8);
                            salvarEstadoDispositivo(false, true);
                        }

                    } else if (secuenciaProtocolo == 3) {
                        if (comando.equalsIgnoreCase("OK")) {
                        }

                        // A DATE reply first resets the record to unlocked with no remote event,
                        // then reads the flag at index 13. Example: "12345        B" gives
                        // eventoRemoto 1, estado false and key "12345". A space flag is removed by
                        // the trim in getParametroComando, so the length check fails and the
                        // record stays unlocked.
                        if (comando.contains(CLAVESMS)) {
                            String parametro = getParametroComando(CLAVESMS, comando);
                            bdDevice.setEstado(true); // Desbloqueado
                            bdDevice.setEventoRemoto(0);
                            if (parametro.length() == BT_LONGITUD_GETDATE) { // Incluye el identificador de bloqueo
                                String idBloqueo = parametro.substring(BT_LONGITUD_CLAVE_SMS + 3, BT_LONGITUD_CLAVE_SMS + 4);
                                if (idBloqueo.equals(BT_ID_BLOQUEO_RMT)) {
                                    bdDevice.setEventoRemoto(1);
                                    bdDevice.setEstado(false);
                                }
                                if (idBloqueo.equals(BT_ID_BLOQUEO_BTN)) {
                                    bdDevice.setEstado(false);
                                }
                            }
                            if (parametro.length() > BT_LONGITUD_CLAVE_SMS) {
                                parametro = parametro.substring(0, BT_LONGITUD_CLAVE_SMS);
                            }
                            parametro = parametro.trim();
                            bdDevice.setClavesms(parametro);
                            enviarComandoMicro(ESTADO_ACTUAL, "");
                        } else if (comando.contains(REL_ON)) {
                            String parametro = getParametroComando(REL_ON, comando);
                            try {
                                bdDevice.setEstadoOperador(Integer.parseInt(parametro));

                            } catch (Exception ex) {
                                Log.e(TAG, "procesarComando", ex);
                            }
                            if (bdDevice.getVersionAPI() < 1.6) {// Encendido
                                bdDevice.setEstado(false);
                            }
                            bdDevice.setFechaCambioEstado();

                            enviarComandoMicro(REGISTRO_MAC, MacToFormatoBTHC(Utils.getMac(bAdapter, context)));

                        } else if (comando.contains(REL_OFF)) {
                            String parametro = getParametroComando(REL_OFF, comando);
                            try {
                                bdDevice.setEstadoOperador(Integer.parseInt(parametro));
                            } catch (Exception ex) {
                                Log.e(TAG, "procesarComando", ex);
                            }
                            if (bdDevice.getVersionAPI() < 1.6) {// Apagado
                                bdDevice.setEstado(true);
                            }
                            bdDevice.setFechaCambioEstado();
                            enviarComandoMicro(REGISTRO_MAC, MacToFormatoBTHC(Utils.getMac(bAdapter, context)));
                        } else if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(REGISTRO_MAC)) {
                            determinaComunicacionProtocolo(false, 3);
                            bdDevice.setConectadoLocal(true);
                            salvarEstadoDispositivo(false, true);
                            notificarMantenimientosDispositivos();
                            servicioBusqueda.CambioEstadoConexion(true);
                        }

                    } else if (secuenciaProtocolo == 4) {
                        // Single-command replies: each matched OK ends the sequence. Relay OKs
                        // store the state that the command implies, ENCENDER giving estado false
                        // and APAGAR estado true.
                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(ENCENDER)) {
                            bdDevice.setEstado(false);
                            bdDevice.setFechaCambioEstado();
                            determinaComunicacionProtocolo(false, 4);
                            salvarEstadoDispositivo(false, true);
                        }

                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(APAGAR)) {
                            bdDevice.setEstado(true);
                            bdDevice.setFechaCambioEstado();
                            determinaComunicacionProtocolo(false, 4);
                            salvarEstadoDispositivo(false, true);
                        }

                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(ESTADO_EQUIPO)) {
                            bdDevice.setEstadoOperador(Integer.valueOf(valorEnviadotmp));
                            determinaComunicacionProtocolo(false, 4);
                            salvarEstadoDispositivo(false, true);
                        }

                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(DELETE)) {
                            determinaComunicacionProtocolo(false, 4);
                            if (valorEnviadotmp.equalsIgnoreCase("E")) {
                                bdDevice.Inactivar();
                                Desconectar();
                            }
                            salvarEstadoDispositivo(false, true);
                            servicioBusqueda.DispositivoEliminado();
                        }

                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(SET_CLAVESMS)) {
                            determinaComunicacionProtocolo(false, 4);
                            salvarEstadoDispositivo(false, true);
                        }

                        // A LIST reply ends the sequence without saving, and its raw text goes to
                        // servicioBusqueda.
                        if (comando.contains(GETLIST)) {
                            determinaComunicacionProtocolo(false, 4);
                            String parametro = getParametroComando(GETLIST, comando);
                            servicioBusqueda.EnviarListadoDispositivos(bdDevice.getMac(), parametro);
                        }

                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(KEEPLIVE)) {
                            determinaComunicacionProtocolo(false, 4);
                        }

                    } else if (secuenciaProtocolo == 5) {
                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(CLAVE)) {
                            bdDevice.setClave(valorEnviadotmp);
                            enviarComandoMicro(EMPAREJADOS, "");
                        } else if (comando.contains(GETLIST)) {
                            // The empty-list marker is removed and the rest is split on ';'.
                            // Entries that decode to this phone's MAC are left off, so the phone's
                            // own entry is never deleted.
                            String parametro = getParametroComando(GETLIST, comando).replace(LISTVACIA, "");
                            String[] lista = parametro.split(";");
                            listaVinculadostmp = new ArrayList<>();
                            for (String fmmac : lista) {
                                if (!fmmac.isEmpty() && !FormatoBTHCToMac(fmmac).equals(Utils.getMac(bAdapter, context))) {
                                    listaVinculadostmp.add(fmmac);
                                }
                            }
                            posicionActualListaVinculadostmp = 0;
                            if (listaVinculadostmp.size() > 0) {
                                // The post-increment leaves the index on the next entry; each
                                // DELETE OK sends the following entry until the list is used up,
                                // then the record is saved.
                                enviarComandoMicro(DELETE, listaVinculadostmp.get(posicionActualListaVinculadostmp++));
                            } else {
                                determinaComunicacionProtocolo(false, 5);
                                salvarEstadoDispositivo(false, true);
                            }
                        } else if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(DELETE)) {
                            if (posicionActualListaVinculadostmp < listaVinculadostmp.size()) {
                                enviarComandoMicro(DELETE, listaVinculadostmp.get(posicionActualListaVinculadostmp++));
                            } else {
                                determinaComunicacionProtocolo(false, 5);
                                salvarEstadoDispositivo(false, true);
                            }
                        }
                    } else if (secuenciaProtocolo == 6) {
                        // Below API 1.6 the relay OK sets estado and eventoRemoto, then sends the
                        // key text so the unit also stores the flag. The OK to that SET_CLAVESMS
                        // ends the sequence and saves. From API 1.6 the first command is already
                        // SET_CLAVESMS.
                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(ENCENDER)) {
                            bdDevice.setEstado(false);
                            bdDevice.setFechaCambioEstado();
                            bdDevice.setEventoRemoto(1);
                            enviarComandoMicro(SET_CLAVESMS, getTextoClaveSMS());
                        } else if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(APAGAR)) {
                            bdDevice.setEstado(true);
                            bdDevice.setFechaCambioEstado();
                            bdDevice.setEventoRemoto(0);
                            enviarComandoMicro(SET_CLAVESMS, getTextoClaveSMS());
                        } else if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(SET_CLAVESMS)) {
                            determinaComunicacionProtocolo(false, 6);
                            salvarEstadoDispositivo(false, true);
                        }
                    } else if (secuenciaProtocolo == 7) {
                        // On OK, setBResetEstadoAnterior (for "N") or setBestadoAnterior
                        // (otherwise) is called before setEstadoOperador stores the value that was
                        // sent.
                        if (comando.equalsIgnoreCase("OK") && comandoActual.equalsIgnoreCase(ESTADO_EQUIPO)) {
                            if (valorEnviado2Tmp.equalsIgnoreCase("N")) {
                                bdDevice.setBResetEstadoAnterior();
                            } else {
                                bdDevice.setBestadoAnterior();
                            }
                            bdDevice.setEstadoOperador(Integer.valueOf(valorEnviadotmp));
                            bdDevice.setFechaCambioEstado();
                            determinaComunicacionProtocolo(false, 7);
                            salvarEstadoDispositivo(false, true);
                        }
                    }
                }
            }

        } else {
            // No '@' yet, so the chunk is only appended to the pending text.
            ultimaRespuestaDispositivo += dato;
        }
    }

    /**
     * Sends "command parameter", or the bare command when the parameter is empty, with no
     * terminator added. True means the link was up when sending, not that the write succeeded.
     */
    private synchronized boolean enviarComandoMicro(String comando, String parametro) {
        boolean resultado = true;
        // Leaving comandoActual unchanged means a keepalive echoed during a sequence does not stop
        // that sequence's pending OK from matching.
        if (!comando.equalsIgnoreCase(KEEPLIVE) || bdDevice.getVersionAPI() < 1.5) {
            comandoActual = comando;
        }
        if (estadoconexionbluetooth == ESTADO_BT_CONECTADO && conexionProtocolo != null) {
            String textoenviar = "";
            if (parametro.length() > 0) {
                textoenviar = comando + " " + parametro;
            } else {
                textoenviar = comando;
            }
            conexionProtocolo.escribir(textoenviar);


        } else {
            resultado = false;
        }
        return resultado;
    }

    /**
     * Stores the position as "lat,lon" after AjustesDatos.getDecimal(5, ...) on each coordinate.
     * When the record asks for plate-restriction notices, it finds the city, skips holidays, and
     * notifies with id 1 if today restricts the record's plate. The record is then saved without
     * screen notification, which still queues an upload.
     */
    public void setPosicionActual(Location loc) {
        double latitud = AjustesDatos.getDecimal(5, loc.getLatitude());
        double longitud = AjustesDatos.getDecimal(5, loc.getLongitude());
        bdDevice.setUltimaPosicion(String.valueOf(latitud) + "," + String.valueOf(longitud));

        if (bdDevice.getNotificarResticcionPlaca()) { // Notificar Pico y placa
            SQLiteDatabase db = null;
            try {
                BDFT helper = new BDFT(context, BDFT.DB_NAME, null, BDFT.v_db);
                db = helper.getReadableDatabase();
                Ciudad ciudadLocal = recuperaCiudad(loc, db);

                bdDevice.setCiudadLocal(ciudadLocal);
                if (ciudadLocal != null) {
                    boolean diaFestivo = Festivo.DiaFestivo(db, new Date(), ciudadLocal);
                    if (!diaFestivo) { // NO ES FESTIVO
                        PicoPlaca restriccion = PicoPlaca.picoPlaca(db, ciudadLocal, bdDevice.getTipoAccion());
                        if (restriccion != null) {
                            if (restriccion.restrinccionHoy(bdDevice.getPlaca())) {
                                servicioBusqueda.NotificarLocalmente(1, "Pico y Placa",
                                        "Tienes hoy en: " + ciudadLocal.getDescripcion());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "setPosicionActual", ex);
            } finally {
                try {
                    if (db != null && db.isOpen()) {
                        db.close();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "setPosicionActual - db.Close", ex);
                }
            }
        }
        salvarEstadoDispositivo(false, false);
    }

    /**
     * This returns the first city whose centre is within its radius, or null. The distance in km
     * is multiplied by 1000, so 2.7 km counts as 2700. getRadio is compared in those units.
     */
    private Ciudad recuperaCiudad(Location location, SQLiteDatabase db) {

        Ciudad ciudadLocal = null;

        ArrayList<Ciudad> ciudadeslist = Ciudad.recuperarCiudadesBD(db);
        for (Ciudad ciudad : ciudadeslist) {

            final Location GeoCentro = Extensiones.GetLocationFromString(ciudad.getGeoCentro());
            double distancia = Extensiones.DistanciaKmOrigen(GeoCentro, location);
            distancia *= 1000;
            if (distancia < ciudad.getRadio()) {
                ciudadLocal = ciudad;
                break;
            }
        }
        return ciudadLocal;
    }

    /**
     * Acts only on a change. Low battery with no saved previous state (0) sends the state
     * servicioBusqueda gives for low battery; normal battery with a saved state sends that state
     * back. Any other combination sends nothing.
     */
    public void setEstadoEquipoXBateria(EstadoBateria estadoActual) {
        if (bdDevice.getBestadoAnterior() == 0 && estadoActual == EstadoBateria.Bajo) {
            determinaComunicacionProtocolo(true, 7);
            valorEnviado2Tmp = "B";
            valorEnviadotmp = String.valueOf(servicioBusqueda.getEstadoPorBajaBateria());
            enviarComandoMicro(ESTADO_EQUIPO, valorEnviadotmp);
        } else if (bdDevice.getBestadoAnterior() > 0 && estadoActual == EstadoBateria.Normal) {
            determinaComunicacionProtocolo(true, 7);
            valorEnviado2Tmp = "N";
            valorEnviadotmp = String.valueOf(bdDevice.getBestadoAnterior());
            enviarComandoMicro(ESTADO_EQUIPO, valorEnviadotmp);
        }
    }

    /**
     * Every sequence starts and ends here: starting arms timerOut and ending cancels it, so a
     * sequence that never gets its final reply drops the link after 15 s.
     */
    private synchronized void determinaComunicacionProtocolo(boolean inicia, int secuencia) {
        comunicacionEnProceso = inicia;
        secuenciaProtocolo = secuencia;
        if (comunicacionEnProceso) {
            timerOut.start();
        } else {
            timerOut.cancel();
        }
    }

    /**
     * Writes the record. When notificarPantalla is set, it adds the default maintenance items and
     * reports success to the pairing service, or passes the record to servicioBusqueda. Unless
     * sincronizado is true it starts sincronizarDatosBD, whose success calls back here with true,
     * so each save leads to at most one upload.
     */
    private void salvarEstadoDispositivo(boolean sincronizado, boolean notificarPantalla) {

        SQLiteDatabase db = null;
        try {
            BDFT helper = new BDFT(context, BDFT.DB_NAME, null, BDFT.v_db);
            db = helper.getWritableDatabase();
            if (db != null) {
                bdDevice.Salvar(db, sincronizado);
            }
        } catch (Exception ex) {
            Log.e(TAG, "salvarEstadoDispositivo", ex);
        } finally {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }

        if (notificarPantalla && servicioEmparejar != null) {
            salvarMantenimientosPorDefecto();
            servicioEmparejar.NuevoDispositivo(true, "");
        } else if (notificarPantalla) {
            servicioBusqueda.ActualizarDatosOperador(bdDevice);
        }

        if (!sincronizado) {
            sincronizarDatosBD salvar = new sincronizarDatosBD();
            salvar.execute();
        }
    }

    /**
     * Returns the trimmed text after the first occurrence of comando, or "" when it is absent.
     * Example: ("VERSION", "VERSION 1.6") gives "1.6".
     */
    public static String getParametroComando(String comando, String mensaje) {
        String parametro = "";
        int posicion = mensaje.indexOf(comando);
        if (posicion >= 0) {
            parametro = mensaje.substring(comando.length() + posicion).trim();
        }
        return parametro;
    }

    /**
     * Also clears ultimoMensajeError, so calling it inside a command method erases any earlier
     * error; when the link is down it sets a new message.
     */
    public boolean Conectado() {
        boolean resultado = true;
        ultimoMensajeError = "";
        if (estadoconexionbluetooth != ESTADO_BT_CONECTADO) {
            ultimoMensajeError = "Dispositivos no conectado";
        }
        return estadoconexionbluetooth != ESTADO_BT_CONECTADO ? false : resultado;
    }

    public String getMac() {
        return estadoconexionbluetooth != ESTADO_BT_CONECTADO ? "" : bdDevice != null ? bdDevice.getMac() : "";
    }

    public Dispositivo getBdDevice() {
        return bdDevice;
    }

    /**
     * Called from the socket threads. The new value is stored at once, but the reaction to it, a
     * handshake or disconnect handling, waits until the handler processes the message.
     */
    private synchronized void setEstado(int estado) {
        estadoconexionbluetooth = estado;
        mIncomingHandler.obtainMessage(MSG_CAMBIO_ESTADO, estado, -1).sendToTarget();
    }

    /**
     * Unlike IniciarConexionDatos, this neither checks the record nor cancels a link that already
     * exists.
     */
    public synchronized void realizarConexion(BluetoothSocket socket) {
        conexionProtocolo = new ProtocoloBlueKey.HiloConexion(socket);
        conexionProtocolo.start();
    }


    /**
     * Owns one connected socket: it reads it in a loop and writes commands to it, and closing the
     * socket ends the loop.
     */
    private class HiloConexion extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        /**
         * A failure to get the streams is only logged, and the failing stream stays null.
         */
        public HiloConexion(BluetoothSocket socket) {
            this.socket = socket;
            this.setName(socket.getRemoteDevice().getName() + " [" + socket.getRemoteDevice().getAddress() + "]");
            InputStream tmpInputStream = null;
            OutputStream tmpOutputStream = null;

            try {
                tmpInputStream = socket.getInputStream();
                tmpOutputStream = socket.getOutputStream();

            } catch (IOException e) {
                Log.e(TAG, "HiloConexion(): Error al obtener flujos de E/S", e);
            }
            inputStream = tmpInputStream;
            outputStream = tmpOutputStream;
        }

        @Override
        public void run() {
            // Each read is cloned before posting because the next read reuses the same array while
            // the handler may still be decoding it.
            byte[] buffer = new byte[1024];
            int bytes;
            try {
                setEstado(ESTADO_BT_CONECTADO);
                while (true) {
                    // Blocks until data arrives or the socket is closed.
                    bytes = inputStream.read(buffer);
                    mIncomingHandler.obtainMessage(MSG_LEER, bytes, -1, buffer.clone()).sendToTarget();
                    // While it pauses 500 ms, incoming bytes queue in the socket, so the next read
                    // may return several replies at once; the '@' framing separates them.
                    sleep(500);
                }

            } catch (IOException e) {
                Log.e(TAG, "HiloConexion.run(): Error al realizar la lectura", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reached after any read failure, including the one caused by closing the socket from
            // another thread.
            cancelarConexion();
        }

        /**
         * Encodes with the platform default charset and flushes; an error is logged and returned
         * as false.
         */
        public boolean escribir(String texto) {
            boolean resultado = false;
            try {
                byte[] buffer = texto.getBytes();
                outputStream.write(buffer);
                outputStream.flush();
                resultado = true;
            } catch (IOException e) {
                Log.e(TAG, "HiloConexion.escribir(): Error al realizar la escritura", e);
            } catch (Exception ex) {
                Log.e(TAG, "enviarComando-Exception general", ex);
            }
            return resultado;
        }

        public void cancelarConexion() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "HiloConexion.cerrarConexion(): Error al cerrar la conexion", e);
            }
            // cancelarConexion can run twice, once from the caller and once when run() ends after
            // the close. This guard keeps the second call from posting a second disconnect
            // message, and a link that a newer one has replaced from reporting the newer one as
            // ended.
            if (conexionProtocolo == this && estadoconexionbluetooth != ESTADO_BT_NOCONECTADO) {
                setEstado(ESTADO_BT_NOCONECTADO);
            }
        }
    }


    /**
     * Outgoing connect attempt: on success it passes the socket to realizarConexion, on failure it
     * posts ESTADO_BT_NOCONECTADO.
     */
    private class HiloCliente extends Thread {
        private final BluetoothDevice dispositivo;
        private BluetoothSocket socket;

        public HiloCliente(BluetoothDevice dispositivo) {
            this.dispositivo = dispositivo;
            socket = crearSocketConexion(1);
        }

        /**
         * Method 1 looks up the service record by a fixed UUID; method 2 calls the non-public
         * createRfcommSocket(int) by reflection on channel 1. Any other value, or any exception,
         * gives null.
         */
        private BluetoothSocket crearSocketConexion(int metodo) {
            BluetoothSocket socket;
            try {
                if (metodo == 1) {
                    socket = dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                } else if (metodo == 2) {
                    Class<?>[] paramTypes = new Class<?>[]{int.class};
                    Method m = dispositivo.getClass().getMethod("createRfcommSocket", paramTypes);
                    socket = (BluetoothSocket) m.invoke(dispositivo, 1);
                } else {
                    socket = null;
                }

            } catch (Exception e) {
                Log.e(TAG, "HiloCliente.HiloCliente(): Error al abrir el socket", e);
                socket = null;
            }
            return socket;
        }


        @Override
        public void run() {
            boolean conectadoSocket = false;

            setName("HiloCliente");

            // An ongoing discovery slows down connecting, so it is stopped first.
            if (bAdapter.isDiscovering()) {
                bAdapter.cancelDiscovery();
            }

            try {
                setEstado(ESTADO_BT_REALIZANDO_CONEXION);
                socket.connect();

                conectadoSocket = true;
            } catch (IOException ex) {
                Log.e(TAG, "HiloCliente.run(): socket.connect() 1: Error realizando la conexion", ex);
                // Unless the error text mentions JSR82, the socket is closed and one retry is made
                // with the reflective channel-1 socket.
                if (ex.getMessage().indexOf("JSR82") == -1) {
                    try {
                        Log.w(TAG, "Conectando(2) ...");
                        socket.close();
                        socket = crearSocketConexion(2);
                        socket.connect();
                        conectadoSocket = true;
                    } catch (Exception e1) {
                        Log.e(TAG, "HiloCliente.run(): socket.connect(): Error realizando la conexion", e1);
                    }
                }
            }

            if (conectadoSocket) {
                // Waits one second after connecting before starting the link thread; hiloCliente
                // is cleared under the same lock that realizarConexion takes.
                SystemClock.sleep(1000);
                Log.w(TAG, "Conectado");
                synchronized (ProtocoloBlueKey.this) {
                    hiloCliente = null;
                }
                realizarConexion(socket);
            } else {
                try {
                    if (socket != null) socket.close();
                } catch (IOException ex) {
                    Log.e(TAG, "HiloCliente.run(): socket.close()", ex);
                }
                // Posting NOCONECTADO lets the handler report the failure to whichever service is
                // attached.
                setEstado(ESTADO_BT_NOCONECTADO);
            }
        }
    }

    // Segmento para grabar informacion sucia en el servidor
    private class sincronizarDatosBD extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set in onPreExecute before the background step, which attempts the upload only when a
         * connection was present at that moment.
         */
        boolean coneccionInternet;

        @Override
        protected void onPreExecute() {
            coneccionInternet = ClienteHttp.VerificaConexion(context);
        }

        @Override
        protected Boolean doInBackground(Void... operacion) {
            try {
                if (coneccionInternet) {
                    return sincronizarDispositivoBD(bdDevice);
                }
            } catch (Exception ex) {
                Log.e(TAG, "enviarComandoUsuario", ex);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            // Success saves the record again as synchronized and without screen notification, and
            // that save starts no further upload.
            if (resultado) {
                salvarEstadoDispositivo(true, false);
            }
        }

        /**
         * Posts so 1, ie with this phone's MAC, and de with the record as JSON. Only a response
         * whose "ok" is 1 counts as success; a null response or any exception returns false.
         */
        private boolean sincronizarDispositivoBD(Dispositivo dsp) {
            try {
                JSONObject dato = new JSONObject();
                dato.put("so", 1);
                dato.put("ie", Utils.getMac(bAdapter, context));
                dato.put("de", dsp.getJsonObect());
                JSONObject jo = ClienteHttp.TrasmitirWeb("https://app.servicio.example/operador_web/rest/OWS008", dato);
                if (jo != null) {
                    int respuesta = (int) jo.get("ok");
                    if (respuesta == 1) {
                        return true;
                    }
                }

            } catch (Exception ex) {
                Log.e(TAG, "sincronizarDatosBD", ex);
            }
            return false;
        }
    }

    /**
     * Makes sure the record has active maintenance items with codes SOAT, RVTE and EQCA, compared
     * ignoring case. Each missing one is created with today as due date, a 5-day notice window,
     * estado false and the native flag set. Codes already present are not added again when this
     * runs after a later save.
     */
    private void salvarMantenimientosPorDefecto() {
        SQLiteDatabase db = null;
        try {
            BDFT helper = new BDFT(context, BDFT.DB_NAME, null, BDFT.v_db);
            db = helper.getWritableDatabase();
            if (db != null) {
                boolean estaSoat = false;
                boolean estatecno = false;
                boolean equipocarr = false;
                ArrayList<Mantenimientos> lista = Mantenimientos.listadoActivoPorDispositivo(bdDevice, db);
                for (Mantenimientos man : lista) {
                    if (man.getCodigo().equalsIgnoreCase("SOAT")) {
                        estaSoat = true;
                    }
                    if (man.getCodigo().equalsIgnoreCase("RVTE")) {
                        estatecno = true;
                    }
                    if (man.getCodigo().equalsIgnoreCase("EQCA")) {
                        equipocarr = true;
                    }
                }

                if (!estaSoat){
                    Mantenimientos mantenimientos = new Mantenimientos(bdDevice);
                    mantenimientos.setDescripcion("Seguro Obligatorio - SOAT");
                    mantenimientos.setEstado(false);
                    mantenimientos.setEliminado(false);
                    mantenimientos.setCodigo("SOAT");
                    mantenimientos.setNotificarEndias(5);
                    mantenimientos.setNativo(true);
                    mantenimientos.setFechaVence(new Date());
                    mantenimientos.Salvar(db,false);
                }

                if (!estatecno){
                    Mantenimientos mantenimientos = new Mantenimientos(bdDevice);
                    mantenimientos.setDescripcion("Revisión Tecnomecanica");
                    mantenimientos.setEstado(false);
                    mantenimientos.setEliminado(false);
                    mantenimientos.setCodigo("RVTE");
                    mantenimientos.setNotificarEndias(5);
                    mantenimientos.setFechaVence(new Date());
                    mantenimientos.setNativo(true);
                    mantenimientos.Salvar(db,false);
                }
                if (!equipocarr){
                    Mantenimientos mantenimientos = new Mantenimientos(bdDevice);
                    mantenimientos.setDescripcion("Equipo de Carreteras");
                    mantenimientos.setEstado(false);
                    mantenimientos.setEliminado(false);
                    mantenimientos.setCodigo("EQCA");
                    mantenimientos.setNotificarEndias(5);
                    mantenimientos.setFechaVence(new Date());
                    mantenimientos.setNativo(true);
                    mantenimientos.Salvar(db,false);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "salvarMantenimientosPorDefecto", ex);
        } finally {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }
    }

    /**
     * Shows one local notice per current maintenance item with id ide*100, so each item replaces
     * only its own notice. Example with a 5-day window: 3 days left gives "en 3 días", 1 gives
     * tomorrow, 0 today and a negative count expired, while 7 gives nothing. The today and expired
     * notices ignore the window.
     */
    public void notificarMantenimientosDispositivos(){

        BDFT helper = new BDFT(context, BDFT.DB_NAME, null, BDFT.v_db);
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db != null){
            ArrayList<Mantenimientos> listaMantenimientos = Mantenimientos.listadoVigentesPorDispositivo(bdDevice, db);
            for (Mantenimientos man: listaMantenimientos) {
                if ( man.diasParaVencimiento() > 1 && man.getNotificarEndias() >= man.diasParaVencimiento()) {
                    servicioBusqueda.NotificarLocalmente(man.getIde() * 100, man.getDescripcion(), "Esta próximo a vencer "
                            + " en " + man.diasParaVencimiento() + " días");
                }
                if ( (man.diasParaVencimiento() == 1) && man.getNotificarEndias() >= man.diasParaVencimiento()) {
                    servicioBusqueda.NotificarLocalmente(man.getIde() * 100, man.getDescripcion(), "Se vence mañana ");
                }
                if ( man.diasParaVencimiento() == 0) {
                    servicioBusqueda.NotificarLocalmente(man.getIde() * 100, man.getDescripcion(), "Se vence HOY ");
                }
                if ( man.diasParaVencimiento() < 0 ) {
                    servicioBusqueda.NotificarLocalmente(man.getIde() * 100, man.getDescripcion(), "Se encuentra vencido");
                }
            }
            db.close();
        }
    }

}
