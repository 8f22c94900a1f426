/*
 * Builds the first-steps checklist dialog: a list whose battery entry opens a help dialog, and a
 * button that records in private SharedPreferences that the guide was read. VerManualPrimerosPasos
 * reads the same key and reports whether the stored value is below VERSION_MANUAL, so a caller can
 * decide whether to show the checklist again. The instance keeps an activity and the dialog last
 * shown; crearDialogoCheque replaces the stored activity, and each list click replaces
 * alertDialogActual with the new help dialog.
 */
package com.galrozo.operadorremoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.galrozo.operadorremoto.objetos.Imagenes;
import com.galrozo.utils.Utils;

import java.util.ArrayList;

public class ListaChequeo {
	public final static String PROPERTY_MANUAL_PP = "manual_pp";
	/**
	 * Raising this number makes VerManualPrimerosPasos return true again for users who stored a
	 * lower value.
	 */
	public final static int VERSION_MANUAL = 1;
	Activity _activity;
	/**
	 * Last dialog built and shown, either the checklist itself or a help dialog opened from it.
	 */
	AlertDialog alertDialogActual;

	ListaChequeo(Activity activity) {
		_activity = activity;
	}

	/**
	 * Inflates the given help layout into a dialog whose only button closes it. If the layout has
	 * a btHuawei button, it starts hidden and is shown on Huawei devices or on Android 5.0 (API
	 * 21) and later; tapping it calls Utils.AbrirAhorroBateria with the stored activity.
	 */
	private AlertDialog crearDialogoInformacion(int resource) {
		AlertDialog.Builder builderInfo = new AlertDialog.Builder(_activity);
		LayoutInflater inflater = _activity.getLayoutInflater();
		View viewInfo= inflater.inflate(resource, null);

		Button btAppProtegidasHuawei=(Button) viewInfo.findViewById(R.id.btHuawei);

		if (btAppProtegidasHuawei!=null) {
			btAppProtegidasHuawei.setVisibility(View.GONE);
			if ((Build.MANUFACTURER.equalsIgnoreCase("HUAWEI"))|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
				btAppProtegidasHuawei.setVisibility(View.VISIBLE);
			}

			btAppProtegidasHuawei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.AbrirAhorroBateria(_activity);
				}
			});
		}


		builderInfo.setView(viewInfo)
				// Add action buttons
				.setPositiveButton(R.string.enterado,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		return builderInfo.create();
	}

	public void mostrarListaChequeo() {
		alertDialogActual=crearDialogoCheque(_activity);
		// Keeps the soft keyboard hidden on open and lets the window resize if the keyboard
		// appears.
		alertDialogActual.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		alertDialogActual.show();
	}

	/**
	 * Builds the checklist with a single battery entry. Clicking position 0 opens the
	 * ayuda_bateria help dialog on top of the checklist.
	 */
	public AlertDialog crearDialogoCheque(final Activity activity) {

		_activity = activity;


		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Get the layout inflater
		LayoutInflater inflater = activity.getLayoutInflater();

		View view=inflater.inflate(R.layout.config_pagina7, null);
		ListView listLogos = (ListView) view.findViewById(R.id.listView2);
		ArrayList<Imagenes> ListaImagenes = new ArrayList<Imagenes>();

		ListaImagenes.add(new Imagenes(R.drawable.ic_action_media_bateria,
				activity.getString(R.string.titulo_pagina_chequeo_1)));

		ArrayAdapter arrayDetectados = null;
		arrayDetectados = new ImagenesArrayAdapter(activity,
				android.R.layout.simple_list_item_2, ListaImagenes);

		listLogos.setAdapter(arrayDetectados);

		listLogos.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView adapter, View view, int position, long arg) {
				if (position==0) {
					alertDialogActual = crearDialogoInformacion(R.layout.ayuda_bateria);
				} // clic en la bateria
				if (position==1) {
					alertDialogActual = crearDialogoInformacion(R.layout.ayuda_valet);
				}

				alertDialogActual.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				alertDialogActual.show();
			}
		});

		builder.setView(view)
				// Add action buttons
				.setNegativeButton(R.string.explicado,
						new DialogInterface.OnClickListener() {
							// Writes VERSION_MANUAL under PROPERTY_MANUAL_PP with a synchronous
							// commit, so VerManualPrimerosPasos returns false from then on.
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences prefs = activity.getSharedPreferences(
										OperarControl.class.getSimpleName(), Context.MODE_PRIVATE);

								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt(PROPERTY_MANUAL_PP, VERSION_MANUAL);
								editor.commit();

							}
						});
		return builder.create();
	}

	/**
	 * True while the stored value is below VERSION_MANUAL: with nothing stored the default 0 gives
	 * 0 < 1, so true; after the button stored 1, 1 < 1 is false.
	 */
	public static boolean VerManualPrimerosPasos(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(
				OperarControl.class.getSimpleName(), Context.MODE_PRIVATE);

		int versionmanual = prefs.getInt(PROPERTY_MANUAL_PP, 0);
		if (versionmanual<VERSION_MANUAL) {
			return true;
		}

		return false;
	}

}
