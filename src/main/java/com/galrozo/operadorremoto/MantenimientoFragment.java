/*
 * Screen for creating or editing one maintenance record of a device: description, active flag, a
 * notification lead time picked from a spinner, and a due date. The host sets either a device (new
 * record) or an existing record before showing it, must implement CRUDMantenimiento, and gets
 * onDescartar from the home button or onDismiss after a successful save. A picked date reaches
 * setDateView through the host activity's onDateSet, and setDateView stores it in
 * fechaVencimiento. Device, record and date are carried across recreation in the saved-state
 * bundle.
 */
package com.galrozo.operadorremoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrozo.operadorremoto.objetos.Dispositivo;
import com.galrozo.operadorremoto.objetos.Mantenimientos;
import com.galrozo.utils.Vistas.DateDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MantenimientoFragment extends DialogFragment {

	private EditText editText_descripcion;
	private CheckBox checkBox_activo;
	private Spinner spinner_notificacion;
	private Dispositivo dispositivo;
	private Mantenimientos mantenimiento;
	private TextView textFecha;
	/**
	 * Due date shown in textFecha; every setDateView call rewrites it, and procesarGuardar copies
	 * it into the record.
	 */
	private Date fechaVencimiento = null;
	private CRUDMantenimiento mCallbacks;

	public interface CRUDMantenimiento {
		public void onDismiss();
		public void onDescartar();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu adds the fullscreen_dialog menu that holds the save
		// action.
		setHasOptionsMenu(true);
		ActionBarActivity activity = (ActionBarActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.mipmap.ic_close);
		}

		// Restores what onSaveInstanceState stored; mantenimiento stays null when it was not
		// saved, and the screen then behaves as a new record.
		if (savedInstanceState!=null) {
			dispositivo=(Dispositivo) savedInstanceState.getSerializable("dispositivo");
			mantenimiento = (Mantenimientos) savedInstanceState.getSerializable("mantenimiento");
			fechaVencimiento = (Date) savedInstanceState.getSerializable("fechaVencimiento");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mantenimiento_registro,
				container, false);


		editText_descripcion=(EditText) rootView.findViewById(R.id.etNombre);
		spinner_notificacion=(Spinner) rootView.findViewById(R.id.spinner5);
		// Position 3 maps to 5 days in the table in procesarGuardar, so a new record defaults to
		// five days of notice.
		spinner_notificacion.setSelection(3);
		checkBox_activo=(CheckBox) rootView.findViewById(R.id.chActivo);
		checkBox_activo.setChecked(true);

		// Runs before the edit block, so a stored due date overrides today's date, and a date
		// picked before the screen was recreated overrides both.
		Date fechaElegida = fechaVencimiento;
		iniciarFecha(rootView);

		if (mantenimiento != null) {
			editText_descripcion.setText(mantenimiento.getDescripcion());
			int selecion = 0;
			// Inverse of the table in procesarGuardar: stored days 0, 1, 2, 5, 10, 15 and 20
			// become positions 0 to 6; any other stored value keeps position 0.
			switch (mantenimiento.getNotificarEndias()) {

				case 0: {
					selecion=0;
				} break;
				case 1: {
					selecion=1;
				} break;
				case 2: {
					selecion=2;
				} break;
				case 5: {
					selecion=3;
				} break;
				case 10: {
					selecion=4;
				} break;
				case 15: {
					selecion=5;
				} break;
				case 20: {
					selecion=6;
				} break;
			}
			spinner_notificacion.setSelection(selecion);
			checkBox_activo.setChecked(mantenimiento.getEstado());

			Calendar cal=Calendar.getInstance();
			cal.setTime(mantenimiento.getFechaVence());
			setDateView(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
		}
		if (fechaElegida != null) {
			Calendar cal=Calendar.getInstance();
			cal.setTime(fechaElegida);
			setDateView(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
		}
		return rootView;
	}

	/**
	 * Creacion de varios controles de componenetes de fecha
	 * @param view
	 */
	private void iniciarFecha(View view) {

		textFecha = (TextView)view.findViewById(R.id.fecha_text);

		// Starts at today, which also sets fechaVencimiento, so a record saved without using the
		// picker still gets a due date.
		final Calendar c = Calendar.getInstance();
		setDateView(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));

		textFecha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker reports back through the host activity's onDateSet, which looks this
				// fragment up by the tag MantenimientoFragment and calls setDateView.
				DateDialog dialogFragment = new DateDialog ();
				dialogFragment.show( getFragmentManager(), "DatePickerInFull");
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fullscreen_dialog, menu);
	}

	/**
	 * Moves the chosen day to 23:59:59 in the default time zone, stores it in fechaVencimiento and
	 * shows it with the pattern E MMM d yyyy. monthOfYear is zero-based, as Calendar and
	 * DatePicker both use.
	 */
	public void setDateView(int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.set(year,monthOfYear,dayOfMonth);

		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);

		SimpleDateFormat formateador = new SimpleDateFormat("E MMM d yyyy");
		fechaVencimiento = c.getTime();
		textFecha.setText(formateador.format(fechaVencimiento));
	}

	/**
	 * A null argument is ignored and leaves any earlier device or record in place; otherwise the
	 * device is taken from the record.
	 */
	public void setMantenimiento(Mantenimientos man) {
		if(man!=null) {
			dispositivo=man.getDispositivo();
			mantenimiento=man;
		}
	}

	/**
	 * Clears any record, so the next save builds a new one for this device.
	 */
	public void setDispositivo(Dispositivo dsp) {
		dispositivo=dsp;
		mantenimiento=null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		int id=item.getItemId();
		switch (id) {
			case android.R.id.home:
				mCallbacks.onDescartar();
				break;
			case R.id.action_save:
				// custom action
				procesarGuardar();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time when the host activity does not implement CRUDMantenimiento,
			// since both callbacks are called through this field.
			mCallbacks = (CRUDMantenimiento) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavegacionListaMantenimientos.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the callbacks interface.
		mCallbacks = null;
	}

	/**
	 * Creates the record on first save, copies the form into it and checks RegistroValido. If the
	 * check fails, an error dialog shows getUltimoMensajeError and the screen stays open with its
	 * edits. If it passes, Salvar runs with the application context and onDismiss lets the host
	 * switch screens.
	 */
	private void procesarGuardar () {

		if (mantenimiento==null) { // Nuevo
			mantenimiento=new Mantenimientos(dispositivo);
			mantenimiento.setDispositivo(dispositivo);
		}

		mantenimiento.setDescripcion(editText_descripcion.getText().toString());
		mantenimiento.setEstado(checkBox_activo.isChecked());
		int posicion = spinner_notificacion.getSelectedItemPosition();
		int dias = 0;

		// Spinner position to days: 0 to 0, 1 to 1, 2 to 2, 3 to 5, 4 to 10, 5 to 15, 6 to 20; any
		// other position leaves 0. Example: position 4 stores a 10-day notice.
		switch (posicion) {
			case 0: {
				dias = 0;
			} break;
			case 1: {
				dias = 1;
			} break;
			case 2: {
				dias = 2;
			} break;
			case 3: {
				dias = 5;
			} break;
			case 4: {
				dias = 10;
			} break;
			case 5: {
				dias = 15;
			} break;
			case 6: {
				dias = 20;
			} break;
		}
		mantenimiento.setNotificarEndias(dias);
		mantenimiento.setFechaVence(fechaVencimiento);

		// Verificar registo valido
		if (!mantenimiento.RegistroValido()) {
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
			dialogo1.setTitle("Error");
			dialogo1.setMessage(mantenimiento.getUltimoMensajeError());

			dialogo1.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialogo1, int id) {}
					});

			dialogo1.create().show();
		} else {

			// procesar elemento
			mantenimiento.Salvar(getActivity().getApplicationContext(), false);
			mCallbacks.onDismiss();
		}
	}

	/**
	 * Overrides the DialogFragment handler with an empty body, so the host is told about leaving
	 * only through the CRUDMantenimiento callbacks.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("dispositivo", dispositivo);
		// Skipped while no record exists, and onCreate then reads null for it.
		if (mantenimiento != null)
			savedInstanceState.putSerializable("mantenimiento", mantenimiento);
		savedInstanceState.putSerializable("fechaVencimiento", fechaVencimiento);
	}
}
