package es.altenor.widgets.webServices.SQLEntity;

/**
 * Campo pedido en una consulta SQL: identificador de la petición ("1", "2", ...) y nombre
 * completo "tabla.campo".
 */
public class QueryCampo {

	/**
	 * QueryResponseCampo.getId() carries this same string to match returned values to requested
	 * fields.
	 */
	private final String id;
	private final String nombre;

	public QueryCampo(String id, String nombre) {
		this.id = id;
		this.nombre = nombre;
	}

	public String getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}
}
