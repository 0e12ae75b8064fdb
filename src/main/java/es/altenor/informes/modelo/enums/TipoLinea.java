/*
 * Declares four line styles: single, double, thin and dotted.
 */
package es.altenor.informes.modelo.enums;

public enum TipoLinea {

	Simple,
	Doble,
	Fina,
	Punteada
	
}
