/*
 * Holds one file record in five mutable fields: a consecutive id, name, stored value, description
 * and URL, filled by the constructor and read or replaced through getters and setters.
 */
package mx.gob.taltetra.seguimientocompromisos.model;

public class Archivo {
        
    /**
     * These fields have package access, so other classes in the model package can change them
     * without the setters.
     */
    int idConsecutivo;
        String nombre;        
        String guardado;
        String descripcion;
        String url;

    /**
     * Copies each argument into its field without checks, so null strings are kept as given.
     */
    public Archivo(int id_consecutivo, String nombre, String guardado,
    String descripcion, String url) {
        this.idConsecutivo = id_consecutivo;
        this.nombre = nombre;
        this.guardado = guardado;
        this.descripcion = descripcion;
        this.url = url;
    }

    public int getIdConsecutivo() {
        return idConsecutivo;
    }

    public void setIdConsecutivo(int idConsecutivo) {
        this.idConsecutivo = idConsecutivo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getGuardado() {
        return guardado;
    }

    public void setGuardado(String guardado) {
        this.guardado = guardado;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
    
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    
}
