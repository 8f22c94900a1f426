/*
 * Sends a JSON object as the body of an HTTP POST and parses the reply as JSON, using one shared
 * DefaultHttpClient that is created lazily. That client runs on a ThreadSafeClientConnManager with
 * the 3-second connect and read timeouts from getParametros. TrasmitirWeb can first swap the URL's
 * scheme and host for the operador.servidor system property. It then retries connection-level
 * failures up to three attempts. An empty body, unparsable JSON or any other failure gives null.
 * VerificaConexion is a separate check of whether either of the first two networks Android reports
 * is connected.
 */
package com.galrozo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ClienteHttp {
	/**
	 * Created on the first getThreadSafeClient call and returned to every later caller, so all
	 * requests share one connection pool.
	 */
	private static DefaultHttpClient client = null;
	static final int timeOutSocket = 3000;// 3 segundos de espera para leer un socket
	static final int timeOutConexion = 3000;// 3 segundos de espera para
											// establecer una conexión.
	private static final int INTENTOS_WEB = 3;
	private static final int ESPERA_ENTRE_INTENTOS = 500;// Medio segundo
	
	private static final String TAG = "ClienteHttp";

	/**
	 * Synchronized so that two threads arriving while client is null cannot each build their own
	 * client.
	 */
	public static synchronized DefaultHttpClient getThreadSafeClient() {

		// custom client params
		if (client != null)
			return client;

		// This first client exists only to lend its default scheme registry to the thread-safe
		// manager built next, and is then discarded.
		client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = getParametros();
		// The same params go to both the manager and the client, so the timeouts apply to every
		// connection.
		client = new DefaultHttpClient(
				new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);

		return client;
	}

	/**
	 * Returns a fresh object on each call, with both timeouts in milliseconds.
	 */
	public static HttpParams getParametros() {
		HttpParams httpParametros = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParametros, timeOutConexion);
		HttpConnectionParams.setSoTimeout(httpParametros, timeOutSocket);
		return httpParametros;
	}

	/**
	 * Returns true if any of at most two entries from getAllNetworkInfo is CONNECTED, and false
	 * for an empty array.
	 */
	public static boolean VerificaConexion(Context ctx) {
		boolean bConectado = false;
		ConnectivityManager connec = (ConnectivityManager) ctx
				.getSystemService(ctx.CONNECTIVITY_SERVICE);
		// Solo se revisan las dos primeras redes
		int cantidad = 2;
		NetworkInfo[] redes = connec.getAllNetworkInfo();
		// Clamps the count so that a device reporting fewer than two networks is not indexed past
		// the end.
		if (redes.length < cantidad) {
			cantidad = redes.length;
		}

		for (int i = 0; i < cantidad; i++) {
			// ¿Tenemos conexión? ponemos a true//
			if (redes[i].getState() == NetworkInfo.State.CONNECTED) {

				bConectado = true;
			}
		}
		return bConectado;

	}

	public static JSONObject TrasmitirWeb(String url, JSONObject dato) {

		// operador.servidor (e.g. http://127.0.0.1:8080) takes the place of the URL's scheme and host
		String servidor = System.getProperty("operador.servidor");
		if (servidor != null)
			url = url.replaceFirst("^[a-zA-Z]+://[^/]+", servidor);
		try {
			HttpResponse response = null;
			StringEntity entity = null;
			// Built once, outside the loop, and reused by every attempt.
			entity = new StringEntity(dato.toString());
			HttpClient httpClient = getThreadSafeClient();
			int intento = 0;
			while (true) {
				try {
					// HttpPost para enviar los datos al servidor
					HttpPost post = new HttpPost(url);
					// //agregar el header
					post.setHeader("content-type", "application/json");
					// Agregar el string entity con los datos a enviar
					post.setEntity(entity);
					// Establecemos conexion
					response = httpClient.execute(post);
					// respuesta con el valor json en string
					// Leer la respuesta de la web.
					String respStr = EntityUtils.toString(response.getEntity());
					// An empty body ends the call with null at once and is not retried.
					if (respStr.isEmpty()) {
						return null;
					}
					// convertir String a JSONObject
					JSONObject jRespuesta;
					try {
						jRespuesta = new JSONObject(respStr);
						return jRespuesta;
					} catch (Exception ex) {
						Log.e(TAG, "TrasmitirWeb - JSONObject", ex);
					}
					// Reached only when the body was not valid JSON. It leaves the loop for the
					// final return null without a retry.
					break;
				} catch (UnknownHostException ex) {
					// The pre-increment counts failures: failures 1 and 2 sleep 500 ms and retry,
					// and failure 3 rethrows to the outer catch. That makes at most three attempts
					// and about one second of waiting.
					if (++intento == INTENTOS_WEB) {
						throw ex;
					}
					SystemClock.sleep(ESPERA_ENTRE_INTENTOS);

				} catch (ConnectException ex) {
					if (++intento == INTENTOS_WEB) {
						throw ex;
					}
					SystemClock.sleep(ESPERA_ENTRE_INTENTOS);

				} catch (ConnectTimeoutException ex) {
					if (++intento == INTENTOS_WEB) {
						throw ex;
					}
					SystemClock.sleep(ESPERA_ENTRE_INTENTOS);

				} catch (SocketTimeoutException ex) {
					if (++intento == INTENTOS_WEB) {
						throw ex;
					}
					SystemClock.sleep(ESPERA_ENTRE_INTENTOS);
				}
				// response is non-null here only if execute succeeded and reading the body then
				// timed out. That case stops retrying and returns null.
				if (response != null)
					break;
			}

		} catch (Exception ex) {
			// Catches other I/O or protocol errors and the rethrow after the third failure; every
			// such path ends in the null below.
			Log.e(TAG, "TrasmitirWeb", ex);
		}
		return null;
	}

}
