package com.galrozo.operadorremoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.servicio.IRemoteService;
import com.galrozo.operadorremoto.servicio.OperadorRemoto;
import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import simulador.DispositivoSimulado;
import simulador.ServicioWebSimulado;

/**
 * A phone with the app, the device stand-in in range and the web service stand-in up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
    public static final String MAC_EQUIPO = "00:15:83:AA:BB:CC";

    protected Application app;
    protected ServicioWebSimulado web;
    protected DispositivoSimulado equipo;
    /**
     * Stays null until abrirApp runs, so terminar skips the service teardown in tests that never
     * open the app.
     */
    protected OperadorRemoto servicio;

    @Before
    public void prepararTelefono() throws Exception {
        app = Anfitrion.prepararTelefono();
        web = new ServicioWebSimulado();
        equipo = new DispositivoSimulado(MAC_EQUIPO, "BRK-Moto", 0x1F00);
    }

    /** The device leaves, the app handles it within this test, and then its service is stopped. */
    @After
    public void terminar() throws Exception {
        equipo.soltar();
        if (servicio != null) {
            // onBind is called on the service object directly. Within one process asInterface
            // hands back the local binder, so BTConectado runs in this process.
            IRemoteService enlace = IRemoteService.Stub.asInterface(servicio.onBind(null));
            esperar(() -> !enlace.BTConectado(MAC_EQUIPO));
        }
        Thread.sleep(600);
        Anfitrion.ocioso();
        if (servicio != null)
            servicio.onDestroy();
        web.detener();
    }

    protected OperarControl abrirApp() {
        servicio = Anfitrion.iniciarServicio();
        // setup drives the activity through create, start and resume. Anfitrion.ocioso then runs
        // before the activity is returned.
        OperarControl activity = Robolectric.buildActivity(OperarControl.class).setup().get();
        Anfitrion.ocioso();
        return activity;
    }

    /** A device already paired with this phone, as the pairing leaves it. */
    protected Dispositivo guardarEmparejado(String descripcion, String claveSMS) {
        // The record takes the simulator's type, version, key and mode, so the app and the device
        // agree from the start. The plate ABC123 and type carro are fixed values that other tests
        // check against.
        Dispositivo dsp = new Dispositivo(descripcion, MAC_EQUIPO, Dispositivo.Adaptador.BlueTooth, equipo.tipo, equipo.version);
        dsp.setClavesms(claveSMS);
        dsp.setClave(equipo.clave);
        dsp.setEstadoOperador(equipo.modo);
        dsp.setPlaca("ABC123");
        dsp.setTipoAccion(Dispositivo.TipoAccion.carro);
        assertTrue(dsp.Salvar(app, true));
        // Records the current manual version as seen, so the first-steps checklist does not open.
        // listaDeChequeoAyudaYConfiguracion clears this to make it appear.
        app.getSharedPreferences(OperarControl.class.getSimpleName(), 0).edit()
                .putInt(ListaChequeo.PROPERTY_MANUAL_PP, ListaChequeo.VERSION_MANUAL).commit();
        // The device's key field is the SMS key left-aligned in 13 characters plus a trailing
        // space. For example, "sms42" becomes "sms42" followed by nine spaces, 14 characters.
        // fijaLaClaveSMSYDesbloqueaConElla puts 'B' in that last place to present a locked device.
        equipo.campoClave = String.format("%-13s ", claveSMS);
        // Links this phone on the device in the device's own MAC format, so the device starts with
        // exactly this phone's link plus whatever a test adds.
        equipo.vinculados.add(ProtocoloBlueKey.MacToFormatoBTHC(Anfitrion.MAC_TELEFONO));
        // Returns the row as re-read from the database, not the object just built, so callers see
        // what was actually stored.
        return leer(MAC_EQUIPO);
    }

    /** Presses connect on the device's screen and waits until the screen shows it connected. */
    protected Operador conectar(OperarControl activity) throws Exception {
        final Operador operador = (Operador) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        clic(activity.findViewById(R.id.btConectado));
        // The connected state is recognised by btConectado's background resource becoming
        // conectado.
        esperar(() -> fondo(operador.getView().findViewById(R.id.btConectado)) == R.drawable.conectado);
        return operador;
    }

    protected static int fondo(View vista) {
        // A background not loaded from a resource gives no id that matches any R.drawable value,
        // so a comparison with it fails.
        return shadowOf(vista.getBackground()).getCreatedFromResId();
    }

    protected Dispositivo leer(String mac) {
        // Each call opens its own helper, and the finally block closes the database even when
        // getDispositivo throws.
        SQLiteDatabase db = new BDFT(app, BDFT.DB_NAME, null, BDFT.v_db).getReadableDatabase();
        try {
            return Dispositivo.getDispositivo(db, mac);
        } finally {
            db.close();
        }
    }

    /** Runs the main thread until the condition holds, for up to 30 s. */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        // The condition is checked after each main-thread pass, so an already true condition
        // returns after one pass. Exceptions from the condition propagate, and past the 30 s limit
        // an AssertionError ends the test. Between tries the thread sleeps 25 ms so background
        // work can progress.
        long limite = System.currentTimeMillis() + 30000;
        while (true) {
            Anfitrion.ocioso();
            if (condicion.call())
                return;
            if (System.currentTimeMillis() > limite)
                throw new AssertionError("la condición no se cumplió a tiempo");
            Thread.sleep(25);
        }
    }

    protected static AlertDialog dialogo() {
        // The latest alert dialog shown in the test, whether or not it is still open.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the text in the latest dialog's field and presses its button. */
    protected static void responder(int campo, String texto, int boton) {
        AlertDialog dialogo = dialogo();
        // A campo of 0 means there is no field to fill, and texto is then ignored.
        if (campo != 0)
            ((EditText) dialogo.findViewById(campo)).setText(texto);
        dialogo.getButton(boton).performClick();
        Anfitrion.ocioso();
    }

    protected static void clic(View vista) {
        vista.performClick();
        Anfitrion.ocioso();
    }

    protected static String mensajeDe(AlertDialog dialogo) {
        // String.valueOf turns a missing message into the text "null" instead of a null reference.
        return String.valueOf(shadowOf(dialogo).getMessage());
    }
}
