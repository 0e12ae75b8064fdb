/*
 * Holds the settings of one GS1-128 field: its id, minimum and maximum size, data type, length
 * type and a display label. Both constructors build the label as the id in parentheses, with "n"
 * appended when the type is Decimal, plus " - " and the name when a name is given. For example, id
 * "10", Decimal and name "Lote" give "(10n) - Lote".
 */
package es.altenor.informes.modelo;

import es.altenor.informes.modelo.enums.TipoGS1;
import es.altenor.informes.modelo.enums.TipoLongGS1;

/**
 * Datos de configuracion de un campo de la GS1-128
 * 
 */
public class ConfiguracionGS1 {

	private String id;
	private int tamMax;
	private int tamMin;
	private TipoGS1 tipo;
	private TipoLongGS1 longitud;
	private String nombre;
	
		
	public ConfiguracionGS1(String id, int minTam, int maxTam, TipoGS1 tipo, 
			TipoLongGS1 longitud, String nombre) {
		this.id=id;
		this.tamMin=minTam;
		this.tamMax=maxTam;
		this.tipo=tipo;
		this.longitud=longitud;
		if (nombre == null || nombre.equals(""))
			this.nombre = "(" + id + (tipo == TipoGS1.Decimal ? "n" : "") + ")";
		else
			this.nombre = "(" + id + (tipo == TipoGS1.Decimal ? "n" : "") + ") - " + nombre;
	}

	public ConfiguracionGS1(String id, int minTam, int maxTam, TipoGS1 tipo, String nombre) {
		this.id=id;
		this.tamMin=minTam;
		this.tamMax=maxTam;
		this.tipo=tipo;
		// Equal minimum and maximum sizes, such as 6 and 6, make the field fixed-length; any other
		// pair makes it variable.
		this.longitud = (tamMin == tamMax ? TipoLongGS1.Fija : TipoLongGS1.Variable);
		if (nombre == null || nombre.equals(""))
			this.nombre = "(" + id + (tipo == TipoGS1.Decimal ? "n" : "") + ")";
		else
			this.nombre = "(" + id + (tipo == TipoGS1.Decimal ? "n" : "") + ") - " + nombre;
	}

	public String getId() {
		return id;
	}
	public int getMaxSize() {
		return tamMax;
	}
	public TipoGS1 getTipo() {
		return tipo;
	}
	public TipoLongGS1 getTipoLongitud() {
		return longitud;
	}
	public int getMinSize() {
		return tamMin;
	}
	public String getNombre() {
		return (nombre == null || nombre.equals("") ? id : nombre);
	}
}
