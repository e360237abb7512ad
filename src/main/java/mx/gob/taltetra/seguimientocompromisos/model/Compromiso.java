/*
 * Carries one commitment: id, description, start and end dates as strings, objetivo, an integer
 * avance and a semaforo string. The constructor sets every field, and getters only read them back.
 */
package mx.gob.taltetra.seguimientocompromisos.model;

public class Compromiso {

    int id;
    String descripcion;
    String fechaInicio;
    String fechaFin;
    String objetivo;
    int avance;
    String semaforo;

    /**
     * The four String parameters after id share a type, so a caller who swaps them still compiles.
     */
    public Compromiso(int id, String descripcion, String fechaInicio, String fechaFin,
    String objetivo, int avance, String semaforo) {
        this.id = id;
        this.descripcion = descripcion;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
        this.objetivo = objetivo;
        this.avance = avance;
        this.semaforo = semaforo;
    }

    public int getId() {
        return id;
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

    public String getObjetivo() {
        return objetivo;
    }

    public int getAvance() {
        return avance;
    }

    public String getSemaforo() {
        return semaforo;
    }
}
