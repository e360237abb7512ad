/*
 * Shows a list of Archivo attachments as RecyclerView rows inflated from fila_adjunto, each with a
 * name and a description. onCreateViewHolder caches the row's views once, and onBindViewHolder
 * fills them for a position. Tapping either text asks the hosting MainActivity to download the
 * attachment's URL.
 */
package mx.gob.taltetra.seguimientocompromisos.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import mx.gob.taltetra.seguimientocompromisos.MainActivity;
import mx.gob.taltetra.seguimientocompromisos.R;
import mx.gob.taltetra.seguimientocompromisos.model.Archivo;

public class AdjuntosAdapter extends RecyclerView.Adapter<AdjuntosAdapter.ViewHolder>{

    private List<Archivo> mArchivos;
    private Context mContext;

    /**
     * The argument order is list then context, unlike the other adapters; the context is cast to
     * MainActivity on clicks, so it must be that activity.
     */
    public AdjuntosAdapter(List<Archivo> mArchivos, Context cxt){
        this.mArchivos = mArchivos;
        this.mContext = cxt;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Obtiene el layout de la card asignado
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fila_adjunto, parent, false);
        // Crea el viewHolder
        final ViewHolder viewHolder = new ViewHolder(v);
        // Obtiene las referencias de las vistas
        viewHolder.mArchivo = (TextView) v.findViewById(R.id.tv_archivo_nombre);
        viewHolder.mDescripcion = (TextView) v.findViewById(R.id.tv_archivo_descripcion);
        viewHolder.layoutDescarga = (RelativeLayout)v.findViewById(R.id.layout_correo);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Both listeners capture this adjunto and are set again on every bind, so a recycled row
        // always downloads the URL of the item it currently shows.
        final Archivo adjunto = mArchivos.get(position);

        holder.mArchivo.setText(adjunto.getNombre());
        holder.mDescripcion.setText(adjunto.getDescripcion());

        holder.mDescripcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).descargaArchivoWeb(adjunto.getUrl());
            }
        });
        holder.mArchivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mContext).descargaArchivoWeb(adjunto.getUrl());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so an empty list gives no rows and later changes appear
        // only after notification.
        return mArchivos.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        // Reference to the views of the Archivo
        public TextView mArchivo;
        public TextView mDescripcion;
        public RelativeLayout layoutDescarga;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }
}
