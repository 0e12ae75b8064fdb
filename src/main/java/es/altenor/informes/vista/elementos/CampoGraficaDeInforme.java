/*
 * Renders a chart field in the report editor as a preview picture built from invented numbers, not
 * real report values. crearSimulacion turns the chosen period and formula ids into a grid of dummy
 * values. FuncionesGraficas writes that grid to a temporary JPEG, and its path is kept in
 * imagenTemporal. drawElement stretches that file, or a stock pie-chart icon when there is none,
 * over the field's pixel area, then adds the margin and selection border. Changes to periods,
 * formulas, type or configuration show only after refrescar rebuilds the image and notifies
 * observers.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.funciones.FuncionesGraficas;
import es.altenor.informes.modelo.ConfiguracionGrafica;
import es.altenor.informes.modelo.enums.TipoGrafica;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.resources.ResourceManager;
import es.altenor.widgets.utils.Par;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class CampoGraficaDeInforme extends CampoDeInforme {

	private TipoGrafica tipo = TipoGrafica.BARRAS;
	/**
	 * There is no setter, so callers fill this list in place through getPeriodos. crearSimulacion
	 * produces nothing while this list or formulas is empty.
	 */
	private ArrayList<Integer> periodos = new ArrayList<Integer>();
	private ArrayList<Integer> formulas = new ArrayList<Integer>();
	private boolean repetirPorPeriodo = false;
	private ConfiguracionGrafica configuracion = null;
	
	// Ruta de la imagen temporal con la simulacion de la grafica
	private String imagenTemporal = null;

	public CampoGraficaDeInforme(EditorSection padre, double x, double y, double ancho, double alto, String nombre, Integer id) {
		super(padre, x, y, ancho, alto, nombre, id);
		configuracion = new ConfiguracionGrafica();
		// Here periodos and formulas are still the empty lists from the field initialisers, so
		// this call returns at once and a new field shows the stock icon.
		crearSimulacion();
	}

	public TipoGrafica getTipo() {
		return tipo;
	}

	public void setTipo(TipoGrafica tipo) {
		this.tipo = tipo;
	}

	public ArrayList<Integer> getPeriodos() {
		return periodos;
	}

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
	
	/**
	 * The image is rebuilt before observers are told, so any redraw they trigger already reads the
	 * new imagenTemporal.
	 */
	public void refrescar(){
		crearSimulacion();
		observable.setObservableChanged();
		observable.notifyObservers(this);
	}

	public void crearSimulacion() {
	
		try{
			// Returning here leaves imagenTemporal untouched, so an older preview stays on screen
			// even after the lists are emptied.
			if(periodos.isEmpty() || formulas.isEmpty()){
				return;
			}
	
			// The previous preview file is deleted before a new one is made, so repeated refreshes
			// do not pile up temporary images.
			if (imagenTemporal != null) {
				File fileTemporal = new File(imagenTemporal);
				if (fileTemporal.exists()) {
					fileTemporal.delete();
				}
			}
	
			String temporal = File.createTempFile("Imagen", ".jpg").getAbsolutePath();
			if (FuncionesGraficas.generarGrafica(getTipo(), generarDatosSimulacion(), temporal, getConfiguracion())) {
				imagenTemporal = temporal;
			} else {
				imagenTemporal = null;
			}
		}catch(Exception e){
			// Any failure, including one from createTempFile or the chart generator, leaves no
			// path, which drawElement treats as showing the pie-chart icon.
			imagenTemporal=null;
		}
	}

	/**
	 * Builds one entry per period, labelled "Periodo n", each holding one entry per formula
	 * labelled "Formula m" with value 100 × (m + n + 1). For periodos [1, 2] and formulas [0, 3]
	 * that gives Periodo 1 → 200, 500 and Periodo 2 → 300, 600.
	 */
	private ArrayList<Par<String, ArrayList<Par<String, Double>>>> generarDatosSimulacion() {

		ArrayList<Par<String, ArrayList<Par<String, Double>>>> simulacion = new ArrayList<>();

		for (int periodo : getPeriodos()) {
			Par<String, ArrayList<Par<String, Double>>> simulacionPeriodo = new Par<String, ArrayList<Par<String, Double>>>(
					"Periodo " + periodo, new ArrayList<Par<String, Double>>());

			simulacion.add(simulacionPeriodo);

			for (int formula : getFormulas()) {
				Par<String, Double> simulacionFormula = new Par<String, Double>("Formula " + formula, 100d * (formula + periodo + 1));
				simulacionPeriodo.getSegundo().add(simulacionFormula);
			}
		}
		return simulacion;
	}

	@Override
	public Map<PropertyType, EditorElementProperty> getProperties() {
		// Drops the text, font, colour, repetition and document-field entries that this
		// drawElement never uses, and adds an empty chart-configuration entry.
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();
		properties.remove(PropertyType.DocumentField);
		properties.remove(PropertyType.Repetition);
		properties.remove(PropertyType.Font);
		properties.remove(PropertyType.TTFFont);
		properties.remove(PropertyType.FontSize);
		properties.remove(PropertyType.TextAlign);
		properties.remove(PropertyType.Color);
		properties.remove(PropertyType.BackgroundColor);
		
		properties.put(PropertyType.CHART_CONFIGURATION, new EditorElementProperty(PropertyType.CHART_CONFIGURATION, "", false));
		
		return properties;
	}

	@Override
	public void drawElement(GC gc) {

		org.eclipse.swt.graphics.Point dpi = gc.getDevice().getDPI();
		org.eclipse.swt.graphics.Rectangle area = getPixelBounds(dpi.x, dpi.y);

		Image imagen = null;
		if (imagenTemporal != null) {
			try {
				imagen = new Image(null, ResourceManager.getExternalImage(imagenTemporal));
			} catch (Exception e) {
				imagen = null;
			}
		}
		if (imagen == null) {
			imagen = new Image(null, ResourceManager.getImage("pie-chart.png"));
		}
		// A new Image is made on each paint and disposed right after. The source is the whole
		// picture and the destination is the field's pixel rectangle, so the preview is stretched
		// without keeping its aspect ratio.
		gc.drawImage(imagen, 0, 0, imagen.getBounds().width, imagen.getBounds().height, area.x, area.y, area.width, area.height);
		imagen.dispose();
		
		org.eclipse.swt.graphics.Color colorMargenAnterior = gc.getForeground();
		int estiloLineaAnterior = gc.getLineStyle();

		// Margin line widths in pixels are Doble 4, Fina 1, Simple 2, and Punteada 2 with a dotted
		// style. Width, style and foreground are restored afterwards so later drawing on the
		// shared GC is unaffected.
		if (isMostrarMargenes()) {

			org.eclipse.swt.graphics.Color nuevoColorMargen = new org.eclipse.swt.graphics.Color(gc.getDevice(), getColorMargen().getRed(), getColorMargen().getGreen(), getColorMargen().getBlue());
			gc.setForeground(nuevoColorMargen);

			int anchoAnterior = gc.getLineWidth();
			switch (getTipoMargen()) {
				case Doble:
					gc.setLineWidth(4);
					break;
				case Fina:
					gc.setLineWidth(1);
					break;
				case Simple:
					gc.setLineWidth(2);
					break;
				case Punteada:
					gc.setLineWidth(2);
					gc.setLineStyle(org.eclipse.swt.SWT.LINE_DOT);
				default:
					break;
			}
			gc.drawRectangle(area.x, area.y, area.width, area.height);
			gc.setLineWidth(anchoAnterior);
			gc.setLineStyle(estiloLineaAnterior);
			gc.setForeground(colorMargenAnterior);
			nuevoColorMargen.dispose();
		}

		if (isSelected) {
			drawBorder(gc);
		}
	}
}
