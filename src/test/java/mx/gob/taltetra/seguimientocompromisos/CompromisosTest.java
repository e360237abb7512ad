/*
 * Drives MainActivity under Robolectric against the service that PruebaConServicio supplies,
 * checking the commitment lists, one commitment's actions, an action's detail and its attachments.
 * Each test signs in with iniciaSesion, taps views, and uses espera to wait until background loads
 * reach the screen before it asserts. The helpers abreAcciones and abreDetalle chain those taps
 * and waits, and CorreoTest reuses them. Row counts, texts and circle drawables follow the data
 * that the shared service returns.
 */
package mx.gob.taltetra.seguimientocompromisos;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mx.gob.taltetra.seguimientocompromisos.fragment.AccionesFragment;
import mx.gob.taltetra.seguimientocompromisos.fragment.DetalleAccionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The commitment lists, a commitment's actions, an action's detail and its attachments. */
@RunWith(RobolectricTestRunner.class)
public class CompromisosTest extends PruebaConServicio {

    @Test
    public void losPendientesMuestranSusDatosYSemaforoYSeRecargan() throws Exception {
        // Signing in lands on the pending list, and by then the activity must already have asked
        // for permission to write to external storage.
        MainActivity main = iniciaSesion();
        assertEquals("Pendientes", main.getTitle().toString());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // The three pending rows each show a different circle drawable, so every semaforo value in
        // this data must map to its own image.
        RecyclerView lista = filas(vista(main, "compromisos"));
        assertEquals(3, lista.getAdapter().getItemCount());
        View fila = lista.getChildAt(0);
        assertEquals("Rehabilitación de caminos rurales", texto(fila, R.id.tv_descripcion));
        assertEquals("15/01/2026", texto(fila, R.id.tv_fecha_inicio));
        assertEquals("30/11/2026", texto(fila, R.id.tv_fecha_fin));
        assertEquals("Comunicar a las localidades de la sierra", texto(fila, R.id.tv_objetivo));
        assertEquals("40%", texto(fila, R.id.tv_avance));
        assertTrue(muestra((ImageView) fila.findViewById(R.id.iv_semaforo), R.drawable.circulo_amarillo));
        assertTrue(muestra((ImageView) lista.getChildAt(1).findViewById(R.id.iv_semaforo), R.drawable.circulo_verde));
        assertTrue(muestra((ImageView) lista.getChildAt(2).findViewById(R.id.iv_semaforo), R.drawable.circulo_rojo));

        SwipeRefreshLayout refresco = vista(main, "compromisos").findViewById(R.id.swipeRefreshLayout);
        // The old adapter is kept so the wait can tell that the refresh installed a new adapter,
        // and not merely that the spinner stopped.
        RecyclerView.Adapter anterior = lista.getAdapter();
        desliza(refresco);
        espera(() -> lista.getAdapter() != anterior && !refresco.isRefreshing());
        assertEquals(3, lista.getAdapter().getItemCount());
    }

    @Test
    public void losTerminadosSonLaUnicaListaQueSeMuestra() throws Exception {
        MainActivity main = iniciaSesion();
        NavigationView menu = main.findViewById(R.id.nav_view);
        ViewGroup marco = main.findViewById(R.id.frame);

        // Each menu switch must replace the list fragment instead of stacking a new one, so the
        // frame holds exactly one child after every switch.
        menu.getMenu().performIdentifierAction(R.id.nav_terminados, 0);
        espera(() -> filas(vista(main, "compromisos")).getChildCount() == 1);
        assertEquals("Terminados", main.getTitle().toString());
        assertEquals("Entrega de equipo a bomberos", texto(filas(vista(main, "compromisos")).getChildAt(0), R.id.tv_descripcion));
        assertEquals(1, marco.getChildCount());

        // Returning to pending brings back three rows, which shows that the list follows the
        // chosen menu entry and not the last data loaded.
        menu.getMenu().performIdentifierAction(R.id.nav_pendientes, 0);
        espera(() -> filas(vista(main, "compromisos")).getChildCount() == 3);
        assertEquals("Pendientes", main.getTitle().toString());
        assertEquals(1, marco.getChildCount());
    }

    @Test
    public void unCompromisoMuestraSuEncabezadoYSusAcciones() throws Exception {
        MainActivity main = iniciaSesion();
        // Opening a commitment hides the list behind it instead of removing it, and the header
        // repeats the fields of the tapped row.
        View acciones = abreAcciones(main, 0);
        assertEquals("Actividades", main.getTitle().toString());
        assertFalse(vista(main, "compromisos").isShown());
        assertEquals("Rehabilitación de caminos rurales", texto(acciones, R.id.tv_descripcion));
        assertEquals("Comunicar a las localidades de la sierra", texto(acciones, R.id.tv_objetivo));
        assertEquals("40%", texto(acciones, R.id.tv_avance));
        assertTrue(muestra((ImageView) acciones.findViewById(R.id.iv_semaforo), R.drawable.circulo_amarillo));

        // The first action has both a dirección and an área, so both optional rows must be
        // visible.
        RecyclerView lista = filas(acciones);
        assertEquals(2, lista.getAdapter().getItemCount());
        View conDireccion = lista.getChildAt(0);
        assertEquals("Levantamiento de tramos dañados", texto(conDireccion, R.id.tv_accion));
        assertEquals("Ing. Pedro Lara", texto(conDireccion, R.id.tv_responsable));
        assertEquals("Secretaría de Obras Públicas", texto(conDireccion, R.id.tv_dependencia));
        assertEquals("100%", texto(conDireccion, R.id.tv_avance));
        assertTrue(muestra((ImageView) conDireccion.findViewById(R.id.iv_semaforo), R.drawable.circulo_verde));
        assertEquals("Dirección de Caminos", texto(conDireccion, R.id.tv_direccion));
        assertEquals("Área de Proyectos", texto(conDireccion, R.id.tv_area));
        assertTrue(conDireccion.findViewById(R.id.layout_direccion).isShown());
        assertTrue(conDireccion.findViewById(R.id.layout_area).isShown());
    }

    @Test
    public void lasFilasDeDireccionYAreaSoloSeMuestranConValor() throws Exception {
        MainActivity main = iniciaSesion();
        // The second action of the first commitment has neither a dirección nor an área, so both
        // rows are GONE here, and the detail screen must hide them as well.
        View sinDireccion = filas(abreAcciones(main, 0)).getChildAt(1);
        assertEquals(View.GONE, sinDireccion.findViewById(R.id.layout_direccion).getVisibility());
        assertEquals(View.GONE, sinDireccion.findViewById(R.id.layout_area).getVisibility());

        sinDireccion.performClick();
        espera(() -> vista(main, DetalleAccionFragment.class) != null
                && !texto(vista(main, DetalleAccionFragment.class), R.id.tv_detalle_actividades).isEmpty());
        View detalle = vista(main, DetalleAccionFragment.class);
        assertEquals(View.GONE, detalle.findViewById(R.id.layout_direccion).getVisibility());
        assertEquals(View.GONE, detalle.findViewById(R.id.layout_area).getVisibility());

        // One holder is bound to row 0, where both rows show, and then to row 1, where both are
        // missing. This checks that binding sets visibility on every call instead of keeping the
        // previous row's state.
        main.onBackPressed();
        RecyclerView.Adapter acciones = filas(vista(main, "acciones")).getAdapter();
        RecyclerView.ViewHolder reciclada = acciones.createViewHolder(filas(vista(main, "acciones")), 0);
        acciones.bindViewHolder(reciclada, 0);
        acciones.bindViewHolder(reciclada, 1);
        assertEquals(View.GONE, reciclada.itemView.findViewById(R.id.layout_direccion).getVisibility());
        assertEquals(View.GONE, reciclada.itemView.findViewById(R.id.layout_area).getVisibility());

        // The second commitment's first action has a dirección but no área, so only one of the
        // optional rows is shown.
        main.onBackPressed();
        View soloDireccion = filas(abreAcciones(main, 1)).getChildAt(0);
        assertTrue(soloDireccion.findViewById(R.id.layout_direccion).isShown());
        assertEquals(View.GONE, soloDireccion.findViewById(R.id.layout_area).getVisibility());
        // The holder first shows both rows for the former action, then takes one with a dirección alone.
        acciones.bindViewHolder(reciclada, 0);
        filas(vista(main, "acciones")).getAdapter().bindViewHolder(reciclada, 0);
        // Área must go from visible to GONE, so the binder has to hide that row itself when the
        // value is missing.
        assertEquals(View.VISIBLE, reciclada.itemView.findViewById(R.id.layout_direccion).getVisibility());
        assertEquals(View.GONE, reciclada.itemView.findViewById(R.id.layout_area).getVisibility());
    }

    @Test
    public void dejarLasAccionesMientrasFallaSuCargaNoCierraLaApp() throws Exception {
        MainActivity main = iniciaSesion();
        List<Runnable> tareas = new ArrayList<>();
        // Background tasks are collected instead of run, so the failed load can be released after
        // its fragment is gone. Before that, detiene makes the service fail.
        ShadowPausedAsyncTask.overrideExecutor(tareas::add);
        servicio.detiene();
        filas(vista(main, "compromisos")).getChildAt(0).findViewById(R.id.tv_descripcion).performClick();
        espera(() -> vista(main, "acciones") != null && tareas.size() == 1);
        // Leaving before the task runs means its failure arrives when no actions fragment is
        // attached.
        main.onBackPressed();
        espera(() -> main.getSupportFragmentManager().findFragmentByTag("acciones") == null);

        // Running the held task now must not crash the app, and it must leave the pending list
        // shown under its own title.
        tareas.get(0).run();
        pasa(100);
        assertTrue(vista(main, "compromisos").isShown());
        assertEquals("Pendientes", main.getTitle().toString());
    }

    @Test
    public void unaAccionMuestraSuDetalleActividadesYAdjuntos() throws Exception {
        MainActivity main = iniciaSesion();
        // The detail covers the actions screen, which stays hidden behind it, and its fields match
        // the first action of the first commitment.
        View detalle = abreDetalle(main);
        assertEquals("Detalle Actividad", main.getTitle().toString());
        assertFalse(vista(main, AccionesFragment.class).isShown());
        assertEquals("Levantamiento de tramos dañados", texto(detalle, R.id.tv_accion));
        assertEquals("Ing. Pedro Lara", texto(detalle, R.id.tv_responsable));
        assertEquals("Dirección de Caminos", texto(detalle, R.id.tv_direccion));
        assertEquals("Área de Proyectos", texto(detalle, R.id.tv_area));
        assertEquals("15/01/2026", texto(detalle, R.id.tv_fecha_inicio));
        assertEquals("100%", texto(detalle, R.id.tv_avance));
        assertTrue(muestra((ImageView) detalle.findViewById(R.id.iv_semaforo), R.drawable.circulo_verde));
        assertEquals("Se recorrieron 120 km y se marcaron 34 tramos por reparar.",
                texto(detalle, R.id.tv_detalle_actividades));

        // Two attachments: the first row's name and the second row's description are checked.
        RecyclerView adjuntos = filas(detalle);
        assertEquals(2, adjuntos.getAdapter().getItemCount());
        assertEquals("acta.pdf", texto(adjuntos.getChildAt(0), R.id.tv_archivo_nombre));
        assertEquals("Relación de tramos", texto(adjuntos.getChildAt(1), R.id.tv_archivo_descripcion));
    }

    @Test
    public void unaAccionSinActividadesMuestraSuDetalle() throws Exception {
        MainActivity main = iniciaSesion();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_terminados, 0);
        espera(() -> filas(vista(main, "compromisos")).getChildCount() == 1);
        filas(abreAcciones(main, 0)).getChildAt(0).performClick();
        // The wait checks that the adapter exists rather than counting rows, because this detail
        // has no rows.
        espera(() -> vista(main, DetalleAccionFragment.class) != null
                && filas(vista(main, DetalleAccionFragment.class)).getAdapter() != null);
        View detalle = vista(main, DetalleAccionFragment.class);
        assertEquals("Entrega de unidades", texto(detalle, R.id.tv_accion));
        assertEquals("", texto(detalle, R.id.tv_detalle_actividades));
        assertEquals(0, filas(detalle).getAdapter().getItemCount());
    }

    @Test
    public void tocarUnAdjuntoAbreSuDireccion() throws Exception {
        MainActivity main = iniciaSesion();
        View adjunto = filas(abreDetalle(main)).getChildAt(0);

        // The name and the description both open the same address with ACTION_VIEW, so either text
        // works as a tap target.
        adjunto.findViewById(R.id.tv_archivo_nombre).performClick();
        Intent abierto = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertEquals("http://servicios.example/wsec/docs/acta.pdf", abierto.getDataString());

        adjunto.findViewById(R.id.tv_archivo_descripcion).performClick();
        assertEquals("http://servicios.example/wsec/docs/acta.pdf", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Taps the commitment's description in the pending list and waits for its actions. */
    static View abreAcciones(MainActivity main, int posicion) throws Exception {
        // The tap goes to the description text view rather than to the whole row.
        filas(vista(main, "compromisos")).getChildAt(posicion).findViewById(R.id.tv_descripcion).performClick();
        // The wait requires at least one row, so callers can read children right after the call
        // returns.
        espera(() -> vista(main, "acciones") != null && filas(vista(main, "acciones")).getChildCount() > 0);
        return vista(main, "acciones");
    }

    /** Opens the first action of the first commitment and waits for its attachments. */
    static View abreDetalle(MainActivity main) throws Exception {
        // The first action row is tapped, and the wait requires attachment rows, so the detail's
        // data has fully arrived.
        filas(abreAcciones(main, 0)).getChildAt(0).performClick();
        espera(() -> vista(main, DetalleAccionFragment.class) != null
                && filas(vista(main, DetalleAccionFragment.class)).getChildCount() > 0);
        return vista(main, DetalleAccionFragment.class);
    }

    /**
     * What a pull does: the spinner shows, and at the end of its animation the widget calls the
     * listener that the app set. Robolectric never ends that view animation, so it is called here.
     */
    private static void desliza(SwipeRefreshLayout refresco) throws Exception {
        refresco.setRefreshing(true);
        // mListener is a private field of the support widget, so this reflection depends on that
        // name; if it is renamed, getDeclaredField throws NoSuchFieldException.
        Field oyente = SwipeRefreshLayout.class.getDeclaredField("mListener");
        oyente.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) oyente.get(refresco)).onRefresh();
    }
}
