package es.altenor.widgets.webServices.SQLEntity;

/**
 * Valor de un campo en un registro de la respuesta: identificador del campo en la petición
 * (QueryCampo.getId()), nombre "tabla.campo" y valor.
 */
public class QueryResponseCampo {

	/**
	 * Match values to requested fields by this id, the same string as QueryCampo.getId(), rather
	 * than by position.
	 */
	private final String id;
	private final String nombre;
	private final String valor;

	public QueryResponseCampo(String id, String nombre, String valor) {
		this.id = id;
		this.nombre = nombre;
		this.valor = valor;
	}

	public String getId() {
		return id;
	}

	public String getValor() {
		return valor;
	}
}
