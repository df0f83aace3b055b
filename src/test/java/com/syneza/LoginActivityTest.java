/*
 * Runs LoginActivity against ServidorAsistencia and checks five things: the version check, the
 * update dialog and its buttons, the download request, the routing by device, and the network and
 * server error messages. Tests change servidor.version or servidor.red before opening the activity
 * to steer the answers, and servidor.detener() makes every request fail. Toast and dialog state
 * from ShadowToast and ShadowDialog accumulates within a test, which the waits and counts rely on.
 */
package com.syneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ConServidor {

    /**
     * The device_id extra is what ConServidor.abrir copies into ANDROID_ID.
     */
    private LoginActivity abrir(String dispositivo, Predicate<LoginActivity> listo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("device_id", dispositivo);
        return abrir(LoginActivity.class, intent, listo);
    }

    /**
     * Returns null when no dialog has been shown; the cast assumes an AppCompat AlertDialog.
     */
    private static AlertDialog dialogo() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void verificaLaVersion() throws Exception {
        // When the version matches, exactly one toast is shown and no dialog appears.
        abrir("dispositivo-registrado", a -> ShadowToast.shownToastCount() > 0);
        assertEquals("✅ En la red de la empresa", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(dialogo());

        // Makes the version file answer "2.0", which this test expects to bring up the update
        // dialog.
        servidor.version = "2.0";
        abrir("dispositivo-registrado", a -> dialogo() != null);
        assertEquals("Actualización disponible",
                ((TextView) dialogo().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void actualizarDescargaElApkYCancelarSigue() throws Exception {
        servidor.version = "2.0";
        LoginActivity activity = abrir("dispositivo-registrado", a -> dialogo() != null);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the click posted, including the download enqueue.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // Exactly one download request is expected, and it must point at the release APK path on
        // the app's server.
        assertEquals(Uri.parse("https://asistencia.example/asistencia/release/app-release.apk"),
                shadowOf(shadowOf(manager).getRequest(0)).getUri());
        assertEquals("Descargando actualización...", estado(activity));

        // A new activity is needed to test the negative button, because the first dialog has
        // already been accepted.
        abrir("dispositivo-registrado", a -> dialogo() != null && dialogo().isShowing());
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The toast count covers the whole test, so the wait is for more than one toast.
        Inicio.esperar(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("✅ En la red de la empresa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verificaLaRedYElDispositivo() throws Exception {
        // Waits until LoginActivity starts its next activity; the extras checked below come from
        // the server's data for this device.
        LoginActivity activity = abrir("dispositivo-registrado", a -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("17", intent.getStringExtra("contact_id"));
        assertEquals("Ana Martínez", intent.getStringExtra("contact_name"));
        assertEquals("Matutino", intent.getStringExtra("turno"));
        assertEquals("dispositivo-registrado", intent.getStringExtra("device_id"));
        assertEquals("http://asistencia.example/asistencia/fotos/foto.png", intent.getStringExtra("photo_url"));

        // A device with no registration is sent to RegisterDeviceActivity.
        activity = abrir("desconocido", a -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(RegisterDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void muestraLosErroresDeRedYDeServidor() throws Exception {
        servidor.red = "10.";
        // "Verificando..." is the text shown while checks are in flight, so the wait ends at the
        // first final message.
        LoginActivity activity = abrir("dispositivo-registrado", a -> !estado(a).equals("Verificando..."));
        assertEquals("Conéctate a la red de la empresa", estado(activity));

        // With the server stopped, the version request and the network request both fail, and each
        // produces its own message.
        servidor.detener();
        activity = abrir("dispositivo-registrado", a -> !estado(a).equals("Verificando..."));
        assertEquals("No se pudo verificar la versión", ShadowToast.getTextOfLatestToast());
        assertEquals("No conectado a red de la empresa", estado(activity));
    }
}
