/*
 * Sustituto de la clase modelosXML.getadjunto.GetadjuntoXML de la aplicacion externa: la respuesta
 * del servicio web de adjuntos, que lleva el fichero adjunto o ninguno.
 */
package modelosXML.getadjunto;

/**
 * Respuesta de la peticion de un adjunto.
 */
public class GetadjuntoXML {

	private Fichero fichero = null;

	/**
	 * Crea una respuesta sin fichero.
	 */
	public GetadjuntoXML() {
	}

	/**
	 * @return El fichero adjunto, o null si la respuesta no lo trae
	 */
	public Fichero getFichero() {
		return fichero;
	}

	/**
	 * @param fichero El fichero adjunto
	 */
	public void setFichero(Fichero fichero) {
		this.fichero = fichero;
	}
}
