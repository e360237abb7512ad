/*
 * Signs a user in from an email and password form in two chained background steps. LoginTask asks
 * the service for the user id, and a nonzero id starts DatosUsuarioTask to fetch the full profile.
 * A returned profile is saved to the datos_usuario preferences and MainActivity is started with
 * the dependency and user ids, closing this screen. A zero id or a missing profile closes the
 * progress dialog and shows the same alert. The dialog in pd is opened by the first task and stays
 * up across the hand-off, so only the path that ends the flow dismisses it.
 */
package mx.gob.taltetra.seguimientocompromisos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import mx.gob.taltetra.seguimientocompromisos.model.Usuario;
import mx.gob.taltetra.seguimientocompromisos.util.Constantes;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity implements Constantes {

    /**
     * Shared by both tasks: set by muestraDialogo and dismissed by ocultaDialogo, which would
     * throw NullPointerException if no dialog had been shown yet.
     */
    private ProgressDialog pd;

    private EditText mEditCorreo;
    private EditText mEditContraseña;

    /**
     * Filled by obtenDatos just before the login request and read only by LoginTask.
     */
    private String mCorreo;
    private String mContraseña;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEditCorreo = (EditText)findViewById(R.id.et_correo);
        mEditContraseña = (EditText)findViewById(R.id.et_contrasena);

        TextView tvIniciarSesion = (TextView)findViewById(R.id.iniciar_sesion);
        tvIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new task with its own dialog.
                new LoginTask().execute();
            }
        });

    }

    //muestra el diálogo de carga
    private void muestraDialogo(){
        // A fresh dialog replaces the reference each time, so an earlier one still on screen can
        // no longer be dismissed through pd.
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.iniciando_sesion));
        pd.show();
    }

    //oculta el diálogo de carga
    private void ocultaDialogo(){
        pd.dismiss();
    }

    //guarda en preferencias los datos importantes del usuario
    private void guardaDatos(Usuario usuario){

        // MODE_PRIVATE keeps this preferences file readable only by this app.
        SharedPreferences preferencias = getSharedPreferences("datos_usuario", MODE_PRIVATE);

        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("clave", usuario.getClave());
        // Joins the three name parts with single spaces, so A, B and C are stored as "A B C".
        editor.putString("nombre", usuario.getNombre() + " " + usuario.getPaterno() + " " + usuario.getMaterno());
        editor.putString("email", usuario.geteMail());
        editor.putInt("id_usuario", usuario.getId());
        // The clave is stored under both the clave and the usuario keys.
        editor.putString("usuario", usuario.getClave());
        editor.putInt("id_dependencia", usuario.getIdDependencia());
        editor.putInt("id_usuario", usuario.getId());
        // apply writes to disk asynchronously, but later reads of the same preferences see the new
        // values at once.
        editor.apply();

    }

    //lanza la actividad base de la app pasándole el id de usuario para su identificación
    private void lanzaPrincipal(int idDependencia, int idUsuario){

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("id_dependencia", idDependencia);
        intent.putExtra("id_usuario", idUsuario);
        startActivity(intent);
        // finish removes the login screen, so Back from MainActivity does not return to it.
        finish();

    }

    //lee el correo y la contraseña capturados en el formulario
    private void obtenDatos(){

        mCorreo = mEditCorreo.getText().toString();
        mContraseña = mEditContraseña.getText().toString();

    }

    //inicia sesión en el sistema web
    //si regresa el id de usuario se inicia la tarea siguiente DatosUsuarioTask()
    //pero si hay error se arroja el alert dialog
    private class LoginTask extends AsyncTask<Void, Void, Integer>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            muestraDialogo();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Any IOException leaves respuesta at 0, the value obtenIdUsuario also returns for a
            // rejected login, so onPostExecute treats network errors and bad credentials alike.
            ConexionSW conexionSW = new ConexionSW();
            int respuesta = 0;
            try {
                obtenDatos();
                respuesta = conexionSW.obtenIdUsuario(mCorreo, mContraseña);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return respuesta;
        }

        @Override
        protected void onPostExecute(Integer respuesta) {
            super.onPostExecute(respuesta);

            // A nonzero id chains straight into the second request; the dialog is left open so it
            // covers both steps.
            if(respuesta != 0){

                DatosUsuarioTask datosUsuarioTask = new DatosUsuarioTask();
                datosUsuarioTask.execute(respuesta);

            }else{

                ocultaDialogo();

                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage("No se pudo iniciar sesión")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();

            }
        }
    }

    //obtiene los datos completos del usuario
    //si se regresan los datos correctamente se guardan en preferencias
    //y se lanza la actividad principal, si hay error se muestra un aviso
    private class DatosUsuarioTask extends AsyncTask<Integer, Void, Usuario>{

        /**
         * Used only inside doInBackground; the ids passed to MainActivity come from the returned
         * Usuario instead.
         */
        private int idUsuario;

        @Override
        protected Usuario doInBackground(Integer... integers) {
            // Receives the id that LoginTask passed to execute; only the first argument is read.
            idUsuario = integers[0];
            Usuario usuario = null;
            ConexionSW conexionSW = new ConexionSW();
            try {
                usuario = conexionSW.obtenDatosUsuario(idUsuario);
            } catch (IOException e) {
                // Both a network failure and a malformed profile reply leave usuario null, which
                // onPostExecute turns into the login-failed alert.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return usuario;
        }

        @Override
        protected void onPostExecute(Usuario usuario) {
            super.onPostExecute(usuario);

            // Dismissed before either branch because this task ends the flow whichever way it
            // goes.
            ocultaDialogo();

            if(usuario!= null){

                guardaDatos(usuario);

                lanzaPrincipal(usuario.getIdDependencia(), usuario.getId());

            }else{


                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage("No se pudo iniciar sesión")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();

            }

        }
    }

}
