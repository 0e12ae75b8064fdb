package es.altenor.informes.controlador.funciones;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.ConfiguracionGrafica;
import es.altenor.informes.modelo.ElementoDocumento;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.CampoCalculado;
import es.altenor.informes.modelo.campos.CampoCodigoBarras;
import es.altenor.informes.modelo.campos.CampoCuadro;
import es.altenor.informes.modelo.campos.CampoDato;
import es.altenor.informes.modelo.campos.CampoDatoDouble;
import es.altenor.informes.modelo.campos.CampoDatoFecha;
import es.altenor.informes.modelo.campos.CampoFormula;
import es.altenor.informes.modelo.campos.CampoImagen;
import es.altenor.informes.modelo.campos.CampoLinea;
import es.altenor.informes.modelo.campos.CampoTexto;
import es.altenor.informes.modelo.constantes.ConstantesInformes;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.informes.modelo.enums.TipoDocumento;
import es.altenor.informes.modelo.enums.TipoFormato;
import es.altenor.informes.modelo.enums.TipoGrafica;
import es.altenor.informes.vista.elementos.CampoDatoDeInforme;
import es.altenor.informes.vista.elementos.CampoDeInforme;
import es.altenor.widgets.utils.Par;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.PrinterResolution;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class FuncionesGraficas
{
	private static final double MM_EN_PULGADA = 25.4;
	/**
	 * Mask that shows zero values as an empty string in aplicarMascaraNumerica.
	 */
	private static final String MASCARA_IGNORA_CERO = "#,##";
	
	
	private static Integer DPI_DEFECTO = 72;	
	private static Integer DPI_DEFECTO_ET = 96;
	
	/**
	 * Static shared state read by the DPI and conversion methods. getDPIbySWT looks up this
	 * printer name.
	 */
	public static String nombreImpresora = "";
	public static TipoDocumento td;
	public static Graphics2D g = null;
	
	
	//*************************************************************************************************
	//***************** DPI ***************************************************************************
	//*************************************************************************************************
	
	
	public static Integer getDPI()
	{
		// Uses the screen DPI when there is an SWT display on this thread. getDpi below returns
		// the configured default instead.
		if (Display.getCurrent()!=null) return Display.getCurrent().getDPI().x;
		else return DPI_DEFECTO;
	}
	
	public static int getDpi() {
		return DPI_DEFECTO;
	}

	public static void setDpi(int dpi) {
		// 0 is taken as "not set" and mapped to 72.
		FuncionesGraficas.DPI_DEFECTO = (dpi!=0?dpi:72);
	}
	
	/**
	 * Busca los dpis de la impresora indicada en nombreImpresora.
	 * @param res DPI que se devuelve si no se encuentra la impresora
	 * @return
	 */
	public static Integer getDPIbySWT(int res)
	{
		Integer result = res;
		PrinterData[] printersData =  Printer.getPrinterList();
		PrinterData data = null;
		for (int i=0, size=printersData.length; i< size; i++)
		{
			if (printersData[i].name.equals(nombreImpresora))
			{
				data = printersData[i];
				// Setting i to size ends the loop, so the first printer with a matching name wins.
				i = size;
			}
		}
		
		if (data == null) 
		{			
			System.out.println("Aviso: No se ha encontrado la impresora. Tomando DPI por defecto.");			
			return result;
		}
		
		Printer printer = new Printer(data);
		result = printer.getDPI().x;
		return result;
	}
	
	
	//*************************************************************************************************
	//***************** Conversion entre sistemas de medida *******************************************
	//*************************************************************************************************
	
	
	
	/**
	 * Convierte milimetros a pulgadas.
	 * @param milimetros
	 * @return
	 */
	public static double milimetrosAPulgadas(double milimetros)
	{
		return milimetros / MM_EN_PULGADA;
	}
	
	
	
	/**
	 * Convierte pulgadas a milimetros.
	 * @param pulgadas
	 * @return
	 */
	public static double pulgadasAMilimetros(double pulgadas)
	{
		return pulgadas * MM_EN_PULGADA;
	}
	
	
	
	/**
	 * Convierte pixeles a milimetros.
	 * @param pixeles
	 * @return
	 */
	public static double pixelesAMilimetros(double pixeles)
	{
		return pixeles * MM_EN_PULGADA / getDPI();
	}
	
	/**
	 * Convierte milimetros a pixeles en funcion al DPI de la impresora.
	 * @param milimetros
	 * @return
	 */
	public static double milimetrosAPixeles(double milimetros)
	{		
		double result = 0;
		Integer res = DPI_DEFECTO;
		
		// td must be assigned before this call, since a switch on a null enum throws
		// NullPointerException. Every branch currently uses the same DPI_DEFECTO.
		switch (td)
		{
			case Documento:
				res = DPI_DEFECTO;
				break;
			case Etiqueta:
			case Ticket:
				res = DPI_DEFECTO;
				break;
	
			default:
				break;
		}
		
		
		// 25.4 mm at 72 DPI gives 72 pixels, and 10 mm gives about 28.35.
		result = (milimetros * res / MM_EN_PULGADA);
		return result;
	}
	
	
	public static double milimetrosAPixelesXTipoDoc(double milimetros, String doc)
	{		
		double result = 0;
		Integer res = DPI_DEFECTO;
	
		
		result = (milimetros * res / MM_EN_PULGADA);
		return result;
	}
	
	
	
	/**
	 * Convierte milimetros a puntos por pulgada.
	 * @param milimetros
	 * @return
	 */
	public static int convertirMilimetrosAPPP(double milimetros)
	{
		return (int) milimetrosAPixeles(milimetros);
	}
	
	/**
	 * Convierte milimetros a puntos por pulgada.
	 * La impresora es dada por parametro. Se calcula el DPI que tiene la misma,
	 * para convertir a pixeles.
	 * @param mm
	 * @param impresora
	 * @return
	 */
	public static int convertirMilimetrosAPPP(double mm, String impresora)
	{
		int result = 0;
		// Falls back to DPI_DEFECTO when no print service has this exact name.
		int res = DPI_DEFECTO;
		
		//Obtencion de los puntos de impresion por pulgada
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);		
		for (PrintService service : services) 
	    {
	        if (service.getName().equals(impresora)) 
	        {	            
	            PrinterResolution supportedResolutions =
	            (PrinterResolution)service.getDefaultAttributeValue(PrinterResolution.class);
	            // getResolution(100) returns dots per inch, because 100 is ResolutionSyntax.DPI.
	            // Index 1 is the feed direction. If several services share the name, the last one
	            // wins.
	            int[] resolution = supportedResolutions.getResolution(100);
	            res = resolution[1];	            
	        }
	    }
		
		if (res == 203) res = DPI_DEFECTO;
		
		/* Se multiplica la resolucion de la impresora, es decir, los ppps,
		 * por la longitud en milimetros sobre la longitud de una pulgada */		
		result = (int) (mm * res / MM_EN_PULGADA);
		
		return result;
	}
	
	
	/**
	 * Calcula cuanto hay que aumentar un campo extensible en funcion con los campos con los que se solapa.
	 * Unicamente se incrementa la altura del campo (EL CAMPO SIEMPRE MANTIENE SUS COORDENADAS X E Y)
	 * @param tipo Tipo de documento
	 * @param campos Campos con los que se comprueba el solapamiento
	 * @param campo Campo extensible a estirar
	 * @return
	 */
	public static int camposAumentados(TipoDocumento tipo, ArrayList<Campo> campos, Campo campo)
	{
		int aumento = 0;
		//En el caso de los informes no se aplica el aumento
		if (tipo != TipoDocumento.Informe && tipo != TipoDocumento.MemoriaContable)
		{
			for (int i = 0; i < campos.size(); i++)
			{
				Campo actual = campos.get(i);
				// Only extensible fields that have already been given a height take part, and the
				// field is never compared with itself.
				if (actual.isExtensible() && actual.getAltoPoblado() != 0 && !actual.equals(campo))
				{
					//Si el que recibimos, si se solapa verticalmente
					if (seIntersectan(actual, campo))
					{
						// Adds how far the bottom of the overlapping extensible field goes past
						// the top of campo, in pixels. Y values are converted from millimetres,
						// and getAltoPoblado is added as it is. Overlaps with several fields add
						// up, and a negative total is returned as 0.
						aumento += (milimetrosAPixeles(actual.getY()) + actual.getAltoPoblado() - milimetrosAPixeles(campo.getY()));
					}
				}
			}
		}
		
		return aumento >= 0 ? aumento : 0;
	}
	
	/**
	 * Comprueba si 3 puntos tienen orientación positiva en el sentido horario
	 * @param v1x Coordenada x del vertice 1
	 * @param v1y Coordenada y del vertice 1
	 * @param v2x Coordenada x del vertice 2
	 * @param v2y Coordenada y del vertice 2
	 * @param v3x Coordenada x del vertice 3
	 * @param v3y Coordenada y del vertice 3
	 * @return
	 */
	public static boolean tieneOrientacionPositiva(double v1x, double v1y, double v2x, double v2y, double v3x, double v3y)
	{
		double determinante = -1;
		// Sign of the 2D cross product of (v1-v3) and (v2-v3). Collinear points give 0, which
		// counts as positive.
		determinante = (v1x-v3x) * (v2y-v3y) - (v1y-v3y) * (v2x-v3x);
		return determinante>=0;
	}
	
	/**
	 * Comprueba si un campo se solapa con otro campo
	 * @param c1 Primer campo
	 * @param c2 Segundo campo
	 * @return
	 */
	public static boolean seIntersectan(Campo c1, Campo c2)
	{
		double delta = 0.001;
		double a1x, a1y, a2x, a2y, a3x, a3y;
		double p1x, p1y, p2x, p2y;
		boolean t1, t2, a1a2p1, a2a3p1, a3a1p1, a1a2p2, a2a3p2, a3a1p2;
		
		//Solapamiento de la esquina superior izquierda
		a1x = c1.getX()+delta;
		a1y = c1.getY()+delta;
		a2x = c1.getX()+c1.getAncho()-delta;
		a2y = c1.getY()+delta;
		a3x = c1.getX()+delta;
		a3y = c1.getY()+c1.getAltoPoblado()-delta;
		p1x = c2.getX();//esquina superior izquierda de C2
		p1y = c2.getY();
		p2x = c2.getX()+c2.getAncho();//esquina superior derecha de C2
		p2y = c2.getY();
				
		t1 = tieneOrientacionPositiva(a1x, a1y, a2x, a2y, a3x, a3y);
		a1a2p1 = tieneOrientacionPositiva(a1x, a1y, a2x, a2y, p1x, p1y);
		a2a3p1 = tieneOrientacionPositiva(a2x, a2y, a3x, a3y, p1x, p1y);
		a3a1p1 = tieneOrientacionPositiva(a3x, a3y, a1x, a1y, p1x, p1y);
		
		// A point lies inside the triangle when all three edge tests agree with the triangle's own
		// orientation. Either winding is accepted because t1 may come out false.
		if((t1 && a1a2p1 && a2a3p1 && a3a1p1) || (!t1 && !a1a2p1 && !a2a3p1 && !a3a1p1)) return true;
		
		a1a2p2 = tieneOrientacionPositiva(a1x, a1y, a2x, a2y, p2x, p2y);
		a2a3p2 = tieneOrientacionPositiva(a2x, a2y, a3x, a3y, p2x, p2y);
		a3a1p2 = tieneOrientacionPositiva(a3x, a3y, a1x, a1y, p2x, p2y);
		
		if((t1 && a1a2p2 && a2a3p2 && a3a1p2) || (!t1 && !a1a2p2 && !a2a3p2 && !a3a1p2)) return true;
		
		//Solapamiento de la esquina inferior derecha
		a1x = c1.getX()+delta;//esquina inferior izquierda de C1
		a1y = c1.getY()+c1.getAltoPoblado()-delta;
		a2x = c1.getX()+c1.getAncho()-delta;//esquina superior derecha de C1
		a2y = c1.getY()+delta;
		a3x = c1.getX()+c1.getAncho()-delta;//esquina inferior derecha de C1
		a3y = c1.getY()+c1.getAltoPoblado()-delta;
				
		t2 = tieneOrientacionPositiva(a1x, a1y, a2x, a2y, a3x, a3y);
		a1a2p1 = tieneOrientacionPositiva(a1x, a1y, a2x, a2y, p1x, p1y);
		a2a3p1 = tieneOrientacionPositiva(a2x, a2y, a3x, a3y, p1x, p1y);
		a3a1p1 = tieneOrientacionPositiva(a3x, a3y, a1x, a1y, p1x, p1y);
		
		if((t2 && a1a2p1 && a2a3p1 && a3a1p1) || (!t2 && !a1a2p1 && !a2a3p1 && !a3a1p1)) return true;
		
		a1a2p2 = tieneOrientacionPositiva(a1x, a1y, a2x, a2y, p2x, p2y);
		a2a3p2 = tieneOrientacionPositiva(a2x, a2y, a3x, a3y, p2x, p2y);
		a3a1p2 = tieneOrientacionPositiva(a3x, a3y, a1x, a1y, p2x, p2y);
		
		if((t2 && a1a2p2 && a2a3p2 && a3a1p2) || (!t2 && !a1a2p2 && !a2a3p2 && !a3a1p2)) return true;
		
		
		//cruce completo			
		// The heights are in pixels, so the Y values are too.
		double y1 = milimetrosAPixeles(c1.getY()), y2 = milimetrosAPixeles(c2.getY());
		double menorY = y1<y2?y1:y2;
		double mayorY = (y1+c1.getAltoPoblado()>(y2+c2.getAltoPoblado()))?(y1+c1.getAltoPoblado()):(y2+c2.getAltoPoblado());
		double altVirtual = mayorY-menorY;
		double altReal = c1.getAltoPoblado()+c2.getAltoPoblado();
		double menorX = c1.getX()<c2.getX()?c1.getX():c2.getX();
		double mayorX = (c1.getX()+c1.getAncho()>(c2.getX()+c2.getAncho()))?(c1.getX()+c1.getAncho()):(c2.getX()+c2.getAncho());
		double ancVirtual = mayorX-menorX;
		double ancReal = c1.getAncho()+c2.getAncho();

		if (altReal>altVirtual && ancReal>ancVirtual) return true;
		else return false;
	}
	
	/**
	 * Implementa la alineacion de texto en horizontal.
	 * @param posicion Posicion X del texto
	 * @param anchoTexto Tamano en pixeles que ocupa el texto
	 * @param limite Posicion limite
	 * @param alineacion Tipo de alineacion de texto
	 * @return
	 */
	public static int calcularAlineacionX(int posicion, int anchoTexto, int limite, PropertiesUtils.TextAlign alineacion)
	{
		int nuevaPosicion=0;
		switch(alineacion)
		{
			case Left:
				
			case LeftTop:
				
			case LeftBottom:
				nuevaPosicion = posicion;
				break;
				
			case Right:
				
			case RightTop:
				
			case RightBottom:
				// Right alignment ignores posicion and puts the end of the text on limite.
				nuevaPosicion= limite-anchoTexto;
				break;
			case Center:
				
			case Top:
				
			case Bottom:
				// Centres between posicion and limite. Example: posicion 10, limite 110, text 40
				// wide gives 10+50-20 = 40.
				nuevaPosicion= posicion+(limite-posicion)/2-anchoTexto/2;
				break;
		}
		return nuevaPosicion;
	}
	
	
	
	/**
	 * Implementa la alineacion de texto en vertical.
	 * @param posicion Posicion Y del texto
	 * @param altoFuente Altura total de la fuente
	 * @param limite Posicion limite
	 * @param alineacion Tipo de alineacion de texto	  
	 * @param esPDF Si el texto se dibuja en un PDF
	 * @return
	 */
	public static int calcularAlineacionY(int posicion, int altoFuente, int limite, PropertiesUtils.TextAlign alineacion, boolean esPDF)
	{
		int nuevaPosicion=0;
		switch(alineacion)
		{
			case Left:
				
			case Right:
				
			case Center:				
				// Vertical centre plus a quarter of the font height, so the baseline sits below
				// the midpoint. Both branches are the same.
				if(esPDF) nuevaPosicion = posicion+(limite-posicion)/2+altoFuente/4;
				else nuevaPosicion = posicion+(limite-posicion)/2+altoFuente/4;
				break;				
			case LeftTop:
				
			case RightTop:
				
			case Top:
				// Text is drawn from its baseline, so top alignment moves down by the font height.
				// Outside PDF the move is four thirds of the height.
				if(esPDF) nuevaPosicion =  posicion + altoFuente;
				else nuevaPosicion =  posicion + (altoFuente*4)/3;
				break;
				
			case LeftBottom:
				
			case RightBottom:
				
			case Bottom:
				// In PDF, bottom alignment keeps posicion as it is. Elsewhere it places the text a
				// third of the font height above limite.
				if(esPDF)nuevaPosicion = posicion;
				else nuevaPosicion = limite - altoFuente/3;
				break;
		}
		return nuevaPosicion;
	}  
	
	
	//*************************************************************************************************
	//***************** Division de lineas en salto de parrafos ***************************************
	//*************************************************************************************************
	
	/**
	 * Divide la linea en cadenas según el salto de parrafo
	 * @param cadena
	 * @return
	 */
	public static ArrayList<String> separarLineasSO(String cadena)
	{	
		ArrayList<String> lineas = new ArrayList<String>();		
		// "\r\n" is split first so a Windows line break is not cut into two breaks with an empty
		// line between. After that, "//" also counts as a paragraph break.
		String[] subCadenas = cadena.split("\r\n");
		for(String subCadena : subCadenas)
		{
			if(subCadena.contains("//"))
			{
				lineas.addAll(Arrays.asList(subCadena.split("//")));				
			}
			else
			{
				if(subCadena.contains("\r"))
				{
					lineas.addAll(Arrays.asList(subCadena.split("\r")));					
				}
				else
				{
					if(subCadena.contains("\n"))
					{
						lineas.addAll(Arrays.asList(subCadena.split("\n")));						
					}
					else
					{						
						lineas.add(subCadena);
					}
				}				
			}
		}
		
		ArrayList<String> res = new ArrayList<String>();
		for (String linea : lineas) 
		{
			// Stray CR/LF left over from the nested splits are removed, and empty lines are
			// dropped, so an empty input gives an empty list.
			linea = linea.replaceAll("\n", "");
			linea = linea.replaceAll("\r", "");
			if (!linea.isEmpty())
			{
				res.add(linea);
			}
		}
		return res;
	}	
	
	//*************************************************************************************************
	//***************** Division de lineas en funcion del ancho del campo en pixeles ******************
	//*************************************************************************************************
	
	
	/**
	 * Divide la linea en cadenas según el ancho del campo
	 * @param anchoCampo
	 * @param ajuste
	 * @param datos
	 * @param contexto
	 * @return
	 */
	public static ArrayList<String> calcularLineasGC(double anchoCampo, TipoAjuste ajuste, String datos, GC contexto)
	{
		ArrayList<String> lineas = new ArrayList<String>();
	    //Si no es elastico, o se queda tal y como venia porque solo hay una linea
		if (datos.equals(""))
		{
			lineas.add(datos);
		}
		else
		{
			int anchoPPP = (int) milimetrosAPixeles(anchoCampo);
			if (contexto.stringExtent(datos).x <= anchoPPP)
			{
				lineas.add(datos);
			}
			else if (ajuste == TipoAjuste.Dividir)
			{
				String[] splitPalabras = datos.split(" ");
				String strLinea = new String("");
				for (int i = 0; i < splitPalabras.length; i++)
				{
					String palabra = splitPalabras[i];
					// Words are added while the measured line still fits in the field width in
					// pixels. A word wider than the field on its own gets a line of its own.
					if (strLinea.length() == 0 && contexto.stringExtent((strLinea + palabra)).x <= anchoPPP)
					{
						strLinea = strLinea + palabra;
					}
					else if (strLinea.length() != 0 && contexto.stringExtent((strLinea + " " + palabra)).x <= anchoPPP)
					{
						strLinea = strLinea + " " + palabra;
					}
					else
					{
						
							if (strLinea.length() != 0) lineas.add(strLinea);
							if (contexto.stringExtent(palabra).x <= anchoPPP)
							{
								strLinea = new String(palabra);
							}
							else
							{
								lineas.add(palabra);
								strLinea = new String("");
							}
					}
				}
				if (strLinea.length() != 0)
				{
					while (strLinea.length() != 0)
					{
						if (contexto.stringExtent(strLinea).x > anchoPPP)
						{
						}
						else
						{
							lineas.add(strLinea);
							strLinea = new String("");
						}										
					}
				}
			}
			else
			{
				lineas.add(datos);			
			}
		}		
		// If the first line came out empty, it is replaced by the whole text.
		if (!lineas.isEmpty() && lineas.get(0).equals("")) lineas.set(0, datos);
		return lineas; 
	}  
	
	
	
	/**
	 * Divide la linea en cadenas según el ancho del campo
	 * @param anchoCampo
	 * @param ajuste
	 * @param datos
	 * @param font
	 * @return
	 */
	public static ArrayList<String> calcularLineasG2D(double anchoCampo, TipoAjuste ajuste, String datos, Font font)
	{
		// Scratch image used only to get a Graphics2D for measuring font metrics. Nothing is drawn
		// on it.
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = image.createGraphics();
		return calcularLineasG2D(anchoCampo,  ajuste, datos, graphics2D, font);		
	}
	
	/**
	 * Divide la linea en cadenas según el ancho del campo
	 * @param anchoCampo
	 * @param ajuste
	 * @param datos
	 * @param contexto
	 * @param fuente
	 * @return
	 */
	public static ArrayList<String> calcularLineasG2D(double anchoCampo, TipoAjuste ajuste, String datos, Graphics2D contexto, Font fuente)
	{
		ArrayList<String> lineas = new ArrayList<String>();
		String delta="    ";
	    //Si no es elastico, o se queda tal y como venia porque solo hay una linea
		if (datos.equals(""))
		{
			lineas.add(datos);
		}
		else
		{
			int anchoPPP = (int) milimetrosAPixeles(anchoCampo);
			
			int anchoDatos = contexto.getFontMetrics(fuente).stringWidth(datos);
			if (anchoDatos <= anchoPPP)
			{
				lineas.add(datos);
			}
			else if (ajuste == TipoAjuste.Dividir)
			{
				String[] splitPalabras = datos.split(" ");
				String strLinea = new String("");
				for (int i = 0; i < splitPalabras.length; i++)
				{
					String palabra = splitPalabras[i];
					// The first word of a line is always accepted, so a single word wider than the
					// field makes a line longer than anchoPPP.
					if (strLinea.length() == 0)
					{
						strLinea = strLinea + palabra;
					}							
					else if (strLinea.length() != 0 && (contexto.getFontMetrics(fuente).stringWidth((strLinea + " " + palabra))) <= anchoPPP)
					{												
						strLinea = strLinea + " " + palabra;
											
					}
					else
					{
						//Anade la linea y vacia el contexto
						if (strLinea.length()>0) lineas.add(strLinea);
						strLinea = new String(palabra);
					}										
				}
				// The trailing line is kept only if it has more than whitespace.
				if (strLinea.trim().length() != 0)
				{
					if (strLinea.trim().length()>0) lineas.add(strLinea);
					strLinea = new String("");
				}
			}
			else
			{
				// Text that does not fit and is not split is returned whole, unless it is blank. A
				// blank text leaves an empty list.
				if(datos.trim().length()>0) lineas.add(datos);
			}
		}	
		
		if (!lineas.isEmpty() && lineas.get(0).equals("")) lineas.set(0, datos);
		
		return lineas; 
	}  
	
	
	
	
	/**
	 * Divide la linea en cadenas según el ancho del campo
	 * @param anchoCampo
	 * @param ajuste
	 * @param datos
	 * @param fuente
	 * @param fontSize
	 * @return
	 */
	public static ArrayList<String> calcularLineasG2DPrev(double anchoCampo, TipoAjuste ajuste, String datos, PDFont fuente, int fontSize)
	{
		ArrayList<String> lineas = new ArrayList<String>();		
		int delta = 0;
	    //Si no es elastico, o se queda tal y como venia porque solo hay una linea
		if (datos.equals(""))
		{
			lineas.add(datos);
		}
		else
		{
			try{
			int anchoPPP = (int) milimetrosAPixeles(anchoCampo)+delta;
			
			// PDFBox widths are in thousandths of the font size. 5000 units at size 10 give 50
			// points.
			int anchoDatos = Math.round((fuente.getStringWidth(datos) / 1000) * fontSize);
			if (anchoDatos <= anchoPPP)
			{
				lineas.add(datos);				
			}
			else if (ajuste == TipoAjuste.Dividir)
			{
				String[] splitPalabras = datos.split(" ");
				String strLinea = new String("");
				for (int i = 0; i < splitPalabras.length; i++)
				{
					String palabra = splitPalabras[i];
					if (strLinea.length() == 0)
					{
						strLinea = strLinea + palabra;
					}							
					else if (strLinea.length() != 0 && ((Math.round((fuente.getStringWidth((strLinea + " " + palabra)) / 1000) * fontSize)) <= anchoPPP))
					{												
						strLinea = strLinea + " " + palabra;
											
					}
					else
					{
						//Anade la linea y vacia el contexto
						lineas.add(strLinea);
						// A word that is wider than the field on its own is not started on a new
						// line. strLinea keeps the previous text.
						if ((Math.round((fuente.getStringWidth(palabra) / 1000) * fontSize)) <= anchoPPP)
						{
							strLinea = new String(palabra);
						}
					}										
				}
				if (strLinea.length() != 0)
				{
						// The last line is added only if it fits the width.
						if ((Math.round((fuente.getStringWidth(strLinea) / 1000) * fontSize)) <= anchoPPP )
						{
							lineas.add(strLinea);
							strLinea = new String("");
						}					
				}
			}
			else
			{
				lineas.add(datos);			
			}
			}
			catch (IOException ioe)
			{
				System.out.println(ioe.getMessage());
			}
		}
		
		
		if (!lineas.isEmpty() && lineas.get(0).equals("")) lineas.set(0, datos);
		
		return lineas; 
	}  
	
	/**
	 * Limita el tamano de lineas a 2.
	 * @param lineas
	 * @param anchoCampo
	 * @return
	 */
	public static ArrayList<String> limitarA2Lineas(ArrayList<String> lineas, double anchoCampo)
	{
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = image.createGraphics();
		return limitarA2Lineas(lineas, anchoCampo, graphics2D);		
	}
	
	/**
	 * Limita el tamano de lineas a 2.
	 * @param lineas
	 * @param anchoCampo
	 * @param contexto
	 * @return
	 */
	public static ArrayList<String> limitarA2Lineas(ArrayList<String> lineas, double anchoCampo, Graphics2D contexto)
	{
		ArrayList<String> result = new ArrayList<String>(lineas);
		int anchoPPP = (int) milimetrosAPixeles(anchoCampo);
		int size = result.size();
		StringBuffer sb = new StringBuffer();
		if (size == 1)
		{		
			// Pads the only line with dashes until it is wider than the field, so the last dash
			// goes just past it. A full line of dashes is then added as the second line.
			while (contexto.getFontMetrics().stringWidth(result.get(0) + sb.toString()) <= anchoPPP)
			{
				sb.append("-");
			}
			result.add(0,result.remove(0).concat(sb.toString()));
			sb = new StringBuffer();
			while (contexto.getFontMetrics().stringWidth(sb.toString()) <= anchoPPP)
			{
				sb.append("-");
			}
			result.add(sb.toString());
		}
		else if (size == 2)
		{
			// With two lines, the second is padded with dashes up to the width of the first line
			// rather than the field width.
			anchoPPP = contexto.getFontMetrics().stringWidth(result.get(0));
			while (contexto.getFontMetrics().stringWidth(result.get(1) + sb.toString()) <= anchoPPP)
			{			
				sb.append("-");
			}
			result.set(1,result.get(1).concat(sb.toString()));
		}
		else if (size > 2)
		{
			// Anything past the second line is dropped.
			while (result.size() > 2)
			{
				result.remove(2);
			}
		}		
		return result;
	}
	
	
	
	//*************************************************************************************************
	//***************** Division de lineas en funcion de la anchura del campo y el tamano de la cadena*
	//*************************************************************************************************
	
	
	
	
	
	/**
	 * Divide la linea en cadenas según el ancho del campo.
	 * Calcula a partir del largo del texto, y en funcion del tamaño del campo,
	 * sobre la base de las caracteristicas de la fuente.
	 * @param anchoCampo milimetros
	 * @param ajuste si el campo se divide en lineas
	 * @param datos Cadena a mostrar
	 * @param anchoCadenaPPP ancho de la cadena en puntos por pixel
	 * @return
	 */
	public static ArrayList<String> calcularLineas(double anchoCampo, TipoAjuste ajuste, String datos, int anchoCadenaPPP)
	{
		int maximoCaracteres = 0;
		ArrayList<String> lineas = new ArrayList<String>();
		
		//Si no es elastico, o se queda tal y como venia porque solo hay una linea
		if (datos.equals(""))
		{
			lineas.add(datos);
		}
		else
		{
			int anchoPPP = (int) milimetrosAPixeles(anchoCampo);					
			// Characters per line come from the ratio of field width to text width. Example: a
			// field of 144 px, a text of 288 px and 20 characters give 10 characters per line,
			// with a minimum of 1.
			Double razon = Double.valueOf(anchoPPP)/Double.valueOf(anchoCadenaPPP);
			maximoCaracteres = (int)(datos.length()*razon);
			
			//Si es menor que uno, se pone el minimo de uno
			if(maximoCaracteres<1) maximoCaracteres=1;
			
			if (anchoCadenaPPP <= anchoPPP)
			{
				lineas.add(datos);
			}
			else if (ajuste == TipoAjuste.Dividir)
			{										
				String[] splitPalabras = datos.split(" ");
				String strLinea = new String("");
				for (int i = 0; i < splitPalabras.length; i++)
				{
					String palabra = splitPalabras[i];
					if (strLinea.length() == 0 && (strLinea + palabra).length() <= maximoCaracteres)
					{
						strLinea = strLinea + palabra;
					}
					else if (strLinea.length() != 0 && (strLinea + " " + palabra).length() < maximoCaracteres)
					{
						strLinea = strLinea + " " + palabra;
					}
					else
					{
						//Anade la linea y vacia el contexto
						lineas.add(strLinea);
						if (palabra.length() < maximoCaracteres)
						{
							strLinea = new String(palabra);
						}
						else //Esta palabra es mas grande que la capacidad de grabar
						{
							// A word longer than the limit is cut: the first maximoCaracteres
							// characters become a line, and the rest carries on.
							lineas.add(palabra.substring(0, maximoCaracteres));
							strLinea = new String(palabra.substring(maximoCaracteres, (palabra.length())));														
						}
					}					
				}
				if (strLinea.length() != 0)
				{
					// Splits whatever is left into pieces of at most maximoCaracteres.
					while (strLinea.length() != 0)
					{
						if (strLinea.length() > maximoCaracteres)
						{
							lineas.add(strLinea.substring(0, maximoCaracteres));
							strLinea = new String(strLinea.substring(maximoCaracteres, (strLinea.length())));
						}
						else
						{
							lineas.add(strLinea);
							strLinea = new String("");
						}										
					}
				}
			}
			else
			{
				lineas.add(datos);			
			}
		}		

		return lineas; 
	}  
	
	
	/**
	 * Calcula el maximo de caracteres que caben en el ancho del campo.
	 * Calcula a partir del largo del texto, y en funcion del tamaño del campo,
	 * sobre la base de las caracteristicas de la fuente.
	 * @param anchoCampo milimetros
	 * @param datos Cadena a mostrar
	 * @param anchoCadenaPPP ancho de la cadena en puntos por pixel
	 * @return
	 */
	public static int calcularMaxCaracteres(double anchoCampo,  String datos, int anchoCadenaPPP)
	{
		int maximoCaracteres = 1;
		ArrayList<String> lineas = new ArrayList<String>();
		
		//Si no es elastico, o se queda tal y como venia porque solo hay una linea
		if (datos.equals(""))
		{
			lineas.add(datos);
		}
		else
		{
			int anchoPPP = (int) milimetrosAPixeles(anchoCampo);					
			Double razon = Double.valueOf(anchoPPP)/Double.valueOf(anchoCadenaPPP);
			maximoCaracteres = (int)(datos.length()*razon);
			
			//Si es menor que uno, se pone el minimo de uno
			if(maximoCaracteres<1) maximoCaracteres=1;			
		}
		
		return maximoCaracteres;
	}
	
	/**
	 * Limita el tamano de lineas a 2.
	 * @param lineas
	 * @param maximoCaracteres
	 * @return
	 */
	public static ArrayList<String> limitarA2Lineas(ArrayList<String> lineas, int maximoCaracteres)
	{
		ArrayList<String> result = new ArrayList<String>(lineas);
		int size = result.size();
		StringBuffer sb = new StringBuffer();
		if (size == 1)
		{		
			// Pads the line with dashes up to maximoCaracteres characters and adds a second line
			// of maximoCaracteres dashes.
			for(int i=result.get(0).length();i<maximoCaracteres;i++)
				sb.append("-");
			result.add(0,result.remove(0).concat(sb.toString()));
			sb = new StringBuffer();
			for(int i=0;i<maximoCaracteres;i++)
				sb.append("-");
			result.add(sb.toString());
		}
		else if (size == 2)
		{
			// The second line is padded to the length of the first.
			maximoCaracteres = result.get(0).length();
			for(int i=result.get(1).length();i<maximoCaracteres;i++)
				sb.append("-");
			result.set(1,result.get(1).concat(sb.toString()));
		}
		else if (size > 2)
		{
			while (result.size() > 2)
			{
				result.remove(2);
			}
		}		
		return result;
	}
	
	//*************************************************************************************************
	//***************** Funciones auxiliares **********************************************************
	//*************************************************************************************************
	
	
	
	
	/**
	 * Ajusta la cadena a un ancho dado, recortando caracteres por el final.
	 * @param cadena
	 * @param ancho
	 * @param fuente
	 * @param fontSize
	 * @return
	 */
	public static String ajustarCadenaPDF(String cadena, int ancho, PDFont fuente, int fontSize)
	{		
		String aux, resultado=cadena;		
		
		try{
			aux = cadena;
			while (Math.round((fuente.getStringWidth(aux) / 1000) * fontSize)  > ancho) aux = aux.substring(0, aux.length()-1);
			resultado = aux;
		}catch(Exception e){}
		
		return resultado;
	}
	
	
	/**
	 * Devuelve la cadena sin modificar.
	 * @param cadena
	 * @param ancho
	 * @param fuente
	 * @param fontSize
	 * @return
	 */
	public static String ajustarPalabrasPDF(String cadena, int ancho, PDFont fuente, int fontSize)
	{	
		return cadena;
	}
	
	
	/**
	 * Ajusta la cadena a un ancho dado, recortando caracteres por el final.
	 * @param cadena
	 * @param ancho
	 * @param g
	 * @return
	 */
	public static String ajustarCadenaGDI(String cadena, int ancho, Graphics2D g)
	{		
		String aux, resultado=cadena;		
		
		try{
			aux = cadena;
			while (g.getFontMetrics().stringWidth(aux) > ancho) aux = aux.substring(0, aux.length()-1);
			resultado = aux;
		}catch(Exception e){}
		
		return resultado;
	}
	
	
	/**
	 * Ajusta palabras de la cadena a un ancho dado. Es necesario añadir el contexto donde se
	 * va a mostrar la cadena. 
	 * @param cadena
	 * @param ancho
	 * @param g
	 * @return
	 */
	public static String ajustarPalabrasGDI(String cadena, int ancho, Graphics2D g)
	{	
		String[] cadenasplit = cadena.split(" ");
		StringBuffer sb = new StringBuffer();
		
		try{
			// Each next word is added while the current text still fits, so the last word added
			// may overflow ancho.
			if (cadenasplit.length >= 1) sb.append(cadenasplit[0]);
			for (int i=1;i<cadenasplit.length;i++)
				if (g.getFontMetrics().stringWidth(sb.toString()) <= ancho)
					 sb.append(" " + cadenasplit[i]);
				else break;			
		}catch(Exception e){}
		
		return sb.toString();
	}


	
	/**
	 * Ajusta la cadena a un ancho dado, recortando caracteres por el final.
	 * @param cadena
	 * @param ancho
	 * @param g
	 * @return
	 */
	public static String ajustarCadenaGDI(String cadena, int ancho, GC g)
	{		
		String aux, resultado=cadena;		
		
		try{
			aux = cadena;
			while (g.stringExtent(aux).x > ancho) aux = aux.substring(0, aux.length()-1);
			resultado = aux;
		}catch(Exception e){}
		
		return resultado;
	}
	
	
	/**
	 * Obtiene las medidas de la hoja en funcion del tipo de formato
	 * @param tipoFormato
	 * @param vertical
	 * @return
	 */
	public static Dimension getDimensionesHoja(TipoFormato tipoFormato, boolean vertical)
	{
		float[] dimensiones = null;
		switch(tipoFormato)
		{
			case A4:
				// getSize(1000) returns micrometres (MediaSize.MM), so A4 gives 210000 x 297000.
				dimensiones = MediaSize.ISO.A4.getSize(1000);
				break;
				
			case B5:
				dimensiones = MediaSize.JIS.B5.getSize(1000);
				break;
			case CARTA:
				dimensiones = MediaSize.NA.LETTER.getSize(1000);
				break;
			case OFICIO:
				dimensiones = MediaSize.NA.LEGAL.getSize(1000);
				break;
			case A3:
				dimensiones = MediaSize.ISO.A3.getSize(1000);
				break;
			case A5:
				dimensiones = MediaSize.ISO.A5.getSize(1000);
				break;
			case PERSONALIZADO_MM:
				// Custom formats give 0 x 0. A format not listed leaves dimensiones null, and the
				// code below then throws NullPointerException.
				dimensiones = new float[2];
				dimensiones[0] = 0;
				dimensiones[1] = 0;
				break;
			case PERSONALIZADO_PULGADAS:
				dimensiones = new float[2];
				dimensiones[0] = 0;
				dimensiones[1] = 0;
				break;	
			default:				
				break;
		}
		
		
		if(vertical)
		{
			// In portrait the short side is the width. In landscape the values are swapped.
			return new Dimension((int)dimensiones[0], (int)dimensiones[1]);
		}
		else
		{
			return new Dimension((int)dimensiones[1], (int)dimensiones[0]);
		}
	}
	
	//******************************************************************
	//*********************** General **********************************
	//******************************************************************
	public static boolean isCampoFijo(ElementoDocumento elemento)
	{
		boolean esCampoFijo = false;
		if(elemento instanceof CampoTexto ||
		   elemento instanceof CampoImagen ||
		   elemento instanceof CampoCodigoBarras ||
		   elemento instanceof CampoCuadro ||
		   elemento instanceof CampoLinea)
		{
			esCampoFijo = true;
		}
		return esCampoFijo;
	}
	
	public static boolean isCampoGenerado(String nombre)
	{
		boolean esCampoServidor = false;
		// Placeholders filled in when the document is generated: print date, total pages and page
		// number.
		if(nombre != null && (nombre.equals("@{fechaImpresion}") || 
							  nombre.equals("@{totPag}") || 
							  nombre.equals("@{nPag}")))
		{
			esCampoServidor = true;
		}
		return esCampoServidor;
	}
	
	public static boolean isCampoFecha(CampoDeInforme campo)
	{
		boolean esCampoFecha = false;
		
		if(campo instanceof CampoDatoDeInforme)
		{
			CampoDatoDeInforme campoDato = (CampoDatoDeInforme)campo;
			switch(campoDato.getTipoCampo())
			{
				case DatoFecha:
					esCampoFecha = true;
					break;
					
				default:
					break;
			}
		}
		
		return esCampoFecha;
	}
	public static boolean isCampoNumerico(CampoDeInforme campo)
	{
		boolean esCampoNumerico = false;
		
		if(campo instanceof CampoDatoDeInforme)
		{
			CampoDatoDeInforme campoDato = (CampoDatoDeInforme)campo;
			switch(campoDato.getTipoCampo())
			{
				case DatoDouble:
					esCampoNumerico = true;
					break;
					
				default:
					break;
			}
		}
		
		return esCampoNumerico;
	}
	
	public static boolean isCampoFecha(Campo campo)
	{
		boolean esCampoFecha = false;		
		if(campo instanceof CampoDatoFecha) esCampoFecha = true;				
		return esCampoFecha;
	}
	public static boolean isCampoNumerico(Campo campo)
	{
		boolean esCampoNumerico = false;
		
		if(campo instanceof CampoDato)
		{
			if(campo instanceof CampoDatoDouble) esCampoNumerico = true;
		}
		else if(campo instanceof CampoCalculado || campo instanceof CampoFormula)
		{
			esCampoNumerico = true;
		}
		
		
		return esCampoNumerico;
	}
	
	
	//******************************************************************
	//***************** Aplicar formateado a fechas y numeros **********
	//******************************************************************
	/**
	 * Aplica un formato de fecha a una cadena. Si la fecha no tiene el formato
	 * adecuado (YYYY-mm-dd) se devuelve sin modificar.
	 * @param fecha
	 * @param mascara
	 * @return
	 */
	public static String aplicarMascaraFecha(String fecha, String mascara)
	{		
		//Inicialmente se comprueba que el campo tiene el formato adecuado.
		//En caso afirmativo se continua adelante, en caso contrario, salida directa
		if (fecha.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
		{				
			try
			{
				//Se separan anio, mes y dia
				String[] datos = fecha.split("-");			
				
				// obtenerDate takes day, month and year in that order, the reverse of the split
				// result.
				Date date = obtenerDate(datos[2], datos[1], datos[0]);
				// In SimpleDateFormat, 'Y' is the week-based year, so it is changed to 'y', the
				// calendar year.
				SimpleDateFormat formateadorFechas = new SimpleDateFormat(mascara.replace("Y", "y"), new Locale("ES"));				
				return formateadorFechas.format(date); 			
			}
			catch(Exception e)
			{
				ConectorInformes.sendLog(e, "No se ha podido formatear la fecha " + fecha + " con el patron " + mascara);
				ConectorInformes.sendLog(e, e.getMessage());
				return fecha;
			}
		}
		else
		{
			return fecha;
		}
	}
	
	public static String formatearFecha(String fecha, String mascara)
	{
		// Masks containing '<' or '>' are handled by FuncionesFechas. All others go to
		// SimpleDateFormat.
		if(!mascara.contains("<") && !mascara.contains(">"))
		{
			return aplicarMascaraFecha(fecha, mascara);
		}
		else
		{
			return FuncionesFechas.formatearFecha(mascara, fecha, "es");
		}
	}
	
	/**
	 * Aplica un formato a un numero. Para este numero previamente se convierte en formato anglosajon.
	 * Luego, si el resultado es 0, en caso de utilizar la mascara que oculta los ceros, se devuelve la cadena
	 * vacia.
	 * @param numero Numero a formatear
	 * @param mascara Mascara a aplicar
	 * @return
	 */
	public static String aplicarMascaraNumerica(String numero, String mascara)
	{
		try
		{	
			if(numero == null || numero.equals("") || numero.matches("(\\s)*"))
			{
				return numero;
			}
			else 
			{
				
				// A dot with no comma is read as the decimal point and changed to a comma. If a
				// dot is still present, the input had both separators and is returned unchanged.
				if(numero.contains(".") && !numero.contains(","))
				{
					numero = numero.replace(".", ",");
				}
				if (numero.contains("."))
				{
					ConectorInformes.sendLog("No se puede transformar el numero " + numero + " con el patron " + mascara);
					return numero;
				}
				else
				{
					// The pattern is replaced by the mask, but the decimal and grouping symbols
					// come from the default locale.
					NumberFormat nf = NumberFormat.getCurrencyInstance();
					DecimalFormat df = (DecimalFormat) nf;			
							
					df.applyPattern(mascara);		
					
					BigDecimal bdNumero = null;
					try
					{
						// BigDecimal needs a dot. "1234,5" becomes 1234.5, and "1,234" becomes
						// 1.234, not a thousand.
						String strAuxNum = numero.replaceAll(",", ".");
						bdNumero = new BigDecimal(strAuxNum);
					}
					catch (Exception e)
					{
						ConectorInformes.sendLog("No se generar float para transformar el numero " + numero + " con el patron " + mascara);
					}
					// If parsing failed, bdNumero is null, format throws, and the outer catch
					// returns the input.
					String valorFormateado = df.format(bdNumero);
				
					// A zero is shown as empty only with exactly this mask.
					if(valorFormateado.equals("0") && mascara.equals(MASCARA_IGNORA_CERO))
					{
						return "";
					}
					
				
					return valorFormateado;
				}
				
			}
					
		} catch (Exception e)
		{
			ConectorInformes.sendLog("No se puede transformar el numero " + numero + " con el patron " + mascara);
			return numero;
		}
	}
	
	
	/**
	 * Obtiene la fecha acotando los tamaños de los parametros, es decir, en caso de que reciba un año de dos digitos,
	 * retornara uno con cuatro. En otro caso usa el año sin mas. Si el dia es nulo se devuelve null.
	 * @param dia
	 * @param mes
	 * @param anio
	 * @return
	 */
	private static Date obtenerDate(String dia, String mes, String anio)
	{
		// The calendar starts from the current moment, so the current time of day stays in the
		// result.
		GregorianCalendar gc = new GregorianCalendar();	
		
		// A null day gives null, and aplicarMascaraFecha then fails while formatting and returns
		// the date unchanged.
		if(dia == null) return null;
		else if(dia != null) gc.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(dia));
		
		if(mes != null) gc.set(GregorianCalendar.MONTH, Integer.parseInt(mes) -1);
					
		if(anio != null)
		{
			if (anio.length() == 2)
			{
				//El punto de corte relativo al año es de 50
				int numAnio = Integer.parseInt(anio);
				// Two-digit years pivot at 50: "49" gives 2049, and "50" gives 1950.
				if (numAnio < 50)
				{
					numAnio = 2000 + numAnio;
				}
				else
				{
					numAnio = 1900 + numAnio;
				}
				gc.set(GregorianCalendar.YEAR, numAnio);
			}
			else
			{
				int iAnio = Integer.parseInt(anio);
				gc.set(GregorianCalendar.YEAR, iAnio);
			}
		}
		
		return gc.getTime();		
	}
		
	
	
	//******************************************************************************
	//***************** Gestion de fuentes de texto MULTI FUENTE *******************
	//******************************************************************************	
	
	public static Par<ArrayList<Font>, ArrayList<String>> generarTextoMultifuente(Font[] fuentes, 
													 			   				  String texto, 
													 			   				  String separador)
	{
		ArrayList<Font> listaFuentes = new ArrayList<Font>();
		ArrayList<String> tramos = new ArrayList<String>();
		Par<ArrayList<Font>, ArrayList<String>> tramosDeFuentes = new Par<ArrayList<Font>, ArrayList<String>>(listaFuentes,
																											  tramos);
		
		int numeroFuentes = 0;
		String[] preTramos;
		
		//Se introducen las fuentes en el array
		for(Font fuente : fuentes)
		{
			if(fuente != null)
			{
				numeroFuentes++;
				listaFuentes.add(fuente);
			}					
		}		
		
		//Se filtra el texto
		preTramos = texto.split(separador);		
		// split drops the separator, so it is put back on every piece but the last. That way the
		// pieces joined together still give the original text.
		for(int i = 0; i < preTramos.length - 1; i++)
		{
			preTramos[i] += separador;
		}
		
		// Invariant of the result: tramos has one entry per non-null font, in the same order as
		// listaFuentes.
		if(numeroFuentes == preTramos.length)//Todo va bien
		{
			for(String tramo : preTramos)
			{
				tramos.add(tramo);
			}
		}
		else if(numeroFuentes > preTramos.length)//Hay mas fuentes que la separacion en tramos
		{
			int i;
			for(i = 0; i < preTramos.length; i++)
			{
				tramos.add(preTramos[i]);
			}
			// With more fonts than pieces, the extra fonts get empty strings, so both lists end up
			// the same length.
			for(i = preTramos.length; i < numeroFuentes; i++)
			{
				tramos.add("");
			}
		}
		else if(numeroFuentes < preTramos.length)//Hay menos fuentes que la separacion en tramos. Hay que concatenar
		{
			int i;
			// With fewer fonts than pieces, each font but the last takes one piece and the last
			// font takes the rest joined. For example, 2 fonts and pieces p0..p3 give [p0,
			// p1+p2+p3].
			for(i = 0; i < numeroFuentes - 1; i++)
			{
				tramos.add(preTramos[i]);
			}
			String ultimoTramo = "";
			for(i = (numeroFuentes - 1); i < preTramos.length; i++)
			{
				ultimoTramo += preTramos[i];
			}
			tramos.add(ultimoTramo);			
		}
		
		return tramosDeFuentes;
	}
	
	public static Par<ArrayList<Font>, ArrayList<String>> generarTextoMultifuente(Font[] fuentes, 
					   				  											  String texto, 
					   				  											  char separadorMillar, 
					   				  											  char separadorDecimal)
	{
		ArrayList<Font> listaFuentes = new ArrayList<Font>();
		ArrayList<String> tramos = new ArrayList<String>();
		Par<ArrayList<Font>, ArrayList<String>> tramosDeFuentes = new Par<ArrayList<Font>, ArrayList<String>>(listaFuentes,
																											  tramos);
		
		int numeroFuentes = 0;
		String[] preTramos;
		
		//Se introducen las fuentes en el array
		for(Font fuente : fuentes)
		{
			if(fuente != null)
			{
				numeroFuentes++;
				listaFuentes.add(fuente);
			}					
		}		
		
		//Sino tiene decimales se les aniaden
		if(!texto.contains(",")) texto += ",00";
		
		texto = texto.replace(',', separadorDecimal);
		// String.split takes a regular expression, so a '.' separator has to be escaped or it
		// would match every character.
		String sepD = separadorDecimal != '.'?String.valueOf(separadorDecimal):"\\" + separadorDecimal;
		//Se filtra el texto
		preTramos = texto.split(sepD);		
		
		String cumul = String.valueOf(separadorDecimal);
		// Groups the integer part in threes from the right and builds the suffix in cumul. With
		// '.' as the thousands separator and ',' as the decimal separator, "1234567" gives cumul
		// ".234.567," and leaves "1", so the first piece becomes "1.234.567,". The decimals stay
		// as the second piece.
		while(preTramos[0].length() > (preTramos[0].startsWith("-") ? 4 : 3))
		{
			cumul = separadorMillar + preTramos[0].substring(preTramos[0].length() - 3, preTramos[0].length()) + cumul;
			preTramos[0] = preTramos[0].substring(0, preTramos[0].length() - 3);
		}
		preTramos[0] += cumul;
		
		if(numeroFuentes == preTramos.length)//Todo va bien
		{
			for(String tramo : preTramos)
			{
				tramos.add(tramo);
			}
		}
		else if(numeroFuentes > preTramos.length)//Hay mas fuentes que la separacion en tramos
		{
			int i;
			for(i = 0; i < preTramos.length; i++)
			{
				tramos.add(preTramos[i]);
			}
			for(i = preTramos.length; i < numeroFuentes; i++)
			{
				tramos.add("");
			}
		}
		else if(numeroFuentes < preTramos.length)//Hay menos fuentes que la separacion en tramos. Hay que concatenar
		{
			int i;
			for(i = 0; i < numeroFuentes - 1; i++)
			{
				tramos.add(preTramos[i]);
			}
			String ultimoTramo = "";
			for(i = (numeroFuentes - 1); i < preTramos.length; i++)
			{
				ultimoTramo += preTramos[i];
			}
			tramos.add(ultimoTramo);			
		}
		
		return tramosDeFuentes;
	}
	
	public static Par<ArrayList<Font>, ArrayList<String>> generarTextoMultifuente(Font[] fuentes, 
																			 	  String texto, 
																			 	  char separadorMillar, 
																			 	  char separadorDecimal, 
																			 	  int decimales)
	{
		ArrayList<Font> listaFuentes = new ArrayList<Font>();
		ArrayList<String> tramos = new ArrayList<String>();
		Par<ArrayList<Font>, ArrayList<String>> tramosDeFuentes = new Par<ArrayList<Font>, ArrayList<String>>(listaFuentes,
																											  tramos);
		
		int numeroFuentes = 0;
		String[] preTramos;
		
		//Se introducen las fuentes en el array
		for(Font fuente : fuentes)
		{
			if(fuente != null)
			{
				numeroFuentes++;
				listaFuentes.add(fuente);
			}					
		}		
		
		//Sino tiene decimales se les aniaden
		if(!texto.contains(",")) texto += ",00";
				
		texto = texto.replace(',', separadorDecimal);
		String sepD = separadorDecimal != '.'?String.valueOf(separadorDecimal):"\\" + separadorDecimal;
		//Se filtra el texto
		preTramos = texto.split(sepD);
		
		// Index 1 is the decimal part, which the ",00" appended above supplies for integer input.
		String tmp = preTramos[1];
		// Extra decimals are cut off, not rounded: "12,345" with 2 decimals gives "34". Too few
		// decimals are padded with '0', so "5" becomes "50".
		if(tmp.length() > decimales)
		{
			preTramos[1] = "";
			for(int i = 0; i < decimales; i++)
			{
				preTramos[1] += tmp.charAt(i);
			}
		}
		else if(tmp.length() < decimales)
		{
			int dif = decimales - tmp.length();
			for(int i = 0; i < dif; i++)
			{
				preTramos[1] += "0";
			}
		}		
		
		String cumul = String.valueOf(separadorDecimal);
		while(preTramos[0].length() > (preTramos[0].startsWith("-") ? 4 : 3))
		{
			cumul = separadorMillar + preTramos[0].substring(preTramos[0].length() - 3, preTramos[0].length()) + cumul;
			preTramos[0] = preTramos[0].substring(0, preTramos[0].length() - 3);
		}
		preTramos[0] += cumul;
		
		if(numeroFuentes == preTramos.length)//Todo va bien
		{
			for(String tramo : preTramos)
			{
				tramos.add(tramo);
			}
		}
		else if(numeroFuentes > preTramos.length)//Hay mas fuentes que la separacion en tramos
		{
			int i;
			for(i = 0; i < preTramos.length; i++)
			{
				tramos.add(preTramos[i]);
			}
			for(i = preTramos.length; i < numeroFuentes; i++)
			{
				tramos.add("");
			}
		}
		else if(numeroFuentes < preTramos.length)//Hay menos fuentes que la separacion en tramos. Hay que concatenar
		{
			int i;
			for(i = 0; i < numeroFuentes - 1; i++)
			{
				tramos.add(preTramos[i]);
			}
			String ultimoTramo = "";
			for(i = (numeroFuentes - 1); i < preTramos.length; i++)
			{
				ultimoTramo += preTramos[i];
			}
			tramos.add(ultimoTramo);			
		}
		
		return tramosDeFuentes;
	}
	
	
	//***********************************************************************************
	//********************************* Colores *****************************************
	//***********************************************************************************	
	
	public static Color colorAWT(org.eclipse.swt.graphics.Color color)
	{
		// Only RGB is copied, so any alpha is lost.
		return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
	}
	
	public static org.eclipse.swt.graphics.Color colorSWT(Device device, Color color)
	{
		// The new SWT Color belongs to the caller, who must dispose it.
		return new org.eclipse.swt.graphics.Color(device, color.getRed(), color.getGreen(), color.getBlue());
	}	
	
	//***********************************************************************************
	//********************************* Chart *******************************************
	//***********************************************************************************		
	/**
	 * Guarda el gráfico JFreeChart en un fichero JPEG con un ancho width y un alto height.
	 * @param grafica Grafico a guardar
	 * @param ruta ruta del fichero
	 * @param width ancho del fichero
	 * @param height alto del fichero
	 */
	private static boolean guardarGraficoEnFichero(JFreeChart grafica, String ruta, int width, int height)
	{
		try 
		{
			// Writes the file at ruta, replacing any existing file. An IOException is logged and
			// reported as false.
			ChartUtilities.saveChartAsJPEG(new File(ruta), grafica, width, height);
			return true;
		}
		catch (IOException e)
		{
			ConectorInformes.sendLog("Error al guardar la grafica en fichero: " + e.getMessage());
			return false;
		}
	}
	
	private static DefaultCategoryDataset generarCategoryDataset(ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos)
	{
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		int columnas = datos.size();
		// The row count comes from the first series, so every series must have at least that many
		// entries. Empty datos throws here, and the calling generator catches it.
		int filas = datos.get(0).getSegundo().size();
		
		for(int i = 0; i < columnas; i++)
		{
			String nombreColumna = datos.get(i).getPrimero();
			
			for(int j = 0; j < filas; j++)
			{
				double valor = datos.get(i).getSegundo().get(j).getSegundo();
				String nombreFila = datos.get(i).getSegundo().get(j).getPrimero();
				
				// Each series name becomes a column (category), and each inner label becomes a row
				// (series key).
				dataset.setValue(valor, nombreFila, nombreColumna);
			}
		}
		// null means there is nothing to draw, and callers then report false without writing a
		// file.
		return dataset.getColumnCount() > 0?dataset:null;
	}
	
	private static PieDataset generarPieDataset(ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos)
	{
		DefaultPieDataset dataset = new DefaultPieDataset();
		
		// A single series gives one slice per entry. With several series, each series gives one
		// slice from its first value.
		if(datos.size() == 1)//Agrupamos por categorias
		{
			for(Par<String, Double> dato : datos.get(0).getSegundo())
			{
				dataset.setValue(dato.getPrimero(), dato.getSegundo());
			}
		}
		else//Agrupamos por categorias y combinaciones
		{
			for(Par<String, ArrayList<Par<String, Double>>> dato : datos)
			{
				dataset.setValue(dato.getPrimero(), dato.getSegundo().get(0).getSegundo());
			}
		}
		return dataset.getItemCount() > 0?dataset:null;
	}
	
	//Graficas de barras
	private static boolean generarGraficaBarras(ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos,
			   								  	String ruta,
			   								  	ConfiguracionGrafica configuracion)
	{
		boolean correcto = false;
		try
		{
			JFreeChart grafico;
			DefaultCategoryDataset dataset = generarCategoryDataset(datos);
			if(dataset != null)
			{
				if(configuracion.isVisualizacion3D())
				{
					grafico = ChartFactory.createBarChart3D(configuracion.getTituloGrafica(),
											    			configuracion.getTituloCategorias(),
											    			configuracion.getTituloValores(),
											    			dataset,
											    			PlotOrientation.VERTICAL,
											    			configuracion.isMostrarLeyenda(),
											    			false,
											    			false);
					// All charts are written as 600 x 300 JPEG files.
					correcto = guardarGraficoEnFichero(grafico, ruta, ConstantesInformes.ANCHO_GRAFICA, ConstantesInformes.ALTO_GRAFICA);
				}
				else
				{
					grafico = ChartFactory.createBarChart(configuracion.getTituloGrafica(),
							    						  configuracion.getTituloCategorias(),
							    						  configuracion.getTituloValores(),
							    						  dataset,
							    						  PlotOrientation.VERTICAL,
							    						  configuracion.isMostrarLeyenda(),
							    						  false,
							    						  false);
					correcto = guardarGraficoEnFichero(grafico, ruta, ConstantesInformes.ANCHO_GRAFICA, ConstantesInformes.ALTO_GRAFICA);
				}				
			}
		}
		catch(Exception e)
		{
			ConectorInformes.sendLog("Excepcion al generar la grafica de barras: " + e.getMessage());
		}
		
		return correcto;		
	}
	
	private static boolean generarGraficaBarrasApiladas(ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos,
			   			  								String ruta, 
			   			  								ConfiguracionGrafica configuracion)
	{
		boolean correcto = false;
		try
		{
			JFreeChart grafico;
			DefaultCategoryDataset dataset = generarCategoryDataset(datos);
			if(dataset != null)
			{
				if(configuracion.isVisualizacion3D())
				{
					grafico = ChartFactory.createStackedBarChart3D(configuracion.getTituloGrafica(),
											    				   configuracion.getTituloCategorias(),
											    				   configuracion.getTituloValores(),
											    				   dataset,
											    				   PlotOrientation.VERTICAL,
											    				   configuracion.isMostrarLeyenda(),
											    				   false,
											    				   false);
					correcto = guardarGraficoEnFichero(grafico, ruta, ConstantesInformes.ANCHO_GRAFICA, ConstantesInformes.ALTO_GRAFICA);
				}
				else
				{
					grafico = ChartFactory.createStackedBarChart(configuracion.getTituloGrafica(),
						    									 configuracion.getTituloCategorias(),
						    									 configuracion.getTituloValores(),
						    									 dataset,
						    									 PlotOrientation.VERTICAL,
						    									 configuracion.isMostrarLeyenda(),
						    									 false,
						    									 false);
					correcto = guardarGraficoEnFichero(grafico, ruta, ConstantesInformes.ANCHO_GRAFICA, ConstantesInformes.ALTO_GRAFICA);
				}
			}
		}
		catch(Exception e)
		{
			ConectorInformes.sendLog("Excepcion al generar la grafica de barras apiladas: " + e.getMessage());
		}
		
		return correcto;	
	}
	
	//Grafica de tartas	
	private static boolean generarGraficaTarta(ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos, 
			   								   String ruta, 
			   								   ConfiguracionGrafica configuracion)
	{
		boolean correcto = false;
		try
		{
			JFreeChart grafico;
			PieDataset dataset = generarPieDataset(datos);
			if(dataset != null)
			{
				if(configuracion.isVisualizacion3D())
				{
					grafico = ChartFactory.createPieChart3D(configuracion.getTituloGrafica(), 
										 		            dataset, 
										 		            configuracion.isMostrarLeyenda(), 
										 		            false, 
										 		            false);
					correcto = guardarGraficoEnFichero(grafico, ruta, ConstantesInformes.ANCHO_GRAFICA, ConstantesInformes.ALTO_GRAFICA);
				}
				else
				{
					grafico = ChartFactory.createPieChart(configuracion.getTituloGrafica(), 
							                              dataset, 
							                              configuracion.isMostrarLeyenda(), 
							                              false, 
							                              false);
					correcto = guardarGraficoEnFichero(grafico, ruta, ConstantesInformes.ANCHO_GRAFICA, ConstantesInformes.ALTO_GRAFICA);
				}
			}
		}
		catch(Exception e)
		{
			ConectorInformes.sendLog("Excepcion al generar la grafica de tarta: " + e.getMessage());
		}
		
		return correcto;
	}
	
	//Grafica de lineas
	private static boolean generarGraficaLineas(ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos, 
									            String ruta, 
									            ConfiguracionGrafica configuracion)
	{
		boolean correcto = false;
		try
		{
			JFreeChart grafico;
			CategoryDataset dataset = generarCategoryDataset(datos);
			if(dataset != null)
			{
				if(configuracion.isVisualizacion3D())
				{
					grafico = ChartFactory.createLineChart3D(configuracion.getTituloGrafica(),
											                 configuracion.getTituloCategorias(),
											                 configuracion.getTituloValores(),
											                 dataset,
											                 PlotOrientation.VERTICAL,
											                 configuracion.isMostrarLeyenda(),
											                 false,
											                 false);
					correcto = guardarGraficoEnFichero(grafico, ruta, ConstantesInformes.ANCHO_GRAFICA, ConstantesInformes.ALTO_GRAFICA);
				}
				else
				{
					grafico = ChartFactory.createLineChart(configuracion.getTituloGrafica(),
							                               configuracion.getTituloCategorias(),
							                               configuracion.getTituloValores(),
							                               dataset,
							                               PlotOrientation.VERTICAL,
							                               configuracion.isMostrarLeyenda(),
							                               false,
							                               false);
					correcto = guardarGraficoEnFichero(grafico, ruta, ConstantesInformes.ANCHO_GRAFICA, ConstantesInformes.ALTO_GRAFICA);
				}
			}
		}
		catch(Exception e)
		{
			ConectorInformes.sendLog("Excepcion al generar la grafica de lineas: " + e.getMessage());
		}
		
		return correcto;
	}
	
	//Funcion principal
	public static boolean generarGrafica(TipoGrafica tipo, 
			   							 ArrayList<Par<String, ArrayList<Par<String, Double>>>> datos, 
			   							 String ruta, 
			   							 ConfiguracionGrafica configuracion)
	{
		boolean procesoCorrecto = false;
		
		switch(tipo)
		{
			case BARRAS:
				procesoCorrecto = generarGraficaBarras(datos, ruta, configuracion);
				break;
				
			case BARRAS_APILADAS:
				procesoCorrecto = generarGraficaBarrasApiladas(datos, ruta, configuracion);
				break;
				
			case LINEAS:
				procesoCorrecto = generarGraficaLineas(datos, ruta, configuracion);
				break;
				
			case TARTAS:
				procesoCorrecto = generarGraficaTarta(datos, ruta, configuracion);
				break;
						
			// A chart type not listed here writes nothing and returns false.
			default:				
				break;
		}
		
		return procesoCorrecto;
	}
}
