/*
 * Shows the details of one action from the fragment arguments, then loads more from the web
 * service in two background steps, one after the other. onViewCreated fills the header fields from
 * the arguments, stores the project and action ids in fields and starts DetalleAccionTask. When
 * that task returns a description, it shows it and only then starts ArchivosAdjuntosTask, which
 * fills the recycler with attachments. Both tasks read the id fields, so the ids must be set
 * before the first task runs; the mail icon passes the same ids to MainActivity.
 */
package mx.gob.taltetra.seguimientocompromisos.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import mx.gob.taltetra.seguimientocompromisos.ConexionSW;
import mx.gob.taltetra.seguimientocompromisos.MainActivity;
import mx.gob.taltetra.seguimientocompromisos.R;
import mx.gob.taltetra.seguimientocompromisos.adapter.AdjuntosAdapter;
import mx.gob.taltetra.seguimientocompromisos.model.Archivo;
import mx.gob.taltetra.seguimientocompromisos.util.Constantes;

import org.json.JSONException;

public class DetalleAccionFragment extends Fragment implements Constantes {
    /**
     * Kept so muestraDetalleAccion can look up the description view after the background task
     * returns.
     */
    private View mView;
    private RecyclerView mRecycler;
    private AdjuntosAdapter mAdapter;
    /**
     * Set from the arguments in onViewCreated and read by both tasks and by the mail click
     * handler; a missing key gives 0.
     */
    private int mIdCompromiso;
    private int mIdAccion;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_detalle_accion, null);

        return mView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();

        // Get detalle accion
        TextView tvAccion = (TextView) view.findViewById(R.id.tv_accion);
        // Header texts come straight from the arguments with no network call, so they show at once
        // while the tasks are still running.
        tvAccion.setText(extras.getString("d_accion"));

        TextView tvResponsable = (TextView) view.findViewById(R.id.tv_responsable);
        tvResponsable.setText(extras.getString("responsable"));

        TextView tvDependencia = (TextView) view.findViewById(R.id.tv_dependencia);
        tvDependencia.setText(extras.getString("dep"));

        TextView tvDireccion = (TextView) view.findViewById(R.id.tv_direccion);
        LinearLayout layoutDireccion = (LinearLayout) view.findViewById(R.id.layout_direccion);
        LinearLayout layoutArea = (LinearLayout) view.findViewById(R.id.layout_area);
        Log.v("TEST", "direccion " + extras.getString("dir"));
        Log.v("TEST", "area " + extras.getString("area"));

        // The address row is made visible only for a non-null, non-empty value; otherwise no text
        // is set and its visibility stays as inflated. The area row below follows the same rule.
        if (extras.getString("dir") != null && !extras.getString("dir").equals("")) {
            layoutDireccion.setVisibility(View.VISIBLE);
            tvDireccion.setText(extras.getString("dir"));
        }

        TextView tvArea = (TextView) view.findViewById(R.id.tv_area);
        if (extras.getString("area") != null && !extras.getString("area").equals("")) {
            layoutArea.setVisibility(View.VISIBLE);
            tvArea.setText(extras.getString("area"));
        }

        TextView tvFechaInicio = (TextView) view.findViewById(R.id.tv_fecha_inicio);
        tvFechaInicio.setText(extras.getString("f_inicio"));

        TextView tvFechaFin = (TextView) view.findViewById(R.id.tv_fecha_fin);
        tvFechaFin.setText(extras.getString("f_fin"));

        TextView tvAvance = (TextView) view.findViewById(R.id.tv_avance);
        // getInt gives 0 for a missing key, so the field then reads "0%"; for 75 it reads "75%".
        tvAvance.setText(extras.getInt("avance") + "%");

        ImageView ivSemaforo = (ImageView) view.findViewById(R.id.iv_semaforo);

        // Maps the status code to a colour: "A" gives yellow, "V" gives green, and any other
        // non-null code, such as "" or "R", gives red. A null code leaves resSemaforo at 0.
        int resSemaforo = 0;
        String semaforo = extras.getString("semaforo");
        if (semaforo != null) {
            if (semaforo.equals("A"))
                resSemaforo = R.drawable.circulo_amarillo;
            else if (semaforo.equals("V"))
                resSemaforo = R.drawable.circulo_verde;
            else
                resSemaforo = R.drawable.circulo_rojo;
        }

        RelativeLayout layoutCorreo = (RelativeLayout) view.findViewById(R.id.layout_correo);
        layoutCorreo.setVisibility(View.VISIBLE);

        ivSemaforo.setImageResource(resSemaforo);

        ImageView ivCorreo = (ImageView) view.findViewById(R.id.iv_correo);
        // The ids are read when the icon is tapped, not when the listener is created, so the later
        // assignment below is what gets sent. The cast means this fragment must be hosted by
        // MainActivity.
        ivCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).muestraCorreoAccion(mIdCompromiso, mIdAccion);
            }
        });

        // Get info archivos
        mRecycler = (RecyclerView) view.findViewById(R.id.main_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecycler.setLayoutManager(layoutManager);

        // These must be assigned before obtenDetalleAccion, because both tasks read the fields on
        // their background thread.
        mIdCompromiso = getArguments().getInt("id_proyecto");
        mIdAccion = getArguments().getInt("id_accion");
        obtenDetalleAccion();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("Detalle Actividad");
    }

    private void obtenDetalleAccion() {
        DetalleAccionTask detalleAccionTask = new DetalleAccionTask();
        detalleAccionTask.execute();
    }

    /**
     * Called only from DetalleAccionTask.onPostExecute after a description arrives, so if the
     * description fails the attachments are never requested.
     */
    private void obtenArchivosAdjuntos() {
        ArchivosAdjuntosTask archivosAdjuntosTask = new ArchivosAdjuntosTask();
        archivosAdjuntosTask.execute();
    }

    private void muestraDetalleAccion(String detalleDescripcion) {
        TextView tvDetalleAccion = (TextView) mView.findViewById(R.id.tv_detalle_actividades);
        tvDetalleAccion.setText(detalleDescripcion);
    }

    /**
     * Builds a new adapter on every call and replaces any adapter already on the recycler.
     */
    private void muestraArchivosAdjuntos(List<Archivo> archivos) {
        Log.d("TEST", "Num archivos " + archivos.size());
        mAdapter = new AdjuntosAdapter(archivos, getActivity());
        mRecycler.setAdapter(mAdapter);
    }

    /**
     * Fetches the attachment list for mIdAccion. On an IOException or JSONException it posts an
     * error toast and returns null, and onPostExecute then shows the same message a second time.
     */
    private class ArchivosAdjuntosTask extends AsyncTask<Void, Void, List<Archivo>> {
        @Override
        protected List<Archivo> doInBackground(Void... voids) {
            ConexionSW sw = new ConexionSW();
            List<Archivo> archivos = null;

            try {
                archivos = sw.obtenArchivos(mIdAccion);
            } catch (IOException e) {
                // getActivity can be null here if the fragment has been detached while the request
                // was running, so the toast is skipped in that case.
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

            return archivos;
        }

        @Override
        protected void onPostExecute(List<Archivo> archivos) {
            super.onPostExecute(archivos);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;
            // A null list means the request failed; an empty list is still passed on and shows no
            // rows.
            if (archivos != null)
                muestraArchivosAdjuntos(archivos);
            else {
                // onPostExecute already runs on the UI thread, so runOnUiThread shows this toast
                // right away.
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
     * Fetches the description for the project and action ids. It follows the same error pattern as
     * ArchivosAdjuntosTask: a toast and a null result.
     */
    private class DetalleAccionTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            ConexionSW sw = new ConexionSW();
            String detalleActividad = null;
            try {
                detalleActividad = sw.obtenDescripcionActividades(mIdCompromiso, mIdAccion);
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

            return detalleActividad;
        }

        @Override
        protected void onPostExecute(String detalleAccion) {
            super.onPostExecute(detalleAccion);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;
            // A successful description is what triggers the attachment request, which keeps the
            // two calls in that order.
            if (detalleAccion != null) {
                muestraDetalleAccion(detalleAccion);
                obtenArchivosAdjuntos();
            }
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
}
