/*
 * Mutable holder that pairs a printer name with a template document name. Both are set through the
 * two-argument constructor or the setters, with no validation.
 */
package es.altenor.informes.modelo.vo;

public class ImpresionVO {

	/**
	 * These fields are package-private, so code in this package can read them without the
	 * accessors.
	 */
	String impresora;
	String documentoPlantilla;

	public ImpresionVO() {
		super();
	}

	public ImpresionVO(String impresora, String documentoPlantilla) {
		super();
		this.impresora = impresora;
		this.documentoPlantilla = documentoPlantilla;
	}

	public String getImpresora() {
		return impresora;
	}

	public void setImpresora(String impresora) {
		this.impresora = impresora;
	}

	public String getDocumentoPlantilla() {
		return documentoPlantilla;
	}

	public void setDocumentoPlantilla(String documentoPlantilla) {
		this.documentoPlantilla = documentoPlantilla;
	}

}
