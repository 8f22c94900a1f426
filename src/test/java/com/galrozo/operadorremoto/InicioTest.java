/*
 * Opens OperarControl on a freshly prepared phone and checks several things. It starts the
 * OperadorRemoto service and fills the drawer with six rows headed by a separator. It takes the
 * search action's string as its title and puts DescubrirOperadores in the container. It also
 * answers a "conectado" query through its service.
 */
package com.galrozo.operadorremoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.galrozo.operadorremoto.servicio.OperadorRemoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void abreElMenuConLasFuncionesYEnlazaElServicio() throws Exception {
        Anfitrion.prepararTelefono();
        Anfitrion.iniciarServicio();
        OperarControl activity = Robolectric.buildActivity(OperarControl.class).setup().get();
        Anfitrion.ocioso();

        // getNextStartedService takes the earliest service intent the activity started and not yet
        // consumed, so this is the first service launched during setup.
        Intent iniciado = shadowOf(activity).getNextStartedService();
        assertEquals(OperadorRemoto.class.getName(), iniciado.getComponent().getClassName());
        ListView menu = (ListView) activity.findViewById(R.id.listaMenu);
        // The six rows count separators as well as entries.
        assertEquals(6, menu.getAdapter().getCount());
        assertTrue(((ItemMenu) menu.getAdapter().getItem(0)).getSeparador());
        assertEquals(activity.getString(R.string.action_buscarOperador), activity.getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DescubrirOperadores);
        // el servicio enlazado contesta (sin enlazar la respuesta sería servicio_noconectado)
        Bundle consulta = new Bundle();
        consulta.putString("accion", "conectado");
        consulta.putString("mac", "00:00:00:00:00:01");
        // The empty message is the expected answer for any address once the service is bound. The
        // MAC here only has to be well-formed.
        assertEquals("", activity.onEnviarComandoServicio(consulta).getMensaje());
    }
}
