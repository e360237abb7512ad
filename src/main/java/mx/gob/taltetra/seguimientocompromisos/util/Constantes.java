package mx.gob.taltetra.seguimientocompromisos.util;

public interface Constantes {

    /**
     * Constante estatus de compromisos pendientes
     */
    int PENDIENTES = 1;
    /**
     * Constante para estatus de compromisos terminados
     */
    int TERMINADOS = 2;
    /**
     * Llave del objeto JSONObject enviado al callback del servicio que
     * contiene al JSONArray de compromisos.
     */
    String COMPROMISOS = "compromisos";
    /**
     * Llave para obtener el campo clave del JSON enviado al sevicio web
     */
    String CLAVE = "clave";
    /**
     * Llave para obtener el campo contraseña del JSON enviado al sevicio web
     */
    String CONTRASEÑA = "contrasenia";
    /**
     * Llave para obtener el campo usuario del JSON enviado al sevicio web
     */
    String USUARIO = "usuario";
    /**
     * Llave para obtener el campo nombre del JSON obtenido del servicio web
     */
    String NOMBRE = "nombre";
    /**
     * Llave para obtener el campo idUsuario del JSON obtenido del servicio web
     */
    String ID_USUARIO = "id_usuario";

    /**
     * Llave para obtener el campo opción del JSON enviado al servicio web
     */
    String OPCION = "opcion";
    /**
     * Llave para obtener el campo datos_usuario del JSON enviado al servicio
     * web
     */
    String DATOS_USUARIO = "datos_usuario";
    /**
     * Llave para obtener el campo nombre de usuario del JSON obtenido del
     * servicio web
     */
    String LOGIN = "login";
    /**
     * Constante Llave para obtener el campo descripción del compromiso del
     * JSON obtenido del servicio
     */
    String DESC_COMPROMISO = "d_proyecto";
    /**
     * Constante Llave para obtener el campo descripción de las acciones del
     * compromisos del JSON obtenido del servicio
     */
    String ACCIONES = "acciones";
    /**
     * Constante Llave para obtener el campo rol del JSON obtenido del servicio
     */
    String ROL = "rol";
    /**
     * Constante Llave para obtener el campo id_rol del JSON obtenido del
     * servicio y se utiliza para enviar también al mismo servicio
     */
    String ID_ROL = "id_rol";
    /**
     * Constante Llave para obtener el campo asunto del JSON obtenido del
     * servicio
     */
    String ASUNTO = "asunto";
    String PILA_FRAGMENT = "pila_fragment";
    String PILA_DATOS = "pila_datos";
    /**
     * Llave para obtener el campo id_proyecto del JSON obtenido del servicio y
     * se utiliza para enviar también al mismo servicio
     */
    String ID_COMPROMISO = "id_proyecto";
    /**
     * Llave para obtener el campo d_objetivo para obtener el objetivo de un
     * compromiso del json
     */
    String DESC_OBJETIVO = "d_objetivo";
    /**
     * Llave para obtener el campo d_accion
     */
    String D_ACCION = "d_accion";
    /**
     * Llave para obtener el campo id_accion
     */
    String ID_ACCION = "id_accion";
    /**
     * Llave para obtener el campo f_inicio_act
     */
    String FECHA_INICIO_ACCION = "f_inicio_act";
    /**
     * Llave para obtener el campo f_fin_act
     */
    String FECHA_FIN_ACCION = "f_fin_act";
    /**
     * Llave para obtener el campo f_inicio
     */
    String FECHA_INICIO = "f_inicio";
    /**
     * Llave para obtener el campo f_fin
     */
    String FECHA_FIN = "f_fin";
    /**
     * Llave para obtener el campo d_actividades_realizadas y se utilizará para
     * enviar al servicio
     */
    String DESC_ACTIVIDADES_REALIZADAS = "d_actividades_realizadas";
    /**
     * Llave para obtener el campo avance y se utilizarà para enviarlo al
     * servicio
     */
    String AVANCE = "avance";
    /**
     * Llave para obtener el campo id consecutivo y se utilizarà para enviarlo
     * al servicio
     */
    String ID_CONSECUTIVO = "id_consecutivo";
    String MATERNO = "materno";
    String PUESTO = "puesto";
    String AREA = "area";
    /**
     * Llave para obtener la dependencia
     */
    String DEPENDENCIA = "dep";
    /**
     * Llave para obtener la direcciòn
     */
    String DIRECCION = "dir";
    /**
     * Constante para almacenar tipo de correo a enviar compromiso
     */
    int CORREO_COMPROMISO = 1;
    /**
     * Constante para almacenar tipo de correo a enviar acciones
     */
    int CORREO_ACCION = 2;
    /**
     * Constante para almacenar tipo de correo a enviar general
     */
    int CORREO_GENERAL = 3;
    /**
     * Constante la llave para enviar un para
     */
    String PARA = "para";
    /**
     * Constante la llave para enviar un copia
     */
    String COPIA = "copia";
    /**
     * Constante para enviar copia_oculta en json
     */
    String COPIA_OCULTA = "copiaoculta";
    /**
     * Constante para almacenar descripcion de archivo guardado  y poder enviarlo por json
     */
    String DESC_ARCHIVO_GUARDADO = "d_Archivoguardado";
    /**
     * Constante para almacenar descripcion de archivo y poder enviarlo por json
     */
    String DESC_ARCHIVO = "D_DescArchivo";
    /**
     * Constante para almacenar cuerpo y poder enviarlo por json
     */
    String CUERPO = "cuerpo";
    /**
     * Constante para almacenar de correo y poder enviarlo por json
     */

    String DE = "de";
    /**
     * Constante para enviar semaforo por json
     */

    String SEMAFORO = "semaforo";
    String SEMAFORO_GRAL = "semaforo_gral";
    String E_MAIL = "email";
    String RESPONSABLE = "responsable";
    String ID_DEP = "id_dep";
    String OBJ_ROL = "irol";
    String ID_DEPENDENCIA="id_dependencia";
    String AVANCE_GRAL="avance_gral";
    String URL_ARCHIVO = "D_Referencia";
    String NOMBRE_ARCHIVO = "D_Archivo";
    String CONTRASEÑA_NUEVA="passnueva";
    String CONTRASEÑA_ANTERIOR="passanterior";
    /**
     * Constante que almacena la url a la que se llamaran los servicios
     */
    String URL_WS = "https://servicios.example/wsec/handler.ashx";

    String UNO = "1";
    String DOS = "2";
    String TRES = "3";
    String CUATRO = "4";
    String CINCO = "5";
    String SEIS = "6";
    String SIETE = "7";
    String OCHO = "8";
    String NUEVE = "9";
    String DIEZ = "10";
    String ONCE = "11";
    String DOCE = "12";


}
