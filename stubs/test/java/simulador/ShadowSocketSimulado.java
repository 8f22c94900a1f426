// Stand-in shadow (test scope) for the Bluetooth link with the simulated device: as on a phone, a
// read blocked on the socket ends with an IOException once either end closes the link, and a
// connect to a device out of range fails.
package simulador;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

@Implements(BluetoothSocket.class)
public class ShadowSocketSimulado extends ShadowBluetoothSocket {
    private volatile boolean cerradoLocal;
    private volatile boolean cerradoRemoto;
    private InputStream entrada;
    /** Set for a device out of range: connect() fails, as a phone's radio does. */
    volatile IOException fueraDeAlcance;

    @Implementation
    @Override
    protected synchronized InputStream getInputStream() {
        if (entrada == null) {
            final InputStream tubo = super.getInputStream();
            entrada = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] uno = new byte[1];
                    return read(uno, 0, 1) < 0 ? -1 : uno[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    while (true) {
                        if (cerradoLocal)
                            throw new IOException("bt socket closed, read return: -1");
                        if (tubo.available() > 0)
                            return tubo.read(b, off, len);
                        if (cerradoRemoto)
                            throw new IOException("Software caused connection abort");
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                }

                @Override
                public int available() throws IOException {
                    return tubo.available();
                }
            };
        }
        return entrada;
    }

    /** An RFCOMM connect takes about a second on a phone. */
    @Implementation
    @Override
    protected void connect() throws IOException {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (fueraDeAlcance != null)
            throw fueraDeAlcance;
        super.connect();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        cerradoLocal = true;
        super.close();
    }

    /** The device's end drops the link. */
    public void cerrarRemoto() {
        cerradoRemoto = true;
    }

    public boolean cerrado() {
        return cerradoLocal || cerradoRemoto;
    }
}
