package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.modelo.Datos;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.widgets.utils.PropertiesUtils;

/**
 * Campo Dato de tipo Fecha
 */
public class CampoDatoFecha extends CampoDato {
    private String valor;

    public CampoDatoFecha(int id, String campo, Double x, Double y, Double ancho, Double alto, PropertiesUtils.TextAlign alineacion) {
        super(id, campo, x, y, ancho, alto);
        valor = null;
        this.setAlineacion(alineacion);
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    /**
     * Height comes from what the writer measures for the current value, so it depends on the
     * content.
     */
    @Override
    public Integer calcularAltoPoblado(IEscritor escritor) {
        // Por defecto el Alto Poblado es el mismo que al alto, pero si se implementa
        // esteMetodo, se calcula segun contenido al poblar
        Integer tmp;
        tmp = escritor.calcularDimensiones(this).y;
        setAltoPoblado(tmp);
        return getAltoPoblado();
    }

    /**
     * Can grow across lines only when the fit mode is Dividir.
     */
    @Override
    public boolean isExtensible() {
        if (this.getTipoAjuste()!=TipoAjuste.Dividir) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs the base population first, then reads the "value" entry; a non-String entry throws
     * ClassCastException.
     */
    @Override
    public void poblar(Datos datos) {
        super.poblar(datos);
        setValor((String)datos.getDato("value"));
    }

}
