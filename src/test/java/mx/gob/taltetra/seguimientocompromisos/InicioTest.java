package mx.gob.taltetra.seguimientocompromisos;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher opens the sign-in form, and signing in opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest extends PruebaConServicio {

    @Test
    public void elLanzadorAbreElFormularioYLaSesionAbreLaPantallaPrincipal() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(contexto.getPackageName());
        ResolveInfo actividad = contexto.getPackageManager().resolveActivity(lanzador, 0);
        assertEquals(LoginActivity.class.getName(), actividad.activityInfo.name);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                lanzador.setClassName(contexto, actividad.activityInfo.name)).setup().get();
        assertTrue(login.findViewById(R.id.et_correo).isShown());
        assertTrue(login.findViewById(R.id.et_contrasena).isShown());
        assertTrue(login.findViewById(R.id.iniciar_sesion).isShown());

        final LoginActivity entrada = escribeYEntra(CORREO, CONTRASEÑA);
        espera(() -> shadowOf(entrada).peekNextStartedActivity() != null);
        Intent principal = shadowOf(entrada).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), principal.getComponent().getClassName());
        assertEquals(3, principal.getIntExtra("id_dependencia", 0));
        assertEquals(7, principal.getIntExtra("id_usuario", 0));
        assertTrue(entrada.isFinishing());

        SharedPreferences datos = contexto.getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
        assertEquals("Laura Méndez Ortiz", datos.getString("nombre", null));
        assertEquals(CORREO, datos.getString("email", null));
        assertEquals("LMO07", datos.getString("clave", null));
        assertEquals("LMO07", datos.getString("usuario", null));
        assertEquals(7, datos.getInt("id_usuario", 0));
        assertEquals(3, datos.getInt("id_dependencia", 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, principal).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertSame(toolbar.getTitle(), main.getSupportActionBar().getTitle());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView menu = main.findViewById(R.id.nav_view);
        assertEquals(5, menu.getMenu().size());
        assertTrue(menu.getMenu().findItem(R.id.nav_pendientes).isChecked());
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void unaContraseñaIncorrectaMuestraElAvisoYSeQuedaEnElFormulario() throws Exception {
        final LoginActivity login = escribeYEntra(CORREO, "otra");
        espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals("No se pudo iniciar sesión",
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("datos_usuario", Context.MODE_PRIVATE).contains("id_usuario"));
    }
}
