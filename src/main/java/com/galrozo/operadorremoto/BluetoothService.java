/*
 * Manages one Bluetooth RFCOMM client link at a time. solicitarConexion starts a HiloCliente
 * thread that either connects or takes an already connected socket, opens the streams, optionally
 * runs a discovery handshake, and then idles until it is cancelled. Every state change goes
 * through setEstado, which posts MSG_CAMBIO_ESTADO to the UI Handler. The stored estado gates
 * EnviarMensaje, EnviarMensajesinOK and RecibirMensaje, so they touch the thread's streams only
 * while ESTADO_CONECTADO. Replies are text frames ended by '@' and are read by
 * recibirTextoFormatiado. The static helpers act on bonded devices through hidden methods called
 * by reflection.
 */
package com.galrozo.operadorremoto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.galrozo.operadorremoto.servicio.ProtocoloBlueKey;
import com.galrozo.utils.Tempo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BluetoothService {
	private static final String TAG = "BluetoothService";
	/**
	 * This is a compile-time true, so debug() always logs.
	 */
	private static final boolean DEBUG_MODE=true;

	public static final int ESTADO_NINGUNO = 0; // sin conexion
	public static final int ESTADO_CONECTADO = 1; // conectado ok
	public static final int ESTADO_REALIZANDO_CONEXION = 2; // iniciando conexion
	public static final int ESTADO_ATENDIENDO_PETICIONES = 3; // solicitar info del dispositivo Bluetooth
	/**
	 * setEstado posts these codes as arg1 of MSG_CAMBIO_ESTADO. EMPAREJAMIENTO_RELIZADO and
	 * CAMBIAR_CLAVE also serve as the what of nuevoDispositivo's messages, whose obj is the
	 * 'type;version' bytes and whose arg1 is their length.
	 */
	public static final int EMPAREJAMIENTO_RELIZADO = 4; // dispositivo emparejado (envia los datos al handler)
	public static final int NO_CONECTADO = 5; // no se pudo conectar	
	public static final int ERROR_TIPO_DISPOSITIVO = 6; // el dispositivo emparejado no es del tipo esperado
	public static final int CONEXION_CERRADA = 7;
	public static final int CAMBIAR_CLAVE = 8;
	
	// Tipos de mensajes enviados desde el Handler de Threads
    public static final int MSG_CAMBIO_ESTADO = 10;
    public static final int MSG_LEER = 11;
	
	private final BluetoothAdapter bAdapter;
    private final Handler handler; 
    /**
     * Only one client thread is kept: each solicitarConexion replaces it, and finalizarServicio
     * sets it back to null.
     */
    private HiloCliente hiloCliente=null;
	/**
	 * This field is read and written only inside synchronized methods or blocks of this service.
	 */
	private int estado;
	
	/**
	 * The HiloCliente send methods clear this at the start of each send, then set 'E001' when the
	 * write throws an IOException and 'E002' on any other failure.
	 */
	String mensajeDeError="";
	
	public BluetoothService(Handler handler,BluetoothAdapter bAdapter) {
		this.handler=handler; 
		this.bAdapter=bAdapter;
		estado = ESTADO_NINGUNO;
	}
	
	public String getMensajeDeError(){
		return mensajeDeError;
	}
	
	/**
	 * Returns null when no client thread exists.
	 */
	public synchronized BluetoothDevice getDispositivoBluetooth(){
		BluetoothDevice bDispositivo=null;
		if (hiloCliente!=null)
			bDispositivo=hiloCliente.getBtCliente();
		return bDispositivo;
	}
	
	/**
     * Establecer el estado de conexion actual
     * @param estado  Estado de conexion actual
     */
    private synchronized void setEstado(int estado) {
        // Envar el estado actual al UI activity
        handler.obtainMessage(BluetoothService.MSG_CAMBIO_ESTADO, estado, -1).sendToTarget();
        // The Handler has already received the transient code. EMPAREJAMIENTO_RELIZADO and
        // ERROR_TIPO_DISPOSITIVO are stored as ESTADO_NINGUNO, so getEstado never reports them and
        // sends stay refused.
        if (estado==EMPAREJAMIENTO_RELIZADO||estado==ERROR_TIPO_DISPOSITIVO)
        	estado=ESTADO_NINGUNO;
        this.estado = estado;
    }
    
    /** Obtener el estado de conexion actual **/
    public synchronized int getEstado() {
        return estado;
    }
	
    /**
     * This does not take the service lock and posts no state itself. Once the thread's idle loop
     * sees the cancel, its run() posts ESTADO_NINGUNO.
     */
    public void finalizarServicio() {
    	if (hiloCliente != null)
            hiloCliente.cancelarConexion();
        hiloCliente = null;
    }
    
	/**
	 * For a socket that is already connected. Any previous thread is cancelled whatever the state,
	 * and the new thread skips connect() because its conectado flag is set.
	 */
	public synchronized void solicitarConexion(BluetoothSocket BtSocket,
			BluetoothDevice btDispositivo) { 
		if (hiloCliente != null) hiloCliente.cancelarConexion();
		hiloCliente = new HiloCliente(BtSocket,btDispositivo);	
		hiloCliente.soloDescubrir=false;
		hiloCliente.start();
		// The thread is started before this call, but its own setEstado calls need the same
		// service lock, so ESTADO_REALIZANDO_CONEXION is always posted before anything run()
		// reports.
		setEstado(ESTADO_REALIZANDO_CONEXION);
    	
	}

	/**
	 * The old thread is cancelled only while connecting or connected; in any other state it is
	 * simply replaced.
	 */
	public synchronized void solicitarConexion(BluetoothDevice btDispositivo,boolean solodescubrir) { 
		debug("solicitarConexion()","Iniciando metodo");
		// A thread that is still connecting, or connected, is cancelled before the new one replaces it.
		if (estado == ESTADO_REALIZANDO_CONEXION || estado == ESTADO_CONECTADO) {
            if (hiloCliente != null) {hiloCliente.cancelarConexion(); hiloCliente = null;}
    	}
    	
    	// The constructor only builds the socket; connect() happens inside run().
    	hiloCliente = new HiloCliente(btDispositivo);	
		// When true, run() performs the nuevoDispositivo handshake instead of going straight to
		// ESTADO_CONECTADO.
		hiloCliente.soloDescubrir=solodescubrir;
		hiloCliente.start();
    	setEstado(ESTADO_REALIZANDO_CONEXION);
	}

	/**
	 * Sends, then waits for an 'OK' frame while holding the service lock. setEstado from the
	 * client thread and getEstado therefore block for the whole reply wait, which is at least 1500
	 * ms when no reply comes.
	 */
	public boolean EnviarMensaje(String comando){
		synchronized (this) {
			boolean resultado=true;
			if (estado != ESTADO_CONECTADO) 
				resultado=false;
	        else if (hiloCliente==null)
	        	resultado=false;
	        else
	        	resultado=hiloCliente.EnviarComando(comando);
		 
			return resultado;
	    }
	}
	/**
	 * Uses the same gating as EnviarMensaje, but only writes the bytes and reads no reply.
	 */
	public boolean EnviarMensajesinOK(String comando){
		synchronized (this) {
			boolean resultado=true;
			if (estado != ESTADO_CONECTADO) 
				resultado=false;
	        else if (hiloCliente==null)
	        	resultado=false;
	        else
	        	resultado=hiloCliente.EnviarComandosinOK(comando);
		 
			return resultado;
	    }
	}

	/**
	 * Returns an empty string when not connected, when no frame arrives in time, or when no '@'
	 * terminator is seen.
	 */
	public String RecibirMensaje(){
		synchronized (this) {
			String comando="";
			if (estado != ESTADO_CONECTADO) 
				comando="";
	        else if (hiloCliente==null)
	        	comando="";
	        else 	
	        	comando=hiloCliente.RecibirComando();
			 
			return comando;
	    }
	}

	/**
	 * Reads one reply frame. Each byte is cast straight to char, with no charset decoding, until
	 * '@', which is dropped; for example, the bytes 'O','K','@' give "OK".
	 */
	public String recibirTextoFormatiado(InputStream inputStrem){
		String mensajeBT="";
		// Idle time is counted in 1 ms sleeps, and only while no byte is available, so the limit
		// is 1500 empty polls. Thread.sleep may oversleep, which makes the real wait longer.
		int tiempoEsperaPalabra=1;
		int tiempoMaximodeEspera=1500;
		int tiempoAcumulado=0;
		boolean palabraCompletada=false;
		Tempo runner=null;
		// A Tempo runner on its own thread receives the current client socket and is told
		// setSocketConnected once the reading loop ends.
		if (hiloCliente!=null)
		{
			runner=new Tempo(hiloCliente.getSocket());
			Thread cuentaTiempo=new Thread(runner);
			cuentaTiempo.start(); 
		}
		try{
			
			do{
				
				if (inputStrem.available()>0)
				{
					byte datoByte=(byte) inputStrem.read();
			        char datoChar=(char)datoByte;
			        if (datoChar=='@')
			        {
			        	palabraCompletada=true;
			        	break;
			        }
			        else
			        	mensajeBT=mensajeBT+datoChar;
				}else
				{
					Thread.sleep(tiempoEsperaPalabra);
					tiempoAcumulado=tiempoAcumulado+tiempoEsperaPalabra;
				}
			
			}while (tiempoAcumulado<tiempoMaximodeEspera);
			
			if (runner!=null)
				runner.setSocketConnected();
			
			// On a timeout, the partial text is discarded and "" is returned.
			if (!palabraCompletada){
				Log.w(TAG, "Espero demaciado:[" + mensajeBT+"]");
				mensajeBT="";
			}
		}catch (Exception ex){
			// An exception skips the timeout reset above, so whatever was read before it is
			// returned, trimmed.
			Log.e(TAG, "recibirTextoFormatiado", ex);
		}			
		return mensajeBT.trim();
	}
    
	/**
     * Thread que maneja la conexion con un servidor
     **/
    public class HiloCliente extends Thread {
		// clase = HiloCliente (Cliente = Maquina Android)
		private boolean soloDescubrir=false;
						
		/**
		 * Volatile because run() polls it on the client thread while cancelarHilo clears it from
		 * other threads. It starts true, so a plain connection stays open until cancelled.
		 */
		private volatile boolean mantenerconexion=true;
		private InputStream inputStream=null;
		private OutputStream outputStream=null;
		/**
		 * True only for a socket handed in already connected, in which case run() skips connect().
		 */
		private boolean conectado=false;
		/**
		 * Poll interval in ms of the idle loop that keeps the thread alive.
		 */
		private final long TIEMPO_ESPERA = 500L;		
        // Socket Bluetooth
		private BluetoothSocket socket;
        // Dispositivo Bluetooth

		private final BluetoothDevice dispositivo;
        
        
		/* CONSTRUCTORES */
		/** Constructor a partir del dispositivo bluetooth cliente **/
		public HiloCliente(BluetoothDevice dispositivo) {
			debug("HiloCliente.new()","Iniciando metodo");
			this.dispositivo = dispositivo;
			
			// Method 1 builds the socket by service UUID. The result is null if creation failed,
			// which run() checks.
			this.socket=crearSocketConexion(1);
			
		}

		/** Constructor a partir de un socket bluetooth cliente **/
		public HiloCliente(BluetoothSocket socket, BluetoothDevice dispositivo) {
			
			// el socket ya esta conectado, no hace falta conectarlo
			
			this.socket = socket;
			this.dispositivo = dispositivo;
			this.conectado=true;
		}
		
		public BluetoothDevice getBtCliente(){
			return dispositivo;
		}
		
		/**
		 * metodo 1 asks for an RFCOMM socket by service UUID; metodo 2 calls the hidden
		 * createRfcommSocket(int) by reflection on channel 1. Any other value, or any failure,
		 * yields null and is logged.
		 */
		private BluetoothSocket crearSocketConexion(int metodo)
		{
			BluetoothSocket tmpSocketConexion=null;
			try{
				if (metodo==1) //le especificamos el uuid al puerto
				{
					tmpSocketConexion = dispositivo.createRfcommSocketToServiceRecord(
							UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

				}
				
				else if (metodo==2)
				{
					Class<?>[] paramTypes = new Class<?>[1];
					paramTypes[0] = int.class;
					Method m = dispositivo.getClass().getMethod(
							"createRfcommSocket", paramTypes);
					Object[] params = new Object[1];
					params[0] = 1;
					
					tmpSocketConexion = (BluetoothSocket) m.invoke(dispositivo, params);
				}
				
			}catch(Exception ex)
			{
				Log.e(TAG, "HiloCliente.HiloCliente()" + ": Error al abrir el socket",
						ex);
			}
			return tmpSocketConexion;
		}

		/** Llamada cuando el hilo es arrancado **/
		public void run() {
			boolean socketOK=false;
			
			debug("HiloCliente.run()","Iniciando metodo");
			
			setName("HiloCliente");
			
			/* Detener la busqueda de dispositivos antes de conectar:
			 * la busqueda en curso ralentiza la conexion */
			
			if (bAdapter.isDiscovering())
				bAdapter.cancelDiscovery();
			
			/* Hacer una conexion con el objeto BluetoothSocket paraque llegue una conexion
			 * con un BluetoothDevice. Esta llamada de metodo bloqueara,
			 * hasta que se establezca la conexion o hasta que sea capturada una excepcion */
			boolean conexionestablecida=false;
			if (!conectado)
			{
				Log.w(TAG, "Conectando(1)...");
				try {
					// null when the socket could not be created, e.g. with Bluetooth off
					if (socket == null)
						throw new IOException("socket no creado");
					socket.connect();
					socketOK=true;
				} catch (IOException ex) {
					Log.e(TAG, "HiloCliente.run()"
							+ ": socket.connect() 1: Error realizando la conexion", ex);
					// The reflective retry on a fresh socket runs only when the first error
					// message does not contain "JSR82". For example, a null socket raises 'socket
					// no creado', which qualifies, so method 2 is tried.
					if (ex.getMessage().indexOf("JSR82") == -1) {
						try {
							Log.w(TAG, "Conectando(2) ...");
							// The first socket may be null here, as in the example above.
							if (socket != null)
								socket.close();
							socket=crearSocketConexion(2);	
							socket.connect();
							socketOK=true;
						} catch (Exception ex2) {
							Log.e(TAG, "HiloCliente.run()"
									+ ": socket.connect(): Error realizando la conexion",
									ex2);
						}
					}
				}
				if (socketOK) {
					// Pauses one second after a fresh connect, before the streams are opened.
					SystemClock.sleep(1000);
					Log.w(TAG, "Conectado");
				} 
			}else 
				socketOK=conectado;

			try {
				/* Conectado o no, siempre tenemos que hacer esta peticion para
				 * determinar asi podremos seguir o no */
				if (socketOK) {
					// The send and receive methods use these streams, so they need run() to have
					// reached this point.
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					conexionestablecida=true;
					Log.w(TAG, "conexionestablecida");

				} else {
					setEstado(NO_CONECTADO);
				}
			} catch (IOException ex) {
				Log.e(TAG, "HiloCliente.run()"
						+ ": socket.getInputStream(): Error abriendo los tuneles de conexion",
						ex);
				try {
					if (socket.isConnected()) socket.close();
				} catch (IOException e) {
					Log.e(TAG, "HiloCliente.run()" + ": Error cerrando el socket", e);
				}
				setEstado(NO_CONECTADO);
			}	
				
				
			if (conexionestablecida)
			{
				// In discovery mode the handshake result decides. 0 posts ERROR_TIPO_DISPOSITIVO
				// then CONEXION_CERRADA and ends the link. 1 keeps the link. 2 ends it without
				// ever posting ESTADO_CONECTADO.
				if (soloDescubrir)
				{
					int resultado=nuevoDispositivo();
					switch(resultado)
					{
						case 0: // no es un dispositivo valido
							setEstado(ERROR_TIPO_DISPOSITIVO);
							mantenerconexion=false;	
							setEstado(CONEXION_CERRADA);
						break;
						case 1:
							//continuo
							mantenerconexion=true;
						break;
						case 2:
							mantenerconexion=false;
						break;
					}
				}
				if (mantenerconexion)
				{
					setEstado(ESTADO_CONECTADO); 
				}
				// Keeps the thread alive while connected. Once cancelarConexion clears the flag,
				// the loop ends within about one TIEMPO_ESPERA.
				while (mantenerconexion) {
					try {
						sleep(TIEMPO_ESPERA);
					} catch (Exception ex) {
					}
				}
				// Reached in every established case, including discovery results 0 and 2, so the
				// state ends as ESTADO_NINGUNO and the streams and socket are closed.
				setEstado(ESTADO_NINGUNO);
				cancelarConexion();
			}
		}	
		
		/**
		 * Runs the discovery exchange in order: device type, version, then GET_CLAVESMS. Each
		 * command expects an 'OK' frame followed by a data frame, and any failed send or empty
		 * frame returns 0.
		 */
		private int nuevoDispositivo(){
			
			int resultado=0;
			try{
				String mensajeenviar="";
				String strParametro="";
				if (EnviarComando(ProtocoloBlueKey.BLUE_TIPO_DISPOSITIVO)){
					String strTipoDispositivo=recibirTextoFormatiado (inputStream);
					if (strTipoDispositivo.length()!=0){
						if (EnviarComando(ProtocoloBlueKey.BLUE_VERSION)){
							
							String strVersion=recibirTextoFormatiado (inputStream);
							if (strVersion.length()!=0){	
								if (EnviarComando(ProtocoloBlueKey.GET_CLAVESMS)){
									String strFecha=recibirTextoFormatiado (inputStream);
									if (strFecha.length()!=0){
										strParametro=ProtocoloBlueKey.getParametroComando(ProtocoloBlueKey.CLAVESMS, strFecha);
										// If the first BT_LONGITUD_CLAVE_SMS characters of the
										// CLAVESMS parameter equal CAMBIO_CLAVE, the Handler gets
										// CAMBIAR_CLAVE and the link stays. Otherwise the local
										// adapter address is sent with REGISTRO_MAC, the Handler
										// gets EMPAREJAMIENTO_RELIZADO, and the link is closed.
										if ((strParametro.length()>=ProtocoloBlueKey.BT_LONGITUD_CLAVE_SMS)&&(strParametro.substring(0,ProtocoloBlueKey.BT_LONGITUD_CLAVE_SMS).equals(ProtocoloBlueKey.CAMBIO_CLAVE)))
										{
											// no tiene Fecha
											mensajeenviar=strTipoDispositivo+";"+strVersion;
											byte[] buffer=mensajeenviar.getBytes();
											int numBytes=mensajeenviar.getBytes().length;
											handler.obtainMessage(CAMBIAR_CLAVE, numBytes,-1, buffer)
							                .sendToTarget();
											resultado=1; //se mantiene la conexion
										}else 
										{
											// envianos la mac en formato BTHC
											String strComando = ProtocoloBlueKey.REGISTRO_MAC + " "
													+ ProtocoloBlueKey.MacToFormatoBTHC(bAdapter.getAddress());	
											this.EnviarComando(strComando);
											
											mensajeenviar=strTipoDispositivo+";"+strVersion;
											byte[] buffer=mensajeenviar.getBytes();
											int numBytes=mensajeenviar.getBytes().length;
											
											handler.obtainMessage(EMPAREJAMIENTO_RELIZADO, numBytes,-1, buffer)
							                .sendToTarget();
											
											resultado=2; //se debe cerrar el modulo
										}
									}
								}
							}
						}
					}
				}
			}catch(Exception ex){
				Log.e(TAG, "nuevoDispositivo", ex);
			}			
			return resultado;
		}
		
		
		/**
		 * Reads one frame without sending anything first.
		 */
		public String RecibirComando()
		{
			 String strMensaje="";
			try{
				strMensaje=recibirTextoFormatiado (inputStream);
			}catch(Exception ex){
				Log.e(TAG, "RecibirComando", ex);
			}			
			return strMensaje;
		}
		
		/**
		 * Writes the command bytes in the platform default charset and returns at once, without
		 * reading a reply.
		 */
		public boolean EnviarComandosinOK(String comando){
			
			mensajeDeError="";
			
			Tempo runner=null;
			// hiloCliente here is the service's field, the current client thread, so its socket
			// goes to the runner.
			if (hiloCliente!=null)
			{
				runner=new Tempo(hiloCliente.getSocket());
				Thread cuentaTiempo=new Thread(runner);
				cuentaTiempo.start(); 
			}
		
			try {
				byte[] buffer = comando.getBytes();

				outputStream.write(buffer);
				outputStream.flush();	

			} catch (IOException ex) {
				mensajeDeError="E001";
				Log.e(TAG, "enviarComando-IOException", ex);
				return false;
			} catch (Exception ex) {
				mensajeDeError="E002";
				Log.e(TAG, "enviarComando-Exception", ex);
				return false;
			}
			if (runner!=null)
				runner.setSocketConnected();
			return true;
		}

		
		/**
		 * Writes the command, then reads one reply frame and returns true only if it trims to
		 * "OK". A timeout or any other reply gives false, with mensajeDeError left empty.
		 */
		public boolean EnviarComando(String comando) {
			mensajeDeError="";
			boolean okEnviado=false;
			
			Tempo runner=null;
			if (hiloCliente!=null)
			{
				runner=new Tempo(hiloCliente.getSocket());
				Thread cuentaTiempo=new Thread(runner);
				cuentaTiempo.start(); 
			}
		
			try {
				byte[] buffer = comando.getBytes();

				outputStream.write(buffer);
				outputStream.flush();	

			} catch (IOException ex) {
				mensajeDeError="E001";
				Log.e(TAG, "enviarComando-IOException", ex);
				return false;
			} catch (Exception ex) {
				mensajeDeError="E002";
				Log.e(TAG, "enviarComando-Exception", ex);
				return false;
			}
			if (runner!=null)
				runner.setSocketConnected();
			try {
				String mensaje=recibirTextoFormatiado (inputStream);
				if (mensaje.trim().equals("OK"))
					okEnviado=true;	
			} catch (Exception ex) {
				mensajeDeError="E002";
				Log.e(TAG, "enviarComando-Exception", ex);
			}			
			return okEnviado;
		}

		/** Cancelar el hilo de ejecucion actual **/
		public void cancelarConexion() {
			cancelarHilo();

			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
				Log.e(TAG, "inputStream", ex);
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception ex) {
				Log.e(TAG, "outputStream", ex);
			}

			try {
				if (socket != null) {
					socket.close();
				}				
			} catch (Exception ex) {
				Log.e(TAG, "socket", ex);
			}
		}

		/** 
		 * Cancelar esta ejecucion del hilo  
		 **/
		private synchronized void cancelarHilo() {
			mantenerconexion = false;
		}
		
		public BluetoothSocket getSocket(){
			return socket;
		}
    }
    
    public void debug(String nomMetodo, String sMsg) {
		if (DEBUG_MODE) Log.d(TAG, nomMetodo + ": " + sMsg);
	}
    
    /**
     * Sets the alias on every bonded device whose address equals mac exactly (case-sensitive), via
     * the hidden setAlias(String) called by reflection. No match does nothing, and failures are
     * only logged.
     */
    public static void Renombrar(String mac,String nuevoNombre,BluetoothAdapter btAdapter){
    	
    	Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		for (BluetoothDevice bt : pairedDevices) {
			if (bt.getAddress().equals(mac))
			{
				try {
					Method m = bt.getClass().getMethod("setAlias",	String.class);
				    m.invoke(bt, nuevoNombre);
				}catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}
			}
		}
      
	}
    
    /**
     * Uses the same address lookup as Renombrar, then unpairs through the hidden removeBond()
     * called by reflection.
     */
    public static void Eliminar(String mac,BluetoothAdapter btAdapter)
    {

    	Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		for (BluetoothDevice bt : pairedDevices) {
			if (bt.getAddress().equals(mac))
			{
				try {
					Method m = bt.getClass().getMethod("removeBond");
				    m.invoke(bt, (Object[]) null);
				}catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}
			}
		}
    }

}
