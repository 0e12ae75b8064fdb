/*
 * Converts legacy XML report templates into the Documento model and legacy data files into
 * "informe" data XML, and fills data files from a database query. traducirPlantilla hands
 * templates that already hold an "informe" child to LectorDOMPlantillas, and otherwise picks
 * traducirDocumento, traducirEtiqueta or traducirTicket by TipoDocumento. Each of these reads page
 * settings first and then places fields built through traducirCampoComun. The id counter, text-fit
 * mode and document name are static, reset per translation and read while fields are built, so
 * overlapping calls would overwrite each other. generarDatos numbers query columns via
 * agregarTabla and agregarCampo and maps returned rows back through idCampos.
 */
package es.altenor.informes.controlador.funciones;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.lectores.LectorDOMPlantillas;
import es.altenor.informes.modelo.ConfiguracionPagina;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.Pagina;
import es.altenor.informes.modelo.Seccion;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.CampoCalculadoDouble;
import es.altenor.informes.modelo.campos.CampoCalculadoInt;
import es.altenor.informes.modelo.campos.CampoCodigoBarras;
import es.altenor.informes.modelo.campos.CampoCondicionado;
import es.altenor.informes.modelo.campos.CampoCuadro;
import es.altenor.informes.modelo.campos.CampoDato;
import es.altenor.informes.modelo.campos.CampoDatoDouble;
import es.altenor.informes.modelo.campos.CampoDatoFecha;
import es.altenor.informes.modelo.campos.CampoDatoQR;
import es.altenor.informes.modelo.campos.CampoDatoQRVerifactu;
import es.altenor.informes.modelo.campos.CampoDatoString;
import es.altenor.informes.modelo.campos.CampoFormula;
import es.altenor.informes.modelo.campos.CampoGrafica;
import es.altenor.informes.modelo.campos.CampoImagen;
import es.altenor.informes.modelo.campos.CampoLinea;
import es.altenor.informes.modelo.campos.CampoMultiFuente;
import es.altenor.informes.modelo.campos.CampoTexto;
import es.altenor.informes.modelo.condiciones.TipoCondicion;
import es.altenor.informes.modelo.condiciones.TipoResultadoCondicion;
import es.altenor.informes.modelo.condiciones.TipoValorCondicion;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.modelo.enums.TipoCampo;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;
import es.altenor.informes.modelo.enums.TipoDimension;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoFormato;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.informes.modelo.enums.TipoPagina;
import es.altenor.informes.modelo.enums.TipoRepeticion;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.informes.vista.GeneradorDeInformes;
import es.altenor.widgets.funciones.FuncionesGenericas;
import es.altenor.widgets.funciones.FuncionesXML;
import es.altenor.widgets.modelos.schemas.SchemaTable;
import es.altenor.widgets.modelos.schemas.TableField;
import es.altenor.widgets.utils.PropertiesUtils;
import es.altenor.widgets.webServices.SQLEntity.QueryCampo;
import es.altenor.widgets.webServices.SQLEntity.QueryFiltro;
import es.altenor.widgets.webServices.SQLEntity.QueryRequest;
import es.altenor.widgets.webServices.SQLEntity.QueryResponse;
import es.altenor.widgets.webServices.SQLEntity.QueryResponseCampo;
import es.altenor.widgets.webServices.SQLEntity.QueryResponseRegistro;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import utils.LogDatisa;

/**
 * Holds no instance state: every field and method is static, and the translation entry points
 * share the counters and settings declared below.
 */
public class TraductorDePlantillas {

	/**
	 * Root element name a legacy template must have; traducirPlantilla also uses it, together with
	 * an "informe" child, to recognise templates that are already in the newer format.
	 */
	private static final String TAG_CONFIGURACION = "Configuracion";
	private static final String ATR_VERSION = "version";

	/**
	 * Element carrying format, orientation, margins and the body rectangle for documents, and
	 * format, size and margins for labels.
	 */
	private static final String TAG_PAGINA = "pagina";

	private static final String ATR_FORMATO = "formato";
	private static final String ATR_ORIENTACION = "orientacion";
	private static final String ATR_VARIAS_PAGINAS = "variaspaginas";
	private static final String ATR_REVERSO_ULTIMA_PAG = "reversoultimapagina";
	
	private static final String ATR_ANCHO = "ancho";
	private static final String ATR_ALTO = "alto";
	private static final String ATR_PAPEL_CONTINUO = "papelContinuo";
	private static final String ATR_MODO_APAISADO = "modoApaisado";

	/**
	 * Page margins read from the pagina node of documents and labels; each value is multiplied by
	 * 10 when read. Tickets use the shorter margen_derecho and margen_izquierdo names declared
	 * further down.
	 */
	private static final String ATR_MARGEN_SUPERIOR = "margen_superior_pagina";
	private static final String ATR_MARGEN_INFERIOR = "margen_inferior_pagina";

	private static final String ATR_MARGEN_DERECHO_PAG = "margen_derecho_pagina";
	private static final String ATR_MARGEN_IZQUIERDO_PAG = "margen_izquierdo_pagina";
	private static final String ATR_TIPO_MARGEN = "tipoMargen";
	private static final String ATR_REVERSO = "configurar_reverso";

	private static final String TAG_ETIQUETA = "etiqueta";

	private static final String ATR_FILAS = "filas";
	private static final String ATR_COLUMNAS = "columnas";
	private static final String ATR_MARGEN_HORIZONTAL = "margen_horizontal";
	private static final String ATR_MARGEN_VERTICAL = "margen_vertical";

	/**
	 * Field element name; in documents and labels it is a direct child of the root, while in
	 * tickets it is nested inside Cabecera, Lineas or Pie.
	 */
	private static final String TAG_CAMPO = "Campo";
	private static final String ATR_ID_CAMPO = "idCampo";
	private static final String ATR_VALOR_CAMPO = "valor";
	/**
	 * Same attribute names as the page size, but these are read from field nodes by traducirCampo
	 * and traducirCampoComun.
	 */
	private static final String ATR_ANCHO_CAMPO = "ancho";
	private static final String ATR_ALTO_CAMPO = "alto";
	private static final String ATR_POSICION_X_CAMPO = "posicionX";
	private static final String ATR_POSICION_Y_CAMPO = "posicionY";
	private static final String ATR_TIPO_CAMPO = "tipoCampo";
	private static final String ATR_OPCION_TIPO = "opcionTipo";
	
	/**
	 * Field element placed on the reverse page; it is only translated when configurar_reverso is
	 * true on the pagina node.
	 */
	private static final String TAG_CAMPO_REVERSO = "campo_reverso";
	
	/**
	 * Names the body section a Linea belongs to; each distinct non-empty value becomes its own
	 * body section.
	 */
	private static final String ATR_TIPO_CUERPO = "tipoCuerpo";

	private static final String ATR_FUENTE_CAMPO = "fuente";
	private static final String ATR_TAMANIO_FUENTE_CAMPO = "tamanioFuente";
	private static final String ATR_COLOR_VERDE_CAMPO = "verde";
	private static final String ATR_COLOR_AZUL_CAMPO = "azul";
	private static final String ATR_COLOR_ROJO_CAMPO = "rojo";
	private static final String ATR_EFECTO_FUENTE_CAMPO = "efectoFuente";
	private static final String ATR_ESTILO_FUENTE_CAMPO = "estilo";

	private static final String ATR_FUENTE_DECIMAL = "fuenteDecimal";
	private static final String ATR_TAMANIO_FUENTE_DECIMAL = "tamanioFuenteDecimal";
	private static final String ATR_ESTILO_FUENTE_DECIMAL = "estiloDecimal";

	private static final String ATR_MASCARA_BARCODE = "mascara";

	private static final String ATR_ANCHO_CUERPO = "ancho_cuerpo_pagina";
	private static final String ATR_ALTO_CUERPO = "alto_cuerpo_pagina";
	
	/**
	 * Top-left corner of the body rectangle, read from the pagina node; the header ends where the
	 * body starts and line fields are offset by this point.
	 */
	private static final String ATR_POS_X_CUERPO = "PosX_cuerpo";
	private static final String ATR_POS_Y_CUERPO = "PosY_cuerpo";

	/**
	 * Element of document templates holding the single line height and the cell print format.
	 */
	private static final String TAG_PROPIEDADES_LINEA = "propieades_lineas";
	private static final String ATR_ALTO_LINEA = "alto_linea";

	private static final String TAG_LINEA = "Linea";

	private static final String ATR_MASCARA_FECHA = "mascara_fecha";
	private static final String ATR_MASCARA_STRING = "mascara_string";
	private static final String ATR_ANGULO_STRING = "angulo_string";
	private static final String ATR_MASCARA_NUMERO = "mascara_numero";
	private static final String ATR_FORMATO_IMPRESION_CELDAS = "formato_impresion_celdas";
	/**
	 * Print-zone attribute; its text is compared with the three zone values below to set the
	 * field's TipoRepeticion.
	 */
	private static final String ATR_ZONA_IMPRESION = "zona_impresion";

	// ALTO, ANCHO Y POSICIONES DEL CAMPO DE DETALLE
	private static final String ATR_ALTO_TEXTO_DETALLE = "alto_texto_detalle";
	private static final String ATR_ANCHO_TEXTO_DETALLE = "ancho_texto_detalle";
	private static final String ATR_POSICION_X_TEXTO_DETALLE = "posicion_x_texto_detalle";
	private static final String ATR_POSICION_Y_TEXTO_DETALLE = "posicion_y_texto_detalle";
	// IDENTIFICADOR DE CONDICION
	private static final String TAG_CONDICION = "condicion";
	/**
	 * Attribute names read from each condicion child of a conditioned field; the three type
	 * attributes go through enum valueOf, so they must match a constant name exactly.
	 */
	private static final String CONDICION_RESULTADO = "resultado";
	private static final String CONDICION_TIPO = "tipo";
	private static final String CONDICION_MINIMO = "minimo";
	private static final String CONDICION_MAXIMO = "maximo";
	private static final String CONDICION_TIPO_RESULTADO = "tipoResultado";
	private static final String CONDICION_MASCARA_FECHA = "mascaraFecha";
	private static final String CONDICION_TIPO_VALOR = "tipoValor";

	/**
	 * Ticket-only elements: Ticket gives width and side margins, while Cabecera, Lineas and Pie
	 * give section heights and nest their own Campo nodes.
	 */
	private static final String TAG_TICKET = "Ticket";
	private static final String ATR_MARGEN_DERECHO = "margen_derecho";
	private static final String ATR_MARGEN_IZQUIERDO = "margen_izquierdo";

	private static final String TAG_SECUENCIAS = "Secuencias";

	private static final String TAG_CABECERA = "Cabecera";
	private static final String ATR_ALTO_CABECERA = "alto_cabecera";

	private static final String TAG_PIE = "Pie";
	private static final String ATR_ALTO_PIE = "alto_pie";

	private static final String TAG_LINEAS = "Lineas";
	private static final String ATR_FORMATO_IMPRESION_LINEA = "formato_impresion_lineas";

	private static final String ATR_MASCARA_PAGINA = "mascara_pag";
	private static final String ATR_ALINEACION = "alineacion";

	// Valores formato de pagina
	private static final String VAL_B5_ANTIGUO = "B5 (JIS)";

	// Valores formatoImpresionCelda
	private static final String VAL_TEXTO_COMPLETO = "Imprimir el texto completo";
	/**
	 * Cell print texts mapped to TipoAjuste Completo, Ajustar and Dividir; any other text leaves
	 * the current fit mode unchanged.
	 */
	private static final String VAL_CORTAR_LINEA = "Imprimir linea de texto cortada";
	private static final String VAL_DIVIDIR_TEXTO = "Imprimir diviviendo texto en lineas";

	// Valores Orientacion
	private static final String VAL_HORIZONTAL = "Horizontal";

	// Valores tipoCampo
	private static final String VAL_TEXTO = "Texto";
	/**
	 * tipoCampo texts recognised for template versions 2 to 4; Texto, Fecha and Numero become data
	 * kinds only when the field value is a data reference.
	 */
	private static final String VAL_IMAGEN = "Imagen";
	private static final String VAL_FECHA = "Fecha";
	private static final String VAL_NUMERO = "Numero";
	private static final String VAL_DIBUJO_CUADRADO = "Dibujo de un cuadrado";
	private static final String VAL_CODIGO_BARRAS = "Codigo barras";
	private static final String VAL_IMAGEN_DE_DETALLE = "Imagen de detalle";
	private static final String VAL_NUMERO_BI_FUENTE = "Numero con dos fuentes";
	private static final String VAL_NUMERO_PAGINA_V0 = "N\ufffd pagina";

	// Valores ZonaImpresion
	private static final String VAL_PRIMERA_PAG = "Imprimir solo en primera p\ufffdgina";
	/**
	 * Zone texts are compared exactly with zona_impresion, with no trimming or case folding.
	 */
	private static final String VAL_TODAS_PAG = "Imprimir en todas las p\ufffdginas";
	private static final String VAL_ULTIMA_PAG = "Imprimir solo en ultima p\ufffdgina";

	// Valores apaisado
	private static final String VAL_TRUE = "true";

	/**
	 * Counter for page, section and field ids, always used as ++id; each translation resets it to
	 * 1, so the first page gets 2 and later pages, sections and fields follow in creation order.
	 */
	private static Integer id = null;
	/**
	 * Fit mode given to text and data fields when they are created; it is set during the settings
	 * pass, which is why settings are read before any field is built.
	 */
	private static TipoAjuste ajusteTexto = null;
	/**
	 * Template file name without a trailing ".xml", used as the Documento name and handed to
	 * calculated fields; it stays null for templates loaded by LectorDOMPlantillas.
	 */
	private static String nombreDocumento = null;

	/**
	 * Values that mark a field as data even though they contain no "${"; the match is against the
	 * whole value, not a substring.
	 */
	private static HashSet<String> camposServidor = null;

	static {
		// Filled once when the class loads and only read afterwards.
		camposServidor = new HashSet<String>();
		camposServidor.add("@{nPag}");
		camposServidor.add("@{totPag}");
		camposServidor.add("@{fechaImpresion}");
	}

	/**
	 * Entry point for template translation. It resets the shared state, loads the XML, and either
	 * loads a newer-format template directly or translates a legacy one by type, calling organizar
	 * on translated documents only. When a destination is given, the Documento is also written
	 * there through LectorDOMPlantillas. A missing or null source is reported to ConectorInformes
	 * and the log and yields null; failures creating the destination are logged, but the built
	 * Documento is still returned.
	 */
	public static Documento traducirPlantilla(File origen, File destino, TipoDocumento tipo) {
		LogDatisa.getLoggerAplicacion().debug(
				"---> TraductorDePlantillas::traducirPlantilla " + "origen: " + origen + "\n" + "destino: " + destino + "\n" + "tipo: " + tipo.name());
		// Records the requested type in a static field of FuncionesGraficas before any translation
		// step runs.
		FuncionesGraficas.td = tipo;

		// Resets the shared state so nothing from a previous template carries over into this one.
		id = 1;
		ajusteTexto = TipoAjuste.Ajustar;
		nombreDocumento = null;

		Documento documento = null;

		if (origen != null) {
			if (origen.exists() && origen.isFile()) {
				Node plantilla = FuncionesXML.cargarFicheroXML(origen);
				boolean documentoNuevo = false;

				// A template counts as newer format when its root is Configuracion and any direct
				// child is named "informe": a root holding pagina and informe children goes to
				// LectorDOMPlantillas, while one holding pagina and Campo is translated here.
				if (plantilla != null && plantilla.getNodeName().equals(TAG_CONFIGURACION)) {
					for (int i = 0; i < plantilla.getChildNodes().getLength(); i++) {
						if (plantilla.getChildNodes().item(i).getNodeName().equals("informe")) {
							documentoNuevo = true;
							break;
						}
					}
				}

				if (plantilla != null && documentoNuevo) {
					documento = LectorDOMPlantillas.cargarPlantilla(origen.getAbsolutePath());
				} else {
					// Only the legacy path sets the name; the suffix check ignores case, so
					// "Factura.XML" becomes "Factura" by cutting the last four characters.
					nombreDocumento = origen.getName();
					if (nombreDocumento.toLowerCase().endsWith(".xml"))
						nombreDocumento = nombreDocumento.substring(0, nombreDocumento.length() - ".xml".length());
					if (plantilla != null) {
						// Types without a case, such as Informe, fall into default, are logged as
						// unrecognised and leave documento null.
						switch (tipo) {
							case Documento:
								documento = traducirDocumento(plantilla);
								break;
							case Etiqueta:
								documento = traducirEtiqueta(plantilla);
								break;
							case Ticket:
								documento = traducirTicket(plantilla);
								break;
	
							default:
								ConectorInformes.sendLog("Plantilla no reconocida");
								LogDatisa.getLoggerAplicacion().error("Plantilla no reconocida");
								break;
						}
						if(documento!= null){
							// organizar runs only on translated documents; those from
							// LectorDOMPlantillas are returned as loaded.
							documento.organizar();
						}

					}
				}
				// The destination may be a missing path, an existing file or a directory; each
				// branch sets destinoFinal only once the file has been created.
				if (documento != null && destino != null) {
					File destinoFinal = null;
					if (!destino.exists()) {
						try {
							destino.createNewFile();
							destinoFinal = destino;
						} catch (IOException e) {
							ConectorInformes.sendLog("Excepcion al crear el fichero de destino: " + destino.getAbsolutePath());
							LogDatisa.getLoggerAplicacion().error("Excepcion al crear el fichero de destino: " , e);
						}
					} else if (destino.isFile()) {
						try {
							// An existing file is deleted and recreated empty before the document
							// is written to it.
							destino.delete();
							destino.createNewFile();
							destinoFinal = destino;
						} catch (IOException e) {
							ConectorInformes.sendLog("Excepcion al crear el fichero de destino: " + destino.getAbsolutePath());
							LogDatisa.getLoggerAplicacion().error("Excepcion al crear el fichero de destino: " , e);
						}
					} else if (destino.isDirectory()) {
						try {
							int contador = 0;
							// Chooses the first free name built from the full source name: for
							// source "plantilla.xml" it tries "plantilla.xml_translated_0.xml",
							// then "_1", and so on, since contador is incremented after each
							// attempt.
							do {
								destinoFinal = new File(destino.getAbsolutePath() + File.separator + origen.getName() + "_translated_" + contador++
										+ ".xml");
							} while (destinoFinal.exists());

							destinoFinal.createNewFile();
						} catch (IOException e) {
							ConectorInformes.sendLog("Excepcion al crear el fichero de destino: " + destino.getAbsolutePath());
							LogDatisa.getLoggerAplicacion().error("Excepcion al crear el fichero de destino: " , e);
						}
					}
					// When creating the destination failed, destinoFinal stays null and nothing is
					// written, but the Documento is still returned to the caller.
					if (destinoFinal != null) {
						LectorDOMPlantillas.generarDocumento(documento, destinoFinal);
					}
				}
			} else {
				ConectorInformes.sendLog("El archivo de plantilla no existe: " + origen.getAbsolutePath());
				LogDatisa.getLoggerAplicacion().error("El archivo de plantilla no existe: " + origen.getAbsolutePath());
			}
		} else {
			ConectorInformes.sendLog("Archivo de plantilla nulo");
			LogDatisa.getLoggerAplicacion().error("Archivo de plantilla nulo");
		}
		return documento;
	}

	/**
	 * Translates a document template in two passes over the root's children. The first pass reads
	 * pagina and propiedades_lineas into local settings and collects the body names used by Linea
	 * nodes. The second pass builds pages and sections from those settings and routes each Campo,
	 * campo_reverso and Linea into them. Returns null when the root is not Configuracion or no
	 * page configuration survived the first pass.
	 */
	private static Documento traducirDocumento(Node raiz) {
		TipoDocumento tipoDocumento = TipoDocumento.Documento;
		Documento documento = null;

		boolean reversoActivo = false;
		if (raiz != null && raiz.getNodeName().equals(TAG_CONFIGURACION)) {
			int version = 0;
			if (raiz.getAttributes().getNamedItem(ATR_VERSION) != null) {
				// Templates without a version attribute are treated as version 0; a non-numeric
				// value throws NumberFormatException, which is not caught in this method.
				version = Integer.valueOf(raiz.getAttributes().getNamedItem(ATR_VERSION).getNodeValue());
			}
			ConfiguracionPagina configuracion = null;
			boolean apaisado = false;
			boolean variasPaginas = false;
			boolean reversoUltimaPag = false;

			// Body rectangle and line height default to 0 when the pagina or propiedades_lineas
			// attributes are absent.
			Double posicionXCuerpo = new Double(0);
			Double posicionYCuerpo = new Double(0);

			Double altoCuerpo = new Double(0);
			Double anchoCuerpo = new Double(0);
			Double altoLineaSimple = new Double(0);
			ajusteTexto = TipoAjuste.Ajustar;
			// Body names mapped to sections; the first pass stores keys with null values, and the
			// build phase replaces each null with the created Seccion.
			HashMap<String, Seccion> cuerpos = new HashMap<String, Seccion>();

			for (int i = 0; i < raiz.getChildNodes().getLength(); i++) {
				Node nodo = raiz.getChildNodes().item(i);

				if (nodo.getNodeName().equals(TAG_PAGINA)) {
					// Configuracion de la pagina
					try {
						TipoFormato tipo = null;
						// The legacy B5 text is mapped directly; any other text is looked up
						// through TipoFormato.getFormato.
						if (nodo.getAttributes().getNamedItem(ATR_FORMATO) != null) {
							String valor = nodo.getAttributes().getNamedItem(ATR_FORMATO).getNodeValue();
							if (valor.equals(VAL_B5_ANTIGUO))
								tipo = TipoFormato.B5;
							else
								tipo = TipoFormato.getFormato(valor);
						}
						// These A4 sizes are kept only when the format is unknown and no ancho or
						// alto attribute is present.
						Double ancho = new Double(210);
						Double alto = new Double(297);

						// Only the exact text "Horizontal" switches to landscape; the flag is
						// passed negated to getDimensionesHoja below and stored on the Documento.
						if (nodo.getAttributes().getNamedItem(ATR_ORIENTACION) != null) {
							if (nodo.getAttributes().getNamedItem(ATR_ORIENTACION).getNodeValue().equals(VAL_HORIZONTAL))
								apaisado = true;

						}
						if (nodo.getAttributes().getNamedItem(ATR_VARIAS_PAGINAS) != null) {
							// Boolean.valueOf returns true only for "true" in any letter case; any
							// other text gives false.
							variasPaginas = Boolean.valueOf(nodo.getAttributes().getNamedItem(ATR_VARIAS_PAGINAS).getNodeValue());
						}

						if (nodo.getAttributes().getNamedItem(ATR_REVERSO_ULTIMA_PAG) != null) {
							reversoUltimaPag = Boolean.valueOf(nodo.getAttributes().getNamedItem(ATR_REVERSO_ULTIMA_PAG).getNodeValue());
						}
						// With no recognised format the type falls back to A4 while the size comes
						// from the attributes scaled by 10, so ancho "21" becomes 210.
						if (tipo == null) {
							tipo = TipoFormato.A4;
							if (nodo.getAttributes().getNamedItem(ATR_ANCHO) != null) {
								ancho = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ANCHO).getNodeValue());
							}
							if (nodo.getAttributes().getNamedItem(ATR_ALTO) != null) {
								alto = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO).getNodeValue());
							}
						} else {
							// With a recognised format the sheet size comes from
							// FuncionesGraficas, and any ancho or alto attributes are ignored.
							ancho = FuncionesGraficas.getDimensionesHoja(tipo, !apaisado).getWidth();
							alto = FuncionesGraficas.getDimensionesHoja(tipo, !apaisado).getHeight();
						}

						configuracion = new ConfiguracionPagina(tipo, ancho, alto);
						Double superior = new Double(0);
						Double inferior = new Double(0);
						Double derecho = new Double(0);
						Double izquierdo = new Double(0);

						// Each margin is multiplied by 10, so "1.5" becomes 15; missing margins
						// stay 0.
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_SUPERIOR) != null) {
							superior = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_SUPERIOR).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_INFERIOR) != null) {
							inferior = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_INFERIOR).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_DERECHO_PAG) != null) {
							derecho = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_DERECHO_PAG).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_IZQUIERDO_PAG) != null) {
							izquierdo = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_IZQUIERDO_PAG).getNodeValue());
						}
						
						configuracion.setMargenes(superior, inferior, derecho, izquierdo);
						
						// The body rectangle is read here but only used after the loop, when the
						// header, body and pie sections are laid out around it.
						if (nodo.getAttributes().getNamedItem(ATR_POS_X_CUERPO) != null) {
							posicionXCuerpo = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_POS_X_CUERPO).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_POS_Y_CUERPO) != null) {
							posicionYCuerpo = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_POS_Y_CUERPO).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_ALTO_CUERPO) != null) {
							altoCuerpo = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_CUERPO).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_ANCHO_CUERPO) != null) {
							anchoCuerpo = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ANCHO_CUERPO).getNodeValue());
						}
						
						// When true, a reverse page with its own section is built and
						// campo_reverso nodes are translated into it.
						if (nodo.getAttributes().getNamedItem(ATR_REVERSO) != null) {
							reversoActivo = Boolean.valueOf(nodo.getAttributes().getNamedItem(ATR_REVERSO).getNodeValue());
						}
						
					} catch (Exception e) {
						// Any parse failure in this node discards the page configuration; the
						// document is then not built unless a later pagina node parses.
						ConectorInformes.sendLog("Excepcion al cargar configuracion de pagina: " + e.getMessage());
						configuracion = null;
					}
				} else if (nodo.getNodeName().equals(TAG_PROPIEDADES_LINEA)) {
					try {

						if (nodo.getAttributes().getNamedItem(ATR_ALTO_LINEA) != null) {
							// Line height is scaled like the other sizes and becomes the height of
							// every body section.
							altoLineaSimple = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_LINEA).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_FORMATO_IMPRESION_CELDAS) != null) {
							String valor = nodo.getAttributes().getNamedItem(ATR_FORMATO_IMPRESION_CELDAS).getNodeValue();
							// Unknown texts keep the fit mode already set, which this method
							// starts at Ajustar.
							if (valor.equals(VAL_TEXTO_COMPLETO))
								ajusteTexto = TipoAjuste.Completo;
							else if (valor.equals(VAL_CORTAR_LINEA))
								ajusteTexto = TipoAjuste.Ajustar;
							else if (valor.equals(VAL_DIVIDIR_TEXTO))
								ajusteTexto = TipoAjuste.Dividir;
						}
					} catch (Exception e) {
						ConectorInformes.sendLog("Excepcion al cargar configuracion de linea: " + e.getMessage());
						// A failure here also clears configuracion, so a bad line setting prevents
						// the document from being built unless a pagina node follows.
						configuracion = null;
					}
				} else if (nodo.getNodeName().equals(TAG_LINEA)) {
					// Collects each distinct non-empty tipoCuerpo; an empty value does not create
					// a body name.
					if (nodo.getAttributes().getNamedItem(ATR_TIPO_CUERPO) != null) {
						String tipoCuerpo = nodo.getAttributes().getNamedItem(ATR_TIPO_CUERPO).getNodeValue();
						if (!tipoCuerpo.equals("") && !cuerpos.containsKey(tipoCuerpo)) {
							cuerpos.put(tipoCuerpo, null);
						}
					}
				}
			}
			if (configuracion != null) {

				// Restarts the counter so the main page gets id 2.
				id = 1;

				documento = new Documento(nombreDocumento, tipoDocumento, configuracion, TipoDimension.MILIMETROS);
				documento.setApaisado(apaisado);
				documento.setVariasPaginas(variasPaginas);
				documento.setReversoUltimaPag(reversoUltimaPag); 

				Pagina paginaPrincipal = new Pagina(documento, ++id, "Principal");
				documento.addPagina(paginaPrincipal);

				Pagina paginaReverso = null;
				Seccion seccionReverso = null;
				// The reverse page holds a single Cabecera section covering the whole usable area.
				if (reversoActivo) {
					paginaReverso = new Pagina(documento, ++id, "Reverso");
					paginaReverso.setTipo(TipoPagina.Reverso);
					documento.addPagina(paginaReverso);
					
					seccionReverso = new Seccion(paginaReverso, ++id, "fld_cabecera", TipoSeccion.Cabecera, 
							documento.getConfiguracionPagina().getMargenIzquierdo(),
							documento.getConfiguracionPagina().getMargenSuperior(),
							documento.getConfiguracionPagina().getAnchoUtilizable(),
							documento.getConfiguracionPagina().getAltoUtilizable(),
							null);
					
					paginaReverso.addSeccion(seccionReverso);
				}

				// The header runs from the top margin down to the body's top: with a top margin of
				// 10 and a body Y of 80 its height is 70.
				Seccion cabecera = new Seccion(paginaPrincipal, ++id, "fld_cabecera", TipoSeccion.Cabecera, documento.getConfiguracionPagina()
						.getMargenIzquierdo(), documento.getConfiguracionPagina().getMargenSuperior(),
						documento.getConfiguracionPagina().getAnchoUtilizable(), posicionYCuerpo - documento.getConfiguracionPagina().getMargenSuperior(),
						null);
				cabecera.setFlotante(false);
				paginaPrincipal.addSeccion(cabecera);

				// Without named bodies one default fld_cuerpo section is made; otherwise there is
				// one section per collected name, all sharing the same rectangle and created in
				// HashMap order rather than template order.
				if (cuerpos.isEmpty()) {
					Seccion cuerpo = new Seccion(paginaPrincipal, ++id, "fld_cuerpo", TipoSeccion.Cuerpo, posicionXCuerpo, posicionYCuerpo, anchoCuerpo,
							altoLineaSimple, null);
					paginaPrincipal.addSeccion(cuerpo);
					cuerpos.put("fld_cuerpo", cuerpo);
				} else {
					Iterator<String> iterador = cuerpos.keySet().iterator();
					while (iterador.hasNext()) {
						String nombre = iterador.next();
						Seccion cuerpo = new Seccion(paginaPrincipal, ++id, nombre, TipoSeccion.Cuerpo, posicionXCuerpo, posicionYCuerpo, anchoCuerpo, altoLineaSimple,
								nombre);
						paginaPrincipal.addSeccion(cuerpo);
						// Replacing the value of an existing key is not a structural change, so
						// the keySet iterator remains valid.
						cuerpos.put(nombre, cuerpo);
					}
				}

				// The pie starts below the body and fills the rest down to the bottom margin: page
				// height 297, bottom margin 10, body Y 80 and body height 180 give a pie at 260
				// with height 27.
				Seccion pie = new Seccion(paginaPrincipal, ++id, "fld_pie", TipoSeccion.Pie, documento.getConfiguracionPagina().getMargenIzquierdo(),
						posicionYCuerpo + altoCuerpo, documento.getConfiguracionPagina().getAnchoUtilizable(), documento.getConfiguracionPagina().getAlto()
								- documento.getConfiguracionPagina().getMargenInferior() - posicionYCuerpo - altoCuerpo, null);
				pie.setFlotante(false);
				paginaPrincipal.addSeccion(pie);

				// Second pass over the same children: page and line settings are skipped, and
				// fields are built and placed.
				for (int i = 0; i < raiz.getChildNodes().getLength(); i++) {
					Node nodo = raiz.getChildNodes().item(i);

					if (!nodo.getNodeName().equals(TAG_PAGINA) && !nodo.getNodeName().equals(TAG_PROPIEDADES_LINEA)) {
						if (nodo.getNodeName().equals(TAG_CAMPO)) {
							// Field coordinates in the template are relative to the printable
							// area, so the left and top margins are added to them.
							Campo campo = traducirCampo(nodo, version, documento.getConfiguracionPagina().getMargenIzquierdo(), documento.getConfiguracionPagina()
									.getMargenSuperior());
							if (campo != null) {
								// Images are clipped to the printable area and attached to the
								// page rather than a section. With a left margin of 10, an image
								// at X 5 moves to 10; with width 200 on a 210 page with right
								// margin 10 it shrinks to 190.
								if (campo instanceof CampoImagen) {
									CampoImagen campoImagen = (CampoImagen) campo;

									if (campoImagen.getX() < documento.getConfiguracionPagina().getMargenIzquierdo()) {
										campoImagen.setX(documento.getConfiguracionPagina().getMargenIzquierdo());
									}

									if (campoImagen.getY() < documento.getConfiguracionPagina().getMargenSuperior()) {
										campoImagen.setY(documento.getConfiguracionPagina().getMargenSuperior());
									}

									if (campoImagen.getAncho() + campoImagen.getX() > documento.getConfiguracionPagina().getAncho()
											- documento.getConfiguracionPagina().getMargenDerecho()) {
										campoImagen.setAncho(documento.getConfiguracionPagina().getAncho() - documento.getConfiguracionPagina().getMargenDerecho()
												- campoImagen.getX());
									}

									if (campoImagen.getAlto() + campoImagen.getY() > documento.getConfiguracionPagina().getAlto()
											- documento.getConfiguracionPagina().getMargenInferior()) {
										campoImagen.setAlto(documento.getConfiguracionPagina().getAlto() - documento.getConfiguracionPagina().getMargenInferior()
												- campoImagen.getY());
									}

									paginaPrincipal.addCampo(campoImagen);
								} else if (cabecera.getY() <= campo.getY()
										&& (cabecera.getY() + cabecera.getAlto() >= campo.getY() && cabecera.getY() + cabecera.getAlto() >= campo.getY()
												+ campo.getAlto())) {
									// Reached when the field lies fully inside the header band:
									// its top is at or below the header top and its bottom at or
									// above the header bottom.
									cabecera.addCampo(campo);
								} else if (pie.getY() <= campo.getY() && (pie.getY() + pie.getAlto() >= campo.getY() && pie.getY() + pie.getAlto() >= campo.getY()
										+ campo.getAlto())) {
									// Same full-containment test, applied to the pie band.
									pie.addCampo(campo);
								} else if (!(campo instanceof CampoCuadro) && !(campo instanceof CampoLinea)) {
									// Text and data fields that straddle bands are split at the
									// midpoint of the gap between header bottom and pie top. With
									// a header from 10 to 80 and a pie from 260 to 287 the gap is
									// 180, so a field whose Y is up to 170 joins the header, one
									// up to 377 joins the pie, and anything further down is only
									// logged.
									if ((cabecera.getY() + cabecera.getAlto() + (pie.getY() - cabecera.getY() - cabecera.getAlto()) / 2) >= campo.getY()) {
										cabecera.addCampo(campo);
									} else if ((pie.getY() + pie.getAlto() + (pie.getY() - cabecera.getY() - cabecera.getAlto()) / 2) >= campo.getY()) {
										pie.addCampo(campo);
									} else {
										ConectorInformes.sendLog("Campo fuera de rango " + campo.getNombre() + " Y: " + campo.getY() + " Alto: "
												+ campo.getAlto());
									}
								} else {
									// Boxes and lines that do not fit fully in the header or pie
									// are attached to the page itself.
									paginaPrincipal.addCampo(campo);
								}
							}
						} else if(nodo.getNodeName().equals(TAG_CAMPO_REVERSO)) {
							if (reversoActivo) {
								Campo campo = traducirCampo(nodo, version, documento.getConfiguracionPagina().getMargenIzquierdo(), documento.getConfiguracionPagina()
										.getMargenSuperior());
								// Reverse fields are offset by the same margins as front fields.
								seccionReverso.addCampo(campo);
							}
						} else if (nodo.getNodeName().equals(TAG_LINEA)) {
							// Line fields are offset by the body's top-left corner instead of the
							// page margins, and their height follows traducirLinea's version
							// rules.
							Campo campo = traducirLinea(nodo, version, altoLineaSimple, posicionXCuerpo, posicionYCuerpo);

							// Routing order: the body named by tipoCuerpo; otherwise the default
							// fld_cuerpo, which exists only when no names were collected;
							// otherwise, for an empty tipoCuerpo, a body named Linea_Documento;
							// otherwise the field is dropped with a log message.
							if (nodo.getAttributes().getNamedItem(ATR_TIPO_CUERPO) != null && !nodo.getAttributes().getNamedItem(ATR_TIPO_CUERPO).getNodeValue().equals("")
									&& cuerpos.containsKey(nodo.getAttributes().getNamedItem(ATR_TIPO_CUERPO).getNodeValue())) {
								cuerpos.get(nodo.getAttributes().getNamedItem(ATR_TIPO_CUERPO).getNodeValue()).addCampo(campo);
							} else if (cuerpos.containsKey("fld_cuerpo")) {
								cuerpos.get("fld_cuerpo").addCampo(campo);
							} else if (nodo.getAttributes().getNamedItem(ATR_TIPO_CUERPO) != null && nodo.getAttributes().getNamedItem(ATR_TIPO_CUERPO).getNodeValue().equals("")
									&& cuerpos.containsKey("Linea_Documento")) {
								ConectorInformes.sendLog("Se esta imprmiendo un campo de linea con tipoCuerpo=\"\"");
								cuerpos.get("Linea_Documento").addCampo(campo);
							} else {
								ConectorInformes.sendLog("No se encontro seccion cuerpo donde incluir el campo");
							}

						}
					}
				}
			} else {
				ConectorInformes.sendLog("No se encontro una configuracion de pagina para el documento");
			}
		}
		return documento;
	}

	/**
	 * Translates a label template: one pass reads the pagina and etiqueta settings, then every
	 * Campo is placed in a single header section spanning the usable area, whatever its position.
	 * Returns null when the root is not Configuracion or no page configuration was built.
	 */
	private static Documento traducirEtiqueta(Node raiz) {
		TipoDocumento tipoDocumento = TipoDocumento.Etiqueta;
		Documento documento = null;

		if (raiz != null && raiz.getNodeName().equals(TAG_CONFIGURACION)) {
			int version = 0;
			if (raiz.getAttributes().getNamedItem(ATR_VERSION) != null) {
				version = Integer.valueOf(raiz.getAttributes().getNamedItem(ATR_VERSION).getNodeValue());
			}
			ConfiguracionPagina configuracion = null;
			boolean apaisado = false;
			boolean variasPaginas = false;
			boolean reversoUltimaPag = false;
			boolean papelContinuo = false;

			ajusteTexto = TipoAjuste.Ajustar;

			for (int i = 0; i < raiz.getChildNodes().getLength(); i++) {
				Node nodo = raiz.getChildNodes().item(i);

				if (nodo.getNodeName().equals(TAG_PAGINA)) {
					// Configuracion de la pagina
					try {
						// Unlike documents, the format defaults to A4 before the attribute is
						// read.
						TipoFormato tipo = TipoFormato.A4;
						if (nodo.getAttributes().getNamedItem(ATR_FORMATO) != null) {
							String valor = nodo.getAttributes().getNamedItem(ATR_FORMATO).getNodeValue();
							if (valor.equals(VAL_B5_ANTIGUO))
								tipo = TipoFormato.B5;
							else
								tipo = TipoFormato.getFormato(valor);
						}
						Double ancho = new Double(210);
						Double alto = new Double(297);

						// Explicit ancho and alto always override the 210 by 297 default, whatever
						// the format says.
						if (nodo.getAttributes().getNamedItem(ATR_ANCHO) != null) {
							ancho = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ANCHO).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_ALTO) != null) {
							alto = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO).getNodeValue());
						}

						configuracion = new ConfiguracionPagina(tipo, ancho, alto);
						Double superior = new Double(0);
						Double inferior = new Double(0);
						Double derecho = new Double(0);
						Double izquierdo = new Double(0);

						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_SUPERIOR) != null) {
							superior = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_SUPERIOR).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_INFERIOR) != null) {
							inferior = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_INFERIOR).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_DERECHO_PAG) != null) {
							derecho = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_DERECHO_PAG).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_IZQUIERDO_PAG) != null) {
							izquierdo = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_IZQUIERDO_PAG).getNodeValue());
						}
						
						configuracion.setMargenes(superior, inferior, derecho, izquierdo);

						// These flags need the exact lower-case text "true", whereas the document
						// path uses Boolean.valueOf.
						if (nodo.getAttributes().getNamedItem(ATR_MODO_APAISADO) != null) {
							if (nodo.getAttributes().getNamedItem(ATR_MODO_APAISADO).getNodeValue().equals(VAL_TRUE))
								apaisado = true;

						}
						if (nodo.getAttributes().getNamedItem(ATR_VARIAS_PAGINAS) != null) {
							if (nodo.getAttributes().getNamedItem(ATR_VARIAS_PAGINAS).getNodeValue().equals(VAL_TRUE))
								variasPaginas = true;
						}

						if (nodo.getAttributes().getNamedItem(ATR_REVERSO_ULTIMA_PAG) != null) {
							if (nodo.getAttributes().getNamedItem(ATR_REVERSO_ULTIMA_PAG).getNodeValue().equals(VAL_TRUE))
								reversoUltimaPag = true;
						}
						
						if (nodo.getAttributes().getNamedItem(ATR_PAPEL_CONTINUO) != null) {
							if (nodo.getAttributes().getNamedItem(ATR_PAPEL_CONTINUO).getNodeValue().equals(VAL_TRUE))
								papelContinuo = true;
						}
					} catch (Exception e) {
						ConectorInformes.sendLog("Excepcion al cargar configuracion de pagina: " + e.getMessage());
						configuracion = null;
					}
				} else if (nodo.getNodeName().equals(TAG_ETIQUETA)) {
					try {
						// Relies on pagina coming first: otherwise configuracion is null, the
						// exception is caught below, and the row, column and gap settings are
						// lost.
						if (nodo.getAttributes().getNamedItem(ATR_FILAS) != null) {
							configuracion.setFilas(Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_FILAS).getNodeValue()));
						}
						if (nodo.getAttributes().getNamedItem(ATR_COLUMNAS) != null) {
							configuracion.setColumnas(Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_COLUMNAS).getNodeValue()));
						}
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_HORIZONTAL) != null) {
							// Gaps between labels are scaled by 10 like every other length.
							configuracion
									.setMargenHorizontal(10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_HORIZONTAL).getNodeValue()));
						}
						if (nodo.getAttributes().getNamedItem(ATR_MARGEN_VERTICAL) != null) {
							configuracion.setMargenVertical(10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_VERTICAL).getNodeValue()));
						}

						if (nodo.getAttributes().getNamedItem(ATR_FORMATO_IMPRESION_CELDAS) != null) {
							String valor = nodo.getAttributes().getNamedItem(ATR_FORMATO_IMPRESION_CELDAS).getNodeValue();
							if (valor.equals(VAL_TEXTO_COMPLETO))
								ajusteTexto = TipoAjuste.Completo;
							else if (valor.equals(VAL_CORTAR_LINEA))
								ajusteTexto = TipoAjuste.Ajustar;
							else if (valor.equals(VAL_DIVIDIR_TEXTO))
								ajusteTexto = TipoAjuste.Dividir;
						}
					} catch (Exception e) {
						ConectorInformes.sendLog("Excepcion al cargar configuracion de linea: " + e.getMessage());
						configuracion = null;
					}
				}
			}

			if (configuracion != null) {
				// Restarts the counter so the main page gets id 2 and the single section id 3.
				id = 1;

				documento = new Documento(nombreDocumento, tipoDocumento, configuracion, TipoDimension.MILIMETROS);
				documento.setApaisado(apaisado);
				documento.setPapelContuno(papelContinuo);
				documento.setVariasPaginas(variasPaginas);
				documento.setReversoUltimaPag(reversoUltimaPag);

				Pagina paginaPrincipal = new Pagina(documento, ++id, "Principal");
				documento.addPagina(paginaPrincipal);

				// One header section spans the whole usable area, so every label field goes into
				// it without any band test.
				Seccion cabecera = new Seccion(paginaPrincipal, ++id, "fld_cabecera", TipoSeccion.Cabecera, documento.getConfiguracionPagina()
						.getMargenIzquierdo(), documento.getConfiguracionPagina().getMargenSuperior(),
						documento.getConfiguracionPagina().getAnchoUtilizable(), documento.getConfiguracionPagina().getAltoUtilizable(), null);
				cabecera.setFlotante(false);
				paginaPrincipal.addSeccion(cabecera);

				for (int i = 0; i < raiz.getChildNodes().getLength(); i++) {
					Node nodo = raiz.getChildNodes().item(i);

					// Skips the settings nodes; only direct Campo children are translated, offset
					// by the page margins.
					if (!nodo.getNodeName().equals(TAG_PAGINA) && !nodo.getNodeName().equals(TAG_ETIQUETA)) {
						if (nodo.getNodeName().equals(TAG_CAMPO)) {
							Campo campo = traducirCampo(nodo, version, documento.getConfiguracionPagina().getMargenIzquierdo(), documento.getConfiguracionPagina()
									.getMargenSuperior());
							if (campo != null) {
								cabecera.addCampo(campo);
							}
						}
					}
				}

			} else {
				ConectorInformes.sendLog("No se encontro una configuracion de pagina para el documento");
			}
		}
		return documento;
	}

	/**
	 * Translates a ticket template. Page width and side margins come from Ticket, the page height
	 * is the sum of the Cabecera, Lineas and Pie heights, and those three sections are stacked
	 * from the top margin down. Unlike the other two translators it builds a Documento whenever
	 * the root is Configuracion, even if no settings nodes are present. Fields are read from
	 * inside each section node, with Y offset by that section's top.
	 */
	private static Documento traducirTicket(Node raiz) {
		TipoDocumento tipoDocumento = TipoDocumento.Ticket;
		Documento documento = null;

		if (raiz != null && raiz.getNodeName().equals(TAG_CONFIGURACION)) {
			int version = 0;
			if (raiz.getAttributes().getNamedItem(ATR_VERSION) != null) {
				version = Integer.valueOf(raiz.getAttributes().getNamedItem(ATR_VERSION).getNodeValue());
			}
			ConfiguracionPagina configuracion = null;
			boolean apaisado = false;
			boolean variasPaginas = false;
			boolean reversoUltimaPag = false;

			ajusteTexto = TipoAjuste.Ajustar;
			// Heights, width and margins stay 0 when their nodes or attributes are missing.
			double altoCabecera = 0;
			double altoLinea = 0;
			double altoPie = 0;

			double ancho = 0;
			double margenDerecho = 0;
			double margenIzquierdo = 0;

			for (int i = 0; i < raiz.getChildNodes().getLength(); i++) {
				Node nodo = raiz.getChildNodes().item(i);

				if (nodo.getNodeName().equals(TAG_TICKET)) {
					if (nodo.getAttributes().getNamedItem(ATR_ANCHO) != null) {
						ancho = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ANCHO).getNodeValue());
					}
					if (nodo.getAttributes().getNamedItem(ATR_MARGEN_DERECHO) != null) {
						margenDerecho = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_DERECHO).getNodeValue());
					}
					if (nodo.getAttributes().getNamedItem(ATR_MARGEN_IZQUIERDO) != null) {
						margenIzquierdo = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_MARGEN_IZQUIERDO).getNodeValue());
					}
				} else if (nodo.getNodeName().equals(TAG_SECUENCIAS)) {
					// Las secuencias no se traducen
				} else if (nodo.getNodeName().equals(TAG_CABECERA)) {
					if (nodo.getAttributes().getNamedItem(ATR_ALTO_CABECERA) != null) {
						altoCabecera = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_CABECERA).getNodeValue());
					}
				} else if (nodo.getNodeName().equals(TAG_LINEAS)) {
					if (nodo.getAttributes().getNamedItem(ATR_ALTO_LINEA) != null) {
						altoLinea = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_LINEA).getNodeValue());
					}
					if (nodo.getAttributes().getNamedItem(ATR_FORMATO_IMPRESION_LINEA) != null) {
						String valor = nodo.getAttributes().getNamedItem(ATR_FORMATO_IMPRESION_LINEA).getNodeValue();
						// Same fit-mode mapping as documents, here read from
						// formato_impresion_lineas on Lineas.
						if (valor.equals(VAL_TEXTO_COMPLETO))
							ajusteTexto = TipoAjuste.Completo;
						else if (valor.equals(VAL_CORTAR_LINEA))
							ajusteTexto = TipoAjuste.Ajustar;
						else if (valor.equals(VAL_DIVIDIR_TEXTO))
							ajusteTexto = TipoAjuste.Dividir;
					}
				} else if (nodo.getNodeName().equals(TAG_PIE)) {
					if (nodo.getAttributes().getNamedItem(ATR_ALTO_PIE) != null) {
						altoPie = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_PIE).getNodeValue());
					}
				}
			}

			// The page height is the stacked section heights: a header of 4, a line of 0.5 and a
			// pie of 3 become 40 + 5 + 30 = 75.
			configuracion = new ConfiguracionPagina(TipoFormato.PERSONALIZADO_MM, ancho, altoCabecera + altoLinea + altoPie);
			// Only the side margins are set here; top and bottom are not.
			configuracion.setMargenDerecho(margenDerecho);
			configuracion.setMargenIzquierdo(margenIzquierdo);

			id = 1;

			documento = new Documento(nombreDocumento, tipoDocumento, configuracion, TipoDimension.MILIMETROS);
			documento.setApaisado(apaisado);
			documento.setVariasPaginas(variasPaginas);
			documento.setReversoUltimaPag(reversoUltimaPag);

			Pagina paginaPrincipal = new Pagina(documento, ++id, "Principal");
			documento.addPagina(paginaPrincipal);

			Seccion cabecera = new Seccion(paginaPrincipal, ++id, "fld_cabecera", TipoSeccion.Cabecera, documento.getConfiguracionPagina()
					.getMargenIzquierdo(), documento.getConfiguracionPagina().getMargenSuperior(),
					documento.getConfiguracionPagina().getAnchoUtilizable(), altoCabecera, null);
			cabecera.setFlotante(false);

			// Comprueba secciones en el informe
			String nombreCuerpo = "fld_cuerpo";
			// When exactly one body section is reported, the ticket body takes that name;
			// otherwise it is fld_cuerpo.
			if (GeneradorDeInformes.getCamposDisponibles().getSeccionesCuerpo().size() == 1) {
				nombreCuerpo = GeneradorDeInformes.getCamposDisponibles().getSeccionesCuerpo().get(0);
			}

			// The body starts right below the header and is one line high.
			Seccion cuerpo = new Seccion(paginaPrincipal, ++id, nombreCuerpo, TipoSeccion.Cuerpo, documento.getConfiguracionPagina().getMargenIzquierdo(),
					documento.getConfiguracionPagina().getMargenSuperior() + altoCabecera, documento.getConfiguracionPagina().getAnchoUtilizable(), altoLinea,
					nombreCuerpo);

			// The pie starts below the body, at the top margin plus header height plus line
			// height.
			Seccion pie = new Seccion(paginaPrincipal, ++id, "fld_pie", TipoSeccion.Pie, documento.getConfiguracionPagina().getMargenIzquierdo(), documento
					.getConfiguracionPagina().getMargenSuperior()
					+ altoCabecera + altoLinea, documento.getConfiguracionPagina().getAnchoUtilizable(), altoPie, null);

			// Sections are added only after all three exist, in header, body, pie order.
			paginaPrincipal.addSeccion(cabecera);
			paginaPrincipal.addSeccion(cuerpo);
			paginaPrincipal.addSeccion(pie);

			for (int i = 0; i < raiz.getChildNodes().getLength(); i++) {
				Node nodo = raiz.getChildNodes().item(i);

				// Settings nodes are skipped here; each section node's own Campo children are
				// translated.
				if (!nodo.getNodeName().equals(TAG_TICKET) && !nodo.getNodeName().equals(TAG_SECUENCIAS)) {
					if (nodo.getNodeName().equals(TAG_CABECERA)) {
						for (int j = 0; j < nodo.getChildNodes().getLength(); j++) {
							Node nodoCampo = nodo.getChildNodes().item(j);
							if (nodoCampo.getNodeName().equals(TAG_CAMPO)) {
								// Header fields use the header's Y as their vertical origin, so
								// template Y values are relative to the section: a posicionY of
								// 1.2 lands 12 below the header's top.
								Campo campo = traducirCampo(nodoCampo, version, documento.getConfiguracionPagina().getMargenIzquierdo(), cabecera.getY());
								if (campo != null) {
									cabecera.addCampo(campo);
								}
							}
						}
					} else if (nodo.getNodeName().equals(TAG_LINEAS)) {
						for (int j = 0; j < nodo.getChildNodes().getLength(); j++) {
							Node nodoCampo = nodo.getChildNodes().item(j);
							if (nodoCampo.getNodeName().equals(TAG_CAMPO)) {
								// Body fields are offset by the body's Y, which is the header's Y
								// plus the header height.
								Campo campo = traducirCampo(nodoCampo, version, documento.getConfiguracionPagina().getMargenIzquierdo(), cuerpo.getY());
								if (campo != null) {
									cuerpo.addCampo(campo);
								}
							}
						}
					} else if (nodo.getNodeName().equals(TAG_PIE)) {
						for (int j = 0; j < nodo.getChildNodes().getLength(); j++) {
							Node nodoCampo = nodo.getChildNodes().item(j);
							if (nodoCampo.getNodeName().equals(TAG_CAMPO)) {
								Campo campo = traducirCampo(nodoCampo, version, documento.getConfiguracionPagina().getMargenIzquierdo(), pie.getY());
								if (campo != null) {
									pie.addCampo(campo);
								}
							}
						}
					}
				}
			}
		}
		return documento;
	}

	/**
	 * Builds a field from a Campo node. The height is read here, required and scaled by 10, then
	 * traducirCampoComun builds the field. Afterwards masks, angles and print zone are applied
	 * from the node attributes for every version, whereas traducirCampoComun itself reads masks
	 * and angles only for version 4. Returns null when the common step failed.
	 */
	private static Campo traducirCampo(Node nodo, int version, Double posicionX, Double posicionY) {

		// There is no default: a missing or non-numeric alto throws from this method.
		Double alto = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_CAMPO).getNodeValue());

		Campo campo = traducirCampoComun(nodo, version, alto, posicionX, posicionY);

		if (campo != null) {

			// String fields and both QR kinds take mascara_string.
			if (campo instanceof CampoDatoString && nodo.getAttributes().getNamedItem(ATR_MASCARA_STRING) != null && campo instanceof CampoDato)
				((CampoDato) campo).setMascara(nodo.getAttributes().getNamedItem(ATR_MASCARA_STRING).getNodeValue());

			if (campo instanceof CampoDatoQR && nodo.getAttributes().getNamedItem(ATR_MASCARA_STRING) != null && campo instanceof CampoDato)
				((CampoDato) campo).setMascara(nodo.getAttributes().getNamedItem(ATR_MASCARA_STRING).getNodeValue());

			if (campo instanceof CampoDatoQRVerifactu && nodo.getAttributes().getNamedItem(ATR_MASCARA_STRING) != null && campo instanceof CampoDato)
				((CampoDato) campo).setMascara(nodo.getAttributes().getNamedItem(ATR_MASCARA_STRING).getNodeValue());

			// Each field kind with an angle setter takes angulo_string.
			if (campo instanceof CampoCodigoBarras && nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING) != null)
				((CampoCodigoBarras) campo).setAngulo(nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING).getNodeValue());

			if (campo instanceof CampoFormula && nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING) != null)
				((CampoFormula) campo).setAngulo(nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING).getNodeValue());

			if (campo instanceof CampoImagen && nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING) != null)
				((CampoImagen) campo).setAngulo(nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING).getNodeValue());

			if (campo instanceof CampoDato && nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING) != null)
				((CampoDato) campo).setAngulo(nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING).getNodeValue());
			if (campo instanceof CampoTexto && nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING) != null)
				((CampoTexto) campo).setAngulo(nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING).getNodeValue());

			// Date fields take mascara_fecha and any other CampoDato takes mascara_numero; because
			// this runs after the mascara_string lines, a string field carrying both ends with the
			// number mask.
			if (campo instanceof CampoDatoFecha) {
				if (nodo.getAttributes().getNamedItem(ATR_MASCARA_FECHA) != null && campo instanceof CampoDato)
					((CampoDato) campo).setMascara(nodo.getAttributes().getNamedItem(ATR_MASCARA_FECHA).getNodeValue());
			} else if (nodo.getAttributes().getNamedItem(ATR_MASCARA_NUMERO) != null && campo instanceof CampoDato)
				((CampoDato) campo).setMascara(nodo.getAttributes().getNamedItem(ATR_MASCARA_NUMERO).getNodeValue());

			// Unrecognised zone texts leave the field's repetition unchanged.
			if (nodo.getAttributes().getNamedItem(ATR_ZONA_IMPRESION) != null) {
				String valor = nodo.getAttributes().getNamedItem(ATR_ZONA_IMPRESION).getNodeValue();
				if (valor.equals(VAL_PRIMERA_PAG))
					campo.setTipoRepeticion(TipoRepeticion.Primera);
				else if (valor.equals(VAL_ULTIMA_PAG))
					campo.setTipoRepeticion(TipoRepeticion.Ultima);
				else if (valor.equals(VAL_TODAS_PAG))
					campo.setTipoRepeticion(TipoRepeticion.Todas);

			}

		}

		return campo;
	}

	/**
	 * Builds a line field whose height depends on the template version: versions 0 to 2 use the
	 * raw alto value, replacing 0 with the already scaled line height, and versions 3 and 4 scale
	 * alto by 10. Any other version, or a missing alto, gives height 0. For example alto "4" gives
	 * 4 in version 2 and 40 in version 3, and alto "0" in version 1 with a line height of 5 gives
	 * 5.
	 */
	private static Campo traducirLinea(Node nodo, int version, Double altoLinea, Double posicionX, Double posicionY) {

		Double alto = new Double(0);

		// En las versiones 0 a 2 el alto no se escala y, si es 0, se usa el alto global de linea
		if (version == 0 || version == 1 || version == 2) {
			// A non-numeric alto is swallowed by the catch below and the height stays 0.
			if (nodo.getAttributes().getNamedItem(ATR_ALTO_CAMPO) != null) {
				try {
					alto = Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_CAMPO).getNodeValue());
					if (alto == 0) {
						alto = altoLinea;
					}
				} catch (NumberFormatException e) {

				}
			}
		} else if (version == 3 || version == 4) {
			if (nodo.getAttributes().getNamedItem(ATR_ALTO_CAMPO) != null) {
				alto = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_CAMPO).getNodeValue());
			}
		}

		Campo campo = traducirCampoComun(nodo, version, alto, posicionX, posicionY);

		return campo;
	}

	/**
	 * Shared builder for template fields. It first decides the field kind and alignment from the
	 * version-specific attributes, then reads position, width and name, creates the matching Campo
	 * subclass and finishes type-specific setup, font and colour. Positions are scaled by 10 and
	 * offset by posicionX and posicionY, while the height arrives already computed by the caller.
	 * Any exception in the build step is logged and the method returns null.
	 */
	private static Campo traducirCampoComun(Node nodo, int version, Double alto, Double posicionX, Double posicionY) {

		TipoCampo tipo = TipoCampo.Texto;
		PropertiesUtils.TextAlign alineacion = PropertiesUtils.TextAlign.Left;
		String valorCampo = "";
		TipoCodigoBarras tipoCodigoBarras = null;

		// A missing value is treated as empty text, which is never a data reference.
		if (nodo.getAttributes().getNamedItem(ATR_VALOR_CAMPO) != null) {
			valorCampo = nodo.getAttributes().getNamedItem(ATR_VALOR_CAMPO).getNodeValue();
		}

		boolean esDato = false;

		// Los valores con ${ o los campos del servidor se tratan como datos
		if (valorCampo.contains("${") || camposServidor.contains(valorCampo)) {
			esDato = true;
		}

		String mascara = null;
		String angulo = null;

		// Version 0 maps its tipoCampo through FuncionesTransformacionVersion; the
		// VAL_NUMERO_PAGINA_V0 type becomes right-aligned text whose value is rebuilt from
		// mascara_pag when present.
		if (version == 0) {
			if (nodo.getAttributes().getNamedItem(ATR_TIPO_CAMPO) != null) {
				if (nodo.getAttributes().getNamedItem(ATR_TIPO_CAMPO).getNodeValue().equals(VAL_NUMERO_PAGINA_V0)) {
					tipo = TipoCampo.Texto;
					alineacion = PropertiesUtils.TextAlign.Right;
					String mascaraTipo = null;
					if (nodo.getAttributes().getNamedItem(ATR_MASCARA_PAGINA) != null)
						mascaraTipo = nodo.getAttributes().getNamedItem(ATR_MASCARA_PAGINA).getNodeValue();
					if (mascaraTipo != null) {
						valorCampo = FuncionesTransformacionVersion.transMascaraPagina_V0_V1(mascaraTipo);
					}

				} else {
					// Other version 0 types get both kind and alignment from the tipoCampo text,
					// with the data flag passed along for the kind.
					tipo = FuncionesTransformacionVersion.tipoDato_V0_V2(nodo.getAttributes().getNamedItem(ATR_TIPO_CAMPO).getNodeValue(), esDato);
					alineacion = FuncionesTransformacionVersion.alineacion_V0_V2(nodo.getAttributes().getNamedItem(ATR_TIPO_CAMPO).getNodeValue());
				}
			}
		} else if (version == 1) {
			// Version 1 takes alignment from the tipoCampo and alineacion attributes together.
			String tipoAlineacion = null;
			if (nodo.getAttributes().getNamedItem(ATR_ALINEACION) != null) {
				tipoAlineacion = nodo.getAttributes().getNamedItem(ATR_ALINEACION).getNodeValue();
			}
			tipo = FuncionesTransformacionVersion.tipoDato_V1_V2(nodo.getAttributes().getNamedItem(ATR_TIPO_CAMPO).getNodeValue(), esDato);
			alineacion = FuncionesTransformacionVersion.alineacion_V1_V2(nodo.getAttributes().getNamedItem(ATR_TIPO_CAMPO).getNodeValue(),
					tipoAlineacion);

		} else if (version == 2 || version == 3 || version == 4) {
			if (nodo.getAttributes().getNamedItem(ATR_TIPO_CAMPO) != null) {
				String valor = nodo.getAttributes().getNamedItem(ATR_TIPO_CAMPO).getNodeValue();
				// For versions 2 to 4 the kind depends on both tipoCampo and whether the value is
				// data: Texto, Fecha and Numero become DatoString, DatoFecha and DatoDouble for
				// data and plain Texto otherwise. Unmatched texts keep Texto.
				if (esDato) {
					if (valor.equals(VAL_TEXTO))
						tipo = TipoCampo.DatoString;
					else if (valor.equals(VAL_FECHA))
						tipo = TipoCampo.DatoFecha;
					else if (valor.equals(VAL_NUMERO))
						tipo = TipoCampo.DatoDouble;
					else if (valor.equals(VAL_NUMERO_BI_FUENTE))
						tipo = TipoCampo.MultiFuente;
					else if (valor.equals(VAL_IMAGEN))
						tipo = TipoCampo.Imagen;
					else if (valor.equals(VAL_DIBUJO_CUADRADO))
						tipo = TipoCampo.Cuadro;
					else if (valor.equals(VAL_CODIGO_BARRAS))
						tipo = TipoCampo.CodigoBarras;
					else if (valor.equals(VAL_IMAGEN_DE_DETALLE))
						tipo = TipoCampo.Condicionado;
				} else {
					if (valor.equals(VAL_TEXTO) || valor.equals(VAL_FECHA) || valor.equals(VAL_NUMERO))
						tipo = TipoCampo.Texto;
					else if (valor.equals(VAL_NUMERO_BI_FUENTE))
						tipo = TipoCampo.MultiFuente;
					else if (valor.equals(VAL_IMAGEN))
						tipo = TipoCampo.Imagen;
					else if (valor.equals(VAL_DIBUJO_CUADRADO))
						tipo = TipoCampo.Cuadro;
					else if (valor.equals(VAL_CODIGO_BARRAS))
						tipo = TipoCampo.CodigoBarras;
					else if (valor.equals(VAL_IMAGEN_DE_DETALLE))
						tipo = TipoCampo.Condicionado;
				}

			}

			// opcionTipo picks the symbology for barcodes and overrides the alignment for every
			// other kind.
			if (nodo.getAttributes().getNamedItem(ATR_OPCION_TIPO) != null) {
				String opcionTipo = nodo.getAttributes().getNamedItem(ATR_OPCION_TIPO).getNodeValue();

				switch (tipo) {
					case CodigoBarras:
						tipoCodigoBarras = FuncionesCodigosDeBarra.getTraduccionTipoCodigo(opcionTipo);
						break;

					default:
						alineacion = FuncionesTransformacionVersion.transformarAlineacion(opcionTipo);
						break;
				}
			}

			// Only version 4 reads masks and angle here; when several mask attributes are present
			// the last read wins, so mascara_fecha beats mascara_string, which beats
			// mascara_numero.
			if (version == 4) {
				if (nodo.getAttributes().getNamedItem(ATR_MASCARA_NUMERO) != null) {
					mascara = nodo.getAttributes().getNamedItem(ATR_MASCARA_NUMERO).getNodeValue();
				}
				if (nodo.getAttributes().getNamedItem(ATR_MASCARA_STRING) != null) {
					mascara = nodo.getAttributes().getNamedItem(ATR_MASCARA_STRING).getNodeValue();
				}
				if (nodo.getAttributes().getNamedItem(ATR_MASCARA_FECHA) != null) {
					mascara = nodo.getAttributes().getNamedItem(ATR_MASCARA_FECHA).getNodeValue();
				}
				if (nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING) != null) {
					angulo = nodo.getAttributes().getNamedItem(ATR_ANGULO_STRING).getNodeValue();
				}
			}

		}

		Campo campo = null;

		try {
			// Template X and Y are scaled by 10 and shifted by the caller's origin: posicionX
			// "1.2" with an origin of 10 gives 22.
			Double x = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_POSICION_X_CAMPO).getNodeValue()) + posicionX;
			Double y = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_POSICION_Y_CAMPO).getNodeValue()) + posicionY;
			Double ancho = 10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ANCHO_CAMPO).getNodeValue());
			// idCampo is required; a missing attribute throws and the field becomes null.
			String nombre = nodo.getAttributes().getNamedItem(ATR_ID_CAMPO).getNodeValue();

			// Ids are consumed only when a field is actually created; a kind without a case leaves
			// campo null and skips the setup below.
			switch (tipo) {
				case CodigoBarras:
					// Barcodes always show their text; the symbology is null when opcionTipo was
					// absent.
					campo = new CampoCodigoBarras(++id, nombre, x, y, ancho, alto);
					((CampoCodigoBarras) campo).setTipoCodigo(tipoCodigoBarras);
					((CampoCodigoBarras) campo).setMostrarTexto(true);
					if (angulo != null) {
						((CampoCodigoBarras) campo).setAngulo(angulo);
					}
					break;
				case CalculadoDouble:
					// Calculated fields receive the shared document name.
					campo = new CampoCalculadoDouble(++id, nombre, x, y, ancho, alto, null, nombreDocumento);
					break;
				case CalculadoInt:
					campo = new CampoCalculadoInt(++id, nombre, x, y, ancho, alto, null, nombreDocumento);
					break;
				case Condicionado:
					campo = new CampoCondicionado(++id, nombre, x, y, ancho, alto);
					break;
				case MultiFuente:
					campo = new CampoMultiFuente(++id, nombre, x, y, ancho, alto, null);
					break;
				case Formula:
					campo = new CampoFormula(++id, nombre, x, y, ancho, alto, null);
					if (angulo != null) {
						((CampoFormula) campo).setAngulo(angulo);
					}
					break;
				case Grafica:
					campo = new CampoGrafica(++id, nombre, x, y, ancho, alto);
					break;
				case Cuadro:
					if (ancho != 0 && alto != 0 && ancho != 0.1 && alto != 0.1) {
						campo = new CampoCuadro(++id, nombre, x, y, ancho, alto);
						String tipoMargen = nodo.getAttributes().getNamedItem(ATR_TIPO_MARGEN).getNodeValue();

						switch (tipoMargen) {
							case "Simple":
								campo.setTipoMargen(TipoLinea.Simple);
								break;
							case "Doble":
								campo.setTipoMargen(TipoLinea.Doble);
								break;
							case "Fina":
								campo.setTipoMargen(TipoLinea.Fina);
								break;
							case "Punteada":
								campo.setTipoMargen(TipoLinea.Punteada);
								break;
						}
					} else {
						campo = new CampoLinea(++id, nombre, x, y, ancho, alto, false);
					}

					break;
				case DatoDouble:
					// Data fields take the fit mode current at build time, then the version 4 mask
					// and angle when present.
					campo = new CampoDatoDouble(++id, nombre, x, y, ancho, alto, null);
					((CampoDatoDouble) campo).setTipoAjuste(ajusteTexto);
					if (mascara != null) {
						((CampoDatoDouble) campo).setMascara(mascara);
					}
					if (angulo != null) {
						((CampoDatoDouble) campo).setAngulo(angulo);
					}
					break;
				case DatoFecha:
					campo = new CampoDatoFecha(++id, nombre, x, y, ancho, alto, null);
					((CampoDatoFecha) campo).setTipoAjuste(ajusteTexto);
					if (mascara != null) {
						((CampoDatoFecha) campo).setMascara(mascara);
					}
					if (angulo != null) {
						((CampoDatoFecha) campo).setAngulo(angulo);
					}
					break;
				case DatoString:
					campo = new CampoDatoString(++id, nombre, x, y, ancho, alto, null);
					((CampoDatoString) campo).setTipoAjuste(ajusteTexto);
					if (mascara != null) {
						((CampoDatoString) campo).setMascara(mascara);
					}
					if (angulo != null) {
						((CampoDatoString) campo).setAngulo(angulo);
					}
					break;
				case DatoQR:
					campo = new CampoDatoQR(++id, nombre, x, y, ancho, alto, null);
					((CampoDatoQR) campo).setTipoAjuste(ajusteTexto);
					if (mascara != null) {
						((CampoDatoQR) campo).setMascara(mascara);
					}
					if (angulo != null) {
						((CampoDatoQR) campo).setAngulo(angulo);
					}
					break;
				case DatoQRVerifactu:
					campo = new CampoDatoQRVerifactu(++id, nombre, x, y, ancho, alto, null);
					((CampoDatoQRVerifactu) campo).setTipoAjuste(ajusteTexto);
					if (mascara != null) {
						((CampoDatoQRVerifactu) campo).setMascara(mascara);
					}
					if (angulo != null) {
						((CampoDatoQRVerifactu) campo).setAngulo(angulo);
					}
					break;
				case Imagen:
					campo = new CampoImagen(++id, nombre, x, y, ancho, alto);
					if (angulo != null) {
						((CampoImagen) campo).setAngulo(angulo);
					}
					break;
				case Linea:
					campo = new CampoLinea(++id, nombre, x, y, ancho, alto, false);
					break;
				case Texto:
					// Literal text keeps the template value unchanged, including any "@{...}"
					// token that is not an exact server token.
					campo = new CampoTexto(++id, nombre, valorCampo, x, y, ancho, alto, false);
					((CampoTexto) campo).setTipoAjuste(ajusteTexto);
					if (angulo != null) {
						((CampoTexto) campo).setAngulo(angulo);
					}
					break;
			}
			if (campo != null) {
				// Alignment from the earlier version handling is applied to every created field.
				campo.setAlineacion(alineacion);
				switch (tipo) {
					// Barcodes always read "@{codigoBarras}"; their mask is the template value
					// with each server token wrapped in "${...}", so "@{nPag}/@{totPag}" becomes
					// "${@{nPag}}/${@{totPag}}". A non-empty mascara attribute replaces that mask.
					case CodigoBarras:
						((CampoCodigoBarras) campo).setCampoDeInforme("@{codigoBarras}");

						if (valorCampo != null) {
							String mascaraCodigoBarras = valorCampo.replace("@{fechaImpresion}", "${@{fechaImpresion}}")
									.replace("@{totPag}", "${@{totPag}}")
									.replace("@{nPag}", "${@{nPag}}");
							((CampoCodigoBarras) campo).setMascara(mascaraCodigoBarras);
						}
						if (nodo.getAttributes().getNamedItem(ATR_MASCARA_BARCODE) != null && !nodo.getAttributes().getNamedItem(ATR_MASCARA_BARCODE).getNodeValue().equals("")) {
							((CampoCodigoBarras) campo).setMascara(nodo.getAttributes().getNamedItem(ATR_MASCARA_BARCODE).getNodeValue());
						}
						break;
					case Condicionado:
						// Conditioned fields read the value with its "${" and "}" markers removed;
						// detail sizes and positions are scaled by 10 but, unlike the field
						// itself, not offset.
						if (valorCampo != null) {
							((CampoCondicionado) campo).setCampoDeInforme(traducirValor(valorCampo));
						}

						if (nodo.getAttributes().getNamedItem(ATR_ALTO_TEXTO_DETALLE) != null) {
							((CampoCondicionado) campo)
									.setAltoDetalle(10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ALTO_TEXTO_DETALLE).getNodeValue()));
						}
						if (nodo.getAttributes().getNamedItem(ATR_ANCHO_TEXTO_DETALLE) != null) {
							((CampoCondicionado) campo)
									.setAnchoDetalle(10 * Double.valueOf(nodo.getAttributes().getNamedItem(ATR_ANCHO_TEXTO_DETALLE).getNodeValue()));
						}
						if (nodo.getAttributes().getNamedItem(ATR_POSICION_X_TEXTO_DETALLE) != null) {
							((CampoCondicionado) campo).setXDetalle(10
									* Double.valueOf(nodo.getAttributes().getNamedItem(ATR_POSICION_X_TEXTO_DETALLE).getNodeValue()));
						}
						if (nodo.getAttributes().getNamedItem(ATR_POSICION_Y_TEXTO_DETALLE) != null) {
							((CampoCondicionado) campo).setYDetalle(10
									* Double.valueOf(nodo.getAttributes().getNamedItem(ATR_POSICION_Y_TEXTO_DETALLE).getNodeValue()));
						}

						// Each condicion child adds one condition with absent attributes passed as
						// null; an enum text that names no constant throws
						// IllegalArgumentException, which drops the whole field.
						for (int i = 0; i < nodo.getChildNodes().getLength(); i++) {

							Node hijo = nodo.getChildNodes().item(i);
							if (hijo.getNodeName().equals(TAG_CONDICION)) {
								String resultado = null;
								String maximo = null;
								String minimo = null;
								String mascaraFecha = null;
								TipoResultadoCondicion tipoResultado = null;
								TipoValorCondicion tipoValor = null;
								TipoCondicion tipoCondicion = null;

								if (hijo.getAttributes().getNamedItem(CONDICION_RESULTADO) != null) {
									resultado = hijo.getAttributes().getNamedItem(CONDICION_RESULTADO).getNodeValue();
								}
								if (hijo.getAttributes().getNamedItem(CONDICION_MAXIMO) != null) {
									maximo = hijo.getAttributes().getNamedItem(CONDICION_MAXIMO).getNodeValue();
								}
								if (hijo.getAttributes().getNamedItem(CONDICION_MINIMO) != null) {
									minimo = hijo.getAttributes().getNamedItem(CONDICION_MINIMO).getNodeValue();
								}
								if (hijo.getAttributes().getNamedItem(CONDICION_MASCARA_FECHA) != null) {
									mascaraFecha = hijo.getAttributes().getNamedItem(CONDICION_MASCARA_FECHA).getNodeValue();
								}
								if (hijo.getAttributes().getNamedItem(CONDICION_TIPO_RESULTADO) != null) {
									tipoResultado = TipoResultadoCondicion.valueOf(hijo.getAttributes().getNamedItem(CONDICION_TIPO_RESULTADO).getNodeValue());
								}
								if (hijo.getAttributes().getNamedItem(CONDICION_TIPO_VALOR) != null) {
									tipoValor = TipoValorCondicion.valueOf(hijo.getAttributes().getNamedItem(CONDICION_TIPO_VALOR).getNodeValue());
								}
								if (hijo.getAttributes().getNamedItem(CONDICION_TIPO) != null) {
									tipoCondicion = TipoCondicion.valueOf(hijo.getAttributes().getNamedItem(CONDICION_TIPO).getNodeValue());
								}

								((CampoCondicionado) campo).getListaCondiciones().addCondicion(tipoCondicion, tipoValor, minimo, maximo, resultado, tipoResultado,
										mascaraFecha);
							}
						}
						break;
					// Two-font numbers use "," as separator; the second font is set only when
					// decimal font name, size and style are all present, and the first font is
					// copied from the main font further down.
					case MultiFuente: {

						((CampoMultiFuente) campo).setSeparador(",");
						String nombreFuente = null;
						Integer estilo = null;
						Integer size = null;

						if (nodo.getAttributes().getNamedItem(ATR_FUENTE_DECIMAL) != null) {
							nombreFuente = nodo.getAttributes().getNamedItem(ATR_FUENTE_DECIMAL).getNodeValue();
						}
						if (nodo.getAttributes().getNamedItem(ATR_TAMANIO_FUENTE_DECIMAL) != null) {
							size = Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_TAMANIO_FUENTE_DECIMAL).getNodeValue());
						}
						if (nodo.getAttributes().getNamedItem(ATR_ESTILO_FUENTE_DECIMAL) != null) {
							estilo = Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_ESTILO_FUENTE_DECIMAL).getNodeValue());
						}

						if (nombreFuente != null && size != null && estilo != null)
							((CampoMultiFuente) campo).getFuentes()[1] = new Font(nombreFuente, estilo, size);
						break;
					}
					case DatoDouble:
					case DatoFecha:
					case DatoString:
						// Data fields point at the value with its markers stripped, so
						// "${cliente.nombre}" becomes "cliente.nombre". The QR kinds are not
						// listed, so this step does not run for them.
						if (valorCampo != null) {
							((CampoDato) campo).setCampoDeInforme(traducirValor(valorCampo));
						}
						break;
					case Imagen:
						if (valorCampo != null) {
							((CampoImagen) campo).setImagen(valorCampo);
							// Only the exact value "@{logo}" marks the image as the logo.
							if (valorCampo.equals("@{logo}")) {
								((CampoImagen) campo).setLogo(true);
							}
						} else {
							((CampoImagen) campo).setImagen("");
						}
						break;
					default:
						break;
				}

				// The font effect is always applied, defaulting to 0; the font itself is set only
				// when name, style and size are all present.
				String fuente = null;
				Integer estilo = null;
				Integer size = null;
				int efecto = 0;
				if (nodo.getAttributes().getNamedItem(ATR_FUENTE_CAMPO) != null) {
					fuente = nodo.getAttributes().getNamedItem(ATR_FUENTE_CAMPO).getNodeValue();
				}
				if (nodo.getAttributes().getNamedItem(ATR_EFECTO_FUENTE_CAMPO) != null) {
					efecto = Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_EFECTO_FUENTE_CAMPO).getNodeValue());
				}
				if (nodo.getAttributes().getNamedItem(ATR_TAMANIO_FUENTE_CAMPO) != null) {
					size = Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_TAMANIO_FUENTE_CAMPO).getNodeValue());
				}
				if (nodo.getAttributes().getNamedItem(ATR_ESTILO_FUENTE_CAMPO) != null) {
					estilo = Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_ESTILO_FUENTE_CAMPO).getNodeValue());
				}
				campo.setFontEffect(efecto);
				if (fuente != null && estilo != null && size != null) {
					campo.setFuente(fuente, estilo, size);

					// Keeps the first font of a two-font field in step with the main font.
					if (tipo == TipoCampo.MultiFuente) {
						((CampoMultiFuente) campo).getFuentes()[0] = campo.getFuente();
					}
				}

				Integer rojo = null;
				Integer verde = null;
				Integer azul = null;

				if (nodo.getAttributes().getNamedItem(ATR_COLOR_VERDE_CAMPO) != null) {
					verde = Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_COLOR_VERDE_CAMPO).getNodeValue());
				}
				if (nodo.getAttributes().getNamedItem(ATR_COLOR_AZUL_CAMPO) != null) {
					azul = Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_COLOR_AZUL_CAMPO).getNodeValue());
				}
				if (nodo.getAttributes().getNamedItem(ATR_COLOR_ROJO_CAMPO) != null) {
					rojo = Integer.valueOf(nodo.getAttributes().getNamedItem(ATR_COLOR_ROJO_CAMPO).getNodeValue());
				}

				// Colour is set only when all three components are present; java.awt.Color throws
				// IllegalArgumentException for components outside 0 to 255, which drops the field.
				if (rojo != null && verde != null && azul != null) {
					campo.setColor(new Color(rojo, verde, azul));
				}
			}

		} catch (Exception e) {
			// Any failure while building is logged and the method returns null.
			ConectorInformes.sendLog("Excepcion al traducir un campo comun: " + e.getMessage());
			campo = null;
		}
		return campo;
	}

	/**
	 * Removes "${" and its closing "}" from a value and keeps everything else. A data span opens
	 * only when "${" is followed somewhere by a "}": "Hola ${nombre}!" gives "Hola nombre!", while
	 * "precio $5" is copied unchanged. A "}" outside a span is kept, and null gives an empty
	 * string.
	 */
	public static String traducirValor(String valor) {
		String resultado = "";

		boolean dato = false;

		if (valor != null) {

			String aux = valor;

			while (aux.length() > 0) {
				// comienzo de dato
				if (!dato && (aux.charAt(0) == '$') && (aux.length() > 2) && (aux.charAt(1) == '{') && aux.contains("}")) {
					dato = true;
					aux = aux.substring(2);
				} else if (dato && aux.charAt(0) == '}') {
					dato = false;
					aux = aux.substring(1);
				} else {
					resultado += aux.substring(0, 1);
					aux = aux.substring(1);
				}
			}
		}
		return resultado;
	}

	/**
	 * Rewrites a value so that each literal run is wrapped in parentheses and each "${...}" span
	 * is copied bare after it. Tracing "01${gtin}10${lote}": "(01", then ")" at the span, "gtin",
	 * "(" at its end, "10", ")", "lote", and a final "(" that is trimmed, giving
	 * "(01)gtin(10)lote". Null gives an empty string.
	 */
	public static String traducirValorGS1(String valor) {
		String resultado = "";

		boolean dato = false;

		if (valor != null) {

			String aux = valor;

			while (aux.length() > 0) {
				// comienzo de dato: cierra el texto literal anterior
				if (!dato && (aux.charAt(0) == '$') && (aux.length() > 2) && (aux.charAt(1) == '{') && aux.contains("}")) {
					dato = true;
					aux = aux.substring(2);
					resultado += ")";
				} else if (dato && aux.charAt(0) == '}') {
					// fin de dato: abre un nuevo texto literal
					dato = false;
					aux = aux.substring(1);
					resultado += "(";
				} else {
					// An opening parenthesis is added here only before the very first literal
					// character; later literal runs already got theirs when the previous span
					// closed.
					if (resultado.isEmpty()) {
						resultado = "(";
					}
					resultado += aux.substring(0, 1);
					aux = aux.substring(1);
				}
			}
		}
		// Drops the parenthesis opened after a trailing data span with no literal text after it.
		if (resultado.endsWith("(")) {
			resultado = resultado.substring(0, resultado.length() - 1);
		}
		return resultado;
	}

	/* TRADUCTOR DE DATOS */

	public static void traducirDatos(File origen, File destino, TipoDocumento tipo) {
		// Converts a data file into the informe layout. A file whose root is already "informe" is
		// copied as is; anything else is rebuilt by traducirDatosFormatoAntiguo and written to
		// destino, replacing any existing file. The tipo argument decides whether headers are
		// duplicated as pies. A missing or null source is only reported.
		LogDatisa.getLoggerAplicacion().info(" INICIO - traducirDatos()");
		if (origen != null) {
			if (origen.exists() && origen.isFile()) {
				Node raizOriginal = FuncionesXML.cargarFicheroXML(origen);

				if (raizOriginal != null && raizOriginal.getNodeName().equals("informe")) {
					// El informe ya esta en el formato novedoso. No es
					// necesario transformarlo
					FuncionesGenericas.copiarFichero(origen.getAbsolutePath(), destino.getAbsolutePath());
				} else {
					Document documentoDestino = new DocumentImpl();
					// A null or unexpected root still yields an empty informe element, which is
					// written out.
					Element raizDestino = traducirDatosFormatoAntiguo(documentoDestino, raizOriginal, tipo);

					// The rebuilt informe element becomes the document root before writing.
					documentoDestino.appendChild(raizDestino);

					if (destino != null) {
						// Any existing destination is deleted before the new XML is generated.
						if (destino.exists())
							destino.delete();
						FuncionesXML.generarXML(documentoDestino, destino, true, true);
					}
				}
			} else {
				ConectorInformes.sendLog("El archivo de datos no existe: " + origen.getAbsolutePath());
				LogDatisa.getLoggerAplicacion().error("El archivo de datos no existe: " + origen.getAbsolutePath());
			}
		} else {
			ConectorInformes.sendLog("Archivo de datos nulo");
			LogDatisa.getLoggerAplicacion().error("Archivo de datos nulo");
		}
		LogDatisa.getLoggerAplicacion().info(" FIN - traducirDatos()");
	}

	/**
	 * Builds an informe element from a legacy data tree whose root is "documento". Each element
	 * child of the root is a group, and each of its element children is a section handed to
	 * procesarSeccion. For header sections, except in Etiqueta, Informe, Listado and
	 * MemoriaContable documents, a fld_pie copy with the same name and value pairs is made: other
	 * types append it right after the header's sections, while tickets hold it back and append it
	 * at the end, keeping only the last header's copy.
	 */
	private static Element traducirDatosFormatoAntiguo(Document documentoDestino, Node raizOriginal, TipoDocumento tipo) {

		Element raizDestino = documentoDestino.createElement("informe");
		Element piePendiente = null;

		if (raizOriginal != null && raizOriginal.getNodeName().equals("documento")) {
			for (int i = 0; i < raizOriginal.getChildNodes().getLength(); i++) {
				Node nodoDocumento = raizOriginal.getChildNodes().item(i);

				// Text nodes such as indentation are skipped at both levels.
				if (nodoDocumento.getNodeType() == Node.ELEMENT_NODE) {
					for (int j = 0; j < nodoDocumento.getChildNodes().getLength(); j++) {

						Node nodoSeccion = nodoDocumento.getChildNodes().item(j);

						if (nodoSeccion.getNodeType() == Node.ELEMENT_NODE) {
							Element seccionDestino = procesarSeccion(nodoSeccion, raizDestino);

							if (seccionDestino != null && seccionDestino.getAttribute("name").equals("fld_cabecera")
									&& tipo != TipoDocumento.Etiqueta && tipo != TipoDocumento.Informe && tipo != TipoDocumento.Listado
									&& tipo != TipoDocumento.MemoriaContable) {
								// Se duplica la cabecera como pie del documento
								Element pie = documentoDestino.createElement("seccion");
								pie.setAttribute("name", "fld_pie");
								// Copies only name and value from each campo the header received;
								// procesarSeccion sets both on every campo it creates.
								for (int k = 0; k < seccionDestino.getChildNodes().getLength(); k++) {
									Node campoCabecera = seccionDestino.getChildNodes().item(k);
									Element campoPie = documentoDestino.createElement("campo");
									campoPie.setAttribute("name", campoCabecera.getAttributes().getNamedItem(
											"name").getNodeValue());
									campoPie.setAttribute("value", campoCabecera.getAttributes().getNamedItem(
											"value").getNodeValue());
									pie.appendChild(campoPie);
								}
								if (tipo != TipoDocumento.Ticket) {
									raizDestino.appendChild(pie);
								} else {
									piePendiente = pie;
								}
							}
						}
					}
				}
			}
			// For tickets the pie goes after every body section.
			if (tipo == TipoDocumento.Ticket && piePendiente != null) {
				raizDestino.appendChild(piePendiente);
			}

		}
		return raizDestino;
	}

	/**
	 * Turns one legacy section element into a seccion named after the element, appended to raiz
	 * before its children are read. Nested fld_cuerpo elements recurse and become sibling sections
	 * after this one, children with a Valor attribute become campo entries, and other children are
	 * ignored.
	 */
	private static Element procesarSeccion(Node nodoSeccion, Node raiz) {
		String nombreSeccion = nodoSeccion.getNodeName();
		HashMap<String, String> mapaSeccion = new HashMap<String, String>();

		Element seccionDestino = raiz.getOwnerDocument().createElement("seccion");
		seccionDestino.setAttribute("name", nombreSeccion);
		// Only body sections carry the Nombre attribute over; other attributes of the section
		// element are dropped.
		if (nombreSeccion.equals("fld_cuerpo") && nodoSeccion.getAttributes().getNamedItem("Nombre") != null) {
			seccionDestino.setAttribute("Nombre", nodoSeccion.getAttributes().getNamedItem("Nombre")
					.getNodeValue());
		}

		// Appending first keeps this section ahead of the nested bodies that the recursion
		// appends.
		raiz.appendChild(seccionDestino);

		for (int k = 0; k < nodoSeccion.getChildNodes().getLength(); k++) {
			Node nodoCampo = nodoSeccion.getChildNodes().item(k);

			if (nodoCampo.getNodeType() == Node.ELEMENT_NODE) {

				if (nodoCampo.getNodeName().equals("fld_cuerpo")) {
					// Puede haber definidos varios cuerpos seguidos

					procesarSeccion(nodoCampo, raiz);

				} else if (nodoCampo.getAttributes().getNamedItem("Valor") != null) {
					// Solo se escribe el campo si su valor cambia respecto al anterior
					if (!mapaSeccion.containsKey(nodoCampo.getNodeName())
							|| !mapaSeccion.get(nodoCampo.getNodeName()).equals(
									nodoCampo.getAttributes().getNamedItem("Valor").getNodeValue())) {
						// Repeated values are skipped per field name within this section: children
						// A=1, A=1, A=2, A=1 give three campo entries with values 1, 2 and 1.
						Element campoDestino = raiz.getOwnerDocument().createElement("campo");
						seccionDestino.appendChild(campoDestino);

						campoDestino.setAttribute("name", nodoCampo.getNodeName());
						campoDestino.setAttribute("value", nodoCampo.getAttributes().getNamedItem("Valor")
								.getNodeValue());

						// Records the last written value so the next child with the same name is
						// compared against it.
						mapaSeccion.put(nodoCampo.getNodeName(), nodoCampo.getAttributes().getNamedItem("Valor").getNodeValue());
					}
				}

			}
		}
		return seccionDestino;
	}

	/**
	 * Writes the data file for a Documento to destino. Optional legacy data in datos is converted
	 * first, then a header and a pie section are ensured. If the document has tables, their
	 * columns are requested through ConectorInformes with the document's filters, filters are also
	 * written as campo entries in header and pie, and each returned row becomes body sections. The
	 * file is written even when the query fails, which is only logged.
	 */
	public static void generarDatos(Documento documento, File destino, File datos) {
		LogDatisa.getLoggerAplicacion().info(" Genera los datos en: " + destino.getAbsolutePath());
		Document documentoXML = new DocumentImpl();
		Element raiz = null;
		Element nodoCabecera = null;
		Element nodoPie = null;
		// En caso de cargar datos iniciales se formatean estos
		if (datos != null) {
			// A null root still yields an empty informe element from traducirDatosFormatoAntiguo.
			Node raizOriginal = FuncionesXML.cargarFicheroXML(datos);
			raiz = traducirDatosFormatoAntiguo(documentoXML, raizOriginal, documento.getTipo());

			// Picks up the header and pie produced from the legacy data; if several exist, the
			// last of each wins.
			for (int i = 0; i < raiz.getChildNodes().getLength(); i++) {
				Node nodo = raiz.getChildNodes().item(i);
				if (nodo.getNodeType() == Node.ELEMENT_NODE) {
					if (nodo.getNodeName().equals("seccion")) {
						String nombre = nodo.getAttributes().getNamedItem("name").getNodeValue();
						if (nombre.equals("fld_cabecera")) {
							nodoCabecera = (Element) nodo;
						} else if (nombre.equals("fld_pie")) {
							nodoPie = (Element) nodo;
						}
					}
				}
			}
		}

		// Without legacy data, or when it yielded no header or pie, empty ones are created so
		// filters always have a place to go.
		if (raiz == null) {
			raiz = documentoXML.createElement("informe");
		}
		if (nodoCabecera == null) {
			nodoCabecera = documentoXML.createElement("seccion");
			nodoCabecera.setAttribute("name", "fld_cabecera");
			raiz.appendChild(nodoCabecera);
		}
		if (nodoPie == null) {
			nodoPie = documentoXML.createElement("seccion");
			nodoPie.setAttribute("name", "fld_pie");
			raiz.appendChild(nodoPie);
		}

		// Without tables no query is made, and only the header, pie and any legacy data are
		// written.
		if (!documento.getTablas().isEmpty()) {
			try {
				QueryRequest request = new QueryRequest();

				// Column ids restart at 1 on every call, so the ids in this request line up with
				// idCampos.
				identificadorCampos = 0;
				idCampos.clear();

				// Columns of every table and sub-table are numbered before any filter is added.
				for (SchemaTable tabla : documento.getTablas()) {
					agregarTabla(tabla, request);
				}

				for (QueryFiltro filtro : documento.getFiltros()) {
					request.addFiltro(filtro);
					// Each filter is also shown as a campo with its name and description.
					Element nodoFiltro = documentoXML.createElement("campo");
					nodoFiltro.setAttribute("name", filtro.getNombre());
					nodoFiltro.setAttribute("value", filtro.getDescripcion());

					nodoCabecera.appendChild(nodoFiltro);
					// A shallow clone is enough because the campo has no children; cloning a DOM
					// element keeps its attributes.
					nodoPie.appendChild(nodoFiltro.cloneNode(false));
				}

				// The header or pie is removed when the Documento has no section of that name,
				// after the filters were added to it.
				if (documento.getSeccionPorNombre("fld_cabecera") == null) {
					raiz.removeChild(nodoCabecera);
				}
				if (documento.getSeccionPorNombre("fld_pie") == null) {
					raiz.removeChild(nodoPie);
				}

				QueryResponse response = ConectorInformes.requestSQL(request);

				// A null response or one without rows leaves only the header, pie and legacy data
				// in the file.
				if (response != null && response.getRegistros() != null) {

					for (QueryResponseRegistro registro : response.getRegistros()) {

						HashMap<TableField, String> valoresCampos = new HashMap<TableField, String>();

						for (QueryResponseCampo campo : registro.getCampos()) {
							// The response field id is the string set in agregarCampo, turned back
							// into the Integer key of idCampos; an unknown id maps to a null key.
							TableField tableField = idCampos.get(Integer.valueOf(campo.getId()));
							valoresCampos.put(tableField, campo.getValor());
						}

						// Each row is written separately, so every row produces one body section
						// per table.
						procesarRegistro(raiz, valoresCampos, documento.getTablas());
					}
				}
			} catch (Exception e) {
				ConectorInformes.sendLog(e, "Excepcion en la generacion de datos");
				LogDatisa.getLoggerAplicacion().error("Excepcion en la generacion de datos", e);
			}
		}

		FuncionesXML.generarXML(raiz, destino, true, true);
	}

	/**
	 * Writes one row as fld_cuerpo sections, one per table with Nombre set to its description,
	 * each holding the fields that have a value in the row. Sub-tables are written right after
	 * their parent, depth first, so table A with sub-table B followed by table C gives sections A,
	 * B, C. A table with no values still gets an empty section.
	 */
	private static void procesarRegistro(Element raiz, HashMap<TableField, String> valores, ArrayList<SchemaTable> tablas) {

		for (SchemaTable tabla : tablas) {
			Element nodoTabla = raiz.getOwnerDocument().createElement("seccion");
			nodoTabla.setAttribute("name", "fld_cuerpo");
			nodoTabla.setAttribute("Nombre", tabla.getDescription());

			for (TableField campo : tabla.getCampos()) {
				if (valores.containsKey(campo)) {
					Element nodoCampo = raiz.getOwnerDocument().createElement("campo");
					nodoCampo.setAttribute("name", campo.getName());
					nodoCampo.setAttribute("value", valores.get(campo));
					nodoTabla.appendChild(nodoCampo);
				}
			}
			raiz.appendChild(nodoTabla);

			procesarRegistro(raiz, valores, tabla.getSubTablas());
		}

	}

	/**
	 * Last column id handed out; shared with agregarCampo and reset by generarDatos.
	 */
	private static int identificadorCampos = 0;
	/**
	 * Maps each column id sent in the request back to its TableField when the response is read.
	 */
	private static HashMap<Integer, TableField> idCampos = new HashMap<Integer, TableField>();
	/**
	 * Joins table and column names in the request, as in "tabla.campo".
	 */
	private static final String SEPARADOR = ".";

	/**
	 * Numbers a table's own columns first, then recurses into its sub-tables: table A with columns
	 * x and y and sub-table B with z gives 1 for A.x, 2 for A.y and 3 for B.z.
	 */
	private static void agregarTabla(SchemaTable tabla, QueryRequest request) {

		for (TableField campo : tabla.getCampos()) {
			agregarCampo(tabla, campo, request);
		}

		for (SchemaTable subTabla : tabla.getSubTablas()) {
			agregarTabla(subTabla, request);
		}

	}

	/**
	 * Gives the column the next id, remembers it in idCampos, and adds it to the request under
	 * that id with its table-qualified name.
	 */
	private static void agregarCampo(SchemaTable tabla, TableField campo, QueryRequest request) {
		int identificador = ++identificadorCampos;
		idCampos.put(identificador, campo);

		request.addCampo(new QueryCampo(String.valueOf(identificador), tabla.getName() + SEPARADOR + campo.getName()));
	}

}
