package es.altenor.widgets.generador.estructuras;

import es.altenor.widgets.enums.TipoCampo;

/**
 * Campo de datos del editor identificado por su tipo de campo y su identificador.
 */
public interface CampoDato {

	/**
	 * @return Tipo del campo
	 */
	TipoCampo getTipo();

	/**
	 * @return Identificador del campo
	 */
	int getId();
}
