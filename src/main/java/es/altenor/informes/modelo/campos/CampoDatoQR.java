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
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Campo dato que imprime su valor como un codigo QR sin textos (el QR de TicketBAI). La imagen
 * existe solo despues de crearQR, por lo que getQR devuelve null hasta entonces.
 */
public class CampoDatoQR extends CampoDato {
	/**
	 * Starts empty rather than null, so crearQR has a value to encode even before poblar runs.
	 */
	private String valor = "";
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
	public CampoDatoQR(int id, String nombre, Double x, Double y, Double ancho, Double alto, PropertiesUtils.TextAlign alineacion) {
		super(id, nombre, x, y, ancho, alto);
		// A QR field has no mask and is marked as QR in the DTD.
		setMascara("");
		setAlineacion(alineacion);
		setTipoDTD(TipoDTD.DTDType.DTD_QR);
	}

	/**
	 * @return El valor codificado en el QR
	 */
	public String getValor() {
		return valor;
	}

	/**
	 * Establece el valor codificado en el QR
	 * @param valor
	 */
	public void setValor(String valor) {
		this.valor = valor;
	}

	/**
	 * Crea la imagen del QR con el valor del campo, en blanco y negro y sin textos.
	 */
	public void crearQR() {
		// El ancho y el alto del campo, redondeados, son el tamaño minimo que ZXing usa para
		// escalar el codigo.
		int ancho = (int) Math.round(getAncho());
		int altura = (int) Math.round(getAlto());

		Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<>();
		// Level L is the lowest ZXing error correction. It gives the smallest symbol for a given
		// value.
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		try {
			BitMatrix matriz = new QRCodeWriter().encode(valor, BarcodeFormat.QR_CODE, ancho, altura, hintMap);
			// The matrix can be larger than the requested size when the value needs more modules,
			// so the image takes the matrix size, not the field size.
			int lado = matriz.getWidth();
			int altoMatriz = matriz.getHeight();
			// RGB sin transparencia, porque el escritor PDF la guarda como JPEG.
			BufferedImage qrImage = new BufferedImage(lado, altoMatriz, BufferedImage.TYPE_INT_RGB);
			Graphics2D grafico = qrImage.createGraphics();
			grafico.setColor(Color.WHITE);
			grafico.fillRect(0, 0, lado, altoMatriz);
			grafico.setColor(Color.BLACK);
			// One pixel per matrix cell: i is the column (x) and j is the row (y).
			for (int i = 0; i < lado; i++) {
				for (int j = 0; j < altoMatriz; j++) {
					if (matriz.get(i, j)) {
						grafico.fillRect(i, j, 1, 1);
					}
				}
			}
			grafico.dispose();
			// imagen changes only once the whole image has been drawn.
			imagen = qrImage;
		} catch (WriterException e) {
			// Si falla, la imagen conserva su valor anterior.
			System.err.println("Error en la creación del código QR " + e.getMessage());
		}
	}

	/**
	 * @return El QR en formato BufferedImage del valor, o null si aun no se ha creado
	 */
	public BufferedImage getQR() {
		return imagen;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer calcularAltoPoblado(IEscritor escritor) {
		// The filled height is the y of the dimensions the writer computes for this field.
		Integer tmp = escritor.calcularDimensiones(this).y;
		setAltoPoblado(tmp);
		return getAltoPoblado();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExtensible() {
		// Solo los campos con ajuste Dividir pueden crecer en altura.
		return getTipoAjuste() == TipoAjuste.Dividir;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void poblar(Datos datos) {
		super.poblar(datos);
		// The "value" datum must be a String, or the cast fails. A missing datum leaves valor
		// null.
		setValor((String) datos.getDato("value"));
	}
}
