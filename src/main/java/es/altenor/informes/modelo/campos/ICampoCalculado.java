package es.altenor.informes.modelo.campos;

import es.altenor.informes.modelo.Operacion;
import es.altenor.informes.modelo.enums.TipoAcumulado;

/**
 * Campo calculado
 *
 */
public interface ICampoCalculado {

	/**
	 * @return tipo de acumulado del campo
	 */
	public TipoAcumulado getTipoAcumulado();

	/**
	 * Establece el tipo de acumulado del campo
	 * @param tipoAcumulado
	 */
	public void setTipoAcumulado(TipoAcumulado tipoAcumulado);

	/**
	 * @return operación del campo
	 */
	public Operacion getOperacion();

	/**
	 * Establece la operación del campo
	 * @param operacion
	 */
	public void setOperacion(Operacion operacion);

	/**
	 * Aplica la operación al resultado
	 * @param valor
	 */
	public void aplicarOperacion(Object valor);

	/**
	 * @return resultado del campo
	 */
	public Object obtenerResultado();

	/**
	 * Establece el resultado del campo
	 * @param resultado
	 */
	public void establecerResultado(Object resultado);

	/**
	 * Establece el campo a operar
	 * @param campo
	 */
	public void setCampo(String campo);

	/**
	 * @return el campo a operar
	 */
	public String getCampo();
}
