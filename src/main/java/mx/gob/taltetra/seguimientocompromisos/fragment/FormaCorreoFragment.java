/*
 * Shows a mail form whose behaviour depends on the "tipo" argument. Action and commitment mails
 * are pre-filled from the web service, while a general mail starts with only the sender and
 * enables the recipient and subject fields. onActivityCreated reads the ids and the type into
 * fields, turns on the options menu and starts the matching fetch; tapping the send item starts
 * one of three send tasks, chosen by mTipo. mView is set in onViewCreated, which runs before
 * onActivityCreated, and every helper that looks up views relies on that order.
 */
package mx.gob.taltetra.seguimientocompromisos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import mx.gob.taltetra.seguimientocompromisos.ConexionSW;
import mx.gob.taltetra.seguimientocompromisos.R;
import mx.gob.taltetra.seguimientocompromisos.model.Correo;
import mx.gob.taltetra.seguimientocompromisos.util.Constantes;

import org.json.JSONException;

public class FormaCorreoFragment extends Fragment implements Constantes {
    /**
     * Set in onViewCreated and used by every helper that looks up or reads the form fields.
     */
    private View mView;
    private int mIdCompromiso;
    private int mIdAccion;
    /**
     * Chooses both the pre-fill in onActivityCreated and the send task in onOptionsItemSelected.
     */
    private int mTipo;
    /**
     * Read on the UI thread just before a commitment or action send, so the background task gets a
     * fixed copy of the body text; the general send does not use it.
     */
    private String mCuerpo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forma_correo, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating, so only the send menu shows while
        // this form is open.
        menu.clear();
        inflater.inflate(R.menu.enviar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.enviar) {
            EditText etCuerpo = (EditText) mView.findViewById(R.id.et_correo);
            // An unknown type matches no case and sends nothing.
            switch (mTipo) {
                case CORREO_COMPROMISO:
                    Log.d("TEST", "Correo compromiso");
                    mCuerpo = etCuerpo.getText().toString();
                    // The commitment id is passed as the task parameter, while the action send
                    // below reads its ids from the fields.
                    new CorreoCompromisoTask().execute(mIdCompromiso);
                    break;

                case CORREO_ACCION:
                    Log.d("TEST", "Correo acción");
                    mCuerpo = etCuerpo.getText().toString();
                    new CorreoAccionTask().execute();
                    break;

                case CORREO_GENERAL:
                    Log.d("TEST", "Correo general");
                    // The general send reads every field inside the task through obtenDatosCorreo,
                    // not through mCuerpo.
                    new CorreoGeneralTask().execute();
                    break;

                default:
                    break;

            }

        }
        // Returns the superclass result even after the send item has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("Correo");
        // Needed for onCreateOptionsMenu to be called, and so for the send item to appear.
        setHasOptionsMenu(true);
        int tipo = 0;
        int idCompromiso = 0;
        int idAccion = 0;
        // With no arguments, tipo and both ids stay 0, so a branch below runs only if one of the
        // type constants is 0.
        if (getArguments() != null) {
            idCompromiso = getArguments().getInt("id_proyecto");
            mIdCompromiso = idCompromiso;
            idAccion = getArguments().getInt("id_accion");
            mIdAccion = idAccion;
            tipo = getArguments().getInt("tipo");
            Log.d("TEST", "accion " + mIdAccion);
            Log.d("TEST", "compromiso " + mIdCompromiso);
            Log.d("TEST", "tipo " + tipo);
            mTipo = tipo;

        } else {
            Log.d("TEST", "arguments is null");
        }
        // Action and commitment forms are filled later by the fetch tasks; the general form is set
        // up right away on the UI thread.
        if (tipo == CORREO_ACCION)
            new DatosCorreoAccion().execute(idCompromiso, idAccion);
        else if(tipo == CORREO_COMPROMISO)
            new DatosCorreoCompromiso().execute(idCompromiso);
        else if (tipo == CORREO_GENERAL) {
            habilitaEditText();
            muestraDatosCorreoGeneral();
        }
    }

    /**
     * Fills the form with the fetched mail and puts the cursor at the end of the body. For a body
     * of 42 characters the selection goes to 42, so typing adds text after the pre-filled part.
     */
    private void muestraDatosCorreo(Correo datosCorreo) {
        TextView tvDe = (TextView) mView.findViewById(R.id.tv_de);
        tvDe.setText(datosCorreo.getDe());

        EditText etPara = (EditText) mView.findViewById(R.id.tv_para);
        etPara.setText(datosCorreo.getPara());

        EditText etAsunto = (EditText) mView.findViewById(R.id.tv_asunto);
        etAsunto.setText(datosCorreo.getAsunto());

        EditText etCuerpo = (EditText) mView.findViewById(R.id.et_correo);

        etCuerpo.setText(datosCorreo.getCuerpo());
        int posicion = etCuerpo.length();
        Editable editable = etCuerpo.getText();
        Selection.setSelection(editable, posicion);
        etCuerpo.requestFocus();
    }

    /**
     * Builds the outgoing mail from the stored "email" preference (default "") and the current
     * recipient, subject and body fields. The last two constructor arguments are always empty
     * strings.
     */
    private Correo obtenDatosCorreo() {
        SharedPreferences preferences = getActivity().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
        String de = preferences.getString("email", "");
        String para = ((EditText) mView.findViewById(R.id.tv_para)).getText().toString();
        String asunto = ((EditText) mView.findViewById(R.id.tv_asunto)).getText().toString();
        EditText etCuerpo = (EditText) mView.findViewById(R.id.et_correo);
        String cuerpo = etCuerpo.getText().toString();

        return new Correo(asunto, cuerpo, de, para, "", "");
    }

    /**
     * Empties every field, including the sender; called only after a general mail is sent, because
     * that form stays open.
     */
    private void limpiaDatos() {
        TextView tvDe = (TextView) mView.findViewById(R.id.tv_de);
        tvDe.setText("");

        EditText etPara = (EditText) mView.findViewById(R.id.tv_para);
        etPara.setText("");

        EditText etAsunto = (EditText) mView.findViewById(R.id.tv_asunto);
        etAsunto.setText("");

        EditText etCuerpo = (EditText) mView.findViewById(R.id.et_correo);
        etCuerpo.setText("");
    }

    /**
     * Only the general type calls this; the other types leave the recipient and subject fields as
     * inflated.
     */
    private void habilitaEditText() {
        EditText etPara = (EditText) mView.findViewById(R.id.tv_para);
        etPara.setEnabled(true);

        EditText etAsunto = (EditText) mView.findViewById(R.id.tv_asunto);
        etAsunto.setEnabled(true);
    }

    /**
     * Shows the stored "email" preference as the sender; if no email is stored it shows an empty
     * string.
     */
    private void muestraDatosCorreoGeneral() {
        SharedPreferences preferences = getActivity().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
        String correo = preferences.getString("email", "");
        TextView tvDe = (TextView) mView.findViewById(R.id.tv_de);
        tvDe.setText(correo);
    }

    /**
     * Sends a general mail and reports whether the service accepted it. An IOException is only
     * printed, so it ends as a false result and the "No se pudo enviar" toast.
     */
    private class CorreoGeneralTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean enviado = false;
            ConexionSW sw = new ConexionSW();
            Correo datosCorreo = obtenDatosCorreo();

            try {
                enviado = sw.enviaCorreoGeneral(datosCorreo);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return enviado;
        }

        @Override
        protected void onPostExecute(Boolean enviado) {
            super.onPostExecute(enviado);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;
            // On success the form is cleared and kept open so another mail can be written.
            if (enviado) {
                Toast.makeText(getActivity(), "Correo enviado", Toast.LENGTH_LONG).show();
                limpiaDatos();
            } else
                Toast.makeText(getActivity(), "No se pudo enviar el correo", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the action mail using the stored user id, both id fields and mCuerpo. An IOException
     * gives false, and so the failure toast.
     */
    private class CorreoAccionTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... integers) {
            ConexionSW sw = new ConexionSW();
            boolean enviado = false;

            SharedPreferences preferences = getActivity().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
            // getInt gives 0 when no "id_usuario" has been stored, and 0 is sent as the user id.
            int idUsuario = preferences.getInt("id_usuario", 0);
            try {
                enviado = sw.enviaCorreoAccion(idUsuario, mIdCompromiso, mIdAccion, mCuerpo);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return enviado;
        }

        @Override
        protected void onPostExecute(Boolean enviado) {
            super.onPostExecute(enviado);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;
            if (enviado) {
                Toast.makeText(getActivity(), "Correo enviado", Toast.LENGTH_LONG).show();
                // On success it goes back one screen, leaving the form.
                getActivity().onBackPressed();
            } else
                Toast.makeText(getActivity(), "No se pudo enviar el correo", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the pre-filled action mail; integers[0] is the commitment id and integers[1] the
     * action id, in the order onActivityCreated passes them. Errors post a toast and return null.
     */
    private class DatosCorreoAccion extends AsyncTask<Integer, Void, Correo> {
        @Override
        protected Correo doInBackground(Integer... integers) {
            ConexionSW sw = new ConexionSW();
            Correo datosCorreo = null;
            SharedPreferences preferences = getActivity().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
            int idUsuario = preferences.getInt("id_usuario", 0);
            try {
                datosCorreo = sw.obtenDatosCorreoAccion(idUsuario, integers[0], integers[1]);
            } catch (IOException e) {
                final Activity actividad = getActivity();
                if (actividad != null) actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actividad, "Error al obtener los datos", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
                final Activity actividad = getActivity();
                if (actividad != null) actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actividad, "Error al obtener los datos", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return datosCorreo;
        }

        @Override
        protected void onPostExecute(Correo correo) {
            super.onPostExecute(correo);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;
            // A null result, whether from an exception or from the service, leaves the form empty
            // and shows the error toast.
            if (correo != null)
                muestraDatosCorreo(correo);
            else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Error al obtener los datos", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Sends the commitment mail for the id passed as integers[0]. Only an IOException is caught
     * here; it posts an error toast and leaves the result false, so the failure toast follows as
     * well.
     */
    private class CorreoCompromisoTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... integers) {
            ConexionSW sw = new ConexionSW();
            boolean enviado = false;

            SharedPreferences preferences = getActivity().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
            int idUsuario = preferences.getInt("id_usuario", 0);

            try {
                enviado = sw.enviaCorreoCompromiso(idUsuario, integers[0], mCuerpo);
            } catch (IOException e) {
                final Activity actividad = getActivity();
                if (actividad != null) actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actividad, "Error al obtener los datos", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return enviado;
        }

        @Override
        protected void onPostExecute(Boolean enviado) {
            super.onPostExecute(enviado);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;
            if (enviado) {
                Toast.makeText(getActivity(), "Correo enviado", Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            } else
                Toast.makeText(getActivity(), "No se pudo enviar el correo", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the pre-filled commitment mail for the stored user and the commitment id in
     * integers[0]. It follows the same error pattern as DatosCorreoAccion.
     */
    private class DatosCorreoCompromiso extends AsyncTask<Integer, Void, Correo> {
        @Override
        protected Correo doInBackground(Integer... integers) {
            ConexionSW sw = new ConexionSW();
            Correo datosCorreo = null;
            SharedPreferences preferences = getActivity().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
            int idUsuario = preferences.getInt("id_usuario", 0);
            Log.d("TEST", "Id usuario " + idUsuario);
            try {
                datosCorreo = sw.obtenDatosCorreoCompromiso(idUsuario, integers[0]);
            } catch (IOException e) {
                final Activity actividad = getActivity();
                if (actividad != null) actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actividad, "Error al obtener los datos", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
                final Activity actividad = getActivity();
                if (actividad != null) actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actividad, "Error al obtener los datos", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return datosCorreo;
        }

        @Override
        protected void onPostExecute(Correo correo) {
            super.onPostExecute(correo);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;
            // A null result leaves the form as inflated; here the error toast is shown directly,
            // since onPostExecute already runs on the UI thread.
            if (correo != null)
                muestraDatosCorreo(correo);
            else {
                Toast.makeText(getActivity(), "Error al obtener los datos", Toast.LENGTH_LONG).show();
            }
        }
    }
}
