/*
 * Declares thirteen barcode symbologies by name, with no attached data.
 */
package es.altenor.informes.modelo.enums;

public enum TipoCodigoBarras {

	CODABAR,
	CODE39,
	INTL2OF5,
	EAN_13,
	DATAMATRIX,
	CODE128,
	EAN128_GS1,
	EAN128_GS1_FNC1_INICIAL,
	PDF417,
	UPC_A,
	UPC_E,
	EAN_8,
	QR
 
}
