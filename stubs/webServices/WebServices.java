/*
 * Sustituto de la clase webServices.WebServices de la aplicacion externa. Sirve la imagen adjunta
 * de una entidad desde la carpeta de la sesion en vez de pedirla al servicio web. Usa los mismos
 * nombres de fichero que el camino local de -rutadatos: <empresa>000<entidad><codigo>.png|jpg.
 */
package webServices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import modelosXML.getadjunto.Fichero;
import modelosXML.getadjunto.GetadjuntoXML;

import org.apache.commons.io.FilenameUtils;

import utils.LogDatisa;

/**
 * Llamadas al servicio web de adjuntos.
 */
public class WebServices {

	private WebServices() {
	}

	/**
	 * Busca la imagen guardada de una entidad: el primer fichero png o jpg de la carpeta de la
	 * sesion, por orden de nombre, cuyo nombre sin extension acaba en "000" + entidad + codigo.
	 * @param codigo	Codigo del elemento
	 * @param entidad	Entidad del elemento
	 * @param ss		Sesion abierta sobre la carpeta de adjuntos
	 * @return El adjunto con el nombre del fichero y su contenido en Base64, o vacio si no hay
	 *         sesion activa, no hay imagen o no se puede leer
	 */
	public static Optional<GetadjuntoXML> obtenerImagenDeEntidadMaestro(String codigo, String entidad, SessionWebServicesDatisa ss) {
		if (ss == null || !ss.isEstaActivada()) return Optional.empty();
		String terminacion = "000" + entidad + codigo;
		File[] ficheros = ss.getCarpeta().listFiles(f -> f.isFile()
				&& FilenameUtils.isExtension(f.getName(), "png", "jpg")
				&& FilenameUtils.getBaseName(f.getName()).endsWith(terminacion));
		if (ficheros == null || ficheros.length == 0) return Optional.empty();
		Arrays.sort(ficheros);
		File imagen = ficheros[0];
		try {
			String contenido = Base64.getEncoder().encodeToString(Files.readAllBytes(imagen.toPath()));
			GetadjuntoXML adjunto = new GetadjuntoXML();
			adjunto.setFichero(new Fichero(imagen.getName(), contenido));
			return Optional.of(adjunto);
		} catch (IOException e) {
			LogDatisa.getLoggerAplicacion().error("No se puede leer la imagen adjunta " + imagen.getAbsolutePath(), e);
			return Optional.empty();
		}
	}
}
