package es.altenor.widgets.editor.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.graphics.GC;

/**
 * Área del editor que contiene otros elementos (sección, página, documento). Al crearse con un
 * padre se registra ella misma en la lista de elementos del padre; los elementos simples se
 * añaden con {@link #addElement(EditorElement)}. Los hijos usan las mismas coordenadas absolutas
 * que el área.
 */
@SuppressWarnings("serial")
public class EditorArea extends EditorElement {

	/* Margen de error en las comparaciones de milímetros */
	private static final double EPSILON = 1e-9;

	/* Elementos hijos, en orden de inserción */
	private final List<EditorElement> elementos = new ArrayList<EditorElement>();

	/**
	 * Crea el área y, si tiene padre, la añade a los elementos del padre con la prioridad que éste
	 * asigne.
	 */
	public EditorArea(EditorArea parent, double width, double height, String name, Integer id) {
		// super() has already set parent, so addElement skips its "remove from old parent" step
		// and only assigns a priority and appends this area.
		super(parent, width, height, name, id);
		if (parent != null) {
			parent.addElement(this);
		}
	}

	/**
	 * @return Copia de solo lectura de los hijos; se puede recorrer mientras se eliminan elementos
	 */
	public List<EditorElement> getElements() {
		// A copy is returned so callers can iterate while removeElement or quitarElemento changes
		// the live list.
		return Collections.unmodifiableList(new ArrayList<EditorElement>(elementos));
	}

	public int getElementsCount() {
		return elementos.size();
	}

	/**
	 * Añade un hijo: lo quita de su padre anterior, le asigna este padre y la prioridad de
	 * {@link #getNewElementPriority()}. Un elemento que ya está en el área se ignora.
	 */
	public void addElement(EditorElement elemento) {
		// A repeated add is ignored, so an element already in this area keeps its priority instead
		// of being moved to the top.
		if (elemento == null || elementos.contains(elemento)) {
			return;
		}
		// The old parent's list is edited directly, so no notification is sent for the move.
		if (elemento.parent != null && elemento.parent != this) {
			elemento.parent.elementos.remove(elemento);
		}
		elemento.parent = this;
		// The priority is taken before the add, so the new element is not counted in its own
		// maximum. For example, children at 0 and 3 give the new one 4.
		elemento.setPriority(getNewElementPriority());
		elementos.add(elemento);
	}

	/**
	 * Quita un hijo de la lista (no cambia su padre).
	 * @return true si estaba en el área
	 */
	boolean quitarElemento(EditorElement elemento) {
		return elementos.remove(elemento);
	}

	/**
	 * @return Prioridad para el siguiente hijo: una más que la mayor de los hijos (0 si no hay)
	 */
	public int getNewElementPriority() {
		// Starting at -1 gives 0 for an empty area. Gaps in priorities are kept, and the new child
		// always ends up above every sibling.
		int prioridad = -1;
		for (EditorElement elemento : elementos) {
			prioridad = Math.max(prioridad, elemento.getPriority());
		}
		return prioridad + 1;
	}

	/**
	 * Intercambia la prioridad del elemento con la de su hermano inmediatamente superior (subir) o
	 * inferior (bajar).
	 * @return El hermano intercambiado, o null si el elemento ya está en el extremo
	 */
	public EditorElement changePriority(EditorElement elemento, boolean subir) {
		EditorElement hermano = null;
		int prioridad = elemento.getPriority();
		for (EditorElement actual : elementos) {
			if (actual == elemento) continue;
			int p = actual.getPriority();
			// This picks the nearest priority strictly above (subir) or below. Siblings with an
			// equal priority are never chosen. For example, with siblings at 1 and 7 and the
			// element at 4, subir swaps it with 7, so the element becomes 7 and the sibling 4.
			if (subir ? p > prioridad && (hermano == null || p < hermano.getPriority())
					: p < prioridad && (hermano == null || p > hermano.getPriority())) {
				hermano = actual;
			}
		}
		if (hermano != null) {
			elemento.setPriority(hermano.getPriority());
			hermano.setPriority(prioridad);
		}
		return hermano;
	}

	/**
	 * @return Rectángulo que envuelve a todos los hijos (vacío en el origen si no hay hijos)
	 */
	public MmRectangle getElementsArea() {
		return envolvente(elementos);
	}

	/**
	 * Rectángulo envolvente de una lista de elementos; (0,0,0,0) si está vacía.
	 */
	static MmRectangle envolvente(List<EditorElement> lista) {
		if (lista.isEmpty()) {
			return new MmRectangle(0, 0, 0, 0);
		}
		// The bounds start at opposite extremes so the first element sets all four.
		// -Double.MAX_VALUE is used because Double.MIN_VALUE is positive.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (EditorElement elemento : lista) {
			MmRectangle r = elemento.getMmBounds();
			minX = Math.min(minX, r.x);
			minY = Math.min(minY, r.y);
			maxX = Math.max(maxX, r.x + r.width);
			maxY = Math.max(maxY, r.y + r.height);
		}
		return new MmRectangle(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Busca un hueco libre de ancho x alto dentro del área, sin solapar a los hijos, recorriendo
	 * las posiciones de izquierda a derecha y de arriba abajo. Si no cabe en ningún sitio devuelve
	 * la esquina superior izquierda del área.
	 * @return Rectángulo en coordenadas absolutas
	 */
	public MmRectangle getNextElementArea(double ancho, double alto) {
		return getNextElementArea(ancho, alto, false);
	}

	/**
	 * Como {@link #getNextElementArea(double, double)}; con alPie el hueco se pega al borde
	 * inferior del área (subiendo por encima de los hijos que lo ocupen). El alto puede ser 0 o
	 * negativo.
	 */
	public MmRectangle getNextElementArea(double ancho, double alto, boolean alPie) {
		MmRectangle area = getMmBounds();
		List<MmRectangle> ocupados = new ArrayList<MmRectangle>();
		for (EditorElement elemento : elementos) {
			ocupados.add(elemento.getMmBounds());
		}
		if (alPie) {
			// The slot starts flush with the area's bottom. Each overlap lifts it to just above
			// that child. The pass repeats until nothing moves, because a lift can hit a child
			// that was already checked. For example, area y=0 h=100 and alto 10 give 90; a child
			// at 85..95 lifts it to 75.
			double y = area.y + area.height - alto;
			boolean movido = true;
			while (movido) {
				movido = false;
				for (MmRectangle r : ocupados) {
					if (solapa(area.x, y, ancho, alto, r)) {
						y = r.y - alto;
						movido = true;
					}
				}
			}
			// If the slot rises above the top, it falls back to the bottom position even though
			// that overlaps.
			if (y < area.y - EPSILON) {
				y = area.y + area.height - alto;
			}
			return new MmRectangle(area.x, y, ancho, alto);
		}
		// The candidate corners are the area's left/top edge plus each child's right/bottom edge.
		// Sorting them and looping y outermost returns the highest slot first, then the leftmost.
		List<Double> xs = new ArrayList<Double>();
		List<Double> ys = new ArrayList<Double>();
		xs.add(area.x);
		ys.add(area.y);
		for (MmRectangle r : ocupados) {
			xs.add(r.x + r.width);
			ys.add(r.y + r.height);
		}
		Collections.sort(xs);
		Collections.sort(ys);
		for (double y : ys) {
			// EPSILON lets a slot that exactly fills to the area edge pass despite rounding.
			if (y < area.y - EPSILON || y + alto > area.y + area.height + EPSILON) continue;
			for (double x : xs) {
				if (x < area.x - EPSILON || x + ancho > area.x + area.width + EPSILON) continue;
				boolean libre = true;
				for (MmRectangle r : ocupados) {
					if (solapa(x, y, ancho, alto, r)) {
						libre = false;
						break;
					}
				}
				if (libre) {
					return new MmRectangle(x, y, ancho, alto);
				}
			}
		}
		// No free slot was found, so this result may overlap children.
		return new MmRectangle(area.x, area.y, ancho, alto);
	}

	/**
	 * The strict comparisons with EPSILON mean rectangles that only share an edge do not overlap.
	 */
	private static boolean solapa(double x, double y, double ancho, double alto, MmRectangle r) {
		return x < r.x + r.width - EPSILON && r.x < x + ancho - EPSILON
				&& y < r.y + r.height - EPSILON && r.y < y + alto - EPSILON;
	}

	/**
	 * @return Hijo directo con ese nombre, o null
	 */
	public EditorElement findElementByName(String nombre) {
		for (EditorElement elemento : elementos) {
			// A null name never matches, not even an element whose name is null.
			if (nombre != null && nombre.equals(elemento.getName())) {
				return elemento;
			}
		}
		return null;
	}

	/**
	 * @return Esta área o un área descendiente con ese nombre, o null
	 */
	public EditorArea findAreaByName(String nombre) {
		if (nombre != null && nombre.equals(getName())) {
			return this;
		}
		for (EditorElement elemento : elementos) {
			if (elemento instanceof EditorArea) {
				EditorArea encontrada = ((EditorArea) elemento).findAreaByName(nombre);
				if (encontrada != null) {
					return encontrada;
				}
			}
		}
		return null;
	}

	/**
	 * Busca en el área y sus descendientes el elemento con ese identificador.
	 * @return El elemento, o null
	 */
	EditorElement buscarPorId(int idBuscado) {
		if (getId() == idBuscado) {
			return this;
		}
		for (EditorElement elemento : elementos) {
			if (elemento.getId() == idBuscado) {
				return elemento;
			}
			if (elemento instanceof EditorArea) {
				EditorElement encontrado = ((EditorArea) elemento).buscarPorId(idBuscado);
				if (encontrado != null) {
					return encontrado;
				}
			}
		}
		return null;
	}

	/**
	 * Vacía la lista de hijos. No toca la lista del padre.
	 */
	public void clearElements() {
		elementos.clear();
	}

	/**
	 * Libera los hijos: los desmarca como seleccionados y vacía la lista. No toca la lista del
	 * padre.
	 */
	public void removeElements() {
		for (EditorElement elemento : elementos) {
			// Unlike the parent's list, the children's parent field still points at this area
			// afterwards.
			elemento.setIsSelected(false, 0);
		}
		elementos.clear();
	}

	/**
	 * Dibuja los hijos de menor a mayor prioridad (los de mayor prioridad quedan encima) y, si el
	 * área está seleccionada, la decoración de selección.
	 */
	@Override
	public void drawElement(GC gc) {
		List<EditorElement> ordenados = new ArrayList<EditorElement>(elementos);
		// A copy is sorted so insertion order is untouched. The sort is stable, so equal
		// priorities draw in insertion order. The selection decoration is drawn last, on top of
		// the children.
		ordenados.sort(Comparator.comparingInt(EditorElement::getPriority));
		for (EditorElement elemento : ordenados) {
			elemento.drawElement(gc);
		}
		super.drawElement(gc);
	}
}
