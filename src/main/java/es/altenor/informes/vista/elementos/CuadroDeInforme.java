/*
 * Models a rectangular report frame with a line colour, an optional background and a repetition
 * mode, exposed to the editor as properties and drawn on an SWT GC. getProperties replaces the
 * inherited line properties with MarginLine, Repetition, Color and BackgroundColor. setProperty
 * parses those same text forms back and notifies observers after a change or an error. drawElement
 * turns the AWT colours into SWT colours that live only for the call, fills the inset background,
 * outlines the area and puts the GC colours back.
 */
package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.Fondo;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.informes.modelo.enums.TipoRepeticion;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.EditorFrame;
import es.altenor.widgets.editor.elements.PropertyType;
import es.altenor.widgets.utils.PropertiesUtils;

import java.awt.Color;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class CuadroDeInforme extends EditorFrame {
	
	private TipoLinea		tipo 	= TipoLinea.Simple;
	private Fondo			fondo	= null;			// vacio=transparente
	/**
	 * This is an AWT colour. drawElement builds a matching SWT colour on each call and disposes
	 * it; null leaves the GC foreground as it is.
	 */
	private Color 			color	= null;			// color para dibujar las líneas												
	private TipoRepeticion	tipoRepeticion = TipoRepeticion.Todas;
	
	
	public CuadroDeInforme(EditorSection padre, double x, double y, double ancho, double alto, String nombre, Integer id) {
		// The parent receives only the size and name; the position is applied afterwards through
		// setPosition.
		super(padre, ancho, alto, nombre, id);
		this.setPosition(x, y);
	}


	@Override
	public Map<PropertyType, EditorElementProperty> getProperties() {
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();
		// The inherited line width, rounding, style and colour entries are removed and Name is
		// made editable; the outline is described by MarginLine and Color instead.
		properties.remove(PropertyType.LineWidth); 
		properties.remove(PropertyType.LineRound); 
		properties.remove(PropertyType.LineStyle); 
		properties.remove(PropertyType.LineColor); 
		properties.get(PropertyType.Name).editable = true;

		PropertyType type = PropertyType.MarginLine;
		properties.put(type, new EditorElementProperty(type, getTipo().name(), true));
		type = PropertyType.Repetition;
		// Repetition is sent as the enum name, matching TipoRepeticion.valueOf in setProperty.
		properties.put(type, new EditorElementProperty(type, String.valueOf(getTipoRepeticion()), true));
		type = PropertyType.Color;
		// El color puede ser nulo
		properties.put(type, new EditorElementProperty(type, PropertiesUtils.getTextFromColor(this.getColor()), false));
		type = PropertyType.BackgroundColor;
		// Without a Fondo the background is reported as "", non-editable like the colour entry.
		if (this.getFondo() != null){
			properties.put(type, new EditorElementProperty(type, PropertiesUtils.getTextFromColor(this.getFondo().getColor()), false));
		} else {
			properties.put(type, new EditorElementProperty(type, "", false));			
		}
		return properties;
	}

	@Override
	public void setProperty(EditorElementProperty property) {
		try {
			boolean bAlterado = false;
			switch (property.type) {
			case Repetition:
				// Each case compares the incoming text with the current value's text form, and
				// sets the value and flags a change only when they differ.
				if (!property.value.equals(getTipoRepeticion().name())) {
					setTipoRepeticion(TipoRepeticion.valueOf(property.value));
					bAlterado = true;
				}
				break;
			case Color:
				if (!property.value.equals(PropertiesUtils.getTextFromColor(this.getColor()))) {
					setColor(PropertiesUtils.getColorFromText(property.value));
					bAlterado = true;
				}
				break;
			case BackgroundColor:
				// El fondo puede ser nulo si no tiene seleccionado el valor
				if (this.getFondo() == null ||!property.value.equals(PropertiesUtils.getTextFromColor(this.getFondo().getColor()))) {
					setFondo(new Fondo(PropertiesUtils.getColorFromText(property.value), false));
					bAlterado = true;
				}
				break;
			case MarginLine:
				if (!property.value.equals(getTipo().name())) {
					setTipo(TipoLinea.valueOf(property.value));
					bAlterado = true;
				}
				break;
			default:
				super.setProperty(property);
				break;
			}
			if (bAlterado) {
				observable.setObservableChanged();
				observable.notifyObservers(this);
			}
		} catch (Exception e) {
        	// Errors, such as valueOf given an unknown name, are logged, and observers are
        	// notified as after a change.
        	ConectorInformes.sendLog("Error setting CuadroDeInforme property:"); 
        	ConectorInformes.sendLog("\t"+e.toString());
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public Fondo getFondo() {
		return fondo;
	}
	public void setFondo(Fondo fondo) {
		this.fondo = fondo;
	}

	@Override
	public void drawElement(GC gc) {
		Point dpi = gc.getDevice().getDPI();
		Rectangle area = getPixelBounds(dpi.x, dpi.y);
		org.eclipse.swt.graphics.Color backgroundAnterior = gc.getBackground();
		org.eclipse.swt.graphics.Color backgroundActual = null; 
		
		// The fill happens only when a background colour exists and is inset 2 px per side, e.g. a
		// 100x50 area at (10,10) is filled 96x46 from (12,12).
		if (this.getFondo() != null && this.getFondo().getColor() != null){
			backgroundActual = new org.eclipse.swt.graphics.Color(gc.getDevice(), this.getFondo().getColor().getRed(),this.getFondo().getColor().getGreen(), this.getFondo().getColor().getBlue());
			gc.setBackground(backgroundActual);		
			gc.fillRectangle(area.x + 2, area.y + 2, area.width - 4, area.height - 4);
			if (backgroundActual != null){
				gc.setBackground(backgroundAnterior);
				backgroundActual.dispose();
			}
		} 

		org.eclipse.swt.graphics.Color foregroundAnterior = gc.getForeground();
		org.eclipse.swt.graphics.Color foregroundActual = null; 
		if (this.getColor()!=null){		    	
			foregroundActual = new org.eclipse.swt.graphics.Color(gc.getDevice(), getColor().getRed(),getColor().getGreen(), getColor().getBlue());
			gc.setForeground(foregroundActual);
		}
		
		// Dibujamos los marcos del areas
		int ancho = 1;
		int alto = 1;
		if (area.width != 0) ancho = area.width;
		if (area.height != 0) alto = area.height;

		gc.drawRectangle(area.x, area.y, ancho, alto);
		
		if (foregroundActual != null){
			gc.setForeground(foregroundAnterior);
			foregroundActual.dispose();
		}
		
		// The selection border is drawn after the outline, so it stays visible over it.
		if (isSelected)
			drawBorder(gc);
	}


	public TipoRepeticion getTipoRepeticion() {
		return tipoRepeticion;
	}

	public void setTipoRepeticion(TipoRepeticion tipoRepeticion) {
		this.tipoRepeticion = tipoRepeticion;
	}

	public TipoLinea getTipo() {
		return tipo;
	}

	public void setTipo(TipoLinea tipo) {
		this.tipo = tipo;
	}

}
