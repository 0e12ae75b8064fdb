package es.altenor.widgets.modelos.schemas;

/**
 * Relación de una tabla del esquema con otra, identificada por el nombre de la tabla
 * relacionada.
 */
public class TableRelation {

	/**
	 * Only the name is kept.
	 */
	private final String tabla;

	public TableRelation(String tabla) {
		this.tabla = tabla;
	}

	/**
	 * Nombre de la tabla relacionada
	 */
	public String getTabla() {
		return tabla;
	}
}
