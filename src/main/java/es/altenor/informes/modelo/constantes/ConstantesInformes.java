/*
 * Shared report constants: the default font for the SWT editor and the Helvetica family for PDFBox
 * output, property file and report names, sample barcode contents, output handling mode names,
 * default format masks, chart size, and the euro sign with its PDF drawing command. Every member
 * is static; only TAHOMA is not final.
 */
package es.altenor.informes.modelo.constantes;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;

public class ConstantesInformes {

	// Tamaño de fuente por defecto
	public static final int DEFAULT_FONT_SIZE = 9; 
	
	// Interlineado por defecto
	public static final int INTERLINEADO = 5;
	
	// Fuente por defecto
	public static final FontData FUENTE_POR_DEFECTO = new FontData("Tahoma", DEFAULT_FONT_SIZE, SWT.NORMAL);

	public static final String NOMBRE_FUENTE_DEFECTO = "Tahoma";
	public static final String NOMBRE_FUENTE_DEFECTO_MAC = "Helvetica";

    /**
     * PDF output uses the standard Type 1 Helvetica family, which PDFBox provides without loading
     * a font file.
     */
    public static final PDFont DEFAULT_PDF_FONT = PDType1Font.HELVETICA;
    public static final PDFont DEFAULT_PDF_FONT_BOLD = PDType1Font.HELVETICA_BOLD;
    public static final PDFont DEFAULT_PDF_FONT_OBLIQUE = PDType1Font.HELVETICA_OBLIQUE;
    
    /**
     * The Tahoma name is mapped to Helvetica for PDF; TAHOMA is a mutable static that starts out
     * null.
     */
    public static final PDFont TAHOMA_PDF_FONT = PDType1Font.HELVETICA;
    public static PDFont TAHOMA = null;

	public static final String FICHERO_PROPIEDADES = "informes.properties";
	public static final String NOMBRE_INFORME = "informe";

    public static final String CODIGO_DE_BARRAS_BASE_DEFAULT = "19712345";
    public static final String CODIGO_DE_BARRAS_BASE_128 = "(02)01231231231232(17)200402(10)190120";

	/**
	 * Tipos de tratamiento do informe soportados pola aplicación
	 */
	public static final String  PREVISUALIZAR="Previsualizar";
	public static final String  HOJA_CALCULO="HojaCalculo";
	public static final String	DOCUMENTO_DOC="DocumentoDOC";
	public static final String 	NO_IMPRIMIR = "NoImprimir";
	
	/**
	 * Masks follow DecimalFormat and SimpleDateFormat patterns: with ',' grouping and '.' decimal
	 * symbols, 1234.5 formats as 1,234.50, and a date mask of dd/MM/yy gives a two-digit year.
	 */
	public static final String MASCARA_NUMERICA_POR_DEFECTO = "#,##0.00";
	public static final String MASCARA_FECHA_POR_DEFECTO    = "dd/MM/yy";
	public static final String MASCARA_STRING_POR_DEFECTO   = "";
	public static final String ANGULO_POR_DEFECTO = "0";
	
	public static final String SEPARADOR_MASCARA_FECHA   = "-";
	/**
	 * Regular expression for four digits, a dash, two digits, a dash and two digits, using the
	 * same dash as SEPARADOR_MASCARA_FECHA.
	 */
	public static final String PATROM_MASCARA_FECHA   = "[0-9]{4}-[0-9]{2}-[0-9]{2}";
	
	public static final int ANCHO_GRAFICA = 600;
	public static final int ALTO_GRAFICA = 300;
	
	//El símbolo de euro
	public static final String EURO = "\u20ac";
	//El comando PDF para pintar el euro.
	public static final String EURO_COMANDO = "(x) Tj ";

}
