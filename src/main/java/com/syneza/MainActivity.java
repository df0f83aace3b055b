/*
 * Shows one employee's screen: name, shift and photo come from the launching intent's extras, and
 * the attendance list is fetched from the server. onCreate reads the extras, creates the single
 * Volley queue and then starts two independent requests on it: one for the photo and one for the
 * attendance rows. The rows arrive as a JSON array that is turned into AttendanceItem objects for
 * an AttendanceAdapter. Failures never close the screen: a failed photo shows a toast, and a
 * failed list sets statusText. onDestroy stops the shared queue.
 */
package com.syneza;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Attendance endpoint; it is called with POST and form parameters built in getParams.
     */
    private final String URL_ASISTENCIAS = "https://asistencia.example/asistencia/asistencias.php";

    private TextView statusText;
    private ImageView imageFoto;
    private RecyclerView recyclerAsistencias;
    /**
     * Created in onCreate before either loader runs; both loaders add to it, so it must exist
     * before cargarFoto and cargarAsistencias are called.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView textNombre = findViewById(R.id.textNombre);
        TextView textTurno = findViewById(R.id.textTurno);
        statusText = findViewById(R.id.statusText);
        imageFoto = findViewById(R.id.imageFoto);
        recyclerAsistencias = findViewById(R.id.recyclerAsistencias);
        // Without a layout manager the RecyclerView lays out no rows even after an adapter is set.
        recyclerAsistencias.setLayoutManager(new LinearLayoutManager(this));

        textNombre.setText(getIntent().getStringExtra("contact_name"));
        // A missing "turno" extra makes getStringExtra return null, and concatenation then shows
        // "Turno: null".
        textTurno.setText("Turno: " + getIntent().getStringExtra("turno"));

        queue = Volley.newRequestQueue(this);
        // The photo and the list are independent requests, so they can complete in either order.
        cargarFoto(getIntent().getStringExtra("photo_url"));
        cargarAsistencias(getIntent().getStringExtra("contact_id"), getIntent().getStringExtra("device_id"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads of the queue created in onCreate.
        queue.stop();
    }

    private void cargarFoto(String photoUrl) {
        // A maximum width and height of 0 tell ImageRequest not to scale the bitmap down; on
        // success the bitmap goes straight into imageFoto.
        queue.add(new ImageRequest(photoUrl, imageFoto::setImageBitmap, 0, 0,
                ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                error -> Toast.makeText(this, "No se pudo cargar la foto", Toast.LENGTH_SHORT).show()));
    }

    /**
     * Sends contact_id and device_id, expects a JSON array of row objects, and replaces the list's
     * adapter on every successful parse.
     */
    private void cargarAsistencias(String contactId, String deviceId) {
        StringRequest request = new StringRequest(Request.Method.POST, URL_ASISTENCIAS,
                response -> {
                    try {
                        // A body that is a JSON object or is not JSON throws here, so no adapter
                        // is set. An empty array "[]" gives an adapter with zero rows.
                        JSONArray array = new JSONArray(response);
                        List<AttendanceItem> items = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // A malformed element aborts the whole loop, so a partly parsed list
                            // is never shown.
                            JSONObject json = array.getJSONObject(i);
                            AttendanceItem item = new AttendanceItem();
                            // A key missing from the row also becomes null, because isNull is true
                            // for absent keys as well as for JSON null.
                            item.day_name = texto(json, "day_name");
                            item.date_in = texto(json, "date_in");
                            item.entrada = texto(json, "entrada");
                            item.salida = texto(json, "salida");
                            item.bono = texto(json, "bono");
                            items.add(item);
                        }
                        // Runs only after every element has parsed.
                        recyclerAsistencias.setAdapter(new AttendanceAdapter(items));
                    } catch (JSONException e) {
                        statusText.setText("Error de datos JSON");
                    }
                },
                error -> statusText.setText("Error de conexión al servidor")) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("contact_id", contactId);
                params.put("device_id", deviceId);
                return params;
            }
        };
        queue.add(request);
    }

    // Un null de JSON queda null, para que AttendanceAdapter muestre "-" o "0".
    private String texto(JSONObject json, String campo) {
        return json.isNull(campo) ? null : json.optString(campo);
    }
}
