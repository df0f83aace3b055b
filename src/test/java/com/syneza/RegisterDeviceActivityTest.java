/*
 * Opens RegisterDeviceActivity as device "nuevo", types a code and presses the button. It then
 * waits until the activity finishes or the status moves off its initial "Dispositivo no
 * registrado". The success case then opens LoginActivity as the same device. That shows the
 * server's new device-to-employee mapping is in effect within the same test.
 */
package com.syneza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceActivityTest extends ConServidor {

    private RegisterDeviceActivity registrar(String codigo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterDeviceActivity.class).putExtra("device_id", "nuevo");
        // The condition is always true: onCreate sends no request, so there is nothing to wait
        // for.
        RegisterDeviceActivity activity = abrir(RegisterDeviceActivity.class, intent, a -> true);
        ((EditText) activity.findViewById(R.id.editCodigo)).setText(codigo);
        activity.findViewById(R.id.buttonRegistrar).performClick();
        // For an empty code the status changes synchronously, so this wait ends at once.
        Inicio.esperar(() -> activity.isFinishing() || !estado(activity).equals("Dispositivo no registrado"));
        return activity;
    }

    @Test
    public void registraElDispositivoYVuelveAlInicio() throws Exception {
        RegisterDeviceActivity activity = registrar("EMP002");
        assertEquals("Dispositivo registrado", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        // The device_id extra is added so that ConServidor.abrir sets ANDROID_ID to "nuevo" for
        // the login check.
        LoginActivity login = abrir(LoginActivity.class, intent.putExtra("device_id", "nuevo"),
                a -> shadowOf(a).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Luis Herrera", main.getStringExtra("contact_name"));
    }

    @Test
    public void rechazaElCodigoVacioYElDesconocido() throws Exception {
        assertEquals("Escribe tu código de empleado", estado(registrar("  ")));
        // This text is the server's "message" field, shown because the status was not "success".
        assertEquals("Código de empleado no encontrado", estado(registrar("EMP999")));
    }
}
