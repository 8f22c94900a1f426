/*
 * Fragment for the battery-saving help screen. It inflates ayuda_bateria and offers one button
 * that calls Utils.AbrirAhorroBateria with the host activity.
 */
package com.galrozo.operadorremoto;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrozo.utils.Utils;

public class ConsumoBateria extends Fragment {
	private Button btAppProtegidasHuawei;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState)
	{
		 View rootView = inflater.inflate(R.layout.ayuda_bateria,
				 container, false);
		 btAppProtegidasHuawei=(Button)rootView.findViewById(R.id.btHuawei);
	     // The button starts hidden. It is shown when the manufacturer string matches
	     // case-insensitively or when the device runs API 21 or later; either condition alone is
	     // enough.
	     btAppProtegidasHuawei.setVisibility(View.GONE);
	     if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")||Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
	    	 btAppProtegidasHuawei.setVisibility(View.VISIBLE);
	     }
	     btAppProtegidasHuawei.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.AbrirAhorroBateria(getActivity());				
			}
		});		
		 return rootView;
	}

}
