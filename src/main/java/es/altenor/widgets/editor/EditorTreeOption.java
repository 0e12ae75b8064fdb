package es.altenor.widgets.editor;

import org.eclipse.swt.widgets.Listener;

/**
 * Opcion de la barra de herramientas del arbol del editor: imagen (nombre del fichero de
 * recursos), texto de ayuda, accion y listener que se ejecuta al pulsarla.
 */
public class EditorTreeOption {

	/**
	 * All four fields are final and set only by the constructor, so an option cannot change once
	 * built. The constructor does not check any argument for null.
	 */
	private final String image;
	private final String toolTip;
	private final EditorTreeToolActions action;
	private final Listener listener;

	/**
	 * @param image		Nombre del fichero de imagen, tal como lo recibe ResourceManager.getImage
	 * @param toolTip	Texto de ayuda del boton
	 * @param action	Accion que identifica la opcion
	 * @param listener	Codigo que se ejecuta al pulsar el boton
	 */
	public EditorTreeOption(String image, String toolTip, EditorTreeToolActions action, Listener listener) {
		this.image = image;
		this.toolTip = toolTip;
		this.action = action;
		this.listener = listener;
	}

	public String getImage() {
		return image;
	}

	public String getToolTip() {
		return toolTip;
	}

	public EditorTreeToolActions getAction() {
		return action;
	}

	public Listener getListener() {
		return listener;
	}
}
