/*
 * Checked exception whose getMessage returns the constructor's message from its own field instead
 * of Exception's.
 */
package es.altenor.informes.controlador.exceptions;

public class ExcepcionLectorSAX extends Exception {
	private static final long serialVersionUID = 1L;
	private String mensaje = null;

	public ExcepcionLectorSAX(String mensaje) {
		this.mensaje = mensaje;
	}

	@Override
	public String getMessage() {
		return mensaje;
	}
}
