package es.altenor.widgets.enums;

/**
 * Acciones de los botones de la barra de opciones del generador y de sus diálogos. Es sólo una
 * etiqueta: el comportamiento lo decide el listener asociado a cada botón.
 */
public enum EditorOptionsActions {
	/**
	 * EditorOptions.addToolBarItem stores the value as the button's data. Nothing here reacts to
	 * it.
	 */
	AddItem,
	RemoveItem,
	ItemUp,
	ItemDown,
	Clean,
	Validate,
	Load,
	Save,
	SaveAs,
	Exit
}
