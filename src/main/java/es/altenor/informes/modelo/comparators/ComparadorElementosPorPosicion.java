package es.altenor.informes.modelo.comparators;

import es.altenor.informes.modelo.ElementoDocumento;

import java.util.Comparator;

/**
 * Compara dos elementos del documento (campos o secciones) por su posicion.
 * Los elementos mas arriba y mas a la izquierda van primero: se compara primero la y y, si es
 * igual, la x. Una posicion nula va antes que cualquier otra.
 */
public class ComparadorElementosPorPosicion implements Comparator<ElementoDocumento> {

	/**
	 * A null y (or x) sorts before any number. Two nulls compare equal.
	 */
	private static final Comparator<Double> POSICION = Comparator.nullsFirst(Comparator.naturalOrder());

	@Override
	public int compare(ElementoDocumento primero, ElementoDocumento segundo) {
		int resultado = POSICION.compare(primero.getY(), segundo.getY());
		if (resultado == 0) {
			// x is compared only when the y values are equal.
			resultado = POSICION.compare(primero.getX(), segundo.getX());
		}
		// Posiciones iguales dan 0, asi la ordenacion estable conserva el orden original.
		return resultado;
	}
}
