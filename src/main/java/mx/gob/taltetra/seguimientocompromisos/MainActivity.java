/*
 * Main screen of the app: a navigation drawer switches sections, and every section's fragment is
 * shown in the single container R.id.frame. Fragments call the public muestra* methods to drill
 * down: each added screen goes over a hidden parent with a back-stack entry and is tracked in
 * fragmentosActivos. Each drawer section starts by clearing them through quitaFragmentos. The
 * activity also asks for write-storage permission at start and downloads files with
 * DownloadManager into the external storage root. A receiver registered in onCreate and
 * unregistered in onDestroy updates the views passed to descargaArchivo and opens the finished
 * file. Back handling asks for a second press within two seconds before leaving the base screen,
 * then restores the toolbar title.
 */
package mx.gob.taltetra.seguimientocompromisos;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mx.gob.taltetra.seguimientocompromisos.fragment.AccionesFragment;
import mx.gob.taltetra.seguimientocompromisos.fragment.CambioContraseniaFragment;
import mx.gob.taltetra.seguimientocompromisos.fragment.CompromisosFragment;
import mx.gob.taltetra.seguimientocompromisos.fragment.DetalleAccionFragment;
import mx.gob.taltetra.seguimientocompromisos.fragment.FormaCorreoFragment;
import mx.gob.taltetra.seguimientocompromisos.fragment.PerfilUsuarioFragment;
import mx.gob.taltetra.seguimientocompromisos.model.Accion;
import mx.gob.taltetra.seguimientocompromisos.model.Compromiso;
import mx.gob.taltetra.seguimientocompromisos.util.Constantes;

/**
 * Acts as the drawer's item listener and as a click listener for child views, and implements
 * Constantes, which supplies PENDIENTES, TERMINADOS and the CORREO_* values used unqualified
 * below.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        Constantes, View.OnClickListener {

    /**
     * Latest list fragment; a new one replaces it on each muestraCompromisosFragment call. It is
     * not kept in fragmentosActivos, so quitaFragmentos leaves it in place.
     */
    private Fragment fragmentCompromisos;
    /**
     * Latest actions list; the detail and action-email screens hide it, so it must be set before
     * they open. It stays null until a commitment is first opened.
     */
    private Fragment fragmentAcciones;
    /**
     * Read only by onBackPressed to pick the title when the profile is showing again.
     */
    private Fragment fragmentPerfilUsuario;

    /**
     * Id returned by dm.enqueue for the newest download; queryStatus filters on it.
     */
    private long lastDownload;
    private DownloadManager dm;

    /**
     * The progress bar and icon given to the latest descargaArchivo call; the completion receiver
     * changes these views, so a later call redirects it to new ones.
     */
    private ProgressBar mProgreso;
    private ImageView mIvDescarga;
    /**
     * Last URL segment of the latest download, which is both the file name under the external
     * storage root and the source of the MIME extension.
     */
    private String mFilePath;
    /**
     * PENDIENTES or TERMINADOS, whichever list was last shown, so the back handler can restore the
     * matching title.
     */
    private int mTipo;

    /**
     * Fragments stacked over the base screen in the current section; quitaFragmentos removes them
     * all on a section change.
     */
    private List<Fragment> fragmentosActivos;
    private Uri mUri;
    private Handler mHandler;

    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission's answer.
     */
    private final int PERMISO_ESCRITURA = 1;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(onComplete);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mHandler = new Handler();

        // Runtime permission prompts exist only from API 23; older versions grant the permission
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                // Android returns true here after the user has denied the permission once, so an
                // explanation dialog is shown before asking again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Posted to the main-thread handler so the dialog is built after onCreate has
                    // returned, not in the middle of it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder alerta = new AlertDialog.Builder(MainActivity.this);

                            alerta.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISO_ESCRITURA);
                                }
                            });
                            alerta.setMessage(R.string.detalle_permiso);
                            // Closing the dialog without the button, such as by tapping outside
                            // it, also leads to the system prompt.
                            alerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISO_ESCRITURA);
                                }
                            });
                            alerta.show();

                        }
                    });


                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                } else {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISO_ESCRITURA);
                }
            }
        }
        // The list must exist before muestraCompromisosFragment() runs below, because that method
        // starts with quitaFragmentos(), which iterates it.
        fragmentosActivos = new ArrayList<>();

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            // let the window draw the system bar backgrounds so the status bar color applies
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // -1 marks that nothing has been enqueued yet.
        lastDownload = -1L;
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Must be registered before descargaArchivo can enqueue anything, or the completion
        // broadcast would go unheard.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The pending list is the start screen; it must run after fragmentosActivos exists and the
        // toolbar is set.
        muestraCompromisosFragment(PENDIENTES);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's home button to the drawer; syncState draws the icon in
        // the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Marks the first drawer item as selected, since no selection event fires for the start
        // screen.
        navigationView.getMenu().getItem(0).setChecked(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISO_ESCRITURA: {
                // Only this request code is handled and the result is not stored; descargaArchivo
                // checks the permission again on every call.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    /**
     * Resets the section to a fresh commitments list of the given type. Each id comes from the
     * launching intent and, when that extra is absent or 0, from the "datos_usuario" preferences.
     * For example, with no extras and id_usuario 7 stored, the fragment receives 7; with neither,
     * it receives 0.
     */
    private void muestraCompromisosFragment(int tipo) {

        quitaFragmentos();
        mTipo = tipo;

        Fragment fragmentoCompromisos = new CompromisosFragment();
        Bundle argumentos = new Bundle();

        // 0 doubles as "not supplied" for both extras, so a real id of 0 would also fall through
        // to the preferences.
        int idDependencia = getIntent().getIntExtra("id_dependencia", 0);
        int idUsuario = getIntent().getIntExtra("id_usuario", 0);

        if (idDependencia == 0) {
            idDependencia = getSharedPreferences("datos_usuario", MODE_PRIVATE).getInt("id_dependencia", 0);
        }
        if (idUsuario == 0) {
            idUsuario = getSharedPreferences("datos_usuario", MODE_PRIVATE).getInt("id_usuario", 0);
        }

        argumentos.putInt("id_dependencia", idDependencia);
        argumentos.putInt("id_usuario", idUsuario);
        // Tells the fragment which list to show, PENDIENTES or TERMINADOS.
        argumentos.putInt("tipo", tipo);

        fragmentoCompromisos.setArguments(argumentos);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentCompromisos = fragmentoCompromisos;
        // The base list replaces whatever the frame shows, the former list included, and gets no
        // back-stack entry, so pressing back on it goes to the exit confirmation.
        fragmentTransaction.replace(R.id.frame, fragmentoCompromisos, "compromisos").commit();
    }

    /**
     * Opens the actions of a commitment over the list. The commitment's fields go into arguments
     * under the keys the actions fragment reads. The list is hidden rather than removed, so
     * popping the back-stack entry reverses both the hide and the add and shows it again.
     * fragmentCompromisos is set by onCreate, so it exists here.
     */
    public void muestraAccionesFragment(Compromiso compromiso) {

        Fragment fragmentoAcciones = new AccionesFragment();
        // Kept in the field because the detail and email screens hide it and onBackPressed reads
        // its visibility.
        fragmentAcciones = fragmentoAcciones;

        Bundle argumentos = new Bundle();
        argumentos.putInt("id_proyecto", compromiso.getId());
        argumentos.putString("d_proyecto", compromiso.getDescripcion());
        argumentos.putString("d_objetivo", compromiso.getObjetivo());
        argumentos.putString("f_inicio", compromiso.getFechaInicio());
        argumentos.putString("f_fin", compromiso.getFechaFin());
        argumentos.putInt("avance", compromiso.getAvance());
        argumentos.putString("semaforo", compromiso.getSemaforo());

        fragmentoAcciones.setArguments(argumentos);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack("pila_fragment");
        fragmentTransaction.hide(fragmentCompromisos);

        // Tracked so that a drawer switch removes it even if it is still on screen.
        fragmentosActivos.add(fragmentoAcciones);

        fragmentTransaction.add(R.id.frame, fragmentoAcciones, "acciones").commit();
    }

    /**
     * Opens one action's detail over the actions list; callable only after
     * muestraAccionesFragment, since it hides fragmentAcciones. The action's own id and its parent
     * commitment's id are both passed.
     */
    public void muestraDetalleAccionFragment(Accion accion) {

        Fragment fragmentoAccion = new DetalleAccionFragment();

        Bundle argumentos = new Bundle();
        argumentos.putInt("id_proyecto", accion.getIdCompromiso());
        argumentos.putInt("id_accion", accion.getId());
        argumentos.putString("d_accion", accion.getDescripcion());
        argumentos.putString("responsable", accion.getResponsable());
        argumentos.putString("dep", accion.getDependencia());
        argumentos.putString("dir", accion.getDireccion());
        argumentos.putString("area", accion.getArea());
        argumentos.putString("f_inicio", accion.getFechaInicio());
        argumentos.putString("f_fin", accion.getFechaFin());
        argumentos.putString("semaforo", accion.getSemaforo());
        argumentos.putInt("avance", accion.getAvance());

        fragmentoAccion.setArguments(argumentos);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack("pila_fragment");
        fragmentTransaction.hide(fragmentAcciones);
        fragmentosActivos.add(fragmentoAccion);
        // Added without a tag, unlike the list and actions fragments, and reached by back through
        // the "pila_fragment" entry.
        fragmentTransaction.add(R.id.frame, fragmentoAccion).commit();

    }

    /**
     * Opens the general email form, tagged CORREO_GENERAL, as a new section. It has no back-stack
     * entry, so back on it reaches the exit prompt.
     */
    private void muestraFormaCorreoFragment() {
        quitaFragmentos();

        Fragment fragmentoCorreo = new FormaCorreoFragment();

        Bundle argumentos = new Bundle();
        argumentos.putInt("tipo", CORREO_GENERAL);
        fragmentoCorreo.setArguments(argumentos);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentosActivos.add(fragmentoCorreo);
        // replace removes every fragment in the frame, the base list included; fragmentCompromisos
        // still refers to it but it is no longer visible.
        fragmentTransaction.replace(R.id.frame, fragmentoCorreo);
        fragmentTransaction.commit();
    }

    /**
     * Clears the current section's stacked screens. The back-stack pop is queued before this
     * transaction, so both run in that order when the manager executes them.
     */
    private void quitaFragmentos() {
        // The former section's back-stack entries go too, so back does not undo them later.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        for (int i = 0; i < fragmentosActivos.size(); i++) {
            fragmentTransaction.remove(fragmentosActivos.get(i));
        }
        // Emptying the list stops the next call from removing the same fragments again.
        fragmentosActivos.clear();
        fragmentTransaction.commit();
    }

    /**
     * Shows the user profile as a new section. The list and actions fragments are removed
     * explicitly on top of the replace.
     */
    private void muestraPerfilUsuarioFragment() {

        quitaFragmentos();
        Fragment fragment = new PerfilUsuarioFragment();
        fragmentPerfilUsuario = fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentCompromisos != null) {
            fragmentTransaction.remove(fragmentCompromisos);
        }
        if (fragmentAcciones != null) {
            fragmentTransaction.remove(fragmentAcciones);
        }

        fragmentTransaction.replace(R.id.frame, fragment);
        fragmentosActivos.add(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Shows the password-change screen over the profile with its own back-stack entry,
     * "pila_datos". Nothing is hidden first, so the fragment below stays in the frame under it.
     */
    public void muestraCambioContraseñaFragment() {

        Fragment fragment = new CambioContraseniaFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.addToBackStack("pila_datos");
        fragmentosActivos.add(fragment);

        fragmentTransaction.add(R.id.frame, fragment).commit();
    }

    /**
     * Opens the email form for a commitment, tagged CORREO_COMPROMISO, over whichever of the list
     * or the actions is visible.
     */
    public void muestraCorreoCompromiso(int idCompromiso) {

        Fragment fragment = new FormaCorreoFragment();

        Bundle argumentos = new Bundle();
        argumentos.putInt("id_proyecto", idCompromiso);
        argumentos.putInt("tipo", CORREO_COMPROMISO);

        fragment.setArguments(argumentos);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack("pila_fragment");
        fragmentosActivos.add(fragment);
        fragmentTransaction.add(R.id.frame, fragment);

        // The list is checked first; if neither is visible, nothing is hidden and the form is only
        // added on top.
        if (fragmentCompromisos != null && fragmentCompromisos.isVisible()) {
            fragmentTransaction.hide(fragmentCompromisos);
        } else if (fragmentAcciones != null && fragmentAcciones.isVisible()) {
            fragmentTransaction.hide(fragmentAcciones);
        }

        fragmentosActivos.add(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Opens the email form about one action, tagged CORREO_ACCION with both ids; it hides
     * fragmentAcciones, so that screen must have been opened before.
     */
    public void muestraCorreoAccion(int idCompromiso, int idAccion) {
        Fragment fragment = new FormaCorreoFragment();

        Bundle argumentos = new Bundle();
        argumentos.putInt("id_proyecto", idCompromiso);
        argumentos.putInt("id_accion", idAccion);
        argumentos.putInt("tipo", CORREO_ACCION);

        fragment.setArguments(argumentos);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack("pila_fragment");
        fragmentTransaction.hide(fragmentAcciones);
        fragmentosActivos.add(fragment);
        fragmentTransaction.add(R.id.frame, fragment).commit();
    }

    /**
     * An open drawer consumes the press and only closes. Otherwise the title is refreshed a little
     * later and the press either pops a screen, arms the exit prompt or leaves.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // The 100 ms delay lets the pop that super.onBackPressed queues finish, so isVisible
            // reflects the screen now on top. With the detail popped, the actions list shows and
            // the title becomes "Actividades".
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fragmentAcciones != null && fragmentAcciones.isVisible()) {
                        setTitle("Actividades");
                    } else if (fragmentCompromisos != null && fragmentCompromisos.isVisible()) {
                        if (mTipo == PENDIENTES) {
                            setTitle("Pendientes");
                        } else {
                            setTitle("Terminados");
                        }
                    } else if (fragmentPerfilUsuario != null && fragmentPerfilUsuario.isVisible()) {
                        setTitle(R.string.perfil_usuario);
                    }
                }
            }, 100);

            // On the base screen the first press only shows the toast. For example, presses at 0 s
            // and 1.5 s leave; presses at 0 s and 2.5 s show the toast twice, because the flag was
            // reset in between. With screens on the back stack, every press goes straight to
            // super, which pops one.
            if (!doubleBackToExitPressedOnce && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Presione nuevamente para salir.", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Each drawer item starts a fresh section; the drawer closes whatever was chosen. Returning
     * true shows the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_pendientes) {
            muestraCompromisosFragment(PENDIENTES);
        } else if (id == R.id.nav_terminados) {
            muestraCompromisosFragment(TERMINADOS);
        } else if (id == R.id.nav_correo) {
            muestraFormaCorreoFragment();
        } else if (id == R.id.nav_perfil) {
            muestraPerfilUsuarioFragment();
        } else if (id == R.id.nav_cerrar) {
            // Logging out clears the stored user data and closes this screen.
            cierraSesion();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Handles clicks from views whose listener is this activity; only the password-change button
     * does anything.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cambiar_contraseña: {
                muestraCambioContraseñaFragment();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clearing "datos_usuario" also removes the fallback ids that muestraCompromisosFragment
     * reads. apply writes in the background, so finish does not wait for it.
     */
    private void cierraSesion() {
        SharedPreferences datos = getSharedPreferences("datos_usuario", MODE_PRIVATE);
        SharedPreferences.Editor editor = datos.edit();
        editor.clear();
        editor.apply();
        finish();
    }

    /**
     * Armed by the first back press on the base screen and reset 2000 ms later by a delayed
     * runnable.
     */
    private boolean doubleBackToExitPressedOnce;

    /**
     * Runs when DownloadManager announces a finished download. It switches the views from the
     * latest descargaArchivo call to the done icon, offers an app chooser for the file, and makes
     * both views reopen it on tap. It reads mProgreso, mIvDescarga, mFilePath and mUri, so those
     * must already be set.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {

            mProgreso.setIndeterminate(false);
            mProgreso.setVisibility(View.INVISIBLE);

            mIvDescarga.setImageResource(R.drawable.ic_done);
            mIvDescarga.setVisibility(View.VISIBLE);

            File path = Environment.getExternalStorageDirectory();
            File file = new File(path, mFilePath);
            Uri uri = Uri.fromFile(file);

            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setData(uri);

            Log.d("TEST", mFilePath);
            Log.d("TEST", file.getAbsolutePath());
            Log.d("TEST", Uri.fromFile(file).toString());

            // The text after the last dot: "a.b.pdf" gives "pdf". A name with no dot gives the
            // whole name, which has no type.
            String extension = mFilePath.substring(mFilePath.lastIndexOf('.') + 1);

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            // Returns null for an unknown extension, in which case the intent carries no type.
            String mimeType = myMime.getMimeTypeFromExtension(extension);

            // setDataAndType replaces the data set above; mUri names the same file, built from the
            // same directory and name in descargaArchivo.
            intent2.setDataAndType(mUri, mimeType);

            // The chooser asks the user for an app each time the download completes.
            startActivity(Intent.createChooser(intent2, "Open folder"));

            // A later tap reopens the file directly, with FLAG_ACTIVITY_NEW_TASK, and shows a
            // toast instead of failing when no app handles the type.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String extension2 = mFilePath.substring(mFilePath.lastIndexOf('.') + 1);

                    //Abrir según extensión
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    String mimeType = myMime.getMimeTypeFromExtension(extension2);
                    newIntent.setDataAndType(mUri, mimeType);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(newIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                    }
                }
            };

            // The same listener on both views, so tapping either the bar or the icon opens the
            // file.
            mProgreso.setOnClickListener(onClickListener);
            mIvDescarga.setOnClickListener(onClickListener);
        }
    };

    /**
     * Opens a previously downloaded file by the same naming rule as descargaArchivo(): last URL
     * segment at the external storage root, with its type taken from the text after the last dot.
     */
    public void abreArchivo(String urlArchivo) {

        // split drops trailing empty strings, so "a/b/informe.pdf" gives "informe.pdf" and "a/b/"
        // gives "b".
        String[] path = urlArchivo.split("/");
        String ruta = path[path.length - 1];

        File dir = Environment.getExternalStorageDirectory();
        File file = new File(dir, ruta);

        String extension = ruta.substring(ruta.lastIndexOf('.') + 1);

        // This local shadows the field, so opening a file here leaves the last download's URI
        // untouched.
        Uri mUri = Uri.fromFile(file);

        //Abrir según extensión
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);

        String mimeType = myMime.getMimeTypeFromExtension(extension);
        newIntent.setDataAndType(mUri, mimeType);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // The catch turns "no app for this type" into a toast.
            startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the URL to whichever app handles viewing it; nothing is tracked here and the receiver
     * is not involved.
     */
    public void descargaArchivoWeb(String urlArchivo) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlArchivo));
        startActivity(browserIntent);
    }

    /**
     * Starts a download into the external storage root under the URL's last segment, or marks it
     * done if a file of that name exists. The views are stored first because the branch without
     * permission and the receiver both use them.
     */
    public void descargaArchivo(String urlArchivo, ProgressBar progreso, ImageView ivDescarga) {
        mProgreso = progreso;
        mIvDescarga = ivDescarga;

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            Uri uri = Uri.parse(urlArchivo);
            // Either Wi-Fi or mobile data may carry the download.
            DownloadManager.Request request = new DownloadManager.Request(uri).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            String[] path = urlArchivo.split("/");
            // Same naming rule as abreArchivo, so a file saved here can later be opened by the
            // same URL.
            mFilePath = path[path.length - 1];

            File dir = Environment.getExternalStorageDirectory();

            File file = new File(dir, mFilePath);

            mUri = Uri.fromFile(file);

            request.setDestinationUri(mUri);

            request.allowScanningByMediaScanner();
            // The system notification appears during the download and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(urlArchivo));

            // Only the name is compared, so any existing file of that name counts as already
            // downloaded and nothing is enqueued.
            if (file.exists()) {
                mIvDescarga.setImageResource(R.drawable.ic_done);
                Log.d("TEST", "file exists");
            } else {
                // The returned id is kept for queryStatus; the completion broadcast later reaches
                // onComplete.
                lastDownload = dm.enqueue(request);
                Log.d("TEST", "file NOT exists");
            }
        } else {
            // Without the permission nothing is downloaded, and the views go back to the download
            // icon so the user can try again.
            Toast.makeText(this, R.string.faltan_permisos, Toast.LENGTH_LONG).show();

            mProgreso.setIndeterminate(false);
            mProgreso.setVisibility(View.INVISIBLE);

            mIvDescarga.setImageResource(R.drawable.ic_download);
            mIvDescarga.setVisibility(View.VISIBLE);
        }
    }

    //helper method to query the status of download
    // 0 when there is no such download, as before any was enqueued
    public int queryStatus() {
        // Looks up the newest enqueued download and reports its status in a toast and in the log;
        // the return value is one of DownloadManager's STATUS_* codes. With lastDownload still -1
        // the query finds no row.
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(lastDownload));
        int estado = 0;
        // A null cursor or one without rows both count as not found, leaving estado at 0.
        if (c == null || !c.moveToFirst()) {
            Toast.makeText(this, "Archivo no encontrado!", Toast.LENGTH_LONG).show();
        } else { //otherwise print download details in LogCat
            Log.d(getClass().getName(), "COLUMN_ID: " +
                    c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            Log.d(getClass().getName(), "COLUMN_BYTES_DOWNLOADED_SO_FAR: " +
                    c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
            Log.d(getClass().getName(), "COLUMN_LAST_MODIFIED_TIMESTAMP: " +
                    c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
            Log.d(getClass().getName(), "COLUMN_LOCAL_URI: " +
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            Log.d(getClass().getName(), "COLUMN_STATUS: " +
                    c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
            Log.d(getClass().getName(), "COLUMN_REASON: " +
                    c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));

            // statusMessage reads the same current row, so it must run before the cursor is
            // closed.
            Toast.makeText(this, statusMessage(c), Toast.LENGTH_LONG).show();
            estado = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        // Closed on both paths once all reads are done.
        if (c != null)
            c.close();
        return estado;
    }

    /**
     * Maps a DownloadManager status to a user message for the cursor's current row; for example
     * STATUS_PAUSED gives "Descarga pausada", and any code outside the five handled ones gets the
     * fallback text.
     */
    private String statusMessage(Cursor c) {
        String msg = "";

        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_FAILED:
                msg = "¡Descarga Incompleta!";
                break;
            case DownloadManager.STATUS_PAUSED:
                msg = "Descarga pausada";
                break;
            case DownloadManager.STATUS_PENDING:
                msg = "Descarga Pendiente";
                break;
            case DownloadManager.STATUS_RUNNING:
                msg = "Descarga en progreso";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Descarga Completa";
                break;
            default:
                msg = "Download is nowhere in sight";
                break;
        }

        return (msg);
    }
}
