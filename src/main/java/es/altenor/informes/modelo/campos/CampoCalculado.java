/*
 * Abstract base for accumulating report fields. It holds the Operacion and the accumulation scope
 * that the typed subclasses share. Each subclass folds incoming values into its own result through
 * aplicarOperacion and exposes that result with obtenerResultado. The source field name is stored
 * in the inherited campoDeInforme, so getCampo and getCampoDeInforme read the same value.
 */
package es.altenor.informes.modelo.campos;

import es.altenor.informes.modelo.Operacion;
import es.altenor.informes.modelo.enums.TipoAcumulado;

/**
 * Campo Calculado
 *
 */
public abstract class CampoCalculado extends Campo implements ICampoCalculado {
    protected TipoAcumulado tipoAcumulado;
    protected Operacion operacion;

    public CampoCalculado(int id, String nombre, Double x, Double y, Double ancho, Double alto, Operacion operacion, String campo) {
        super(id, nombre, x, y, ancho, alto);
        this.operacion = operacion;
        // Scope defaults to Seccion until setTipoAcumulado changes it.
        tipoAcumulado = TipoAcumulado.Seccion;
        this.setCampoDeInforme(campo);
    }

    @Override
    public TipoAcumulado getTipoAcumulado() {
        return tipoAcumulado;
    }

    @Override
    public void setTipoAcumulado(TipoAcumulado tipo) {
        this.tipoAcumulado = tipo;
    }

    @Override
    public Operacion getOperacion() {
        return operacion;
    }

    @Override
    public void setOperacion(Operacion operacion) {
        this.operacion = operacion;
    }

    @Override
    public abstract void aplicarOperacion(Object valor);

    @Override
    public abstract Object obtenerResultado();

    @Override
    public abstract void establecerResultado(Object resultado);

    @Override
    public String getCampo() {
        return getCampoDeInforme();
    }

    @Override
    public void setCampo(String campo) {
        this.setCampoDeInforme(campo);
    }
}
