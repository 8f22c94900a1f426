/*
 * Shows a fragment that runs classic Bluetooth discovery, lists each found device once by address,
 * and after the user confirms a device opens a ProtocoloBlueKey connection to it. A broadcast
 * receiver registered in onCreateView adds found devices to arrayDevices, restarts the search when
 * the adapter turns on, and resets the title and button when discovery finishes. The scaneando
 * flag records whether a search is running, so the search button, onPause and the receiver all
 * toggle the same state. The protocol answers through ServicioEmparejar: SolicitarCambioClave
 * opens a chain of dialogs (key, confirmation, description, SMS key, plate, vehicle type) that
 * write into protocolo.getBdDevice() and end by running emparejarDispositivo in the background.
 * Emparejado enters the same chain at the description page with an empty key, and every Cancel
 * button disconnects the protocol.
 */
package com.galrozo.operadorremoto;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Imagenes;
import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;
import com.galrozo.operadorremoto.servicio.ServicioEmparejar;
import com.galrozo.utils.ClienteHttp;
import com.galrozo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DescubrirOperadores extends Fragment implements ServicioEmparejar {
	private static final String TAG = "descubirOperadores";
	/**
	 * Major device class accepted by bReceiver on ACTION_FOUND; a class of 0 is accepted as well,
	 * and every other class is ignored.
	 */
	private static final int TIPO_OPERADOR_REMOTO = 0x1F00;
	private Button btBusqueda;
	private AnimationDrawable savingAnimation;
	private BluetoothAdapter bAdapter;
	/**
	 * True only after scanDevice(true) was accepted by the adapter; cleared by an accepted
	 * scanDevice(false) or by the ACTION_DISCOVERY_FINISHED broadcast.
	 */
	private boolean scaneando = false;
	/**
	 * Backing list of the list adapter; each new search clears it in place, so the adapter and
	 * this field always refer to the same list.
	 */
	private ArrayList<BluetoothDevice> arrayDevices;
	private ArrayAdapter arrayAdapter;
	private ListView lvDispositivos;
	private TextView txTituloBusqueda;
	private TextView txSinDispositvos;
	/**
	 * Holds the wizard dialog currently on screen; each page assigns the next page here before
	 * showing it, and page 6 dismisses it once a vehicle type is chosen.
	 */
	private AlertDialog dialogLogo;
	private final static long SCAN_PERIOD = 10000;
	// interfaz para devolverle los valores al activity
	private FragmentEmparejado mCallbacks;
	/**
	 * Set in onAttach and used for every dialog, toast, receiver registration and system service
	 * lookup, so the fragment must be attached before onCreate runs.
	 */
	private Activity mActivity;
	/**
	 * Null until the first connection attempt; conectarDispositivo replaces it each time, and all
	 * wizard dialogs read and disconnect this instance.
	 */
	private ProtocoloBlueKey protocolo;
	/**
	 * Non-null exactly while a progress dialog is on screen; iniciarDialogoProgueso and
	 * detenerDialogoProgreso keep at most one open.
	 */
	ProgressDialog progressDialog;
	private BluetoothLeScanner mLEScanner;
	private ScanCallback mScanCallback;
	private ScanSettings settings;
	private BluetoothGatt mGatt;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private Handler mHandler;
	private List<ScanFilter> filters;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created on the thread running onCreate, which for a fragment is the main thread.
		mHandler = new Handler();
		
		// On Lollipop and newer, this callback forwards each single scan result to
		// ingresarDispositivoEncontrado; batch results are only logged and failures only log the
		// error code.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    mScanCallback = new ScanCallback() {
		    	@Override
		        public void onScanResult(int callbackType, ScanResult result) {
		            Log.i("callbackType", String.valueOf(callbackType));
		            Log.i("result", result.toString());
		            BluetoothDevice btDevice = result.getDevice();
		            
		            // ingresarDispositivoEncontrado compares addresses, so repeated advertisements
		            // from the same device add only one list entry.
		            ingresarDispositivoEncontrado(btDevice);		            
		        }
		    	
		        @Override
		        public void onBatchScanResults(List<ScanResult> results) {
		            for (ScanResult result : results) {
		                 Log.i("ScanResult - Results", result.toString());
		            }
		        }

		        @Override
		        public void onScanFailed(int errorCode) {
		            Log.e("Scan Failed", "Error Code: " + errorCode);
		        }
		    };
		}

		// On Jelly Bean MR2 and newer, this callback may be invoked off the main thread, so each
		// result is posted to the UI thread before it touches arrayDevices and lvDispositivos.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
		        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
		        {
		            mActivity.runOnUiThread(new Runnable() {
		               @Override
		                public void run() 
		               {
		            	   Log.i("onLeScan", device.toString());

		            	   ingresarDispositivoEncontrado(device);
		               }
		            });
		        }
			};
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.nuevo_control, container, false);
		
		// Must run before registrarEventosBluetooth and configurarAdaptadorBluetooth, because the
		// receiver and the adapter check both write to btBusqueda and txTituloBusqueda.
		vincularControles(rootView);
		
		// Created before any receiver callback or search start, since iniciarDetenerDescubrimiento
		// calls clear() on this list.
		arrayDevices = new ArrayList<BluetoothDevice>();		
        
		/*
		 * registramos los eventos asociados a los servicios bluetooth
		 */
		registrarEventosBluetooth();

        /*
         * aquí procedemos a configurar el adaptador bluetooth
         * verificando que el smartphone tenga bluetooth y estando habilitado
         * el blue tooth proceder con la busqueda
         */
        if(configurarAdaptadorBluetooth())
        {
        	// scaneando is still false at this point, so this call takes the start branch and
        	// begins a new search.
        	iniciarDetenerDescubrimiento();
        }
        
		return rootView;
	}


	/**
	 * Metodo donde se vinculan los controles con los objetos del View
	 * @param rootView
	 */
	private void vincularControles(View rootView) {
		/**
		 * obtenemos la referencia del botón de busqueda
		 */
        btBusqueda = (Button) rootView.findViewById(R.id.btBuscarDispositivos);
        /**
         * obtenemos la referencia TextView para mostrar el estado de la busqueda
         */
        txTituloBusqueda = (TextView) rootView.findViewById(R.id.txBusqueda);
        // The button starts labelled as "stop" because onCreateView normally starts a search right
        // away; configurarAdaptadorBluetooth relabels it when the adapter is missing or off.
        btBusqueda.setText(R.string.action_detenerbusquedaOperador);
        /**
         * obtenemos la referencia del ListView para dibujar los dispositivos encontrados
         */
		lvDispositivos = (ListView) rootView.findViewById(R.id.listVistaEquipos);
        /**
         * habilitamos el botón de busqueda
         */
        btBusqueda.setEnabled(true);
        /*
         * configuramos el evento boton clic
         */
        btBusqueda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Toggles the search: stops it when scaneando is true, otherwise clears the list
            	// and starts a new one.
            	iniciarDetenerDescubrimiento();                
            }
        });	
        txTituloBusqueda.setText(R.string.action_buscarOperador);
        /**
         * obtenemos la referencia del control de imagenes que simula la busqueda de dispositivos
         */
        ImageView ivAnimacion = (ImageView)rootView.findViewById(R.id.iv_animacion);
        ivAnimacion.setBackgroundResource(R.drawable.animacionlupa);
        // The cast holds only because the background set on the line above is an animation
        // drawable; start and stop on it drive the search animation.
        savingAnimation = (AnimationDrawable) ivAnimacion.getBackground();
        /*
         * Configuramos el texto de no existe dispositivos
         */
        txSinDispositvos = (TextView) rootView.findViewById(R.id.txSinDispositvos);
        // Stays hidden until a search ends, or fails to start, with an empty list.
        txSinDispositvos.setVisibility(View.GONE);

		/**
		 * configuración del evento de los dispositivos
		 */
		configurarListaDispositivos();
	}


	/**
	 * Aqui configuramos el Listener que nos notificará cuando dan clic sobre un equipo encontrado
	 */
	private void configurarListaDispositivos() {
		/**
		 * Para cada ListView debo establcer un evento para la selección del dispositivo
         * y si afirman conectarse debo salir de la busqueda
		 */
		lvDispositivos.setOnItemClickListener( new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView adapter, View view, int position, long arg){
            	// The item at the clicked position comes from the adapter, which wraps
            	// arrayDevices, so it is the device shown in that row.
            	BluetoothDevice dispositivo = (BluetoothDevice) lvDispositivos.getAdapter().getItem(position);
            	// The confirmation text is the translated question followed by the device name and
            	// "?"; only the address is passed on for the connection.
            	AlertDialog dialog = crearDialogoConexion(getString(R.string.conectarEquipo),
            			getString(R.string.msgConfirmarConexion) + " "  + dispositivo.getName() + "?",
            			dispositivo.getAddress());
            	dialog.show();
            	
            }
        });
	}


	/**
	 * Builds the dialog without showing it; the positive button cancels discovery and connects to
	 * direccion, and the negative button only closes the dialog.
	 */
	private AlertDialog crearDialogoConexion(String titulo, String mensaje, final String direccion) {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);    	
		 // 2. Chain together various setter methods to set the dialog characteristics
		alertDialogBuilder.setTitle(titulo);
		alertDialogBuilder.setMessage(mensaje);
		 // Add the buttons
		
		DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				/*
				 * aquí vamos a proceder a conectarnos a un dispositivo BLUETOOTH
				 */
		    	bAdapter.cancelDiscovery();
		    	// Discovery is cancelled just above before connecting because a running inquiry
		    	// competes with the connection for the radio; the resulting
		    	// ACTION_DISCOVERY_FINISHED broadcast resets scaneando and the search controls in
		    	// bReceiver.
		    	conectarDispositivo(direccion);
			}
		};
		
		DialogInterface.OnClickListener listenerCancelar = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	               
			}
		};


		alertDialogBuilder.setPositiveButton(R.string.conectarEquipo, listenerOk);
		alertDialogBuilder.setNegativeButton(R.string.cancelar, listenerCancelar);
		
		return alertDialogBuilder.create();
	}
	
	
	/**
	 * Shows the progress dialog, drops any previous connection, creates a new protocol with this
	 * fragment as listener and starts a manual connection; the dialog stays open on success until
	 * a ServicioEmparejar callback such as SolicitarCambioClave, Emparejado, NoConectado or
	 * NuevoDispositivo closes it.
	 */
	private void conectarDispositivo(String direccion)
	{				
		iniciarDialogoProgueso();
		
		/**
		 * si ya estoy conectado utlizando los servicios de blueTooth
		 * debo desconectarme de este dispositivo
		 */
		if(protocolo != null)
		{
			// Only a live connection is closed; an old protocol that is not connected is simply
			// replaced.
			if(protocolo.Conectado())
				protocolo.Desconectar();
		}
		/*
		 * creo mi variable de protocolo de comunicaciones
		 */
		protocolo = new ProtocoloBlueKey(this, mActivity.getApplicationContext());
		/**
		 * verifico que haya arrancado la comunicación
		 */
		boolean errorConexion = protocolo.ConexionManual(direccion, true);
		/**
		 * si no conecte muestro el error
		 */
		if(!errorConexion)
		{
			// A false result from ConexionManual is handled as a failed start, so the progress
			// dialog is closed here and the protocol's last error text is shown.
			detenerDialogoProgreso();
			/**
			 * mostramos el mensaje de error
			 */
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);    	
	        alertDialogBuilder.setTitle("Error");
	        String msgError;
	        msgError = protocolo.getUltimoMensajeError();
	        alertDialogBuilder.setMessage(msgError);
	        
	        // A null listener makes the OK button just close the error dialog.
	        DialogInterface.OnClickListener reintentar = null;
	        
	        alertDialogBuilder.setPositiveButton(getString(R.string.ok), reintentar);
	        alertDialogBuilder.show();
		}
	}
	
	
	@SuppressWarnings("deprecation")
	private boolean scanDevice(boolean enable) {
		boolean resultado = false;
		
		
	    if (enable) {
	    	resultado = bAdapter.startDiscovery();
	    } else {
	    	resultado = bAdapter.cancelDiscovery();
	    }
	    
	    if(resultado)
    		scaneando = enable;

		return resultado;
	}
	
	
	/**
	 * Returns true only when the adapter exists and is enabled; in the two other cases it updates
	 * the title and button text and the caller does not start a search.
	 */
	private boolean configurarAdaptadorBluetooth() {
		boolean conectado = false;
		
		if(Utils.bluetoothLECompleto(mActivity))
		{
			final BluetoothManager bluetoothManager = (BluetoothManager)mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        	bAdapter = bluetoothManager.getAdapter();
		}
		else
		{
		
			bAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		bAdapter = BluetoothAdapter.getDefaultAdapter();
		/*
		 * verificamos que el equipo tengas Blue tooth
		 */
		if (bAdapter == null) 
		{
			/*
			 * si no tenemos Bluetooth no podemos buscar dispositivos
			 */
			btBusqueda.setEnabled(false);
			/*
			 * mostramos el mensaje correspondiente
			 */			
			txTituloBusqueda.setText(R.string.sinBlueTooth);
			/**
			 * ponemos que este boton es para buscar un operador
			 */
			btBusqueda.setText(R.string.action_buscarOperador);
		}
		/*
		 * verificamos que esté habilitado
		 */
		else if (!bAdapter.isEnabled())
		{
			/**
	         * aquí mostramos el mensaje que informe que no esta activo el Blue tooth
	         */
			txTituloBusqueda.setText(R.string.activarBluetooth);
			/**
			 * ponemos que este boton es para buscar un operador
			 */
			btBusqueda.setText(R.string.action_buscarOperador);
		}
		else
		{
			// The only path that returns true, which lets onCreateView start discovery
			// immediately.
			conectado = true;
		}
		
		return conectado;
	}
	
	
	/**
	 * Registers one receiver for adapter state changes, found devices and the end of discovery; it
	 * is registered on the activity, so onDestroy must unregister it on the same mActivity.
	 */
	private void registrarEventosBluetooth() {
		// Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mActivity.registerReceiver(bReceiver, filter);
		
	}


	@Override
    public void onDestroy() {
        // Closes any open protocol connection and then removes the receiver registered in
        // registrarEventosBluetooth.
        super.onDestroy();
        // Don't forget to unregister the ACTION_FOUND receiver.
        if(protocolo != null)
        	protocolo.Desconectar();
        
        mActivity.unregisterReceiver(bReceiver);
    }
    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
	private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();            
            BluetoothDevice dispositivo;
            
            // al cambiar el estado de la conexion blue tooth
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) 
            {
            	// ERROR is the default when the extra is missing; it matches no case below, so
            	// such a broadcast changes nothing.
            	final int estado = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            	// Only the off and on states are handled; intermediate states such as turning on
            	// or turning off are ignored.
            	switch (estado) {
                case BluetoothAdapter.STATE_OFF:
                	// simepre que detectemos que se apago reiniciamos de la busqueda
                	Log.i(TAG, "onReceive: Apagando");
                	txTituloBusqueda.setText(R.string.activarBluetooth);
                	txSinDispositvos.setVisibility(View.GONE);
                	// pedimos al usuario que active el Blue Tooth
                    AlertDialog.Builder dialogoBlue = new AlertDialog.Builder(
                    		mActivity);    	
                    dialogoBlue.setTitle("Importante");
                    dialogoBlue.setMessage(R.string.no_activo_bluetooth);
                    // The "Encender" button opens the system request to enable Bluetooth; when the
                    // adapter then turns on, the STATE_ON case below starts a new search.
                    dialogoBlue.setPositiveButton("Encender", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogoBlue, int id)
                        {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    				        startActivity(enableBtIntent);
                        }        
                    });
                    dialogoBlue.show();
                	break;

	            case BluetoothAdapter.STATE_ON:
	            	Log.i(TAG, "onReceive: Encendiendo");
	            	// Toggles the search, which starts a new one whenever scaneando is false at
	            	// that moment.
	            	iniciarDetenerDescubrimiento();
            	}
            }
            // con cada disposivo detectado
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) 
            {
                // Get the BluetoothDevice object from the Intent
                dispositivo = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                /*
                 * verifico si es un dispositivo de manejo remoto
                 */
                BluetoothClass tipoDispositivo = dispositivo.getBluetoothClass();
                // Filters on the major device class: for example a device reporting
                // TIPO_OPERADOR_REMOTO or 0 is listed, while a device of any other major class
                // never reaches the list.
                if(tipoDispositivo.getMajorDeviceClass() == TIPO_OPERADOR_REMOTO || tipoDispositivo.getMajorDeviceClass() == 0)
                {
                	ingresarDispositivoEncontrado(dispositivo);
                }
            }
            // cuando finaliza la busqueda de los dispositivos
            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
            	txTituloBusqueda.setText(R.string.tituloBusquedaDispositivos);
            	btBusqueda.setText(R.string.action_buscarOperador);
            	savingAnimation.stop();
            	// An empty list after a finished search shows the "no devices" text.
            	if(arrayDevices == null || arrayDevices.isEmpty())
            	{
            		txSinDispositvos.setVisibility(View.VISIBLE);
            	}
            	       
        		// termina la busqueda
        		scaneando = false;

            }
        }
    };


	/**
	 * @param dispositivo
	 */
	private void ingresarDispositivoEncontrado(BluetoothDevice dispositivo) {
		// Creates the list lazily when a result arrives before onCreateView has created it.
		if(arrayDevices == null )
        	arrayDevices = new ArrayList<BluetoothDevice>();
            
        // verificamos si el dispositivo ya fue agregado
        boolean esta = false;
        // Linear scan by address over all entries; with devices A and B listed, a second report of
        // A sets esta and nothing is added.
        for(BluetoothDevice btDevice:arrayDevices)
        {
        	if(btDevice.getAddress().equals(dispositivo.getAddress()))
        		esta = true;
        }
        /* si no lo esta entonces lo agregamos */
        if(!esta)
        {
        	arrayDevices.add(dispositivo);
        	// The adapter is set again after each addition so the ListView redraws with the new
        	// row; arrayAdapter wraps this same arrayDevices list.
        	lvDispositivos.setAdapter(arrayAdapter);
        }
        String nombreDispositivo;
        String direccionDispositivo;
        // Name and address are used only for the log line below, which is written even when the
        // device was already listed.
        nombreDispositivo = dispositivo.getName();// con esto mostramos el nombre del blue tooth 
    	// buscado
        direccionDispositivo = dispositivo.getAddress();
        String descripcionDispositivo = nombreDispositivo + " [" +direccionDispositivo+ "]";
        Log.v(TAG, "ACTION_FOUND: Dispositivo encontrado: " + descripcionDispositivo);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // A running search is stopped when the fragment pauses; with scaneando true,
	    // iniciarDetenerDescubrimiento takes its stop branch.
	    if(scaneando)
	    {
	    	iniciarDetenerDescubrimiento();
	    }
	}

	/**
	 * Toggles between stopping and starting a search based on scaneando, keeping the title, button
	 * label, animation and "no devices" text in step with it.
	 */
	private void iniciarDetenerDescubrimiento() {
		// por defecto escondemos el mensaje
        txSinDispositvos.setVisibility(View.GONE);
        
		// Stop branch: cancels discovery and restores the idle title, "search" label and stopped
		// animation.
		if(scaneando)
        {
		    scanDevice(false);
		    txTituloBusqueda.setText(R.string.tituloBusquedaDispositivos);
        	btBusqueda.setText(R.string.action_buscarOperador);
        	savingAnimation.stop();
		 }
        else
        {
        	// limpiamos los dispositivos anteriores
        	arrayDevices.clear();
        	// Each new search builds a fresh adapter over the just-cleared list, so rows from the
        	// previous search disappear.
        	arrayAdapter = new
        	BluetoothDeviceArrayAdapter(mActivity.getBaseContext(), android.R.layout.simple_list_item_2, arrayDevices);
            lvDispositivos.setAdapter(arrayAdapter);
            
        	// With the adapter off, only a toast and title are shown; scaneando stays false, so
        	// the next button press tries again.
        	if (!bAdapter.isEnabled())
        	{
        		Toast.makeText(mActivity, R.string.no_activo_bluetooth, Toast.LENGTH_SHORT).show();
            	txTituloBusqueda.setText(R.string.activarBluetooth);
        	}
        	else
        	{
        		
        		// Labels are switched to the searching state before the request, and the animation
        		// starts only if the adapter accepts it.
        		txTituloBusqueda.setText(R.string.tituloBuscarDispositivos);
        		btBusqueda.setText(R.string.action_detenerbusquedaOperador);

        		if(scanDevice(true))        		
        		{
        			savingAnimation.start();

                	txTituloBusqueda.setText(R.string.tituloBuscarDispositivos);
                	btBusqueda.setText(R.string.action_detenerbusquedaOperador);
        		}
        	    else
        	    {
        	    	// Start was rejected, so the controls return to the idle state and a toast
        	    	// reports the error.
        	    	savingAnimation.stop();
        	    	Toast.makeText(mActivity, R.string.errorIniciandoDescubrimiento, Toast.LENGTH_SHORT).show();
			    	txTituloBusqueda.setText(R.string.tituloBusquedaDispositivos);
                	btBusqueda.setText(R.string.action_buscarOperador);
                	// si no ha encontrado ningun equipo mostramos el mensaje
                	if(arrayDevices == null || arrayDevices.isEmpty())
                    {
                		txSinDispositvos.setVisibility(View.VISIBLE);
                    }       
        	    }
        	}
        }
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		// mActivity is assigned before the cast, so it stays set even if the activity does not
		// implement FragmentEmparejado; in that case the error is logged and mCallbacks stays
		// null.
		super.onAttach(activity);
		try {
			mActivity = activity;
			mCallbacks = (FragmentEmparejado) activity;
		} catch (final Exception e) {
			Log.e(TAG,"El Activity debe implementar la interfaz FragmentIterationListener");
		}
	}
	
	/**
	 * Interfaz para notificar al activity
	 *
	 */
	public interface FragmentEmparejado
	{
		/**
		 * Notifica al activity que se emparejó un dispositivo
		 * @param configuracionDispositivo {@link Bundle}
		 */
		public void onEmparejado(Bundle configuracionDispositivo);
	}


	/**
	 * Metodo disparado por el protocolo cuando se debe cambiar la clave
	 * del dispositivo
	 */
	@Override
	public void SolicitarCambioClave(Dispositivo dsp) {
		// Called by the protocol when the device key must be changed: closes the progress dialog
		// and opens the first wizard page, where the new key is typed.
		detenerDialogoProgreso();
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog dialog = crearDialogoConexionClave();
		// The soft keyboard is requested visible and the window resizes for it, so the text field
		// of the page is usable at once; the same setting is applied to every wizard page.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
	}


	/**
	 * cuando no se puede establecer correctamente la conexión
	 */
	@Override
	public void NoConectado(String mensajeError)
	{
		// The protocol's error text replaces the search title and the device list is enabled again
		// so another device can be picked.
		detenerDialogoProgreso();
		txTituloBusqueda.setText(mensajeError);
		lvDispositivos.setEnabled(true);
	}


	/**
	 * Llamada al terminar de almacenar el nuevo dispositivo
	 */
	@Override
	public void NuevoDispositivo(boolean salvadoCorrecto, String mensajeError) {
		/**
		 * desconectamos primero
		 */
		protocolo.Desconectar();
		// The protocol is disconnected just above before the progress dialog closes; a failure
		// only shows the error as a toast.
		detenerDialogoProgreso();
		
		if(!salvadoCorrecto)
		{
			Toast.makeText(mActivity.getApplicationContext(),
				mensajeError,
				Toast.LENGTH_SHORT).show();
		}
		else
		{
			// On success the title and a long toast report the pairing, and the activity is
			// notified with a null Bundle.
			txTituloBusqueda.setText(getString(R.string.emparejadoDispositivo));
			lvDispositivos.setEnabled(true);
			Toast.makeText(mActivity.getApplicationContext(),
					getString(R.string.emparejadoDispositivo),
					Toast.LENGTH_LONG).show();
			//notificamos al mainActivity
			mCallbacks.onEmparejado(null);
		}		
	}


	@Override
	public void Emparejado(Dispositivo dsp) {
		// Enters the wizard at the description page with an empty key, so that page shows no
		// "previous" button.
		detenerDialogoProgreso();
		AlertDialog dialog = crearDialogoAjustePagina3("");
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();		
		
	}


	/**
	 * Creates and shows an indeterminate progress dialog only when none is open, so a second call,
	 * such as onPreExecute after conectarDispositivo, reuses the existing one.
	 */
	private synchronized void iniciarDialogoProgueso()
    {
		if(progressDialog == null)
			progressDialog = ProgressDialog.show(mActivity, "", 
    			"Espere por favor ...", true);
    }
    
    /**
     * Dismisses and clears the dialog so the next iniciarDialogoProgueso creates a new one;
     * calling it with no dialog open does nothing.
     */
    private synchronized void detenerDialogoProgreso()
    {
    	if(progressDialog != null)
    	{
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
        
    /**
     * Last wizard page: lists four vehicle types; choosing one stores it on the device, closes
     * this page and saves the configuration in the background with the confirmed key.
     */
    public AlertDialog crearDialogoAjustePagina6(final String clave)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final String claveIngresada = clave;

        // 2. Set the layout to the view we inflate from an XML file
        View dialogView = mActivity.getLayoutInflater()
        		.inflate(R.layout.config_pagina6, null);
        
        // armo el listview
        ListView listaLogos = (ListView)dialogView.findViewById(R.id.listtipo);
        listaLogos.requestFocus();
        
        ArrayList<Imagenes> listaImagenes = new ArrayList<Imagenes>();
        
        Imagenes moto2 = new Imagenes(R.drawable.moto2t, "Moto 2T", "");
        listaImagenes.add(moto2);
        
        Imagenes moto4 = new Imagenes(R.drawable.moto4t, "Moto 4T", "");
        listaImagenes.add(moto4);
        
        Imagenes carro = new Imagenes(R.drawable.automovil, "Automóvil", "");
        listaImagenes.add(carro);
        
        Imagenes taxi = new Imagenes(R.drawable.taxi, "Taxi", "");
        listaImagenes.add(taxi);
        
        ArrayAdapter imagenesadapter = new ImagenesArrayAdapter(mActivity, android.R.layout.simple_list_item_2, listaImagenes);
        listaLogos.setAdapter(imagenesadapter);
        listaLogos.setOnItemClickListener( new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView adapter, View view, int position, long arg){
            	// asignamos al logo el definido
            	protocolo.getBdDevice().setTipoAccion(Dispositivo.TipoAccion.values()[position]);
            	protocolo.getBdDevice().setEstado(true);
        		// dialogLogo refers to this page here, because the page that opened it stored it
        		// in dialogLogo before showing it.
        		dialogLogo.dismiss();
        		
        		emparejarDispositivo tarea = new emparejarDispositivo();
        		String[] parametros = {claveIngresada};
        		// The key typed in the first pages is passed as the task's single parameter.
        		tarea.execute(parametros);
            }
        });
        builder.setView(dialogView)
        // Add action buttons
               .setNeutralButton(R.string.anterior, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   // Going back rebuilds page 5 from scratch, so the plate field starts empty
                	   // again.
                	   dialogLogo = crearDialogoAjustePagina5(claveIngresada);
                   	    
               			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
               					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    	dialogLogo.show();	   
                   }
               })
               
               .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Cancel closes the protocol connection and ends the wizard.
                	   protocolo.Desconectar();
                   }
               });
        
        return builder.create();
    }
    
    
    /**
     * Plate page: the field starts empty; Next stores the plate and the restriction checkbox on
     * the device and opens page 6, while Previous returns to page 4 without storing anything.
     */
    public AlertDialog crearDialogoAjustePagina5(final String clave)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        final String claveIngresada = clave;

        // 2. Chain together various setter methods to set the dialog characteristics
        View dialogView = inflater.inflate(R.layout.config_pagina5, null);
        final EditText tagText = (EditText)dialogView.findViewById(R.id.editplaca);
        final CheckBox chequeo = (CheckBox)dialogView.findViewById(R.id.cbPicoPlaca);
        String palabra = "";
        
        tagText.setText(palabra);
		tagText.requestFocus();

        builder.setView(dialogView)
        // Add action buttons
               .setNeutralButton(R.string.anterior, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   dialogLogo = crearDialogoAjustePagina4(claveIngresada);
                   	    
               			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
               					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    	dialogLogo.show();	   
                   }
               })
               .setPositiveButton(R.string.siguiente, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	    // Both values are written to the device only when Next is pressed.
                	    protocolo.getBdDevice().setNotificarResticcionPlaca(chequeo.isChecked());
                	    String texto = tagText.getText().toString();
         			    protocolo.getBdDevice().setPlaca(texto);
                	    dialogLogo = crearDialogoAjustePagina6(claveIngresada);
                   	    
               			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
               					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    	dialogLogo.show();	 
                   }
               })
               .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   protocolo.Desconectar();
                   }
               });
        
        return builder.create();
    }

    
    /**
     * SMS key page: prefilled with the device's current SMS key, with a counter based on
     * BT_LONGITUD_CLAVE_SMS; Next stores the text and opens page 5, while Previous returns to page
     * 3 without storing.
     */
    public AlertDialog crearDialogoAjustePagina4(final String clave)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        final String claveIngresada = clave;
        
        // 2. Chain together various setter methods to set the dialog characteristics
        View dialogView = inflater.inflate(R.layout.config_pagina4, null);
        final EditText tagText = (EditText)dialogView.findViewById(R.id.editNombre);
        final TextView tvCaracteres = (TextView)dialogView.findViewById(R.id.txCaracteres);
        String palabra = protocolo.getBdDevice().getClavesms();
        
        tagText.setText(palabra);
        // The counter is set once for the prefilled text and then refreshed on each edit by
        // onTextChanged below.
        tvCaracteres.setText(caracteresDisponibles(ProtocoloBlueKey.BT_LONGITUD_CLAVE_SMS,tagText));
        tagText.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void afterTextChanged(Editable s) 
    		{			
    			
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) 
    		{

    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) 
    		{
    			tvCaracteres.setText(caracteresDisponibles(ProtocoloBlueKey.BT_LONGITUD_CLAVE_SMS,tagText));
    		}
    	});
        
        tagText.selectAll();
        tagText.requestFocus();

        builder.setView(dialogView)
        // Add action buttons
               .setNeutralButton(R.string.anterior, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   dialogLogo = crearDialogoAjustePagina3(claveIngresada);
                   	    
               			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
               					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    	dialogLogo.show();	   
                   }
               })
               .setPositiveButton(R.string.siguiente, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	    String texto = tagText.getText().toString();
                	    // The SMS key is stored as typed; no length check is made here, and the
                	    // counter only informs the user.
                	    protocolo.getBdDevice().setClavesms(texto);
                	    dialogLogo = crearDialogoAjustePagina5(claveIngresada);
                   	    
               			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
               					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    	dialogLogo.show();	 
                   }
               })
               .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   protocolo.Desconectar();
                   }
               });
        
        return builder.create();
    }
    
    /**
     * Description page: prefilled from the device and counted against BT_LONGITUD_MAXIMA; an empty
     * clave means the wizard was entered from Emparejado, so no "previous" button to the key pages
     * is added.
     */
    public AlertDialog crearDialogoAjustePagina3(final String clave)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        final String claveIngresada = clave;
        
        // 2. Chain together various setter methods to set the dialog characteristics
        View dialogView = inflater.inflate(R.layout.config_pagina3, null);
        final EditText tagText = (EditText)dialogView.findViewById(R.id.editNombre);
        final TextView tvCaracteres = (TextView)dialogView.findViewById(R.id.txCaracteres);
        
        tagText.setText(protocolo.getBdDevice().getDescripcion());
        tvCaracteres.setText(caracteresDisponibles(ProtocoloBlueKey.BT_LONGITUD_MAXIMA,tagText));
        tagText.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void afterTextChanged(Editable s) 
    		{			
    			
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) 
    		{

    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) 
    		{
    			tvCaracteres.setText(caracteresDisponibles(ProtocoloBlueKey.BT_LONGITUD_MAXIMA,tagText));
    		}
    	});
        
        tagText.selectAll();
        tagText.requestFocus();
        
        DialogInterface.OnClickListener prev = null;
        // The listener and the button are created only when a key exists to return to the
        // confirmation page with.
        if(!clave.isEmpty())
        	prev = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
             	   dialogLogo = crearDialogoConfirmaClave(claveIngresada);
                	    
            			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                 	dialogLogo.show();	   
                }
            };

        if(!clave.isEmpty())
        	builder.setView(dialogView)
 	               .setNeutralButton(R.string.anterior,prev);
         
 	        builder.setView(dialogView)
 	               .setPositiveButton(R.string.siguiente, new DialogInterface.OnClickListener() {
 	                   public void onClick(DialogInterface dialog, int id) {
 	                	    String texto = tagText.getText().toString();
             	    
             	    // An empty description aborts pairing: the protocol is disconnected, its MAC
             	    // and the adapter go to BluetoothService.Eliminar, and an error dialog is
             	    // shown.
             	    if(texto.length() < 1)
             	    {
            	    	protocolo.Desconectar();
            	    	BluetoothService.Eliminar(protocolo.getMac(), bAdapter);
            	    	
            	    	ErrorCambioContrasena(getString(R.string.error_cambiarnombre));
             	    }
             	    else
             	    {
             		    // A non-empty description is stored and the wizard moves on to the SMS key
             		    // page.
             		    protocolo.getBdDevice().setDescripcion(texto);
             	   
 	                	    dialogLogo = crearDialogoAjustePagina4(claveIngresada);
 	                   	    
 		           			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
 		           					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
 	                    	dialogLogo.show();
             	    }
 	                   }
 	               })
 	               .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
 	                   public void onClick(DialogInterface dialog, int id) {
 	                	   protocolo.Desconectar();
 	                   }
 	               });
        
        return builder.create();
    }
    
    /**
     * Confirmation page: the key must be retyped; Previous returns to a blank first page, so the
     * key has to be entered again from the start.
     */
    public AlertDialog crearDialogoConfirmaClave(final String clave)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // 2. Chain together various setter methods to set the dialog characteristics
        View dialogView = inflater.inflate(R.layout.config_pagina2, null);
        final EditText tagText = (EditText)dialogView.findViewById(R.id.editNombre);
        final String claveIngresada = clave;
        
        tagText.requestFocus();
              
        builder.setView(dialogView)
        // Add action buttons
               .setNeutralButton(R.string.anterior, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   dialogLogo = crearDialogoConexionClave();
                	    
               			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
               					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    	dialogLogo.show();	   
                   }
               })
               .setPositiveButton(R.string.siguiente, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	    String texto = tagText.getText().toString();
                	    
                	    // Exact, case-sensitive comparison: "abcd" typed after "abcd" continues,
                	    // "abce" aborts the pairing the same way as an empty description.
                	    if(! claveIngresada.equals(texto))
                	    {
                	    	protocolo.Desconectar();
                	    	BluetoothService.Eliminar(protocolo.getMac(), bAdapter);
                	    	
                	    	ErrorCambioContrasena(getString(R.string.textocambiopwsnoexitoso));
                	    }
                	    else
                	    {
	                	    // On a match, the confirmed key travels to page 3 and from there
	                	    // through every later page to the background save.
	                	    dialogLogo = crearDialogoAjustePagina3(texto);
	                   	    
	           			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
	           					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	                    	dialogLogo.show();
                	    }
                   }
               })
               .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   protocolo.Desconectar();
                   }
               });
        
        return builder.create();
    }
    
    
    /**
     * Crea un nuevo cuadro de diálogo
     * @return
     */
    public AlertDialog crearDialogoConexionClave()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // 2. Chain together various setter methods to set the dialog characteristics
        View dialogView = inflater.inflate(R.layout.config_pagina1, null);
        final EditText tagText = (EditText)dialogView.findViewById(R.id.editNombre);    	
        final TextView tvCaracteres = (TextView)dialogView.findViewById(R.id.txCaracteres);
        
        // Shows the counter for the empty field before any typing; it is refreshed on each change
        // below.
        tvCaracteres.setText(caracteresDisponibles(ProtocoloBlueKey.BT_LONGITUD_MAXIMA,tagText));
        tagText.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void afterTextChanged(Editable s) 
    		{			
    			
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) 
    		{

    		}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) 
    		{
    			tvCaracteres.setText(caracteresDisponibles(ProtocoloBlueKey.BT_LONGITUD_MAXIMA,tagText));
    		}
    	});
        
        
        tagText.requestFocus();

        builder.setView(dialogView)
        // Add action buttons
               .setNeutralButton(R.string.siguiente, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	    String texto = tagText.getText().toString();
                	  	
                	    // Keys shorter than 4 characters and the exact text BT_CLAVE_NOVALIDA are rejected.
                	    // Both end the pairing the same way a failed confirmation does.
                	    if(texto.length() < 4)
                	    {
                	    	protocolo.Desconectar();
                	    	BluetoothService.Eliminar(protocolo.getMac(), bAdapter);
                	    	
                	    	ErrorCambioContrasena(getString(R.string.textoclavevacia));
                	    }
                	    else if(texto.equals(ProtocoloBlueKey.BT_CLAVE_NOVALIDA))
                	    {
                	    	protocolo.Desconectar();
                	    	BluetoothService.Eliminar(protocolo.getMac(), bAdapter);
                	    	
                	    	ErrorCambioContrasena(getString(R.string.textopwsnovalido));
                	    }
                	    else
                	    {
	                	    // A key that passes both checks is handed to the confirmation page,
	                	    // which compares it with the retyped text.
	                	    dialogLogo = crearDialogoConfirmaClave(texto);
	                	    
	           			dialogLogo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
	           					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	                    	dialogLogo.show();
                	    }
                   }
               })
               .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   //AQUI debo desconectarme del dialogo de cambio de clave
                	   protocolo.Desconectar();
                   }
               });
        
        return builder.create();
    }
    
    
	/**
	 * Returns the label followed by the remaining count and the limit; with a limit of 16 and 5
	 * typed characters the count is 11, and with 20 typed characters it is clamped to 0.
	 */
	public String caracteresDisponibles(long longitud, EditText campo)
	{
		long numCaracteres = longitud - campo.getText().length();
		if(numCaracteres <= 0)
			numCaracteres = 0;
		return getString(R.string.limiteCaracteres) + " " 
			+ String.valueOf(numCaracteres) + " de " + String.valueOf(longitud);
	}
	
    /**
     * Shows the failed-settings dialog with the given message; its OK button disconnects the
     * protocol again when one exists.
     */
    public void ErrorCambioContrasena(String mensaje)
    {
    	AlertDialog.Builder dialogo1 = new android.app.AlertDialog.Builder(mActivity);
        dialogo1.setTitle(R.string.noexitososetting);
        dialogo1.setMessage(mensaje);
        dialogo1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            	if(protocolo != null)
            		protocolo.Desconectar();
            }
        });
        dialogo1.show();
    }
	
	/**
	 * Encapsula todo la configuración del producto para salvar la informacion
	 */
	private class emparejarDispositivo extends 
		AsyncTask<String, Void, Boolean> {
		Dispositivo dspParametro = null;
		String mensajeError = "";
		/**
		 * Filled on the main thread in onPreExecute, before doInBackground runs.
		 */
		boolean coneccionInternet;
		
		@Override
		protected void onPreExecute() {
			// Reuses the progress dialog if one is already open, otherwise opens a new one.
			iniciarDialogoProgueso();
			
			coneccionInternet = ClienteHttp.VerificaConexion(mActivity.getApplicationContext());
		}

		@Override
		protected Boolean doInBackground(String... comando) {
			boolean respServer = true;
			
			// comando holds the single key passed by page 6, so only index 0 is read.
			String clave = comando[0];
			
			// The initial configuration is saved off the main thread; the returned value is always
			// true whatever this call does.
			protocolo.SalvarConfiguracionInicial(clave);
			
			return respServer;
		}

		@Override
		protected void onPostExecute(Boolean respServer) {
		}
	}
}
