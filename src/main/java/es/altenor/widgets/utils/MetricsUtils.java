package es.altenor.widgets.utils;

/**
 * Funciones de conversion entre unidades de medida de pantalla y de papel.
 */
public final class MetricsUtils {

	/** Milimetros que tiene una pulgada */
	public static final double MM_POR_PULGADA = 25.4;

	private MetricsUtils() {
	}

	/**
	 * Convierte una longitud en pixeles a milimetros.
	 *
	 * @param pixels Longitud en pixeles
	 * @param dpi Resolucion en pixeles por pulgada
	 * @return Longitud en milimetros
	 */
	public static double pixelToMm(int pixels, int dpi) {
		// Worked example: 96 px at 96 dpi gives 96 * 25.4 / 96 = 25.4 mm. The division is in
		// double, so a dpi of 0 gives Infinity (NaN for 0 pixels) instead of an exception.
		return pixels * MM_POR_PULGADA / dpi;
	}
}
