/*
 * Drives the report designer through its real SWT windows, as a user would. Each test opens the
 * designer in EDICION mode on a temporary template, acts on the Documento, Esquema de datos,
 * Fórmulas or memory tab, and saves. It then reads the saved XML back with LectorDOMPlantillas,
 * and usually also runs IMPRESION to check the printed PDF or Word output. The helpers follow one
 * order: handlers for windows and dialogs are registered with Interfaz.alAbrirse before the call
 * that opens them. Because SWT setters do not fire events, the helpers send Selection events by
 * hand.
 */
package es.altenor.informes.vista;

import static es.altenor.informes.Dialogos.controles;
import static es.altenor.informes.Dialogos.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.altenor.informes.Dialogos;
import es.altenor.informes.Interfaz;
import es.altenor.informes.controlador.AltenorInformes;
import es.altenor.informes.controlador.lectores.LectorDOMPlantillas;
import es.altenor.informes.modelo.ConfiguracionPagina;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.campos.CampoFormula;
import es.altenor.informes.modelo.campos.CampoGrafica;
import es.altenor.informes.modelo.enums.TipoFormato;
import es.altenor.widgets.editor.EditorTreeToolActions;
import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.modelos.formulas.Formula;
import es.altenor.widgets.modelos.schemas.SchemaTable;
import es.altenor.widgets.modelos.schemas.TableField;

/**
 * Las pestañas Documento, Esquema de datos, Fórmulas y Fórmulas de la memoria del diseñador
 * (-m EDICION), manejadas como el usuario: lo que se fija en ellas llega a la plantilla guardada y
 * al documento impreso.
 */
class PestanasTest {

	/**
	 * Fields file passed with -d to every editing session that does not name its own, resolved
	 * against the ejemplo folder.
	 */
	static final String CAMPOS = ejemplo("campos.xml");

	/**
	 * Runs both before and after each test, so a screen left open by one test, or by a failed
	 * action, cannot receive the next test's handlers.
	 */
	@BeforeEach
	@AfterEach
	void pantallaLibre() {
		Dialogos.cerrarPantallaAnterior();
	}

	@Test
	void documentoFijaHojaMargenesYEtiquetas(@TempDir Path carpeta) throws Exception {
		File plantilla = carpeta.resolve("etiquetas.zip").toFile();
		editar("Etiqueta", plantilla, shell -> {
			TabDocumento tab = controles(shell, TabDocumento.class).get(0);
			// The combo is found by the label in front of it, so these calls depend on the tab's
			// label texts and not on the controls' positions.
			Dialogos.elegir(rotulado(tab, "Formato:", Combo.class), "A5");
			Dialogos.pulsar(rotulado(tab, "Apaisado:", Button.class));
			// The spinners hold hundredths of a millimetre: 500 is saved as 5.0 mm, 800 as 8.0,
			// 400 as 4.0 and 300 as 3.0, as the list assertion below expects.
			poner(rotulado(tab, "Izquierdo (mm):", Spinner.class), 500);
			poner(rotulado(tab, "Superior (mm):", Spinner.class), 800);
			poner(rotulado(tab, "Filas:", Spinner.class), 2);
			poner(rotulado(tab, "Columnas:", Spinner.class), 2);
			poner(rotulado(tab, "Separación vertical (mm):", Spinner.class), 400);
			poner(rotulado(tab, "Separación horizontal (mm):", Spinner.class), 300);
			// Saving writes the template; without this the file read below would not exist.
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		// The designer was pointed at a .zip path, but the loader is given the .xml path with the
		// same base name.
		Documento documento = LectorDOMPlantillas.cargarPlantilla(xml(plantilla));
		ConfiguracionPagina pagina = documento.getConfiguracionPagina();
		assertEquals(TipoFormato.A5, pagina.getFormato());
		assertTrue(documento.isApaisado());
		// Values in getter order: width, height, left margin, top margin, rows, columns, vertical
		// gap, horizontal gap. With landscape on, A5 reads as 210 wide by 148 high.
		assertEquals(List.of(210.0, 148.0, 5.0, 8.0, 2, 2, 4.0, 3.0), List.of(pagina.getAncho(), pagina.getAlto(),
				pagina.getMargenIzquierdo(), pagina.getMargenSuperior(), pagina.getFilas(), pagina.getColumnas(),
				pagina.getMargenVertical(), pagina.getMargenHorizontal()));

		// Cinco etiquetas de cuatro en cuatro: dos hojas A5 apaisadas
		File pdf = carpeta.resolve("etiquetas.pdf").toFile();
		// Prints the saved template in IMPRESION mode straight to a PDF, using the sample labels
		// data, with NoImprimir as the -i value.
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Etiqueta", "-p", xml(plantilla), "-d",
				ejemplo("etiquetas_datos.xml"), "-i", "NoImprimir", "-s", pdf.getPath(), "-e", "0" });
		try (PDDocument impreso = PDDocument.load(pdf)) {
			assertEquals(2, impreso.getNumberOfPages());
			PDRectangle hoja = impreso.getPage(0).getMediaBox();
			// 210 mm is 210 / 25.4 × 72 ≈ 595 points and 148 mm is ≈ 419.5, so a one-point
			// tolerance accepts the landscape A5 sheet.
			assertEquals(595, hoja.getWidth(), 1);
			assertEquals(420, hoja.getHeight(), 1);
		}
	}

	@Test
	void documentoDaSusFuentesALosCamposNuevos(@TempDir Path carpeta) throws Exception {
		File plantilla = carpeta.resolve("factura.xml").toFile();
		// Writes a bare template as plain XML, with no zip, that has a text font and a header
		// section named fld_cabecera. The new text field has to take its font from this template.
		Files.writeString(plantilla.toPath(), "<Configuracion><informe type=\"Documento\" name=\"Factura\" formato=\"A4\" alto=\"297\" ancho=\"210\">"
				+ "<fuentes><fuente name=\"DejaVu Serif;14;1;0\" type=\"fuenteTexto\"/></fuentes><pagina id=\"1\" name=\"Principal\" type=\"Normal\">"
				+ "<margenes sup=\"10\" inf=\"10\" der=\"10\" izq=\"10\"/><seccion name=\"fld_cabecera\" id=\"2\" type=\"Cabecera\" x=\"0\" y=\"0\""
				+ " alto=\"60\" ancho=\"190\" repeticion=\"Todas\"/></pagina></informe></Configuracion>");
		// Filled inside the window action and checked afterwards, so an assertion failure is not
		// raised on the UI callback.
		List<String> fuente = new ArrayList<>();
		editar("Documento", plantilla, shell -> {
			// The Textos field of the Documento tab must show the font string from the template's
			// fuentes element.
			fuente.add(rotulado(controles(shell, TabDocumento.class).get(0), "Textos:", Text.class).getText());
			pestana(shell, "Campos");
			// Selects the header section so that AddText puts the new text field inside it.
			elegir(arbol(shell), "fld_cabecera");
			pulsar(shell, EditorTreeToolActions.AddText);
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		assertEquals(List.of("DejaVu Serif;14;1;0"), fuente);
		// El texto añadido se imprime con la fuente de textos del documento
		File pdf = carpeta.resolve("factura.pdf").toFile();
		File datos = carpeta.resolve("datos.xml").toFile();
		Files.writeString(datos.toPath(), "<informe><seccion name=\"fld_cabecera\"><campo name=\"numero\" value=\"F-1\"/></seccion></informe>");
		// No -e argument here, unlike the label printout.
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Documento", "-p", plantilla.getPath(), "-d", datos.getPath(),
				"-i", "NoImprimir", "-s", pdf.getPath() });
		List<TextPosition> letras = new ArrayList<>();
		try (PDDocument documento = PDDocument.load(pdf)) {
			// Collects the glyph positions only for the run whose text is exactly "Texto", which
			// is the text the new field prints. All other text on the page is ignored.
			PDFTextStripper lector = new PDFTextStripper() {
				@Override
				protected void writeString(String texto, List<TextPosition> posiciones) {
					if (texto.equals("Texto")) letras.addAll(posiciones);
				}
			};
			// Only the first page is read; the header field is expected there.
			lector.setEndPage(1);
			lector.getText(documento);
		}
		// Five positions, one for each letter of "Texto", show that the run was found exactly once
		// on that page.
		assertEquals(5, letras.size());
		// The font name is passed as the failure message, so a failed check shows which font was
		// embedded.
		assertTrue(letras.get(0).getFont().getName().contains("DejaVuSerif-Bold"), letras.get(0).getFont().getName());
		assertEquals(14, letras.get(0).getFontSizeInPt(), 0.5);
	}

	@Test
	void esquemaEligeTablasCamposYFiltros(@TempDir Path carpeta) throws Exception {
		File plantilla = carpeta.resolve("listado.zip").toFile();
		List<String> disponibles = new ArrayList<>();
		editar("Listado", plantilla, shell -> {
			pestana(shell, "Esquema de datos");
			// The tab's trees are taken in the order controles returns them: schema tables, then
			// the chosen tables and their fields, then the table's fields.
			List<Tree> arboles = controles(controles(shell, TabSchema.class).get(0), Tree.class);
			Tree esquema = arboles.get(0), secciones = arboles.get(1), campos = arboles.get(2);
			elegir(esquema, "Facturas");
			for (String campo : new String[] { "Número de factura", "Fecha de factura", "Total de la factura" }) {
				// setChecked fires no event, so each checked item also gets a Selection event for
				// the tab to register the mark.
				TreeItem item = buscar(campos.getItems(), campo);
				item.setChecked(true);
				seleccionar(campos, item);
			}
			// Uses the context menu of the schema tree; it adds the selected table with the fields
			// marked above.
			menu(esquema, "Añadir la tabla con los campos marcados");
			// In the second tree, selecting a field and then Añadir filtro attaches the filter to
			// that field. The saved data below shows it as filtro_fecha_factura on fecha_factura.
			elegir(secciones, "Fecha de factura");
			menu(secciones, "Añadir filtro");
			// Los campos disponibles de la pestaña Campos son los de las tablas elegidas
			pestana(shell, "Campos");
			// Read only after switching to Campos; the values are the display names of the fields
			// offered for the facturas section.
			disponibles.addAll(GeneradorDeInformes.getCamposDisponibles().getCamposDeSeccion("facturas").values());
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		// Only the last three entries are compared, so any fields the section offered before are
		// ignored. The expected order is not the order in which the fields were marked.
		assertEquals(List.of("Fecha de factura", "Número de factura", "Total de la factura"), disponibles.subList(disponibles.size() - 3, disponibles.size()));
		Documento documento = LectorDOMPlantillas.cargarPlantilla(xml(plantilla));
		assertEquals(1, documento.getTablas().size());
		SchemaTable tabla = documento.getTablas().get(0);
		List<String> leidos = new ArrayList<>();
		for (TableField campo : tabla.getCampos()) {
			// Builds the field name followed by the names of its filters, each with a space in
			// front. A field with no filters reduces to its bare name.
			leidos.add(campo.getName() + campo.getFiltros().stream().map(f -> " " + f.getName()).reduce("", String::concat));
		}
		assertEquals("facturas", tabla.getName());
		// The display names marked in the tab are saved as column names; only fecha_factura
		// carries a filter.
		assertEquals(List.of("fecha_factura filtro_fecha_factura", "numero_factura", "total_factura"), leidos);

		// Al imprimir, el selector de filtros ofrece el filtro y la consulta lleva los campos
		List<String> filtros = new ArrayList<>();
		// During printing, a filter selector opens. Its first combo must list the saved filter;
		// Validate then lets the run go on.
		Interfaz.alAbrirse("Selector de filtros", selector -> {
			filtros.addAll(List.of(controles(selector, Combo.class).get(0).getItems()));
			Dialogos.pulsar(selector, EditorOptionsActions.Validate);
		});
		// Interfaz.salida returns text produced during the run. The check is that the query names
		// its fields as table.column.
		String salida = Interfaz.salida(() -> AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Listado", "-p",
				xml(plantilla), "-d", ejemplo("listado_datos.xml"), "-i", "NoImprimir", "-s", carpeta.resolve("l.pdf").toString() }));
		assertTrue(filtros.contains("filtro_fecha_factura"), filtros.toString());
		assertTrue(salida.contains("nombre=\"facturas.numero_factura\""), salida);
	}

	@Test
	void formulasDelInformeEnSusCamposYGraficas(@TempDir Path carpeta) throws Exception {
		File plantilla = carpeta.resolve("informe.zip").toFile();
		editar("Informe", plantilla, shell -> {
			// Two periods on the Documento tab; the chart saved below takes periods 1 and 2.
			poner(rotulado(controles(shell, TabDocumento.class).get(0), "Número de periodos:", Spinner.class), 2);
			pestana(shell, "Fórmulas");
			TabFormulas tab = controles(shell, TabFormulas.class).get(0);
			// Sin fórmula elegida, la nueva toma lo escrito; con una elegida, se edita la nueva
			formula(tab, "Ventas", "EXT - Externa", "70");
			boton(tab, "Añadir una fórmula nueva");
			boton(tab, "Añadir una fórmula nueva");
			formula(tab, "Compras", "EXT - Externa", "600");
			// The tab's first Button is the absolute-value toggle; it applies to the formula being
			// edited, Compras.
			Dialogos.pulsar(controles(tab, Button.class).get(0));	// valor absoluto
			boton(tab, "Añadir una fórmula nueva");
			formula(tab, "Margen", "OPE - Operación", "{1}-{2}");
			boton(tab, "Añadir una fórmula nueva");
			// Sobra is added and then removed at once, so it must not appear in the saved list and
			// must not take an identifier.
			formula(tab, "Sobra", "ACU - Acumulado", "1,2");
			boton(tab, "Eliminar la fórmula seleccionada");
			Table tabla = controles(tab, Table.class).get(0);
			// Selecting row 0 and firing the event loads Ventas into the editor. The parameter
			// text then changes from 70 to 700, which is what is saved.
			tabla.setSelection(0);
			tabla.notifyListeners(SWT.Selection, new Event());
			controles(tab, StyledText.class).get(1).setText("700");
			// La gráfica automática toma todas las fórmulas y periodos; el campo, la fórmula elegida
			alResponder("Gráfica automática", "Sí");
			pestana(shell, "Campos");
			elegir(arbol(shell), "fld_cabecera");
			// Registered before AddFormula opens the Campos list, which then picks Margen for the
			// new formula field.
			alElegirCampo("Margen");
			pulsar(shell, EditorTreeToolActions.AddFormula);
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		Documento documento = LectorDOMPlantillas.cargarPlantilla(xml(plantilla));
		List<String> formulas = new ArrayList<>();
		for (Formula formula : documento.getFormulas()) {
			formulas.add(formula.getIdentificadorDeResolucion() + " " + formula.getDescripcion() + " " + formula.getTipo().getId() + " "
					+ formula.getParametros() + (formula.isValorAbsoluto() ? " abs" : ""));
		}
		// Expected as: resolution id, description, type id, parameters and "abs" when absolute.
		// The ids run 1 to 3 with no gap left by the removed formula.
		assertEquals(List.of("1 Ventas EXT 700", "2 Compras EXT 600 abs", "3 Margen OPE {1}-{2}"), formulas);
		assertEquals(2, documento.getPeriodos());
		List<Campo> campos = documento.getPaginas().get(0).getSecciones().get(0).getCampos();
		// The first chart field in the first section of the first page is the automatic chart
		// added by answering Sí above.
		CampoGrafica grafica = (CampoGrafica) campos.stream().filter(c -> c instanceof CampoGrafica).findFirst().get();
		assertEquals(List.of(1, 2, 3), grafica.getFormulas());
		assertEquals(List.of(1, 2), grafica.getPeriodos());
		CampoFormula campo = (CampoFormula) campos.stream().filter(c -> c instanceof CampoFormula).findFirst().get();
		// Identifier 3 is Margen, the formula picked in the Campos list.
		assertEquals(3, campo.getFormula().getIdentificadorDeResolucion());

		// Impreso con dos periodos: el margen del primero, ventas menos compras en valor absoluto
		File pdf = carpeta.resolve("informe.pdf").toFile();
		// -f takes two files joined by a comma: the periods, then the solved values.
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Informe", "-p", xml(plantilla), "-d", ejemplo("grafica_datos.xml"),
				"-f", ejemplo("grafica_periodos.xml") + "," + ejemplo("grafica_resolucion.xml"), "-i", "NoImprimir", "-s", pdf.getPath() });
		String texto = texto(pdf);
		// 12500.5 − 8300.25 = 4200.25, formatted with the system separators, for example
		// "4,200.25" or "4.200,25".
		assertTrue(texto.contains(importe(12500.5 - 8300.25)), texto);
	}

	@Test
	void memoriaEnlazaFormulasConLasEtiquetasDelWord(@TempDir Path carpeta) throws Exception {
		File plantilla = carpeta.resolve("memoria.zip").toFile();
		// The sample is copied into the temporary folder, so saving changes only the copy.
		Files.copy(Path.of(ejemplo("memoria.zip")), plantilla.toPath());
		List<String> etiquetas = new ArrayList<>();
		editar("MemoriaContable", plantilla, shell -> {
			TabMemoria tab = controles(shell, TabMemoria.class).get(0);
			List<Combo> combos = controles(tab, Combo.class);
			// Combo 1 lists the Word tags; the first entry is empty, which lets a formula have no
			// tag.
			etiquetas.addAll(List.of(combos.get(1).getItems()));
			// Se quita la fórmula de las ventas del ejercicio anterior y otra toma su etiqueta
			Table tabla = controles(tab, Table.class).get(0);
			// Row 4 is the formula being removed; firing Selection loads it into the editor before
			// the delete button is pressed.
			tabla.setSelection(4);
			tabla.notifyListeners(SWT.Selection, new Event());
			boton(tab, "Eliminar la fórmula seleccionada");
			List<StyledText> textos = controles(tab, StyledText.class);
			// StyledText 1 is the description and 2 the parameters; combos 0, 1 and 2 are the
			// type, the Word tag and the period.
			textos.get(1).setText("Ventas de hace dos ejercicios");
			Dialogos.elegir(combos.get(0), "EXT - Externa");
			Dialogos.elegir(combos.get(1), "VENTAS_ANTERIOR");
			textos.get(2).setText("700");
			Dialogos.elegir(combos.get(2), "Periodo 3");
			// The new formula is only added on this click, after its fields are filled in; Save
			// then writes it.
			boton(tab, "Añadir una fórmula nueva");
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		assertEquals(List.of("", "COMPRAS", "MARGEN", "MARGEN_PORCENTAJE", "VENTAS", "VENTAS_ANTERIOR"), etiquetas);
		// El documento Word va en la plantilla guardada
		try (ZipFile zip = new ZipFile(plantilla)) {
			// The saved zip must hold both the Word document and the template XML.
			assertTrue(zip.getEntry("memoria.docx") != null && zip.getEntry("memoria.xml") != null);
		}
		// The new formula is at index 4 but has resolution id 6, so the id of the removed formula
		// was not reused for it.
		Formula nueva = LectorDOMPlantillas.cargarPlantilla(xml(plantilla)).getFormulas().get(4);
		assertEquals("6 VENTAS_ANTERIOR 3", nueva.getIdentificadorDeResolucion() + " " + nueva.getIdentificadorDeSustitucion() + " " + nueva.getPeriodo());

		// Periodos e impresión: el valor de la nueva fórmula ocupa su etiqueta en el Word
		File periodos = carpeta.resolve("periodos.xml").toFile();
		// The nested handler is registered inside the selector's action. The error dialog that
		// Validate opens is therefore already covered when it appears, and it is accepted.
		Interfaz.alAbrirse("Selección de periodos", selector -> {
			Interfaz.alAbrirse("Error en los periodos", Dialogos::aceptar);
			Dialogos.pulsar(selector, EditorOptionsActions.Validate);
		});
		// PERIODOS mode writes the periods file used by the printout below.
		AltenorInformes.main(new String[] { "-m", "PERIODOS", "-t", "MemoriaContable", "-p", plantilla.getPath(), "-f", periodos.getPath() });
		// Closes whatever screen the periods run left open, before the next main call.
		Dialogos.cerrarPantallaAnterior();
		File resolucion = carpeta.resolve("resolucion.xml").toFile();
		// Solved values: formula 1 in period 1 is 250000, and formula 6, the new one, in period 3
		// is 210000.
		Files.writeString(resolucion.toPath(), "<resolverFormulas><formulaSolved idformula=\"1\" idperiodo=\"1\" solucion=\"250000\"/>"
				+ "<formulaSolved idformula=\"6\" idperiodo=\"3\" solucion=\"210000\"/></resolverFormulas>");
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "MemoriaContable", "-p", plantilla.getPath(), "-f",
				periodos.getPath() + "," + resolucion.getPath(), "-i", "DocumentoDOC", "-s", carpeta.resolve("salida.docx").toString() });
		// The Word file is looked for as digits followed by _memoria.docx in the folder, not at
		// the -s path. generados[0] assumes at least one such file exists.
		File[] generados = carpeta.toFile().listFiles((dir, nombre) -> nombre.matches("\\d+_memoria\\.docx"));
		try (XWPFDocument word = new XWPFDocument(new FileInputStream(generados[0]))) {
			String texto = new XWPFWordExtractor(word).getText();
			// The two amounts must appear in the Word text in the sentence where their tags were.
			assertTrue(texto.contains(importe(250000) + " euros, frente a " + importe(210000) + " euros"), texto);
		}
	}

	@Test
	void avisosDeLasPestanas(@TempDir Path carpeta) throws Exception {
		List<String> avisos = new ArrayList<>();
		List<String> estado = new ArrayList<>();
		// Documento: un margen que no deja sitio a las etiquetas se rechaza y el campo vuelve atrás
		editar("Etiqueta", carpeta.resolve("etiquetas.zip").toFile(), shell -> {
			TabDocumento tab = controles(shell, TabDocumento.class).get(0);
			// 20000 hundredths is a 200 mm left margin. No dialog handler is registered yet at
			// this point.
			poner(rotulado(tab, "Izquierdo (mm):", Spinner.class), 20000);
			// Registered after the left margin change, so the dialog is expected from the right
			// margin change that follows.
			alResponder("Dimensiones no válidas", "Aceptar", avisos);
			poner(rotulado(tab, "Derecho (mm):", Spinner.class), 2000);
			// After Aceptar, the right margin spinner reads 0: the rejected value is undone.
			estado.add("derecho " + rotulado(tab, "Derecho (mm):", Spinner.class).getSelection());
			// Closing without Save ends the session and leaves nothing written for this case.
			shell.close();
		});
		// Informe: pasar a periodos fijos borra las secciones de fórmulas, y se pregunta; quitar una
		// fórmula que usan otras también, y con "Sí" se quita de ellas
		editar("Informe", carpeta.resolve("informe.zip").toFile(), shell -> {
			TabDocumento documento = controles(shell, TabDocumento.class).get(0);
			// The first click toggles dynamic periods; the question handler is only set
			// afterwards, so the question is expected on the second click.
			Dialogos.pulsar(rotulado(documento, "Periodos dinámicos:", Button.class));
			alResponder("Cambio de periodos", "No", avisos);
			Dialogos.pulsar(rotulado(documento, "Periodos dinámicos:", Button.class));
			GeneradorDeInformes generador = controles(shell, GeneradorDeInformes.class).get(0);
			// With "No" answered, the report still has three formula sections, and its period
			// count is 0.
			estado.add("secciones " + generador.getReport().getSeccionesFormulas().size() + " periodos " + generador.getReport().getPeriodos());
			pestana(shell, "Fórmulas");
			TabFormulas tab = controles(shell, TabFormulas.class).get(0);
			formula(tab, "Ventas", "EXT - Externa", "700");
			boton(tab, "Añadir una fórmula nueva");
			for (String[] nueva : new String[][] { { "Compras", "EXT - Externa", "600" }, { "Margen", "OPE - Operación", "{1}-{2}" },
					{ "Suma", "ACU - Acumulado", "1, 2" } }) {
				boton(tab, "Añadir una fórmula nueva");
				formula(tab, nueva[0], nueva[1], nueva[2]);
			}
			Table tabla = controles(tab, Table.class).get(0);
			// Row 1 is Compras, which Margen ({1}-{2}) and Suma (1, 2) both use.
			tabla.setSelection(1);
			tabla.notifyListeners(SWT.Selection, new Event());
			alResponder("Fórmula en uso", "Sí", avisos);
			boton(tab, "Eliminar la fórmula seleccionada");
			// Column 0 is the description and column 2 the parameters. After "Sí", {1}-{2} became
			// {1}-0 and "1, 2" became "1": the references to Compras were replaced or dropped.
			for (TableItem fila : tabla.getItems()) estado.add(fila.getText(0) + " " + fila.getText(2));
			shell.close();
		});
		// Memoria: una etiqueta del Word que ya usa otra fórmula no se puede repetir
		File memoria = carpeta.resolve("memoria.zip").toFile();
		Files.copy(Path.of(ejemplo("memoria.zip")), memoria.toPath());
		editar("MemoriaContable", memoria, shell -> {
			TabMemoria tab = controles(shell, TabMemoria.class).get(0);
			// Registered before COMPRAS is chosen; that tag is already used by another formula in
			// the sample.
			alResponder("Identificador en uso", "Aceptar", avisos);
			Dialogos.elegir(controles(tab, Combo.class).get(1), "COMPRAS");
			// Column 4 of the first row still shows VENTAS, so the refused tag was not applied.
			estado.add(controles(tab, Table.class).get(0).getItem(0).getText(4));
			shell.close();
		});
		// Esquema: una tabla sin campos marcados no se añade
		editar("Listado", carpeta.resolve("listado.zip").toFile(), shell -> {
			pestana(shell, "Esquema de datos");
			List<Tree> arboles = controles(controles(shell, TabSchema.class).get(0), Tree.class);
			elegir(arboles.get(0), "Facturas");
			// Registered before the menu action, since no field of Facturas was marked.
			alResponder("Ningún campo marcado", "Aceptar", avisos);
			menu(arboles.get(0), "Añadir la tabla con los campos marcados");
			// The first item of the second tree has no children, so no table was added.
			estado.add("tablas " + arboles.get(1).getItem(0).getItemCount());
			shell.close();
		});
		// The titles are recorded in the order the dialogs opened across the four sessions.
		assertEquals(List.of("Dimensiones no válidas", "Cambio de periodos", "Fórmula en uso", "Identificador en uso", "Ningún campo marcado"), avisos);
		assertEquals(List.of("derecho 0", "secciones 3 periodos 0", "Ventas 700", "Margen {1}-0", "Suma 1", "VENTAS", "tablas 0"), estado);
	}

	// ------------------------------------------------------------------------------------------
	// Ayudas
	// ------------------------------------------------------------------------------------------

	/**
	 * Abre el diseñador sobre la plantilla y, al mostrarse, ejecuta la acción en su ventana; si la
	 * acción falla cierra la ventana y relanza el error
	 */
	static void editar(String tipo, File plantilla, Consumer<Shell> accion) {
		editar(tipo, plantilla, CAMPOS, accion);
	}

	/** Igual, con otro fichero de campos disponibles */
	static void editar(String tipo, File plantilla, String campos, Consumer<Shell> accion) {
		// Single-element array so the lambda can store the failure for the calling thread to read
		// after main returns.
		Throwable[] error = { null };
		Interfaz.alAbrirse(null, shell -> {
			try {
				accion.accept(shell);
			} catch (Throwable e) {
				error[0] = e;
				// Disposing the window ends the designer's run, so main returns and the error can
				// be re-thrown instead of the test hanging.
				if (!shell.isDisposed()) shell.dispose();
			}
		});
		// EDICION mode on the given template; the -n value is fixed for every session.
		List<String> argumentos = new ArrayList<>(List.of("-m", "EDICION", "-t", tipo, "-p", plantilla.getPath(), "-n", "Prueba"));
		argumentos.addAll(List.of("-d", campos));
		AltenorInformes.main(argumentos.toArray(new String[0]));
		// Clears the screen before any re-throw, so a failing test leaves no window for the next
		// one.
		Dialogos.cerrarPantallaAnterior();
		// A Consumer can only throw unchecked throwables, so these two casts cover what the action
		// can raise.
		if (error[0] instanceof RuntimeException) throw (RuntimeException) error[0];
		if (error[0] instanceof Error) throw (Error) error[0];
	}

	/** El control rotulado con la etiqueta dada: el primero de la clase que la sigue */
	static <T extends Control> T rotulado(Composite padre, String etiqueta, Class<T> tipo) {
		// Looks at each label with that text. A match with no later sibling of the requested type
		// does not stop the search; the loop moves to the next label with the same text.
		for (Label label : controles(padre, Label.class)) {
			if (!label.getText().equals(etiqueta)) continue;
			Control[] hermanos = label.getParent().getChildren();
			// Only controls after the label in the parent's child order count, so a control placed
			// before its label is never returned.
			for (int i = List.of(hermanos).indexOf(label) + 1; i < hermanos.length; i++) {
				if (tipo.isInstance(hermanos[i])) return tipo.cast(hermanos[i]);
			}
		}
		throw new AssertionError("No hay " + tipo.getSimpleName() + " rotulado " + etiqueta);
	}

	/** Cambia a la pestaña con ese título */
	static void pestana(Shell shell, String titulo) {
		TabFolder carpeta = controles(shell, TabFolder.class).get(0);
		for (TabItem item : carpeta.getItems()) {
			if (item.getText().equals(titulo)) {
				// setSelection fires no event, so the Selection event, with item set, is what
				// makes the tab's listeners react.
				carpeta.setSelection(item);
				Event evento = new Event();
				evento.item = item;
				carpeta.notifyListeners(SWT.Selection, evento);
				return;
			}
		}
		throw new AssertionError("No hay pestaña " + titulo);
	}

	/** Elige el nodo del árbol con ese texto */
	static TreeItem elegir(Tree arbol, String texto) {
		// Searches the whole tree, not only the top level, so a field name can be chosen inside a
		// table node.
		TreeItem item = buscar(arbol.getItems(), texto);
		if (item == null) throw new AssertionError(texto + " no está en el árbol");
		arbol.setSelection(item);
		seleccionar(arbol, item);
		return item;
	}

	/**
	 * The listeners read event.item, so it is filled in; a plain event would reach them with no
	 * item.
	 */
	static void seleccionar(Tree arbol, TreeItem item) {
		Event evento = new Event();
		evento.item = item;
		arbol.notifyListeners(SWT.Selection, evento);
	}

	/** El nodo con ese texto más cercano a la raíz */
	static TreeItem buscar(TreeItem[] items, String texto) {
		// Breadth-first: every node of one depth is checked before any child. With the same text
		// at several depths, the one nearest the root wins, and within a depth the first one in
		// order wins. Returns null when nothing matches.
		List<TreeItem> nivel = List.of(items);
		while (!nivel.isEmpty()) {
			List<TreeItem> siguiente = new ArrayList<>();
			for (TreeItem item : nivel) {
				if (item.getText().equals(texto)) return item;
				siguiente.addAll(List.of(item.getItems()));
			}
			nivel = siguiente;
		}
		return null;
	}

	/** Rellena descripción, tipo y parámetros de la fórmula */
	static void formula(TabFormulas tab, String descripcion, String tipo, String parametros) {
		// The tab's first StyledText is the description and the second the parameters; the first
		// Combo is the formula type.
		List<StyledText> textos = controles(tab, StyledText.class);
		textos.get(0).setText(descripcion);
		Dialogos.elegir(controles(tab, Combo.class).get(0), tipo);
		textos.get(1).setText(parametros);
	}

	/** Pulsa el botón con esa ayuda */
	static void boton(Composite padre, String ayuda) {
		for (Button boton : controles(padre, Button.class)) {
			// Compared against the tooltip from the given text's side, so buttons with no tooltip
			// are skipped without an error.
			if (ayuda.equals(boton.getToolTipText())) {
				Dialogos.pulsar(boton);
				return;
			}
		}
		throw new AssertionError("No hay botón " + ayuda);
	}

	/** Responde a la pregunta que se abra a continuación con el botón de ese texto */
	static void alResponder(String titulo, String respuesta) {
		alResponder(titulo, respuesta, new ArrayList<>());
	}

	/** Igual, y apunta el título del aviso */
	static void alResponder(String titulo, String respuesta, List<String> avisos) {
		// Only registers the handler; it has to be called before the action that opens the dialog.
		// If no button has the given text, the title is still recorded but nothing is pressed.
		Interfaz.alAbrirse(titulo, ventana -> {
			avisos.add(ventana.getText());
			for (Button boton : controles(ventana, Button.class)) {
				if (boton.getText().equals(respuesta)) {
					Dialogos.pulsar(boton);
					return;
				}
			}
		});
	}

	/** Elige en la ventana de campos que se abra a continuación el de ese texto */
	static void alElegirCampo(String texto) {
		Interfaz.alAbrirse("Campos", ventana -> {
			org.eclipse.swt.widgets.List lista = controles(ventana, org.eclipse.swt.widgets.List.class).get(0);
			// DefaultSelection, the event of a double click or Enter, is what accepts the choice
			// in the list.
			lista.setSelection(lista.indexOf(texto));
			lista.notifyListeners(SWT.DefaultSelection, new Event());
		});
	}

	/** El árbol de la pestaña Campos */
	static Tree arbol(Shell shell) {
		// The tree is looked up inside the control returned by TabCampos.getArbol, not in the
		// whole shell.
		return controles(controles(shell, TabCampos.class).get(0).getArbol(), Tree.class).get(0);
	}

	/** Pulsa el botón de la barra del árbol de la pestaña Campos */
	static void pulsar(Shell shell, EditorTreeToolActions accion) {
		for (ToolBar barra : controles(controles(shell, TabCampos.class).get(0).getArbol(), ToolBar.class)) {
			for (ToolItem item : barra.getItems()) {
				// Tool items are matched by the action stored as their data, compared by identity,
				// which is exact for enum constants.
				if (item.getData() == accion) {
					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		throw new AssertionError("La barra del árbol no ofrece " + accion);
	}

	/** Importe con la máscara de las fórmulas (dos decimales, separadores del sistema) */
	static String importe(double valor) {
		// The pattern follows the default locale: 4200.25 gives "4,200.25" or "4.200,25" depending
		// on the separators.
		return new DecimalFormat("#,##0.00").format(valor);
	}

	static String texto(File pdf) throws Exception {
		try (PDDocument documento = PDDocument.load(pdf)) {
			// Text of all pages, in PDFBox's default reading order.
			return new PDFTextStripper().getText(documento);
		}
	}

	/** Escribe un valor en el spinner (en centésimas si tiene decimales) */
	static void poner(Spinner spinner, int valor) {
		// setSelection fires no event, so the Selection event is needed for the tab to take the
		// value. With two digits, 500 shows as 5.00.
		spinner.setSelection(valor);
		spinner.notifyListeners(SWT.Selection, new Event());
	}

	static String xml(File zip) {
		// Maps the saved template path to the XML path the loader is given, for example
		// etiquetas.zip to etiquetas.xml.
		return zip.getPath().replace(".zip", ".xml");
	}

	static String ejemplo(String nombre) {
		// Resolved against the working directory, so the tests expect to run from the folder that
		// holds ejemplo.
		return new File("ejemplo", nombre).getAbsolutePath();
	}
}
