package es.altenor.widgets.generador.componentes;

import es.altenor.widgets.enums.EditorOptionsActions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Barra de botones grandes del generador y de sus dialogos. Cada boton muestra una imagen con su
 * texto de ayuda y, al pulsarlo, ejecuta el listener que se le dio. Las imagenes son del
 * llamador, la barra no las libera.
 */
public class EditorOptions extends Composite {

	private ToolBar toolBar = null;

	public EditorOptions(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		// WRAP lets the buttons flow onto further rows when the bar is narrower than they are.
		toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
	}

	/**
	 * Añade un boton al final de la barra.
	 *
	 * @param image		Imagen del boton
	 * @param toolTip	Texto de ayuda
	 * @param action	Accion que identifica el boton (solo como etiqueta)
	 * @param listener	Se ejecuta al pulsar el boton; puede cerrar la ventana, por lo que despues
	 * 					de llamarlo no se toca ningun widget
	 */
	public void addToolBarItem(Image image, String toolTip, EditorOptionsActions action, Listener listener) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(image);
		item.setToolTipText(toolTip);
		// The action is only a tag kept on the item. The listener alone decides what the button
		// does.
		item.setData(action);
		item.addListener(SWT.Selection, listener);
		// Si la ventana ya esta visible hay que recolocar, porque la barra cambia de tamaño
		if (isVisible()) getParent().layout(true, true);
	}
}
