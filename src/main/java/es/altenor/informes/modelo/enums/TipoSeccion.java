package es.altenor.informes.modelo.enums;

/**
 * Structural role of a section in the report tree. Formulas, DescripcionFormulas and
 * DescripcionPeriodos get their own tree types in ArbolDeInforme.
 */
public enum TipoSeccion {
	ZonaMargenes,
	Documento,
	Pagina,
	Cabecera,
	Pie,
	Cuerpo,
	/**
	 * Indica que el elemento es una sección zonaCuerpo que puede ser 
	 * padre de un grupo especial que controla los filtros, esto hasta ahora 
	 * sólo se puede usar en sección tipo cuerpo   
	 */
	ZonaCuerpo,
	Formulas,
	DescripcionFormulas,
	DescripcionPeriodos
}
