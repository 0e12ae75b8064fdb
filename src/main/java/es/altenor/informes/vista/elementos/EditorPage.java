/*
 * Represents a report section of type Pagina that holds an optional page type.
 * getNewElementPriority gives new elements a priority below every existing element's and never
 * above -1.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.modelo.enums.TipoPagina;
import es.altenor.informes.modelo.enums.TipoSeccion;
import es.altenor.widgets.editor.elements.EditorArea;
import es.altenor.widgets.editor.elements.EditorElement;

public class EditorPage extends EditorSection {

	private TipoPagina tipo = null;			//	null: todas las paginas

	public EditorPage(EditorArea parent, String nombre, double width, double height, Integer id) {
		super(parent, nombre, width, height, id, TipoSeccion.Pagina, null);
	}


	public TipoPagina getTipo() {
		return tipo;
	}


	public void setTipo(TipoPagina tipo) {
		this.tipo = tipo;
	}


	// Prioridad menor que la de todos los elementos de la pagina
	public int getNewElementPriority() {
	    int priority = -1;
	    if (getElements()!= null && !getElements().isEmpty()) {
	    	for (EditorElement elemento : getElements()) {
	    		// This keeps a running minimum of each priority minus one: priorities 0 and 3 give
	    		// -1, a -5 gives -6, and an empty page gives -1.
	    		priority = Math.min(priority, elemento.getPriority() -1);
	    	}
	    } 
	    return priority;
	}


}
