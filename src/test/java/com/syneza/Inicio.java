/*
 * Drives the app's screens in sequence. Each pass builds the activity named by the previous intent
 * and runs the looper until that activity starts another one or times out. On the registration
 * screen it can type a code and register. It then prints the screen and takes the next started
 * intent. The loop ends when no activity was started, or after ten activities. The static toasts
 * counter persists across mostrar calls, so each toast is printed only once. esperar is also used
 * by the other tests to wait for Volley callbacks.
 */
package com.syneza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The app's start, with Robolectric as the Android host: mvn test -Dtest=Inicio [-Ddispositivo=ID] [-Dcodigo=CODIGO].
 * It starts the stand-in server, launches LoginActivity with ANDROID_ID set to the device, prints each screen,
 * and launches each activity that the app starts, with its intent, as Android would.
 * On RegisterDeviceActivity, -Dcodigo types that code and presses "Registrar".
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    /**
     * The number of toasts already printed; a toast is reported only when ShadowToast's count has
     * grown past it.
     */
    private static int toasts;

    @Test
    public void iniciar() throws Exception {
        ServidorAsistencia servidor = ServidorAsistencia.iniciar();
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, System.getProperty("dispositivo", "dispositivo-registrado"));
            String codigo = System.getProperty("codigo");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
            // The cap of ten stops the loop when activities keep starting each other.
            for (int i = 0; intent != null && i < 10; i++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                asentar(activity);
                if (activity instanceof RegisterDeviceActivity && codigo != null) {
                    // Printed before typing, so the empty form appears in the output.
                    mostrar(activity);
                    ((EditText) activity.findViewById(R.id.editCodigo)).setText(codigo);
                    activity.findViewById(R.id.buttonRegistrar).performClick();
                    // Cleared so that a later visit to RegisterDeviceActivity does not register
                    // again.
                    codigo = null;
                    asentar(activity);
                }
                mostrar(activity);
                // getNextStartedActivity consumes the pending intent; null ends the loop.
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            servidor.detener();
        }
    }

    /** Runs the main looper until the activity starts another one, or for three seconds. */
    private static void asentar(Activity activity) throws InterruptedException {
        // The deadline is 3000 ms. peekNextStartedActivity does not consume the intent, so
        // getNextStartedActivity can still take it afterwards.
        long fin = System.currentTimeMillis() + 3000;
        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null || System.currentTimeMillis() > fin);
    }

    /** Runs the main looper until listo holds, or for ten seconds. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        // At most 200 passes of 50 ms, which is about 10 s. The condition is checked before the
        // first sleep, so a condition that already holds returns at once. Each pass gives Volley's
        // background threads time to finish, then idles the main looper so their posted callbacks
        // run.
        for (int i = 0; i < 200 && !listo.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void mostrar(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        imprimir(activity.getWindow().getDecorView(), "  ");
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        // The latest dialog may belong to an earlier activity, so it is printed only while it is
        // still showing.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("  [diálogo]");
            imprimir(dialogo.getWindow().getDecorView(), "    ");
        }
    }

    private static void imprimir(View view, String sangria) {
        // Skipping invisible views also skips everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText and Button are TextViews, so their text is printed here too. An empty TextView
        // matches no branch and prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each line of multi-line text gets the same indent.
            System.out.println(sangria + ((TextView) view).getText().toString().replace("\n", "\n" + sangria));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(sangria + "[imagen " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight() + "]");
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Rows are built from the adapter, one fresh holder per position, instead of read
                // from the RecyclerView's children, so every item prints whether or not it was
                // laid out.
                RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                imprimir(holder.itemView, sangria);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) imprimir(((ViewGroup) view).getChildAt(i), sangria);
        }
    }
}
