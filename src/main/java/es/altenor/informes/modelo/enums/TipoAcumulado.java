package es.altenor.informes.modelo.enums;

/**
 * Which scope a running total is summed over: one section, one page, or every record.
 */
public enum TipoAcumulado {

	Seccion, // Suma de secci√≥n
	Pagina, // Suma de pagina
	Global //Suma de todos los registros
	
}
