// Stand-in shadow (test scope) for the phone's Bluetooth radio: a discovery announces the
// simulated devices in range with ACTION_FOUND and then ends with ACTION_DISCOVERY_FINISHED.
package simulador;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowAdaptadorSimulado extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean iniciada = super.startDiscovery();
        if (iniciada) {
            // Every found device and the end of discovery are broadcast together in one task on
            // the main looper, unlike Android, where a discovery's inquiry scan runs about 12
            // seconds.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (DispositivoSimulado dispositivo : DispositivoSimulado.todos()) {
                        if (dispositivo.enAlcance && isDiscovering()) {
                            Intent encontrado = new Intent(BluetoothDevice.ACTION_FOUND);
                            encontrado.putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo.getBluetoothDevice());
                            RuntimeEnvironment.getApplication().sendBroadcast(encontrado);
                        }
                    }
                    if (isDiscovering()) {
                        cancelDiscovery();
                        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                    }
                }
            });
        }
        return iniciada;
    }
}
