package es.altenor.widgets.modelos.formulas;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Catálogo de tipos de fórmula. ACU (acumulado de otras fórmulas) y OPE (operación aritmética
 * sobre otras fórmulas) los calcula el propio motor; EXT la resuelve el servidor externo. Un
 * código desconocido leído de una plantilla se registra como tipo externo, de modo que nunca se
 * devuelve null.
 */
public class GestorTiposFormula {

	/** Tipo vacío (fórmula sin tipo); no forma parte del catálogo */
	private static final TipoFormula VACIO = new TipoFormula("", "", 0, false);

	/**
	 * LinkedHashMap keeps insertion order, so getTipos lists ACU, OPE and EXT, then unknown codes
	 * in the order they were first asked for.
	 */
	private static final LinkedHashMap<String, TipoFormula> tipos = new LinkedHashMap<String, TipoFormula>();

	static {
		// The orden values 1 to 3 are fixed here. Codes added later continue from size + 1.
		registrar(new TipoFormula("ACU", "Acumulado", 1, true));
		registrar(new TipoFormula("OPE", "Operación", 2, true));
		registrar(new TipoFormula("EXT", "Externa", 3, false));
	}

	private GestorTiposFormula() {
	}

	private static void registrar(TipoFormula tipo) {
		tipos.put(tipo.getId(), tipo);
	}

	/**
	 * Tipos del catálogo, en el orden en que se muestran
	 */
	public static synchronized ArrayList<TipoFormula> getTipos() {
		// This returns a copy: changing it does not alter the catalog.
		return new ArrayList<TipoFormula>(tipos.values());
	}

	/**
	 * Devuelve el tipo del catálogo con el código dado. Un código vacío o null da el tipo vacío y
	 * un código desconocido se añade al catálogo como tipo resuelto externamente.
	 */
	public static synchronized TipoFormula getTipoFormula(String id) {
		// VACIO is never registered, so it does not appear in getTipos.
		if (id == null || id.isEmpty()) {
			return VACIO;
		}
		TipoFormula tipo = tipos.get(id);
		if (tipo == null) {
			// This changes shared state; synchronized keeps two threads from registering the same
			// code twice. Example: the first unknown code gets orden 4.
			tipo = new TipoFormula(id, id, tipos.size() + 1, false);
			registrar(tipo);
		}
		return tipo;
	}
}
