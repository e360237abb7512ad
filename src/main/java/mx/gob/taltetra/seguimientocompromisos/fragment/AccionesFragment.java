/*
 * Shows the header details of one compromiso, taken from the fragment arguments, and lists its
 * acciones below them. The header holds the description, objective, dates, a progress percentage
 * and a colored status circle. AccionesTask loads the list off the UI thread by calling
 * ConexionSW.obtenAcciones with the id and tipo read from the arguments, and onPostExecute hands
 * the result to a new AccionesAdapter. onViewCreated starts the first load, and each
 * swipe-to-refresh starts another. Tapping the mail row asks the hosting MainActivity to show the
 * mail screen for this compromiso.
 */
package mx.gob.taltetra.seguimientocompromisos.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.gob.taltetra.seguimientocompromisos.ConexionSW;
import mx.gob.taltetra.seguimientocompromisos.MainActivity;
import mx.gob.taltetra.seguimientocompromisos.R;
import mx.gob.taltetra.seguimientocompromisos.adapter.AccionesAdapter;
import mx.gob.taltetra.seguimientocompromisos.model.Accion;
import mx.gob.taltetra.seguimientocompromisos.util.Constantes;

import org.json.JSONException;

/**
 * Este fragment carga y muestra las acciones de un compromiso
 */
public class AccionesFragment extends Fragment implements Constantes{

    private RecyclerView mRecycler;
    private AccionesAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Both are read from the arguments in onViewCreated and used later by the background task and
     * the mail click; Bundle.getInt gives 0 when a key is absent.
     */
    private int mIdCompromiso, mTipo;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container's layout params are not
        // applied to the root view.
        return inflater.inflate(R.layout.fragment_acciones, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments must be set before the fragment is shown, because every header field below
        // reads from this bundle.
        Bundle bundle = getArguments();

        TextView tvDescripcion = (TextView) view.findViewById(R.id.tv_descripcion);
        tvDescripcion.setText(bundle.getString("d_proyecto"));

        TextView tvObjetivo = (TextView) view.findViewById(R.id.tv_objetivo);
        tvObjetivo.setText(bundle.getString("d_objetivo"));

        TextView tvFechaInicio = (TextView) view.findViewById(R.id.tv_fecha_inicio);
        tvFechaInicio.setText(bundle.getString("f_inicio"));

        TextView tvFechaFin = (TextView) view.findViewById(R.id.tv_fecha_fin);
        tvFechaFin.setText(bundle.getString("f_fin"));

        TextView tvAvance = (TextView) view.findViewById(R.id.tv_avance);
        Resources res = getResources();
        // getInt returns 0 for a missing key, so the percentage text then shows 0.
        int avance = bundle.getInt("avance");
        String porcientoAvance = String.format(res.getString(R.string.porciento_avance), avance);
        tvAvance.setText(porcientoAvance);

        ImageView ivSemaforo = (ImageView) view.findViewById(R.id.iv_semaforo);
        String semaforo = bundle.getString("semaforo");
        int resSemaforo;

        // "A" gives yellow, "V" gives green, and any other code gives red; the "semaforo" key must
        // be present, because equals is called on the value.
        if (semaforo.equals("A"))
            resSemaforo = R.drawable.circulo_amarillo;
        else
        if (semaforo.equals("V"))
            resSemaforo = R.drawable.circulo_verde;
        else
            resSemaforo = R.drawable.circulo_rojo;

        ivSemaforo.setImageResource(resSemaforo);

        mRecycler = (RecyclerView) view.findViewById(R.id.main_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecycler.setLayoutManager(layoutManager);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        // These are set before the refresh listener and the first load because the task reads
        // these fields instead of its parameters.
        mIdCompromiso = getArguments().getInt("id_proyecto");
        mTipo = getArguments().getInt("tipo");

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a new task, and nothing cancels an earlier one, so whichever
                // finishes last sets the adapter.
                obtenAcciones();
            }
        });


        RelativeLayout layoutCorreo = (RelativeLayout) view.findViewById(R.id.layout_correo);

        layoutCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a MainActivity, or this cast throws
                // ClassCastException.
                MainActivity activity = (MainActivity) getActivity();
                activity.muestraCorreoCompromiso(mIdCompromiso);
            }
        });

        // The first load runs without the spinner, since the code only ever turns refreshing off.
        obtenAcciones();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Actividades");
    }


    /**
     * execute is called with no arguments because doInBackground reads mIdCompromiso and mTipo
     * directly.
     */
    private void obtenAcciones(){
        AccionesTask task = new AccionesTask();
        task.execute();
    }


    /**
     * Esta clase realiza la búsqueda de datos en el servicio
     */
    private class AccionesTask extends AsyncTask<Integer, Void, List<Accion>>{

        /**
         * The result starts as an empty list, so an IOException or JSONException returns an empty
         * list rather than null. On either error a toast is posted to the UI thread, but only
         * while the fragment is still attached.
         */
        @Override
        protected List<Accion> doInBackground(Integer... params) {

            List<Accion> acciones = new ArrayList<>();
            ConexionSW sw = new ConexionSW();

            try {
                acciones = sw.obtenAcciones(mIdCompromiso, mTipo);
            } catch (IOException e) {
                // getActivity() is null once the fragment is detached, and then the toast is
                // skipped.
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

            return acciones;
        }

        @Override
        protected void onPostExecute(List<Accion> acciones) {
            super.onPostExecute(acciones);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;

            // doInBackground never sets null itself, so null reaches here only if obtenAcciones
            // returns it. After an error the empty list takes this branch and replaces the list
            // with an empty adapter.
            if (acciones != null) {
                mAdapter = new AccionesAdapter(getActivity(), acciones);
                mRecycler.setAdapter(mAdapter);
                // The spinner is stopped only in this branch; with a null result it keeps
                // spinning.
                if (mRefreshLayout.isRefreshing())
                    mRefreshLayout.setRefreshing(false);
            } else
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Error al obtener los datos", Toast.LENGTH_LONG).show();
                    }
                });
        }
    }
}
