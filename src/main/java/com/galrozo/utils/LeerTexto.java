package com.galrozo.utils;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Wraps TextToSpeech. Although it extends Activity, the engine is built with the context passed to
 * the constructor.
 */
public class LeerTexto extends Activity implements TextToSpeech.OnInitListener {
	private static final String TAG = "LeerTexto";

	private TextToSpeech textToSpeech;

	/**
	 * Stays false until onInit reports success. Text requested before then is only logged.
	 */
	public boolean sePuedeReproducir = false;

	// constructor que inicializa el servicio TTS
	public LeerTexto(Context context) {
		try {
			// creamos e inicializamos el servicio TTS
			textToSpeech = new TextToSpeech(context, this);
			Locale locSpanish = new Locale("es", "ES");
			textToSpeech.isLanguageAvailable(locSpanish);
		} catch (Exception e) {
			Log.e(TAG, "LeerTexto", e);
		}
	}

	public void iniciarLecturaTexto(String textoALeer) {

		try {
			// QUEUE_ADD lets consecutive texts play in order instead of cutting each other off.
			if (sePuedeReproducir) {
				// si el servicio está disponible realizamos la lectura del
				// texto
				textToSpeech.speak(textoALeer, TextToSpeech.QUEUE_ADD, null);

			} else {
				Log.w(TAG, textoALeer);
			}
		} catch (Exception ex) {
			Log.e(TAG, "LeerTexto", ex);

		}

	}

	/**
	 * After shutdown the engine is nulled and the flag is cleared. Repeat calls do nothing, and
	 * later speech requests are only logged.
	 */
	public void salir() {
		if (textToSpeech != null) {
			detenerLecturaTexto();
			textToSpeech.shutdown();
			textToSpeech = null;
			sePuedeReproducir = false;
		}
	}

	public void detenerLecturaTexto() {
		if (textToSpeech != null)
			textToSpeech.stop();
	}

	// implementación del método correspondiente a la interface
	// TextToSpeech.OnInitListener
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Speech is enabled only when the engine takes Spanish.
			int result = textToSpeech.setLanguage(new Locale("es", "ES"));

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.w(TAG, "NO SE PUEDE REPRODUCIR");
				sePuedeReproducir = false;
			} else
				sePuedeReproducir = true;
		}
	}
}
