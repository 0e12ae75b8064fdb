package es.altenor.widgets.modelos.schemas;

import es.altenor.widgets.enums.TipoDTD;

import java.util.ArrayList;

/**
 * Campo de una tabla del esquema: nombre de la columna, texto descriptivo, tipo de dato y
 * filtros que el usuario puede rellenar al imprimir.
 */
public class TableField {

	private final String name;
	private final String textoDescriptivo;
	private final TipoDTD.DTDType tipoDTD;
	/**
	 * getFiltros returns this same list, so filters are added through it.
	 */
	private final ArrayList<TableFilter> filtros = new ArrayList<TableFilter>();

	/**
	 * @param name				Nombre de la columna
	 * @param textoDescriptivo	Texto que se muestra
	 * @param tipoDTD			Tipo de dato (null se trata como DTD_string)
	 */
	public TableField(String name, String textoDescriptivo, TipoDTD.DTDType tipoDTD) {
		this.name = name;
		this.textoDescriptivo = textoDescriptivo;
		// null becomes DTD_string, so getTipoDTD never returns null.
		this.tipoDTD = tipoDTD != null ? tipoDTD : TipoDTD.DTDType.DTD_string;
	}

	public String getName() {
		return name;
	}

	public String getTextoDescriptivo() {
		return textoDescriptivo;
	}

	public TipoDTD.DTDType getTipoDTD() {
		return tipoDTD;
	}

	/**
	 * Filtros del campo (lista modificable)
	 */
	public ArrayList<TableFilter> getFiltros() {
		return filtros;
	}

	/**
	 * Copia del campo sin filtros (quien la pide añade los que correspondan)
	 */
	public TableField clonarCampo() {
		// Filters are not copied. To carry them over, use TableFilter.clonarFiltro with this copy.
		return new TableField(name, textoDescriptivo, tipoDTD);
	}
}
