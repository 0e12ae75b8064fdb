package es.altenor.widgets.editor.elements;

import java.io.Serializable;

/**
 * Rectángulo en milímetros. Todas las coordenadas del editor comparten un único sistema absoluto
 * cuyo origen es la esquina superior izquierda de la hoja.
 */
@SuppressWarnings("serial")
public class MmRectangle implements Serializable {

	/**
	 * Values are stored as given with no check, so a negative width or height is kept as is.
	 */
	public double x;
	public double y;
	public double width;
	public double height;

	public MmRectangle(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
