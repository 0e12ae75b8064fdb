package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.modelo.Datos;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.widgets.utils.PropertiesUtils;

/**
 * Campo que muestra un dato simple
 *
 */
public class CampoDatoString extends CampoDato { 
	/**
	 * Starts as null, unlike the QR field, until poblar or setValor runs.
	 */
	private String valor = null;
	/**
	 * Constructor por defecto
	 * @param id			Id del campo
	 * @param nombre		Nombre del campo
	 * @param x				Posicion x del campo
	 * @param y				Posicion y del campo
	 * @param ancho			Ancho del campo
	 * @param alto			Alto del campo
	 * @param alineacion	Alineacion del campo
	 */
	public CampoDatoString(int id, String nombre, Double x, Double y, Double ancho, Double alto, PropertiesUtils.TextAlign alineacion) {
		super(id, nombre, x, y, ancho, alto);
		setAlineacion(alineacion);
		setMascara("");
	}
	
	/**
	 * Constructor por defecto
	 * @param id			Id del campo
	 * @param nombre		Nombre del campo
	 * @param x				Posicion x del campo
	 * @param y				Posicion y del campo
	 * @param ancho			Ancho del campo
	 * @param alto			Alto del campo
	 * @param alineacion	Alineacion del campo
	 * @param masc			mascara del campo
	 */
	public CampoDatoString(int id, String nombre, Double x, Double y, Double ancho, Double alto, PropertiesUtils.TextAlign alineacion, String masc) {
		super(id, nombre, x, y, ancho, alto);
		setAlineacion(alineacion);
		setMascara(masc);
	}
	
	/**
	 * @return El valor de la etiqueta
	 */
	public String getValor() {
		return valor;
	}

	/**
	 * Establece el valor de la etiqueta
	 * @param valor
	 */
	public void setValor(String valor) {
		this.valor = valor;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer calcularAltoPoblado(IEscritor escritor) {
		// Height comes from the writer's measurement of the current value, so poblar should run
		// first.
		Integer tmp = escritor.calcularDimensiones(this).y;
		setAltoPoblado(tmp);
		return getAltoPoblado();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExtensible() {
		// Only fields adjusted with Dividir may grow in height.
		if (getTipoAjuste() != TipoAjuste.Dividir)
			return false;
		else
			return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void poblar(Datos datos) {
		super.poblar(datos);
		// A missing "value" entry leaves the value null; a non string entry throws
		// ClassCastException.
		setValor((String)datos.getDato("value"));
	}
	
}
