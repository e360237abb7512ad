/*
 * Checks MainActivity's attachment download. With write permission, descargaArchivo queues one
 * DownloadManager request for a file in external storage. The completion broadcast then updates
 * the progress bar and icon and offers to open the file, and a file already on disk skips the
 * download. Without permission, nothing is queued and a toast explains why.
 */
package mx.gob.taltetra.seguimientocompromisos;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An attachment downloaded to storage with DownloadManager, and its completion. */
@RunWith(RobolectricTestRunner.class)
public class DescargaTest extends PruebaConServicio {

    private static final String URL = "http://servicios.example/wsec/docs/acta.pdf";

    @Test
    public void laDescargaSeEncolaYSuTerminoOfreceAbrirElArchivo() throws Exception {
        // Permission is granted before signing in, so descargaArchivo is allowed to write to
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = iniciaSesion();
        ProgressBar progreso = new ProgressBar(main);
        ImageView icono = new ImageView(main);
        main.descargaArchivo(URL, progreso, icono);

        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager descargas = shadowOf(dm);
        assertEquals(1, descargas.getRequestCount());
        // The expected file takes the URL's last path segment as its name and sits at the root of
        // external storage.
        File archivo = new File(Environment.getExternalStorageDirectory(), "acta.pdf");
        Cursor encoladas = dm.query(new DownloadManager.Query());
        assertTrue(encoladas.moveToFirst());
        DownloadManager.Request solicitud = descargas.getRequest(encoladas.getLong(encoladas.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(Uri.fromFile(archivo), shadowOf(solicitud).getDestination());
        assertEquals(Uri.parse(URL), shadowOf(solicitud).getUri());
        // Setting the status on the shadow request lets queryStatus read RUNNING back through a
        // DownloadManager query.
        shadowOf(solicitud).setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals(DownloadManager.STATUS_RUNNING, main.queryStatus());

        // Completion makes the bar INVISIBLE and shows ic_done. It also starts a chooser that
        // wraps a PDF view intent for the saved file.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        espera(() -> progreso.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, icono.getVisibility());
        assertTrue(muestra(icono, R.drawable.ic_done));
        Intent elegir = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        Intent abrir = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(archivo), abrir.getData());
        assertEquals("application/pdf", abrir.getType());

        // abreArchivo opens the same local file directly with ACTION_VIEW and the PDF type,
        // without a chooser.
        main.abreArchivo(URL);
        Intent abierto = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertEquals(Uri.fromFile(archivo), abierto.getData());
        assertEquals("application/pdf", abierto.getType());

        // Once the file exists, a second call queues nothing, so the count stays 1, and it marks
        // the icon done immediately.
        assertTrue(archivo.createNewFile());
        ImageView otroIcono = new ImageView(main);
        main.descargaArchivo(URL, new ProgressBar(main), otroIcono);
        assertEquals(1, descargas.getRequestCount());
        assertTrue(muestra(otroIcono, R.drawable.ic_done));
    }

    @Test
    public void sinPermisoNoSeDescargaYSeAvisa() throws Exception {
        MainActivity main = iniciaSesion();
        // With nothing queued, queryStatus returns 0 and shows the not-found toast.
        assertEquals(0, main.queryStatus());
        assertEquals("Archivo no encontrado!", ultimoToast());
        ImageView icono = new ImageView(main);
        // Without permission, the faltan_permisos toast appears, no request is queued, and the
        // icon keeps ic_download.
        main.descargaArchivo(URL, new ProgressBar(main), icono);

        assertEquals(main.getString(R.string.faltan_permisos), ultimoToast());
        assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(muestra(icono, R.drawable.ic_download));
    }
}
