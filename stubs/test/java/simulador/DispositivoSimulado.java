// Stand-in for the Bluetooth vehicle immobiliser (a device, not rebuilt): it keeps its own state
// and answers ProtocoloBlueKey's protocol on each link: a command arrives as one write with no
// terminator, every answer ends with '@'. Query commands answer "OK@" before their value, as
// BluetoothService's handshake expects.
package simulador;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispositivoSimulado {
    private static final Map<String, DispositivoSimulado> dispositivos = new ConcurrentHashMap<>();

    public final String mac;
    public final String nombre;
    public volatile boolean enAlcance = true;
    public volatile String tipo = "0x03";
    public volatile String version = "1.6 BRK";
    /** Key field as DATE_GET answers it: ten '*' on a new device, else 13 characters plus the lock id. */
    public volatile String campoClave = "**********";
    public volatile String clave = "1234567";
    public volatile int modo = 2;
    public volatile boolean rele = false;
    public volatile int keepAlives = 0;
    /** Sends each answer in two writes, some time apart, as a serial module may. */
    public volatile boolean respuestasPartidas = false;
    /** Linked phones, in the protocol's "AABB,CC,DDEEFF" form. */
    public final List<String> vinculados = new CopyOnWriteArrayList<>();
    /** Every command received, in order. */
    public final List<String> comandos = new CopyOnWriteArrayList<>();
    private final List<ShadowSocketSimulado> enlaces = new CopyOnWriteArrayList<>();

    public DispositivoSimulado(String mac, String nombre, int claseMayor) {
        this.mac = mac;
        this.nombre = nombre;
        BluetoothDevice device = getBluetoothDevice();
        ShadowBluetoothDevice sombra = Shadow.extract(device);
        sombra.setName(nombre);
        sombra.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, claseMayor)));
        dispositivos.put(mac, this);
    }

    static DispositivoSimulado buscar(String mac) {
        return dispositivos.get(mac);
    }

    static Collection<DispositivoSimulado> todos() {
        return dispositivos.values();
    }

    /** A new host starts with no device in range. */
    public static void olvidarTodos() {
        dispositivos.clear();
        ShadowServidorSimulado.olvidarTodos();
    }

    public BluetoothDevice getBluetoothDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** Connects to the phone's listening socket, as a device in range reconnects. */
    public boolean conectarAlServicio() throws InterruptedException {
        ShadowServidorSimulado servidor = ShadowServidorSimulado.esperarEscucha(5000);
        if (servidor == null)
            return false;
        atender(servidor.deviceConnected(getBluetoothDevice()));
        return true;
    }

    /** The device drops every link it holds. */
    public void soltar() {
        for (ShadowSocketSimulado enlace : enlaces)
            enlace.cerrarRemoto();
    }

    public boolean conectado() {
        for (ShadowSocketSimulado enlace : enlaces)
            if (!enlace.cerrado())
                return true;
        return false;
    }

    void atender(BluetoothSocket socket) {
        final ShadowSocketSimulado enlace = Shadow.extract(socket);
        enlaces.add(enlace);
        Thread hilo = new Thread("DispositivoSimulado " + mac) {
            @Override
            public void run() {
                InputStream recibido = enlace.getOutputStreamSink();
                OutputStream respuesta = enlace.getInputStreamFeeder();
                byte[] buffer = new byte[1024];
                try {
                    while (!enlace.cerrado()) {
                        if (recibido.available() == 0) {
                            Thread.sleep(10);
                            continue;
                        }
                        int leidos = recibido.read(buffer);
                        byte[] contestar = procesar(new String(buffer, 0, leidos, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        int corte = respuestasPartidas ? contestar.length / 2 : contestar.length;
                        respuesta.write(contestar, 0, corte);
                        respuesta.flush();
                        if (corte < contestar.length) {
                            Thread.sleep(700);
                            respuesta.write(contestar, corte, contestar.length - corte);
                            respuesta.flush();
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    enlace.cerrarRemoto();
                }
            }
        };
        hilo.setDaemon(true);
        hilo.start();
    }

    synchronized String procesar(String comando) {
        comandos.add(comando);
        String parametro = "";
        String[] partes = comando.split(" ", 3);
        String orden = partes.length > 1 ? partes[0] + " " + partes[1] : comando;
        if (partes.length > 2)
            parametro = partes[2];
        switch (orden) {
            case "BLUE TYPE":
                return "OK@TYPE " + tipo + "@";
            case "BLUE VERSION":
                return "OK@VERSION " + version + "@";
            case "BLUE DATE_GET":
                return "OK@DATE " + campoClave + "@";
            case "BLUE EST_ACT":
                return "OK@" + (rele ? "REL_ON " : "REL_OFF ") + modo + "@";
            case "BLUE READ_LIST":
                return "OK@LIST " + (vinculados.isEmpty() ? "SIN_MAC" : String.join(";", vinculados)) + "@";
            case "BLUE DATE_SET":
                campoClave = parametro;
                return "OK@";
            case "BLUE MAC":
                if (!vinculados.contains(parametro))
                    vinculados.add(parametro);
                return "OK@";
            case "BLUE PASSWORD":
                clave = parametro;
                return "OK@";
            case "BLUE ESTADO":
                modo = Integer.parseInt(parametro.trim());
                return "OK@";
            case "BLUE REL_ON":
                rele = true;
                return "OK@";
            case "BLUE REL_OFF":
                rele = false;
                return "OK@";
            case "BLUE DELETE":
                vinculados.remove(parametro);
                return "OK@";
            case "BLUE VIDA":
                keepAlives++;
                return "OK@";
            default:
                return "ERROR@";
        }
    }

    /** The SMS key part of the key field, without padding or lock id. */
    public String claveSMS() {
        return campoClave.length() > 13 ? campoClave.substring(0, 13).trim() : campoClave.trim();
    }

    /** The lock id of the key field: 'B' remote lock, 'C' local lock, ' ' unlocked. */
    public char idBloqueo() {
        return campoClave.length() >= 14 ? campoClave.charAt(13) : ' ';
    }

    public List<String> vinculadosComoMac() {
        List<String> macs = new ArrayList<>();
        for (String v : vinculados)
            macs.add(v.substring(0, 2) + ":" + v.substring(2, 4) + ":" + v.substring(5, 7) + ":"
                    + v.substring(8, 10) + ":" + v.substring(10, 12) + ":" + v.substring(12, 14));
        return Collections.unmodifiableList(macs);
    }
}
