/*
 * Barcode field that stores its rendering options: code type, mask, angle and whether the text is
 * shown. Unlike its parent, it defaults campoDeInforme to the "@{codigoBarras}" reference. Its
 * populated height is the fixed height converted with convertirMilimetrosAPPP, regardless of the
 * writer passed in.
 */
package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;

public class CampoCodigoBarras extends Campo {
    /**
     * The constructor leaves this null until setTipoCodigo is called.
     */
    private TipoCodigoBarras tipoCodigo;
    private String mascara;
    private String angulo;
    private boolean mostrarTexto;

    public CampoCodigoBarras(int id, String nombre, Double x, Double y, Double ancho, Double alto) {
        super(id, nombre, x, y, ancho, alto);
        mascara = "";
        angulo = "";
        mostrarTexto = true;
        // Replaces the empty string set by the Campo constructor.
        setCampoDeInforme("@{codigoBarras}");
    }

    @Override
    public Integer calcularAltoPoblado(IEscritor escritor) {
        // Por defecto el Alto Poblado es el mismo que al alto, pero si se implementa
        // esteMetodo, se calcula segun contenido al poblar
        setAltoPoblado(FuncionesGraficas.convertirMilimetrosAPPP(this.getAlto()));
        return getAltoPoblado();
    }

    public TipoCodigoBarras getTipoCodigo() {
        return tipoCodigo;
    }

    public void setTipoCodigo(TipoCodigoBarras tipoCodigo) {
        this.tipoCodigo = tipoCodigo;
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

    /**
     * Overridden with an empty body, so depopulating this field has no effect here.
     */
    @Override
    public void despoblar() { }

    public boolean isMostrarTexto() {
        return mostrarTexto;
    }

    public void setMostrarTexto(boolean mostrarTexto) {
        this.mostrarTexto = mostrarTexto;
    }
}
