package es.altenor.informes.modelo;

import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.campos.CampoCalculado;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.informes.modelo.enums.TipoRepeticion;

import java.awt.Color;
import java.awt.Font;

/**
 * Es la clase padre de todo elemento que el usuario puede incluir
 * en el documento. Define las propiedades que todo elemento contiene.
 *
 */
public abstract class ElementoDocumento implements IElementoDocumento
{
	//identificador del objeto dentro del informe.
	private int id;
        // el ancho y el alto del elemento
        private Double ancho = null;
        private Double alto = null;
        // el punto x,y superior izquierdo donde comienza el dibujo
        // de posición relativa a la sección que lo contiene
        private Double x = null;
        private Double y = null;
        // el nombre del elemento
        private String nombre;
		private TipoRepeticion tipoRepeticion=TipoRepeticion.Todas;
		/**
		 * Stays null until the element is populated. The getter turns null into 0.
		 */
		private Integer altoPoblado=null;
		private Datos datos=null;
		private Fondo fondo=null;
		private Font fuente=null;
		private int fontEffect=0;
	//indica la ubicación de la fuente TTF
	private String fuenteTTF=null;

	private Integer fontSize=null;
	private Color color=new Color(0,0,0);
	private boolean  mostrarMargenes=false;
	private TipoLinea tipoMargen=TipoLinea.Simple;
	private Color colorMargen=new Color(0,0,0);


	
    /**
     * Constructor de ElementoDocumento
     * @param id el identificador del elemento
     */
    public ElementoDocumento(int id)
    {
    	this.id=id;
    }

// Métodos de propiedades del elemento
	public Double getAncho() {return ancho;}
	protected void setAncho(Double anchoElemento) {ancho=anchoElemento;}
	
	public Double getAlto() {return alto;}
	protected void setAlto(Double altoElemento) {alto=altoElemento;}
	
	public Double getX() {return x;}
	public void setX(Double posX) {x=posX;}
	
	public Double getY() {return y;}
	public void setY(Double posY) {y=posY;}

	protected void setNombre(String nombre) {this.nombre = nombre;}

	public String getNombre() {return nombre;}

	public TipoRepeticion getTipoRepeticion() {return tipoRepeticion;}

	public void setTipoRepeticion(TipoRepeticion tipoRepeticion) {this.tipoRepeticion = tipoRepeticion;}
	
	/**
	 * Cuando se hace la labor de poblar el objeto se termina conociendo cuanto espacio va a
	 * ocupar. Esa informacion se guarda aqui para no estar comprobando mucho el espacio que ocupa.
	 * @return el alto poblado, o 0 si no se ha establecido
	 */
	public Integer getAltoPoblado() {
		
		if(altoPoblado==null)
			return 0;

		return altoPoblado;
	}

	/**
	 * @param altoPoblado the altoPoblado to set
	 */
	public void setAltoPoblado(Integer altoPoblado) {
		this.altoPoblado = altoPoblado;
	}

	public Datos getDatos() {
		return datos;
	}

	public void setDatos(Datos datos) {
		this.datos = datos;
	}
	/**
	 * Una vez generado el documento este metodo deja el elemento como estuviera
	 * antes de la generación del documento. Deja todos sus valores de objeto
	 * a null.
	 */
	@Override
	public void despoblar()
	{
		if(!FuncionesGraficas.isCampoFijo(this))
		{
			this.setAltoPoblado(null);
			this.setDatos(null);
			if(this instanceof CampoCalculado)
				((CampoCalculado)this).establecerResultado(null);
		}
	}

	@Override
	public void poblar(Datos datos)
	{
		this.setDatos(datos);
	}
	
	public Fondo getFondo(){	return fondo;}
	public void setFondo(Fondo fondo)	{this.fondo = fondo;}
	
	public Font getFuente() {return fuente;}
	/**
	 * Also sets the font size, so the size and the font agree. The setFuente(Font) overload does
	 * not touch the size.
	 */
	public void setFuente(String fontName,int estilo,int tamano){
		this.fuente=new Font(fontName,estilo,tamano);
		this.setFontSize(tamano);
	}
	public int getFontEffect(){return fontEffect;}

	public void setFontEffect(int effect)
	{
		fontEffect=effect;
	}
	
	public void setFuente(Font fuente){this.fuente = fuente;}
	
	public Color getColor() {return color;}
	public void setColor(Color color){this.color = color;	}
	
	public String getFuenteTTF() {return this.fuenteTTF;}
	public void setFuenteTTF(String nombreFichFuente){this.fuenteTTF=nombreFichFuente;	}
	
	public Integer getFontSize() {return fontSize;}
	public void setFontSize(Integer fontSize) {this.fontSize = fontSize;}
		
	public boolean isMostrarMargenes() {return mostrarMargenes;}
	public void setMostrarMargenes(boolean mostrarMargenes) {this.mostrarMargenes = mostrarMargenes;}
	
	public TipoLinea getTipoMargen() {return tipoMargen;}
	public void setTipoMargen(TipoLinea tipoMargen) {this.tipoMargen = tipoMargen;}
	
	public Color getColorMargen() {return colorMargen;}
	public void setColorMargen(Color colorMargen) {this.colorMargen = colorMargen;}
	
	public int getId(){return id;}
	// Clona de otro objeto todas sus propiedades que no sean el id, el ancho, el alto, la posicion X,Y y el nombre del elemento
	protected void clonar(ElementoDocumento elemento){
		setColor(elemento.getColor());
		setColorMargen(elemento.getColorMargen());
		setFondo(elemento.getFondo());
		setFontSize(elemento.getFontSize());
		setFuente(elemento.getFuente());
		setFontEffect(elemento.getFontEffect());
		setFuenteTTF(elemento.getFuenteTTF());
		setMostrarMargenes(elemento.isMostrarMargenes());
		setTipoMargen(elemento.getTipoMargen());
		setTipoRepeticion(elemento.getTipoRepeticion());
		this.setAltoPoblado(elemento.getAltoPoblado());
		this.setDatos(elemento.getDatos());
	}
}
