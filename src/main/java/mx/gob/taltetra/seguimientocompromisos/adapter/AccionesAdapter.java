/*
 * Binds a list of Accion objects to RecyclerView rows inflated from fila_accion, one row per list
 * element. onCreateViewHolder inflates a row once and caches its child views in a ViewHolder.
 * onBindViewHolder then fills those cached views with the item at a position, resetting visibility
 * and click handlers each time because RecyclerView reuses holders for other positions. Taps on a
 * row or on its mail area are passed back to the hosting MainActivity, so the Context given to the
 * constructor must be that activity.
 */
package mx.gob.taltetra.seguimientocompromisos.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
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
import mx.gob.taltetra.seguimientocompromisos.model.Accion;

public class AccionesAdapter extends RecyclerView.Adapter<AccionesAdapter.ViewHolder> {

    //*************************************************************************
    // Fields
    //*************************************************************************

    private Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so changes to it reach the screen only
     * after the caller notifies the adapter.
     */
    private List<Accion> mAcciones;

    //*************************************************************************
    // Constructors
    //*************************************************************************

    public AccionesAdapter(Context context, List<Accion> acciones) {
        // The context has two roles: it supplies resources for the progress text, and click
        // handlers cast it to MainActivity, so an application or other context would throw
        // ClassCastException on the first tap.
        mContext = context;
        mAcciones = acciones;
    }

    //*************************************************************************
    // Public & override methods
    //*************************************************************************


    @Override
    public AccionesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Obtiene el layout de la card asignado
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fila_accion, parent, false);
        // Crea el viewHolder
        final ViewHolder viewHolder = new ViewHolder(v);
        // Obtiene las referencias de las vistas
        viewHolder.mAccion = (TextView) v.findViewById(R.id.tv_accion);
        viewHolder.mResponsable = (TextView) v.findViewById(R.id.tv_responsable);
        viewHolder.mDireccion = (TextView) v.findViewById(R.id.tv_direccion);
        viewHolder.mLayoutArea = (LinearLayout) v.findViewById(R.id.layout_area);
        viewHolder.mLayoutDireccion = (LinearLayout) v.findViewById(R.id.layout_direccion);
        viewHolder.mArea = (TextView) v.findViewById(R.id.tv_area);
        viewHolder.mFechaInicio = (TextView) v.findViewById(R.id.tv_fecha_inicio);
        viewHolder.mFechaFin = (TextView) v.findViewById(R.id.tv_fecha_fin);
        viewHolder.mAvance = (TextView) v.findViewById(R.id.tv_avance);
        viewHolder.mSemaforo = (ImageView) v.findViewById(R.id.iv_semaforo);
        viewHolder.mCorreo = (RelativeLayout) v.findViewById(R.id.layout_correo);
        viewHolder.mDependencia = (TextView) v.findViewById(R.id.tv_dependencia);
        // The whole inflated row is kept so onBindViewHolder can attach the row-wide click
        // handler.
        viewHolder.mFila = v;

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position comes from RecyclerView and lies in 0 to getItemCount() - 1, so the list
        // must not shrink without notifying the adapter.
        final Accion accion = mAcciones.get(position);
        // Asignación de textos a las vistas
        holder.mAccion.setText(accion.getDescripcion());
        holder.mResponsable.setText(accion.getResponsable());
        // Direccion and area must not be null because equals is called on them. The area row is
        // only made visible when the direccion is also non-empty, so an area without a direccion
        // is never shown. Both start hidden, since a recycled row may show the former action's.
        holder.mLayoutDireccion.setVisibility(View.GONE);
        holder.mLayoutArea.setVisibility(View.GONE);
        if (!accion.getDireccion().equals("")) {
            holder.mLayoutDireccion.setVisibility(View.VISIBLE);
            holder.mDireccion.setText(accion.getDireccion());
            if (!accion.getArea().equals("")) {
                holder.mLayoutArea.setVisibility(View.VISIBLE);
                holder.mArea.setText(accion.getArea());
            }
        }
        // Dates are shown exactly as stored in the Accion, with no parsing or formatting here.
        holder.mFechaInicio.setText(accion.getFechaInicio());
        holder.mFechaFin.setText(accion.getFechaFin());
        Resources res = mContext.getResources();
        int avance = accion.getAvance();
        // The pattern is read from the porciento_avance string resource and receives avance as its
        // only argument, so that resource must accept an int there or String.format throws.
        String porcientoAvance = String.format(res.getString(R.string.porciento_avance), avance);
        holder.mAvance.setText(porcientoAvance);
        int resSemaforo;
        // Only "A" and "V" are matched, case-sensitively; any other code, for example "R", "a" or
        // "", falls through to the red circle, while a null code throws NullPointerException.
        if (accion.getSemaforo().equals("A"))
            resSemaforo = R.drawable.circulo_amarillo;
        else if (accion.getSemaforo().equals("V"))
            resSemaforo = R.drawable.circulo_verde;
        else
            resSemaforo = R.drawable.circulo_rojo;
        holder.mSemaforo.setImageResource(resSemaforo);
        // The listener is replaced on every bind so a recycled row's mail area uses this accion's
        // ids and not the former item's; the compromiso id is passed first, then the accion id.
        holder.mCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).muestraCorreoAccion(accion.getIdCompromiso(), accion.getId());
            }
        });
        holder.mDependencia.setText(accion.getDependencia());
        // A tap on a child view that has its own listener, such as the mail area, is handled by
        // that child and does not reach this row-wide handler.
        holder.mFila.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mContext).muestraDetalleAccionFragment(accion);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list on each call, so an empty list simply yields no rows.
        return mAcciones.size();
    }

    //*************************************************************************
    // Nested classes
    //*************************************************************************

    public static class ViewHolder extends RecyclerView.ViewHolder {

        // Reference to the views of the Accion
        public TextView mAccion;
        public TextView mResponsable;
        public TextView mDireccion;
        public TextView mArea;
        public TextView mFechaInicio;
        public TextView mFechaFin;
        public TextView mAvance;
        public ImageView mSemaforo;
        public LinearLayout mLayoutDireccion;
        public LinearLayout mLayoutArea;
        public RelativeLayout mCorreo;
        public TextView mDependencia;
        public View mFila;

        /**
         * The view fields stay null until onCreateViewHolder assigns them right after
         * construction.
         */
        public ViewHolder(View v) {
            super(v);
        }
    }
}
