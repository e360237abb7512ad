/*
 * Shows the profile values stored under "datos_usuario" and passes the password button's clicks to
 * the host activity. The view is filled in onViewCreated, while the title waits for
 * onActivityCreated, when the activity is attached.
 */
package mx.gob.taltetra.seguimientocompromisos.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mx.gob.taltetra.seguimientocompromisos.R;

/**
 * Shows the signed-in user's data that LoginActivity stores in "datos_usuario". The password
 * button is handled by the host activity's onClick.
 */
public class PerfilUsuarioFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_perfil_usuario, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each missing key reads as an empty string, so a profile that was never stored shows
        // blank fields instead of failing.
        SharedPreferences preferencias = getActivity().getSharedPreferences("datos_usuario", Context.MODE_PRIVATE);
        ((TextView) view.findViewById(R.id.tv_nombre)).setText(preferencias.getString("nombre", ""));
        ((TextView) view.findViewById(R.id.tv_email)).setText(preferencias.getString("email", ""));
        ((TextView) view.findViewById(R.id.tv_clave)).setText(preferencias.getString("clave", ""));

        // The host activity must implement View.OnClickListener, or this cast throws a
        // ClassCastException as soon as the view is created.
        view.findViewById(R.id.btn_cambiar_contraseña).setOnClickListener((View.OnClickListener) getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.perfil_usuario);
    }
}
