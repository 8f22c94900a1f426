/*
 * Tests the operation log, the text-to-speech reader and the Bluetooth link against the simulated
 * device and helpers inherited from PruebaApp. The log test saves more than thirty entries for one
 * device and reads back exactly thirty, including the two newest, while a second device keeps its
 * own single entry. The speech test checks that nothing is spoken before the engine reports
 * success. The link test connects three times: to a device that asks for a key, to one already
 * holding the SMS key, and with the adapter off.
 */
package com.galrozo.operadorremoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.LogOperacion;
import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;
import com.galrozo.utils.LeerTexto;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The classes offered to callers: LogOperacion, LeerTexto and BluetoothService. */
public class ClasesTest extends PruebaApp {

    @Test
    public void elRegistroDeOperacionesGuardaLasTreintaMasRecientesDeCadaDispositivo() throws Exception {
        Dispositivo moto = guardarEmparejado("Mi moto", "sms42");
        Dispositivo otro = new Dispositivo("Otro", "00:15:83:00:00:02", Dispositivo.Adaptador.BlueTooth, "0x03", "1.6 BRK");
        otro.Salvar(app, true);
        otro = leer("00:15:83:00:00:02");
        SQLiteDatabase db = new BDFT(app, BDFT.DB_NAME, null, BDFT.v_db).getWritableDatabase();
        assertTrue(new LogOperacion(otro, "otro").Salvar(db));
        for (int i = 0; i < 29; i++)
            assertTrue(new LogOperacion(moto, "viejo" + i).Salvar(db));
        // Waits just over a second so the last two entries can be told apart by time from the 29
        // saved earlier.
        Thread.sleep(1100);
        assertTrue(new LogOperacion(moto, "nuevo1").Salvar(db));
        LogOperacion conPosicion = new LogOperacion(moto, "nuevo2");
        conPosicion.AsignarPosicion("6.2442,-75.5812", "frente al taller");
        assertTrue(conPosicion.Salvar(db));

        List<String> usuarios = new ArrayList<>();
        // At least 31 entries were saved for this device, yet the read returns 30, and both newest
        // ones must be among them.
        for (LogOperacion log : LogOperacion.LogOperacionDispositivo(db, moto)) {
            usuarios.add(log.getUsuario());
            if (log.getUsuario().equals("nuevo2"))
                assertEquals(MAC_EQUIPO + " frente al taller", log.getObservaciones() + " " + log.getObsposicion());
        }
        assertEquals(30, usuarios.size());
        assertTrue(usuarios.containsAll(List.of("nuevo1", "nuevo2")));
        // The other device's single entry is unaffected by this device's entries.
        assertEquals(1, LogOperacion.LogOperacionDispositivo(db, otro).size());
        db.close();
    }

    @Test
    public void leeElTextoSoloCuandoElMotorEstaListo() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES")); // the phone has a Spanish voice
        LeerTexto lector = new LeerTexto(app);
        lector.iniciarLecturaTexto("antes");
        ShadowTextToSpeech motor = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Text given before onInit reports success has not been spoken.
        assertNull(motor.getLastSpokenText());
        motor.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        lector.iniciarLecturaTexto("Seguro abierto");
        assertEquals("Seguro abierto", motor.getLastSpokenText());
        lector.salir();
        assertTrue(motor.isShutdown());
    }

    @Test
    public void bluetoothServiceIdentificaElEquipoYLeEnviaComandos() throws Exception {
        final List<Integer> estados = new ArrayList<>();
        final List<String> eventos = new ArrayList<>();
        // Routes state changes, carried in arg1, into estados. Every other message goes into
        // eventos as its what code plus the first arg1 bytes of obj as text.
        Handler manejador = new Handler(Looper.getMainLooper(), (Message msg) -> {
            if (msg.what == BluetoothService.MSG_CAMBIO_ESTADO)
                estados.add(msg.arg1);
            else
                eventos.add(msg.what + " " + new String((byte[]) msg.obj, 0, msg.arg1));
            return true;
        });

        // un equipo nuevo pide clave y la conexión se mantiene para configurarlo
        BluetoothService nuevo = new BluetoothService(manejador, BluetoothAdapter.getDefaultAdapter());
        nuevo.solicitarConexion(equipo.getBluetoothDevice(), true);
        esperar(() -> nuevo.getEstado() == BluetoothService.ESTADO_CONECTADO);
        assertTrue(nuevo.EnviarMensaje(ProtocoloBlueKey.ENCENDER));
        assertTrue(equipo.rele);
        nuevo.finalizarServicio();
        // Once the link is closed, RecibirMensaje returns an empty string.
        assertEquals("", nuevo.RecibirMensaje());
        esperar(() -> !equipo.conectado());
        // The only event is the key-change request carrying the device's type and version text.
        assertEquals(List.of(BluetoothService.CAMBIAR_CLAVE + " TYPE 0x03;VERSION 1.6 BRK"), eventos);

        // un equipo con clave queda emparejado con este teléfono y se cierra
        equipo.campoClave = "sms42         ";
        estados.clear();
        eventos.clear();
        BluetoothService conClave = new BluetoothService(manejador, BluetoothAdapter.getDefaultAdapter());
        conClave.solicitarConexion(equipo.getBluetoothDevice(), true);
        // This link closes by itself: the state returns to ESTADO_NINGUNO and the device reports
        // it is disconnected.
        esperar(() -> estados.contains(BluetoothService.ESTADO_NINGUNO) && !equipo.conectado());
        assertEquals(List.of(BluetoothService.EMPAREJAMIENTO_RELIZADO + " TYPE 0x03;VERSION 1.6 BRK"), eventos);
        assertEquals(List.of(Anfitrion.MAC_TELEFONO), equipo.vinculadosComoMac());
        // Sending fails once the link has closed.
        assertFalse(conClave.EnviarMensaje(ProtocoloBlueKey.APAGAR));

        // con el Bluetooth apagado no se puede crear el socket: no se conecta
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        estados.clear();
        new BluetoothService(manejador, BluetoothAdapter.getDefaultAdapter()).solicitarConexion(equipo.getBluetoothDevice(), true);
        // With the adapter disabled, the attempt ends in NO_CONECTADO.
        esperar(() -> estados.contains(BluetoothService.NO_CONECTADO));
    }
}
