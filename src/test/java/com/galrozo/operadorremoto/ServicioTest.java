/*
 * Robolectric tests of the background service, driven from outside: a simulated device links over
 * Bluetooth, SMS and push intents are broadcast, and GPS fixes and battery levels are injected.
 * The tests then read back the stored device, outgoing SMS, notifications and the web fake's
 * telefonos, dispositivos, reportes and peticiones. The private helpers build that traffic: pdu
 * and recibirSMS make an SMS-DELIVER broadcast, ubicar feeds a fix, and notificacion and ultimoSMS
 * read the shadows. Work started by the service runs on other threads, so most checks go through
 * esperar with a condition rather than asserting at once. Where two remote commands follow each
 * other, a test waits for the service's comandoExternoEjecucion field to turn false before sending
 * the second.
 */
package com.galrozo.operadorremoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;

import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Ciudad;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Festivo;
import com.galrozo.operadorremoto.objetos.Mantenimientos;
import com.galrozo.operadorremoto.objetos.PicoPlaca;
import com.galrozo.operadorremoto.servicio.IRemoteService;
import com.galrozo.operadorremoto.servicio.OperadorRemoto;
import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import simulador.DispositivoSimulado;

public class ServicioTest extends PruebaApp {

    /**
     * Fails at once if the simulated device found no listening socket; otherwise the wait lasts
     * until the stored device reports a local connection.
     */
    private void conectarEquipo() throws Exception {
        assertTrue(equipo.conectarAlServicio());
        esperar(() -> leer(MAC_EQUIPO).getConectadoLocal());
    }

    private String notificacion(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Gives "title: text" for the notification posted under this id, or null if there is none.
        return n == null ? null : String.valueOf(shadowOf(n).getContentTitle()) + ": " + shadowOf(n).getContentText();
    }

    private String ultimoSMS() {
        // Gives an empty string while no SMS has been sent, so the contains and startsWith checks
        // never meet null.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null ? ""
                : shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    private void ubicar(double latitud, double longitud) {
        Location fijo = new Location(LocationManager.GPS_PROVIDER);
        fijo.setLatitude(latitud);
        fijo.setLongitude(longitud);
        fijo.setAccuracy(10);
        // 4.2 m/s is about 15.1 km/h; the SMS and web checks below expect it as "Vel: 15.0Km/h"
        // and "Vel: 15.0Kmh".
        fijo.setSpeed(4.2f);
        fijo.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
        Anfitrion.ocioso();
    }

    /** An SMS-DELIVER PDU in the GSM 7-bit alphabet (the characters used here are the same as ASCII). */
    static byte[] pdu(String origen, String texto) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // SMSC length zero: no service-centre address comes before the message.
        b.write(0x00);
        // Message-type bits 00 mark an SMS-DELIVER; bit 2 set means no more messages are waiting.
        b.write(0x04);
        // The sender length counts digits, not bytes: "573001234567" gives 12.
        b.write(origen.length());
        // Type 0x91 marks an international number, which is why the reply test expects the
        // destination "+573001234567".
        b.write(0x91);
        for (int i = 0; i < origen.length(); i += 2)
            b.write(((i + 1 < origen.length() ? origen.charAt(i + 1) - '0' : 0xF) << 4) | (origen.charAt(i) - '0'));
        // Protocol identifier 0, then data coding 0, the default 7-bit alphabet that the packing
        // below assumes.
        b.write(0x00);
        b.write(0x00);
        // A fixed seven-byte service-centre timestamp, which the format needs in this position.
        b.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // User data length counts characters (septets), not the packed bytes that follow.
        b.write(texto.length());
        int acumulado = 0, bits = 0;
        for (char c : texto.toCharArray()) {
            // Each character's seven bits go above the bits still pending, and full bytes are
            // written low end first: for "hi", 0x68 plus 0x69 shifted by 7 gives 0x34E8, so 0xE8
            // is written and 0x34 is left with 6 bits.
            acumulado |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                b.write(acumulado & 0xFF);
                acumulado >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits make one last, partly filled byte: "hi" ends with 0x34, while eight
        // characters fill exactly seven bytes and add none.
        if (bits > 0)
            b.write(acumulado & 0xFF);
        return b.toByteArray();
    }

    /** The system delivers an SMS; it holds BROADCAST_SMS. */
    private void recibirSMS(String texto) {
        // A receiver guarded by this permission accepts the broadcast only from a sender that
        // holds it.
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The platform's SMS_RECEIVED parsing reads the "pdus" array and the "format" extra; one
        // PDU here makes a single-part message.
        sms.putExtra("pdus", new Object[]{pdu("573001234567", texto)});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        Anfitrion.ocioso();
    }

    @Test
    public void aceptaUnEquipoGuardadoQueSeConectaYRechazaUnoDesconocido() throws Exception {
        Dispositivo dsp = guardarEmparejado("Mi moto", "sms42");
        Mantenimientos soat = new Mantenimientos(dsp);
        soat.setDescripcion("SOAT");
        soat.setEstado(true);
        // Due in three days with notice from five days out, so the record is expected to raise its
        // warning as soon as the service checks it.
        soat.setNotificarEndias(5);
        soat.setFechaVence(new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L));
        assertTrue(soat.Salvar(app, true));
        abrirApp();

        // 0x1F00 is the uncategorised major device class, and no stored device has this MAC.
        DispositivoSimulado extrano = new DispositivoSimulado("00:15:83:00:00:99", "Otro", 0x1F00);
        assertTrue(extrano.conectarAlServicio());
        // The service is expected to drop the unknown device without sending it a single command.
        esperar(() -> !extrano.conectado());
        assertTrue(extrano.comandos.isEmpty());

        conectarEquipo();
        // Linking the stored device is expected to register the phone with the web fake under the
        // host's MAC, with a non-empty push token.
        esperar(() -> web.telefonos.containsKey(Anfitrion.MAC_TELEFONO));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> OperadorRemoto.REFRESCAR_DATOS_BT.equals(i.getAction())));
        assertNotNull(shadowOf(servicio).getLastForegroundNotification());
        // The test looks the warning up under the record's id times 100; an id of 3 gives 300.
        String aviso = notificacion(soat.getIde() * 100);
        assertTrue(aviso, aviso.startsWith("SOAT: Esta próximo a vencer"));
        assertFalse(web.telefonos.get(Anfitrion.MAC_TELEFONO).getString("tk").isEmpty());

        // the service listens again (as when another device leaves) and the device links anew
        servicio.activarServidorBluetooth();
        assertTrue(equipo.conectarAlServicio());
        // A second handshake shows up as a second GET_CLAVESMS command at equipo.
        esperar(() -> equipo.comandos.stream().filter(ProtocoloBlueKey.GET_CLAVESMS::equals).count() == 2);
        // The pause lets that handshake finish before BTConectado is asked through the service's
        // binder.
        Thread.sleep(1000);
        Anfitrion.ocioso();
        assertTrue(IRemoteService.Stub.asInterface(servicio.onBind(null)).BTConectado(MAC_EQUIPO));
    }

    @Test
    public void detenidoNoRecibeAvisosNiEscucha() throws Exception {
        // A service that was started and then destroyed must leave no registered receivers.
        Anfitrion.iniciarServicio().onDestroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // With nothing listening, conectarAlServicio gives up after its 5000 ms wait and returns
        // false.
        assertFalse(equipo.conectarAlServicio());
    }

    @Test
    public void unSMSConLaClaveApagaElEquipoYContestaConLaPosicion() throws Exception {
        guardarEmparejado("Mi moto", "Sms42");
        servicio = Anfitrion.iniciarServicio();
        conectarEquipo();

        // A message without the "#key,command" form gets no reply.
        recibirSMS("hola, que tal");
        assertEquals("", ultimoSMS());

        // The device is expected to end up locked remotely, with lock id 'B' and remote event 1
        // stored, and the sender gets a reply with the locked state.
        recibirSMS("#Sms42,OFF");
        esperar(() -> ultimoSMS().contains("Mi moto (Bloqueado)"));
        esperar(() -> equipo.idBloqueo() == 'B' && leer(MAC_EQUIPO).getEventoRemoto() == 1);
        assertEquals("+573001234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The position reply is expected once ubicar supplies a fix.
        ubicar(6.2442, -75.5812);
        assertTrue(ultimoSMS(), ultimoSMS().startsWith("Posición: http://maps.google.com/maps?f=q&q=6.2442,-75.5812"));
        assertTrue(ultimoSMS(), ultimoSMS().contains("Vel: 15.0Km/h"));

        // A key that matches no stored device is answered with the sms_noencontrado text.
        recibirSMS("#otra,OFF");
        esperar(() -> ultimoSMS().equals(app.getString(R.string.sms_noencontrado)));
    }

    @Test
    public void unPushApagaElEquipoYReportaALaWebYUnAvisoSeNotifica() throws Exception {
        Dispositivo dsp = guardarEmparejado("Mi moto", "sms42");
        servicio = Anfitrion.iniciarServicio();
        conectarEquipo();
        esperar(() -> web.dispositivos.containsKey(MAC_EQUIPO));

        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND"); // quien entrega el push
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // dp names the target MAC; this first push uses one that no stored device holds.
        push.putExtra("ac", "OFFREM").putExtra("or", "Celular de Ana").putExtra("dp", "00:15:83:00:00:77").putExtra("ob", "");
        // Robolectric no filtra por categoría: el filtro registrado debe aceptar la del push
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction(push.getAction())
                && r.intentFilter.matchCategories(push.getCategories()) == null));
        app.sendBroadcast(push);
        // The unknown target is still reported to the web fake, with sms_noencontrado in "ob".
        esperar(() -> web.reportes.containsKey(MAC_EQUIPO));
        assertEquals(app.getString(R.string.sms_noencontrado), web.reportes.get(MAC_EQUIPO).get(0).getString("ob"));
        // el servicio atiende un comando remoto a la vez
        esperar(() -> !org.robolectric.util.ReflectionHelpers.<Boolean>getField(servicio, "comandoExternoEjecucion"));

        // The same Intent is reused, so ac, or and ob keep their values and only dp changes to the
        // stored device.
        app.sendBroadcast(push.putExtra("dp", MAC_EQUIPO));
        Anfitrion.ocioso();
        // Notification 50 is expected to name the push's "or" value.
        assertTrue(notificacion(50).endsWith("Celular de Ana"));
        esperar(() -> equipo.idBloqueo() == 'B' && web.reportes.get(MAC_EQUIPO).size() > 1);
        // Index 1 is the second report for this MAC, the one sent after the device is locked.
        String reporte = web.reportes.get(MAC_EQUIPO).get(1).getString("ob");
        assertTrue(reporte, reporte.contains("Mi moto (Bloqueado)"));
        ubicar(6.2442, -75.5812);
        // Speed in the web report has no slash, unlike the SMS text.
        esperar(() -> web.reportes.get(MAC_EQUIPO).stream().anyMatch(r -> r.optString("dt").startsWith("Vel: 15.0Kmh")));

        Intent aviso = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        aviso.putExtra("ac", "NOTY").putExtra("or", "").putExtra("dp", MAC_EQUIPO).putExtra("ob", "Ubicación lista");
        // A NOTY push is expected to replace notification 50 with the remote-lock title and the
        // push's "ob" text.
        app.sendBroadcast(aviso);
        Anfitrion.ocioso();
        assertEquals(app.getString(R.string.notificacion_apagadoremoto) + ": Ubicación lista", notificacion(50));
    }

    @Test
    public void conBateriaBajaFijaElEstadoConfiguradoYLuegoLoRestaura() throws Exception {
        guardarEmparejado("Mi moto", "sms42");
        // Mode 3 is the state to restore later; preference bkEst0 set to 1 is the mode expected
        // while the battery is low.
        equipo.modo = 3;
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("bkEst0", 1).commit();
        servicio = Anfitrion.iniciarServicio();
        conectarEquipo();

        // Level over scale gives 4 %, low enough that the device is expected in mode 1 with its
        // previous mode 3 stored as bestadoAnterior.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 4).putExtra("scale", 100));
        esperar(() -> equipo.modo == 1 && leer(MAC_EQUIPO).getBestadoAnterior() == 3);
        // At 80 % the stored mode 3 is expected back on the device and bestadoAnterior cleared to
        // 0.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        esperar(() -> equipo.modo == 3 && leer(MAC_EQUIPO).getBestadoAnterior() == 0);
        assertEquals(3, leer(MAC_EQUIPO).getEstadoOperador());
    }

    @Test
    public void alConectarseSincronizaTablasYSubeLosDispositivosPendientes() throws Exception {
        Dispositivo dsp = new Dispositivo("Sin subir", MAC_EQUIPO, Dispositivo.Adaptador.BlueTooth, "0x03", "1.6 BRK");
        // Saved with false, the device counts as pending until the sync below uploads it.
        assertTrue(dsp.Salvar(app, false));
        // Setting B514 to 1 beforehand makes the sync treat that table as current; ORE600 starts
        // unset and must reach 1.
        app.getSharedPreferences("TablasSincronizar", Context.MODE_PRIVATE).edit().putInt("B514", 1).commit();
        servicio = Anfitrion.iniciarServicio();

        // This one broadcast triggers both the device upload and the table sync.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        esperar(() -> web.dispositivos.containsKey(MAC_EQUIPO)
                && app.getSharedPreferences("TablasSincronizar", Context.MODE_PRIVATE).getInt("ORE600", 0) == 1);
        SQLiteDatabase db = new BDFT(app, BDFT.DB_NAME, null, BDFT.v_db).getReadableDatabase();
        esperar(() -> Dispositivo.TodosXSincronizar(db).isEmpty());
        Ciudad bogota = new Ciudad();
        bogota.setCodigo("11001");
        assertTrue(Festivo.DiaFestivo(db, BDFT.setFormatoFechaCorta("20261225"), bogota));
        assertTrue(Ciudad.recuperarCiudadesBD(db).isEmpty()); // B514 ya estaba en su versión
        assertNotNull(PicoPlaca.picoPlaca(db, bogota, Dispositivo.TipoAccion.carro));
        db.close();
        // No request starting with BPJ004 may have been sent during this sync.
        assertFalse(web.peticiones.stream().anyMatch(p -> p.startsWith("BPJ004")));
    }

    @Test
    public void unaPosicionSeGuardaYAvisaDelPicoYPlacaDeHoy() throws Exception {
        servicio = Anfitrion.iniciarServicio();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both tables have to be synced first, since the test reads today's Pico y Placa for
        // Bogotá and whether today is a holiday.
        esperar(() -> app.getSharedPreferences("TablasSincronizar", Context.MODE_PRIVATE).getInt("ORE600", 0) == 1
                && app.getSharedPreferences("TablasSincronizar", Context.MODE_PRIVATE).getInt("B514", 0) == 1);
        SQLiteDatabase db = new BDFT(app, BDFT.DB_NAME, null, BDFT.v_db).getReadableDatabase();
        Ciudad bogota = Ciudad.recuperarCiudadCodigo("11001", db);
        PicoPlaca hoy = PicoPlaca.picoPlaca(db, bogota, Dispositivo.TipoAccion.carro);
        boolean festivo = Festivo.DiaFestivo(db, new Date(), bogota);
        db.close();
        String placa = null;
        // Tries last digits 0 to 9 under today's rule and keeps the first restricted plate.
        for (int d = 0; d <= 9 && placa == null; d++)
            if (hoy.restrinccionHoy("ABC12" + d))
                placa = "ABC12" + d;

        Dispositivo dsp = guardarEmparejado("Mi carro", "sms42");
        dsp.setPlaca(placa);
        dsp.setNotificarResticcionPlaca(true);
        assertTrue(dsp.SalvarDatosGenerales(app));
        conectarEquipo();
        // These coordinates lie in Bogotá; they are expected as the stored last position and to
        // resolve to city 11001.
        ubicar(4.6097, -74.0817);

        esperar(() -> "4.6097,-74.0817".equals(leer(MAC_EQUIPO).getUltimaPosicion()));
        assertEquals("11001", leer(MAC_EQUIPO).getCiudadLocal().getCodigo());
        // On a holiday no Pico y Placa notice is expected, so notification 1 is absent.
        org.junit.Assert.assertEquals(festivo ? null : "Pico y Placa: Tienes hoy en: Bogotá", notificacion(1));
    }

    @Test
    public void laAlarmaMantieneVivosLosEquiposAnterioresALaVersion15() throws Exception {
        equipo.version = "1.4 BRK";
        guardarEmparejado("Mi moto", "sms42");
        // The relay starts on, yet the stored state right after linking is expected to be false.
        equipo.rele = true;
        servicio = Anfitrion.iniciarServicio();
        conectarEquipo();
        assertFalse(leer(MAC_EQUIPO).getEstado());

        AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(alarmas).getNextScheduledAlarm();
        // The keep-alive repeats every 20000 ms; firing it once is expected to send one VIDA
        // command.
        assertEquals(20000, alarma.getIntervalMs());
        alarma.operation.send();
        esperar(() -> equipo.keepAlives == 1);

        // below 1.6 the answer tells the state that the command asks for
        recibirSMS("#sms42,ON");
        esperar(() -> ultimoSMS().contains("Mi moto (Abierto)") && !equipo.rele);
        // The OFF command is sent only after the ON command has finished.
        esperar(() -> !org.robolectric.util.ReflectionHelpers.<Boolean>getField(servicio, "comandoExternoEjecucion"));
        recibirSMS("#sms42,OFF");
        esperar(() -> ultimoSMS().contains("Mi moto (Bloqueado)") && equipo.rele);
    }
}
