package es.altenor.widgets.modelos.formulas;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Evalúa las expresiones aritméticas de las fórmulas OPE, ya sustituidas las referencias
 * {id} por sus valores: números decimales (también con exponente, como 1.0E10), + - * /,
 * paréntesis y menos unario. Analizador descendente recursivo:
 * <pre>
 * expresion := termino (('+'|'-') termino)*
 * termino   := factor (('*'|'/') factor)*
 * factor    := ('+'|'-') factor | '(' expresion ')' | numero
 * </pre>
 */
public class OperacionFormulas {

	private final String texto;
	/**
	 * posicion is advanced by consumir and numero. A new instance is used for each call, so no
	 * state carries over.
	 */
	private int posicion = 0;

	private OperacionFormulas(String texto) {
		this.texto = texto;
	}

	/**
	 * Calcula la operación y devuelve el resultado como decimal plano (con punto y sin
	 * separador de miles), o null si la expresión no es válida o el resultado no es finito
	 * (por ejemplo, una división por cero)
	 */
	public static String resolverOperacion(String operacion) {
		if (operacion == null) {
			return null;
		}
		try {
			OperacionFormulas analizador = new OperacionFormulas(operacion);
			double resultado = analizador.expresion();
			// Trailing whitespace is skipped before checking that all input was used. "1 2" stops
			// at position 2 and gives null.
			analizador.saltarEspacios();
			if (analizador.posicion != operacion.length() || Double.isNaN(resultado) || Double.isInfinite(resultado)) {
				return null;
			}
			// English symbols force a decimal point whatever the default locale. Pattern "0" has
			// no grouping. 340 fraction digits avoids rounding. Examples: "2*(3+4)/4" gives "3.5",
			// and "1.0E10" gives "10000000000".
			DecimalFormat formato = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			formato.setMaximumFractionDigits(340);
			return formato.format(resultado);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The loop makes + and - left-associative: "8-3-2" is 3.
	 */
	private double expresion() {
		double valor = termino();
		while (true) {
			if (consumir('+')) {
				valor += termino();
			} else if (consumir('-')) {
				valor -= termino();
			} else {
				return valor;
			}
		}
	}

	private double termino() {
		double valor = factor();
		while (true) {
			if (consumir('*')) {
				valor *= factor();
			} else if (consumir('/')) {
				// Division by zero gives Infinity or NaN, not an exception. resolverOperacion
				// turns that into null.
				valor /= factor();
			} else {
				return valor;
			}
		}
	}

	/**
	 * Unary signs bind tighter than * and /: "-2*3" is -6 and "--2" is 2.
	 */
	private double factor() {
		if (consumir('+')) {
			return factor();
		}
		if (consumir('-')) {
			return -factor();
		}
		if (consumir('(')) {
			double valor = expresion();
			if (!consumir(')')) {
				throw new IllegalArgumentException("Falta ')' en la posición " + posicion);
			}
			return valor;
		}
		return numero();
	}

	/**
	 * Lee un número: cifras con un punto decimal opcional y un exponente opcional (E o e)
	 */
	private double numero() {
		saltarEspacios();
		int inicio = posicion;
		while (posicion < texto.length() && (Character.isDigit(texto.charAt(posicion)) || texto.charAt(posicion) == '.')) {
			posicion++;
		}
		// An exponent is only read after at least one digit or point.
		if (posicion > inicio && posicion < texto.length() && (texto.charAt(posicion) == 'E' || texto.charAt(posicion) == 'e')) {
			int marca = posicion++;
			if (posicion < texto.length() && (texto.charAt(posicion) == '+' || texto.charAt(posicion) == '-')) {
				posicion++;
			}
			int inicioExponente = posicion;
			while (posicion < texto.length() && Character.isDigit(texto.charAt(posicion))) {
				posicion++;
			}
			// "2E" or "2E+" has no exponent digits, so the position goes back to the E. The E is
			// then left unused and the expression is invalid.
			if (posicion == inicioExponente) {
				posicion = marca;
			}
		}
		if (posicion == inicio) {
			// This case is reached by empty input, "()" or an operator without an operand.
			throw new IllegalArgumentException("Se esperaba un número en la posición " + posicion);
		}
		// NumberFormatException es una IllegalArgumentException (p. ej. "1.2.3")
		return Double.parseDouble(texto.substring(inicio, posicion));
	}

	private boolean consumir(char caracter) {
		saltarEspacios();
		if (posicion < texto.length() && texto.charAt(posicion) == caracter) {
			posicion++;
			return true;
		}
		return false;
	}

	private void saltarEspacios() {
		while (posicion < texto.length() && Character.isWhitespace(texto.charAt(posicion))) {
			posicion++;
		}
	}
}
