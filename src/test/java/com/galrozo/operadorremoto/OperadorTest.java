package com.galrozo.operadorremoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Usuario;
import com.galrozo.operadorremoto.servicio.OperadorRemoto;
import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;
import com.galrozo.utils.ClienteHttp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OperadorTest extends PruebaApp {
    /**
     * Address of a second phone. It is used as the other linked phone or as the phone that reports
     * the device to the web service.
     */
    private static final String MAC_OTRO = "AA:BB:CC:00:00:01";

    @Test
    public void conectaYMuestraElEstadoQueReportaElEquipo() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        // The mode is changed after guardarEmparejado copied the earlier mode into the stored row.
        // So the later check of 3 on the stored row exercises the update coming from the connected
        // device.
        equipo.modo = 3;
        OperarControl activity = abrirApp();
        assertEquals("Mi moto", activity.getTitle());
        android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The options menu is inflated into a real MenuBuilder so its size can be counted. With a
        // saved device it must hold ten items.
        assertEquals(10, menu.size());
        Operador operador = conectar(activity);

        View vista = operador.getView();
        assertEquals(R.drawable.continuo, fondo(vista.findViewById(R.id.btEstadoEquipo)));
        assertEquals("Abierto", ((TextView) vista.findViewById(R.id.txestado)).getText().toString());
        assertTrue(((ToggleButton) vista.findViewById(R.id.tbControl)).isChecked());
        // The stored row, not just the screen, must show the local connection and mode 3 after
        // connecting.
        Dispositivo guardado = leer(MAC_EQUIPO);
        assertTrue(guardado.getConectadoLocal());
        assertEquals(3, guardado.getEstadoOperador());
    }

    @Test
    public void cambiaElReleYElModoEnElEquipo() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        OperarControl activity = abrirApp();
        View vista = conectar(activity).getView();
        ListView menu = (ListView) activity.findViewById(R.id.listaMenu);
        // Waits until the drawer's first row shows the device as on before toggling. This way the
        // later wait for false observes a real change.
        esperar(() -> ((ItemMenu) menu.getAdapter().getItem(0)).getDispositivo().getEstado());

        clic(vista.findViewById(R.id.tbControl));
        // Both sides must agree: the simulator reports lock id 'C' and the stored row has estado
        // false.
        esperar(() -> equipo.idBloqueo() == 'C' && !leer(MAC_EQUIPO).getEstado());
        // The SMS key given to guardarEmparejado must still be what the device holds after the
        // lock.
        assertEquals("sms42", equipo.claveSMS());
        esperar(() -> !((ItemMenu) menu.getAdapter().getItem(0)).getDispositivo().getEstado());

        // Opens the state list and picks its first row. Both the simulator's mode and the stored
        // estadoOperador must become 1.
        clic(vista.findViewById(R.id.btEstadoEquipo));
        shadowOf((ListView) vista.findViewById(R.id.listEstado)).performItemClick(0);
        esperar(() -> equipo.modo == 1 && leer(MAC_EQUIPO).getEstadoOperador() == 1);
    }

    @Test
    public void fueraDeAlcanceConsultaLaWebYPideElApagadoRemoto() throws Exception {
        Dispositivo dsp = guardarEmparejado("Mi moto", "sms42");
        equipo.enAlcance = false;
        // este celular lo vio abierto la última vez
        dsp.setEstado(true);
        // This saves the local row with estado true. The following changes to dsp are not saved;
        // they only shape the JSON posted below.
        assertTrue(dsp.Salvar(app, true));
        // otro celular tiene el equipo conectado y reportado en la web
        dsp.setConectadoLocal(true);
        dsp.setEstado(false);
        // OWS008 is posted as sent by MAC_OTRO with the device connected locally there and closed.
        // The web therefore holds a state that contradicts the local row.
        ClienteHttp.TrasmitirWeb(OperadorRemoto.OWS008, new JSONObject().put("so", 1).put("ie", MAC_OTRO).put("de", dsp.getJsonObect()));
        // BPJ002 registers a name and token for each of the two phones, so the app can later show
        // who holds the device.
        ClienteHttp.TrasmitirWeb(OperadorRemoto.BPJ002, new JSONObject().put("so", 1).put("ie", MAC_OTRO).put("de", "Celular de Ana").put("tk", "t1"));
        ClienteHttp.TrasmitirWeb(OperadorRemoto.BPJ002, new JSONObject().put("so", 1).put("ie", Anfitrion.MAC_TELEFONO).put("de", Anfitrion.NOMBRE_TELEFONO).put("tk", "t2"));

        OperarControl activity = abrirApp();
        final View vista = activity.findViewById(R.id.imFondo);
        // Waits for btConectado to show enlinea. The toggle is then enabled but unchecked and
        // reads "Bloqueado", so the web's closed state overrides the locally saved open state.
        esperar(() -> fondo(vista.findViewById(R.id.btConectado)) == R.drawable.enlinea);
        ToggleButton control = (ToggleButton) vista.findViewById(R.id.tbControl);
        assertTrue(control.isEnabled());
        assertFalse(control.isChecked());
        assertEquals("Bloqueado", ((TextView) vista.findViewById(R.id.txestado)).getText().toString());
        dsp.setEstado(true);
        // The web report is changed to open, and btActualizar must make the toggle follow it.
        ClienteHttp.TrasmitirWeb(OperadorRemoto.OWS008, new JSONObject().put("so", 1).put("ie", MAC_OTRO).put("de", dsp.getJsonObect()));
        clic(vista.findViewById(R.id.btActualizar));
        esperar(control::isChecked);
        assertEquals("Abierto", ((TextView) vista.findViewById(R.id.txestado)).getText().toString());

        // Toggling asks for confirmation. Accepting sends a remote request, and the answer dialog
        // names the phone that holds the device.
        clic(control);
        responder(0, null, DialogInterface.BUTTON_POSITIVE);
        esperar(() -> dialogo().isShowing() && mensajeDe(dialogo()).contains("Celular de Ana"));
        assertEquals(MAC_OTRO, web.solicitudes.get(MAC_EQUIPO));
        // al aceptar se consulta la web de nuevo; otra solicitud mientras la primera sigue en proceso
        responder(0, null, DialogInterface.BUTTON_POSITIVE);
        esperar(control::isChecked);
        clic(control);
        responder(0, null, DialogInterface.BUTTON_POSITIVE);
        esperar(() -> mensajeDe(dialogo()).contains("Ya existe una solicitud en proceso"));

        // conectar con el equipo fuera de alcance falla enseguida, sin esperar el aviso de tiempo agotado
        clic(vista.findViewById(R.id.btConectado));
        // The progress dialog opens on the click and must close by itself once the connect attempt
        // fails.
        assertTrue(dialogo().isShowing());
        esperar(() -> !dialogo().isShowing());
        assertEquals(R.drawable.desconectado, fondo(vista.findViewById(R.id.btConectado)));
        // A null latest toast shows that the failure raised no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cambiarLaClaveQuitaLosOtrosCelulares() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        // Eight other phones, AA:BB:CC:00:00:01 through 08, are added in the device's link format
        // next to this phone, nine links in all.
        for (int i = 1; i <= 8; i++)
            equipo.vinculados.add(ProtocoloBlueKey.MacToFormatoBTHC("AA:BB:CC:00:00:0" + i));
        OperarControl activity = abrirApp();
        conectar(activity);

        shadowOf(activity).clickMenuItem(R.id.action_cambiar_clave);
        // The new key is typed into two successive dialogs, the entry and then its confirmation,
        // both using the editNombre field.
        responder(R.id.editNombre, "nueva1", DialogInterface.BUTTON_POSITIVE);
        responder(R.id.editNombre, "nueva1", DialogInterface.BUTTON_POSITIVE);
        // After the change the device keeps only one link, and it must be this phone.
        esperar(() -> "nueva1".equals(equipo.clave) && equipo.vinculados.size() == 1);
        assertEquals(Anfitrion.MAC_TELEFONO, equipo.vinculadosComoMac().get(0));
    }

    @Test
    public void fijaLaClaveSMSYDesbloqueaConElla() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        OperarControl activity = abrirApp();
        View vista = conectar(activity).getView();
        shadowOf(activity).clickMenuItem(R.id.action_apagado_sms);
        // "Nueva7" is typed with a capital, yet the device and the stored row both end up with
        // "nueva7", so the key is lowercased before it is sent and saved.
        responder(R.id.teClaveSMS, "Nueva7", DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "nueva7".equals(equipo.claveSMS()) && "nueva7".equals(leer(MAC_EQUIPO).getClavesms()));

        // el equipo quedó bloqueado remotamente: al reconectar se muestra el bloqueo
        clic(vista.findViewById(R.id.btConectado));
        // Disconnects first so the next conectar performs a fresh connection that reads the new
        // campoClave.
        esperar(() -> !equipo.conectado());
        // Same layout as guardarEmparejado, key padded to 13 characters, but with 'B' in the last
        // place instead of a space. For example, "nueva7" plus seven spaces plus 'B' is 14
        // characters. Reconnecting then shows lyBloqueo and idBloqueo reports 'B'.
        equipo.campoClave = String.format("%-13sB", "nueva7");
        conectar(activity);
        final View bloqueo = vista.findViewById(R.id.lyBloqueo);
        assertEquals(View.VISIBLE, bloqueo.getVisibility());

        ((TextView) vista.findViewById(R.id.txClaveSMS)).setText("otra");
        clic(vista.findViewById(R.id.btDesbloqueo));
        // A wrong key only shows msg_clave_nocorresponde, and the device stays locked with 'B'.
        assertEquals(activity.getString(R.string.msg_clave_nocorresponde), mensajeDe(dialogo()));
        assertEquals('B', equipo.idBloqueo());

        ((TextView) vista.findViewById(R.id.txClaveSMS)).setText("Nueva7");
        // The key is typed here as "Nueva7" while the device holds "nueva7", and it still unlocks.
        // The lock id clears to a space, the stored eventoRemoto returns to 0 and lyBloqueo is
        // hidden.
        clic(vista.findViewById(R.id.btDesbloqueo));
        esperar(() -> equipo.idBloqueo() == ' ' && leer(MAC_EQUIPO).getEventoRemoto() == 0);
        assertEquals(View.GONE, bloqueo.getVisibility());
    }

    @Test
    public void listaLosCelularesVinculadosYQuitaOtro() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        equipo.vinculados.add(ProtocoloBlueKey.MacToFormatoBTHC(MAC_OTRO));
        // The other phone is linked on the device and named through BPJ002, so the list can show
        // it by name.
        ClienteHttp.TrasmitirWeb(OperadorRemoto.BPJ002, new JSONObject().put("so", 1).put("ie", MAC_OTRO).put("de", "Grúa Norte").put("tk", "t1"));
        OperarControl activity = abrirApp();
        conectar(activity);

        shadowOf(activity).clickMenuItem(R.id.action_dispositivo_vinculados);
        esperar(() -> dialogo().findViewById(R.id.listCelulares) != null);
        ListView celulares = (ListView) dialogo().findViewById(R.id.listCelulares);
        // Two rows: this phone first, its name followed by the indicador_tu string, then the other
        // phone.
        assertEquals(2, celulares.getAdapter().getCount());
        assertEquals(Anfitrion.NOMBRE_TELEFONO + " " + activity.getString(R.string.indicador_tu),
                ((Usuario) celulares.getAdapter().getItem(0)).getNombre());
        assertEquals("Grúa Norte", ((Usuario) celulares.getAdapter().getItem(1)).getNombre());

        // Tapping the other phone's row and confirming removes its link, leaving only this phone
        // on the device.
        shadowOf(celulares).performItemClick(1);
        responder(0, null, DialogInterface.BUTTON_POSITIVE);
        esperar(() -> equipo.vinculados.size() == 1);
        assertEquals(Anfitrion.MAC_TELEFONO, equipo.vinculadosComoMac().get(0));
    }

    @Test
    public void eliminarInactivaElDispositivoYLoQuitaDelMenu() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        OperarControl activity = abrirApp();
        conectar(activity);

        shadowOf(activity).clickMenuItem(R.id.action_eliminar_label);
        // The confirmation names the device by its stored description, "Mi moto".
        assertEquals("¿Deseas eliminar el dispositivo Mi moto ?", mensajeDe(dialogo()));
        responder(0, null, DialogInterface.BUTTON_POSITIVE);
        // Deleting sets the stored row's estado registro to "INA" instead of removing the row.
        esperar(() -> "INA".equals(leer(MAC_EQUIPO).getEstadoRegistro()));
        final ListView menu = (ListView) activity.findViewById(R.id.listaMenu);
        // The drawer returns to six rows, the count InicioTest sees on a fresh start. The device's
        // links are cleared and the container goes back to DescubrirOperadores.
        esperar(() -> menu.getAdapter().getCount() == 6);
        assertTrue(equipo.vinculados.isEmpty());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DescubrirOperadores);
    }

    @Test
    public void cambiaElLogoYElEstiloDelControl() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        OperarControl activity = abrirApp();
        View vista = conectar(activity).getView();

        shadowOf(activity).clickMenuItem(R.id.action_editar_label);
        ListView logos = (ListView) dialogo().findViewById(R.id.listLogos);
        // The GARAJE logo is located by name instead of a fixed position. If several rows had that
        // name, the last one would win.
        int garaje = -1;
        for (int i = 0; i < logos.getAdapter().getCount(); i++)
            if ("GARAJE".equals(((com.galrozo.operadorremoto.objetos.Imagenes) logos.getAdapter().getItem(i)).getNombre()))
                garaje = i;
        shadowOf(logos).performItemClick(garaje);
        Anfitrion.ocioso();
        // The stored logo path and the drawer's first-row icon both switch to
        // ic_action_iconos_garaje.
        assertEquals("ic_action_iconos_garaje", leer(MAC_EQUIPO).getLogo().getPath());
        ListView menu = (ListView) activity.findViewById(R.id.listaMenu);
        assertEquals(R.drawable.ic_action_iconos_garaje, ((ItemMenu) menu.getAdapter().getItem(0)).Recurso());

        shadowOf(activity).clickMenuItem(R.id.action_control);
        // The action_control menu item reveals the fondos gallery of control styles.
        assertEquals(View.VISIBLE, vista.findViewById(R.id.fondos).getVisibility());
        shadowOf((android.widget.Gallery) vista.findViewById(R.id.fondos)).performItemClick(3);
        Anfitrion.ocioso();
        // Gallery position 3 is stored as tipoControl 4, so the stored type is the position plus
        // one. It also gives the toggle the palanca background.
        assertEquals(4, leer(MAC_EQUIPO).getTipoControl());
        assertEquals(R.drawable.ic_toggle_palanca_bg, fondo(vista.findViewById(R.id.tbControl)));
        // Saving the style must not wipe the device's description.
        assertFalse(leer(MAC_EQUIPO).getDescripcion().isEmpty());
    }
}
