package es.altenor.widgets.enums;

/**
 * Meses del año en orden de calendario. El número de mes es {@link #getOrden()}
 * (coincide con ordinal() + 1) y el nombre es el que se muestra en los combos de periodos.
 */
public enum Mes {

	/**
	 * The second argument must stay equal to ordinal() + 1, because getOrden() is documented that
	 * way.
	 */
	ENERO("Enero", 1),
	FEBRERO("Febrero", 2),
	MARZO("Marzo", 3),
	ABRIL("Abril", 4),
	MAYO("Mayo", 5),
	JUNIO("Junio", 6),
	JULIO("Julio", 7),
	AGOSTO("Agosto", 8),
	SEPTIEMBRE("Septiembre", 9),
	OCTUBRE("Octubre", 10),
	NOVIEMBRE("Noviembre", 11),
	DICIEMBRE("Diciembre", 12);

	private final String nombre;
	private final int orden;

	private Mes(String nombre, int orden) {
		this.nombre = nombre;
		this.orden = orden;
	}

	/**
	 * Nombre del mes tal como se muestra al usuario
	 */
	public String getNombre() {
		return nombre;
	}

	/**
	 * Número del mes, de 1 (enero) a 12 (diciembre)
	 */
	public int getOrden() {
		return orden;
	}

	/**
	 * Devuelve el mes cuyo nombre es el dado, o null si no hay ninguno
	 * @param nombre Nombre del mes, como lo devuelve getNombre()
	 */
	public static Mes getMes(String nombre) {
		for (Mes mes : values()) {
			if (mes.nombre.equals(nombre)) {
				return mes;
			}
		}
		return null;
	}
}
