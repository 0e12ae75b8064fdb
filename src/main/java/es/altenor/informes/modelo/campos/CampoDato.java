/*
 * Abstract base for data-bound fields that adds a display mask, an angle kept as text and a DTD
 * type to the common Campo settings.
 */
package es.altenor.informes.modelo.campos;

import es.altenor.widgets.enums.TipoDTD.DTDType;

/**
 * Campo Dato
 */
public abstract class CampoDato extends Campo {
    private String mascara;
    private String angulo;
    private DTDType tipoDTD;

    public CampoDato(int id, String nombre, Double x, Double y, Double ancho, Double alto) {
        super(id, nombre, x, y, ancho, alto);
        mascara = "";
        angulo = "";
        // The type defaults to DTD_string and the mask and angle to empty strings until their
        // setters are called.
        tipoDTD = DTDType.DTD_string;
    }

    public String getMascara() {
        return mascara;
    }

    public void setMascara(String mascara) {
        this.mascara = mascara;
    }

    public String getAngulo() {
        return angulo;
    }

    public void setAngulo(String angulo) {
        this.angulo = angulo;
    }

    public DTDType getTipoDTD() {
        return tipoDTD;
    }

    public void setTipoDTD(DTDType tipoDTD) {
        this.tipoDTD = tipoDTD;
    }
}
