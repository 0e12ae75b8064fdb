package es.altenor.widgets.webServices.SQLEntity;

import java.util.ArrayList;

/**
 * Registro (fila) de la respuesta de una consulta SQL: valores de los campos pedidos.
 */
public class QueryResponseRegistro {

	/**
	 * Keeps the order of addCampo. getCampos returns this live list.
	 */
	private final ArrayList<QueryResponseCampo> campos = new ArrayList<QueryResponseCampo>();

	public QueryResponseRegistro() {
	}

	public void addCampo(QueryResponseCampo campo) {
		campos.add(campo);
	}

	public ArrayList<QueryResponseCampo> getCampos() {
		return campos;
	}
}
