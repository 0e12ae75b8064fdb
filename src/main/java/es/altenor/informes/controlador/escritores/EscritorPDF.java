/*
 * Renders the pages that a LectorSAXDatos yields into a PDFBox document, saves it to the
 * document's destination path, and can send a saved PDF to a printer. The constructor prepares the
 * PDDocument, fonts and empty caches. iniciar pulls each populated page, first regrouping ticket
 * lines into fixed-height pages when needed, and passes each page to imprimirPagina.
 * imprimirPagina sizes a new PDPage, preloads images, then draws page fields and sections.
 * imprimirSeccion places each section, and imprimirCampo sends each field by type to helpers that
 * open and close an appending content stream around every drawing. The helpers share paginaActual
 * for the top-down to PDF y flip, lineasVerticales for joining margin edges within one page, and
 * several image and font caches; finalizarDocumento saves and closes the document last.
 */
package es.altenor.informes.controlador.escritores;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.AltenorInformes;
import es.altenor.informes.controlador.VariablesInformes;
import es.altenor.informes.controlador.funciones.FuncionesCodigosDeBarra;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.controlador.funciones.GestorFuentes;
import es.altenor.informes.controlador.funciones.TraductorDePlantillas;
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
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.print.PrintService;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.printing.PDFPageable;

import utils.LogDatisa;

import webServices.SessionWebServicesDatisa;

/**
 * Each instance owns one PDDocument, created in the constructor and closed by finalizarDocumento,
 * so an instance serves a single iniciar run.
 */
public class EscritorPDF extends Escritor
{
	/**
	 * The PDF being built; every page, font and image is added to this object, and
	 * finalizarDocumento saves and closes it.
	 */
	private PDDocument documentoPD = null;
	/**
	 * Page that the drawing helpers append to and whose media box height transformarCoordenadaY
	 * uses; set for each page in imprimirPagina and set back to null once that page is finished.
	 */
	private PDPage paginaActual = null;
	private PDPage paginaPD = null;
	/**
	 * Reopened and closed around every single drawing call by openStream and closeStream, so no
	 * stream stays open between helpers or between pages.
	 */
	private PDPageContentStream streamPaginaActual = null;
	/**
	 * TrueType fonts keyed by the file path listed in the document, loaded once in the
	 * constructor; fields that name a path not in this map fall back to TAHOMA.
	 */
	private HashMap<String, PDFont> mapaFuentesTTF = null;
	/**
	 * Fonts keyed by AWT family name plus the style number, for example "Serif1" for bold Serif;
	 * the size is not part of the key because PDF fonts are scaled when text is drawn.
	 */
	private HashMap<String, PDFont> mapaFuentes = null;
	/**
	 * Vertical margin edges still waiting to be drawn on the current page, keyed by x in points;
	 * dibujarMargenes extends or replaces them and finalizarPagina draws whatever remains.
	 */
	private HashMap<Integer, Linea> lineasVerticales = null;
	/**
	 * Images for image and chart fields, cleared and refilled by generarImagenes at the start of
	 * every page.
	 */
	private HashMap<Campo, PDImageXObject> mapaImagenes = null;
	/**
	 * Every successfully loaded image keyed by absolute file path; it is never cleared, so one
	 * file is embedded once per PDF even when many pages use it.
	 */
	private HashMap<String, PDImageXObject> mapaImagenesCargadas = null;
	/**
	 * Bar code images keyed by populated field instance, rebuilt for each page because the encoded
	 * values change from page to page.
	 */
	private HashMap<CampoPoblado, PDImageXObject> mapaCodigosBarra = null;
	/**
	 * Images for conditions whose result type is an image; unlike the other image maps it is not
	 * cleared between pages.
	 */
	private HashMap<Condicion, PDImageXObject> mapaCondiciones = null;
	private Font defFont = null;

	/**
	 * Returned by getTipo to identify this writer.
	 */
	public String tipo = "PDF";

	/**
	 * Page counter used for page number and total page masks; iniciar either copies the reader's
	 * counter or builds a new one when ticket lines are regrouped.
	 */
	public ControlNumPag cnp;

	/**
	 * Path of the PDF to print; together with printer, it is set by imprimirPDF(String, String,
	 * String) and read by exec.
	 */
	private String document = null;
	private String printer = null;
	/**
	 * Chooses the launch branch in exec; "" and "64" also make imprimirPDF set jarPath to "lib",
	 * while any other value needs jarPath set by the caller.
	 */
	public String serie = "";
	/**
	 * Folder holding dPDFPrint.jar; exec launches nothing while this is null.
	 */
	public String jarPath = null;
	/**
	 * Web-service session used to download attached images; stays null when the constructor
	 * receives an empty Optional.
	 */
	private SessionWebServicesDatisa ss = null;
	/**
	 * Company folder searched for attached images in imprimirMetodoSerie32; null selects the
	 * "comunapl" folder.
	 */
	private String empresa = null;
	/**
	 * Root data folder; when it exists and AltenorInformes.esSerie32 is set, attachments are
	 * searched on disk instead of downloaded.
	 */
	private String rutaDeDatos = null;
	/**
	 * Last downloaded attachment, written from inside a lambda, which in Java cannot assign a
	 * local variable, and reset to null once drawn.
	 */
	private PDImageXObject imagenAdjunto;

	/**
	 * Number of documents in the reader's data, or 1 when the reader reports no pages or no
	 * documents; imprimirPagina maps page indexes to copy numbers with it.
	 */
	private int copias = 1;

	/**
	 * @return the empresa
	 */
	public String getEmpresa() {
		return empresa;
	}

	/**
	 * @param empresa the empresa to set
	 */
	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	/**
	 * @return the rutaDeDatos
	 */
	public String getRutaImagenesAdjuntos() {
		return rutaDeDatos;
	}

	/**
	 * @param rutaImagenesAdjuntos the rutaDeDatos to set
	 */
	public void setRutaImagenesAdjuntos(String rutaImagenesAdjuntos) {
		this.rutaDeDatos = rutaImagenesAdjuntos;
	}

    /**
     * Builds the empty PDF and caches, resolves the default font, sets the static multi-page flag
     * and loads the document's TrueType fonts; an IOException stops the work at that point and is
     * only logged, leaving the writer partly set up.
     */
    public EscritorPDF(Documento documento, Optional<SessionWebServicesDatisa> ss)
    {
        super(documento);

        try
        {
        	ss.ifPresent(servicio -> this.ss = servicio);

        	documentoPD = new PDDocument();

            mapaFuentesTTF = new HashMap<String, PDFont>();
            mapaFuentes = new HashMap<String, PDFont>();
            lineasVerticales = new HashMap<Integer, Linea>();
            mapaImagenes = new HashMap<Campo, PDImageXObject>();
            mapaImagenesCargadas = new HashMap<String, PDImageXObject>();
            mapaCondiciones = new HashMap<Condicion, PDImageXObject>();
            mapaCodigosBarra = new HashMap<CampoPoblado, PDImageXObject>();

            ArrayList<String> fuentesTTF = documento.getFuentesTTF();

            // The default font is resolved in three steps: the configured default family, then
            // Helvetica, then the PDFBox font in ConstantesInformes.DEFAULT_PDF_FONT when no file
            // path is found.
            defFont = new Font(ConstantesInformes.NOMBRE_FUENTE_DEFECTO, Font.PLAIN, ConstantesInformes.DEFAULT_FONT_SIZE);

    		String fontPath = GestorFuentes.getFontPath(defFont);
            
    		if(fontPath == null) {
    			
    			defFont = new Font("Helvetica", Font.PLAIN, ConstantesInformes.DEFAULT_FONT_SIZE);
    			
        		fontPath = GestorFuentes.getFontPath(defFont);
        		
    		}
    		
    		if (fontPath != null)
    		{
    			// TAHOMA is a static field, so every later reader of ConstantesInformes.TAHOMA
    			// gets a font loaded into this writer's document.
    			ConstantesInformes.TAHOMA = PDType0Font.load(documentoPD, new File(fontPath));
    		}
    		else
    		{
    			ConstantesInformes.TAHOMA = ConstantesInformes.DEFAULT_PDF_FONT;
    		}

    		// Stored under the bare name and under name plus "0", so obtenerFuente for that family
    		// with PLAIN style (value 0) finds it without loading the file again.
    		mapaFuentes.put(ConstantesInformes.TAHOMA.getName(), ConstantesInformes.TAHOMA);
            mapaFuentes.put(ConstantesInformes.TAHOMA.getName()+"0", ConstantesInformes.TAHOMA);

            //Si no es una etiqueta, se imprime en varias paginas solo si asi esta definido en el documento
            if(!documento.getTipo().equals(TipoDocumento.Etiqueta)) {
            	// VariablesInformes.B_TICKETS_MULTI_PAGINA is static; imprimirPagina reads it to
            	// decide whether labels are stacked on one tall page or placed on a row and column
            	// grid, and labels always take the grid.
            	if(documento.isVariasPaginas())
            		VariablesInformes.B_TICKETS_MULTI_PAGINA = true;
        	    else
        	    	VariablesInformes.B_TICKETS_MULTI_PAGINA = false;
            }
            else {
            	//Las etiquetas siempre se tratan como multipagina
            	VariablesInformes.B_TICKETS_MULTI_PAGINA = true;
            }
            
            // Loads each distinct non-empty path once, skipping repeated paths; an unreadable font
            // file throws an IOException that ends the constructor, so fonts listed after it are
            // not loaded.
            for (int i=0; i < fuentesTTF.size(); i++)
            {
            	if (! mapaFuentesTTF.containsKey(fuentesTTF.get(i)))
            	{
            		PDFont fuente = null;

            		if(! fuentesTTF.get(i).isEmpty()) {
	    				fuente = PDType0Font.load(documentoPD, new File(fuentesTTF.get(i)));

	    				mapaFuentesTTF.put(fuentesTTF.get(i), fuente);
            		}
            	}
            }

            // proteccion del documento
            boolean proteger = false;

            if (proteger)
            {
	            try
	            {
	                //Create access permission object
	                AccessPermission permisos = new AccessPermission();

	                //disable modification, everything else is allowed
	                permisos.setCanModify(false);

	                //Create protection policy
	                StandardProtectionPolicy policy = new StandardProtectionPolicy("<OWNER_PASSWORD>", "<USER_PASSWORD>", permisos);

	                //Protect PDF
	                documentoPD.protect(policy);
	            }
	            catch (Exception excepcion)
	            {
	                ConectorInformes.sendLog(excepcion, "Error al proteger el PDF");
	            }
            }
        }
        catch (IOException e)
        {
        	ConectorInformes.sendLog(e, "Error al crear el escritor PDF");
        }
    }

	/**
	 * Runs the whole job: registers this writer with the reader, sets copias, draws every page,
	 * then saves the file. For example, 2 documents in data with 4 pages gives copias 2. Any
	 * exception is logged with its message only and skips finalizarDocumento, so no file is
	 * written in that case.
	 */
	@Override
	public void iniciar(LectorSAXDatos lector, String nombreImpresora)
	{
		LogDatisa.getLoggerAplicacion().info(" INICIO - iniciar()");

		super.iniciar(lector, nombreImpresora);

		try
		{
			//Establecemos el escritor del lector
			lector.iniciar(this);

			//Numero de copias del documento
			if (lector.getNumeroPaginas() != 0  &&  lector.getNumDocs() != 0)
				copias = lector.getNumDocs();
			else copias = 1;

			// Every page is requested with obtenerPagina(i, true) in both branches below; the
			// reader provides the populated sections.
			int numeroPaginas = lector.getNumeroPaginas();

			LogDatisa.getLoggerAplicacion().info("Numero de paginas: " + numeroPaginas);

			// Multi-page tickets of three or more reader pages are treated as header page, one
			// page per body line, and footer page, and are regrouped so that as many body lines as
			// fit share one PDF page between a repeated header and footer.
			if (lector.getDocumento().isVariasPaginas() && lector.getDocumento().getTipo().equals(TipoDocumento.Ticket) && numeroPaginas >= 3)
			{
				ConfiguracionPagina configuracion = lector.getDocumento().getConfiguracionPagina();
				// Usable height of the page in points; the header and footer heights are
				// subtracted from it to get the room for body lines.
				int altoUtilizable = FuncionesGraficas.convertirMilimetrosAPPP(configuracion.getAltoUtilizable().doubleValue());
				int altoFijo = 0;
				PaginaPoblada pps[] = new PaginaPoblada[numeroPaginas];

				//Obtenemos todas las paginas
				for (int i = 0; i < numeroPaginas; i++)
				{
					pps[i] = lector.obtenerPagina(i, true);
				}

				//Alto de la cabecera y del pie
				altoFijo = pps[0].getSecciones().get(0).getAlto() + pps[numeroPaginas-1].getSecciones().get(0).getAlto();

				// altoFijo is the height of the first section of the first page (header) plus the
				// first section of the last page (footer).
				int altoDisponible = altoUtilizable - altoFijo;

				// Body lines per output page, using the height of the first body line. Example:
				// usable 800, header 100 and footer 100 leave 600, and lines of 50 give 12 per
				// page.
				int cantidadLineas = altoDisponible / pps[1].getSecciones().get(0).getAlto();
				int resto = (numeroPaginas-2) % cantidadLineas;
				// Rounds the page count up. Example: 27 reader pages hold 25 body lines; with 12
				// per page, resto is 1 and 25/12 + 1 gives 3 output pages.
				int cantidadRealPaginas = resto != 0 ? ((numeroPaginas-2)/cantidadLineas)+1 : (numeroPaginas-2)/cantidadLineas;
				int cantidadLineasCuerpo = numeroPaginas-2;
				int index = 1;
				// An empty copy of the first body line: same section name, height and fields, each
				// with an empty string value, used to pad the last page so the footer keeps its
				// usual place.
				SeccionPoblada ghost = new SeccionPoblada(pps[1].getSecciones().get(0).getNombre(), pps[1].getSecciones().get(0).getAlto());
				PaginaPoblada ppsnew[] = new PaginaPoblada[cantidadRealPaginas];
				
				int sizeSeccionesGhost = pps[1].getSecciones().size();
				
				for(int h = 0; h < sizeSeccionesGhost; h++) {
					ghost.setSeccion(pps[1].getSecciones().get(0).getSeccion());
				}
				
				int sizeCamposGhost = pps[1].getSecciones().get(0).getCamposPoblados().size();
				
				for(int h = 0; h < sizeCamposGhost; h++) {
					ghost.addCampoPoblado(pps[1].getSecciones().get(0).getCamposPoblados().get(h).getCampo(), new String());
				}
												
				// Fresh counter holding one document of cantidadRealPaginas pages, to which each
				// added body or ghost section is reported.
				cnp = new ControlNumPag();
				cnp.addDoc();
				cnp.addPag(1, cantidadRealPaginas);
				// Builds and prints one output page per pass: header at position 0, up to
				// cantidadLineas body lines, padding on the last page, then the footer.
				for (int j=0; j<cantidadRealPaginas; j++)
				{
					int s=0;
					// The output page reuses the header reader page object, and sections are
					// inserted into it at position s on later pages or appended on the first.
					ppsnew[j] = pps[0];
					ppsnew[j].addSeccion(pps[0].getSecciones().get(0), s);
					s++;
 					// index runs over body lines across all output pages, so each page continues
 					// where the previous one stopped and stops after line numeroPaginas-2.
 					for (int i=0; i<cantidadLineas && index<=cantidadLineasCuerpo; index++,i++)
					{
						if(j>0)
							ppsnew[j].addSeccion(pps[index].getSecciones().get(0), s);
						else
							ppsnew[j].addSeccion(pps[index].getSecciones().get(0));
						s++;
						cnp.addSec();
						// On the last page, once more than resto sections are in place, ghost
						// sections fill the remaining cantidadLineas-resto rows. Example: resto 1
						// and 12 lines per page add 11 ghosts after the single real line.
						if(j == cantidadRealPaginas - 1 && resto != 0 && s>resto)
							for(int h = resto; h < cantidadLineas; h++) {
								if(j>0)
									ppsnew[j].addSeccion(ghost, s);
								else
									ppsnew[j].addSeccion(ghost);
								cnp.addSec();
								s++;
							}
					}
 					// The footer is the first section of the last reader page, placed after the
 					// body and ghost rows.
 					if(j>0)
 						ppsnew[j].addSeccion(pps[numeroPaginas - 1].getSecciones().get(0), s);
 					else
 						ppsnew[j].addSeccion(pps[numeroPaginas - 1].getSecciones().get(0));
					s++;
 					// The counter is prepared after every section of this page is counted and
 					// before imprimirPagina reads it.
 					cnp.getReady();
					imprimirPagina(ppsnew[j], j, lector);
				}
			}
			else {
				// Other documents print each reader page as is, with a copy of the reader's own
				// page counter.
				cnp = new ControlNumPag(lector.cnp);
				for (int i=0; i<numeroPaginas; i++)
				{
					PaginaPoblada pagina = lector.obtenerPagina(i, true);

					imprimirPagina(pagina, i, lector);
				}
			}
			// Saving happens only after every page is drawn; the PDF is written once per run.
			finalizarDocumento();
		}
		catch (Exception e)
		{
			ConectorInformes.sendLog("Excepcion al iniciar el escritorPDF: " + e.getMessage());
		}
	}
	
	/**
	 * Opens a content stream in append mode with compression, using the PDFBox constructor flags,
	 * so earlier drawings on the page are kept; on an IOException the stack trace is printed and
	 * the field keeps its previous stream.
	 */
	private void openStream() {
		try {
			streamPaginaActual = new PDPageContentStream(documentoPD, paginaActual, true, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing after each drawing writes that drawing into the page before the next helper opens a
	 * new stream.
	 */
	private void closeStream() {
		try {
			streamPaginaActual.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates one PDF page for a populated page, sized from the page configuration and document
	 * type, then draws the page-level fields, then the sections, then the pending vertical margin
	 * edges. numeroPagina is 0-based.
	 */
	private void imprimirPagina(PaginaPoblada paginaPoblada, int numeroPagina, LectorSAXDatos lector)
	{
		LogDatisa.getLoggerAplicacion().info(" INICIO - imprimirPagina()");
		
		int totalPaginas = lector.getNumPaginas();
		
		// With a back side and reversoUltimaPagina, odd indexes other than the last are skipped,
		// and the index is halved. Example with 6 pages: 1 and 3 are skipped, 0, 2, 4 and 5 become
		// 0, 1, 2 and 2.
		if(getDocumento().tieneReverso())
		{
			if(getDocumento().reversoUltimaPagina() && numeroPagina%2 == 1 && numeroPagina != totalPaginas-1)
				return;

			numeroPagina /= 2;
		}
		
		int anchoPPP = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getAncho().doubleValue());
		int altoPPP = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getAlto().doubleValue());

		// Multi-page tickets keep the configured height; single-page tickets take the height
		// computed by the reader for their content.
		if (getDocumento().getTipo() == TipoDocumento.Ticket)
		{
			if (getDocumento().isVariasPaginas())
			{
				altoPPP = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getAlto().doubleValue());
			}
			else
			{
				altoPPP = paginaPoblada.getAltoTicket();
			}
		} else if (getDocumento().getTipo() == TipoDocumento.Etiqueta && !VariablesInformes.B_TICKETS_MULTI_PAGINA) {
			int separacionHorizontal = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getMargenHorizontal().doubleValue());
			
			altoPPP = (altoPPP*lector.getNumeroEtiquetasPapelContinuo()) 
				+ (separacionHorizontal*(lector.getNumeroEtiquetasPapelContinuo()-1));
		} 
		LogDatisa.getLoggerAplicacion().info("anchoPPP -> " + anchoPPP);
		LogDatisa.getLoggerAplicacion().info("altoPPP -> " + altoPPP);
		// The top margin becomes the starting vertical offset for label rows.
		int margenSup = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getMargenSuperior().doubleValue());

		//Creamos una nueva pagina en el documento en pdf
		paginaPD = new PDPage();
		
		//Establecemos la pagina actual
		paginaActual = paginaPD;

		//Aniadimos la pagina al documento
		documentoPD.addPage(paginaPD);

		//Creamos un rectangulo con el tamanio de la pagina
		PDRectangle dimensionPagina = new PDRectangle(anchoPPP, altoPPP);

		//Establecemos el tamanio de la pagina
		paginaPD.setMediaBox(dimensionPagina);

		// All images and bar codes for this page are embedded before drawing, because
		// imprimirCampo only looks them up in the maps.
		generarImagenes(paginaPoblada);

		// Requests a garbage collection between pages.
		System.gc();
		int ajusteVertical = margenSup;
		// Sections start with no horizontal offset; the lineasVerticales.clear() call just below
		// drops edges already drawn for the previous page.
		int ajusteHorizontal=0;

		//Limpiamos el mapa de las lineas
		lineasVerticales.clear();

		//Obtenemos el numero de columnas y filas del documento
		int columnas = getDocumento().getConfiguracionPagina().getColumnas();
		// The rows of an Informe or a MemoriaContable are its spreadsheet rows, not documents per page
		int filas = getDocumento().getTipo() == TipoDocumento.Informe || getDocumento().getTipo() == TipoDocumento.MemoriaContable ? 1 : getDocumento().getConfiguracionPagina().getFilas();

		// Copy number of this page, from 1 to copias. Example: with copias 3, indexes 0, 1, 2, 3
		// give 1, 2, 3, 1.
		int paginaDocumento = ((numeroPagina + 1) % copias);

		if(paginaDocumento == 0) paginaDocumento = copias;

		// Columns and rows are read from the page configuration; for Informe and MemoriaContable,
		// filas is forced to 1 above, so their sections stack one below another.
		LogDatisa.getLoggerAplicacion().info("Columnas: " + columnas);

		//Imprimimos los campos de la pagina
		for (Campo campo : paginaPoblada.getPagina().getCampos())
		{
			// Page-level fields are drawn with no section offset and no populated field or value,
			// and only when esImprimible accepts this copy number out of copias.
			if (campo.esImprimible(paginaDocumento, copias))
			{
				imprimirCampo(campo, null, 0, 0, null, paginaPoblada.getPagina());
			}
		}

		//Iteramos las secciones rellenas de la pagina		
		if (getDocumento().getTipo() == TipoDocumento.Etiqueta)
		{
			// Each populated section of a label page is one label, drawn either stacked on the
			// tall page or at its grid cell.
			for (int k=0; k<paginaPoblada.getSecciones().size(); k++) {
				
				SeccionPoblada seccion = paginaPoblada.getSecciones().get(k);
				
				if(!VariablesInformes.B_TICKETS_MULTI_PAGINA) {
					int alto = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getAlto().doubleValue());
					int separacionHorizontal = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getConfiguracionPagina().getMargenHorizontal().doubleValue());

					// Label k is shifted down by k times label height plus gap. Example: k 2,
					// height 100 and gap 10 give 220.
					int ajusteTotal = (alto*k) + (separacionHorizontal*k);

					imprimirSeccion(seccion, ajusteHorizontal, ajusteTotal, numeroPagina, totalPaginas, copias);
				} else {
					// Grid position of the label; on the first page it is shifted by the
					// document's starting label so printing can begin on a partly used sheet.
					int posicionEtiqueta = k;
					
					if(numeroPagina == 0) posicionEtiqueta += getDocumento().getEtiquetaInicial();
					
					LogDatisa.getLoggerAplicacion().info("Posicion seleccionada etiqueta: " + posicionEtiqueta);

					//Obtenemos los ajustes de fila y columna del documento
					int ajusteColumna = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getAjusteColumna(posicionEtiqueta%columnas));
					// Column is position modulo columnas and row is position divided by columnas.
					// Example: 3 columns and position 4 give column 1, row 1, and each index is
					// turned into its configured offset in points.
					int ajusteFila = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getAjusteFila(posicionEtiqueta/columnas));
					imprimirSeccion(seccion, ajusteHorizontal+ajusteColumna, ajusteVertical+ajusteFila, numeroPagina, totalPaginas, copias);
				}
			}
		}
		else
		{
			// Other documents pass a 1-based page number (numeroPagina+1) to imprimirSeccion; the
			// label path above passes the 0-based index.
			ArrayList<SeccionPoblada> seccionesDocumento = new ArrayList<SeccionPoblada>();

			int documento = 1;
			int ajusteFila = 0;

	        for (SeccionPoblada seccion : paginaPoblada.getSecciones())
			{
				// With several rows, sections are taken in groups of three, each printed at its
				// own template Y plus the current row offset; a trailing group of fewer than three
				// is not printed by this loop.
				if (filas > 1)
				{
					seccionesDocumento.add(seccion);

		            if (seccionesDocumento.size() == 3)
		            {
						ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccionesDocumento.get(0).getSeccion().getY().doubleValue());
						imprimirSeccion(seccionesDocumento.get(0), ajusteHorizontal, ajusteVertical+ajusteFila, numeroPagina+1, totalPaginas, copias);

						ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccionesDocumento.get(1).getSeccion().getY().doubleValue());
						imprimirSeccion(seccionesDocumento.get(1), ajusteHorizontal, ajusteVertical+ajusteFila, numeroPagina+1, totalPaginas, copias);

						ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccionesDocumento.get(2).getSeccion().getY().doubleValue());
						imprimirSeccion(seccionesDocumento.get(2), ajusteHorizontal, ajusteVertical+ajusteFila, numeroPagina+1, totalPaginas, copias);

						seccionesDocumento.clear();

						// After a group, the next group uses the offset of row number documento,
						// so the second group uses getAjusteFila(1).
						ajusteFila = FuncionesGraficas.convertirMilimetrosAPPP(getDocumento().getAjusteFila(documento));

						documento++;
		            }
				}
				else
				{
					// Fixed sections restart at their template Y; floating sections keep the
					// running offset, so they follow right after the previous section.
					if (!seccion.getSeccion().isFlotante())
						ajusteVertical = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getSeccion().getY().doubleValue());

					// The total page count is the page count of the document this page belongs to;
					// getDocByPage's result is taken as 1-based, hence the -1 when indexing
					// docPages.
					imprimirSeccion(seccion, ajusteHorizontal, ajusteVertical, numeroPagina+1, totalPaginas, cnp.docPages.get(cnp.getDocByPage(numeroPagina)-1));

					// Advances by the populated height so the next floating section starts below
					// this one.
					ajusteVertical += seccion.getAlto();
				}
			}
		}

		// Dibujamos las lineas de las uniones en vertical
		finalizarPagina();
		
		// With no current page, transformarCoordenadaY returns coordinates unchanged until the
		// next page is created.
		paginaActual = null;

		LogDatisa.getLoggerAplicacion().info(" FIN - imprimirPagina()");
	}
	
	/**
	 * Draws one populated section at a vertical offset. The template section's fields are
	 * repopulated, measured and sorted, then the background, margins and each printable field are
	 * drawn with the section's displacement from its template Y. pagina is 1-based except on the
	 * label path, and paginasDoc is the page total used by masks.
	 */
	private void imprimirSeccion(SeccionPoblada seccionPoblada, int ajusteHorizontal, int ajusteVertical, int pagina, int totalPaginas, int paginasDoc)
	{
		LogDatisa.getLoggerAplicacion().info(" INICIO - imprimirSeccion()");

		Object valor = null;

		Documento documento = getDocumento();

		// Page number within its own document, looked up from the 0-based index.
		int paginaDocumento = cnp.getPageByNumber(pagina-1);		

		Seccion seccion;

		if(documento.getTipo() == TipoDocumento.Informe)
		{
			seccion = seccionPoblada.getSeccion();
		}
		else
		{
			seccion = seccionPoblada.getSeccion();
		}

		// Tickets resolve the template section by name from the document, because regrouped pages
		// can reuse reader sections.
		if(documento.getTipo() == TipoDocumento.Ticket)
		{
			seccion = documento.getSeccionPorNombre(seccionPoblada.getNombre());
		}

		// How far the section moved from its template position; field Y values are template
		// coordinates, so this offset is added to each. Example: template Y 200 printed at 350
		// gives 150.
		int ajusteVerticalSeccion = ajusteVertical - FuncionesGraficas.convertirMilimetrosAPPP(seccion.getY().doubleValue());

		// Clears values from the previous use of the shared template section before extensible
		// fields are repopulated.
		seccion.despoblar();

		//Iteramos los campos de la seccion poblada
		for (int i=0; i < seccion.getCampos().size(); i++)
		{
			//Guardamos en una variable el campo actual
			Campo campo = seccion.getCampos().get(i);

			// Extensible fields get their populated value, or null when none matches, under the
			// key "value", so their size can follow the content; a field is matched by object
			// identity with its populated counterpart.
			if (campo.isExtensible())
			{
				//Establecemos el valor del dato a null por defecto
				valor = null;

				//Iteramos los campos poblados por si hay alguno extensible con valor
				//Solo si es extensible actualizara el tamanio del campo
				for (int j=0; j<seccionPoblada.getCamposPoblados().size(); j++)
				{
					//Verificamos que los campos sean iguales
					if (seccionPoblada.getCamposPoblados().get(j).getCampo() == campo)
					{
						//Obtenemos el valor del campo
						valor = seccionPoblada.getCamposPoblados().get(j).getValor();

						break;
					}
				}

				//Creamos un objeto datos para poblar el campo
				Datos datos = new Datos();

				//Introducimos el valor englobado en una clave generica
				datos.addDato("value", valor);

				//Poblamos el campo
				campo.poblar(datos);
			}

			// Every field, extensible or not, computes its populated height with this writer
			// passed in; the section's populated height used below is read after this loop.
			campo.calcularAltoPoblado(this);
		}
		
		valor = null;
		
		// Sorted in place, so the template section keeps this order after the call.
		Collections.sort(seccion.getCampos(), new ComparadorElementosPorPosicion());

		//Obtenemos las coordenadas de la seccion
		int posicionX = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getX().doubleValue()) + ajusteHorizontal;
		int posicionY = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getY().doubleValue());

		//Obtenemos las dimensiones de la seccion
		int altoSeccion = seccion.getAltoPoblado() != null && seccion.getAltoPoblado() != 0 ? seccion.getAltoPoblado() : FuncionesGraficas.convertirMilimetrosAPPP(seccion.getAlto().doubleValue());
		int anchoSeccion = FuncionesGraficas.convertirMilimetrosAPPP(seccion.getAncho().doubleValue());

		//Si la seccion tiene fondo
		if (seccion.getFondo() != null)
		{
			//Pintamos el fondo de la seccion
			dibujarFondo(posicionX, posicionY+ajusteVerticalSeccion, anchoSeccion, altoSeccion, seccion.getFondo());
		}

		//Comprobamos si hay que mostrar el margen de la seccion
		if (seccion.isMostrarMargenes())
		{
			// Margins are drawn before the fields so field content is painted over them.
			dibujarMargenes(posicionX, posicionY+ajusteVerticalSeccion, anchoSeccion, altoSeccion, seccion.getTipoMargen(), seccion.getColorMargen());
		}

		//Recorremos todos los campos de la seccion
		for (int i=0; i < seccion.getCampos().size(); i++)
		{
			//Obtenemos el campo actual
			Campo campoActual = seccion.getCampos().get(i);

			CampoPoblado campoPobladoActual = null;

			valor = null;

			//Recorremos los campos de la seccion poblada
			for (int j=0; j < seccionPoblada.getCamposPoblados().size(); j++)
			{
				// Matching is by reference (==), not equals, so only the populated entry created
				// for this exact field object is used.
				if (campoActual == seccionPoblada.getCamposPoblados().get(j).getCampo())
				{
					campoPobladoActual = seccionPoblada.getCamposPoblados().get(j);

					valor = campoPobladoActual.getValor();

					break;
				}
			}

			// Calculated fields receive their value even when they are not printed on this copy,
			// so the stored result stays current.
			if (valor != null && campoActual instanceof CampoCalculado)
			{
				((CampoCalculado)campoActual).establecerResultado(valor);
			}

			//Verificamos si el campo es imprimible
			if (campoActual.esImprimible(paginaDocumento, paginasDoc))
			{
				// Mask text fields replace their placeholders with the page number and total.
				if (campoActual instanceof CampoTexto && ((CampoTexto)campoActual).esMascara())
				{
					valor = ((CampoTexto)campoActual).sustTexto(pagina,totalPaginas);
				}

				if (campoActual instanceof CampoDatoDouble || campoActual instanceof CampoDatoString)
				{
					// A field named "Página" or bound to "@{nPag}" shows the page number: as text
					// for string fields, pagina+1 for numbers on labels (whose pagina is 0-based)
					// and the document page number otherwise.
					if (campoActual.getNombre().equals("Página") || campoActual.getCampoDeInforme().equals("@{nPag}"))
					{
						if (campoActual instanceof CampoDatoString)
							valor = String.valueOf(paginaDocumento);
						else if (documento.getTipo() == TipoDocumento.Etiqueta)
							valor = pagina+1;
						else
							valor = (Integer)paginaDocumento;
					}

					// "@{totPag}" shows the total pages of the current document, as text or as an
					// Integer depending on the field type.
					if (campoActual.getCampoDeInforme().equals("@{totPag}"))
					{
						if (campoActual instanceof CampoDatoString)
							valor = String.valueOf(paginasDoc);
						else
							valor = (Integer)paginasDoc;
					}
				}

				//Realizamos la impresion del campo
				imprimirCampo(campoActual, campoPobladoActual, ajusteHorizontal, ajusteVerticalSeccion, valor, seccion);
			}
		}

		LogDatisa.getLoggerAplicacion().info(" FIN - imprimirSeccion()");
	}

	/**
	 * Registers a TrueType file with the local AWT graphics environment, read from the user's
	 * per-user Windows fonts folder as home\AppData\Local\Microsoft\Windows\Fonts\name.ttf; any
	 * failure only prints a stack trace.
	 */
	public void addFuente(String name)
	{
        GraphicsEnvironment ge = null;

        ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        
        String home =System.getProperty("user.home");
        
        try {
        	
			FileInputStream in = new FileInputStream(new File(home + "\\AppData\\Local\\Microsoft\\Windows\\Fonts\\" + name + ".ttf"));
			
	        ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, in));
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FontFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a PDF font for an AWT family and style, loading it into this document the first time
	 * and caching it by name plus style. The fallback chain is the requested font, Helvetica
	 * plain, then DEFAULT_PDF_FONT; the size argument only builds the AWT font used to find the
	 * file.
	 */
	private PDFont obtenerFuente(String nombre, int estilo, int tamanno)
    {
		PDFont fuente = null;
		Font font = new Font(nombre, estilo, tamanno);

		// Key example: family "Serif" with style 1 gives "Serif1"; the same family at different
		// sizes shares one entry.
		String name = nombre + estilo;

		try
		{
			if (! mapaFuentes.containsKey(name))
			{
				String fontPath = GestorFuentes.getFontPath(font);
		        
	    		// When no file is found for the requested family, Helvetica plain is tried, so a
	    		// style request can resolve to a plain font.
	    		if(fontPath == null) {
	    			
	    			font = new Font("Helvetica", Font.PLAIN, ConstantesInformes.DEFAULT_FONT_SIZE);
	    			
	        		fontPath = GestorFuentes.getFontPath(font);
	        		
	    		}
	    		
	    		if (fontPath != null)
	    		{
	    			try {
	    				fuente = PDType0Font.load(documentoPD, new File(fontPath));
	    			}catch(Exception e) {
	    				e.printStackTrace();
	    				fuente = ConstantesInformes.DEFAULT_PDF_FONT;
	    			}
	    		}
	    		else
	    		{
	    			fuente = ConstantesInformes.DEFAULT_PDF_FONT;
	    		}

				// Fallback results are cached under the requested key too, so a font that failed
				// once is not looked up again for this document.
				mapaFuentes.put(name, fuente);
			}
			else
			{
				fuente = mapaFuentes.get(name);
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
		catch (Error e) {
			e.printStackTrace();
		}

		return fuente;
    }

	/**
	 * Draws one field at its template position shifted by the given offsets. It works out the
	 * position, color, font and size, then chooses the drawing by the field's runtime type; the
	 * order of the instanceof checks matters when a type extends another. Any exception is logged
	 * with the field name and drawing continues with the next field.
	 */
	private void imprimirCampo(Campo campoImprimir, CampoPoblado campoPoblado, int ajusteHorizontal, int ajusteVertical, Object valor, ISeccion seccion)
	{
			try
			{
				// The vertical offset also includes the amount returned by
				// FuncionesGraficas.camposAumentados for this field among the section's fields.
				int ajusteAlto = ajusteVertical + FuncionesGraficas.camposAumentados(getDocumento().getTipo(), seccion.getCampos(), campoImprimir);

				//Obtenemos las coordenadas iniciales y finales, X e Y
				int posicionX = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getX().doubleValue()) + ajusteHorizontal;
				int limiteX = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getX().doubleValue() + campoImprimir.getAncho().doubleValue()) + ajusteHorizontal;
				int posicionY = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getY().doubleValue()) + ajusteAlto;
				// limiteY is the field's Y minus its height; it is passed as the vertical limit to
				// calcularAlineacionY.
				int limiteY = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getY().doubleValue() - campoImprimir.getAlto().doubleValue()) + ajusteAlto;
	
				//Obtenemos el alto y ancho
				int alto = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getAlto().doubleValue());
				int ancho = FuncionesGraficas.convertirMilimetrosAPPP(campoImprimir.getAncho().doubleValue());
	
				boolean seImprime = true;
	
				//Obtenemos el angulo del campo
				String angulo = getAngulo(campoImprimir);

				// An empty string value suppresses the background, margins and the copy text
				// handling below; escribirTexto also returns early for empty text.
				if (campoImprimir instanceof CampoDatoString &&
					valor != null && ((String)valor).equals(""))
				{
					seImprime = false;
				}

				//Si el campo tiene fondo
				if (seImprime && campoImprimir.getFondo() != null)
				{
					//Dibujamos el fondo del campo
					dibujarFondo(posicionX, posicionY, ancho, alto, campoImprimir.getFondo());
				}

				//Pintamos los margenes del campo
				if (seImprime && campoImprimir.isMostrarMargenes())
				{
					dibujarMargenes(posicionX, posicionY, ancho, alto, campoImprimir.getTipoMargen(), campoImprimir.getColorMargen());
				}
	
	            //Establecemos el color del campo
	            Color color = new Color(0,0,0);
	            // Black unless the field sets a color.
	            if (campoImprimir.getColor() != null)
	            {
	            	color = campoImprimir.getColor();
	            }
	            
	            //Obtenemos el tamanio de la fuente
	            int fontSize = ConstantesInformes.DEFAULT_FONT_SIZE;
	            int fontEffect = 0;
	            fontEffect = campoImprimir.getFontEffect();

				//Obtenemos la fuente del campo
				PDFont fuente = ConstantesInformes.TAHOMA;//Fuente por defecto
				boolean fuenteDefinida = false;
				// Font choice order: a TTF path found in mapaFuentesTTF, otherwise an AWT font
				// through obtenerFuente with its size. A TTF path that was not loaded leaves
				// TAHOMA but still counts as defined.
				if (campoImprimir.getFuenteTTF() != null)
				{
					//Obtenemos la fuente del campo
					if (mapaFuentesTTF.containsKey(campoImprimir.getFuenteTTF()))
						fuente = mapaFuentesTTF.get(campoImprimir.getFuenteTTF());

					fuenteDefinida = true;
				}
				else if (campoImprimir.getFuente() != null)
				{
					//Obtenemos la fuente del campo
					fuente = obtenerFuente(campoImprimir.getFuente().getName(), campoImprimir.getFuente().getStyle(), campoImprimir.getFuente().getSize());

					//Obtenemos el tamanio de la fuente
					fontSize = campoImprimir.getFuente().getSize();

					fuenteDefinida = true;
				}

				// An explicit font size overrides the size taken from the AWT font.
				if (campoImprimir.getFontSize() != null)
				{
					//Obtenemos el tamanio de la fuente
					fontSize = campoImprimir.getFontSize();
				}

				// A multi-font field with one font takes that font's size; with several fonts the
				// size is chosen later from the text runs.
				if (campoImprimir instanceof CampoMultiFuente)
				{
					if (((CampoMultiFuente)campoImprimir).getNumFuentes() == 1)
					{
						fontSize = ((CampoMultiFuente)campoImprimir).getFuentes()[0].getSize();
					}
				}
				else if (! fuenteDefinida)
				{
					if (FuncionesGraficas.isCampoFecha(campoImprimir) && getDocumento().getFuenteFecha() != null)
					{
					}
					else if (FuncionesGraficas.isCampoNumerico(campoImprimir) && getDocumento().getFuenteNumero() != null)
					{
					}
					else if (getDocumento().getFuenteTexto() != null)
					{
					}
	
					// Without any defined font, the field is drawn in TAHOMA at the default size,
					// and TAHOMA is cached by name for later lookups.
					fontSize = ConstantesInformes.DEFAULT_FONT_SIZE;
					fuente = ConstantesInformes.TAHOMA;
	
					//Verificamos si la fuente esta guardada
					if (! mapaFuentes.containsKey(fuente.getName()))
					{
						//Guardamos la fuente
						mapaFuentes.put(fuente.getName(), fuente);
					}
				}
	
				//Calculamos la Y del texto
				int y = FuncionesGraficas.calcularAlineacionY(posicionY, fontSize, limiteY, campoImprimir.getAlineacion(), true);

				//Verificamos si el campo es de datos
				if (campoImprimir instanceof CampoMultiFuente || campoImprimir instanceof CampoDatoString
															 || campoImprimir instanceof CampoTexto	
														     || campoImprimir instanceof CampoFormula)

				{
					// Text-like fields build one string here, then place it by the field's
					// adjustment type, or by runs for multi-font fields.
					String valorCampo;

					if (campoImprimir instanceof CampoDatoString)
					{
						// The value is cast to String, so string fields need a String value here;
						// null would fail on the replace call and be caught below.
						valorCampo = (String) valor;
						
						valorCampo = valorCampo.replace("\u00ace", "\u20ac");

						// A field whose name contains "Texto copia documento" prints its mask, or
						// "COPIA" when the mask is blank, instead of the data value.
						if(seImprime && campoImprimir.getNombre().contains("Texto copia documento")) {
							valorCampo = (((CampoDatoString)campoImprimir).getMascara().trim().isEmpty()) ? "COPIA" : ((CampoDatoString)campoImprimir).getMascara();
						}
						else {
							// A non-blank mask is applied only to non-empty values: "%" appends a
							// percent sign, any other mask formats the value with formatearFecha.
							if(! ((CampoDatoString)campoImprimir).getMascara().trim().isEmpty() && ! valorCampo.isEmpty()) {
							
								if(((CampoDatoString)campoImprimir).getMascara().equals("%"))
									valorCampo += ((CampoDatoString)campoImprimir).getMascara();
								else
									valorCampo = FuncionesGraficas.formatearFecha(valorCampo, ((CampoDatoString)campoImprimir).getMascara());
								
							}	
						}
					}
					else if (campoImprimir instanceof CampoFormula)
					{
						try
						{
							String mascara = ((CampoFormula)campoImprimir).getMascara();

							// Formulas without a mask use "#,##0.00"; if applying the mask throws,
							// the raw value is written instead.
							if (mascara == null || mascara.equals(""))
							{
								mascara = "#,##0.00";
							}

							valorCampo = FuncionesGraficas.aplicarMascaraNumerica(((String)valor), mascara);
						}
						catch (Exception e)
						{
							valorCampo = (String)valor;
						}
					}
					else
					{
						// Mask text fields print the value substituted in imprimirSeccion; others
						// print their fixed text.
						if (((CampoTexto)campoImprimir).esMascara())
							valorCampo = (String) valor;
						else
							valorCampo = ((CampoTexto)campoImprimir).getTexto();
					}

					TipoAjuste tipoAjuste = campoImprimir.getTipoAjuste();

					// Multi-font text is split into runs, each with its own AWT font, using the
					// first two separator characters and the separator length minus two as
					// arguments.
					if (campoImprimir instanceof CampoMultiFuente && ((CampoMultiFuente) campoImprimir).getNumFuentes() > 1)
					{
						CampoMultiFuente campoMultiFuente = (CampoMultiFuente) campoImprimir;

						campoMultiFuente.checkSeparador();

						Par<ArrayList<Font>, ArrayList<String>> resultado = FuncionesGraficas.generarTextoMultifuente(campoMultiFuente.getFuentes(),
								valorCampo, campoMultiFuente.getSeparador().charAt(0), campoMultiFuente.getSeparador().charAt(1), campoMultiFuente.getSeparador().length()-2);

						ArrayList<String> tramos = resultado.getSegundo();
						ArrayList<Font> fuentesAwt = resultado.getPrimero();
						ArrayList<PDFont> fuentesPDFont = new ArrayList<PDFont>();
						// Each run's AWT font is loaded into the document from its file path, and
						// the largest run size is found; the baseline is then lowered by that size
						// so all runs share it.
						fontSize=0;
						
						for(Font f : fuentesAwt) {
							fuentesPDFont.add(PDType0Font.load(documentoPD, new File(GestorFuentes.getFontPath(f))));
							if(f.getSize() > fontSize)
								fontSize = f.getSize();
						}
						
						y += fontSize;
						
						switch(campoMultiFuente.getAlineacion())
						{
							case Left:
							case LeftTop:
							case LeftBottom:
								// Left alignment draws runs in order from the field's left edge,
								// moving x right by each run's width; empty runs are skipped.
								for (int i=0; i<fuentesAwt.size(); i++)
								{
									if (tramos.get(i).equals(""))
										continue;

									fontSize = fuentesAwt.get(i).getSize();

									escribirTexto(tramos.get(i), posicionX, y, fuentesPDFont.get(i), fontSize, color, fontEffect, angulo);
									
									// PDF glyph widths are in thousandths of the font size.
									// Example: a width of 5000 units at size 10 advances 50
									// points.
									posicionX += Math.round((fuentesPDFont.get(i).getStringWidth(tramos.get(i))/1000) * fontSize);											
								}
								break;

							case Right:
							case RightTop:
							case RightBottom:								
								// Right alignment walks the runs backwards from the right edge,
								// placing each run so it ends where the previous one began.
								for (int i=fuentesAwt.size()-1; i>=0; i--)
								{
									if (tramos.get(i).equals(""))
										continue;

									fontSize = fuentesAwt.get(i).getSize();

									escribirTexto(tramos.get(i), limiteX - Math.round((fuentesPDFont.get(i).getStringWidth(tramos.get(i))/1000) * fontSize), y, fuentesPDFont.get(i), fontSize, color, fontEffect, angulo);

									limiteX -= Math.round((fuentesPDFont.get(i).getStringWidth(tramos.get(i))/1000) * fontSize);
								}
								break;

							case Center :
							case Top :
							case Bottom :
								// Center alignment first sums all run widths, lets
								// calcularAlineacionX choose the start x, then draws the runs left
								// to right from there.
								int anchoTotal = 0;
								for (int i=0; i<fuentesAwt.size(); i++)
								{
									fontSize = fuentesAwt.get(i).getSize();
									anchoTotal += Math.round((fuentesPDFont.get(i).getStringWidth(tramos.get(i))/1000) * fontSize);
								}
								posicionX = FuncionesGraficas.calcularAlineacionX(posicionX, anchoTotal, limiteX, campoMultiFuente.getAlineacion());

								for (int i=0; i<fuentesAwt.size(); i++)
								{
									if (tramos.get(i).equals(""))
										continue;

									fontSize = fuentesAwt.get(i).getSize();

									escribirTexto(tramos.get(i), posicionX, y, fuentesPDFont.get(i), fontSize, color, fontEffect, angulo);
									
									posicionX += Math.round((fuentesPDFont.get(i).getStringWidth(tramos.get(i))/1000) * fontSize);
								}
								break;
						}
					}
					else
					{
						// Top alignments draw at y without adding the field height; alto is
						// restored after the switch because the code below still reads it.
						int tmp = alto;

						if (campoImprimir.getAlineacion() == PropertiesUtils.TextAlign.Top ||
							campoImprimir.getAlineacion() == PropertiesUtils.TextAlign.LeftTop ||
							campoImprimir.getAlineacion() == PropertiesUtils.TextAlign.RightTop)
						{
							alto = 0;
						}
						
						// Completo writes the whole string, Ajustar writes the string as shortened
						// by ajustarCadenaPDF to the field width, and Dividir wraps the text into
						// several lines.
						switch (tipoAjuste)
						{
							case Completo:
								//Escribimos el texto
								escribirTexto(valorCampo, FuncionesGraficas.calcularAlineacionX(posicionX, Math.round((fuente.getStringWidth(valorCampo)/1000) * fontSize), limiteX, campoImprimir.getAlineacion()), y+alto, fuente, fontSize, color, fontEffect, angulo);
								break;

							case Ajustar:
								//Ajustamos si es necesario
								escribirTexto(FuncionesGraficas.ajustarCadenaPDF(valorCampo, ancho, fuente, fontSize),
											  FuncionesGraficas.calcularAlineacionX(posicionX, Math.round((fuente.getStringWidth(valorCampo)/1000) * fontSize), limiteX, campoImprimir.getAlineacion()), y+alto, fuente, fontSize, color, fontEffect, angulo);
								break;
								
							case Dividir:
			
								// Text is first split on line separators, then each part is
								// wrapped by calcularLineas using this writer's text width.
								ArrayList<String> lineasDatos = FuncionesGraficas.separarLineasSO(valorCampo);
			
								ArrayList<String> lineas = new ArrayList<String>();
			
								//Si es importe en letra, forzamos la primera linea
								if (campoImprimir instanceof CampoDatoString &&
									TipoDTD.isImporteLetra(((CampoDatoString)campoImprimir).getTipoDTD().getId()))
								{
									// Amount-in-words fields put their mask before the first line
									// and keep at most two wrapped lines per part.
									lineasDatos.set(0, ((CampoDatoString)campoImprimir).getMascara() + lineasDatos.get(0));
								}
			
								//Recorremos todas las datos
								for (String lineaDatos : lineasDatos)
								{
									//Si es importe en letra, forzamos las 2 lineas
									if (campoImprimir instanceof CampoDatoString &&
										TipoDTD.isImporteLetra(((CampoDatoString)campoImprimir).getTipoDTD().getId()))
									{
										lineas.addAll(FuncionesGraficas.limitarA2Lineas(FuncionesGraficas.calcularLineas(campoImprimir.getAncho().doubleValue(),
																										   tipoAjuste,
																										   lineaDatos,
																						   			   			   getAnchoCadena(campoImprimir,
																												   						  lineaDatos)),
																					   FuncionesGraficas.calcularMaxCaracteres(campoImprimir.getAncho().doubleValue(),
																							   								  lineaDatos,
																									   						  getAnchoCadena(campoImprimir,
																													   								 lineaDatos))));
									}
									else
									{
										//Obtenemos las lineas para la linea
										lineas.addAll(FuncionesGraficas.calcularLineas(campoImprimir.getAncho().doubleValue(),
																				  tipoAjuste,
																				  lineaDatos,
																				  getAnchoCadena(campoImprimir,
																						  lineaDatos)));
									}
								}
			
								// Each wrapped line is drawn fontSize + 5 points below the
								// previous one and aligned on its own width. Example: at size 10
								// the lines sit at y, y+15 and y+30.
								for (int i=0; i < lineas.size(); i++)
								{
									//Calculamos el ajuste vertical
									int ajusteLinea = i * (fontSize+5);
									
									//Escribimos el texto
									escribirTexto(lineas.get(i),
											      FuncionesGraficas.calcularAlineacionX(posicionX,
									   			   	   		   		  Math.round((fuente.getStringWidth(lineas.get(i))/1000) * fontSize),
									   			   	   		   		  limiteX,
									   			   	   		   		  campoImprimir.getAlineacion()), y+alto+ajusteLinea, fuente, fontSize, color, fontEffect, angulo);
								}
								break;
						}
						
						alto = tmp;
					}
				}
				else if (campoImprimir instanceof CampoDatoDouble)
				{
					// Double fields write their value as text; masked formatting applies unless
					// the field is a page number or total page field, which are written as given.
					String valorProcesado = "";
					
					if(!campoImprimir.getNombre().equals("Página") && 
							 !campoImprimir.getCampoDeInforme().equals("@{nPag}") && 
							 !campoImprimir.getCampoDeInforme().equals("@{totPag}")) {
				
						valorProcesado = String.valueOf(valor);
						
						//Formateamos el numero si es necesario
						if (((CampoDatoDouble)campoImprimir).getMascara() != null)
						{
							valorProcesado = FuncionesGraficas.aplicarMascaraNumerica(valorProcesado, ((CampoDatoDouble)campoImprimir).getMascara());
						}
						
						//Escribimos el texto
						escribirTexto(valorProcesado, FuncionesGraficas.calcularAlineacionX(posicionX, Math.round((fuente.getStringWidth(valorProcesado)/1000) * fontSize), limiteX, campoImprimir.getAlineacion()), y+alto, fuente, fontSize, color, fontEffect, angulo);
					
					}else {
						
						valorProcesado = String.valueOf(valor);
						
						//Escribimos el texto
						escribirTexto(valorProcesado, FuncionesGraficas.calcularAlineacionX(posicionX, Math.round((fuente.getStringWidth(valorProcesado)/1000) * fontSize), limiteX, campoImprimir.getAlineacion()), y+alto, fuente, fontSize, color, fontEffect, angulo);
						
					}
				}
				else if (campoImprimir instanceof CampoDatoFecha)
				{
					// Dates are formatted with the field mask when set, otherwise printed as
					// received.
					String valorCampo = (String) valor;
	
					//Formateamos la fecha si es necesario
					if (((CampoDatoFecha)campoImprimir).getMascara() != null)
					{
						valorCampo = FuncionesGraficas.formatearFecha(valorCampo, ((CampoDatoFecha)campoImprimir).getMascara());
					}
	
					//Escribimos el texto
					escribirTexto(valorCampo, FuncionesGraficas.calcularAlineacionX(posicionX, Math.round((fuente.getStringWidth(valorCampo)/1000) * fontSize), limiteX, campoImprimir.getAlineacion()), y+alto, fuente, fontSize, color, fontEffect, angulo);
				}
				else if (campoImprimir instanceof CampoCalculadoInt)
				{
					//Escribimos el total entero, cero si no hay dato
					String valorCampo = (valor != null && ! valor.equals("")) ? String.valueOf(valor) : "0";
					// Integer totals print "0" when the value is null or empty.
					escribirTexto(valorCampo, FuncionesGraficas.calcularAlineacionX(posicionX, Math.round((fuente.getStringWidth(valorCampo)/1000) * fontSize), limiteX, campoImprimir.getAlineacion()), y+alto, fuente, fontSize, color, fontEffect, angulo);
				}
				else if (campoImprimir instanceof CampoCalculadoDouble)
				{
					//Inicializamos la variable en cero
					Double valorCampo = 0.0;
	
					//Comprobamos si tenemos dato
					if (valor != null && ! valor.equals(""))
					{
						//Asignamos el valor
						valorCampo = (Double) valor;
					}
	
					//Escribimos el texto
					escribirTexto(String.valueOf(valorCampo), FuncionesGraficas.calcularAlineacionX(posicionX, Math.round((fuente.getStringWidth(String.valueOf(valorCampo))/1000) * fontSize), limiteX, campoImprimir.getAlineacion()), y+alto, fuente, fontSize, color, fontEffect, angulo);
				}
				else if (campoImprimir instanceof CampoGrafica)
				{
					//Verificamos si hay imagen
					if (mapaImagenes.containsKey(campoImprimir))
					{
						//Dibujamos la imagen
						dibujarImagen(posicionX, posicionY, ancho, alto, mapaImagenes.get(campoImprimir), angulo);
					}
				}
				else if (campoImprimir instanceof CampoCuadro)
				{
					//Pintamos el cuadro
					dibujarCuadro(posicionX, posicionY, ancho, alto, color, campoImprimir.getTipoMargen());
				}
				else if (campoImprimir instanceof CampoLinea)
				{
					//Declaramos las coordenadas
					Point origen = null;
					// Lines run from the top-left to the bottom-right corner of the field box, or
					// from top-right to bottom-left when inverse.
					Point destino = null;

					//Verificamos si es una linea inversa
					if (((CampoLinea)campoImprimir).isInversa())
					{
						origen = new Point(posicionX+ancho, posicionY);
						destino = new Point(posicionX, posicionY+alto);
					}
					else
					{
						origen = new Point(posicionX, posicionY);
						destino = new Point(posicionX+ancho, posicionY+alto);
					}
	
					//Dibujamos la linea
					dibujarLinea(origen, destino, ((CampoLinea)campoImprimir).getTipo(), color);
				}
				else if (campoImprimir instanceof CampoCodigoBarras)
				{
					// Bar code images come from mapaCodigosBarra, built per page in
					// generarImagenes; when text is shown, the value without separators is centred
					// under the code, fontSize points below its bottom edge.
					if (((CampoCodigoBarras)campoImprimir).isMostrarTexto())
					{
						//Dibujamos el codigo de barras
						dibujarCodigoBarras(posicionX, posicionY, ancho, alto, campoPoblado, angulo);
						
						//Calculamos el ancho del texto
						int anchoTexto = (int) fuente.getStringWidth((String) campoPoblado.getValor())/100;
						
						// With an angle, the text position is rotated about the field's top-left
						// corner by the negated angle, so the caption follows the rotated code.
						if (! angulo.trim().isEmpty() && ! angulo.equals("0"))
						{
							//Obtenemos las nuevas coordenadas del texto
							Point p = rotatePoint(posicionX+ancho/2-anchoTexto/2, posicionX, posicionY+alto+fontSize, posicionY, -Integer.parseInt(angulo));
							
							//Escribimos el texto
							escribirTexto(FuncionesCodigosDeBarra.eliminarSeparador((String) campoPoblado.getValor()), p.x, p.y, fuente, fontSize, color, fontEffect, angulo);
						}
						else
						{
							//Escribimos el texto
							escribirTexto(FuncionesCodigosDeBarra.eliminarSeparador((String) campoPoblado.getValor()), posicionX+ancho/2-anchoTexto/2, posicionY+alto+fontSize, fuente, fontSize, color, fontEffect, angulo);
						}
					}
					else
					{
						//Dibujamos el codigo de barras
						dibujarCodigoBarras(posicionX, posicionY, ancho, alto, campoPoblado, angulo);
					}
				}
				else if (campoImprimir instanceof CampoDatoImagenAdjunta)
				{
					// Attached images are resolved and drawn by imprimirImagenAdjunta.
					imprimirImagenAdjunta(campoImprimir, valor, posicionX, posicionY, alto, ancho, angulo);
				}
				else if (campoImprimir instanceof CampoDatoQR)
				{
					// QR fields need a non-null value. The id taken from the value is written 15
					// points above the field over two lines, then the QR image is built, encoded
					// as JPEG and embedded on every draw, without caching.
					if (!valor.equals("")){
						BufferedImage imagen = null;
						String idTbai = extraerIdTbai((String) valor);
						escribirTexto(idTbai, posicionX, posicionY-15, fuente, fontSize, color, fontEffect, true);
						CampoDatoQR campoQR = (CampoDatoQR) campoImprimir;
						campoQR.setValor((String)valor);
						campoQR.crearQR();
						imagen = campoQR.getQR();
						byte[] imageBytes = bufferedImageToByteArray(imagen, "JPEG");	
						
						PDImageXObject objetoImagen = PDImageXObject.createFromByteArray(documentoPD, imageBytes, campoQR.getNombre());
						dibujarImagen(posicionX, posicionY, ancho, alto, objetoImagen, angulo);
					}
				}
				else if (campoImprimir instanceof CampoDatoQRVerifactu)
				{
					// Same as the previous QR case, but the field is also given the font and size
					// before its image is built.
					if (!valor.equals("")){
						BufferedImage imagen = null;
						String idTbai = extraerIdTbai((String) valor);
						escribirTexto(idTbai, posicionX, posicionY-15, fuente, fontSize, color, fontEffect, true);
						CampoDatoQRVerifactu campoQR = (CampoDatoQRVerifactu) campoImprimir;
						campoQR.setFontSize(fontSize);
						campoQR.setFuenteQR(fuente);
						campoQR.setValor((String)valor);
						campoQR.crearQR();
						imagen = campoQR.getQR();
						byte[] imageBytes = bufferedImageToByteArray(imagen, "JPEG");
						
						PDImageXObject objetoImagen = PDImageXObject.createFromByteArray(documentoPD, imageBytes, campoQR.getNombre());
						dibujarImagen(posicionX, posicionY, ancho, alto, objetoImagen, angulo);
					}
				}
				else if (campoImprimir instanceof CampoImagen)
				{
					if (mapaImagenes.containsKey(campoImprimir)){
						if (((CampoImagen) campoImprimir).isLogo()){//Tipo logo
							//Proporcion de alto respecto al ancho del campo y de la imagen
							double ratioCampo = (double) alto/ancho;
							double ratioImagen = (double) mapaImagenes.get(campoImprimir).getHeight()/mapaImagenes.get(campoImprimir).getWidth();
							
							int width = 1, height = 1;
							
							// Logo images keep their aspect ratio inside the field. Example: a 100
							// wide by 50 high field (ratio 0.5) and a square image (ratio 1) give
							// height 50 and width 50.
							if (ratioCampo < ratioImagen){
								height = alto;
								width = new Double(alto/ratioImagen).intValue();
							}
							else{
								height = new Double(ancho*ratioImagen).intValue();
								width = ancho;
							}
							
							// Dibujamos la imagen
							dibujarImagen(posicionX, posicionY, width, height, mapaImagenes.get(campoImprimir), angulo);
						} // Tipo normal - Dimensiones forzadas
						else{
							// Dibujamos la imagen
							dibujarImagen(posicionX, posicionY, ancho, alto, mapaImagenes.get(campoImprimir), angulo);
						}
					}
				}	
				else if (campoImprimir instanceof CampoCondicionado)
				{
					//Obtenemos el campo condicionado
					CampoCondicionado campoCondicionado = ((CampoCondicionado)campoImprimir);
	
					//Obtenemos el resultado
					Condicion condicion = campoCondicionado.getListaCondiciones().getResultado((String)valor);
	
					//Existe?
					if (condicion != null)
					{
						// The condition list picks a condition for the value; an image result
						// draws its preloaded image, a text result writes the result text aligned
						// in the field.
						switch (condicion.getTipoResultado())
						{
							//Imagen
							case Imagen :
								if (mapaCondiciones.containsKey(condicion))
								{
									//Obtenemos la imagen
									PDImageXObject imagen = mapaCondiciones.get(condicion);
									
									if (imagen != null)
									{
										//Dibujamos la imagen
										dibujarImagen(posicionX, posicionY, ancho, alto, imagen, angulo);
									}
								}
								break;
	
							//Texto
							case Texto :
								//Escribimos el texto
								escribirTexto(condicion.getResultado(), FuncionesGraficas.calcularAlineacionX(posicionX, Math.round((fuente.getStringWidth(condicion.getResultado())/1000) * fontSize), limiteX, campoImprimir.getAlineacion()), y+alto, fuente, fontSize, color, fontEffect,	false);
								break;
						}
					}
	
					//Detalle?
					if (campoCondicionado.isMostrarDetalle())
					{
						//Escribimos el detalle
						escribirTexto((String)valor, FuncionesGraficas.calcularAlineacionX(limiteX - Math.round((fuente.getStringWidth((String)valor))/1000 * fontSize+1) - (campoCondicionado.getAnchoDetalle().intValue()
																			 							+1), Math.round((fuente.getStringWidth((String)valor)/1000) * fontSize), limiteX,
																							 			campoImprimir.getAlineacion()), y+campoCondicionado.getYDetalle().intValue()+alto, fuente, fontSize, color, fontEffect,
																							 			false);
					}
				}
			}
			catch(Exception e)
			{
				// Errors affect only this field; the section goes on with the next one.
				ConectorInformes.sendLog("Excepcion en la impresion del campo " + campoImprimir.getNombre() + ": " + e.getMessage());
			}
	}

	/**
	 * Returns the text between "id=" and the next "&" with common percent escapes decoded, or ""
	 * when there is no "id=". Example: "a=1&id=AB%2FC&s=2" gives "AB/C".
	 */
	private String extraerIdTbai(String valor) {
		String idTBai = "";
		String [] split1 = valor.split("id=");
		if(split1.length>1){
			String [] split2 = split1[1].split("&");
			if(split2[0] != ""){
				idTBai = split2[0];	
				//Decodificamos los caracteres escapados
				idTBai = idTBai.replace("%25","%");
				idTBai = idTBai.replace("%3C","<");
				idTBai = idTBai.replace("%3D","=");
				idTBai = idTBai.replace("%20"," ");
				idTBai = idTBai.replace("%2B","+");
				idTBai = idTBai.replace("%26","&");
				idTBai = idTBai.replace("%2F","/");
				idTBai = idTBai.replace("%3E",">");
				idTBai = idTBai.replace("%27","'");
				idTBai = idTBai.replace("%22","\"");
			}
		}
		return idTBai;
	}

	/**
	 * Chooses the local disk search when esSerie32 is set and the data folder exists, otherwise
	 * downloads through the web service; nothing is drawn when no image is found.
	 */
	private void imprimirImagenAdjunta(Campo campoImprimir, Object valor, int posicionX, int posicionY, int alto, int ancho, String angulo) {

		PDImageXObject imagen;
		
		if (AltenorInformes.esSerie32 && rutaDeDatos != null && new File(rutaDeDatos).exists()) {
			
			imagen = imprimirMetodoSerie32(valor);			
		}	
		else {
		 
			imagen = imprimirMetodoSerie64(campoImprimir, valor);
		}

		if (imagen != null) {
			dibujarImagen(posicionX, posicionY, ancho, alto, imagen, angulo);
			// Clearing the field makes a later failed download return null instead of this image.
			this.imagenAdjunto = null;
		}
	}

	/**
	 * En este método se generará un PDImageXObject con la imagen a imprimir
	 * para ello obtiene la imagen a traves de un servicio web y la guarda
	 * en un fichero para cargarla.
	 */
	private PDImageXObject imprimirMetodoSerie64(Campo campoImprimir, Object valor) {
		CampoDatoImagenAdjunta campoDatoImagenAdjunta = (CampoDatoImagenAdjunta)campoImprimir;
		campoDatoImagenAdjunta.setValor(((String)valor));
		// The download target is a new file under the templates path named by a random UUID; the
		// image is read from the returned path.
		campoDatoImagenAdjunta.descargaImagenYGuardaEnRuta(ConectorInformes.getTemplatesPath() + File.separator + UUID.randomUUID().toString(), ss).ifPresent(rutaImagen -> {
			File imagenAImprimir = new File(rutaImagen);
			PDImageXObject pdImagen = generarObjetoImagen(imagenAImprimir);
			if(pdImagen != null) {
				this.imagenAdjunto = pdImagen;}
		});
		return this.imagenAdjunto;
	}

	/**
	 * En este método se generará un PDImageXObject con la imagen a imprimir
	 * para ello busca la imagen en el directorio docadj de la ruta de datos
	 * a partir de la entidad y el codigo recibidos en el valor.
	 */
	private PDImageXObject imprimirMetodoSerie32(Object valor) {
		// The value must be "entidad;codigo". The first png or jpg whose name starts with carpeta
		// + "000" + entidad + codigo and loads is used.
		String [] entidadYCodigo = ((String)valor).split(";");
		// Value example: with empresa "emp1", "CLI;42" matches files starting with "emp1000CLI42";
		// a value without exactly one ";" only prints an error and returns null.
		if (entidadYCodigo.length == 2) {
			// Without a company the shared "comunapl" folder is searched, whose files are named
			// after it.
			String carpeta = empresa == null ? "comunapl" : empresa;
			File directoryImagenes = new File (rutaDeDatos+File.separator+carpeta+File.separator+"docadj"+File.separator);
				String entidad = entidadYCodigo[0];
				String codigo = entidadYCodigo[1];
				// The first png or jpg in the listing that loads is returned; the order follows
				// File.listFiles.
				FileFilter fileFilter = new WildcardFileFilter(carpeta +  "000" + entidad + codigo + "*");
				File[] files = directoryImagenes.listFiles(fileFilter);
				List<String> extensiones = new ArrayList<String>();
				extensiones.add("png");
				extensiones.add("jpg");
				for (int i = 0; i < files.length; i++) {
					File ficheroAdj = files[i];
					if(FilenameUtils.isExtension(ficheroAdj.getName(),extensiones)) {
						PDImageXObject pdImagen = generarObjetoImagen(ficheroAdj);
						if(pdImagen != null) {
							return pdImagen;}
					}
				}
		} else {	
		System.err.println("El valor "+valor+" Está mal formateado, debe ser entidad;codigo");
		}
		return null;
	}

	/**
	 * Returns the rotation angle text of fields that have one, or "" for other types, whose class
	 * is printed to standard output.
	 */
	private String getAngulo(Campo campoImprimir)
	{
		String angulo = "";

		if (campoImprimir instanceof CampoDato)
		{
			angulo = ((CampoDato)campoImprimir).getAngulo();
		}
		else if (campoImprimir instanceof CampoImagen)
		{
			angulo = ((CampoImagen)campoImprimir).getAngulo();
		}
		else if (campoImprimir instanceof CampoCodigoBarras)
		{
			angulo = ((CampoCodigoBarras)campoImprimir).getAngulo();	
		}
		else if (campoImprimir instanceof CampoFormula)
		{
			angulo = ((CampoFormula)campoImprimir).getAngulo();
		}
		else if (campoImprimir instanceof CampoTexto)
		{
			angulo = ((CampoTexto)campoImprimir).getAngulo();
		}
		else
		{
			System.out.println(campoImprimir.getClass());
		}
		
		return angulo;
	}

    /**
     * True only when Double.parseDouble accepts the string.
     */
    private boolean isNumeric(String valor)
    {
    	try
    	{
    		Double.parseDouble(valor);

    		return true;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    }

    /**
     * Rotates (X, Y) about (Xc, Yc) by angle degrees and truncates to int. Example: (110, 50)
     * about (100, 50) by 90 gives (100, 60).
     */
    private Point rotatePoint(int X, int Xc, int Y, int Yc, int angle)
    {
		Point p = new Point();

		p.x = (int) ((X-Xc)*Math.cos(Math.toRadians(angle)) - (Y-Yc)*Math.sin(Math.toRadians(angle))+Xc);
		p.y = (int) ((Y-Yc)*Math.cos(Math.toRadians(angle)) + (X-Xc)*Math.sin(Math.toRadians(angle))+Yc);

		return p;
	}

	private void escribirTexto(String texto, int x, int y, PDFont fuente, int sizeFuente, Color color, int efecto, boolean tbai)
	{
		if (texto.length() == 0)
			return;

		int X = x;
        int Y = y;
        int degrees = 0;
        
    	String toPDF =  "\u20ac";
        char euro1 = '\u0080';
        char euro2 = '\u20ac';
        Encoding.getInstance(COSName.WIN_ANSI_ENCODING);

        // The euro characters listed here and one further sequence are all normalized to U+20AC
        // before drawing.
        texto = texto.replaceAll(String.valueOf(euro1), "\u20ac");
        texto = texto.replaceAll(String.valueOf(euro2), "\u20ac");
        texto = texto.replaceAll("\u00fe\u00ff \u00ac", "\u20ac");
        texto = texto.replaceAll("\u20ac", toPDF);
        
		try
		{
			openStream();
			
			streamPaginaActual.saveGraphicsState();
			
	        streamPaginaActual.setFont(fuente, sizeFuente);
	        streamPaginaActual.beginText();
	        streamPaginaActual.setNonStrokingColor(color);

	        // The tag must start the text, since the angle is read from index 6. Example:
	        // "[@rot:90]Hola" gives 90 degrees and "Hola".
	        if (texto.toLowerCase().contains("[@rot:"))
			{
				degrees =  Integer.parseInt(texto.substring(6, texto.indexOf(']')));

				texto = texto.substring(texto.indexOf(']')+1, texto.length());
			}

	        // Coordinates arrive top-down and are flipped to PDF's bottom-up origin here.
	        streamPaginaActual.newLineAtOffset(X, transformarCoordenadaY(Y));
	        
	        if (degrees != 0)
			{
				streamPaginaActual.setTextRotation(Math.toRadians(degrees), X, transformarCoordenadaY(Y));
			}
	        
	        //El identificador se escribe en dos lineas
	        if (tbai) {
		        streamPaginaActual.drawString(texto.substring(0, 22));
		        streamPaginaActual.endText();
		        streamPaginaActual.beginText();
		        streamPaginaActual.moveTextPositionByAmount(X+10, transformarCoordenadaY(Y+10));
		        streamPaginaActual.drawString(texto.substring(22));
		        streamPaginaActual.endText();
	        }else {
		        streamPaginaActual.drawString(texto);
		        streamPaginaActual.endText();
	        }
	       
	        if((efecto & 1)==1) {//Underline
	        	float ly = (float) (transformarCoordenadaY(y)-1.5);
		        float titleWidth = (fuente.getStringWidth(texto)/1000) * sizeFuente;
		        streamPaginaActual.drawLine(x, ly, x+titleWidth, ly);
	        }
	        
	        // Strike-through sits a third of the font size above the baseline, using integer
	        // division. Example: size 10 gives 3 points.
	        if((efecto & 2)==2) {//Line through text
	        	float ly = transformarCoordenadaY(y)+sizeFuente/3;
		        float titleWidth = (fuente.getStringWidth(texto)/1000) * sizeFuente;
		        streamPaginaActual.drawLine(x, ly, x+titleWidth, ly);
	        }

	        if (degrees != 0)
			{
				streamPaginaActual.setTextRotation(Math.toRadians(360 - degrees), X, transformarCoordenadaY(X));
			}
	        
        	streamPaginaActual.restoreGraphicsState();

			closeStream();
		}
		catch (IOException e)
		{
			ConectorInformes.sendLog("Excepcion al escribir un texto en pdf: " + e.getMessage());
		}
	}

	/**
	 * Writes text at (x, y) in top-down coordinates, rotated by the field's angle when non-empty,
	 * with the same euro normalization and underline or strike-through bits as the other overload.
	 */
	private void escribirTexto(String texto, int x, int y, PDFont fuente, int sizeFuente, Color color, int efecto, String angulo)
	{
		if (texto.length() == 0)
			return;

		int X = x;
        int Y = y;
        int degrees = 0;
                
    	String toPDF =  "\u20ac";
        char euro1 = '\u0080';
        char euro2 = '\u20ac';
        Encoding.getInstance(COSName.WIN_ANSI_ENCODING);

        texto = texto.replaceAll(String.valueOf(euro1), "\u20ac");
        texto = texto.replaceAll(String.valueOf(euro2), "\u20ac");
        texto = texto.replaceAll("\u00fe\u00ff \u00ac", "\u20ac");
        texto = texto.replaceAll("\u20ac", toPDF);
        
		try
		{
			openStream();
			
			streamPaginaActual.saveGraphicsState();
			
	        streamPaginaActual.setFont(fuente, sizeFuente);
			
	        streamPaginaActual.beginText();
	        
	        streamPaginaActual.setNonStrokingColor(color);

	        // A non-empty angle must be an integer string; any other text throws
	        // NumberFormatException, which is caught in imprimirCampo.
	        if ( ! angulo.trim().isEmpty())
			{
				degrees =  Integer.parseInt(angulo);
			}

	        streamPaginaActual.moveTextPositionByAmount(X, transformarCoordenadaY(Y));
	        
	        if (degrees != 0)
			{
				streamPaginaActual.setTextRotation(Math.toRadians(degrees), X, transformarCoordenadaY(Y));
			}
	        
	        streamPaginaActual.drawString(texto);
	        
	        streamPaginaActual.endText();
	        
	        if((efecto & 1)==1) {//Underline
	        	float ly = (float) (transformarCoordenadaY(y)-1.5);
		        float titleWidth = (fuente.getStringWidth(texto)/1000) * sizeFuente;
		        streamPaginaActual.drawLine(x, ly, x+titleWidth, ly);
	        }
	        
	        if((efecto & 2)==2) {//Line through text
	        	float ly = transformarCoordenadaY(y)+sizeFuente/3;
		        float titleWidth = (fuente.getStringWidth(texto)/1000) * sizeFuente;
		        streamPaginaActual.drawLine(x, ly, x+titleWidth, ly);
	        }
	        streamPaginaActual.restoreGraphicsState();

			closeStream();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ConectorInformes.sendLog("Excepcion al escribir un texto en pdf: " + e.getMessage());
		}
	}

	/**
	 * Draws one straight line between two top-down points with the width and dash style of the
	 * line type, inside its own saved graphics state and stream.
	 */
	private void dibujarLinea(Point origen, Point destino, TipoLinea tipoLinea, Color colorLinea)
	{
		try
		{
			openStream();
			
			//Obtenemos el ancho de linea
			Float anchoLinea;
			
			// Doble is 1.5 points wide, Fina 0.2, every other type 0.8.
			switch (tipoLinea)
			{
				case Doble :
					anchoLinea = 1.5f;
					break;
				case Fina :
					anchoLinea = .2f;
					break;
				default :
					anchoLinea = .8f;
					break;
			}
					
			streamPaginaActual.saveGraphicsState();
			
			streamPaginaActual.setLineWidth(anchoLinea);
			
			streamPaginaActual.setStrokingColor(colorLinea);

			// Dotted lines use 3 points on and 1 off, starting 2 units into the pattern.
			if (tipoLinea == TipoLinea.Punteada)
			{
				float[] puntos =  {3,1};

				streamPaginaActual.setLineDashPattern(puntos, 2);
			}

			//Pintamos la linea
			streamPaginaActual.drawLine(origen.x, transformarCoordenadaY(origen.y), destino.x, transformarCoordenadaY(destino.y));

        	streamPaginaActual.restoreGraphicsState();

			closeStream();
		}
		catch (IOException e)
		{
			ConectorInformes.sendLog("Excepcion al escribir una linea en pdf: " + e.getMessage());
		}
	}

	/**
	 * Saves to the destination path and closes the document; errors are logged and the file may be
	 * missing.
	 */
	@Override
	public void finalizarDocumento()
	{
		try
		{
			//Guardamos y cerramos el documento
			LogDatisa.getLoggerAplicacion().info(" INICIO - finalizarDocumento() -> Guardando pdf temporal");
            documentoPD.save(getDocumento().getDestino().getRutaDestino());
            documentoPD.close();
            LogDatisa.getLoggerAplicacion().info(" FIN - finalizarDocumento()");
		} catch (IOException e)
		{
			ConectorInformes.sendLog(e, "Error al finalizar el PDF");
		}
	}

	/**
	 * Converts top-down y to PDF y using the current page height. Example: on an 842 point high
	 * page, 100 becomes 742; with no current page the value is returned unchanged.
	 */
	private int transformarCoordenadaY(int coordenada)
	{
		int resultado = coordenada;

		if (paginaActual != null)
		{
			resultado = (int) paginaActual.getMediaBox().getHeight() - coordenada;
		}

		return resultado;
	}
	
	/**
	 * Draws the top and bottom edges at once but defers the vertical edges, so boxes stacked at
	 * the same x join into one continuous line; the stored edges are drawn when replaced or by
	 * finalizarPagina.
	 */
	private void dibujarMargenes(int posicionX, int posicionY, int ancho, int alto, TipoLinea tipoLinea, Color colorLinea)
	{
		//Dibujamos la linea de arriba
		dibujarLinea(new Point(posicionX, posicionY),
				 	 new Point(posicionX + ancho, posicionY),
				 	 tipoLinea,
				 	 colorLinea);

		//Dibujamos la linea de abajo
		dibujarLinea(new Point(posicionX, posicionY + alto),
					 new Point(posicionX + ancho, posicionY + alto),
					 tipoLinea,
					 colorLinea);

		Linea linea;

		//Verificamos si hay linea en el borde izquierdo
		if (lineasVerticales.containsKey(posicionX))
		{
			linea = lineasVerticales.get(posicionX);

			// The left edge is extended when its type and color match and it ends inside the new
			// box. Example: an edge from 100 of height 50 ends at 150; a box at 150 of height 40
			// extends it by 40 to 190.
			if (linea.getTipoLinea() == tipoLinea &&
				colorLinea.equals(linea.getColor()) &&
				linea.getPosicion()+linea.getAlto() >= posicionY &&
				linea.getPosicion()+linea.getAlto() < posicionY+alto)
			{
				linea.aumentar((posicionY+alto) - (linea.getPosicion()+linea.getAlto()));
			}
			else
			{
				//Dibujamos la linea de la izquierda
				dibujarLinea(new Point(posicionX, linea.getPosicion()),
						 	 new Point(posicionX, linea.getPosicion()+linea.getAlto()),
							 linea.getTipoLinea(),
							 linea.getColor());

				//Guardamos la linea
				Linea nuevaLinea = new Linea(posicionY, alto, tipoLinea, colorLinea);

				lineasVerticales.put(posicionX, nuevaLinea);
			}
		}
		else
		{
			//Guardamos la linea
			linea = new Linea(posicionY, alto, tipoLinea, colorLinea);

			lineasVerticales.put(posicionX, linea);
		}

		//Verificamos si hay linea en el borde derecho
		if (lineasVerticales.containsKey(posicionX + ancho))
		{
			// The right edge merges the same way but compares only type and end position, not
			// color.
			linea = lineasVerticales.get(posicionX + ancho);

			if (linea.getTipoLinea() == tipoLinea &&
				linea.getPosicion()+linea.getAlto() >= posicionY &&
				linea.getPosicion()+linea.getAlto() < posicionY+alto)
			{
				linea.aumentar((posicionY+alto) - (linea.getPosicion()+linea.getAlto()));
			}
			else
			{
				//Dibujamos la linea de la derecha
				dibujarLinea(new Point(posicionX + ancho, linea.getPosicion()),
						 	 new Point(posicionX + ancho, linea.getPosicion()+linea.getAlto()),
						 	 linea.getTipoLinea(),
						 	 linea.getColor());

				//Guardamos la linea
				Linea nuevaLinea = new Linea(posicionY, alto, tipoLinea, colorLinea);

				lineasVerticales.put(posicionX + ancho, nuevaLinea);
			}
		}
		else
		{
			//Guardamos la linea
			linea = new Linea(posicionY, alto, tipoLinea, colorLinea);

			lineasVerticales.put(posicionX + ancho, linea);
		}
	}
	
	/**
	 * Fills the box with the background color; the negative height makes the rectangle grow
	 * downward from the flipped top edge. Example: y 100 on an 842 point page starts at 742.
	 */
	private void dibujarFondo(int posicionX, int posicionY, int ancho, int alto, Fondo fondo)
	{
		try
		{
			openStream();
			
			streamPaginaActual.saveGraphicsState();
		
			streamPaginaActual.setNonStrokingColor(fondo.getColor());
			streamPaginaActual.fillRect(posicionX, transformarCoordenadaY(posicionY), ancho, -alto);
		
			streamPaginaActual.restoreGraphicsState();

			closeStream();
		}
		catch (IOException e)
		{
			ConectorInformes.sendLog("Excepcion al escribir una linea en pdf: " + e.getMessage());
		}
	}

	/**
	 * Draws the four sides of a box as separate lines of the given type and color.
	 */
	private void dibujarCuadro(int posicionX, int posicionY, int ancho, int alto, Color color, TipoLinea tipoLinea)
	{
		dibujarLinea(new Point(posicionX, posicionY),
				     new Point(posicionX + ancho, posicionY),
				     tipoLinea,
				     color);

		dibujarLinea(new Point(posicionX + ancho, posicionY),
			     	 new Point(posicionX + ancho, posicionY + alto),
			     	 tipoLinea,
			     	 color);

		dibujarLinea(new Point(posicionX, posicionY),
			     	 new Point(posicionX, posicionY + alto),
			     	 tipoLinea,
			     	 color);

		dibujarLinea(new Point(posicionX, posicionY + alto),
			     	 new Point(posicionX + ancho, posicionY + alto),
			     	 tipoLinea,
			     	 color);
	}
	
	/**
	 * Draws an image into the box; PDF places images by their lower-left corner, so the flipped
	 * top edge minus the height is used.
	 */
	private void dibujarImagen(int posicionX, int posicionY, int ancho, int alto, PDImageXObject pdImagen)
	{
		try
		{
			openStream();
			
			//Si la imagen existe
			if (pdImagen != null)
			{
				//Dibujamos la imagen
				streamPaginaActual.drawXObject(pdImagen, posicionX, transformarCoordenadaY(posicionY)-alto, ancho, alto);
			}

			closeStream();
		}
		catch (IOException e)
		{
			ConectorInformes.sendLog("Excepcion al pintar una imagen en pdf: " + e.getMessage());
		}
	}

	/**
	 * With a non-empty angle, the image's lower-left corner is rotated about its top-left corner,
	 * then the transform moves there, rotates and scales the unit image to ancho by alto.
	 */
	private void dibujarImagen(int posicionX, int posicionY, int ancho, int alto, PDImageXObject pdImagen, String angulo)
	{
		try
		{
			openStream();
			
			int degrees = 0;

			if (pdImagen != null)
			{
				if (! angulo.trim().isEmpty())
				{
					degrees = Integer.parseInt(angulo);

					AffineTransform at = new AffineTransform();

					// Angles must be integer strings; a non-numeric angle throws and is caught in
					// imprimirCampo.
					Point p = rotatePoint(posicionX, posicionX, transformarCoordenadaY(posicionY)-alto, transformarCoordenadaY(posicionY), Integer.parseInt(angulo));

					at.translate(p.x, p.y);

					at.rotate(Math.toRadians(degrees));

					at.scale(ancho, alto);

					streamPaginaActual.drawXObject(pdImagen, at);
				}
				else
				{
					//Dibujamos la imagen
					streamPaginaActual.drawXObject(pdImagen, posicionX, transformarCoordenadaY(posicionY)-alto, ancho, alto);
				}
			}

			closeStream();
		}
		catch (IOException e)
		{
			ConectorInformes.sendLog("Excepcion al pintar una imagen en pdf: " + e.getMessage());
		}
	}

	/**
	 * Draws the bar code preloaded for the populated field, without rotation; nothing is drawn
	 * when the map has no image for it.
	 */
	private void dibujarCodigoBarras(int posicionX, int posicionY, int ancho, int alto, CampoPoblado campo)
	{
		try
		{
			openStream();
			
			//Verificamos si hay imagen
			if (mapaCodigosBarra.containsKey(campo))
			{
				//Obtenemos la imagen
				PDImageXObject pdImagen = mapaCodigosBarra.get(campo);

				//Si la imagen existe
				if (pdImagen != null)
				{
					//Dibujamos la imagen
					streamPaginaActual.drawXObject(pdImagen, posicionX, transformarCoordenadaY(posicionY)-alto, ancho, alto);
				}
			}

			closeStream();
		}
		catch (IOException e)
		{
			ConectorInformes.sendLog("Excepcion al pintar un codigo de barras en pdf: " + e.getMessage());
		}
	}

	/**
	 * Bar code drawing with optional rotation, matching the rotated image placement used for
	 * images.
	 */
	private void dibujarCodigoBarras(int posicionX, int posicionY, int ancho, int alto, CampoPoblado campo, String angulo)
	{
		try
		{
			openStream();
			
			//Verificamos si hay imagen
			if (mapaCodigosBarra.containsKey(campo))
			{
				//Obtenemos la imagen
				PDImageXObject pdImagen = mapaCodigosBarra.get(campo);

				int degrees = 0;

				//Si la imagen existe
				if (pdImagen != null)
				{
					if (! angulo.trim().isEmpty())
					{
						degrees = Integer.parseInt(angulo);

						AffineTransform at = new AffineTransform();

						Point p = rotatePoint(posicionX, posicionX, transformarCoordenadaY(posicionY)-alto, transformarCoordenadaY(posicionY), Integer.parseInt(angulo));

						at.translate(p.x, p.y);

						at.rotate(Math.toRadians(degrees));

						at.scale(ancho, alto);

						streamPaginaActual.drawXObject(pdImagen, at);
					}
					else
					{
						//Dibujamos la imagen
						streamPaginaActual.drawXObject(pdImagen, posicionX, transformarCoordenadaY(posicionY)-alto, ancho, alto);
					}
				}
			}

			closeStream();
		}
		catch (IOException e)
		{
			ConectorInformes.sendLog("Excepcion al pintar un codigo de barras en pdf: " + e.getMessage());
		}
	}

	/**
	 * Draws every vertical margin edge still stored for the page, after all sections are drawn.
	 */
	private void finalizarPagina()
	{
		//Dibujamos todas las lineas verticales que faltan
		Iterator<Integer> iterador = lineasVerticales.keySet().iterator();

		Integer posicionX;
		Linea linea;

		while (iterador.hasNext())
		{
			//Obtenemos la posicion
			posicionX = iterador.next();

			//Obtenemos la linea
			linea = lineasVerticales.get(posicionX);

			//Dibujamos la linea
			dibujarLinea(new Point(posicionX, linea.getPosicion()),
				     	 new Point(posicionX, linea.getPosicion()+linea.getAlto()),
				     	 linea.getTipoLinea(),
				     	 linea.getColor());
		}
	}
	
	/**
	 * Preloads all images needed by the current page: image, chart and condition images for every
	 * field and subfield of the document, and bar codes for the page's populated fields. The image
	 * and bar code maps are cleared first, while loaded files stay cached by path.
	 */
	@Override
	public void generarImagenes(PaginaPoblada pagina)
	{
		//Limpiamos los mapas del imagenes y codigos de barra
		mapaImagenes.clear();
		mapaCodigosBarra.clear();

		CampoImagen campoImagen;
		CampoGrafica campoGrafica;
		CampoCondicionado campoCondicionado;
		File imagen;

		//Obtenemos todos los campos del documento (y subcampos)
		ArrayList<Campo> campos = getDocumento().getCamposYSubcampos();

		//Iteramos todos los campos
		for (Campo campo : campos)
		{
			imagen = null;

			//Verificamos si es una imagen
			if (campo instanceof CampoImagen)
			{
				//Guardamos el campo y lo casteamos
				campoImagen = (CampoImagen) campo;

				// The image text "@{logo}" marks the field as the company logo, whose file comes
				// from ConectorInformes.getLogo().
				if ("@{logo}".equals(campoImagen.getImagen()))
				{
					campoImagen.setLogo(true);
				}

				// Non-logo images use an absolute path or a path relative to the templates folder.
				if (campoImagen.getImagen() != null && ! campoImagen.getImagen().equals("") && ! campoImagen.isLogo())
				{
					//Obtenemos la imagen
					if (campoImagen.isRutaAbsoluta())
					{
						imagen = new File(campoImagen.getImagen());
					}
					else
					{
						imagen = new File(ConectorInformes.getTemplatesPath() + File.separator + campoImagen.getImagen());
					}
				}
				else if (campoImagen.isLogo() && ConectorInformes.getLogo() != null) {

					imagen = new File (ConectorInformes.getLogo());
				}

				//Comprobamos si se ha obtenido la imagen
				if (imagen != null)
				{
					//Generamos el objeto imagen
					PDImageXObject pdImagen = generarObjetoImagen(imagen);

					if (pdImagen != null)
					{
						//Lo guardamos en el mapa de imagenes
						mapaImagenes.put(campo, pdImagen);
					}
				}
			}
			else if (campo instanceof CampoGrafica)
			{
				//Casteamos el campo
				campoGrafica = (CampoGrafica) campo;

				//Recuperamos la imagen
				if (campoGrafica.getImagenTemporal() != null && ! campoGrafica.getImagenTemporal().equals(""))
				{
					// Charts use the temporary image file set on the field.
					imagen = new File(campoGrafica.getImagenTemporal());
				}

				//Existe la imagen?
				if (imagen != null)
				{
					//Generamos el objeto imagen
					PDImageXObject pdImagen = generarObjetoImagen(imagen);

					if (pdImagen != null)
					{
						//Lo guardamos en el mapa de imagenes
						mapaImagenes.put(campo, pdImagen);
					}
				}
			}
			else if (campo instanceof CampoCondicionado)
			{
				//Casteamos el campo
				campoCondicionado = (CampoCondicionado) campo;

				//Iteramos todas las condiciones
				for (Condicion condicion : campoCondicionado.getListaCondiciones().getCondiciones())
				{
					//comprobamos el tipo de resultado
					if (condicion.getTipoResultado() == TipoResultadoCondicion.Imagen)
					{
						// Image results of conditions are read from the templates folder.
						if (condicion.getResultado() != null)
						{
							//Recuperamos la imagen
							imagen = new File(ConectorInformes.getTemplatesPath() + File.separator + condicion.getResultado());
						}
					}

					//Existe la imagen?
					if (imagen != null)
					{
						//Generamos el objeto imagen
						PDImageXObject pdImagen = generarObjetoImagen(imagen);

						if (pdImagen != null)
						{
							//Lo guardamos en el mapa de imagenes
							mapaCondiciones.put(condicion, pdImagen);
						}
					}
				}
			}
		}

		//Obtenemos todos los campos poblados de la pagina
		ArrayList<CampoPoblado> camposPoblados = pagina.getCamposPoblados();
		// Bar codes are generated from each populated value into a PNG file in the printing cache,
		// named with the current time in milliseconds.
		CampoCodigoBarras codigoBarras;
		String valorPorCampo;

		//Iteramos todos los campos
		for (CampoPoblado campoPoblado : camposPoblados)
		{
			//Obtenemos el campo
			Campo campo = campoPoblado.getCampo();

			//Establecemos la imagen y unos datos por defecto
			imagen = null;

			//Verificamos si es un codigo de barras
			if (campo instanceof CampoCodigoBarras)
			{
				//Casteamos el campo
				codigoBarras = (CampoCodigoBarras) campo;

				valorPorCampo = null;

				//Obtenemos el texto del campo de informe
				if (codigoBarras.getCampoDeInforme() != null)
				{
					// GS1 bar codes read the mask, other codes the bound report field; the
					// populated value is what is encoded.
					if (codigoBarras.getTipoCodigo() == TipoCodigoBarras.EAN128_GS1 || codigoBarras.getTipoCodigo() == TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL)
					{
						valorPorCampo = TraductorDePlantillas.traducirValorGS1(codigoBarras.getMascara());
					}
					else
					{
						valorPorCampo = TraductorDePlantillas.traducirValor(codigoBarras.getCampoDeInforme());
					}
				}

				// GS1 values are reordered first, with FNC1_INICIAL passed as a flag, and the
				// reordered value replaces the populated value.
				if ((codigoBarras.getTipoCodigo() == TipoCodigoBarras.EAN128_GS1 || codigoBarras.getTipoCodigo() == TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL))
				{
					campoPoblado.setValor(FuncionesCodigosDeBarra.reordenarCampos((String) campoPoblado.getValor(), codigoBarras.getTipoCodigo() == TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL));
				}

				valorPorCampo = (String) campoPoblado.getValor();

				//Existe la cadena?
				if (valorPorCampo != null && ! valorPorCampo.equals(""))
				{
					//Obtenemos las dimensions del codigo de barras
					int alto = FuncionesGraficas.convertirMilimetrosAPPP(campo.getAlto().doubleValue());
					int ancho = FuncionesGraficas.convertirMilimetrosAPPP(campo.getAncho().doubleValue());

					//Creamos el codigo de barras
					imagen = new File(ConectorInformes.getPrintingCachePath() + File.separator +
							 "barCode" + System.currentTimeMillis() + ".png");

					//Generamos el codigo de barras
					boolean generada = FuncionesCodigosDeBarra.generarCodigoBarras(codigoBarras.getTipoCodigo(),
																	   			   imagen,
																	   			   valorPorCampo,
																	   			   null,
																	   			   new Double(ancho),
																	   			   new Double(alto));

					//Si se ha generado el fichero...
					if (generada && imagen != null && imagen.exists())
					{
						//Lo guardamos en el listado de ficheros temporales, con el JPG al que se convierte
						addTemporal(imagen);
						// Both the PNG and the JPG that generarObjetoImagen produces from it are
						// registered as temporary files for later cleanup.
						addTemporal(new File(imagen.getAbsolutePath().replace(".png", ".jpg")));
					}
				}
			}

			//Existe la imagen?
			if (imagen != null)
			{
				//Generamos el objeto imagen
				PDImageXObject pdImagen = generarObjetoImagen(imagen);

				if (pdImagen != null)
				{
					//Lo guardamos en el mapa de imagenes
					mapaCodigosBarra.put(campoPoblado, pdImagen);
				}
			}
		}
	}

	/**
	 * Loads an image file into the PDF, returning the cached object when the path was already
	 * loaded. JPG is re-encoded as JPEG, PNG and GIF are converted to a JPG file first, TIFF is
	 * re-encoded as TIFF, and other extensions are logged and give null.
	 */
	private PDImageXObject generarObjetoImagen(File imagen)
	{
		//Declaramos el objeto imagen
		PDImageXObject pdImagen = null;

		String ruta = "";

		if (mapaImagenesCargadas.containsKey(imagen.getAbsolutePath()))
		{
			return mapaImagenesCargadas.get(imagen.getAbsolutePath());
		}

		try
		{
			File convertedImage;
			
			ruta = imagen.getAbsolutePath().toLowerCase();

			if (ruta.endsWith(".jpg"))
			{
				BufferedImage in = ImageIO.read(imagen);

				byte[] imageBytes = bufferedImageToByteArray(in,"JPEG");
				//Creamos el objeto imagen
				pdImagen = PDImageXObject.createFromByteArray(documentoPD, imageBytes, imagen.getName());
			}
			else if (ruta.endsWith(".png") || ruta.endsWith(".gif"))
			{
				// Converting to JPG paints transparent areas white; the JPG file is written next
				// to the source.
				convertedImage = img2JPG(imagen);

				BufferedImage in = ImageIO.read(convertedImage);

				byte[] imageBytes = bufferedImageToByteArray(in,"JPEG");
				//Creamos el objeto imagen
				pdImagen = PDImageXObject.createFromByteArray(documentoPD, imageBytes, convertedImage.getName());
			}
			else if (ruta.endsWith(".tif") || ruta.endsWith(".tiff"))
			{
				BufferedImage in = ImageIO.read(imagen);

				byte[] imageBytes = bufferedImageToByteArray(in, "TIFF");
				//Creamos el objeto imagen
				pdImagen = PDImageXObject.createFromByteArray(documentoPD, imageBytes, imagen.getName());		
			}
			else
			{
				ConectorInformes.sendLog("Imagen no soportada en escritor. " + imagen.getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			ConectorInformes.sendLog("Excepcion al cargar imagen " + imagen.getAbsolutePath() + " " + e.toString());

			pdImagen = null;
		}

		if (pdImagen != null)
		{
			mapaImagenesCargadas.put(imagen.getAbsolutePath(), pdImagen);
		}

		// After a failure, PNG and GIF get one more try through a fresh JPG conversion; any other
		// extension leaves the image null.
		if (pdImagen == null)
		{
			File convertedImage = null;
			//Volvemos a intentar crearlo convirtiendo PNG/GIF a JPG
			try
			{
				BufferedImage in = null;

				if (ruta.endsWith(".png"))
				{
					convertedImage = img2JPG(imagen);

					in = ImageIO.read(convertedImage);
				}

				if (ruta.endsWith(".gif"))
				{
					convertedImage = img2JPG(imagen);

					in = ImageIO.read(convertedImage);
				}

				byte[] imageBytes = bufferedImageToByteArray(in,"JPEG");
				//Creamos el objeto imagen
				pdImagen = PDImageXObject.createFromByteArray(documentoPD, imageBytes, imagen.getName());
			}
			catch (Exception e)
			{				
				ConectorInformes.sendLog("Excepcion al volver a intentar cargar imagen " + imagen.getAbsolutePath() + " " + e.toString());

				pdImagen = null;
			}

			if (pdImagen != null)
			{
				// A retried image is cached under the converted JPG path, not the source path.
				mapaImagenesCargadas.put(convertedImage.getAbsolutePath(), pdImagen);
			}
		}

		return pdImagen;
	}

	/**
	 * Writes a JPG copy next to the image, replacing an existing file of that name, with an RGB
	 * image drawn on a white background; returns null if reading fails.
	 */
	private File img2JPG(File image)
	{
		File jpg = null;
		
		try
		{
			// Reading origin file
			BufferedImage bufferedImage = ImageIO.read(image);
			
			// Creation of new empty image
			BufferedImage newBufferedImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
	
			// Draw white background image
			newBufferedImage.createGraphics().drawImage(bufferedImage, 0, 0, Color.WHITE, null);
			
			// Write file into selected folder
			jpg = new File(FilenameUtils.removeExtension(image.getAbsolutePath()) + ".jpg");
			
			// Delete the previous file before generating it again
			if (jpg.exists())
				jpg.delete();
			
			ImageIO.write(newBufferedImage, "jpg", jpg);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return jpg;
	}
	
	/**
	 * Stores the file and printer for exec and prints through the external dPDFPrint.jar,
	 * optionally with a tray.
	 */
	public void imprimirPDF(String documento, String impresora,String bandeja)
	{
		LogDatisa.getLoggerAplicacion().info(" INICIO - imprimirPDF()");
		
    	//Guardamos el documento y la impresora
    	document = documento;
    	printer = impresora;
    	if(serie.equals("64") || serie.equals(""))
    		jarPath = "lib";
        
    	//Realizamos la impresion
    	exec(bandeja);

    	LogDatisa.getLoggerAplicacion().info(" FIN - imprimirPDF()");
	}

	public void exec(String bandeja)
	{
		// Launches "java -jar jarPath/dPDFPrint.jar -d file -p printer", adding "-b tray" when
		// given; the process is started without waiting for it, and unknown serie values launch
		// nothing.
		if(document != null && printer != null && jarPath != null) {
			try
	        {
				//La variable donde se almacenaran los argumentos a ejecutar en el sistema
				String[] arg = null;
	
				//Establecemos el path
				String path = jarPath;
	
				if (serie.equals("64") || serie.equals(""))
				{
					//Obtenemos los argumentos de ejecucion
					if(bandeja != null && ! bandeja.isEmpty())
						arg = new String[] {"java", "-jar", path+File.separator+"dPDFPrint.jar", "-d", document, "-p", printer, "-b", bandeja};
					else
						arg = new String[] {"java", "-jar", path+File.separator+"dPDFPrint.jar", "-d", document, "-p", printer};
				}
				else if (serie.equals("32"))
				{
					//Obtenemos los argumentos de ejecucion
					if(bandeja != null && ! bandeja.isEmpty())
						arg = new String[] {"java", "-jar", path+File.separator+"dPDFPrint.jar", "-d", document, "-p", printer, "-b", bandeja};
					else
						arg = new String[] {"java", "-jar", path+File.separator+"dPDFPrint.jar", "-d", document, "-p", printer};
				}
				else
				{
					return;
				}
				
	        	// A failure to start the process is logged as a missing dPDFPrint.jar.
	        	Runtime runtime = Runtime.getRuntime();
	
				//Ejecutamos dPDFPrint
				runtime.exec(arg);
	        }
	        catch (IOException e)
	        {
	        	ConectorInformes.sendLog("No se pudo lanzar la impresión por que no se ha encontrado el " + jarPath + File.separator + "dPDFPrint.jar ");
	        	System.out.println("No se pudo lanzar la impresión");
	        }
		}
	}

	/**
	 * Loads a saved PDF, shows the system print dialog and prints only when the user accepts.
	 */
	public void imprimirPDF(File documento)
	{
		PDDocument doc;
		try
		{
			doc = PDDocument.load(documento);

			PrinterJob job = PrinterJob.getPrinterJob();

	        job.setPageable(new PDFPageable(doc));

	        if (job.printDialog())
	        {
				//Imprimimos el documento
	        	job.print();
	        }
		}
		catch (IOException e1)
		{
			System.err.println(e1.getMessage());
		}
		catch (PrinterException e)
		{
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Returns the first print service whose name matches ignoring case, or null when none does.
	 */
	public PrintService findPrintService(String printerName)
	{
		PrintService service = null;

		//Buscamos todas las impresoras
		PrintService services[] = PrinterJob.lookupPrintServices();

		//Recorremos todas las impresoras
		for (int index = 0; (service == null) && (index < services.length); index++)
		{
			//Verificamos coincidencia de impresora
			if (services[index].getName().equalsIgnoreCase(printerName))
			{
				//Establecemos la impresora
				service = services[index];
			}
		}

		return service;
	}
	
	/**
	 * Like findPrintService but returns a job bound to the printer, throwing IllegalStateException
	 * when no printer matches.
	 */
	public PrinterJob findPrinterJob(String printerName) throws Exception
	{
		PrintService printService = findPrintService(printerName);

        if (printService == null)
        {
            throw new IllegalStateException("Unrecognized Printer Service \"" + printerName + '"');
        }

        //Establecemos la impresora
        PrinterJob printerJob = PrinterJob.getPrinterJob();

        printerJob.setPrintService(printService);

        return printerJob;
	}

	@Override
	public String getTipo()
	{
		return tipo;
	}

	/**
	 * Measures text width in points with the same font and size rules as imprimirCampo, except
	 * that fields without a TTF font are measured with DEFAULT_PDF_FONT rather than their AWT
	 * font.
	 */
	@Override
	public int getAnchoCadena(Campo campo, String cadena)
	{
		int fontSize = ConstantesInformes.DEFAULT_FONT_SIZE;
		PDFont fuente = ConstantesInformes.DEFAULT_PDF_FONT;
		boolean fuenteDefinida = false;

		if (campo.getFuente() != null)
		{
			//Obtenemos el tamaño de la fuente
			fontSize = campo.getFuente().getSize();

			fuenteDefinida = true;
		}

		if (campo.getFontSize() != null)
		{
			//Obtenemos el tamaño de la fuente
			fontSize = campo.getFontSize();
		}
		
		if (campo.getFuenteTTF() != null)
		{
			//Obtenemos la fuente del campo
			PDFont fuenteMapeada = mapaFuentesTTF.get(campo.getFuenteTTF());

			if (fuenteMapeada != null)
			{
				fuente = fuenteMapeada;

				fuenteDefinida = true;
			}
		}

		//Comprobamos si la fuente ya esta definida
		if (campo instanceof CampoMultiFuente)
		{
			if (((CampoMultiFuente)campo).getNumFuentes() == 1)
			{
				//Obtenemos el tamaño de la fuente
				fontSize = ((CampoMultiFuente)campo).getFuentes()[0].getSize();
			}
		}
		else if (! fuenteDefinida)
		{
			if (FuncionesGraficas.isCampoFecha(campo) && getDocumento().getFuenteFecha() != null)
			{
			}
			else if (FuncionesGraficas.isCampoNumerico(campo) && getDocumento().getFuenteNumero() != null)
			{
			}
			else if (getDocumento().getFuenteTexto() != null)
			{
			}

			fontSize = ConstantesInformes.DEFAULT_FONT_SIZE;
			fuente = ConstantesInformes.DEFAULT_PDF_FONT;
		}

		try
		{
			// Width is glyph units over 1000 times size. Example: 2400 units at size 8 gives 19.2,
			// rounded to 19.
			return Math.round((fuente.getStringWidth(cadena)/1000) * fontSize);
		}
		catch(Exception e)
		{
			// If measuring fails, 4 points per character are assumed. Example: "ABC" gives 12.
			return cadena.length() * 4;
		}
	}
	
	/**
	 * Prints heap usage with a label and returns true when the JVM's free memory is 20 MB or less;
	 * freeMemory counts only the heap currently allocated.
	 */
	public boolean memcheck(String text)
    {
		//retorna true en caso de que queden 20 megas o menos de memoria libre

		int mb = 1024*1024;
		boolean danger = false;

        //Getting the runtime reference from system
        Runtime runtime = Runtime.getRuntime();

        System.out.println("##### Uso de Heap ("+ text +") #####");
        //Print used memory
        System.out.println("memoria usada:"
            + (runtime.totalMemory() - runtime.freeMemory()) / mb + "MB");

        //Print free memory
        System.out.println("Memoria libre:"
            + runtime.freeMemory() / mb + "MB");

        //Print total available memory
        System.out.println("Memoria total:"
            + runtime.totalMemory() / mb + "MB");

        //Print Maximum available memory
        System.out.println("Memoria máxima:"
            + runtime.maxMemory() / mb + "MB");
        
        if((runtime.freeMemory() / mb) <= 20)
        	danger = true;//20 megas libres o menos

        return danger;
    }
	
	/**
	 * Silent check that returns true when 15 MB or less of allocated heap is free.
	 */
	public boolean memcheck()
    {
		int mb = 1024*1024;
		boolean danger = false;

        //Getting the runtime reference from system
        Runtime runtime = Runtime.getRuntime();

        if((runtime.freeMemory() / mb) <= 15)
        	danger = true;//15 megas libres o menos, sin mostrar en consola

        return danger;
    }

	/**
	 * Encodes the image in the given ImageIO format; when ImageIO has no writer for it, the array
	 * is empty.
	 */
	public static byte[] bufferedImageToByteArray(BufferedImage image, String format) throws IOException
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ImageIO.write(image, format, baos);
	    return baos.toByteArray();
	}
}
