/*
 * Declares three output targets: printer, PDF and spreadsheet.
 */
package es.altenor.informes.modelo.enums;

public enum TipoImpresion {
	IMPRESORA,
	PDF,
	HOJA_CALCULO
	;
}
