package es.altenor.informes.controlador;

/**
 * Variables globales de configuracion de informes
 * 
 */
public class VariablesInformes
{
	// -----------------------------------------------------------------------
	// Atributos Globales
	// -----------------------------------------------------------------------
	public static boolean B_TESTEAR_PAGINA_IMPRESORA = true;
	/**
	 * Public mutable static flags. A change made anywhere affects every user in the same process.
	 */
	public static boolean B_TICKETS_MULTI_PAGINA = true;
}
