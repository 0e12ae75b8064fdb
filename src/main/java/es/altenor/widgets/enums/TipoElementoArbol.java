package es.altenor.widgets.enums;

/**
 * Tipos de nodo del árbol del editor de informes (dato "type" de cada TreeItem) y acciones de su
 * barra de herramientas.
 */
public enum TipoElementoArbol {
	DOCUMENTO,
	PAGINA,
	SECCION,
	SECCION_FORMULAS,
	SECCION_DESCRIPCION_FORMULAS,
	SECCION_DESCRIPCION_PERIODOS,
	CAMPO_INFORME,
	CAMPO_CALCULADO,
	ETIQUETA_INFORME,
	TEXTO_EXTENDIDO,
	CUADRO_INFORME,
	IMAGEN,
	CODIGO_BARRAS,
	LINEA,
	CAMPO_CONDICIONADO,
	CAMPO_MULTIFUENTE,
	FORMULA,
	GRAFICA,
	/**
	 * From here on the constants are toolbar actions, not node types, and isTipoSeccion is false
	 * for them.
	 */
	SUBIR,
	BAJAR,
	DUPLICAR,
	ELIMINAR,
	SEPARADOR;

	/**
	 * @return true si el nodo es una sección (normal, de fórmulas o de descripciones); las páginas
	 * y el documento no cuentan como sección
	 */
	public boolean isTipoSeccion() {
		// A new section kind must be added to this list too, or it will not be treated as a
		// section.
		return this == SECCION || this == SECCION_FORMULAS || this == SECCION_DESCRIPCION_FORMULAS
				|| this == SECCION_DESCRIPCION_PERIODOS;
	}
}
