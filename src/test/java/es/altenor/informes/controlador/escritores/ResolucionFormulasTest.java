/*
 * Checks that report formulas are solved per period, with EXT and unknown types taken from the
 * resolution file given to the standalone connection, and ACU and OPE computed by the writer from
 * other solutions. Each test writes that file and starts the connection before loading the
 * template and running a writer, whose results are then read back. The second test writes
 * solutions into an existing XLS sheet, replacing the formula labels in its cells.
 */
package es.altenor.informes.controlador.escritores;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.controlador.ConexionInformesAutonoma;
import es.altenor.informes.controlador.destinos.DestinoFichero;
import es.altenor.informes.controlador.lectores.LectorDOMPlantillas;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.PaginaPoblada;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.widgets.modelos.formulas.Periodo;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

/**
 * Resolucion de las formulas de un informe por periodo: las externas del fichero de resolucion de
 * la conexion autonoma y las ACU y OPE calculadas en linea por el escritor.
 */
class ResolucionFormulasTest {

	@Test
	void formulasEnLineaYExternasPorPeriodo(@TempDir Path carpeta) throws Exception {
		String plantilla = "<Configuracion><formulas>"
				+ formula(1, "EXT", "700", false)
				+ formula(2, "EXT", "600", true)
				+ formula(3, "ACU", "1, 13, 99", false)				// 99 no existe: cuenta 0; 13 se calcula despues
				+ formula(4, "OPE", "-({1} + {2}) * 2 / (1 + 1)", false)
				+ formula(5, "ACU", "3", false)						// acumulado de un acumulado
				+ formula(6, "OPE", "{1} / {7}", false)				// division por cero: sin valor
				+ formula(7, "EXT", "100", false)
				+ formula(8, "SAL", "800", false)					// tipo desconocido: lo resuelve el fichero
				+ formula(9, "OPE", "{1} * 1.5 + {10}", false)		// {10} no existe: cuenta 0
				+ formula(11, "ACU", "8", false)					// 8 no es numerica: sin valor
				+ formula(12, "OPE", "{2} - {1}", true)
				+ formula(13, "ACU", "-2", false)
				+ formula(14, "OPE", "{15} + 1", false)				// 15 se calcula despues
				+ formula(15, "ACU", "1", false)
				+ "</formulas><informe type=\"Informe\" name=\"prueba\"/></Configuracion>";
		File resolucion = carpeta.resolve("resolucion.xml").toFile();
		// Solutions by formula and period id: "(-400.25)" is a negative in brackets, and "n/d" is
		// not a number.
		Files.writeString(resolucion.toPath(), "<resolverFormulas>"
				+ solucion(1, 1, "1000.5") + solucion(2, 1, "(-400.25)") + solucion(7, 1, "0") + solucion(8, 1, "n/d")
				+ solucion(1, 2, "2000") + solucion(2, 2, "-500") + solucion(7, 2, "5") + solucion(8, 2, "3")
				+ "</resolverFormulas>");
		String ruta = carpeta.toString() + File.separator;
		// The fourth argument is the path of the resolution file the external formulas are read
		// from.
		ConectorInformes.iniciarConexion(new ConexionInformesAutonoma(ruta, ruta, ruta, resolucion.getPath()));

		Documento documento = LectorDOMPlantillas.cargarTexto(plantilla, "prueba.xml");
		// The period ids must match the idperiodo values in the resolution file, or those formulas
		// get no solution.
		documento.getPeriodosFormulas().add(new Periodo(1, new Date(), new Date()));
		documento.getPeriodosFormulas().add(new Periodo(2, new Date(), new Date()));
		// Minimal writer: string width is its character count, no images are drawn and the type is
		// empty, leaving formula resolution as the part under test.
		Escritor escritor = new Escritor(documento) {
			@Override
			public int getAnchoCadena(Campo campo, String cadena) {
				return cadena.length();
			}

			@Override
			public void generarImagenes(PaginaPoblada pagina) {
			}

			@Override
			public String getTipo() {
				return "";
			}
		};
		// Runs with no data reader. Period 1 trace: 2 is |-400.25| = 400.25 and 13 is ACU -2 =
		// -400.25. Then 3 = 1000.5 - 400.25 + 0 = 600.25, 4 = -(1000.5 + 400.25) * 2 / 2 =
		// -1400.75, and 12 = |400.25 - 1000.5| = 600.25. Formula 6 divides by 7 = 0, so it gets no
		// solution.
		escritor.iniciar(null, null);

		// Formula = solucion, por periodo (las que no se pueden calcular no tienen solucion)
		assertEquals("{1=1000.5, 2=400.25, 3=600.25, 4=-1400.75, 5=600.25, 7=0, 8=n/d, 9=1500.75, 12=600.25, 13=-400.25, 14=1001.5, 15=1000.5}",
				soluciones(escritor, 1).toString());
		// Period 2 trace: 6 = 2000 / 5 = 400, and 11 = 3 now that formula 8 is numeric. 12 = |500
		// - 2000| = 1500, and 9 = 2000 * 1.5 = 3000.
		assertEquals("{1=2000, 2=500, 3=1500, 4=-2500, 5=1500, 6=400, 7=5, 8=3, 9=3000, 11=3, 12=1500, 13=-500, 14=2001, 15=2000}",
				soluciones(escritor, 2).toString());
	}

	@Test
	void hojaDeCalculoAvanzadaConLasSolucionesEnSusEtiquetas(@TempDir Path carpeta) throws Exception {
		// La hoja de destino ya existe, con las etiquetas de las formulas (la 1 es la primera etiqueta)
		File xls = carpeta.resolve("avanzado.xls").toFile();
		try (HSSFWorkbook libro = new HSSFWorkbook(); FileOutputStream salida = new FileOutputStream(xls)) {
			HSSFSheet hoja = libro.createSheet();
			// The cell holding only the label should become a number, while a label inside longer
			// text is replaced in place.
			hoja.createRow(0).createCell(0).setCellValue("{{VENTAS}}");
			hoja.createRow(1).createCell(0).setCellValue("Ventas: {{VENTAS}} euros");
			libro.write(salida);
		}
		File resolucion = carpeta.resolve("resolucion.xml").toFile();
		Files.writeString(resolucion.toPath(), "<resolverFormulas>" + solucion(1, 1, "250") + "</resolverFormulas>");
		String ruta = carpeta.toString() + File.separator;
		ConectorInformes.iniciarConexion(new ConexionInformesAutonoma(ruta, ruta, ruta, resolucion.getPath()));
		Documento documento = LectorDOMPlantillas.cargarTexto("<Configuracion><informe type=\"InformeAvanzadoXLS\" name=\"prueba\"/></Configuracion>", "prueba.xml");
		documento.getPeriodosFormulas().add(new Periodo(1, new Date(), new Date()));
		documento.setDestino(new DestinoFichero(xls.getPath()));
		new EscritorXLS(documento).iniciar(null, null);

		try (HSSFWorkbook libro = new HSSFWorkbook(new FileInputStream(xls))) {
			// 250 is the period 1 solution of formula 1, matched to the first label in the sheet.
			assertEquals(250, libro.getSheetAt(0).getRow(0).getCell(0).getNumericCellValue());
			// El texto que sigue a la etiqueta se conserva
			assertEquals("Ventas: 250 euros", libro.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		}
	}

	/**
	 * fila takes the formula id and every formula goes on sheet 1. With valorAbsoluto true the
	 * solution becomes positive, as formulas 2 and 12 show.
	 */
	private static String formula(int id, String tipo, String parametros, boolean absoluto) {
		return "<formula id=\"" + id + "\" descripcion=\"Formula " + id + "\" parametros=\"" + parametros
				+ "\" fila=\"" + id + "\" hoja=\"1\" tipoFormula=\"" + tipo + "\" valorAbsoluto=\"" + absoluto + "\"/>";
	}

	private static String solucion(int formula, int periodo, String solucion) {
		return "<formulaSolved idformula=\"" + formula + "\" idperiodo=\"" + periodo + "\" solucion=\"" + solucion + "\"/>";
	}

	/**
	 * A TreeMap sorts entries by formula id, so toString gives a fixed order. Formulas with no
	 * solution for the period never appear.
	 */
	private static Map<Integer, String> soluciones(Escritor escritor, int periodo) {
		Map<Integer, String> soluciones = new TreeMap<>();
		for (FormulaResuelta resuelta : escritor.getFormulasResueltas().get(periodo)) {
			soluciones.put(resuelta.getId(), resuelta.getSolucion());
		}
		return soluciones;
	}
}
