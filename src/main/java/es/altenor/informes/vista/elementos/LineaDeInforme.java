package es.altenor.informes.vista.elementos;

import es.altenor.informes.controlador.ConectorInformes;
import es.altenor.informes.modelo.enums.TipoLinea;
import es.altenor.widgets.editor.elements.EditorElementProperty;
import es.altenor.widgets.editor.elements.PropertyType;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Línea que muestra el elemento LineaDeInforme en el editor
 * 
 */
public class LineaDeInforme extends EditorReportElement {
	/* Indica si la línea va de la esquina superior derecha a la inferior izquierda */
	private boolean inversa = false;

	/* Tipo de línea */
	private TipoLinea tipo = TipoLinea.Simple;

	/**
	 * Constructor
	 * 
	 * @param padre Sección padre
	 * @param x Coordenada X
	 * @param y Coordenada Y
	 * @param ancho Ancho del campo
	 * @param alto Alto del campo
	 * @param nombre Nombre del campo
	 * @param id Identificador
	 * @param inversa true si la línea es opuesta a la diagonal, false en caso contrario
	 */
	public LineaDeInforme(EditorSection padre, double x, double y, double ancho, double alto, String nombre, Integer id, boolean inversa) {
		super(padre, x, y, ancho, alto, nombre, id);
		// A null name is replaced by "Linea" plus the id assigned by the superclass constructor,
		// so getId() is already set at this point.
		if (nombre == null) {
			setName("Linea" +getId());
		}
		this.inversa = inversa;
		// The position is set again after the super constructor, with the same x and y it
		// received.
		setPosition(x, y);
	}

	/**
	 * Constructor
	 * 
	 * @param padre Sección padre
	 * @param colorLinea Color de la línea
	 * @param x Coordenada X
	 * @param y Coordenada Y
	 * @param ancho Ancho del campo
	 * @param alto Alto del campo
	 * @param nombre Nombre del campo
	 * @param id Identificador del campo
	 * @param inversa true si la línea es opuesta a la diagonal, false en caso contrario
	 */
	public LineaDeInforme(EditorSection padre, Color colorLinea, double x, double y, double ancho, double alto, String nombre,
			Integer id, boolean inversa) {
		super(padre, x, y, ancho, alto, nombre, id);
		// The SWT color is copied into an AWT color made from its RGB components only; the SWT
		// instance itself is not kept.
		setColor(new java.awt.Color(colorLinea.getRed(), colorLinea.getGreen(), colorLinea.getBlue()));
		if (nombre == null) {
			setName("Linea" + getId());
		}
		this.inversa = inversa;
		setPosition(x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	public void drawElement(GC gc) {
		Point dpi = gc.getDevice().getDPI();
		Rectangle area = getPixelBounds(dpi.x, dpi.y);
		Color foregroundAnterior = gc.getForeground(), foregroundActual = null;
		if (getColor() != null) {
			// A temporary SWT Color is built from the element color on every draw and disposed
			// right after the line is drawn, together with restoring the previous foreground.
			foregroundActual = new Color(gc.getDevice(), getColor().getRed(), getColor().getGreen(), getColor().getBlue());
			gc.setForeground(foregroundActual);
		}
		Point origen = null, destino = null;
		// The default line runs from the top-left to the bottom-right corner; the inverse line
		// runs from the top-right to the bottom-left.
		if (isInversa()) {
			origen = new Point(area.x + area.width, area.y);
			destino = new Point(area.x, area.y + area.height);
		} else {
			origen = new Point(area.x, area.y);
			destino = new Point(area.x + area.width, area.y + area.height);
		}
		gc.drawLine(origen.x, origen.y, destino.x, destino.y);
		if (foregroundActual != null) {
			gc.setForeground(foregroundAnterior);
			foregroundActual.dispose();
		}
		super.drawElement(gc);
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<PropertyType, EditorElementProperty> getProperties() {
		Map<PropertyType, EditorElementProperty> properties = super.getProperties();
		properties.remove(PropertyType.Font);
		properties.remove(PropertyType.FontEffect);
		properties.remove(PropertyType.FontSize);
		properties.remove(PropertyType.TTFFont);
		properties.remove(PropertyType.BackgroundColor);
		properties.remove(PropertyType.MarginColor);
		properties.remove(PropertyType.ShowMargin);
		properties.remove(PropertyType.MarginLine);
		PropertyType type = PropertyType.Reverse;
		properties.put(type, new EditorElementProperty(type, String.valueOf(isInversa()), true));
		// MarginLine is removed above and added back here carrying the line type rather than the
		// margin type, and setProperty reads it the same way.
		type = PropertyType.MarginLine;
		properties.put(type, new EditorElementProperty(type, getTipo().name(), true));
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setProperty(EditorElementProperty property) {
		try {
			boolean bAlterado = false;
			switch (property.type) {
			case Reverse:
				if (!property.value.equals(String.valueOf(isInversa()))) {
					this.inversa = Boolean.valueOf(property.value);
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
			ConectorInformes.sendLog("Error setting LineaDeInforme property:");
			ConectorInformes.sendLog("\t" + e.toString());
			observable.setObservableChanged();
			observable.notifyObservers(this);
		}
	}

	/**
	 * @return el valor del flag inversa
	 */
	public boolean isInversa() {
		return inversa;
	}

	/**
	 * @return El tipo de línea
	 */
	public TipoLinea getTipo() {
		return tipo;
	}

	/**
	 * @param tipo El tipo de línea
	 */
	public void setTipo(TipoLinea tipo) {
		this.tipo = tipo;
	}
}
