package es.altenor.informes.vista;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.widgets.enums.TipoDTD;
import es.altenor.widgets.funciones.FuncionesXML;
import es.altenor.widgets.resources.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Clase encargada de controlar los campos disponibles para cada sección
 * 
 * 
 */
public class GestorCamposDisponibles {

	/**
	 * Mapa que almacena asocia a cada nombre de sección un mapa de campos. Este
	 * mapa almacena el id del campo frente a su descripción
	 */
	private HashMap<String, LinkedHashMap<String, String>> mapaSeccionesCampos = null;

	/**
	 * Mapa que almacena la totalidad de los campos. Se almacenan frente al nombre
	 * del campo (descripción) su ID en el informe
	 */
	private LinkedHashMap<String, String> mapaCampos = null;

	/**
	 * Mapa con los tipos de datos de los campos del informe
	 */
	private HashMap<String, Integer> mapaTipos = null;

	/**
	 * Maps each section name to the name of its parent section, with "informe" at the top level.
	 */
	private HashMap<String, String> mapaPadres = null;

	/**
	 * Si estan informadas determinadas secciones habilita estas secciones como
	 * disponibles
	 */
	private HashSet<String> secciones = null;
	/**
	 * Body section names in load order. The section dialog uses this list to fill its body-type
	 * combo.
	 */
	private ArrayList<String> seccionesCuerpo = null;

	/**
	 * Indica si se han generado los campos base con los campos por defecto
	 */
	private boolean camposBase = false;

	/**
	 * Igualque mapaSeccionesCampos pero con los campos por defecto. @see
	 * generarCamposBase()
	 */
	private HashMap<String, LinkedHashMap<String, String>> mapaSeccionesCamposBase = null;
	/**
	 * Snapshots taken by generarCamposBase; clear() restores them only after camposBase is true.
	 */
	private LinkedHashMap<String, String> mapaCamposBase = null;
	private HashMap<String, Integer> mapaTiposBase = null;
	private HashMap<String, String> mapaPadresBase = null;
	private HashSet<String> seccionesBase = null;
	private ArrayList<String> seccionesCuerpoBase = null;

	/**
	 * Indica el tipo de documento que se está tratando (informe, documento libre,
	 * etc.)
	 */
	private TipoDocumento tipo;

	/**
	 * Constructor básico de la clase
	 */
	public GestorCamposDisponibles(TipoDocumento tipo) {
		mapaSeccionesCampos = new HashMap<String, LinkedHashMap<String, String>>();
		mapaCampos = new LinkedHashMap<String, String>();
		mapaTipos = new HashMap<String, Integer>();
		mapaPadres = new HashMap<String, String>();
		secciones = new HashSet<String>();
		seccionesCuerpo = new ArrayList<String>();
		this.tipo = tipo;
	}

	/**
	 * Empties every map and set, then restores the base snapshot if one exists. A reload therefore
	 * starts from the base fields instead of from nothing.
	 */
	private void clear() {
		mapaSeccionesCampos.clear();
		mapaPadres.clear();
		mapaCampos.clear();
		secciones.clear();
		mapaTipos.clear();
		seccionesCuerpo.clear();

		if (camposBase) {
			for (String clave : mapaSeccionesCamposBase.keySet()) {
				mapaSeccionesCampos.put(clave, new LinkedHashMap<String, String>(mapaSeccionesCamposBase.get(clave)));
			}
			mapaPadres.putAll(mapaPadresBase);
			mapaCampos.putAll(mapaCamposBase);
			secciones.addAll(seccionesBase);
			mapaTipos.putAll(mapaTiposBase);
			seccionesCuerpo.addAll(seccionesCuerpoBase);
		}
	}

	/**
	 * Carga los campos disponibles a partir de un nodo XML con formato especifico.
	 * 
	 * @param raiz Nodo que contiene el nodo documento junto con la estructura de
	 *             secciones
	 */
	public void loadXML(Node raiz) {
		// Any exception is logged and swallowed, so a bad tree can leave the maps partly filled.
		try {
			clear();

			// Añadimos los campos especiales de páginas que son válidos en cualquier
			// sección
			mapaCampos.put("@{fechaImpresion}", "@{fechaImpresion}");
			mapaTipos.put("@{fechaImpresion}", TipoDTD.idPorTipo(TipoDTD.DTDType.DTD_fecha8));
			mapaCampos.put("@{nPag}", "@{nPag}");
			mapaTipos.put("@{nPag}", TipoDTD.idPorTipo(TipoDTD.DTDType.DTD_cantidad));
			mapaCampos.put("@{totPag}", "@{totPag}");
			mapaTipos.put("@{totPag}", TipoDTD.idPorTipo(TipoDTD.DTDType.DTD_cantidad));

			// The root must be named "documento". Each element child of it holds sections, and
			// each of those is loaded with "informe" as its parent.
			if (raiz != null && raiz.getNodeName().equals("documento")) {
				for (int i = 0; i < raiz.getChildNodes().getLength(); i++) {
					Node nodoDocumento = raiz.getChildNodes().item(i);
					if (nodoDocumento.getNodeType() == Node.ELEMENT_NODE) {
						// Bucle de secciones
						for (int j = 0; j < nodoDocumento.getChildNodes().getLength(); j++) {
							Node seccion = nodoDocumento.getChildNodes().item(j);
							if (seccion.getNodeType() == Node.ELEMENT_NODE) {
								cargarSeccion(seccion, "informe");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ConectorInformes.sendLog("Error al cargar el fichero de campos: " + e.getMessage());
		}
	}

	/**
	 * Carga los campos disponibles a partir de un fichero XML con formato
	 * específico
	 * 
	 * @param ruta Ruta al fichero que contiene la información de los campos
	 */
	public void loadFile(File ruta) {
		try {
			Node raiz = FuncionesXML.cargarFicheroXML(ruta);
			loadXML(raiz);
		} catch (Exception e) {
			ConectorInformes.sendLog("Error al cargar el fichero de campos: " + e.getMessage());
		}
	}

	/**
	 * Carga los campos de una determinada sección del informe
	 * 
	 * @param seccion Nodo de la sección
	 * @param padre   Nombre de la sección padre
	 */
	private void cargarSeccion(Node seccion, String padre) {
		try {
			String nombreSeccion = seccion.getNodeName();
			String tipoSeccion = nombreSeccion;
			// An empty Nombre attribute is ignored. tipoSeccion keeps the element name, so a
			// renamed fld_cuerpo is still detected as a body section.
			if (seccion.getAttributes().getNamedItem("Nombre") != null) {
				String atributo = seccion.getAttributes().getNamedItem("Nombre").getNodeValue();
				if (!atributo.equals("")) {
					nombreSeccion = atributo;
				}
			}

			mapaPadres.put(nombreSeccion, padre);

			secciones.add(nombreSeccion);
			// A header also makes the footer available under the same parent. For reports it adds
			// the formula and period sections as children of the header.
			if (tipoSeccion.equals("fld_cabecera")) {
				// Añadimos el pie
				mapaPadres.put("fld_pie", padre);
				secciones.add("fld_pie");

				if (tipo == TipoDocumento.Informe) {
					mapaPadres.put(TipoSeccion.Formulas.name(), nombreSeccion);
					mapaPadres.put(TipoSeccion.DescripcionFormulas.name(), nombreSeccion);
					mapaPadres.put(TipoSeccion.DescripcionPeriodos.name(), nombreSeccion);

					secciones.add(TipoSeccion.Formulas.name());
					secciones.add(TipoSeccion.DescripcionFormulas.name());
					secciones.add(TipoSeccion.DescripcionPeriodos.name());
				}
			} else if (tipoSeccion.equals("fld_cuerpo")) {
				seccionesCuerpo.add(nombreSeccion);
			}

			// Keeps an existing map, so a section name that appears twice merges its fields
			// instead of replacing them.
			if (!mapaSeccionesCampos.containsKey(nombreSeccion)) {
				mapaSeccionesCampos.put(nombreSeccion, new LinkedHashMap<String, String>());
			}

			// Metemos los campos especiales de fecha y página, campos comunes a todas
			// las secciones
			mapaSeccionesCampos.get(nombreSeccion).put("@{fechaImpresion}",
					ResourceManager.getText("GeneradorDeInformes", "campoFechaImpresion"));
			mapaSeccionesCampos.get(nombreSeccion).put("@{nPag}",
					ResourceManager.getText("GeneradorDeInformes", "campoPagina"));
			mapaSeccionesCampos.get(nombreSeccion).put("@{totPag}",
					ResourceManager.getText("GeneradorDeInformes", "campoTotalPaginas"));
			// This compares the resolved name rather than the element name, so a header with a
			// Nombre attribute gets no footer copy.
			if (nombreSeccion.equals("fld_cabecera")) {
				if (!mapaSeccionesCampos.containsKey("fld_pie")) {
					mapaSeccionesCampos.put("fld_pie", new LinkedHashMap<String, String>());
				}
				// Metemos los campos especiales de fecha y página, campos comunes a todas
				// las secciones
				mapaSeccionesCampos.get("fld_pie").put("@{fechaImpresion}",
						ResourceManager.getText("GeneradorDeInformes", "campoFechaImpresion"));
				mapaSeccionesCampos.get("fld_pie").put("@{nPag}",
						ResourceManager.getText("GeneradorDeInformes", "campoPagina"));
				mapaSeccionesCampos.get("fld_pie").put("@{totPag}",
						ResourceManager.getText("GeneradorDeInformes", "campoTotalPaginas"));

			}

			for (int j = 0; j < seccion.getChildNodes().getLength(); j++) {
				Node campo = seccion.getChildNodes().item(j);
				if (campo.getNodeType() == Node.ELEMENT_NODE) {
					// Nested fld_cuerpo elements are loaded recursively with this section as their
					// parent. Every other element is treated as a field.
					if (campo.getNodeName().equals("fld_cuerpo")) {
						cargarSeccion(campo, nombreSeccion);
					} else {
						// Throws if Descripcion is missing, which aborts the rest of this section
						// through the outer catch.
						String nombre = campo.getAttributes().getNamedItem("Descripcion").getNodeValue();
						String id = campo.getNodeName();
						String tipo = null;

						if (campo.getAttributes().getNamedItem("Tipo") != null) {
							tipo = campo.getAttributes().getNamedItem("Tipo").getNodeValue();
						}

						// A missing or unparseable Tipo falls back to DTD_string.
						TipoDTD.DTDType tipoDTD = TipoDTD.DTDType.DTD_string;
						if (tipo != null) {
							try {
								tipoDTD = TipoDTD.tipoPorId(Integer.valueOf(tipo));
							} catch (Exception e) {
							}
						}

						mapaSeccionesCampos.get(nombreSeccion).put(id, nombre);

						// Keyed by description, so two fields with the same description keep only
						// the last id.
						mapaCampos.put(nombre, id);
						mapaTipos.put(id, TipoDTD.idPorTipo(tipoDTD));

						// Header fields are copied into the footer. The type attributes "73" and
						// "74" then remove the field from the header or the footer, respectively.
						if (nombreSeccion.equals("fld_cabecera")) {
							mapaSeccionesCampos.get("fld_pie").put(id, nombre);
							if ("73".equals(tipo)) { // Solo para pie
								mapaSeccionesCampos.get("fld_cabecera").remove(id);
							}
							if ("74".equals(tipo)) { // Solo para cabecera
								mapaSeccionesCampos.get("fld_pie").remove(id);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ConectorInformes.sendLog("Error al cargar la seccion " + seccion.getNodeName() + ": " + e.getMessage());
		}
	}

	/**
	 * Devuelve el mapa con los campos de una sección
	 * 
	 * @param seccion Nombre de la sección
	 * @return Mapa (id,description)
	 */
	public LinkedHashMap<String, String> getCamposDeSeccion(String seccion) {
		// Returns the live map, so changes made by a caller alter the manager's state. An unknown
		// section gets a new empty map.
		if (mapaSeccionesCampos.containsKey(seccion)) {
			return mapaSeccionesCampos.get(seccion);
		}

		return new LinkedHashMap<String, String>();
	}

	/**
	 * Devuelve el mapa con todos los campos del informe
	 */
	public LinkedHashMap<String, String> getCampos() {
		return mapaCampos;
	}

	/**
	 * Devuelve el tipo de un campo dado su id
	 * 
	 * @param id ID del campo
	 * @return Tipo del campo
	 */
	public TipoDTD.DTDType getTipoCampo(String id) {
		TipoDTD.DTDType tipo = TipoDTD.DTDType.DTD_string;
		if (id != null && mapaTipos.containsKey(id)) {
			tipo = TipoDTD.tipoPorId(mapaTipos.get(id));
		}

		return tipo;
	}

	/**
	 * Devuelve la lista con las secciones disponibles en el informe
	 * 
	 * @return Set con los nombres de las secciones en idioma de componente
	 */
	public HashSet<String> getSecciones() {
		return secciones;
	}

	/**
	 * Devuelve la lista con los nombres de las secciones de cuerpo para poder
	 * añadirlas al informe
	 * 
	 * @return Nombres de las secciones de cuerpo
	 */
	public ArrayList<String> getSeccionesCuerpo() {
		return seccionesCuerpo;
	}

	/**
	 * Indica si la sección que se va a colocar en un determinado
	 * 
	 * @param seccion Nombre de la sección a colocar
	 * @param padre   Nombre de la sección padre donde se va a colocar la sección.
	 *                Nulo o informe si debe ir en el primer nivel
	 * @return Validez de la sección
	 */
	public boolean isSeccionValida(String seccion, String padre) {
		boolean esValida = true;

		// A section that already has a field map counts as already present and is invalid. With a
		// null or "informe" parent, any other section is valid.
		if (mapaSeccionesCampos.containsKey(seccion)) {
			esValida = false;
		} else if (padre != null && !padre.equals("informe")) {
			// Se comprueba que el padre pueda contener esta sección. Si el padre es una
			// sección con un tipo de sección determinado que no es posible dentro del
			// padre es inválida
			if (mapaPadres.containsKey(seccion) && mapaPadres.get(seccion).equals(padre)) {
				esValida = true;
			} else {
				esValida = false;
			}
		}

		return esValida;
	}

	/**
	 * Devuelve un Set con los nombres de las secciones dependientes de la sección
	 * padre
	 * 
	 * @param padre Nombre de la sección padre
	 * @return Set con los nombres de las secciones dependientes
	 */
	public Set<String> getSeccionesHijas(String padre) {
		HashSet<String> nombres = new HashSet<String>();

		// A linear scan over all registered sections. Order follows the HashMap, so it is not
		// stable.
		for (String hija : mapaPadres.keySet()) {
			if (mapaPadres.get(hija) != null && mapaPadres.get(hija).equals(padre)) {
				nombres.add(hija);
			}
		}

		return nombres;
	}

	/**
	 * Genera los campos base de los que parte el gestor para luego añadir el resto
	 * de campos.
	 */
	public void generarCamposBase() {
		// The snapshot also copies the inner per-section LinkedHashMaps, so later loads that add
		// fields to an existing section do not modify the base.
		mapaSeccionesCamposBase = new HashMap<String, LinkedHashMap<String, String>>();
		mapaCamposBase = new LinkedHashMap<String, String>();
		mapaTiposBase = new HashMap<String, Integer>();
		mapaPadresBase = new HashMap<String, String>();
		seccionesBase = new HashSet<String>();
		seccionesCuerpoBase = new ArrayList<String>();

		for (String clave : mapaSeccionesCampos.keySet()) {
			mapaSeccionesCamposBase.put(clave, new LinkedHashMap<String, String>(mapaSeccionesCampos.get(clave)));
		}
		mapaPadresBase.putAll(mapaPadres);
		mapaCamposBase.putAll(mapaCampos);
		seccionesBase.addAll(secciones);
		mapaTiposBase.putAll(mapaTipos);
		seccionesCuerpoBase.addAll(seccionesCuerpo);

		camposBase = true;
	}
}
