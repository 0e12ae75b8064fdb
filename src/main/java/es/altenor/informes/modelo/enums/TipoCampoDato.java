/*
 * Declares the six data-field kinds, each also named in TipoCampo.
 */
package es.altenor.informes.modelo.enums;

public enum TipoCampoDato {

	DatoString,
	DatoDouble,
	DatoFecha,
	DatoImagenAdjunta,
	DatoQR,
	DatoQRVerifactu;
}
