package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Font;

/**
 * Text field that can use several fonts; two slots are created by default, both empty.
 */
public class CampoMultiFuente extends CampoDatoString {
	
	private Font[] fuentes = null;
	private String separador = ",";
	
	public CampoMultiFuente(int id, String nombre, Double x, Double y,
			Double ancho, Double alto, PropertiesUtils.TextAlign alineacion) {
		super(id, nombre, x, y, ancho, alto, alineacion);
		setFuentes(new Font[2]);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer calcularAltoPoblado(IEscritor escritor) {
		setAltoPoblado(FuncionesGraficas.convertirMilimetrosAPPP(getAlto()));
		return getAltoPoblado();
	}

	public Font[] getFuentes() {
		return fuentes;
	}

	public void setFuentes(Font[]fuentes) {
		this.fuentes = fuentes;
	}
	
	/**
	 * Counts only the slots holding a font, so it can be less than the array length.
	 */
	public int getNumFuentes() {
		int numFuentes = 0;
		// cuantas fuentes hay definidas?
		if (this.fuentes != null)
			for (Font fuente: fuentes)
				if (fuente != null)
					numFuentes++;
		return numFuentes;
	}
	
	public String getSeparador() {
		return separador;
	}
	
	/**
	 * Realiza un chequeo del separador cuando se guarda la ventana de formato
	 */
	public void checkSeparador() {
		//tenemos que tener 2 caracteres; valor por defecto ".,"
		
		int cant0 = 0;	//cantidad de 0 en el separador
		// The zeros are counted before they are removed, because they set the trailing zero count
		// later.
		for (char c: separador.toCharArray())
			if (c == '0')
				cant0++;
		//el valor inicial debe tener siempre 2 caracteres; hay que quitar antes los ceros
		if (!separador.equals(separador.replace("0", "")))
			separador = separador.replace("0", "");
		//si está vacío, ponemos un valor de serie
		int lenght = separador.length();
		// After removing zeros, the result is forced to two non zero characters: empty gives ".,",
		// "x" gives ".x", a lone "." gives " .", and longer values are cut to two.
		if (lenght == 0)
			separador = ".,";
		else if (lenght == 1) {
			//sólo tenemos un caracter; añadimos otro
			separador = "." + separador;
			//evitamos la posibilidad de que sea sólo dos puntos (.)
			if (separador.equals(".."))
				separador = " .";
		}
		else if (lenght > 2)
			//más de 2 carateres: cogemos los 2 primeros
			separador = separador.substring(0, 2);
		//hay como mucho 2 carácteres que no son 0
		
		//si hay 2 ceros o menos, pongo 2
		if (cant0 <= 2)
			separador += "00";
		else
			for (int i = 0; i < cant0; i++)
				separador += "0";
	}

	public void setSeparador(String separador) {
		this.separador = separador;
	}

	/**
	 * Da el número de fuentes nuevas de las que disponemos
	 * @param numeroFuentes
	 */
	public void setNumeroFuentes(int numeroFuentes) {
		//se crea un nuevo array con el número de elementos necesarios
		if (numeroFuentes != this.fuentes.length) {
			//se copian todos los datos que haya
			//(si bajamos de # solo se cogerán los item hasta el # indicado;
			// i.e.: 2 => 1a 2a)
			Font[] fuentes = this.fuentes;
			// Shrinking drops the last fonts and growing leaves new slots null; this throws
			// NullPointerException if fuentes is null.
			this.fuentes = new Font[numeroFuentes];
			for (int i = 0; i < numeroFuentes && fuentes.length > i && this.fuentes.length > i; i++)
				this.fuentes[i] = fuentes[i];
		}
	}
}
