package es.altenor.informes.vista;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.altenor.informes.Interfaz;
import es.altenor.informes.controlador.AltenorInformes;
import es.altenor.informes.controlador.lectores.LectorDOMPlantillas;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.Pagina;
import es.altenor.informes.modelo.Seccion;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.widgets.editor.EditorTreeToolActions;
import es.altenor.widgets.enums.EditorOptionsActions;

/**
 * El disenador (-m EDICION) manejado como un usuario: el arbol y su barra, el lienzo, la hoja de
 * propiedades y la barra de botones; lo hecho se comprueba en la plantilla guardada.
 */
class DisenadorTest {

	private static final String CAMPOS = new File("ejemplo/campos.xml").getAbsolutePath();

	@BeforeEach
	void cerrarPantallaAnterior() {
		// El disenador no cierra su Display, y SWT solo admite uno por hilo
		Display anterior = Display.getCurrent();
		if (anterior != null && !anterior.isDisposed()) anterior.dispose();
	}

	@Test
	void anadirUnElementoDeCadaClaseYGuardar(@TempDir Path carpeta) {
		String plantilla = carpeta.resolve("nueva.zip").toString();
		editar("Documento", plantilla, CAMPOS, shell -> {
			TabCampos tab = tab(shell);
			Tree arbol = arbol(tab);
			elegirNodo(arbol, "lineas");
			alElegir("Cantidad");
			pulsar(tab, EditorTreeToolActions.AddElement);
			elegirNodo(arbol, "lineas");
			pulsar(tab, EditorTreeToolActions.AddText);
			elegirNodo(arbol, "fld_cabecera");
			for (EditorTreeToolActions accion : new EditorTreeToolActions[] { EditorTreeToolActions.AddMark,
					EditorTreeToolActions.AddPicture, EditorTreeToolActions.AddBarCode, EditorTreeToolActions.AddExtendedText }) {
				elegirNodo(arbol, "fld_cabecera");
				pulsar(tab, accion);
			}
			elegirNodo(arbol, "fld_cabecera");
			alElegir("Cliente");
			menu(arbol, "Añadir campo condicionado");
			elegirNodo(arbol, "fld_cabecera");
			alElegir("Total");
			menu(arbol, "Añadir campo multifuente");
			System.out.println(volcar(arbol));
			pausa(shell);
			pulsar(shell, EditorOptionsActions.Save);
		});
		Documento documento = LectorDOMPlantillas.cargarPlantilla(plantilla.replace(".zip", ".xml"));
		System.out.println(resumen(documento));
		try {
			new File("/tmp/dis/t1").mkdirs();
			java.nio.file.Files.copy(Path.of(plantilla), Path.of("/tmp/dis/t1/nueva.zip"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@org.junit.jupiter.params.ParameterizedTest
	@org.junit.jupiter.params.provider.ValueSource(strings = { "Documento", "Etiqueta", "Ticket", "Listado", "Informe", "MemoriaContable" })
	void explorarNuevo(String tipo, @TempDir Path carpeta) {
		String plantilla = carpeta.resolve("nueva.zip").toString();
		editar(tipo, plantilla, CAMPOS, shell -> {
			if (!controles(shell, TabCampos.class).isEmpty()) System.out.println(tipo + "\n" + volcar(arbol(tab(shell))));
			pausa(shell, "nuevo_" + tipo);
			pulsar(shell, EditorOptionsActions.Save);
		});
		Documento documento = LectorDOMPlantillas.cargarPlantilla(plantilla.replace(".zip", ".xml"));
		System.out.println(resumen(documento));
	}

	@Test
	void explorarInforme(@TempDir Path carpeta) throws Exception {
		String plantilla = carpeta.resolve("nueva.zip").toString();
		editar("Informe", plantilla, CAMPOS, shell -> {
			alPreguntar("Gráfica automática", "Sí");
			tab(shell);
			pulsar(shell, EditorOptionsActions.Save);
		});
		System.out.println(new String(java.nio.file.Files.readAllBytes(Path.of(plantilla.replace(".zip", ".xml")))));
		Documento documento = LectorDOMPlantillas.cargarPlantilla(plantilla.replace(".zip", ".xml"));
		System.out.println(resumen(documento));
	}

	// ------------------------------------------------------------------------------------------
	// Ayudas
	// ------------------------------------------------------------------------------------------

	/** Abre el disenador y, al mostrarse, ejecuta la accion; cierra la ventana si la accion falla */
	static void editar(String tipo, String plantilla, String datos, Consumer<Shell> accion) {
		Throwable[] error = { null };
		Interfaz.alAbrirse(null, shell -> {
			try {
				accion.accept(shell);
			} catch (Throwable e) {
				error[0] = e;
				if (!shell.isDisposed()) shell.dispose();
			}
		});
		List<String> argumentos = new ArrayList<>(List.of("-m", "EDICION", "-t", tipo, "-p", plantilla, "-n", "Prueba"));
		if (datos != null) argumentos.addAll(List.of("-d", datos));
		AltenorInformes.main(argumentos.toArray(new String[0]));
		if (error[0] instanceof RuntimeException) throw (RuntimeException) error[0];
		if (error[0] instanceof Error) throw (Error) error[0];
	}

	/** EXPLORACION: con -Ddisenador.pausa=nombre muestra la pestaña Campos y hace una captura */
	static void pausa(Shell shell) {
		pausa(shell, System.getProperty("disenador.pausa"));
	}

	static void pausa(Shell shell, String nombre) {
		if (System.getProperty("disenador.pausa") == null) return;
		tab(shell);
		esperar(shell, 1500);
		try {
			new ProcessBuilder("import", "-window", "root", "/tmp/dis/" + nombre + ".png").inheritIO().start().waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void esperar(Shell shell, long ms) {
		long fin = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fin) {
			if (!shell.getDisplay().readAndDispatch()) shell.getDisplay().sleep();
		}
	}

	/** Responde a la ventana de seleccion de campos que se abra a continuacion eligiendo el texto */
	static void alElegir(String texto) {
		Interfaz.alAbrirse("Campos", ventana -> {
			org.eclipse.swt.widgets.List lista = controles(ventana, org.eclipse.swt.widgets.List.class).get(0);
			lista.setSelection(lista.indexOf(texto));
			lista.notifyListeners(SWT.DefaultSelection, new Event());
		});
	}

	/** Responde a la pregunta que se abra a continuacion con el boton del texto dado */
	static void alPreguntar(String titulo, String boton) {
		Interfaz.alAbrirse(titulo, ventana -> {
			for (Button b : controles(ventana, Button.class)) {
				if (b.getText().equals(boton)) {
					b.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		});
	}

	/** Pasa a la pestaña Campos, como al pulsarla */
	static TabCampos tab(Shell shell) {
		TabFolder pestanas = controles(shell, TabFolder.class).get(0);
		for (TabItem item : pestanas.getItems()) {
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
	static TreeItem elegirNodo(Tree arbol, String texto) {
		TreeItem item = buscar(arbol.getItems(), texto);
		assertNotNull(item, texto + " no esta en el arbol");
		arbol.setSelection(item);
		Event evento = new Event();
		evento.item = item;
		arbol.notifyListeners(SWT.Selection, evento);
		return item;
	}

	static TreeItem buscar(TreeItem[] items, String texto) {
		for (TreeItem item : items) {
			if (item.getText().equals(texto)) return item;
			TreeItem hijo = buscar(item.getItems(), texto);
			if (hijo != null) return hijo;
		}
		return null;
	}

	/** Pulsa el boton de la barra del arbol con la accion dada */
	static void pulsar(TabCampos tab, EditorTreeToolActions accion) {
		for (ToolBar barra : controles(tab.getArbol(), ToolBar.class)) {
			for (ToolItem item : barra.getItems()) {
				if (item.getData() == accion) {
					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		throw new AssertionError("La barra del arbol no ofrece " + accion);
	}

	/** Pulsa el boton de la barra de opciones del generador */
	static void pulsar(Shell shell, EditorOptionsActions accion) {
		for (ToolBar barra : controles(shell, ToolBar.class)) {
			for (ToolItem item : barra.getItems()) {
				if (item.getData() == accion) {
					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		throw new AssertionError("No hay boton " + accion);
	}

	/** Elige la entrada del menu emergente del arbol con ese texto */
	static void menu(Tree arbol, String texto) {
		Menu menu = arbol.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(texto)) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("El menu no ofrece " + texto);
	}

	static <T extends Control> List<T> controles(Composite padre, Class<T> tipo) {
		List<T> lista = new ArrayList<>();
		for (Control hijo : padre.getChildren()) {
			if (tipo.isInstance(hijo)) lista.add(tipo.cast(hijo));
			if (hijo instanceof Composite) lista.addAll(controles((Composite) hijo, tipo));
		}
		return lista;
	}

	static String volcar(Tree arbol) {
		StringBuilder texto = new StringBuilder();
		volcar(arbol.getItems(), "", texto);
		return texto.toString();
	}

	private static void volcar(TreeItem[] items, String sangria, StringBuilder texto) {
		for (TreeItem item : items) {
			texto.append(sangria).append(item.getText()).append('\n');
			volcar(item.getItems(), sangria + "  ", texto);
		}
	}

	/** Paginas, secciones y campos de una plantilla, uno por linea */
	static String resumen(Documento documento) {
		StringBuilder texto = new StringBuilder();
		for (Pagina pagina : documento.getPaginas()) {
			texto.append(pagina.getNombre()).append('\n');
			for (Campo campo : pagina.getCampos()) texto.append("  ").append(campo(campo)).append('\n');
			for (Seccion seccion : pagina.getSecciones()) resumen(seccion, "  ", texto);
		}
		return texto.toString();
	}

	private static void resumen(Seccion seccion, String sangria, StringBuilder texto) {
		texto.append(sangria).append(seccion.getNombre()).append(' ').append(seccion.getTipoSeccion()).append(' ')
				.append(seccion.getX()).append(',').append(seccion.getY()).append(' ').append(seccion.getAncho()).append('x')
				.append(seccion.getAlto()).append('\n');
		for (Object campo : seccion.getCampos()) texto.append(sangria).append("  ").append(campo((Campo) campo)).append('\n');
		for (Object hija : seccion.getSecciones()) resumen((Seccion) hija, sangria + "  ", texto);
	}

	private static String campo(Campo campo) {
		return campo.getClass().getSimpleName() + " " + campo.getNombre() + " " + campo.getX() + "," + campo.getY() + " "
				+ campo.getAncho() + "x" + campo.getAlto();
	}
}
