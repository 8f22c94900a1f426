/*
 * Drives the pairing wizard through the real OperarControl screen against the simulated device:
 * search, pick the device, then answer each dialog step. The first test completes all six steps.
 * It checks what is stored in the database, what was written to the device, and the new first
 * entry in the drawer. The second test stops at a key that is too short and checks that nothing is
 * saved and the link closes.
 */
package com.galrozo.operadorremoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Mantenimientos;
import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;

import org.junit.Test;

public class EmparejarTest extends PruebaApp {

    /**
     * Waits until the search list shows exactly one device, clicks it, and confirms the first
     * dialog. It returns once the wizard dialog with the name field is showing.
     */
    private ListView buscarYElegir(OperarControl activity) throws Exception {
        final ListView encontrados = (ListView) activity.findViewById(R.id.listVistaEquipos);
        esperar(() -> encontrados.getAdapter() != null && encontrados.getAdapter().getCount() == 1);
        shadowOf(encontrados).performItemClick(0);
        responder(0, null, DialogInterface.BUTTON_POSITIVE);
        esperar(() -> dialogo().isShowing() && dialogo().findViewById(R.id.editNombre) != null);
        return encontrados;
    }

    @Test
    public void emparejaElDispositivoConElAsistente() throws Exception {
        OperarControl activity = abrirApp();
        buscarYElegir(activity);

        // The key is typed twice before the description. The first step is answered with the
        // neutral button.
        responder(R.id.editNombre, "clave99", DialogInterface.BUTTON_NEUTRAL);      // 1 clave
        responder(R.id.editNombre, "clave99", DialogInterface.BUTTON_POSITIVE);     // 2 otra vez
        responder(R.id.editNombre, "Mi moto", DialogInterface.BUTTON_POSITIVE);     // 3 descripción
        responder(R.id.editNombre, "sms42", DialogInterface.BUTTON_POSITIVE);       // 4 clave SMS
        ((CheckBox) dialogo().findViewById(R.id.cbPicoPlaca)).setChecked(true);
        responder(R.id.editplaca, "XYZ987", DialogInterface.BUTTON_POSITIVE);       // 5 placa
        // Clicking entry 2 of the type list completes the wizard and saves the device as the car
        // type.
        shadowOf((ListView) dialogo().findViewById(R.id.listtipo)).performItemClick(2); // 6 automóvil

        // Waits until the device row exists and the link to the device has closed.
        esperar(() -> leer(MAC_EQUIPO) != null && !equipo.conectado());
        Dispositivo guardado = leer(MAC_EQUIPO);
        assertEquals("ACT", guardado.getEstadoRegistro());
        assertEquals("Mi moto", guardado.getDescripcion());
        assertEquals("sms42", guardado.getClavesms());
        assertEquals("XYZ987", guardado.getPlaca());
        assertTrue(guardado.getNotificarResticcionPlaca());
        assertEquals(Dispositivo.TipoAccion.carro, guardado.getTipoAccion());
        assertEquals(equipo.version, guardado.getVersion());
        assertEquals(equipo.tipo, guardado.getTipoDispositivo());
        assertEquals(2, guardado.getEstadoOperador());
        SQLiteDatabase db = new BDFT(app, BDFT.DB_NAME, null, BDFT.v_db).getReadableDatabase();
        // Pairing leaves three active maintenance entries for the new device.
        assertEquals(3, Mantenimientos.listadoActivoPorDispositivo(guardado, db).size());
        db.close();

        assertEquals("clave99", equipo.clave);
        assertEquals("sms42", equipo.claveSMS());
        // The device's linked list holds the phone's MAC in the format produced by
        // MacToFormatoBTHC.
        assertTrue(equipo.vinculados.contains(ProtocoloBlueKey.MacToFormatoBTHC(Anfitrion.MAC_TELEFONO)));
        ListView menu = (ListView) activity.findViewById(R.id.listaMenu);
        // The new device becomes the drawer's first item, titled with its description.
        assertEquals("Mi moto", ((ItemMenu) menu.getAdapter().getItem(0)).getTitulo());
    }

    @Test
    public void unaClaveCortaTerminaElEmparejamiento() throws Exception {
        OperarControl activity = abrirApp();
        buscarYElegir(activity);

        // A three-character key is rejected at the first step: the error dialog shows
        // textoclavevacia, the link closes and no device row is written.
        responder(R.id.editNombre, "abc", DialogInterface.BUTTON_NEUTRAL);
        AlertDialog error = dialogo();
        assertEquals(activity.getString(R.string.textoclavevacia), mensajeDe(error));
        esperar(() -> !equipo.conectado());
        assertEquals(null, leer(MAC_EQUIPO));
    }
}
