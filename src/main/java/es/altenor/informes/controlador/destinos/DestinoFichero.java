package es.altenor.informes.controlador.destinos;

/**
 * Destination that holds only a path string; the value is stored as given, with no check for null
 * or existence.
 */
public class DestinoFichero implements IDestino {
	
	private String rutaDestino ;
	
	/**
	 * Crea un destino a partir de un fichero
	 * @param destino Fichero con la ruta del destino
	 */
	public DestinoFichero (String  destino) {		
		rutaDestino = destino ;
	}
	
	//Sobrecarga
	public String getRutaDestino() {
		return rutaDestino ;
	}

}
