/*
 * Sorts table fields with a Spanish-locale Collator rather than by raw char codes; a null field
 * and a field with null text are treated alike.
 */
package es.altenor.widgets.modelos.schemas;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Ordena campos alfabéticamente (en español) por su texto descriptivo; los nulos van primero.
 */
public class ComparadorTableFieldPorTextoDescriptivo implements Comparator<TableField> {

	private final Collator collator = Collator.getInstance(new Locale("es", "ES"));

	@Override
	public int compare(TableField a, TableField b) {
		String textoA = a != null ? a.getTextoDescriptivo() : null;
		String textoB = b != null ? b.getTextoDescriptivo() : null;
		if (textoA == null || textoB == null) {
			// Nulls sort first: two nulls give 0, and null against "Clientes" gives -1.
			return textoA == null ? (textoB == null ? 0 : -1) : 1;
		}
		return collator.compare(textoA, textoB);
	}
}
