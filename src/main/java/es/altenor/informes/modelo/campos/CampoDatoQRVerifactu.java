package es.altenor.informes.modelo.campos;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.modelo.Datos;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.widgets.enums.TipoDTD;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Builds a QR image with a caption above and below; the image exists only after crearQR runs, so
 * getQR returns null until then or if encoding failed.
 */
public class CampoDatoQRVerifactu extends CampoDato { 
	private String valor = "";
	private PDFont fuenteQR = null;
	private BufferedImage imagen = null;
	/**
	 * Constructor por defecto
	 * @param id			Id del campo
	 * @param nombre		Nombre del campo
	 * @param x				Posicion x del campo
	 * @param y				Posicion y del campo
	 * @param ancho			Ancho del campo
	 * @param alto			Alto del campo
	 * @param alineacion	Alineacion del campo
	 */
	public CampoDatoQRVerifactu(int id, String nombre, Double x, Double y, Double ancho, Double alto, PropertiesUtils.TextAlign alineacion) {
		super(id, nombre, x, y, ancho, alto);
		setMascara("");
		setAlineacion(alineacion);
		setTipoDTD(TipoDTD.DTDType.DTD_QR_VERIFACTU);
	}
	/**
	 * @return El valor de la etiqueta
	 */
	public String getValor() {
		return valor;
	}
	/**
	 * Establece el valor de la etiqueta
	 * @param valor
	 */
	public void setValor(String valor) {
		this.valor = valor;
	}
	/**
	 * @return La fuente del campo de QR 
	 */
	public PDFont getFuenteQR(){
		return fuenteQR;
	}
	/**
	 * Establece la fuente del campo de QR
	 * @param fuente
	 */
	public void setFuenteQR(PDFont fuente){
		this.fuenteQR = fuente;
	}
	
	/**
	 * Crea el QR del campo que contiene la imagen
	 */
	public void crearQR() {
	    // Width and height in field units are rounded to whole pixels and passed to ZXing as the
	    // minimum size it may scale the code to.
	    int ancho = (int)Math.round(getAncho());
	    int altura = (int)Math.round(getAlto());
	    
	    // Declaramos el objeto BufferedImage que mostrará el codigo QR.
	    BufferedImage qrImage = null;
	    
	    // Declaramos e instanciamos la clase Hashtable (que en realidad
	    // es un objeto Map), con el fin de almacenar información implícita
	    // para la creación del código QR.
	    Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<>();
	    // Definimos el tipo de corrección de errores.
	    hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
	    // Declaramos e instanciamos el objeto de la clase QRCodeWriter
	    // que base de los valores proporcionados generará el código QR.
	    QRCodeWriter qrCodeWriter = new QRCodeWriter();
	    try {
	        // Generamos y almacenanos en un BitMatrix toda la información de los 
	        // píxeles que deberá llevar el código QR.
	        BitMatrix byteMatrix = qrCodeWriter.encode(valor, BarcodeFormat.QR_CODE, ancho, altura, hintMap);
	        int matrixWidth = byteMatrix.getWidth();
	        int matrixHeight = byteMatrix.getHeight();
	        // The image uses the matrix width and height, so a field taller than wide
	        // yields a taller image with the code centred in it.
	        qrImage = new BufferedImage(matrixWidth, matrixHeight, BufferedImage.TYPE_INT_RGB);
	        // Pintamos el código QR con las clases propias de Java.
	        Graphics2D qrGraphics = (Graphics2D) qrImage.getGraphics();
	        qrGraphics.setColor(Color.WHITE);
	        qrGraphics.fillRect(0, 0, matrixWidth, matrixHeight);
	        // Generamos los píxeles del QR.
	        qrGraphics.setColor(Color.BLACK);
	        
	        for (int i = 0; i < matrixWidth; i++) {
	            for (int j = 0; j < matrixHeight; j++) {
	                if (byteMatrix.get(i, j)) {
	                    qrGraphics.fillRect(i, j, 1, 1);
	                }
	            }
	        }
	        // Liberamos los recursos del sistema.
	        qrGraphics.dispose();
	        
	    } catch (WriterException e) {
		// Si hay algún error, lo mostramos por pantalla.
	        System.err.println("Error en la creación del código QR " + e.getMessage());
	        // On failure imagen keeps its previous value, so an earlier QR may still be returned
	        // by getQR.
	        return;
	    }
		String textoSuperior = "QR Tributario:";
	    String textoInferior = "VERI*FACTU";
	    Font fontSuperior = new Font("Arial", Font.PLAIN, 9);
	    Font fontInferior = new Font("Arial", Font.PLAIN, 9); 
	    int padding = 10; 
	    // A one pixel image is used only to get font metrics before the final size is known.
	    BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D tempGraphics = tempImage.createGraphics();
	    tempGraphics.setFont(fontSuperior);
	    FontMetrics fmSuperior = tempGraphics.getFontMetrics();
	    int textSuperiorHeight = fmSuperior.getHeight();
	    int textSuperiorWidth = fmSuperior.stringWidth(textoSuperior);
	    tempGraphics.setFont(fontInferior);
	    FontMetrics fmInferior = tempGraphics.getFontMetrics();
	    int textInferiorHeight = fmInferior.getHeight();
	    int textInferiorWidth = fmInferior.stringWidth(textoInferior);
	    tempGraphics.dispose(); 
	    int qrWidth = qrImage.getWidth();
	    int qrHeight = qrImage.getHeight();
	    // Width covers the wider of the QR and the longest caption plus padding on both sides; for
	    // a 100 px QR and 60 px captions that gives max(100, 80) = 100.
	    int finalImageWidth = Math.max(qrWidth, Math.max(textSuperiorWidth, textInferiorWidth) + padding * 2);
	    // Height stacks top text, QR, bottom text and 20 px of padding, which leaves 5 px above
	    // the top text, 5 px between top text and QR, 5 px between QR and bottom text and 5 px
	    // below it.
	    int finalImageHeight = textSuperiorHeight + qrHeight + textInferiorHeight + (padding * 2);

	    // Crear la imagen final
	    BufferedImage finalImage = new BufferedImage(finalImageWidth, finalImageHeight, BufferedImage.TYPE_INT_RGB);
	    Graphics2D finalGraphics = (Graphics2D) finalImage.getGraphics();
	    finalGraphics.setColor(Color.WHITE);
	    finalGraphics.fillRect(0, 0, finalImageWidth, finalImageHeight); // Fondo blanco general
	    finalGraphics.setColor(Color.BLACK);
	    finalGraphics.setFont(fontSuperior);
	    int textSuperiorX = (finalImageWidth - textSuperiorWidth) / 2; // Centrado horizontal
	    // The baseline is placed at the ascent plus half the padding so the top text starts 5 px
	    // below the edge.
	    finalGraphics.drawString(textoSuperior, textSuperiorX, fmSuperior.getAscent() + padding/2); // Dibujar texto superior con padding
	    int qrX = (finalImageWidth - qrWidth) / 2; // Centrado horizontal
	    // The QR starts a full padding below the top text line height.
	    int qrY = textSuperiorHeight + padding;    // Posición Y debajo del texto superior con padding
	    finalGraphics.drawImage(qrImage, qrX, qrY, null); // Dibujar el QR
	    finalGraphics.setColor(Color.BLACK);
	    finalGraphics.setFont(fontInferior);
	    int textInferiorX = (finalImageWidth - textInferiorWidth) / 2; // Centrado horizontal
	    int textInferiorY = qrY + qrHeight + fmInferior.getAscent() + padding/2; // Dibujar texto inferior con padding
	    finalGraphics.drawString(textoInferior, textInferiorX, textInferiorY);
	    finalGraphics.dispose(); 
	    imagen = finalImage;
	}

	/**
	 * @return El QR en formato BufferedImage del valor
	 */
	public BufferedImage getQR(){
		return imagen;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer calcularAltoPoblado(IEscritor escritor) {
		Integer tmp = escritor.calcularDimensiones(this).y;
		setAltoPoblado(tmp);
		return getAltoPoblado();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExtensible() {
		// Only fields adjusted with Dividir may grow in height.
		if (getTipoAjuste() != TipoAjuste.Dividir)
			return false;
		else
			return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void poblar(Datos datos) {
		super.poblar(datos);
		// The value is cast to String, so a non string "value" entry throws ClassCastException.
		setValor((String)datos.getDato("value"));
	}
	
}
