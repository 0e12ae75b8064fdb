/*
 * Declares the two calculated-field kinds, integer and double, with no data.
 */
package es.altenor.informes.modelo.enums;

public enum TipoCampoCalculado {

	CalculadoInteger,
	CalculadoDouble
	}
