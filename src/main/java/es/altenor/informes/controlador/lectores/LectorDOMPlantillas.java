/*
 * Converts report templates between XML text and the Documento model, in both directions.
 * cargarPlantilla reads a .xml file as UTF-8 and passes the text to cargarTexto. cargarTexto
 * parses it with DOM and walks the Configuracion root: formulas and tablas fill static holders,
 * and the first informe element becomes the Documento, whose pages are filled through the
 * recursive cargarSeccion and cargarCampo. Static flags and a field map, reset at the start of
 * every load, route procesa-marked content through procesarDocumento after each page.
 * generarDocumento builds the reverse DOM tree through the generar* helpers and hands it to
 * FuncionesXML.
 */
package es.altenor.informes.controlador.lectores;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.funciones.FuncionesCodigosDeBarra;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.ConfiguracionGrafica;
import es.altenor.informes.modelo.ConfiguracionPagina;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.ElementoDocumento;
import es.altenor.informes.modelo.Fondo;
import es.altenor.informes.modelo.ISeccion;
import es.altenor.informes.modelo.Operacion;
import es.altenor.informes.modelo.Operador;
import es.altenor.informes.modelo.Pagina;
import es.altenor.informes.modelo.Seccion;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.CampoCalculado;
import es.altenor.informes.modelo.campos.CampoCalculadoDouble;
import es.altenor.informes.modelo.campos.CampoCalculadoInt;
import es.altenor.informes.modelo.campos.CampoCodigoBarras;
import es.altenor.informes.modelo.campos.CampoCondicionado;
import es.altenor.informes.modelo.campos.CampoCuadro;
import es.altenor.informes.modelo.campos.CampoDato;
import es.altenor.informes.modelo.campos.CampoDatoDouble;
import es.altenor.informes.modelo.campos.CampoDatoFecha;
import es.altenor.informes.modelo.campos.CampoDatoImagenAdjunta;
import es.altenor.informes.modelo.campos.CampoDatoQR;
import es.altenor.informes.modelo.campos.CampoDatoQRVerifactu;
import es.altenor.informes.modelo.campos.CampoDatoString;
import es.altenor.informes.modelo.campos.CampoFormula;
import es.altenor.informes.modelo.campos.CampoGrafica;
import es.altenor.informes.modelo.campos.CampoImagen;
import es.altenor.informes.modelo.campos.CampoLinea;
import es.altenor.informes.modelo.campos.CampoMultiFuente;
import es.altenor.informes.modelo.campos.CampoTexto;
import es.altenor.informes.modelo.comparators.ComparadorElementosPorPosicion;
import es.altenor.informes.modelo.condiciones.Condicion;
import es.altenor.informes.modelo.condiciones.TipoCondicion;
import es.altenor.informes.modelo.condiciones.TipoResultadoCondicion;
import es.altenor.informes.modelo.condiciones.TipoValorCondicion;
import es.altenor.informes.modelo.enums.TipoAcumulado;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.modelo.enums.TipoCampo;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;
import es.altenor.informes.modelo.enums.TipoDimension;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoFormato;
import es.altenor.informes.modelo.enums.TipoGrafica;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.informes.modelo.enums.TipoPagina;
import es.altenor.informes.modelo.enums.TipoRepeticion;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.widgets.enums.TipoDTD;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.funciones.FuncionesXML;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.GestorTiposFormula;
import es.altenor.widgets.modelos.schemas.GestorSchemas;
import es.altenor.widgets.modelos.schemas.SchemaTable;
import es.altenor.widgets.modelos.schemas.TableField;
import es.altenor.widgets.modelos.schemas.TableFilter;
import es.altenor.widgets.utils.PropertiesUtils;
import es.altenor.widgets.utils.PropertiesUtils.TextAlign;

import java.awt.Color;
import java.awt.Font;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static-only reader and writer; all load state lives in static fields, so one load's formulas,
 * tables, flags and pending fields are visible to every helper called during that load.
 */
public class LectorDOMPlantillas {

	/**
	 * Element name that cargarTexto matches among the informe children, and that generarDocumento
	 * writes both for each page and for the size placeholder under the root.
	 */
	private static final String TAG_PAGINA = "pagina";
	/**
	 * Besides the page width attribute, generarSeccion and generarCampo also use this value for
	 * width, which matches the "ancho" key that cargarSeccion and cargarCampo read.
	 */
	private static final String ANCHO_PAGINA = "ancho";
	/**
	 * Likewise reused as the height attribute key of sections and fields, which the readers look
	 * up as "alto".
	 */
	private static final String ALTO_PAGINA = "alto";
	/**
	 * Root element name; cargarTexto only accepts a document whose first child node carries
	 * exactly this name.
	 */
	private static final String TAG_CONFIGURACION = "Configuracion";
	private static final String TAG_CAMPO = "Campo";
	private static final String TAG_VALOR = "valor";
	/**
	 * Used as a prefix test: only report-field names starting with this text become Campo
	 * placeholders in generarCamposDeInforme.
	 */
	private static final String SUFIJO_CAMPO = "DFL";
	private static final String POSICION_X_CAMPO = "posicionX";
	private static final String POSICION_Y_CAMPO = "posicionY";
	private static final String ANCHO_CAMPO = "ancho";

	/**
	 * Base for synthetic page ids; the n-th page without an id attribute gets ID_PAGINA + n, so
	 * the first one gets 2001.
	 */
	private static final int ID_PAGINA = 2000;
	
	/**
	 * Set when the informe element or any field carries procesa="true"; while set,
	 * procesarDocumento runs after each page is read.
	 */
	private static boolean B_PROCESAR = false;
	/**
	 * Set only by procesa="true" on the informe element; enables the restacking of Listado
	 * sections inside procesarDocumento.
	 */
	private static boolean B_PROCESAR_SECCIONES = false;
	
	/**
	 * Fields marked procesa, each mapped to the container it was added to. cargarCampo fills it,
	 * procesarDocumento consumes and clears it, and cargarTexto clears it again before each load.
	 */
	private static HashMap<Campo, Seccion> camposPorProcesar = new HashMap<Campo, Seccion>();

	/**
	 * Formulas from the current template keyed by their resolution id as text; insertion order is
	 * kept so the Documento receives them in file order. It stays null when no formulas element
	 * was read.
	 */
	private static LinkedHashMap<String, Formula> formulas = null;
	
	/**
	 * Schema tables selected by the current template's tablas element, or null when there is none;
	 * copied into the Documento at the end of cargarTexto.
	 */
	private static ArrayList<SchemaTable> tablas = null;
	
	/**
	 * Metodo que lee el fichero XML indicado en la ruta
	 * @param ruta
	 * @return Documento cargado 
	 */
	public static Documento cargarPlantilla (final String ruta) {
		// Only an existing regular file whose name ends in .xml, in any letter case, is read;
		// anything else returns null without logging.
		File origen = new File(ruta);
		Documento documento = null;
		
		if (origen.exists() && origen.isFile() && origen.getName().toLowerCase().endsWith(".xml")) {					
			String texto = null;
			try {
				// The whole file is read into one array sized from the file length. The text is
				// then decoded as UTF-8, whatever encoding the XML declaration names.
				DataInputStream dis = new DataInputStream(new FileInputStream(origen.getAbsolutePath()));
				long len = (new File(origen.getAbsolutePath())).length();
				byte[] bytes = new byte[(int) len];
				dis.readFully(bytes);
				texto = new String(bytes, "UTF-8");
				dis.close();
			}
			catch (Exception  e) { ConectorInformes.sendLog("Excepcion al cargar el fichero: " + e.getMessage()); }
			
			// Only the bare file name is passed on; cargarTexto uses it as the default document
			// name.
			documento = LectorDOMPlantillas.cargarTexto(texto, origen.getName());
		}
		return documento;
	}
	
	/**
	 * Metodo que lee el texto recibido en formato XML
	 * @param texto xml en formato texto
	 * @param fichero Fichero de origen de la plantilla
	 * @return Documento cargado 
	 */
   @SuppressWarnings("resource")
public static Documento cargarTexto (final String texto, final String fichero) {		
		// Remains null unless an informe element is found and every page, section and field under
		// it loads without a structural error.
		Documento documento = null; 		
		try {			
			// Counts only pages that lack an id attribute; pages with an id do not advance it.
			int numPagina = 1;
			// The first structural error sets this false, which stops the loops and makes the
			// method return null instead of a partial document.
			boolean estructuraCorrecta = true;
			boolean apaisado = false;		
			boolean variasPaginas = false;	
			// Passed to setReversoUltimaPag as read; defaults to false when the attribute is
			// absent.
			Boolean reversoUltimaPag = false;
			boolean papelContinuo = false;
			// creamos un parser				
			DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();			
			// no se resuelven entidades ni DTD externos
			factoria.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// These features stop the parser from fetching external general entities, external
			// parameter entities and external DTDs while reading the template.
			factoria.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factoria.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = factoria.newDocumentBuilder();

			// indicamos donde aplicar el parser
			StringReader stringReader = new StringReader(texto);
			InputSource inputSource = new InputSource(stringReader);
			// A malformed document throws here; the outer catch logs it and returns null.
			Document documentoDOM = parser.parse(inputSource);
			stringReader.close();
										
						
			// proceso del documento
			Node config = documentoDOM.getFirstChild();
			// The static holders are reset before each load so that formulas, tables, flags or
			// pending fields from a previous template cannot leak into this one.
			formulas = null;
			tablas = null;
			B_PROCESAR = false;
			B_PROCESAR_SECCIONES = false;
			camposPorProcesar.clear();
			if (config != null && config.getNodeName().equals(TAG_CONFIGURACION)) {					
				// Root children are handled in document order. Formula fields look formulas up
				// while the informe element is read, and the loop stops after the first informe,
				// so formulas and tablas must precede it.
				for (int x = 0; x < config.getChildNodes().getLength(); x++) {
					Node raiz = config.getChildNodes().item(x);
					
					if (raiz.getNodeName().equals("formulas")) {
						// Each formulas element starts a new map, so with two formulas elements
						// only the second one's entries survive.
						formulas = new LinkedHashMap<String, Formula>();
						for (int y = 0; y < raiz.getChildNodes().getLength(); y++) {
							Node nodoFormula = raiz.getChildNodes().item(y);
							// Whitespace text and elements with other names are skipped here
							// without marking the structure as wrong.
							if (nodoFormula.getNodeType() == Node.ELEMENT_NODE && nodoFormula.getNodeName().equals("formula")) {
								String id = null, parametros = null, descripcion = null, fila = null, hoja = null, tipo = null, periodo = null, idSustitucion = null, valorAbsoluto = null; 
								
								if (nodoFormula.getAttributes().getNamedItem("id") != null) id = nodoFormula.getAttributes().getNamedItem("id").getNodeValue();
								if (nodoFormula.getAttributes().getNamedItem("parametros") != null) parametros = nodoFormula.getAttributes().getNamedItem("parametros").getNodeValue();
								if (nodoFormula.getAttributes().getNamedItem("descripcion") != null) descripcion = nodoFormula.getAttributes().getNamedItem("descripcion").getNodeValue();
								if (nodoFormula.getAttributes().getNamedItem("fila") != null) fila = nodoFormula.getAttributes().getNamedItem("fila").getNodeValue();
								if (nodoFormula.getAttributes().getNamedItem("hoja") != null) hoja = nodoFormula.getAttributes().getNamedItem("hoja").getNodeValue();
								if (nodoFormula.getAttributes().getNamedItem("tipoFormula") != null) tipo = nodoFormula.getAttributes().getNamedItem("tipoFormula").getNodeValue();
								if (nodoFormula.getAttributes().getNamedItem("periodo") != null) periodo = nodoFormula.getAttributes().getNamedItem("periodo").getNodeValue();
								if (nodoFormula.getAttributes().getNamedItem("idSustitucion") != null) idSustitucion = nodoFormula.getAttributes().getNamedItem("idSustitucion").getNodeValue();
								if (nodoFormula.getAttributes().getNamedItem("valorAbsoluto") != null) valorAbsoluto = nodoFormula.getAttributes().getNamedItem("valorAbsoluto").getNodeValue();
								
								// A formula is kept only when id, parametros, descripcion, fila,
								// hoja and tipoFormula are all present. Incomplete entries are
								// dropped silently, while periodo, idSustitucion and valorAbsoluto
								// stay optional.
								if (id != null && parametros != null && descripcion != null && fila != null && hoja != null && tipo != null) {
									Formula formula = new Formula();
									formula.setDescripcion(descripcion);							
									// Boolean.valueOf gives true only for "true" in any letter
									// case; an absent attribute (null) or any other text gives
									// false.
									formula.setValorAbsoluto(Boolean.valueOf(valorAbsoluto));
									// A non-numeric fila, hoja, id or periodo throws
									// NumberFormatException here, which reaches the outer catch
									// and discards the whole document.
									formula.setFila(Integer.valueOf(fila));
									formula.setHoja(Integer.valueOf(hoja));
									formula.setIdentificadorDeResolucion(Integer.valueOf(id));
									formula.setParametros(parametros);
									formula.setTipo(GestorTiposFormula.getTipoFormula(tipo));
									if (periodo != null) formula.setPeriodo(Integer.valueOf(periodo));
									if (idSustitucion != null) formula.setIdentificadorDeSustitucion(idSustitucion);		
									// A repeated id replaces the earlier formula's value but keeps
									// the earlier key's place in the LinkedHashMap order.
									formulas.put(String.valueOf(formula.getIdentificadorDeResolucion()), formula);							
								}								
							}							
						}
					}
					else if (raiz.getNodeName().equals("tablas")) {
						// The schema is loaded from the classpath before any table is resolved,
						// because cargarTabla looks tables up by name through GestorSchemas.
						GestorSchemas.cargarEsquema("/es/altenor/widgets/resources/files/schema.xml");
						tablas = new ArrayList<SchemaTable>();
						for (int y = 0; y < raiz.getChildNodes().getLength(); y++) {
							Node nodoTabla = raiz.getChildNodes().item(y);
							if (nodoTabla.getNodeType() == Node.ELEMENT_NODE && nodoTabla.getNodeName().equals("tabla")) {
								cargarTabla(nodoTabla, tablas);
							}							
						}						
					}
					else if (raiz.getNodeName().equals("informe")) {
						// Defaults to Documento when type is absent; a type that is not a
						// TipoDocumento constant name throws and the load fails.
						TipoDocumento tipo = TipoDocumento.Documento;
						if (raiz.getAttributes().getNamedItem("type") != null) tipo = TipoDocumento.valueOf(raiz.getAttributes().getNamedItem("type").getNodeValue());
						
						String nombre = fichero;
						// The default name strips a trailing .xml in any case, so "Factura.XML"
						// becomes "Factura". A name attribute below overrides it.
						if (fichero.toLowerCase().endsWith(".xml")) nombre = fichero.substring(0, fichero.length() - ".xml".length());
						
						if (raiz.getAttributes().getNamedItem("name") != null) nombre = raiz.getAttributes().getNamedItem("name").getNodeValue();
						
						// Only the exact text "true" counts here; both flags are raised so that
						// procesarDocumento also restacks sections.
						if (raiz.getAttributes().getNamedItem("procesa") != null && raiz.getAttributes().getNamedItem("procesa").getNodeValue().equals("true")) {		
							B_PROCESAR_SECCIONES = true;
							B_PROCESAR = true;
						}
						
						// Stays null when the informe element has no formato attribute. A later
						// filas, columnas, hor, ver or margenes value then writes to null, throws,
						// and the load returns null.
						ConfiguracionPagina configuracion = null;
						String formato = null;
						TipoDimension dimension = TipoDimension.MILIMETROS;
						if(raiz.getAttributes().getNamedItem("dimension") != null) {
							dimension = TipoDimension.valueOf(raiz.getAttributes().getNamedItem("dimension").getNodeValue());							
						}
						
						if (raiz.getAttributes().getNamedItem("apaisado") != null) {
							apaisado = Boolean.valueOf(raiz.getAttributes().getNamedItem("apaisado").getNodeValue());		
						}
						
						if (raiz.getAttributes().getNamedItem("variaspaginas") != null) {
							variasPaginas = Boolean.valueOf(raiz.getAttributes().getNamedItem("variaspaginas").getNodeValue());
						}
						
						if (raiz.getAttributes().getNamedItem("reversoultimapagina") != null) {
							reversoUltimaPag = Boolean.valueOf(raiz.getAttributes().getNamedItem("reversoultimapagina").getNodeValue());
						}
													
						if (raiz.getAttributes().getNamedItem("formato") != null) {
							formato = raiz.getAttributes().getNamedItem("formato").getNodeValue();
							TipoFormato tipoFormato = TipoFormato.getFormato(formato);							
								
							// getFormato returning null means the text matches no known format;
							// that case falls through to a millimetre custom size taken from the
							// ancho and alto attributes.
							if (tipoFormato != null) {
								switch (tipoFormato) { 
									case PERSONALIZADO_MM:
									case PERSONALIZADO_PULGADAS:
										// Custom formats require both ancho and alto attributes;
										// if either is missing, getNamedItem returns null and the
										// load fails.
										configuracion = new ConfiguracionPagina(tipoFormato, Double.valueOf(raiz.getAttributes().getNamedItem(ANCHO_PAGINA).getNodeValue()), Double.valueOf(raiz.getAttributes().getNamedItem(ALTO_PAGINA).getNodeValue()));
										break;
									default:
										// Standard formats take their size from FuncionesGraficas
										// with the orientation flag !apaisado, so any ancho and
										// alto attributes are ignored.
										configuracion = new ConfiguracionPagina(tipoFormato, FuncionesGraficas.getDimensionesHoja(tipoFormato, !apaisado).getWidth(), FuncionesGraficas.getDimensionesHoja(tipoFormato, !apaisado).getHeight());										
										break;
								}									    						
							}
							else configuracion = new ConfiguracionPagina(TipoFormato.PERSONALIZADO_MM, Double.valueOf(raiz.getAttributes().getNamedItem(ANCHO_PAGINA).getNodeValue()), Double.valueOf(raiz.getAttributes().getNamedItem(ALTO_PAGINA).getNodeValue()));
							
							// papelContinuo is read only inside the formato branch, so without a
							// formato it stays false.
							if (raiz.getAttributes().getNamedItem("papelContinuo") != null) {
								papelContinuo = Boolean.valueOf(raiz.getAttributes().getNamedItem("papelContinuo").getNodeValue());
							}
						}
												
						// The Documento is built here with the type as read, before the Ticket
						// adjustment below.
						documento = new Documento(nombre, tipo, configuracion, dimension);
						documento.setApaisado(apaisado);
						documento.setPapelContuno(papelContinuo);
						documento.setVariasPaginas(variasPaginas);
						documento.setReversoUltimaPag(reversoUltimaPag);
						
						//No se permite ticket con mas de una pagina
						if(variasPaginas && tipo == TipoDocumento.Ticket) tipo = TipoDocumento.Documento;						
						
						// Etiqueta layouts take rows, columns and the horizontal and vertical
						// gaps; each attribute is optional and leaves the configuration default
						// when absent.
						if (tipo == TipoDocumento.Etiqueta) {
							if (raiz.getAttributes().getNamedItem("filas") != null) configuracion.setFilas(Integer.valueOf(raiz.getAttributes().getNamedItem("filas").getNodeValue()));
							if (raiz.getAttributes().getNamedItem("columnas") != null) configuracion.setColumnas(Integer.valueOf(raiz.getAttributes().getNamedItem("columnas").getNodeValue()));
							if (raiz.getAttributes().getNamedItem("hor") != null) configuracion.setMargenHorizontal(Double.valueOf(raiz.getAttributes().getNamedItem("hor").getNodeValue()));
							if (raiz.getAttributes().getNamedItem("ver") != null) configuracion.setMargenVertical(Double.valueOf(raiz.getAttributes().getNamedItem("ver").getNodeValue()));
						}
						else if (tipo == TipoDocumento.Documento) {
							if (raiz.getAttributes().getNamedItem("filas") != null) configuracion.setFilas(Integer.valueOf(raiz.getAttributes().getNamedItem("filas").getNodeValue()));
						}
						else if (tipo == TipoDocumento.Informe || tipo == TipoDocumento.MemoriaContable) {
							if (raiz.getAttributes().getNamedItem("filasInforme") != null) configuracion.setFilas(Integer.valueOf(raiz.getAttributes().getNamedItem("filasInforme").getNodeValue()));
							if (raiz.getAttributes().getNamedItem("periodos") != null) documento.setPeriodos(Integer.valueOf(raiz.getAttributes().getNamedItem("periodos").getNodeValue()));
							if (raiz.getAttributes().getNamedItem("documentoDOC") != null) documento.setDocumentoDOC(raiz.getAttributes().getNamedItem("documentoDOC").getNodeValue());
						}

						// recorrer las paginas
						NodeList hijosRaiz = raiz.getChildNodes();
						// Text nodes between pages pass through both name tests untouched, because
						// only element nodes with an unknown name set the error flag.
						for (int i = 0; i < hijosRaiz.getLength(); i++) {

							Node paginaActual = hijosRaiz.item(i);
							if (paginaActual.getNodeName().equals(TAG_PAGINA)) {
								// crear la pagina
								
								Pagina pagina = null;
								// conseguir los valores
								if(paginaActual.getAttributes().getNamedItem("id") != null){
									// With an id present the name attribute is also required.
									// Without one the page gets a synthetic id and name, so pages
									// (id=5, none, none) become 5, 2001 "Pagina_1", 2002
									// "Pagina_2".
									pagina = new Pagina(documento, Integer.valueOf(paginaActual.getAttributes().getNamedItem("id").getNodeValue()), paginaActual.getAttributes().getNamedItem("name").getNodeValue());								
								} 
								else {
									pagina = new Pagina(documento, numPagina + ID_PAGINA, "Pagina_"+numPagina);
									numPagina++;
								}
								
								if (paginaActual.getAttributes().getNamedItem("type") != null) pagina.setTipo(TipoPagina.valueOf(paginaActual.getAttributes().getNamedItem("type").getNodeValue()));
								
								// The page joins the document before its content is read; if that
								// content fails, the whole document is discarded anyway.
								documento.addPagina(pagina);

								NodeList hijosPagina = paginaActual.getChildNodes();								
								for (int j = 0; j < hijosPagina.getLength(); j++) {
									Node nodoActual = hijosPagina.item(j);
									if (nodoActual.getNodeType() == Node.ELEMENT_NODE) {
							    		String nombreNodo = nodoActual.getNodeName();
										// Margins are stored on the single document-wide
										// configuracion, so when several pages carry margenes the
										// last one read wins.
										if (nombreNodo.equals("margenes")) {		
											if (nodoActual.getAttributes().getNamedItem("sup") != null) configuracion.setMargenSuperior(Double.valueOf(nodoActual.getAttributes().getNamedItem("sup").getNodeValue()));
											if (nodoActual.getAttributes().getNamedItem("inf") != null) configuracion.setMargenInferior(Double.valueOf(nodoActual.getAttributes().getNamedItem("inf").getNodeValue()));
											if (nodoActual.getAttributes().getNamedItem("der") != null) configuracion.setMargenDerecho(Double.valueOf(nodoActual.getAttributes().getNamedItem("der").getNodeValue()));
											if (nodoActual.getAttributes().getNamedItem("izq") != null) configuracion.setMargenIzquierdo(Double.valueOf(nodoActual.getAttributes().getNamedItem("izq").getNodeValue()));											
										}
										else if (nombreNodo.equals("campo")) { //Tipo de campo: Campos informes										
				    						// Each child overwrites the flag, but the break below
				    						// stops at the first false, so an earlier failure is
				    						// never hidden by a later success.
				    						estructuraCorrecta = cargarCampo(nodoActual, pagina);
				    					}										
										else if (nombreNodo.equals("seccion")) estructuraCorrecta = cargarSeccion(nodoActual, pagina, null);
										else estructuraCorrecta = false; 
									}
									
									if (!estructuraCorrecta) break;  
								}
								
								if (estructuraCorrecta) {
									// Runs after every successfully read page and walks all pages
									// added so far. Pending fields are cleared at the end of each
									// run, so every field is split or removed only once.
									if (B_PROCESAR) procesarDocumento(documento);
								}
							}
							else if (paginaActual.getNodeName().equals("fuentes")) {
								// A fuente child needs both name and type; a complete entry with
								// an unrecognised type is ignored, while any element not named
								// fuente marks the structure wrong.
								for (int j = 0; j < paginaActual.getChildNodes().getLength(); j++) {
									Node nodoFuente = paginaActual.getChildNodes().item(j);
									if (nodoFuente.getNodeName().equals("fuente")) {
										String nombreFuente = null, tipoFuente = null;
										if (nodoFuente.getAttributes().getNamedItem("name") != null) nombreFuente = nodoFuente.getAttributes().getNamedItem("name").getNodeValue();
										if (nodoFuente.getAttributes().getNamedItem("type") != null) tipoFuente = nodoFuente.getAttributes().getNamedItem("type").getNodeValue();
										if (tipoFuente != null && nombreFuente != null) {
											// The name attribute holds a font description in the
											// text form that PropertiesUtils parses;
											// generarDocumento writes it with
											// getTextFontFromParams.
											if (tipoFuente.equals("fuenteFecha")) documento.setFuenteFecha(PropertiesUtils.getFontDataFromText(nombreFuente));
											else if (tipoFuente.equals("fuenteNumero")) documento.setFuenteNumero(PropertiesUtils.getFontDataFromText(nombreFuente));
											else if (tipoFuente.equals("fuenteTexto")) documento.setFuenteTexto(PropertiesUtils.getFontDataFromText(nombreFuente));
										}
									}
									else if (nodoFuente.getNodeType() == Node.ELEMENT_NODE) estructuraCorrecta = false;
								}
							}
							else if (paginaActual.getNodeType() == Node.ELEMENT_NODE) estructuraCorrecta = false;
							
							if (!estructuraCorrecta) break;
							


						}
						// Leaves the root loop after the first informe, so any later sibling,
						// including another informe or a formulas element, is never read.
						break;
					}
				}
			}
			else estructuraCorrecta = false;	
			// The document's formula list is cleared and refilled in map order, which is
			// first-insertion order.
			if (documento != null && formulas != null) {
				documento.getFormulas().clear();
				Iterator<String> iterador = formulas.keySet().iterator();
				while (iterador.hasNext()) documento.getFormulas().add(formulas.get(iterador.next()));
			}
			
			// Tables are copied the same way: the document's list is cleared first and then
			// refilled in the order cargarTabla produced.
			if (documento != null && tablas != null) {
				documento.getTablas().clear();
				for (SchemaTable tabla : tablas) {
					documento.getTablas().add(tabla);
				}
			}
						
			//si estructura no es correcta devolveremos null
			if (!estructuraCorrecta) documento = null;								
		} 		
		catch (Exception e) {
			ConectorInformes.sendLog("Excepcion al cargar el fichero XML: "+ e.getMessage());
			// Any exception, including parse errors, missing required attributes or bad numbers,
			// ends here with the error logged and null returned.
			documento = null;  // en caso de no poder cargar el XML se registra el error y se retorna null
		}
		
		// organizar is applied only to a successfully loaded document.
		if (documento != null) documento.organizar();
			
		return documento;
	}	
   
   /**
    * Carga los datos referentes a la seccion en el caso de que esten validados.
    * @param nodo
    * @param pagina
    * @param padre
    * @return boolean
    */
   private static boolean cargarSeccion(Node nodo, Pagina pagina, Seccion padre) {
		
		// Becomes false on the first failing child or on any exception; the caller stops reading
		// its own children when it sees false.
		boolean seccionCorrecta = true;
		try {
			// name, type, x, y, ancho, alto, id and repeticion are required. A missing one makes
			// getNamedItem return null, and the resulting exception marks the section failed.
			String nombre =  nodo.getAttributes().getNamedItem("name").getNodeValue();
			TipoSeccion tipoSeccion = TipoSeccion.valueOf(nodo.getAttributes().getNamedItem("type").getNodeValue());
			Double x = Double.valueOf(nodo.getAttributes().getNamedItem("x").getNodeValue());
			Double y = Double.valueOf(nodo.getAttributes().getNamedItem("y").getNodeValue());
			Double ancho = Double.valueOf(nodo.getAttributes().getNamedItem("ancho").getNodeValue());
			Double alto =  Double.valueOf(nodo.getAttributes().getNamedItem("alto").getNodeValue());
			int id = Integer.valueOf(nodo.getAttributes().getNamedItem("id").getNodeValue());
			String tipoCamposDisponibles = null;
			if (nodo.getAttributes().getNamedItem("tipoCamposDisponibles") != null) tipoCamposDisponibles = nodo.getAttributes().getNamedItem("tipoCamposDisponibles").getNodeValue();  

			// padre is null for sections placed directly on a page and is the enclosing section
			// for nested ones.
			Seccion seccion = new Seccion(padre, id, nombre, tipoSeccion, x, y, ancho, alto, tipoCamposDisponibles);
			// Line spacing and child margin are only read for ZonaCuerpo sections; for other types
			// the attributes are ignored.
			if (tipoSeccion == TipoSeccion.ZonaCuerpo) {
				if (nodo.getAttributes().getNamedItem("interlineado") != null) seccion.setInterlineado(Double.valueOf(nodo.getAttributes().getNamedItem("interlineado").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("margenHijas") != null) seccion.setMargenHijas(Double.valueOf(nodo.getAttributes().getNamedItem("margenHijas").getNodeValue()));
			}
						
			seccion.setTipoRepeticion(TipoRepeticion.valueOf(nodo.getAttributes().getNamedItem("repeticion").getNodeValue()));
			
			// Only the exact text "true" enables floating; any other present value disables it,
			// and an absent attribute leaves the Seccion default.
			if (nodo.getAttributes().getNamedItem("flotante") != null) {
				String valor = nodo.getAttributes().getNamedItem("flotante").getNodeValue();
				if (valor.equals("true")) seccion.setFlotante(true);
				else seccion.setFlotante(false);
			}
			
			if (nodo.getAttributes().getNamedItem("extensible") != null) {
				String valor = nodo.getAttributes().getNamedItem("extensible").getNodeValue();
				if (valor.equals("true")) seccion.setExtensible(true);
				else seccion.setExtensible(false);
			}			
			
			// When mostrarMargen is present, tipoMargen must be present too and must name a
			// TipoLinea constant. Without mostrarMargen, margins are always switched off.
			if (nodo.getAttributes().getNamedItem("mostrarMargen") != null) {
				TipoLinea margen = TipoLinea.valueOf(nodo.getAttributes().getNamedItem("tipoMargen").getNodeValue());
				seccion.setMostrarMargenes((Boolean.valueOf(nodo.getAttributes().getNamedItem("mostrarMargen").getNodeValue())));
				seccion.setTipoMargen(margen);
			}
			else seccion.setMostrarMargenes(false);
				
			// The background colour is parsed from its text form by PropertiesUtils; the Fondo is
			// built with the flag false.
			if (nodo.getAttributes().getNamedItem("fondo") != null) {					
				Color color = PropertiesUtils.getColorFromText(nodo.getAttributes().getNamedItem("fondo").getNodeValue());
				Fondo fondo = new Fondo(color, false);
				seccion.setFondo(fondo);
			}				
			
			if (nodo.getAttributes().getNamedItem("colorMargen") != null) {				
				Color color = PropertiesUtils.getColorFromText(nodo.getAttributes().getNamedItem("colorMargen").getNodeValue());
				seccion.setColorMargen(color);
			}
			else seccion.setColorMargen(new Color(0,0,0));
				
			// Buscamos las secciones/Campo que hay dentro de esta.
			
			NodeList hijosSeccion = nodo.getChildNodes();
			// Children are read in document order: campo goes to this section, and seccion
			// recurses with this section as parent and the same page; any other element fails the
			// section.
			for (int j = 0; j < hijosSeccion.getLength(); j++) {

				Node nodoActual = hijosSeccion.item(j);							
					// Si estamos ante una etiqueta
				if (nodoActual.getNodeType() == Node.ELEMENT_NODE) {
					
					String nombreNodo = nodoActual.getNodeName();								
					if(nombreNodo.equals("campo")) seccionCorrecta = cargarCampo (nodoActual, seccion);
					else if(nombreNodo.equals("seccion")) seccionCorrecta = cargarSeccion (nodoActual, pagina, seccion);															
					else seccionCorrecta =  false;
					
				}
				if (!seccionCorrecta) break;
			}
		
		// The section is attached to its parent or page only after all its children have loaded,
		// so a failed section never appears in the model.
		if (seccionCorrecta) {
			if (padre != null) padre.addSeccionHija(seccion);
			else pagina.addSeccion(seccion);
		}
		} 
		catch (Exception e) {
			// The failure is only logged here; the false result propagates up to cargarTexto,
			// which then discards the document.
			ConectorInformes.sendLog("Excepcion en la carga de seccion: "+ e.getMessage());
			seccionCorrecta =  false;
		}

		return seccionCorrecta;		
	}

	/**
	 * Metodo que lee los campos referentes a la etiqueta campo del fichero XML.
	 * @param nodo
	 * @param padre
	 * @return boolean
	 */
	private static boolean cargarCampo (Node nodo, ISeccion padre) {
							
		boolean campoCorrecto = true;
		// Declared outside the try so the error log can still name the field; it stays null if the
		// name attribute itself is missing.
		String nombre = null;
		try {
	
			Campo campo = null;		
			
			nombre = nodo.getAttributes().getNamedItem("name").getNodeValue();	
			// A type that matches no branch leaves campo null. The setters below then throw, and
			// the field counts as failed.
			String tipo = nodo.getAttributes().getNamedItem("type").getNodeValue();
			Double x = Double.valueOf(nodo.getAttributes().getNamedItem("x").getNodeValue());
			Double y = Double.valueOf(nodo.getAttributes().getNamedItem("y").getNodeValue());
			Double ancho = Double.valueOf(nodo.getAttributes().getNamedItem("ancho").getNodeValue());
			Double alto =  Double.valueOf(nodo.getAttributes().getNamedItem("alto").getNodeValue());
			int id = Integer.valueOf(nodo.getAttributes().getNamedItem("id").getNodeValue());		
			// campoInforme is optional; calculated fields receive it in their constructor and
			// every field gets it again through setCampoDeInforme further down.
			String fuenteTTF = null;
			if(nodo.getAttributes().getNamedItem("fuenteTTF") != null) fuenteTTF = nodo.getAttributes().getNamedItem("fuenteTTF").getNodeValue();
			String campoDeInforme = null;
			if (nodo.getAttributes().getNamedItem("campoInforme") != null) campoDeInforme = nodo.getAttributes().getNamedItem("campoInforme").getNodeValue();
			
			Font fuente = null;
			String fuenteFamilia = null;
			// Font effect defaults to 0 and is applied to every field type, even when no font
			// family is given.
			int fuenteEfecto = 0; 
			if (nodo.getAttributes().getNamedItem("fuenteFamilia") != null) fuenteFamilia = nodo.getAttributes().getNamedItem("fuenteFamilia").getNodeValue();
			if (nodo.getAttributes().getNamedItem("efectoFuente") != null) fuenteEfecto = Integer.valueOf(nodo.getAttributes().getNamedItem("efectoFuente").getNodeValue());
			
			// Style and size default to -1; when a family is present those -1 values go into the
			// Font constructor unchanged.
			int fuenteEstilo = -1;
			if (nodo.getAttributes().getNamedItem("fuenteEstilo") != null) fuenteEstilo = Integer.valueOf(nodo.getAttributes().getNamedItem("fuenteEstilo").getNodeValue());
			int fuenteDimension = -1;
			if (nodo.getAttributes().getNamedItem("fuenteDimension") != null) fuenteDimension = Integer.valueOf(nodo.getAttributes().getNamedItem("fuenteDimension").getNodeValue());
			
			if (fuenteFamilia != null) fuente = new Font (fuenteFamilia, fuenteEstilo, fuenteDimension);
			
			TextAlign tipoAlineacion = null;
			// The alignment must be a TextAlign constant name, otherwise the field fails; absent
			// means no alignment is set.
			if (nodo.getAttributes().getNamedItem("alineacion") != null) tipoAlineacion = TextAlign.valueOf(nodo.getAttributes().getNamedItem("alineacion").getNodeValue());
			
			TipoLinea margen = null;
			boolean mostrarMargenes = false;
			// mostrarMargen requires tipoMargen as well. tipoMargen is also read on its own below,
			// because Cuadro fields use it without mostrarMargen.
			if (nodo.getAttributes().getNamedItem("mostrarMargen") != null) {			
				margen = TipoLinea.valueOf(nodo.getAttributes().getNamedItem("tipoMargen").getNodeValue());
				mostrarMargenes = (Boolean.valueOf(nodo.getAttributes().getNamedItem("mostrarMargen").getNodeValue()));
			}
			
			if (nodo.getAttributes().getNamedItem("tipoMargen") != null) margen = TipoLinea.valueOf(nodo.getAttributes().getNamedItem("tipoMargen").getNodeValue());
			
			Fondo fondo = null;
			if (nodo.getAttributes().getNamedItem("fondo") != null) {					
				Color color = PropertiesUtils.getColorFromText(nodo.getAttributes().getNamedItem("fondo").getNodeValue());
				fondo = new Fondo(color, false);
			}
			
			// Margin colour defaults to black; it is applied only when the margin block further
			// down switches margins on.
			Color colorMargen = new Color(0,0,0);
			if (nodo.getAttributes().getNamedItem("colorMargen") != null) {				
				colorMargen = PropertiesUtils.getColorFromText(nodo.getAttributes().getNamedItem("colorMargen").getNodeValue());
			}
			
			// The type string is compared against TipoCampo constant names; each branch builds the
			// matching subclass and reads only the attributes that type uses.
			if (tipo.equals(TipoCampo.DatoString.name())) {
				campo = new CampoDatoString(id, nombre, x, y, ancho, alto, tipoAlineacion);
				if (nodo.getAttributes().getNamedItem("mascara") != null) ((CampoDatoString) campo).setMascara(nodo.getAttributes().getNamedItem("mascara").getNodeValue());
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoDatoString) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
				if (nodo.getAttributes().getNamedItem("ajuste") != null){ 
					String tipoaj = nodo.getAttributes().getNamedItem("ajuste").getNodeValue();
					// The value "AjustarSinMostrar" is mapped to Ajustar before the enum lookup;
					// any other ajuste must be a TipoAjuste constant name. Only DatoString applies
					// this mapping.
					if(tipoaj.equals("AjustarSinMostrar")) ((CampoDatoString) campo).setTipoAjuste(TipoAjuste.Ajustar);
					else ((CampoDatoString) campo).setTipoAjuste(TipoAjuste.valueOf(nodo.getAttributes().getNamedItem("ajuste").getNodeValue()));
				}
				// dtd holds a numeric id that TipoDTD.tipoPorId maps to a type; generarCampo
				// writes it back through idPorTipo.
				if (nodo.getAttributes().getNamedItem("dtd") != null) ((CampoDatoString) campo).setTipoDTD(TipoDTD.tipoPorId(Integer.valueOf(nodo.getAttributes().getNamedItem("dtd").getNodeValue())));						
			}
			else if (tipo.equals(TipoCampo.DatoQR.name())) {
				// QR, Verifactu QR, number, date and attached-image fields read the same four
				// optional attributes as DatoString, without the ajuste mapping.
				campo = new CampoDatoQR (id, nombre, x, y, ancho, alto, tipoAlineacion);
				if (nodo.getAttributes().getNamedItem("mascara") != null) ((CampoDatoQR) campo).setMascara(nodo.getAttributes().getNamedItem("mascara").getNodeValue());
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoDatoQR) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
				if (nodo.getAttributes().getNamedItem("ajuste") != null) ((CampoDatoQR) campo).setTipoAjuste(TipoAjuste.valueOf(nodo.getAttributes().getNamedItem("ajuste").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("dtd") != null) ((CampoDatoQR) campo).setTipoDTD(TipoDTD.tipoPorId(Integer.valueOf(nodo.getAttributes().getNamedItem("dtd").getNodeValue())));	
			}
			else if (tipo.equals(TipoCampo.DatoQRVerifactu.name())) {
				campo = new CampoDatoQRVerifactu (id, nombre, x, y, ancho, alto, tipoAlineacion);
				if (nodo.getAttributes().getNamedItem("mascara") != null) ((CampoDatoQRVerifactu) campo).setMascara(nodo.getAttributes().getNamedItem("mascara").getNodeValue());
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoDatoQRVerifactu) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
				if (nodo.getAttributes().getNamedItem("ajuste") != null) ((CampoDatoQRVerifactu) campo).setTipoAjuste(TipoAjuste.valueOf(nodo.getAttributes().getNamedItem("ajuste").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("dtd") != null) ((CampoDatoQRVerifactu) campo).setTipoDTD(TipoDTD.tipoPorId(Integer.valueOf(nodo.getAttributes().getNamedItem("dtd").getNodeValue())));	
			}
			else if (tipo.equals(TipoCampo.DatoDouble.name())) {
				campo = new CampoDatoDouble(id, nombre, x, y, ancho, alto, tipoAlineacion);
				if (nodo.getAttributes().getNamedItem("mascara") != null) ((CampoDatoDouble) campo).setMascara(nodo.getAttributes().getNamedItem("mascara").getNodeValue());
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoDatoDouble) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
				if (nodo.getAttributes().getNamedItem("ajuste") != null) ((CampoDatoDouble) campo).setTipoAjuste(TipoAjuste.valueOf(nodo.getAttributes().getNamedItem("ajuste").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("dtd") != null) ((CampoDatoDouble) campo).setTipoDTD(TipoDTD.tipoPorId(Integer.valueOf(nodo.getAttributes().getNamedItem("dtd").getNodeValue())));
			}
			else if (tipo.equals(TipoCampo.DatoFecha.name())) {
				campo = new CampoDatoFecha(id, nombre, x, y, ancho, alto, tipoAlineacion);
				if (nodo.getAttributes().getNamedItem("mascara") != null) ((CampoDatoFecha) campo).setMascara(nodo.getAttributes().getNamedItem("mascara").getNodeValue());
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoDatoFecha) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
				if (nodo.getAttributes().getNamedItem("ajuste") != null) ((CampoDatoFecha) campo).setTipoAjuste(TipoAjuste.valueOf(nodo.getAttributes().getNamedItem("ajuste").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("dtd") != null) ((CampoDatoFecha) campo).setTipoDTD(TipoDTD.tipoPorId(Integer.valueOf(nodo.getAttributes().getNamedItem("dtd").getNodeValue())));
			}
			else if (tipo.equals(TipoCampo.DatoImagenAdjunta.name())) {
				campo = new CampoDatoImagenAdjunta(id, nombre, x, y, ancho, alto, tipoAlineacion);
				if (nodo.getAttributes().getNamedItem("mascara") != null) ((CampoDatoImagenAdjunta) campo).setMascara(nodo.getAttributes().getNamedItem("mascara").getNodeValue());
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoDatoImagenAdjunta) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
				if (nodo.getAttributes().getNamedItem("ajuste") != null) ((CampoDatoImagenAdjunta) campo).setTipoAjuste(TipoAjuste.valueOf(nodo.getAttributes().getNamedItem("ajuste").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("dtd") != null) ((CampoDatoImagenAdjunta) campo).setTipoDTD(TipoDTD.tipoPorId(Integer.valueOf(nodo.getAttributes().getNamedItem("dtd").getNodeValue())));
			}
			else if (tipo.equals(TipoCampo.Texto.name())) {
				
				// value is required for Texto fields; a missing one fails the field.
				String texto = nodo.getAttributes().getNamedItem("value").getNodeValue();		
				
				boolean extendido = false;
				// extendido is false unless the attribute reads "true" in any letter case.
				if (nodo.getAttributes().getNamedItem("extendido") != null) extendido = Boolean.valueOf(nodo.getAttributes().getNamedItem("extendido").getNodeValue());
								
				campo = new CampoTexto(id, nombre, texto, x, y, ancho,  alto, extendido);
				if (nodo.getAttributes().getNamedItem("ajuste") != null) ((CampoTexto) campo).setTipoAjuste(TipoAjuste.valueOf(nodo.getAttributes().getNamedItem("ajuste").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoTexto) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
			}
			else if (tipo.equals(TipoCampo.Formula.name())) {				
				String idFormula = nodo.getAttributes().getNamedItem("formulaAsociada").getNodeValue(); //Obtenemos el id de la formula				
				// The id must match a key loaded from the formulas element. If no formulas element
				// was read, the map is null, the lookup throws and the field fails. The looked-up
				// formula is wrapped in a new Formula for this field.
				Formula formula = new Formula(formulas.get(idFormula)); //Obtener la formula asociada				
				campo = new CampoFormula(id, nombre, x, y, ancho, alto, formula);
				if (nodo.getAttributes().getNamedItem("periodo") != null) ((CampoFormula) campo).setPeriodo(Integer.valueOf(nodo.getAttributes().getNamedItem("periodo").getNodeValue()));		
				if (nodo.getAttributes().getNamedItem("mascara") != null) ((CampoFormula) campo).setMascara(nodo.getAttributes().getNamedItem("mascara").getNodeValue());
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoFormula) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
			}
			else if (tipo.equals(TipoCampo.Grafica.name())) {
				campo = new CampoGrafica(id, nombre, x, y, ancho, alto);
				
				// Chart titles default to empty strings and the legend and 3D flags to false when
				// their attributes are absent.
				String tituloGrafica = "";
				if (nodo.getAttributes().getNamedItem("tituloGrafica") != null) tituloGrafica = nodo.getAttributes().getNamedItem("tituloGrafica").getNodeValue();
				
				String tituloValores = "";
				if (nodo.getAttributes().getNamedItem("tituloValores") != null) tituloValores = nodo.getAttributes().getNamedItem("tituloValores").getNodeValue();
			
				String tituloCategorias = "";
				if (nodo.getAttributes().getNamedItem("tituloCategorias") != null) tituloCategorias = nodo.getAttributes().getNamedItem("tituloCategorias").getNodeValue();
				
				boolean mostrarLeyenda =  false;
				if (nodo.getAttributes().getNamedItem("mostrarLeyenda") != null) mostrarLeyenda = Boolean.valueOf(nodo.getAttributes().getNamedItem("mostrarLeyenda").getNodeValue());
				
				boolean visualizar3D = false;
				if (nodo.getAttributes().getNamedItem("visualizacion3D") != null) visualizar3D = Boolean.valueOf(nodo.getAttributes().getNamedItem("visualizacion3D").getNodeValue());
			 
				ConfiguracionGrafica configuracion = new ConfiguracionGrafica(tituloGrafica, tituloCategorias, tituloValores, mostrarLeyenda, visualizar3D);
				((CampoGrafica) campo).setConfiguracion(configuracion);
				
				if (nodo.getAttributes().getNamedItem("tipoGrafica") != null) ((CampoGrafica) campo).setTipo(TipoGrafica.valueOf(nodo.getAttributes().getNamedItem("tipoGrafica").getNodeValue()));					
				
				if (nodo.getAttributes().getNamedItem("periodos") != null) {
					String periodos = nodo.getAttributes().getNamedItem("periodos").getNodeValue();
					// A comma list such as "1,3,6" adds periods 1, 3 and 6. An empty string adds
					// none, but "1,,3" or " 3" throws NumberFormatException because parts are
					// neither trimmed nor skipped, and the field fails.
					if (!periodos.equals("")) {
						String[] listaPeriodos = periodos.split(",");										
						for (String periodo : listaPeriodos) ((CampoGrafica) campo).getPeriodos().add(Integer.valueOf(periodo));
					}
				}
				
				if (nodo.getAttributes().getNamedItem("formulas") != null) {
					// This local name hides the static formulas map inside this block; it holds
					// chart formula ids, parsed the same way as periods.
					String formulas =  nodo.getAttributes().getNamedItem("formulas").getNodeValue();
					String[] listaFormulas = formulas.split(",");
					
					if (!formulas.equals("")) for (String formula : listaFormulas) ((CampoGrafica) campo).getFormulas().add(Integer.valueOf(formula));							
				}				

			}
			else if (tipo.equals(TipoCampo.Cuadro.name())) {											
				campo = new CampoCuadro(id, nombre, x, y, ancho,  alto);
				// Boxes take the line type directly, even without mostrarMargen; the margin block
				// below then leaves their margins switched off.
				campo.setTipoMargen(margen);
			}
			else if (tipo.equals(TipoCampo.Linea.name())) {											
				boolean invertida =  false;
				if (nodo.getAttributes().getNamedItem("invertida") != null) invertida = Boolean.valueOf(nodo.getAttributes().getNamedItem("invertida").getNodeValue());			 
			
				campo = new CampoLinea(id, nombre, x, y, ancho,  alto, invertida);												
			}
			else if (tipo.equals(TipoCampo.CalculadoDouble.name()) || tipo.equals(TipoCampo.CalculadoInt.name())) {
				
				// acumulado and operacion are required for calculated fields.
				TipoAcumulado tipoAcumulado = TipoAcumulado.valueOf(nodo.getAttributes().getNamedItem("acumulado").getNodeValue());
				Operacion operacion = new Operacion(Operador.valueOf(nodo.getAttributes().getNamedItem("operacion").getNodeValue()));
							
				// Both calculated types share the operation and report field; only the class, and
				// therefore integer or decimal results, differs.
				if (tipo.equals(TipoCampo.CalculadoInt.name())) campo = new CampoCalculadoInt(id, nombre, x, y, ancho,  alto, operacion, campoDeInforme);
				else campo = new CampoCalculadoDouble(id, nombre, x, y, ancho,  alto, operacion, campoDeInforme);
				((CampoCalculado) campo).setTipoAcumulado(tipoAcumulado);							
			}
			else if (tipo.equals(TipoCampo.Imagen.name())) {
				campo = new CampoImagen(id, nombre, x, y, ancho, alto);
				if (nodo.getAttributes().getNamedItem("rutaImagen") != null) ((CampoImagen) campo).setImagen(nodo.getAttributes().getNamedItem("rutaImagen").getNodeValue());						
				// The logo flag is set only for the exact text "true".
				if (nodo.getAttributes().getNamedItem("esLogo") != null && nodo.getAttributes().getNamedItem("esLogo").getNodeValue().equals(Boolean.toString(true))) ((CampoImagen) campo).setLogo(true);
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoImagen) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
			}
			else if (tipo.equals(TipoCampo.CodigoBarras.name())) {								
				// EAN128_GS1 is used when no barcode type is given.
				TipoCodigoBarras tipoCodigoBarras = TipoCodigoBarras.EAN128_GS1;
				if (nodo.getAttributes().getNamedItem("tipoCodigoBarras") != null) tipoCodigoBarras = TipoCodigoBarras.valueOf(nodo.getAttributes().getNamedItem("tipoCodigoBarras").getNodeValue());
				
				campo = new CampoCodigoBarras(id, nombre, x, y, ancho, alto);
				((CampoCodigoBarras) campo).setTipoCodigo(tipoCodigoBarras);										
				// The text below the barcode is shown only for the exact value "true"; otherwise
				// it is explicitly switched off.
				if (nodo.getAttributes().getNamedItem("mostrarTexto") != null && nodo.getAttributes().getNamedItem("mostrarTexto").getNodeValue().equals("true")) ((CampoCodigoBarras) campo).setMostrarTexto(true);
				else ((CampoCodigoBarras) campo).setMostrarTexto(false);
				if (nodo.getAttributes().getNamedItem("mascara") != null) ((CampoCodigoBarras) campo).setMascara(nodo.getAttributes().getNamedItem("mascara").getNodeValue());
				if (nodo.getAttributes().getNamedItem("angulo") != null) ((CampoCodigoBarras) campo).setAngulo(nodo.getAttributes().getNamedItem("angulo").getNodeValue());
			}
			else if (tipo.equals(TipoCampo.Condicionado.name())) {
				campo = new CampoCondicionado(id, nombre, x, y, ancho, alto);
				if (nodo.getAttributes().getNamedItem("altoTextoDetalle") != null) ((CampoCondicionado) campo).setAltoDetalle(Double.valueOf(nodo.getAttributes().getNamedItem("altoTextoDetalle").getNodeValue()));	
				if (nodo.getAttributes().getNamedItem("anchoTextoDetalle") != null) ((CampoCondicionado) campo).setAnchoDetalle(Double.valueOf(nodo.getAttributes().getNamedItem("anchoTextoDetalle").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("xTextoDetalle") != null) ((CampoCondicionado) campo).setXDetalle(Double.valueOf(nodo.getAttributes().getNamedItem("xTextoDetalle").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("yTextoDetalle") != null) ((CampoCondicionado) campo).setYDetalle(Double.valueOf(nodo.getAttributes().getNamedItem("yTextoDetalle").getNodeValue()));
				if (nodo.getAttributes().getNamedItem("mostrarDetalle") != null) ((CampoCondicionado) campo).setMostrarDetalle(Boolean.valueOf(nodo.getAttributes().getNamedItem("mostrarDetalle").getNodeValue()));
							
				// Buscamos las condiciones
				for (int i = 0; i < nodo.getChildNodes().getLength(); i++) {
					Node hijo =   nodo.getChildNodes().item(i);

					// Si estamos ante una etiqueta
					if (hijo.getNodeName().equals("condicion")) {
						String maximo = null;
						String minimo = null;
						TipoCondicion tipoCondicion = null;
						TipoResultadoCondicion tipoResultado = null;
						String resultado = null;	
						TipoValorCondicion tipoValor = null;
						String mascaraFecha = null;
							
						// conseguir los valores
						NamedNodeMap atributosHijo = hijo.getAttributes();
						Node nodoAtributoHijo = atributosHijo.getNamedItem("maximo");
						if (nodoAtributoHijo != null) {
							maximo = nodoAtributoHijo.getNodeValue();
						}
						nodoAtributoHijo = atributosHijo.getNamedItem("minimo");
						if (nodoAtributoHijo != null) {
							minimo = nodoAtributoHijo.getNodeValue();
						}
						nodoAtributoHijo = atributosHijo.getNamedItem("resultado");
						if (nodoAtributoHijo != null) {
							resultado = nodoAtributoHijo.getNodeValue();
						}
						nodoAtributoHijo = atributosHijo.getNamedItem("tipo");
						if (nodoAtributoHijo != null) {
							tipoCondicion = TipoCondicion.valueOf(nodoAtributoHijo.getNodeValue());
						}
						nodoAtributoHijo = atributosHijo.getNamedItem("tipoResultado");
						if (nodoAtributoHijo != null) {
							tipoResultado = TipoResultadoCondicion.valueOf(nodoAtributoHijo.getNodeValue());
						}
						nodoAtributoHijo = atributosHijo.getNamedItem("mascara");
						if (nodoAtributoHijo != null) {
							mascaraFecha = nodoAtributoHijo.getNodeValue();
						}
						nodoAtributoHijo = atributosHijo.getNamedItem("tipoValor");
						if (nodoAtributoHijo != null) {
							tipoValor = TipoValorCondicion.valueOf(nodoAtributoHijo.getNodeValue());
						}
						
						// A condition is added only with a non-empty resultado and a
						// tipoResultado; tipoCondicion, tipoValor, minimo, maximo and mascara may
						// still be null.
						if (resultado != null && !resultado.equals("") && tipo != null && tipoResultado != null) {
							((CampoCondicionado) campo).getListaCondiciones().addCondicion(tipoCondicion, tipoValor, minimo, maximo, resultado, tipoResultado, mascaraFecha);
						}
					}								
				}
			}
			else if (tipo.equals(TipoCampo.MultiFuente.name())) {			
				campo = new CampoMultiFuente(id, nombre, x, y, ancho, alto, tipoAlineacion);			

				if (nodo.getAttributes().getNamedItem("separador") != null) ((CampoMultiFuente) campo).setSeparador(nodo.getAttributes().getNamedItem("separador").getNodeValue());
				// numeroFuentes is stored as given and is not checked against the number of fuente
				// children actually kept.
				if (nodo.getAttributes().getNamedItem("numeroFuentes") != null) ((CampoMultiFuente) campo).setNumeroFuentes(Integer.valueOf(nodo.getAttributes().getNamedItem("numeroFuentes").getNodeValue()));
				
				ArrayList<Font> fuentes = new ArrayList<Font>();
				for (int i = 0; i < nodo.getChildNodes().getLength(); i++) {
					Font multiFuente = null;
					Node hijo =   nodo.getChildNodes().item(i);

					// Si estamos ante una etiqueta
					if (hijo.getNodeName().equals("fuente")) {
						int dimension = -1;
						int estilo = -1;
						String familia = null;
						
						// conseguir los valores
						NamedNodeMap atributosHijo = hijo.getAttributes();
						Node nodoAtributoHijo = atributosHijo.getNamedItem("fuenteDimension");
						if (nodoAtributoHijo != null) dimension = Integer.valueOf(nodoAtributoHijo.getNodeValue());
						
						nodoAtributoHijo = atributosHijo.getNamedItem("fuenteEstilo");
						if (nodoAtributoHijo != null) estilo = Integer.valueOf(nodoAtributoHijo.getNodeValue());
						
						nodoAtributoHijo = atributosHijo.getNamedItem("fuenteFamilia");
						if (nodoAtributoHijo != null) familia = nodoAtributoHijo.getNodeValue();
						
						// A font is kept only when family, size and style are all present; an
						// incomplete fuente child is dropped silently.
						if (familia != null && dimension != -1 && estilo != -1) multiFuente = new Font(familia, estilo, dimension); 
						
						if (multiFuente != null) fuentes.add(multiFuente);
					}
				}	
				
				// Fonts are set only when at least one complete font was found; otherwise the
				// field keeps whatever the constructor gave it.
				if (!fuentes.isEmpty()) {
					Font[] multifuentes = new Font[fuentes.size()];
					for (int i = 0; i < fuentes.size(); i++) {
						multifuentes[i] = fuentes.get(i);
					}
					
					((CampoMultiFuente) campo).setFuentes(multifuentes);
				}
			}
			
			// Applied to every type, including those whose constructor does not take an alignment,
			// such as Texto.
			if (tipoAlineacion != null) campo.setAlineacion(tipoAlineacion);
			// Unlike sections, fields may omit repeticion and keep their default repetition.
			if (nodo.getAttributes().getNamedItem("repeticion") != null) campo.setTipoRepeticion(TipoRepeticion.valueOf(nodo.getAttributes().getNamedItem("repeticion").getNodeValue()));

			//Append font data
			Color color = null;
			if (nodo.getAttributes().getNamedItem("color") != null) color = PropertiesUtils.getColorFromText(nodo.getAttributes().getNamedItem("color").getNodeValue());
			if (campoDeInforme != null) campo.setCampoDeInforme(campoDeInforme);
			
			// Only a positive size is applied, so the -1 default for a missing fuenteDimension is
			// skipped.
			if (fuenteDimension > 0) campo.setFontSize(fuenteDimension);
			if (fuenteTTF != null) campo.setFuenteTTF(fuenteTTF);
			if (color != null) campo.setColor(color);
			if (fuente != null) campo.setFuente(fuente);
			campo.setFontEffect(fuenteEfecto);
						
			//Append margin data
			if (mostrarMargenes && margen != null && !(campo instanceof CampoCuadro)) {
				campo.setMostrarMargenes(true);
				campo.setTipoMargen(margen);
				campo.setColorMargen(colorMargen);
			}
			else campo.setMostrarMargenes(false);
			
			if (fondo != null) campo.setFondo(fondo);
			
			if (campoCorrecto) {
				// The field is added to its container first; with procesa="true" it is also
				// recorded, with its section, for splitting in procesarDocumento.
				padre.addCampo(campo);
				if (nodo.getAttributes().getNamedItem("procesa") != null && nodo.getAttributes().getNamedItem("procesa").getNodeValue().equals("true")) {					
					B_PROCESAR = true;
					camposPorProcesar.put(campo, (Seccion) padre);
				}
			}
		}
		catch (Exception e) {
			// Logs the field name and marks the field failed, which the caller turns into a
			// discarded section or document.
			ConectorInformes.sendLog("Excepcion en la carga del campo "+ nombre +": "+ e.getMessage());
			campoCorrecto =  false;
		}

		return campoCorrecto;		
	}														
	
	/**
	 * Resolves the named table in the loaded schema and appends a clone to the given list; an
	 * unknown name is skipped silently, together with all its children.
	 */
	private static void cargarTabla(Node nodo, ArrayList<SchemaTable> listaTablas) {
		String nombre = nodo.getAttributes().getNamedItem("name").getNodeValue();
		SchemaTable tabla = GestorSchemas.getTabla(nombre);
		if (tabla != null) {
			SchemaTable nuevaTabla = tabla.clonarTabla();
			listaTablas.add(nuevaTabla);
			for (int i = 0; i < nodo.getChildNodes().getLength(); i++) {
				Node hijo = nodo.getChildNodes().item(i);
				if (hijo.getNodeType() == Node.ELEMENT_NODE) {
					if (hijo.getNodeName().equals("campo")) {							
						String nombreCampo = hijo.getAttributes().getNamedItem("name").getNodeValue();
						// Each campo child is matched by name against the schema table's fields;
						// the first match is cloned into the copy and the search stops. Unmatched
						// names are ignored.
						for (TableField field : tabla.getCampos()) {
							if (field.getName().equals(nombreCampo)) {
								TableField nuevoCampo = field.clonarCampo();
								nuevaTabla.getCampos().add(nuevoCampo);
								
								for (int j = 0; j < hijo.getChildNodes().getLength(); j++) {
									Node nodoFiltro = hijo.getChildNodes().item(j);
									if (nodoFiltro.getNodeType() == Node.ELEMENT_NODE && nodoFiltro.getNodeName().equals("filtro")) {
										// Each filtro element adds one TableFilter built only from
										// the cloned field.
										nuevoCampo.getFiltros().add(new TableFilter(nuevoCampo));
									}								
								}
								
								break;
							}
						}
					}
					else if (hijo.getNodeName().equals("tabla")) {
						// Nested tablas recurse into the clone's subtable list, so the table tree
						// is rebuilt at any depth.
						cargarTabla(hijo, nuevaTabla.getSubTablas());
					}
				}
			}
		}		
	}
	
	/**
	 * Returns the text produced by FuncionesXML.generarXML, or null when documento is null or an
	 * exception was logged. organizar runs first, so the output follows the document's organised
	 * state.
	 */
	public static String generarDocumento(Documento documento, File destino) {
		String textoXML = null; 
		
		if (documento != null) {
			documento.organizar();
			
			try {			
				// creamos un nuevo documento
	  			Document documentoXML = new DocumentImpl();
	  			// Creamos el elemento raiz
	  			Element configuracion = documentoXML.createElement(TAG_CONFIGURACION);
	  			
	  			// Formulas are written only for MemoriaContable and Informe, tables only for
	  			// Listado, and in both cases only when non-empty. They are placed before informe,
	  			// the order cargarTexto needs.
	  			if ((documento.getTipo() == TipoDocumento.MemoriaContable || documento.getTipo() == TipoDocumento.Informe) && !documento.getFormulas().isEmpty()) {
	  				Element formulas = documentoXML.createElement("formulas");	  				
	  				generarFormulas(documento, formulas);
	  				configuracion.appendChild(formulas);
	  			}
	  			else if (documento.getTipo() == TipoDocumento.Listado && !documento.getTablas().isEmpty()) {
	  				Element tablas = documentoXML.createElement("tablas");	  				
	  				generarTablas(documento, tablas);
	  				configuracion.appendChild(tablas);
	  			}
	  			
	  			// Obtenemos las medidas de la pagina	  			
	  			Element paginaConfig = documentoXML.createElement(TAG_PAGINA);
	  			paginaConfig.setAttribute(ANCHO_PAGINA, "100");
			    paginaConfig.setAttribute(ALTO_PAGINA,"100");
			    
			    configuracion.appendChild(paginaConfig);	    	    
			    		    	    	    			    
			    // The Campo placeholders are likewise root children that the reader skips.
			    generarCamposDeInforme(documento, documentoXML, configuracion);
			    // colocar la raiz en el documento	    
				documentoXML.appendChild(configuracion);		
				
				// ingresar todas las paginas que tenga la configuracion indicada.
				Element raiz = documentoXML.createElement("informe");
				raiz.setAttribute("type", String.valueOf(documento.getTipo()));
				raiz.setAttribute("name", documento.getNombre());
				configuracion.appendChild(raiz);
				
				// hojasInforme records the page count for these types; cargarTexto does not read
				// it back.
				if (documento.getTipo() == TipoDocumento.Informe || documento.getTipo() == TipoDocumento.MemoriaContable) {
					raiz.setAttribute("filasInforme", String.valueOf(documento.getConfiguracionPagina().getFilas()));
					raiz.setAttribute("hojasInforme", String.valueOf(documento.getPaginas().size()));
					raiz.setAttribute("periodos", String.valueOf(documento.getPeriodos()));
					if (documento.getDocumentoDOC() != null) raiz.setAttribute("documentoDOC", documento.getDocumentoDOC());					
				}
			    
				// Each document font becomes the name, height and style text form that cargarTexto
				// parses back with getFontDataFromText.
				String fuenteTexto = null;
				if (documento.getFuenteTexto() != null) fuenteTexto = PropertiesUtils.getTextFontFromParams(documento.getFuenteTexto().getName(), documento.getFuenteTexto().getHeight(), documento.getFuenteTexto().getStyle());
				String fuenteNumero = null; 
				if (documento.getFuenteNumero() != null) fuenteNumero = PropertiesUtils.getTextFontFromParams(documento.getFuenteNumero().getName(), documento.getFuenteNumero().getHeight(), documento.getFuenteNumero().getStyle());
				String fuenteFecha = null; 
				if (documento.getFuenteFecha() != null) fuenteFecha = PropertiesUtils.getTextFontFromParams(documento.getFuenteFecha().getName(), documento.getFuenteFecha().getHeight(), documento.getFuenteFecha().getStyle());
				
				// The fuentes element is added only when at least one of the three fonts is set,
				// and it precedes the pagina elements.
				if (fuenteNumero != null || fuenteFecha != null || fuenteTexto != null) {
					Element fuentes = documentoXML.createElement("fuentes");
					if (fuenteNumero != null) {
						Element fuente = documentoXML.createElement("fuente");
				    	fuente.setAttribute("name", fuenteNumero);
				    	fuente.setAttribute("type", "fuenteNumero");
				    	fuentes.appendChild(fuente);
					}
					if (fuenteTexto != null) {
						Element fuente = documentoXML.createElement("fuente");
				    	fuente.setAttribute("name", fuenteTexto);
				    	fuente.setAttribute("type", "fuenteTexto");
				    	fuentes.appendChild(fuente);
					}
					if (fuenteFecha != null) {
						Element fuente = documentoXML.createElement("fuente");
				    	fuente.setAttribute("name", fuenteFecha);
				    	fuente.setAttribute("type", "fuenteFecha");
				    	fuentes.appendChild(fuente);
					}
					
				    raiz.appendChild(fuentes);
				}
				
			    // formato, ancho and alto are always written; on reload ancho and alto only matter
			    // for custom formats and unknown format text.
			    raiz.setAttribute("formato", documento.getConfiguracionPagina().getFormato().getTexto());
			    raiz.setAttribute(ALTO_PAGINA, FuncionesGenericas.formatear(documento.getConfiguracionPagina().getAlto()));
			    raiz.setAttribute(ANCHO_PAGINA, FuncionesGenericas.formatear(documento.getConfiguracionPagina().getAncho()));
			    raiz.setAttribute("apaisado", String.valueOf(documento.isApaisado()));
			    raiz.setAttribute("dimension", documento.getDimension().name());
			    raiz.setAttribute("variaspaginas",String.valueOf(documento.isVariasPaginas()));
			    raiz.setAttribute("reversoultimapagina",String.valueOf(documento.reversoUltimaPagina()));
			    // papelContinuo is written only when true; the reader defaults it to false.
			    if (documento.isPapelContinuo()) raiz.setAttribute("papelContinuo",String.valueOf(documento.isPapelContinuo()));

				if (documento.getTipo() == TipoDocumento.Etiqueta) {
					raiz.setAttribute("filas", String.valueOf(documento.getConfiguracionPagina().getFilas()));
					raiz.setAttribute("columnas", String.valueOf(documento.getConfiguracionPagina().getColumnas()));
					raiz.setAttribute("hor", FuncionesGenericas.formatear(documento.getConfiguracionPagina().getMargenHorizontal()));
					raiz.setAttribute("ver", FuncionesGenericas.formatear(documento.getConfiguracionPagina().getMargenVertical()));
				}
				if (documento.getTipo() == TipoDocumento.Documento) {
					raiz.setAttribute("filas", String.valueOf(documento.getConfiguracionPagina().getFilas()));
				}
								
				// recorremos las paginas del modelo
				for (Pagina paginaActual : documento.getPaginas()) {
					// recorremos los elementos de la pagina actual
					Element pagina = documentoXML.createElement(TAG_PAGINA);
					// id, name and type are always written, so a reloaded page takes the id branch
					// and keeps its identity.
					pagina.setAttribute("id", String.valueOf(paginaActual.getId()));
					pagina.setAttribute("name", paginaActual.getNombre());
					pagina.setAttribute("type", paginaActual.getTipo().name());
					raiz.appendChild(pagina);
										
					// Every page repeats the single document-wide margins, matching the reader
					// storing them in one configuration.
					Element margenes = documentoXML.createElement("margenes");
					margenes.setAttribute("sup", FuncionesGenericas.formatear(documento.getConfiguracionPagina().getMargenSuperior()));
					margenes.setAttribute("inf", FuncionesGenericas.formatear(documento.getConfiguracionPagina().getMargenInferior()));
					margenes.setAttribute("der", FuncionesGenericas.formatear(documento.getConfiguracionPagina().getMargenDerecho()));
					margenes.setAttribute("izq", FuncionesGenericas.formatear(documento.getConfiguracionPagina().getMargenIzquierdo()));
					pagina.appendChild(margenes);
															
					// recorremos los campos de esta pagina
					for (Campo campo : paginaActual.getCampos()) {

						// si es repeticion de la primera compruebo si es primera pagina, para poder generar los campos si es necesario
						if (campo.getTipoRepeticion().equals(TipoRepeticion.Primera) && documento.getPaginas().get(0).getId() == paginaActual.getId()) {
							generarCampo(campo, pagina, documentoXML);
						}
						// si es repeticion de la ultima compruebo si es la ultima pagina, para poder generar los campos si es necesario
						if (campo.getTipoRepeticion().equals(TipoRepeticion.Ultima) && documento.getPaginas().get(documento.getPaginas().size() - 1).getId() == paginaActual.getId()) {
							generarCampo(campo, pagina, documentoXML);								
						}								

						// si es repeticion diferente a Primera o Ultima genero el campo sin mas.
						if (campo.getTipoRepeticion().equals(TipoRepeticion.Todas) || 
		    					campo.getTipoRepeticion().equals(TipoRepeticion.Pares) || 
		    					campo.getTipoRepeticion().equals(TipoRepeticion.Impares)) {

							generarCampo(campo, pagina, documentoXML);
						}
					}
								
					// recorremos las secciones de esta pagina
					for (Seccion seccion : paginaActual.getSecciones()) {
						// Sections follow the page's fields and margins; each one carries its own
						// fields and nested sections.
						generarSeccion(seccion, pagina, documentoXML);			
					}
						
				}
				// generar el documento en el fichero				
				textoXML = FuncionesXML.generarXML(documentoXML, destino, true, true);				
			} 
			catch (Exception e) {
				ConectorInformes.sendLog(e, "Excepcion en generarDocumento");			
			}
		}
		return textoXML;
	}
	
	/**
	 * Collects distinct report-field names and writes each as a Campo placeholder. Names starting
	 * with DFL come straight from the field, while barcode fields bound to "@{codigoBarras}"
	 * contribute the names FuncionesCodigosDeBarra extracts, except those starting with "@".
	 */
	private static void generarCamposDeInforme(Documento documento, Document documentoXML, Node raiz) {
		if (documento != null && documento.getCamposDeInforme() != null) {
			// The set prevents duplicates and the list keeps the names for sorting, so DFL_B,
			// DFL_A, DFL_B are written once each as DFL_A, DFL_B.
			HashSet<String> incluidos = new HashSet<String>();
			ArrayList<String> camposInforme = new ArrayList<String>();
			
			Iterator<Campo> iterador = documento.getCamposDeInforme().iterator();
			while (iterador.hasNext()) {						
				Campo campo = iterador.next();
				if (campo != null) {
					if (campo.getCampoDeInforme().startsWith(SUFIJO_CAMPO)) {
						if (!incluidos.contains(campo.getCampoDeInforme())) {
							incluidos.add(campo.getCampoDeInforme());
							camposInforme.add(campo.getCampoDeInforme());
						}
					}
					else if (campo.getCampoDeInforme().equals("@{codigoBarras}")) {
						if (campo instanceof CampoCodigoBarras) {
							ArrayList<String> campos = FuncionesCodigosDeBarra.obtenerCamposCodigoBarras((CampoCodigoBarras) campo);
							for (String campoInforme : campos) {								
								if (!campoInforme.startsWith("@") && !incluidos.contains(campoInforme)) {
									incluidos.add(campoInforme);
									camposInforme.add(campoInforme);
								}
							}
						}
					}					
				}
			}
			
			Collections.sort(camposInforme);
			
			for (String campoInforme : camposInforme) {
				Element elemento = documentoXML.createElement(TAG_CAMPO);
				// Each placeholder wraps the name as ${name} and gets fixed position and width 10.
				elemento.setAttribute(TAG_VALOR, "${"+ campoInforme + "}");
				elemento.setAttribute(POSICION_X_CAMPO, "10");
				elemento.setAttribute(POSICION_Y_CAMPO,"10");
				elemento.setAttribute(ANCHO_CAMPO, "10");
				
				raiz.appendChild(elemento);
			}
		}    			
	}
	
	/**
	 * Writes one formula element per document formula, using the same attribute names cargarTexto
	 * requires. The resolution id becomes the key the reader stores it under and that Formula
	 * fields reference.
	 */
	private static void generarFormulas(Documento documento, Node raiz) {
		for (Formula formula : documento.getFormulas()) {
			Element nodoFormula = raiz.getOwnerDocument().createElement("formula");
			nodoFormula.setAttribute("id", String.valueOf(formula.getIdentificadorDeResolucion()));
			nodoFormula.setAttribute("descripcion", formula.getDescripcion());
			nodoFormula.setAttribute("parametros", formula.getParametros());
			nodoFormula.setAttribute("valorAbsoluto", String.valueOf(formula.isValorAbsoluto()));
			nodoFormula.setAttribute("hoja", String.valueOf(formula.getHoja()));
			nodoFormula.setAttribute("fila", String.valueOf(formula.getFila()));
			// The formula type is written as its id, which GestorTiposFormula.getTipoFormula maps
			// back on load.
			nodoFormula.setAttribute("tipoFormula", formula.getTipo().getId());
			if (formula.getIdentificadorDeSustitucion() != null) nodoFormula.setAttribute("idSustitucion", formula.getIdentificadorDeSustitucion());
			
			// periodo is always written as a number, although the reader treats it as optional.
			nodoFormula.setAttribute("periodo", String.valueOf(formula.getPeriodo()));			
			raiz.appendChild(nodoFormula);
		}
	}
	
	private static void generarTablas(Documento documento, Node raiz) {
		for (SchemaTable tabla : documento.getTablas()) {
			generarTabla(tabla, raiz);
		}
	}
	
	/**
	 * Writes a table's fields first, then its subtables recursively; the table element is attached
	 * to its parent only after all its children are built.
	 */
	private static void generarTabla(SchemaTable tabla, Node raiz) {
		Element nodoTabla = raiz.getOwnerDocument().createElement("tabla");
		nodoTabla.setAttribute("name", tabla.getName());
		
		for (TableField campo : tabla.getCampos()) {
			generarCampo(campo, nodoTabla);
		}
		
		for (SchemaTable subTabla : tabla.getSubTablas()) {
			generarTabla(subTabla, nodoTabla);
		}
		
		raiz.appendChild(nodoTabla);
	}
	
	/**
	 * Writes a field with one filtro child per filter, each holding only the filter name.
	 */
	private static void generarCampo(TableField campo, Node raiz) {
		Element nodoCampo = raiz.getOwnerDocument().createElement("campo");
		nodoCampo.setAttribute("name", campo.getName());
		
		for (TableFilter filtro : campo.getFiltros()) {
			Element nodoFiltro = raiz.getOwnerDocument().createElement("filtro");
			nodoFiltro.setAttribute("name", filtro.getName());
			nodoCampo.appendChild(nodoFiltro);
		}
		
		raiz.appendChild(nodoCampo);
	}
	
	/**
	 * Writes a section's attributes, then its fields, then its nested sections recursively,
	 * attaching the finished element to its parent last.
	 */
	private static void generarSeccion(Seccion seccion, Element raiz, Document documentoXML) {
		Element seccionXML = documentoXML.createElement("seccion");
		seccionXML.setAttribute("name", seccion.getNombre());
    	seccionXML.setAttribute("id", String.valueOf(seccion.getId()));
    	seccionXML.setAttribute("type", seccion.getTipoSeccion().name());
    	seccionXML.setAttribute("x", FuncionesGenericas.formatear(seccion.getX()));
    	seccionXML.setAttribute("y", FuncionesGenericas.formatear(seccion.getY()));
    	seccionXML.setAttribute(ALTO_PAGINA, FuncionesGenericas.formatear(seccion.getAlto()));
    	seccionXML.setAttribute(ANCHO_PAGINA, FuncionesGenericas.formatear(seccion.getAncho()));
    	seccionXML.setAttribute("repeticion", seccion.getTipoRepeticion().name());
    	seccionXML.setAttribute("flotante", String.valueOf(seccion.isFlotante()));
    	seccionXML.setAttribute("extensible", String.valueOf(seccion.isExtensible()));
    	
    	if (seccion.getTipoSeccion() == TipoSeccion.ZonaCuerpo || seccion.getTipoSeccion() == TipoSeccion.Cuerpo) {
    		// tipoCamposDisponibles is omitted when null or "fld_cuerpo".
    		if (seccion.getTipoCamposDisponibles() != null && !seccion.getTipoCamposDisponibles().equals("fld_cuerpo")) {
    			seccionXML.setAttribute("tipoCamposDisponibles", seccion.getTipoCamposDisponibles());
    		}
    		
    		// Line spacing and child margin are written only for ZonaCuerpo or Cuerpo sections
    		// that have child sections.
    		if (seccion.getSecciones().size() > 0) {
    			seccionXML.setAttribute("interlineado", String.valueOf(seccion.getInterlineado()));
    	    	seccionXML.setAttribute("margenHijas", String.valueOf(seccion.getMargenHijas()));
    		}
    	}
    	    	
    	// Margin attributes are written only when margins are shown; otherwise cargarSeccion finds
    	// no mostrarMargen and switches them off.
    	if (seccion.isMostrarMargenes()) {
    		seccionXML.setAttribute("mostrarMargen", String.valueOf(seccion.isMostrarMargenes()));
    		if (seccion.getColorMargen() != null) seccionXML.setAttribute("colorMargen", PropertiesUtils.getTextFromColor(seccion.getColorMargen()));
    		if (seccion.getTipoMargen() != null) seccionXML.setAttribute("tipoMargen", seccion.getTipoMargen().name());	    		
    	}
    		
    	if (seccion.getFondo() != null) seccionXML.setAttribute("fondo", PropertiesUtils.getTextFromColor(seccion.getFondo().getColor()));
    	    	
    	// recorremos los elementos que hay en esta seccion y los generamos.
    	for (int i = 0; i < seccion.getCampos().size(); i++) {			
    		generarCampo(seccion.getCampos().get(i),seccionXML, documentoXML);
    	}
    	
    	//Recorremos las posibles secciones dependientes.
		for (int i = 0; i < seccion.getSecciones().size(); i++) {			
			generarSeccion(seccion.getSecciones().get(i), seccionXML, documentoXML);
		}
    		    	    		    	
    	raiz.appendChild(seccionXML);
	}

	/**
	 * Writes one element for a field. Common geometry, name, repetition, margin, colour and font
	 * attributes come first; the instanceof chain then adds the type attribute and the
	 * type-specific attributes and children.
	 */
	private static void generarCampo(ElementoDocumento elemento, Element raiz, Document documentoXML) {
       			
		Element campoXML = documentoXML.createElement("campo");
	
		campoXML.setAttribute("id", String.valueOf(elemento.getId()));
		campoXML.setAttribute(ALTO_PAGINA, FuncionesGenericas.formatear(elemento.getAlto()));
		campoXML.setAttribute(ANCHO_PAGINA, FuncionesGenericas.formatear(elemento.getAncho()));
	    campoXML.setAttribute("x", FuncionesGenericas.formatear(elemento.getX()));
	    campoXML.setAttribute("y",FuncionesGenericas.formatear(elemento.getY()));
	    campoXML.setAttribute("name", elemento.getNombre());
	    campoXML.setAttribute("repeticion", elemento.getTipoRepeticion().name());
	    
	    if (elemento.isMostrarMargenes()) {
	    	campoXML.setAttribute("mostrarMargen", String.valueOf(elemento.isMostrarMargenes()));
	    	if (elemento.getColorMargen() != null) campoXML.setAttribute("colorMargen", PropertiesUtils.getTextFromColor(elemento.getColorMargen())); 	
	    	if (elemento.getTipoMargen() != null) campoXML.setAttribute("tipoMargen", elemento.getTipoMargen().name());
	    }
		
	    if (elemento.getColor() != null) campoXML.setAttribute("color", PropertiesUtils.getTextFromColor(elemento.getColor()));
	    if (elemento.getFondo() != null) campoXML.setAttribute("fondo", PropertiesUtils.getTextFromColor(elemento.getFondo().getColor()));	    
	    
	    // efectoFuente is written only together with a font; without one the reader's default of 0
	    // applies.
	    if (elemento.getFuente() != null) {	    
	    	campoXML.setAttribute("fuenteFamilia", elemento.getFuente().getName());
	    	campoXML.setAttribute("fuenteEstilo", String.valueOf(elemento.getFuente().getStyle()));
	    	campoXML.setAttribute("fuenteDimension", String.valueOf(elemento.getFuente().getSize()));
	    	campoXML.setAttribute("efectoFuente", String.valueOf(elemento.getFontEffect()));
	    }
	    
	    // A non-null font size overwrites the fuenteDimension value written with the font just
	    // above.
	    if (elemento.getFontSize() != null) campoXML.setAttribute("fuenteDimension", String.valueOf(elemento.getFontSize()));
	    if (elemento.getFuenteTTF() != null) campoXML.setAttribute("fuenteTTF", String.valueOf(elemento.getFuenteTTF()));
	  	    
	    if (elemento instanceof Campo) {
	    	Campo campo = (Campo) elemento;	
	    	
	    	// Alignment and report field are skipped for boxes and lines; the report field is also
	    	// skipped for formula fields and when it is empty.
	    	if (!(elemento instanceof CampoCuadro) && !(elemento instanceof CampoLinea)) {	    		
		    	if (campo.getAlineacion() != null) campoXML.setAttribute("alineacion", campo.getAlineacion().name());		    	
		    	if (!(elemento instanceof CampoFormula) && campo.getCampoDeInforme() != null && !campo.getCampoDeInforme().equals("")) campoXML.setAttribute("campoInforme", campo.getCampoDeInforme());
	    	}
	    	
	    	if (elemento instanceof CampoCalculado) {	    	
	    		CampoCalculado campoCalculado = (CampoCalculado) elemento;
	    		
	    		campoXML.setAttribute("acumulado", campoCalculado.getTipoAcumulado().name());
	    		campoXML.setAttribute("operacion", campoCalculado.getOperacion().getOperador().name());
	    		
	    		// The type attribute is written only inside the subtype branches, so the chain
	    		// order decides which TipoCampo name a field gets.
	    		if (elemento instanceof CampoCalculadoDouble) campoXML.setAttribute("type", TipoCampo.CalculadoDouble.name());
	    		else if (elemento instanceof CampoCalculadoInt) campoXML.setAttribute("type", TipoCampo.CalculadoInt.name());
	    	}	    	
	    	else if (elemento instanceof CampoCodigoBarras){
	    		CampoCodigoBarras codigoBarras = (CampoCodigoBarras) elemento;
	    		campoXML.setAttribute("tipoCodigoBarras", codigoBarras.getTipoCodigo().name());
	    		campoXML.setAttribute("type", TipoCampo.CodigoBarras.name());
	    		campoXML.setAttribute("mostrarTexto", String.valueOf(codigoBarras.isMostrarTexto()));
	    		campoXML.setAttribute("mascara", codigoBarras.getMascara());
	    		campoXML.setAttribute("angulo", codigoBarras.getAngulo());
	    	}
	    	else if(elemento instanceof CampoCondicionado) {
	    		CampoCondicionado condicionado = (CampoCondicionado) elemento;
	    		
	    		campoXML.setAttribute("type", TipoCampo.Condicionado.name());
	    		campoXML.setAttribute("altoTextoDetalle", String.valueOf(condicionado.getAltoDetalle()));
	    		campoXML.setAttribute("anchoTextoDetalle",String.valueOf(condicionado.getAnchoDetalle()));
	    		campoXML.setAttribute("xTextoDetalle", String.valueOf(condicionado.getXDetalle()));
	    		campoXML.setAttribute("yTextoDetalle", String.valueOf(condicionado.getYDetalle()));
	    		campoXML.setAttribute("mostrarDetalle", String.valueOf(condicionado.isMostrarDetalle()));	    		    		
	    		
	    		// Each condition becomes a condicion child with all seven attributes, mirroring
	    		// what cargarCampo reads.
	    		for (Condicion condicion : condicionado.getListaCondiciones().getCondiciones()) {
					Element hijoCondicion = documentoXML.createElement("condicion");
					hijoCondicion.setAttribute("maximo", condicion.getMaximo());
					hijoCondicion.setAttribute("minimo", condicion.getMinimo());
					hijoCondicion.setAttribute("resultado", condicion.getResultado());
					hijoCondicion.setAttribute("tipo", condicion.getTipoCondicion().name());
					hijoCondicion.setAttribute("tipoResultado", condicion.getTipoResultado().name());
					hijoCondicion.setAttribute("mascara", condicion.getMascara());
					hijoCondicion.setAttribute("tipoValor", condicion.getTipoValor().name());					
					
					campoXML.appendChild(hijoCondicion);
				}
	    	}
	    	else if (elemento instanceof CampoMultiFuente) {
	    		CampoMultiFuente multiFuente = (CampoMultiFuente) elemento;
	    		
	    		campoXML.setAttribute("type", TipoCampo.MultiFuente.name());
	    		campoXML.setAttribute("separador", multiFuente.getSeparador());
	    		// numeroFuentes counts every array slot, while only non-null fonts get a fuente
	    		// child; the family name is written for these children, whereas the top-level font
	    		// uses getName.
	    		campoXML.setAttribute("numeroFuentes", String.valueOf(multiFuente.getFuentes().length));
	    		
	    		for (Font fuente : multiFuente.getFuentes()) {	    				    			
					if (fuente != null) {
						Element hijoFuente = documentoXML.createElement("fuente");
						hijoFuente.setAttribute("fuenteDimension", String.valueOf(fuente.getSize())); 
						hijoFuente.setAttribute("fuenteEstilo", String.valueOf(fuente.getStyle()));
						hijoFuente.setAttribute("fuenteFamilia", fuente.getFamily());
						
						campoXML.appendChild(hijoFuente);
					}					
				}	    		
	    	}
	    	else if (elemento instanceof CampoCuadro) {
	    		campoXML.setAttribute("type", TipoCampo.Cuadro.name());
	    		// The line type is written with toString, and the reader converts it back with
	    		// TipoLinea.valueOf.
	    		campoXML.setAttribute("tipoMargen", elemento.getTipoMargen().toString());
	    	}
	    	else if (elemento instanceof CampoLinea) {
	    	    CampoLinea campoLinea = (CampoLinea) elemento;
	    	    
	    		campoXML.setAttribute("type", TipoCampo.Linea.name());
	    		campoXML.setAttribute("invertida", String.valueOf(campoLinea.isInversa()));
	    	}
	    	else if (elemento instanceof CampoDato ) {
	    		CampoDato campoDato = (CampoDato) elemento;
	    		// All data fields carry ajuste and the numeric dtd id; the nested chain then sets
	    		// the concrete type with its mask and angle.
	    		campoXML.setAttribute("ajuste", campoDato.getTipoAjuste().name());	    		
	    		campoXML.setAttribute("dtd", String.valueOf(TipoDTD.idPorTipo(campoDato.getTipoDTD())));
	    		
	    		if (elemento instanceof CampoDatoString) {
	    			campoXML.setAttribute("type", TipoCampo.DatoString.name());
	    			campoXML.setAttribute("mascara", campoDato.getMascara());
	    			campoXML.setAttribute("angulo", campoDato.getAngulo());
	    			
	    		}
	    		else if (elemento instanceof CampoDatoQR) {
	    			campoXML.setAttribute("type", TipoCampo.DatoQR.name());
	    			campoXML.setAttribute("mascara", campoDato.getMascara());
	    			campoXML.setAttribute("angulo", campoDato.getAngulo());
	    			
	    		}
	    		else if (elemento instanceof CampoDatoQRVerifactu) {
	    			campoXML.setAttribute("type", TipoCampo.DatoQRVerifactu.name());
	    			campoXML.setAttribute("mascara", campoDato.getMascara());
	    			campoXML.setAttribute("angulo", campoDato.getAngulo());
	    			
	    		}
	    		else if (elemento instanceof CampoDatoDouble) {
	    			campoXML.setAttribute("type", TipoCampo.DatoDouble.name());
	    			campoXML.setAttribute("mascara", campoDato.getMascara());
	    			campoXML.setAttribute("angulo", campoDato.getAngulo());
	    			
	    		}
	    		else if (elemento instanceof CampoDatoFecha) {
	    			campoXML.setAttribute("type", TipoCampo.DatoFecha.name());
	    			campoXML.setAttribute("mascara", campoDato.getMascara());
	    			campoXML.setAttribute("angulo", campoDato.getAngulo());
	    			
	    		}
	    		else if (elemento instanceof CampoDatoImagenAdjunta) {
	    			campoXML.setAttribute("type", TipoCampo.DatoImagenAdjunta.name());
	    			campoXML.setAttribute("mascara", campoDato.getMascara());
	    			campoXML.setAttribute("angulo", campoDato.getAngulo());
	    		}	    		    		    		
	    	}
			else if (elemento instanceof CampoImagen) {
				CampoImagen imagen = (CampoImagen) elemento;	
				
				campoXML.setAttribute("rutaImagen", imagen.getImagen());	
				if (imagen.isLogo()) campoXML.setAttribute("esLogo", String.valueOf(imagen.isLogo())); 							
				campoXML.setAttribute("type", TipoCampo.Imagen.name());
				campoXML.setAttribute("angulo", imagen.getAngulo());									
			}	
			else if (elemento instanceof CampoFormula) {
				CampoFormula formula = (CampoFormula) elemento;
				// The formula is referenced only by its resolution id; the formula itself is
				// written by generarFormulas in the formulas element.
				campoXML.setAttribute("formulaAsociada", String.valueOf(formula.getFormula().getIdentificadorDeResolucion()));						
				campoXML.setAttribute("periodo", String.valueOf(formula.getPeriodo()));				
				campoXML.setAttribute("type", TipoCampo.Formula.name());
				campoXML.setAttribute("mascara", formula.getMascara());
    			campoXML.setAttribute("angulo", formula.getAngulo());
			}
			else if (elemento instanceof CampoGrafica) {
				CampoGrafica grafica = (CampoGrafica) elemento;
				
				campoXML.setAttribute("type", TipoCampo.Grafica.name());
				campoXML.setAttribute("tipoGrafica", grafica.getTipo().name());
				campoXML.setAttribute("tituloGrafica", grafica.getConfiguracion().getTituloGrafica());
				campoXML.setAttribute("tituloValores", grafica.getConfiguracion().getTituloValores());
				campoXML.setAttribute("tituloCategorias", grafica.getConfiguracion().getTituloCategorias());
				campoXML.setAttribute("mostrarLeyenda", String.valueOf(grafica.getConfiguracion().isMostrarLeyenda()));
				campoXML.setAttribute("visualizacion3D", String.valueOf(grafica.getConfiguracion().isVisualizacion3D()));
				
				// Periods are joined with commas and the trailing comma is removed, so [1, 3]
				// becomes "1,3"; an empty list gives "", which the reader skips.
				String periodos = "";				
				for (int periodo : grafica.getPeriodos()) periodos += periodo + ",";
				if (periodos.endsWith(",")) periodos = periodos.substring(0, periodos.length() - 1);
					
				campoXML.setAttribute("periodos", periodos);
				
				String formulas = "";
				for (int formula : grafica.getFormulas()) formulas += formula + ",";
				if (formulas.endsWith(",")) formulas = formulas.substring(0, formulas.length() - 1);
				
				campoXML.setAttribute("formulas", formulas);
			}
			else if (elemento instanceof CampoTexto) {	
				CampoTexto texto = (CampoTexto) elemento;						
												
				campoXML.setAttribute("value", texto.getTexto());
				campoXML.setAttribute("ajuste", texto.getTipoAjuste().name());
				campoXML.setAttribute("type", TipoCampo.Texto.name());				
    			campoXML.setAttribute("angulo", texto.getAngulo());    			
    			// extendido is written only when true, matching the reader's default of false.
    			if (texto.isExtendido()) campoXML.setAttribute("extendido", String.valueOf(texto.isExtendido()));
			}
	    }
	    raiz.appendChild(campoXML);
	}
	
	/**
	 * Runs after each page is read, in two steps: restacking Listado sections when the informe
	 * asked for it, then splitting or removing procesa-marked text fields.
	 */
	private static void procesarDocumento(Documento documento) {
		if (documento != null) {

			// Only the top-level sections of each page take part, grouped by Cabecera, Cuerpo and
			// Pie; other section types are neither moved nor counted.
			if (B_PROCESAR_SECCIONES && documento.getTipo() == TipoDocumento.Listado) {
				for (Pagina pagina : documento.getPaginas()) {
					ArrayList<Seccion> cabeceras = new ArrayList<Seccion>();
					ArrayList<Seccion> cuerpos = new ArrayList<Seccion>();
					ArrayList<Seccion> pies = new ArrayList<Seccion>();
					for (Seccion seccion : pagina.getSecciones()) {
						switch (seccion.getTipoSeccion()) {
							case Cabecera:
								cabeceras.add(seccion);
								break;
							case Cuerpo:
								cuerpos.add(seccion);
								break;
							case Pie:
								pies.add(seccion);
								break;
							default:
								break;
						}
					}
					

					// Each group is sorted with ComparadorElementosPorPosicion before stacking;
					// the groups are then stacked headers first, then bodies, then footers.
					Collections.sort(cabeceras, new ComparadorElementosPorPosicion());
					Collections.sort(cuerpos, new ComparadorElementosPorPosicion());
					Collections.sort(pies, new ComparadorElementosPorPosicion());
					
					// limite is the bottom edge of the previous section. A section starting above
					// it moves down to it, and so do its own fields by the same amount, so header
					// y=0 alto=20 followed by body y=15 shifts the body and its fields by 5 to
					// y=20.
					Double limite = null;
					for (Seccion cabecera : cabeceras) {
						if (limite != null && cabecera.getY() < limite) {
							double diferencia = limite - cabecera.getY();
							// Only fields directly in the section are shifted; nested sections
							// keep their coordinates.
							for (Campo campo : cabecera.getCampos()) campo.setY(campo.getY() + diferencia);							
							cabecera.setY(limite);							
						}
						limite = cabecera.getY() + cabecera.getAlto();
					}

					for (Seccion cuerpo : cuerpos) {
						if (limite != null && cuerpo.getY() < limite) {
							double diferencia = limite - cuerpo.getY();
							for (Campo campo : cuerpo.getCampos()) campo.setY(campo.getY() + diferencia);
							
							cuerpo.setY(limite);							
						}
						limite = cuerpo.getY() + cuerpo.getAlto();
					}
					
					for (Seccion pie : pies) {
						if (limite != null && pie.getY() < limite) {
							double diferencia = limite - pie.getY();
							for (Campo campo : pie.getCampos()) campo.setY(campo.getY() + diferencia);
							
							pie.setY(limite);							
						}
						limite = pie.getY() + pie.getAlto();
					}					
				}
			}

			if (camposPorProcesar != null && !camposPorProcesar.isEmpty()) {			
				Iterator<Campo> iterador = camposPorProcesar.keySet().iterator();
				
				// New ids start above the current maximum, and the counter is incremented before
				// each use, so the first split part gets getMaxId() + 2.
				int idInicial = documento.getMaxId() + 1; 
				
				while (iterador.hasNext()) {
					Campo campo = iterador.next();
					Seccion seccion = camposPorProcesar.get(campo);
					
					if (campo instanceof CampoTexto) {
						CampoTexto campoTexto = (CampoTexto) campo;
						String texto = campoTexto.getTexto();
						// A text with "|" is replaced by one text field per part, each
						// left-aligned and copying the original's style and repetition; a text
						// without "|" is only removed when it is empty or made solely of "-".
						if (texto.contains("|")) {
							// The width per character is computed over the full text, separators
							// included. For "AB|CD" with width 50 it is 10, so each part gets
							// (2+1)*10 = 30: the first at x and the second at x+30.
							Double proporcion = campoTexto.getAncho() / texto.length();
							Double posicion = campoTexto.getX();
							String[] cadenas = texto.split("\\|");
							for (int i = 0; i < cadenas.length; i++) {								
								// String.split drops trailing empty parts, and empty parts in
								// between are skipped. A part made only of spaces still consumes
								// an id and advances the position, but is not added because its
								// trimmed text is empty.
								if (!cadenas[i].equals("")) {
									idInicial++;
									// The width uses the untrimmed part length while the stored
									// text is trimmed, and the name suffix is the part's index in
									// the split array.
									CampoTexto nuevoCampoTexto = new CampoTexto(idInicial, campoTexto.getNombre() + "_" + i, cadenas[i].trim(), posicion , campoTexto.getY(), (cadenas[i].length() + 1)* proporcion, campoTexto.getAlto(), false);
									posicion =  posicion + (cadenas[i].length() + 1)* proporcion;
									nuevoCampoTexto.setAlineacion(TextAlign.Left);
									nuevoCampoTexto.setColorMargen(campoTexto.getColorMargen());
									nuevoCampoTexto.setFondo(campoTexto.getFondo());
									nuevoCampoTexto.setFuente(campoTexto.getFuente());
									nuevoCampoTexto.setFontEffect(campoTexto.getFontEffect());
									nuevoCampoTexto.setFuenteTTF(campoTexto.getFuenteTTF());
									nuevoCampoTexto.setMostrarMargenes(campoTexto.isMostrarMargenes());
									nuevoCampoTexto.setTipoMargen(campoTexto.getTipoMargen());
									nuevoCampoTexto.setTipoRepeticion(campoTexto.getTipoRepeticion());
									if (!nuevoCampoTexto.getTexto().trim().equals("")) seccion.addCampo(nuevoCampoTexto);
								}
							}
							
							// The original field is removed only after all its parts have been
							// added to the same section.
							seccion.getCampos().remove(campoTexto);
						}
						else {
							if (texto.replace("-", "").equals("")) seccion.getCampos().remove(campoTexto);
						}
					}
				}
				// los campos ya procesados no se vuelven a tratar en la siguiente pagina
				camposPorProcesar.clear();
			}			
		}
	}
}
