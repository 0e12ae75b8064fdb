package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.widgets.utils.PropertiesUtils;

public class CampoDatoDouble extends CampoDato {
    private Double valor;

    /**
     * The second argument becomes the field's name; the alignment given replaces the Left default.
     */
    public CampoDatoDouble(int id, String campo, Double x, Double y, Double ancho, Double alto,PropertiesUtils.TextAlign alineacion) {
        super(id, campo, x, y, ancho, alto);
        // Starts null until a value is set.
        valor = null;
        this.setAlineacion(alineacion);
    }

    public Double getValor() {
        return valor;
    }

    public void setValor(Double valor) {
        this.valor = valor;
    }

    @Override
    public Integer calcularAltoPoblado(IEscritor escritor) {
        // Por defecto el Alto Poblado es el mismo que al alto, pero si se implementa
        // esteMetodo, se calcula segun contenido al poblar
        setAltoPoblado(FuncionesGraficas.convertirMilimetrosAPPP(this.getAlto()));
        return getAltoPoblado();
    }
}
