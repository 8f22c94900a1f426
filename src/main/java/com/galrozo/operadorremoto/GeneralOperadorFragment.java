/*
 * Shows and edits the settings of one Dispositivo on a preference screen built from the
 * dispositivo_settings XML. The device comes from the host activity in onAttach, which runs before
 * onCreate, and is replaced by the copy saved in the state bundle when the fragment is recreated.
 * Each editable preference writes its new value into that device and then calls cargarDatos, which
 * pushes every field back into the widgets and summaries so the screen mirrors the object.
 */
package com.galrozo.operadorremoto;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.galrozo.operadorremoto.objetos.Dispositivo;

public class GeneralOperadorFragment extends PreferenceFragment {

    EditTextPreference editNombre;
    EditTextPreference editPlaca;
    ListPreference listTipoVehiculo;
    CheckBoxPreference chNotificarPicoPlaca;
    EditTextPreference version;
    EditTextPreference ciudad;
    /**
     * Device edited by this screen, set in onAttach and overwritten in onCreate from saved state;
     * every listener and cargarDatos dereference it, so it has to be non-null by the time onCreate
     * calls cargarDatos.
     */
    public Dispositivo dispositivo;
    //Se define el listener local.
    private GeneralOperador generalOperador;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before the findPreference calls below, which only find preferences once the
        // XML has been inflated into the screen.
        addPreferencesFromResource(R.xml.dispositivo_settings);

        // On recreation the bundle holds the device stored by onSaveInstanceState, and it takes
        // precedence over the one taken from the activity in onAttach.
        if (savedInstanceState != null) {
            dispositivo = (Dispositivo) savedInstanceState.getSerializable("dispositivo");
        }

        editNombre = (EditTextPreference) findPreference("nombre");
        editNombre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                dispositivo.setDescripcion(String.valueOf(newValue));
                cargarDatos();
                // Returning true accepts the change so the preference keeps the new value;
                // returning false would discard it.
                return true;
            }
        });

        editPlaca = (EditTextPreference) findPreference("placa");
        editPlaca.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                dispositivo.setPlaca(String.valueOf(newValue));
                cargarDatos();
                return true;
            }
        });

        listTipoVehiculo = (ListPreference) findPreference("tipovehiculo");
        listTipoVehiculo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list value arrives as text and is used as a TipoAccion ordinal, e.g. "2"
                // selects values()[2]; a non-numeric or out-of-range value throws here.
                dispositivo.setTipoAccion(Dispositivo.TipoAccion.values()[Integer.parseInt(String.valueOf(newValue))]);
                cargarDatos();
                return true;
            }
        });

        chNotificarPicoPlaca = (CheckBoxPreference) findPreference("notificar");
        chNotificarPicoPlaca.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A CheckBoxPreference hands over a Boolean, which is turned back into a boolean
                // through its text form.
                dispositivo.setNotificarResticcionPlaca(Boolean.valueOf(newValue.toString()));
                cargarDatos();
                return true;
            }
        });

        // These two get no listener; they only display values through their summaries.
        version = (EditTextPreference) findPreference("version");
        ciudad = (EditTextPreference) findPreference("ciudad");

        cargarDatos();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Copies every device field into its preference's value and summary; called once at the end of
     * onCreate and again after each accepted change.
     */
    private void cargarDatos(){
        editNombre.setText(dispositivo.getDescripcion());
        editNombre.setSummary(dispositivo.getDescripcion());
        editPlaca.setText(dispositivo.getPlaca());
        editPlaca.setSummary(dispositivo.getPlaca());

        listTipoVehiculo.setSummary(dispositivo.getTipoAccion().toString().toUpperCase());
        // Selects the entry by ordinal, so the list entries have to be in the same order as the
        // TipoAccion constants.
        listTipoVehiculo.setValueIndex(dispositivo.getTipoAccion().ordinal());

        chNotificarPicoPlaca.setChecked(dispositivo.getNotificarResticcionPlaca());

        version.setSummary(dispositivo.getVersion());

        // The city summary prefers the local city, then a non-empty last position, and otherwise
        // falls back to a fixed text.
        if(dispositivo.getCiudadLocal() != null) {
            ciudad.setSummary(dispositivo.getCiudadLocal().getDescripcion());
        }else if(dispositivo.getUltimaPosicion() != null && !dispositivo.getUltimaPosicion().isEmpty()) {
            ciudad.setSummary(dispositivo.getUltimaPosicion());
        }else{
            ciudad.setSummary("Posición no definida");
        }
    }

    /**
     * Runs before onCreate, which is why dispositivo is available there; if the activity is not a
     * GeneralOperador the failure is only logged and dispositivo keeps its previous value.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            generalOperador = (GeneralOperador) activity;
            dispositivo = generalOperador.dispositivo;
        } catch (Exception e) {
            Log.e("GeneralOperadorFragment", "El Activity debe implementar la interfaz FragmentIterationListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore the device after the fragment is recreated.
        outState.putSerializable("dispositivo", dispositivo);
    }
}
