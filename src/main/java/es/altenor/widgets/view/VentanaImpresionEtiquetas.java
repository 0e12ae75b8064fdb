package es.altenor.widgets.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import es.altenor.widgets.funciones.FuncionesGenericas;

/**
 * Ventana para elegir la etiqueta por la que empieza la impresion. Muestra la hoja de etiquetas
 * como una rejilla de filas por columnas con las posiciones numeradas desde 1, por filas y de
 * izquierda a derecha. Al pulsar una se guarda en {@link #selected} y se cierra.
 */
public class VentanaImpresionEtiquetas {

	/** Etiqueta elegida, empezando en 1; vale 1 si se cierra la ventana sin elegir */
	public int selected = 1;

	private final Shell shell;

	/**
	 * Crea la ventana sin abrirla.
	 * @param filas		Filas de etiquetas de la hoja
	 * @param columnas	Columnas de etiquetas de la hoja
	 * @param impresora	Impresora de destino, se muestra en el titulo (puede ser null)
	 * @param parent	Ventana padre
	 */
	public VentanaImpresionEtiquetas(Integer filas, Integer columnas, String impresora, Shell parent) {
		// A null or non-positive size is treated as 1, so there is always at least one button.
		int numFilas = (filas == null || filas < 1) ? 1 : filas;
		int numColumnas = (columnas == null || columnas < 1) ? 1 : columnas;

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Etiqueta inicial" + (impresora != null ? " - " + impresora : ""));
		// Equal-width columns. Buttons fill row by row, so button n sits in row (n-1)/columns and
		// column (n-1)%columns; e.g. with 3 columns, button 5 is in row 2, column 2.
		shell.setLayout(new GridLayout(numColumnas, true));

		Label texto = new Label(shell, SWT.NONE);
		texto.setText("Seleccione la etiqueta por la que empieza la impresión");
		// The label spans every column, so the first button starts on a new row.
		texto.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, numColumnas, 1));

		for (int i = 1; i <= numFilas * numColumnas; i++) {
			// The lambda needs an effectively final copy of the loop counter.
			final int numero = i;
			Button boton = new Button(shell, SWT.PUSH);
			boton.setText(String.valueOf(numero));
			GridData datos = new GridData(SWT.FILL, SWT.FILL, true, true);
			datos.widthHint = 60;
			datos.heightHint = 30;
			boton.setLayoutData(datos);
			boton.addListener(SWT.Selection, e -> {
				selected = numero;
				// Closing disposes the shell, which ends the event loop in lanzar.
				shell.close();
			});
		}
	}

	/**
	 * Abre la ventana y espera hasta que se elija una etiqueta o se cierre.
	 */
	public void lanzar() {
		shell.pack();
		FuncionesGenericas.centraVentana(shell);
		shell.open();
		Display display = shell.getDisplay();
		// Blocks the caller until the shell is disposed, so this must run on the display's
		// user-interface thread.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
