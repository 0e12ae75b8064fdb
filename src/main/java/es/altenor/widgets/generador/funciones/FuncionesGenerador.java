package es.altenor.widgets.generador.funciones;

import es.altenor.widgets.editor.elements.EditorElementProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Funciones auxiliares del generador de informes.
 */
public final class FuncionesGenerador {

	private FuncionesGenerador() {
	}

	/**
	 * Devuelve las propiedades en el orden en que se muestran en el visor de propiedades, que es
	 * el orden de declaración de PropertyType (Width, Height y Repetition quedan antes de
	 * DataFieldType).
	 * @param propiedades Propiedades de un elemento
	 * @return Nueva lista ordenada
	 */
	public static List<EditorElementProperty> ordenarMapaPropiedades(Collection<EditorElementProperty> propiedades) {
		List<EditorElementProperty> lista = new ArrayList<EditorElementProperty>(propiedades);
		// The sort follows the enum ordinal, so reordering the PropertyType constants changes the
		// display order. List.sort is stable: properties of the same type keep the order of the
		// collection.
		lista.sort(Comparator.comparingInt(p -> p.type.ordinal()));
		return lista;
	}
}
