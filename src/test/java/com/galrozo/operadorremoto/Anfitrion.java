package com.galrozo.operadorremoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.galrozo.operadorremoto.servicio.OperadorRemoto;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import simulador.DispositivoSimulado;

/**
 * The host's part, as a phone would do it: Bluetooth on with an address and a name, location on,
 * the raw sounds playable, and the service started and bound when the app asks for it.
 */
public final class Anfitrion {
    public static final String MAC_TELEFONO = "11:22:33:44:55:66";
    public static final String NOMBRE_TELEFONO = "Celular de prueba";

    private Anfitrion() {
    }

    public static Application prepararTelefono() {
        Application app = RuntimeEnvironment.getApplication();
        DispositivoSimulado.olvidarTodos();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress(MAC_TELEFONO);
        adapter.setName(NOMBRE_TELEFONO);
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", MAC_TELEFONO);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // SmsManager.getDefault() is one instance for the whole run and keeps another test's SMS
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        return app;
    }

    /**
     * Creates the service as Android does on the app's startService, and hands its binder to the
     * app's bindService.
     */
    public static OperadorRemoto iniciarServicio() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, OperadorRemoto.class);
        OperadorRemoto servicio = Robolectric.buildService(OperadorRemoto.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OperadorRemoto.class), servicio.onBind(intent));
        return servicio;
    }

    /** Runs what is queued on the main thread. */
    public static void ocioso() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
