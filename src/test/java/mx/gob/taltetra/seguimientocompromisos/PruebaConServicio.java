package mx.gob.taltetra.seguimientocompromisos;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import servicio.ServicioWeb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: each test gets its own stand-in web service on a free port, reached through the
 * JVM's proxy and trust store settings, and waits for the app's AsyncTasks by idling the main looper.
 */
public abstract class PruebaConServicio {

    protected static final String CORREO = "laura.mendez@example.org";
    protected static final String CONTRASEÑA = "compromiso1";

    protected ServicioWeb servicio;

    @Before
    public void iniciaServicio() throws Exception {
        servicio = new ServicioWeb(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(servicio.getPuerto()));
        System.setProperty("javax.net.ssl.trustStore", ServicioWeb.ALMACEN_CONFIANZA.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", ServicioWeb.CLAVE);
    }

    @After
    public void detieneServicio() throws Exception {
        servicio.detiene();
    }

    protected static void espera(Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condicion.call()) {
            assertTrue("la condición no se cumplió a tiempo", System.currentTimeMillis() < limite);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs in through LoginActivity as a user does; returns the activity it stays on. */
    protected static LoginActivity escribeYEntra(String correo, String contraseña) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_correo)).setText(correo);
        ((EditText) login.findViewById(R.id.et_contrasena)).setText(contraseña);
        login.findViewById(R.id.iniciar_sesion).performClick();
        return login;
    }

    /** Signs in and starts MainActivity with the intent that LoginActivity sends. */
    protected static MainActivity iniciaSesion() throws Exception {
        final LoginActivity login = escribeYEntra(CORREO, CONTRASEÑA);
        espera(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        espera(() -> filas(vista(main, "compromisos")).getChildCount() > 0);
        return main;
    }

    protected static View vista(MainActivity main, String etiqueta) {
        return main.getSupportFragmentManager().findFragmentByTag(etiqueta).getView();
    }

    /** The view of the newest fragment of that class. */
    protected static View vista(MainActivity main, Class<? extends Fragment> clase) {
        View vista = null;
        for (Fragment fragmento : main.getSupportFragmentManager().getFragments())
            if (clase.isInstance(fragmento))
                vista = fragmento.getView();
        return vista;
    }

    protected static RecyclerView filas(View vista) {
        return vista.findViewById(R.id.main_recycler_view);
    }

    protected static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    protected static boolean muestra(ImageView imagen, int drawable) {
        return imagen.getDrawable().getConstantState()
                == imagen.getContext().getResources().getDrawable(drawable).getConstantState();
    }

    protected static String ultimoToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Advances the main looper's clock, running what was posted for that time. */
    protected static void pasa(long milisegundos) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(milisegundos));
    }
}
