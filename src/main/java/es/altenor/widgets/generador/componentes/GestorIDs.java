package es.altenor.widgets.generador.componentes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import es.altenor.widgets.editor.elements.EditorElement;

/**
 * Singleton que registra los ids en uso en el editor (secciones, paginas y elementos) y la
 * seccion a la que pertenece cada elemento. Reparte ids nuevos que no chocan con los
 * registrados, y al eliminar una seccion libera tambien los ids de sus elementos.
 */
public class GestorIDs {

	private static GestorIDs gestorIDs = null;

	/** Ids en uso */
	private final Set<Integer> idsUsados = new HashSet<Integer>();
	/** Seccion de cada elemento, por id de elemento */
	private final Map<Integer, Integer> seccionDeElemento = new HashMap<Integer, Integer>();

	private GestorIDs() {
	}

	/**
	 * @return La unica instancia del gestor
	 */
	public static synchronized GestorIDs getGestorIDs() {
		if (gestorIDs == null) {
			gestorIDs = new GestorIDs();
		}
		return gestorIDs;
	}

	/**
	 * Olvida todos los ids registrados.
	 */
	public void reset() {
		idsUsados.clear();
		seccionDeElemento.clear();
	}

	/**
	 * Marca un id como ocupado.
	 * @param id	Id ocupado
	 */
	public void setIdUsed(int id) {
		idsUsados.add(id);
	}

	/**
	 * Devuelve el menor id libre y lo marca como ocupado. Los elementos creados sin id lo
	 * obtienen de aqui.
	 * @return Id nuevo
	 */
	public int getNewId() {
		// This scans up from 0 each time: with {0, 1, 3} in use, it returns 2. Freed ids are
		// reused.
		int id = 0;
		while (idsUsados.contains(id)) {
			id++;
		}
		idsUsados.add(id);
		return id;
	}

	/**
	 * Registra una seccion o pagina.
	 * @param sectionId	Id de la seccion
	 */
	public void addSection(int sectionId) {
		idsUsados.add(sectionId);
	}

	/**
	 * Elimina una seccion del registro y libera su id y los de los elementos enlazados a ella.
	 * @param sectionId	Id de la seccion
	 */
	public void delSection(int sectionId) {
		// Ids marked only through setIdUsed have no section link, so deleting a section never
		// frees them.
		idsUsados.remove(sectionId);
		Iterator<Map.Entry<Integer, Integer>> it = seccionDeElemento.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> entrada = it.next();
			// The Integer value is unboxed, so ids are compared by value, not by reference.
			if (entrada.getValue() == sectionId) {
				idsUsados.remove(entrada.getKey());
				it.remove();
			}
		}
	}

	/**
	 * Enlaza un elemento con la seccion que lo contiene y marca su id como ocupado. Si el
	 * elemento ya estaba enlazado a otra seccion, pasa a esta.
	 * @param sectionId	Id de la seccion
	 * @param element	Elemento de la seccion
	 */
	public void setSectionToElement(int sectionId, EditorElement element) {
		// The element must already have its id. Section and element ids share one pool, so they
		// never collide.
		if (element != null) {
			idsUsados.add(element.getId());
			seccionDeElemento.put(element.getId(), sectionId);
		}
	}
}
