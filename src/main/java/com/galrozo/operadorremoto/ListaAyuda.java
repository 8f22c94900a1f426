/*
 * Builds the help menu: four fixed Imagenes rows shown through ImagenesArrayAdapter, and a click
 * handler that picks the action by row position. Rows 0 and 3 put ConsumoBateria or AcercaDe in
 * the container view and add the transaction to the back stack, so Back returns to this list; rows
 * 1 and 2 open a web page in another app through ACTION_VIEW. The order of the add calls fixes
 * which position maps to which action, so the list and the switch have to be changed together.
 */
package com.galrozo.operadorremoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrozo.operadorremoto.objetos.Imagenes;

import java.util.ArrayList;

public class ListaAyuda extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.lista_ayuda,container,false);
        ListView listView = (ListView) mainView.findViewById(R.id.listView);

        // Rows follow the order of these add calls, not the numbering of the title strings; the
        // second help title is shown first.
        ArrayList<Imagenes> listaImagenes = new ArrayList<Imagenes>();
        listaImagenes.add(new Imagenes(R.drawable.ic_action_media_bateria, getString(R.string.titulo_ayuda_2)));
        listaImagenes.add(new Imagenes(R.drawable.ic_action_signo_de_interrogacion_1, getString(R.string.titulo_ayuda_1)));
        listaImagenes.add(new Imagenes(R.drawable.ic_action_cesta_de_e_commerce_en_forma_solida, getString(R.string.titulo_ayuda_3)));
        listaImagenes.add(new Imagenes(R.drawable.ic_action_boton_de_informacion, getString(R.string.titulo_ayuda_4)));
        // The row layout passed here is not the one rows use; ImagenesArrayAdapter inflates its
        // own layout.
        listView.setAdapter(new ImagenesArrayAdapter(getActivity(), android.R.layout.simple_list_item_2, listaImagenes));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View v, int position, long arg) {
                // Position is the index in listaImagenes, e.g. 0 is the battery row and 3 the
                // information row.
                switch (position) {
                    case 0:
                        Fragment fragment = new ConsumoBateria();
                        FragmentManager fragmentManager = getFragmentManager();

                        // Replace swaps out whatever fragment fills the container, and the
                        // back-stack entry lets Back bring this list back.
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack("tag")
                                .commit();

                        break;
                    case 1:
                        // startActivity throws ActivityNotFoundException when no installed app can
                        // handle the view intent.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fabricante.example/preguntasfrecuentes.html"));
                        startActivity(i);
                        break;

                    case 2:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fabricante.example/dondecomprar.html"));
                        startActivity(intent);
                        break;
                    case 3:
                        Fragment fragment2 = new AcercaDe();
                        FragmentManager fragmentManager2 = getFragmentManager();

                        // Same pattern as row 0: replace the container and keep this list on the
                        // back stack.
                        fragmentManager2.beginTransaction()
                                .replace(R.id.container, fragment2)
                                .addToBackStack("tag")
                                .commit();
                        break;
                }
            }
        });

        return mainView;
    }
}
