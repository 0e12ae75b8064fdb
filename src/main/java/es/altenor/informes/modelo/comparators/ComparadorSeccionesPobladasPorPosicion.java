package es.altenor.informes.modelo.comparators;

import es.altenor.informes.modelo.SeccionPoblada;

import java.util.Comparator;

/**
 * Compara dos secciones pobladas para saber cual va antes y cual despues.
 * Las secciones mas arriba y mas a la izquierda van primero.
 * Hay que comprobar primero la posición en y, luego en x.
 * Las secciones pobladas sin seccion van antes que las demas.
 */
public class ComparadorSeccionesPobladasPorPosicion implements Comparator<SeccionPoblada> {

	@Override
	public int compare(SeccionPoblada primera, SeccionPoblada segunda) {
		// A section-less entry sorts before any entry that has a section, and two section-less
		// entries compare equal. This keeps the ordering consistent so List.sort stays valid.
		if (primera.getSeccion() == null) {
			if (segunda.getSeccion() == null) return 0;
			return -1;
		}
		if (segunda.getSeccion() == null) return 1;
		// Y is compared first, so any section higher up comes first whatever its X. X only breaks
		// ties within the same Y.
		if (primera.getSeccion().getY() > segunda.getSeccion().getY()) return 1;
		if (primera.getSeccion().getY() < segunda.getSeccion().getY()) return -1;
		if (primera.getSeccion().getX() > segunda.getSeccion().getX()) return 1;
		if (primera.getSeccion().getX() < segunda.getSeccion().getX()) return -1;
		// Equal position gives 0, so a stable sort keeps such sections in their original order.
		return 0;
	}
	

}
