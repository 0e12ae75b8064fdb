package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.enums.TipoLinea;

/**
 * Campo que muestra lineas
 *
 */
public class CampoLinea extends Campo {
	private boolean inversa = false;
	private TipoLinea tipo = TipoLinea.Simple;
	/**
	 * Crea una instancia de {@link CampoLinea}
	 * @param id		Id del campo
	 * @param nombre	Nombre del campo
	 * @param x			Posicion x del campo
	 * @param y			Posicion y del campo
	 * @param ancho		Ancho del campo
	 * @param alto		Alto del campo
	 * @param inversa	true si el inicio se encuentra en la esquina superior
	 */
	public CampoLinea(int id, String nombre, Double x, Double y, Double ancho, Double alto, boolean inversa) {
		super(id, nombre, x, y, ancho, alto);
		this.inversa = inversa;
	}
	/**
	 * @return true si el inicio se encuentra en la esquina superior
	 */
	public boolean isInversa() {
		return inversa;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer calcularAltoPoblado(IEscritor escritor) {
		// A line always takes its fixed design height converted from millimetres.
		Integer tmp = FuncionesGraficas.convertirMilimetrosAPPP(getAlto());
		setAltoPoblado(tmp);
		return getAltoPoblado();
	}
	/**
	 * @return el tipo de la linea
	 */
	public TipoLinea getTipo() {
		return tipo;
	}
	
	/**
	 * Establece el tipo de la linea
	 * @param tipo
	 */
	public void setTipo(TipoLinea tipo) {
		this.tipo = tipo;
	}
}
