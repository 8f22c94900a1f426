/*
 * Shows the maintenance records of one Dispositivo in a list and lets the user open one, add one,
 * or delete one from a long-press menu. The host activity must implement
 * NavegacionListaMantenimientos; onAttach stores it and row clicks, the new-item action and the Up
 * button are forwarded to it. cargarMantenimientos reads records from the BDFT database, rebinds
 * the list and toggles the empty-state layout; it runs when the view is created and after each
 * deletion. dispositivo is set by the caller or restored in onCreate, which runs before
 * onCreateView, so a restored device is in place when the list first loads.
 */
package com.galrozo.operadorremoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Mantenimientos;

import java.util.ArrayList;

public class ListMantenimientosFragment extends Fragment {

    private static final String TAG = "ListMantenimientosFrag";
    /**
     * Empty-state layout, visible only when the loaded list has no records.
     */
    private LinearLayout layout_inicio;
    /**
     * Interfaz para la navegación
     */
    private NavegacionListaMantenimientos mCallbacks;
    /**
     * Last loaded records; the adapter is built from this same list, so a row position indexes
     * straight into it.
     */
    ArrayList<Mantenimientos> mantenimientos;
    ListView listaCelulares;

    public Dispositivo dispositivo;

    public ListMantenimientosFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);

        // Requires the host to be an ActionBarActivity; any other activity makes this cast throw.
        ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
        ActionBar actionBar = actionBarActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing 0 restores the theme's default Up indicator.
            actionBar.setHomeAsUpIndicator(0);
        }

        if (savedInstanceState != null) {
            dispositivo = (Dispositivo) savedInstanceState.getSerializable("dispositivo");
        }
    }

    /**
     * Needs listaCelulares and layout_inicio, so it can only run after onCreateView has found
     * them; if no database is returned, mantenimientos keeps its previous contents.
     */
    void cargarMantenimientos() {
        BDFT helper = new BDFT(getActivity().getApplicationContext(), BDFT.DB_NAME, null, BDFT.v_db);
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db != null) {
            mantenimientos = Mantenimientos.listadoActivoPorDispositivo(dispositivo, db);
            // The database is closed as soon as the query returns, before the adapter is built.
            db.close();
        }

        // A new adapter replaces the old one on each load, which is how deletions show up on
        // screen.
        MantenimientosArrayAdapter adapter = new MantenimientosArrayAdapter(getActivity(), android.R.layout.simple_list_item_2, mantenimientos);
        listaCelulares.setAdapter(adapter);

        // Hides the empty-state layout when there are records and shows it when there are none.
        if (!mantenimientos.isEmpty()) {
            layout_inicio.setVisibility(View.GONE);
        } else {
            layout_inicio.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lista_mantenimientos, container, false);

        listaCelulares = (ListView) rootView.findViewById(R.id.listMantenimientos);
        layout_inicio = (LinearLayout) rootView.findViewById(R.id.layout_inicio);

        cargarMantenimientos();

        // Enables the long-press menu built in onCreateContextMenu for the rows of this list.
        registerForContextMenu(listaCelulares);

        listaCelulares.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position from the click indexes mantenimientos, which matches the adapter's
                // rows.
                mCallbacks.onMantenimientoSeleccionado(mantenimientos.get(position));
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the device after recreation.
        outState.putSerializable("dispositivo", dispositivo);
    }

    /**
     * Método para el menú
     *
     * @param menu     Del menú a crear
     * @param inflater Constructor
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mantenimientos_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // agregamos este método para el botón "Arriba" del actionBar
        int id = item.getItemId();

        try {
            // Up closes the screen and the new action asks the host for a new record; both go
            // through mCallbacks.
            switch (id) {
                case android.R.id.home: {
                    mCallbacks.onCerrarVentana();
                    break;
                }
                case R.id.action_nuevo: {
                    mCallbacks.onNuevoMantenimiento();
                    break;
                }
            }
        }catch (Exception ex){
            Log.e(TAG, "onOptionsItemSelected", ex);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Método para implementar los listeners
     *
     * @param activity Activity Principal
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here with a clearer message than
            // a later null call.
            mCallbacks = (NavegacionListaMantenimientos) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement " +
                    "NavegacionListaMantenimientos.");
        }
    }

    /**
     * Método para asesinar los listeners
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to an activity it is no longer attached to.
        mCallbacks = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        // Only the maintenance list gets this menu; other views registered later would get none.
        if((v.getId()==R.id.listMantenimientos)) {
            AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
            // info.position is the adapter position of the long-pressed row, so the header shows
            // that record's description.
            menu.setHeaderTitle(((Mantenimientos)  listaCelulares.getAdapter().getItem(info.position)).getDescripcion());
            inflater.inflate(R.menu.context_mantenimientos, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean funcionalidad=false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch(item.getItemId()) {
            case R.id.ctxeliminar:
                // The record is taken from the adapter at the pressed position and deleted after
                // confirmation.
                onContextEliminar((Mantenimientos)  listaCelulares.getAdapter().getItem(info.position));
                funcionalidad=true;
                break;
            default:
                // Items this fragment does not handle are passed to the default handling.
                funcionalidad=super.onContextItemSelected(item);
                break;
        }

        return funcionalidad;
    }

    /**
     * Elimina el mantenimiento seleccionado
     * @param mantenimiento mantenimiento seleccionado para eliminar
     */
    private void onContextEliminar(final Mantenimientos mantenimiento) {
        // Deletion is a flag change: the record is marked as deleted and saved again rather than
        // removed, then the list is reloaded from the database.
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
        dialogo1.setTitle("Importante");
        // The message is the localized prompt followed by the record's description and a question
        // mark.
        dialogo1.setMessage(getString(R.string.eliminar_mantenimiento)+mantenimiento.getDescripcion() + " ?");
        dialogo1.setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                try {
                    mantenimiento.setEliminado(true);
                    mantenimiento.Salvar(getActivity().getApplicationContext(), false);
                } catch (Exception ex) {
                    // A failed save is only logged.
                    Log.e(TAG, "onContextEliminar", ex);
                }

                // The list is reloaded even when saving failed, so the screen reflects what is
                // stored.
                cargarMantenimientos();
            }
        });
        // Cancel does nothing beyond closing the dialog.
        dialogo1.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {

            }
        });
        dialogo1.show();
    }

    /**
     * Interfaz para las las flechas de navegación de la lista
     */
    public interface NavegacionListaMantenimientos {
        /**
         * Evento para agregar un mantenimiento
         */
        void onNuevoMantenimiento();

        /**
         * Evento para seleccionar mantenimiento
         */
        void onMantenimientoSeleccionado(Mantenimientos mantenimiento);

        /**
         * Called when the Up button in the action bar is pressed.
         */
        void onCerrarVentana();
    }
}
