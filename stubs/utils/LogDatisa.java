/*
 * Sustituto de la clase utils.LogDatisa de la aplicacion externa que lanza los informes. Solo da
 * el logger de la aplicacion, un logger de log4j2 llamado "Aplicacion".
 */
package utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acceso al logger de la aplicacion.
 */
public class LogDatisa {

	private static final Logger LOGGER = LogManager.getLogger("Aplicacion");

	private LogDatisa() {
	}

	/**
	 * @return El logger de la aplicacion
	 */
	public static Logger getLoggerAplicacion() {
		return LOGGER;
	}
}
