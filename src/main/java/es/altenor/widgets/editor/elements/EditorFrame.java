package es.altenor.widgets.editor.elements;

import es.altenor.widgets.utils.PropertiesUtils;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Recuadro del editor: un rectángulo con grosor, redondeo, estilo (código SWT.LINE_*) y color de
 * línea propios.
 */
@SuppressWarnings("serial")
public class EditorFrame extends EditorElement {

	/* Grosor de la línea en píxeles */
	private int lineWidth = 1;

	/* Radio de redondeo de las esquinas en píxeles (0 = esquinas rectas) */
	private int lineRound = 0;

	/* Estilo de línea SWT.LINE_* */
	private int lineStyle = SWT.LINE_SOLID;

	/* Color de la línea */
	private java.awt.Color lineColor = java.awt.Color.BLACK;

	public EditorFrame(EditorArea parent, double width, double height, String name, Integer id) {
		super(parent, width, height, name, id);
	}

	/**
	 * Propiedades básicas más LineWidth, LineRound, LineStyle y LineColor.
	 */
	@Override
	public Map<PropertyType, EditorElementProperty> getProperties() {
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();
		properties.put(PropertyType.LineWidth, new EditorElementProperty(PropertyType.LineWidth, String.valueOf(lineWidth), true));
		properties.put(PropertyType.LineRound, new EditorElementProperty(PropertyType.LineRound, String.valueOf(lineRound), true));
		properties.put(PropertyType.LineStyle, new EditorElementProperty(PropertyType.LineStyle, String.valueOf(lineStyle), true));
		properties.put(PropertyType.LineColor, new EditorElementProperty(PropertyType.LineColor, PropertiesUtils.getTextFromColor(lineColor), false));
		return properties;
	}

	@Override
	public void setProperty(EditorElementProperty property) {
		boolean bAlterado = false;
		switch (property.type) {
		case LineWidth:
			// trim accepts padded input such as " 2 ". A parse failure throws before the field or
			// the flag changes.
			int ancho = Integer.parseInt(property.value.trim());
			bAlterado = ancho != lineWidth;
			lineWidth = ancho;
			break;
		case LineRound:
			int redondeo = Integer.parseInt(property.value.trim());
			bAlterado = redondeo != lineRound;
			lineRound = redondeo;
			break;
		case LineStyle:
			int estilo = Integer.parseInt(property.value.trim());
			bAlterado = estilo != lineStyle;
			lineStyle = estilo;
			break;
		case LineColor:
			// Colours are compared by their text form, so a value with the same text sends no
			// notice. The property is listed as not editable.
			if (!property.value.equals(PropertiesUtils.getTextFromColor(lineColor))) {
				lineColor = PropertiesUtils.getColorFromText(property.value);
				bAlterado = true;
			}
			break;
		default:
			// The base class sends its own notice, and bAlterado stays false here, so there is
			// only one notice per change.
			super.setProperty(property);
			break;
		}
		if (bAlterado) {
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}

	/**
	 * Dibuja el recuadro con su grosor, redondeo, estilo y color, y la selección encima. Deja el
	 * GC como estaba.
	 */
	@Override
	public void drawElement(GC gc) {
		Point dpi = gc.getDevice().getDPI();
		Rectangle area = getPixelBounds(dpi.x, dpi.y);
		Color foregroundAnterior = gc.getForeground();
		int anchoAnterior = gc.getLineWidth();
		int estiloAnterior = gc.getLineStyle();
		Color color = null;
		if (lineColor != null) {
			// A new SWT Color is built on every draw and disposed below.
			color = new Color(gc.getDevice(), lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue());
			gc.setForeground(color);
		}
		gc.setLineWidth(lineWidth);
		gc.setLineStyle(lineStyle);
		// lineRound is used as both arc width and arc height, in pixels.
		if (lineRound > 0) {
			gc.drawRoundRectangle(area.x, area.y, area.width, area.height, lineRound, lineRound);
		} else {
			gc.drawRectangle(area);
		}
		// The GC is restored before the colour is disposed, so it no longer refers to a disposed
		// Color.
		gc.setLineStyle(estiloAnterior);
		gc.setLineWidth(anchoAnterior);
		gc.setForeground(foregroundAnterior);
		if (color != null) {
			color.dispose();
		}
		// Selection is drawn last, with the GC already restored.
		if (isSelected) {
			drawBorder(gc);
		}
	}
}
