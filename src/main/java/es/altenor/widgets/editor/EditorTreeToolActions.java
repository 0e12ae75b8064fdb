package es.altenor.widgets.editor;

/**
 * Acciones de la barra de herramientas del arbol del editor. Solo identifican la opcion
 * (etiqueta), el comportamiento lo aporta el listener asociado a cada una.
 */
public enum EditorTreeToolActions {
	/**
	 * Reordering these constants changes their ordinal() values and the order returned by
	 * values().
	 */
	AddSection,
	AddElement,
	AddCalculatedElement,
	AddFormula,
	AddGrafica,
	AddExtendedText,
	AddText,
	AddPicture,
	AddBarCode,
	AddConditionField,
	AddMultiFontField,
	AddMark,
	UpElement,
	DownElement,
	DelElement,
	DupElement
}
