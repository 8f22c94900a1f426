/*
 * Adapts a list of EstadosEquipo to a ListView. Each row comes from lista_estados and shows the
 * item's text and drawable resource.
 */
package com.galrozo.operadorremoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrozo.operadorremoto.objetos.EstadosEquipo;

import java.util.List;

//ListView.....................................................................................................................
public class EstadoArrayAdapter extends ArrayAdapter {

	private List<EstadosEquipo> deviceList;
	private Context context;
	
	public EstadoArrayAdapter(Context context, int textViewResourceId,
			List<EstadosEquipo> objects) {
		super(context, textViewResourceId, objects);
		deviceList = objects;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		
		// Reports -1 when no list was given.
		return deviceList != null ? deviceList.size() : -1;
		}
	
	@Override
	public Object getItem(int position) {
		
		return deviceList == null ? null : deviceList.get(position);
		}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View elemento = null;
		if (deviceList != null && context != null) {
			LayoutInflater inf = (LayoutInflater) 
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated against the parent without attaching, so the row takes the parent's layout
			// params. convertView is not reused, and a null list or context yields a null view.
			elemento  = inf.inflate(R.layout.lista_estados,parent,false); 
			
			
			TextView answer = (TextView) elemento.findViewById(R.id.txTexto);
			ImageView imageLogo = (ImageView) elemento.findViewById(R.id.imageLogo);
			EstadosEquipo item = (EstadosEquipo) getItem(position);
			
			answer.setText(item.getTexto());
			// Every item is expected to carry a drawable id, since it is set with no zero check.
			imageLogo.setImageResource(item.getIdRecurso());
				
		}
		return elemento;		
	}
}
