package es.altenor.widgets.editor;

import es.altenor.widgets.editor.elements.EditorElement;

/**
 * Visitante de los elementos del editor (patrón Visitor).
 */
public interface EditorVisitor {

	/**
	 * Visita un elemento del editor.
	 * @param elemento Elemento visitado
	 */
	void visit(EditorElement elemento);
}
