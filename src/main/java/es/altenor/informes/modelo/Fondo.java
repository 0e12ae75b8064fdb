package es.altenor.informes.modelo;

import java.awt.Color;

/**
 * Todo elemento del documento puede tener un fondo.
 * Puede ser simple o degradado
 * 
 *
 */
public class Fondo 
{
	private Color color=null;
	// si el fondo es degradado
	private boolean degradado=false;
	
	
	/**
	 * Builds the colour from RGB components. java.awt.Color throws IllegalArgumentException for
	 * values outside 0 to 255.
	 */
	public Fondo(int r,int g,int b,boolean degradado){color = new Color(r,g,b);this.degradado=degradado;}
	public Fondo(Color color,boolean degradado){this.color = color;this.degradado=degradado;}
	public Color getColor() {return color;}
	public void setColor(Color color) {this.color = color;	}
	public boolean isDegradado() {return degradado;	}
	public void setDegradado(boolean degradado) {this.degradado = degradado;}
	
}
