package es.altenor.widgets.generador.componentes;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Selector de un elemento de una lista dentro de una ventana ya creada. Se elige con doble clic
 * o Intro; Escape o cerrar la ventana cancelan.
 */
public class SelectorListado extends Composite {

	/**
	 * The window given here is the one that open() waits on and that is closed when an item is
	 * chosen or the selection is cancelled.
	 */
	private final Shell shell;
	private final List lista;
	/**
	 * This stays null unless elegir() finds a marked item, so Escape or closing the window makes
	 * open() return null.
	 */
	private String seleccionado = null;

	/**
	 * Crea la lista con los elementos dentro de la ventana, sin abrirla.
	 * @param parent	Ventana que contiene el selector
	 * @param items		Textos a mostrar
	 */
	public SelectorListado(Shell parent, ArrayList<String> items) {
		super(parent, SWT.NONE);
		shell = parent;
		setLayout(new FillLayout());
		lista = new List(this, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		for (String item : items) {
			lista.add(item);
		}
		// Doble clic o Intro eligen el elemento marcado
		lista.addListener(SWT.DefaultSelection, e -> elegir());
		// Escape closes the window without setting seleccionado, so it counts as a cancel.
		lista.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC) {
				shell.close();
			}
		});
	}

	private void elegir() {
		int indice = lista.getSelectionIndex();
		// A default selection with no item marked (index -1) is ignored, and the window stays
		// open.
		if (indice >= 0) {
			seleccionado = lista.getItem(indice);
			shell.close();
		}
	}

	/**
	 * Abre la ventana con el elemento indicado marcado y espera hasta que se elija uno o se cierre.
	 * @param indicePreseleccionado	Posicion del elemento marcado al abrir
	 * @return El texto elegido o null si se cierra sin elegir
	 */
	public String open(int indicePreseleccionado) {
		// An index outside 0..count-1 leaves nothing marked instead of throwing.
		if (indicePreseleccionado >= 0 && indicePreseleccionado < lista.getItemCount()) {
			lista.setSelection(indicePreseleccionado);
			lista.showSelection();
		}
		shell.layout(true, true);
		shell.open();
		lista.setFocus();
		Display display = shell.getDisplay();
		// This is a local event loop: it blocks until the window is disposed and must run on the
		// display's thread.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return seleccionado;
	}
}
