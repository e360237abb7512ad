/*
 * Holds one user's record: idRol and rol, id, nombre, paterno and materno, idDependencia, eMail,
 * puesto and clave. The constructor sets every field, and getters expose part of them.
 */
package mx.gob.taltetra.seguimientocompromisos.model;

public class Usuario {

    int idRol;
    String rol;
    int id;
    String nombre;
    String paterno;
    String materno;
    int idDependencia;
    String eMail;
    String puesto;
    String clave;

    /**
     * Ints and Strings alternate at the start, then three name Strings follow in a row, so only
     * the positional order keeps nombre, paterno and materno apart.
     */
    public Usuario(int idRol, String rol, int id, String nombre, String paterno, String materno,
    int idDependencia, String eMail, String puesto, String clave) {
        this.idRol = idRol;
        this.rol = rol;
        this.id = id;
        this.nombre = nombre;
        this.paterno = paterno;
        this.materno = materno;
        this.idDependencia = idDependencia;
        this.eMail = eMail;
        this.puesto = puesto;
        this.clave = clave;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getPaterno() {
        return paterno;
    }

    public String getMaterno() {
        return materno;
    }

    public int getIdDependencia() {
        return idDependencia;
    }

    public String geteMail() {
        return eMail;
    }

    public String getClave() {
        return clave;
    }
}
