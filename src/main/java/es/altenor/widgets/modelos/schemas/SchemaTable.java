package es.altenor.widgets.modelos.schemas;

import java.util.ArrayList;

/**
 * Tabla del esquema: nombre en la base de datos, texto descriptivo, campos, relaciones con
 * otras tablas y, en las copias que forman un listado, subtablas anidadas.
 */
public class SchemaTable {

	private final String name;
	private final String textoDescriptivo;
	private ArrayList<TableField> campos = new ArrayList<TableField>();
	private ArrayList<SchemaTable> subTablas = new ArrayList<SchemaTable>();
	/**
	 * This field is not final because clonarTabla gives the copy its own list.
	 */
	private ArrayList<TableRelation> relaciones = new ArrayList<TableRelation>();

	/**
	 * @param name				Nombre de la tabla en la base de datos
	 * @param textoDescriptivo	Texto que se muestra (también nombre de la sección del listado)
	 */
	public SchemaTable(String name, String textoDescriptivo) {
		this.name = name;
		this.textoDescriptivo = textoDescriptivo;
	}

	public String getName() {
		return name;
	}

	public String getTextoDescriptivo() {
		return textoDescriptivo;
	}

	/**
	 * Mismo valor que getTextoDescriptivo(): es el nombre de la sección del listado que recibe
	 * los datos de la tabla
	 */
	public String getDescription() {
		return textoDescriptivo;
	}

	/**
	 * Campos de la tabla (lista modificable)
	 */
	public ArrayList<TableField> getCampos() {
		return campos;
	}

	/**
	 * Subtablas anidadas (lista modificable; solo la usan las copias de un listado)
	 */
	public ArrayList<SchemaTable> getSubTablas() {
		return subTablas;
	}

	/**
	 * Relaciones con otras tablas del esquema (lista modificable)
	 */
	public ArrayList<TableRelation> getRelaciones() {
		return relaciones;
	}

	/**
	 * Copia de la tabla con el mismo nombre, texto y relaciones, pero con las listas de campos y
	 * de subtablas nuevas y vacías
	 */
	public SchemaTable clonarTabla() {
		SchemaTable copia = new SchemaTable(name, textoDescriptivo);
		// The list is new but holds the same TableRelation objects, which are immutable. Fields
		// and subtables start empty, so the caller chooses what the copy includes.
		copia.relaciones = new ArrayList<TableRelation>(relaciones);
		return copia;
	}
}
