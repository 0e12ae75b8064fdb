package es.altenor.informes.modelo.campos;

import es.altenor.informes.controlador.escritores.IEscritor;
import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.widgets.modelos.formulas.Formula;

/**
 * Campo que muestra un dato calculado como un resultado de una formula
 *
 */
public class CampoFormula extends Campo {
	private Formula formula = null;
	private Double valor = null;
	private int periodo = 1;
	/**
	 * This mask is held here and is separate from the one in CampoDato fields.
	 */
	private String mascara = "";
	private String angulo = "";

	/**
	 * Crea una instancia de {@link CampoFormula}
	 * @param id			Id del campo
	 * @param nombre		Nombre del campo
	 * @param x				Posicion x del campo
	 * @param y				Posicion y del campo
	 * @param ancho			Ancho del campo
	 * @param alto			Alto del campo
	 * @param formula		Formula asociada al campo para el calculo del valor
	 */
	public CampoFormula(int id, String nombre, Double x, Double y, Double ancho, Double alto, Formula formula) {
		super(id, nombre, x, y, ancho, alto);
		this.formula = formula;
	}

	/**
	 * @return el elemento del modelo de formula relacionado con el campo
	 */
	public Formula getFormula() {
		return formula;
	}

	/**
	 * @return el valor calculado para el campo
	 */
	public Double getValor() {
		return valor;
	}

	/**
	 * Establece el valor calculado
	 * @param valor
	 */
	public void setValor(Double valor) {
		this.valor = valor;
	}

	/**
	 * @return el periodo de la formula
	 */
	public int getPeriodo() {
		return periodo;
	}

	/**
	 * Estable el periodo de la formula
	 * @param periodo
	 */
	public void setPeriodo(int periodo) {
		this.periodo = periodo;
	}

	/**
	 * @return la mascara de formato del valor a mostrar
	 */
	public String getMascara() {
		return mascara;
	}

	/**
	 * Establece la mascara de formato del valor a mostrar
	 * @param mascara
	 */
	public void setMascara(String mascara) {
		this.mascara = mascara;
	}

	public String getAngulo() {
		return angulo;
	}

	public void setAngulo(String angulo) {
		this.angulo = angulo;
	}

	@Override
	public Integer calcularAltoPoblado(IEscritor escritor) {
		// Height is always the fixed design height converted from millimetres, whatever the
		// computed value is.
		setAltoPoblado(FuncionesGraficas.convertirMilimetrosAPPP(getAlto()));
		return getAltoPoblado();
	}

	@Override
	public void despoblar() {	}

	/**
     * Copia este campo formula a otro (o a si mismo) y devuelve el resultado.
	 * @return el campo formula resultado
	 */
	public CampoFormula clonarCampoFormula() {
		// The formula object itself is shared with the copy.
		CampoFormula clonado = new CampoFormula(getId(), getNombre(), getX(), getY(), getAncho(), getAlto(), formula);
		clonado.clonar(this);
		return clonado;
	}

	/**
	 * Copia los valores de la formula recibida como parametro a las propiedades de la formula actual
	 * @param campo el campo formula con datos
	 */
	public void clonar(CampoFormula campo) {
		// Only valor, periodo and angulo are copied beyond the base fields; mascara keeps its
		// default in the copy.
		super.clonar(campo);
		setValor(campo.getValor());
		setPeriodo(campo.getPeriodo());
		setAngulo(campo.getAngulo());
	}
}
