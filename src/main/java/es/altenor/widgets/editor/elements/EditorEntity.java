package es.altenor.widgets.editor.elements;

/**
 * Raíz de la jerarquía de entidades del editor: todo lo que se dibuja y se ordena por prioridad.
 */
public interface EditorEntity {

	/**
	 * @return Prioridad de la entidad entre sus hermanas: la mayor se lista arriba en el árbol y
	 * se dibuja encima
	 */
	int getPriority();
}
