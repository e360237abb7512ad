/*
 * Binds Compromiso objects to RecyclerView rows inflated from fila_compromiso, showing
 * description, objective, dates, a progress percentage and a traffic-light icon.
 * onCreateViewHolder caches the child views once per holder, and onBindViewHolder fills them for a
 * position and reattaches click handlers each time because holders are reused. A tap on the mail
 * area asks the hosting MainActivity to show mail for the compromiso id, while taps on the
 * description, objective, dates or progress areas open that compromiso's actions, so the Context
 * must be MainActivity.
 */
package mx.gob.taltetra.seguimientocompromisos.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import mx.gob.taltetra.seguimientocompromisos.MainActivity;
import mx.gob.taltetra.seguimientocompromisos.R;
import mx.gob.taltetra.seguimientocompromisos.model.Compromiso;

public class CompromisosAdapter extends RecyclerView.Adapter<CompromisosAdapter.ViewHolder> {

    //*************************************************************************
    // Fields
    //*************************************************************************

    private Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so updates to it show only after the
     * adapter is notified.
     */
    private List<Compromiso> mCompromisos;

    //*************************************************************************
    // Constructors
    //*************************************************************************

    public CompromisosAdapter (Context context, List<Compromiso> compromisos) {
        // Used both for resources and as the MainActivity target of every click handler, so an
        // application context would fail with ClassCastException on the first tap.
        mContext = context;
        mCompromisos = compromisos;
    }

    //*************************************************************************
    // Public & override methods
    //*************************************************************************


    @Override
    public CompromisosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Obtiene el layout de la card asignado
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fila_compromiso, parent, false);
        // Crea el viewHolder
        final ViewHolder viewHolder = new ViewHolder(v);
        // Obtiene las referencias de las vistas
        viewHolder.mDescripcion = (TextView) v.findViewById(R.id.tv_descripcion);
        viewHolder.mFechaInicio = (TextView) v.findViewById(R.id.tv_fecha_inicio);
        viewHolder.mFechaFin = (TextView) v.findViewById(R.id.tv_fecha_fin);
        viewHolder.mObjetivo = (TextView) v.findViewById(R.id.tv_objetivo);
        viewHolder.mAvance = (TextView) v.findViewById(R.id.tv_avance);
        viewHolder.mSemaforo = (ImageView) v.findViewById(R.id.iv_semaforo);
        viewHolder.mCorreo = (RelativeLayout) v.findViewById(R.id.layout_correo);
        viewHolder.mLayoutObjetivo = (LinearLayout) v.findViewById(R.id.layout_objetivo);
        viewHolder.mLayoutFechas = (LinearLayout) v.findViewById(R.id.layout_fechas);
        // All five navigation targets must be found here, because onBindViewHolder attaches a
        // listener to each; a missing id leaves a null field and a NullPointerException at bind
        // time.
        viewHolder.mLayoutAvance = (RelativeLayout) v.findViewById(R.id.layout_avance);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position lies in 0 to getItemCount() - 1, so the list must not shrink without
        // notifying the adapter.
        final Compromiso compromiso = mCompromisos.get(position);
        // Asignación de textos a las vistas
        holder.mDescripcion.setText(compromiso.getDescripcion());
        holder.mFechaInicio.setText(compromiso.getFechaInicio());
        holder.mFechaFin.setText(compromiso.getFechaFin());
        holder.mObjetivo.setText(compromiso.getObjetivo());
        // Replaced on every bind so a recycled row's mail area sends the id of the compromiso now
        // shown, not the previous one.
        holder.mCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("TEST", "id compromiso " + compromiso.getId());
                ((MainActivity) mContext).muestraCorreoCompromiso(compromiso.getId());
            }
        });
        Resources res = mContext.getResources();
        int avance = compromiso.getAvance();
        // The porciento_avance string resource supplies the pattern and avance is its only
        // argument, so that resource must accept an int there or String.format throws.
        String porcientoAvance = String.format(res.getString(R.string.porciento_avance), avance);
        holder.mAvance.setText(porcientoAvance);
        int resSemaforo;
        // The match is exact and case-sensitive: "A" gives the yellow circle, "V" the green one,
        // and anything else, such as "R", "v" or "", the red one; a null code throws
        // NullPointerException.
        if (compromiso.getSemaforo().equals("A"))
            resSemaforo = R.drawable.circulo_amarillo;
        else if (compromiso.getSemaforo().equals("V"))
            resSemaforo = R.drawable.circulo_verde;
        else
            resSemaforo = R.drawable.circulo_rojo;
        holder.mSemaforo.setImageResource(resSemaforo);

        // Asignación de listeners al seleccionar alguna vista
        holder.mDescripcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).muestraAccionesFragment(compromiso);
            }
        });
        holder.mObjetivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).muestraAccionesFragment(compromiso);
            }
        });
        holder.mLayoutObjetivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).muestraAccionesFragment(compromiso);
            }
        });
        holder.mLayoutFechas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).muestraAccionesFragment(compromiso);
            }
        });
        holder.mLayoutAvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).muestraAccionesFragment(compromiso);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list on each call, so an empty list shows no rows.
        return mCompromisos.size();
    }

    //*************************************************************************
    // Nested classes
    //*************************************************************************

    public static class ViewHolder extends RecyclerView.ViewHolder {

        // Reference to the views of the Compromiso
        public TextView mDescripcion;
        public TextView mObjetivo;
        public TextView mFechaInicio;
        public TextView mFechaFin;
        public TextView mAvance;
        public ImageView mSemaforo;
        public RelativeLayout mCorreo;
        public RelativeLayout mLayoutAvance;
        public LinearLayout mLayoutFechas;
        public LinearLayout mLayoutObjetivo;
        public View view;


        /**
         * The view fields stay null until onCreateViewHolder assigns them right after
         * construction.
         */
        public ViewHolder(View v) {
            super(v);
        }

    }

}
