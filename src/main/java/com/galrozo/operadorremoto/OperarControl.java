/*
 * Hosts the app's main screen: a navigation drawer and a container where the chosen item's
 * fragment is shown. The drawer lists the saved devices from the local database, followed by the
 * function entries. On creation the activity starts and binds the background OperadorRemoto
 * service, and keeps the bound IRemoteService proxy in servicio for onEnviarComandoServicio, which
 * runs the commands sent by Operador fragments. While the activity is resumed, a receiver sends
 * service broadcasts to the visible Operador or rebuilds the drawer. Settings is a framework
 * fragment and the other screens are support fragments, so each screen change first clears the
 * other manager's fragment from the container.
 */
package com.galrozo.operadorremoto;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrozo.operadorremoto.objetos.BDFT;
import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Mensaje;
import com.galrozo.operadorremoto.objetos.Usuario;
import com.galrozo.operadorremoto.servicio.IRemoteService;
import com.galrozo.operadorremoto.servicio.OperadorRemoto;
import com.galrozo.utils.Utils;

import java.util.ArrayList;

/**
 * Main screen: a drawer with the saved devices and the app's functions, the fragments in
 * R.id.container, and the link to the background service.
 */
public class OperarControl extends ActionBarActivity implements Operador.FragmentIterationListener,
        DescubrirOperadores.FragmentEmparejado {

    private static final String TAG = "OperarControl";

    private DrawerLayout drawerLayout;
    private ListView listaMenu;
    private ArrayList<ItemMenu> itemsMenu = new ArrayList<ItemMenu>();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. onEnviarComandoServicio
     * checks it before making any remote call.
     */
    private IRemoteService servicio = null;
    /**
     * Set once the enable-Bluetooth request has been shown, so VerificarBluetooth does not open it
     * again. ReiniciarAlertaBluetooth clears it.
     */
    private boolean alertaBluetooth = false;

    private final ServiceConnection conexionServicio = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Wraps the binder as an IRemoteService, so the activity can make the service's calls
            // on it directly.
            servicio = IRemoteService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            servicio = null;
        }
    };

    private final BroadcastReceiver receptorServicio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fragment currently in the container. operador stays null when that fragment is
            // not an Operador, and then the device-specific broadcasts below are dropped.
            Fragment actual = getSupportFragmentManager().findFragmentById(R.id.container);
            Operador operador = actual instanceof Operador ? (Operador) actual : null;
            switch (intent.getAction()) {
                case OperadorRemoto.LISTADO_DISPOSITIVOS:
                    // The list is only forwarded when the "equipo" extra equals the MAC of the
                    // device on screen. A listing that arrives for another device is ignored.
                    if (operador != null && operador.getDispositivo().getMac().equals(intent.getStringExtra("equipo")))
                        operador.EventoListaVinculados(intent.getStringExtra("listado"));
                    break;
                case OperadorRemoto.CANELAR_PETICION:
                    if (operador != null)
                        operador.CancelarPeticionServicio(intent.getStringExtra("mensaje"));
                    break;
                // The remaining registered actions, the REFRESCAR_ ones, reload the drawer. This
                // can also leave the Operador screen if its device is gone.
                default:
                    refrescarMenu();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operar_control);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        listaMenu = (ListView) findViewById(R.id.listaMenu);
        // Shows the home button, which onOptionsItemSelected uses to open and close the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listaMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes itemsMenu directly. This only works because cargarMenu sets the
                // adapter from the same list it assigns to the field.
                seleccionarItem(itemsMenu.get(position));
                drawerLayout.closeDrawers();
            }
        });
        // The menu must be loaded before mostrarInicio, which reads itemsMenu.get(0).
        cargarMenu();

        Intent intentServicio = new Intent(this, OperadorRemoto.class);
        // Starting the service before binding it keeps the service running after unbindService in
        // onDestroy. A service that is only bound stops when its last client unbinds.
        startService(intentServicio);
        bindService(intentServicio, conexionServicio, Context.BIND_AUTO_CREATE);

        // On recreation the fragment manager restores the fragment that was shown, so a start
        // screen is chosen only on a first launch.
        if (savedInstanceState == null)
            mostrarInicio();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // the activity is in the background are missed. The refrescarMenu call below catches up on
        // them.
        IntentFilter filtro = new IntentFilter(OperadorRemoto.LISTADO_DISPOSITIVOS);
        filtro.addAction(OperadorRemoto.CANELAR_PETICION);
        filtro.addAction(OperadorRemoto.REFRESCAR_DISPOSITIVOS);
        filtro.addAction(OperadorRemoto.REFRESCAR_CONFIG_BT);
        filtro.addAction(OperadorRemoto.REFRESCAR_DATOS_BT);
        registerReceiver(receptorServicio, filtro);
        refrescarMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receptorServicio);
    }

    @Override
    protected void onDestroy() {
        // Unbinding before super.onDestroy releases the connection. The service stays alive
        // because it was also started.
        unbindService(conexionServicio);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The R.menu.operador items appear only while an Operador is shown. Each screen change
        // calls supportInvalidateOptionsMenu, which runs this check again.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof Operador)
            getMenuInflater().inflate(R.menu.operador, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button enabled in onCreate toggles the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(listaMenu))
                drawerLayout.closeDrawer(listaMenu);
            else
                drawerLayout.openDrawer(listaMenu);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saved devices first, then a separator and the function items.
     */
    private void cargarMenu() {
        // A new list is built on each load. The click listener reads the field, so it stays in
        // step once the new adapter is set below.
        itemsMenu = new ArrayList<ItemMenu>();
        BDFT helper = new BDFT(this, BDFT.DB_NAME, null, BDFT.v_db);
        SQLiteDatabase db = helper.getReadableDatabase();
        // The database is closed right after reading. The menu items keep the Dispositivo objects
        // that were read.
        for (Dispositivo dsp : Dispositivo.DispositivosTodos(db, ""))
            itemsMenu.add(new ItemMenu(dsp));
        db.close();
        // This separator lands at the index equal to the number of saved devices. For example,
        // with two devices it sits at position 2 and the function items start at 3.
        itemsMenu.add(new ItemMenu());
        itemsMenu.add(new ItemMenu(getString(R.string.action_buscarOperador), ItemMenu.ITEM_BUSCARDISPOSITIVO, R.drawable.ic_action_logobluetooth));
        itemsMenu.add(new ItemMenu(getString(R.string.titulo_configuracion), ItemMenu.ITEM_CONFIGURACION, 0));
        itemsMenu.add(new ItemMenu(getString(R.string.titulo_ayuda), ItemMenu.ITEM_AYUDA, R.drawable.ic_action_signo_de_interrogacion_1));
        itemsMenu.add(new ItemMenu(getString(R.string.titulo_ayuda_4), ItemMenu.ITEM_ACERCADE, R.drawable.ic_action_boton_de_informacion));
        itemsMenu.add(new ItemMenu(getString(R.string.titulo_ayuda_3), ItemMenu.ITEM_DONDECOMPRAR, R.drawable.ic_action_cesta_de_e_commerce_en_forma_solida));
        listaMenu.setAdapter(new DispositivosArrayAdapter(this, R.layout.lista_dispositivos, itemsMenu));
    }

    /**
     * Reloads the drawer; a device shown that is no longer active leaves the screen.
     */
    private void refrescarMenu() {
        cargarMenu();
        Fragment actual = getSupportFragmentManager().findFragmentById(R.id.container);
        if (actual instanceof Operador) {
            // The screen stays only if a device item's MAC matches the MAC of the Operador on
            // screen. For example, when the service deletes that device, no item matches, the loop
            // ends without returning, and mostrarInicio replaces the screen.
            for (ItemMenu item : itemsMenu)
                if (!item.FuncionMenu() && item.getDispositivo().getMac().equals(((Operador) actual).getDispositivo().getMac()))
                    return;
            mostrarInicio();
        }
    }

    /**
     * The first saved device, or the search when there is none.
     */
    private void mostrarInicio() {
        // With no saved devices, index 0 holds the separator and index 1 the search item. With at
        // least one device, index 0 is the first device.
        seleccionarItem(itemsMenu.get(itemsMenu.get(0).FuncionMenu() ? 1 : 0));
    }

    private void seleccionarItem(ItemMenu item) {
        // A click on the separator leaves the current screen unchanged.
        if (item.getSeparador())
            return;
        if (!item.FuncionMenu()) {
            // The Operador fragment receives the selected Dispositivo as the serializable argument
            // "operador".
            Bundle arguments = new Bundle();
            arguments.putSerializable("operador", item.getDispositivo());
            mostrarFragmento(Operador.newInstance(arguments), item.getTitulo());
            return;
        }
        switch (item.idFuncionalidad) {
            case ItemMenu.ITEM_BUSCARDISPOSITIVO:
                mostrarFragmento(new DescubrirOperadores(), item.getTitulo());
                break;
            case ItemMenu.ITEM_CONFIGURACION:
                // Settings uses the framework fragment manager, so the support fragment in the
                // container is removed first. Otherwise both managers would have a view in the
                // same container.
                Fragment actual = getSupportFragmentManager().findFragmentById(R.id.container);
                if (actual != null)
                    getSupportFragmentManager().beginTransaction().remove(actual).commit();
                getFragmentManager().beginTransaction().replace(R.id.container, new PrefereciasGenerales()).commit();
                setTitle(item.getTitulo());
                supportInvalidateOptionsMenu();
                break;
            case ItemMenu.ITEM_AYUDA:
                mostrarFragmento(new ListaAyuda(), item.getTitulo());
                break;
            case ItemMenu.ITEM_ACERCADE:
                mostrarFragmento(new AcercaDe(), item.getTitulo());
                break;
            case ItemMenu.ITEM_DONDECOMPRAR:
                // Opens the page in an external viewer through ACTION_VIEW. The current screen and
                // title stay as they are.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fabricante.example/dondecomprar.html")));
                break;
        }
    }

    private void mostrarFragmento(Fragment fragment, String titulo) {
        // This mirrors the settings case: a framework fragment left in the container is removed
        // before the support replace.
        android.app.Fragment preferencias = getFragmentManager().findFragmentById(R.id.container);
        if (preferencias != null)
            getFragmentManager().beginTransaction().remove(preferencias).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        setTitle(titulo);
        supportInvalidateOptionsMenu();
    }

    @Override
    public Mensaje onEnviarComandoServicio(Bundle arguments) {
        // "accion" picks the service call and "mac" the target device. The other keys depend on
        // the action, for example "estado" for control, "valor" for estado, and "nuevaclave" for
        // clave and clavesms.
        String accion = arguments.getString("accion");
        String mac = arguments.getString("mac");
        if (servicio == null)
            return new Mensaje(false, getString(R.string.servicio_noconectado));
        try {
            boolean resultado = false;
            // An action not listed here leaves resultado false, so the reply carries the service's
            // error text for that mac.
            switch (accion) {
                case "conectado":
                    resultado = servicio.BTConectado(mac);
                    break;
                case "conectar":
                    resultado = servicio.BTConectar(mac);
                    break;
                case "desconectar":
                    resultado = servicio.BTDesconectar(mac);
                    break;
                case "control":
                    resultado = servicio.BTFijarEstado(mac, arguments.getInt("estado"));
                    break;
                case "estado":
                    resultado = servicio.BTFijarEstadoEquipo(mac, arguments.getInt("valor"));
                    break;
                case "clave":
                    resultado = servicio.BTContrasena(mac, arguments.getString("nuevaclave"));
                    break;
                case "clavesms":
                    resultado = servicio.BTSetClaveSMS(mac, arguments.getString("nuevaclave"));
                    break;
                case "desbloqueosms":
                    resultado = servicio.BTDesbloqueoSMS(mac);
                    break;
                case "eliminarvinculado":
                    resultado = servicio.BTBorrarVinculo(mac, arguments.getString("vinculo"));
                    break;
                case "eliminar":
                    // Unlinks this phone from the device using the local adapter's MAC. Without a
                    // Bluetooth adapter, usuario is null and no remote call is made.
                    Usuario usuario = getUsuarioLocal();
                    resultado = usuario != null && servicio.BTBorrarVinculo(mac, usuario.getMac());
                    break;
                case "nombre":
                    resultado = servicio.BTNombre(mac, arguments.getString("nuevonombre"));
                    break;
                case "listado":
                    // Only requests the list. The list itself arrives later as a
                    // LISTADO_DISPOSITIVOS broadcast, and the result here only tells whether the
                    // link is still connected.
                    servicio.BTDispositivosVinculados(mac);
                    resultado = servicio.BTConectado(mac);
                    break;
            }
            // The service's error text is fetched only on failure. A null message becomes an empty
            // string, so Mensaje always receives text.
            String error = resultado ? "" : servicio.BTGetMensajeError(mac);
            return new Mensaje(resultado, error != null ? error : "");
        } catch (Exception ex) {
            Log.e(TAG, "onEnviarComandoServicio", ex);
            return new Mensaje(false, getString(R.string.servicio_noconectado));
        }
    }

    @Override
    public void ReiniciarAlertaBluetooth() {
        alertaBluetooth = false;
    }

    /**
     * Asks once to turn Bluetooth on, again only after ReiniciarAlertaBluetooth.
     */
    @Override
    public boolean VerificarBluetooth() {
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bAdapter == null)
            return false;
        // While Bluetooth is off, the enable request opens once. Later calls return false without
        // any prompt until ReiniciarAlertaBluetooth resets the flag.
        if (!bAdapter.isEnabled() && !alertaBluetooth) {
            alertaBluetooth = true;
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        // Enabling happens asynchronously, so right after the request opens this usually still
        // returns false.
        return bAdapter.isEnabled();
    }

    @Override
    public void onFragmentIteration(Bundle bundle) {
        // Fragments send "NombreDispositivo" to change the title. Every iteration also reloads the
        // drawer, for example after a device is renamed.
        if (bundle.containsKey("NombreDispositivo"))
            setTitle(bundle.getString("NombreDispositivo"));
        refrescarMenu();
    }

    @Override
    public Usuario getUsuarioLocal() {
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bAdapter == null)
            return null;
        // The local user pairs the MAC from Utils.getMac with the adapter's name. It is null when
        // the phone has no Bluetooth adapter.
        return new Usuario(Utils.getMac(bAdapter, this), bAdapter.getName());
    }

    @Override
    public void onEmparejado(Bundle configuracionDispositivo) {
        // Only the drawer is rebuilt, so the new device appears in it while the current screen
        // stays.
        cargarMenu();
    }
}
