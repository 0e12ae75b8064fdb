/*
 * Declares five repetition choices: first, last, all, even and odd.
 */
package es.altenor.informes.modelo.enums;

public enum TipoRepeticion {

	Primera,
	Ultima,
	Todas,
	Pares,
	Impares
	
}
