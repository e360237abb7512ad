/*
 * Lets the signed-in user change their password. The user key is read from the "datos_usuario"
 * shared preferences and shown. Tapping the change label runs obtenDatos, which checks the three
 * fields and stores the old and new passwords in fields only when they pass. When the check
 * returns an empty message, CambioContraseniaTask sends the user, new password and old password to
 * ConexionSW.cambiaContraseña on a background thread. It then shows a toast and, on success, goes
 * back.
 */
package mx.gob.taltetra.seguimientocompromisos.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import mx.gob.taltetra.seguimientocompromisos.ConexionSW;
import mx.gob.taltetra.seguimientocompromisos.R;
import mx.gob.taltetra.seguimientocompromisos.util.Constantes;

public class CambioContraseniaFragment extends Fragment implements Constantes{

    private View mView;
    /**
     * obtenDatos fills the two password fields only when the check passes, and the task is started
     * only after that, so it always sends the values from the latest valid tap.
     */
    private String mUsuario, mContraseñaAnterior, mContraseñaNueva;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is kept in mView because onActivityCreated and obtenDatos look up child views
        // from it after onCreateView returns.
        mView = inflater.inflate(R.layout.fragment_cambio_contrasenia, null);

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("Cambio de contraseña");

        SharedPreferences preferencias = getActivity().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
        TextView tvUsuario = (TextView) mView.findViewById(R.id.tv_clave_usuario);
        // An empty string is used when no user is saved, and that empty key is still sent with the
        // change request.
        mUsuario = preferencias.getString("usuario", "");
        tvUsuario.setText(mUsuario);

        TextView tvCambiaContraseña = (TextView) mView.findViewById(R.id.tv_cambia_contraseña);

        tvCambiaContraseña.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mensaje = obtenDatos();

                // An empty message means the check passed and the fields are ready for the task.
                if (!mensaje.equals(""))
                    Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
                else {
                    CambioContraseniaTask task = new CambioContraseniaTask();
                    task.execute();
                }
            }
        });
    }


    /**
     * Returns the message of the first failed rule, or "" when both pass. The old password must
     * not be empty, and the new password must equal the confirmation. An empty new password passes
     * when the confirmation is also empty; for example, "abc", "" and "" is accepted.
     */
    private String obtenDatos(){

        EditText etContraseñaAnterior = (EditText) mView.findViewById(R.id.et_contraseña_anterior);
        EditText etContraseñaNueva = (EditText) mView.findViewById(R.id.et_contraseña_nueva);
        EditText etConfirmaContraseña = (EditText) mView.findViewById(R.id.et_confirma_contraseña);

        String contraseñaAnterior = etContraseñaAnterior.getText().toString();
        String contraseñaNueva = etContraseñaNueva.getText().toString();
        String confirmaContraseña = etConfirmaContraseña.getText().toString();

        String mensaje = "";

        if (contraseñaAnterior.equals(""))
            mensaje = "Ingrese la contraseña anterior";
        else
        if (!contraseñaNueva.equals(confirmaContraseña))
            mensaje = "Las contraseñas no coinciden";
        else {
            mContraseñaAnterior = contraseñaAnterior;
            mContraseñaNueva = contraseñaNueva;
        }

        return mensaje;
    }


    /**
     * Esta clase realiza el cambio en el servicio
     */
    private class CambioContraseniaTask extends AsyncTask<String, Void, Boolean>{

        /**
         * Returns false both when the service reports no change and on IOException, which is only
         * printed, so the user sees the same error toast in both cases.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            ConexionSW sw = new ConexionSW();
            boolean cambiada = false;

            try {
                // The order is user, new password, old password.
                cambiada = sw.cambiaContraseña(mUsuario, mContraseñaNueva, mContraseñaAnterior);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return cambiada;
        }


        @Override
        protected void onPostExecute(Boolean cambiada) {
            super.onPostExecute(cambiada);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;

            // doInBackground always returns a non-null Boolean, so unboxing here cannot throw.
            if (cambiada){
                Toast.makeText(getActivity(), "Se cambió la contraseña correctamente", Toast.LENGTH_LONG).show();
                // After a successful change the user is taken back to the previous screen.
                getActivity().onBackPressed();
            } else
                Toast.makeText(getActivity(), "Ocurrió un error al cambiar la contraseña", Toast.LENGTH_LONG).show();
        }
    }
}
