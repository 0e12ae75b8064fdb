package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;

/**
 * Cuadro
 *
 */
public class CampoCuadro extends Campo {
    /**
     * Crea un nuevo campo de un informe.
     */
    public CampoCuadro(int id, String nombre, Double x, Double y, Double ancho, Double alto) {
        super(id, nombre, x, y, ancho, alto);
        // A box hides its margins by default.
        this.setMostrarMargenes(false);
    }

    @Override
    public Integer calcularAltoPoblado(IEscritor escritor) {
        // Por defecto el Alto Poblado es el mismo que al alto, pero si se implementa
        // esteMetodo, se calcula segun contenido al poblar
        Integer tmp;
        // The design height is converted from millimetres to the writer's units.
        tmp = FuncionesGraficas.convertirMilimetrosAPPP(this.getAlto());
        setAltoPoblado(tmp);
        return getAltoPoblado();
    }

    /**
     * Crea y devuelve una copia del campo cuadro actual
     */
    public CampoCuadro clonarCampoCuadro() {
        CampoCuadro clonado = new CampoCuadro(getId(), getNombre(), getX(), getY(), getAncho(), getAlto());
        clonado.clonar(this);
        return clonado;
    }

    public void clonar(CampoCuadro campo) {
        super.clonar(campo);
    }
}
