package es.altenor.informes.modelo.condiciones;

/*
 * Tipos de condiciones. En una condicion o bien el resultado se muestra para un valor o para
 * un intervalo de valores.
 */
public enum TipoCondicion {
	Intervalo,
	MayorIgual,
	MenorIgual,
	Igual,
	/**
	 * Matches any non-empty value.
	 */
	Default,
	/**
	 * Never matches any value.
	 */
	SinResultado
	
}
