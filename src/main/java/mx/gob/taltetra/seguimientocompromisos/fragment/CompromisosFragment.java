/*
 * Lists the compromisos of a dependencia and user, either pending or finished depending on the
 * tipo argument. onViewCreated reads the dependencia id, user id and tipo from the arguments,
 * wires swipe-to-refresh and starts the first load. CompromisosTask calls
 * ConexionSW.obtenCompromisos off the UI thread, and onPostExecute installs a new
 * CompromisosAdapter and stops the refresh spinner. The title is chosen from the same tipo: the
 * PENDIENTES constant from Constantes gives "Pendientes", and any other value gives "Terminados".
 */
package mx.gob.taltetra.seguimientocompromisos.fragment;

import android.app.Activity;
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
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.gob.taltetra.seguimientocompromisos.ConexionSW;
import mx.gob.taltetra.seguimientocompromisos.R;
import mx.gob.taltetra.seguimientocompromisos.adapter.CompromisosAdapter;
import mx.gob.taltetra.seguimientocompromisos.model.Compromiso;
import mx.gob.taltetra.seguimientocompromisos.util.Constantes;

import org.json.JSONException;

/**
 * Este fragment carga y muestra los compromisos
 */
public class CompromisosFragment extends Fragment implements Constantes{

    private RecyclerView mRecycler;
    private CompromisosAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * These are set from the arguments in onViewCreated and read later by the title logic and the
     * background task; a missing key gives 0.
     */
    private int mIdDependencia, mIdUsuario, mTipo;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compromisos, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecycler = (RecyclerView) view.findViewById(R.id.main_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecycler.setLayoutManager(layoutManager);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        mIdDependencia = getArguments().getInt("id_dependencia");
        mIdUsuario = getArguments().getInt("id_usuario");
        // These must be read before the first obtenCompromisos call below, which uses them
        // immediately.
        mTipo = getArguments().getInt("tipo");

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                obtenCompromisos();
            }
        });

        obtenCompromisos();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated in the fragment lifecycle, so mTipo already
        // holds the argument value here.
        if (mTipo == PENDIENTES)
            getActivity().setTitle("Pendientes");
        else
            getActivity().setTitle("Terminados");
    }



    private void obtenCompromisos(){
        CompromisosTask task = new CompromisosTask();
        // The two ids passed here are not read by doInBackground, which uses the fields, including
        // mTipo, directly.
        task.execute(mIdDependencia, mIdUsuario);
    }


    /**
     * Esta clase realiza la búsqueda de datos en el servicio
     */
    private class CompromisosTask extends AsyncTask<Integer, Void, List<Compromiso>>{

        /**
         * An error leaves the empty starting list as the result, so the screen shows an empty list
         * plus a toast instead of receiving null.
         */
        @Override
        protected List<Compromiso> doInBackground(Integer... params) {

            List<Compromiso> compromisos = new ArrayList<>();
            ConexionSW sw = new ConexionSW();

            try {
                compromisos = sw.obtenCompromisos(mIdDependencia, mIdUsuario, mTipo);
            } catch (IOException e) {
                // The toast is posted only while an activity is attached; after detach
                // getActivity() is null and the error is not shown.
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

            return compromisos;
        }

        @Override
        protected void onPostExecute(List<Compromiso> compromisos) {
            super.onPostExecute(compromisos);
            // Nothing is shown once the user has left this screen.
            if (getActivity() == null)
                return;

            // Each successful load builds a fresh adapter instead of updating the old one, so
            // scroll position resets on refresh.
            if (compromisos != null) {
                mAdapter = new CompromisosAdapter(getActivity(), compromisos);
                mRecycler.setAdapter(mAdapter);
                // With a null result the spinner is left running, and only the toast is shown.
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
