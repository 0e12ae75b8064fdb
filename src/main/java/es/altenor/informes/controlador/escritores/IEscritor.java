package es.altenor.informes.controlador.escritores;

import es.altenor.informes.controlador.destinos.IDestino;
import es.altenor.informes.controlador.lectores.LectorSAXDatos;
import es.altenor.informes.modelo.Documento;
import es.altenor.informes.modelo.PaginaPoblada;
import es.altenor.informes.modelo.campos.Campo;
import es.altenor.widgets.webServices.formulas.FormulaResuelta;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contract for writers that lay out report pages and formulas into a destination.
 */
public interface IEscritor {

	public void setDestino(IDestino destino);
	
	public IDestino getDestino();
	
	/**
	 * Returns the size a field needs in the output.
	 */
	public Point calcularDimensiones (Campo campo);

	public void iniciar(LectorSAXDatos lector, String nombreImpresora);

	/**
	 * Devuelve el documento correspondiente al escritor
	 */
	public Documento getDocumento();
	
	/**
	 * Finaliza la impresion de un documento
	 */
	public void finalizarDocumento();	
	
	/**
	* Ubica un fichero como temporal para que sea borrado despues
	*/
	public void addTemporal(File fichero);
	
	/**
	 * Devuelve el ancho en caracteres de la cadena dada e interpretando la clase
	 * de campo facilitada
	 */
	public int getAnchoCadena(Campo campo, String cadena);
	
	/**
	 * Obtiene el tipo de documento
	 */
	public String getTipo();

	/**
	 * Solved formulas grouped by period id.
	 */
	public HashMap<Integer, ArrayList<FormulaResuelta>> getFormulasResueltas();
	
	/**
	 * Produces any images a populated page needs.
	 */
	public void generarImagenes (PaginaPoblada pagina);
}
