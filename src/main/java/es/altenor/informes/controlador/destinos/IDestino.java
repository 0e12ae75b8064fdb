package es.altenor.informes.controlador.destinos;

/**
 * Any writer destination only needs to expose the path where output documents are written.
 */
public interface IDestino {

	//Devuelve la ruta donde se generarán los documentos
	public String getRutaDestino();
	
	

}
