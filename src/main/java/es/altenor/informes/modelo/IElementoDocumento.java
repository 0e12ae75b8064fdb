package es.altenor.informes.modelo;

import es.altenor.informes.controlador.escritores.IEscritor;

/**
 * Interfaz de cualquier elemento del documento
 * 
 *
 */
public interface IElementoDocumento 
{
	/**
	 * Puebla todos los sub elementos de este elemento. Elemento1 dentro de elemento2 se dice
	 * que aquel es un sub elemento del segundo.
	 * @param datos los datos con los que se puebla el elemento
	 */
	void poblar(Datos datos);
	
	/**
	 * Despuebla el elemento y todos sus sub elementos si los tuviera. Lo deja como estaba antes
	 * de la generación del documento.
	 */
	void despoblar();
	
	/**
	 * Calcula el alto que ocupará en el documento el elemento.
	 * @param escritor el escritor que necesita conocer el tamaño de las cosas que necesita escribir
	 * @return el alto que ocupará el elemento
	 */
	Integer calcularAltoPoblado(IEscritor escritor);
	
	boolean isExtensible();
}
