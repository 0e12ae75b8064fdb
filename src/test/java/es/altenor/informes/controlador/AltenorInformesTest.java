/*
 * These tests call the program's `main` with command-line arguments. Wrong argument combinations
 * must print the help, and edit mode must open the designer with its tabs and document tree.
 * Before each test, the static parameter singleton is cleared by reflection so that arguments do
 * not carry over between tests. The designer test registers a callback for the window title before
 * calling `main`, because `main` returns only after that window is closed.
 */
package es.altenor.informes.controlador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.altenor.informes.Interfaz;
import es.altenor.widgets.generador.componentes.GestorParametros;

/** Arranque del programa: ayuda ante argumentos erroneos y apertura del disenador. */
class AltenorInformesTest {

	@BeforeEach
	void parametrosNuevos() throws Exception {
		// Los parametros de la linea de comandos se guardan en un singleton: cada prueba empieza sin ellos
		Field gestor = GestorParametros.class.getDeclaredField("gestor");
		gestor.setAccessible(true);
		gestor.set(null, null);
	}

	@Test
	void argumentosErroneosMuestranLaAyuda() {
		String salida = Interfaz.salida(() -> AltenorInformes.main(new String[] { "-m", "EDICION", "-t" }));
		assertTrue(salida.contains("Argumentos invalidos"));
		assertTrue(salida.contains("[-m] Modo (EDICION | IMPRESION | PERIODOS)"));
		// Edicion sin nombre de documento
		salida = Interfaz.salida(() -> AltenorInformes.main(new String[] { "-m", "EDICION", "-t", "Documento", "-p", "x.zip" }));
		assertTrue(salida.contains("Argumentos invalidos"));
	}

	@Test
	void edicionAbreElDisenadorConSusPestanas(@TempDir Path carpeta) {
		List<String> pestanas = new ArrayList<>();
		// A one-element array lets the lambda set the flag, since captured locals must be
		// effectively final.
		boolean[] arbol = { false };
		Interfaz.alAbrirse("Documento - Documento", shell -> {
			for (var hijo : todos(shell)) {
				if (hijo instanceof TabFolder) {
					for (var item : ((TabFolder) hijo).getItems()) pestanas.add(item.getText());
				}
				if (hijo instanceof Tree) arbol[0] = true;
			}
			// Closing the shell from the callback lets `main` return; otherwise the test would
			// wait for a user.
			shell.close();
		});
		// This path in the temp folder is never created beforehand, so the last assertion can show
		// that closing without saving writes nothing.
		String plantilla = carpeta.resolve("nueva.zip").toString();
		try {
			AltenorInformes.main(new String[] { "-m", "EDICION", "-t", "Documento", "-p", plantilla, "-n", "Prueba", "-d",
					new File("ejemplo/campos.xml").getAbsolutePath() });
		} finally {
			// El programa termina al cerrar la ventana sin liberar su Display: se libera para las pruebas siguientes
			if (Display.getCurrent() != null) Display.getCurrent().dispose();
		}
		assertEquals(List.of("Documento", "Campos"), pestanas);
		assertTrue(arbol[0], "el arbol del documento esta en la ventana");
		assertFalse(new File(plantilla).exists(), "cerrar sin guardar no escribe la plantilla");
	}

	/**
	 * Depth-first: each child comes before its own descendants, and a composite with no children
	 * adds nothing.
	 */
	static List<org.eclipse.swt.widgets.Control> todos(org.eclipse.swt.widgets.Composite padre) {
		List<org.eclipse.swt.widgets.Control> lista = new ArrayList<>();
		for (var hijo : padre.getChildren()) {
			lista.add(hijo);
			if (hijo instanceof org.eclipse.swt.widgets.Composite) lista.addAll(todos((org.eclipse.swt.widgets.Composite) hijo));
		}
		return lista;
	}
}
