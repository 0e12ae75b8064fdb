package es.altenor.widgets.comparators;

import java.util.Comparator;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Ordena los nodos hermanos del árbol del editor por su dato "prioridad": la prioridad mayor va
 * primero. Los nodos sin prioridad van al final.
 */
public class ComparadorTreeItemPriority implements Comparator<TreeItem> {

	@Override
	public int compare(TreeItem a, TreeItem b) {
		// The arguments are swapped to sort in descending order. Integer.compare avoids the
		// overflow a subtraction would hit with MIN_VALUE.
		return Integer.compare(getPrioridad(b), getPrioridad(a));
	}

	private static int getPrioridad(TreeItem item) {
		Object prioridad = item == null ? null : item.getData("prioridad");
		// A missing or non-Integer priority counts as MIN_VALUE. It then sorts last, tied with any
		// node whose priority really is MIN_VALUE.
		return prioridad instanceof Integer ? (Integer) prioridad : Integer.MIN_VALUE;
	}
}
