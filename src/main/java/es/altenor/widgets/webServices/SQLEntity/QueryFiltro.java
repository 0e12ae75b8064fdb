package es.altenor.widgets.webServices.SQLEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Filtro de una consulta SQL: nombre (campo de la cabecera donde se muestra), descripción
 * (valor que se muestra), operador con el que se combinan sus condiciones y lista de
 * condiciones.
 */
public class QueryFiltro {

	/**
	 * Forma de combinar las condiciones del filtro
	 */
	public enum OperadorFiltro {
		AND,
		OR
	}

	private final String nombre;
	private final String descripcion;
	private final OperadorFiltro operador;
	/**
	 * getComparadores returns this list itself, not a copy. Conditions added through it are the
	 * ones written by QueryRequest.toXML.
	 */
	private final List<QueryFiltroCompare> comparadores = new ArrayList<QueryFiltroCompare>();

	/**
	 * The operator may be null; toXML then omits the operador attribute.
	 */
	public QueryFiltro(String nombre, String descripcion, OperadorFiltro operador) {
		this.nombre = nombre;
		this.descripcion = descripcion;
		this.operador = operador;
	}

	public String getNombre() {
		return nombre;
	}

	public String getDescripcion() {
		return descripcion;
	}

	/**
	 * Operador con el que se combinan las condiciones
	 */
	public OperadorFiltro getOperador() {
		return operador;
	}

	/**
	 * Lista de condiciones (modificable)
	 */
	public List<QueryFiltroCompare> getComparadores() {
		return comparadores;
	}
}
