/*
 * Watchdog that runs on its own thread while a Bluetooth socket connects. It polls every half
 * second. If neither setSocketConnected nor setSocketFailed has been called within five seconds,
 * it closes the socket, which aborts a connect blocked on another thread.
 */
package com.galrozo.utils;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

public class Tempo implements Runnable {
	private BluetoothSocket socket;
	/**
	 * Both flags are volatile so that writes from the connecting thread are seen by the polling
	 * loop.
	 */
	private volatile boolean didSocketConnect = false;
	private volatile boolean socketConnectFailed = false;
	private static final int ESTABLISH_TIMEOUT = 5000; // 5segundos de espera
														// para cerrar el socket
	
	private static final String TAG = "Tempo";
   
	public Tempo(BluetoothSocket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		long t = System.currentTimeMillis();
		// Because of the 500 ms sleep, the close can happen up to about half a second after the
		// five-second mark.
		while (t + ESTABLISH_TIMEOUT >= System.currentTimeMillis() && !didSocketConnect
				&& !socketConnectFailed) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				Log.e(TAG, "tempo", ex);
			}
		}
		if (!didSocketConnect && !socketConnectFailed) {
			Log.e(TAG, "Tiempo fuera espera socket hilo principal");
			try {
				socket.close();
				Log.e(TAG, "Se cierra el socket por conexion no liberada");
			} catch (IOException e1) {
				Log.e(TAG, "Falla en el cierre del socket automatico", e1);
			}
		}
	}

	public void setSocketConnected() {
		didSocketConnect = true;
	}

	public void setSocketFailed() {
		this.socketConnectFailed = true;
	}
}
