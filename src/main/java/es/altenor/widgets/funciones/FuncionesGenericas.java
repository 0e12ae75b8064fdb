package es.altenor.widgets.funciones;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Funciones de uso general: ventanas, ficheros, compresion zip y formato de numeros.
 * Ninguna lanza excepciones comprobadas: los fallos se indican con el valor devuelto.
 */
public final class FuncionesGenericas {

	private FuncionesGenericas() {
	}

	/**
	 * Centra una ventana, ya dimensionada, en el area util de su monitor.
	 *
	 * @param ventana Ventana a centrar
	 */
	public static void centraVentana(Shell ventana) {
		// The window must already be sized (for example with pack()), because its current bounds
		// are used.
		Rectangle area = ventana.getMonitor().getClientArea();
		Rectangle tamano = ventana.getBounds();
		ventana.setLocation(area.x + (area.width - tamano.width) / 2, area.y + (area.height - tamano.height) / 2);
	}

	/**
	 * Abre el dialogo de seleccion de ficheros.
	 *
	 * @param padre Ventana padre
	 * @param estilo SWT.OPEN o SWT.SAVE
	 * @param rutaFiltro Carpeta inicial, puede ser nula
	 * @param extensiones Filtros de extension, por ejemplo "*.zip", puede ser nulo
	 * @param nombresFiltro Nombres de los filtros, puede ser nulo
	 * @param nombreFichero Nombre de fichero propuesto, puede ser nulo
	 * @return Array con la ruta completa elegida en [0] (null si se cancela) y el nombre del
	 *         fichero en [1]. El array nunca es nulo.
	 */
	public static String[] openFileDialog(Shell padre, int estilo, String rutaFiltro, String[] extensiones,
			String[] nombresFiltro, String nombreFichero) {
		FileDialog dialogo = new FileDialog(padre, estilo);
		if (rutaFiltro != null) dialogo.setFilterPath(rutaFiltro);
		if (extensiones != null) dialogo.setFilterExtensions(extensiones);
		if (nombresFiltro != null) dialogo.setFilterNames(nombresFiltro);
		if (nombreFichero != null) dialogo.setFileName(nombreFichero);
		String ruta = dialogo.open();
		// Element [1] is only the file name, and it is null whenever [0] is null.
		return new String[] { ruta, ruta != null ? dialogo.getFileName() : null };
	}

	/**
	 * Copia un fichero, sustituyendo el destino si existe. Si origen y destino son el mismo
	 * fichero no se hace nada.
	 *
	 * @param origen Ruta del fichero origen
	 * @param destino Ruta del fichero destino
	 * @return true si el destino queda con el contenido del origen
	 */
	public static boolean copiarFichero(String origen, String destino) {
		try {
			Path pathOrigen = Paths.get(origen);
			Path pathDestino = Paths.get(destino);
			// A missing source, a directory or a null path gives false; a null path fails inside
			// the try.
			if (!Files.isRegularFile(pathOrigen)) return false;
			// isSameFile throws when one path does not exist, so it is only tried once the
			// destination exists. This also stops a file being copied onto itself.
			if (Files.exists(pathDestino) && Files.isSameFile(pathOrigen, pathDestino)) return true;
			Files.copy(pathOrigen, pathDestino, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Descomprime un fichero zip en una carpeta, sustituyendo los ficheros que ya existan.
	 *
	 * @param rutaZip Ruta del fichero zip
	 * @param carpetaDestino Carpeta destino, con o sin separador final; null es la carpeta actual
	 * @return true si el fichero es un zip y se ha descomprimido; false si no existe, no es un
	 *         zip o falla la descompresion
	 */
	public static boolean descomprimirFicheroZipEnRuta(String rutaZip, String carpetaDestino) {
		File ficheroZip = new File(rutaZip);
		if (!ficheroZip.isFile()) return false;
		try (ZipFile zip = new ZipFile(ficheroZip)) {
			// Sin carpeta (fichero sin ruta) se usa la carpeta actual
			Path carpeta = Paths.get(carpetaDestino != null ? carpetaDestino : "").toAbsolutePath().normalize();
			Enumeration<? extends ZipEntry> entradas = zip.entries();
			while (entradas.hasMoreElements()) {
				ZipEntry entrada = entradas.nextElement();
				// For example, an entry named "../x.txt" resolves outside the folder and is
				// skipped without error.
				Path destino = carpeta.resolve(entrada.getName()).normalize();
				// No se escribe nada fuera de la carpeta destino
				if (!destino.startsWith(carpeta)) continue;
				if (entrada.isDirectory()) {
					Files.createDirectories(destino);
				} else {
					Files.createDirectories(destino.getParent());
					try (InputStream datos = zip.getInputStream(entrada)) {
						Files.copy(datos, destino, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			// When a later entry fails, the files already written stay on disk even though false
			// is returned.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Crea un zip plano con los ficheros indicados. La entrada i contiene el fichero rutas[i]
	 * con el nombre nombres[i]; los nombres repetidos se omiten.
	 *
	 * @param rutaZip Ruta del zip a crear (se sustituye si existe)
	 * @param rutas Rutas de los ficheros
	 * @param nombres Nombres de las entradas, en el mismo orden que las rutas
	 * @return true si se ha creado el zip
	 */
	public static boolean comprimirFicheros(String rutaZip, ArrayList<String> rutas, ArrayList<String> nombres) {
		// Names must have at least as many items as rutas; a shorter list ends in false. Only the
		// first file with a given name goes in, since ZipOutputStream rejects duplicate entries.
		HashSet<String> incluidos = new HashSet<String>();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rutaZip))) {
			for (int i = 0; i < rutas.size(); i++) {
				String nombre = nombres.get(i);
				if (!incluidos.add(nombre)) continue;
				zip.putNextEntry(new ZipEntry(nombre));
				try (InputStream fichero = new FileInputStream(rutas.get(i))) {
					fichero.transferTo(zip);
				}
				zip.closeEntry();
			}
			return true;
		} catch (IOException | RuntimeException e) {
			// On failure the partly written zip file stays on disk.
			return false;
		}
	}

	/**
	 * Formatea un numero para guardarlo en un atributo XML: punto decimal, sin separador de
	 * miles ni notacion exponencial y sin ceros finales. Se puede leer con Double.valueOf.
	 *
	 * @param valor Numero
	 * @return Texto del numero, o cadena vacia si es nulo
	 */
	public static String formatear(Double valor) {
		if (valor == null) return "";
		// "NaN" and "Infinity" are returned as Double.toString gives them, and Double.valueOf
		// reads them back.
		if (valor.isNaN() || valor.isInfinite()) return valor.toString();
		// valueOf goes through Double.toString, so 0.1 gives "0.1", not its binary expansion.
		// 100.0 strips to 1E+2 and prints as "100", and 2.50 gives "2.5".
		return BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString();
	}
}
