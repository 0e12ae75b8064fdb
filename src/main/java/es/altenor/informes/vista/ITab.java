package es.altenor.informes.vista;

import es.altenor.widgets.editor.elements.EditorElement;

/**
 * Interface base para los tabs de los informes
 * 
 */
public interface ITab {

	/**
	 * Actualiza la representación realizada del informe
	 */
	public void repintar();

	/**
	 * Selecciona la hoja que se está consultando
	 * 
	 * @param hoja indice de la hoja seleccionada
	 */
	public void seleccionarHoja(int hoja);

	/**
	 * Se llama el método cuando el widget deja o entra al foco
	 * 
	 * @param selected Estado del elemento. True = seleccionado, False para lo
	 *                 contrario
	 */
	public void desSeleccionar(boolean selected);

	/**
	 * Método que se redibuja la sección sin hacer una carga entera de la sección.
	 * 
	 * @param seg Seccion a refrescar
	 */
	public void refrescar(EditorElement seg);
}
