/*
 * Runs the startup checks before the main screen is shown, as a chain of Volley requests. First
 * the remote version is compared with the installed one. Then the device is checked for the local
 * network. Then the device id is checked with the server, which sends it to MainActivity or
 * RegisterDeviceActivity. Each step starts only from the previous step's callback, and all steps
 * share one RequestQueue and the device id read in onCreate. A failed version check still moves
 * on. Network and device failures stop the chain with a status message and hide the progress bar.
 */
package com.syneza;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * The device id is POSTed here, and the JSON reply decides which screen opens next.
     */
    private final String URL_VERIFICAR = "https://asistencia.example/asistencia/verificar_dispositivo.php";
    /**
     * This file holds a plain-text version string, which is compared with the installed
     * versionName.
     */
    private final String URL_VERSION = "http://asistencia.example/asistencia/version.txt";
    private final String URL_DESCARGA = "https://asistencia.example/asistencia/release/app-release.apk";
    private final String URL_RED_LOCAL = "http://192.168.88.100/valida_red.php";

    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * The ANDROID_ID is read once in onCreate. It is sent to the server and forwarded to
     * MainActivity.
     */
    private String deviceId;
    /**
     * All three requests use this queue. onDestroy stops it so that no further requests are
     * dispatched.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        statusText = findViewById(R.id.statusText);
        progressBar = findViewById(R.id.progressBar);

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        queue = Volley.newRequestQueue(this);

        // Paso 1: verificar versión primero
        verificarVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.stop();
    }

    /**
     * Returns "0" if the package lookup fails. A null versionName never equals the remote string,
     * so it would show the update dialog.
     */
    private String getCurrentVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    private void verificarVersion() {
        StringRequest request = new StringRequest(Request.Method.GET, URL_VERSION,
                response -> {
                    String remoteVersion = response.trim();
                    String currentVersion = getCurrentVersion();

                    // This is plain string equality, not an ordering. A remote "1.2" against an
                    // installed "1.3" still offers an update, while trimming keeps a trailing
                    // newline from causing a mismatch.
                    if (!remoteVersion.equals(currentVersion)) {
                        mostrarDialogoActualizar(remoteVersion);
                    } else {
                        validaRed(); // ya estás actualizado
                    }
                },
                error -> {
                    Toast.makeText(this, "No se pudo verificar la versión", Toast.LENGTH_SHORT).show();
                    validaRed(); // si falla, sigue como si nada
                });

        queue.add(request);
    }

    /**
     * The dialog cannot be dismissed without a choice. Cancel continues to the network check,
     * while Update starts the download and does not call validaRed, so the chain ends there.
     */
    private void mostrarDialogoActualizar(String version) {
        new AlertDialog.Builder(this)
                .setTitle("Actualización disponible")
                .setMessage("Hay una nueva versión (" + version + "). ¿Deseas actualizar?")
                .setPositiveButton("Actualizar", (dialog, i) -> descargarAPK())
                .setNegativeButton("Cancelar", (dialog, i) -> validaRed())
                .setCancelable(false)
                .show();
    }

    /**
     * The APK is saved to the public Downloads folder, and nothing installs it. The screen is left
     * showing the download status and the login does not continue.
     */
    private void descargarAPK() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL_DESCARGA));
        request.setTitle("Descargando actualización");
        request.setDescription("Actualización de la app Asistencia");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app-release.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        request.setVisibleInDownloadsUi(true);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);

        Toast.makeText(this, "Descargando APK... Al finalizar, instálalo manualmente", Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        statusText.setText("Descargando actualización...");
    }

    /**
     * Only a JSON reply whose "status" is "ok" continues. Any other status, an error response, a
     * non-JSON body or a missing "status" key each stop the chain with a different message.
     */
    private void validaRed() {
        StringRequest request = new StringRequest(Request.Method.GET, URL_RED_LOCAL,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.getString("status");
                        if ("ok".equals(status)) {
                            Toast.makeText(this, "✅ En la red de la empresa", Toast.LENGTH_SHORT).show();
                            verificarDispositivo(deviceId);
                        } else {
                            statusText.setText("Conéctate a la red de la empresa");
                            progressBar.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        statusText.setText("Error de formato JSON");
                        progressBar.setVisibility(View.GONE);
                    }
                },
                error -> {
                    statusText.setText("No conectado a red de la empresa");
                    progressBar.setVisibility(View.GONE);
                });
        queue.add(request);
    }

    private void verificarDispositivo(String deviceId) {
        StringRequest request = new StringRequest(Request.Method.POST, URL_VERIFICAR,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.getString("status");

                        // A "success" reply must carry all four fields. If one is missing,
                        // getString throws, the catch shows the data error and no screen opens.
                        if ("success".equals(status)) {
                            String contactId = json.getString("contact_id");
                            String contactName = json.getString("contact_name");
                            String turno = json.getString("turno");
                            String photoUrl = json.getString("photo_url");
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            intent.putExtra("contact_id", contactId);
                            intent.putExtra("contact_name", contactName);
                            intent.putExtra("turno", turno);
                            intent.putExtra("device_id", deviceId);
                            intent.putExtra("photo_url", photoUrl);
                            startActivity(intent);
                            // finish removes this screen, so pressing back from the next screen
                            // does not return to the checks.
                            finish();
                        } else {
                            // Any status other than "success" sends the user to device
                            // registration.
                            startActivity(new Intent(LoginActivity.this, RegisterDeviceActivity.class));
                            finish();
                        }
                    } catch (JSONException e) {
                        statusText.setText("Error de datos JSON");
                        progressBar.setVisibility(View.GONE);
                    }
                },
                error -> {
                    statusText.setText("Error de conexión al servidor");
                    progressBar.setVisibility(View.GONE);
                }) {
            // Volley sends this map as the form-encoded POST body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", deviceId);
                return params;
            }
        };
        queue.add(request);
    }
}
