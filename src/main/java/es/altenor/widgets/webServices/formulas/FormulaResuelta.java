package es.altenor.widgets.webServices.formulas;

/**
 * Solución de una fórmula en un periodo: identificador de resolución de la fórmula y valor
 * obtenido (normalmente un número, aunque puede ser un texto).
 */
public class FormulaResuelta {

	private final int id;
	private String solucion;

	public FormulaResuelta(int id, String solucion) {
		this.id = id;
		this.solucion = solucion;
	}

	/**
	 * Identificador de resolución de la fórmula (Formula.getIdentificadorDeResolucion())
	 */
	public int getId() {
		return id;
	}

	public String getSolucion() {
		return solucion;
	}

	/**
	 * Sustituye la solución por su valor absoluto quitando el signo negativo. Una solución que
	 * no es numérica se deja como está.
	 */
	public void aplicarValorAbsoluto() {
		if (solucion == null) {
			return;
		}
		// The trimmed text is stored only when a minus sign is removed, so " -3 " becomes "3"
		// while " 3 " stays as it is.
		String texto = solucion.trim();
		try {
			// Parsed only to check that the text is numeric. The text itself is kept, so "-1.50"
			// becomes "1.50", not "1.5".
			Double.valueOf(texto);
		} catch (NumberFormatException e) {
			return;
		}
		if (texto.startsWith("-")) {
			solucion = texto.substring(1);
		}
	}
}
