/*
 * Declares four chart kinds: bars, lines, pies and stacked bars.
 */
package es.altenor.informes.modelo.enums;

public enum TipoGrafica {
	
	BARRAS,
	LINEAS,
	TARTAS,
	BARRAS_APILADAS

}
