package es.altenor.informes.vista;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import es.altenor.informes.Dialogos;
import es.altenor.informes.Interfaz;
import es.altenor.informes.modelo.vo.ImpresionVO;
import es.altenor.widgets.enums.EditorOptionsActions;
import es.altenor.widgets.modelos.formulas.Periodo;

/** Comprobaciones del dialogo de periodos y su variante con modelo Word u hoja de calculo. */
class SelectorDePeriodosTest {

	private Display display;
	private final List<String> avisos = new ArrayList<>();

	@BeforeEach
	void abrir() {
		// This runs before the new Display is created, so nothing from an earlier test's dialogs
		// is left open when this test starts.
		Dialogos.cerrarPantallaAnterior();
		display = new Display();
	}

	@AfterEach
	void cerrar() {
		// JUnit builds a new instance for each test. Clearing this flag therefore silences only
		// the handlers this instance registered; the next test's handlers check their own flag,
		// which is still true.
		enCurso = false;
		display.dispose();
	}

	/** Si una prueba falla antes de abrir su ventana, su accion pendiente no actua en la prueba siguiente */
	private boolean enCurso = true;

	/**
	 * Runs the action when a shell with this title opens, but only while this test is still
	 * running.
	 */
	private void alAbrirse(String titulo, Consumer<Shell> accion) {
		Interfaz.alAbrirse(titulo, shell -> {
			if (enCurso) accion.accept(shell);
		});
	}

	@Test
	void lasFechasMalIndicadasSeAvisanYNoSeAnaden() {
		List<String> filas = new ArrayList<>();
		ArrayList<Periodo> periodos = new ArrayList<>();
		// The handler is registered before open is called below. The dialog is driven from inside
		// it, and pressing Validate closes it.
		alAbrirse("Selección de periodos", shell -> {
			List<StyledText> fechas = Dialogos.camposFechas(shell);
			// Sin año
			aviso(() -> Dialogos.anadirPeriodo(shell, "", "Marzo", "Trimestral"));
			// Periodo libre que acaba antes de empezar (y el mismo mes cuenta como invertido)
			aviso(() -> {
				// Fields and combos at index 2 hold the end date. Ending in the same month it
				// starts, May 2022, counts as inverted.
				Dialogos.escribir(fechas.get(2), "2022");
				Dialogos.elegir(Dialogos.combosFechas(shell).get(2), "Mayo");
				Dialogos.anadirPeriodo(shell, "2022", "Mayo", "Libre");
			});
			// Año posterior al actual
			aviso(() -> Dialogos.anadirPeriodo(shell, String.valueOf(Year.now().getValue() + 1), "Enero", "Anual"));
			// Fechas libres: formato incorrecto, invertidas y correctas (con o sin barras)
			Dialogos.pulsar(Dialogos.controles(shell, Button.class).stream().filter(b -> b.getText().contains("fechas libres")).findFirst().get());
			aviso(() -> {
				// A one-digit day or month is rejected: the format needs dd/mm/aaaa.
				Dialogos.escribir(fechas.get(1), "1/2/2023");
				Dialogos.escribir(fechas.get(3), "28/02/2023");
				Dialogos.pulsar(shell, EditorOptionsActions.AddItem);
			});
			aviso(() -> {
				// Digits without slashes are accepted, but 1 March is after 28 February, so the
				// dates are inverted.
				Dialogos.escribir(fechas.get(1), "01032023");
				Dialogos.escribir(fechas.get(3), "28/02/2023");
				Dialogos.pulsar(shell, EditorOptionsActions.AddItem);
			});
			// Accepted, and shown as 01/02/2023 in the table.
			Dialogos.escribir(fechas.get(1), "01022023");
			Dialogos.escribir(fechas.get(3), "28/02/2023");
			Dialogos.pulsar(shell, EditorOptionsActions.AddItem);
			// El informe pide dos periodos: con uno no se acepta
			aviso(() -> Dialogos.pulsar(shell, EditorOptionsActions.Validate));
			Dialogos.pulsar(Dialogos.controles(shell, Button.class).stream().filter(b -> b.getText().contains("fechas libres")).findFirst().get());
			// A quarter named by its first month, so October gives 01/10/2022 to 31/12/2022.
			Dialogos.anadirPeriodo(shell, "2022", "Octubre", "Trimestral");
			// Ni uno mas de los que pide
			aviso(() -> Dialogos.anadirPeriodo(shell, "2021", "Enero", "Anual"));
			// Column 2 is the id, column 0 the start and column 1 the end, giving rows like "1
			// 01/02/2023 28/02/2023".
			for (TableItem item : Dialogos.controles(shell, Table.class).get(0).getItems()) filas.add(item.getText(2) + " " + item.getText(0) + " " + item.getText(1));
			Dialogos.pulsar(shell, EditorOptionsActions.Validate);
		});
		ArrayList<String> impresoras = new ArrayList<>(List.of("Previsualizar", "HojaCalculo"));
		ImpresionVO resultado = SelectorDePeriodos.open(display, impresoras, 2, periodos, false, true);

		// The messages come in the same order as the aviso calls. Both the empty year and next
		// year's year get the year message.
		assertEquals(List.of("El año no es válido: debe tener cuatro cifras y estar entre 1970 y el año actual.",
				"La fecha inicial es posterior a la fecha final.",
				"El año no es válido: debe tener cuatro cifras y estar entre 1970 y el año actual.",
				"La fecha no es válida. Use el formato dd/mm/aaaa.",
				"La fecha inicial es posterior a la fecha final.",
				"El número de periodos no es el que requiere el informe.",
				"Ya se han añadido todos los periodos que admite el informe."), avisos);
		assertEquals(List.of("1 01/02/2023 28/02/2023", "2 01/10/2022 31/12/2022"), filas);
		assertEquals(List.of("1 01/02/2023 28/02/2023", "2 01/10/2022 31/12/2022"), textos(periodos));
		assertEquals("Previsualizar", resultado.getImpresora());
	}

	@Test
	void elModeloAvanzadoDevuelveLosPeriodosYElDocumento() {
		ArrayList<Periodo> periodos = new ArrayList<>();
		alAbrirse("Selección de periodos", shell -> {
			// Sin modelo elegido se avisa al aceptar
			Dialogos.anadirPeriodo(shell, "2023", "Julio", "Semestral");
			aviso(() -> Dialogos.pulsar(shell, EditorOptionsActions.Validate));
		});
		// The period list is filled even though Validate was refused for having no template.
		ImpresionVO sinModelo = InterpreteInformesAvanzados.open(display, 0, periodos, false, true);
		assertEquals(List.of("No se ha seleccionado el documento de plantilla."), avisos);
		assertEquals(List.of("1 01/07/2023 31/12/2023"), textos(periodos));
		assertEquals(null, sinModelo.getDocumentoPlantilla());

		// La memoria propone los cinco ultimos ejercicios; el modelo es el fichero elegido con el boton
		ArrayList<Periodo> ejercicios = new ArrayList<>();
		alAbrirse("Selección de periodos", shell -> {
			((InterpreteInformesAvanzados) shell.getChildren()[0]).setDocumentoPlantilla("modelo.xlsx");
			Dialogos.pulsar(shell, EditorOptionsActions.Validate);
		});
		// With 5 and true, the dialog proposes the last five full years. Id 1 is last year, and id
		// 5 is four years before that.
		ImpresionVO conModelo = InterpreteInformesAvanzados.open(display, 5, ejercicios, true, true);
		int anyo = Year.now().getValue() - 1;
		assertEquals(5, ejercicios.size());
		assertEquals("1 01/01/" + anyo + " 31/12/" + anyo, textos(ejercicios).get(0));
		assertEquals("5 01/01/" + (anyo - 4) + " 31/12/" + (anyo - 4), textos(ejercicios).get(4));
		assertEquals("modelo.xlsx", conModelo.getDocumentoPlantilla());
	}

	/** Ejecuta la accion esperando que muestre un aviso de periodos, que se anota y se cierra */
	private void aviso(Runnable accion) {
		alAbrirse("Error en los periodos", aviso -> {
			avisos.add(Dialogos.textos(aviso).trim());
			Dialogos.aceptar(aviso);
		});
		accion.run();
	}

	private static List<String> textos(List<Periodo> periodos) {
		List<String> textos = new ArrayList<>();
		// The period text separates its dates with " - ". This turns it into the same layout used
		// for the table rows.
		for (Periodo periodo : periodos) textos.add(periodo.getId() + " " + periodo.getTexto().replace(" - ", " "));
		return textos;
	}
}
