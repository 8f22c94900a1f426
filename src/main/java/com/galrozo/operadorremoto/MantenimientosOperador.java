/*
 * Hosts the maintenance screens for one device by swapping a full-screen fragment into the content
 * view: option 0 lists the records, 1 creates one, 2 edits the selected one. The list fragment
 * reports choices through NavegacionListaMantenimientos and the edit fragment through
 * CRUDMantenimiento; each callback sets the option and rebuilds the fragment. Dates picked in the
 * edit screen arrive in onDateSet and are passed on to that fragment. The option, device and
 * selected record are saved across recreation.
 */
package com.galrozo.operadorremoto;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.widget.DatePicker;

import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Mantenimientos;

public class MantenimientosOperador extends ActionBarActivity  implements
        DatePickerDialog.OnDateSetListener,
        ListMantenimientosFragment.NavegacionListaMantenimientos,
        MantenimientoFragment.CRUDMantenimiento {

    private Dispositivo dispositivo;
    /**
     * Screen shown: 0 list, 1 new, 2 edit; any other value also shows the list.
     */
    private int opcionSeleccionada;
    private Mantenimientos mantenimientoSeleccionado;
    Fragment newFragment = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a Dispositivo under the key dispositivo; when saved
        // state exists, its values take precedence.
        dispositivo=(Dispositivo)bundle.getSerializable("dispositivo");
        opcionSeleccionada = 0;

        if (savedInstanceState!=null) {
            dispositivo=(Dispositivo)savedInstanceState.getSerializable("dispositivo");
            opcionSeleccionada = savedInstanceState.getInt("opcion");
            // The selected record is read back only for the edit screen, the one option that uses
            // it.
            if (opcionSeleccionada == 2)
                mantenimientoSeleccionado = (Mantenimientos) savedInstanceState.getSerializable("mantenimiento");
        }

        setContentView(R.layout.activity_preference_layout);
        // The fragment restored after a recreation is replaced; the new one takes its saved state.
        Fragment restaurado = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Must run before the next line, since it is what assigns newFragment.
        crearFullScreenDialog(opcionSeleccionada);
        if (restaurado != null)
            newFragment.setInitialSavedState(getSupportFragmentManager().saveFragmentInstanceState(restaurado));
    }

    /**
     * Builds a fresh fragment for the option, sets the action bar title and replaces whatever is
     * in the content view. The tag given here is what lets onDateSet find the edit fragment.
     */
    private void crearFullScreenDialog(int opcion) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String nameFragment;
        if (opcion==1) { // Crear Nuevo
            MantenimientoFragment curdMantenieminto= new MantenimientoFragment();
            curdMantenieminto.setDispositivo(dispositivo);
            newFragment = curdMantenieminto;
            nameFragment="MantenimientoFragment";
            getSupportActionBar().setTitle("Nuevo");
        } else {
            if (opcion==2) { // Modificar
                MantenimientoFragment curdMantenieminto= new MantenimientoFragment();
                curdMantenieminto.setMantenimiento(mantenimientoSeleccionado);

                newFragment = curdMantenieminto;

                nameFragment="MantenimientoFragment";
                getSupportActionBar().setTitle("Modificar");
            } else { // Listar
                // Create new fragment
                ListMantenimientosFragment listMantenimientosFragment = new ListMantenimientosFragment();
                // The device is passed by direct field assignment before the fragment is
                // committed.
                listMantenimientosFragment.dispositivo = dispositivo;

                newFragment = listMantenimientosFragment;

                nameFragment="ListMantenimientosFragment";
                getSupportActionBar().setTitle("Mantenimientos");
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // To make it fullscreen, use the 'content' root view as the container
        // for the fragment, which is always the root view for the activity
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(android.R.id.content, newFragment, nameFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity from any screen, including the create and edit screens.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("dispositivo", dispositivo);
        savedInstanceState.putSerializable("opcion", opcionSeleccionada);
        savedInstanceState.putSerializable("mantenimiento", mantenimientoSeleccionado);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the create and edit screens are tagged MantenimientoFragment; while the list is
        // shown the lookup returns null and the date is dropped.
        MantenimientoFragment fragmentManteniento=(MantenimientoFragment)getSupportFragmentManager().findFragmentByTag("MantenimientoFragment");
        if (fragmentManteniento!=null)
            fragmentManteniento.setDateView(year,monthOfYear,dayOfMonth);
    }

    @Override
    public void onNuevoMantenimiento() {
        opcionSeleccionada=1;
        crearFullScreenDialog(opcionSeleccionada);
    }

    @Override
    public void onMantenimientoSeleccionado(Mantenimientos seleccionado) {
        opcionSeleccionada=2;
        mantenimientoSeleccionado=seleccionado;
        crearFullScreenDialog(opcionSeleccionada);
    }

    @Override
    public void onCerrarVentana() {
        finish();
    }

    @Override
    public void onDismiss() {
        // Reached after a successful save; going back to option 0 builds a new list fragment for
        // the same device.
        opcionSeleccionada=0;
        crearFullScreenDialog(opcionSeleccionada);
    }

    @Override
    public void onDescartar() {
        // Discarding also returns to option 0; nothing is saved on this path.
        opcionSeleccionada=0;
        crearFullScreenDialog(opcionSeleccionada);
    }
}
