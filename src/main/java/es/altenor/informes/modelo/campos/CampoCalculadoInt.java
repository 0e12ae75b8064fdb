/*
 * Integer counterpart of the Double accumulator: the total starts at 0, each aplicarOperacion call
 * folds the incoming value in through operarInteger, and establecerResultado overwrites or resets
 * it.
 */
package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.Operacion;

/**
 * Acumulador de Integer
 */

public class CampoCalculadoInt extends CampoCalculado {
    private Integer valor;

    public CampoCalculadoInt(int id, String nombre, Double x, Double y, Double ancho,
                                Double alto, Operacion operacion, String campo) {
        super (id, nombre, x, y, ancho, alto, operacion, campo);
        valor = null;
        valor = new Integer(0);
    }

    @Override
    public void aplicarOperacion(Object valor) {
        // Only non-null Integer values are applied, and only when an operation is set; a Double
        // such as 2.5 or a Long is skipped and the total stays unchanged.
        if((operacion!=null) && (valor!= null) && (valor instanceof Integer)) {
            this.valor = this.operacion.operarInteger(this.valor, (Integer)valor);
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
        // A null argument resets the total to 0; a value of any other type is ignored.
        if (resultado == null) {
            this.valor = 0;
        } else if (resultado instanceof Integer) {
            this.valor = (Integer) resultado;
        }
    }
}
