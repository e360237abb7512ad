/*
 * Groups the parts of one mail as plain strings: asunto, cuerpo, de, para, copia and copiaOculta.
 * The constructor sets them all, and getters read them back.
 */
package mx.gob.taltetra.seguimientocompromisos.model;

public class Correo {

    String asunto;
    String cuerpo;
    String de;
    String para;
    String copia;
    String copiaOculta;

    /**
     * All six parameters are Strings, so position alone decides which field each value fills.
     */
    public Correo(String asunto, String cuerpo, String de, String para, String copia,
    String copiaOculta) {
        this.asunto = asunto;
        this.cuerpo = cuerpo;
        this.de = de;
        this.para = para;
        this.copia = copia;
        this.copiaOculta = copiaOculta;
    }

    public String getAsunto() {
        return asunto;
    }

    public String getCuerpo() {
        return cuerpo;
    }

    public String getDe() {
        return de;
    }

    public String getPara() {
        return para;
    }

    public String getCopia() {
        return copia;
    }
}
