package es.altenor.informes.modelo;

import es.altenor.informes.modelo.enums.TipoLinea;

import java.awt.Color;

/**
 * Podemos definir una linea horizontal con el fin de que la aplicacion incluya dichas
 * lineas dentro del detalle al tiempo de imprimir el documento
 *
 */
public class Linea 
{
	private int posicion;
	private int alto = 0;
	private TipoLinea tipoLinea = TipoLinea.Simple;
	private Color color = null;
	
	/**
	 * A null type becomes Simple and a null colour becomes black, so the getters never return
	 * null.
	 */
	public Linea(int posicion,int alto, TipoLinea tipo, Color color)
	{
		this.posicion = posicion;
		this.alto=alto;
		if(tipo!=null){this.tipoLinea=tipo;} else{this.tipoLinea=TipoLinea.Simple;}
		if(color!=null){this.color=color;} else {this.color=(new Color(0,0,0));}
	}
	public int getPosicion() {return posicion;}
	public int getAlto() {return alto;}
	/**
	 * Grows the height in place. A negative increment shrinks it.
	 */
	public void aumentar(int incremento) {alto += incremento;}
	public TipoLinea getTipoLinea() {return tipoLinea;}
	public Color getColor() {return color;}	
}
