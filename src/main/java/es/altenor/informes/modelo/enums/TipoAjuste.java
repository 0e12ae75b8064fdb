/*
 * Declares three fit modes, Ajustar, Dividir and Completo, with no data.
 */
package es.altenor.informes.modelo.enums;

public enum TipoAjuste {
	
	Ajustar,
	Dividir,
	Completo

}
