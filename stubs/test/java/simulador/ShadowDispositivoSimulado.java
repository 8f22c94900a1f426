// Stand-in shadow (test scope): each client socket the app opens to a device is its own link,
// answered by the simulated device with that address; any other device is out of reach. With
// Bluetooth off, no socket can be created, as on a phone.
package simulador;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowDispositivoSimulado extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice real;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return enlazar();
    }

    /** The channel-1 socket the app asks for by reflection when the first connect fails. */
    @Implementation
    protected BluetoothSocket createRfcommSocket(int canal) throws IOException {
        return enlazar();
    }

    private BluetoothSocket enlazar() throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            throw new IOException("Bluetooth is off");
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(
                org.robolectric.shadows.ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, real));
        DispositivoSimulado dispositivo = DispositivoSimulado.buscar(real.getAddress());
        if (dispositivo != null && dispositivo.enAlcance)
            dispositivo.atender(socket);
        else
            ((ShadowSocketSimulado) Shadow.extract(socket)).fueraDeAlcance =
                    new IOException("read failed, socket might closed or timeout, read ret: -1");
        return socket;
    }
}
