package es.altenor.informes.modelo.condiciones;

/**
 * Tipos de valor de la condicion. (Solo aplicable a tipos de condicion Mayor-igual, Menor-igual,
 * intervalo o igual)
 * Cadena -> el valor de la condicion es una cadena 
 * Fecha -> el valor de la condicion es una fecha
 * Numero -> el valor de la condicion es un número
 *
 */
public enum TipoValorCondicion {
	/**
	 * Plain text is compared lexicographically.
	 */
	Cadena,
	/**
	 * Bounds are parsed as double, and a decimal comma is accepted in the values being checked.
	 */
	Numero,
	Fecha
	
}
