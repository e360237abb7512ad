/*
 * Every call to one form-encoded web service passes through this class. Each public method builds
 * a map of fields, always including an option code under OPCION that picks the server operation.
 * It sends the map through post to URL_WS and turns the text reply into an int, boolean, string or
 * model object. post does all the network I/O and returns null for a non-2xx reply, and every
 * caller treats null and an empty body alike as no data, giving 0, false or null. Calls block the
 * calling thread, so they run from background tasks, and no state is kept between calls.
 */
package mx.gob.taltetra.seguimientocompromisos;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.gob.taltetra.seguimientocompromisos.model.Accion;
import mx.gob.taltetra.seguimientocompromisos.model.Archivo;
import mx.gob.taltetra.seguimientocompromisos.model.Compromiso;
import mx.gob.taltetra.seguimientocompromisos.model.Correo;
import mx.gob.taltetra.seguimientocompromisos.model.Usuario;
import mx.gob.taltetra.seguimientocompromisos.util.Constantes;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Constantes only to use its constants unqualified, such as OPCION, URL_WS and the
 * option codes UNO to DOCE.
 */
public class ConexionSW implements Constantes {

    /**
     * Sends the map as a form-encoded POST and blocks until the reply arrives, so on Android it
     * must not run on the main thread. A network failure reaches the caller as IOException, while
     * a server that answers with a non-2xx status yields null rather than an exception.
     */
    private String post(String url, Map<String, String> opciones) throws IOException {

        // A new client is built for each request, so no connection pool or cache is shared between
        // calls.
        OkHttpClient client = new OkHttpClient();

        FormBody.Builder builder = new FormBody.Builder();

        // Fields are added in HashMap iteration order, which is unspecified and may differ from
        // the order of the put calls.
        for(String key : opciones.keySet()){
            builder.add(key, opciones.get(key));
        }

        FormBody postBody = builder.build();

        Request request = new Request.Builder().url(url).post(postBody).build();

        // try-with-resources closes the response on both the success and the null path; the body
        // is read into a String before that close.
        try (Response response = client.newCall(request).execute()) {
            return (response.isSuccessful()) ? response.body().string() : null;
        }

    }

    //obtiene el id de usuario con los datos de correo electrónico y contraseña
    //devuelve 0 en caso de error
    public int obtenIdUsuario(String usuario, String contraseña) throws IOException{

        Map<String, String> opciones = new HashMap<>();
        // The option code tells the service which operation to run; each method here sends its own
        // named constant.
        opciones.put(OPCION, UNO);
        opciones.put("usuario", usuario);
        opciones.put("contrasenia", contraseña);

        Log.d("TEST", "usuario "+usuario);

        String respuesta = post(URL_WS, opciones);

        // The reply is expected to be the bare user id as text. Integer.valueOf does not trim, so
        // "42" gives 42, while " 42" or "error" throws NumberFormatException and is mapped to 0.
        if (respuesta != null && !respuesta.equals("")){
            Log.d("JSON", respuesta);
            try {
                return Integer.valueOf(respuesta);
            } catch (NumberFormatException e) {
                return 0;
            }

        }else{
            Log.d("JSON", "NULL-O");
            return 0;
        }

    }

    //obtiene los datos del usuario (nombre, id_usuario, etc)
    public Usuario obtenDatosUsuario(int idUsuario) throws IOException, JSONException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, DOS);
        opciones.put("id_usuario", String.valueOf(idUsuario));

        // Stays null when the reply is null or empty, which callers read as failure.
        Usuario usuario = null;

        String respuesta = post(URL_WS, opciones);

        if (respuesta != null && !respuesta.equals("")){

            // The reply must be one JSON object with the role nested under irol. getInt and
            // getString throw JSONException when a key is missing, so one absent field aborts the
            // whole parse instead of giving a partly filled Usuario.
            JSONObject jsonUsuario = new JSONObject(respuesta);
            JSONObject jsonRol = jsonUsuario.getJSONObject("irol");
            int idRol = jsonRol.getInt("id_rol");
            String rol = jsonRol.getString("rol");
            int id = jsonUsuario.getInt("id_usuario");
            String nombre = jsonUsuario.getString("nombre");
            String paterno = jsonUsuario.getString("paterno");
            String materno = jsonUsuario.getString("materno");
            int idDependencia = jsonUsuario.getInt("id_dependencia");
            String eMail = jsonUsuario.getString("email");
            String puesto = jsonUsuario.getString("puesto");
            String clave = jsonUsuario.getString("clave");

            usuario = new Usuario(idRol, rol, id, nombre, paterno, materno, idDependencia, eMail, puesto, clave);
        }

        return usuario;

    }

    //obtiene la lista de compromisos
    public List<Compromiso> obtenCompromisos(int idDependencia, int idUsuario, int tipo) throws IOException, JSONException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, TRES);
        opciones.put("id_dep", String.valueOf(idDependencia));
        opciones.put("tipo", String.valueOf(tipo));
        opciones.put("id_usuario", String.valueOf(idUsuario));

        Log.d("TEST", "usu dep "+idDependencia);
        Log.d("TEST", "tipo "+tipo);
        Log.d("TEST", "id usuario "+idUsuario);

        // Null means there was no usable reply, while a reply of [] gives an empty list, so
        // callers can tell the two apart.
        List<Compromiso> compromisos = null;

        String respuesta = post(URL_WS, opciones);

        if (respuesta != null && !respuesta.equals("")){

            Log.d("JSON", respuesta);

            compromisos = new ArrayList<Compromiso>();

            JSONArray jsonCompromisos = new JSONArray(respuesta);

            // Each array element becomes one Compromiso, in array order. getInt also accepts
            // numeric strings, so "75" for avance_gral parses as 75, but a non-numeric value
            // throws JSONException and the whole list is lost.
            for(int i=0; i<jsonCompromisos.length(); i++){

                JSONObject jsonCompromiso = jsonCompromisos.getJSONObject(i);
                int idCompromiso = jsonCompromiso.getInt("id_proyecto");
                String descripcion = jsonCompromiso.getString("d_proyecto");
                String fechaInicio = jsonCompromiso.getString("f_inicio");
                String fechaFin = jsonCompromiso.getString("f_fin");
                String objetivo = jsonCompromiso.getString("d_objetivo");
                int avance = jsonCompromiso.getInt("avance_gral");
                String semaforo = jsonCompromiso.getString("semaforo_gral");

                Compromiso compromiso = new Compromiso(idCompromiso, descripcion, fechaInicio, fechaFin, objetivo, avance, semaforo);

                compromisos.add(compromiso);

            }

        }

        return compromisos;

    }

    //obtiene la lista de acciones de un compromiso
    public List<Accion> obtenAcciones(int idCompromiso, int tipo) throws IOException, JSONException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, CUATRO);
        opciones.put("id_proyecto", String.valueOf(idCompromiso));
        opciones.put("tipo", String.valueOf(1));

        // Same null-versus-empty convention as obtenCompromisos.
        List<Accion> acciones = null;

        String respuesta = post(URL_WS, opciones);

        if (respuesta != null && !respuesta.equals("")){

            Log.d("JSON", respuesta);

            acciones = new ArrayList<Accion>();

            JSONArray jsonAcciones = new JSONArray(respuesta);

            for(int i=0; i<jsonAcciones.length(); i++){

                JSONObject jsonAccion = jsonAcciones.getJSONObject(i);
                int idAccion = jsonAccion.getInt("id_accion");
                String descripcion = jsonAccion.getString("d_accion");
                String fechaInicio = jsonAccion.getString("f_inicio_act");
                String fechaFin = jsonAccion.getString("f_fin_act");
                int avance = jsonAccion.getInt("avance");
                String semaforo = jsonAccion.getString("semaforo");
                String responsable = jsonAccion.getString("responsable");
                String dependencia = jsonAccion.getString("dep");
                String direccion = jsonAccion.getString("dir");
                String area = jsonAccion.getString("area");

                // idCompromiso comes from the argument, not the reply, so every Accion in the list
                // is tied to the requested compromiso.
                Accion accion = new Accion(idAccion, idCompromiso, descripcion, fechaInicio, fechaFin, avance, semaforo, responsable, dependencia, direccion, area);

                acciones.add(accion);

            }

        }

        return acciones;

    }

    //obtiene la descripción de las actividades realizadas de una acción
    public String obtenDescripcionActividades(int idCompromiso, int idAccion) throws IOException, JSONException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, CINCO);
        opciones.put("id_proyecto", String.valueOf(idCompromiso));
        opciones.put("id_accion", String.valueOf(idAccion));

        // Reused as the loop variable and then as the result; it stays null only when the reply is
        // null or empty.
        String descripcion = null;

        String respuesta = post(URL_WS, opciones);

        if (respuesta != null && !respuesta.equals("")){

            List<String> descripciones = new ArrayList<String>();

            JSONArray jsonDescripciones = new JSONArray(respuesta);

            // Every element is parsed even though only the first text is returned, so a malformed
            // later element still throws JSONException. For a reply holding "a" then "b", the
            // result is "a".
            for(int i=0; i<jsonDescripciones.length(); i++){

                JSONObject jsonDescripcion = jsonDescripciones.getJSONObject(i);
                descripcion = jsonDescripcion.getString("d_actividades_realizadas");
                descripciones.add(descripcion);

            }

            // An action without described activities gets an empty array, and so an empty text.
            descripcion = descripciones.isEmpty() ? "" : descripciones.get(0);

        }

        return descripcion;

    }

    //obtiene la lista de archivos de una acción
    public List<Archivo> obtenArchivos(int idAccion) throws IOException, JSONException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, SEIS);
        opciones.put("id_accion", String.valueOf(idAccion));

        List<Archivo> archivos = null;

        String respuesta = post(URL_WS, opciones);

        if (respuesta != null && !respuesta.equals("")){

            Log.d("JSON", respuesta);

            // Same null-versus-empty convention as the other list methods: [] gives an empty list,
            // no reply gives null.
            archivos = new ArrayList<Archivo>();

            JSONArray jsonArchivos = new JSONArray(respuesta);

            for(int i=0; i<jsonArchivos.length(); i++){

                JSONObject jsonArchivo = jsonArchivos.getJSONObject(i);
                // org.json key lookups are case-sensitive, so the mixed-case keys such as
                // D_Archivo and d_Archivoguardado must match the reply character for character.
                int consecutivo = jsonArchivo.getInt("id_consecutivo");
                String nombre = jsonArchivo.getString("D_Archivo");
                String guardado = jsonArchivo.getString("d_Archivoguardado");
                String descripcion = jsonArchivo.getString("D_DescArchivo");
                String url = jsonArchivo.getString("D_Referencia");

                Archivo archivo = new Archivo(consecutivo, nombre, guardado, descripcion, url);
                archivos.add(archivo);
            }

            Log.d("TEST", "num archivos "+archivos.size());
        }

        return archivos;

    }

    //obtiene los datos para construir el correo de un compromiso
    public Correo obtenDatosCorreoCompromiso(int idUsuario, int idCompromiso) throws IOException, JSONException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, DIEZ);
        opciones.put("id_usuario", String.valueOf(idUsuario));
        opciones.put("id_proyecto", String.valueOf(idCompromiso));

        Correo correo = null;

        String respuesta = post(URL_WS, opciones);

        if (respuesta != null && !respuesta.equals("")) {

            Log.d("JSON", respuesta);

            // The whole message, sender and recipients included, comes from the reply; all six
            // keys are required, or JSONException is thrown and no Correo is built.
            JSONObject jsonCorreo = new JSONObject(respuesta);
            String asunto = jsonCorreo.getString("asunto");
            String cuerpo = jsonCorreo.getString("cuerpo");
            String de = jsonCorreo.getString("de");
            String para = jsonCorreo.getString("para");
            String copia = jsonCorreo.getString("copia");
            String copiaOculta = jsonCorreo.getString("copiaoculta");

            correo = new Correo(asunto, cuerpo, de, para, copia, copiaOculta);

        }

        return correo;

    }

    //obtiene los datos para construir el correo de una acción
    public Correo obtenDatosCorreoAccion(int idUsuario, int idCompromiso, int idAccion) throws IOException, JSONException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, ONCE);
        opciones.put("id_usuario", String.valueOf(idUsuario));
        opciones.put("id_proyecto", String.valueOf(idCompromiso));
        opciones.put("id_accion", String.valueOf(idAccion));

        Correo correo = null;

        String respuesta = post(URL_WS, opciones);

        if (respuesta != null && !respuesta.equals("")) {

            Log.d("JSON", respuesta);

            // Parses the reply exactly as obtenDatosCorreoCompromiso does; only the request
            // differs, adding id_accion and using another option code.
            JSONObject jsonCorreo = new JSONObject(respuesta);
            String asunto = jsonCorreo.getString("asunto");
            String cuerpo = jsonCorreo.getString("cuerpo");
            String de = jsonCorreo.getString("de");
            String para = jsonCorreo.getString("para");
            String copia = jsonCorreo.getString("copia");
            String copiaOculta = jsonCorreo.getString("copiaoculta");

            correo = new Correo(asunto, cuerpo, de, para, copia, copiaOculta);

        }

        return correo;

    }

    //envía un correo para un compromiso
    public boolean enviaCorreoCompromiso(int idUsuario, int idCompromiso, String cuerpo) throws IOException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, SIETE);
        opciones.put("id_usuario", String.valueOf(idUsuario));
        opciones.put("id_proyecto", String.valueOf(idCompromiso));
        // Only the ids and the body travel in this request; no addresses are sent.
        opciones.put("cuerpo", cuerpo);

        String respuesta = post(URL_WS, opciones);

        // Boolean.valueOf is true only for "true" in any letter case. Any other reply, such as "1"
        // or "ok", counts as failure, as do null and empty.
        return (respuesta != null && !respuesta.equals("")) ? Boolean.valueOf(respuesta) : false;

    }

    //envia un correo para una acción
    public boolean enviaCorreoAccion(int idUsuario, int idCompromiso, int idAccion, String cuerpo) throws IOException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, OCHO);
        opciones.put("id_usuario", String.valueOf(idUsuario));
        opciones.put("id_proyecto", String.valueOf(idCompromiso));
        opciones.put("id_accion", String.valueOf(idAccion));
        opciones.put("cuerpo", cuerpo);

        String respuesta = post(URL_WS, opciones);

        // Same reply rule as enviaCorreoCompromiso: only a case-insensitive "true" means the mail
        // was sent.
        return (respuesta != null && !respuesta.equals("")) ? Boolean.valueOf(respuesta) : false;

    }

    //envia un correo desde la opción Contactar
    public boolean enviaCorreoGeneral(Correo correo) throws IOException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, NUEVE);
        // A null correo throws NullPointerException here, before any request is made.
        opciones.put("asunto", correo.getAsunto());
        opciones.put("de", correo.getDe());
        opciones.put("para", correo.getPara());
        opciones.put("copia", correo.getCopia());
        opciones.put("cuerpo", correo.getCuerpo());

        String respuesta = post(URL_WS, opciones);

        return (respuesta != null && !respuesta.equals("")) ? Boolean.valueOf(respuesta) : false;

    }

    //cambia la contraseña de sesión del usuario
    public boolean cambiaContraseña(String usuario, String contraseñaNueva, String contraseñaAnterior) throws IOException {

        Map<String, String> opciones = new HashMap<>();
        opciones.put(OPCION, DOCE);
        // The new and the previous password are sent together with the login name in one request.
        opciones.put("passnueva", contraseñaNueva);
        opciones.put("passanterior", contraseñaAnterior);
        opciones.put("login", usuario);

        String respuesta = post(URL_WS, opciones);

        // False covers a refused change, a non-2xx status and an empty reply alike; only network
        // failures throw.
        return (respuesta != null && !respuesta.equals("")) ? Boolean.valueOf(respuesta) : false;

    }

}
