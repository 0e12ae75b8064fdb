package es.altenor.widgets.gestorXLS;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Operaciones sobre un libro .xls en memoria: añadir hojas, escribir celdas y guardar el libro.
 */
public class GestorVirtualXLS {

	/**
	 * Tipo del valor que se escribe en una celda
	 */
	public enum TipoValorCelda {
		STRING,
		DOUBLE
	}

	private GestorVirtualXLS() {
	}

	/**
	 * Añade una hoja nueva al final del libro, llamada "Hoja n"
	 */
	public static HSSFSheet crearHojaEnLibro(HSSFWorkbook libro) {
		// The number is the sheet count plus one. For example, a book with 2 sheets gets "Hoja 3".
		return libro.createSheet("Hoja " + (libro.getNumberOfSheets() + 1));
	}

	/**
	 * Escribe un valor en la celda (fila, columna), con índices desde 0. Si la fila o la celda
	 * ya existen se reutilizan. Un valor DOUBLE que no es numérico se escribe como texto.
	 */
	public static void insertarCeldaEnHoja(HSSFSheet hoja, int fila, int columna, String valor, TipoValorCelda tipo) {
		// Existing rows and cells are reused, so writing one cell keeps the other cells of the
		// row.
		HSSFRow row = hoja.getRow(fila);
		if (row == null) {
			row = hoja.createRow(fila);
		}
		HSSFCell celda = row.getCell(columna);
		if (celda == null) {
			celda = row.createCell(columna);
		}

		// A null value skips parsing and goes to the text setter. trim lets " 12.5 " be stored as
		// the number 12.5.
		if (tipo == TipoValorCelda.DOUBLE && valor != null) {
			try {
				celda.setCellValue(Double.parseDouble(valor.trim()));
				return;
			} catch (NumberFormatException e) {
				// No es un número: se escribe como texto
			}
		}
		celda.setCellValue(valor);
	}

	/**
	 * Guarda el libro en el fichero de la ruta dada, sobrescribiéndolo
	 */
	public static void guardarLibro(HSSFWorkbook libro, String ruta) throws IOException {
		// try-with-resources closes the stream even if write fails. An existing file is truncated
		// when it is opened.
		try (OutputStream salida = new FileOutputStream(ruta)) {
			libro.write(salida);
		}
	}
}
