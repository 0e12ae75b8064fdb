package es.altenor.widgets.funciones;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Funciones para leer ficheros XML a DOM y para pasar nodos DOM a texto y a fichero.
 * Los ficheros se escriben en UTF-8. Ninguna lanza excepciones comprobadas.
 */
public final class FuncionesXML {

	/** Cabecera que se pone al texto cuando se pide declaracion XML */
	private static final String DECLARACION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

	private FuncionesXML() {
	}

	/**
	 * Lee un fichero XML. No se resuelven entidades ni DTD externos.
	 *
	 * @param fichero Fichero XML
	 * @return Elemento raiz del documento, o null si el fichero no se puede leer o no es XML
	 */
	public static Node cargarFicheroXML(File fichero) {
		if (fichero == null || !fichero.isFile()) return null;
		try {
			DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();
			// If the parser does not support one of these features, setFeature throws. The method
			// then returns null rather than reading with entities on.
			factoria.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factoria.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factoria.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = factoria.newDocumentBuilder();
			// Los errores de analisis se devuelven como null, con un solo aviso en la consola
			parser.setErrorHandler(new DefaultHandler());
			return parser.parse(fichero).getDocumentElement();
		} catch (Exception e) {
			System.err.println("No se puede leer el fichero XML " + fichero.getAbsolutePath() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Pasa un nodo (documento o elemento, aunque no este colgado de su documento) a texto XML
	 * y, si se indica un destino, lo escribe en ese fichero en UTF-8.
	 *
	 * @param nodo Nodo a convertir
	 * @param destino Fichero destino, o null para obtener solo el texto
	 * @param indentar true para escribir un elemento por linea con sangria
	 * @param declaracion true para poner la declaracion XML al principio
	 * @return Texto XML, o null si no se ha podido generar o escribir
	 */
	public static String generarXML(Node nodo, File destino, boolean indentar, boolean declaracion) {
		try {
			Transformer transformador = TransformerFactory.newInstance().newTransformer();
			transformador.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// La declaracion se escribe aparte para que siempre vaya en su propia linea
			transformador.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformador.setOutputProperty(OutputKeys.INDENT, indentar ? "yes" : "no");
			// This property is specific to the JDK's built-in transformer. Others may ignore it.
			if (indentar) transformador.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			StringWriter escritor = new StringWriter();
			transformador.transform(new DOMSource(nodo), new StreamResult(escritor));

			String texto = escritor.toString();
			if (declaracion) texto = DECLARACION + (indentar ? System.lineSeparator() : "") + texto;
			// An existing file is overwritten. If the write fails, null is returned even though
			// the text was built.
			if (destino != null) Files.write(destino.toPath(), texto.getBytes(StandardCharsets.UTF_8));
			return texto;
		} catch (Exception e) {
			return null;
		}
	}
}
