package es.altenor.informes.vista;

import static es.altenor.informes.Dialogos.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import es.altenor.informes.Dialogos;
import es.altenor.informes.Interfaz;
import es.altenor.informes.controlador.AltenorInformes;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.controlador.lectores.LectorDOMPlantillas;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.Pagina;
import es.altenor.informes.modelo.Seccion;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.informes.vista.elementos.EditorReport;
import es.altenor.informes.vista.elementos.EditorSection;
import es.altenor.widgets.editor.EditorTreeToolActions;
import es.altenor.widgets.editor.EditorViewer.EditorCanvas;
import es.altenor.widgets.editor.elements.EditorElement;
import es.altenor.widgets.enums.EditorOptionsActions;

/**
 * El disenador (-m EDICION) manejado como un usuario: el arbol y su barra, el lienzo, la hoja de
 * propiedades y la barra de botones; lo hecho se comprueba en la plantilla guardada.
 */
class DisenadorTest {


	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"Documento; Principal|fld_cabecera Cabecera 10.0,15.0|lineas Cuerpo 10.0,75.0|fld_pie Pie 10.0,242.0",
			"Etiqueta; Principal|fld_cabecera Cabecera 0.0,0.0",
			"Ticket; Principal|fld_cabecera Cabecera 0.0,0.0|lineas Cuerpo 0.0,40.0|fld_pie Pie 0.0,50.0",
			"Listado; Principal|fld_cabecera Cabecera 0.0,0.0",
			"Informe; Principal|fld_cabecera Cabecera 0.0,0.0",
			"MemoriaContable; ''" })
	void unaPlantillaNuevaEmpiezaConSusSecciones(String tipo, String esperado, @TempDir Path carpeta) {
		String plantilla = carpeta.resolve("nueva.zip").toString();
		List<String> nodos = new ArrayList<>();
		// El tipo de documento que usan las conversiones de medidas lo fija el disenador, no una
		// impresion anterior
		FuncionesGraficas.td = null;
		editar(tipo, plantilla, shell -> {
			// MemoriaContable is saved without visiting Campos. Its result is checked through its
			// periods instead.
			if (!tipo.equals("MemoriaContable")) {
				// Al entrar en Campos un informe nuevo pregunta si se añade una grafica
				if (tipo.equals("Informe")) alPreguntar("Gráfica automática", "No");
				TabCampos tab = tab(shell);
				// Se pinta ya el lienzo (antes fallaba al pintar una plantilla nueva)
				controles(tab, EditorCanvas.class).get(0).update();
				// Item 0 is the root. Its children are the pages and theirs are the sections, so
				// only two levels are collected.
				for (TreeItem pagina : arbol(tab).getItem(0).getItems()) {
					nodos.add(pagina.getText());
					for (TreeItem seccion : pagina.getItems()) nodos.add(seccion.getText());
				}
			}
			pulsar(shell, EditorOptionsActions.Save);
		});
		Documento documento = leer(plantilla);
		assertEquals(esperado, secciones(documento));
		// The expected tree nodes are the first word of each part. For example,
		// "Principal|fld_cabecera Cabecera 0.0,0.0" gives [Principal, fld_cabecera]. For
		// MemoriaContable the empty string splits into [""], the filter removes it, and the list
		// is empty, as no nodes are collected.
		assertEquals(List.of(esperado.split("\\|")).stream().filter(s -> !s.isEmpty()).map(s -> s.split(" ")[0]).toList(), nodos);
		// A new MemoriaContable template is saved with five periods.
		if (tipo.equals("MemoriaContable")) assertEquals(5, documento.getPeriodos());
	}

	@Test
	void loQueSeAnadeDesdeElArbolLlegaALaPlantilla(@TempDir Path carpeta) {
		String plantilla = carpeta.resolve("nueva.zip").toString();
		editar("Documento", plantilla, shell -> {
			TabCampos tab = tab(shell);
			Tree arbol = arbol(tab);
			// Con la barra del arbol
			elegirNodo(arbol, "lineas");
			alElegir("Cantidad");
			pulsar(tab, EditorTreeToolActions.AddElement);
			elegirNodo(arbol, "lineas");
			pulsar(tab, EditorTreeToolActions.AddText);
			for (EditorTreeToolActions accion : new EditorTreeToolActions[] { EditorTreeToolActions.AddMark,
					EditorTreeToolActions.AddPicture, EditorTreeToolActions.AddBarCode, EditorTreeToolActions.AddExtendedText }) {
				elegirNodo(arbol, "fld_cabecera");
				pulsar(tab, accion);
			}
			// Con el menu emergente
			elegirNodo(arbol, "fld_cabecera");
			alElegir("Cliente");
			menu(arbol, "Añadir campo condicionado");
			elegirNodo(arbol, "fld_cabecera");
			alElegir("Total");
			menu(arbol, "Añadir campo multifuente");
			// Un texto en la pagina y una seccion de cuerpo, con el dialogo de secciones
			elegirNodo(arbol, "Principal");
			pulsar(tab, EditorTreeToolActions.AddText);
			elegirNodo(arbol, "Principal");
			anadirCuerpo(arbol, "lineas");
			// Cada elemento nuevo esta en el arbol bajo su seccion
			assertEquals(List.of("Texto_000", "Cantidad"), hijos(arbol, "lineas"));
			assertEquals(List.of("Total", "Cliente", "Texto_001", "Codigo_barras_000", "Imagen_000", "Cuadro_000"), hijos(arbol, "fld_cabecera"));
			// The failure message lists Principal's children to show where the new section went.
			assertNotNull(buscar(arbol.getItems(), "lineas_00"), hijos(arbol, "Principal").toString());
			// La seccion nueva se redimensiona con la hoja de propiedades; el pie se elimina
			Tree propiedades = controles(tab.getPropiedades(), Tree.class).get(0);
			esperar(shell, 200);
			Spinner alto = (Spinner) fila(propiedades, "Alto").getData("CONTROL");
			alto.setSelection(1234);
			// Spinner.setSelection does not fire Modify, so the notification is sent explicitly.
			// With two decimals, 1234 is 12.34 mm, which the saved section height is checked
			// against.
			alto.notifyListeners(SWT.Modify, new Event());
			elegirNodo(arbol, "fld_pie");
			alPreguntar("Eliminar", "Sí");
			pulsar(tab, EditorTreeToolActions.DelElement);
			// After the footer is deleted, the page's text field and new body follow the remaining
			// sections.
			assertEquals(List.of("fld_cabecera", "lineas", "Texto_002", "lineas_00"), hijos(arbol, "Principal"));
			// Elegir el documento con el arbol desplazado solo renombra la raiz
			esperar(shell, 200);
			// The tree is scrolled so the row positions no longer match the unscrolled tree.
			// Choosing the root "Prueba" must then leave the sections untouched.
			arbol.setTopItem(buscar(arbol.getItems(), "lineas_00"));
			elegirNodo(arbol, "Prueba");
			assertEquals(List.of("fld_cabecera", "lineas", "Texto_002", "lineas_00"), hijos(arbol, "Principal"));
			pulsar(shell, EditorOptionsActions.Save);
		});
		String resumen = resumen(leer(plantilla));
		assertTrue(resumen.contains("lineas Cuerpo 10.0,75.0 190.0x8.0\n    CampoDatoDouble Cantidad 10.0,75.0"), resumen);
		assertTrue(resumen.contains("    CampoTexto Texto_000 50.0,75.0"), resumen);
		for (String campo : new String[] { "CampoCuadro Cuadro_000", "CampoImagen Imagen_000", "CampoCodigoBarras Codigo_barras_000",
				"CampoTexto Texto_001", "CampoCondicionado Cliente", "CampoMultiFuente Total" }) {
			// The field must sit within the consecutive four-space lines right after the
			// fld_cabecera line, that is, inside that section and no other.
			assertTrue(resumen.matches("(?s).*fld_cabecera Cabecera[^\n]*\n(    [^\n]*\n)*    " + campo + " .*"), campo + " en\n" + resumen);
		}
		assertTrue(resumen.matches("(?s).*\n  lineas_00 Cuerpo 10.0,[0-9.]* 190.0x12.34\n.*"), resumen);
		assertFalse(resumen.contains("fld_pie"), resumen);
		// Page-level fields are printed before the sections, so the page text has to be the first
		// line after Principal.
		assertTrue(resumen.startsWith("Principal\n  CampoTexto Texto_00"), resumen);
	}

	@Test
	void camposDeListadoEInforme(@TempDir Path carpeta) throws Exception {
		// Campo calculado de un listado
		String listado = carpeta.resolve("listado.zip").toString();
		editar("Listado", listado, shell -> {
			TabCampos tab = tab(shell);
			elegirNodo(arbol(tab), "fld_cabecera");
			pulsar(tab, EditorTreeToolActions.AddCalculatedElement);
			pulsar(shell, EditorOptionsActions.Save);
		});
		// A calculated field is added from the header of a Listado.
		assertTrue(resumen(leer(listado)).contains("CampoCalculado"), resumen(leer(listado)));

		// Formula y grafica de un informe con formulas
		Path informe = carpeta.resolve("informe.xml");
		// A formula is declared so that "Ventas" can be chosen for AddFormula.
		Files.writeString(informe, """
				<?xml version="1.0" encoding="UTF-8"?>
				<Configuracion>
					<formulas>
						<formula id="1" descripcion="Ventas" parametros="700" fila="1" hoja="1" tipoFormula="EXT"/>
					</formulas>
					<informe type="Informe" name="informe" formato="A4" periodos="1">
						<pagina id="2" name="Principal">
							<seccion name="fld_cabecera" type="Cabecera" id="3" x="0" y="0" ancho="210" alto="297" repeticion="Todas"/>
						</pagina>
					</informe>
				</Configuracion>
				""");
		editar("Informe", informe.toString(), shell -> {
			TabCampos tab = tab(shell);
			elegirNodo(arbol(tab), "fld_cabecera");
			alElegir("Ventas");
			pulsar(tab, EditorTreeToolActions.AddFormula);
			elegirNodo(arbol(tab), "fld_cabecera");
			pulsar(tab, EditorTreeToolActions.AddGrafica);
			pulsar(shell, EditorOptionsActions.Save);
		});
		String resumen = resumen(leer(informe.toString()));
		assertTrue(resumen.contains("CampoFormula Formula_000"), resumen);
		assertTrue(resumen.contains("CampoGrafica Grafica_000"), resumen);
	}

	@Test
	void subirBajarDuplicarEliminarYEditarPropiedades(@TempDir Path carpeta) {
		String plantilla = carpeta.resolve("nueva.zip").toString();
		editar("Documento", plantilla, shell -> {
			TabCampos tab = tab(shell);
			Tree arbol = arbol(tab);
			for (int i = 0; i < 3; i++) {
				elegirNodo(arbol, "fld_cabecera");
				pulsar(tab, EditorTreeToolActions.AddText);
			}
			// El ultimo añadido va arriba; se baja uno y se sube otro
			assertEquals(List.of("Texto_002", "Texto_001", "Texto_000"), hijos(arbol, "fld_cabecera"));
			elegirNodo(arbol, "Texto_002");
			pulsar(tab, EditorTreeToolActions.DownElement);
			assertEquals(List.of("Texto_001", "Texto_002", "Texto_000"), hijos(arbol, "fld_cabecera"));
			assertEquals("Texto_002", arbol.getSelection()[0].getText());
			elegirNodo(arbol, "Texto_000");
			pulsar(tab, EditorTreeToolActions.UpElement);
			assertEquals(List.of("Texto_001", "Texto_000", "Texto_002"), hijos(arbol, "fld_cabecera"));
			// Duplicar y eliminar (con su pregunta)
			elegirNodo(arbol, "Texto_001");
			pulsar(tab, EditorTreeToolActions.DupElement);
			elegirNodo(arbol, "Texto_002");
			alPreguntar("Eliminar", "Sí");
			pulsar(tab, EditorTreeToolActions.DelElement);
			// The duplicate takes the next free number, 003, and appears at the top like any new
			// element.
			assertEquals(List.of("Texto_003", "Texto_001", "Texto_000"), hijos(arbol, "fld_cabecera"));
			// Hoja de propiedades: un nombre ya usado no se acepta tal cual y la posicion X va
			// con su spinner
			elegirNodo(arbol, "Texto_000");
			Tree propiedades = controles(tab.getPropiedades(), Tree.class).get(0);
			editarTexto(propiedades, "Nombre", "Texto_001");
			editarTexto(propiedades, "Texto", "Hola");
			Spinner x = (Spinner) fila(propiedades, "Posición X").getData("CONTROL");
			x.setSelection(12345);
			x.notifyListeners(SWT.Modify, new Event());
			// Renaming to the existing Texto_001 yields Texto_001_0. The list is sorted because
			// the assertion is about names, not order.
			assertEquals(List.of("Texto_001", "Texto_001_0", "Texto_003"), hijos(arbol, "fld_cabecera").stream().sorted().toList());
			pulsar(shell, EditorOptionsActions.Save);
		});
		String resumen = resumen(leer(plantilla));
		// 12345 in the two-decimal spinner is 123.45 mm. The y stays at the header's 15 mm.
		assertTrue(resumen.contains("CampoTexto Texto_001_0 123.45,15.0"), resumen);
		assertTrue(resumen.contains("CampoTexto Texto_003 "), resumen);
		assertFalse(resumen.contains("Texto_002"), resumen);
		assertTrue(new File(plantilla.replace(".zip", ".xml")).exists());
	}

	@Test
	void elLienzoSeleccionaMueveYElimina(@TempDir Path carpeta) {
		String plantilla = carpeta.resolve("nueva.zip").toString();
		editar("Documento", plantilla, shell -> {
			TabCampos tab = tab(shell);
			Tree arbol = arbol(tab);
			Tree propiedades = controles(tab.getPropiedades(), Tree.class).get(0);
			EditorCanvas lienzo = controles(tab, EditorCanvas.class).get(0);
			elegirNodo(arbol, "fld_cabecera");
			pulsar(tab, EditorTreeToolActions.AddMark);
			elegirNodo(arbol, "lineas");
			pulsar(tab, EditorTreeToolActions.AddText);
			EditorElement cuadro = elemento(shell, "Cuadro_000");
			EditorElement pie = elemento(shell, "fld_pie");

			// Un clic en una seccion la selecciona en el arbol y en la hoja de propiedades
			clic(lienzo, centro(lienzo, pie));
			assertEquals("fld_pie", arbol.getSelection()[0].getText());
			assertEquals("fld_pie", fila(propiedades, "Nombre").getText(1));
			// Un clic en un elemento tambien, y arrastrarlo lo mueve
			Rectangle r = pantalla(lienzo, cuadro);
			raton(lienzo, SWT.MouseDown, r.x + 5, r.y + 5);
			assertEquals("Cuadro_000", arbol.getSelection()[0].getText());
			assertEquals("Cuadro_000", fila(propiedades, "Nombre").getText(1));
			raton(lienzo, SWT.MouseMove, r.x + 5 + r.width, r.y + 5);
			raton(lienzo, SWT.MouseUp, r.x + 5 + r.width, r.y + 5);
			// The drag moves the box one width to the right. The 40 mm wide box lands at 50 mm,
			// with 0.5 mm allowed for pixel rounding, which is also why the saved check accepts 49
			// or 50.
			assertEquals(50.0, cuadro.getMmBounds().x, 0.5);
			// Las flechas lo mueven 1 mm
			tecla(lienzo, SWT.ARROW_DOWN);
			tecla(lienzo, SWT.ARROW_DOWN);
			double x = cuadro.getMmBounds().x;
			// Each arrow moves 1 mm, so from the header's y of 15 mm two presses give 17 mm.
			assertEquals(17.0, cuadro.getMmBounds().y, 0.01);
			// The X spinner shows the current x with two decimals. Locale.ROOT keeps the point as
			// the separator.
			assertEquals(String.format(java.util.Locale.ROOT, "%.2f", x), ((Spinner) fila(propiedades, "Posición X").getData("CONTROL")).getText());
			// Escape deselecciona
			tecla(lienzo, SWT.ESC);
			assertEquals(0, arbol.getSelectionCount());
			// Supr pregunta y elimina el texto seleccionado
			clic(lienzo, centro(lienzo, elemento(shell, "Texto_000")));
			assertEquals("Texto_000", arbol.getSelection()[0].getText());
			alPreguntar("Eliminar", "Sí");
			tecla(lienzo, SWT.DEL);
			assertEquals(List.of(), hijos(arbol, "lineas"));
			pulsar(shell, EditorOptionsActions.Save);
		});
		String resumen = resumen(leer(plantilla));
		assertTrue(resumen.matches("(?s).*CampoCuadro Cuadro_000 (49|50)\\.[0-9]*,17.0 40.0x30.0.*"), resumen);
		assertFalse(resumen.contains("Texto_000"), resumen);
	}

	@Test
	void unaPlantillaGuardadaSeAbreIgualYSeImprime(@TempDir Path carpeta) throws Exception {
		String plantilla = carpeta.resolve("factura.zip").toString();
		// Saving a .zip also writes an .xml with the same base name, and the backup uses the same
		// base name.
		File xml = new File(plantilla.replace(".zip", ".xml"));
		File backup = new File(plantilla.replace(".zip", ".backup"));
		editar("Documento", plantilla, shell -> {
			TabCampos tab = tab(shell);
			elegirNodo(arbol(tab), "fld_cabecera");
			alElegir("Cliente");
			pulsar(tab, EditorTreeToolActions.AddElement);
			elegirNodo(arbol(tab), "lineas");
			alElegir("Artículo");
			pulsar(tab, EditorTreeToolActions.AddElement);
			pulsar(shell, EditorOptionsActions.Save);
		});
		String guardada = Files.readString(xml.toPath());
		// Desde el .zip y desde el .xml se abre y se guarda sin cambios
		for (String origen : new String[] { plantilla, xml.getPath() }) {
			editar("Documento", origen, shell -> {
				tab(shell);
				pulsar(shell, EditorOptionsActions.Save);
			});
			// Reopening and saving from either the .zip or the .xml must give a byte-identical
			// .xml.
			assertEquals(guardada, Files.readString(xml.toPath()));
		}
		// Mientras se edita se guarda una copia de seguridad; al salir sin guardar se quita
		editar("Documento", plantilla, shell -> {
			TabCampos tab = tab(shell);
			// Waits just over two seconds while dispatching events, so the backup written during
			// editing exists when it is checked below.
			esperar(shell, 2100);
			elegirNodo(arbol(tab), "Cliente");
			assertTrue(backup.exists(), "copia de seguridad mientras se edita");
			pulsar(shell, EditorOptionsActions.Exit);
		});
		// Leaving without saving must remove the backup.
		assertFalse(backup.exists());
		// Desde la copia de seguridad: al guardar se escribe la plantilla y se quita la copia
		Files.writeString(backup.toPath(), guardada.replace("name=\"Cliente\"", "name=\"Destinatario\""));
		// Opening the .backup and saving writes the template's .xml. Both the backup and a
		// .backup.xml must be gone afterwards.
		editar("Documento", backup.getPath(), shell -> pulsar(shell, EditorOptionsActions.Save));
		assertTrue(Files.readString(xml.toPath()).contains("name=\"Destinatario\""));
		assertFalse(backup.exists());
		assertFalse(new File(plantilla.replace(".zip", ".backup.xml")).exists());
		// Se imprime con lo que muestra el disenador
		File pdf = carpeta.resolve("factura.pdf").toFile();
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Documento", "-p", plantilla, "-d",
				new File("ejemplo/factura_datos.xml").getAbsolutePath(), "-i", "NoImprimir", "-s", pdf.getPath() });
		try (PDDocument documento = PDDocument.load(pdf)) {
			String texto = new PDFTextStripper().getText(documento);
			assertTrue(texto.contains("Ferreteria Lopez S.L.") && texto.contains("Articulo 1"), texto);
		}
	}

	@Test
	void unCuerpoDentroDelCuerpoSeGuardaSeAbreYSeImprime(@TempDir Path carpeta) throws Exception {
		String plantilla = carpeta.resolve("anidada.zip").toString();
		editar("Documento", plantilla, shell -> {
			TabCampos tab = tab(shell);
			Tree arbol = arbol(tab);
			elegirNodo(arbol, "lineas");
			anadirCuerpo(arbol, "lineas");
			elegirNodo(arbol, "lineas_00");
			alElegir("Artículo");
			pulsar(tab, EditorTreeToolActions.AddElement);
			pulsar(shell, EditorOptionsActions.Save);
		});
		// El cuerpo anidado es un Cuerpo (el impresor solo repite las secciones Cuerpo)
		String resumen = resumen(leer(plantilla));
		// The nested body is indented under lineas and its field one level further, matching the
		// tree written by resumen.
		assertTrue(resumen.matches("(?s).*\n  lineas Cuerpo [^\n]*\n    lineas_00 Cuerpo [^\n]*\n      CampoDatoString Artículo .*"), resumen);
		// Al abrirla de nuevo la seccion sigue bajo su padre
		List<String> nodos = new ArrayList<>();
		editar("Documento", plantilla, shell -> {
			nodos.addAll(hijos(arbol(tab(shell)), "lineas"));
			pulsar(shell, EditorOptionsActions.Exit);
		});
		assertEquals(List.of("lineas_00"), nodos);
		// Dos documentos con el cuerpo y su cuerpo anidado: cada uno en su pagina
		Path datos = carpeta.resolve("datos.xml");
		// Two documents, each with header, body lineas, nested body lineas_00 with one articulo,
		// and footer. Each must fill one page.
		Files.writeString(datos, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<informe>\n"
				+ "<seccion name=\"fld_cabecera\"/><seccion name=\"fld_cuerpo\" Nombre=\"lineas\"/>\n"
				+ "<seccion name=\"fld_cuerpo\" Nombre=\"lineas_00\"><campo name=\"articulo\" value=\"Tornillo\"/></seccion>\n"
				+ "<seccion name=\"fld_pie\"/><seccion name=\"fld_cabecera\"/><seccion name=\"fld_cuerpo\" Nombre=\"lineas\"/>\n"
				+ "<seccion name=\"fld_cuerpo\" Nombre=\"lineas_00\"><campo name=\"articulo\" value=\"Arandela\"/></seccion>\n"
				+ "<seccion name=\"fld_pie\"/>\n</informe>\n");
		File pdf = carpeta.resolve("anidada.pdf").toFile();
		AltenorInformes.main(new String[] { "-m", "IMPRESION", "-t", "Documento", "-p", plantilla, "-d", datos.toString(),
				"-i", "NoImprimir", "-s", pdf.getPath() });
		try (PDDocument documento = PDDocument.load(pdf)) {
			assertEquals(2, documento.getNumberOfPages());
			PDFTextStripper texto = new PDFTextStripper();
			// The first page is extracted alone, then only page 2, so each value is checked on its
			// own page.
			texto.setEndPage(1);
			assertEquals("Tornillo", texto.getText(documento).trim());
			texto.setStartPage(2);
			texto.setEndPage(2);
			assertEquals("Arandela", texto.getText(documento).trim());
		}
	}

	@Test
	void quitarElReversoQueSeEstabaEditandoVuelveALaPrimeraPagina(@TempDir Path carpeta) {
		// Quitar la ultima pagina cuando es la actual deja actual la anterior (antes IndexOutOfBoundsException)
		String plantilla = carpeta.resolve("reverso.zip").toString();
		editar("Documento", plantilla, shell -> {
			// Checking "Imprimir reverso:" adds the Reverso page, and unchecking removes it.
			Button reverso = PestanasTest.rotulado(controles(shell, TabDocumento.class).get(0), "Imprimir reverso:", Button.class);
			reverso.setSelection(true);
			pulsar(reverso);
			// Elegir una seccion del reverso lo hace la pagina actual
			elegirNodo(arbol(tab(shell)), "fld_reverso");
			EditorReport report = controles(shell, GeneradorDeInformes.class).get(0).getReport();
			assertEquals("Reverso", report.getPaginaActual().getName());
			PestanasTest.pestana(shell, "Documento");
			reverso.setSelection(false);
			pulsar(reverso);
			// With the current page removed, the previous one becomes current.
			assertEquals("Principal", report.getPaginaActual().getName());
			pulsar(shell, EditorOptionsActions.Save);
		});
		assertEquals("Principal|fld_cabecera Cabecera 10.0,15.0|lineas Cuerpo 10.0,75.0|fld_pie Pie 10.0,242.0", secciones(leer(plantilla)));
	}

	@Test
	void elQRVerifactuDeUnTicketMuestraSusPropiedades(@TempDir Path carpeta) throws Exception {
		// Un ticket no tiene fila de repeticion: elegir su QR de Verifactu no deja la hoja a medias (antes NullPointerException)
		Path plantilla = carpeta.resolve("ticket.xml");
		String qr = "<campo id=\"25\" name=\"QRVerifactu\" type=\"DatoQRVerifactu\" campoInforme=\"verifactu\" x=\"20\" y=\"46\" ancho=\"36\" alto=\"36\" alineacion=\"Left\"/>";
		// The QR is inserted only where the example file has the exact text
		// "</seccion>\n\t\t</pagina>". If that text changes, nothing is inserted and elegirNodo
		// fails on QRVerifactu.
		Files.writeString(plantilla, Files.readString(Path.of("ejemplo", "ticket.xml")).replace("</seccion>\n\t\t</pagina>", qr + "</seccion></pagina>"));
		editar("Ticket", plantilla.toString(), shell -> {
			TabCampos tab = tab(shell);
			elegirNodo(arbol(tab), "QRVerifactu");
			Tree propiedades = controles(tab.getPropiedades(), Tree.class).get(0);
			// The width row shows 36 with two decimals, so the sheet was filled in completely.
			assertEquals("36.00", ((Spinner) fila(propiedades, "Ancho").getData("CONTROL")).getText());
			pulsar(shell, EditorOptionsActions.Exit);
		});
	}

	// ------------------------------------------------------------------------------------------
	// Ayudas
	// ------------------------------------------------------------------------------------------

	/** Abre el disenador y, al mostrarse, ejecuta la accion; cierra la ventana si la accion falla */
	static void editar(String tipo, String plantilla, Consumer<Shell> accion) {
		// El disenador no cierra su Display, y SWT solo admite uno
		Dialogos.cerrarPantallaAnterior();
		PestanasTest.editar(tipo, new File(plantilla), accion);
	}

	static Documento leer(String plantilla) {
		// A .zip template is always read from the .xml saved beside it. The $ anchor only replaces
		// a trailing .zip, for example "nueva.zip" becomes "nueva.xml". Paths ending in .xml or
		// .backup are left as they are.
		Documento documento = LectorDOMPlantillas.cargarPlantilla(plantilla.replaceAll("\\.zip$", ".xml"));
		assertNotNull(documento, "la plantilla guardada se puede leer");
		return documento;
	}

	static void esperar(Shell shell, long ms) {
		long fin = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fin) {
			// Events are pumped instead of calling Thread.sleep, so timers, layout and async work
			// in the UI keep running during the wait.
			if (!shell.getDisplay().readAndDispatch()) shell.getDisplay().sleep();
		}
	}

	/** Responde a la ventana de seleccion de campos que se abra a continuacion eligiendo el texto */
	static void alElegir(String texto) {
		// This only registers the answer. It has to be called before the action that opens the
		// "Campos" window, which is why callers always call it just before pulsar or menu.
		Interfaz.alAbrirse("Campos", ventana -> {
			org.eclipse.swt.widgets.List lista = controles(ventana, org.eclipse.swt.widgets.List.class).get(0);
			lista.setSelection(lista.indexOf(texto));
			lista.notifyListeners(SWT.DefaultSelection, new Event());
		});
	}

	/** Responde a la pregunta que se abra a continuacion con el boton del texto dado */
	static void alPreguntar(String titulo, String boton) {
		Interfaz.alAbrirse(titulo, ventana -> pulsar(controles(ventana, Button.class).stream()
				.filter(b -> b.getText().equals(boton)).findFirst().get()));
	}

	static void pulsar(Button boton) {
		// For a radio button, the sibling being unchecked is notified first and only then is this
		// one selected. Without this, the old choice's listener never learns it was turned off.
		if ((boton.getStyle() & SWT.RADIO) != 0) {
			// Como al pulsarlo: el boton de radio que se desmarca tambien recibe el aviso
			for (Control hermano : boton.getParent().getChildren()) {
				if (hermano != boton && hermano instanceof Button && ((Button) hermano).getSelection()) {
					((Button) hermano).setSelection(false);
					hermano.notifyListeners(SWT.Selection, new Event());
				}
			}
			boton.setSelection(true);
		}
		boton.notifyListeners(SWT.Selection, new Event());
	}

	/** Pasa a la pestaña Campos, como al pulsarla */
	static TabCampos tab(Shell shell) {
		TabFolder pestanas = controles(shell, TabFolder.class).get(0);
		for (TabItem item : pestanas.getItems()) {
			// The Selection event is sent only when Campos is not already the current tab.
			// Entering Campos can open a question, such as the automatic chart one for a new
			// Informe, and resending the event would repeat that entry. getSelection()[0] assumes
			// the folder always has a selected tab.
			if (item.getText().equals("Campos") && pestanas.getSelection()[0] != item) {
				pestanas.setSelection(item);
				Event evento = new Event();
				evento.item = item;
				pestanas.notifyListeners(SWT.Selection, evento);
			}
		}
		return controles(shell, TabCampos.class).get(0);
	}

	static Tree arbol(TabCampos tab) {
		return controles(tab.getArbol(), Tree.class).get(0);
	}

	/** Elige el nodo del arbol con ese texto como lo haria el usuario */
	static void elegirNodo(Tree arbol, String texto) {
		TreeItem item = buscar(arbol.getItems(), texto);
		assertNotNull(item, texto + " no esta en el arbol");
		// Tree.setSelection does not fire events, so the Selection the application listens to is
		// sent by hand, with item set as a real click would.
		arbol.setSelection(item);
		Event evento = new Event();
		evento.item = item;
		arbol.notifyListeners(SWT.Selection, evento);
	}

	/**
	 * Depth-first by exact text. With repeated names, the first found is returned. Returns null
	 * when none match.
	 */
	static TreeItem buscar(TreeItem[] items, String texto) {
		for (TreeItem item : items) {
			if (item.getText().equals(texto)) return item;
			TreeItem hijo = buscar(item.getItems(), texto);
			if (hijo != null) return hijo;
		}
		return null;
	}

	static List<String> hijos(Tree arbol, String nodo) {
		// A missing node makes buscar return null, and this stops with a NullPointerException.
		return List.of(buscar(arbol.getItems(), nodo).getItems()).stream().map(TreeItem::getText).toList();
	}

	/** Pulsa el boton de la barra del arbol con la accion dada */
	static void pulsar(TabCampos tab, EditorTreeToolActions accion) {
		pulsar(controles(tab.getArbol(), ToolBar.class), accion);
	}

	/** Pulsa el boton de la barra de opciones del generador */
	static void pulsar(Shell shell, EditorOptionsActions accion) {
		pulsar(controles(shell, ToolBar.class), accion);
	}

	private static void pulsar(List<ToolBar> barras, Object accion) {
		for (ToolBar barra : barras) {
			for (ToolItem item : barra.getItems()) {
				// Compared by identity: the tool item's data is the action constant itself. Every
				// toolbar under the control is searched and the first match wins.
				if (item.getData() == accion) {
					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		// Fails when no toolbar offers the action, so a button hidden for this template type shows
		// up as a test failure.
		throw new AssertionError("La barra no ofrece " + accion);
	}

	/** Anade, con el dialogo de secciones, una seccion de cuerpo del tipo dado bajo el nodo elegido */
	static void anadirCuerpo(Tree arbol, String cuerpo) {
		// The dialog handler is registered before the menu entry that opens it. It picks "Cuerpo",
		// then the body in the combo, then accepts.
		Interfaz.alAbrirse("Nueva sección", dialogo -> {
			pulsar(controles(dialogo, Button.class).stream().filter(b -> b.getText().equals("Cuerpo")).findFirst().get());
			Combo cuerpos = controles(dialogo, Combo.class).get(0);
			cuerpos.select(cuerpos.indexOf(cuerpo));
			pulsar(controles(dialogo, Button.class).stream().filter(b -> b.getText().equals("Aceptar")).findFirst().get());
		});
		menu(arbol, "Añadir sección");
	}

	/** Fila de la hoja de propiedades con ese nombre */
	static TreeItem fila(Tree propiedades, String nombre) {
		TreeItem item = buscar(propiedades.getItems(), nombre);
		assertNotNull(item, "no hay fila " + nombre);
		return item;
	}

	/** Edita el valor de una fila de texto: clic en ella, escribir y salir */
	static void editarTexto(Tree propiedades, String nombre, String valor) {
		// La tabla se coloca al mostrarse, como la ve el usuario antes de pulsar
		esperar(propiedades.getShell(), 300);
		TreeItem item = fila(propiedades, nombre);
		// Column 1 is the value. The click lands 2 px inside its left edge at mid height, and
		// MouseUp is what opens the editor.
		Rectangle celda = item.getBounds(1);
		Event clic = new Event();
		clic.button = 1;
		clic.x = celda.x + 2;
		clic.y = celda.y + celda.height / 2;
		propiedades.notifyListeners(SWT.MouseUp, clic);
		// The first Text under the property tree is the editor opened by the click on the value
		// cell.
		Text texto = controles(propiedades, Text.class).get(0);
		texto.setText(valor);
		// Losing focus commits the typed value.
		texto.notifyListeners(SWT.FocusOut, new Event());
	}

	/** Elemento del documento con ese nombre */
	static EditorElement elemento(Shell shell, String nombre) {
		// The name is searched first among the page's own areas, then inside each section. Every
		// element of the page is cast to EditorSection.
		EditorSection pagina = controles(shell, GeneradorDeInformes.class).get(0).getReport().getPaginaActual();
		EditorElement elemento = pagina.findAreaByName(nombre);
		if (elemento != null) return elemento;
		for (EditorElement seccion : pagina.getElements()) {
			elemento = ((EditorSection) seccion).findElementByName(nombre);
			if (elemento != null) return elemento;
		}
		throw new AssertionError(nombre + " no esta en el documento");
	}

	/** Rectangulo de un elemento en el lienzo, en pixeles de pantalla */
	static Rectangle pantalla(EditorCanvas lienzo, EditorElement elemento) {
		try {
			// aPantalla is private to EditorCanvas and is reached by reflection. Renaming it or
			// changing its parameter breaks this helper.
			Method metodo = EditorCanvas.class.getDeclaredMethod("aPantalla", EditorElement.class);
			metodo.setAccessible(true);
			return (Rectangle) metodo.invoke(lienzo, elemento);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int[] centro(EditorCanvas lienzo, EditorElement elemento) {
		Rectangle r = pantalla(lienzo, elemento);
		// Integer division: for a rectangle at x 10 with width 41, the centre x is 30.
		return new int[] { r.x + r.width / 2, r.y + r.height / 2 };
	}

	static void clic(EditorCanvas lienzo, int[] punto) {
		raton(lienzo, SWT.MouseDown, punto[0], punto[1]);
		raton(lienzo, SWT.MouseUp, punto[0], punto[1]);
	}

	static void raton(EditorCanvas lienzo, int tipo, int x, int y) {
		Event evento = new Event();
		// Move events carry no button. Press and release report button 1.
		evento.button = tipo == SWT.MouseMove ? 0 : 1;
		// A real drag carries BUTTON1 in stateMask on move and release but not on the press
		// itself. Listeners that track dragging by the state mask see the same sequence as with a
		// real mouse.
		evento.stateMask = tipo == SWT.MouseDown ? 0 : SWT.BUTTON1;
		evento.x = x;
		evento.y = y;
		lienzo.notifyListeners(tipo, evento);
	}

	static void tecla(EditorCanvas lienzo, int codigo) {
		Event evento = new Event();
		evento.keyCode = codigo;
		// Both keyCode and character are set (127 for DEL, 27 for ESC), so a listener testing
		// either one recognizes the key. Arrow keys have no character and get 0.
		evento.character = codigo == SWT.DEL ? (char) 127 : codigo == SWT.ESC ? (char) 27 : 0;
		lienzo.notifyListeners(SWT.KeyDown, evento);
	}

	/**
	 * Depth-first, parent before children. Callers' get(0) relies on this order.
	 */
	static <T extends Control> List<T> controles(Composite padre, Class<T> tipo) {
		List<T> lista = new ArrayList<>();
		for (Control hijo : padre.getChildren()) {
			if (tipo.isInstance(hijo)) lista.add(tipo.cast(hijo));
			if (hijo instanceof Composite) lista.addAll(controles((Composite) hijo, tipo));
		}
		return lista;
	}

	/** Paginas y secciones de una plantilla: "pagina|seccion tipo x,y|..." */
	static String secciones(Documento documento) {
		List<String> partes = new ArrayList<>();
		for (Pagina pagina : documento.getPaginas()) {
			partes.add(pagina.getNombre());
			for (Seccion seccion : pagina.getSecciones()) {
				partes.add(seccion.getNombre() + " " + seccion.getTipoSeccion() + " " + seccion.getX() + "," + seccion.getY());
			}
		}
		return String.join("|", partes);
	}

	/** Paginas, secciones y campos de una plantilla, uno por linea */
	static String resumen(Documento documento) {
		StringBuilder texto = new StringBuilder();
		for (Pagina pagina : documento.getPaginas()) {
			texto.append(pagina.getNombre()).append('\n');
			// Page-level fields show only class and name, without coordinates.
			for (Campo campo : pagina.getCampos()) texto.append("  ").append(campo.getClass().getSimpleName()).append(' ').append(campo.getNombre()).append('\n');
			for (Seccion seccion : pagina.getSecciones()) resumen(seccion, "  ", texto);
		}
		return texto.toString();
	}

	private static void resumen(Seccion seccion, String sangria, StringBuilder texto) {
		// Line format: name, type, x,y, widthxheight. Fields get two more spaces and nested
		// sections recurse with deeper indentation.
		texto.append(sangria).append(seccion.getNombre()).append(' ').append(seccion.getTipoSeccion()).append(' ')
				.append(seccion.getX()).append(',').append(seccion.getY()).append(' ').append(seccion.getAncho()).append('x')
				.append(seccion.getAlto()).append('\n');
		for (Campo campo : seccion.getCampos()) {
			texto.append(sangria).append("  ").append(campo.getClass().getSimpleName()).append(' ').append(campo.getNombre())
					.append(' ').append(campo.getX()).append(',').append(campo.getY()).append(' ').append(campo.getAncho())
					.append('x').append(campo.getAlto()).append('\n');
		}
		for (Seccion hija : seccion.getSecciones()) resumen(hija, sangria + "  ", texto);
	}
}
