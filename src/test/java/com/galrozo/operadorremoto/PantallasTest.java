/*
 * Covers the secondary screens reached from OperarControl. These are the general-data preference
 * screen and the result it returns, and the maintenance list with add, edit across a rotation, and
 * delete. They also include the remote-action map refreshed by a broadcast, and the first-steps
 * checklist, help and settings. Robolectric only records the activities a screen starts, so each
 * started activity is built here from the recorded intent, and its result is handed back with
 * receiveResult. Preference edits go through cambiar, which calls the preference's change listener
 * directly.
 */
package com.galrozo.operadorremoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Mantenimientos;
import com.galrozo.operadorremoto.servicio.OperadorRemoto;
import com.galrozo.utils.ClienteHttp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class PantallasTest extends PruebaApp {

    /**
     * The listener is invoked directly, so only what the listener itself does takes effect; the
     * preference's own value is not persisted by this call. The assertion fails the test if the
     * listener rejects the value.
     */
    private static void cambiar(Preference preferencia, Object valor) {
        assertTrue(preferencia.getOnPreferenceChangeListener().onPreferenceChange(preferencia, valor));
    }

    @Test
    public void editaLosDatosGeneralesYLosGuardaConElNombre() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        OperarControl activity = abrirApp();
        conectar(activity);
        shadowOf(activity).clickMenuItem(R.id.action_action_editar);
        // getNextStartedActivityForResult returns the intent and its request code together, and
        // the same object is passed back to receiveResult below.
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;

        GeneralOperador general = Robolectric.buildActivity(GeneralOperador.class, pedido).setup().get();
        PreferenceFragment datos = (PreferenceFragment) general.getFragmentManager().findFragmentById(android.R.id.content);
        // The version summary must be the simulator's version, which guardarEmparejado stored with
        // the device.
        assertEquals(equipo.version, datos.findPreference("version").getSummary());
        cambiar(datos.findPreference("nombre"), "Moto azul");
        cambiar(datos.findPreference("placa"), "QWE456");
        // The value "3" for tipovehiculo gives the summary TAXI and, once saved, TipoAccion.taxi.
        cambiar(datos.findPreference("tipovehiculo"), "3");
        cambiar(datos.findPreference("notificar"), true);
        assertEquals("TAXI", datos.findPreference("tipovehiculo").getSummary());
        general.onBackPressed();

        // Feeds the general screen's result intent to OperarControl as RESULT_OK for the original
        // request, the way the framework would on return.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, shadowOf(general).getResultIntent());
        esperar(() -> "Moto azul".equals(String.valueOf(activity.getTitle())));
        Dispositivo guardado = leer(MAC_EQUIPO);
        assertEquals("Moto azul", guardado.getDescripcion());
        assertEquals("QWE456", guardado.getPlaca());
        assertEquals(Dispositivo.TipoAccion.taxi, guardado.getTipoAccion());
        assertTrue(guardado.getNotificarResticcionPlaca());
        ListView menu = (ListView) activity.findViewById(R.id.listaMenu);
        assertEquals("Moto azul", ((ItemMenu) menu.getAdapter().getItem(0)).getTitulo());
    }

    @Test
    public void agregaEditaYEliminaMantenimientos() throws Exception {
        Dispositivo dsp = guardarEmparejado("Mi moto", "sms42");
        org.robolectric.android.controller.ActivityController<MantenimientosOperador> controlador = Robolectric.buildActivity(
                MantenimientosOperador.class, new Intent(app, MantenimientosOperador.class).putExtra("dispositivo", dsp)).setup();
        MantenimientosOperador pantalla = controlador.get();
        // layout_inicio is visible while there are no maintenance entries, and it shows again once
        // the last one is deleted.
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.layout_inicio).getVisibility());

        shadowOf(pantalla).clickMenuItem(R.id.action_nuevo);
        Anfitrion.ocioso();
        shadowOf(pantalla).clickMenuItem(R.id.action_save);
        // Saving a new entry with an empty description is refused with a message dialog and adds
        // nothing.
        assertEquals("Ingrese una descripción para el mantenimiento", mensajeDe(dialogo()));

        ((EditText) pantalla.findViewById(R.id.etNombre)).setText("Cambio de aceite");
        clic(pantalla.findViewById(R.id.fecha_text));
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The due date is set one calendar year after the current one, on 15 March.
        int anio = Calendar.getInstance().get(Calendar.YEAR) + 1;
        calendario.updateDate(anio, Calendar.MARCH, 15);
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Anfitrion.ocioso();
        // Saving happens on the recreated instance, so the typed name and the chosen date must
        // survive the configuration change. The old reference is replaced.
        pantalla = controlador.recreate().get(); // the phone is turned before saving
        Anfitrion.ocioso();
        shadowOf(pantalla).clickMenuItem(R.id.action_save);
        Anfitrion.ocioso();

        ListView lista = (ListView) pantalla.findViewById(R.id.listMantenimientos);
        // Exactly one entry exists after saving, with the typed description and the picked year,
        // month and day.
        assertEquals(1, lista.getAdapter().getCount());
        Mantenimientos nuevo = (Mantenimientos) lista.getAdapter().getItem(0);
        assertEquals("Cambio de aceite", nuevo.getDescripcion());
        Calendar vence = Calendar.getInstance();
        vence.setTime(nuevo.getFechaVence());
        assertEquals(anio, vence.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, vence.get(Calendar.MONTH));
        assertEquals(15, vence.get(Calendar.DAY_OF_MONTH));

        // Tapping the row loads it into the edit fields. After saving, item 0 shows the new
        // description.
        shadowOf(lista).performItemClick(0);
        Anfitrion.ocioso();
        assertEquals("Cambio de aceite", ((EditText) pantalla.findViewById(R.id.etNombre)).getText().toString());
        ((EditText) pantalla.findViewById(R.id.etNombre)).setText("Aceite y filtro");
        shadowOf(pantalla).clickMenuItem(R.id.action_save);
        Anfitrion.ocioso();
        lista = (ListView) pantalla.findViewById(R.id.listMantenimientos);
        assertEquals("Aceite y filtro", ((Mantenimientos) lista.getAdapter().getItem(0)).getDescripcion());

        // A context-menu info for row 0, id 0, stands in for a long press on the first row.
        final ContextMenu.ContextMenuInfo fila = new AdapterView.AdapterContextMenuInfo(lista, 0, 0);
        // The framework passes a FEATURE_CONTEXT_MENU selection on to onContextItemSelected. The
        // overridden getMenuInfo tells the handler which row the item belongs to.
        pantalla.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.ctxeliminar) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return fila;
            }
        });
        assertEquals("¿Deseas eliminar el mantenimiento Aceite y filtro ?", mensajeDe(dialogo()));
        responder(0, null, DialogInterface.BUTTON_POSITIVE);
        lista = (ListView) pantalla.findViewById(R.id.listMantenimientos);
        assertEquals(0, lista.getAdapter().getCount());
        // After the confirmed delete the list is empty and the empty-state layout is shown again.
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.layout_inicio).getVisibility());
    }

    @Test
    public void muestraLaUltimaAccionRemotaEnElMapa() throws Exception {
        Dispositivo dsp = guardarEmparejado("Mi moto", "sms42");
        // OWS008 is posted by this phone itself, so the web knows the device before the map screen
        // asks for actions.
        ClienteHttp.TrasmitirWeb(OperadorRemoto.OWS008, new JSONObject().put("so", 1).put("ie", Anfitrion.MAC_TELEFONO).put("de", dsp.getJsonObect()));
        OperarControl activity = abrirApp();
        shadowOf(activity).clickMenuItem(R.id.action_posicionremota);
        solicitudRemota mapa = Robolectric.buildActivity(solicitudRemota.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        final TextView aviso = (TextView) mapa.findViewById(R.id.txaviso);
        esperar(() -> aviso.getVisibility() == View.VISIBLE);
        // With no remote action stored yet, the map screen shows posicion_noaccion.
        assertEquals(mapa.getString(R.string.posicion_noaccion), aviso.getText().toString());

        // OWS015 stores a remote action with a position and a label. The REFRESCAR_POSICION
        // broadcast makes the open map screen fetch it again.
        ClienteHttp.TrasmitirWeb(OperadorRemoto.OWS015, new JSONObject().put("so", 1).put("ie", Anfitrion.MAC_TELEFONO)
                .put("ac", 0).put("ob", "Mi moto (Bloqueado)").put("ej", 1).put("po", "4.6097,-74.0817").put("dt", "Vel: 0.0Kmh"));
        mapa.sendBroadcast(new Intent(OperadorRemoto.REFRESCAR_POSICION));
        esperar(() -> aviso.getVisibility() == View.GONE);
        // In this test setup the map fragment's view is a TextView that describes the camera and
        // marker. The camera must be at the posted position with zoom 17.0, and the marker must
        // use the posted "ob" text.
        String vista = ((TextView) mapa.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        assertTrue(vista, vista.contains("cámara: 4.6097,-74.0817 zoom 17.0"));
        assertTrue(vista, vista.contains("marcador: Mi moto (Bloqueado)"));
        assertEquals("Apagado remoto", mapa.getSupportActionBar().getTitle());
    }

    @Test
    public void listaDeChequeoAyudaYConfiguracion() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        // Clearing OperarControl's preferences removes the manual-version mark written by
        // guardarEmparejado, so the first-steps checklist opens with the app.
        app.getSharedPreferences(OperarControl.class.getSimpleName(), 0).edit().clear().commit();
        OperarControl activity = abrirApp();
        assertTrue(dialogo().findViewById(R.id.listView2) != null);
        responder(0, null, DialogInterface.BUTTON_NEGATIVE);
        // After the checklist is dismissed with the negative button, VerManualPrimerosPasos
        // reports false.
        assertFalse(ListaChequeo.VerManualPrimerosPasos(activity));

        ListView menu = (ListView) activity.findViewById(R.id.listaMenu);
        shadowOf(menu).performItemClick(4); // Ayuda
        Anfitrion.ocioso();
        ListView ayuda = (ListView) activity.findViewById(R.id.listView);
        // Help rows 1 and 2 each start a view activity whose data is a web page.
        shadowOf(ayuda).performItemClick(1);
        assertEquals("http://www.fabricante.example/preguntasfrecuentes.html", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(ayuda).performItemClick(2);
        assertEquals("http://www.fabricante.example/dondecomprar.html", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(ayuda).performItemClick(0);
        Anfitrion.ocioso();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConsumoBateria);
        // Pops ConsumoBateria off the back stack, and the help list is looked up again because its
        // view was rebuilt.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(3);
        Anfitrion.ocioso();
        // Help row 3 shows the version string followed by " 1.0".
        assertEquals(activity.getString(R.string.version) + " 1.0", ((TextView) activity.findViewById(R.id.txVersion)).getText().toString());

        shadowOf(menu).performItemClick(3); // Configuración
        Anfitrion.ocioso();
        // Settings is a framework PreferenceFragment, so it is found through getFragmentManager,
        // not the support manager.
        PreferenceFragment ajustes = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertEquals(Anfitrion.MAC_TELEFONO, ajustes.findPreference("macbt").getSummary());
        assertEquals(Anfitrion.NOMBRE_TELEFONO, ajustes.findPreference("macUser").getSummary());
        cambiar(ajustes.findPreference("macUser"), "Celular nuevo");
        // Changing the macUser summary's preference renames the default Bluetooth adapter to the
        // new value.
        assertEquals("Celular nuevo", BluetoothAdapter.getDefaultAdapter().getName());
    }
}
