package es.altenor.widgets.modelos.formulas;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Definición de una fórmula de un Informe o de una Memoria contable: descripción, tipo,
 * parámetros, posición en la hoja de cálculo, periodo, identificador de resolución (con el que
 * se casa la solución) e identificador de sustitución (etiqueta de la plantilla Word).
 */
public class Formula {

	private String descripcion = "";
	private String parametros = "";
	/**
	 * The default is the shared empty type, not null, so toXML writes tipoFormula="" for a new
	 * formula.
	 */
	private TipoFormula tipo = GestorTiposFormula.getTipoFormula("");
	private boolean valorAbsoluto = false;
	/**
	 * The default sheet, row and period are 1.
	 */
	private int hoja = 1;
	private int fila = 1;
	private int periodo = 1;
	private int identificadorDeResolucion = 0;
	private String identificadorDeSustitucion = "";

	public Formula() {
	}

	/**
	 * Copia de otra fórmula (el tipo se comparte)
	 */
	public Formula(Formula otra) {
		this.descripcion = otra.descripcion;
		this.parametros = otra.parametros;
		this.tipo = otra.tipo;
		this.valorAbsoluto = otra.valorAbsoluto;
		this.hoja = otra.hoja;
		this.fila = otra.fila;
		this.periodo = otra.periodo;
		this.identificadorDeResolucion = otra.identificadorDeResolucion;
		this.identificadorDeSustitucion = otra.identificadorDeSustitucion;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	/**
	 * ACU: lista de identificadores separados por comas, con "-" delante para restar.
	 * OPE: expresión aritmética con referencias {id}.
	 */
	public String getParametros() {
		return parametros;
	}

	public void setParametros(String parametros) {
		this.parametros = parametros;
	}

	public TipoFormula getTipo() {
		return tipo;
	}

	public void setTipo(TipoFormula tipo) {
		this.tipo = tipo;
	}

	public boolean isValorAbsoluto() {
		return valorAbsoluto;
	}

	public void setValorAbsoluto(boolean valorAbsoluto) {
		this.valorAbsoluto = valorAbsoluto;
	}

	public int getHoja() {
		return hoja;
	}

	public void setHoja(int hoja) {
		this.hoja = hoja;
	}

	public int getFila() {
		return fila;
	}

	public void setFila(int fila) {
		this.fila = fila;
	}

	public int getPeriodo() {
		return periodo;
	}

	public void setPeriodo(int periodo) {
		this.periodo = periodo;
	}

	public int getIdentificadorDeResolucion() {
		return identificadorDeResolucion;
	}

	public void setIdentificadorDeResolucion(int identificadorDeResolucion) {
		this.identificadorDeResolucion = identificadorDeResolucion;
	}

	public String getIdentificadorDeSustitucion() {
		return identificadorDeSustitucion;
	}

	public void setIdentificadorDeSustitucion(String identificadorDeSustitucion) {
		this.identificadorDeSustitucion = identificadorDeSustitucion;
	}

	/**
	 * Elemento formula (sin enganchar al documento) con los mismos atributos que el bloque de
	 * fórmulas de la plantilla
	 */
	public Element toXML(Document doc) {
		// The id attribute carries identificadorDeResolucion. The caller must append the element
		// to the document.
		Element nodo = doc.createElement("formula");
		nodo.setAttribute("id", String.valueOf(identificadorDeResolucion));
		// Null string fields are left out rather than written as "null".
		if (descripcion != null) nodo.setAttribute("descripcion", descripcion);
		if (parametros != null) nodo.setAttribute("parametros", parametros);
		nodo.setAttribute("valorAbsoluto", String.valueOf(valorAbsoluto));
		nodo.setAttribute("hoja", String.valueOf(hoja));
		nodo.setAttribute("fila", String.valueOf(fila));
		if (tipo != null) nodo.setAttribute("tipoFormula", tipo.getId());
		if (identificadorDeSustitucion != null) nodo.setAttribute("idSustitucion", identificadorDeSustitucion);
		nodo.setAttribute("periodo", String.valueOf(periodo));
		return nodo;
	}
}
