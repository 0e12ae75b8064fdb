/*
 * Declares four GS1 value kinds: date, numeric, alphanumeric and decimal.
 */
package es.altenor.informes.modelo.enums;

public enum TipoGS1 {

	Fecha,
	Numerico,
	Alfanumerico,
	Decimal	

}
