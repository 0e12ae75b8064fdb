package es.altenor.informes.modelo;

import es.altenor.informes.modelo.enums.TipoFormato;

/**
 * Todo documento tiene que tener unos parametros de configuración de página.  Es el ancho, alto, margenes izquierdo/derecho/superior/inferior
 * con los que se debe generar a papel
 * 
 *
 */
public class ConfiguracionPagina
{
	/**
	 * Every size and margin starts at 0.0, and rows and columns start at 1, so an unset grid is a
	 * single cell.
	 */
	private TipoFormato formato = null;
	
	private Double alto = 0.0;
	private Double ancho = 0.0;
	
	private Double margenIzquierdo = 0.0;
	private Double margenDerecho = 0.0;
	private Double margenSuperior = 0.0;
	private Double margenInferior = 0.0;

	private Integer filas=1;
	private Integer columnas=1;
	
	private Double margenHorizontal = 0.0;
	private Double margenVertical = 0.0;
	
        /**
             * Constructor de clase
             * @param formato el formato de página.
             * @param ancho el ancho de la página
             * @param alto el alto de la página
             */
	public ConfiguracionPagina(TipoFormato formato,Double ancho, Double alto)
	{
		this.formato = formato;
		this.ancho=ancho;
		this.alto=alto;
	}

	public Double getMargenIzquierdo() {
		return this.margenIzquierdo;
	}

	public void setMargenIzquierdo(Double margenIzquierdo) {
		this.margenIzquierdo = margenIzquierdo;
	}

	public Double getMargenDerecho() {
		return margenDerecho;
	}

	public void setMargenDerecho(Double margenDerecho) {
		this.margenDerecho = margenDerecho;
	}

	public Double getMargenSuperior() {
		return margenSuperior;
	}

	public void setMargenSuperior(Double margenSuperior) {
		this.margenSuperior = margenSuperior;
	}

	public Double getMargenInferior() {
		return margenInferior;
	}

	public void setMargenInferior(Double margenInferior) {
		this.margenInferior = margenInferior;
	}

	public Double getAlto() {
		return this.alto;
	}

	
	public Double getAncho() {
		return this.ancho;
	}
	/**
	 * Altura útil. Altura de la página menos el espacio de los márgenes superior e inferior
	 */
	public Double getAltoUtilizable() {
		return (this.alto-(this.margenInferior+this.margenSuperior));
	}

	/**
	 * Anchura útil. Anchura de la página menos el espacio de los márgenes izquierdo y derecho
	 */
	public Double getAnchoUtilizable() {
		return (this.ancho-(this.margenDerecho+this.margenIzquierdo));
	}	
	
	/**
	 * The arguments go top, bottom, right, left, which is not the order of the individual setters.
	 */
	public void setMargenes(Double superior,Double inferior,Double derecho,Double izquierdo){
		setMargenSuperior(superior);
		setMargenInferior(inferior);
		setMargenDerecho(derecho);
		setMargenIzquierdo(izquierdo);
	}

    public TipoFormato getFormato() {

        return formato;
    }

	public Integer getFilas(){return filas;}
	public void setFilas(Integer filas){this.filas=filas;}
	public Integer getColumnas(){return columnas;}
	public void setColumnas(Integer columnas){this.columnas=columnas;}
        
    /**
     * Gap between rows of labels. Documento uses it when computing row offsets.
     */
    public Double getMargenHorizontal() {
            return margenHorizontal;
    }

    public void setMargenHorizontal(Double margenHorizontal) {
            this.margenHorizontal = margenHorizontal;
    }

    /**
     * Gap between columns of labels. Documento uses it when computing column offsets.
     */
    public Double getMargenVertical() {
            return margenVertical;
    }

    public void setMargenVertical(Double margenVertical) {
            this.margenVertical = margenVertical;
    }

}
