/*
 * Shows one remote device and lets the user operate it: its relay on/off state, its operator mode,
 * its local connection and its lock overlay. Commands go through the host activity, which must
 * implement FragmentIterationListener. They run in the enviarComandoOperador AsyncTask, which
 * calls onEnviarComandoServicio off the UI thread and then updates the UI. When the device is not
 * reachable locally, sincronizarWEB asks a web service for its state and may enable remote
 * operation, and apagadoRemotoWEB requests a remote shutdown. A receiver registered in onResume
 * and unregistered in onPause swaps in updated Dispositivo objects for the same MAC. One progress
 * dialog and a 30-second timeout timer are shared by every waiting path.
 */
package com.galrozo.operadorremoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.EstadosEquipo;
import com.galrozo.operadorremoto.objetos.Icono;
import com.galrozo.operadorremoto.objetos.Imagenes;
import com.galrozo.operadorremoto.objetos.Mensaje;
import com.galrozo.operadorremoto.objetos.Usuario;
import com.galrozo.operadorremoto.servicio.OperadorRemoto;
import com.galrozo.operadorremoto.servicio.PosicionActual;
import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;
import com.galrozo.utils.ClienteHttp;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Expects an "operador" argument holding a serializable Dispositivo and a host activity
 * implementing FragmentIterationListener; most device operations are gated on
 * verificarconexionDispositivo before any command is sent.
 */
public class Operador extends Fragment {

    /**
     * Request code for the GeneralOperador activity started by OnCambiarNombre; onActivityResult
     * only handles this code.
     */
    public final static int RETORNO_GENERAL = 1;
    /**
     * Delay of 4000 ms (1000 * 4) used by OnEnviarEvento before activarseguroXtime runs; it is
     * static but not final, so any code can change it at runtime for all instances.
     */
    public static int ESPERA_MANUAL_BOTON = 1000 * 4;
    private final static String TAG = "Operador";
    /**
     * 30000 ms limit for the progress dialog: if nothing closes it earlier, timerOut closes it and
     * shows the no-connection toast.
     */
    private static final long TIEMPO_ESPERA = 30000;
    /**
     * Device shown on screen; it is replaced as a whole by restored state, by the broadcast
     * receiver and by RefrescarDispositivo, so other code should not keep its own reference to it.
     */
    private Dispositivo dispositivo = null;
    /**
     * Set in onAttach; stays null if the host does not implement the interface, and most callers
     * check it for null before use.
     */
    private FragmentIterationListener mCallbacks;
    private ToggleButton btControl;
    private Button btEstadoEquipo;
    private Button btActualizar;
    private Button btConectado;
    private ListView listaOpciones;
    private Gallery fondos;
    private TextView txEstado;
    private LinearLayout layoutInterruptor;
    private LinearLayout imFondo;
    private LinearLayout cuadroinfogps;
    private DataUpdateReceiver dataUpdateReceiver;
    /**
     * List-of-linked-phones dialog; kept so cargarVentanaVinculados can replace it, onPause can
     * dismiss it and its item listener can close it.
     */
    private AlertDialog dialogVinculados;
    /**
     * Last alert dialog shown (delete, unlink, wrong key, errors); only the most recent one is
     * tracked, so onPause dismisses just that one.
     */
    private AlertDialog dialogoAlertas;
    /**
     * Shared by the key, key-confirmation, logo and SMS dialogs; each new dialog overwrites it,
     * and the logo list's click handler dismisses whatever it points to.
     */
    private AlertDialog dialogLogo;
    private LinearLayout lyBloqueo;
    private TextView txClaveSMS;
    private Button btDesbloqueo;

    /**
     * Background of btActualizar, started while sincronizarWEB runs and stopped in its
     * onPostExecute.
     */
    private AnimationDrawable savingAnimation;
    ProgressDialog progressDialog;
    Activity mActivity;

    /**
     * True only after a sincronizarWEB result reports the device online with another phone while
     * it is not connected locally; OnEnviarEvento uses it to offer a remote shutdown instead of
     * reverting the toggle.
     */
    private boolean funciandoremotamente = false;

    /**
     * Single timer shared by all waits: calling start again restarts the countdown, ticks are
     * ignored, and detenerDialogoProgreso cancels it only when a progress dialog is open.
     */
    private CountDownTimer timerOut = new CountDownTimer(TIEMPO_ESPERA, 1000) {

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            detenerDialogoProgreso();
            Toast.makeText(mActivity, getString(R.string.sinConexion), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Arguments are attached only when non-null, but onCreate reads getArguments() without a
     * check, so callers must pass a bundle containing "operador".
     */
    public static Operador newInstance(Bundle arguments) {
        Operador fragment = new Operador();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The argument is always read first; a saved "dispositivo" from onSaveInstanceState then
        // overrides it, so after rotation the latest state wins over the original argument.
        dispositivo = (Dispositivo) getArguments().getSerializable("operador");

        if (savedInstanceState != null)
            dispositivo = (Dispositivo)
                    savedInstanceState.getSerializable("dispositivo");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = null;

        // Landscape and portrait layouts must both define every view id that vincularControles
        // looks up, or the casts and listener setup fail.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView = inflater.inflate(R.layout.operar_control_vehicular_h, container, false);
        } else {
            rootView = inflater.inflate(R.layout.operar_control_vehicular, container, false);
        }

        // vincularControles must run before cargarEstadoDispositivo, which writes to the views it
        // binds.
        vincularControles(rootView);
        cargarEstadoDispositivo();
        // The checklist opens automatically only when ListaChequeo reports that the first-steps
        // manual should be shown.
        if (ListaChequeo.VerManualPrimerosPasos(mActivity)) {
            OnListaVerificacion();
        }
        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("dispositivo", dispositivo);
    }

    /**
     * Asks the service synchronously with action "conectado" for this device's MAC. Returns true
     * only when the service reports a connection and, if funcionalidad is true, no remote event is
     * pending. Example: connected with getEventoRemoto() = 2 gives false plus a lock toast when
     * funcionalidad is true, but true when it is false. With funcionalidad false no toast is ever
     * shown. Without callbacks it returns false.
     */
    public boolean verificarconexionDispositivo(boolean funcionalidad) {
        boolean resultado = false;
        Bundle arguments = new Bundle();
        arguments.putString("accion", "conectado");
        arguments.putString("mac", dispositivo.getMac());
        if (mCallbacks != null) {
            if (mCallbacks.onEnviarComandoServicio(arguments).getResultado()) {
                if (funcionalidad && dispositivo.getEventoRemoto() > 0) {
                    Toast.makeText(mActivity, getString(R.string.bloquedodispositivo), Toast.LENGTH_SHORT).show();
                } else {
                    resultado = true;
                }
            } else if (funcionalidad) Toast.makeText(mActivity, getString(R.string.noconectadoaun), Toast.LENGTH_SHORT).show();
        }
        return resultado;
    }

    /**
     * Rebuilds the whole screen from dispositivo: relay state, mode icon, connection icon, lock
     * overlay, refresh button and GPS box. As a side effect it closes any open progress dialog, so
     * each refresh ends a pending wait.
     */
    private void cargarEstadoDispositivo() {
        // Si el equipo no está encendido mostraremos un icono, cuando se le es asignado un valor
        // a Dispositivo "Encendido" entonces es cuando se muestra la imagen de Encendido
        btControl.setChecked(dispositivo.getEstado());
        if (dispositivo.getEstado()) {
            txEstado.setText(dispositivo.getMensajeEstado());
            layoutInterruptor.setBackgroundResource(R.drawable.cuadro_on);
        } else {
            txEstado.setText(dispositivo.getMensajeEstado());
            layoutInterruptor.setBackgroundResource(R.drawable.cuado_off);
        }

        // Codes 1 (valet) disable the toggle while 2 and 3 enable it; any other value leaves the
        // icon and the enabled state as they were.
        switch (dispositivo.getEstadoOperador()) {
            case 1:
                btEstadoEquipo.setBackgroundResource(R.drawable.vallet);
                btControl.setEnabled(false);
                break;
            case 2:
                btEstadoEquipo.setBackgroundResource(R.drawable.arranque);
                btControl.setEnabled(true);
                break;
            case 3:
                btEstadoEquipo.setBackgroundResource(R.drawable.continuo);
                btControl.setEnabled(true);
                break;
        }

        // Checked without funcionalidad, so a pending remote event does not mark the device as
        // disconnected here.
        boolean conexionLocal = verificarconexionDispositivo(false);

        if (conexionLocal) {
            btConectado.setBackgroundResource(R.drawable.conectado);
        } else {
            // Overrides whatever the mode switch enabled: without a local link the toggle stays
            // off unless sincronizarWEB later finds the device online remotely.
            btControl.setEnabled(false);
            btConectado.setBackgroundResource(R.drawable.desconectado);
        }

        detenerDialogoProgreso();

        if (dispositivo.getEventoRemoto() > 0) {
            // The key field is cleared each time the overlay is shown, so a refresh discards a
            // partly typed unlock key.
            txClaveSMS.setText("");
            lyBloqueo.setVisibility(View.VISIBLE);
        } else {
            lyBloqueo.setVisibility(View.GONE);
        }

        // Without a local link the refresh button is offered and a web sync starts at once; with
        // one, remote operation is turned off.
        if (!conexionLocal) {
            btActualizar.setVisibility(View.VISIBLE);
            sincronizarWEB verificarConexionWEB = new sincronizarWEB();
            verificarConexionWEB.execute();
        } else {
            btActualizar.setVisibility(View.GONE);
            funciandoremotamente = false;

        }

        onIndicadorGPS();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled; only ids not listed here are passed to the superclass.
        boolean manejado = true;

        switch (item.getItemId()) {

            case R.id.action_control:
                OnCambiarControl();
                break;

            case R.id.action_action_editar:
                OnCambiarNombre();
                break;

            case R.id.action_cambiar_clave:
                OnCambiarClave();
                break;

            case R.id.action_eliminar_label:
                OnEliminar();
                break;

            case R.id.action_editar_label:
                OnCambiarLogo();
                break;

            case R.id.action_dispositivo_vinculados:
                OnCambiarVinculados();
                break;

            case R.id.action_apagado_sms:
                OnCambiarOperadoSMS();
                break;

            case R.id.action_mantenimientos:
                OnMantenimientos();
                break;

            case R.id.action_posicionremota: {
                OnSolicitudRemota();
                break;
            }

            case R.id.action_listverificacion:
                OnListaVerificacion();
                break;
            default:
                manejado = super.onOptionsItemSelected(item);

        }
        return manejado;
    }


    /**
     * Opens the remote position request screen with the current device as the "dispositivo" extra;
     * also reached after a successful remote shutdown request.
     */
    public void OnSolicitudRemota() {
        Intent i = new Intent(mActivity, solicitudRemota.class);
        i.putExtra("dispositivo", dispositivo);
        startActivity(i);
    }

    public void OnMantenimientos() {
        Intent i = new Intent(mActivity, MantenimientosOperador.class);
        i.putExtra("dispositivo", dispositivo);
        startActivity(i);
    }

    public void OnCambiarNombre() {
        Intent i = new Intent(mActivity, GeneralOperador.class);
        i.putExtra("dispositivo", dispositivo);
        // The edited device comes back through onActivityResult under RETORNO_GENERAL.
        startActivityForResult(i, RETORNO_GENERAL);
    }

    public void OnCambiarClave() {
        // Needs a local link and no pending remote event; opens the first of the two password
        // dialogs.
        if (verificarconexionDispositivo(true)) {
            dialogLogo = crearDialogoConexionClave();
            dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialogLogo.show();
        }

    }

    public void OnCambiarLogo() {
        // Unlike the key and SMS options, changing the logo needs no connection check.
        dialogLogo = crearDialogoCambioLogo();
        dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogLogo.show();
    }

    public void OnCambiarOperadoSMS() {
        // Needs a local link and no pending remote event before the SMS key dialog opens.
        if (verificarconexionDispositivo(true)) {
            dialogLogo = crearDialogoOperarSMS();
            dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialogLogo.show();
        }
    }


    public void OnListaVerificacion() {
        // Opens the checklist on request; onCreateView also opens it automatically when
        // ListaChequeo says the manual should be shown.
        ListaChequeo listaChequeo = new ListaChequeo(mActivity);
        listaChequeo.mostrarListaChequeo();
    }

    public void OnCambiarVinculados() {
        // Only sends the "listado" request and starts the wait; the returned list is handled by
        // EventoListaVinculados, which closes the progress dialog when it shows the list.
        if (verificarconexionDispositivo(true)) {
            enviarComandoOperador tarea = new enviarComandoOperador();
            String[] parametros = {"listado"};
            tarea.execute(parametros);
            iniciarDialogoProgueso();
        }
    }

    public void OnCambiarControl() {

        // Shows or hides the gallery of control styles; the back key also hides it while it is
        // visible.
        if (fondos.getVisibility() == View.GONE) {
            fondos.setVisibility(View.VISIBLE);
        } else {
            fondos.setVisibility(View.GONE);
        }

    }


    public void OnEliminar() {
        // Asks for confirmation before sending "eliminar" through enviarComandoOperador;
        // cancelling does nothing.
        if (verificarconexionDispositivo(true)) {
//////////////////////////////CUADRO ALERTA//////////////////////////////////////
            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(mActivity);
            dialogo1.setTitle("Importante");
            // Message is the confirmation text followed directly by the device description and "
            // ?".
            dialogo1.setMessage(getString(R.string.eliminar_confirmacion) + dispositivo.getDescripcion() + " ?");
            dialogo1.setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    enviarComandoOperador tarea = new enviarComandoOperador();
                    String[] parametros = {"eliminar"};
                    tarea.execute(parametros);
                    iniciarDialogoProgueso();
                }
            });

            dialogo1.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {

                }
            });

            dialogoAlertas = dialogo1.create();
            dialogoAlertas.show();

        }
    }

    /**
     * Connect/disconnect button handler. When not linked, it resets the Bluetooth alert and asks
     * the host whether Bluetooth is active; "conectar" is sent only if it is. When linked,
     * "desconectar" is sent unconditionally. Without callbacks and no link, nothing is sent.
     */
    private void OnConectarDesconectarBT() {

        boolean btActivo = true;
        // enviar el comando
        enviarComandoOperador tarea = new enviarComandoOperador();
        String[] parametros = new String[1];

        // Checked without funcionalidad, so a pending remote event still counts as connected and
        // the button offers a disconnect.
        if (!verificarconexionDispositivo(false)) {
            if (mCallbacks != null) {
                mCallbacks.ReiniciarAlertaBluetooth();
                btActivo = mCallbacks.VerificarBluetooth();
            } else {
                btActivo = false;
            }
            parametros[0] = "conectar";

        } else {
            parametros[0] = "desconectar";
        }

        if (btActivo) {
            tarea.execute(parametros);
            iniciarDialogoProgueso();
        }

    }

    /**
     * Shows the GPS warning box only when PosicionActual reports that location cannot be obtained;
     * any exception is only logged and leaves the box as it was.
     */
    private void onIndicadorGPS() {
        try {
            PosicionActual posicionActual = new PosicionActual(null, mActivity.getApplicationContext());
            if (posicionActual.canGetLocation()) {
                cuadroinfogps.setVisibility(View.GONE);
            } else {
                cuadroinfogps.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onIndicadorGPS", ex);
        }
    }

    /**
     * Shows or hides the list of operator modes; the back key also hides it.
     */
    private void onCambiarEstadoOperador() {
        if (listaOpciones.getVisibility() == View.GONE) {
            listaOpciones.setVisibility(View.VISIBLE);
        } else {
            listaOpciones.setVisibility(View.GONE);
        }

    }


    /**
     * Shows an indeterminate dialog and restarts the shared timeout; exceptions, for example when
     * the activity is gone, are logged and leave no dialog tracked.
     */
    private synchronized void iniciarDialogoProgueso() {

        try {
            progressDialog = ProgressDialog.show(mActivity, "", "Espere por favor ...", true);
            timerOut.start();
        } catch (Exception ex) {
            Log.e(TAG, "iniciarDialogoProgueso", ex);
        }

    }

    /**
     * Dismisses and forgets the dialog and cancels the timer; with no dialog open it does nothing,
     * so it can be called repeatedly.
     */
    private synchronized void detenerDialogoProgreso() {
        try {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;

                if (timerOut != null) {
                    timerOut.cancel();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "detenerDialogoProgreso", ex);
        }

    }

    /**
     * Toggle click handler. ToggleButton flips its checked state before calling the listener, so
     * isChecked() here is the state the user asked for, and the code reverts it when it cannot
     * act.
     */
    private void OnEnviarEvento() {
        //Validar la conexion con el dispositivo
        if (verificarconexionDispositivo(false)) {
            enviarComandoOperador tarea = new enviarComandoOperador();
            String[] parametros = new String[2];
            // Sends "control" with "1" for on and "0" for off, based on the already flipped
            // toggle.
            parametros[0] = "control";

            if (btControl.isChecked()) {
                parametros[1] = "1";
            } else {
                parametros[1] = "0";
            }
            tarea.execute(parametros);

            // For devices whose getVersionAPI() is below 1.6, switching off also schedules
            // activarseguroXtime after ESPERA_MANUAL_BOTON (4000 ms) on the UI thread.
            if (dispositivo.getVersionAPI() < 1.6 && !btControl.isChecked()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        activarseguroXtime();
                    }
                }, ESPERA_MANUAL_BOTON);
            }
        } else {
            // Si no está conectado pregunta si se apaga via Internet
            if (funciandoremotamente && !btControl.isChecked()) {
                AlertDialog.Builder dialogo1 = new AlertDialog.Builder(mActivity);
                dialogo1.setTitle(R.string.alerta);
                dialogo1.setMessage(R.string.msg_apagado_remoto);
                dialogo1.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        apagadoRemotoWEB tarea = new apagadoRemotoWEB();
                        tarea.execute();
                    }
                });

                dialogo1.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        btControl.setChecked(true);
                    }
                });
                dialogo1.show();
            } else {
                // Any other offline click just undoes the automatic flip, because no command was
                // sent.
                btControl.setChecked(!btControl.isChecked());
            }

        }
    }

    /**
     * Runs after the delay from OnEnviarEvento: if the device is still linked and the toggle is
     * still off, it sets it on and sends "control" "1"; otherwise it does nothing.
     */
    private void activarseguroXtime() {
        //Valideando la conexion fisica con el dispositivo

        if (verificarconexionDispositivo(false)) {
            if (!btControl.isChecked()) {
                enviarComandoOperador tarea = new enviarComandoOperador();
                String[] parametros = {"control", "1"};
                btControl.setChecked(true);
                tarea.execute(parametros);
            }
        }
    }


    /**
     * Looks up every view and attaches the listeners; it also reads dispositivo, so onCreate must
     * already have set it.
     */
    private void vincularControles(View rootView) {
        btControl = (ToggleButton) rootView.findViewById(R.id.tbControl);
        btEstadoEquipo = (Button) rootView.findViewById(R.id.btEstadoEquipo);
        btConectado = (Button) rootView.findViewById(R.id.btConectado);
        txEstado = (TextView) rootView.findViewById(R.id.txestado);
        layoutInterruptor = (LinearLayout) rootView.findViewById(R.id.cuadroonoff);
        listaOpciones = (ListView) rootView.findViewById(R.id.listEstado);
        imFondo = (LinearLayout) rootView.findViewById(R.id.imFondo);

        btActualizar = (Button) rootView.findViewById(R.id.btActualizar);
        btActualizar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Si el equipo no es alcancado via BT directo entonce verificar por WEB
                sincronizarWEB verificarConexionWEB = new sincronizarWEB();
                verificarConexionWEB.execute();
            }
        });
        btActualizar.setVisibility(View.GONE);
        // The cast expects the btActualizar background in both layouts to be an AnimationDrawable.
        savingAnimation = (AnimationDrawable) btActualizar.getBackground();

        // Starts disabled; cargarEstadoDispositivo or sincronizarWEB decide later whether it may
        // be used.
        btControl.setEnabled(false);

        btConectado.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Al momento de conectar o desconectar el dispositivo
                OnConectarDesconectarBT();

            }
        });

        btEstadoEquipo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Al momento de cambiar el estado del Operador.
                // Se verifica si el dispositivo esta conectado para permitir su cambio.
                if (verificarconexionDispositivo(true)) {
                    onCambiarEstadoOperador();
                }
            }
        });

        btControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Al momento de Enviar un comando se valida que el dipsositivo este conectado.
                OnEnviarEvento();
            }
        });

        fondos = (Gallery) rootView.findViewById(R.id.fondos);
        fondos.setAdapter(new ImageAdapter(mActivity));
        fondos.setVisibility(View.GONE);
        fondos.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            // Gallery position is zero-based and is stored as position + 1, so a tipoControl of 0
            // means no choice yet; for example position 2 is saved as 3. The choice is saved
            // locally and "nombre" is resent with the current description. The toggle's enabled
            // state is read before and written back after the background change.
            public void onItemClick(AdapterView parent, View v,
                                    int position, long id) {

                // Aplica el control y el fondo elegidos y los guarda en el dispositivo
                ImageAdapter img = (ImageAdapter) fondos.getAdapter();
                boolean estado = btControl.isEnabled();
                btControl.setBackgroundResource(img.RecursoControl(position));
                imFondo.setBackgroundResource(img.RecursoFondo(position));
                dispositivo.setTipoControl(position + 1);
                dispositivo.SalvarDatosGenerales(mActivity.getApplicationContext());
                enviarComandoOperador tarea = new enviarComandoOperador();
                String[] parametros = {"nombre", dispositivo.getDescripcion()};
                tarea.execute(parametros);
                btControl.setEnabled(estado);


            }
        });

        // Converts the stored one-based tipoControl back to an index (tipoControl 1 → index 0);
        // with no choice it falls back to index 1, the second style.
        if (dispositivo.getTipoControl() > 0) {
            ImageAdapter img = (ImageAdapter) fondos.getAdapter();
            btControl.setBackgroundResource(img.RecursoControl(dispositivo.getTipoControl() - 1));
            imFondo.setBackgroundResource(img.RecursoFondo(dispositivo.getTipoControl() - 1));
        } else {
            ImageAdapter img = (ImageAdapter) fondos.getAdapter();
            btControl.setBackgroundResource(img.RecursoControl(1));
            imFondo.setBackgroundResource(img.RecursoFondo(1));
        }

        // The order matters: list position + 1 gives the mode codes 1 (valet), 2 and 3 that
        // cargarEstadoDispositivo and the "estado" command use.
        ArrayList<EstadosEquipo> estados = new ArrayList<>();
        estados.add(new EstadosEquipo(R.drawable.vallet, "Valet", getString(R.string.msg_vallet), 1));
        estados.add(new EstadosEquipo(R.drawable.arranque, "Arranque", getString(R.string.msg_arranque), 2));
        estados.add(new EstadosEquipo(R.drawable.continuo, "Control Continuo", getString(R.string.msg_continuo), 3));
        ArrayAdapter arrayAdapter = new EstadoArrayAdapter(mActivity, android.R.layout.simple_list_item_2, estados);
        listaOpciones.setAdapter(arrayAdapter);
        listaOpciones.setVisibility(View.GONE);

        listaOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listaOpciones.setVisibility(View.GONE);

                // Sends "estado" only when the chosen mode differs; for example tapping the first
                // row while in mode 3 sends "estado" "1", while tapping the current mode just
                // closes the list.
                if (dispositivo.getEstadoOperador() != (position + 1)) {
                    int parametro = position + 1;
                    enviarComandoOperador tarea = new enviarComandoOperador();
                    String[] parametros = {"estado", String.valueOf(parametro)};
                    tarea.execute(parametros);
                }


            }
        });


        lyBloqueo = (LinearLayout) rootView.findViewById(R.id.lyBloqueo);
        lyBloqueo.setVisibility(View.GONE);

        // An empty click listener makes the overlay consume touches, so the controls under the
        // lock cannot be used while it is visible.
        lyBloqueo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Do not anything

            }
        });

        cuadroinfogps = (LinearLayout) rootView.findViewById(R.id.cuadroinfogps);
        cuadroinfogps.setVisibility(View.GONE);

        txClaveSMS = (TextView) rootView.findViewById(R.id.txClaveSMS);
        btDesbloqueo = (Button) rootView.findViewById(R.id.btDesbloqueo);

        btDesbloqueo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed key is trimmed and lower-cased before an exact comparison with the
                // stored SMS key, so " ABC " is compared as "abc".
                String claveIngresada = txClaveSMS.getText().toString().trim().toLowerCase();
                // Unlocking needs a local link but ignores the pending remote event, which is what
                // the overlay is blocking.
                if (verificarconexionDispositivo(false)) {
                    if (!dispositivo.getClavesms().equals(claveIngresada)) {
                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(mActivity);
                        dialogo1.setTitle(R.string.error);
                        dialogo1.setMessage(R.string.msg_clave_nocorresponde);
                        dialogo1.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogo1, int id) {

                            }
                        });

                        dialogoAlertas = dialogo1.create();
                        dialogoAlertas.show();
                    } else {
                        enviarComandoOperador tarea = new enviarComandoOperador();
                        String[] parametros = {"desbloqueosms"};
                        tarea.execute(parametros);
                        // The overlay is hidden right after the command is queued, without waiting
                        // for the device's reply.
                        lyBloqueo.setVisibility(View.GONE);
                    }

                } else {
                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(mActivity);
                    dialogo1.setTitle(R.string.alerta);
                    dialogo1.setMessage(R.string.noconectadoaun);
                    dialogo1.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {

                        }
                    });

                    dialogoAlertas = dialogo1.create();
                    dialogoAlertas.show();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // mActivity is assigned before the cast, so it stays usable even when the host does
            // not implement the listener and mCallbacks remains null.
            mActivity = activity;
            mCallbacks = (FragmentIterationListener) activity;
        } catch (Exception e) {
            Log.e(TAG, "El Activity debe implementar la interfaz FragmentIterationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


   /* Genera el cuadro de Dialogo para Reconfirmar la Contraseña de Acceso al Dispositivo */

    public AlertDialog crearDialogoConfirmaClave(String clave) {


        // Construye el cuadro de dialogo 
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Obtiene el Layout LayoutInflater
        LayoutInflater inflater = mActivity.getLayoutInflater();

        // Second step of the password change: the re-typed text must equal the key accepted in the
        // first step exactly; only then is "clave" sent with a progress wait, otherwise an error
        // alert is shown.
        View dialogView = inflater.inflate(R.layout.confirmar_dispositivo, null);
        final EditText tagText = (EditText) dialogView.findViewById(R.id.editNombre);

        final String claveIngresada = clave;
        tagText.requestFocus();

        builder.setView(dialogView)
                // Acción para añadir 
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String textoConfirmacion = tagText.getText().toString();

                        if (!claveIngresada.equals(textoConfirmacion)) {
                            ErrorCambioContrasena(getString(R.string.textocambiopwsnoexitoso));

                        } else {
                            // enviar el comando de cambio de clave al dispositivo
                            enviarComandoOperador tarea = new enviarComandoOperador();
                            String[] parametros = {"clave", textoConfirmacion};
                            tarea.execute(parametros);
                            iniciarDialogoProgueso();

                        }

                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Acción para Cancelar
                    }
                });
        return builder.create();

    }


   /* Genera el cuadro de Dialogo para Solicitar Contraseña de Acceso, al intentar cambiarla */

    public AlertDialog crearDialogoConexionClave() {


        // Construye el cuadro de dialogo 
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Obtiene el Layout LayoutInflater
        LayoutInflater inflater = mActivity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.clave_dispositivo, null);
        final EditText tagText = (EditText) dialogView.findViewById(R.id.editNombre);
        final TextView tvCaracteres = (TextView) dialogView.findViewById(R.id.txCaracteres);
        // The counter is filled before any typing and refreshed on each text change.
        tvCaracteres.setText(caracteresDisponibles(tagText));

        tagText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                tvCaracteres.setText(caracteresDisponibles(tagText));

            }

        });


        tagText.requestFocus();


        builder.setView(dialogView)
                // Acción para añadir 
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String texto = tagText.getText().toString();

                        // First-step checks: fewer than 4 characters is rejected (for example
                        // "abc"), and so is the reserved BT_CLAVE_NOVALIDA value; anything else
                        // moves on to confirmation.
                        if (texto.length() < 4) {
                            ErrorCambioContrasena(getString(R.string.textoclavevacia));

                        } else {
                            if (texto.equals(ProtocoloBlueKey.BT_CLAVE_NOVALIDA)) {
                                ErrorCambioContrasena(getString(R.string.textopwsnovalido));

                            } else {
                                //Llamando al Cuadro de Dialogo de Reconfirmar Clave
                                dialogLogo = crearDialogoConfirmaClave(texto);
                                // dialogLogo now points to the confirmation dialog, so onPause
                                // dismisses that one and no longer tracks this one.
                                dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                dialogLogo.show();
                            }
                        }

                    }
                })
                // Acción para Cancelar	    
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Acción para Cancelar
                    }
                });
        return builder.create();

    }


   /* Genera el cuadro de Dialogo para seleccionar el Logo correspondiente a dicho dispositivo */

    public AlertDialog crearDialogoCambioLogo() {

        // Construye el cuadro de dialogo 
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Obtiene el Layout LayoutInflater
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.logo_dispositivo, null);
        final ListView listaLogos = (ListView) dialogView.findViewById(R.id.listLogos);
        // Logo choices come from the local image list in Icono, shown with ImagenesArrayAdapter.
        ArrayList<Imagenes> listaImagenes = Icono.getImagenesLocales();
        ArrayAdapter arrayAdapter = new ImagenesArrayAdapter(mActivity, android.R.layout.simple_list_item_2, listaImagenes);
        listaLogos.setAdapter(arrayAdapter);

        listaLogos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View view, int position, long itemId) {

                // Picking a logo stores its resource name and id, closes the dialog through
                // dialogLogo (set by OnCambiarLogo), saves locally and resends "nombre".
                Imagenes sel = (Imagenes) listaLogos.getAdapter().getItem(position);
                dispositivo.setLogo(sel.getNombreRecurso());
                dispositivo.setIcono(sel.getId());
                dialogLogo.dismiss();
                dispositivo.SalvarDatosGenerales(mActivity.getApplicationContext());

                enviarComandoOperador tarea = new enviarComandoOperador();
                String[] parametros = {"nombre", dispositivo.getDescripcion()};
                tarea.execute(parametros);

                Bundle arguments = new Bundle();
                // Tells the host the new icon resource through the "Icono" key so it can update
                // its own display.
                arguments.putInt("Icono", dispositivo.getLogo().getIDRecuro());
                if (mCallbacks != null) {
                    mCallbacks.onFragmentIteration(arguments);
                }


            }
        });

        builder.setView(dialogView)
                // Acción para Cancelar
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Acción para Cancelar
                    }
                });
        return builder.create();

    }


    /* Genera el cuadro de Dialogo para mostrar los Usuarios Vinculados a este dispositivo */

    public AlertDialog crearDialogoVinculados(final ArrayList<Usuario> usuarios) {
        // Construye el cuadro de dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Obtiene el Layout LayoutInflater
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.lista_vinculados, null);

        final ListView listaCelulares = (ListView) dialogView.findViewById(R.id.listCelulares);
        ArrayAdapter arrayAdapter = new UsuariosArrayAdapter(mActivity, android.R.layout.simple_list_item_2, usuarios);

        listaCelulares.setAdapter(arrayAdapter);


        listaCelulares.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View view, int position, long itemId) {

                // Tapping an entry offers to unlink that phone; the local phone's own entry, or
                // any entry when no local user is known, does nothing.
                final Usuario sel = (Usuario) listaCelulares.getAdapter().getItem(position);
                Usuario userLocal = null;
                if (mCallbacks != null) {
                    userLocal = mCallbacks.getUsuarioLocal();
                }

                if (userLocal != null && !userLocal.getMac().equals(sel.getMac())) {

                    // Closes the list through the dialogVinculados field, which
                    // cargarVentanaVinculados sets to this dialog.
                    dialogVinculados.dismiss();
                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(mActivity);
                    dialogo1.setTitle(R.string.alerta);
                    String mensajeEliminar = getString(R.string.eliminar_usuario);
                    // The "%1" placeholder in the message is replaced by the selected phone's
                    // name.
                    mensajeEliminar = mensajeEliminar.replace("%1", sel.getNombre());
                    dialogo1.setMessage(mensajeEliminar);

                    dialogo1.setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            enviarComandoOperador tarea = new enviarComandoOperador();
                            // The command carries the MAC of the phone to unlink as its second
                            // parameter.
                            String[] parametros = {"eliminarvinculado", sel.getMac()};
                            tarea.execute(parametros);
                        }
                    });

                    dialogo1.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {

                        }
                    });
                    dialogoAlertas = dialogo1.create();
                    dialogoAlertas.show();

                }


            }
        });

        builder.setView(dialogView)
                // Acción para Cancelar
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Acción para Cancelar
                    }
                });
        return builder.create();

    }


    /* Genera el cuadro de Dialogo para configurar la clave del apagado por SMS */

    public AlertDialog crearDialogoOperarSMS() {


        // Construye el cuadro de dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Obtiene el Layout LayoutInflater
        LayoutInflater inflater = mActivity.getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.apagado_sms, null);
        final EditText clave = (EditText) dialogView.findViewById(R.id.teClaveSMS);
        final TextView ejemplosms = (TextView) dialogView.findViewById(R.id.txEjemploSMS);
        // Both the field and the example start from the stored SMS key, and the example follows
        // every edit.
        ejemplosms.setText(ejemploSMS(dispositivo.getClavesms()));
        clave.setText(dispositivo.getClavesms());

        // Actualiza el ejemplo de SMS mientras se edita la clave
        clave.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                ejemplosms.setText(ejemploSMS(clave.getText().toString()));

            }

        });
        clave.requestFocus();


        builder.setView(dialogView)
                // Acción para añadir
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String texto2 = clave.getText().toString();
                        boolean cambiar = true;

                        // Only an empty key is rejected here; no length check is made, unlike the
                        // device password.
                        if (texto2.isEmpty()) {
                            ErrorCambioContrasena(getString(R.string.textoclavevacia));
                            cambiar = false;
                        }

                        if (cambiar) {
                            enviarComandoOperador tarea = new enviarComandoOperador();
                            String[] parametros = {"clavesms", texto2};
                            tarea.execute(parametros);
                            iniciarDialogoProgueso();
                        }
                    }
                }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {

                    // Acción para Cancelar
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();

    }

    /**
     * Builds the sample shutdown SMS text from the key: "1234" gives "#1234,off ", and an empty
     * key gives "#<clave>,off ". The key must not be null.
     */
    public String ejemploSMS(String clave) {
        String ejemplo = "#%s,off ";

        if (clave.isEmpty()) {
            ejemplo = ejemplo.replace("%s", "<clave>");

        } else {
            ejemplo = ejemplo.replace("%s", clave);
        }
        return ejemplo;
    }

    /*
     * Texto con la cantidad de caracteres disponibles de un máximo de 20
     */
    public String caracteresDisponibles(EditText campo) {

        // Remaining count is the maximum minus the typed length, floored at 0, so text longer than
        // the limit shows 0 rather than a negative number.
        long numc = ProtocoloBlueKey.BT_LONGITUD_MAXIMA - campo.getText().length();
        if (numc <= 0) {
            numc = 0;
        }

        // Result reads as the limit label, a space, the remaining count, " de ", and the maximum.
        return getString(R.string.limiteCaracteres) + " " + String.valueOf(numc) + " de " + String.valueOf(ProtocoloBlueKey.BT_LONGITUD_MAXIMA);

    }

    /**
     * Shared error alert for the key and SMS dialogs; the title is always the failed password
     * change text, and only the message varies.
     */
    public void ErrorCambioContrasena(String mensaje) {
//////////////////////////////CUADRO ALERTA//////////////////////////////////////
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(mActivity);
        dialogo1.setTitle(R.string.noexitosocambiopwd);
        dialogo1.setMessage(mensaje);
        dialogo1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogoAlertas = dialogo1.create();
        dialogoAlertas.show();
    }

    /**
     * Synchronous delete through the service; on success it marks the device inactive locally and
     * tells the host to remove it by MAC under "EliminarDispositivo", on failure it shows a toast,
     * and without callbacks it does nothing.
     */
    public void aceptarEliminar() {
        Bundle arguments = new Bundle();
        arguments.putString("accion", "eliminar");
        arguments.putString("mac", dispositivo.getMac());
        // enviar el comando
        if (mCallbacks != null) {
            if (mCallbacks.onEnviarComandoServicio(arguments).getResultado()) {
                dispositivo.Inactivar(mActivity.getApplicationContext(), false);
                Bundle arguments1 = new Bundle();
                arguments1.putString("EliminarDispositivo", dispositivo.getMac());
                mCallbacks.onFragmentIteration(arguments1);
            } else Toast.makeText(mActivity, "Error en los Servicios no vinculados", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is registered on every resume and matched by the unregister in onPause,
        // so the two must stay paired.
        dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter(OperadorRemoto.REFRESCAR_DATOS_BT);
        mActivity.registerReceiver(dataUpdateReceiver, intentFilter);

        try {
            // The root view takes focus so the key listener below receives the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
        } catch (Exception ex) {
            Log.e(TAG, "onResume", ex);
        }

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumido = true;
                // Back key on release closes the gallery first, then the mode list, consuming the
                // key each time; otherwise the Bluetooth alert is reset and false lets the
                // activity handle back. Key-down events are never consumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (fondos.getVisibility() != View.GONE) {
                            fondos.setVisibility(View.GONE);
                            return consumido;
                        } else if (listaOpciones.getVisibility() != View.GONE) {
                            listaOpciones.setVisibility(View.GONE);
                            return consumido;
                        } else {
                            mCallbacks.ReiniciarAlertaBluetooth();
                        }
                    }
                }
                return false;
            }
        });

        if (mCallbacks != null) {
            // The Bluetooth check runs before the screen refresh, which then queries the local
            // connection.
            mCallbacks.VerificarBluetooth();
        }

        cargarEstadoDispositivo();

    }


    public Dispositivo getDispositivo() {
        return dispositivo;
    }


    /**
     * RefrescarDispositivo recargar la información del dispositivo para mostrarla en la pantalla
     * <p>
     * Recibe un Bundle con un objeto Dispositivo, posteriormente se actualiza la interfaz de usuario,
     * para que se pueda observar el nuevo estado del dispositivo.
     * <p>
     *
     * @see #cargarEstadoDispositivo()
     */
    public void RefrescarDispositivo(final Bundle arguments) {

        // A null bundle is ignored and leaves the current device and screen unchanged.
        if (arguments != null) {
            dispositivo = (Dispositivo) arguments.getSerializable("dispositivo");
            cargarEstadoDispositivo();
        }

    }

    /**
     * Runs on a background thread from listadoVinculados. It sends the MAC with "so" = 1 and reads
     * the name from "nd". It returns the placeholder name when there is no connectivity, no
     * response or any error.
     */
    private String cargarUsuarios(String mac) {
        String nombreUsuario = "<<No Identificado>>";
        if (ClienteHttp.VerificaConexion(mActivity.getApplicationContext())) {
            try {
                // enviar el comando
                JSONObject dato = new JSONObject();
                dato.put("so", 1);
                dato.put("id", mac);

                JSONObject jo = ClienteHttp.TrasmitirWeb("https://servidor-web.example/operador_web/rest/BGJ001", dato);
                if (jo != null) {
                    nombreUsuario = jo.getString("nd");
                }

            } catch (Exception ex) {
                Log.e(TAG, "cargarUsuarios", ex);
            }

        }
        return nombreUsuario;
    }


    /**
     * Host entry point for the raw linked-phone list answering "listado"; the string is parsed and
     * names are looked up on a background thread.
     */
    public void EventoListaVinculados(String listado) {
        listadoVinculados tarea = new listadoVinculados();
        String[] parametros = {listado};
        tarea.execute(parametros);
    }

    private void cargarVentanaVinculados(ArrayList<Usuario> listadoUsuarios) {
        // The list answer ends the wait begun by OnCambiarVinculados, and any list dialog still
        // open is replaced.
        if (progressDialog != null) {
            detenerDialogoProgreso();
        }

        if (dialogVinculados != null) {
            dialogVinculados.dismiss();
        }

        dialogVinculados = crearDialogoVinculados(listadoUsuarios);
        dialogVinculados.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogVinculados.show();
    }


    /**
     * Host entry point for ending a wait early with a message, for example when a service request
     * fails.
     */
    public void CancelarPeticionServicio(String mensaje) {
        detenerDialogoProgreso();
        Toast.makeText(mActivity, mensaje, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver added in onResume and closes every tracked dialog, so none
        // outlives the paused screen.
        mActivity.unregisterReceiver(dataUpdateReceiver);
        if (dialogVinculados != null) {
            dialogVinculados.dismiss();
        }

        if (dialogoAlertas != null) {
            dialogoAlertas.dismiss();
        }

        detenerDialogoProgreso();
        if (dialogLogo != null) dialogLogo.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RETORNO_GENERAL:
                if (resultCode == Activity.RESULT_OK) {
                    // Only description, plate, plate-restriction notice and action type are copied
                    // from the returned device, keeping the rest of the current object; the result
                    // is saved and "nombre" is resent. With RESULT_OK, data must carry
                    // "dispositivo".
                    Dispositivo dsp = (Dispositivo) data.getExtras().getSerializable("dispositivo");
                    dispositivo.setDescripcion(dsp.getDescripcion());
                    dispositivo.setPlaca(dsp.getPlaca());
                    dispositivo.setNotificarResticcionPlaca(dsp.getNotificarResticcionPlaca());
                    dispositivo.setTipoAccion(dsp.getTipoAccion());

                    dispositivo.SalvarDatosGenerales(mActivity.getApplicationContext());
                    enviarComandoOperador tarea = new enviarComandoOperador();
                    String[] parametros = {"nombre", dispositivo.getDescripcion()};
                    tarea.execute(parametros);

                }
                break;
        }
    }

    /**
     * Host contract. onEnviarComandoServicio is called on the UI thread from
     * verificarconexionDispositivo and aceptarEliminar, and on a background thread from
     * enviarComandoOperador, and it returns a Mensaje with a result flag and text.
     * onFragmentIteration receives bundles keyed "Icono", "EliminarDispositivo" or
     * "NombreDispositivo"/"Mac".
     */
    public interface FragmentIterationListener {
        Mensaje onEnviarComandoServicio(Bundle arguments);

        void ReiniciarAlertaBluetooth();

        boolean VerificarBluetooth();

        void onFragmentIteration(Bundle bundle);

        Usuario getUsuarioLocal();
    }


    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only updates whose device MAC matches the shown one, ignoring case, replace
            // dispositivo and redraw the screen.
            if (intent.getAction().equals(OperadorRemoto.REFRESCAR_DATOS_BT)) {
                Dispositivo dspService = (Dispositivo) intent.getSerializableExtra("Dispositivo");
                if (dspService.getMac().equalsIgnoreCase(dispositivo.getMac())) {
                    dispositivo = dspService;
                    cargarEstadoDispositivo();
                }
            }
        }
    }

    /**
     * Web status check. Its fields are seeded from the current device in onPreExecute, the web
     * reply overwrites them in the background, and onPostExecute applies them only when the call
     * succeeded. The refresh animation runs throughout.
     */
    private class sincronizarWEB extends AsyncTask<Void, Void, Boolean> {

        private boolean enlinea;
        private boolean estadoRelevo;
        private int estadoOperacion;
        private boolean coneccionInternet;

        @Override
        protected void onPreExecute() {
            // enciendo la animacion lo primero que hago
            savingAnimation.start();
            // Verificar si tiene acceso al Internet
            coneccionInternet = ClienteHttp.VerificaConexion(mActivity.getApplicationContext());
            if (!coneccionInternet) {
                Toast.makeText(mActivity, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
            enlinea = false;
            estadoRelevo = dispositivo.getEstado();
            estadoOperacion = dispositivo.getEstadoOperador();


        }

        @Override
        protected Boolean doInBackground(Void... parametros) {
            Boolean resultado = false;

            Usuario userLocal = null;

            if (!coneccionInternet) {
                resultado = false;
            } else {
                try {
                    // Verificar por WEB
                    JSONObject dato = new JSONObject();
                    dato.put("ie", dispositivo.getMac());
                    // The request carries the device MAC as "ie"; the reply gives "el" (online),
                    // "es" (relay on when 1), "eo" (mode 1–3) and "iu" (the phone using the
                    // device).
                    JSONObject jo = ClienteHttp.TrasmitirWeb("https://servidor-web.example/operador_web/rest/OWS003", dato);
                    if (jo != null) {
                        int ienlinea = jo.getInt("el");
                        if (ienlinea == 1) enlinea = true;

                        int iestRelevo = jo.getInt("es");
                        estadoRelevo = iestRelevo == 1;

                        // 1 Valet, 2 Arranque, 3 Continuo
                        estadoOperacion = jo.getInt("eo");

                        String iddispositivo = jo.getString("iu");

                        // ahora importante verificar si la placa o dispositivo conectado no es la misma que este usuario local
                        if (mCallbacks != null) {
                            userLocal = mCallbacks.getUsuarioLocal();
                        }

                        // If the phone online with the device is this local phone, it is not
                        // treated as remote availability, so remote operation is not enabled.
                        if (enlinea && userLocal.getMac().equalsIgnoreCase(iddispositivo)) {
                            enlinea = false;
                        }
                        resultado = true;

                    }

                } catch (Exception ex) {
                    Log.e(TAG, "sincronizarWEB", ex);
                }
            }

            return (resultado);
        }

        @Override
        protected void onPostExecute(Boolean resultado) {

            // Web data is applied only while there is still no local link when the reply arrives,
            // so a link made in the meantime keeps priority.
            if (resultado && !verificarconexionDispositivo(false)) {

                btControl.setChecked(estadoRelevo);
                if (estadoRelevo) {
                    txEstado.setText(dispositivo.getMensajeEstado(estadoRelevo));
                    layoutInterruptor.setBackgroundResource(R.drawable.cuadro_on);
                } else {
                    txEstado.setText(dispositivo.getMensajeEstado(estadoRelevo));
                    layoutInterruptor.setBackgroundResource(R.drawable.cuado_off);
                }

                // Mode codes other than 1–3 leave the mode icon unchanged; unlike the local path,
                // the toggle's enabled state here depends only on enlinea.
                switch (estadoOperacion) {
                    case 1:
                        btEstadoEquipo.setBackgroundResource(R.drawable.vallet);
                        break;
                    case 2:
                        btEstadoEquipo.setBackgroundResource(R.drawable.arranque);
                        break;
                    case 3:
                        btEstadoEquipo.setBackgroundResource(R.drawable.continuo);
                        break;
                }

                // Online with another phone enables the toggle and remote mode; otherwise both are
                // turned off.
                if (enlinea) {
                    btConectado.setBackgroundResource(R.drawable.enlinea);
                    btControl.setEnabled(true);
                    funciandoremotamente = true;
                } else {
                    funciandoremotamente = false;
                    btControl.setEnabled(false);
                }
            }
            savingAnimation.stop();
        }

    }

    /**
     * Remote shutdown request: sends the local phone's MAC, the device MAC and "ac" = 1, then
     * turns the reply's "er" code into a message in an alert, using "no" as the connected phone's
     * name.
     */
    private class apagadoRemotoWEB extends AsyncTask<Void, Void, Boolean> {

        private boolean coneccionInternet;
        private int errorAccionRemota = 0;
        private String nombreMovilConectado = "";

        @Override
        protected void onPreExecute() {

            // Verificar si tiene acceso al Internet
            coneccionInternet = ClienteHttp.VerificaConexion(mActivity.getApplicationContext());
            // The progress wait begins before the background call and ends first thing in
            // onPostExecute.
            iniciarDialogoProgueso();

        }

        @Override
        protected Boolean doInBackground(Void... parametros) {
            Boolean resultado = false;

            Usuario userLocal = null;

            if (!coneccionInternet) {
                resultado = false;
            } else {

                try {
                    if (mCallbacks != null) {
                        userLocal = mCallbacks.getUsuarioLocal();
                    }
                    JSONObject dato = new JSONObject();
                    dato.put("so", 1);
                    dato.put("id", userLocal.getMac());
                    dato.put("eq", dispositivo.getMac());
                    dato.put("ac", 1);
                    JSONObject jo = ClienteHttp.TrasmitirWeb("https://servidor-web.example/operador_web/rest/OWS006", dato);
                    if (jo != null) {
                        errorAccionRemota = jo.getInt("er");
                        nombreMovilConectado = jo.getString("no");
                        resultado = true;
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "apagadoRemotoWEB", ex);
                }
            }
            return (resultado);
        }

        @Override
        protected void onPostExecute(Boolean resultado) {

            detenerDialogoProgreso();
            String mensajeRespuesta = "";


            if (resultado) {
                // Code 0 names the phone the request was sent to, and codes 1–4 also clear that
                // name. Codes above 9 fall to the default and leave the message empty.
                switch (errorAccionRemota) {
                    case 0:
                        mensajeRespuesta = "Se envió la solicitud al celular: " + nombreMovilConectado + ", si el móvil tiene conexión y esta utilizando el dispositivo, recibirá la notificación y posicion en poco tiempo";

                        break;

                    case 1:
                        nombreMovilConectado = "";
                        mensajeRespuesta = "El dispositivo no existe o no esta registrado en nuestro servidor";
                        break;

                    case 2:
                        nombreMovilConectado = "";
                        mensajeRespuesta = "Actualmente no hay un teléfono celular conectado al dispositivo BRunKey";
                        break;

                    case 3:
                        nombreMovilConectado = "";
                        mensajeRespuesta = "No hay un teléfono celular conectado al dispositivo BRunKey";
                        break;

                    case 4:
                        nombreMovilConectado = "";
                        mensajeRespuesta = "El teléfono celular conectado, no tiene autorizado el envio de mensajes PUSH";
                        break;

                    case 5:
                        mensajeRespuesta = "Este teléfono celular no esta registrado para realizar esta acción";
                        break;


                    case 6:
                        mensajeRespuesta = "Este teléfono celular no tiene autorizado el envio de mensajes PUSH, no va a recibir las notificaciones de la solicitud realizada";
                        break;

                    case 7:
                        mensajeRespuesta = "No se logró enviar el mensaje PUSH, intentelo nuevamente";
                        break;

                    case 8:
                        mensajeRespuesta = "Ya existe una solicitud en proceso.";
                        break;

                    case 9:
                        mensajeRespuesta = "Comando no soportado.";
                        break;

                    default:
                        break;

                }

            } else {
                mensajeRespuesta = "La solicitud fallo, intenta nuevamente";
            }

            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(mActivity);
            dialogo1.setTitle(R.string.alerta);
            dialogo1.setMessage(mensajeRespuesta);
            dialogo1.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                // Closing the alert always starts a fresh web sync, and on code 0 it also opens
                // the remote position screen.
                public void onClick(DialogInterface dialogo1, int id) {

                    // Verificando de inmediato el estado del operador
                    sincronizarWEB tarea = new sincronizarWEB();
                    tarea.execute();

                    if (errorAccionRemota == 0) {
                        OnSolicitudRemota();
                    }
                }
            });
            dialogo1.show();

        }

    }

    /**
     * Runs one device command: operacion[0] is the command and operacion[1] its value for control,
     * estado, clave, clavesms, eliminarvinculado and nombre. The service call happens in the
     * background, and only control and nombre change dispositivo, and only on success.
     */
    private class enviarComandoOperador extends AsyncTask<String, Void, Mensaje> {
        String comandoEnviado;
        Usuario userLocal = null;
        boolean coneccionInternet;

        @Override
        protected void onPreExecute() {
            // Verificar si tiene acceso al Internet
            coneccionInternet = ClienteHttp.VerificaConexion(mActivity.getApplicationContext());
            // Reads the local user on the UI thread before the background step; this needs
            // mCallbacks set.
            userLocal = mCallbacks.getUsuarioLocal();

        }

        @Override
        protected Mensaje doInBackground(String... operacion) {
            Bundle arguments = new Bundle();
            String comando = operacion[0];
            comandoEnviado = comando;
            arguments.putString("accion", comando);
            arguments.putString("mac", dispositivo.getMac());

            Mensaje msg = null;
            if (comando.equals("control")) {
                String parametro = operacion[1];
                // The "control" value is parsed as an int under the key "estado", while the
                // "estado" command sends its mode under "valor".
                int estado = Integer.parseInt(parametro);
                arguments.putInt("estado", estado);
                msg = mCallbacks.onEnviarComandoServicio(arguments);
                // On success, 0 turns the stored state off and any other number turns it on.
                if (msg.getResultado()) {
                    if (estado == 0) {
                        dispositivo.setEstado(false);
                    } else {
                        dispositivo.setEstado(true);
                    }
                }

            } else if (comando.equals("estado")) {
                String parametro = operacion[1];
                int estado = Integer.parseInt(parametro);
                arguments.putInt("valor", estado);
                msg = mCallbacks.onEnviarComandoServicio(arguments);

            } else if (comando.equals("clave")) {
                arguments.putString("nuevaclave", operacion[1]);
                msg = mCallbacks.onEnviarComandoServicio(arguments);

            } else if (comando.equals("clavesms")) {
                arguments.putString("nuevaclave", operacion[1]);
                msg = mCallbacks.onEnviarComandoServicio(arguments);

            } else if (comando.equals("desbloqueosms")) {
                msg = mCallbacks.onEnviarComandoServicio(arguments);

            } else if (comando.equals("eliminarvinculado")) {
                arguments.putString("vinculo", operacion[1]);
                msg = mCallbacks.onEnviarComandoServicio(arguments);

            } else if (comando.equals("eliminar")) {
                msg = mCallbacks.onEnviarComandoServicio(arguments);

            } else if (comando.equals("nombre")) {
                arguments.putString("nuevonombre", operacion[1]);
                msg = mCallbacks.onEnviarComandoServicio(arguments);

                if (msg.getResultado()) {
                    // The description is changed only after the device accepts the new name, so
                    // onPostExecute reports the accepted one.
                    dispositivo.setDescripcion(operacion[1]);
                }

            } else if (comando.equals("listado")) {
                msg = mCallbacks.onEnviarComandoServicio(arguments);

            } else {
                msg = mCallbacks.onEnviarComandoServicio(arguments);
            }
            return msg;
        }

        @Override
        protected void onPostExecute(Mensaje result) {

            // On success the progress dialog is left open; it is closed later by
            // cargarEstadoDispositivo (for example after a broadcast), cargarVentanaVinculados,
            // CancelarPeticionServicio, onPause or the timer.
            if (result.getResultado()) {

                if (comandoEnviado.equals("eliminar")) {

                }

                if (comandoEnviado.equals("eliminarvinculado")) {
                    Toast.makeText(mActivity, "Dispositivo Eliminado", Toast.LENGTH_SHORT).show();
                }

                if (comandoEnviado.equals("nombre")) {
                    Bundle arguments = new Bundle();
                    // Reports the accepted name together with the MAC so the host can update that
                    // device's entry.
                    arguments.putString("NombreDispositivo", dispositivo.getDescripcion());
                    arguments.putString("Mac", dispositivo.getMac());
                    mCallbacks.onFragmentIteration(arguments);
                }

            }

            // A failure with a message reloads the screen from dispositivo after control or
            // estado, undoing the toggle or mode the user already changed, then shows the message
            // and ends the wait; a failure with an empty message changes nothing.
            if (!result.getResultado() && !result.getMensaje().isEmpty()) {
                if (comandoEnviado.equals("control") || comandoEnviado.equals("estado")) {
                    cargarEstadoDispositivo();
                }
                Toast.makeText(mActivity, result.getMensaje(), Toast.LENGTH_SHORT).show();
                detenerDialogoProgreso();
            }

        }

        @Override
        protected void onCancelled() {
            // A cancelled task still ends any progress wait it started.
            detenerDialogoProgreso();
        }

    }

    /**
     * Builds the linked-phone list in the background, name lookups included, and then shows it on
     * the UI thread; the result flag is always true.
     */
    private class listadoVinculados extends AsyncTask<String, Void, Boolean> {

        private ArrayList<Usuario> listadoUsuarios;
        private boolean coneccionInternet;

        @Override
        protected void onPreExecute() {
            // Verificar si tiene acceso al Internet
            coneccionInternet = ClienteHttp.VerificaConexion(mActivity.getApplicationContext());
        }

        @Override
        protected Boolean doInBackground(String... operaciones) {
            Boolean resultado = true;
            String listado = operaciones[0];
            listadoUsuarios = cargarListadoUsuario(listado);
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean valor) {
            cargarVentanaVinculados(listadoUsuarios);
        }

        private ArrayList<Usuario> cargarListadoUsuario(String listado) {

            ArrayList<Usuario> listadoUsuarios = new ArrayList<Usuario>();
            ///////////////////EXTRAER USUARIOS/////////////
            Usuario userLocal = null;
            if (mCallbacks != null) {
                userLocal = mCallbacks.getUsuarioLocal();
            }

            // A null list, or one containing the empty-list marker, gives an empty list. Otherwise
            // the ';'-separated entries are each converted to a MAC; for example "A;B" gives two
            // users in that order.
            if (listado != null && !listado.contains(ProtocoloBlueKey.LISTVACIA)) {

                String[] lstMacs = listado.split(";");
                for (String macfmt : lstMacs) {
                    String mac = ProtocoloBlueKey.FormatoBTHCToMac(macfmt);
                    String nombreUsuario = "";
                    // The local phone is matched by an exact, case-sensitive MAC comparison and
                    // labelled with its own name and suffix. Other phones get a name from the web
                    // only when connectivity was available, and an empty name otherwise.
                    if (userLocal != null && mac.equals(userLocal.getMac())) {
                        nombreUsuario = userLocal.getNombre() + " " + getString(R.string.indicador_tu);

                    } else {
                        if (coneccionInternet) {
                            nombreUsuario = cargarUsuarios(mac);
                        }
                    }
                    listadoUsuarios.add(new Usuario(mac, nombreUsuario));

                }

            }

            return listadoUsuarios;
        }

    }

}
