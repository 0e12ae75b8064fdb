package es.altenor.widgets.utils;

/**
 * Pareja de dos valores de cualquier tipo.
 * Guarda las referencias recibidas tal cual, de modo que si son colecciones
 * se pueden seguir rellenando despues de crear el par.
 *
 * @param <A> tipo del primer valor
 * @param <B> tipo del segundo valor
 */
public class Par<A, B> {

	/**
	 * Only the references are final. The objects they point to can still change, so a pair is not
	 * immutable.
	 */
	private final A primero;
	private final B segundo;

	/**
	 * @param primero Primer valor del par
	 * @param segundo Segundo valor del par
	 */
	public Par(A primero, B segundo) {
		this.primero = primero;
		this.segundo = segundo;
	}

	/**
	 * @return Primer valor del par
	 */
	public A getPrimero() {
		return primero;
	}

	/**
	 * @return Segundo valor del par
	 */
	public B getSegundo() {
		return segundo;
	}
}
