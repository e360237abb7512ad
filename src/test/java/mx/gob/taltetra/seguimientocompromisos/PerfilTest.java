package mx.gob.taltetra.seguimientocompromisos;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mx.gob.taltetra.seguimientocompromisos.fragment.CambioContraseniaFragment;
import mx.gob.taltetra.seguimientocompromisos.fragment.DetalleAccionFragment;
import mx.gob.taltetra.seguimientocompromisos.fragment.PerfilUsuarioFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Profile, change of password, signing out and the back key. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest extends PruebaConServicio {

    @Test
    public void elPerfilMuestraLosDatosGuardados() throws Exception {
        MainActivity main = iniciaSesion();
        View perfil = abrePerfil(main);
        assertEquals("Perfil de usuario", main.getTitle().toString());
        assertEquals("Laura Méndez Ortiz", texto(perfil, R.id.tv_nombre));
        assertEquals(CORREO, texto(perfil, R.id.tv_email));
        assertEquals("LMO07", texto(perfil, R.id.tv_clave));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("compromisos"));
    }

    @Test
    public void laContraseñaNuevaEsLaQueInicia() throws Exception {
        MainActivity main = iniciaSesion();
        View forma = abreCambio(main);
        assertEquals("LMO07", texto(forma, R.id.tv_clave_usuario));

        llena(forma, CONTRASEÑA, "nueva2026", "nueva2026");
        espera(() -> "Se cambió la contraseña correctamente".equals(ultimoToast()));
        espera(() -> vista(main, CambioContraseniaFragment.class) == null);
        pasa(100);
        assertTrue(vista(main, PerfilUsuarioFragment.class).isShown());
        assertEquals("Perfil de usuario", main.getTitle().toString());

        LoginActivity anterior = escribeYEntra(CORREO, CONTRASEÑA);
        espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(anterior.isFinishing());
        LoginActivity nueva = escribeYEntra(CORREO, "nueva2026");
        espera(nueva::isFinishing);
    }

    @Test
    public void laFormaDeContraseñaAvisaSusErrores() throws Exception {
        MainActivity main = iniciaSesion();
        View forma = abreCambio(main);

        llena(forma, "", "nueva2026", "nueva2026");
        assertEquals("Ingrese la contraseña anterior", ultimoToast());
        llena(forma, CONTRASEÑA, "nueva2026", "nueva2027");
        assertEquals("Las contraseñas no coinciden", ultimoToast());
        llena(forma, "equivocada", "nueva2026", "nueva2026");
        espera(() -> "Ocurrió un error al cambiar la contraseña".equals(ultimoToast()));
        assertTrue(forma.isShown());
    }

    @Test
    public void cerrarSesionBorraLosDatosYCierra() throws Exception {
        MainActivity main = iniciaSesion();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cerrar, 0);
        assertTrue(main.isFinishing());
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("datos_usuario", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void atrasRegresaConSuTituloYSaleConDosToques() throws Exception {
        MainActivity main = iniciaSesion();
        CompromisosTest.abreDetalle(main);
        main.onBackPressed();
        pasa(100);
        assertEquals("Actividades", main.getTitle().toString());
        assertTrue(vista(main, "acciones").isShown());
        assertNull(vista(main, DetalleAccionFragment.class));

        vista(main, "acciones").findViewById(R.id.layout_correo).performClick();
        espera(() -> !vista(main, "acciones").isShown());
        main.onBackPressed();
        pasa(100);
        assertEquals("Actividades", main.getTitle().toString());
        assertTrue(vista(main, "acciones").isShown());

        main.onBackPressed();
        pasa(100);
        assertEquals("Pendientes", main.getTitle().toString());
        assertTrue(vista(main, "compromisos").isShown());

        main.onBackPressed();
        assertEquals("Presione nuevamente para salir.", ultimoToast());
        assertFalse(main.isFinishing());
        pasa(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        pasa(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void atrasTrasCambiarDeSeccionNoRegresaALaAnterior() throws Exception {
        MainActivity main = iniciaSesion();
        CompromisosTest.abreAcciones(main, 0);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_terminados, 0);
        espera(() -> filas(vista(main, "compromisos")).getChildCount() == 1);

        main.onBackPressed();
        pasa(100);
        assertEquals("Presione nuevamente para salir.", ultimoToast());
        assertEquals("Terminados", main.getTitle().toString());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.frame)).getChildCount());
    }

    private static View abrePerfil(MainActivity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_perfil, 0);
        espera(() -> vista(main, PerfilUsuarioFragment.class) != null);
        return vista(main, PerfilUsuarioFragment.class);
    }

    /** The profile's button, which MainActivity.onClick turns into the password form. */
    private static View abreCambio(MainActivity main) throws Exception {
        abrePerfil(main).findViewById(R.id.btn_cambiar_contraseña).performClick();
        espera(() -> vista(main, CambioContraseniaFragment.class) != null);
        assertEquals("Cambio de contraseña", main.getTitle().toString());
        return vista(main, CambioContraseniaFragment.class);
    }

    private static void llena(View forma, String anterior, String nueva, String confirmacion) {
        ((EditText) forma.findViewById(R.id.et_contraseña_anterior)).setText(anterior);
        ((EditText) forma.findViewById(R.id.et_contraseña_nueva)).setText(nueva);
        ((EditText) forma.findViewById(R.id.et_confirma_contraseña)).setText(confirmacion);
        forma.findViewById(R.id.tv_cambia_contraseña).performClick();
    }
}
