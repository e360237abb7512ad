/*
 * Carries one action of a commitment: its own id, the id of its commitment, description, start and
 * end dates kept as strings, an integer avance, a semaforo string, and responsable, dependencia,
 * direccion and area. The constructor sets every field, and the class offers no setters.
 */
package mx.gob.taltetra.seguimientocompromisos.model;

public class Accion {

    int id;
    int idCompromiso;
    String descripcion;
    String fechaInicio;
    String fechaFin;
    int avance;
    String semaforo;
    String responsable;
    String dependencia;
    String direccion;
    String area;

    /**
     * Order matters here: idCompromiso must hold the owning commitment's id, and long runs of
     * String parameters sit next to each other, so swapping two of them still compiles but stores
     * values in the wrong fields.
     */
    public Accion(int id, int idCompromiso, String descripcion, String fechaInicio, String fechaFin,
    int avance, String semaforo, String responsable, String dependencia, String direccion, String area) {
        this.id = id;
        this.idCompromiso = idCompromiso;
        this.descripcion = descripcion;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
        this.avance = avance;
        this.semaforo = semaforo;
        this.responsable = responsable;
        this.dependencia = dependencia;
        this.direccion = direccion;
        this.area = area;
    }

    public int getId() {
        return id;
    }

    public int getIdCompromiso() {
        return idCompromiso;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public int getAvance() {
        return avance;
    }

    public String getSemaforo() {
        return semaforo;
    }

    public String getResponsable() {
        return responsable;
    }

    public String getDependencia() {
        return dependencia;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getArea() {
        return area;
    }
}
