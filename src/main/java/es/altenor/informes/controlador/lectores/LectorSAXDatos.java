/*
 * Reads an XML data file against a Documento template and turns it into populated pages
 * (PaginaPoblada) of populated sections (SeccionPoblada) for an IEscritor. After construction,
 * iniciar runs a first parse with preprocesar set: it sizes fields, feeds the calculated-field
 * accumulators, counts documents and body sections in cnp, and collects body and fixed sections.
 * It then lays out pages by document type. Afterwards, each obtenerPagina call on non-report types
 * parses the file again, writing values into the laid-out sections until the wanted page is
 * complete; endElement then throws "Encontrada" to stop the parse. Report types get their values
 * during layout and are returned directly.
 */
package es.altenor.informes.controlador.lectores;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.VariablesInformes;
import es.altenor.informes.controlador.escritores.ControlNumPag;
import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.exceptions.ExcepcionLectorSAX;
import es.altenor.informes.controlador.funciones.FuncionesCodigosDeBarra;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.CampoPoblado;
import es.altenor.informes.modelo.ConfiguracionPagina;
import es.altenor.informes.modelo.Datos;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.Pagina;
import es.altenor.informes.modelo.PaginaPoblada;
import es.altenor.informes.modelo.Seccion;
import es.altenor.informes.modelo.SeccionPoblada;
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
import es.altenor.informes.modelo.campos.CampoImagen;
import es.altenor.informes.modelo.campos.CampoMultiFuente;
import es.altenor.informes.modelo.campos.CampoTexto;
import es.altenor.informes.modelo.campos.ICampoCalculado;
import es.altenor.informes.modelo.comparators.ComparadorElementosPorPosicion;
import es.altenor.informes.modelo.comparators.ComparadorSeccionesPobladasPorPosicion;
import es.altenor.informes.modelo.enums.TipoAcumulado;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoRepeticion;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import utils.LogDatisa;

/**
 * SAX content and error handler. Field state is shared between the parse callbacks and the layout
 * methods, so the order construct, iniciar and then obtenerPagina must be kept.
 */
public class LectorSAXDatos extends DefaultHandler {
	/**
	 * Created once and reused by every parse, both in iniciar and in each obtenerPagina call.
	 */
	private final XMLReader lector;
	
	/**
	 * Template section whose seccion element is open, or null between sections.
	 * startElement("informe") requires it to be null, and endElement resets it. generarInforme
	 * also reuses it as the synthetic section of each report page.
	 */
	private Seccion seccionActual = null;
	/**
	 * True only during the first parse started by preprocesar(), and false in the re-parses from
	 * obtenerPagina. It selects the branch taken in startElement and endElement.
	 */
	private boolean preprocesar = false;
	
	private Documento documento = null;
	private IEscritor escritor = null;
	
	private Pagina paginaDocumento = null;
	
	/**
	 * Keyed by the report field that each accumulator reads (ICampoCalculado.getCampo()), so one
	 * data value can feed several totals.
	 */
	private HashMap<String, ArrayList<ICampoCalculado>> camposCalculados = null;
	/**
	 * Body sections in file order, filled by the first parse. generarPaginas and addSeccionPoblada
	 * consume them from the head as they are placed on pages.
	 */
	private ArrayList<SeccionPoblada> seccionesPobladas = null;
	/**
	 * Open populated sections of the first parse. A section's totals are closed when a later
	 * section of the same name at the same or a higher level starts, or when informe ends.
	 */
	private Stack<SeccionPoblada> pilaSeccionesPobladas = null;
	/**
	 * Maps each non-body template section to its latest populated section, so a repeated fixed
	 * section overwrites the entry. pobladasFijas keeps every occurrence in file order.
	 */
	private HashMap<Seccion, SeccionPoblada> seccionesFijas = null;
	private ArrayList<SeccionPoblada> pobladasFijas = null;
	/**
	 * Barcode fields that still hold their mask. They are formatted with valoresSeccion at the
	 * next section boundary, once all of the section's values have been read.
	 */
	private ArrayList<CampoPoblado> codigosDeBarraPendientes = null;
	/**
	 * Values of the campo elements of the current section, plus the @{nPag}, @{totPag} and
	 * @{fechaImpresion} placeholders. The barcode formatter reads them.
	 */
	private HashMap<String, String> valoresSeccion = null;
	/**
	 * Built only for Informe and MemoriaContable. It holds every campo value of the whole file, so
	 * a later value with the same name overwrites an earlier one.
	 */
	private HashMap<String, String> valoresInformes = null;

	private String ficheroXML = null;
	
	/**
	 * Index in paginasPobladas of the page being filled during a re-parse. It advances when all of
	 * that page's sections are marked populated.
	 */
	private int paginaActual = 0;
	/**
	 * Height in points already used on the page being laid out, compared against altoUtilizable.
	 */
	private int altoPaginaActual = 0;
	private ArrayList<PaginaPoblada> paginasPobladas = null;
	
	/**
	 * Populated section that receives field values during a re-parse. It is null until the first
	 * section element is matched.
	 */
	private SeccionPoblada seccionPobladaActual = null;
	/**
	 * Scan position in the current page's section list. It lets successive body sections with the
	 * same name map to successive slots, and it is reset when the page advances.
	 */
	private int totalSeccionesPobladas = 0;
	/**
	 * Scan position in pobladasFijas for labels and multi-row layouts. It is reset only at the
	 * start of obtenerPagina.
	 */
	private int totalSeccionesFijasPobladas = 0;

	/**
	 * Page index at which the re-parse stops. For a two-sided template this is the index of the
	 * front page.
	 */
	private int paginaBuscada = 0;
	/**
	 * Set only at the end of iniciar, so @{totPag} in valoresSeccion reads 0 during the first
	 * parse.
	 */
	private int totalPaginas = 0;

	/**
	 * Page number requested by the caller, used for @{nPag} and the page field.
	 */
	private int paginaSolicitada = 0;
	/**
	 * Number of fld_cabecera sections counted during the first parse, taken as the number of
	 * documents in the file.
	 */
	private int numDocs = 0;
	/**
	 * Cleared by generarPaginas so that later parses do not count documents again.
	 */
	private boolean keepCountingDocs = true;
	/**
	 * Body sections per document, from integer division. For example, 12 body sections in 3
	 * documents give 4.
	 */
	private int seccionesPP = 0;
	private int cantDocs = 0;
	private int cantSeccPP = 0;
	/**
	 * Running count of body sections placed on pages. It is compared with cnp.isLastSec to find
	 * where a document ends.
	 */
	private Integer numSecP = 0;
	/**
	 * Set when the last body section of a document is placed or when the page has no room left. It
	 * stops filling the current page.
	 */
	private boolean endPage = false;
	/**
	 * Start index in seccionesPobladas for the next addSeccionConSubsecciones call. It is read
	 * once and reset to 0.
	 */
	private int indiceBloque = 0;

	/**
	 * Per-document counter: documents and body sections are added while parsing, and pages are
	 * added in generarPaginas. The page-number fields read it.
	 */
	public ControlNumPag cnp;

	private static final boolean DEBUG = false;
	
	/**
	 * Only sets up the reader and the collections. Pages and calculated-field maps stay null until
	 * iniciar runs.
	 */
	public LectorSAXDatos(Documento documento, String fichero) throws ExcepcionLectorSAX {
		LogDatisa.getLoggerAplicacion().debug("LectorSAXDatos " + this.toString() + " fichero: " + fichero);
		cnp = new ControlNumPag();
		try {
			lector = XMLReaderFactory.createXMLReader();
		} catch (SAXException s) {
			LogDatisa.getLoggerAplicacion().error("Excepcion SAX al crear el lector XML: ", s);
			throw new ExcepcionLectorSAX("Excepcion SAX al crear el lector XML: " + s.getMessage());
		}

		// No resolver entidades externas del XML de datos
		try {
			lector.setFeature("http://xml.org/sax/features/external-general-entities", false);
			lector.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that does not recognise one of these features throws here. The error is
			// logged and construction continues with the features that were set before it.
			lector.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException s) {
			LogDatisa.getLoggerAplicacion().error("Excepcion SAX al configurar el lector XML: ", s);
		}

		// DefaultHandler ignores warnings and recoverable errors and rethrows fatal errors. The
		// SAXExceptions thrown by this class's own callbacks end the parse.
		lector.setContentHandler(this);
		lector.setErrorHandler(this);
		
		seccionesPobladas = new ArrayList<SeccionPoblada>();
		pilaSeccionesPobladas = new Stack<SeccionPoblada>();
		seccionesFijas = new HashMap<Seccion, SeccionPoblada>();
		pobladasFijas = new ArrayList<SeccionPoblada>();
		
		ficheroXML = fichero;
		this.documento = documento;
		valoresSeccion = new HashMap<String, String>();
		codigosDeBarraPendientes = new ArrayList<CampoPoblado>();
		
		// startElement writes to valoresInformes under the same type check, so other types never
		// touch the null map.
		if (documento.getTipo() == TipoDocumento.Informe || documento.getTipo() == TipoDocumento.MemoriaContable)
			valoresInformes = new HashMap<String, String>();
	}

	/**
	 * Runs the first parse and then the layout for the document type. Tickets and labels set
	 * cantDocs to 1, so @{totPag} for them is the full page count. The default branch counts pages
	 * per document in cnp, and getReady is called once layout is done.
	 */
	public void iniciar(IEscritor escritor) throws ExcepcionLectorSAX {
		this.escritor = escritor;
		this.preprocesar();
		
		switch (documento.getTipo()) {
			case Ticket:
				cantDocs = 1;
				generarTickets();
				break;
			case Etiqueta:
				cantDocs = 1;
				generarEtiquetas();
				break;
			case Informe:
			case MemoriaContable:
				generarInforme();
				break;
			default:
				generarPaginas();
				cnp.getReady();
				break;
		}
		  
		System.gc();
		// Counts every populated page, reverse pages included. It is a snapshot, unlike
		// getNumeroPaginas.
		totalPaginas  = paginasPobladas.size();
	}
	

	/**
	 * Reports return the page already filled by generarInforme. Other types reset the re-parse
	 * state, clear the data values and the populated flags, and parse again until endElement
	 * throws "Encontrada". The exception reaches here with the "Error SAX : " prefix added by
	 * realizarCarga, and paginasPobladas.get(paginaActual) is returned. Any other failure is
	 * logged, and null is returned.
	 */
	public PaginaPoblada obtenerPagina(int pagina, boolean pdf) {
		PaginaPoblada paginaPoblada = null;
		
		if (documento.getTipo() == TipoDocumento.Informe || documento.getTipo() == TipoDocumento.MemoriaContable) {
			paginaPoblada = paginasPobladas.get(pagina);
		} else {
			paginaSolicitada = pagina;

			totalSeccionesPobladas = 0;
			totalSeccionesFijasPobladas = 0;
			paginaActual = 0;
			seccionActual = null;
			boolean regenerar = false;
			ArrayList<PaginaPoblada> paginasReverso = new ArrayList<PaginaPoblada>();
			// A one-sided template maps the requested page straight to the page index.
			if (documento.getPaginas().size()==1) {
				paginaBuscada = pagina;
			} else if (documento.getPaginas().size()==2) {
				// With a two-sided template, odd pages are reverse pages, which hold no data and
				// are returned without parsing. Layout stores them as front, reverse, front,
				// reverse. The pdf path expects pages in order 0, 1, 2, 3. Page 1 takes index 1
				// (R0) and removes it, and page 3 then takes index 2 (R1). After each reverse is
				// removed, front k sits at index k = pagina/2.
				if (pagina % 2 != 0) {
					PaginaPoblada paginaReverso = null;
					if (pdf) {
						paginaReverso = paginasPobladas.get(pagina/2+1);
						paginasPobladas.remove(paginaReverso);
					} else {
						paginaReverso = paginasPobladas.get(pagina);
					}
					return paginaReverso;
				}
				if (pdf) {
					paginaBuscada=pagina/2;
				} else {
					// For an even page outside pdf mode, the reverse pages before it are taken out
					// for this parse. For page 4, indexes 1 and 3 are removed, front 2 lands at
					// index 2, and the reverses are put back afterwards.
					for (int i = 1; i < pagina; i+=2) {
						paginasReverso.add(paginasPobladas.get(i));
					}
					for (PaginaPoblada reverso: paginasReverso) {
						paginasPobladas.remove(reverso);
					}
					paginaBuscada = pagina/2;
					regenerar= true;
				}
			}
			seccionPobladaActual = null;
		
			// Values are cleared, and every section is marked unpopulated, so the completeness
			// check in endElement starts from scratch on each request.
			preprocesar = false;
			try {
				for (PaginaPoblada poblada: paginasPobladas) {
					for (SeccionPoblada seccion : poblada.getSecciones()) {
						for (CampoPoblado campo : seccion.getCamposPoblados()) {
							if (campo.getCampo() instanceof CampoDato) {
								campo.setValor(null);
							}
						}
						seccion.setPobladaImpresion(false);
					}
				}
				realizarCarga();
			} catch (Exception e) {
				if (e.getMessage().equals("Error SAX : Encontrada")) {
					paginaPoblada = paginasPobladas.get(paginaActual);
				} else {
					ConectorInformes.sendLog("Excepcion al obtener pagina: " + e.getMessage());
				}
			}
			// Re-inserts the removed reverse pages at indexes 1, 3, 5 and so on, restoring the
			// front/reverse interleaving.
			if (regenerar) {
				int i = 1;
				for (PaginaPoblada reverso: paginasReverso) {
					paginasPobladas.add(i,reverso);
					i += 2;
				}
			}
			
		}
		return paginaPoblada;
	}
	
	/**
	 * Fixed elements are populated before the parse, and the accumulator map is built before it.
	 * Each campo element looks up its accumulators by name during the parse.
	 */
	private void preprocesar() throws ExcepcionLectorSAX {
		preprocesar = true;
		
		documento.poblarElementosFijos(escritor);

		paginaDocumento = documento.getPaginas().get(0);

		if (documento != null) {
			ArrayList<ICampoCalculado> lista = documento.getCamposCalculados();
			camposCalculados = new HashMap<String, ArrayList<ICampoCalculado>>();
			// Groups the accumulators by the field they read. Two totals over "importe" end up in
			// one list under that key.
			for (int i=0; i<lista.size(); i++) {
				if (camposCalculados.containsKey(lista.get(i).getCampo())) {
					camposCalculados.get(lista.get(i).getCampo()).add(lista.get(i));
				} else {
					ArrayList<ICampoCalculado> nuevaLista = new ArrayList<ICampoCalculado>();
					nuevaLista.add(lista.get(i));
					camposCalculados.put(lista.get(i).getCampo(), nuevaLista);
				}
			}
		}
		
		realizarCarga();
	}
	
	/**
	 * Opens the file again on every call and reads it as UTF-8. Each failure is wrapped with a
	 * prefix, and obtenerPagina depends on the "Error SAX : " prefix to recognise the stop signal.
	 */
	private void realizarCarga() throws ExcepcionLectorSAX {
		if (documento == null) {
			throw new ExcepcionLectorSAX("No se ha especificado el documento");
		}

		InputStream inputStream = null;
		Reader reader = null;
		try {
			inputStream = new FileInputStream(ficheroXML);
			reader = new InputStreamReader(inputStream,"UTF-8");
			// If parse throws, the reader and the stream are closed in the finally block.
			lector.parse(new InputSource(reader));
			reader.close();
			inputStream.close();
		} catch (FileNotFoundException e) {
			throw new ExcepcionLectorSAX("Archivo no encontrado : " + e.getMessage());
		} catch (IOException e) {
			throw new ExcepcionLectorSAX("Error E/S : " + e.getMessage());
		} catch (SAXException e) {
			throw new ExcepcionLectorSAX("Error SAX : " + e.getMessage());
		} finally {
			try {
				if (reader != null) reader.close();
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				LogDatisa.getLoggerAplicacion().error("Error al cerrar el fichero XML: ", e);
			}
		}
	}
	
	/**
	 * Lays out the generic document types from the sections of the first parse, and counts pages
	 * per document in cnp. A file with fixed sections but no body sections gets a single page from
	 * generarPaginasSinCuerpo.
	 */
	private void generarPaginas() {
		keepCountingDocs = false;
		
		if(numDocs <= 0) {
			return;
		}
		else {
			seccionesPP = seccionesPobladas.size()/numDocs;
			cantDocs = numDocs;
			cantSeccPP = seccionesPP;
		}

		if (seccionesPobladas.size() == 0 && seccionesFijas.size() > 0) {
			generarPaginasSinCuerpo();
			return;
		}
		
		paginasPobladas = new ArrayList<PaginaPoblada>();
		PaginaPoblada pobladaActual = null;
		
		ConfiguracionPagina configuracion = documento.getConfiguracionPagina();
		int altoUtilizable = FuncionesGraficas.convertirMilimetrosAPPP(configuracion.getAltoUtilizable());
		int numeroPagina = 0;
		
		paginaDocumento = documento.getPaginas().get(0);
		
		// Multi-row layout: every body section i is framed by the i-th fld_cabecera and the i-th
		// other fixed section. A page closes once it holds filas*3 sections, so filas=2 gives 6
		// sections, which is two groups of three.
		if (configuracion.getFilas() > 1) { 
			int seccionesPorPagina = configuracion.getFilas() * 3;
			altoPaginaActual = 0;
			pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));
			ArrayList<SeccionPoblada> cabeceras = new ArrayList<SeccionPoblada>();
			ArrayList<SeccionPoblada> pies = new ArrayList<SeccionPoblada>();
			
			for (SeccionPoblada seccion: pobladasFijas) {
				if (seccion.getNombre().equals("fld_cabecera")) {
					cabeceras.add(seccion);
				} else {
					pies.add(seccion);
				}
			}
			for (int i=0; i<seccionesPobladas.size(); i++) {
				if (pobladaActual.getSecciones().size() >= seccionesPorPagina) {
					paginasPobladas.add(pobladaActual);
					pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));
					altoPaginaActual = 0;
				}
				if (cabeceras.get(i) != null) {
					pobladaActual.addSeccion(cabeceras.get(i));
					altoPaginaActual += cabeceras.get(i).getAlto();
				}
				pobladaActual.addSeccion(seccionesPobladas.get(i));
				altoPaginaActual += seccionesPobladas.get(i).getAlto();
				if(pies.get(i) != null) {
					pobladaActual.addSeccion(pies.get(i));
					altoPaginaActual += pies.get(i).getAlto();
				}
			}
			paginasPobladas.add(pobladaActual);
		} else {
			// Single-row layout: each pass builds one front page and consumes body sections from
			// the head of seccionesPobladas until a document ends or the page is full.
			while (seccionesPobladas.size() > 0) {
				altoPaginaActual = 0;
				pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));
				
				// Each page starts with the fixed sections whose repeat rule allows its 0-based
				// index, and their heights are counted against the usable height.
				Iterator<Seccion> iterador = seccionesFijas.keySet().iterator();
				while (iterador.hasNext()) {
					Seccion actual = iterador.next();
					if (imprimibleEnPagina(actual, numeroPagina)) {
						pobladaActual.addSeccion(seccionesFijas.get(actual));
						altoPaginaActual += seccionesFijas.get(actual).getAlto();
					}
				}

				Collections.sort(pobladaActual.getSecciones(), new ComparadorSeccionesPobladasPorPosicion());
				for (Pagina pagina : documento.getPaginas()) {
					Collections.sort(pagina.getSecciones(), new ComparadorElementosPorPosicion());
				}
				ArrayList<Seccion> listaSecciones = new ArrayList<Seccion>();
				// Flattens the template's sections and subsections into position order. Body
				// sections are placed by walking this list and matching the head of the remaining
				// list by name.
				paginaDocumento.getSeccionesYSubsecciones(listaSecciones);
				listaSecciones = paginaDocumento.sortSecciones(listaSecciones);

				boolean pageOverFlow = false;

				// When the remaining sections contain a document header or footer, the template
				// list is walked repeatedly until endPage is set. This lets a document's sections
				// keep appearing in template order until it ends on this page.
				if (tieneSeccionDoc(seccionesPobladas, "Pie_Documento")) {
					endPage = false;
					while (seccionesPobladas.size() > 0 && !endPage) {
						for (int i=0; i<listaSecciones.size() && !endPage; i++) {
							if (seccionesPobladas.size() > 0 && seccionesPobladas.get(0).getNombre().equals(listaSecciones.get(i).getNombre())) {
								if (!addSeccionPoblada(pobladaActual, listaSecciones.get(i), numeroPagina, altoUtilizable)) {
									pageOverFlow = true;
									break;
								}
							}
						}
					}
				} else if (tieneSeccionDoc(seccionesPobladas, "Cabecera_Documento")) {
					endPage = false;
					while (seccionesPobladas.size() > 0 && !endPage) {
						for (int i = 0; i < listaSecciones.size() && !endPage; i++) {
							if (seccionesPobladas.size() > 0 && seccionesPobladas.get(0).getNombre().equals(listaSecciones.get(i).getNombre())) {
								if (!addSeccionPoblada(pobladaActual, listaSecciones.get(i), numeroPagina, altoUtilizable)) {
									pageOverFlow = true;
									break;
								}
							}
						}
					}
				} else {
					// Otherwise the template list is walked once, placing each run of consecutive
					// head sections with the same name.
					for (int i = 0; i < listaSecciones.size(); i++) {
						while (seccionesPobladas.size() > 0 && seccionesPobladas.get(0).getNombre().equals(listaSecciones.get(i).getNombre())) {
							if (!addSeccionPoblada(pobladaActual, listaSecciones.get(i), numeroPagina, altoUtilizable) || endPage) {
								pageOverFlow = true;
								break;
							}
						}
					}
				}


				// Moves Pie sections to the end of the page's list while keeping their relative
				// order. [Cab, Pie, Cuerpo1] becomes [Cab, Cuerpo1, Pie]; i-- keeps the index on
				// the element that slid into the removed slot.
				ArrayList<SeccionPoblada> eliminadas  = new ArrayList<SeccionPoblada>();

				for (int i=0; i<pobladaActual.getSecciones().size(); i++) {
					if (pobladaActual.getSecciones().get(i).getSeccion().getTipoSeccion() == TipoSeccion.Pie) {
						eliminadas.add(pobladaActual.getSecciones().get(i));
						pobladaActual.getSecciones().remove(i);
						i--;
					}
				}

				for (int i=0; i<eliminadas.size(); i++)
					pobladaActual.addSeccion(eliminadas.get(i));


				paginasPobladas.add(pobladaActual);
				numeroPagina++;
				// The page is counted for the document that owns the current section when that
				// document ended on it or the page overflowed.
				if (cnp.isLastSec(numSecP) || pageOverFlow)
					cnp.addPag(cnp.getDocBySec(numSecP));

				// Two-sided templates get a reverse page after every front page. It is built from
				// the second template page with empty values and marked populated, so the re-parse
				// never waits for it.
				if (documento.getPaginas().size() == 2) {
					PaginaPoblada nuevaPagina = new PaginaPoblada(documento.getPaginas().get(1));
					for (Seccion seccion : documento.getPaginas().get(1).getSecciones()) {
						seccion.poblarElementosFijos(escritor);
						seccion.calcularAltoPoblado(escritor);
						SeccionPoblada seccionPoblada = new SeccionPoblada(seccion.getNombre(), seccion.getAltoPoblado());
						for (Campo campo : seccion.getCampos()) {
							seccionPoblada.addCampoPoblado(campo, null);
						}
						seccionPoblada.setPobladaImpresion(true);
						seccionPoblada.setSeccion(seccion);


						nuevaPagina.addSeccion(seccionPoblada);
					}
					paginasPobladas.add(nuevaPagina);
					numeroPagina++;
				}
			}

			// The last page is only known now: the fixed sections to print on the last page were
			// laid out on every front page, and stay on the last one only.
			int ultimaPagina = paginasPobladas.size() - (documento.getPaginas().size() == 2 ? 2 : 1);
			for (int i = 0; i < ultimaPagina; i++) {
				paginasPobladas.get(i).getSecciones().removeIf(seccion -> seccionesFijas.containsValue(seccion) && seccion.getSeccion().getTipoRepeticion() == TipoRepeticion.Ultima);
			}

		}
	}

	/**
	 * Builds a single front page from the fixed sections printable on page 0, with Pie sections
	 * moved last, and adds a reverse page when the template has two pages.
	 */
	private void generarPaginasSinCuerpo() {
		paginasPobladas = new ArrayList<PaginaPoblada>();
		PaginaPoblada pobladaActual = null;
		int numeroPagina = 0;
		
		paginaDocumento = documento.getPaginas().get(0);
		
		altoPaginaActual = 0;
		pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));

		Iterator<Seccion> iterador = seccionesFijas.keySet().iterator();
		while (iterador.hasNext()) {
			Seccion actual = iterador.next();
			if (imprimibleEnPagina(actual, numeroPagina)) {
				pobladaActual.addSeccion(seccionesFijas.get(actual));
				altoPaginaActual += seccionesFijas.get(actual).getAlto();
			}
		}

		Collections.sort(pobladaActual.getSecciones(), new ComparadorSeccionesPobladasPorPosicion());
		for (Pagina pagina : documento.getPaginas()) {
			Collections.sort(pagina.getSecciones(), new ComparadorElementosPorPosicion());
		}
		ArrayList<Seccion> listaSecciones = new ArrayList<Seccion>();
		paginaDocumento.getSeccionesYSubsecciones(listaSecciones);
		ArrayList<SeccionPoblada> eliminadas  = new ArrayList<SeccionPoblada>();

		for (int i=0; i<pobladaActual.getSecciones().size(); i++) {
			if (pobladaActual.getSecciones().get(i).getSeccion().getTipoSeccion() == TipoSeccion.Pie) {
				eliminadas.add(pobladaActual.getSecciones().get(i));
				pobladaActual.getSecciones().remove(i);
				i--;
			}
		}
		for (int i=0; i<eliminadas.size(); i++)
			pobladaActual.addSeccion(eliminadas.get(i));

		paginasPobladas.add(pobladaActual);
		numeroPagina++;

		if (documento.getPaginas().size() == 2) {
			PaginaPoblada nuevaPagina = new PaginaPoblada(documento.getPaginas().get(1));
			for (Seccion seccion : documento.getPaginas().get(1).getSecciones()) {
				seccion.poblarElementosFijos(escritor);
				seccion.calcularAltoPoblado(escritor);
				SeccionPoblada seccionPoblada = new SeccionPoblada(seccion.getNombre(), seccion.getAltoPoblado());
				for (Campo campo : seccion.getCampos()) {
					seccionPoblada.addCampoPoblado(campo, null);
				}
				seccionPoblada.setPobladaImpresion(true);
				seccionPoblada.setSeccion(seccion);


				nuevaPagina.addSeccion(seccionPoblada);
			}
			paginasPobladas.add(nuevaPagina);
			numeroPagina++;
		}
	}

	/**
	 * Searches every remaining populated section by name, not only those of the current document.
	 */
	private boolean tieneSeccionDoc(ArrayList<SeccionPoblada> seccionpoblada, String nombre) {
		for (SeccionPoblada s : seccionpoblada) {
			if (s.getNombre().equals(nombre)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Puts body and fixed sections into one list in position order. In multi-page mode each
	 * section becomes its own page; otherwise all of them share one page. getSizePaginasTicket
	 * reads the resulting heights.
	 */
	private void generarTickets() {
		paginasPobladas = new ArrayList<PaginaPoblada>();
		PaginaPoblada pobladaActual = null;
		PaginaPoblada pa1 = null;
		PaginaPoblada pa2 = null;
		ArrayList<SeccionPoblada> seccionesTickets = new ArrayList<SeccionPoblada>();
		
		seccionesTickets.addAll(seccionesPobladas);
		Iterator<Seccion> iterador = seccionesFijas.keySet().iterator();
		while (iterador.hasNext()) {
			Seccion actual = iterador.next();
			seccionesTickets.add(seccionesFijas.get(actual));
		}
		
		Collections.sort(seccionesTickets, new ComparadorSeccionesPobladasPorPosicion());	

		if (VariablesInformes.B_TICKETS_MULTI_PAGINA) {
			while (seccionesTickets.size() > 0) {
				pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));
				pobladaActual.addSeccion(seccionesTickets.get(0));
				seccionesTickets.remove(0);
				paginasPobladas.add(pobladaActual);
			}
		} else {
			pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));
			while (seccionesTickets.size() > 0) {
				pobladaActual.addSeccion(seccionesTickets.get(0));
				seccionesTickets.remove(0);
			}
			paginasPobladas.add(pobladaActual);
		}
		
	}
	
	/**
	 * Labels are fixed sections, one per label, so only pobladasFijas is used. In single-sheet
	 * mode every label goes on one page.
	 */
	private void generarEtiquetas() {
		if (!VariablesInformes.B_TICKETS_MULTI_PAGINA) {
			paginasPobladas = new ArrayList<PaginaPoblada>();
			PaginaPoblada pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));
			for (SeccionPoblada poblada: pobladasFijas) {
				pobladaActual.addSeccion(poblada);
			}
			paginasPobladas.add(pobladaActual);
		} else {
			paginasPobladas = new ArrayList<PaginaPoblada>();
			PaginaPoblada pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));
			// contador starts after the labels already used on the first sheet. With filas=3,
			// columnas=2 (6 per sheet) and etiquetaInicial=4, it starts at 5. The first label
			// raises it to 6, and the second closes the sheet, so that sheet takes 2 labels and
			// later sheets take 6.
			int contador = 1 + documento.getEtiquetaInicial();
			for (SeccionPoblada pobladaFija: pobladasFijas) {
				if (contador == documento.getConfiguracionPagina().getFilas() * documento.getConfiguracionPagina().getColumnas()) {
					contador = 1;
					pobladaActual.addSeccion(pobladaFija);
					paginasPobladas.add(pobladaActual);
					pobladaActual = new PaginaPoblada(documento.getPaginas().get(0));
				} else {
					contador++;
					pobladaActual.addSeccion(pobladaFija);
				}
			}
			// A partly filled last sheet is added only if it holds at least one label.
			if (contador > 1)
				paginasPobladas.add(pobladaActual);
		}
	}
	
	/**
	 * Flows the fields of every template page onto pages of usable height, each holding one
	 * synthetic Cabecera section. Values come from valoresInformes and from the writer's resolved
	 * formulas. A template page starts a new output page unless the previous one ended with a page
	 * break; in that case it continues below the used height. Field y coordinates of the template
	 * are changed in place.
	 */
	private void generarInforme() {
		paginasPobladas = new ArrayList<PaginaPoblada>();
		boolean saltoDePagina = false;
		int altoPagina = FuncionesGraficas.convertirMilimetrosAPPP(documento.getConfiguracionPagina().getAltoUtilizable());
		PaginaPoblada paginaPobladaActual = null;
		SeccionPoblada seccionPobladaActual = null;
		double altoDisponible = 0;
		double desplazamientoY = 0;
		
		for (Pagina pagina : documento.getPaginas()) {
			if (!saltoDePagina) {
				paginaDocumento = new Pagina(documento, 0, null);
				seccionActual = new Seccion(paginaDocumento, 0, null, TipoSeccion.Cabecera, 0.0, 0.0, documento.getConfiguracionPagina().getAnchoUtilizable(), documento.getConfiguracionPagina().getAltoUtilizable(), ficheroXML);
				paginaPobladaActual = new PaginaPoblada(paginaDocumento);
				paginasPobladas.add(paginaPobladaActual);
				seccionPobladaActual = new SeccionPoblada("", altoPagina);
				seccionPobladaActual.setSeccion(seccionActual);
				paginaPobladaActual.addSeccion(seccionPobladaActual);
				altoDisponible = altoPagina;
				desplazamientoY = 0;
			} else {
				desplazamientoY = altoPagina-altoDisponible;
				saltoDePagina = false;
			}
			for (Campo campo : pagina.getCampos()) {
				seccionActual.addCampo(campo);
				seccionPobladaActual.addCampoPoblado(campo, null);
			}
			for (Seccion seccion : pagina.getSecciones()) {
				ArrayList<Campo> campos = new ArrayList<Campo>();
				campos.addAll(seccion.getCampos());

				if (documento.getTipo() == TipoDocumento.Informe && seccion.getTipoSeccion() == TipoSeccion.Cabecera) {
					for (Seccion subSeccion : seccion.getSecciones()) {
						if (subSeccion.getTipoSeccion() == TipoSeccion.DescripcionFormulas) {
							campos.addAll(subSeccion.getCampos());
						} else if (subSeccion.getTipoSeccion() == TipoSeccion.Formulas || subSeccion.getTipoSeccion() == TipoSeccion.DescripcionPeriodos) {
							// Clones the period subsection's fields once per period, shifted right
							// by the subsection width, while width remains. Section width 200,
							// subsection x 50 and width 40 leave 150, 110, 70, 30 and then -10.
							// Three periods fit, at offsets 0, 40 and 80.
							double disponible = seccion.getAncho() - subSeccion.getX();
							int periodos = 0;
							for (Periodo periodo : documento.getPeriodosFormulas()) {
								disponible -= subSeccion.getAncho();
								
								if (disponible < 0) {
									break;
								}
								for (Campo campo : subSeccion.getCampos()) {
									Campo clonado = null;
									if (campo instanceof CampoFormula) {
										clonado = ((CampoFormula)campo).clonarCampoFormula();
										((CampoFormula)clonado).setPeriodo(periodo.getId());
									} else if (campo instanceof CampoTexto) {
										String texto = null;
										// Only a text field whose whole text is "@{periodo}" takes
										// the period's label. Any other text is passed on as null.
										if (((CampoTexto)campo).getTexto().equals("@{periodo}")) {
											texto = periodo.getTexto();
										}
										clonado = ((CampoTexto)campo).clonarCampoTexto(texto);
									} else if (campo instanceof CampoCuadro) {
										clonado = ((CampoCuadro)campo).clonarCampoCuadro();
									} else if (campo instanceof CampoImagen) {
										clonado = ((CampoImagen)campo).clonarCampoImagen();
									}
									if (clonado != null) {
										clonado.setX(clonado.getX() + (subSeccion.getAncho() * periodos));
										campos.add(clonado);
									}
								}
								periodos++;
							}
						}
					}
				}
				
				Collections.sort(campos, new ComparadorElementosPorPosicion());
				for (Campo campo : campos) {
					Object valor = null;
					// Data fields read the value stored under their report field name. A missing
					// value is logged and the field is still laid out with null.
					if (campo instanceof CampoDato) {
						if (valoresInformes.containsKey(campo.getCampoDeInforme())) {
							valor = valoresInformes.get(campo.getCampoDeInforme());
						} else {
							ConectorInformes.sendLog("Campo sin valor en el informe: " + campo.getNombre());
						}
					} else if (campo instanceof CampoFormula) {
						CampoFormula campoFormula = (CampoFormula)campo;
						// The resolved formulas are grouped by period, and a value is matched on
						// the formula's resolution id. Without a match the field is logged and
						// left null.
						if (escritor.getFormulasResueltas().containsKey(campoFormula.getPeriodo())) {
							ArrayList<FormulaResuelta> formulasResueltas = escritor.getFormulasResueltas().get(campoFormula.getPeriodo());
							for (FormulaResuelta formulaResuelta : formulasResueltas) {
								if (formulaResuelta.getId() == campoFormula.getFormula().getIdentificadorDeResolucion()) {
									valor = formulaResuelta.getSolucion();
									break;
								}
							}
						}
						if (valor == null) {
							ConectorInformes.sendLog("Formula sin valor en el informe: " + campo.getNombre());
						}
					}
					
					// A height of 0 means the field was never sized, so it is computed now with
					// the writer's measurements.
					int altoCampo = campo.getAltoPoblado();
					if (altoCampo == 0) {
						altoCampo = campo.calcularAltoPoblado(escritor);
					}
					// The field fits: it is shifted by the current offset, and the space left
					// becomes the page height minus its bottom edge in points.
					if (altoCampo <= altoDisponible) {
						campo.setY(campo.getY() + desplazamientoY);
					
						seccionActual.addCampo(campo);
						seccionPobladaActual.addCampoPoblado(campo, valor);
						altoDisponible = altoPagina-(FuncionesGraficas.convertirMilimetrosAPPP(campo.getY())+altoCampo);
					} else {
						// An extended text field that does not fit is split into chunks. Its text
						// is broken at line separators and wrapped to the field width before
						// splitting.
						if (campo instanceof CampoTexto && ((CampoTexto)campo).isExtendido()) {
							CampoTexto campoTexto = (CampoTexto)campo;
							ArrayList<String> lineasDatos = FuncionesGraficas.separarLineasSO(campoTexto.getTexto());
							ArrayList<String> lineasTexto = new ArrayList<String>();
							
							for (String lineaDatos : lineasDatos) {
								lineasTexto.addAll(FuncionesGraficas.calcularLineas(campoTexto.getAncho(), campoTexto.getTipoAjuste(), lineaDatos, escritor.getAnchoCadena(campoTexto, lineaDatos)));
							}
							
							// Line height is 14 points, or the font size plus 5 when a font is
							// set.
							int altoLinea = 14;
							if (campo.getFuente() != null)
								altoLinea = campo.getFuente().getSize() + 5;
							
							String nuevoTexto = "";
							ArrayList<String> sobrantes = new ArrayList<String>();
							sobrantes.addAll(lineasTexto);
							double posicionOriginal = campoTexto.getY();
							int origen = 0;
							int altoEnPaginaActual = 0;
							int indiceLineaOriginal = 0;
							while (!sobrantes.isEmpty()) {
								origen = indiceLineaOriginal;
								nuevoTexto = "";
								// Takes lines while the count stays below
								// altoDisponible/altoLinea. With 100 points free and 14-point
								// lines the limit is about 7.1, so up to 7 lines fit. With less
								// free space than one line, the chunk is empty and the text moves
								// to a new page.
								for (int i=indiceLineaOriginal; i<lineasTexto.size() && (i+1-origen) < (altoDisponible / altoLinea); i++) {
									nuevoTexto += lineasTexto.get(i) + "\n";
									sobrantes.remove(0);
									indiceLineaOriginal++;
								}
									
								CampoTexto nuevoCampoTexto = new CampoTexto(campoTexto.getId(), campoTexto.getNombre(), nuevoTexto, campoTexto.getX(), posicionOriginal, campoTexto.getAncho(), campoTexto.getAlto(), true);
								nuevoCampoTexto.setTipoAjuste(TipoAjuste.Dividir);
								nuevoCampoTexto.setY(nuevoCampoTexto.getY() + desplazamientoY);
								seccionActual.addCampo(nuevoCampoTexto);
								seccionPobladaActual.addCampoPoblado(nuevoCampoTexto, valor);
								
								// Remaining lines open a new page with the full height, and the
								// next chunk is placed at the top.
								if (!sobrantes.isEmpty()) {
									paginaDocumento = new Pagina(documento, 0, null);
									seccionActual = new Seccion(paginaDocumento, 0, null, TipoSeccion.Cabecera, 0.0, 0.0, documento.getConfiguracionPagina().getAnchoUtilizable(), documento.getConfiguracionPagina().getAltoUtilizable(), ficheroXML);
									paginaPobladaActual = new PaginaPoblada(paginaDocumento);
									paginasPobladas.add(paginaPobladaActual);
									seccionPobladaActual = new SeccionPoblada("", altoPagina);
									seccionPobladaActual.setSeccion(seccionActual);
									paginaPobladaActual.addSeccion(seccionPobladaActual);
									
									saltoDePagina = true;
									desplazamientoY = 0;
									altoDisponible = altoPagina;
									posicionOriginal = 0;
								} else {
									// After the last chunk, the offset becomes the extra height
									// the text took beyond its original box, floored at 0, so the
									// following fields move down.
									altoEnPaginaActual = nuevoCampoTexto.calcularAltoPoblado(escritor);
									desplazamientoY = FuncionesGraficas.pixelesAMilimetros(altoEnPaginaActual) - campo.getY() - campo.getAlto();
									if(desplazamientoY < 0) {
										desplazamientoY = 0;
									}
									altoDisponible = altoPagina-(FuncionesGraficas.milimetrosAPixeles(nuevoCampoTexto.getY())+altoEnPaginaActual);
								}
							}
						} else {
							// A non-extended field that does not fit opens a new page and is moved
							// to the top. The same negative offset then applies to the rest of the
							// template page.
							paginaDocumento = new Pagina(documento, 0, null);
							seccionActual = new Seccion(paginaDocumento, 0, null, TipoSeccion.Cabecera, 0.0, 0.0, documento.getConfiguracionPagina().getAnchoUtilizable(), documento.getConfiguracionPagina().getAltoUtilizable(), ficheroXML);
							paginaPobladaActual = new PaginaPoblada(paginaDocumento);
							paginasPobladas.add(paginaPobladaActual);
							seccionPobladaActual = new SeccionPoblada("", altoPagina);
							seccionPobladaActual.setSeccion(seccionActual);
							paginaPobladaActual.addSeccion(seccionPobladaActual);
							saltoDePagina = true;
							altoDisponible = altoPagina;
							desplazamientoY = -campo.getY();
						
							campo.setY(campo.getY() + desplazamientoY);												
							seccionActual.addCampo(campo);
							seccionPobladaActual.addCampoPoblado(campo, valor);
							altoDisponible = altoPagina-(campo.getY()+altoCampo);
						}
					}
				}
			}
		}

	}
	
	/**
	 * One fixed populated section per label, so this is the number of labels read in the first
	 * parse.
	 */
	public int getNumeroEtiquetasPapelContinuo() {
		return pobladasFijas.size();
	}
	
	/**
	 * The repeat rule of a section is checked against a 0-based page index. The page count is not
	 * known while the pages are laid out, so "Ultima" is printable on every page: generarPaginas
	 * then keeps the fixed sections on the last page only.
	 */
	private boolean imprimibleEnPagina(Seccion seccion, int pagina) {
		boolean imprimible = false;
		
		switch (seccion.getTipoRepeticion()) {
			case Primera:
				if(pagina == 0)imprimible= true;
				break;
			case Ultima:
				imprimible= true;
				break;
			case Todas:
				imprimible = true;
				break;
			// Parity is taken on the 0-based index, so the first, third and fifth printed pages
			// count as Pares. Repeat types not listed never print.
			case Pares:
				if (pagina % 2 == 0)
					imprimible = true;
				break;
			case Impares:
				if (pagina % 2 != 0)
					imprimible = true;
				break;
			default:
				break;
		}
		
		return imprimible;
	}
		
	/**
	 * Places the remaining body sections that match this template section, and then recurses into
	 * its child template sections. It returns false when the page has no room or the section
	 * cannot print here. A template section that is not Cuerpo and is printable adds nothing and
	 * returns true.
	 */
	private boolean addSeccionPoblada(PaginaPoblada paginaActual, Seccion seccionActual, int numeroPagina, int altoUtilizable) {
		endPage = false;
		boolean continuar = true;
		
		if (imprimibleEnPagina(seccionActual, numeroPagina)) {
			if(seccionActual.getTipoSeccion() == TipoSeccion.Cuerpo) {
				while(!endPage && seccionesPobladas.size() > 0 && seccionesPobladas.get(0).getNombre().equals(seccionActual.getNombre())) {
					// The section must fit in the remaining height. With 800 usable and 760 used,
					// a 40-point section fits and a 41-point one does not.
					if (altoUtilizable - altoPaginaActual >= seccionesPobladas.get(0).getAlto()) {
						if (seccionesPobladas.get(0).getSeccion().getSecciones().size() == 0) {
							paginaActual.addSeccion(seccionesPobladas.get(0));
							altoPaginaActual += seccionesPobladas.get(0).getAlto();
							seccionesPobladas.remove(0);

							// Counts down the sections left in the current document and restarts
							// at seccionesPP when it reaches 0.
							cantSeccPP--;

							numSecP++;



							if(cantSeccPP == 0) cantSeccPP = seccionesPP;


							// cnp reports whether this was the last body section of a document.
							// The page then ends there, so the next document starts on a new page.
							if (cnp.isLastSec(numSecP)) {
								endPage = true;
							}



						} else {
							// A section with child template sections is placed only as a whole
							// block with its children, so a parent never ends a page apart from
							// them.
							ArrayList<SeccionPoblada> seccionesPendientes = new ArrayList<SeccionPoblada>();
							 if (addSeccionConSubsecciones(paginaActual, numeroPagina, altoUtilizable, seccionesPendientes)) {
								for (SeccionPoblada seccionPendiente : seccionesPendientes) {
									paginaActual.addSeccion(seccionPendiente);
									altoPaginaActual += seccionPendiente.getAlto();
									seccionesPobladas.remove(seccionPendiente);
									// Each section of the block is counted like a single one, so
									// the page counter sees where the document ends.
									numSecP++;
									if (cnp.isLastSec(numSecP)) endPage = true;
								}
							} else {
								continuar = false;
							}
						}
						
					} else {
						// No room left: the page is closed, and the section stays at the head of
						// the list for the next page.
						continuar = false;
						endPage = true;
					}
					if (!continuar) {
						break;
					}
				}
				
				// At the end of a document the children are not visited: their call would reset
				// endPage and the next document would start on this page.
				if (continuar && !endPage) {
					for (int i=0; i<seccionActual.getSecciones().size(); i++) {
						continuar = continuar && addSeccionPoblada(paginaActual, seccionActual.getSecciones().get(i), numeroPagina, altoUtilizable);
						if (!continuar) {
							break;
						}
					}
				}
			}
		} else {
			// A template section that cannot print on this page drops the first remaining
			// populated section and stops the walk.
			continuar = false;
			seccionesPobladas.remove(0);
		}
		return continuar;
	}
	
	/**
	 * Collects into seccionesPendientes the populated section at indiceBloque plus the following
	 * sections named after its child template sections. Nested parents are handled by recursion
	 * with less height. Collection stops at the first section that is not a child. If anything
	 * does not fit, the list is cleared and false is returned, so none of the block is placed.
	 */
	private boolean addSeccionConSubsecciones(PaginaPoblada paginaActual, int numeroPagina, int altoUtilizable, ArrayList<SeccionPoblada> seccionesPendientes) {
		boolean continuar = true;
		
		int altoTotal = 0;
		SeccionPoblada actual = seccionesPobladas.get(indiceBloque);
		int indicadorDeSeccion = indiceBloque + 1;
		indiceBloque = 0;

		if (imprimibleEnPagina(actual.getSeccion(), numeroPagina)) {
			HashSet<String> seccionesPosibles = new HashSet<String>();
			seccionesPendientes.add(actual);
			altoTotal += actual.getAlto();
			for (Seccion seccion : actual.getSeccion().getSecciones())
				seccionesPosibles.add(seccion.getNombre());

			boolean fin = false;
			while (seccionesPobladas.size() > indicadorDeSeccion && !fin) {
				SeccionPoblada subSeccion = seccionesPobladas.get(indicadorDeSeccion++);
				subSeccion.getSeccion().getNombre();
				if (seccionesPosibles.contains(subSeccion.getNombre())) {
					if (subSeccion.getSeccion().getSecciones().size() == 0) {
						// Children need strictly more room than their total. With 100 free, 60
						// gathered and a 40-point child, 100 > 100 fails and the whole block is
						// rejected.
						if (altoUtilizable - altoPaginaActual > altoTotal + subSeccion.getAlto()) {
							altoTotal += subSeccion.getAlto();
							seccionesPendientes.add(subSeccion);
						} else {
							seccionesPendientes.clear();
							continuar = false;
							fin = true;
						}
					} else {
						// A nested parent continues from its own index. Afterwards the scan
						// resumes after the last gathered section, and the total is recomputed
						// over the whole shared list.
						indiceBloque = indicadorDeSeccion - 1;
						if (addSeccionConSubsecciones(paginaActual, numeroPagina, altoUtilizable - altoTotal, seccionesPendientes)) {
							indicadorDeSeccion = seccionesPobladas.indexOf(seccionesPendientes.get(seccionesPendientes.size() - 1)) + 1;
							altoTotal = 0;
							for (SeccionPoblada seccionPendiente : seccionesPendientes) {
								altoTotal += seccionPendiente.getAlto();
							}
						} else {
							seccionesPendientes.clear();
							continuar = false;
							fin = true;
						}
					}
				} else {
					fin = true;
				}
			}
			// Final check of the gathered total against the free height of the page.
			if (altoUtilizable - altoPaginaActual < altoTotal) {
				seccionesPendientes.clear();
				continuar = false;
			}
		} else {
			continuar = false;
		}
		return continuar;
	}

	/**
	 * Handles informe, campo and seccion elements; any other element name ends the parse.
	 */
	public void startElement(String uri, String name,  String qName, Attributes atributos) throws SAXException {
		int size = atributos.getLength();
		for (int i=0; i < size; i++) {
			// Matches on any attribute value, not only the name. A seccion with a value of
			// fld_cabecera starts a new document, and one with fld_cuerpo is a body section for
			// cnp.
			if (keepCountingDocs && name.equals("seccion") && atributos.getValue(i).equals("fld_cabecera")) {
				numDocs++;
				cnp.addDoc();
			}
			if (name.equals("seccion") && atributos.getValue(i).equals("fld_cuerpo")) {
				cnp.addSec();
			}

		}
		
		if (name.equals("informe")) {
			if (seccionActual != null) {
				throw new SAXException("Documento anidado");
			}
			seccionActual = null;
		} else if (name.equals("campo")) {
			// A null value attribute is kept as null. The string-like fields store it unchanged,
			// and number fields turn it into 0.
			String nombre = atributos.getValue ("name");
			String valor  = atributos.getValue ("value");
			
			// Report values are stored before the section check, so they are kept even if the
			// section check fails right after.
			if (documento.getTipo() == TipoDocumento.Informe || documento.getTipo() == TipoDocumento.MemoriaContable) {
				valoresInformes.put(nombre, valor);
			}

			if (seccionActual == null) {
				throw new SAXException("Campo sin seccion padre");
			}
			valoresSeccion.put(nombre, valor);

			if (nombre == null) {
				throw new SAXException("Campo sin nombre");
			}
			
			ArrayList<Campo> campos = seccionActual.getCampoPorReferencia(nombre);
			
			for (Campo campo : campos) {
				if (!preprocesar) {
					if (seccionPobladaActual != null) {
							// Each data field kind updates its slot if the populated section
							// already has one, and adds it otherwise.
							if (campo instanceof CampoDatoString) {
								if (seccionPobladaActual.contieneCampoPoblado(campo))
									seccionPobladaActual.actualizaCampoPoblado(campo, valor);
								else
									seccionPobladaActual.addCampoPoblado(campo, valor);
							} else if (campo instanceof CampoDatoQR) {
								if (seccionPobladaActual.contieneCampoPoblado(campo))
									seccionPobladaActual.actualizaCampoPoblado(campo, valor);
								else
									seccionPobladaActual.addCampoPoblado(campo, valor);
							} else if (campo instanceof CampoDatoQRVerifactu) {
							if (seccionPobladaActual.contieneCampoPoblado(campo))
								seccionPobladaActual.actualizaCampoPoblado(campo, valor);
							else
								seccionPobladaActual.addCampoPoblado(campo, valor);
						} else if (campo instanceof CampoDatoImagenAdjunta) {
								if (seccionPobladaActual.contieneCampoPoblado(campo))
									seccionPobladaActual.actualizaCampoPoblado(campo, valor);
								else
									seccionPobladaActual.addCampoPoblado(campo, valor);
							} else if (campo instanceof CampoDatoFecha) {
								if (seccionPobladaActual.contieneCampoPoblado(campo))
									seccionPobladaActual.actualizaCampoPoblado(campo, valor);
								else
									seccionPobladaActual.addCampoPoblado(campo, valor);
							} else if (campo instanceof CampoDatoDouble) {
								Double valorDouble;
								if (valor != null && !valor.equals("")) {
									try {
										// A decimal comma is accepted, so "12,5" reads as 12.5.
										// "1.234,5" becomes "1.234.5", is logged as invalid and
										// stored as 0. Empty or missing values are also stored as
										// 0.
										valorDouble = Double.valueOf(valor.replace(",", "."));
									} catch (Exception e) {
										ConectorInformes.sendLog("Valor numerico no valido: " + valor);
										valorDouble = new Double(0);
									}
								} else {
									valorDouble = new Double(0);
								}
								if (seccionPobladaActual.contieneCampoPoblado(campo))
									seccionPobladaActual.actualizaCampoPoblado(campo, valorDouble);
								else
									seccionPobladaActual.addCampoPoblado(campo, valorDouble);
							} else if (campo instanceof CampoCodigoBarras) {
								String valorCodigoBarras = valor;
								CampoCodigoBarras codigoBarras = (CampoCodigoBarras)campo;
								boolean pendiente = false;
								
								// With a mask, the stored value is the mask, and the field is
								// queued so the mask is resolved against the section's values once
								// the section ends.
								if (codigoBarras.getMascara() != null && !codigoBarras.getMascara().equals("")) {
									valorCodigoBarras = codigoBarras.getMascara();
									pendiente = true;
								}
								
								if (seccionPobladaActual.contieneCampoPoblado(campo)) {
									seccionPobladaActual.actualizaCampoPoblado(campo, valorCodigoBarras);
								} else {
									seccionPobladaActual.addCampoPoblado(campo, valorCodigoBarras);
								}
								
								if (pendiente) {
									codigosDeBarraPendientes.add(seccionPobladaActual.getCampoPoblado(campo));
								}
							} else if (campo instanceof CampoMultiFuente) {
								if (seccionPobladaActual.contieneCampoPoblado(campo)) {
									seccionPobladaActual.actualizaCampoPoblado(campo, valor);
								} else {
									seccionPobladaActual.addCampoPoblado(campo, valor);
								}
							} else if (campo instanceof CampoCondicionado) {
							if (seccionPobladaActual.contieneCampoPoblado(campo)) {
								seccionPobladaActual.actualizaCampoPoblado(campo, valor);
							} else {
								seccionPobladaActual.addCampoPoblado(campo, valor);
							}
						}
					}
				} else {
					// In the first pass, each value is fed into every accumulator of the field
					// except the per-page ones. A value that is not numeric is logged and skipped.
					// The accumulators are keyed by the report field they read, and only the data
					// fields feed them, so the calculated fields in the list do not add it again.
					if (!(campo instanceof ICampoCalculado) && camposCalculados.containsKey(nombre)) {
						// Per-page accumulators are skipped here. The value goes to the integer or
						// the decimal accumulator after the comma is replaced with a dot.
						for (ICampoCalculado campoCalculado : camposCalculados.get(nombre)) {
							if (campoCalculado.getTipoAcumulado() != TipoAcumulado.Pagina) {
								try {
									if (valor != null) {
										if (campoCalculado instanceof CampoCalculadoInt) {
											campoCalculado.aplicarOperacion(Integer.valueOf(valor.replace(",", ".")));
										} else if (campoCalculado instanceof CampoCalculadoDouble) {
											campoCalculado.aplicarOperacion(Double.valueOf(valor.replace(",", ".")));
										}

									}
								} catch (NumberFormatException e) {
									ConectorInformes.sendLog("Excepcion de formato: " + e.getMessage());
								}
							}
						}
					}
					// Extensible fields get their value now so that calcularAltoPoblado can size
					// them from the real content.
					if (campo.isExtensible()) {
						Datos datos = new Datos();
						datos.addDato("value", atributos.getValue("value"));
						campo.poblar(datos);
					}
					campo.calcularAltoPoblado(escritor);
				}
			}
		} else if (name.equals("seccion")) {
			
			// Formats barcodes still pending from the previous section before its values are
			// cleared. This stops values from leaking into the next section.
			if (!codigosDeBarraPendientes.isEmpty()) {
				for (CampoPoblado codigoBarras : codigosDeBarraPendientes) {
					codigoBarras.setValor(FuncionesCodigosDeBarra.formatearCodigoDeBarras(((CampoCodigoBarras)codigoBarras.getCampo()).getTipoCodigo(), (String)codigoBarras.getValor(), valoresSeccion));
				}
				codigosDeBarraPendientes.clear();
			}
			valoresSeccion.clear();


			Calendar calendario = new GregorianCalendar();
			int dia = calendario.get(Calendar.DATE);
			int mes = calendario.get(Calendar.MONTH)+1;
			int year = calendario.get(Calendar.YEAR);

			// Builds dd/MM/yyyy with zero padding, so day 5 and month 3 become 05 and 03.
			String fechaImpresion = (dia < 10 ?  "0" + Integer.toString(dia) : Integer.toString(dia)) + "/" 
					+ (mes < 10 ?  "0" + Integer.toString(mes) : Integer.toString(mes)) + "/" + Integer.toString(year);
			valoresSeccion.put("@{nPag}", Integer.toString(paginaSolicitada + 1));
			valoresSeccion.put("@{totPag}", Integer.toString(totalPaginas));
			valoresSeccion.put("@{fechaImpresion}", fechaImpresion);
			
			String nombre = atributos.getValue("name");
			
			// A body section may carry its template name in a Nombre attribute, which then
			// replaces the generic name.
			if (nombre.equals("fld_cuerpo") && atributos.getValue("Nombre") != null) {
				nombre = atributos.getValue("Nombre");
			}
			Seccion actual = null;
			// Looks the name up inside the open section first, and otherwise among the page's
			// sections. Failing both, the page's only Cuerpo section is used if its
			// getTipoCamposDisponibles equals the name. With two or more Cuerpo sections, no
			// fallback applies.
			if(seccionActual != null) {
				actual = seccionActual.getSeccionPorNombre(nombre);
			} else {
				actual = paginaDocumento.getSeccionPorNombre(nombre);

				if (actual == null) {
					int cuerpos = 0;
					Seccion cuerpo = null;
					for (Seccion seccion: paginaDocumento.getSecciones()) {
						if (seccion.getTipoSeccion() == TipoSeccion.Cuerpo) {
							cuerpo = seccion;
							cuerpos++;
						}
					}
					if (cuerpos == 1) {
						if (atributos.getValue("name") != null &&
								atributos.getValue("name").equals(cuerpo.getTipoCamposDisponibles())) {
							actual = cuerpo;
						}
					}
				}
			}
			
			if (actual == null) {
				throw new SAXException("Estructura de secciones incorrecta");
			}
			
			seccionActual = actual;

			
			if (preprocesar) {
				poblarCamposGenerados(actual);

				// Closes totals when the new section is at the same or a higher level than the top
				// of the stack. Unrelated entries are popped until one with the same name is
				// found, and that one receives its accumulator results, which are then reset. If
				// no name matches, the stack is emptied without copying anything.
				if (!pilaSeccionesPobladas.empty() && actual.getNivel() <= pilaSeccionesPobladas.peek().getSeccion().getNivel()) {
					while (!pilaSeccionesPobladas.empty() && !pilaSeccionesPobladas.peek().getNombre().equals(actual.getNombre()))
						pilaSeccionesPobladas.pop();
					if (!pilaSeccionesPobladas.empty()) {
						SeccionPoblada pobladaActual = pilaSeccionesPobladas.pop();
						for (CampoPoblado campoPoblado : pobladaActual.getCamposPoblados()) {
							if (campoPoblado.getCampo() instanceof CampoCalculado) {
								campoPoblado.setValor(((CampoCalculado)campoPoblado.getCampo()).obtenerResultado());
								((CampoCalculado)campoPoblado.getCampo()).establecerResultado(null);
							}
						}
					}
				}
			} else {
				// Body sections map to the next slot with this name on the current page, starting
				// from the scan position.
				if (actual.getTipoSeccion() == TipoSeccion.Cuerpo) {
					for (int i=totalSeccionesPobladas; i<paginasPobladas.get(paginaActual).getSecciones().size(); i++) {
						totalSeccionesPobladas++;
						if (paginasPobladas.get(paginaActual).getSecciones().get(i).getNombre().equals(actual.getNombre())) {
							seccionPobladaActual = paginasPobladas.get(paginaActual).getSecciones().get(i);
							break;
						}
					}
				} else {
					// Labels and multi-row layouts match fixed sections in file order through
					// pobladasFijas. Other layouts share one populated section per fixed template
					// section.
					if (documento.getTipo() == TipoDocumento.Etiqueta) {
						for (int i=totalSeccionesFijasPobladas; i<pobladasFijas.size(); i++) {
							totalSeccionesFijasPobladas++;
							if (pobladasFijas.get(i).getNombre().equals(actual.getNombre())) {
								seccionPobladaActual = pobladasFijas.get(i);
								break;
							}
						}
					} else {
						if (documento.getConfiguracionPagina().getFilas() > 1) {
							for (int i=totalSeccionesFijasPobladas; i<pobladasFijas.size(); i++) {
								totalSeccionesFijasPobladas++;
								if (pobladasFijas.get(i).getNombre().equals(actual.getNombre())) {
									seccionPobladaActual = pobladasFijas.get(i);
									break;
								}
							}
						} else {
							seccionPobladaActual = seccionesFijas.get(actual);
						}
					}
				}
				
				if (seccionPobladaActual != null) {
					for (Campo campo : seccionPobladaActual.getSeccion().getCampos()) {
						
						if (campo == null)
							continue;
						
						// Calculated fields keep the total copied in during the first pass.
						if (campo != null && (campo.getCampoDeInforme() == null || campo instanceof CampoCalculado))
							continue;
						
						boolean codigoBarrasPendiente = false;
						String campoInforme = campo.getCampoDeInforme();
						// Every field with a report field name first gets "", so a data field
						// absent from this section's data prints empty instead of an earlier
						// value. The campo elements overwrite it afterwards.
						String valor = "";
						
						if (campo instanceof CampoFormula) {
							CampoFormula campoFormula = (CampoFormula)campo;
							Formula formula = campoFormula.getFormula();
							int periodo = campoFormula.getPeriodo();
							
							if (escritor.getFormulasResueltas().containsKey(periodo)) {
								ArrayList<FormulaResuelta> formulasResueltas = escritor.getFormulasResueltas().get(periodo);
								for (FormulaResuelta formulaActual : formulasResueltas) {
									if (formulaActual.getId() == formula.getIdentificadorDeResolucion()) {
										valor = formulaActual.getSolucion();
										break;
									}
								}
							}
						} else {
							if(campoInforme.equals("@{fechaImpresion}")) {
								valor = fechaImpresion;
							} else if (campo.getNombre().equals("Página") || campoInforme.equals("@{nPag}")) {
								// Page number within the document, from the size of cnp.docPages.
								// With size 3, index 4 gives 5 % 3 = 2, and index 2 gives 0, which
								// is shown as 3.
								int pagina = (paginaSolicitada + 1) % cnp.docPages.size();
								if (pagina == 0)
									pagina = cnp.docPages.size();
								valor = Integer.toString(pagina);
							} else if (campoInforme.equals("@{totPag}")) {
								// The total is the page count of the document this page belongs
								// to, in front pages as the writers count it. Tickets and labels
								// are not counted per document: cantDocs is 1 for them.
								valor = Integer.toString(documento.getTipo() == TipoDocumento.Ticket || documento.getTipo() == TipoDocumento.Etiqueta ? totalPaginas / cantDocs : cnp.getNumPagesByNumber(paginaBuscada));
							} else if (campoInforme.equals("@{codigoBarras}")) {
								CampoCodigoBarras codigoBarras = (CampoCodigoBarras)campo;
								if (codigoBarras.getMascara() != null && !codigoBarras.getMascara().equals("")) {
									valor = codigoBarras.getMascara();
									codigoBarrasPendiente = true;
								}
							}
						}
						// Updates the slot if present, otherwise adds it, as the campo elements
						// do.
						if (seccionPobladaActual.contieneCampoPoblado(campo))
							seccionPobladaActual.actualizaCampoPoblado(campo, valor);
						else
							seccionPobladaActual.addCampoPoblado(campo, valor);
							
						if (codigoBarrasPendiente)
							codigosDeBarraPendientes.add(seccionPobladaActual.getCampoPoblado(campo));
					}
				}
				
			}
		} else {
			throw new SAXException("Elemento no identificado " + name);
		}
	}



	/**
	 * Ends a section in either pass. It also closes every remaining total when informe ends.
	 */
	public void endElement(String uri, String name, String qName) throws SAXException {
		if (name.equals("informe")) {
			while (!pilaSeccionesPobladas.empty()) {
				SeccionPoblada pobladaActual = pilaSeccionesPobladas.pop();
				for (CampoPoblado campoPoblado : pobladaActual.getCamposPoblados()) {
					if (campoPoblado.getCampo() instanceof CampoCalculado) {
						campoPoblado.setValor(((CampoCalculado)campoPoblado.getCampo()).obtenerResultado());
						((CampoCalculado)campoPoblado.getCampo()).establecerResultado(null);
					}
				}
			}
		} else if (name.equals("campo")) {
		} else if (name.equals("seccion")) {
			
			// Formats the barcodes queued while this section was open, using all of its values.
			if (!codigosDeBarraPendientes.isEmpty()) {
				for (CampoPoblado codigoBarras : codigosDeBarraPendientes) {
					codigoBarras.setValor(FuncionesCodigosDeBarra.formatearCodigoDeBarras(((CampoCodigoBarras)codigoBarras.getCampo()).getTipoCodigo(), (String)codigoBarras.getValor(), valoresSeccion));
				}
				codigosDeBarraPendientes.clear();
			}
			
			if (null == seccionActual) {
				throw new SAXException("Cerrando seccion no abierta: " + name);
			} 
			Seccion actual = seccionActual;

			if (preprocesar) {
				// In the first pass the calculated fields and the section are sized, and a
				// populated section is created. Its calculated fields start as null, and the stack
				// logic fills them when totals close. Body sections go to the layout list, fixed
				// ones to the map and list, and both are pushed on the stack.
				for (ICampoCalculado campoCalculado : actual.getCamposCalculados()) {
					((CampoCalculado)campoCalculado).calcularAltoPoblado(null);
				}
				actual.calcularAltoPoblado(null);
				SeccionPoblada seccionPoblada = new SeccionPoblada(actual.getNombre(), actual.getAltoPoblado());
				seccionPoblada.setSeccion(actual);
				

				for (Campo campo : actual.getCampos()) {
					if (campo instanceof CampoCalculado) {
						seccionPoblada.addCampoPoblado(campo, null);
					}
				}
				
				if (actual.getTipoSeccion() == TipoSeccion.Cuerpo) {
					seccionesPobladas.add(seccionPoblada);
					pilaSeccionesPobladas.push(seccionPoblada);
				} else {
					seccionesFijas.put(actual, seccionPoblada);
					pobladasFijas.add(seccionPoblada);
					pilaSeccionesPobladas.push(seccionPoblada);
				}
			} else {
				// A body section or a label marks only the first unmarked slot of that name on the
				// current page. A fixed section is marked on every page where it appears, because
				// the same populated object is reused across pages.
				if(actual.getTipoSeccion() == TipoSeccion.Cuerpo || documento.getTipo() == TipoDocumento.Etiqueta) {
					for (SeccionPoblada seccion : paginasPobladas.get(paginaActual).getSecciones()) {
						if (seccion.getNombre().equals(actual.getNombre())) {
							if (!seccion.isPobladaImpresion()) {
								seccion.setPobladaImpresion(true);
								break;
							}
						}
					}
				} else {
					for (int i=0; i<paginasPobladas.size(); i++) {
						for (int j=0; j<paginasPobladas.get(i).getSecciones().size(); j++) {
							if (paginasPobladas.get(i).getSecciones().get(j).getNombre().equals(actual.getNombre())) {
								paginasPobladas.get(i).getSecciones().get(j).setPobladaImpresion(true);
							}
						}
					}
				}
				
				// The page is complete once all of its sections are marked, reverse and fixed ones
				// included.
				boolean completa = true;
				for (int i=0; i<paginasPobladas.get(paginaActual).getSecciones().size(); i++) {
					completa = completa && paginasPobladas.get(paginaActual).getSecciones().get(i).isPobladaImpresion();
					if (!completa) {
						break;
					}
				}
				
				if (completa) {
					// La excepcion corta el parseo al llegar a la pagina buscada
					if (paginaBuscada == paginaActual) {
						throw new SAXException("Encontrada");
					}
					// Moves on to the next page and restarts the body-section scan there.
					paginaActual++;
					totalSeccionesPobladas = 0;
				}
			}
			// Clears the template section's populated state and closes it, so the next seccion
			// element is looked up from the page again.
			actual.despoblarSeccion();
			seccionActual = null;
		} else {
			throw new SAXException("Cerrando elemento no existente: " + name);
			
		}
	}
	/**
	 * Current size of the page list. This can shrink while the pdf path removes reverse pages;
	 * getNumPaginas keeps the count taken at the end of iniciar.
	 */
	public int getNumeroPaginas() {
		int totalPaginas = 0;
		if (paginasPobladas != null)
			totalPaginas = paginasPobladas.size();
		return totalPaginas;
	}
	public int getNumPaginas() {
		return totalPaginas;
	}

	public boolean tieneReverso() {
		if (documento.getPaginas().size() == 2)
			return true;
		else
			return false;
	}

	/**
	 * Heights per ticket page. In multi-page mode each page holds a single section, so its height
	 * is used; otherwise the heights of all sections are summed.
	 */
	public int[] getSizePaginasTicket() {
		int[] paginas = null;
		
		if (paginasPobladas != null) {
			paginas = new int[paginasPobladas.size()];
			
			if (VariablesInformes.B_TICKETS_MULTI_PAGINA) {
				for (int i=0; i<paginasPobladas.size(); i++)
					paginas[i] = paginasPobladas.get(i).getSecciones().get(0).getAlto();
			} else {
				for (int i=0; i<paginasPobladas.size(); i++) {
					int total = 0;
					
					for (SeccionPoblada seccion : paginasPobladas.get(i).getSecciones()) {
						total += seccion.getAlto();
					}
					paginas[i] = total;
				}
			}
		}

		return paginas;
	}

	/**
	 * Sizes the template fields whose report field is a generated placeholder, so their height is
	 * known before layout.
	 */
	private void poblarCamposGenerados(Seccion actual) {
		if (actual != null) {
			for (Campo campo: actual.getCampos()) {
				String campoInforme = campo.getCampoDeInforme();

				if (campoInforme != null && FuncionesGraficas.isCampoGenerado(campoInforme)) {
					campo.calcularAltoPoblado(escritor);
				}
			}
		}

		int indicador = 0;
		if (indicador==0)
			indicador = 1;
	}


	public Documento getDocumento() {
		return documento;
	}



	public int getNumDocs() {
		return numDocs;
	}

	/**
	 * Overrides the document count that generarPaginas uses for seccionesPP and cantDocs.
	 */
	public void setNumDocs(int numDocs) {
		this.numDocs = numDocs;
	}
}
