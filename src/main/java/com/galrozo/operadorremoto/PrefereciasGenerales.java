/*
 * Preference screen that shows this device's Bluetooth address and adapter name as summaries, and
 * lets the user rename the adapter from the macUser entry.
 */
package com.galrozo.operadorremoto;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrozo.operadorremoto.servicio.OperadorRemoto;
import com.galrozo.utils.Utils;

public class PrefereciasGenerales extends PreferenceFragment {

    /**
     * Kept as a field so the change listener can still rename the adapter after onCreate returns.
     */
    private BluetoothAdapter bAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leer preferencias desde XML
        addPreferencesFromResource(R.xml.preferencias_generales);
        final EditTextPreference macbt=(EditTextPreference) findPreference("macbt");
        final EditTextPreference nombreUser=(EditTextPreference) findPreference("macUser");

        bAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth gets the sinBlueTooth text on both entries.
        if (bAdapter ==null) {
            macbt.setSummary(getString(R.string.sinBlueTooth));
            nombreUser.setSummary(getString(R.string.sinBlueTooth));
        } else {
            macbt.setSummary(Utils.getMac(bAdapter, getActivity().getApplicationContext()));
            nombreUser.setSummary(bAdapter.getName());
        }

        nombreUser.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Without an adapter the rename and the summary update are skipped, but returning
                // true still lets the preference store the typed value.
                if (bAdapter!=null) {
                    bAdapter.setName(String.valueOf(newValue));
                    nombreUser.setSummary(String.valueOf(newValue));
                    // Lets receivers of REFRESCAR_CONFIG_BT reload the device name.
                    getActivity().sendBroadcast(new Intent(OperadorRemoto.REFRESCAR_CONFIG_BT));
                }
                return true;
            }

        });
    }
}
