package es.altenor.widgets.modelos.schemas;

import java.util.ArrayList;

/**
 * Esquema de datos de los listados: conjunto de tablas con sus campos y relaciones, tal como
 * lo carga GestorSchemas.
 */
public class Schema {

	/**
	 * getTablas returns this same list; GestorSchemas fills it directly.
	 */
	private final ArrayList<SchemaTable> tablas = new ArrayList<SchemaTable>();

	public Schema() {
	}

	/**
	 * Tablas del esquema (lista modificable)
	 */
	public ArrayList<SchemaTable> getTablas() {
		return tablas;
	}
}
