/*
 * Activity that hosts a GeneralOperadorFragment for one Dispositivo and hands that device back to
 * the caller. The device arrives as the serializable 'dispositivo' extra, and a saved instance
 * state overrides it. Both Up and Back return the device with RESULT_OK.
 */
package com.galrozo.operadorremoto;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.galrozo.operadorremoto.objetos.Dispositivo;

public class GeneralOperador extends ActionBarActivity {
	public Dispositivo dispositivo;
	private GeneralOperadorFragment generalOperadorFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		dispositivo=(Dispositivo)getIntent().getExtras().getSerializable("dispositivo");
		if (savedInstanceState!=null)
			dispositivo=(Dispositivo)savedInstanceState.getSerializable("dispositivo");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_preference_layout);
		Fragment fr=getFragmentManager().findFragmentById(android.R.id.content);
        // A fragment of the right class already in android.R.id.content, as after recreation, is
        // kept rather than replaced.
        if (fr == null || !fr.getClass().equals(GeneralOperadorFragment.class)){
			generalOperadorFragment = new GeneralOperadorFragment();
			generalOperadorFragment.dispositivo=dispositivo;
            getFragmentManager().beginTransaction().replace(
            		android.R.id.content, generalOperadorFragment).commit();
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				switch (item.getItemId()) {
			case android.R.id.home:
				cerrarPreferencias();

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		cerrarPreferencias();
	}

	private void cerrarPreferencias(){
		Intent mIntent = new Intent();
		mIntent.putExtra("dispositivo",dispositivo );
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saved so that onCreate restores this device after recreation instead of the one in the
		// intent.
		outState.putSerializable("dispositivo",dispositivo);
	}
}
