/*
 * Shows the position and last remote command that a web service reports for one device. The device
 * comes from the launching intent or from saved state. onCreate and every
 * OperadorRemoto.REFRESCAR_POSICION broadcast start a new actualizarUltimoApagadoRemoto task. That
 * task checks connectivity on the UI thread and posts the device MAC to the service in the
 * background. When it finishes, it places one map marker and sets the action bar title and
 * subtitle, or shows a notice, dialog or toast.
 */
package com.galrozo.operadorremoto;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.servicio.OperadorRemoto;
import com.galrozo.utils.ClienteHttp;
import com.galrozo.utils.Extensiones;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class solicitudRemota extends ActionBarActivity {

    ActionBar actionBar;
    private static final String TAG = "solicitudRemota";
    private Dispositivo dispositivo;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private TextView mAviso;
    private DataUpdateReceiver dataUpdateReceiver; // Receptor de actualizaciones de posicion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apagadoremoto);

        try
        {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Passing 0 makes the action bar use the theme's default up indicator.
                actionBar.setHomeAsUpIndicator(0);
            }

            Bundle b = getIntent().getExtras();
            dispositivo = (Dispositivo)b.getSerializable("dispositivo");

            // After recreation, the saved state overrides the device passed in the intent extras.
            if (savedInstanceState != null)
            {
                dispositivo = (Dispositivo)savedInstanceState.getSerializable("dispositivo");
            }

            mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            mMap = mapFragment.getMap();

            mAviso = (TextView)findViewById(R.id.txaviso);
            mAviso.setVisibility(View.GONE);

            dataUpdateReceiver = new DataUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter(OperadorRemoto.REFRESCAR_POSICION);
            registerReceiver(dataUpdateReceiver, intentFilter);

            actualizarUltimoApagadoRemoto cargarposicion = new actualizarUltimoApagadoRemoto();
            cargarposicion.execute();
        }
        catch(Exception ex)
        {
            // Any exception above, such as missing extras, stops setup at that point, so the
            // receiver may be left unregistered and the first load may not start.
            Log.e(TAG,"onCreate",ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
            {
                try
                {
                    // After finish(), the item still passes to the superclass below.
                    finish();
                }
                catch(Exception ex)
                {
                    Log.e(TAG,"onOptionsItemSelected",ex);
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Keeps the device across recreation; onCreate reads it back under the same key.
        outState.putSerializable("dispositivo", dispositivo);
    }

    @Override
    public void onDestroy() {

        // The null check covers an onCreate that failed before the receiver was created.
        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
        }

        super.onDestroy();
    }

    /**
     * Clase para recibir actualizaciones
     */
    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // RECUVIRMOS EL BROADCAST PARA REFRESCAR LA POSICION DEL DISPOSITIVO
            if (intent.getAction().equals(OperadorRemoto.REFRESCAR_POSICION)) {
                // An AsyncTask instance runs only once, so each broadcast builds a new one;
                // several may run at the same time, and each updates the views when it finishes.
                actualizarUltimoApagadoRemoto cargarposicion = new actualizarUltimoApagadoRemoto();
                cargarposicion.execute();
            }
        }
    }

    /**
     * Fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the UI thread. error stays 0 on success, becomes 20 on no reply or an
     * exception, and otherwise holds the server's er code.
     */
    private class actualizarUltimoApagadoRemoto extends AsyncTask<Void, Integer, Boolean> {

        String posicion = "";
        String fecahactualizacion = "";
        String estado = "";
        String comando = "";
        String subtitulo = "";
        String notas = "";
        String observacion = "";
        int error = 0;
        boolean coneccionInternet;

        @Override
        protected void onPreExecute() {

            // When this is false, doInBackground returns false without calling the service, and
            // error stays 0.
            coneccionInternet = ClienteHttp.VerificaConexion(getApplicationContext());
        }

        protected Boolean doInBackground(Void... params) {

            if (coneccionInternet)
            {
                try
                {
                    JSONObject dato = new JSONObject();
                    dato.put("ie", dispositivo.getMac());
                    final JSONObject resp = ClienteHttp.TrasmitirWeb("https://app.servicio.example/operador_web/rest/OWS014", dato);

                    if (resp!=null)
                    {
                        // A missing key throws JSONException and a value of another type throws
                        // ClassCastException; both reach the catch below, which sets error to 20.
                        error  = (int)resp.get("er");
                        posicion = (String)resp.get("po");
                        fecahactualizacion = (String)resp.get("fe");
                        estado = (String)resp.get("es");
                        comando =  (String)resp.get("co");
                        notas =  (String)resp.get("de");
                        observacion =  (String)resp.get("ob");
                        subtitulo = estado + "(" + fecahactualizacion + ")";
                        // The fields are filled even when er is nonzero, but only er 0 counts as
                        // success.
                        return error == 0;
                    }
                    else
                    {
                        error = 20;
                        return false;
                    }
                }
                catch(Exception ex)
                {
                    Log.e(TAG,"actualizarUltimoApagadoRemoto",ex);
                    error = 20;
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {

                // An empty command shows only the notice, and the map, title and subtitle keep
                // whatever they showed before.
                if (comando.isEmpty())
                {
                    mAviso.setText(getString(R.string.posicion_noaccion));
                    mAviso.setVisibility(View.VISIBLE);
                }
                else
                {
                    // The position is parsed, the camera moves to it at zoom 17, earlier markers
                    // are cleared and one marker titled with the notes is added. A parse or map
                    // failure is only logged, and the notice is hidden either way.
                    if (posicion!=null && !posicion.isEmpty()) {
                        try {
                            Location location = Extensiones.GetLocationFromString(posicion);
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17);
                            mMap.animateCamera(cameraUpdate);

                            mMap.clear();
                            mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(location.getLatitude(),location.getLongitude()))
                                    .title(notas));

                        }catch(Exception ex)
                        {
                            Log.e(TAG, "onPostExecute", ex);
                        }
                        mAviso.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Without a position, the notice shows the no-report text followed by the
                        // service's observation.
                        mAviso.setText(getString(R.string.posicion_noreporte)+ " "+ observacion);
                        mAviso.setVisibility(View.VISIBLE);
                    }

                    actionBar.setTitle(comando);
                    actionBar.setSubtitle(subtitulo);

                }


            } else {
                // Failure splits three ways: no connection gives a dialog, error 20 gives a
                // connection toast, and any other nonzero code is reported as the device being
                // unknown to the server.
                if (!coneccionInternet) {
                    // USUARIO SIN INTERNET
                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(solicitudRemota.this);
                    dialogo1.setTitle(R.string.alerta);
                    dialogo1.setMessage(R.string.nointernet);
                    dialogo1.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {

                        }
                    });

                    dialogo1.show();
                } else {
                    if (error == 20) {
                        // NO RESPONDIO EL SERVICIO
                        Toast.makeText(solicitudRemota.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                    } else {
                        // EN EL SERVIDOR NO EXISTE EL DISPOSITIVO
                        Toast.makeText(solicitudRemota.this, "Dispositivo no reportado en el servidor", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }
    }
}
