/*
 * Checks the three ways MainActivity sends mail: from a commitment row, from an action row or its
 * detail, and from the contact entry in the menu. Each case waits until the form is filled, types
 * a body, presses the toolbar's enviar item, and reads what the service recorded, whose opcion
 * differs by origin. After a commitment or action mail, the previous screen and its title come
 * back. The contact form stays open and clears its fields instead.
 */
package mx.gob.taltetra.seguimientocompromisos;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import mx.gob.taltetra.seguimientocompromisos.fragment.FormaCorreoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Mail about a commitment, about an action, and the contact mail. */
@RunWith(RobolectricTestRunner.class)
public class CorreoTest extends PruebaConServicio {

    @Test
    public void elCorreoDeUnCompromisoEnviaElTextoEscrito() throws Exception {
        MainActivity main = iniciaSesion();
        filas(vista(main, "compromisos")).getChildAt(0).findViewById(R.id.layout_correo).performClick();
        View forma = formaLlena(main);
        // For a commitment the sender is the stored CORREO, the recipient and subject arrive
        // filled, the recipient cannot be edited, and the body starts with a progress summary.
        assertEquals(CORREO, texto(forma, R.id.tv_de));
        assertEquals("titular.obras@example.org", texto(forma, R.id.tv_para));
        assertEquals("Seguimiento del compromiso: Rehabilitación de caminos rurales", texto(forma, R.id.tv_asunto));
        assertEquals("Avance general: 40%.\n", texto(forma, R.id.et_correo));
        assertFalse(forma.findViewById(R.id.tv_para).isEnabled());

        // The typed body replaces the prefilled text, and the request carries opcion "7".
        Map<String, Object> enviado = envia(main, forma, "Favor de enviar el acta.");
        assertEquals("7", enviado.get("opcion"));
        assertEquals("Favor de enviar el acta.", enviado.get("cuerpo"));
        assertEquals("Seguimiento del compromiso: Rehabilitación de caminos rurales", enviado.get("asunto"));
        assertEquals("Correo enviado", ultimoToast());
        // After a successful send, the form closes back to the pending list and its title.
        espera(() -> vista(main, "compromisos").isShown());
        pasa(100);
        assertEquals("Pendientes", main.getTitle().toString());
    }

    @Test
    public void elCorreoDeUnaAccionSeLlenaYEnviaConSuAccion() throws Exception {
        MainActivity main = iniciaSesion();
        // Row 1 is the second action of the first commitment, and its mail button opens a form
        // with that action's subject.
        filas(CompromisosTest.abreAcciones(main, 0)).getChildAt(1).findViewById(R.id.layout_correo).performClick();
        View forma = formaLlena(main);
        assertEquals("Seguimiento de la acción: Licitación de la obra", texto(forma, R.id.tv_asunto));
        assertEquals("Responsable: Lic. Ana Cruz. Avance: 30%.\n", texto(forma, R.id.et_correo));

        Map<String, Object> enviado = envia(main, forma, "¿Cuándo se da el fallo?");
        // Mail about an action is sent with opcion "8".
        assertEquals("8", enviado.get("opcion"));
        assertEquals("¿Cuándo se da el fallo?", enviado.get("cuerpo"));
        assertEquals("Seguimiento de la acción: Licitación de la obra", enviado.get("asunto"));
        assertEquals("Correo enviado", ultimoToast());
        espera(() -> vista(main, "acciones").isShown());
        pasa(100);
        assertEquals("Actividades", main.getTitle().toString());
    }

    @Test
    public void elCorreoDeContactoUsaElRemitenteGuardadoYLimpiaLaForma() throws Exception {
        MainActivity main = iniciaSesion();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_correo, 0);
        // The contact form is opened from the menu and takes the list's place, so no "compromisos"
        // fragment remains. Recipient and subject stay editable.
        espera(() -> vista(main, FormaCorreoFragment.class) != null);
        View forma = vista(main, FormaCorreoFragment.class);
        assertEquals(CORREO, texto(forma, R.id.tv_de));
        assertTrue(forma.findViewById(R.id.tv_para).isEnabled());
        assertTrue(forma.findViewById(R.id.tv_asunto).isEnabled());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("compromisos"));

        ((EditText) forma.findViewById(R.id.tv_para)).setText("titular.administracion@example.org");
        ((EditText) forma.findViewById(R.id.tv_asunto)).setText("Reunión");
        Map<String, Object> enviado = envia(main, forma, "Propongo el lunes.");
        // Contact mail uses opcion "9". The sender is the stored user mail, while the recipient
        // and subject are the typed ones.
        assertEquals("9", enviado.get("opcion"));
        assertEquals(CORREO, enviado.get("de"));
        assertEquals("titular.administracion@example.org", enviado.get("para"));
        assertEquals("Reunión", enviado.get("asunto"));
        assertEquals("Propongo el lunes.", enviado.get("cuerpo"));
        // The wait is on the recipient field clearing, because after success every editable field
        // is emptied so the form can be reused.
        espera(() -> texto(forma, R.id.tv_para).isEmpty());
        assertEquals("Correo enviado", ultimoToast());
        assertEquals("", texto(forma, R.id.tv_asunto));
        assertEquals("", texto(forma, R.id.et_correo));
    }

    @Test
    public void unCorreoRechazadoAvisaYSeQuedaEnLaForma() throws Exception {
        MainActivity main = iniciaSesion();
        CompromisosTest.abreDetalle(main).findViewById(R.id.iv_correo).performClick();
        View forma = formaLlena(main);
        assertEquals("Seguimiento de la acción: Levantamiento de tramos dañados", texto(forma, R.id.tv_asunto));

        ((EditText) forma.findViewById(R.id.et_correo)).setText("");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.enviar, 0);
        // When the body is emptied, a failure toast appears, nothing reaches correosEnviados, and
        // the form stays on screen.
        espera(() -> "No se pudo enviar el correo".equals(ultimoToast()));
        assertTrue(servicio.correosEnviados.isEmpty());
        assertTrue(forma.isShown());
    }

    /** Waits for the form that the service fills. */
    private static View formaLlena(MainActivity main) throws Exception {
        // The form appears before the service fills its body, so the wait needs et_correo to be
        // non-empty; reading earlier would find blank fields.
        espera(() -> vista(main, FormaCorreoFragment.class) != null
                && !texto(vista(main, FormaCorreoFragment.class), R.id.et_correo).isEmpty());
        return vista(main, FormaCorreoFragment.class);
    }

    /** Types the body, presses the toolbar's "enviar" and waits for the stand-in to keep the mail. */
    private Map<String, Object> envia(MainActivity main, View forma, String cuerpo) throws Exception {
        ((EditText) forma.findViewById(R.id.et_correo)).setText(cuerpo);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The enviar item can appear in the toolbar only after the form does, so the test waits
        // for it before pressing.
        espera(() -> toolbar.getMenu().findItem(R.id.enviar) != null);
        toolbar.getMenu().performIdentifierAction(R.id.enviar, 0);
        // Both conditions must hold, so the returned map and the toast come from the same send.
        espera(() -> servicio.correosEnviados.size() == 1 && ultimoToast() != null);
        return servicio.correosEnviados.get(0);
    }
}
