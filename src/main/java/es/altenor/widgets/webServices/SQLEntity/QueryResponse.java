package es.altenor.widgets.webServices.SQLEntity;

import java.util.ArrayList;

/**
 * Respuesta de una consulta SQL: lista de registros (vacía si no hay filas).
 */
public class QueryResponse {

	/**
	 * Returned directly by getRegistros. It is never null and is empty when there are no rows.
	 */
	private final ArrayList<QueryResponseRegistro> registros = new ArrayList<QueryResponseRegistro>();

	public QueryResponse() {
	}

	public void addRegistro(QueryResponseRegistro registro) {
		registros.add(registro);
	}

	public ArrayList<QueryResponseRegistro> getRegistros() {
		return registros;
	}
}
