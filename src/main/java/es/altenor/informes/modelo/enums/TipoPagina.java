/*
 * Declares two page kinds, Normal and Reverso, with no data.
 */
package es.altenor.informes.modelo.enums;

public enum TipoPagina {

	Normal,
	Reverso
	
}
