package es.altenor.informes.modelo.enums;

/**
 * Whether a GS1 element has a fixed length or a variable one.
 */
public enum TipoLongGS1 {

	
	// Fijo si tiene una multiplicidad muy concreta

	// Variable si tiene una multiplicidad entre un maximo y un mimimo
	
	Fija,
	Variable	

}
