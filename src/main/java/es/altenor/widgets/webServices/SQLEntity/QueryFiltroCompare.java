package es.altenor.widgets.webServices.SQLEntity;

/**
 * Condición de un filtro SQL: compara un campo base (tabla y campo) con otro campo o con un
 * valor literal. Si se compara con un valor, tablaComparada y campoComparado son null; si se
 * compara con un campo, el valor es null.
 */
public class QueryFiltroCompare {

	/**
	 * Operadores de comparación
	 */
	public enum TipoComparador {
		IGUAL,
		DISTINTO,
		MAYOR,
		MAYOR_IGUAL,
		MENOR,
		MENOR_IGUAL
	}

	private final String tablaBase;
	private final String campoBase;
	private final String tablaComparada;
	private final String campoComparado;
	private final String valor;
	private final TipoComparador tipo;

	/**
	 * Nothing is checked here. The caller keeps the rule of giving either a compared field or a
	 * value.
	 */
	public QueryFiltroCompare(String tablaBase, String campoBase, String tablaComparada, String campoComparado,
			String valor, TipoComparador tipo) {
		this.tablaBase = tablaBase;
		this.campoBase = campoBase;
		this.tablaComparada = tablaComparada;
		this.campoComparado = campoComparado;
		this.valor = valor;
		this.tipo = tipo;
	}

	public String getTablaBase() {
		return tablaBase;
	}

	public String getCampoBase() {
		return campoBase;
	}

	public String getTablaComparada() {
		return tablaComparada;
	}

	public String getCampoComparado() {
		return campoComparado;
	}

	public String getValor() {
		return valor;
	}

	public TipoComparador getTipo() {
		return tipo;
	}

	/**
	 * Texto de una línea de la condición, p. ej. "facturas.total MAYOR 100" o
	 * "facturas.codigo_cliente IGUAL clientes.codigo_cliente"
	 */
	public String getTextoDescriptivo() {
		// Only campoComparado picks the branch. When it is set, valor is ignored and a null
		// tablaComparada prints as "null.campo"; when both are null, "null" is printed.
		String comparado = campoComparado != null ? tablaComparada + "." + campoComparado : valor;
		// The operator prints as its constant name, e.g. "facturas.fecha MAYOR_IGUAL 2020".
		return tablaBase + "." + campoBase + " " + tipo + " " + comparado;
	}
}
