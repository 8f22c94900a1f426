/*
 * Adapts a list of ItemMenu entries to a ListView, building each row from scratch in getView.
 * Separator items get the separador layout. The rest get lista_dispositivos with a title, an
 * optional logo and, for device entries, a connected or not-connected Bluetooth icon.
 */
package com.galrozo.operadorremoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

//ListView.....................................................................................................................
public class DispositivosArrayAdapter extends ArrayAdapter {

	private List<ItemMenu> deviceList;
	private Context context;
	
	public DispositivosArrayAdapter(Context context, int textViewResourceId,
			List<ItemMenu> objects) {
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

		// convertView is never reused, so each call inflates a new view. The result stays null
		// when the list or context is null.
		View elemento = null;
		if (deviceList != null && context != null) {
			LayoutInflater inf = (LayoutInflater) 
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ItemMenu item = (ItemMenu) getItem(position);

			if (item.getSeparador())
			{
				elemento = inf.inflate(R.layout.separador, null);
			}else
			{
				elemento = inf.inflate(R.layout.lista_dispositivos, null);
				TextView answer = (TextView) elemento.findViewById(R.id.text1);
				ImageView imLogo = (ImageView) elemento.findViewById(R.id.imLogo);
				ImageView imagenConeccion = (ImageView) elemento.findViewById(R.id.imageConeccion);
				answer.setText(item.getTitulo());
				
				// Menu-function items hide the connection icon. Other items read
				// getConectadoLocal() from their Dispositivo, which must therefore be non-null.
				if (item.FuncionMenu())
					imagenConeccion.setVisibility(View.GONE);
				else
				{	
					imagenConeccion.setVisibility(View.VISIBLE);
					if (item.getDispositivo().getConectadoLocal())
						imagenConeccion.setImageResource(R.drawable.ic_action_bluetoothconectado);
					else
						imagenConeccion.setImageResource(R.drawable.ic_action_bluetoothnoconectado);
				}
				// A Recurso() of 0 means no logo, so the image is hidden rather than set.
				if (item.Recurso()==0)
				{
					imLogo.setVisibility(View.GONE);
				}
				else
				{
					imLogo.setVisibility(View.VISIBLE);
					imLogo.setImageResource(item.Recurso());
				}
			}	
		}
		return elemento;		
	}
}
