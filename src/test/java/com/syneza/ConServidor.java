/*
 * Gives each test subclass a fresh ServidorAsistencia, started before and stopped after every
 * test. abrir sets ANDROID_ID from the intent's device_id extra before building the activity, then
 * waits until the given condition holds. estado reads statusText.
 */
package com.syneza;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.Predicate;

/** Base of the tests: the stand-in server around each test, and opening an activity as the device of the intent's device_id. */
public abstract class ConServidor {

    protected ServidorAsistencia servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = ServidorAsistencia.iniciar();
    }

    @After
    public void detener() throws IOException {
        servidor.detener();
    }

    static <T extends Activity> T abrir(Class<T> clase, Intent intent, Predicate<T> listo) throws Exception {
        // This must come before setup(), because the activity's onCreate reads ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                intent.getStringExtra("device_id"));
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        // If the condition never holds, this returns after Inicio.esperar gives up, and the
        // caller's assertions report the failure.
        Inicio.esperar(() -> listo.test(activity));
        return activity;
    }

    static String estado(Activity activity) {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }
}
