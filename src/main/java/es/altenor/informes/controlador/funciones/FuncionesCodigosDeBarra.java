/*
 * Turns field values into GS1 barcode text and writes barcode images as PNG files. A static table
 * of GS1 application identifiers drives the work. formatearCodigoDeBarras expands a mask of ${...}
 * placeholders into "(AI)value" text, checking each value with formatearGS1. reordenarCampos puts
 * fixed-length fields ahead of variable ones and inserts FNC1 separators. generarCodigoBarras
 * strips the parentheses and draws the image with a ZXing writer. For the two GS1 types it uses
 * barcode4j's EAN128Bean instead, but only when comprobarParametrosConexion finds STR_WEIDER in
 * the configuration XML. That XML file is read again on every call to generarCodigoBarras.
 */
package es.altenor.informes.controlador.funciones;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.ConfiguracionGS1;
import es.altenor.informes.modelo.campos.CampoCodigoBarras;
import es.altenor.informes.modelo.enums.TipoCodigoBarras;
import es.altenor.informes.modelo.enums.TipoGS1;
import es.altenor.informes.modelo.enums.TipoLongGS1;
import es.altenor.widgets.resources.ResourceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.graphics.Font;
import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.code128.EAN128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every member is static, so the only state is the shared tiposGS1 table, which the static block
 * fills once when the class loads.
 */
public class FuncionesCodigosDeBarra {
	/**
	 * These codes are the ones accepted by esFormatoBarcode and getTraduccionTipoCodigo, and input
	 * must match them exactly. postnet and royal-mail-cbd have no TipoCodigoBarras of their own
	 * and map to EAN128_GS1.
	 */
	public static final String STR_POSTNET = "postnet";
	public static final String STR_ROYAL_MAIL_CBD = "royal-mail-cbd";
	public static final String STR_UPC_A = "upc-a";
	public static final String STR_UPC_E = "upc-e";
	public static final String STR_EAN_8 = "ean-8";
	public static final String STR_EAN_13 = "ean-13";
	
	public static final String STR_CODE39 = "code39";	
	public static final String STR_CODE128 = "code128";	
	public static final String STR_EAN128 = "ean128";
	public static final String STR_INTL2OF5 = "intl20f5";
	public static final String STR_CODABAR = "codabar";
	public static final String STR_DATAMATRIX = "datamatrix";	
	public static final String STR_PDF417 = "pdf417";
	
	/**
	 * Carácter FNC1 que se usa como separador entre los campos GS1
	 * de longitud variable.
	 */
	public static final char fnc1 = 241;	
	
	/**
	 * comprobarParametrosConexion looks for this substring in the parametros attribute of each
	 * conexion element. Finding it switches the GS1 types in generarCodigoBarras from ZXing to
	 * barcode4j.
	 */
	public static final String STR_WEIDER = "d056";
	
	/**
	 * formatearGS1 and reordenarCampos search this table in a linear scan, and the first matching
	 * entry wins. An id that matches no entry leaves the loop variable on the last entry, "99", so
	 * unknown identifiers get alphanumeric 1 to 30 rules and count as variable length.
	 */
	private static ArrayList<ConfiguracionGS1> tiposGS1=new ArrayList<ConfiguracionGS1>();
	
	static{
		// The arguments are read back through getId, getMinSize, getMaxSize, getTipo and
		// getTipoLongitud. The last argument is text from the GS1 resource group or empty, and no
		// code in this class reads it.
		tiposGS1.add(new ConfiguracionGS1("00",18,18,TipoGS1.Numerico,TipoLongGS1.Fija,ResourceManager.getText("GS1", "00")));
		tiposGS1.add(new ConfiguracionGS1("01",14,14,TipoGS1.Numerico,TipoLongGS1.Fija,ResourceManager.getText("GS1", "01")));
		tiposGS1.add(new ConfiguracionGS1("02",14,14,TipoGS1.Numerico,TipoLongGS1.Fija,ResourceManager.getText("GS1", "02")));
		 tiposGS1.add(new ConfiguracionGS1("10",1,20,TipoGS1.Alfanumerico,TipoLongGS1.Variable,ResourceManager.getText("GS1", "10"))); 
		 tiposGS1.add(new ConfiguracionGS1("11",6,6,TipoGS1.Fecha,TipoLongGS1.Fija,ResourceManager.getText("GS1", "11"))); 
		 tiposGS1.add(new ConfiguracionGS1("12",6,6,TipoGS1.Fecha,TipoLongGS1.Fija,""));
		 tiposGS1.add(new ConfiguracionGS1("13",6,6,TipoGS1.Fecha,TipoLongGS1.Fija,ResourceManager.getText("GS1", "13"))); 
		 tiposGS1.add(new ConfiguracionGS1("15",6,6,TipoGS1.Fecha,TipoLongGS1.Fija,ResourceManager.getText("GS1", "15"))); 
		 tiposGS1.add(new ConfiguracionGS1("17",6,6,TipoGS1.Fecha,TipoLongGS1.Fija,ResourceManager.getText("GS1", "17"))); 
		 tiposGS1.add(new ConfiguracionGS1("20",2,2,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		 tiposGS1.add(new ConfiguracionGS1("21",1,20,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		 tiposGS1.add(new ConfiguracionGS1("22",1,29,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("240",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("241",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("242",1,6,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("250",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("251",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("253",12,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("30",1,8,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		 // Decimal entries store only three digits. A full identifier such as "3102" matches "310"
		 // because the lookup drops its last digit, and that digit gives the number of decimals
		 // formatearGS1 keeps.
		 tiposGS1.add(new ConfiguracionGS1("310",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,ResourceManager.getText("GS1", "310"))); 
		tiposGS1.add(new ConfiguracionGS1("311",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("312",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("313",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("314",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("315",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("316",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("320",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("321",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("322",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("323",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("324",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("325",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("326",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		 tiposGS1.add(new ConfiguracionGS1("327",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("328",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("329",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("330",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,ResourceManager.getText("GS1", "330")));
		tiposGS1.add(new ConfiguracionGS1("331",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("332",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("333",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("334",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("335",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("336",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("337",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("340",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("341",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("342",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("343",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("344",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("345",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("346",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("347",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("348",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("349",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("350",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("351",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("352",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("353",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("354",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("355",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("356",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("357",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("360",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("361",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("362",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("363",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("364",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("365",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("366",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("367",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("368",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("369",6,6,TipoGS1.Decimal,TipoLongGS1.Fija,""));
		 tiposGS1.add(new ConfiguracionGS1("37",2,8,TipoGS1.Numerico,TipoLongGS1.Variable,ResourceManager.getText("GS1", "37"))); 
		// These Decimal entries are variable length, so zero padding only raises the value to the
		// minimum and reordenarCampos sends them to the variable group.
		tiposGS1.add(new ConfiguracionGS1("390",1,15,TipoGS1.Decimal,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("391",4,15,TipoGS1.Decimal,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("392",1,15,TipoGS1.Decimal,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("393",4,15,TipoGS1.Decimal,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("400",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("401",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		// A minimum of 16 and a maximum of 17 means formatearGS1 pads to 16 digits yet still
		// accepts 17. For ordering, the Fija flag alone decides where the field goes.
		tiposGS1.add(new ConfiguracionGS1("402",16,17,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("403",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("410",12,13,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("411",12,13,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("412",12,13,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("413",12,13,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("414",12,13,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("415",12,13,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("420",1,20,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("421",3,13,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("422",3,3,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("423",3,15,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("424",3,3,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("425",3,3,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("426",3,3,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("7001",13,13,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("7002",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7003",10,10,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("7030",3,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7031",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7032",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7033",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7034",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7035",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7036",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7037",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7038",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("7039",3,30,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("8001",14,14,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("8002",1,20,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("8003",14,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("8004",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("8005",6,6,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("8006",18,18,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("8007",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("8008",8,12,TipoGS1.Numerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("8018",18,18,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("8020",1,25,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("8100",6,6,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("8101",10,10,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("8102",2,2,TipoGS1.Numerico,TipoLongGS1.Fija,""));
		tiposGS1.add(new ConfiguracionGS1("90",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("91",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("92",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("93",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("94",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("95",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("96",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("97",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("98",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));
		tiposGS1.add(new ConfiguracionGS1("99",1,30,TipoGS1.Alfanumerico,TipoLongGS1.Variable,""));

	}
	
	/**
	 * Returns true only for exact matches of the thirteen STR_ code constants, which is every one
	 * except STR_WEIDER. "qr" is not accepted, and a null argument throws NullPointerException on
	 * the first equals.
	 */
	public static boolean esFormatoBarcode(String strPosibleBarcode) {
		if(strPosibleBarcode.equals(STR_CODABAR) || strPosibleBarcode.equals(STR_CODE39) || strPosibleBarcode.equals(STR_POSTNET) || strPosibleBarcode.equals(STR_INTL2OF5) || strPosibleBarcode.equals(STR_ROYAL_MAIL_CBD) || strPosibleBarcode.equals(STR_EAN_13) || strPosibleBarcode.equals(STR_DATAMATRIX) || strPosibleBarcode.equals(STR_CODE128) || strPosibleBarcode.equals(STR_EAN128) || strPosibleBarcode.equals(STR_PDF417) || strPosibleBarcode.equals(STR_UPC_A) || strPosibleBarcode.equals(STR_UPC_E) || strPosibleBarcode.equals(STR_EAN_8))
			return true;
		
		return false;
	}

	/**
	 * Devuelve el tipo de código de barras de construcción según el string
	 * del tipo de código.
	 * @param tipo
	 * @return
	 */
	public static TipoCodigoBarras getTraduccionTipoCodigo(String tipo){
		// EAN128_GS1 is the result for null input, for unknown strings and for postnet or
		// royal-mail-cbd. No string here leads to QR or EAN128_GS1_FNC1_INICIAL.
		TipoCodigoBarras tipoCodigo=TipoCodigoBarras.EAN128_GS1;
		if(tipo!=null){
			if(tipo.equals(STR_CODABAR))
				tipoCodigo=TipoCodigoBarras.CODABAR;
			else if(tipo.equals(STR_CODE39))
				tipoCodigo=TipoCodigoBarras.CODE39;
			else if(tipo.equals(STR_POSTNET) || tipo.equals(STR_ROYAL_MAIL_CBD))
				tipoCodigo=TipoCodigoBarras.EAN128_GS1;
			else if(tipo.equals(STR_INTL2OF5))
				tipoCodigo=TipoCodigoBarras.INTL2OF5;
			else if(tipo.equals(STR_EAN_13))
				tipoCodigo=TipoCodigoBarras.EAN_13;
			else if(tipo.equals(STR_DATAMATRIX))
				tipoCodigo=TipoCodigoBarras.DATAMATRIX;
			else if(tipo.equals(STR_CODE128))
				tipoCodigo=TipoCodigoBarras.CODE128;
			else if(tipo.equals(STR_EAN128))
				tipoCodigo=TipoCodigoBarras.EAN128_GS1;
			else if(tipo.equals(STR_PDF417))
				tipoCodigo=TipoCodigoBarras.PDF417;
			else if(tipo.equals(STR_UPC_A))
				tipoCodigo=TipoCodigoBarras.UPC_A;
			else if(tipo.equals(STR_UPC_E))
				tipoCodigo=TipoCodigoBarras.UPC_E;
			else if(tipo.equals(STR_EAN_8))
				tipoCodigo=TipoCodigoBarras.EAN_8;
			
		}
		return tipoCodigo;
	}
	
	/**
	 * Devuelve el tipo de código de barras de construcción según el recurso de EditorElement
	 * @param tipo
	 * @return
	 */
	public static TipoCodigoBarras getTipoCodigo(String tipo){
		// Compares the input with the EditorElement resource text of each enum constant, in
		// declaration order, and takes the first match. The result therefore depends on the loaded
		// resource strings, and no match gives EAN128_GS1.
		TipoCodigoBarras tipoCodigo=TipoCodigoBarras.EAN128_GS1;
		if(tipo!=null){
			for(TipoCodigoBarras tipos:TipoCodigoBarras.values()){
				if(tipo.equals(ResourceManager.getText("EditorElement", tipos.name()))){
					tipoCodigo=tipos;
					break;
				}
			}
		}
		return tipoCodigo;
	}
	
	/**
	 * Genera y guarda el código de barra con los datos especificados.
	 * @param tipo El tipo de código de barras.
	 * @param destino El File destino donde guardar el código generado.
	 * @param valor  El valor codificado del código de barras.
	 * @param fuente La fuente (no se utiliza).
	 * @param ancho La anchura del código de barras generado.
	 * @param alto La altura del código de barras generado.
	 * @return true si el código de barras se ha podido guardar en el fichero de destino.
	 */
	public static boolean generarCodigoBarras(TipoCodigoBarras tipo, File destino, String valor,Font fuente,Double ancho,Double alto){
		// Returns true only after the image bytes have been written to destino. A null tipo or
		// valor, a null destino on the ZXing path, and any exception all give false.
		boolean generado=false;
		// The configuration file is parsed on every call, before tipo or valor are checked.
		boolean esWeider=comprobarParametrosConexion();
		if(valor!=null && tipo!=null){
			// barcode holds the ZXing writer and formato its matching format. Both stay null for
			// the GS1 types when esWeider is true, because ean128 is used instead. A tipo with no
			// case here also leaves barcode null, so the later encode throws and the catch returns
			// false.
			Object barcode=null;
			 BarcodeFormat formato=null;
			 EAN128Bean ean128=null;
			
			switch(tipo){
				case CODABAR:
			        barcode=new CodaBarWriter();
			        formato=BarcodeFormat.CODABAR;
					break;
				case CODE128:
					 barcode=new Code128Writer();
					 formato=BarcodeFormat.CODE_128;
					break;
				case CODE39:
			        barcode=new Code39Writer();
			        formato=BarcodeFormat.CODE_39;
					break;
				case DATAMATRIX:
			        barcode=new DataMatrixWriter();
			        formato=BarcodeFormat.DATA_MATRIX;
					break;
				case EAN128_GS1:
					// EAN128_GS1 and EAN128_GS1_FNC1_INICIAL build the same writer here; this
					// method never tells them apart.
					if(esWeider)
						ean128=new EAN128Bean();
					else{
						barcode=new Code128Writer();
						formato=BarcodeFormat.CODE_128;
					}
					break;
				case EAN128_GS1_FNC1_INICIAL:
					if(esWeider)
						ean128=new EAN128Bean();
					else{
						barcode=new Code128Writer();
						formato=BarcodeFormat.CODE_128;
					}
					break;
				case EAN_13:
					barcode=new EAN13Writer();
					formato=BarcodeFormat.EAN_13;
					break;
				case EAN_8:
					barcode=new EAN8Writer();
			        formato=BarcodeFormat.EAN_8;
					break;
				case INTL2OF5:
					barcode=new ITFWriter();
			        formato=BarcodeFormat.ITF;
					break;
				case PDF417:
			       barcode=new PDF417Writer();
			       formato=BarcodeFormat.PDF_417;
					break;
				case QR:
					barcode=new QRCodeWriter();
					formato=BarcodeFormat.QR_CODE;
					break;
				case UPC_A:
					barcode=new UPCAWriter();
			        formato=BarcodeFormat.UPC_A;
					break;
				case UPC_E:
					barcode=new UPCEWriter();
			        formato=BarcodeFormat.UPC_E;
					break;
				
			}
			try{
				
				
				// Even when esWeider is true, only the two GS1 types go through barcode4j; all
				// other types use the ZXing branch just below.
				if(esWeider){
					 if(tipo.equals(TipoCodigoBarras.EAN128_GS1) || tipo.equals(TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL)){
						 // On this path ancho is ignored; the height comes from alto, and quiet
						 // zone, module width and the absence of human-readable text are all
						 // fixed.
						 ean128.setHeight(alto);
						 ean128.setQuietZone(10);
						 ean128.doQuietZone(true);
						 ean128.setMsgPosition(HumanReadablePlacement.HRP_NONE);
						 ean128.setModuleWidth(.7D);
						 
						 ByteArrayOutputStream baos = new ByteArrayOutputStream();
					     // The canvas renders a PNG at 300 dpi as a one-bit image with no
					     // antialiasing into memory. The bytes reach destino only after finish().
					     // A null destino makes the FileOutputStream constructor throw, which ends
					     // in the catch.
					     BitmapCanvasProvider canvas = new BitmapCanvasProvider(baos, "image/x-png", 300, BufferedImage.TYPE_BYTE_BINARY, false, 0);
	
	
					     // barcode4j gets the text without the "(AI)" parentheses and without the
					     // FNC1 characters that formatearCodigoDeBarras and reordenarCampos
					     // produce.
					     String valorCodigoBarras=eliminarParentesis(valor);
					     valorCodigoBarras=valorCodigoBarras.replace(String.valueOf(fnc1), "");
					     ean128.generateBarcode(canvas, valorCodigoBarras);
					     
					    
					     canvas.finish();
					     FileOutputStream fos = new FileOutputStream(destino);
					     fos.write(baos.toByteArray());
					     fos.flush();
					     fos.close();
					     
					     generado=true;
					 }
					 else{
						 // ancho and alto are cut to int and passed as pixel dimensions, with no
						 // hints. On this path FNC1 characters stay in the text, and ZXing's
						 // Code128Writer reads char 241 as its FNC1 escape.
						 BitMatrix bitMatrix=( (Writer)barcode).encode(eliminarParentesis(valor), formato, ancho.intValue(), alto.intValue(), null);
						 // With a null destino the barcode is encoded but nothing is saved, so the
						 // method returns false.
						 if (destino!=null){
							 FileOutputStream salida=new FileOutputStream(destino);
							 try{
								 MatrixToImageWriter.writeToStream(bitMatrix, "png", salida);
							 }
							 finally{
								 salida.close();
							 }
							 generado=true;
						 }
					 }
				}
				else{
					// This is the same ZXing encode-and-save sequence, used when the configuration
					// does not contain STR_WEIDER.
					BitMatrix bitMatrix=( (Writer)barcode).encode(eliminarParentesis(valor), formato, ancho.intValue(), alto.intValue(), null);
					if (destino!=null){
						 FileOutputStream salida=new FileOutputStream(destino);
						 try{
							 MatrixToImageWriter.writeToStream(bitMatrix, "png", salida);
						 }
						 finally{
							 salida.close();
						 }
						 generado=true;
					}
				}
			}
			catch(Exception e){
				// Content a writer rejects, such as letters for EAN or UPC or a wrong digit count,
				// lands here together with file errors; the exception is logged and false
				// returned.
				generado=false;
				ConectorInformes.sendLog(e, e.getMessage());
			}
		}
		else
			ConectorInformes.sendLog("Se intento generar un codigo de barras sin tipo o sin valor");
		return generado;
	}

	/**
	 * Returns true at the first conexion element, at any depth and in document order, whose
	 * parametros attribute contains STR_WEIDER. An element without the attribute yields an empty
	 * string and never matches. Parse, I/O and parser setup errors are logged and give false.
	 */
	private static boolean comprobarParametrosConexion(){
		// The file is looked up under the user's home directory as
		// swt_altenor/Datos/configuracion.xml; a missing file ends in the IOException branch and
		// yields false.
		String rutaConfiguracion=System.getProperty("user.home")+File.separator+"swt_altenor"+File.separator+"Datos"+File.separator+"configuracion.xml";
		try{
			File archivo=new File(rutaConfiguracion);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// No se resuelven entidades externas al leer la configuración.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External parameter entities and entity-reference expansion are also disabled, so the
			// file is read only as its own content.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			
			Document document = documentBuilder.parse(archivo);
			document.getDocumentElement().normalize();
			
			//Obtener todos los nodos
			NodeList listaConexiones =document.getElementsByTagName("conexion");
			
			for(int i=0;i<listaConexiones.getLength();i++){
				Node nodo=listaConexiones.item(i);
				if(nodo.getNodeType() == Node.ELEMENT_NODE){
					Element elementConexion=(Element)nodo;
					if(elementConexion.getAttribute("parametros").contains(STR_WEIDER)){
						return true;
					}
				}
			}
			return false;
		}
		catch(SAXException e){
			ConectorInformes.sendLog("Error al leer el xml.");
			ConectorInformes.sendLog(e, e.getMessage());
			return false;
		}
		catch(IOException e){
			ConectorInformes.sendLog("Error al crear una instancia cargando el fichero xml.");
			ConectorInformes.sendLog(e, e.getMessage());
			return false;
		}
		catch(ParserConfigurationException e){
			ConectorInformes.sendLog("Error al parsea el xml de configuracion.");
			ConectorInformes.sendLog(e, e.getMessage());
			return false;
		}
	}
	
	/**
	 * Devuelve una mascara con los valores correctamente introducidos.
	 * @param mascara
	 * @param valores La correspondencia entre el nombre del campo y su valor.
	 * @return Principalmente sirve para una correcta lectura en el código de barras.
	 */
	public static String formatearCodigoDeBarras(TipoCodigoBarras tipo,String mascara, HashMap<String,String> valores){
		// For GS1 types the mask is scanned piece by piece. "${n}" with n from 0 to 255 appends
		// that character. "AI${name}" appends "(AI)" plus formatearGS1 of valores.get(name), and a
		// null result drops that field silently. For example "01${art}10${lote}" with art=123 and
		// lote=L1 gives "(01)00000000000123(10)L1".
		String texto=mascara;
		if(tipo!=null && mascara!=null && valores!=null){
			if(tipo==TipoCodigoBarras.EAN128_GS1 || tipo==TipoCodigoBarras.EAN128_GS1_FNC1_INICIAL){
				
				try{
					String aux=texto;
					String resultado="";
					// Each pass takes the text up to the first "}". A segment with no "$", "{" or
					// "}" makes a substring index negative, and the catch below then returns the
					// untouched mask.
					while(aux.length()>0){
						if(aux.startsWith("${")){
							//No hay identificador
							Character caracter=null;
							String valor=aux.substring(aux.indexOf("{")+1,aux.indexOf("}"));
							aux=aux.substring(aux.indexOf("}")+1);
							String valorFormateado=null;
							
						
							try{
								// A non-number such as "lote" throws NumberFormatException, which
								// leaves caracter null. Any "${...}" without an identifier in
								// front must therefore be a character code.
								int ascii=Integer.valueOf(valor);
								if(ascii>=0 && ascii<=255)
									caracter=new Character((char)ascii);
							}
							catch(Exception e){
								caracter=null;
							}
							// An unusable character code stops the scan, and the whole text
							// becomes the "(00)error" marker.
							if(caracter==null){
								resultado=null;
								break;
							}
							else{
								
								resultado+=caracter;
							}
						}
						else{
							String identificador=aux.substring(0,aux.indexOf("$"));
							String valor=aux.substring(aux.indexOf("{")+1,aux.indexOf("}"));
							aux=aux.substring(aux.indexOf("}")+1);
							
							String valorFormateado=formatearGS1(identificador, valores.get(valor));
						
							if(valorFormateado!=null)
								resultado+="("+identificador+")"+valorFormateado;
						}
					}
					if(resultado==null)
						resultado="(00)error";
					texto=resultado;

	
				}
				catch(Exception e){
					texto=mascara;
				}
				
			}
			else{
				// Other types replace every occurrence of each key with its value, then delete
				// "${" and "}". With a mask "${ref}-X" and ref=A1, the text goes "${A1}-X" and
				// then "A1-X". HashMap order is unspecified, and a null value makes replace throw
				// with no catch in this branch.
				Iterator<String> iterador=valores.keySet().iterator();
				while(iterador.hasNext()){
					String nombre=iterador.next();
					texto=texto.replace(nombre,valores.get(nombre));
				}
					
					texto=texto.replace("${", "").replace("}", "");
				
			}
				 
		}
		else{
			// Reached when tipo, mascara or valores is null. The mask is shown literally with "$"
			// removed and braces turned into parentheses, so "01${art}" becomes "01(art)".
			texto=texto.replace("$", "");
			texto=texto.replace("{", "(");
			texto=texto.replace("}", ")");
		}
		return texto;
	}
	
	/**
	 * Devuelve el valor correctamente formateado con el GS1 introducido.<br>
	 * Devolverá <code>null</code> en caso de que se produzca algún error al 
	 * formatear el valor.
	 * @param id
	 * @param valor
	 * @return
	 */
	public static String formatearGS1(String id, String valor){
		// Returns the value in the GS1 form for id, or null when it breaks the table's rules. An
		// empty result from a Numerico or Decimal value of "" comes back as "", not null. id must
		// not be empty once the scan reaches a Decimal entry, because id.substring(0,-1) would
		// throw.
		String resultado=null;
		ConfiguracionGS1 config=null;
		if(valor!=null && id!=null){
			for(int i=0;i<tiposGS1.size();i++){
				config=tiposGS1.get(i);
				if((config.getTipo()!=TipoGS1.Decimal && config.getId().equals(id)) ||
						(config.getTipo()==TipoGS1.Decimal && config.getId().equals(id.substring(0,id.length()-1)))){
					//Se tiene la configuración del id introducido.
					break;
				}
			}
			if(config!=null){
				String valorConFormato="";
				switch(config.getTipo()){
					case Alfanumerico:
						valorConFormato=valor;
						if(valorConFormato.length()>config.getMaxSize() || valorConFormato.length()<config.getMinSize())
							valorConFormato=null;
						break;
					case Decimal:
						try{
							int decimalesIni=0;
							// The last digit of id is the number of decimals required, and
							// decimalesIni counts the characters after the first comma. For "3102"
							// with "12,345", decimalesIni is 3 and decimalesFin 2. The digits
							// "12345" lose one and become "1234", then are padded to "001234".
							int decimalesFin=Integer.valueOf(id.substring(id.length()-1));
							if(valor.contains(",")){
								decimalesIni=valor.length()-valor.indexOf(",")-1;
							}
							// Only digits and commas are allowed; a dot, sign or space sets the
							// value to null.
							for(int i=0;i<valor.length();i++){
								if(Character.isDigit(valor.charAt(i)))
									valorConFormato+=valor.charAt(i);
								else if(valor.charAt(i)==','){
									//No hacer nada.
								}
								else{
									valorConFormato=null;
									break;
								}
							}
							if(valorConFormato!=null && !valorConFormato.equals("")){
								// Extra decimals are cut off, not rounded, and missing ones are
								// filled with trailing zeros.
								if(decimalesIni>decimalesFin)
									valorConFormato=valorConFormato.substring(0, valorConFormato.length()-(decimalesIni-decimalesFin));
								else if(decimalesIni<decimalesFin){
									for(int j=0;j<decimalesFin-decimalesIni;j++)
										valorConFormato+="0";
								}
								//Comprobar longitud del nuevo valor.
								while(valorConFormato.length()<config.getMinSize()){
									valorConFormato="0"+valorConFormato;
								}
								if(valorConFormato.length()>config.getMaxSize())
									valorConFormato=null;
							}
							
						}
						catch(Exception e){
							ConectorInformes.sendLog(e, "Excepcion al formatear GS1");
							valorConFormato=null;
						}
						
						break;
					case Fecha:
						// formatearFecha returns yyMMdd for a yyyy-MM-dd value. A six-digit yyMMdd
						// value fails that parse and passes through unchanged, so both input forms
						// reach this check.
						valorConFormato=formatearFecha(valor);
						if(valorConFormato!=null && valorConFormato.length()==6){
							SimpleDateFormat formato = new SimpleDateFormat("yyMMdd",new Locale("ES"));
							try {
							    // The parse is lenient, so a month 13 or day 00 rolls into another
							    // date. The round-trip compare then differs and the value is
							    // rejected.
							    Date fecha = formato.parse(valorConFormato);
							    if(!formato.format(fecha).equals(valorConFormato))
							    	valorConFormato=null;
							    
							}
							catch (ParseException ex) {
							    valorConFormato=null;
							}
						}
						else
							valorConFormato=null;
						break;
					case Numerico:
						
						// Any non-digit rejects the value. The result is zero-padded to the
						// minimum length, so "01" with "123" gives fourteen digits, and it is null
						// when longer than the maximum.
						for(int i=0;i<valor.length();i++){
							if(Character.isDigit(valor.charAt(i)))
								valorConFormato+=valor.charAt(i);
							else{
								valorConFormato=null;
								break;
							}
						}
						if(valorConFormato!=null && !valorConFormato.equals("")){
							
							//Comprobar longitud del nuevo valor.
							while(valorConFormato.length()<config.getMinSize()){
								valorConFormato="0"+valorConFormato;
							}
							if(valorConFormato.length()>config.getMaxSize())
								valorConFormato=null;
						}
						
						break;
				}
				if(valorConFormato!=null)
					resultado=valorConFormato;
			}
		}
		// Every call writes id, value and result to standard output.
		System.out.println("FuncionesCodigosDeBarra::formatearGS1 id="+id+" valor="+valor+" resultado="+resultado);
		return resultado;
	}
	/**
	 * Formatea la fecha de formato yyyy-MM-dd a yyMMdd.
	 * @param texto
	 * @return
	 */
	private static String formatearFecha(String texto){
		// Returns null when a yyyy-MM-dd parse succeeds but formatting does not give back the same
		// text, such as a month without its leading zero. On a ParseException the text is returned
		// unchanged for the caller to check.
		String resultado=null;
		if(texto!=null){
			SimpleDateFormat formatoUsuario = new SimpleDateFormat("yyyy-MM-dd",new Locale("ES"));
			SimpleDateFormat formatoGS1 = new SimpleDateFormat("yyMMdd",new Locale("ES"));
			try {
			    Date fecha = formatoUsuario.parse(texto);
			    if(formatoUsuario.format(fecha).equals(texto)){
			    	resultado=formatoGS1.format(fecha);
			    }
			    
			}
			catch (ParseException ex) {
			    resultado=texto;
			}
		}
		return resultado;
	}

	/**
	 * Returns the shared table itself, so a caller that changes the list changes how formatearGS1
	 * and reordenarCampos treat later values.
	 */
	public static ArrayList<ConfiguracionGS1> getConfiguracionesGS1() {
		return tiposGS1;
	}
	
	/**
	 * Devuelve un ArrayList con todos los campos de texto de la máscara.
	 * @param campo
	 * @return
	 */
	public static ArrayList<String> obtenerCamposCodigoBarras(CampoCodigoBarras campo){
		// Collects the text inside each "${...}" in mask order, so "01${art}10${lote}" gives art
		// and lote, and character codes such as "${29}" are collected as well. A name starting
		// with "@" is stored with a "}" appended, and the scan skips one extra character. An
		// exception is logged and the names found so far are returned.
		ArrayList<String> campos=new ArrayList<String>();
		try{
			if(campo!=null && campo.getMascara()!=null && !campo.getMascara().equals("")){
				String mascara=campo.getMascara();
				while(mascara.contains("${") && mascara.contains("}")){
					// A "}" that comes before the next "${" ends the scan, leaving any later
					// fields out.
					if(mascara.indexOf("}")>mascara.indexOf("${")){
						String identificador=mascara.substring(mascara.indexOf("${")+2,mascara.indexOf("}"));
						if(identificador.startsWith("@")){
							mascara=mascara.substring(mascara.indexOf("}")+2);
							campos.add(identificador+"}");
						}
						else{
							mascara=mascara.substring(mascara.indexOf("}")+1);
							campos.add(identificador);
						}
							
					}
					else{
						//Error en la máscara.
						break;
					}
				}
			}
		}
		catch(Exception e){
			ConectorInformes.sendLog(e, e.getMessage());
		}
		return campos;
	}
	
	/**
	 * Elimina todos los paréntesis internos de la cadena.
	 * @param cadena La cadena de la que hay que eliminar los paréntesis.
	 * @return La cadena del mismo formato sin los paréntesis.
	 */
	private static String eliminarParentesis(String cadena){
		// Every parenthesis is removed, including any inside field values, so "(01)123" becomes
		// "01123".
		String resultado=cadena;
		resultado=resultado.replace("(", "");
		resultado=resultado.replace(")", "");
		return resultado;
	}
	
	/**
	 * Reordena los campos para que los de longitud fija vayan delante
	 * de los de longitud variable, separando éstos con el carácter FNC1.
	 * @param codigo
	 * @param aniadirFNC1Inicial Si se añade el carácter FNC1 al principio.
	 */
	public static String reordenarCampos(String codigo,boolean aniadirFNC1Inicial){
		// Expects "(AI)value" text such as the GS1 output of formatearCodigoDeBarras. An empty
		// string yields an empty result, or a lone FNC1 when aniadirFNC1Inicial is set.
		String resultado="";
		String aux=codigo;
		ArrayList<String> listaCampos=new ArrayList<String>();
		//Se separan los campos por su identificador.
		while(aux.length()>0){
			// Each field runs to the next "(" after its first character. When none is left,
			// indexOf gives -1, tmp is empty, and the rest becomes the last field.
			String tmp=aux.substring(0, aux.substring(1,aux.length()).indexOf('(')+1);
			if(tmp.length()!=0){
				listaCampos.add(tmp);
				aux=aux.substring(aux.substring(1,aux.length()).indexOf('(')+1,aux.length());
			}
			else{
				listaCampos.add(aux);
				aux="";
			}
		}
		//Se calcula el orden en que se deberán mostrar.
		ArrayList<String> listaCamposOrdenados=new ArrayList<String>();
		int pos=0;
		int contarCamposVariables=0;
		for(String campo: listaCampos){
			ConfiguracionGS1 config=null;
			for(int i=0;i<tiposGS1.size();i++){
				config=tiposGS1.get(i);
				// The identifier is the text between the first character and the first ")". A
				// field without ")" throws, and nothing in this method catches it.
				String id=campo.substring(1,campo.indexOf(')'));
				if((config.getTipo()!=TipoGS1.Decimal && config.getId().equals(id)) ||
						(config.getTipo()==TipoGS1.Decimal && config.getId().equals(id.substring(0,id.length()-1)))){
					//Se tiene la configuración del id introducido.
					break;
				}
			}
			// An identifier missing from the table still finds the last entry, "99", so it is
			// sorted as variable length.
			if(config!=null){
				if(config.getTipoLongitud().equals(TipoLongGS1.Fija)){
					// The key is "0" for fixed or "1" for variable, then a three-digit position
					// and "_", as in "0007_" for a fixed field at position 7. Sorting puts fixed
					// fields first and keeps input order within each group, but only while
					// positions stay below 1000.
					listaCamposOrdenados.add(ponerPrefijo(pos, "0")+"_"+campo);
				}
				else{
					listaCamposOrdenados.add(ponerPrefijo(pos, "1")+"_"+campo);
					contarCamposVariables++;
				}
			}
			pos++;
		}
		//Se ordenan los campos y se genera la nueva cadena.
		Collections.sort(listaCamposOrdenados);
		listaCampos.clear();
		int size=listaCamposOrdenados.size();
		// The fields are rebuilt from the end, and an FNC1 goes in front of each of the last
		// count-1 fields, which are all variable after sorting. For
		// "(10)L1(01)00000000000123(21)S9" the result is "(01)00000000000123(10)L1", then FNC1,
		// then "(21)S9". With one variable field no separator is added.
		for(int i=size-1;i>=0;i--){
			if(i!=size-1 && contarCamposVariables>1){
				resultado=fnc1+resultado;
				contarCamposVariables--;
			}
			// substring(5) removes the five-character sort key so that only the original field
			// text is kept.
			resultado=listaCamposOrdenados.get(i).substring(5)+resultado;
		}
		
		
		
		if(aniadirFNC1Inicial)
			return fnc1+resultado;
		return resultado;
	}
	
	/**
	 * Pads the position to three digits behind the group digit, so 7 becomes "0007" and 42 with
	 * "1" becomes "1042". From 1000 on the prefix grows longer than four characters.
	 */
	private static String ponerPrefijo(int i, String orden){
		String resultado=String.valueOf(i);
		if(i>=0 && i<10)
			resultado="00"+resultado;
		if(i>=10 && i<100)
			resultado="0"+resultado;
		return orden+resultado;
	}
	
	/**
	 * Elimina el código 241 de la cadena.
	 * @param codigo
	 * @return
	 */
	public static String eliminarSeparador(String codigo){
		// Removes every FNC1 character, including the leading one that reordenarCampos adds; a
		// null codigo throws NullPointerException.
		return codigo.replace(String.valueOf(fnc1), "");
	}
	

}
