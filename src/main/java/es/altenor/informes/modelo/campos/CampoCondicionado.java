/*
 * Field that carries a list of conditions, plus the position and size of a detail area and a flag
 * for showing it. The class only stores these values. Its populated height comes from the field's
 * own height converted with convertirMilimetrosAPPP, not from altoDetalle.
 */
package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.condiciones.ListaCondiciones;

public class CampoCondicionado extends Campo {
    /**
     * Starts as an empty ListaCondiciones; setListaCondiciones replaces the whole instance rather
     * than merging conditions into it.
     */
    private ListaCondiciones listaCondiciones;
    /**
     * The four detail values start at 0 and are independent of the field's own x, y, width and
     * height given to the constructor.
     */
    private Double altoDetalle;
    private Double anchoDetalle;
    private Double xDetalle;
    private Double yDetalle;
    /**
     * The detail is shown by default until setMostrarDetalle(false) is called.
     */
    private boolean mostrarDetalle;

    public CampoCondicionado(int id, String nombre, Double x, Double y, Double ancho, Double alto) {
        super(id, nombre, x, y, ancho, alto);
        listaCondiciones = new ListaCondiciones();
        altoDetalle = new Double(0);
        anchoDetalle = new Double(0);
        xDetalle = new Double(0);
        yDetalle = new Double(0);
        mostrarDetalle = true;
    }

    @Override
    public Integer calcularAltoPoblado(IEscritor escritor) {
        // Por defecto el Alto Poblado es el mismo que al alto, pero si se implementa
        // esteMetodo, se calcula segun contenido al poblar
        setAltoPoblado(FuncionesGraficas.convertirMilimetrosAPPP(this.getAlto()));
        return getAltoPoblado();
    }

    public ListaCondiciones getListaCondiciones() {
        return listaCondiciones;
    }

    public void setListaCondiciones(ListaCondiciones listaCondiciones) {
        this.listaCondiciones = listaCondiciones;
    }

    public Double getAltoDetalle() {
        return altoDetalle;
    }

    public void setAltoDetalle(Double altoDetalle) {
        this.altoDetalle = altoDetalle;
    }

    public Double getAnchoDetalle() {
        return anchoDetalle;
    }

    public void setAnchoDetalle(Double anchoDetalle) {
        this.anchoDetalle = anchoDetalle;
    }

    public Double getXDetalle() {
        return xDetalle;
    }

    public void setXDetalle(Double xDetalle) {
        this.xDetalle = xDetalle;
    }

    public Double getYDetalle() {
        return yDetalle;
    }

    public void setYDetalle(Double yDetalle) {
        this.yDetalle = yDetalle;
    }

    public boolean isMostrarDetalle() {
        return mostrarDetalle;
    }

    public void setMostrarDetalle(boolean mostrarDetalle) {
        this.mostrarDetalle = mostrarDetalle;
    }
}
