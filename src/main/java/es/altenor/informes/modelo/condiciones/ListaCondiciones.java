package es.altenor.informes.modelo.condiciones;

import java.util.LinkedList;

/**
 * Clase que representa la lista de condiciones que determinan si un campo de una query tiene 
 * un resultado visual o no.
 * </p>
 * El resultado es una imagen o un texto que debe mostrarse en la plantilla donde aparezca el resultado de la query.
 * @see Condicion 
 */
public class ListaCondiciones {
	
	/**
	 * The order of the list is the priority order: getResultado returns the first condition that
	 * matches.
	 */
	private LinkedList<Condicion> listaCondiciones;
	
	/*
	 * Constructor. 
	 */
	public ListaCondiciones(){
		this.listaCondiciones = new LinkedList<Condicion>();
	}
	
	public void addCondicion(TipoCondicion tipo,TipoValorCondicion tipoValor,String valorMinimo,String valorMaximo, String resultado, TipoResultadoCondicion tipoResultado,String mascaraFecha){
		Condicion condicion = new Condicion(tipo,tipoValor,valorMinimo,valorMaximo,resultado,tipoResultado,mascaraFecha);
		listaCondiciones.add(condicion);
	}
	
	public void addCondicion(Condicion condicion){
		listaCondiciones.add(condicion);
	}
	
	/**
	 * This returns the internal list itself, so changes made through it affect the evaluation.
	 */
	public LinkedList<Condicion> getCondiciones(){
		return listaCondiciones;
	}
	
	/**
	 * Método que comprueba todas las condiciones para obtener la condición correspondiente al valor pasado como parámetro. 
	 * En caso de que el valor no cumpla ninguna de las condiciones se devolverá el valor null.
	 * Si hay mas de una condicion que se cumple se devuelve la primera.
	 * @param valor String que contiene el valor para el que se comprueban las condiciones y por consiguiente su resultado 
	 * @return la primera condición que se cumple, o null si no se cumple ninguna
	 */
	public Condicion getResultado(String valor){
		Condicion resultado = null;
		int i = 0;
		// Conditions are checked in list order. A Default placed early matches every non-empty
		// value and hides the conditions after it.
		while(i < listaCondiciones.size()){
			if(listaCondiciones.get(i).cumpleCondicion(valor)) {
			    resultado = listaCondiciones.get(i);
			    break;
			}
			i++;
		}
		return resultado;
	}
	
	/**
	 * Método que comprueba todas las condiciones y devuelve el resultado de la que es Default.
	 * Si no encuentra ninguna, devuelve el de la primera.
	 * Si no hay ninguna devuelve nulo.
	 */
	public String getResultadoGenerico(){
		// A Default condition wins here even if it is not first in the list. Without one, the
		// first condition's result is used, and with an empty list the result is null.
		String resultado = null;
		for(int i = 0; i < listaCondiciones.size(); i++){
			if( listaCondiciones.get(i).esDefault() ){
				resultado = listaCondiciones.get(i).getResultado();
				break;
			}
		}
		if( resultado == null && listaCondiciones.size() > 0 ){
			resultado = listaCondiciones.get(0).getResultado();
		}
		return resultado;
	}
	
	public void moverCondicion(int indiceOri, int indiceDes){
		// If either index is out of range, the call does nothing and throws no exception.
		if(indiceOri < listaCondiciones.size()
				&& indiceDes < listaCondiciones.size()
				&& indiceOri >= 0
				&& indiceDes >= 0){
			listaCondiciones.add(indiceDes, listaCondiciones.remove(indiceOri));
		}
	}
}
