package es.altenor.widgets.modelos.schemas;

/**
 * Filtro que el usuario rellena al imprimir un listado, asociado a un campo. Su nombre se
 * deriva del nombre del campo ("filtro_" + campo) y es a la vez su texto descriptivo: con ese
 * nombre se crea el campo de cabecera en el diseño y se escribe el valor en los datos.
 */
public class TableFilter {

	private static final String PREFIJO = "filtro_";

	/**
	 * The name is derived on each call. The field name is final, so it never changes.
	 */
	private final TableField campo;

	public TableFilter(TableField campo) {
		this.campo = campo;
	}

	/**
	 * Nombre del filtro: "filtro_" seguido del nombre del campo
	 */
	public String getName() {
		return PREFIJO + campo.getName();
	}

	/**
	 * Igual que getName(), para que el nombre elegido al imprimir coincida con el campo de
	 * cabecera del diseño
	 */
	public String getTextoDescriptivo() {
		return getName();
	}

	public TableField getCampo() {
		return campo;
	}

	/**
	 * Mismo filtro asociado a otro campo (la copia del campo original)
	 */
	public TableFilter clonarFiltro(TableField nuevoCampo) {
		// The result depends only on nuevoCampo. It equals this filter when the new field has the
		// same name.
		return new TableFilter(nuevoCampo);
	}

	/**
	 * Dos filtros son iguales si tienen el mismo nombre
	 */
	@Override
	public boolean equals(Object otro) {
		// Equality uses the name only: filters on two fields with the same column name are equal.
		// hashCode uses the same rule.
		return otro instanceof TableFilter && getName().equals(((TableFilter) otro).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
