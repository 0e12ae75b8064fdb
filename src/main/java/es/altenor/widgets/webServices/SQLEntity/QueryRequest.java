package es.altenor.widgets.webServices.SQLEntity;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Petición de consulta SQL: campos pedidos y filtros que se aplican.
 */
public class QueryRequest {

	private final ArrayList<QueryCampo> campos = new ArrayList<QueryCampo>();
	private final ArrayList<QueryFiltro> filtros = new ArrayList<QueryFiltro>();

	public QueryRequest() {
	}

	public void addCampo(QueryCampo campo) {
		campos.add(campo);
	}

	public void addFiltro(QueryFiltro filtro) {
		filtros.add(filtro);
	}

	public ArrayList<QueryCampo> getCampos() {
		return campos;
	}

	/**
	 * Elemento queryRequest (sin enganchar al documento) con los campos y los filtros:
	 * <pre>
	 * &lt;queryRequest&gt;
	 *   &lt;campos&gt;&lt;campo id nombre/&gt;...&lt;/campos&gt;
	 *   &lt;filtros&gt;&lt;filtro nombre descripcion operador&gt;
	 *     &lt;comparador tablaBase campoBase [tablaComparada campoComparado] [valor] tipo/&gt;...
	 *   &lt;/filtro&gt;...&lt;/filtros&gt;
	 * &lt;/queryRequest&gt;
	 * </pre>
	 */
	public Element toXML(Document doc) {
		// The caller must append the returned element to the document.
		Element raiz = doc.createElement("queryRequest");

		// The campos and filtros containers are always written, even when empty, so an empty
		// request still has both elements.
		Element nodoCampos = doc.createElement("campos");
		raiz.appendChild(nodoCampos);
		// Fields are written in the order they were added.
		for (QueryCampo campo : campos) {
			Element nodo = doc.createElement("campo");
			atributo(nodo, "id", campo.getId());
			atributo(nodo, "nombre", campo.getNombre());
			nodoCampos.appendChild(nodo);
		}

		Element nodoFiltros = doc.createElement("filtros");
		raiz.appendChild(nodoFiltros);
		for (QueryFiltro filtro : filtros) {
			Element nodoFiltro = doc.createElement("filtro");
			atributo(nodoFiltro, "nombre", filtro.getNombre());
			atributo(nodoFiltro, "descripcion", filtro.getDescripcion());
			// A null operator is omitted rather than written as the text "null".
			if (filtro.getOperador() != null) atributo(nodoFiltro, "operador", filtro.getOperador().name());
			for (QueryFiltroCompare comparador : filtro.getComparadores()) {
				Element nodo = doc.createElement("comparador");
				atributo(nodo, "tablaBase", comparador.getTablaBase());
				atributo(nodo, "campoBase", comparador.getCampoBase());
				// Null attributes are skipped, so a value comparison has no
				// tablaComparada/campoComparado and a field comparison has no valor.
				atributo(nodo, "tablaComparada", comparador.getTablaComparada());
				atributo(nodo, "campoComparado", comparador.getCampoComparado());
				atributo(nodo, "valor", comparador.getValor());
				if (comparador.getTipo() != null) atributo(nodo, "tipo", comparador.getTipo().name());
				nodoFiltro.appendChild(nodo);
			}
			nodoFiltros.appendChild(nodoFiltro);
		}

		return raiz;
	}

	/**
	 * Pone el atributo solo si el valor no es null
	 */
	private static void atributo(Element nodo, String nombre, String valor) {
		if (valor != null) {
			nodo.setAttribute(nombre, valor);
		}
	}
}
