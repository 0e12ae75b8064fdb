/*
 * Sustituto del fichero que devuelve GetadjuntoXML.getFichero() en la aplicacion externa: el
 * nombre del fichero adjunto y su contenido en Base64.
 */
package modelosXML.getadjunto;

/**
 * Fichero adjunto de una respuesta del servicio web.
 */
public class Fichero {

	private final String nombre;
	private final String content;

	/**
	 * @param nombre	Nombre del fichero, con extension
	 * @param content	Contenido del fichero en Base64
	 */
	public Fichero(String nombre, String content) {
		this.nombre = nombre;
		this.content = content;
	}

	/**
	 * @return El nombre del fichero, con extension
	 */
	public String getNombre() {
		return nombre;
	}

	/**
	 * @return El contenido del fichero en Base64
	 */
	public String getContent() {
		return content;
	}
}
