/*
 * Keeps named values in a map; adding an existing name replaces its value, and unknown names
 * return null.
 */
package es.altenor.informes.modelo;

import java.util.HashMap;

public class Datos 
{
	HashMap<String,Object> mapaDatos= null;
	
	public Datos() {mapaDatos = new HashMap<String,Object>();}
	
	public void addDato(String nombre, Object valor) {mapaDatos.put(nombre,valor);}
	
	public Object getDato(String nombre) {return mapaDatos.get(nombre);}
}
