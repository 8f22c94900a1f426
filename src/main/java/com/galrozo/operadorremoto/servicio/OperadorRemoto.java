/*
 * Runs as a long-lived Android service that keeps up to eight Bluetooth links to remote control
 * units, accepts remote commands by SMS or cloud push, and answers with status text and location.
 * A listening thread accepts one incoming RFCOMM connection at a time and hands it to a slot in a
 * fixed pool of ProtocoloBlueKey objects. Those slots call back into this class on connect,
 * disconnect and data changes, which drives sounds, the foreground notification, a keep-alive
 * alarm, location tracking and UI broadcasts. External commands arrive through a single broadcast
 * receiver and run on one worker thread at a time. Their reply recipients collect in a shared list
 * that the location callbacks drain. Reference tables and pending device records are synchronized
 * with a REST backend when connectivity returns or a device disconnects, and the push token is
 * cached in preferences with a version and expiry check.
 */
package com.galrozo.operadorremoto.servicio;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.galrozo.operadorremoto.OperarControl;
import com.galrozo.operadorremoto.R;
import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Ciudad;
import com.galrozo.operadorremoto.objetos.ComandoExterno;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Festivo;
import com.galrozo.operadorremoto.objetos.Mensaje;
import com.galrozo.operadorremoto.objetos.PicoPlaca;
import com.galrozo.operadorremoto.objetos.TablaSincronizar;
import com.galrozo.operadorremoto.objetos.Usuario;
import com.galrozo.utils.AjustesDatos;
import com.galrozo.utils.ClienteHttp;
import com.galrozo.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both implemented interfaces are the channel back from helpers: PosicionActual and every
 * ProtocoloBlueKey slot are built with this instance, so their callbacks land in the public
 * methods below.
 */
public class OperadorRemoto extends Service implements ReportePosicion , ServiciosOperador
{

    /**
     * Holds the id passed to startForeground, so the ongoing notification is always shown and
     * removed under the same id.
     */
    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;
    }

    private static final String TAG = "OperadorRemoto";

    /**
     * When true, debug() writes its messages at debug level; when false they are dropped.
     */
    private static final boolean DEBUG_MODE = true;

    /**
     * Base address of the REST backend; each constant below appends a service code and is passed
     * to ClienteHttp.TrasmitirWeb.
     */
    public static final String URL = "https://app.operador.example/operador_web/";
    public static final String BGJ001 = URL + "rest/BGJ001";
    public static final String BPJ002 = URL + "rest/BPJ002";
    public static final String BPJ004 = URL + "rest/BPJ004";
    public static final String BPJ005 = URL + "rest/BPJ005";
    public static final String BPJ006 = URL + "rest/BPJ006";
    public static final String OWS008 = URL + "rest/OWS008";
    public static final String OWS003 = URL + "rest/OWS003";
    public static final String OWS006 = URL + "rest/OWS006";
    public static final String OWS015 = URL + "rest/OWS015";
    public static final String OWS011 = URL + "rest/OWS011";
    public static final String OWS014 = URL + "rest/OWS014";

    /**
     * Action set on the intent that the foreground notification opens.
     */
    public static String MAIN_ACTION = "com.galrozo.servicio.OperadorRemot.action.main";

    
    /**
     * Number of warning sounds played before a remote power-off is executed, each followed by a
     * pause of TIEMPO_NOTIFICACION_APAGADO milliseconds; with 1 and 10000 the command thread waits
     * 10 seconds.
     */
    public static final int NUMERO_NOTIFICACION_APAGADO = 1;
    public static final int TIEMPO_NOTIFICACION_APAGADO = 10000 ;
    /**
     * Broadcast actions sent to UI listeners: device data changed, device list changed, position
     * refresh, serialized listing and cancelled request.
     */
    public static final String REFRESCAR_DATOS_BT = "OperadorRemoto.Refrescar";
    public static final String REFRESCAR_CONFIG_BT = "OperadorRemoto.RefrescarDevice";
    public static final String REFRESCAR_POSICION = "OperadorRemoto.RefrescarPosicion";
    public static final String REFRESCAR_DISPOSITIVOS = "OperadorRemoto.ActualizarDispositivos";
    public static final String LISTADO_DISPOSITIVOS = "OperadorRemoto.ListadoDispositivos";
    public static final String CANELAR_PETICION = "OperadorRemoto.CancelarPeticion";
    /**
     * Kept between iniciarAlarma and detenerAlarma so the same PendingIntent can be cancelled.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    public static final String ALARMA_TIMER = "com.galrozo.servicio.OperadorRemoto.action.alarma";



    private PosicionActual posicion;

    /**
     * True while the service runs in the foreground; keeps iniciarTareaBackgroud from calling
     * startForeground and starting the alarm a second time.
     */
    private boolean tareaBackground=false;

    /**
     * Current listening thread; activarServidorBluetooth replaces it only once it has finished.
     */
    private HiloServidor hiloServidor = null;
    private BluetoothAdapter bAdapter;
    /**
     * Service name for the RFCOMM listening record created in crearSocketServidor.
     */
    public static final String NOMBRE_SEGURO = "BluetoothServiceSecure";

    private MediaPlayer beepAbierto;
    private MediaPlayer beepCerrado;
    private MediaPlayer beepApagadoAutomatico;
    private Vibrator mVibrador;

    /**
     * Size of the fixed slot pool; a connection for a new MAC fails once all slots hold a MAC.
     */
    public static final int NUMERO_DISPOSITIVOS_SIMULTANEOS =8;
    private ArrayList<ProtocoloBlueKey> conectionesBT;

    /**
     * Last started sync task; a new one starts only when this is null or its tareaEnEjecucion flag
     * is false.
     */
    private sincronizarDatosBD sincronizador=null;

    /**
     * Set when a HiloComandoExterno starts and cleared by comandoExternoEjecutado when it ends, so
     * the SMS and push paths start at most one command thread at a time.
     */
    private boolean comandoExternoEjecucion = false;
    /**
     * Allows one partial-position reply per command: set by HiloComandoExterno and cleared after
     * the first reply in enviarPosicionSMS.
     */
    private boolean enviarposicionsmspush = false;

    /**
     * Updated on each battery broadcast and read through getBateriaBaja.
     */
    private boolean bateriaBaja = false;

    /**
     * Reply recipients for the current command round; SMS senders are kept once per number, cloud
     * commands are always appended, and the list is emptied after the final position is sent.
     */
    private ArrayList<ComandoExterno> listaUsuariosComando=new ArrayList<ComandoExterno>();

    /**
     * Seven days in milliseconds: 1000 * 3600 * 24 * 7 = 604800000, which still fits in an int
     * before widening to long.
     */
    public static final long EXPIRATION_TIME_MS = 1000 * 3600 * 24 * 7;
    /**
     * Preference keys for the cached push token, the app versionCode it was obtained with, and its
     * local expiry time.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_EXPIRATION_TIME = "onServerExpirationTimeMs";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Sender id passed to gcm.register in TareaRegistroGCM.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * gcm and regid are shared by registrarMensajesPush and TareaRegistroGCM; the task creates gcm
     * itself if it is still null.
     */
    private GoogleCloudMessaging gcm=null;
    private String regid=null;

    /**
     * Single receiver for every action registered in onCreate; each branch runs on the main
     * thread, and any exception is logged instead of propagated.
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                String action = intent.getAction();

                switch (action) {
                    // Sent by the repeating alarm set in iniciarAlarma while the service is in the
                    // foreground.
                    case ALARMA_TIMER:
                        // keep-alive periodico para equipos con API anterior a 1.5
                        for (ProtocoloBlueKey ble : conectionesBT) {
                            if (ble.Conectado()) {
                                if (ble.getBdDevice().getVersionAPI() < 1.5) {
                                    ble.EnviarKeepAlive();
                                }
                            }
                        }
                        break;
                    case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:

                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:

                        // The listener follows the adapter state; intermediate states such as
                        // turning on or turning off are ignored.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {

                            case BluetoothAdapter.STATE_ON:
                                activarServidorBluetooth();
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                detenerServidorBluetooth();
                                break;
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        BluetoothDevice deviceClose = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Looked up without inserting, so a disconnect for a MAC that holds no
                        // slot is ignored.
                        ProtocoloBlueKey ble = recuperarDispositivoLista(deviceClose.getAddress());
                        if (ble != null) {
                            ble.Desconectar();
                        }
                        break;
                    case Intent.ACTION_BATTERY_CHANGED:
                        // Missing extras give -1 for both values, so the ratio becomes 1 and the
                        // battery counts as normal.
                        int level = intent.getIntExtra("level", -1);
                        int scale = intent.getIntExtra("scale", -1);

                        // Fraction from 0 to 1 compared with the preference threshold; for example
                        // level 4 of scale 100 gives 0.04, at or under the default 0.05, so the
                        // battery is marked low.
                        float batteryPct = (float) level / (float) scale;

                        ProtocoloBlueKey.EstadoBateria estBateria;
                        if (batteryPct <= getPorcentajeBateria()) {
                            estBateria = ProtocoloBlueKey.EstadoBateria.Bajo;
                            bateriaBaja = true;
                        }
                        else {
                            estBateria = ProtocoloBlueKey.EstadoBateria.Normal;
                            bateriaBaja = false;
                        }
                        // Only slots that are connected at this moment receive the new battery
                        // state.
                        for (ProtocoloBlueKey eqp : conectionesBT) {
                            if (eqp.Conectado()) {
                                eqp.setEstadoEquipoXBateria(estBateria);
                            }
                        }

                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // A sync task with eventoconexionaInternet true refreshes the reference
                        // tables and also uploads pending device records; it is skipped while a
                        // previous task is still running.
                        Boolean coneccionInternet = ClienteHttp.VerificaConexion(context);
                        if (coneccionInternet) {
                            if (sincronizador == null) {
                                sincronizador = new sincronizarDatosBD();
                                sincronizador.eventoconexionaInternet = true;
                                sincronizador.execute();
                            } else if (!sincronizador.tareaEnEjecucion) {
                                sincronizador = new sincronizarDatosBD();
                                sincronizador.eventoconexionaInternet = true;
                                sincronizador.execute();
                            }
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                        break;
                    case Telephony.Sms.Intents.SMS_RECEIVED_ACTION:
                        Bundle bundle = intent.getExtras();
                        // Returns null unless the SMS matches the command format, so other
                        // messages are ignored here.
                        ComandoExterno comandoExterno = procesarSMSEntrante(context, bundle);
                        if (comandoExterno != null) {
                            // While a command thread is running, a new command is not executed;
                            // its sender is still added to the recipient list and receives the
                            // position replies of the running command.
                            if (!comandoExternoEjecucion) {
                                revisarListaNotificacionUsuarioExterno(comandoExterno);
                                HiloComandoExterno ejecutarComando = new HiloComandoExterno(comandoExterno);
                                ejecutarComando.start();
                                // Set on the main thread after the thread starts; the thread
                                // clears it through comandoExternoEjecutado when it finishes.
                                comandoExternoEjecucion = true;
                            } else {
                                revisarListaNotificacionUsuarioExterno(comandoExterno);
                            }
                        }
                        break;
                    case ("com.google.android.c2dm.intent.RECEIVE"):
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        String messageType = gcm.getMessageType(intent);
                        Bundle extras = intent.getExtras();
                        if (!extras.isEmpty()) {
                            // Only ordinary data messages with a non-empty extras bundle reach
                            // accionpush; other message types are dropped.
                            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                                accionpush(extras);
                            }
                        }
                        break;
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG,"BroadcastReceiver",ex);
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onCreate()
    {
        super.onCreate();
        Log.w(TAG,"onCreate");
        try {
            // The pool is filled with eight idle slots up front; RecuperarDispositivoLista assigns
            // them to MACs later, and the list is never grown.
            conectionesBT = new ArrayList<ProtocoloBlueKey>();


            for (int i = 0; i < NUMERO_DISPOSITIVOS_SIMULTANEOS; i++) {
                conectionesBT.add(new ProtocoloBlueKey(this, this));
            }

            IntentFilter iFilterDesconexionSolicitada = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            IntentFilter iFilterDesconectado = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            IntentFilter iFilterConectividad = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            IntentFilter iFilterEstadoBluetooth = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            IntentFilter iFilterNombreLocal = new IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
            IntentFilter iFilterSMS = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            // Highest receiver priority for incoming SMS, so this receiver is placed early among
            // ordered receivers.
            iFilterSMS.setPriority(1000);
            IntentFilter iFilterBattery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            IntentFilter iAlarm = new IntentFilter(ALARMA_TIMER);
            IntentFilter iFilterGCM = new IntentFilter();
            iFilterGCM.addAction("com.google.android.c2dm.intent.RECEIVE");
            // GCM broadcasts are addressed by package category, so the filter matches only
            // messages for this package.
            iFilterGCM.addCategory(getPackageName());

            registerReceiver(bReceiver, iFilterDesconexionSolicitada);
            registerReceiver(bReceiver, iFilterDesconectado);
            registerReceiver(bReceiver, iFilterConectividad);
            registerReceiver(bReceiver, iFilterEstadoBluetooth);
            registerReceiver(bReceiver, iFilterNombreLocal);
            // For the SMS and GCM filters, only broadcasts from senders holding the named
            // permission are delivered.
            registerReceiver(bReceiver, iFilterSMS, "android.permission.BROADCAST_SMS", null);
            registerReceiver(bReceiver, iFilterBattery);
            registerReceiver(bReceiver, iAlarm);
            registerReceiver(bReceiver, iFilterGCM, "com.google.android.c2dm.permission.SEND", null);

            // Players may be null if creation fails; every use below checks for null first.
            beepAbierto = MediaPlayer.create(this, R.raw.seguroabiertovehiculo);
            beepCerrado = MediaPlayer.create(this, R.raw.beepconect);
            beepApagadoAutomatico = MediaPlayer.create(this, R.raw.apagadoremoto);

            posicion = new PosicionActual(this, this.getApplicationContext());
            mVibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Starts listening immediately; if Bluetooth is off, the STATE_ON broadcast starts the
            // listener later.
            activarServidorBluetooth();

        }
        catch(Exception ex)
        {
            Log.e(TAG,"onCreate",ex);
        }
    }

    /**
     * Handles a cloud data message by its short keys: ac selects the action, or names the
     * requester, dp is the device key and ob the text to show. OFFREM starts a power-off command
     * (comando 0) for the device with that key, but only when no command is running; unlike the
     * SMS path, a busy state drops it without queuing the requester. NOTYREM and NOTY only ask the
     * UI to refresh the position and show ob as a notification. A missing ac throws and is logged.
     */
    private void accionpush(Bundle extras) {
        try {

            String accion = extras.getString("ac");
            String origen = extras.getString("or");
            String clavelogica = extras.getString("dp");
            String accionObservacion = extras.getString("ob");

            if (accion.equals("OFFREM")) {
                ComandoExterno comandoExterno = new ComandoExterno(ComandoExterno.OrigenComando.Nube, "", origen);
                comandoExterno.setComando(0);
                comandoExterno.setDispositivoXClave(clavelogica);
                if (!comandoExternoEjecucion) {
                    revisarListaNotificacionUsuarioExterno(comandoExterno);
                    HiloComandoExterno ejecutarComando = new HiloComandoExterno(comandoExterno);
                    ejecutarComando.start();
                    comandoExternoEjecucion = true;
                    // Id 50 is used by both push branches, so a later notification replaces the
                    // earlier one.
                    NotificarLocalmente(50, getString(R.string.notificacion_apagadoremoto), getString(R.string.not_solicitud) + " " + origen);
                }
            }
            else
            if(accion.equals("NOTYREM")||accion.equals("NOTY"))
            {
                sendBroadcast(new Intent(REFRESCAR_POSICION));
                NotificarLocalmente(50,getString(R.string.notificacion_apagadoremoto),accionObservacion);
            }
        }catch (Exception ex)
        {
            Log.e(TAG,"accionpush",ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        Log.w(TAG, "onStartCommand");
        // START_STICKY lets the system recreate the service after killing it; the intent itself
        // carries nothing used here.
        return START_STICKY;

    }

    /**
     * Stops the listener, unregisters the shared receiver and releases the sound players.
     */
    public void onDestroy()
    {
        Log.i(TAG,"Servicio Detenido");
        if (hiloServidor != null) {
            hiloServidor.cancelarConexion();
        }
        unregisterReceiver(bReceiver);
        if (beepAbierto != null) beepAbierto.release();
        if (beepCerrado != null) beepCerrado.release();
        if (beepApagadoAutomatico != null) beepApagadoAutomatico.release();
        super.onDestroy();
    }

    /**
     * Asks the listener to stop, then polls every 100 ms on the calling thread until its run loop
     * has exited and cleared servidorActivo; does nothing when no listener is active.
     */
    private void detenerServidorBluetooth()
    {
        if(hiloServidor!=null&&hiloServidor.ServidorActivo()) {
            try {
                do {
                    hiloServidor.DetenerServidor();
                    Thread.sleep(100);
                }while(hiloServidor.ServidorActivo());
            } catch (Exception ex) {
                Log.e(TAG,"detenerServidorBluetooth",ex);
            }
        }
    }
    /**
     * Creates a listener thread only if the adapter exists and is enabled, and only when there is
     * no thread or the previous one has finished, so repeated calls do not start a second accept
     * loop.
     */
    public void activarServidorBluetooth()
    {
        // Stored in the field so reportarDatosPush and HiloComandoExterno can read the adapter
        // name and address.
        bAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bAdapter == null) {
            Log.e(TAG,"Sin bluetooth en el dispositivo");
        }
        else {
            if (!bAdapter.isEnabled()) {
                Log.e(TAG,"Bluetooth inativo");

            } else {
                if (hiloServidor == null) {
                    hiloServidor = new HiloServidor();
                    hiloServidor.start();
                }
                else
                {
                    if(!hiloServidor.ServidorActivo()) {
                        hiloServidor = new HiloServidor();
                        hiloServidor.start();
                    }
                }

            }

        }
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client that binds gets the same stub; its methods run on binder threads, not on
        // the main thread.
        return mBinder;
    }
    /**
     * Remote interface for the UI: each call finds the slot by MAC and forwards to it, returning
     * false or an empty string when no slot holds that MAC.
     */
    private final IRemoteService.Stub mBinder = new IRemoteService.Stub()
    {
        @Override
        public boolean BTConectar(String mac) throws RemoteException
        {
            boolean resultado=false;

            // Only the manual connect may claim a free slot for an unknown MAC; the other calls
            // look up existing slots only.
            ProtocoloBlueKey ble = RecuperarDispositivoLista(mac,true);
            if (ble != null) {
                    // The listener is stopped first and this call waits for it;
                    // activarServidorBluetooth, reached for example through
                    // CancelarPeticionEnProgreso, starts it again.
                    detenerServidorBluetooth();
                    resultado=ble.ConexionManual(mac,false);
            }
            return resultado;
        }

        @Override
        public boolean BTDesconectar(String mac) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if(ble!=null)
                ble.Desconectar();

            // Always reports success, even when no slot held the MAC.
            return true;
        }
        @Override
        public boolean BTFijarEstado(String mac, int nuevoEstado) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if (ble!=null) {
                return ble.FijarEstadoControlEncendido(nuevoEstado);
            }
            return false;
        }

        @Override
        public boolean BTNombre(String mac, String nombre) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if(ble!=null)
                return ble.Renombrar(nombre);
            return false;
        }

        @Override
        public boolean BTContrasena(String mac, String contrasena) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if(ble!=null)
                return ble.CambiarClave(contrasena);
            return false;
        }

        @Override
        public boolean BTFijarEstadoEquipo(String mac, int estado) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if(ble!=null)
                return ble.setFijarEstadoEquipo(estado);
            return false;
        }

        @Override
        public String BTGetMensajeError(String mac) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);

            if(ble!=null)
                return ble.getUltimoMensajeError();
            else
                return "";
        }

        @Override
        public String  BTDispositivosVinculados(String mac) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if(ble!=null)
                ble.getListadoVinculados();

            return "";
        }

        @Override
        public boolean  BTBorrarVinculo(String mac,String macLista) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if(ble!=null)
            {
                BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bAdapter!=null) {
                    // si la mac es la de este telefono se elimina el dispositivo, si no solo el vinculo
                    if (macLista.equalsIgnoreCase(Utils.getMac(bAdapter, getApplicationContext())))
                        ble.EliminarDispositivo(macLista);
                    else
                        ble.EliminarVinculo(macLista);

                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean BTConectado(String mac) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if(ble!=null)
                return ble.Conectado();
            return false;
        }

        @Override
        public boolean BTSetClaveSMS(String mac,String clave) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            if(ble!=null)
                return ble.FijarClaveSMS(clave);
            return false;
        }
        @Override
        public boolean BTDesbloqueoSMS(String mac) throws RemoteException
        {
            ProtocoloBlueKey ble = recuperarDispositivoLista(mac);
            // Sets the SMS relay state to 1, the same value an ON command passes in
            // identificarEquipos.
            if(ble!=null)
                return ble.FijarEstadoRelevoSMS(1);
            return false;
        }

    };

    private ProtocoloBlueKey recuperarDispositivoLista(String mac)
    {
        return RecuperarDispositivoLista(mac,false);
    }
    /**
     * Finds the slot assigned to the MAC by exact, case-sensitive string comparison. When insertar
     * is set and nothing matches, the first slot whose MAC is empty is bound to this MAC and
     * returned. When all eight slots hold other MACs, the result is null. Example: slots hold A
     * and B and six are empty; asking for C with insertar binds C to the third slot.
     */
    public ProtocoloBlueKey RecuperarDispositivoLista(String mac,boolean insertar)
    {

        for (ProtocoloBlueKey ble:conectionesBT)
        {
            if(ble.getMac().equals(mac))
            {
                return ble;
            }
        }

        if(insertar) {

            // ocupa la primera conexion libre (sin mac asignada)
            for (ProtocoloBlueKey ble : conectionesBT) {
                // An empty MAC marks a free slot; the first one in list order is taken.
                if (ble.getMac().isEmpty()) {
                    ble.ActualizarDispositivoXMac(mac);
                    return ble;
                }
            }
        }
     return null;
    }

    public boolean getBateriaBaja()
    {
        return bateriaBaja;
    }

    /**
     * Reads the ntConexion preference, defaulting to true so sounds play until the user turns them
     * off.
     */
    private boolean getNotificarSonidoConexionDesconexion()
    {
        boolean resultado=true;

        try
        {
            SharedPreferences prefNotificar= PreferenceManager.getDefaultSharedPreferences(this);
            resultado =prefNotificar.getBoolean("ntConexion",true);
        }catch (Exception ex)
        {
            Log.e(TAG,"getNotificarSonidoConexionDesconexion",ex);

        }
        return resultado;
    }

    /**
     * Reads preference bkEst0 with default 2 and returns it unchanged; a preference error also
     * yields 2.
     */
    @Override
    public int getEstadoPorBajaBateria()
    {
        int estado=2;
        try
        {
            SharedPreferences prefBat=PreferenceManager.getDefaultSharedPreferences(this);
            estado=prefBat.getInt("bkEst0",2);
        }catch (Exception ex)
        {
            Log.e(TAG,"getEstadoPorBajaBateria",ex);

        }
        return estado;
    }

    /**
     * Turns the bkEst1 percentage into a fraction: the default 5 gives 0.05, and a stored 15 gives
     * 0.15.
     */
    public float getPorcentajeBateria() {
        float porcentaje = (float) 5/100;
        try {
            SharedPreferences prefBat = PreferenceManager.getDefaultSharedPreferences(this);
            int variablePorcentaje =prefBat.getInt("bkEst1", 5);
            porcentaje =(float) variablePorcentaje/100;
        } catch (Exception ex) {
            Log.e(TAG, "getPorcentajeBateria", ex);

        }
        return porcentaje;
    }
    /**
     * Callback from a slot when its link comes up or goes down. Coming up plays the open sound if
     * enabled, enters the foreground with the keep-alive alarm and registers for push. Going down
     * plays the close sound, leaves the foreground once no slot is connected and refreshes the
     * reference data. Both paths vibrate for one second, then start location tracking, or stop it
     * when every slot is disconnected.
     */
    public void CambioEstadoConexion(boolean estadoConexion)
    {
        try {
            if (estadoConexion) {
                if (beepAbierto != null) {
                    if (getNotificarSonidoConexionDesconexion()) {
                        beepAbierto.setVolume(1.0f, 1.0f);
                        beepAbierto.start();
                    }
                    // Foreground start and push registration sit inside the player null check, so
                    // they run only when the open sound was created.
                    iniciarTareaBackgroud();
                    registrarMensajesPush();
                }
            } else {
                if (beepCerrado != null) {
                    if (getNotificarSonidoConexionDesconexion()) {
                        beepCerrado.setVolume(1.0f, 1.0f);
                        beepCerrado.start();
                    }
                    detenerTareaBackground();
                    actualizaciondatosparametricos();
                }
            }

            mVibrador.vibrate(1000);

            if (estadoConexion) {
                iniciarRastreoXconexion();
            } else {
                validarDetecionRastreo();
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG,"CambioEstadoConexion",ex);
        }
    }

    /**
     * Starts a sync limited to the reference tables (eventoconexionaInternet false, so there is no
     * device upload) when the network is reachable and no previous task is running.
     */
    private void actualizaciondatosparametricos()
    {
        Boolean coneccionInternet =ClienteHttp.VerificaConexion(getApplicationContext());

        if(coneccionInternet) {
            if (sincronizador == null) {
                sincronizador = new sincronizarDatosBD();
                sincronizador.eventoconexionaInternet=false;
                sincronizador.execute();
            } else if (!sincronizador.tareaEnEjecucion) {
                sincronizador = new sincronizarDatosBD();
                sincronizador.eventoconexionaInternet=false;
                sincronizador.execute();
            }
        }
    }

    public void ActualizarDatosOperador(Dispositivo dsp)
    {
        Intent broadcastedIntent = new Intent(REFRESCAR_DATOS_BT);
        broadcastedIntent.putExtra("Dispositivo", dsp);

        sendBroadcast(broadcastedIntent);
    }
    public void DispositivoEliminado()
    {
        sendBroadcast(new Intent(REFRESCAR_DISPOSITIVOS));
    }
    /**
     * Restarts the listener before telling the UI that the request failed with the given message.
     */
    public void CancelarPeticionEnProgreso(String strFalla)
    {
        activarServidorBluetooth();
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(CANELAR_PETICION);
        broadcastedIntent.putExtra("mensaje", strFalla);
        sendBroadcast(broadcastedIntent);
    }
    public void EnviarListadoDispositivos(String equipo,String listadoSerializado)
    {
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(LISTADO_DISPOSITIVOS);
        broadcastedIntent.putExtra("listado", listadoSerializado);
        broadcastedIntent.putExtra("equipo", equipo);
        sendBroadcast(broadcastedIntent);
    }
    /**
     * Builds the position text and sends it to every queued recipient. A partial fix is sent only
     * once per command: sending happens when enviarposicionsmspush is set or for a final fix
     * (accion D), and the flag is then cleared. SMS recipients get a map link plus lines for
     * latitude, longitude, speed, accuracy with provider initial and action letter, and time.
     * Cloud recipients get a reportarDatosPush task with the raw Location, and cierre 1 for a
     * final fix.
     */
    private void enviarPosicionSMS(Location posicionActual,String accion)
    {
        String enlaceMapa="";
        double latitud,longitud,precision;
        double velocidad;

        String mensaje="";

        if(posicionActual!=null)
        {
            latitud = AjustesDatos.getDecimal(4, posicionActual.getLatitude());
            longitud = AjustesDatos.getDecimal(4, posicionActual.getLongitude());
            precision = AjustesDatos.getDecimal(1, posicionActual.getAccuracy());
            // Location speed is in meters per second; multiplying by 3.6 gives km/h, so 10 m/s
            // becomes 36.
            velocidad = AjustesDatos.getDecimal(0, posicionActual.getSpeed() * 3.6);

            enlaceMapa = "http://maps.google.com/maps?f=q&q="+ Double.toString(latitud) + "," + Double.toString(longitud) + "\n";
            mensaje+="Lat: "+ Double.toString(latitud) + "\n";
            mensaje+="Lon: "+ Double.toString(longitud) + "\n";
            mensaje+="Vel: "+ Double.toString(velocidad) +"Km/h\n";
            // First letter of the provider name, for example g for gps, written next to the action
            // letter P or D.
            String proveedor = posicionActual.getProvider().substring(0, 1);
            mensaje+="Pre: "+ Double.toString(precision) + "m[" + proveedor + "," + accion + "]\n";

            // SimpleDateFormat without a locale or time zone uses the device defaults, so the time
            // is local.
            DateFormat df_medium_uk = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date ft = new Date(posicionActual.getTime());
            String fechaGeocerca = df_medium_uk.format(ft);
            mensaje+="Fch: " + fechaGeocerca;

        }
        else
        {
            // Without a location, only the position-not-defined text is sent, with no map link.
            mensaje=getString(R.string.sms_posicionnodefinida);
        }

        int esultimaPosicion = 0;
        String posicionDescripcion=getString(R.string.sms_posicionactual);
        // A final fix switches the push caption to last position and sets cierre to 1.
        if(accion.equals("D"))
        {
            posicionDescripcion=getString(R.string.sms_posicionultima);
            esultimaPosicion = 1;
        }
        String mensajeCompleto=getString(R.string.sms_posicion)+enlaceMapa+mensaje;

        if (enviarposicionsmspush||accion.equals("D")) {
            for (ComandoExterno comando : listaUsuariosComando) {
                if (comando.getOrigen() == ComandoExterno.OrigenComando.SMS)
                    enviarSMS(comando, mensajeCompleto);
                else if (comando.getOrigen() == ComandoExterno.OrigenComando.Nube) {
                    reportarDatosPush rpush = new reportarDatosPush();
                    rpush.cierre = esultimaPosicion;
                    rpush.location = posicionActual;
                    rpush.mensaje = posicionDescripcion;
                    rpush.comando = comando;
                    rpush.execute();
                }
            }
            // After this, later partial fixes for the same command are not sent; a final fix still
            // passes the check above.
            enviarposicionsmspush = false;
        }
    }
    /**
     * Partial fixes are forwarded only while a command's partial reply is pending, as checked in
     * enviarPosicionSMS.
     */
    @Override
    public void MejorPosicionParcial(Location posicionActual)
    {
        try {
            if(posicionActual!=null) {
                enviarPosicionSMS(posicionActual,"P");
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG,"MejorPosicionParcial",ex);
        }
    }
    /**
     * A final fix is stored in every connected slot and sent to all queued recipients; the
     * recipient list is then emptied, so the next command starts a new round.
     */
    @Override
    public void MejorPosicion(Location posicionActual)
    {
        try {
            if(posicionActual!=null) {
                for(ProtocoloBlueKey ble:conectionesBT)
                {
                    if(ble.Conectado()) {
                        ble.setPosicionActual(posicionActual);
                    }
                }

                enviarPosicionSMS(posicionActual, "D");

                listaUsuariosComando.clear();
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG,"MejorPosicion",ex);
        }
    }
    /**
     * Background sync task; tareaEnEjecucion is set in onPreExecute and cleared in onPostExecute,
     * both on the main thread, so callers can tell whether this instance is still running.
     */
    private class sincronizarDatosBD extends AsyncTask<Void,Void,Boolean>
    {
        public boolean tareaEnEjecucion=false;
        public boolean eventoconexionaInternet=true;


        @Override
        protected void onPreExecute()
        {
            tareaEnEjecucion=true;
        }

        @Override
        protected Boolean doInBackground(Void... operacion)
        {
            try
            {
                actualizarDatosParametricos();
                if(eventoconexionaInternet){
                    sincronizarDatosBDDestiempo();
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG,"sincronizarDatosBD",ex);
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean resultado)
        {
            tareaEnEjecucion=false;
        }
    }

    /**
     * One-shot task that posts one position reply for a cloud recipient to the backend. The local
     * user is built in onPreExecute on the main thread from the adapter MAC and name, and the
     * network call runs in the background.
     */
    private class reportarDatosPush extends AsyncTask<Void,Void,Boolean>
    {
        public Location location;
        public int cierre;
        public String mensaje;
        public ComandoExterno comando;

        Usuario userLocal;
        @Override
        protected void onPreExecute()
        {

            // Reads the bAdapter field, which activarServidorBluetooth or TareaRegistroGCM sets.
            userLocal =new Usuario(Utils.getMac(bAdapter,getApplicationContext()),bAdapter.getName());
        }

        @Override
        protected Boolean doInBackground(Void... operacion)
        {
            try
            {

                enviarmensajeServidor(userLocal, comando, mensaje, cierre, location);

            }
            catch(Exception ex)
            {
                Log.e(TAG,"reportarDatosPush",ex);
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean resultado)
        {
        }
    }
    public void debug(String metodo, String mensaje)
    {
        if (DEBUG_MODE)
            Log.d(TAG, metodo + ": " + mensaje);
    }

    /**
     * Binds the accepted socket to the slot for the remote MAC, claiming a free slot if needed,
     * and lets that slot start the data exchange. Returns false when the pool is full or the slot
     * rejects the link, and the caller then closes the socket. The method is synchronized on the
     * service, the same lock the listener takes around this call.
     */
    public synchronized boolean realizarConexion(BluetoothSocket socket, BluetoothDevice remoteDev)
    {
        debug("realizarConexion()", "Iniciando conexion");

        ProtocoloBlueKey ble = RecuperarDispositivoLista(remoteDev.getAddress(),true);
        if(ble!=null)
        {
            return ble.IniciarConexionDatos(socket,remoteDev);
        }

        return false;
    }
    /**
     * Accept loop for incoming RFCOMM connections. It listens, accepts one socket and closes the
     * server socket. It ends once a connection is established or a stop is requested; after a
     * rejected connection it listens again. servidorActivo is true from creation until run exits,
     * and both detenerServidorBluetooth and activarServidorBluetooth read it.
     */
    private class HiloServidor extends Thread
    {
        /**
         * The two flags are written by DetenerServidor or cancelarConexion from another thread and
         * read by the run loop.
         */
        private BluetoothServerSocket serverSocket;
        private boolean detenerServidor;
        private boolean servidorActivo;

        public HiloServidor()
        {
            debug("HiloServidor.new()", "Iniciando metodo");
            serverSocket = crearSocketServidor();
        }

        /**
         * Also resets the stop flag and marks the server active each time it is called, including
         * when run recreates the socket. Returns null when opening fails, and run tries again on
         * its next pass.
         */
        private BluetoothServerSocket crearSocketServidor()
        {
            BluetoothServerSocket tmpServerSocket = null;
            detenerServidor =false;
            servidorActivo=true;
            try {
                bAdapter = BluetoothAdapter.getDefaultAdapter();
                // UUID estandar del perfil de puerto serie (SPP)
                tmpServerSocket = bAdapter.listenUsingRfcommWithServiceRecord(NOMBRE_SEGURO,
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                Log.e(TAG, "HiloServidor(): Error al abrir el socket servidor", e);
            }
            return tmpServerSocket;
        }

        @Override
        public void run() {
            setName("HiloServidor");
            BluetoothSocket clientSocket;
            boolean conexionEstablecida = false;

            // Loops until a connection is established or a stop is requested; after a rejected
            // connection the socket is null, so a new server socket is created at the top of the
            // next pass.
            while (!(conexionEstablecida || detenerServidor)) {

                if (serverSocket == null) {
                    serverSocket = crearSocketServidor();
                }

                try {
                    Log.w(TAG, "Servidor Pendiente Conexion");
                    if (serverSocket != null) {
                        servidorActivo = true;
                        // Blocks until a client connects, or until DetenerServidor or
                        // cancelarConexion closes the socket, which ends accept with an
                        // IOException.
                        clientSocket = serverSocket.accept();

                        try {
                            // The server socket is closed right after accepting, so each listening
                            // socket takes one client; a new one is opened if the loop continues.
                            serverSocket.close();
                            serverSocket = null;
                        } catch (Exception ex) {
                            Log.e(TAG, "serverSocket.close() Error cerrando el socket servidor", ex);
                        }
                        if (clientSocket != null) {
                            // Holds the service lock so this hand-off does not interleave with the
                            // other synchronized methods of the service.
                            synchronized (OperadorRemoto.this) {
                                try {
                                    conexionEstablecida = realizarConexion(clientSocket, clientSocket.getRemoteDevice());
                                    // Rejected sockets are closed here, and the loop goes back to
                                    // listening.
                                    if (!conexionEstablecida) {
                                        clientSocket.close();
                                        Log.i(TAG, "dispositivo no registrado o no compatible");
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "serverSocket Error realizando conexion", ex);
                                    try {
                                        clientSocket.close();
                                    } catch (Exception ex1) {
                                        Log.e(TAG, "serverSocket Error realizando conexion", ex1);
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "HiloServidor.run(): Error al aceptar conexiones entrantes", e);
                    // Dropping the socket makes the next pass recreate it, and the half-second
                    // pause spaces out retries after repeated accept errors.
                    serverSocket = null;
                    SystemClock.sleep(500);
                }

            }
            // Cleared only here, so the polling in detenerServidorBluetooth ends only once run has
            // left its loop.
            servidorActivo = false;
            Log.w(TAG, "Servidor Cerrado");
        }

        /**
         * Sets the stop flag and closes the socket, which aborts a blocked accept; the loop then
         * sees the flag and exits.
         */
        public void DetenerServidor()
        {
            detenerServidor=true;
            try
            {
                if(serverSocket!=null) {
                    serverSocket.close();
                    serverSocket=null;
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG,"serverSocket.close() Error cerrando el socket servidor",ex);
            }
        }
        public boolean ServidorActivo()
        {
            return servidorActivo;
        }

        /**
         * Same stop as DetenerServidor but keeps the socket reference; onDestroy calls it.
         */
        public void cancelarConexion()
        {
            debug("HiloServidor.cancelarConexion()", "Iniciando metodo");
            detenerServidor = true;
            try
            {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            }
            catch(IOException e)
            {
                Log.e(TAG, "HiloServidor.cancelarConexion(): Error al cerrar el socket", e);
            }
        }

    }
    /**
     * Builds the reply text for a command, and executes the command when buscandoDispositivo is
     * false. SMS commands match every stored device with that SMS key, and cloud commands match
     * the single device with that key. Each device adds a comma-separated entry. Connected devices
     * report their status, or the relay result with their state or last error, followed by the
     * running or done text. Other devices get the not-found text. The flag is true if any device
     * was connected. Example: X connected and Y not, in a search, gives BRUNKEY: with X connected
     * and running, a comma, then Y not found.
     */
    private Mensaje identificarEquipos(ComandoExterno comando,boolean buscandoDispositivo)
    {
        String mensaje=getString(R.string.sms_noencontrado);

        boolean conectado=false;

        try {
            // The database is opened for reading and closed before any slot is contacted.
            BDFT helper = new BDFT(this, BDFT.DB_NAME, null, BDFT.v_db);
            SQLiteDatabase db = helper.getReadableDatabase();
            ArrayList<Dispositivo> dipositivos;
            if(comando.getOrigen()== ComandoExterno.OrigenComando.SMS) {
                // SMS keys are trimmed and lowercased before the lookup, so #ABC and #abc reach
                // the same devices.
                dipositivos =Dispositivo.getDispositivoXClaveSMS(db,comando.getClaveDispositivo().trim().toLowerCase());
            }
            else {

                Dispositivo dsp =Dispositivo.getDispositivo(db,comando.getClaveDispositivo());
                dipositivos= new ArrayList<Dispositivo>();
                if (dsp != null)
                    dipositivos.add(dsp);
            }
            db.close();

            // With a null device list the default not-found text stays; an empty list also ends as
            // not-found after the loop.
            if(dipositivos!=null)
            {
                mensaje="BRUNKEY:";
                for(int i=0;i<dipositivos.size();i++)
                {
                    boolean dispositivoConectado = false;
                    if(i>0)
                        mensaje+=",";
                    ProtocoloBlueKey ble=recuperarDispositivoLista(dipositivos.get(i).getMac());
                    if (ble != null) {
                        if (ble.Conectado()) {
                            if (buscandoDispositivo) {
                                mensaje += dipositivos.get(i).getDescripcion() + " " + getString(R.string.sms_conectado);
                            }
                            else {
                                // Execution sets the relay through the slot; on success the
                                // device's state message is reported, otherwise the slot's last
                                // error.
                                if (ble.FijarEstadoRelevoSMS(comando.getComando())) {
                                    mensaje+=dipositivos.get(i).getDescripcion()+" ("+ble.getBdDevice().getMensajeEstado()+")";
                                }else {
                                    mensaje+=dipositivos.get(i).getDescripcion()+" ("+ble.getUltimoMensajeError()+")";
                                }
                            }
                            conectado = true;
                            dispositivoConectado = true;
                        }
                        else {
                            mensaje+=dipositivos.get(i).getDescripcion()+" "+getString(R.string.sms_noencontrado);
                        }
                    }
                    else {
                        mensaje+=dipositivos.get(i).getDescripcion()+" "+getString(R.string.sms_noencontrado);
                    }
                    if(dispositivoConectado) {
                        if (buscandoDispositivo) {
                            mensaje += getString(R.string.sms_ejecutando);
                        }
                        else {
                            mensaje += getString(R.string.sms_ejecutada);
                        }
                    }

                }
                if(dipositivos.size()==0)
                    mensaje=getString(R.string.sms_noencontrado);
            }
        }catch (Exception ex)
        {
            Log.e(TAG,"identificarEquipo",ex);
        }

        return new Mensaje(conectado,mensaje);
    }
    /**
     * Parses an incoming SMS broadcast into a command, decoding each PDU separately. A body
     * qualifies when it has at least five characters, starts with #, and splits on commas into
     * exactly two parts with a non-empty key. The second part, compared without regard to case,
     * must be OFF (comando 0) or ON (comando 1). Example: #Car1, off gives key Car1 and comando 0,
     * while #Car1,on,x has three parts and is ignored. The first matching PDU wins, and the sender
     * number is passed as both string arguments of ComandoExterno.
     */
    private  ComandoExterno procesarSMSEntrante(Context context, Bundle bundle)
    {
        ComandoExterno comandoExterno=null;
        if (bundle != null)
        {
            try
            {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                String phoneNumber;
                String message;

                // formato esperado: "#clave,ON" o "#clave,OFF"
                for (final Object aPdusObj : pdusObj)
                {
                    final SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])aPdusObj);
                    phoneNumber = currentMessage.getDisplayOriginatingAddress();
                    message = currentMessage.getDisplayMessageBody();
                    if (message.length() >= 5) {
                        if (message.substring(0, 1).equals("#")) {
                            final String[] datosEntrantes = message.split(",");
                            if (datosEntrantes.length == 2) {
                                // Every # is removed, not just the leading one, before trimming.
                                final String clave = datosEntrantes[0].replace("#", "").trim();
                                if (!clave.isEmpty()) {
                                    final String comando = datosEntrantes[1].trim().toLowerCase();
                                    if (comando.toUpperCase().equals("OFF")) {
                                        comandoExterno = new ComandoExterno(ComandoExterno.OrigenComando.SMS, phoneNumber, phoneNumber);
                                        comandoExterno.setComando(0);
                                        comandoExterno.setDispositivoXClave(clave);
                                        return comandoExterno;
                                    } else if (comando.toUpperCase().equals("ON")) {
                                        comandoExterno = new ComandoExterno(ComandoExterno.OrigenComando.SMS, phoneNumber, phoneNumber);
                                        comandoExterno.setComando(1);
                                        comandoExterno.setDispositivoXClave(clave);
                                        return comandoExterno;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("SmsReceiver", "Exception smsReceiver" +e);
            }
        }

        return comandoExterno;
    }
    /**
     * Sends the text by SMS to the number held in the command user's MAC field, which
     * procesarSMSEntrante fills with the sender number. Always returns true, and failures are only
     * logged.
     */
    private boolean enviarSMS(ComandoExterno comandoExterno, String mensaje)
    {
        try
        {
            Log.i(TAG,mensaje);
            SmsManager sms=SmsManager.getDefault();
            sms.sendTextMessage(comandoExterno.getUser().getMac(),null,mensaje,null,null );
        }
        catch(Exception ex)
        {
            Log.e(TAG,"enviarSMS",ex);
        }
        return true;
    }
    /**
     * Posts a reply to the OWS015 service as JSON: so is fixed at 1, ie holds the phone's MAC, ac
     * the command code, ob the text and ej the cierre flag. po holds lat,lon and dt holds speed,
     * accuracy with provider initial and time; both are empty without a location. Returns false
     * only when the server answers with er of 1 or more; a null response or an exception still
     * returns true.
     */
    private boolean enviarmensajeServidor(Usuario userLocal, ComandoExterno comandoExterno, String mensaje,int cierre,Location location)
    {
        try
        {
            Log.i(TAG,mensaje);

            JSONObject dato;
            dato = new JSONObject();
            dato.put("so", 1);
            dato.put("ie", userLocal.getMac());
            dato.put("ac",comandoExterno.getComando());
            dato.put("ob",mensaje);
            dato.put("ej",cierre);
            if(location!=null)
            {

                double latitud = AjustesDatos.getDecimal(4, location.getLatitude());
                double longitud = AjustesDatos.getDecimal(4, location.getLongitude());
                double precision = AjustesDatos.getDecimal(1, location.getAccuracy());
                double velocidad = AjustesDatos.getDecimal(0, location.getSpeed() * 3.6);

                String posicionActual = Double.toString(latitud) + "," + Double.toString(longitud);
                dato.put("po", posicionActual);

                String mensajePosicion="";

                mensajePosicion += "Vel: " + Double.toString(velocidad) + "Kmh, ";
                String proveedor = location.getProvider().substring(0, 1);
                mensajePosicion += "Pre: " + Double.toString(precision) + "m[" + proveedor + "], ";

                DateFormat df_medium_uk = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                Date ft = new Date(location.getTime());
                String fechaGeocerca = df_medium_uk.format(ft);
                mensajePosicion += "Fch: " + fechaGeocerca;
                dato.put("dt", mensajePosicion);

            }
            else {
                dato.put("po","");
                dato.put("dt","");
            }

            JSONObject jo = ClienteHttp.TrasmitirWeb(OWS015, dato);
            if (jo != null) {
                int error= (int) jo.get("er");
                if (error >= 1) {
                    return false;
                }
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG,"enviarmensajeServidor",ex);
        }
        return true;
    }
    /**
     * Synchronized, so the flag is written under the service lock from the command thread.
     */
    private synchronized void comandoExternoEjecutado()
    {
        comandoExternoEjecucion=false;
    }
    /**
     * Plays the automatic-off sound only for a false state; true does nothing.
     */
    public void ActivarSonidoComandoExterno(boolean estadoControl)
    {
        try {
            if (!estadoControl) {
                if (beepApagadoAutomatico != null) {
                    beepApagadoAutomatico.setVolume(1.0f, 1.0f);
                    beepApagadoAutomatico.start();
                }
            }
        }catch (Exception ex)
        {
            Log.e(TAG,"ActivarSonidoComandoExterno",ex);
        }
    }
    /**
     * Worker thread for one external command. The constructor runs on the caller's thread: it arms
     * the partial-position reply, starts location retrieval and captures the local user. run then
     * searches for the devices, replies, warns and executes, and finally clears
     * comandoExternoEjecucion even after an exception.
     */
    private class HiloComandoExterno extends Thread{
        private ComandoExterno comandoExterno;
        private boolean recuperandoPosicion;
        private Usuario userLocal;

        public HiloComandoExterno(ComandoExterno _comandoExterno)
        {
            enviarposicionsmspush=true;
            comandoExterno=_comandoExterno;
            // A false result from posicion.start() means no location is expected, so run sends the
            // GPS-not-enabled text instead.
            recuperandoPosicion= posicion.start();

            userLocal =new Usuario(Utils.getMac(bAdapter,getApplicationContext()),bAdapter.getName());
        }
        public void run()
        {
            try {
                Mensaje salida = identificarEquipos(comandoExterno, true);
                if (comandoExterno.getOrigen() == ComandoExterno.OrigenComando.SMS) {
                    // The search result goes out by SMS to SMS senders right away; cloud senders
                    // receive nothing at this stage unless no device was connected.
                    enviarSMS(comandoExterno, salida.getMensaje());
                }
                if (salida.getResultado()) {
                    // Only power-off (comando 0) gets the audible warning and delay before
                    // execution; ON runs straight away.
                    if (comandoExterno.getComando() == 0) {
                        // aviso sonoro antes de ejecutar el apagado
                        for (int i = 0; i < NUMERO_NOTIFICACION_APAGADO; i++) {
                            ActivarSonidoComandoExterno(false);
                            Thread.sleep(TIEMPO_NOTIFICACION_APAGADO);
                        }
                    }
                    Mensaje salidaEjecucion = identificarEquipos(comandoExterno, false);
                    if (comandoExterno.getOrigen() == ComandoExterno.OrigenComando.SMS) {
                        enviarSMS(comandoExterno, salidaEjecucion.getMensaje());
                    }else if(comandoExterno.getOrigen() == ComandoExterno.OrigenComando.Nube)
                    {
                        // Cloud replies to the execution carry cierre 0; the final position reply
                        // and the GPS-not-enabled text carry 1.
                        enviarmensajeServidor(userLocal,comandoExterno,salidaEjecucion.getMensaje(),0,null);
                    }
                    if(!recuperandoPosicion)
                    {
                        if (comandoExterno.getOrigen() == ComandoExterno.OrigenComando.SMS) {
                            enviarSMS(comandoExterno, getString(R.string.gps_posicionnohabilitada));
                        }
                        else if(comandoExterno.getOrigen() == ComandoExterno.OrigenComando.Nube)
                        {
                            enviarmensajeServidor(userLocal,comandoExterno,getString(R.string.gps_posicionnohabilitada),1,null);
                        }
                    }
                } else {
                    // With no connected device, a cloud requester gets the not-found text with
                    // cierre 1; an SMS requester already got it above.
                    if (comandoExterno.getOrigen() == ComandoExterno.OrigenComando.Nube) {
                        enviarmensajeServidor(userLocal, comandoExterno, salida.getMensaje(), 1, null);
                    }
                }
            }
            catch(Exception ex)
            {
                Log.e(TAG,"HiloComandoExterno",ex);
            }
            comandoExternoEjecutado();
        }
    }
    /**
     * Enters the foreground once: starts the keep-alive alarm and shows an ongoing notification
     * that opens OperarControl in a fresh task. Later calls do nothing until
     * detenerTareaBackground resets the flag.
     */
    private void iniciarTareaBackgroud()
    {
        if(!tareaBackground)
        {
            iniciarAlarma();

            Intent notificationIntent = new Intent(this, OperarControl.class);
            notificationIntent.setAction(MAIN_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_icono_status);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.not_titulo))
                    .setTicker(getString(R.string.not_ticker))
                    .setContentText(getString(R.string.not_context))
                    .setSmallIcon(R.drawable.ic_icono_status)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();


            startForeground(NOTIFICATION_ID.FOREGROUND_SERVICE,
                    notification);
            tareaBackground = true;
        }
    }

    /**
     * Leaves the foreground, which removes the notification, and cancels the alarm only when no
     * slot reports itself connected; otherwise nothing changes.
     */
    private void detenerTareaBackground()
    {
        boolean continuar=false;
        for(ProtocoloBlueKey equipo: conectionesBT)
        {
            if(equipo.Conectado())
            {
                continuar=true;
            }
        }
        if(!continuar) {
            tareaBackground = false;
            stopForeground(true);
            detenerAlarma();
        }
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier alarm intent. RTC_WAKEUP with the current time
     * fires the first keep-alive at once and then every ProtocoloBlueKey.BT_TIEMPO_KEEPLIVE
     * milliseconds, waking the device if needed.
     */
    private void iniciarAlarma()
    {
        Intent intent = new Intent(ALARMA_TIMER);

        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        pendingIntent = PendingIntent.getBroadcast( this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ProtocoloBlueKey.BT_TIEMPO_KEEPLIVE, pendingIntent);
    }

    /**
     * Cancels through the stored PendingIntent; when no alarm was started it only clears the
     * field.
     */
    private void detenerAlarma()
    {
        if(alarmManager!=null)
        {
            alarmManager.cancel(pendingIntent);
        }
        alarmManager=null;
    }

    /**
     * Starts location updates on every new connection; the boolean result is not used here.
     */
    private void iniciarRastreoXconexion()
    {
        try
        {
            posicion.start();
        }
        catch(Exception ex)
        {
            Log.e(TAG,"iniciarRastreoXconexion",ex);
        }
    }

    /**
     * Stops the location antennas only when no slot is connected, so tracking continues while any
     * link is up.
     */
    private void validarDetecionRastreo()
    {
        boolean todosdesconectado=true;
        for(ProtocoloBlueKey equipo: conectionesBT)
        {
            if(equipo.Conectado())
            {
                todosdesconectado=false;
            }
        }
        if(todosdesconectado)
        {
            posicion.stopUsingAntenas();
        }
    }
    /**
     * Shows a dismissable notification that opens OperarControl when tapped; a call with the same
     * id replaces the previous one. The later setDefaults call overrides the earlier DEFAULT_ALL,
     * leaving sound and lights.
     */
    public void NotificarLocalmente(int idNotificacion, String titulo, String mensaje)
    {
        Intent intent = new Intent(this, OperarControl.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b=new NotificationCompat.Builder(this);
        Bitmap iconogrande = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        b.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_advertencia)
                .setLargeIcon(iconogrande)
                .setTicker(titulo)
                .setContentTitle(titulo)
                .setContentText(mensaje)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(idNotificacion, b.build());
    }
    /**
     * Returns false for any result other than SUCCESS, and no resolution dialog is offered from
     * the service.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS)
        {
            Log.i(TAG,  "Dispositivo no soportado.");
            return false;
        }

        return true;
    }

    /**
     * Registers for push only when Play Services is available and no valid cached token exists;
     * the registration itself runs in TareaRegistroGCM.
     */
    void registrarMensajesPush() {

        if (checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid =getRegistrationId(getApplicationContext());
            if (regid.equals("")) {
                TareaRegistroGCM tarea = new TareaRegistroGCM();
                tarea.execute("");
            }
        }
        else
        {
            Log.i(TAG, "No se ha encontrado Google Play Services.");
        }
    }


    /**
     * Returns the cached token, or an empty string when there is none, when the app versionCode
     * changed since it was stored, or when the stored expiry time has passed. Example: a token
     * stored at time T stays valid until T plus seven days while the versionCode is unchanged. A
     * missing expiry defaults to -1, which always counts as expired.
     */
    private String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = getSharedPreferences(
                OperarControl.class.getSimpleName(),
                Context.MODE_PRIVATE);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0)
        {
            Log.d(TAG, "Registro GCM no encontrado.");
            return "";
        }

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        long expirationTime =
                prefs.getLong(PROPERTY_EXPIRATION_TIME, -1);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                Locale.getDefault());
        String expirationDate = df.format(new Date(expirationTime));
        Log.d(TAG, "Registro GCM encontrado (version=" + registeredVersion +
                ", expira=" + expirationDate + ")");

        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d(TAG, "Nueva versión de la aplicación.");
            return "";
        } else if (System.currentTimeMillis() > expirationTime) {

            Log.d(TAG, "Registro GCM expirado.");

            return "";
        }
        return registrationId;
    }

    /**
     * Reads this package's versionCode; a failed lookup is rethrown as an unchecked exception.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;

        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Error al obtener versión: " + e);
        }
    }

    /**
     * Obtains a push token and registers it with the backend. Connectivity is checked on the main
     * thread before the task starts. The background step builds the local user from the adapter,
     * registers with GCM using SENDER_ID and posts so, ie, de and tk to BPJ002. The token is
     * cached only when the server returned a response, so the next registrarMensajesPush call
     * retries after any failure.
     */
    private class TareaRegistroGCM extends AsyncTask<String,Integer,String>
    {
        Usuario userLocal;
        boolean coneccionInternet;

        @Override
        protected void onPreExecute()
        {
            coneccionInternet=ClienteHttp.VerificaConexion(getApplicationContext());
        }

        @Override
        protected String doInBackground(String... params)
        {
            String msg = "";
            userLocal =null;
            if(coneccionInternet)
            {
                bAdapter = BluetoothAdapter.getDefaultAdapter();

                if(bAdapter!=null)
                    userLocal =new Usuario(Utils.getMac(bAdapter,getApplicationContext()),bAdapter.getName());

                if(userLocal!=null)
                {
                    try
                    {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        }
                        regid = gcm.register(SENDER_ID);

                        Log.d(TAG, "Registrado en GCM");

                        JSONObject jo;
                        JSONObject dato = new JSONObject();
                        dato.put("so",1);
                        dato.put("ie", userLocal.getMac());
                        dato.put("de", userLocal.getNombre());
                        dato.put("tk",regid);
                        jo = ClienteHttp.TrasmitirWeb(BPJ002, dato);
                        if (jo != null)
                        {
                            setRegistrationId(getApplicationContext(), regid);
                        }

                    } catch (Exception ex) {
                        Log.d(TAG, "Error registro en GCM:" + ex.getMessage());
                    }
                }
            }
            return msg;
        }

    }

    /**
     * Stores the token with the current versionCode and an expiry of now plus EXPIRATION_TIME_MS;
     * commit writes synchronously.
     */
    private void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(
                OperarControl.class.getSimpleName(),
                Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime = System.currentTimeMillis() + EXPIRATION_TIME_MS;

        editor.putLong(PROPERTY_EXPIRATION_TIME, expirationTime);

        editor.commit();

    }
    /**
     * Assembles a BLE scan filter on manufacturer data: bytes 0 and 1 hold two fixed values, and
     * bytes 2 to 17 hold the 16 bytes of the UUID, copied as uuid[i - 2].
     */
    private void iniciarBusquedaBeacon() {
        ScanFilter.Builder mBuilder = new ScanFilter.Builder();

        ByteBuffer mManufacturerData = ByteBuffer.allocate(23);
        ByteBuffer mManufacturerDataMask = ByteBuffer.allocate(24);

        byte[] uuid = AjustesDatos.getIdAsByte(UUID.fromString("52BDB4C0271C11E5BBE10002A5D5C51B"));
        mManufacturerData.put(0, (byte) 0xBE);
        mManufacturerData.put(1, (byte) 0xAC);

        for (int i = 2; i <= 17; i++) {
            mManufacturerData.put(i, uuid[i - 2]);
        }

        // Relative puts mark mask bytes 0 to 17, one per pass.
        for (int i = 0; i <= 17; i++) {
            mManufacturerDataMask.put((byte) 0x01);
        }

        mBuilder.setManufacturerData(224, mManufacturerData.array(), mManufacturerDataMask.array());
    }
    /**
     * Refreshes local reference tables from the backend. BPJ006 returns the server's table list
     * with versions under dt.si. For each table that TablaSincronizar reports as pending, the
     * matching service is called, the local table is emptied and every row is saved, and the table
     * is marked synced if the last row saved. Known tables are B559 (BPJ005), B514 (BPJ004) and
     * ORE600 (OWS011); others are skipped. Any exception aborts the remaining tables, and the
     * database is closed in finally.
     */
    private void actualizarDatosParametricos()
    {
        JSONObject jo;
        JSONObject jsonSDT;
        JSONObject dato = new JSONObject();
        BDFT helper;
        SQLiteDatabase db=null;
        Log.w(TAG,"actualizar datos parametricos");
        try {
            helper = new BDFT(this, BDFT.DB_NAME, null, BDFT.v_db);
            db = helper.getWritableDatabase();
            ArrayList<TablaSincronizar> arrayTablasSincronizar = new ArrayList<TablaSincronizar>();

            JSONArray datos;
            // The same empty JSON object is sent as the request body to every service here.
            jo = ClienteHttp.TrasmitirWeb(BPJ006, dato);
            if (jo != null) {
                jsonSDT = jo.getJSONObject("dt");
                JSONArray tablas = jsonSDT.getJSONArray("si");
                for (int posicion = 0; posicion < tablas.length(); posicion++) {
                    JSONObject row = tablas.getJSONObject(posicion);
                    TablaSincronizar tabla = new TablaSincronizar();
                    tabla.setNombre(row.getString("tb"));
                    tabla.setVersion(row.getInt("vt"));
                    arrayTablasSincronizar.add(tabla);
                }
            }

            for (TablaSincronizar tabla : arrayTablasSincronizar) {
                if (tabla.pendienteSincronizar(getApplicationContext())) {
                    boolean sincronizada = false;
                    // Table rows come under si.dt, the reverse nesting of the table list under
                    // dt.si.
                    if (tabla.getNombre().equalsIgnoreCase("B559")) {
                        jo = ClienteHttp.TrasmitirWeb(BPJ005, dato);
                        if (jo != null) {
                            // The table is emptied before rows are parsed, so a failure partway
                            // leaves it partly filled and unmarked, and the next run tries it
                            // again.
                            Festivo.vaciarTablaBD(db);
                            jsonSDT = jo.getJSONObject("si");
                            datos = jsonSDT.getJSONArray("dt");
                            for (int posicion = 0; posicion < datos.length(); posicion++) {
                                Festivo registro = new Festivo();
                                Ciudad ciu = new Ciudad();

                                JSONObject row = datos.getJSONObject(posicion);

                                ciu.setCodigo(row.getString("ci"));
                                registro.setCiudad(ciu);
                                registro.setFecha(BDFT.setFormatoFechaCorta(row.getString("fe")));

                                // Each save overwrites sincronizada, so only the last row's result
                                // decides; an empty data array leaves it false, and the table
                                // stays pending.
                                sincronizada = registro.Salvar(db);
                            }
                        }
                    }
                    if (tabla.getNombre().equalsIgnoreCase("B514")) {
                        jo = ClienteHttp.TrasmitirWeb(BPJ004, dato);
                        if (jo != null) {
                            Ciudad.vaciarTablaBD(db);

                            jsonSDT = jo.getJSONObject("si");
                            datos = jsonSDT.getJSONArray("dt");


                            for (int posicion = 0; posicion < datos.length(); posicion++) {
                                final Ciudad ciudad = new Ciudad();
                                final JSONObject row = datos.getJSONObject(posicion);
                                ciudad.setCodigo(row.getString("cc"));
                                ciudad.setDescripcion(row.getString("dc"));
                                ciudad.setRadio(row.getInt("rd"));
                                ciudad.setGeoCentro(row.getString("pg"));
                                sincronizada = ciudad.Salvar(db);
                            }
                        }
                    }
                    if (tabla.getNombre().equalsIgnoreCase("ORE600")) {
                        jo = ClienteHttp.TrasmitirWeb(OWS011, dato);
                        if (jo != null) {
                            PicoPlaca.vaciarTablaBD(db);

                            jsonSDT = jo.getJSONObject("si");
                            datos = jsonSDT.getJSONArray("dt");

                            for (int posicion = 0; posicion < datos.length(); posicion++) {
                                final PicoPlaca picoPlaca = new PicoPlaca();
                                final JSONObject row = datos.getJSONObject(posicion);
                                final Ciudad ciudad = new Ciudad();
                                ciudad.setCodigo(row.getString("ci"));
                                picoPlaca.setCiudad(ciudad);
                                picoPlaca.setDomingo(row.getString("do"));
                                picoPlaca.setSabado(row.getString("sa"));
                                picoPlaca.setViernes(row.getString("vi"));
                                picoPlaca.setJueves(row.getString("ju"));
                                picoPlaca.setMiercoles(row.getString("mi"));
                                picoPlaca.setMartes(row.getString("ma"));
                                picoPlaca.setLunes(row.getString("lu"));
                                picoPlaca.setMetodo(row.getInt("mt"));
                                // tv is an index into Dispositivo.TipoAccion.values(); a value
                                // outside the enum range throws and aborts the rest of the sync.
                                picoPlaca.setTipoVehiculo(Dispositivo.TipoAccion.values()[row.getInt("tv")]);
                                sincronizada = picoPlaca.Salvar(db);
                            }
                        }
                    }
                    if (sincronizada) {
                        tabla.sincronizada(getApplicationContext());
                    }
                }
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "actualizarDatosParametricos", ex);
        }
        finally
        {
            if(db!=null)
            {
                try{
                    db.close();
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "actualizarDatosParametricos - db.Close", ex);
                }
            }
        }
    }
    /**
     * Uploads device records flagged for sync. The pending list is read and the database closed
     * before any network call. Each device is then posted to OWS008 with so, ie and its JSON under
     * de; when ok equals 1, a writable database is opened just to mark that device synced. A
     * failure for one device is logged and the loop moves on, and the number of successes is
     * logged at the end. Nothing runs without a Bluetooth adapter, since the local MAC comes from
     * it.
     */
    private void sincronizarDatosBDDestiempo()
    {
        Log.w(TAG,"sincronizarDatosBDDestiempo-Inicio");
        JSONObject jo;
        JSONObject jsonSDT;
        int numeroRegistros=0;
        JSONObject dato;
        BDFT helper;
        SQLiteDatabase db=null;
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bAdapter!=null) {

            Usuario userLocal=new Usuario(Utils.getMac(bAdapter,getApplicationContext()),bAdapter.getName());

            ArrayList<Dispositivo> dispositivospendintes= new ArrayList<Dispositivo>(0);
            try
            {
                helper = new BDFT(this,BDFT.DB_NAME, null,BDFT.v_db);
                db = helper.getReadableDatabase();
                dispositivospendintes = Dispositivo.TodosXSincronizar(db);

            }
            catch (Exception e)
            {
                Log.e(TAG, "sincronizarDatosBDDestiempo", e);
            }
            finally
            {
                if(db!=null) {
                    if (db.isOpen()) {
                        db.close();
                    }
                }
            }
            // Cleared so the per-device finally blocks act only on a database opened inside the
            // loop.
            db = null;

            for (Dispositivo dsp: dispositivospendintes)
            {
                try {
                    dato = new JSONObject();
                    dato.put("so", 1);
                    dato.put("ie", userLocal.getMac());
                    jsonSDT = dsp.getJsonObect();
                    dato.put("de", jsonSDT);

                    jo = ClienteHttp.TrasmitirWeb(OWS008, dato);
                    if (jo != null) {
                        // A missing ok key throws, which counts as a failure for this device only.
                        if ((int) jo.get("ok") == 1) {
                            helper = new BDFT(this, BDFT.DB_NAME, null, BDFT.v_db);
                            db = helper.getWritableDatabase();
                            dsp.SalvarMarcacionSincronizado(db);
                            numeroRegistros++;
                        }
                    }
                }
                catch(Exception ex) {
                    Log.e(TAG, "sincronizarDatosBD", ex);
                }
                finally
                {
                    if(db!=null) {
                        if (db.isOpen()) {
                            db.close();
                        }
                    }
                }
            }
            Log.w(TAG,"sincronizarDatosBDDestiempo-Fin ,  "+numeroRegistros);
        }
    }
    /**
     * Adds the command to the recipient list. SMS commands are compared by the user MAC field,
     * which holds the sender number, so each number is queued once. Cloud commands are always
     * appended, even for a repeated requester.
     */
    private void revisarListaNotificacionUsuarioExterno(ComandoExterno venidoSMS)
    {
        boolean esta=false;
        if(venidoSMS.getOrigen()== ComandoExterno.OrigenComando.SMS) {

            for (ComandoExterno comexterno : listaUsuariosComando) {
                if (comexterno.getUser().getMac().equals(venidoSMS.getUser().getMac())) {
                    esta = true;
                }
            }
        }
        else
        {
            esta=false;
        }

        if(!esta)
        {
            listaUsuariosComando.add(venidoSMS);
        }
    }
}
