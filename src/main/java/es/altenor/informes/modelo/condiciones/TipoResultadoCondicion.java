package es.altenor.informes.modelo.condiciones;

/**
 * Tipos de resultados para las condiciones; Texto -> muestra el valor como texto;
 * Imagen -> muestra el valor como una imagen
 */
public enum TipoResultadoCondicion {
	/**
	 * This is the result type used when none is given.
	 */
	Imagen,
	Texto
}
