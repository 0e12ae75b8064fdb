package es.altenor.widgets.modelos.schemas;

import es.altenor.widgets.enums.TipoDTD;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Carga el esquema de datos de los listados desde un recurso XML del classpath y lo guarda como
 * esquema actual (se carga una sola vez por recurso). Formato del recurso:
 * <pre>
 * &lt;schema&gt;
 *   &lt;tabla name="facturas" texto="Facturas"&gt;
 *     &lt;campo name="numero_factura" texto="Número de factura" dtd="1"/&gt;
 *     ...
 *     &lt;relacion tabla="clientes"/&gt;
 *   &lt;/tabla&gt;
 * &lt;/schema&gt;
 * </pre>
 * dtd es el identificador de TipoDTD; si falta o no es válido, el campo es DTD_string.
 */
public class GestorSchemas {

	/**
	 * Only one schema is cached. Loading a different resource replaces it.
	 */
	private static Schema schemaActual = null;
	private static String recursoActual = null;

	private GestorSchemas() {
	}

	/**
	 * Carga el esquema del recurso dado (ruta del classpath) y lo deja como esquema actual. Si
	 * ya estaba cargado, devuelve el mismo.
	 * @return El esquema, o null si no se ha podido cargar
	 */
	public static synchronized Schema cargarEsquema(String recurso) {
		// The cache is only used for the same resource string. A failed load keeps the previous
		// schema and resource.
		if (schemaActual != null && recurso != null && recurso.equals(recursoActual)) {
			return schemaActual;
		}
		// A path without a leading "/" is resolved relative to this class's package.
		try (InputStream entrada = GestorSchemas.class.getResourceAsStream(recurso)) {
			if (entrada == null) {
				System.err.println("No se encuentra el esquema " + recurso);
				return null;
			}
			DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();
			// no se resuelven entidades ni DTD externos
			factoria.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factoria.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factoria.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = factoria.newDocumentBuilder();
			Document documento = parser.parse(entrada);

			Schema schema = new Schema();
			// Only direct children named tabla are read. Text, comments and other elements are
			// ignored.
			NodeList nodosTabla = documento.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodosTabla.getLength(); i++) {
				Node nodo = nodosTabla.item(i);
				if (nodo.getNodeType() == Node.ELEMENT_NODE && nodo.getNodeName().equals("tabla")) {
					schema.getTablas().add(leerTabla((Element) nodo));
				}
			}

			// The schema is only published after it is fully read, so a failure never leaves a
			// partial schema current.
			schemaActual = schema;
			recursoActual = recurso;
			return schema;
		} catch (Exception e) {
			System.err.println("Error al cargar el esquema " + recurso + ": " + e);
			return null;
		}
	}

	/**
	 * Tabla del esquema actual con el nombre dado, o null si no existe o no hay esquema cargado
	 */
	public static synchronized SchemaTable getTabla(String nombre) {
		if (schemaActual != null) {
			for (SchemaTable tabla : schemaActual.getTablas()) {
				// With duplicate names the first table wins. A missing name attribute is read as
				// an empty string, not null.
				if (tabla.getName().equals(nombre)) {
					return tabla;
				}
			}
		}
		return null;
	}

	private static SchemaTable leerTabla(Element nodoTabla) {
		SchemaTable tabla = new SchemaTable(nodoTabla.getAttribute("name"), nodoTabla.getAttribute("texto"));
		NodeList hijos = nodoTabla.getChildNodes();
		for (int i = 0; i < hijos.getLength(); i++) {
			if (hijos.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element hijo = (Element) hijos.item(i);
			if (hijo.getNodeName().equals("campo")) {
				TipoDTD.DTDType tipo = TipoDTD.DTDType.DTD_string;
				try {
					// getAttribute returns "" for a missing dtd, so parseInt throws and the type
					// stays DTD_string.
					tipo = TipoDTD.tipoPorId(Integer.parseInt(hijo.getAttribute("dtd").trim()));
				} catch (NumberFormatException e) {
					// dtd ausente o no numérico: texto
				}
				tabla.getCampos().add(new TableField(hijo.getAttribute("name"), hijo.getAttribute("texto"), tipo));
			} else if (hijo.getNodeName().equals("relacion")) {
				// Only the target name is stored. It is not checked against the tables of the
				// schema.
				tabla.getRelaciones().add(new TableRelation(hijo.getAttribute("tabla")));
			}
		}
		return tabla;
	}
}
