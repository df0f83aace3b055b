/*
 * Opens MainActivity with the extras LoginActivity passes on. It waits until the photo has loaded
 * and either the list or a status text has appeared, because the two requests finish
 * independently. It then checks the header, the rows and the connection error.
 */
package com.syneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConServidor {

    private MainActivity abrir() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("contact_id", "17").putExtra("contact_name", "Ana Martínez").putExtra("turno", "Matutino")
                .putExtra("device_id", "dispositivo-registrado")
                .putExtra("photo_url", "http://asistencia.example/asistencia/fotos/foto.png");
        // Both parts are required. When the server is down the photo never loads, so this wait
        // runs for Inicio.esperar's full limit before the test continues.
        return abrir(MainActivity.class, intent, a -> ((ImageView) a.findViewById(R.id.imageFoto)).getDrawable() != null
                && (lista(a).getAdapter() != null || !estado(a).isEmpty()));
    }

    private static RecyclerView lista(MainActivity activity) {
        return activity.findViewById(R.id.recyclerAsistencias);
    }

    @Test
    public void muestraAlEmpleadoYSusAsistencias() throws Exception {
        MainActivity activity = abrir();
        assertEquals("Ana Martínez", ((TextView) activity.findViewById(R.id.textNombre)).getText().toString());
        assertEquals("Turno: Matutino", ((TextView) activity.findViewById(R.id.textTurno)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageFoto)).getDrawable());

        RecyclerView.Adapter<AttendanceAdapter.ViewHolder> adapter = (AttendanceAdapter) lista(activity).getAdapter();
        // The server's data has three attendance rows for contact "17".
        assertEquals(3, adapter.getItemCount());
        AttendanceAdapter.ViewHolder fila = adapter.createViewHolder(lista(activity), 0);
        // Binds the third row into a holder made with view type 0. The expected text shows a null
        // salida as "-" and a null bono as "$0".
        adapter.bindViewHolder(fila, 2);
        assertEquals("Miércoles 2026-12-16\n⏰ Entrada: 07:55 ⏳ Salida: -\n💰 Bono: $0", fila.textResumen.getText().toString());
    }

    @Test
    public void sinServidorMuestraElError() throws Exception {
        servidor.detener();
        MainActivity activity = abrir();
        assertEquals("Error de conexión al servidor", estado(activity));
    }
}
