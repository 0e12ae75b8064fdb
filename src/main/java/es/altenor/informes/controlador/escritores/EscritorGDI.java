/*
 * Renders a populated document with AWT graphics and sends it to a printer through the Java print
 * API. iniciar finds the printer and optional tray, sizes a Book by document type and prints it,
 * either directly or after the print dialog. Ticket pages are sized by their content, continuous
 * labels are stacked on one sheet, and reports use the physical page. For each page index the
 * print system calls PaginaImprimible.print, which gets populated pages from the reader (or from
 * ppsnew for split tickets) and calls generarImagenes to rebuild that page's image maps. It then
 * draws page fields and sections through imprimirSeccion and imprimirCampo. Vertical border lines
 * collect in lineasVerticales across sections so that boxes which touch merge into one stroke, and
 * finalizarPagina draws the lines still pending.
 */
package es.altenor.informes.controlador.escritores;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.VariablesInformes;
import es.altenor.informes.controlador.funciones.FuncionesCodigosDeBarra;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.controlador.lectores.LectorSAXDatos;
import es.altenor.informes.modelo.CampoPoblado;
import es.altenor.informes.modelo.ConfiguracionPagina;
import es.altenor.informes.modelo.Datos;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.Fondo;
import es.altenor.informes.modelo.ISeccion;
import es.altenor.informes.modelo.Linea;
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
import es.altenor.informes.modelo.campos.CampoGrafica;
import es.altenor.informes.modelo.campos.CampoImagen;
import es.altenor.informes.modelo.campos.CampoLinea;
import es.altenor.informes.modelo.campos.CampoMultiFuente;
import es.altenor.informes.modelo.campos.CampoTexto;
import es.altenor.informes.modelo.comparators.ComparadorElementosPorPosicion;
import es.altenor.informes.modelo.condiciones.Condicion;
import es.altenor.informes.modelo.condiciones.TipoResultadoCondicion;
import es.altenor.informes.modelo.constantes.ConstantesInformes;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.widgets.enums.TipoDTD;
import es.altenor.widgets.utils.Par;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.swing.ImageIcon;

import webServices.SessionWebServicesDatisa;

public class EscritorGDI extends Escritor
{
	// Flag que indica si ya se ha iniciado el proceso de impresión
	private boolean iniciado = false;
	// Impresora utilizada
	private PrintService impresora = null;
	// Mapa de fuentes TrueType mapeadas y ya instaladas
	private HashMap<String, Font> mapaFuentesTTF = null;
	// Líneas verticales actualemente tratadas
	private HashMap<Integer, Linea> lineasVerticales = null;
	// Mapa de imágenes para los campos con imágenes temporalmente guardadas
	private HashMap<Campo, ImageIcon> mapaImagenes = null;
	// Mapa de imágenes para los campos con imágenes adjuntas por id se sesión
	private HashMap<String, ImageIcon> mapaImagenesAdjuntas = null;
	// Mapa de imágenes para los campos con qr
	private HashMap<String, ImageIcon> mapaQR = null;
	// Mapa de imágenes para los campos con imágenes condicionadas
	private HashMap<Condicion, ImageIcon> mapaCondiciones = null;
	// Mapa de códigos de barras
	private HashMap<String, ImageIcon> mapBarsCode = null;
	// Flag del modo test
	private boolean modoTest = false;
	// Trabajo de impresión
	private PrinterJob trabajo = null;
	// Libro a imprimir
	private Book libro = null;
	// Formato de página
	private PageFormat formatoPagina = null;
	// Array de páginas para los tickets multipágina
	public PaginaPoblada[] ppsnew;
	public int j = 0;
	/**
	 * Set by obtenerFacturaDeTicket to the number of printed pages of a split ticket, and used by
	 * PaginaImprimible.print as the upper bound of page indices in that mode.
	 */
	public int cRealPaginas = 0; //cuantas páginas reales
	// Tipo de escritor
	public String tipo = "GDI";
	// Controlador de número de página
	public ControlNumPag cnp;
	//Ruta imagenes adjuntos
	private String rutaDeDatos = null;
	// Sesión de servicios web
	private SessionWebServicesDatisa ss = null;
	
	
	//Path datos
	public String getRutaImagenesAdjuntos()
	{
		return rutaDeDatos;
	}
	public void setRutaImagenesAdjuntos(String rutaImagenesAdjuntos)
	{
		this.rutaDeDatos =  rutaImagenesAdjuntos;
	}
	
	/**
	 * Constructor parametrizado
	 * @param documento Documento definido para poblar
	 */
	public EscritorGDI(Documento documento, Optional<SessionWebServicesDatisa> ss)
	{
		// The base writer has to receive the document first, because getDocumento() is read
		// throughout the rest of construction and printing.
		super(documento);
		// When no session is given, ss stays null and is passed as null to
		// descargaImagenYGuardaEnRuta for attached images.
		ss.ifPresent(servicio->{this.ss = servicio;});
		
		
		// The maps are created once per writer. generarImagenes clears the image, attachment, QR
		// and bar code maps for each page but does not clear mapaCondiciones, whose entries are
		// keyed by Condicion and overwritten instead.
		mapaFuentesTTF = new HashMap<>();
		lineasVerticales = new HashMap<>();
		mapaImagenes = new HashMap<>();
		mapaImagenesAdjuntas = new HashMap<>();
		mapaQR = new HashMap<>();
		mapaCondiciones = new HashMap<>();
		mapBarsCode = new HashMap<>();
		// Carga y verificación de las fuentes TrueType
		ArrayList<String> fuentesTTF = documento.getFuentesTTF();
		// The fonts are loaded once, by file name. A name repeated in the list is skipped through
		// the containsKey check, so the first load wins.
		for (int i = 0; i < fuentesTTF.size(); i++)
		{
			if (!mapaFuentesTTF.containsKey(fuentesTTF.get(i)))
			{
				Font fuente = null;
	            try
	            {
	                // The file name is appended directly to the fonts path, with no separator
	                // added between them.
	                String ficheroFuente = ConectorInformes.getFontsPath() + fuentesTTF.get(i); 
					InputStream is = new FileInputStream(ficheroFuente);
	                fuente = Font.createFont(Font.TRUETYPE_FONT, is);
	                is.close();
	            }
	            catch (Exception ex)
	            {
	                // Any failure to open or parse the font leaves its name out of mapaFuentesTTF,
	                // so fields that request that font fall back to the other font rules in
	                // imprimirCampo.
	                fuente = null;
	            }
				if (fuente != null) mapaFuentesTTF.put(fuentesTTF.get(i), fuente);
			}
		}
		// Inicialización de flags 
		if (!documento.getTipo().equals(TipoDocumento.Etiqueta)) {
			if (documento.isVariasPaginas()) {
				VariablesInformes.B_TICKETS_MULTI_PAGINA = true;
			} else {
				VariablesInformes.B_TICKETS_MULTI_PAGINA = false;
			}
		} else {
			// Labels always set the flag, so print places each label by the column and row
			// adjustments rather than by stacking labels as continuous paper.
			VariablesInformes.B_TICKETS_MULTI_PAGINA = true; // Flag a true pues se debe tratar a las etiquetas como tickets
		}
	}
	
	/**
	 * Define los puntos por pulgada para calcular las conversiones de unidades
	 */
	public void setDpi(int dpi)
	{
		// The DPI is stored statically in FuncionesGraficas, so every later millimetre-to-point
		// conversion uses it. It has to be set before iniciar computes page sizes.
		FuncionesGraficas.setDpi(dpi);
	}
	
	/**
	 * Prepara el libro de páginas y lo envía a la impresora indicada o, si no existe, al diálogo de impresión
	 */
	@SuppressWarnings("unused")
	public void iniciar(LectorSAXDatos lector, String nombreImpresora, String bandeja)
	{
		// The base initialisation runs on every call. The iniciado guard below then lets the
		// printer lookup and the print job run only once per writer.
		super.iniciar(lector, nombreImpresora);
		if (!iniciado)
		{
			iniciado = true;
			// Búsqueda de la impresora por nombre
			PrintService[] listaImpresoras = PrintServiceLookup.lookupPrintServices(null, null);
			if (nombreImpresora != null)
			{
				for (int i = 0; i < listaImpresoras.length; i++)
				{
					// The match is exact and case-sensitive, and the first service with that name
					// is taken.
					if (listaImpresoras[i].getName().equals(nombreImpresora))
					{
						impresora = listaImpresoras[i];
						break;
					}
				}
			}
			// Creación del trabajo de impresión y cálculo de dimensiones
			trabajo = PrinterJob.getPrinterJob();
			libro = new Book();
			// Both page dimensions are converted from millimetres to printer units with the DPI
			// set through setDpi.
			int anchoPPP = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getAncho().doubleValue());
			int altoPPP = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getAlto().doubleValue());
			try
			{
				// Inicialización del lector
				lector.iniciar(this);
				// A ticket's paper height is derived from the heights the reader produced, not
				// from the configured page height.
				if (getDocumento().getTipo() == TipoDocumento.Ticket)
				{
					// Las dimensiones de los tickets dependen de la información, no del tamaño físico de papel
					int[] dimensionesPaginas = lector.getSizePaginasTicket();
					// A null size array means the reader generated nothing. The error is logged
					// and the method returns without starting a job.
					if (dimensionesPaginas == null)
					{
						ConectorInformes.sendLog("Error de impresion: No se generaron paginas");
						return;
					}
					// An offset of 0 passes every book index unchanged to PaginaImprimible.
					PrintableWrapper wrapper = new PrintableWrapper(new PaginaImprimible(lector), 0);
					if (VariablesInformes.B_TICKETS_MULTI_PAGINA) { 
						// Imprimir tickets multi-página
						int dimensionTotal = 0;
						int cantidadRealPaginas = 1;
						
						// Splitting needs at least a header, one body line and a footer, which are
						// the first, middle and last entries of the size array.
						if (lector.getDocumento().isVariasPaginas() && dimensionesPaginas.length >= 3) {
							// In split mode each printed page is exactly the usable height.
							dimensionTotal = FuncionesGraficas.convertirMilimetrosAPPP(lector.getDocumento().getConfiguracionPagina().getAltoUtilizable().doubleValue());
							
							//obtener 1º y últiima libre
							int altoFijo = dimensionesPaginas[0]+dimensionesPaginas[dimensionesPaginas.length -1];
							// The lines per page come from integer division. For example, usable
							// 800, header 100 and footer 100 leave 600, and a line height of 50
							// gives 12 lines. A zero line height or a zero line count throws
							// ArithmeticException, which the outer catch logs.
							int altoDisponible = dimensionTotal-altoFijo;
							int cantidadLineas = altoDisponible/dimensionesPaginas[1];					
							int numeroPaginas = dimensionesPaginas.length;
							// The page count is the ceiling of body lines over lines per page.
							// With 30 entries there are 28 body lines, 28 % 12 = 4, and so 28 / 12
							// + 1 = 3 pages.
							int resto = (numeroPaginas - 2) % cantidadLineas;
							if (resto != 0) {
								cantidadRealPaginas = ((numeroPaginas - 2) / cantidadLineas) + 1;
							} else {
								cantidadRealPaginas = ((numeroPaginas - 2) / cantidadLineas);
							}
							
							// Builds ppsnew, cnp and cRealPaginas, which print reads later. It
							// recomputes the count from the heights of the pages' first sections
							// rather than from this size array.
							obtenerFacturaDeTicket(dimensionesPaginas.length, lector);
							
						}else {
							// Without splitting, the whole ticket goes on one paper whose height
							// is the sum of all pieces.
							for (int dimension : dimensionesPaginas) {
								dimensionTotal += dimension;
							}
						}
						
						// The paper is exactly the content size, and its imageable area starts at
						// 0,0 with no margins.
						formatoPagina = new PageFormat();
						formatoPagina.setOrientation(PageFormat.PORTRAIT);
						if (getDocumento().isApaisado()) formatoPagina.setOrientation(PageFormat.LANDSCAPE);
						Paper papel = new Paper();
						papel.setSize(anchoPPP, dimensionTotal);
						papel.setImageableArea(0, 0, anchoPPP, dimensionTotal);
						formatoPagina.setPaper(papel);
						
						if (lector.getDocumento().isVariasPaginas() && dimensionesPaginas.length >= 3) {
							// Appending with a count registers that many book pages sharing the
							// same format and printable.
							libro.append(wrapper, formatoPagina, cantidadRealPaginas);
						}else {
							libro.append(wrapper, formatoPagina);	
						}
					} else { // Imprimir el ticket completo en una sola página
						int dimensionTotal = 0;
						for (int dimension : dimensionesPaginas) dimensionTotal += dimension;
						// Ten extra points of paper are added below the content of an unsplit
						// ticket.
						dimensionTotal += 10;
						formatoPagina = new PageFormat();
						formatoPagina.setOrientation(PageFormat.PORTRAIT);
						if (getDocumento().isApaisado()) formatoPagina.setOrientation(PageFormat.LANDSCAPE);
						Paper papel = new Paper();
						papel.setSize(anchoPPP, dimensionTotal);
						papel.setImageableArea(0, 0, anchoPPP, dimensionTotal);
						formatoPagina.setPaper(papel);
						libro.append(wrapper, formatoPagina);
					}
				}
				 else if (getDocumento().getTipo() == TipoDocumento.Etiqueta && !VariablesInformes.B_TICKETS_MULTI_PAGINA)
				{
					PrintableWrapper wrapper = new PrintableWrapper(new PaginaImprimible(lector), 0);
					int separacionHorizontal = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getMargenHorizontal().doubleValue());
					// Labels on continuous paper are stacked one under another with a gap between
					// neighbours: n labels and n−1 gaps. For example, a height of 200, 3 labels
					// and a gap of 20 give 200·3 + 20·2 = 640.
					int dimensionTotal = altoPPP * lector.getNumeroEtiquetasPapelContinuo() + separacionHorizontal * (lector.getNumeroEtiquetasPapelContinuo()-1);
					formatoPagina = new PageFormat();
					formatoPagina.setOrientation(PageFormat.PORTRAIT);
					if (getDocumento().isApaisado()) formatoPagina.setOrientation(PageFormat.LANDSCAPE);
					Paper papel = new Paper();
					papel.setSize(anchoPPP, dimensionTotal);
					papel.setImageableArea(0, 0, anchoPPP, dimensionTotal);
					formatoPagina.setPaper(papel);
					libro.append(wrapper, formatoPagina);			
				}
				else // Informes y etiquetas
				{
					// Reaches reports, labels while the multi-page flag is set, and every other
					// document type. All of these use the configured physical page size.
					formatoPagina = new PageFormat();
					formatoPagina.setOrientation(PageFormat.PORTRAIT);
					if (getDocumento().isApaisado()) formatoPagina.setOrientation(PageFormat.LANDSCAPE);
					Paper papel = new Paper();
					papel.setSize(anchoPPP, altoPPP);
					papel.setImageableArea(0, 0, anchoPPP, altoPPP);
					formatoPagina.setPaper(papel);
					if (getDocumento().tieneReverso() && getDocumento().reversoUltimaPagina()) { // Incremento en uno para que indique una página más
						// With the back printed only on the last page, the book holds half the
						// generated pages plus one. For example, 10 generated pages give 6 book
						// pages, which print maps to fronts 0,2,4,6,8 and last page 9.
						libro.append(new PrintableWrapper(new PaginaImprimible(lector), 0), formatoPagina, (lector.getNumeroPaginas()/2)+1);
					} else {
						libro.append(new PrintableWrapper(new PaginaImprimible(lector), 0), formatoPagina, lector.getNumeroPaginas());
					}	
					// The page-number controller is copied from the reader's, and print reads its
					// numbers for each book index.
					cnp = new ControlNumPag(lector.cnp);					
					if (getDocumento().tieneReverso()) cnp.setReverse();
				}
				
				HashPrintRequestAttributeSet atributosImpresion = new HashPrintRequestAttributeSet();
				// A tray can only be chosen when a named printer was found, because the supported
				// media are read from that service.
				if (bandeja!=null && !bandeja.isEmpty() && impresora != null)
				{
				Media[] med = (Media[]) impresora.getSupportedAttributeValues(Media.class, null, null);
				
				for (int k = 0; k < med.length; k++) {
		            // A tray is matched when its trimmed name contains the requested text, and
		            // every matching tray is added to the attributes.
		            if (med[k] instanceof MediaTray && med[k].toString().trim().contains(bandeja)) {
		                atributosImpresion.add(med[k]);
		            }
		        }
				}
				// Impresión con o sin diálogo de elección de impresora
				trabajo.setPageable(libro);
				if (impresora != null)
				{
					try
					{
						trabajo.setPrintService(impresora);
						// Direct printing passes the tray attributes. A PrinterException is logged
						// and not rethrown.
						trabajo.print(atributosImpresion);
						return;
					}
					catch (PrinterException e)
					{
						ConectorInformes.sendLog("Error de impresion: " + e);
						return;
					}
				}
				else if (trabajo.printDialog())
				{
					try
					{
						// The dialog path prints without the tray attributes built above.
						trabajo.print();
						return;
					}
					catch (PrinterException e)
					{
						ConectorInformes.sendLog("Error de impresion: " + e);
						return;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception while building the book, such as a failure in the reader, is
				// logged with its message only, and no job is sent.
				ConectorInformes.sendLog("Excepcion al iniciar el lector: " + e.getMessage());
				return;
			}
		}
	}

	/**
	 * Reparte las líneas de un ticket de varias páginas en páginas formadas por la cabecera,
	 * tantas líneas como quepan en el alto utilizable y el pie. El resultado queda en ppsnew.
	 * @param numeroPaginas Número de páginas generadas por el lector (cabecera, líneas y pie)
	 * @param lector Lector con los datos del ticket
	 */
	public void obtenerFacturaDeTicket(int numeroPaginas, LectorSAXDatos lector) {
		
		// The same guard as in iniciar, so ppsnew is only built when there are a header, body
		// lines and a footer.
		if (lector.getDocumento().isVariasPaginas() && numeroPaginas >= 3) {
			
			ConfiguracionPagina configuracion = lector.getDocumento().getConfiguracionPagina();
			// The budget is the usable height in printer units, compared below with the section
			// heights of the generated pages.
			int altoUtilizable = FuncionesGraficas.convertirMilimetrosAPPP(configuracion.getAltoUtilizable().doubleValue());
			int altoFijo = 0;
		
			//recuperamos las paginas
			PaginaPoblada pps[] = new PaginaPoblada[numeroPaginas];
			for(int i = 0; i < numeroPaginas; i++) {
				// Each generated page is taken from the reader by index. Index 0 is the header,
				// the last index is the footer, and every index in between is one body line.
				pps[i] = lector.obtenerPagina(i, false);				
			}
						
			//obtener 1º y últiima libre
			altoFijo = pps[0].getSecciones().get(0).getAlto() +  pps[numeroPaginas -1].getSecciones().get(0).getAlto();
			int altoDisponible = altoUtilizable-altoFijo;
			// Every body line is assumed to be as tall as the first one, so lines of different
			// heights would not change the count.
			int cantidadLineas = altoDisponible/pps[1].getSecciones().get(0).getAlto();		
			
			int resto = (numeroPaginas - 2) % cantidadLineas;
			int cantidadRealPaginas = 0;
			
			if (resto != 0) {
				cantidadRealPaginas = ((numeroPaginas - 2) / cantidadLineas) + 1;
			} else {
				cantidadRealPaginas = ((numeroPaginas - 2) / cantidadLineas);
			}
			
			// Shared with PaginaImprimible.print, which refuses indices at or beyond this count.
			cRealPaginas = cantidadRealPaginas;
			
			// The body lines are the pages strictly between the header and the footer.
			int cantidadLineasCuerpo = numeroPaginas - 2;
			int s = 0;
			int i = 0;
			int h = 0;
			int SizeSecciones = 0;
			int SizeCampos = 0;
			int sizeCamposGhost = 0;
			int sizeSeccionesGhost = 0;
			// The cursor into the body lines persists across output pages, so each line is placed
			// exactly once, in order.
			int index = 1;
			
			//Generar ghost
			SeccionPoblada ghost = new SeccionPoblada( pps[1].getSecciones().get(0).getNombre(),pps[1].getSecciones().get(0).getAlto());
			// Holds one composed page per printed page. Index j here is the same index the print
			// system later passes to print.
			ppsnew = new PaginaPoblada[cantidadRealPaginas];
			
			sizeSeccionesGhost = pps[1].getSecciones().size();
			for (h = 0; h < sizeSeccionesGhost; h++ ) {
				// Each pass assigns the first section's definition, so the ghost uses the same
				// section as the first body line.
				ghost.setSeccion(pps[1].getSecciones().get(0).getSeccion());
			}
			
			sizeCamposGhost = pps[1].getSecciones().get(0).getCamposPoblados().size();
			for (h = 0; h < sizeCamposGhost; h++) {
				// The blank filler copies the field definitions of the first body line with empty
				// values, so padding rows keep that line's layout and height.
				ghost.addCampoPoblado(pps[1].getSecciones().get(0).getCamposPoblados().get(h).getCampo(), new String());
			}
			
			//Controlador número de página
			cnp = new ControlNumPag();
			
			// Opens a document in the page-number controller, and each printed page is then added
			// to it with addPag.
			cnp.addDoc();
			// Una vuelta por cada página que saldrá impresa
			for (int j = 0; j < cantidadRealPaginas; j++) {
				cnp.addPag(1);
				
				s = 0;
				i = 0;
				h = 0;

				//añadir cabecera y crear entorno
				ppsnew[j] = new PaginaPoblada(pps[0].getPagina());
				SeccionPoblada nueva = new SeccionPoblada(pps[0].getSecciones().get(0).getNombre(),pps[0].getSecciones().get(0).getAlto());
				
				SizeSecciones = pps[0].getSecciones().size();
				for (h = 0; h < SizeSecciones; h++ ) {
					nueva.setSeccion(pps[0].getSecciones().get(0).getSeccion());
				}
				SizeCampos = pps[0].getSecciones().get(0).getCamposPoblados().size();
				for (h = 0; h < SizeCampos; h++) {
					nueva.addCampoPoblado(pps[0].getSecciones().get(0).getCamposPoblados().get(h).getCampo(), pps[0].getSecciones().get(0).getCamposPoblados().get(h).getValor());
				}
				
				// s counts the sections already added to the current page, starting with the
				// header.
				ppsnew[j].addSeccion(nueva);
				s++;
				
				// Lines are added until the page holds cantidadLineas of them or the body runs
				// out.
				for( i = 0;i < cantidadLineas && index <= cantidadLineasCuerpo; index++, i++) {
					
					//añadir lineas
					
					nueva = new SeccionPoblada(pps[index].getSecciones().get(0).getNombre(),pps[index].getSecciones().get(0).getAlto());
					SizeSecciones = pps[index].getSecciones().size();
					for (h = 0; h < SizeSecciones; h++ ) {
						nueva.setSeccion(pps[index].getSecciones().get(0).getSeccion());
					}
					SizeCampos = pps[index].getSecciones().get(0).getCamposPoblados().size();
					for (h = 0; h < SizeCampos; h++) {
						nueva.addCampoPoblado(pps[index].getSecciones().get(0).getCamposPoblados().get(h).getCampo(), pps[index].getSecciones().get(0).getCamposPoblados().get(h).getValor());
					}
					ppsnew[j].addSeccion(nueva);
					// Every line or filler section is registered with the controller, which
					// assigns section positions to pages.
					cnp.addSec();
					s++;
					
					// Rellenar la última página con líneas vacías (ghost)
					if (j == cantidadRealPaginas -1) {
						if (resto != 0 ) {
							if (s > resto) {
								for (h = resto; h < cantidadLineas;h++) {
									// The same ghost instance is added once for each missing row.
									ppsnew[j].addSeccion(ghost);
									cnp.addSec();
									s++;
								}
								break;
							}	
						}
					}
				}
										
				// añadir pie
				nueva = new SeccionPoblada(pps[numeroPaginas-1].getSecciones().get(0).getNombre(),pps[numeroPaginas-1].getSecciones().get(0).getAlto());
				SizeSecciones = pps[numeroPaginas-1].getSecciones().size();
					for (h = 0; h < SizeSecciones; h++ ) {
						nueva.setSeccion(pps[numeroPaginas-1].getSecciones().get(0).getSeccion());
					}
					SizeCampos = pps[numeroPaginas-1].getSecciones().get(0).getCamposPoblados().size();
				
				for (h = 0; h < SizeCampos; h++) {
					nueva.addCampoPoblado(pps[numeroPaginas-1].getSecciones().get(0).getCamposPoblados().get(h).getCampo(),  pps[numeroPaginas-1].getSecciones().get(0).getCamposPoblados().get(h).getValor());
				}
				ppsnew[j].addSeccion(nueva);
				s++;
			}
			// Finalises the controller once all pages are registered, before print asks it for
			// page numbers.
			cnp.getReady();
		}				
	}
			
	/**
	 * Wrapper para pintar varias páginas de un libro
	 * @see java.awt.print.Printable
	 */
	class PrintableWrapper implements Printable
	{
		/**
		 * Delegate printable that receives the shifted page index.
		 */
		private Printable delegate;
		private int offset;
		
		public PrintableWrapper(Printable delegate, int offset)
		{
			this.offset = offset;
			this.delegate = delegate;
		}
		
		@Override
		public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
		{
			// Shifts the book index by offset before delegating, so a printable can be registered
			// at a later position and still see indices from 0.
			return delegate.print(graphics, pageFormat, pageIndex - offset);
		}
	}
	
	/**
	 * Contenedor de páginas imprimibles para el envío a cola de impresión
	 */
	class PaginaImprimible implements Printable
	{
		// Lector de páginas para volver a generar
		private LectorSAXDatos lector = null;
		// Número total de páginas imprimibles
		private int numeroPaginas = 0;
		/**
		 * Set once a split ticket's last page has been drawn.
		 */
		private boolean printedTicket = false;
	
		private PaginaPoblada[] pps;
		
		/**
		 * Constructor parametrizado
		 * @param lector Lector con los datos
		 */
		@SuppressWarnings("unused")
		public PaginaImprimible(LectorSAXDatos lector)
		{
			this.lector = lector;
			// The page count is captured when the object is built. iniciar calls lector.iniciar
			// before constructing this object, so the count is already known.
			this.numeroPaginas = lector.getNumeroPaginas();
			this.printedTicket = false;
			pps = new PaginaPoblada[numeroPaginas];
		}
		
		/**
		 * Obtiene el número de páginas del documento completo
		 * @return Número de páginas sin reflejar si son pares o impares
		 */
		public int getNumeroPaginas()
		{
			return numeroPaginas;
		}
		
		/* (non-Javadoc)
		 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
		 */
		@Override
		public int print(Graphics g, PageFormat pf, int page) throws PrinterException
		{
			// Obtención auxiliar del número de columnas y comprobación de dobles caras
			int columnas = getDocumento().getConfiguracionPagina().getColumnas();
			// The graphics are also stored statically in FuncionesGraficas, so its measuring
			// helpers work with the graphics of the page being printed.
			Graphics2D g2 = (Graphics2D) g;
			FuncionesGraficas.g = g2;
			
			// Valores por página dependientes del formato de página
			int ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getMargenSuperior().doubleValue());
			int ajusteHorizontal = 0;
			// The rows of an Informe or a MemoriaContable are its spreadsheet rows, not documents per page
			int filas = getDocumento().getTipo() == TipoDocumento.Informe || getDocumento().getTipo() == TipoDocumento.MemoriaContable ? 1 : getDocumento().getConfiguracionPagina().getFilas();
			
			// Si el documento tiene reverso se indica al controlador de número de página
			if (getDocumento().tieneReverso()) cnp.setReverse();
			
			if (getDocumento().getTipo() == TipoDocumento.Etiqueta)
			{
				// 	Control de página
				if ( page > this.numeroPaginas - 1 ) return Printable.NO_SUCH_PAGE;
				try
				{
					// The reader rebuilds the populated page for this index each time, so nothing
					// from earlier pages is cached here.
					PaginaPoblada pagina = lector.obtenerPagina(page, false);
					if ( pagina != null )
					{
						// Dibujado de lineas de prueba
						if (modoTest && VariablesInformes.B_TESTEAR_PAGINA_IMPRESORA) { imprimirLineasDePrueba(g2); }
						// Generación de imágenes temporales y limpieza de datos
						generarImagenes(pagina);
						// Pending vertical borders from the previous page are discarded before
						// this page's sections start adding new ones.
						lineasVerticales.clear();
	
						// Procesado de los campos de fecha y hora, paginación, secciones y volcado de los datos correspondientes			
						for (Campo campo : pagina.getPagina().getCampos())
						{
							// Page-level fields are filtered by esImprimible, using the page's id
							// and the total page count.
							if (campo.esImprimible(pagina.getPagina().getId(), this.numeroPaginas)) imprimirCampo(g2, campo, null, ajusteHorizontal, 0, null, pagina.getPagina());
						}
						for (int k = 0; k < pagina.getSecciones().size(); k++)
						{
							SeccionPoblada seccion = pagina.getSecciones().get(k);
							
							// Comprobamos si los tickets son Multi-Página para hacer un calculo distinto para cada caso
							if (!VariablesInformes.B_TICKETS_MULTI_PAGINA) {
								int altoPPP = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getAlto().doubleValue());
								int separacionHorizontal = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getMargenHorizontal().doubleValue());
								// The k-th label on continuous paper moves down by k times the
								// label height plus the gap, which matches the paper height
								// computed in iniciar.
								int ajusteTotal = altoPPP * k+ separacionHorizontal*k;
						
								imprimirSeccion(g2, seccion, ajusteHorizontal, ajusteTotal);
							}else {
								// Valores por etiqueta dependientes del número de columnas, del número de fila y de la columna donde se imprime
								int posicionEtiqueta = k;
								// On the first sheet, the label positions start after
								// getEtiquetaInicial, so labels already used on a partly consumed
								// sheet are skipped.
								if ( page == 0 ) posicionEtiqueta += getDocumento().getEtiquetaInicial();
								// The label position gives its column by remainder and its row by
								// quotient. For example, with 3 columns, position 7 is column 1
								// and row 2.
								int ajusteColumna = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getAjusteColumna(posicionEtiqueta % columnas));
								int ajusteFila = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getAjusteFila(posicionEtiqueta / columnas));
	
								// Impresión de la línea de la etiqueta
								imprimirSeccion(g2, seccion, ajusteHorizontal + ajusteColumna, ajusteVertical + ajusteFila);
							}
						}
						
						// Dibujado de lineas maestras
						finalizarPagina(g2);
					}
				}
				catch (Exception e)
				{
					// The cause is rethrown as a PrinterException that carries only its message,
					// and this aborts the job.
					throw new PrinterException(e.getMessage());
				}
				
				if ( page == this.numeroPaginas - 1 )
				{
					// Finalización del documento
					finalizarDocumento();
				}
				return Printable.PAGE_EXISTS;
			}
			else if (getDocumento().getTipo() == TipoDocumento.Ticket)
			{
				//Control de página
				if (page >= this.numeroPaginas) return Printable.NO_SUCH_PAGE;
				try
				{	
					// Calculo dinámico con el número de paginas generadas
					int numeroPaginas = lector.getNumeroPaginas();

					// Ticket repartido en varias páginas
					if (lector.getDocumento().isVariasPaginas() && numeroPaginas >= 3) {
						// In split mode the valid pages are 0 to cRealPaginas−1, taken from the
						// pages composed in ppsnew.
						if (page >= cRealPaginas)return Printable.NO_SUCH_PAGE;
						PaginaPoblada pagina = ppsnew[page];
						if ( pagina != null )
						{
							// Dibujado de lineas de prueba
							if (modoTest && VariablesInformes.B_TESTEAR_PAGINA_IMPRESORA) imprimirLineasDePrueba(g2);
		
							// Generación de imágenes temporales y limpieza de datos
							generarImagenes(pagina);
							lineasVerticales.clear();
		
							// Procesado de los campos de fecha y hora, paginación, secciones y volcado de los datos correspondientes			
							for (Campo campo : pagina.getPagina().getCampos())
							{
								// Here page-level fields are drawn without the esImprimible
								// filter.
								imprimirCampo(g2, campo, null, ajusteHorizontal, 0, null, pagina.getPagina());
							}
							for (int i = 0; i < pagina.getSecciones().size(); i++)
							{
								SeccionPoblada seccion = pagina.getSecciones().get(i);
									// Imprimir las secciones en coordenadas concretas o bien encadenar el siguiente elemento
									if (!seccion.getSeccion().isFlotante())	ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getSeccion().getY().doubleValue());
									// Se pasan el número de página y el total de páginas según el controlador
									imprimirSeccion(g2, seccion, ajusteHorizontal, ajusteVertical, cnp.getPageByNumber(page), cnp.getNumPagesByNumber(page));
									ajusteVertical += seccion.getAlto();
								
							}
							// Dibujado de lineas maestras
							finalizarPagina(g2);
							// After the last split page has been drawn, the document is finalised
							// and the ticket is marked as printed.
							if(page == cRealPaginas - 1) {
								
								finalizarDocumento();
								printedTicket = true;
							}
							return Printable.PAGE_EXISTS;
						}
					}else {
						// An unsplit ticket is one book page, so indices from 1 upward draw
						// nothing but still report that the page exists.
						if (page >= 1) return Printable.PAGE_EXISTS;
						//recorremos el numero de paginas de forma normal.
						// The generated pages share one printed page, so their vertical lines are drawn together at the end
						lineasVerticales.clear();
						// All generated pages are drawn onto the same graphics, and ajusteVertical
						// carries over between them, so they continue down one long sheet.
						for (int j = 0;j < numeroPaginas; j++) {
							
							PaginaPoblada pagina = lector.obtenerPagina(j, false);
							
							if ( pagina != null ) {
								//Dibujado de lineas de prueba
								if (modoTest && VariablesInformes.B_TESTEAR_PAGINA_IMPRESORA) imprimirLineasDePrueba(g2);
								
								// Generación de imágenes temporales y limpieza de datos
								generarImagenes(pagina);
								
								// Procesado de los campos de fecha y hora, paginación, secciones y volcado de los datos correspondientes			
								for (Campo campo : pagina.getPagina().getCampos())
								{
									imprimirCampo(g2, campo, null, ajusteHorizontal, 0, null, pagina.getPagina());
								}
								for (int i = 0; i < pagina.getSecciones().size(); i++)
								{
									SeccionPoblada seccion = pagina.getSecciones().get(i);
										// Imprimir las secciones en coordenadas concretas o bien encadenar el siguiente elemento
										if (!seccion.getSeccion().isFlotante())	ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getSeccion().getY().doubleValue());
										// Page numbering passes the print index, which is always 0
										// here, together with the generated page count.
										imprimirSeccion(g2, seccion, ajusteHorizontal, ajusteVertical, page, numeroPaginas);
										ajusteVertical += seccion.getAlto();
								}
								// The whole ticket is on page 0, so it is finished after the last generated page
								if (j == numeroPaginas - 1) {
									// Vertical borders are flushed only once, after the last
									// generated page, because all of them share one printed page.
									finalizarPagina(g2);
									finalizarDocumento();
									return Printable.PAGE_EXISTS;
								}
						
							}
						}
					}							
				}
				catch (Exception e)
				{
					throw new PrinterException(e.getMessage());
				}
				
				// Reached when the try block returned nothing, for example when a page came back
				// null. In that case the last index still finalises.
				if (page == this.numeroPaginas - 1)
				{
					// Dibujado de lineas maestras
					finalizarPagina(g2);
					// Finalización del documento
					finalizarDocumento();
				}
				return Printable.PAGE_EXISTS;
			}
			else
			{
				// Control de página
				if (page > this.numeroPaginas) return Printable.NO_SUCH_PAGE;
				try
				{
					PaginaPoblada pagina = lector.obtenerPagina(page, false);
					int realPage = page;
					// With the back only on the last page, book page p below half (and not last)
					// draws generated page 2p, and any other index draws the last generated page.
					// page is reassigned so the finalisation check below also fires.
					if ( getDocumento().tieneReverso() && getDocumento().reversoUltimaPagina() )
					{
						if (page != this.numeroPaginas - 1 && page < this.numeroPaginas / 2) {
							pagina = lector.obtenerPagina(page*2,false);
							realPage = page*2;
						} else {
							pagina = lector.obtenerPagina(this.numeroPaginas - 1, false);
							page = this.numeroPaginas - 1;
							realPage = this.numeroPaginas - 1;
						}
					}
					
					if ( pagina != null )
					{
						// Dibujado de lineas de prueba
						if (modoTest && VariablesInformes.B_TESTEAR_PAGINA_IMPRESORA) imprimirLineasDePrueba(g2);
	
						// Generación de imágenes temporales y limpieza de datos
						generarImagenes(pagina);
						lineasVerticales.clear();
	
						// Procesado de los campos de fecha y hora, paginación, secciones y volcado de los datos correspondientes			
						for (Campo campo : pagina.getPagina().getCampos())
						{
							imprimirCampo(g2, campo, null, ajusteHorizontal, 0, null, pagina.getPagina());
						}
						ArrayList<SeccionPoblada> seccionesDocumento = new ArrayList<SeccionPoblada>();
						int documento = 1;
						int ajusteL = 0;
						for (int i = 0; i < pagina.getSecciones().size(); i++)
						{
							SeccionPoblada seccion = pagina.getSecciones().get(i);
							// With more than one row per sheet, the sections are collected in
							// threes, and each group is drawn as one document at its own Y.
							if ( filas > 1 ) //pagina para modelo funcional de 3 juegos 
							{
									seccionesDocumento.add(seccion);
									if (seccionesDocumento.size() == 3)
									{
										ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccionesDocumento.get(0).getSeccion().getY().doubleValue());
										// Each section of the group uses its own design Y plus
										// ajusteL, the row adjustment of the previous group. The
										// first group uses 0, and the next uses getAjusteFila(1).
										imprimirSeccion(g2, seccionesDocumento.get(0), ajusteHorizontal, ajusteVertical+ajusteL, cnp.getPageByNumber(page), cnp.getNumPagesByNumber(page));
										ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccionesDocumento.get(1).getSeccion().getY().doubleValue());
		
										imprimirSeccion(g2, seccionesDocumento.get(1), ajusteHorizontal, ajusteVertical+ajusteL, cnp.getPageByNumber(page), cnp.getNumPagesByNumber(page));
										ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccionesDocumento.get(2).getSeccion().getY().doubleValue());
										imprimirSeccion(g2, seccionesDocumento.get(2), ajusteHorizontal, ajusteVertical + ajusteL, cnp.getPageByNumber(page), cnp.getNumPagesByNumber(page));
										// Only complete groups of three are drawn. The list is
										// emptied after each group.
										seccionesDocumento.clear();
										ajusteL = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getAjusteFila(documento));									
										documento++;
									}
							}else
							{
								// Imprimir las secciones en coordenadas concretas o bien encadenar el siguiente elemento
								if ( !seccion.getSeccion().isFlotante() )
								{
									ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getSeccion().getY().doubleValue());
								}
								// Se pasan la página real que saldrá impresa y el total de páginas que se imprimirán
								imprimirSeccion(g2, seccion, ajusteHorizontal, ajusteVertical, cnp.getPageByNumber(realPage), cnp.getNumPagesByNumber(realPage));
								ajusteVertical += seccion.getAlto();
							}
						}
						finalizarPagina(g2);
					}
				}
				catch (Exception e)
				{
					// Errors in report pages are only printed to the error stream, and the page is
					// still reported as existing.
					e.printStackTrace();
				}
				
				if (page == this.numeroPaginas - 1)
				{ 
					finalizarDocumento();
				}
				return Printable.PAGE_EXISTS;
			}
		}
	}
	
	/**
	 * Imprime los datos de la sección poblada actual en el formato correspondiente al indicado
	 * @param g2 Gráficos 2D de AWT
	 * @param seccionPoblada Sección poblada que contiene todos los datos
	 * @param ajusteHorizontal Ajuste en puntos en X
	 * @param ajusteVertical Ajuste en puntos en Y
	 */
	@SuppressWarnings("unused")
	private void imprimirSeccion(Graphics2D g2, SeccionPoblada seccionPoblada, int ajusteHorizontal, int ajusteVertical)
	{
		Documento documento = getDocumento();
		
			Seccion seccion;
			
			
			seccion = seccionPoblada.getSeccion();
		
      	    if(documento.getTipo() == TipoDocumento.Informe) {
				seccion = seccionPoblada.getSeccion();	
			}else {
				seccion = seccionPoblada.getSeccion();	  
            }
			
			// The difference between where the section is placed and its design Y. Fields keep
			// their absolute design coordinates and are shifted by this amount. For example,
			// placing a section designed at 100 points at 300 moves its fields down 200.
			int ajusteSeccion = ajusteVertical - FuncionesGraficas.convertirMilimetrosAPPP(seccion.getY().doubleValue());
			Object valor = null;
			// Deshacerse de posibles textos extensibles procesados anteriormente
			seccion.despoblar();
			// Expandir textos extensibles adaptando el tamaño de la vecina
			for (int i = 0; i < seccion.getCampos().size(); i++)
			{
				Campo campo = seccion.getCampos().get(i);
				// An extensible field is populated with its own value under the key value, found
				// by identity in the populated fields, so that its height can grow before layout.
				if (campo.isExtensible())
				{
					valor = null;
					for (int j = 0; j < seccionPoblada.getCamposPoblados().size(); j++)
					{
						if (seccionPoblada.getCamposPoblados().get(j).getCampo() == campo)
						{
							valor = seccionPoblada.getCamposPoblados().get(j).getValor();
							break;
						}
					}
					Datos datos = new Datos();
					datos.addDato("value", valor);
					campo.poblar(datos);
				}
				// Every field's populated height is recomputed, extensible or not, and the
				// section's populated height depends on these.
				campo.calcularAltoPoblado(this);
			}
	
			// Impresión de campos
			valor = null;
			// The fields are sorted in place in the section's own list by position. This order is
			// kept for later rows.
			Collections.sort(seccion.getCampos(), new ComparadorElementosPorPosicion());
			
			int posicionX = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getX().doubleValue());
			int posicionY = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getY().doubleValue());
			// A non-zero populated height overrides the design height for the background and the
			// margins.
			int altoSeccion = (seccion.getAltoPoblado() == null || seccion.getAltoPoblado() == 0) ? FuncionesGraficas.convertirMilimetrosAPPP(seccion.getAlto().doubleValue()) : seccion.getAltoPoblado().intValue();
			int anchoSeccion = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getAncho().doubleValue());
			
			// Imprimir fondo si procede
			if (seccion.getFondo() != null)
			{
				dibujarFondo(g2, posicionX + ajusteHorizontal, posicionY + ajusteSeccion, anchoSeccion, altoSeccion, seccion.getFondo());
			}
	
			// Imprimir márgenes si procede
			if (seccion.isMostrarMargenes())
			{
				// Border boxes drawn here go through dibujarMargenes, so their vertical edges
				// merge with those of adjacent sections.
				dibujarMargenes(g2, posicionX + ajusteHorizontal, posicionY + ajusteSeccion, anchoSeccion, altoSeccion, seccion.getTipoMargen(), seccion.getColorMargen());
			}
			
			for (int i = 0; i < seccion.getCampos().size(); i++)
			{
				CampoPoblado campoPobladoActual = null;
				Campo campoActual = seccion.getCampos().get(i);
				
				for (int j = 0; j < seccionPoblada.getCamposPoblados().size(); j++)
				{
					campoPobladoActual = seccionPoblada.getCamposPoblados().get(j);
					// Populated values are matched to definitions by object identity, and the
					// first match wins.
					if (campoActual == campoPobladoActual.getCampo())
					{
						valor = campoPobladoActual.getValor();
						break;
					}
				}
				
				// Calculated fields get their result stored before drawing, so imprimirCampo reads
				// the computed value.
				if (valor != null && campoActual instanceof CampoCalculado) ((CampoCalculado)(campoActual)).establecerResultado(valor);
				imprimirCampo(g2, campoActual, campoPobladoActual, ajusteHorizontal, ajusteSeccion, valor, seccion);
			}						
	}
	
	/**
	 * Imprime los datos de la sección poblada actual en el formato correspondiente al indicado
	 * de pagina variable
	 * @param g2 Gráficos 2D de AWT
	 * @param seccionPoblada Sección poblada que contiene todos los datos
	 * @param ajusteHorizontal Ajuste en puntos en X
	 * @param ajusteVertical Ajuste en puntos en Y
	 * @param pagina Número de página que se imprime
	 * @param totalPaginas Total de páginas
	 */
	private void imprimirSeccion(Graphics2D g2, SeccionPoblada seccionPoblada, int ajusteHorizontal, int ajusteVertical, int pagina, int totalPaginas)
	{
		Documento documento = getDocumento();
		
		Seccion seccion;
		seccion = seccionPoblada.getSeccion();
		
		// En informes nos basamos en la seccion poblada
        if(documento.getTipo() == TipoDocumento.Informe) {
	
			seccion = seccionPoblada.getSeccion();	
		}else {
			seccion = seccionPoblada.getSeccion();	  
        }
		
		// En tickets la sección se obtiene del documento por su nombre
		if (documento.getTipo() == TipoDocumento.Ticket)
		{	
			// For tickets the section definition is looked up by name in the document. Copies
			// built in obtenerFacturaDeTicket, including the ghost, therefore draw with the
			// document's own section.
			seccion = documento.getSeccionPorNombre(seccionPoblada.getNombre());
		}
				
		// Same vertical shift as in the four-argument version: placement minus design Y, in
		// printer units.
		int ajusteSeccion = ajusteVertical - FuncionesGraficas.convertirMilimetrosAPPP(seccion.getY().doubleValue());
		Object valor = null;
		// Deshacerse de posibles textos extensibles procesados anteriormente
		seccion.despoblar();
		// Expandir textos extensibles adaptando el tamaño de la vecina
		for (int i = 0; i < seccion.getCampos().size(); i++)
		{
			Campo campo = seccion.getCampos().get(i);
			if (campo.isExtensible())
			{
				valor = null;
				for (int j = 0; j < seccionPoblada.getCamposPoblados().size(); j++)
				{
					if (seccionPoblada.getCamposPoblados().get(j).getCampo() == campo)
					{
						valor = seccionPoblada.getCamposPoblados().get(j).getValor();
						break;
					}
				}
				Datos datos = new Datos();
				datos.addDato("value", valor);
				campo.poblar(datos);
			}
			// Recomputes each field's populated height before the section's populated height is
			// read below.
			campo.calcularAltoPoblado(this);
		}

		// Impresión de campos
		valor = null;
		Collections.sort(seccion.getCampos(), new ComparadorElementosPorPosicion());
		
		int posicionX = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getX().doubleValue());
		int posicionY = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getY().doubleValue());
		int altoSeccion = (seccion.getAltoPoblado() == null || seccion.getAltoPoblado() == 0) ? FuncionesGraficas.convertirMilimetrosAPPP(seccion.getAlto().doubleValue()) : seccion.getAltoPoblado().intValue();
		int anchoSeccion = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getAncho().doubleValue());
		
		// Imprimir fondo si procede
		if (seccion.getFondo() != null)
		{
			dibujarFondo(g2, posicionX + ajusteHorizontal, posicionY + ajusteSeccion, anchoSeccion, altoSeccion, seccion.getFondo());
		}

		// Imprimir márgenes si procede
		if (seccion.isMostrarMargenes())
		{
			dibujarMargenes(g2, posicionX + ajusteHorizontal, posicionY + ajusteSeccion, anchoSeccion, altoSeccion, seccion.getTipoMargen(), seccion.getColorMargen());
		}
		
		for (int i = 0; i < seccion.getCampos().size(); i++)
		{
			CampoPoblado campoPobladoActual = null;
			Campo campoActual = seccion.getCampos().get(i);
			
			for (int j = 0; j < seccionPoblada.getCamposPoblados().size(); j++)
			{
				campoPobladoActual = seccionPoblada.getCamposPoblados().get(j);
				if (campoActual == campoPobladoActual.getCampo())
				{
					valor = campoPobladoActual.getValor();
					break;
				}
			}
			
			if (valor != null && campoActual instanceof CampoCalculado) ((CampoCalculado)(campoActual)).establecerResultado(valor);
			// Fields are drawn only when esImprimible accepts this page number and total.
			if(campoActual.esImprimible(pagina, totalPaginas)) {

				if(campoActual instanceof CampoTexto && ((CampoTexto) campoActual).esMascara()) {
					// Mask texts are rebuilt with the current page number and total, and
					// imprimirCampo then prints this value instead of the fixed text.
					valor = ((CampoTexto)campoActual).sustTexto(pagina, totalPaginas);
				}

				if(campoActual instanceof CampoDatoDouble || campoActual instanceof CampoDatoString) {
					// A data field bound to the page-number placeholder is given the page number,
					// as text for string fields and as an Integer for double fields. imprimirCampo
					// prints the Integer form unformatted.
					if (campoActual.getCampoDeInforme().equals("@{nPag}") ) {
						if(campoActual instanceof CampoDatoString) {
							valor = String.valueOf(pagina);
						}else {
							valor = pagina;
						}
					}

					// The total-pages placeholder is handled the same way with totalPaginas.
					if (campoActual.getCampoDeInforme().equals("@{totPag}") ) {
						if(campoActual instanceof CampoDatoString) {
							valor = String.valueOf(totalPaginas);
						}else {
							valor = totalPaginas;
						}
					}
				}

				imprimirCampo(g2, campoActual, campoPobladoActual, ajusteHorizontal, ajusteSeccion, valor, seccion);
			}				
		}						
	}

	/**
	 * Imprime los datos del campo actual en el formato correspondiente al indicado
	 * @param g2 Gráficos 2D de AWT
	 * @param campoImprimir Campo que contiene las especificaciones de formato
	 * @param valor Valor procesado del campo que se va a imprimir
	 * @param ajusteHorizontal Ajuste en puntos en X
	 * @param ajusteVertical Ajuste en puntos en Y
	 */
	private void imprimirCampo(Graphics2D g2, Campo campoImprimir, CampoPoblado campoPoblado, int ajusteHorizontal, int ajusteVertical, Object valor, ISeccion seccion)
	{
        try
        {	
            Double tmp = 0.0;
            // The field height as a Double, added to Y to get the bottom limit below.
            tmp = tmp + campoImprimir.getAlto();
            // Adds the extra height that camposAumentados reports for this field from expanded
            // fields in the same section.
            int ajusteAlto = ajusteVertical + FuncionesGraficas.camposAumentados(getDocumento().getTipo(), seccion.getCampos(), campoImprimir);
            int posicionX = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getX().doubleValue()) + ajusteHorizontal;
            // The right edge in printer units, which right and centre alignment measure from.
            int limiteX = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getX().doubleValue() + campoImprimir.getAncho().doubleValue()) + ajusteHorizontal;
            int limiteY = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getY().doubleValue() + tmp) + ajusteAlto;
            int posicionY = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getY().doubleValue()) + ajusteAlto;
            int ancho = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getAncho().doubleValue());
            int alto = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getAlto().doubleValue());
            // Colour and font are saved here and restored at the end, so one field's settings do
            // not carry over to the next.
            Color colorAnterior = g2.getColor();
            Font fuenteAnterior = g2.getFont();
            int fontEffect = 0;
            fontEffect = campoImprimir.getFontEffect();
            boolean seImprime = true;
    
            String angulo = getAngulo(campoImprimir);
    
            // Si el campo es uno de tipo dato String y el valor pasado es por referencia es un cadena vacia no imprimimos.
            if ((campoImprimir instanceof CampoDatoString) && (valor != null))
            {
                // An empty string value turns off only the background and the margins. The text
                // step still runs with the empty string.
                if (((String)valor).equals(""))
                {
                    seImprime = false;
                }
            }
            
            // Imprimir fondo si procede y si imprime el campo
            if (seImprime && (campoImprimir.getFondo() != null))
            {
                dibujarFondo(g2, posicionX, posicionY, ancho, alto, campoImprimir.getFondo());
            }
    
            // Imprimir márgenes si procede y si se imprime el campo
            if (seImprime && (campoImprimir.isMostrarMargenes()))
            {
                dibujarMargenes(g2, posicionX, posicionY, ancho, alto, campoImprimir.getTipoMargen(), campoImprimir.getColorMargen());
            }
    
            // The default size is used both for deriving TrueType fonts and for the vertical
            // alignment below, whatever size the field itself sets.
            int fontSize = ConstantesInformes.DEFAULT_FONT_SIZE;
            if (campoImprimir.getColor() != null) g2.setColor(campoImprimir.getColor());
            boolean fuenteDefinida = false;
            // The steps below each override the previous one: the field font, then its size, then
            // a mapped TrueType font, then a single multi-font. Document default fonts apply only
            // if none of the first three defined a font.
            if (campoImprimir.getFuente() != null) {
            	
            	g2.setFont(campoImprimir.getFuente());
            	fuenteDefinida = true;
            	
            } 
            if (campoImprimir.getFontSize() != null) 
            	g2.setFont(new Font(g2.getFont().getName(), g2.getFont().getStyle(), campoImprimir.getFontSize().intValue()));
            if (campoImprimir.getFuenteTTF() != null)
            {
                // Fuente TrueType cargada previamente
            	Font fuenteMapeada = mapaFuentesTTF.get(campoImprimir.getFuenteTTF());
                if ( fuenteMapeada != null )
                {
                    // A mapped TrueType font is derived at the default size, which replaces any
                    // size the field set.
                    g2.setFont(fuenteMapeada.deriveFont((float)fontSize));
                    fuenteDefinida = true;
                }
            }    
            if(campoImprimir instanceof CampoMultiFuente) {
                if(((CampoMultiFuente) campoImprimir).getNumFuentes() == 1) {
                    g2.setFont(((CampoMultiFuente) campoImprimir).getFuentes()[0]);
                }
            }else if(!fuenteDefinida){
            	
                if ((FuncionesGraficas.isCampoFecha(campoImprimir)) && (getDocumento().getFuenteFecha() != null)){
                	
                    // The document fonts use their height as the point size. Date fields take the
                    // date font, numeric fields the number font, and everything else the text
                    // font.
                    g2.setFont(new Font(getDocumento().getFuenteFecha().getName(), getDocumento().getFuenteFecha().getStyle(), getDocumento().getFuenteFecha().getHeight()));
                    
                }
                else if (FuncionesGraficas.isCampoNumerico(campoImprimir) && (getDocumento().getFuenteNumero() != null)){
                	
                    g2.setFont(new Font(getDocumento().getFuenteNumero().getName(), getDocumento().getFuenteNumero().getStyle(), getDocumento().getFuenteNumero().getHeight()));
                    
                }else if (getDocumento().getFuenteTexto() != null){
                	
                    g2.setFont(new Font(getDocumento().getFuenteTexto().getName(), getDocumento().getFuenteTexto().getStyle(), getDocumento().getFuenteTexto().getHeight()));
                    
                }
            }
            // The baseline is computed once with the default size, and every text branch below
            // draws from this y.
            int y = FuncionesGraficas.calcularAlineacionY(posicionY, fontSize, limiteY, campoImprimir.getAlineacion(), false);
            if((campoImprimir instanceof CampoMultiFuente) || (campoImprimir instanceof CampoDatoString) || (campoImprimir instanceof CampoTexto) || (campoImprimir instanceof CampoFormula)) {
                String valorCampo;
                if (campoImprimir instanceof CampoDatoString)
                {
                    // A null value throws at the replace below. The catch at the end logs it and
                    // nothing is drawn for the field.
                    valorCampo = (String)valor;
                    // Corrección del símbolo del euro
                    valorCampo = valorCampo.replace("\u00ace", "\u20ac");
                    // gestion secciones copia
                    if(seImprime) {
                        // A data field whose name contains the text Texto copia documento prints
                        // its mask instead of the data, or COPIA when the mask is blank.
                        if (campoImprimir.getNombre().contains("Texto copia documento")) {
                            valorCampo = ((CampoDatoString)campoImprimir).getMascara().trim().isEmpty() ? "COPIA" : ((CampoDatoString)campoImprimir).getMascara(); 
                        }
                    }
                }
                else if(campoImprimir instanceof CampoFormula) {
                    try {
                        String mascara = ((CampoFormula)campoImprimir).getMascara();
                        if(mascara == null || mascara.equals("")) {
                            // Formula fields without a mask use two decimals with thousands
                            // grouping.
                            mascara = "#,##0.00";
                        }     
                        valorCampo = FuncionesGraficas.aplicarMascaraNumerica((String) valor, mascara);                                                          
                    }catch(Exception e) {
                        // If the mask cannot be applied, the raw value is printed as it is.
                        valorCampo = (String) valor;
                    }
                }
                else{
                    if(((CampoTexto)campoImprimir).esMascara()) {
                        // A mask text prints the value that imprimirSeccion built with sustTexto,
                        // and plain text fields print their fixed text.
                        valorCampo = (String) valor;
                    }else {
                        valorCampo = ((CampoTexto)campoImprimir).getTexto();
                    }
                }
                TipoAjuste tipoAjuste = campoImprimir.getTipoAjuste();
                // Cálculo del número de líneas respecto al límite del tipo de letra
                if((campoImprimir instanceof CampoMultiFuente) && (((CampoMultiFuente) campoImprimir).getNumFuentes()>1)) {
                    CampoMultiFuente campoMultiFuente = (CampoMultiFuente) campoImprimir;
                    campoMultiFuente.checkSeparador();
                    // The separator string supplies the opening and closing delimiter as its first
                    // two characters, and its remaining length is passed as the last argument. The
                    // result pairs each text piece with its font.
                    Par<ArrayList<Font>, ArrayList<String>> resultado =  FuncionesGraficas.generarTextoMultifuente(campoMultiFuente.getFuentes(), valorCampo, campoMultiFuente.getSeparador().charAt(0), campoMultiFuente.getSeparador().charAt(1), (campoMultiFuente.getSeparador().length()-2));
                    ArrayList<String> tramos = resultado.getSegundo();
                    ArrayList<Font> fuentesAwt = resultado.getPrimero();
                    switch (campoMultiFuente.getAlineacion())
                    {
                        case Left:
                        case LeftTop:
                        case LeftBottom:
                        {
                            // Left alignment draws the pieces left to right, and x advances by
                            // each piece's width measured in that piece's font.
                            for(int i = 0; i < fuentesAwt.size(); i++){
                                if (!tramos.get(i).equals("")){
                                    g2.setFont(fuentesAwt.get(i)); 
                                    escribirTexto(g2, tramos.get(i), posicionX, y, fontEffect, angulo, false);
                                    posicionX += g2.getFontMetrics().stringWidth(tramos.get(i));
                                }                           
                            }
                            break;
                        }
                        case Right:
                        case RightTop:
                        case RightBottom:
                        {
                            // Right alignment walks the pieces backwards, placing each so that it
                            // ends at the current right edge, then moves the edge left by that
                            // width.
                            for(int i = fuentesAwt.size()-1; i >= 0 ; i--){
                                if (!tramos.get(i).equals("")){
                                    g2.setFont(fuentesAwt.get(i)); 
                                    escribirTexto(g2, tramos.get(i), limiteX-g2.getFontMetrics().stringWidth(tramos.get(i)), y, fontEffect, angulo, false);
                                    limiteX -= g2.getFontMetrics().stringWidth(tramos.get(i));
                                }
                            }
                            break;
                        }
                        case Center:
                        case Top:
                        case Bottom:
                        {
                            // Centred pieces are measured first to get the total width, so that
                            // calcularAlineacionX can choose one starting x for all of them.
                            int size = 0;
                            for(int i = 0; i < fuentesAwt.size(); i++){
                                g2.setFont(fuentesAwt.get(i)); 
                                size += g2.getFontMetrics().stringWidth(tramos.get(i));                          
                            }
                            posicionX = FuncionesGraficas.calcularAlineacionX(posicionX, size, limiteX, campoMultiFuente.getAlineacion());
                            for(int i = 0; i < fuentesAwt.size(); i++){
                                if (!tramos.get(i).equals("")){ 
                                    g2.setFont(fuentesAwt.get(i)); 
                                    escribirTexto(g2, tramos.get(i), posicionX, y, fontEffect, angulo, false);
                                    posicionX += g2.getFontMetrics().stringWidth(tramos.get(i));
                                }
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }else {
                    switch (tipoAjuste)
                    {
                        // El campo se imprime completamente en una línea independientemente del tamaño de fuente
                        case Completo:
                        {
                            // Completo draws the whole value on one line, aligned by its full
                            // width.
                            escribirTexto(g2, valorCampo, FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( valorCampo ), limiteX, campoImprimir.getAlineacion() ), y, fontEffect, angulo, false);
                            break;
                        }
                        // La cadena se divide por la posición del último espacio disponible para ajustar la cadena
                        case Ajustar:
                        {
                            // Ajustar draws the wrapped text, but alignment is computed from the
                            // width of the unwrapped value.
                            escribirTexto(g2, FuncionesGraficas.ajustarPalabrasGDI(valorCampo, ancho, g2), FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( valorCampo ), limiteX, campoImprimir.getAlineacion() ), y, fontEffect, angulo, false);
                            break;
                        }
                        // Se separa la cadena originaria en líneas (por separadores especiales o por denominación de campos) y luego se verifica el tamaño máximo
                        case Dividir:
                        {
                            ArrayList<String> lineasDatos = FuncionesGraficas.separarLineasSO(valorCampo);
                            ArrayList<String> lineas = new ArrayList<String>();
                            // Caso específico para datos numéricos codificados
                            if ( (campoImprimir instanceof CampoDatoString) && (TipoDTD.isImporteLetra(((CampoDatoString) campoImprimir).getTipoDTD().getId())) )
                            {
                                // For importe-letra data fields the mask is prefixed to the first
                                // line before wrapping.
                                lineasDatos.set(0, ((CampoDatoString)campoImprimir).getMascara() + lineasDatos.get(0));
                            }
                            for (String lineaDatos:lineasDatos)
                            {
                                if ( (campoImprimir instanceof CampoDatoString) && (TipoDTD.isImporteLetra(((CampoDatoString) campoImprimir).getTipoDTD().getId())) )
                                {
                                    // Importe-letra lines are wrapped with the current graphics
                                    // font and then limited to two lines. Other fields wrap with
                                    // the field's own font.
                                    lineas.addAll(FuncionesGraficas.limitarA2Lineas(FuncionesGraficas.calcularLineasG2D(campoImprimir.getAncho().doubleValue(), tipoAjuste, lineaDatos, g2.getFont()), campoImprimir.getAncho().doubleValue()));
                                }
                                else
                                {
                                    lineas.addAll(FuncionesGraficas.calcularLineasG2D(campoImprimir.getAncho().doubleValue(), tipoAjuste, lineaDatos, campoImprimir.getFuente()));
                                }
                            }
                            for (int i = 0; i < lineas.size(); i++)
                            {
                                // Each wrapped line sits one font size plus 5 points below the
                                // previous one. With size 10 the baselines are y, y+15 and y+30.
                                int ajusteL = i * (g2.getFont().getSize() + 5);
                                escribirTexto(g2, lineas.get(i), FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( lineas.get(i) ), limiteX, campoImprimir.getAlineacion() ), ajusteL + y, fontEffect, angulo, false);
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
            else if (campoImprimir instanceof CampoDatoDouble)
            {
            	Double valorCampo = null;
            	if (valor instanceof Double)
            	{
            		valorCampo = (Double)valor;
                	// A Double is printed in its String.valueOf form, for example 1234.5, and then
                	// passed through the numeric mask when the field has one.
                	if ( !String.valueOf(valorCampo).equals("") )
                		{
                			String valorProcesado = String.valueOf(valorCampo);
                			if (((CampoDatoDouble)campoImprimir).getMascara() != null)
                			{
                				valorProcesado = FuncionesGraficas.aplicarMascaraNumerica(valorProcesado, ((CampoDatoDouble)campoImprimir).getMascara());
                			}
                			escribirTexto(g2, valorProcesado, FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( valorProcesado ), limiteX, campoImprimir.getAlineacion() ), y, fontEffect, angulo, false);
                		}
            	}
                else if (valor instanceof Integer)
                	escribirTexto(g2, String.valueOf(valor), FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( String.valueOf(valor) ), limiteX, campoImprimir.getAlineacion() ), y, fontEffect, angulo, false);
            }
            else if (campoImprimir instanceof CampoDatoFecha)
            {
                String valorCampo = (String)valor;
                // The date string is reformatted only when the field has a mask. Otherwise it is
                // printed as received.
                if (((CampoDatoFecha)campoImprimir).getMascara() != null) valorCampo = FuncionesGraficas.formatearFecha(valorCampo, ((CampoDatoFecha)campoImprimir).getMascara());
                escribirTexto(g2, valorCampo, FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( valorCampo ), limiteX, campoImprimir.getAlineacion() ), y, fontEffect, angulo, false);
            }
            else if (campoImprimir instanceof CampoCalculadoInt)
            {
                // String.valueOf turns a null value into the text null.
                String valorCampo = String.valueOf(valor);
                escribirTexto(g2, valorCampo, FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( valorCampo ), limiteX, campoImprimir.getAlineacion() ), y, fontEffect, angulo, false);
            }
            else if (campoImprimir instanceof CampoCalculadoDouble)
            {
                Double valorCampo = null;
                if (valor instanceof Double) valorCampo = (Double)valor;
                else valorCampo = Double.valueOf((String)valor);
                if ( !String.valueOf(valorCampo).equals("") ) escribirTexto(g2, String.valueOf(valorCampo), FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( String.valueOf(valorCampo) ), limiteX, campoImprimir.getAlineacion() ), y, fontEffect, angulo, false);                 
            }
            else if (campoImprimir instanceof CampoGrafica)
            {
                CampoGrafica grafica = (CampoGrafica)campoImprimir;
                // Chart images are looked up by field instance in the map that generarImagenes
                // filled for this page.
                if (mapaImagenes.containsKey(grafica) )
                {
                    ImageIcon icono = mapaImagenes.get(grafica);
                    if (icono != null) dibujarImagen(g2, icono, posicionX, posicionY, ancho, alto, angulo);
                }
            }
            else if (campoImprimir instanceof CampoCuadro)
            {
                // Box fields are drawn as an outline, with the current colour and stroke.
                g2.drawRect(posicionX, posicionY, ancho, alto);
            }
            else if (campoImprimir instanceof CampoLinea)
            {
                    // An inverse line runs from the top-right to the bottom-left corner of the
                    // field. A normal line runs from the top-left to the bottom-right.
                    if(((CampoLinea)campoImprimir).isInversa()) {
                        g2.drawLine(posicionX + ancho, posicionY, posicionX, posicionY + alto);
                    }else {
                        g2.drawLine(posicionX, posicionY, posicionX + ancho, posicionY + alto);
                    }
            }
            else if (campoImprimir instanceof CampoCodigoBarras)
            {
                CampoCodigoBarras codigoBarras = (CampoCodigoBarras)campoImprimir;
                // Bar code images are keyed by the populated value, which generarImagenes may
                // already have rewritten for GS1 codes. A null campoPoblado throws into the catch
                // below.
                if (mapBarsCode.containsKey((String)campoPoblado.getValor()))
                {

                    ImageIcon icono = mapBarsCode.get((String)campoPoblado.getValor());
                    if (icono != null) dibujarImagen(g2, icono, posicionX, posicionY, ancho, alto, angulo);

                    if (codigoBarras.isMostrarTexto())
                    {
                        // The text is centred under the bar code, one line height below its
                        // bottom, using the width of the raw value even though the separator is
                        // stripped before drawing.
                        int anchoTexto = g2.getFontMetrics().stringWidth((String)campoPoblado.getValor());
                        if(!angulo.trim().isEmpty() && !angulo.equals("0")) {
                        	
                        // With rotation, the text anchor is rotated about the field's top-left
                        // corner by the negated angle, so it follows the image, which
                        // dibujarImagen rotates the same way.
                        Point p = rotatePoint(posicionX + ((ancho/2) - (anchoTexto / 2)),posicionX,posicionY + alto + g2.getFontMetrics().getHeight(),posicionY,- Integer.parseInt(angulo));
                       
                        	escribirTexto(g2, FuncionesCodigosDeBarra.eliminarSeparador((String)campoPoblado.getValor()) , p.x,p.y , fontEffect, angulo, false);
                        } else {
                        escribirTexto(g2, FuncionesCodigosDeBarra.eliminarSeparador((String)campoPoblado.getValor()) , posicionX + ((ancho/2) - (anchoTexto / 2)), posicionY + alto + g2.getFontMetrics().getHeight(), fontEffect, angulo, false);
                        
                        }
                    }
                }
            }
            else if (campoImprimir instanceof CampoDatoImagenAdjunta) 
            { 
                // Attached images are keyed by the populated value, matching the key
                // generarImagenes used when it downloaded them.
                if (mapaImagenesAdjuntas.containsKey(campoPoblado.getValor()))
                {
                    ImageIcon icono = mapaImagenesAdjuntas.get(campoPoblado.getValor());
                    if (icono != null) dibujarImagen(g2, icono, posicionX, posicionY, ancho, alto, angulo);
                    
                }
                
            }else if (campoImprimir instanceof CampoDatoQR || campoImprimir instanceof CampoDatoQRVerifactu) 
            { 
                // Only plain QR fields also print an identifier taken from the value.
                // CampoDatoQRVerifactu fields draw only the image.
                if (!(campoImprimir instanceof CampoDatoQRVerifactu) && mapaQR.containsKey(campoPoblado.getValor()))
                {
                    ImageIcon icono = mapaQR.get(campoPoblado.getValor());
                    if (icono != null) {
                    	// The identifier is taken before the image is drawn, so a value without
                    	// id= throws and neither the text nor the image is drawn for that field.
                    	String idTbai = extraerIdTbai((String)campoPoblado.getValor());
                    	
                    	escribirTexto(g2, idTbai, posicionX, posicionY, fontEffect, angulo, true);
                    	
	                    dibujarImagen(g2, icono, posicionX, posicionY, ancho, alto, angulo);
	                   
                    }
                }
                else if (campoImprimir instanceof CampoDatoQRVerifactu && mapaQR.containsKey(campoPoblado.getValor())) 
            	{
            		ImageIcon icono = mapaQR.get(campoPoblado.getValor());
            		
                	if (icono != null) 
                	{

	                    dibujarImagen(g2, icono, posicionX, posicionY, ancho, alto, angulo); 
	                     
                	}
            	}
            }
            else if (campoImprimir instanceof CampoImagen)
            {
                CampoImagen imagen = (CampoImagen)campoImprimir;
                if (mapaImagenes.containsKey(imagen) )
                {
    				ImageIcon icono = mapaImagenes.get(imagen);
    				if (icono != null)
    				{
    					// A logo keeps the image's proportions inside the field, anchored at the
    					// top-left. For example, a 200×100 field (ratio 0.5) with a square image
    					// (ratio 1) is limited by height, which gives 100×100.
    					if (imagen.isLogo()) // El logo se escala conservando la proporción de la imagen
                        {     
                        	double ratioCampo = (double) (alto) / (double)(ancho);
                        	double ratioImagen = (double) (icono.getIconHeight()) / (double)(icono.getIconWidth());   
                        	int width = 1;
                        	int height = 1;

                				if (ratioCampo < ratioImagen) {
                					height = alto;
                					width = (int) ((double) alto / ratioImagen);  

                				} else {
                					height = (int) ((double) ancho * ratioImagen);
                					width = ancho;
                				}
                			dibujarImagen(g2, icono, posicionX, posicionY, width, height, angulo);
                        	
                        }else {
                    	dibujarImagen(g2, icono, posicionX, posicionY, ancho, alto, angulo);
                        }
                    	 	
    				}
                }
            }
            else if (campoImprimir instanceof CampoCondicionado)
            {
                CampoCondicionado campoCondicionado = (CampoCondicionado)campoImprimir;
                // The condition is chosen from the field's value. When none matches, only the
                // optional detail below is drawn.
                Condicion condicion = campoCondicionado.getListaCondiciones().getResultado((String)valor);
                if (condicion != null)
                {
                    switch (condicion.getTipoResultado())
                    {
                    	case Imagen:
                    	{
                            if (mapaCondiciones.containsKey(condicion) )
                            {
        	    				ImageIcon icono = mapaCondiciones.get(condicion);
        	    				if (icono != null) dibujarImagen(g2, icono, posicionX, posicionY, ancho, alto, angulo);

                            }
                            break;
                    	}
                    	case Texto:
                    	{
                            // A text result is drawn aligned in the field, and the case then falls
                            // through into the empty default.
                            escribirTexto(g2, condicion.getResultado(), FuncionesGraficas.calcularAlineacionX(posicionX, g2.getFontMetrics().stringWidth( condicion.getResultado() ), limiteX, campoCondicionado.getAlineacion() ), y, fontEffect, angulo, false);
                    	}
                    	default:
                    	{
                    	}
                    }
                }
                if (campoCondicionado.isMostrarDetalle())
                {
                    // The raw value is drawn as a detail, starting left of the right edge by the
                    // detail width plus the text width plus one point each, and lowered by
                    // YDetalle + 1.
                    escribirTexto(g2, (String)valor, FuncionesGraficas.calcularAlineacionX(limiteX - (campoCondicionado.getAnchoDetalle().intValue()+1) - (g2.getFontMetrics().stringWidth( (String)valor ) + 1), g2.getFontMetrics().stringWidth( (String)valor ), limiteX, campoCondicionado.getAlineacion() ), y + campoCondicionado.getYDetalle().intValue() + 1, fontEffect, angulo, false);
                }
            }
            g2.setColor(colorAnterior);
            g2.setFont(fuenteAnterior);
        }
        catch (Exception e)
        {
            // Any error in one field is logged with the field name, and the remaining fields of
            // the section still print.
            ConectorInformes.sendLog("Excepcion en la impresion del campo " + campoImprimir.getNombre() + ": " + e.getMessage());
            System.err.println(e.getMessage());
        }
	}

	// Extrae el identificador TicketBAI del valor del QR
	private String extraerIdTbai(String valor) {
		
		// Returns the text between the first id= and the following &. For example, a?id=XYZ&b=1
		// gives XYZ. A value without id= throws ArrayIndexOutOfBoundsException.
		String[] split1 = valor.split("id=");
		String[] split2 = split1[1].split("&");
		
		return split2[0];
	}

	//ROTAR PUNTO
	private Point rotatePoint(int X,int Xc,int Y,int Yc,int angle) {
		
		Point p = new Point();
		
		// Standard rotation of (X,Y) about (Xc,Yc) in page coordinates, truncated to int. For
		// example, (10,0) about the origin by 90 degrees gives (0,10).
		p.x = (int) ((X - Xc) * Math.cos(Math.toRadians(angle)) - (Y - Yc) * Math.sin(Math.toRadians(angle)) + Xc);
		p.y = (int) ((Y - Yc) * Math.cos(Math.toRadians(angle)) + (X - Xc) * Math.sin(Math.toRadians(angle)) + Yc);
		
		return p;
	}
	
	//Angulo
	private String getAngulo(Campo campoImprimir) {
		
		// The angle comes from the field type as text. Types not listed give an empty string,
		// which the drawing methods treat as no rotation.
		if (campoImprimir instanceof CampoDato){
            return ((CampoDato) campoImprimir).getAngulo();
         
        } else if (campoImprimir instanceof CampoImagen) {
    		return ((CampoImagen) campoImprimir).getAngulo();
        	
        } else if (campoImprimir instanceof CampoCodigoBarras) {
    		return ((CampoCodigoBarras) campoImprimir).getAngulo();
        
        }else if (campoImprimir instanceof CampoFormula) {
    		return ((CampoFormula) campoImprimir).getAngulo();
        }else if (campoImprimir instanceof CampoTexto) {
    		return ((CampoTexto) campoImprimir).getAngulo();
        }
		else {
			return "";
		}
	}

	private void dibujarImagen(Graphics2D g2, ImageIcon image, int posicionX, int posicionY, int ancho, int alto, String angulo)
	{
		try
		{
			
		Image i = image.getImage();
		
		int degrees = 0;
		
		 if(i != null) {
			 	
			 	// Any non-blank angle takes the rotated path, including 0. A non-numeric angle
			 	// throws NumberFormatException, which is logged.
			 	if(!angulo.trim().isEmpty()) {
			 		degrees = Integer.parseInt(angulo);
					// Translate, then rotate by the negated degrees, then draw at the origin. The
					// rotation and the translation are undone in reverse order, so later drawing
					// is unaffected.
					g2.translate(posicionX,posicionY);
					g2.rotate(Math.toRadians(-degrees));
					g2.drawImage(i, 0,0, ancho, alto, null);
					g2.rotate(Math.toRadians(degrees));
					g2.translate(-posicionX,-posicionY);
			 	}else {
			 		 g2.drawImage(i, posicionX, posicionY, ancho, alto, null);
			 	}
		 }
		 
        	
		  
		}catch(Exception e)
		{
			ConectorInformes.sendLog("Excepcion al imprimir imagen: " + e.getMessage());
		}
	}
	
	private void escribirTexto(Graphics2D g2, String texto, int x, int y, int efecto, String angulo, boolean tbai)
	{
		int X = x;
		int Y = y;
		int degrees = 0;
		
		//Rotación
		if(!angulo.trim().isEmpty()) {
			degrees = Integer.parseInt(angulo);
			escribirTextoRotado(g2, texto, X, Y, degrees, efecto);
			
		}else {
			
			//TEXTO SIN ROTAR
			 if (efecto == 0) {
				 if(tbai) {
					 // The identifier is split at character 22 into two lines above y: the first
					 // 12 points up, the second 2 points up and indented 10. Shorter text throws
					 // and is caught by imprimirCampo.
					 g2.drawString(texto.substring(0,22), X,Y - 12 ); 
					 g2.drawString(texto.substring(22), X + 10, Y - 2);
				 }else {
					 g2.drawString(texto, X,Y ); 
				 }
			}else {

					AttributedString as = new AttributedString( texto );
					as.addAttribute(TextAttribute.FONT, g2.getFont());
					// The effect is a bit mask: bit 1 underlines, bit 2 strikes through, and both
					// can apply at once. A non-zero effect with neither bit set draws plain text
					// through the attributed string.
					if (((efecto & 0x1) == 1)) as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, texto.length());
					if (((efecto & 0x2) == 2)) as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, 0, texto.length());
					g2.drawString( as.getIterator(), X, Y );
				
	 	    	}
		}		
	}
	
	private void escribirTextoRotado(Graphics2D g2, String texto, int x, int y, int rotacion, int efecto)
	{
			// Moves the origin to the anchor and rotates by the negated angle before drawing at
			// 0,0. The undo happens in reverse order at the end of each branch.
			g2.translate(x,y);
			g2.rotate(Math.toRadians(-rotacion));
			
			if (efecto == 0) {
				
				g2.drawString(texto, 0, 0);
				g2.rotate(Math.toRadians(rotacion));
				g2.translate(-x,-y);
			}else {
				
				AttributedString as = new AttributedString( texto );
				as.addAttribute(TextAttribute.FONT, g2.getFont());
				if (((efecto & 0x1) == 1)) as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, texto.length());
				if (((efecto & 0x2) == 2)) as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, 0, texto.length());
				g2.drawString( as.getIterator(), 0, 0 );
				g2.rotate(Math.toRadians(rotacion));
				g2.translate(-x,-y);
			}
			
	}


	private void dibujarMargenes(Graphics2D g2, int posicionX, int posicionY, int ancho, int alto, TipoLinea tipoLinea, Color colorLinea)
	{
		// The top and bottom edges are drawn at once. The left and right edges are deferred in
		// lineasVerticales so that stacked boxes share one continuous line.
		dibujarLinea(g2, new Point(posicionX, posicionY), new Point(posicionX + ancho, posicionY), tipoLinea, colorLinea);
		dibujarLinea(g2, new Point(posicionX, posicionY + alto), new Point(posicionX + ancho, posicionY + alto), tipoLinea, colorLinea);
		if (lineasVerticales.containsKey(posicionX))
		{
			Linea linea = lineasVerticales.get(posicionX);
			// A pending left line is extended when it has the same type and colour and its end
			// lies within [top, bottom) of the new box. For example, a line at 100 of height 50
			// ends at 150, and a box at 150 of height 40 extends it to 190.
			if (linea.getTipoLinea() == tipoLinea && colorLinea.equals(linea.getColor()) && linea.getPosicion()+linea.getAlto() >= posicionY && linea.getPosicion()+linea.getAlto() < posicionY+alto)
			{
				linea.aumentar(posicionY + alto - (linea.getPosicion()+linea.getAlto()));
			}
			else
			{
				// When the new box does not continue the pending line, that line is drawn now, and
				// the new box's edge becomes the pending line at this x.
				dibujarLinea(g2, new Point(posicionX, linea.getPosicion()), new Point(posicionX, linea.getPosicion() + linea.getAlto()), linea.getTipoLinea(), linea.getColor());
				Linea nuevaLinea = new Linea(posicionY, alto, tipoLinea, colorLinea);
				lineasVerticales.put(posicionX, nuevaLinea);
			}
		}
		else
		{
			Linea linea = new Linea(posicionY, alto, tipoLinea, colorLinea);
			lineasVerticales.put(posicionX, linea);
		}
		if (lineasVerticales.containsKey(posicionX + ancho))
		{
			Linea linea = lineasVerticales.get(posicionX + ancho);
			// The right edge checks the line type and position but not the colour before
			// extending.
			if (linea.getTipoLinea() == tipoLinea && linea.getPosicion()+linea.getAlto() >= posicionY && linea.getPosicion()+linea.getAlto() < posicionY+alto)
			{
				linea.aumentar(posicionY + alto - (linea.getPosicion()+linea.getAlto()));
			}
			else
			{
				dibujarLinea(g2, new Point(posicionX + ancho, linea.getPosicion()), new Point(posicionX + ancho, linea.getPosicion() + linea.getAlto()), linea.getTipoLinea(), linea.getColor());
				Linea nuevaLinea = new Linea(posicionY, alto, tipoLinea, colorLinea);
				lineasVerticales.put(posicionX + ancho, nuevaLinea);
			}
		}
		else
		{
			Linea linea = new Linea(posicionY, alto, tipoLinea, colorLinea);
			lineasVerticales.put(posicionX + ancho, linea);
		}
	}
	
	private void dibujarFondo(Graphics2D g2, int posicionX, int posicionY, int ancho, int alto, Fondo fondo)
	{
		// The previous colour is restored after the fill, so later text keeps its colour.
		Color color = g2.getColor();
		g2.setColor(fondo.getColor());
		g2.fillRect(posicionX, posicionY, ancho, alto);
		g2.setColor(color);			
	}
	
	private void dibujarLinea(Graphics2D g2, Point origen, Point destino, TipoLinea tipoLinea, Color colorLinea)
	{
		Float anchoLinea;
		// The line type only sets the stroke width: Doble is 1.5, Fina is 0.2, and Simple or any
		// other type is 0.8.
		switch (tipoLinea)
		{
		case Doble:
		{
			anchoLinea = 1.5f;
			break;
		}
		case Fina:
		{
			anchoLinea = 0.2f;
			break;
		}
		case Simple:
		default:
		{
			anchoLinea = 0.8f;
			break;
		}			
		}
		// The stroke and colour are saved and restored, so a border does not change how later
		// fields draw.
		Stroke stroke = g2.getStroke();
		Color color = g2.getColor();
		g2.setColor(colorLinea);
		g2.setStroke(new BasicStroke(anchoLinea));
		g2.drawLine(origen.x, origen.y, destino.x, destino.y);
		g2.setStroke(stroke);
		g2.setColor(color);			
	}
	
	private void finalizarPagina(Graphics2D g2)
	{
		// Dibujado de las líneas verticales que aún no se han dibujado 
		Iterator<Integer> iterador = lineasVerticales.keySet().iterator();
		while (iterador.hasNext())
		{
			Integer posicionX = iterador.next();
			Linea linea = lineasVerticales.get(posicionX);
			dibujarLinea(g2, new Point(posicionX.intValue(), linea.getPosicion()), new Point(posicionX.intValue(), linea.getPosicion()+linea.getAlto()), linea.getTipoLinea(), linea.getColor());
		}
	}

	private void imprimirLineasDePrueba(Graphics2D g2)
	{
		// The grid spacing is 10 mm converted with milimetrosAPixeles. Lines are drawn across the
		// whole clip area in both directions.
		int puntosCentimetro = (int)FuncionesGraficas.milimetrosAPixeles(10.0);
		Color color = new Color(0, 0, 0);
    	for (int i = 0; i <= g2.getClipBounds().width; i = i + puntosCentimetro)
    	{
    		dibujarLinea(g2, new Point(i, 0), new Point(i, g2.getClipBounds().height), TipoLinea.Simple, color);
    	}
    	for (int i = 0; i <= g2.getClipBounds().height; i = i + puntosCentimetro)
    	{
    		dibujarLinea(g2, new Point(0, i), new Point(g2.getClipBounds().width, i), TipoLinea.Simple, color);
    	}
	}
	
	@Override
	public void generarImagenes(PaginaPoblada pagina)
	{
		// The per-page maps are emptied first, so an image from a previous page is never drawn on
		// this one.
		mapaImagenes.clear();
		mapaImagenesAdjuntas.clear();
		mapaQR.clear();
		mapBarsCode.clear();
		// The first pass covers every field and subfield of the document, not only the fields that
		// appear on this page.
		ArrayList<Campo> campos = getDocumento().getCamposYSubcampos();
		for (Campo campo : campos)
		{
			File imagen = null;
			if (campo instanceof CampoImagen)
			{
				CampoImagen campoImagen = (CampoImagen)campo;
				if ( campoImagen.getImagen()!=null && !campoImagen.getImagen().equals("") && !campoImagen.isLogo())
				{
					// A non-logo image uses its path as given when it is absolute, and otherwise
					// resolves it under the templates path. A logo uses the path configured in
					// ConectorInformes.
					if ( campoImagen.isRutaAbsoluta() ) imagen = new File(campoImagen.getImagen());
					else imagen = new File(ConectorInformes.getTemplatesPath() + File.separator + campoImagen.getImagen());
				}
				else if (campoImagen.isLogo() && ConectorInformes.getLogo() != null)
				{
					imagen = new File(ConectorInformes.getLogo());
				}
				if (imagen != null)
				{
 					ImageIcon icono = new ImageIcon(imagen.getAbsolutePath());
					if (icono != null) mapaImagenes.put(campo, icono);
				}
			}
			else if (campo instanceof CampoGrafica)
			{
				CampoGrafica campoGrafica = (CampoGrafica)campo;
				// Chart fields point to an image file already generated elsewhere, and that file
				// is only wrapped in an icon here.
				if ( campoGrafica.getImagenTemporal()!=null && !campoGrafica.getImagenTemporal().equals("") )
				{
					imagen = new File(campoGrafica.getImagenTemporal());
				}
				if (imagen != null)
				{
 					ImageIcon icono = new ImageIcon(imagen.getAbsolutePath());
					if (icono != null) mapaImagenes.put(campo, icono);
				}
			}
			else if ((campo instanceof CampoCondicionado))
			{
				CampoCondicionado campoCondicionado = (CampoCondicionado)campo;
				for (Condicion condicion:campoCondicionado.getListaCondiciones().getCondiciones())
				{
					if (condicion.getTipoResultado() == TipoResultadoCondicion.Imagen && condicion.getResultado() != null)
					{
						// Image results of conditions are resolved under the templates path and
						// keyed by the Condicion object.
						imagen = new File(ConectorInformes.getTemplatesPath() + File.separator + condicion.getResultado());
					}
					if (imagen != null)
					{
						ImageIcon icono = new ImageIcon(imagen.getAbsolutePath());
						if (icono != null) mapaCondiciones.put(condicion, icono);
					}
				}
			}
		}
		// The second pass covers only the populated fields of this page, because bar codes,
		// attachments and QR codes depend on data values.
		ArrayList<CampoPoblado> camposPoblados = pagina.getCamposPoblados();
		for (CampoPoblado campoPoblado:camposPoblados)
		{
			Campo campo = campoPoblado.getCampo();
			String valor = (campoPoblado.getValor()!=null)?campoPoblado.getValor().toString():null;
			
			File imagen = null;
			// Each populated field gets a random id, so that its generated bar code file name is
			// unique in the printing cache.
			UUID id = UUID.randomUUID();
			if (campo instanceof CampoCodigoBarras)
			{
				CampoCodigoBarras codigoBarras = (CampoCodigoBarras)campo;
				if (codigoBarras.getTipoCodigo() == TipoCodigoBarras.EAN128_GS1 || codigoBarras.getTipoCodigo() == TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL)
				{
					// GS1 values are reordered and written back into the populated field, so
					// imprimirCampo looks the image up by the reordered value.
					campoPoblado.setValor(FuncionesCodigosDeBarra.reordenarCampos((String)campoPoblado.getValor(), codigoBarras.getTipoCodigo() == TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL));
				}
				String valorPorCampo = (String)campoPoblado.getValor();
				if ( valorPorCampo!=null && !valorPorCampo.equals("") )
				{					
					// Las dimensiones de los elementos generados en las imágenes son en píxeles
					int alto = FuncionesGraficas.convertirMilimetrosAPPP(campo.getAlto().doubleValue());
					int ancho = FuncionesGraficas.convertirMilimetrosAPPP(campo.getAncho().doubleValue());
					imagen = new File(ConectorInformes.getPrintingCachePath() + File.separator + "barCode_" + id + ".png");
					boolean generada = FuncionesCodigosDeBarra.generarCodigoBarras(codigoBarras.getTipoCodigo(), imagen, valorPorCampo, null, new Double(ancho), new Double(alto));
					if (generada && imagen != null && imagen.exists())
					{				
						// The generated file is registered with the base writer's temporary files.
						addTemporal(imagen);
						// Gestión para la impresión del GDI
						if (!mapBarsCode.containsKey(valorPorCampo))
						{
							mapBarsCode.put(valorPorCampo, new ImageIcon(imagen.getAbsolutePath()));
						}
					}
				}
			}
			else if (campo instanceof CampoDatoImagenAdjunta)
			{	
				CampoDatoImagenAdjunta campoImgAdjunta = ((CampoDatoImagenAdjunta)campo);  
				campoImgAdjunta.setValor(valor);
                
				// The attachment is downloaded under a random name in the templates path, using
				// the session given to the constructor. The icon is added only when a path is
				// returned.
				campoImgAdjunta.descargaImagenYGuardaEnRuta(ConectorInformes.getTemplatesPath() + File.separator + UUID.randomUUID().toString(), ss).ifPresent(rutaImagen -> {
                	
                	File imagenAImprimir = new File(rutaImagen);    
					if (imagenAImprimir != null)
					{
 						ImageIcon icono = new ImageIcon(imagenAImprimir.getAbsolutePath());
						// The key is the field's value, which was set just above from this
						// populated value, and this matches the lookup in imprimirCampo.
						if (icono != null) mapaImagenesAdjuntas.put(((CampoDatoImagenAdjunta)campo).getValor(), icono);
					}
                });
                 
			}
			else if (campo instanceof CampoDatoQR)
			{	
				// A QR image is created only for a non-empty value and is keyed by that value, so
				// fields with the same content share one entry.
				if(valor != null && !valor.isEmpty()) {
					
					CampoDatoQR campoQR = ((CampoDatoQR)campo);
					campoQR.setValor(valor);
					campoQR.crearQR();
					ImageIcon icono = new ImageIcon(campoQR.getQR());
					
					mapaQR.put(((CampoDatoQR)campo).getValor(), icono);
				}		
			}else if (campo instanceof CampoDatoQRVerifactu)
			{
				if(valor != null && !valor.isEmpty()) 
				{
					CampoDatoQRVerifactu campoQR = ((CampoDatoQRVerifactu)campo);
					campoQR.setValor(valor);
					campoQR.crearQR();
					ImageIcon icono = new ImageIcon(campoQR.getQR());
					
					mapaQR.put(((CampoDatoQRVerifactu)campo).getValor(), icono);
				}
				
			}
		}
	}
	
	/**
	 * Define el flag del modo producción o test
	 * @param modo Modo para la impresora (producción o test)
	 */
	public void setModoTest(boolean modo)
	{
		// The test grid is drawn only when this flag and the static B_TESTEAR_PAGINA_IMPRESORA are
		// both true.
		modoTest = modo;
	}
	
	@Override
	public String getTipo()
	{
		return tipo;
	}
	
	@Override
	public int getAnchoCadena(Campo campo, String cadena)
	{	
		// A small scratch image only supplies a graphics context for font metrics, and its size
		// does not affect the measured width.
		BufferedImage image = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g2 = image.createGraphics();
		int fontSize = ConstantesInformes.DEFAULT_FONT_SIZE;
		// The default is a plain font at the default size with an empty family name. The field's
		// own font is used when it has one.
		Font fuente = new Font("", Font.PLAIN, fontSize);
		fuente = (campo.getFuente() != null)?campo.getFuente():fuente;			
		int anchoCadena = g2.getFontMetrics(fuente).stringWidth(cadena);
		// An empty string reports a width of 1 instead of 0.
		if (cadena == null || cadena.length() == 0) anchoCadena = 1;
		return anchoCadena;
	}
}
