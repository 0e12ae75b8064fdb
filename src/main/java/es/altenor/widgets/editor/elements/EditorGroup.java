package es.altenor.widgets.editor.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Grupo de elementos seleccionados en el editor. No cambia el padre de sus miembros. Con un solo
 * elemento se comporta como ese elemento (propiedades, posición y tamaño); con varios, la
 * posición y el tamaño son los del rectángulo que los envuelve. Observa a sus miembros y reenvía
 * cada cambio a sus propios observadores con el grupo como argumento.
 */
@SuppressWarnings("serial")
public class EditorGroup extends EditorElement implements Observer {

	/* Elementos seleccionados, en orden de selección */
	private final List<EditorElement> elementos = new ArrayList<EditorElement>();

	public EditorGroup() {
		// Id -1 keeps the group from drawing a new id from GestorIDs. The group has no parent and
		// never adopts its members.
		super(null, 0, 0, "", -1);
	}

	/**
	 * @return Número de elementos seleccionados
	 */
	public int size() {
		return elementos.size();
	}

	/**
	 * @return Copia de solo lectura de los elementos seleccionados, en orden de selección
	 */
	public List<EditorElement> getElements() {
		return Collections.unmodifiableList(new ArrayList<EditorElement>(elementos));
	}

	/**
	 * Añade un elemento al grupo y empieza a observarlo.
	 * @return true si no estaba ya en el grupo
	 */
	boolean agregar(EditorElement elemento) {
		if (elemento == null || elementos.contains(elemento)) {
			return false;
		}
		elementos.add(elemento);
		// Observing the member lets its property notices reach update.
		elemento.observable.addObserver(this);
		return true;
	}

	/**
	 * Quita un elemento del grupo y deja de observarlo.
	 * @return true si estaba en el grupo
	 */
	boolean quitar(EditorElement elemento) {
		if (elementos.remove(elemento)) {
			elemento.observable.deleteObserver(this);
			return true;
		}
		return false;
	}

	/**
	 * @return true si el grupo no tiene más miembros que áreas (o está vacío)
	 */
	boolean soloAreas() {
		for (EditorElement elemento : elementos) {
			if (!(elemento instanceof EditorArea)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Deja el área como único miembro del grupo.
	 */
	void ponerArea(EditorArea area) {
		quitarAreas();
		agregar(area);
	}

	/**
	 * Quita del grupo las áreas, sin desmarcarlas (la sección seleccionada lo sigue estando).
	 */
	void quitarAreas() {
		// This iterates over a copy because quitar removes from the list being scanned.
		for (EditorElement elemento : new ArrayList<EditorElement>(elementos)) {
			if (elemento instanceof EditorArea) {
				quitar(elemento);
			}
		}
	}

	/**
	 * Vacía el grupo, desmarcando la selección de cada elemento.
	 */
	void vaciar() {
		for (EditorElement elemento : elementos) {
			elemento.observable.deleteObserver(this);
			elemento.setIsSelected(false, 0);
		}
		elementos.clear();
	}

	/**
	 * Desplaza horizontalmente todos los elementos.
	 * @param mm Desplazamiento en milímetros
	 */
	public void movePositionX(double mm) {
		for (EditorElement elemento : new ArrayList<EditorElement>(elementos)) {
			MmRectangle r = elemento.getMmBounds();
			elemento.setPosition(r.x + mm, r.y);
		}
	}

	/**
	 * Desplaza verticalmente todos los elementos.
	 * @param mm Desplazamiento en milímetros
	 */
	public void movePositionY(double mm) {
		for (EditorElement elemento : new ArrayList<EditorElement>(elementos)) {
			MmRectangle r = elemento.getMmBounds();
			elemento.setPosition(r.x, r.y + mm);
		}
	}

	/**
	 * @return El único elemento seleccionado, o null si hay ninguno o varios
	 */
	public EditorElement getObservedElement() {
		return elementos.size() == 1 ? elementos.get(0) : null;
	}

	/**
	 * @return Identificador del único elemento seleccionado, o -1
	 */
	public int getObservedElementId() {
		EditorElement elemento = getObservedElement();
		return elemento != null ? elemento.getId() : -1;
	}

	/**
	 * @return Nombre del único elemento seleccionado, o el del grupo
	 */
	public String getObservedElementName() {
		EditorElement elemento = getObservedElement();
		return elemento != null ? elemento.getName() : getName();
	}

	@Override
	public MmRectangle getMmBounds() {
		EditorElement elemento = getObservedElement();
		// With several members this returns the bounding rectangle; with none, (0,0,0,0).
		return elemento != null ? elemento.getMmBounds() : EditorArea.envolvente(elementos);
	}

	@Override
	public Map<PropertyType, EditorElementProperty> getProperties() {
		EditorElement elemento = getObservedElement();
		// With none or several members, only the base properties of the bounding rectangle and the
		// group's empty name are shown.
		return elemento != null ? elemento.getProperties() : super.getProperties();
	}

	@Override
	public void setProperty(EditorElementProperty property) {
		EditorElement elemento = getObservedElement();
		if (elemento != null) {
			elemento.setProperty(property);
		} else {
			// With several members the base setProperty goes through this group's setPosition,
			// setWidth and setHeight overrides. It moves all members together or gives each the
			// same size, then notifies with the group.
			super.setProperty(property);
		}
	}

	/**
	 * Con un elemento lo coloca en (x, y); con varios los desplaza juntos para que el rectángulo
	 * envolvente empiece en (x, y).
	 */
	@Override
	public void setPosition(double x, double y) {
		EditorElement elemento = getObservedElement();
		if (elemento != null) {
			elemento.setPosition(x, y);
		} else if (!elementos.isEmpty()) {
			// The bounds are taken once, before moving, since each move changes them. For example,
			// members at x 10 and 30 moved to 20 shift by 10, to 20 and 40.
			MmRectangle envolvente = getMmBounds();
			movePositionX(x - envolvente.x);
			movePositionY(y - envolvente.y);
		}
	}

	@Override
	public void setPositionX(double x) {
		// The current top of the bounding rectangle is kept.
		setPosition(x, getMmBounds().y);
	}

	@Override
	public void setSize(double width, double height) {
		// Every member gets the same size; sizes are not scaled to the group.
		for (EditorElement elemento : new ArrayList<EditorElement>(elementos)) {
			elemento.setSize(width, height);
		}
	}

	@Override
	public void setWidth(double width) {
		for (EditorElement elemento : new ArrayList<EditorElement>(elementos)) {
			elemento.setWidth(width);
		}
	}

	@Override
	public void setHeight(double height) {
		for (EditorElement elemento : new ArrayList<EditorElement>(elementos)) {
			elemento.setHeight(height);
		}
	}

	/**
	 * Un miembro ha cambiado: se avisa a los observadores del grupo con el propio grupo.
	 */
	@Override
	public void update(Observable o, Object arg) {
		// The group, not the changed member, is passed, so selection observers always receive the
		// group.
		observable.setObservableChanged();
		observable.notifyObservers(this);
	}
}
