/*
 * Stores the settings of a chart field on top of the base field's position and size: the chart
 * type (bars by default), a temporary image path, lists of period and formula integers, a
 * repeat-per-period flag and a configuration. It computes nothing; other code reads and changes
 * these values.
 */
package es.altenor.informes.modelo.campos;

import es.altenor.informes.modelo.ConfiguracionGrafica;
import es.altenor.informes.modelo.enums.TipoGrafica;

import java.util.ArrayList;

public class CampoGrafica extends Campo {
	
	private TipoGrafica tipo = TipoGrafica.BARRAS;
	private String imagenTemporal = null;
	private ArrayList<Integer> periodos = new ArrayList<Integer>();
	private ArrayList<Integer> formulas = new ArrayList<Integer>();
	private boolean repetirPorPeriodo = false;
	/**
	 * Stays null until setConfiguration is called, so readers must allow for no configuration.
	 */
	private ConfiguracionGrafica configuracion = null;
	
	public CampoGrafica(int id, String nombre, Double x, Double y, Double ancho, Double alto) {
		super(id, nombre, x, y, ancho, alto);
	}

	public String getImagenTemporal() {
		return imagenTemporal;
	}

	public void setImagenTemporal(String imagenTemporal) {
		this.imagenTemporal = imagenTemporal;
	}
	
	public TipoGrafica getTipo() {
		return tipo;
	}

	public void setTipo(TipoGrafica tipo) {
		this.tipo = tipo;
	}

	/**
	 * Returns the field's own list, not a copy, and there is no setter, so the contents are edited
	 * through this list.
	 */
	public ArrayList<Integer> getPeriodos() {
		return periodos;
	}

	/**
	 * Like getPeriodos, the returned list is the field itself.
	 */
	public ArrayList<Integer> getFormulas() {
		return formulas;
	}

	public boolean isRepetirPorPeriodo() {
		return repetirPorPeriodo;
	}

	public void setRepetirPorPeriodo(boolean repetirPorPeriodo) {
		this.repetirPorPeriodo = repetirPorPeriodo;
	}

	public ConfiguracionGrafica getConfiguracion() {
		return configuracion;
	}

	public void setConfiguracion(ConfiguracionGrafica configuracion) {
		this.configuracion = configuracion;
	}
}
