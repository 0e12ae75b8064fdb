package es.altenor.widgets.modelos.formulas;

/**
 * Tipo de fórmula: código corto (ACU, OPE, ...), descripción y si la fórmula la calcula el
 * propio motor a partir de los resultados de otras fórmulas (aplicable en línea) o la resuelve
 * el servidor externo.
 */
public class TipoFormula {

	/**
	 * There is no equals override. The catalog hands out one instance per code, so == works for
	 * types obtained from GestorTiposFormula.
	 */
	private final String id;
	private final String descripcion;
	/** Posición del tipo en el catálogo (0 para el tipo vacío) */
	private final int orden;
	/**
	 * false means the formula is sent for external resolution; this includes codes unknown to the
	 * catalog.
	 */
	private final boolean aplicableEnLinea;

	/**
	 * @param id				Código del tipo
	 * @param descripcion		Descripción del tipo
	 * @param orden				Posición en el catálogo
	 * @param aplicableEnLinea	true si el motor la calcula a partir de otras fórmulas
	 */
	public TipoFormula(String id, String descripcion, int orden, boolean aplicableEnLinea) {
		this.id = id;
		this.descripcion = descripcion;
		this.orden = orden;
		this.aplicableEnLinea = aplicableEnLinea;
	}

	public String getId() {
		return id;
	}

	public String getDescripcion() {
		return descripcion;
	}

	/**
	 * Indica si el motor calcula la fórmula en línea (no se envía al servidor)
	 */
	public boolean isAplicableEnLinea() {
		return aplicableEnLinea;
	}
}
