/*
 * Unit tests for the rules the app applies without a running service: the text formats of
 * ProtocoloBlueKey, the key exchange of a manual link with equipo, the Pico y Placa methods,
 * holidays, cities, maintenance records, MAC reuse and database upgrades. The link test drives
 * ProtocoloBlueKey against equipo and watches its callbacks through Pantalla. Pantalla records
 * each callback in the order it arrives. Results that depend on today's date are derived inside
 * the test from Calendar or from dia, so no assertion names a fixed weekday or date.
 */
package com.galrozo.operadorremoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Ciudad;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Festivo;
import com.galrozo.operadorremoto.objetos.Mantenimientos;
import com.galrozo.operadorremoto.objetos.PicoPlaca;
import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;
import com.galrozo.operadorremoto.servicio.ServicioEmparejar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules the jobs rest on. */
public class ReglasTest extends PruebaApp {

    /**
     * Records a short tag for each ServicioEmparejar callback in avisos, in call order, so a test
     * can wait for one by its tag; dispositivo holds the device from the latest
     * SolicitarCambioClave or Emparejado call and stays null until one of them arrives.
     */
    private static class Pantalla implements ServicioEmparejar {
        final List<String> avisos = new ArrayList<>();
        Dispositivo dispositivo;

        @Override
        public void SolicitarCambioClave(Dispositivo dsp) {
            avisos.add("cambiar clave");
            dispositivo = dsp;
        }

        @Override
        public void NoConectado(String mensajeError) {
            avisos.add("no conectado");
        }

        @Override
        public void NuevoDispositivo(boolean salvadoCorrecto, String mensajeError) {
            // The tag carries the boolean, giving "nuevo true" or "nuevo false", so the two
            // outcomes stay distinct in avisos.
            avisos.add("nuevo " + salvadoCorrecto);
        }

        @Override
        public void Emparejado(Dispositivo dsp) {
            avisos.add("emparejado");
            dispositivo = dsp;
        }
    }

    @Test
    public void formatosDeMacYParametros() {
        // The six octets are regrouped as two, one and three: "AA:BB" becomes "AABB", "CC" stays
        // alone and "DD:EE:FF" becomes "DDEEFF".
        assertEquals("AABB,CC,DDEEFF", ProtocoloBlueKey.MacToFormatoBTHC("AA:BB:CC:DD:EE:FF"));
        assertEquals("AA:BB:CC:DD:EE:FF", ProtocoloBlueKey.FormatoBTHCToMac("AABB,CC,DDEEFF"));
        // An input with only two of the three groups yields an empty string rather than a partial
        // MAC.
        assertEquals("", ProtocoloBlueKey.FormatoBTHCToMac("AABB,CC"));
        // The expected value is the text after the command word and its space; an answer to a
        // different command gives an empty string.
        assertEquals("0x03", ProtocoloBlueKey.getParametroComando("TYPE", "TYPE 0x03"));
        assertEquals("", ProtocoloBlueKey.getParametroComando("TYPE", "VERSION 1.6"));
    }

    @Test
    public void respuestasPartidasSeUnenYLaClaveSMSSeAjustaATreceMasElBloqueo() throws Exception {
        // With this flag each answer from equipo comes in two writes, so the protocol has to join
        // the halves before it can read TYPE, VERSION and DATE.
        equipo.respuestasPartidas = true;
        // Thirteen characters of key, "sms42" padded with spaces, then a fourteenth character, a
        // space, in the lock-id position.
        equipo.campoClave = "sms42         ";
        Pantalla pantalla = new Pantalla();
        ProtocoloBlueKey protocolo = new ProtocoloBlueKey(pantalla, app);
        // The boolean is the only result returned at once; everything after it arrives on other
        // threads, hence the conditions handed to esperar.
        assertTrue(protocolo.ConexionManual(MAC_EQUIPO, true));
        esperar(() -> protocolo.getBdDevice().getConectadoLocal()); // the first command is sent
        Thread.sleep(1500); // both parts of its answer arrive while the main thread is busy
        esperar(() -> pantalla.avisos.contains("emparejado"));
        assertEquals("0x03", pantalla.dispositivo.getTipoDispositivo());
        assertEquals("1.6 BRK", pantalla.dispositivo.getVersion());
        // The expected SMS key is the stored field with its padding and lock id dropped.
        assertEquals("sms42", pantalla.dispositivo.getClavesms());

        equipo.respuestasPartidas = false;
        // Sixteen characters are sent; the assertion below expects only the first 13, lowercased
        // as "clavemuylarga", followed by the lock id.
        protocolo.FijarClaveSMS("ClaveMuyLarga123");
        // The wait ends once the new value has replaced the old "sms42" field, before its exact
        // content is checked.
        esperar(() -> equipo.campoClave.startsWith("clave"));
        // 13 caracteres de la clave y el bloqueo local (equipo apagado, API 1.6)
        assertEquals("clavemuylargaC", equipo.campoClave);
        // Disconnecting is expected to reach Pantalla as a NoConectado callback.
        protocolo.Desconectar();
        esperar(() -> pantalla.avisos.contains("no conectado"));
    }

    @Test
    public void picoYPlacaPorCadaMetodo() {
        PicoPlaca regla = new PicoPlaca();
        assertFalse(regla.restrinccionHoy("ABC123")); // sin dígitos para hoy no hay restricción
        // Every weekday gets the digits "3,8" through its setter, called by name, so the day the
        // test runs on has that list whatever it is.
        for (String dia : new String[]{"Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo"})
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(regla, "set" + dia,
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "3,8"));
        regla.setMetodo(0); // último dígito
        // Under method 0 only the last digit counts: "ABC123" ends in 3, which is listed, while
        // "ABC132" ends in 2.
        assertTrue(regla.restrinccionHoy("ABC123"));
        assertFalse(regla.restrinccionHoy("ABC132"));
        regla.setMetodo(1); // par o impar según el día del mes
        // Parity comes from today's day of the month: on the 7th an odd last digit such as 5 is
        // restricted and an even one such as 4 is not; on the 8th it is the reverse.
        boolean diaImpar = Calendar.getInstance().get(Calendar.DATE) % 2 == 1;
        assertEquals(diaImpar, regla.restrinccionHoy("ABC125"));
        assertEquals(!diaImpar, regla.restrinccionHoy("ABC124"));
        regla.setMetodo(2); // cualquier dígito
        // Method 2 matches if any digit is listed: "A8B12" holds 8, whereas "ABC124" has 1, 2 and
        // 4, none of them 3 or 8.
        assertTrue(regla.restrinccionHoy("A8B12"));
        assertFalse(regla.restrinccionHoy("ABC124"));
        regla.setMetodo(3);
        // The restricted plate starts with 3, the only listed digit in it; the free plate has no 3
        // or 8 anywhere.
        assertTrue(regla.restrinccionHoy("3BC124"));
        assertFalse(regla.restrinccionHoy("ABC124"));
        regla.setMetodo(0);
        // Emptying every day's list lifts the restriction even for "ABC123", which matched under
        // method 0 above.
        regla.setLunes(""); regla.setMartes(""); regla.setMiercoles(""); regla.setJueves("");
        regla.setViernes(""); regla.setSabado(""); regla.setDomingo("");
        assertFalse(regla.restrinccionHoy("ABC123"));
    }

    @Test
    public void festivosYMantenimientos() {
        SQLiteDatabase db = new BDFT(app, BDFT.DB_NAME, null, BDFT.v_db).getWritableDatabase();
        Ciudad bogota = new Ciudad();
        bogota.setCodigo("11001");
        Festivo navidad = new Festivo();
        navidad.setCiudad(bogota);
        navidad.setFecha(BDFT.setFormatoFechaCorta("20261225"));
        assertTrue(navidad.Salvar(db));
        // The holiday is tied to the city by its code; only the exact stored date matches, so the
        // 24th, one day earlier, gives false.
        assertTrue(Festivo.DiaFestivo(db, BDFT.setFormatoFechaCorta("20261225"), bogota));
        assertFalse(Festivo.DiaFestivo(db, BDFT.setFormatoFechaCorta("20261224"), bogota));
        assertFalse(new Festivo().Salvar(db));      // sin ciudad ni fecha no se guarda
        bogota.setDescripcion("Bogotá");
        assertTrue(bogota.Salvar(db));
        Ciudad repetida = new Ciudad();
        repetida.setCodigo("11001");
        assertFalse(repetida.Salvar(db));           // el código ya existe
        db.close();

        Dispositivo dsp = guardarEmparejado("Mi moto", "sms42");
        Mantenimientos man = new Mantenimientos(dsp);
        man.setDescripcion("SOAT");
        assertFalse(man.RegistroValido());          // aún sin fecha de vencimiento
        man.setDescripcion("");
        man.setEstado(true);
        man.setFechaVence(dia(3));
        // A due date and an active state without a description are still invalid, so both fields
        // are needed.
        assertFalse(man.RegistroValido());
        man.setDescripcion("SOAT");
        assertTrue(man.RegistroValido());
        // dia(3) is three days ahead at 23:59:59, and the count comes out as 3 whole days.
        assertEquals(3, man.diasParaVencimiento());
        man.setFechaVence(dia(-1));
        assertFalse(man.RegistroValido());          // activo y ya vencido
        assertEquals(-1, man.diasParaVencimiento());
        man.setEstado(false);
        // Clearing the state makes the same past-due record valid again.
        assertTrue(man.RegistroValido());
        man.setFechaVence(dia(0));
        // Today at 23:59:59 counts as 0 days left.
        assertEquals(0, man.diasParaVencimiento());
        db = new BDFT(app, BDFT.DB_NAME, null, BDFT.v_db).getWritableDatabase();
        assertTrue(man.Salvar(db, false));
        assertTrue(man.Salvar(db, false));          // la segunda vez actualiza el mismo registro
        // After both saves the device has a single record.
        assertEquals(1, Mantenimientos.listadoActivoPorDispositivo(dsp, db).size());
        db.close();
    }

    /** Today plus the given days, at 23:59:59 as the date picker leaves it. */
    private static Date dia(int dias) {
        // Milliseconds are not reset, so the result keeps the current millisecond; dia(-1) called
        // at noon on the 10th gives the 9th at 23:59:59.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dias);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    @Test
    public void unaMacActivaNoSeRepiteYUnaInactivaSeReutiliza() {
        Dispositivo primero = guardarEmparejado("Mi moto", "sms42");
        Dispositivo repetido = new Dispositivo("Otra vez", MAC_EQUIPO, Dispositivo.Adaptador.BlueTooth, "0x03", "1.6 BRK");
        // While the first device is active, a second one with the same MAC is refused.
        assertFalse(repetido.Salvar(app, true));
        assertTrue(primero.Inactivar(app, true));
        // After Inactivar the same MAC saves again, and the checks below expect the old row to be
        // reused: same id, state back to "ACT" and the new description.
        assertTrue(repetido.Salvar(app, true));
        Dispositivo leido = leer(MAC_EQUIPO);
        assertEquals(primero.getId(), leido.getId());
        assertEquals("ACT", leido.getEstadoRegistro());
        assertEquals("Otra vez", leido.getDescripcion());
    }

    @Test
    public void actualizaBasesDeLasVersiones2Y12() {
        // Each row is a stored schema version followed by the statements that build a database at
        // that version; a statement with "?" gets MAC_EQUIPO bound to it.
        String[][] versiones = {
                {"2", "CREATE TABLE dispositivos(id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, descripcion TEXT, estado TEXT, grupo INTEGER, tipocontrol INTEGER, tipoImagen TEXT, fechaCreacion TEXT, sincronizado INTEGER,"
                        + "fechaUso TEXT, fondo TEXT,adaptador INTEGER, tipoaccion INTEGER)",
                        "INSERT INTO dispositivos(mac, descripcion, estado, tipoImagen, fechaUso, fechaCreacion) VALUES(?, 'Moto vieja', 'ACT', '', '20150101000000', '20150101000000')"},
                {"12", "CREATE TABLE dispositivos(id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, descripcion TEXT, estado TEXT, grupo INTEGER, tipocontrol INTEGER, tipoImagen TEXT, fechaCreacion TEXT, sincronizado INTEGER,"
                        + "fechaUso TEXT, fondo TEXT,adaptador INTEGER, tipoaccion INTEGER, duracionestado INTEGER, tiempoactual INTEGER, ultimoestado INTEGER, tipodispositivo TEXT, logo TEXT, version TEXT,idwidget INTEGER, clave TEXT,"
                        + "fechaCambioEstado TEXT, fechaCambioClave TEXT,valet INTEGER,coneccionLocal INTEGER, bestadoAnterior INTEGER)",
                        "CREATE TABLE logOperacion(id INTEGER PRIMARY KEY AUTOINCREMENT, idDispositivo INTEGER, estado INTEGER, posicion TEXT, obsposicion TEXT, estPos TEXT,"
                        + "idMovil TEXT, observaciones TEXT, fechaRegistro TEXT, usuario TEXT, sincronizado INTEGER, direccion TEXT)",
                        "INSERT INTO dispositivos(mac, descripcion, estado, tipoImagen, fechaUso, fechaCambioEstado, fechaCambioClave, fechaCreacion, version, logo, tipodispositivo)"
                        + " VALUES(?, 'Moto vieja', 'ACT', '', '20250101000000', '20250101000000', '20250101000000', '20250101000000', '1.5 BRK', '', '0x03')"}};
        for (String[] version : versiones) {
            // Deleting first makes each round start from an empty file rather than from the
            // previous round's upgraded one.
            app.deleteDatabase(BDFT.DB_NAME);
            SQLiteDatabase vieja = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(BDFT.DB_NAME), null);
            for (int i = 1; i < version.length; i++)
                vieja.execSQL(version[i], version[i].contains("?") ? new Object[]{MAC_EQUIPO} : new Object[0]);
            // The upgrade starts from this user version when BDFT opens the file with BDFT.v_db.
            vieja.setVersion(Integer.parseInt(version[0]));
            vieja.close();

            SQLiteDatabase db = new BDFT(app, BDFT.DB_NAME, null, BDFT.v_db).getWritableDatabase();
            assertEquals(BDFT.v_db, db.getVersion());
            // The one device inserted under the old schema has to survive with its description;
            // placa, which neither old schema has, is expected as an empty string.
            Dispositivo dsp = Dispositivo.DispositivosTodos(db, "").get(0);
            assertEquals("Moto vieja", dsp.getDescripcion());
            assertEquals("", dsp.getPlaca());
            // The query has to return a list from either starting version, so the maintenance
            // table must exist after the upgrade.
            assertNotNull(Mantenimientos.listadoActivoPorDispositivo(dsp, db));
            db.close();
        }
    }
}
