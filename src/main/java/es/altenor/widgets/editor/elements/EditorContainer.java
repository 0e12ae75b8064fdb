package es.altenor.widgets.editor.elements;

import es.altenor.widgets.commons.CustomObservable;

import java.util.Observer;

/**
 * Modelo raíz que muestra el visor del editor: tamaño de la hoja, área mostrada (contenido), área
 * actual y selección. Tiene dos canales de avisos:
 * <ul>
 * <li>{@link #getObservable()}: estructura (altas, realtas con marca, documento, grupo movido y
 * bajas; las bajas llevan como argumento el identificador {@code Integer} del elemento quitado,
 * nunca el elemento).</li>
 * <li>el de {@link #activeElements}: selección, siempre con el {@link EditorGroup} de elementos
 * seleccionados como argumento (también cuando cambia un elemento seleccionado).</li>
 * </ul>
 */
public class EditorContainer {

	/**
	 * Selección del editor: sección seleccionada y grupo de elementos seleccionados. Cada cambio
	 * se avisa a sus observadores con el grupo como argumento.
	 */
	public static class ActiveElements {

		/* Sección (área) seleccionada, o null */
		public EditorArea sectionArea = null;

		/* Elementos seleccionados; nunca null */
		public final EditorGroup selectedElements = new EditorGroup();

		/**
		 * @return Observable de la selección (avisa con el grupo de seleccionados)
		 */
		public CustomObservable getObservable() {
			// This is the group's own observable, so member changes forwarded by
			// EditorGroup.update reach the same selection observers.
			return selectedElements.observable;
		}

		/**
		 * Deselecciona todos los elementos y la sección, y avisa.
		 */
		public void deselectAllElements() {
			// Emptying the group deselects its members; the section is handled separately because
			// it may not be in the group.
			selectedElements.vaciar();
			if (sectionArea != null) {
				sectionArea.setIsSelected(false, 0);
				sectionArea = null;
			}
			notificar();
		}

		/**
		 * Selecciona un área como sección actual y avisa. Si no hay elementos seleccionados el área
		 * pasa a ser el único miembro del grupo: el aviso solo lleva el grupo, y así el árbol y la
		 * hoja de propiedades siguen a la sección elegida en el lienzo.
		 */
		public void selectSection(EditorArea area) {
			// Reselecting the same area does not deselect it first.
			if (sectionArea != null && sectionArea != area) {
				sectionArea.setIsSelected(false, 0);
			}
			sectionArea = area;
			if (area != null) {
				area.setIsSelected(true, 0);
				// A group holding non-area elements is left as is, so clicking a section does not
				// drop a multi-selection.
				if (selectedElements.soloAreas()) {
					selectedElements.ponerArea(area);
				}
			}
			notificar();
		}

		/**
		 * Añade un elemento a la selección y avisa. Un elemento que no es un área sustituye en el
		 * grupo a la sección que hubiera (la sección sigue siendo la seleccionada).
		 */
		public void selectElement(EditorElement elemento) {
			if (elemento != null) {
				if (!(elemento instanceof EditorArea)) {
					selectedElements.quitarAreas();
				}
				selectedElements.agregar(elemento);
				elemento.setIsSelected(true, 0);
			}
			notificar();
		}

		/**
		 * Quita de la selección un elemento que desaparece.
		 * @return true si la selección ha cambiado
		 */
		private boolean olvidar(EditorElement elemento) {
			boolean cambiada = selectedElements.quitar(elemento);
			if (sectionArea == elemento) {
				sectionArea = null;
				cambiada = true;
			}
			// Only something that was actually part of the selection is unmarked.
			if (cambiada) {
				elemento.setIsSelected(false, 0);
			}
			return cambiada;
		}

		private void notificar() {
			getObservable().setObservableChanged();
			getObservable().notifyObservers(selectedElements);
		}
	}

	/* Área actual (sección o página en la que se trabaja) */
	protected EditorArea areaActual = null;

	/* Selección del editor */
	public final ActiveElements activeElements = new ActiveElements();

	/* Observable de la estructura */
	private final CustomObservable observable = new CustomObservable();

	/* Área que muestra el visor */
	private EditorArea content;

	private double width;
	private double height;

	/**
	 * @param width Ancho de la hoja en mm
	 * @param height Alto de la hoja en mm
	 * @param name Nombre del contenedor (no se guarda)
	 */
	public EditorContainer(double width, double height, String name) {
		this.width = width;
		this.height = height;
		// Contenido provisional sin nombre hasta que se asigne el real
		this.content = new EditorArea(null, width, height, "", -1);
	}

	/**
	 * @return Observable de la estructura del documento
	 */
	public CustomObservable getObservable() {
		return observable;
	}

	/**
	 * Registra un observador de la estructura.
	 */
	public void addObserver(Observer observer) {
		observable.addObserver(observer);
	}

	/**
	 * Registra un observador de la selección.
	 */
	public void addActiveElementsObserver(Observer observer) {
		activeElements.getObservable().addObserver(observer);
	}

	/**
	 * @return Área que muestra el visor (nunca null)
	 */
	public EditorArea getContent() {
		return content;
	}

	public void setContent(EditorArea area) {
		// A null is ignored, so getContent never returns null.
		if (area != null) {
			this.content = area;
		}
	}

	/**
	 * @return Área raíz del documento: el antecesor sin padre del contenido
	 */
	public EditorArea getRoot() {
		// The root depends on content's parent chain, not on a stored reference.
		EditorArea raiz = content;
		while (raiz.getParent() != null) {
			raiz = raiz.getParent();
		}
		return raiz;
	}

	/**
	 * Fija el tamaño de la hoja en mm.
	 */
	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * Quita de su padre el elemento con ese identificador (buscado en todo el documento) y de la
	 * selección, y avisa a los observadores de la estructura con el identificador (Integer). Se
	 * avisa aunque el elemento ya no esté en el documento, para que el árbol quite su nodo.
	 */
	public void removeElement(int id) {
		// The search starts at the root, not at content, so elements outside the shown area are
		// also found.
		EditorElement elemento = getRoot().buscarPorId(id);
		if (elemento != null) {
			if (elemento.getParent() != null) {
				elemento.getParent().quitarElemento(elemento);
			}
			// The selection channel gets its own notice only when the selection really changed.
			if (activeElements.olvidar(elemento)) {
				activeElements.notificar();
			}
		}
		// This is sent even when the id was not found.
		observable.setObservableChanged();
		observable.notifyObservers(Integer.valueOf(id));
	}

	/**
	 * Quita del documento todos los elementos seleccionados (las áreas seleccionadas se mantienen:
	 * las secciones se eliminan por su propio camino), deselecciona todo y avisa.
	 */
	public void removeSelectedElements() {
		// getElements returns a copy; removeElement shrinks the group through olvidar during this
		// loop.
		for (EditorElement elemento : activeElements.selectedElements.getElements()) {
			if (!(elemento instanceof EditorArea)) {
				removeElement(elemento.getId());
			}
		}
		// Afterwards one more selection notice is sent, even if nothing was removed.
		activeElements.deselectAllElements();
	}
}
