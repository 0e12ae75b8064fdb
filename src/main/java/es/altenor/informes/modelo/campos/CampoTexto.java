package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.modelo.enums.TipoAjuste;
import es.altenor.widgets.utils.PropertiesUtils;

/**
 * Campo que muestra un texto
 *
 */
public class CampoTexto extends Campo { 
	private String texto = null;
	private boolean textoExtendido = false;
	private String angulo = "";

	/**
	 * Crea una instancia de {@link CampoTexto}
	 * @param id		Id del campo
	 * @param nombre	Nombre del campo
	 * @param texto		Texto a mostrar por el campo
	 * @param x			Posicion x del campo
	 * @param y			Posicion y del campo
	 * @param ancho		Ancho del campo
	 * @param alto		Alto del campo
	 * @param extendido	true si el campo se puede extender 
	 */
	public CampoTexto(int id, String nombre, String texto, Double x, Double y, Double ancho, Double alto, boolean extendido) {
		super(id, nombre, x, y, ancho, alto);
		textoExtendido = extendido;
		if (extendido ){
			setAlineacion(PropertiesUtils.TextAlign.LeftTop);
			setTipoAjuste(TipoAjuste.Dividir);
		}
		
		this.texto = texto;
	}

	/**
	 * @return el texto a mostrar
	 */
	public String getTexto() {
		return texto;
	}
	
	/**
	 * @return true si el campo se puede extender
	 */
	public boolean isExtendido(){
		return textoExtendido;
	}
	
	public boolean esMascara() {
		boolean es = false;
		// Throws NullPointerException if the text is null.
		if (texto.contains("@{nPag}") || texto.contains("@{totPag}"))
			es = true;
		return es;
	}
	
	public String sustTexto(int pag, int totPag) {
		String textoResultado = "";
		// Only parts exactly equal to a page mask are kept; other text is dropped, so
		// "@{nPag}/@{totPag}" on page 2 of 5 gives "2/5".
		String[] mascaras = texto.split("/");
		
		for (int i = 0; i < mascaras.length; i++) {
			if (mascaras[i].equals("@{nPag}"))
				textoResultado = textoResultado.concat(String.valueOf(pag));
			else if (mascaras[i].equals("@{totPag}")) {
				// A lone "@{totPag}" gives just the total with no slash.
				if (mascaras.length > 1)	//el formato es pag/totPag
					textoResultado = textoResultado.concat("/");
				textoResultado = textoResultado.concat(String.valueOf(totPag));
			}
		}
		return textoResultado;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer calcularAltoPoblado(IEscritor escritor) {
		Integer tmp = escritor.calcularDimensiones(this).y;
		setAltoPoblado(tmp);
		return getAltoPoblado();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void despoblar() {	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExtensible() {
		// A field built as extended is always extensible, whatever its adjust type.
		if (getTipoAjuste() != TipoAjuste.Dividir && !textoExtendido)
			return false;
		else
			return true;
	}

	/**
     * Copia este campo texto a otro (o a si mismo) y devuelve el resultado. Toma el nuevo texto como parametro, si es nulo se usa el mismo de este campo texto
	 * @param texto el texto nuevo
	 * @return el campo texto resultado
	 */
	public CampoTexto clonarCampoTexto(String texto) {
		// The text and the extended flag are passed through the constructor because clonar copies
		// only the base fields and the angle.
		CampoTexto clonado = new CampoTexto(getId(), getNombre(), (texto == null ? getTexto() : texto), getX(), getY(), getAncho(), getAlto(), isExtendido());
		clonado.clonar(this);
		return clonado;
	}

	/**
	 * Copia los valores del campo texto recibido como parametro a las propiedades del CampoTexto actual
	 * @param campo el campo texto con datos
	 */
	public void clonar(CampoTexto campo) {
		super.clonar(campo);
		setAngulo(campo.getAngulo());
	}

	public String getAngulo() {
		return angulo;
	}

	public void setAngulo(String angulo) {
		this.angulo = angulo;
	}
}
