/*
 * Sustituto de la clase webServices.SessionWebServicesDatisa de la aplicacion externa. En lugar de
 * una sesion con el servicio web, abre una "sesion" sobre una carpeta local de imagenes adjuntas,
 * que esta activa mientras la carpeta exista. La carpeta es la misma que lee el camino local de
 * -rutadatos: <rutadatos>/<empresa>/docadj (o <rutadatos>/comunapl/docadj sin empresa).
 */
package webServices;

import java.io.File;

/**
 * Sesion de acceso a las imagenes adjuntas guardadas en una carpeta.
 */
public class SessionWebServicesDatisa {

	private final File carpeta;

	/**
	 * Abre la sesion sobre una carpeta de imagenes adjuntas.
	 * @param carpeta	Ruta de la carpeta (por ejemplo <rutadatos>/<empresa>/docadj)
	 */
	public SessionWebServicesDatisa(String carpeta) {
		this.carpeta = new File(carpeta);
	}

	/**
	 * @return true si la carpeta de la sesion existe
	 */
	public boolean isEstaActivada() {
		return carpeta.isDirectory();
	}

	/**
	 * @return La carpeta de la sesion
	 */
	File getCarpeta() {
		return carpeta;
	}
}
