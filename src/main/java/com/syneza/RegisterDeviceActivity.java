/*
 * Registers this device's ANDROID_ID under an employee code that the user types. Pressing the
 * button trims the code and rejects an empty one locally. Otherwise it POSTs device_id and codigo
 * to the registration endpoint. A reply whose status is "success" shows a toast, starts
 * LoginActivity and finishes this screen. Any other status puts the server's message in
 * statusText.
 */
package com.syneza;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceActivity extends AppCompatActivity {

    private final String URL_REGISTRAR = "https://asistencia.example/asistencia/registrar_dispositivo.php";

    private EditText editCodigo;
    private TextView statusText;
    /**
     * Read once in onCreate; getParams sends this value, so it must be set before the button can
     * send a request.
     */
    private String deviceId;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device);

        editCodigo = findViewById(R.id.editCodigo);
        statusText = findViewById(R.id.statusText);
        findViewById(R.id.buttonRegistrar).setOnClickListener(v -> registrar());

        // Tests set this value with Settings.Secure.putString before building the activity,
        // because it is read only here.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        queue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.stop();
    }

    private void registrar() {
        // Trimming makes an input of only spaces, such as "  ", count as empty and stops it from
        // being sent.
        String codigo = editCodigo.getText().toString().trim();
        if (codigo.isEmpty()) {
            statusText.setText("Escribe tu código de empleado");
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, URL_REGISTRAR,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A reply without "status" throws, and falls into the JSON-error text; any
                        // value other than "success" counts as a failure.
                        if ("success".equals(json.getString("status"))) {
                            Toast.makeText(this, "Dispositivo registrado", Toast.LENGTH_SHORT).show();
                            // finish() takes this screen off the back stack, so Back from
                            // LoginActivity does not return to registration.
                            startActivity(new Intent(RegisterDeviceActivity.this, LoginActivity.class));
                            finish();
                        } else {
                            // optString gives an empty string when there is no "message" key,
                            // which clears the status text.
                            statusText.setText(json.optString("message"));
                        }
                    } catch (JSONException e) {
                        statusText.setText("Error de datos JSON");
                    }
                },
                error -> statusText.setText("Error de conexión al servidor")) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", deviceId);
                // This is the trimmed code captured at the click, not the raw field text.
                params.put("codigo", codigo);
                return params;
            }
        };
        queue.add(request);
    }
}
