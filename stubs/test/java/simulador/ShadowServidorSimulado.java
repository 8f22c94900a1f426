// Stand-in shadow (test scope) for the phone's listening Bluetooth socket: a device in range can
// connect to it, and closing it stops it listening at once and ends a blocked accept() with an
// IOException, as on Android.
package simulador;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothServerSocket.class)
public class ShadowServidorSimulado extends ShadowBluetoothServerSocket {
    /** Sockets whose accept() is waiting now. */
    private static final List<ShadowServidorSimulado> escuchando = new CopyOnWriteArrayList<>();

    private final BlockingQueue<BluetoothSocket> entrantes = new LinkedBlockingQueue<>();
    private volatile boolean cerrado;

    /** Forgets the sockets of an earlier test; their threads keep waiting on their own socket. */
    public static void olvidarTodos() {
        escuchando.clear();
    }

    @Implementation
    @Override
    protected BluetoothSocket accept(int timeout) throws IOException {
        escuchando.add(this);
        try {
            while (!cerrado) {
                BluetoothSocket socket = entrantes.poll(20, TimeUnit.MILLISECONDS);
                if (socket != null)
                    return socket;
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            escuchando.remove(this);
        }
        throw new IOException("Operation Canceled");
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        cerrado = true;
        escuchando.remove(this);
        super.close();
    }

    @Override
    public BluetoothSocket deviceConnected(BluetoothDevice device) {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(
                org.robolectric.shadows.ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        entrantes.add(socket);
        return socket;
    }

    /** The socket the phone is listening on, waiting up to the given time; null when none. */
    static ShadowServidorSimulado esperarEscucha(long milisegundos) throws InterruptedException {
        long limite = System.currentTimeMillis() + milisegundos;
        while (escuchando.isEmpty() && System.currentTimeMillis() < limite)
            Thread.sleep(10);
        return escuchando.isEmpty() ? null : escuchando.get(0);
    }
}
