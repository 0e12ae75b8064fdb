package es.altenor.widgets.gestorXLS;

import java.io.File;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Creación de documentos de hoja de cálculo (.xls).
 */
public class GestorDocumentosXLS {

	private GestorDocumentosXLS() {
	}

	/**
	 * Crea un libro .xls vacío destinado a la ruta dada. El libro se guarda después con
	 * GestorVirtualXLS.guardarLibro; aquí solo se asegura que exista la carpeta de destino.
	 * @param ruta Ruta del fichero donde se guardará el libro
	 */
	public static HSSFWorkbook crearDocumentoXLS(String ruta) {
		// getAbsoluteFile gives a bare file name like "a.xls" the working directory as its parent
		// instead of null.
		File carpeta = new File(ruta).getAbsoluteFile().getParentFile();
		if (carpeta != null && !carpeta.exists()) {
			carpeta.mkdirs();
		}
		return new HSSFWorkbook();
	}
}
