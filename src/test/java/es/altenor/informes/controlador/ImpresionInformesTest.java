package es.altenor.informes.controlador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.altenor.informes.Dialogos;
import es.altenor.informes.Interfaz;
import es.altenor.widgets.enums.EditorOptionsActions;

/**
 * Listados, informes y memorias contables impresos como los imprime el usuario, con las plantillas
 * de ejemplo/ y rellenando los dialogos de filtros y de periodos.
 */
class ImpresionInformesTest {

	@BeforeEach
	void pantallaLibre() {
		// This runs before every test, so no test depends on a screen left open by another.
		Dialogos.cerrarPantallaAnterior();
	}

	/** Si una prueba falla antes de abrir su ventana, su accion pendiente no actua en la prueba siguiente */
	private boolean enCurso = true;

	@AfterEach
	void terminar() {
		enCurso = false;
	}

	private void alAbrirse(String titulo, Consumer<Shell> accion) {
		Interfaz.alAbrirse(titulo, shell -> {
			if (enCurso) accion.accept(shell);
		});
	}

	@Test
	void listadoEnPdfConLosRegistrosDeLaConsulta(@TempDir Path carpeta) throws Exception {
		File pdf = carpeta.resolve("listado.pdf").toFile();
		alAbrirse("Selector de filtros", shell -> {
			List<Combo> combos = Dialogos.controles(shell, Combo.class);
			List<StyledText> textos = Dialogos.controles(shell, StyledText.class);
			// Filtro por poblacion: nombre, descripcion y una condicion con un valor
			Dialogos.elegir(combos.get(0), "filtro_poblacion_cliente");
			textos.get(0).setText("Población: Sevilla");
			Dialogos.elegir(combos.get(1), "AND");
			Dialogos.elegir(combos.get(2), "Población del cliente");
			Dialogos.elegir(combos.get(3), "IGUAL");
			Dialogos.elegir(combos.get(4), "Sin campo (valor)");
			textos.get(1).setText("Sevilla");
			List<Button> botones = Dialogos.controles(shell, Button.class);
			// The button indices follow the order in which the dialog creates its buttons. A
			// change in that layout would press the wrong button.
			Dialogos.pulsar(botones.get(0));	// agregar condicion
			Dialogos.pulsar(botones.get(2));	// agregar filtro
			Dialogos.pulsar(shell, EditorOptionsActions.Validate);
		});
		// The generated query is written to the console, so it is checked from the captured output
		// and not from the PDF.
		String salida = Interfaz.salida(() -> AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Listado", "-p",
				ejemplo("listado.xml"), "-d", ejemplo("listado_datos.xml"), "-i", "NoImprimir", "-s", pdf.getPath() }));
		// La consulta lleva los campos de la tabla y el filtro elegido
		assertTrue(salida.contains("<campo id=\"2\" nombre=\"clientes.nombre_cliente\"/>"), salida);
		assertTrue(salida.contains("campoBase=\"poblacion_cliente\"") && salida.contains("valor=\"Sevilla\""), salida);
		// El PDF lista las dos filas que devuelve la conexion autonoma, con la cabecera y el filtro
		String texto = texto(pdf);
		assertTrue(texto.contains("Listado de clientes") && texto.contains("Distribuciones Altenor, S.L."), texto);
		assertTrue(texto.contains("Población: Sevilla"), texto);
		// The self-contained connection returns two rows of placeholder values named
		// "valor_<field>_<row>", with rows counted from 0.
		for (int fila = 0; fila < 2; fila++) {
			assertTrue(texto.contains("valor_clientes.codigo_cliente_" + fila + " valor_clientes.nombre_cliente_" + fila
					+ " valor_clientes.poblacion_cliente_" + fila), texto);
		}
	}

	@Test
	void informeEnPdfConLosPeriodosElegidos(@TempDir Path carpeta) throws Exception {
		File pdf = carpeta.resolve("informe.pdf").toFile();
		alAbrirse("Selección de periodos", shell -> {
			Dialogos.anadirPeriodo(shell, "2023", "Enero", "Anual");
			Dialogos.anadirPeriodo(shell, "2024", "Enero", "Anual");
			Dialogos.pulsar(shell, EditorOptionsActions.Validate);
		});
		// La plantilla tiene filasInforme="4": son filas de la hoja, no documentos por pagina
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Informe", "-p", ejemplo("informe.xml"), "-d",
				ejemplo("informe_datos.xml"), "-f", ejemplo("informe_resolucion.xml"), "-s", pdf.getPath() });
		String texto = texto(pdf);
		assertTrue(texto.contains("Cuenta de resultados Distribuciones Altenor, S.L."), texto);
		assertTrue(texto.contains("01/01/2023 - 31/12/2023 01/01/2024 - 31/12/2024"), texto);
		// Ventas y compras del fichero de resolucion (compras en valor absoluto), margen (ACU) y
		// porcentaje (OPE) calculados en cada periodo
		assertTrue(texto.contains("Ventas " + importe(12500.5) + " " + importe(15000)), texto);
		assertTrue(texto.contains("Compras " + importe(8300.25) + " " + importe(9000)), texto);
		assertTrue(texto.contains("Margen " + importe(4200.25) + " " + importe(6000)), texto);
		// Each percentage is margin over sales: 4200.25 / 12500.5 * 100 ≈ 33.60, and 6000 / 15000
		// * 100 = 40.00.
		assertTrue(texto.contains("Margen sobre ventas (%) " + importe(33.6) + " " + importe(40)), texto);
	}

	@Test
	void dosTextosExtendidosQuePasanDePagina(@TempDir Path carpeta) throws Exception {
		// El segundo texto extendido baja lo que crece el primero, una sola vez: no empieza fuera de la hoja
		String a = "", b = "";
		// The two texts each hold 90 numbered tokens separated by "//". substring(2) drops the
		// leading separator, so each text starts at "A1" or "B1".
		for (int i = 1; i <= 90; i++) {
			a += "//A" + i;
			b += "//B" + i;
		}
		String texto = "<campo name=\"%s\" type=\"Texto\" extendido=\"true\" value=\"%s\" id=\"%d\" x=\"10\" y=\"%d\" ancho=\"100\" alto=\"6\"/>";
		Path plantilla = carpeta.resolve("textos.xml");
		// "." does not match line breaks, so the greedy pattern only reaches the last "/>" on the
		// chart field's line. That field becomes two extended texts with ids 3 and 4, at y 25 and
		// y 35.
		Files.writeString(plantilla, Files.readString(Path.of(ejemplo("grafica.xml"))).replaceAll("<campo name=\"grafica\".*/>",
				String.format(texto, "a", a.substring(2), 3, 25) + String.format(texto, "b", b.substring(2), 4, 35)));
		File pdf = carpeta.resolve("textos.pdf").toFile();
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Informe", "-p", plantilla.toString(), "-d",
				ejemplo("grafica_datos.xml"), "-f", ejemplo("grafica_periodos.xml") + "," + ejemplo("grafica_resolucion.xml"), "-i",
				"NoImprimir", "-s", pdf.getPath() });
		// Solo el texto que cae dentro de cada hoja
		String visible = "";
		// Only the text inside each page's media box is kept, because text placed beyond the sheet
		// still appears in a plain extraction. "B10" is read near the start of the second text,
		// which would not fall inside any page if that text started past the bottom.
		try (PDDocument documento = PDDocument.load(pdf)) {
			PDFTextStripperByArea lector = new PDFTextStripperByArea();
			for (PDPage pagina : documento.getPages()) {
				lector.addRegion("hoja", new Rectangle2D.Float(0, 0, pagina.getMediaBox().getWidth(),
						pagina.getMediaBox().getHeight()));
				lector.extractRegions(pagina);
				visible += lector.getTextForRegion("hoja");
			}
		}
		assertTrue(visible.contains("B10"), visible);
	}

	@Test
	void informeEnHojaDeCalculo(@TempDir Path carpeta) throws Exception {
		File xls = carpeta.resolve("informe.xls").toFile();
		// The leftover file is not a workbook. HSSFWorkbook can only read the result if the
		// program replaced the file instead of keeping it.
		Files.writeString(xls.toPath(), "hoja de una impresion anterior");	// se sustituye
		alAbrirse("Selección de periodos", shell -> {
			// The first combo is the output format. It is set before the periods are added.
			Dialogos.elegir(Dialogos.controles(shell, Combo.class).get(0), "HojaCalculo");
			Dialogos.anadirPeriodo(shell, "2023", "Enero", "Anual");
			Dialogos.anadirPeriodo(shell, "2024", "Enero", "Anual");
			Dialogos.pulsar(shell, EditorOptionsActions.Validate);
		});
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Informe", "-p", ejemplo("informe.xml"), "-d",
				ejemplo("informe_datos.xml"), "-f", ejemplo("informe_resolucion.xml"), "-s", xls.getPath() });
		try (HSSFWorkbook libro = new HSSFWorkbook(new FileInputStream(xls))) {
			HSSFSheet hoja = libro.getSheetAt(0);
			// Fila 1: periodos; columna 0: descripciones; una columna por periodo desde la 2
			assertEquals("01/01/2023 - 31/12/2023", hoja.getRow(1).getCell(2).getStringCellValue());
			assertEquals("01/01/2024 - 31/12/2024", hoja.getRow(1).getCell(3).getStringCellValue());
			assertEquals("Ventas", hoja.getRow(3).getCell(0).getStringCellValue());
			// Values read directly from the resolution file compare exactly. The computed
			// percentage on the last line needs a tolerance.
			assertEquals(12500.5, hoja.getRow(3).getCell(2).getNumericCellValue());
			assertEquals(8300.25, hoja.getRow(4).getCell(2).getNumericCellValue());
			assertEquals("Margen", hoja.getRow(5).getCell(0).getStringCellValue());
			assertEquals(4200.25, hoja.getRow(5).getCell(2).getNumericCellValue());
			assertEquals(6000, hoja.getRow(5).getCell(3).getNumericCellValue());
			assertEquals(40, hoja.getRow(6).getCell(3).getNumericCellValue(), 1e-9);
		}
	}

	@Test
	void periodosDeUnaMemoriaYSuImpresionEnWord(@TempDir Path carpeta) throws Exception {
		// Como en el README: la plantilla se copia a una carpeta de trabajo
		File plantilla = carpeta.resolve("memoria.zip").toFile();
		// Files.copy without options fails if the target exists, which holds because the temporary
		// folder is new for each test.
		Files.copy(Path.of(ejemplo("memoria.zip")), plantilla.toPath());
		File periodos = carpeta.resolve("periodos.xml").toFile();

		// 1. Los periodos: la memoria propone los cinco ultimos ejercicios y se aceptan
		List<String> filas = new ArrayList<>();
		alAbrirse("Selección de periodos", shell -> {
			// Columns 2, 0 and 1 are the period's number, start date and end date, as the expected
			// "1 01/01/... 31/12/..." shows.
			for (TableItem item : Dialogos.controles(shell, Table.class).get(0).getItems()) filas.add(item.getText(2) + " " + item.getText(0) + " " + item.getText(1));
			// La memoria avisa de que no se ha elegido documento de plantilla (la impresion usa el de la plantilla)
			alAbrirse("Error en los periodos", Dialogos::aceptar);
			Dialogos.pulsar(shell, EditorOptionsActions.Validate);
		});
		AltenorInformes.main(new String[] { "-m", "PERIODOS", "-t", "MemoriaContable", "-p", plantilla.getPath(), "-f", periodos.getPath() });
		// The proposed periods are the five years before the current one, newest first. Id 1 is
		// the previous year and id 5 is four years before that.
		int anyo = Year.now().getValue() - 1;
		assertEquals(5, filas.size());
		assertEquals("1 01/01/" + anyo + " 31/12/" + anyo, filas.get(0));
		String xml = Files.readString(periodos.toPath());
		assertTrue(xml.contains("<periodo desde=\"" + anyo + "-01-01\" hasta=\"" + anyo + "-12-31\" id=\"1\"/>"), xml);
		assertTrue(xml.contains("<periodo desde=\"" + (anyo - 4) + "-01-01\" hasta=\"" + (anyo - 4) + "-12-31\" id=\"5\"/>"), xml);
		// Solo las formulas que no se calculan en linea (EXT), no ACU ni OPE
		assertTrue(xml.contains("idSustitucion=\"VENTAS\"") && xml.contains("idSustitucion=\"VENTAS_ANTERIOR\""), xml);
		assertTrue(!xml.contains("tipoFormula=\"ACU\"") && !xml.contains("tipoFormula=\"OPE\""), xml);

		// 2. La impresion: el documento Word de la plantilla, copiado junto a ella, con los valores
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "MemoriaContable", "-p", plantilla.getPath(), "-f",
				periodos.getPath() + "," + ejemplo("memoria_resolucion.xml"), "-i", "DocumentoDOC", "-s", carpeta.resolve("memoria.docx").toString() });
		// The Word file is written with a numeric prefix and "_" in front of the given name.
		// Exactly one such file must exist.
		File[] generados = carpeta.toFile().listFiles((dir, nombre) -> nombre.matches("\\d+_memoria\\.docx"));
		assertEquals(1, generados.length);
		String texto;
		try (XWPFDocument documento = new XWPFDocument(new FileInputStream(generados[0]))) {
			texto = new XWPFWordExtractor(documento).getText();
		}
		assertTrue(texto.contains("asciende a " + importe(250000) + " euros, frente a " + importe(230000) + " euros"), texto);
		assertTrue(texto.contains("Las compras suman " + importe(180000.5) + " euros."), texto);
		assertTrue(texto.contains("Margen\t" + importe(69999.5)), texto);
		// The margin is 250000 - 180000.5 = 69999.5, and 69999.5 * 100 / 250000 = 27.9998, which
		// is formatted as 28.00.
		assertTrue(texto.contains("Margen sobre ventas (%)\t" + importe(69999.5 * 100 / 250000)), texto);
		// A "{{" left in the text means a placeholder of the Word template was not replaced.
		assertTrue(!texto.contains("{{"), texto);
	}

	static String ejemplo(String nombre) {
		return new File("ejemplo", nombre).getAbsolutePath();
	}

	/** Importe con la mascara de las formulas (dos decimales, con los separadores del sistema) */
	static String importe(double valor) {
		// DecimalFormat uses the default locale's separators. The expected text only matches when
		// the program formats in the same locale.
		return new DecimalFormat("#,##0.00").format(valor);
	}

	static String texto(File pdf) throws IOException {
		// This makes a missing file fail with its path instead of an IOException from the load.
		assertTrue(pdf.exists(), "se ha escrito " + pdf);
		try (PDDocument documento = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(documento);
		}
	}
}
