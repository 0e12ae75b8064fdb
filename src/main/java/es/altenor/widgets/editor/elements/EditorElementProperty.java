package es.altenor.widgets.editor.elements;

/**
 * Propiedad editable de un elemento del editor: tipo, valor en texto y si se puede editar en el
 * visor de propiedades. El visor modifica el valor en el mismo objeto.
 */
public class EditorElementProperty {

	/* Tipo de la propiedad */
	public PropertyType type;

	/* Valor en texto (puede ser null) */
	public String value;

	/* Indica si el valor se puede editar */
	public boolean editable;

	public EditorElementProperty(PropertyType type, String value, boolean editable) {
		// The value stays text; setProperty parses it, so numeric types need text that Double or
		// Integer can parse.
		this.type = type;
		this.value = value;
		this.editable = editable;
	}
}
