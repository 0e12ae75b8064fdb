package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;

/**
 * Campo que muestra una imagen
 *
 */
public class CampoImagen extends Campo {
	private String imagen = null;
	private boolean isLogo = false;
	private boolean rutaAbsoluta = false;
	private String angulo = "";
	/**
	 * Crea una instancia de {@link CampoImagen}
	 * @param id		Id del campo
	 * @param nombre	Nombre del campo
	 * @param x			Posicion x del campo
	 * @param y			Posicion y del campo
	 * @param ancho		Ancho del campo
	 * @param alto		Alto del campo
	 */
	public CampoImagen(int id, String nombre, Double x, Double y, Double ancho, Double alto) {
		super(id, nombre, x, y, ancho, alto);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer calcularAltoPoblado(IEscritor escritor) {
		// Images always take their fixed design height converted from millimetres.
		Integer tmp = FuncionesGraficas.convertirMilimetrosAPPP(getAlto());
		setAltoPoblado(tmp);
		return getAltoPoblado();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void despoblar() {	}

	/**
	 * @return la ruta de la imagen
	 */
	public String getImagen() {
		return imagen;
	}

	/**
	 * Establece la ruta de la imagen
	 * @param imagen
	 */
	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	/**
	 * @return true si la imagen es el logotipo del informe o lo representa
	 */
	public boolean isLogo() {
		return isLogo;
	}

	/**
	 * Indica si la imagen es el logotipo del informe o lo representa
	 * @param isLogo
	 */
	public void setLogo(boolean isLogo) {
		this.isLogo = isLogo;
	}

	/**
	 * Establece el ancho del campo
	 * @param ancho
	 */
	@Override
	public void setAncho(Double ancho) {
		super.setAncho(ancho);
	}

	/**
	 * Establece el alto del campo
	 * @param alto
	 */
	@Override
	public void setAlto(Double alto) {
		super.setAlto(alto);
	}

	/**
	 * @return indica si la ruta de la imagen es absoluta
	 */
	public boolean isRutaAbsoluta() {
		return rutaAbsoluta;
	}

	/**
	 * Indica si la ruta de la imagen es absoluta
	 * @param isRutaAbsoluta
	 */
	public void setRutaAbsoluta(boolean isRutaAbsoluta) {
		this.rutaAbsoluta = isRutaAbsoluta;
	}

	public String getAngulo() {
		return angulo;
	}

	public void setAngulo(String angulo) {
		this.angulo = angulo;
	}

	/**
     * Copia este campo imagen a otro (o a si mismo) y devuelve el resultado.
	 * @return el campo imagen resultado
	 */
	public CampoImagen clonarCampoImagen() {
		// The copy starts from this field's geometry and then takes the remaining shared
		// properties.
		CampoImagen clonado = new CampoImagen(getId(), getNombre(), getX(), getY(), getAncho(), getAlto());
		clonado.clonar(this);
		return clonado;
	}

	/**
	 * Copia los valores del campo imagen recibido como parametro a las propiedades del CampoImagen actual
	 * @param campo el campo imagen con datos
	 */
	public void clonar(CampoImagen campo) {
		super.clonar(campo);
		setAngulo(campo.getAngulo());
		setImagen(campo.getImagen());
		setLogo(campo.isLogo());
		setRutaAbsoluta(campo.isRutaAbsoluta());
	}
}
