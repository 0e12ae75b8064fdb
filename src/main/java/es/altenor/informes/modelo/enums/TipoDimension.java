/*
 * Each length unit's factor is its size in millimetres: 1, 10 and 25.4.
 */
package es.altenor.informes.modelo.enums;

public enum TipoDimension {
	
	MILIMETROS(1),
	CENTIMETROS(10),
	PULGADAS(25.4);
	
	private double factor;
	
	private TipoDimension(double factor){
		this.factor=factor;
	}
	public double getFactor(){
		return factor;
	}

}
