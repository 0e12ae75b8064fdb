package es.altenor.informes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import es.altenor.widgets.enums.EditorOptionsActions;

/**
 * Ayuda de las pruebas para rellenar los dialogos de periodos y de filtros como lo haria el
 * usuario (se usa dentro de las acciones de Interfaz.alAbrirse, en el hilo de la interfaz).
 */
public final class Dialogos {

	private Dialogos() {
	}

	/**
	 * Cierra la pantalla (Display) que haya dejado abierta en este hilo una prueba anterior: SWT
	 * solo admite una y el programa crea la suya (el disenador, por ejemplo, no cierra la suya)
	 */
	public static void cerrarPantallaAnterior() {
		// getCurrent only returns the Display of the calling thread, so this must run on the
		// thread that created the earlier one.
		Display anterior = Display.getCurrent();
		if (anterior != null && !anterior.isDisposed()) anterior.dispose();
	}

	/** Controles de la clase dada dentro del padre, en el orden en que se crearon */
	public static <T extends Control> List<T> controles(Composite padre, Class<T> tipo) {
		List<T> lista = new ArrayList<>();
		for (Control hijo : padre.getChildren()) {
			if (tipo.isInstance(hijo)) lista.add(tipo.cast(hijo));
			// Depth-first: a matching composite comes before its own descendants, and nested
			// controls are included.
			if (hijo instanceof Composite) lista.addAll(controles((Composite) hijo, tipo));
		}
		return lista;
	}

	/** Pulsa el boton de la barra de opciones que tiene la accion dada */
	public static void pulsar(Composite padre, EditorOptionsActions accion) {
		for (ToolBar barra : controles(padre, ToolBar.class)) {
			for (ToolItem item : barra.getItems()) {
				// Identity comparison: the item's data must be the enum constant itself.
				if (item.getData() == accion) {
					item.notifyListeners(SWT.Selection, null);
					return;
				}
			}
		}
		throw new IllegalStateException("No hay boton " + accion);
	}

	/** Pulsa un boton */
	public static void pulsar(Button boton) {
		// A check button is toggled first so that listeners read the new state, as after a real
		// click. Other button styles are left unchanged.
		if ((boton.getStyle() & SWT.CHECK) != 0) boton.setSelection(!boton.getSelection());
		boton.notifyListeners(SWT.Selection, null);
	}

	/** Escribe el texto caracter a caracter, como al teclear (los campos de fecha filtran cada tecla) */
	public static void escribir(StyledText campo, String texto) {
		// Clearing first makes the field hold only the given text; an empty text leaves it empty.
		campo.setText("");
		for (char c : texto.toCharArray()) campo.append(String.valueOf(c));
	}

	/** Elige en un combo el elemento con el texto dado */
	public static void elegir(Combo combo, String texto) {
		int indice = combo.indexOf(texto);
		// The message lists the available items to show why the choice failed.
		if (indice < 0) throw new IllegalArgumentException(texto + " no esta en " + List.of(combo.getItems()));
		combo.select(indice);
		// select() does not fire Selection, so the event is sent by hand for listeners to react.
		combo.notifyListeners(SWT.Selection, null);
	}

	/** Campos de fechas del selector de periodos: año desde, fecha desde, año hasta, fecha hasta */
	public static List<StyledText> camposFechas(Shell shell) {
		List<StyledText> textos = controles(shell, StyledText.class);
		// Relies on the period fields being the last four StyledText controls in creation order.
		// With fewer than four, subList throws IndexOutOfBoundsException.
		return textos.subList(textos.size() - 4, textos.size());
	}

	/** Combos de fechas del selector de periodos: mes desde, tipo de periodo, mes hasta */
	public static List<Combo> combosFechas(Shell shell) {
		List<Combo> combos = controles(shell, Combo.class);
		// Same reliance: the last three Combo controls in creation order.
		return combos.subList(combos.size() - 3, combos.size());
	}

	/** Añade en el selector de periodos un periodo del tipo dado que empieza en el mes y año dados */
	public static void anadirPeriodo(Shell shell, String anyo, String mes, String tipo) {
		// The start fields are filled before AddItem is pressed. The "to" fields are left
		// untouched.
		escribir(camposFechas(shell).get(0), anyo);
		elegir(combosFechas(shell).get(0), mes);
		elegir(combosFechas(shell).get(1), tipo);
		pulsar(shell, EditorOptionsActions.AddItem);
	}

	/** Texto de todas las etiquetas de la ventana (para leer un aviso) */
	public static String textos(Shell shell) {
		StringBuilder texto = new StringBuilder();
		// One line per label, with a trailing newline after the last one.
		for (Label etiqueta : controles(shell, Label.class)) texto.append(etiqueta.getText()).append('\n');
		return texto.toString();
	}

	/** Cierra un aviso con su primer boton */
	public static void aceptar(Shell aviso) {
		// Uses the first button in creation order; throws if the window has none.
		pulsar(controles(aviso, Button.class).get(0));
	}

	/** Elige la entrada del menú emergente del control con ese texto */
	public static void menu(Control control, String texto) {
		Menu menu = control.getMenu();
		// Sending Show first lets menus that fill their items when shown build them before the
		// search. The match must be the exact text.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(texto)) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("El menú no ofrece " + texto);
	}
}
