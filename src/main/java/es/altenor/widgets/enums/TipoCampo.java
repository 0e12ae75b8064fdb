package es.altenor.widgets.enums;

/**
 * Tipo de un campo de datos del generador (lo devuelve CampoDato.getTipo() de
 * es.altenor.widgets.generador.estructuras).
 */
public enum TipoCampo {

	/**
	 * A field has exactly one of these three types.
	 */
	DatoString,
	DatoDouble,
	DatoFecha;
}
