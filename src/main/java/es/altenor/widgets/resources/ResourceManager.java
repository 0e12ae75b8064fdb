package es.altenor.widgets.resources;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Acceso estático a los recursos de la librería: los textos de la interfaz, que se leen del
 * fichero textos.properties de este paquete, y los iconos de la carpeta images.
 * No necesita un Display ni las librerías nativas de SWT: los textos se usan también en el modo
 * de impresión sin pantalla, y las imágenes se decodifican con ImageIO.
 */
public final class ResourceManager {

	/** Fichero de textos, relativo a este paquete. Sus líneas son Grupo.clave=texto, en UTF-8. */
	private static final String FICHERO_TEXTOS = "textos.properties";

	/** Carpeta de los iconos, relativa a este paquete. */
	private static final String CARPETA_IMAGENES = "images/";

	/** Lado en píxeles de la imagen transparente que sustituye a un icono que no existe. */
	private static final int LADO_IMAGEN_VACIA = 16;

	/**
	 * This is loaded once when the class is initialized. A missing file gives an empty, non-null
	 * Properties.
	 */
	private static final Properties textos = cargarTextos();

	private ResourceManager() {
	}

	/**
	 * Lee el fichero de textos. Si no se puede leer, no hay textos y getText devuelve las claves.
	 */
	private static Properties cargarTextos() {
		Properties propiedades = new Properties();
		try (InputStream entrada = ResourceManager.class.getResourceAsStream(FICHERO_TEXTOS)) {
			if (entrada != null) {
				// The Reader forces UTF-8. Properties.load with a raw stream would read ISO-8859-1
				// and garble accented texts.
				try (Reader lector = new InputStreamReader(entrada, StandardCharsets.UTF_8)) {
					propiedades.load(lector);
				}
			} else {
				System.err.println("ResourceManager: no se encuentra " + FICHERO_TEXTOS);
			}
		} catch (IOException e) {
			System.err.println("ResourceManager: no se puede leer " + FICHERO_TEXTOS + ": " + e.getMessage());
		}
		return propiedades;
	}

	/**
	 * Devuelve el texto de la clave dentro del grupo. Nunca devuelve null: si la clave no existe
	 * devuelve la propia clave (o una cadena vacía si la clave es null).
	 *
	 * @param grupo grupo del texto, por ejemplo "GeneradorDeInformes"
	 * @param clave clave del texto dentro del grupo
	 */
	public static String getText(String grupo, String clave) {
		if (clave == null) {
			return "";
		}
		// The lookup key is "grupo.clave". Example: ("GeneradorDeInformes", "x") looks up
		// "GeneradorDeInformes.x". A null group looks up "null.x".
		String texto = textos.getProperty(grupo + "." + clave);
		return texto != null ? texto : clave;
	}

	/**
	 * Devuelve los datos del icono con ese nombre de fichero. Si no existe o no se puede leer,
	 * devuelve una imagen transparente de 16x16 para que la pantalla se pueda seguir construyendo.
	 *
	 * @param nombre nombre del fichero dentro de la carpeta images, por ejemplo "add.png"
	 */
	public static ImageData getImage(String nombre) {
		if (nombre != null) {
			// The relative path resolves to the images folder of this package.
			try (InputStream entrada = ResourceManager.class.getResourceAsStream(CARPETA_IMAGENES + nombre)) {
				if (entrada != null) {
					// ImageIO.read returns null for a format it cannot decode. In that case the
					// empty image is used instead.
					BufferedImage imagen = ImageIO.read(entrada);
					if (imagen != null) {
						return convertir(imagen);
					}
				}
			} catch (IOException e) {
				System.err.println("ResourceManager: no se puede leer la imagen " + nombre + ": " + e.getMessage());
			}
		}
		return crearImagenVacia();
	}

	/**
	 * Lee una imagen de disco (PNG, JPEG, GIF o BMP).
	 *
	 * @param ruta ruta absoluta del fichero de imagen
	 * @throws SWTException si el fichero no existe o no es una imagen que se pueda leer
	 */
	public static ImageData getExternalImage(String ruta) {
		BufferedImage imagen;
		try {
			// An unreadable or missing file makes ImageIO.read(File) throw an IOException, which
			// is reported as ERROR_IO.
			imagen = ImageIO.read(new File(ruta));
		} catch (IOException e) {
			throw new SWTException(SWT.ERROR_IO, ruta + ": " + e.getMessage());
		}
		if (imagen == null) {
			throw new SWTException(SWT.ERROR_UNSUPPORTED_FORMAT, ruta);
		}
		return convertir(imagen);
	}

	/**
	 * Pasa una imagen de AWT a datos de imagen de SWT de 24 bits, con la transparencia en
	 * alphaData cuando la imagen la tiene.
	 */
	private static ImageData convertir(BufferedImage imagen) {
		int ancho = imagen.getWidth();
		int alto = imagen.getHeight();
		// The masks put red in the high byte, the same layout as argb & 0xFFFFFF, so pixels are
		// stored without reordering.
		ImageData datos = new ImageData(ancho, alto, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
		boolean conAlfa = imagen.getColorModel().hasAlpha();
		if (conAlfa) {
			// alphaData has one byte per pixel in row order, at index y*ancho+x. A 16x16 image
			// needs 256 bytes.
			datos.alphaData = new byte[ancho * alto];
		}
		for (int y = 0; y < alto; y++) {
			for (int x = 0; x < ancho; x++) {
				// getRGB returns default sRGB ARGB whatever the source color model is.
				int argb = imagen.getRGB(x, y);
				datos.setPixel(x, y, argb & 0xFFFFFF);
				if (conAlfa) {
					// >>> 24 takes the alpha byte. An opaque 0xFF is stored as the byte -1, the
					// unsigned value 255.
					datos.alphaData[y * ancho + x] = (byte) (argb >>> 24);
				}
			}
		}
		return datos;
	}

	/** Imagen de un solo color, declarado transparente. */
	private static ImageData crearImagenVacia() {
		// The pixel data is zero-filled, so every pixel uses palette index 0. Marking index 0 as
		// transparent makes the whole image transparent.
		PaletteData paleta = new PaletteData(new RGB[] { new RGB(255, 255, 255) });
		ImageData datos = new ImageData(LADO_IMAGEN_VACIA, LADO_IMAGEN_VACIA, 1, paleta);
		datos.transparentPixel = 0;
		return datos;
	}
}
