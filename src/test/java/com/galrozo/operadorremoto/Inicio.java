package com.galrozo.operadorremoto;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import simulador.DispositivoSimulado;
import simulador.ServicioWebSimulado;

/**
 * The app's start in its host: mvn -B test -Dtest=Inicio -Dsalida.a.archivo=false. Starts the web
 * service and device stand-ins (the device in range, not yet paired), opens OperarControl, prints
 * the title, the drawer's rows and the devices found, and writes target/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Anfitrion.prepararTelefono();
        ServicioWebSimulado web = new ServicioWebSimulado();
        new DispositivoSimulado(PruebaApp.MAC_EQUIPO, "BRK-Moto", 0x1F00);
        System.out.println("Servicio web: " + System.getProperty(ServicioWebSimulado.PROPIEDAD));
        Anfitrion.iniciarServicio();
        OperarControl activity = Robolectric.buildActivity(OperarControl.class).setup().get();
        Anfitrion.ocioso();

        System.out.println("Título: " + activity.getTitle());
        ListView menu = (ListView) activity.findViewById(R.id.listaMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            ItemMenu item = (ItemMenu) menu.getAdapter().getItem(i);
            // Separator rows have no title and print as four dashes.
            System.out.println("Menú: " + (item.getSeparador() ? "----" : item.getTitulo()));
        }

        ListView encontrados = (ListView) activity.findViewById(R.id.listVistaEquipos);
        // The null check ends the loop at once when the layout has no listVistaEquipos view, so
        // that screen prints no devices instead of throwing.
        for (int i = 0; encontrados != null && i < encontrados.getAdapter().getCount(); i++) {
            BluetoothDevice equipo = (BluetoothDevice) encontrados.getAdapter().getItem(i);
            System.out.println("Encontrado: " + equipo.getName() + " [" + equipo.getAddress() + "]");
        }

        View pantalla = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 800 pixels, the bitmap's size,
        // so the whole window is drawn into the bitmap at a known size.
        pantalla.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pantalla.layout(0, 0, 480, 800);
        Bitmap imagen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        // The path is relative to the working directory, and try-with-resources closes the stream
        // even when compress throws. PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream salida = new FileOutputStream("target/inicio.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla: target/inicio.png");
        web.detener();
    }
}
