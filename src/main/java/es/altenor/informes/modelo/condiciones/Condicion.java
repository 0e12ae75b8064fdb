/*
 * Holds one visual rule for a query field value: a comparison type, bounds kept as the raw strings
 * plus parsed numbers or dates, and a result text or image reference with its kind. The
 * constructor and modificarCondicion settle the value kind once, falling back to plain string
 * comparison when the bounds or the mask cannot be parsed. cumpleCondicion then compares each
 * incoming value only against the bounds parsed for the kind that survived.
 */
package es.altenor.informes.modelo.condiciones;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Clase que representa una condicion para determinar si un campo de una query cumple una condicion
 * a nivel visual. 
 * </p>
 * Una condicion esta a su vez formada por un rango de valores: maximo y minimo.
 * </p>
 * Ademas, tiene un resultado, que es un String que referencia a una imagen o un texto para mostrar.
 */
public class Condicion {

	private TipoCondicion tipo;

	private String maximo;
	private String minimo;
	/**
	 * Parsed bounds, filled only when the value kind is Numero; an empty bound string leaves the
	 * field untouched, so on a new object it stays 0.
	 */
	private double numeroMaximo;
	private double numeroMinimo;
	/**
	 * Parsed with mascaraFecha when the value kind is Fecha; an empty bound string leaves the date
	 * null.
	 */
	private Date fechaMaxima;
	private Date fechaMinima;
	private String resultado;
	/**
	 * Effective kind after parsing, which can differ from the kind that was asked for; it is never
	 * null once modificarCondicion returns.
	 */
	private TipoResultadoCondicion tipoResultado;
	private TipoValorCondicion tipoValor;
	private String mascaraFecha;
	
	/*
	 * Constructor
	 */
	public Condicion(TipoCondicion tipo, TipoValorCondicion tipoValor,
						String valorMinimo, String valorMaximo, 
						String resultado, 
						TipoResultadoCondicion tipoResultado,
						String mascaraFecha){
		// The constructor delegates entirely, so a new object and a modified one go through the
		// same parsing and fallback rules.
		this.modificarCondicion(tipo,tipoValor,valorMinimo,valorMaximo,resultado,tipoResultado,mascaraFecha);
	}
	
	public void modificarCondicion(TipoCondicion tipo, TipoValorCondicion tipoValor, 
								   String valorMinimo, String valorMaximo, 
								   String resultado, 
								   TipoResultadoCondicion tipoResultado,
								   String mascaraFecha){
		this.tipo=tipo; 
		this.resultado=resultado; 
		this.maximo=valorMaximo; 
		this.minimo=valorMinimo; 
		this.mascaraFecha=mascaraFecha; 
		this.tipoValor=tipoValor; 
		// A null kind is treated as Cadena, which sends it to the final else branch below.
		if(tipoValor==null) tipoValor=TipoValorCondicion.Cadena;
		if(tipoValor== TipoValorCondicion.Numero){
			 try {
				 if(!valorMinimo.equals("")) this.numeroMinimo = Double.valueOf(valorMinimo);
				 if(!valorMaximo.equals("")) this.numeroMaximo = Double.valueOf(valorMaximo);
			 }
			 catch(NumberFormatException nfe){
				 // A bound that is not a number, such as "abc", turns the whole condition into a
				 // string comparison; a bound parsed before the failure stays stored but is no
				 // longer read.
				 this.tipoValor=TipoValorCondicion.Cadena; 
			 }
		}
		else if(tipoValor==TipoValorCondicion.Fecha && mascaraFecha != null){
			// Exception is caught so that both an invalid mask pattern and an unparseable bound
			// fall back to Cadena; without a mask at all the else branch does the same.
			try {
				SimpleDateFormat formato = new SimpleDateFormat(mascaraFecha);
				if(!valorMinimo.equals("")) this.fechaMinima = formato.parse(valorMinimo);
				if(!valorMaximo.equals("")) this.fechaMaxima = formato.parse(valorMaximo);
			} catch (Exception pe) {
				this.tipoValor=TipoValorCondicion.Cadena; 
			}
		}
		else{
			 this.tipoValor=TipoValorCondicion.Cadena; 
		}
		if(this.tipoValor==null) this.tipoValor=TipoValorCondicion.Cadena; 
		// Result kind defaults to Imagen when none is given.
		if(tipoResultado!=null) this.tipoResultado=tipoResultado;
		else this.tipoResultado=TipoResultadoCondicion.Imagen;  
	}

	/**
	 * Determina si la condición se cumple para el valor pasado como parámetro
	 * @param valor valor para el que se comprueba la condición 
	 * @return condicion booleana, true si la condición se cumple y false en caso contrario
	 */
	public boolean cumpleCondicion(String valor){
		boolean cumple = false;
		// A null or empty value never meets any condition, not even Default.
		if(valor != null && valor.isEmpty() == false){
			if(tipo == TipoCondicion.Default) cumple=true;
			else if(tipo == TipoCondicion.SinResultado) cumple=false;
			else if( this.tipoValor == TipoValorCondicion.Numero){
				try {
					// A comma is read as the decimal point, so "3,5" compares as 3.5, while
					// "1.234,5" becomes "1.234.5", fails to parse and yields false.
					double valorNumerico = Double.parseDouble( valor.replace(",", "."));
					switch(tipo){
						case MayorIgual: cumple = (valorNumerico >= numeroMinimo);
										 break;
						case MenorIgual: cumple = (valorNumerico <= numeroMaximo);
										 break;
						case Intervalo:  cumple = (valorNumerico >= numeroMinimo && valorNumerico <= numeroMaximo);
										 break;
						// Igual compares against the minimum bound with exact double equality.
						case Igual: cumple = (valorNumerico == numeroMinimo);
						 				 break;		
					}
				} 
				catch (NumberFormatException nfe){
					cumple = false;
				}
			}
			else if( this.tipoValor == TipoValorCondicion.Fecha){
				try {
					// A new formatter is built on each call from the mask fixed at construction,
					// so the value must be written in that same mask.
					SimpleDateFormat formato = new SimpleDateFormat(this.mascaraFecha);
					Date valorFecha = formato.parse(valor);
					
					switch(tipo){
						case MayorIgual: cumple = (valorFecha.compareTo(fechaMinima) >= 0);
										 break;
						case MenorIgual: cumple = (valorFecha.compareTo(fechaMaxima) <= 0);
										 break;
						case Intervalo:  cumple = (valorFecha.compareTo(fechaMinima) >= 0 && valorFecha.compareTo(fechaMaxima) <= 0);
										 break;
						case Igual: cumple = (valorFecha.compareTo(fechaMinima) == 0);
						 				 break;		
					}
					
				}
				catch (ParseException pe) {
					cumple = false;
				}
			}
			else{
				// Cadena compares lexicographically with String.compareTo, so "10" sorts before
				// "9" and an Intervalo from "1" to "5" accepts "10".
				switch(tipo){
					case MayorIgual: cumple = (valor.compareTo(minimo) >= 0);
									 break;
					case MenorIgual: cumple = valor.compareTo(maximo) <= 0;
									 break;
					case Intervalo:  cumple = valor.compareTo(minimo) >= 0 && valor.compareTo(maximo) <= 0;
									 break;
					case Igual: 	 cumple = valor.compareTo(minimo) == 0;
					 				 break;			
				}
			}
		}
		return cumple;		
	}
	
	public String getResultado(){return this.resultado;}
	
	/**
	 * ListaCondiciones.getResultadoGenerico uses this to pick the fallback result.
	 */
	public boolean esDefault(){
		return tipo == TipoCondicion.Default;
	}
	
	public TipoCondicion getTipoCondicion(){
		return tipo;
	}
	
	public TipoResultadoCondicion getTipoResultado(){
		return tipoResultado;
	}
	
	/**
	 * Return the bound strings exactly as given, even when the kind fell back to Cadena.
	 */
	public String getMinimo(){return minimo;};
	public String getMaximo(){return maximo;};
	public TipoValorCondicion getTipoValor(){ return tipoValor;}
	public String getMascara(){return mascaraFecha;}
}
