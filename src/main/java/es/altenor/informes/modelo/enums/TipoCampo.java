/*
 * Declares the seventeen kinds of report field; six share their names with TipoCampoDato
 * constants.
 */
package es.altenor.informes.modelo.enums;

public enum TipoCampo {
		
		Texto,
		Linea,
		Imagen,		
		DatoString,
		DatoDouble,
		DatoFecha,
		Cuadro,
		Condicionado,
		MultiFuente,
		CodigoBarras,
		CalculadoInt,
		CalculadoDouble,
		Formula,
		Grafica,
		DatoImagenAdjunta,
		DatoQR,
		DatoQRVerifactu;
	}
