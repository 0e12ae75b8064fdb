/*
 * Drives the report designer's property-sheet dialogs through the real UI and then checks the
 * saved template and a printed PDF. Each test opens the editor with `editar`, selects a node in
 * the tree, and registers a handler with `Interfaz.alAbrirse` before pressing the row's "..."
 * button with `boton`, so the handler is in place when the dialog with that title opens. Accepted
 * dialogs (Validate) must change the saved template and the printed output. Abandoned ones (Clean
 * or Exit, with "No" to the unsaved-changes prompt) must leave them unchanged. The helpers reload
 * the template from disk with `campo` and print it through the command-line entry point with
 * `imprimir`.
 */
package es.altenor.informes.vista;

import static es.altenor.informes.Dialogos.controles;
import static es.altenor.informes.vista.PestanasTest.alElegirCampo;
import static es.altenor.informes.vista.PestanasTest.alResponder;
import static es.altenor.informes.vista.PestanasTest.arbol;
import static es.altenor.informes.vista.PestanasTest.buscar;
import static es.altenor.informes.vista.PestanasTest.editar;
import static es.altenor.informes.vista.PestanasTest.ejemplo;
import static es.altenor.informes.vista.PestanasTest.elegir;
import static es.altenor.informes.vista.PestanasTest.pulsar;
import static es.altenor.informes.vista.PestanasTest.texto;
import static es.altenor.informes.vista.PestanasTest.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import es.altenor.informes.Dialogos;
import es.altenor.informes.Interfaz;
import es.altenor.informes.controlador.AltenorInformes;
import es.altenor.informes.controlador.lectores.LectorDOMPlantillas;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.modelo.ConfiguracionGS1;
import es.altenor.informes.modelo.campos.CampoCodigoBarras;
import es.altenor.informes.modelo.campos.CampoCondicionado;
import es.altenor.informes.modelo.campos.CampoGrafica;
import es.altenor.informes.modelo.campos.CampoMultiFuente;
import es.altenor.informes.modelo.campos.CampoTexto;
import es.altenor.informes.modelo.condiciones.Condicion;
import es.altenor.widgets.editor.EditorTreeToolActions;
import es.altenor.widgets.enums.EditorOptionsActions;

/**
 * Los diálogos que abre la hoja de propiedades del diseñador, abiertos con su botón "..." como
 * lo hace el usuario: lo aceptado queda en el elemento, en la plantilla guardada y en el documento
 * impreso; lo cancelado no cambia nada.
 */
class DialogosDisenadorTest {

	/**
	 * The same method runs before and after each test, so every test starts and ends with no
	 * designer screen left open from another test.
	 */
	@BeforeEach
	@AfterEach
	void pantallaLibre() {
		Dialogos.cerrarPantallaAnterior();
	}

	@Test
	void textoExtendido(@TempDir Path carpeta) throws Exception {
		// The template is created in the temporary folder, so each run starts with no leftover
		// file.
		File plantilla = carpeta.resolve("texto.zip").toFile();
		List<String> mostrado = new ArrayList<>();
		editar("Documento", plantilla, shell -> {
			elegir(arbol(shell), "fld_cabecera");
			pulsar(shell, EditorTreeToolActions.AddExtendedText);
			// After the add action the tree selection is the new node; selecting it again by its
			// label goes through the same helper the user path uses, so the property sheet shows
			// the new field.
			elegir(arbol(shell), arbol(shell).getSelection()[0].getText());
			Interfaz.alAbrirse("Editor de texto extendido", dialogo -> {
				controles(dialogo, StyledText.class).get(0).setText("Primera línea del texto\nSegunda línea");
				Dialogos.pulsar(dialogo, EditorOptionsActions.Validate);
			});
			boton(shell, "Texto extendido");
			// Lo que se escribe y se abandona no cambia el texto
			Interfaz.alAbrirse("Editor de texto extendido", dialogo -> {
				// Records what the second dialog shows before it is edited, proving that the
				// first, validated text was stored in the element.
				mostrado.add(controles(dialogo, StyledText.class).get(0).getText());
				controles(dialogo, StyledText.class).get(0).setText("Descartado");
				// Clean leaves the dialog without saving, so "Descartado" must not reach the
				// field, the saved template or the PDF.
				Dialogos.pulsar(dialogo, EditorOptionsActions.Clean);
			});
			boton(shell, "Texto extendido");
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		assertEquals(List.of("Primera línea del texto\nSegunda línea"), mostrado);
		CampoTexto texto = (CampoTexto) campo(plantilla, CampoTexto.class);
		assertEquals("Primera línea del texto\nSegunda línea", texto.getTexto());
		// `imprimir` always writes to impreso.pdf in the same folder, so each call overwrites the
		// previous output.
		File pdf = imprimir(plantilla, ejemplo("factura_datos.xml"), carpeta);
		String impreso = texto(pdf);
		assertTrue(impreso.contains("Primera línea del texto") && impreso.contains("Segunda línea"), impreso);
		assertFalse(impreso.contains("Descartado"), impreso);
	}

	@Test
	void condicionesDeUnCampoCondicionado(@TempDir Path carpeta) throws Exception {
		File plantilla = carpeta.resolve("condiciones.zip").toFile();
		// A one-element array lets the dialog lambda write the row count back to the test body.
		int[] filas = { 0 };
		editar("Documento", plantilla, shell -> {
			elegir(arbol(shell), "fld_cabecera");
			alElegirCampo("Cliente");
			pulsar(shell, EditorTreeToolActions.AddConditionField);
			elegir(arbol(shell), arbol(shell).getSelection()[0].getText());
			Interfaz.alAbrirse("Gestor de condiciones", dialogo -> {
				List<Combo> combos = controles(dialogo, Combo.class);
				List<Text> textos = controles(dialogo, Text.class);
				// The three combos and two text boxes are filled in the order the dialog lays them
				// out, and the text boxes hold the result first and then the value compared.
				// Changing the control order in the dialog breaks these indexes.
				Dialogos.elegir(combos.get(0), "Texto");
				Dialogos.elegir(combos.get(1), "Igual");
				Dialogos.elegir(combos.get(2), "Cadena");
				textos.get(0).setText("Cliente preferente");
				textos.get(1).setText("Ferreteria Lopez S.L.");
				Dialogos.pulsar(dialogo, EditorOptionsActions.AddItem);
				// For the second row only the comparison changes to Default and the result text is
				// replaced, so the other combos keep the values chosen for the first row.
				Dialogos.elegir(combos.get(1), "Default");
				textos.get(0).setText("Cliente normal");
				Dialogos.pulsar(dialogo, EditorOptionsActions.AddItem);
				Dialogos.pulsar(dialogo, EditorOptionsActions.Validate);
			});
			boton(shell, "Condiciones");
			// Se quita una y se sale sin guardar
			Interfaz.alAbrirse("Gestor de condiciones", dialogo -> {
				Table tabla = controles(dialogo, Table.class).get(0);
				// Counted before the removal, so the expected 2 proves both added conditions were
				// saved by the first dialog.
				filas[0] = tabla.getItemCount();
				tabla.setSelection(0);
				Dialogos.pulsar(dialogo, EditorOptionsActions.RemoveItem);
				// The answer "No" is queued before Clean, which raises the unsaved-changes prompt
				// because a row was just removed, so the removal is thrown away.
				alResponder("Cambios sin guardar", "No");
				Dialogos.pulsar(dialogo, EditorOptionsActions.Clean);
			});
			boton(shell, "Condiciones");
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		assertEquals(2, filas[0]);
		CampoCondicionado condicionado = (CampoCondicionado) campo(plantilla, CampoCondicionado.class);
		List<String> condiciones = new ArrayList<>();
		for (Condicion condicion : condicionado.getListaCondiciones().getCondiciones()) {
			condiciones.add(condicion.getTipoCondicion() + " " + condicion.getMinimo() + " " + condicion.getResultado());
		}
		// The Default condition has no minimum, which prints as nothing and leaves two spaces
		// between its type and its result.
		assertEquals(List.of("Igual Ferreteria Lopez S.L. Cliente preferente", "Default  Cliente normal"), condiciones);
		String impreso = texto(imprimir(plantilla, ejemplo("factura_datos.xml"), carpeta));
		// Printing with factura_datos.xml must pick the Igual branch, so the default result must
		// not appear in the text.
		assertTrue(impreso.contains("Cliente preferente") && !impreso.contains("Cliente normal"), impreso);
	}

	@Test
	void mascaraGS1DeUnCodigoDeBarras(@TempDir Path carpeta) throws Exception {
		// This template is copied as XML rather than created as a zip. The campos.xml written next
		// supplies the gtin and lote fields under fld_cabecera that the mask dialog offers.
		File plantilla = carpeta.resolve("codigos.xml").toFile();
		Files.copy(Path.of(ejemplo("codigos.xml")), plantilla.toPath());
		File campos = carpeta.resolve("campos.xml").toFile();
		Files.writeString(campos.toPath(), "<documento><Codigos><fld_cabecera><gtin Descripcion=\"GTIN\" Tipo=\"1\"/>"
				+ "<lote Descripcion=\"Lote\" Tipo=\"1\"/></fld_cabecera></Codigos></documento>");
		List<String> cargada = new ArrayList<>();
		editar("Documento", plantilla, campos.getPath(), shell -> {
			elegir(arbol(shell), "Codigo_EAN128_GS1");
			// Vaciar la máscara y cancelar la deja como estaba
			Interfaz.alAbrirse("Máscara del código de barras", dialogo -> {
				Dialogos.pulsar(dialogo, EditorOptionsActions.Clean);
				Dialogos.pulsar(dialogo, EditorOptionsActions.Exit);
			});
			boton(shell, "Máscara del código de barras");
			// Se cambia el lote (10) por un número de serie (21) con el mismo campo
			Interfaz.alAbrirse("Máscara del código de barras", dialogo -> {
				List<Table> tablas = controles(dialogo, Table.class);
				// Table index 2 holds the elements already in the mask. Their labels, "(01) GTIN"
				// then "(10) Lote", are captured, so row 1 is the lot that is removed next.
				for (TableItem fila : tablas.get(2).getItems()) cargada.add(fila.getText());
				tablas.get(2).setSelection(1);
				Dialogos.pulsar(dialogo, EditorOptionsActions.RemoveItem);
				for (TableItem fila : tablas.get(0).getItems()) {
					if (((ConfiguracionGS1) fila.getData()).getId().equals("21")) tablas.get(0).setSelection(fila);
				}
				// Setting a selection from code fires no SWT selection event, so the listener that
				// refreshes the field table is notified by hand.
				tablas.get(0).notifyListeners(SWT.Selection, new Event());
				for (TableItem fila : tablas.get(1).getItems()) {
					// The new identifier 21 is paired with the same Lote field the removed element
					// used, so the mask keeps its data and only the prefix changes.
					if (fila.getText().equals("Lote")) tablas.get(1).setSelection(fila);
				}
				Dialogos.pulsar(dialogo, EditorOptionsActions.AddItem);
				Dialogos.pulsar(dialogo, EditorOptionsActions.Validate);
			});
			boton(shell, "Máscara del código de barras");
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		assertEquals(List.of("(01) GTIN", "(10) Lote"), cargada);
		CampoCodigoBarras codigo = (CampoCodigoBarras) campo(plantilla, CampoCodigoBarras.class, "Codigo_EAN128_GS1");
		// Worked result: GTIN keeps prefix 01, and the lot field now follows prefix 21, giving
		// 01${gtin}21${lote}.
		assertEquals("01${gtin}21${lote}", codigo.getMascara());
		// El código impreso lleva el GTIN y el número de serie
		File pdf = imprimir(plantilla, ejemplo("codigos_datos.xml"), carpeta);
		List<String> leidos = new ArrayList<>();
		try (PDDocument documento = PDDocument.load(pdf)) {
			// The first page is rendered at 300 dpi so the CODE_128 reader can resolve the bars.
			// TRY_HARDER and the single allowed format are hints passed to the multiple-barcode
			// reader.
			BufferedImage pagina = new PDFRenderer(documento).renderImageWithDPI(0, 300);
			Map<DecodeHintType, Object> pistas = Map.of(DecodeHintType.TRY_HARDER, true, DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.CODE_128));
			for (Result leido : new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(pagina))), pistas)) {
				leidos.add(leido.getText());
			}
		}
		// The check expects the mask's 01 prefix with the gtin value inside the decoded text, and
		// the 21 prefix with the lote value at its end, so only the serial prefix replaced the lot
		// one.
		assertTrue(leidos.stream().anyMatch(t -> t.contains("0108412345678905") && t.endsWith("21L2024")), leidos.toString());
	}

	@Test
	void fuentesDeUnCampoMultifuente(@TempDir Path carpeta) throws Exception {
		File plantilla = carpeta.resolve("campos.xml").toFile();
		Files.copy(Path.of(ejemplo("muestra_campos.xml")), plantilla.toPath());
		List<String> fuentes = new ArrayList<>();
		editar("Documento", plantilla, shell -> {
			elegir(arbol(shell), "ImporteDosFuentes");
			// Quitar la primera y salir sin guardar no cambia nada
			Interfaz.alAbrirse("Gestor de fuentes múltiples", dialogo -> {
				// This press removes the first font, and "No" to the prompt plus Clean discards
				// it, so the next dialog still lists both fonts.
				Dialogos.pulsar(controles(dialogo, Button.class).get(1));
				alResponder("Cambios sin guardar", "No");
				Dialogos.pulsar(dialogo, EditorOptionsActions.Clean);
			});
			boton(shell, "Fuentes");
			// Se quita la segunda: todo el número con la primera
			Interfaz.alAbrirse("Gestor de fuentes múltiples", dialogo -> {
				// Both fonts are captured here, 14 pt bold then 8 pt, before the button at index 3
				// removes the second.
				for (StyledText fuente : controles(dialogo, StyledText.class)) fuentes.add(fuente.getText());
				Dialogos.pulsar(controles(dialogo, Button.class).get(3));
				Dialogos.pulsar(dialogo, EditorOptionsActions.Validate);
			});
			boton(shell, "Fuentes");
			// Column 1 of the Fuentes row, trimmed, shows the value the sheet holds after
			// validation, and it must equal the remaining 14 pt font.
			fuentes.add(fila(shell, "Fuentes").getText(1).trim());
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		assertEquals(List.of("DejaVu Sans;14;1;0", "DejaVu Sans;8;0;0", "DejaVu Sans;14;1;0"), fuentes);
		CampoMultiFuente campo = (CampoMultiFuente) campo(plantilla, CampoMultiFuente.class);
		assertEquals(1, campo.getNumFuentes());
		// Impreso con la fuente que queda, la de 14 puntos
		List<TextPosition> letras = new ArrayList<>();
		File datos = carpeta.resolve("datos.xml").toFile();
		// A minimal data file gives importe_texto a known value, so the printed number can be
		// located exactly.
		Files.writeString(datos.toPath(), "<informe><seccion name=\"fld_cabecera\"><campo name=\"importe_texto\" value=\"1234,56\"/></seccion></informe>");
		try (PDDocument documento = PDDocument.load(imprimir(plantilla, datos.getPath(), carpeta))) {
			new PDFTextStripper() {
				@Override
				protected void writeString(String texto, List<TextPosition> posiciones) {
					// Collecting every TextPosition keeps one entry per glyph with its font size,
					// which the plain text output would lose.
					letras.addAll(posiciones);
				}
			}.getText(documento);
		}
		String texto = letras.stream().map(TextPosition::getUnicode).reduce("", String::concat);
		// The string is built by joining one unicode value per position, so an index into it is
		// also an index into `letras`. The next line checks the seven characters of "1234,56" at
		// 14 pt within 0.5.
		int inicio = texto.indexOf("1234,56");
		assertTrue(inicio >= 0, texto);
		for (TextPosition letra : letras.subList(inicio, inicio + 7)) assertEquals(14, letra.getFontSizeInPt(), 0.5);
	}

	@Test
	void configuracionDeUnaGrafica(@TempDir Path carpeta) throws Exception {
		File plantilla = carpeta.resolve("grafica.zip").toFile();
		List<String> mostrado = new ArrayList<>();
		editar("Informe", plantilla, shell -> {
			// The number of periods is set to 2 on the document tab before the formulas are
			// defined, and answering "Sí" to the automatic-chart prompt creates the Grafica_000
			// node selected below.
			PestanasTest.poner(PestanasTest.rotulado(controles(shell, TabDocumento.class).get(0), "Número de periodos:", Spinner.class), 2);
			PestanasTest.pestana(shell, "Fórmulas");
			TabFormulas formulas = controles(shell, TabFormulas.class).get(0);
			PestanasTest.formula(formulas, "Ventas", "EXT - Externa", "700");
			// The add button is pressed twice around the second `formula` call, which fills the
			// new row as Compras.
			PestanasTest.boton(formulas, "Añadir una fórmula nueva");
			PestanasTest.boton(formulas, "Añadir una fórmula nueva");
			PestanasTest.formula(formulas, "Compras", "EXT - Externa", "600");
			alResponder("Gráfica automática", "Sí");
			PestanasTest.pestana(shell, "Campos");
			elegir(arbol(shell), "Grafica_000");
			// Lo cambiado y abandonado no cuenta
			Interfaz.alAbrirse("Editor de gráficas", dialogo -> {
				controles(dialogo, StyledText.class).get(0).setText("Descartado");
				Dialogos.pulsar(dialogo, EditorOptionsActions.Clean);
			});
			boton(shell, "Configuración de la gráfica");
			Interfaz.alAbrirse("Editor de gráficas", dialogo -> {
				List<StyledText> textos = controles(dialogo, StyledText.class);
				mostrado.add(textos.get(0).getText() + " " + textos.get(1).getText());
				textos.get(0).setText("Ventas del segundo año");
				textos.get(1).setText("2");
				Dialogos.elegir(controles(dialogo, Combo.class).get(0), "LINEAS");
				Table incluidas = controles(dialogo, Table.class).get(0);
				// Removes the second included formula, so one formula is left.
				incluidas.setSelection(1);
				PestanasTest.boton(dialogo, "Quitar la fórmula seleccionada");
				Dialogos.pulsar(dialogo, EditorOptionsActions.Validate);
			});
			boton(shell, "Configuración de la gráfica");
			Dialogos.pulsar(shell, EditorOptionsActions.Save);
		});
		assertEquals(List.of("Titulo Todos"), mostrado);
		CampoGrafica grafica = (CampoGrafica) campo(plantilla, CampoGrafica.class);
		// The string joins the chart type, its title, its periods list and its formulas list, so
		// one assertion covers every value set in the dialog.
		assertEquals("LINEAS Ventas del segundo año [2] [1]", grafica.getTipo() + " " + grafica.getConfiguracion().getTituloGrafica()
				+ " " + grafica.getPeriodos() + " " + grafica.getFormulas());
		// Se imprime con los dos periodos de ejemplo: la gráfica es una imagen en la hoja
		File pdf = carpeta.resolve("grafica.pdf").toFile();
		// The main entry point is called directly because `imprimir` fixes the type to Documento,
		// and this chart needs type Informe plus the extra periods and resolution files passed
		// with -f.
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Informe", "-p", xml(plantilla), "-d", ejemplo("grafica_datos.xml"),
				"-f", ejemplo("grafica_periodos.xml") + "," + ejemplo("grafica_resolucion.xml"), "-i", "NoImprimir", "-s", pdf.getPath() });
		try (PDDocument documento = PDDocument.load(pdf)) {
			int imagenes = 0;
			for (COSName nombre : documento.getPage(0).getResources().getXObjectNames()) {
				if (documento.getPage(0).getResources().isImageXObject(nombre)) imagenes++;
			}
			// The chart is printed as an image, so exactly one image XObject on the first page is
			// expected.
			assertEquals(1, imagenes);
		}
	}

	@Test
	void avisosDeLosDialogos(@TempDir Path carpeta) throws Exception {
		List<String> avisos = new ArrayList<>();
		// Starts at -1 so a dialog that never ran cannot be mistaken for the expected count of 0.
		int[] condiciones = { -1 };
		// Una condición sin sus tipos no se añade
		editar("Documento", carpeta.resolve("condiciones.zip").toFile(), shell -> {
			elegir(arbol(shell), "fld_cabecera");
			alElegirCampo("Cliente");
			pulsar(shell, EditorTreeToolActions.AddConditionField);
			elegir(arbol(shell), arbol(shell).getSelection()[0].getText());
			Interfaz.alAbrirse("Gestor de condiciones", dialogo -> {
				controles(dialogo, Text.class).get(0).setText("Sin tipos");
				// The third argument collects the title of each prompt that is answered, which is
				// compared in order at the end.
				alResponder("Datos incompletos", "Aceptar", avisos);
				Dialogos.pulsar(dialogo, EditorOptionsActions.AddItem);
				// A condition with only a result and no types chosen must not be added, so the
				// table stays empty.
				condiciones[0] = controles(dialogo, Table.class).get(0).getItemCount();
				Dialogos.pulsar(dialogo, EditorOptionsActions.Validate);
			});
			boton(shell, "Condiciones");
			// Closing the shell ends the edit without saving, because this test checks only the
			// prompts and counts.
			shell.close();
		});
		// Una fórmula que ya está en la gráfica no se repite, y quitar pide elegir una
		int[] incluidas = { -1 };
		editar("Informe", carpeta.resolve("grafica.zip").toFile(), shell -> {
			PestanasTest.pestana(shell, "Fórmulas");
			TabFormulas formulas = controles(shell, TabFormulas.class).get(0);
			PestanasTest.formula(formulas, "Ventas", "EXT - Externa", "700");
			PestanasTest.boton(formulas, "Añadir una fórmula nueva");
			alResponder("Gráfica automática", "Sí");
			PestanasTest.pestana(shell, "Campos");
			elegir(arbol(shell), "Grafica_000");
			Interfaz.alAbrirse("Editor de gráficas", dialogo -> {
				// The automatic chart already includes Ventas, so adding it again must raise
				// "Fórmula ya incluida".
				Dialogos.elegir(controles(dialogo, Combo.class).get(1), "Ventas");
				alResponder("Fórmula ya incluida", "Aceptar", avisos);
				PestanasTest.boton(dialogo, "Añadir la fórmula a la gráfica");
				alResponder("Ninguna fórmula seleccionada", "Aceptar", avisos);
				// Nothing is selected in the included table, so removal must ask for a selection
				// and leave the single formula in place.
				PestanasTest.boton(dialogo, "Quitar la fórmula seleccionada");
				incluidas[0] = controles(dialogo, Table.class).get(0).getItemCount();
				Dialogos.pulsar(dialogo, EditorOptionsActions.Clean);
			});
			boton(shell, "Configuración de la gráfica");
			shell.close();
		});
		assertEquals(List.of("Datos incompletos", "Fórmula ya incluida", "Ninguna fórmula seleccionada"), avisos);
		assertEquals(List.of(0, 1), List.of(condiciones[0], incluidas[0]));
	}

	// ------------------------------------------------------------------------------------------
	// Ayudas
	// ------------------------------------------------------------------------------------------

	/** Pulsa el botón "..." de la fila de la hoja de propiedades con ese nombre */
	static void boton(Shell shell, String propiedad) {
		((Control) fila(shell, propiedad).getData("CONTROL")).notifyListeners(SWT.MouseUp, new Event());
	}

	/** La fila de la hoja de propiedades con ese nombre */
	static TreeItem fila(Shell shell, String propiedad) {
		// The property sheet is the first Tree inside the properties area of the first fields tab,
		// and rows are matched by their label through `buscar`.
		Tree hoja = controles(controles(shell, TabCampos.class).get(0).getPropiedades(), Tree.class).get(0);
		TreeItem fila = buscar(hoja.getItems(), propiedad);
		// An absent row fails with a message naming the property, instead of a
		// NullPointerException in the caller.
		if (fila == null) throw new AssertionError("La hoja de propiedades no tiene " + propiedad);
		return fila;
	}

	/** El primer campo de esa clase (y nombre, si se da) de la plantilla guardada */
	static Campo campo(File plantilla, Class<? extends Campo> clase, String... nombre) {
		// The template is reloaded from disk, so the assertions check what was saved and not the
		// editor's memory. The optional name narrows the match, and the first field that fits
		// wins.
		for (Campo campo : LectorDOMPlantillas.cargarPlantilla(xml(plantilla)).getCamposYSubcampos()) {
			if (clase.isInstance(campo) && (nombre.length == 0 || campo.getNombre().equals(nombre[0]))) return campo;
		}
		// Reached only when no field or subfield matches both the class and the name, if one was
		// given.
		throw new AssertionError("La plantilla no tiene " + clase.getSimpleName());
	}

	/** Imprime la plantilla guardada con esos datos en un PDF */
	static File imprimir(File plantilla, String datos, Path carpeta) {
		File pdf = carpeta.resolve("impreso.pdf").toFile();
		// Prints with type Documento, sends to the NoImprimir printer and saves the output to the
		// given path. The templates in these tests are passed through `xml`.
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Documento", "-p", xml(plantilla), "-d", datos, "-i",
				"NoImprimir", "-s", pdf.getPath() });
		return pdf;
	}
}
