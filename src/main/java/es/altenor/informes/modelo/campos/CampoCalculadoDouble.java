/*
 * Accumulates Double values: the total starts at 0.0, each aplicarOperacion call combines it with
 * the incoming value through operarDouble, and establecerResultado can overwrite or reset it.
 */
package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.Operacion;

/**
 * Acumulador de Double
 */

public class CampoCalculadoDouble extends CampoCalculado {
    private Double valor;

    public CampoCalculadoDouble(int id, String nombre, Double x, Double y, Double ancho,
                                Double alto, Operacion operacion, String campo) {
        super (id, nombre, x, y, ancho, alto, operacion, campo);
        valor = null;
        valor = new Double(0);
    }

    @Override
    public void aplicarOperacion(Object valor) {
        // The call does nothing when no operation is set, or when the argument is null or not a
        // Double, so an Integer such as 5 is skipped rather than converted.
        if((operacion!=null) && (valor!= null) && (valor instanceof Double)) {
            this.valor = this.operacion.operarDouble(this.valor, (Double)valor);
        }
    }

    @Override
    public Object obtenerResultado() {
        return valor;
    }

    @Override
    public Integer calcularAltoPoblado(IEscritor escritor) {
        // Por defecto el Alto Poblado es el mismo que al alto, pero si se implementa
        // esteMetodo, se calcula segun contenido al poblar
        setAltoPoblado(FuncionesGraficas.convertirMilimetrosAPPP(this.getAlto()));
        return getAltoPoblado();
    }

    @Override
    public void establecerResultado(Object resultado) {
        // A null argument resets the total to 0.0; an argument of any other non-Double type leaves
        // it unchanged.
        if (resultado == null) {
            this.valor = 0.0;
        } else if (resultado instanceof Double) {
            this.valor = (Double) resultado;
        }
    }
}
