package es.altenor.widgets.generador.componentes;

import java.util.EnumMap;

import es.altenor.widgets.enums.TipoParametro;

/**
 * Singleton que guarda los valores recibidos por linea de comandos, la empresa y la ruta de las
 * imagenes adjuntas.
 */
public class GestorParametros {

	private static GestorParametros gestor = null;

	private final EnumMap<TipoParametro, String> parametros = new EnumMap<TipoParametro, String>(TipoParametro.class);
	private String empresa = null;
	private String rutaImagenesAdjuntas = null;

	private GestorParametros() {
	}

	/**
	 * @return La unica instancia del gestor
	 */
	public static synchronized GestorParametros getGestor() {
		if (gestor == null) {
			gestor = new GestorParametros();
		}
		return gestor;
	}

	/**
	 * Guarda el valor de un parametro, sustituyendo el anterior.
	 * @param tipo	Parametro
	 * @param valor	Valor recibido
	 */
	public void setParametro(TipoParametro tipo, String valor) {
		// A null key makes EnumMap throw NullPointerException. A null value is stored and reads
		// back the same as an unset parameter.
		parametros.put(tipo, valor);
	}

	/**
	 * @param tipo	Parametro
	 * @return El valor del parametro o null si no se ha indicado
	 */
	public String getParametro(TipoParametro tipo) {
		return parametros.get(tipo);
	}

	/**
	 * @return La empresa (-empresa) o null
	 */
	public String getEmpresa() {
		// Unlike the command-line values, the empresa and image folder are kept outside the map
		// and set through their own setters.
		return empresa;
	}

	/**
	 * @param empresa La empresa (-empresa)
	 */
	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	/**
	 * @return La carpeta de imagenes adjuntas (-rutadatos) o null
	 */
	public String getRutaImagenesAdjuntas() {
		return rutaImagenesAdjuntas;
	}

	/**
	 * @param rutaImagenesAdjuntas La carpeta de imagenes adjuntas (-rutadatos)
	 */
	public void setRutaImagenesAdjuntas(String rutaImagenesAdjuntas) {
		this.rutaImagenesAdjuntas = rutaImagenesAdjuntas;
	}
}
